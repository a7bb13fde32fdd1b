/*
 * Base class for the activity tests. Before each test it starts TicketServer on a free port with
 * the data file, sets the ticketserver.url system property to its address and keeps the
 * Robolectric application; after each test it stops the server. The helpers drive the UI as a user
 * would and wait for background work by idling the main looper. A typical test logs in through a
 * login helper, builds activities, and then checks results through nextStartedActivity,
 * userDetails or fetch.
 */
package com.example.ticketclosuretool;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubs.TicketServer;

/** Starts the stand-in ticket server with its data for each test and points the app at it. */
public abstract class StubServerTest {

    HttpServer server;
    String serverUrl;
    Application app;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS pick a free port. The data file path is relative, so it resolves
        // against the working directory of the test run.
        server = TicketServer.start(0, Paths.get("stubs/ticket-data.txt"));
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set in @Before, so the property already holds this test's port before any test body
        // builds an activity.
        System.setProperty("ticketserver.url", serverUrl);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) {
        // 500 rounds of idling, each followed by a 20 ms sleep, give roughly ten seconds before
        // the test fails. The sleep gives background threads time to post their results to the
        // looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an assertion failure rather than a silent early return.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    /** Clicks the view showing the text, as a user would. */
    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the search string, ignoring case. Only
        // the first match is clicked, so the text should be unique on the screen.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Asserting on null first gives a readable message before get(0) would throw.
        assertNotNull("no view shows " + text, found.isEmpty() ? null : found.get(0));
        found.get(0).performClick();
    }

    SharedPreferences userDetails() {
        return app.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
    }

    /** Logs in through the login screen and returns it. */
    LoginActivity logIn(String xtag, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.xtag)).setText(xtag);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.xtag_sign_in_button).performClick();
        // The login has either finished, after success started another screen, or re-enabled its
        // button after a failure; either way the request is done.
        waitFor(() -> login.isFinishing() || login.findViewById(R.id.xtag_sign_in_button).isEnabled());
        return login;
    }

    /** Logs in as the stand-in's user ravi. */
    void logInAsRavi() {
        logIn("ravi", "ravi@123");
        // Clears the queued home-screen start, so later nextStartedActivity calls see only what
        // the test itself triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    /** Opens the ticket from its row on the home screen and returns the close screen's intent. */
    Intent openTicket(String requestId) {
        TicketClosure_Home home = Robolectric.buildActivity(TicketClosure_Home.class).setup().get();
        TableLayout table = home.findViewById(R.id.tableLayout);
        // More than two children means at least one ticket row beyond the header and its divider.
        waitFor(() -> table.getChildCount() > 2);
        // Clicking the first cell, the request id, opens the close screen. rowOf returns null for
        // an id that is not listed, and this line then throws.
        rowOf(table, requestId).getChildAt(0).performClick();
        return nextStartedActivity();
    }

    /** The table row whose first cell shows the request id, or null. */
    static TableRow rowOf(TableLayout table, String requestId) {
        for (int i = 0; i < table.getChildCount(); i++) {
            // The dividers between rows are not TableRows, so they are skipped.
            if (table.getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) table.getChildAt(i);
                if (((TextView) row.getChildAt(0)).getText().toString().equals(requestId)) {
                    return row;
                }
            }
        }
        return null;
    }

    Intent nextStartedActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return next;
    }

    /** A GET of the stand-in server, as the server's other clients would see it. */
    String fetch(String path) throws IOException {
        try (InputStream in = new URL(serverUrl + path).openStream()) {
            // Reads the raw body as UTF-8 without going through the app's HttpHandler.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
