/*
 * Robolectric tests of LoginActivity against the ticket server that StubServerTest starts. A
 * correct xtag and password pair stores the user's profile in the UserDetails preferences and
 * opens the home screen. A wrong pair or an unreachable server leaves the screen up with nothing
 * stored, and empty fields are flagged before any request is sent. The show-password box switches
 * the field's transformation method. Because the login request runs in the background, tests wait
 * on the main looper with waitFor before reading the preferences through userDetails().
 */
package com.example.ticketclosuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: logging in and showing the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StubServerTest {

    @Test
    public void keyboardActionWithRightPairStoresUserAndOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.xtag)).setText("ravi");
        EditText password = login.findViewById(R.id.password);
        password.setText("ravi@123");
        // Sends the editor action with R.id.password as its action code, so the login starts from
        // the keyboard instead of the sign-in button.
        password.onEditorAction(R.id.password);
        // Finishing is the sign that the background login succeeded and the home screen was
        // started.
        waitFor(login::isFinishing);

        assertEquals(TicketClosure_Home.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("Logging in...", ShadowToast.getTextOfLatestToast());
        assertEquals("11", userDetails().getString("uid", ""));
        assertEquals("5", userDetails().getString("shopId", ""));
        assertEquals("Shop", userDetails().getString("type", ""));
        assertEquals("Ravi Kumar", userDetails().getString("name", ""));
        assertEquals("45 Church Street, Bengaluru", userDetails().getString("shop_address", ""));
        // The password must not be among the stored details.
        assertFalse(userDetails().contains("password"));
    }

    @Test
    public void wrongPairToastsAndReenablesTheButton() {
        LoginActivity login = logIn("ravi", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("Wrong credentials. Please try again.", ShadowToast.getTextOfLatestToast());
        // A re-enabled button shows that the failed request has finished; logIn waits on this same
        // condition.
        assertTrue(login.findViewById(R.id.xtag_sign_in_button).isEnabled());
        assertEquals("", userDetails().getString("uid", ""));
    }

    @Test
    public void unreachableServerAfterAnEarlierLoginLogsNoOneIn() {
        // First logs in successfully, then clears the preferences and stops the server. This
        // checks that a failed request stores nothing even after an earlier login has succeeded.
        logInAsRavi();
        userDetails().edit().clear().commit();
        // stop(0) closes the port at once, so the next request fails to connect.
        server.stop(0);
        LoginActivity login = logIn("ravi", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("", userDetails().getString("uid", ""));
    }

    @Test
    public void emptyFieldShowsRequiredErrorAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText xtag = login.findViewById(R.id.xtag);
        EditText password = login.findViewById(R.id.password);
        Button signIn = login.findViewById(R.id.xtag_sign_in_button);
        password.setText("ravi@123");
        signIn.performClick();
        // Each empty field gets the required error on its own, and the other field's error stays
        // null.
        assertEquals(login.getString(R.string.error_field_required), xtag.getError().toString());
        assertNull(password.getError());
        assertTrue(signIn.isEnabled());

        xtag.setText("ravi");
        password.setText("");
        signIn.performClick();
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
        assertNull(xtag.getError());

        // Draining the looper lets any posted toast or activity start appear before the test
        // asserts that none happened.
        shadowOf(login.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", userDetails().getString("uid", ""));
    }

    @Test
    public void showPasswordCheckBoxShowsAndHidesIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.password);
        CheckBox show = login.findViewById(R.id.cbShowPwd);
        // The first click shows the password as plain text (HideReturnsTransformationMethod); the
        // second click masks it again.
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        show.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
