/*
 * Checks the launch path. SplashActivity starts LoginActivity and finishes. LoginActivity then
 * either shows its form or, when a user id is stored, goes straight to the home screen unless the
 * stored shop name is "Seller".
 */
package com.example.ticketclosuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app's start, as a device launches it. README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends StubServerTest {

    @Test
    public void launcherReachesTheLoginForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The login screen is built from the exact intent the splash started, as a device would
        // launch it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.xtag));
        // Prints the screen reached and the server URL to the test output.
        System.out.println("Screen reached: " + login.getClass().getSimpleName() + " (the login form), ticket server " + serverUrl);
    }

    @Test
    public void storedUserGoesStraightHomeUnlessSeller() {
        // commit writes synchronously, so the activity built next reads these values.
        userDetails().edit().putString("uid", "11").putString("shopName", "City Mobiles").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        assertEquals(TicketClosure_Home.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Only shopName changes while uid stays, so the shop name alone separates this case from
        // the first.
        userDetails().edit().putString("shopName", "Seller").commit();
        LoginActivity sellerLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(sellerLogin.isFinishing());
        // Null here means no activity start was queued for the seller.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
