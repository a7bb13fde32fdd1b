package com.example.ticketclosuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 16 on the profile, and job 17 on every screen that has the navigation bar. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest extends StubServerTest {

    @Test
    public void profileShowsStoredUserAndOpensMailAndDialer() {
        logInAsRavi();
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        assertEquals("Ravi Kumar | ravi", text(profile, R.id.user_name_xtag));
        assertEquals("City Mobiles", text(profile, R.id.shop_name));
        assertEquals("ravi@shop.example", text(profile, R.id.user_mail_Id));
        assertEquals("9876500011", text(profile, R.id.user_phone_number));
        assertEquals("12, Lake View, MG Road, Indiranagar, Bengaluru, 560038, India", text(profile, R.id.user_address));
        assertEquals("Registered on 2021-04-12", text(profile, R.id.user_registration_date));

        profile.findViewById(R.id.user_mail_Id).performClick();
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:ravi@shop.example?subject=&body=", mail.getDataString());

        profile.findViewById(R.id.user_phone_number).performClick();
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876500011", dial.getDataString());
    }

    @Test
    public void profileAddressLeavesOutMissingParts() {
        logIn("meena", "meena@456");
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        assertEquals("Anna Salai, Chennai, 600002, India", text(profile, R.id.user_address));
    }

    @Test
    public void navigationBarOpensHomeAndProfileAndLogsOut() {
        Class<?>[] screens = {TicketClosure_Home.class, TicketClosure_CloseServiceRequest.class, UserProfile.class};
        for (Class<?> screen : screens) {
            logInAsRavi();
            Intent ticket = screen == TicketClosure_CloseServiceRequest.class ? openTicket("101") : null;
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) screen, ticket).setup().get();

            clickText(activity, "Home");
            assertEquals(TicketClosure_Home.class.getName(), nextStartedActivity().getComponent().getClassName());
            clickText(activity, "Profile");
            assertEquals(UserProfile.class.getName(), nextStartedActivity().getComponent().getClassName());
            clickText(activity, "Logout");
            assertTrue(activity.isFinishing());
            assertTrue(userDetails().getAll().isEmpty());
            assertEquals(SplashActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
