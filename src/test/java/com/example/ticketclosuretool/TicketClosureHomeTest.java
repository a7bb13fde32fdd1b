/*
 * Tests TicketClosure_Home, the ticket list screen. openHome logs in, builds the screen and waits
 * until the table holds rows. The table lists the user's open tickets as TableRows separated by
 * dividers, with cells in the header's order. Search replaces the rows with matches from the
 * server, reset reloads the full list, and tapping a cell opens a dialog, the dialer or the close
 * screen. The search and text helpers drive the search box and read cell text.
 */
package com.example.ticketclosuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 9 and 18 on the home screen, logged in as the stand-in's user ravi. */
@RunWith(RobolectricTestRunner.class)
public class TicketClosureHomeTest extends StubServerTest {

    TicketClosure_Home home;
    TableLayout table;

    @Before
    public void openHome() {
        logInAsRavi();
        home = Robolectric.buildActivity(TicketClosure_Home.class).setup().get();
        table = home.findViewById(R.id.tableLayout);
        // A table with more than the header and its divider means the list has arrived.
        waitFor(() -> table.getChildCount() > 2);
    }

    @Test
    public void ticketListFillsTableWithHeaderAndOpenTickets() {
        // header, its divider, and a row and a divider per open ticket of ravi (103 is closed, 104 is arun's)
        assertEquals(6, table.getChildCount());
        // countOrder shows how many tickets are listed, here two.
        assertEquals("2", text(home.findViewById(R.id.countOrder)));
        String[] header = {"Req. ID", "Name", "Mobile", "Request", "Our Remarks", "Code 1", "Code 2", "Status"};
        for (int i = 0; i < header.length; i++) {
            // Every row's cells follow the header order: request id at 0, mobile at 2, request at
            // 3, remarks at 4 and status at 7. The tests pick cells by these indexes.
            assertEquals(header[i], text(((TableRow) table.getChildAt(0)).getChildAt(i)));
        }
        // An empty code 2 shows as an empty cell.
        String[] row = {"101", "Anil Sharma", "9900112233", "Phone screen cracked after a fall, touch not working in the lower half",
                "Screen ordered", "C101 | Screen replaced", "", "Open"};
        for (int i = 0; i < row.length; i++) {
            assertEquals(row[i], text(rowOf(table, "101").getChildAt(i)));
        }
        assertEquals("In Progress", text(rowOf(table, "102").getChildAt(7)));
        // The closed ticket is not listed.
        assertNull(rowOf(table, "103"));
    }

    @Test
    public void searchShowsShopMatchesOrTheNoMatchDialog() {
        search("charging");
        // One match gives four children: the header, its divider, one row and that row's divider.
        assertEquals(4, table.getChildCount());
        assertNotNull(rowOf(table, "104"));
        assertEquals("1", text(home.findViewById(R.id.countOrder)));

        search("drum");
        // A search with no matches shows an alert instead of changing the table.
        assertEquals("No Service Request Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        server.stop(0);
        search("charging");
        // With the server stopped, a search shows the general error toast.
        assertEquals("Ooops... Something Went Wrong,Please Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetClearsSearchAndReloadsFullList() {
        search("battery");
        assertEquals(4, table.getChildCount());
        home.findViewById(R.id.reset).performClick();
        // Reset also empties the search box.
        assertEquals("", text(home.findViewById(R.id.order_search)));
        // The reload runs in the background, so the test waits for all six children.
        waitFor(() -> table.getChildCount() == 6);
        assertNotNull(rowOf(table, "101"));
    }

    @Test
    public void failedReloadKeepsLastListAndSaysSo() {
        server.stop(0);
        home.findViewById(R.id.reset).performClick();
        // Reset shows a loading dialog, and its closing marks the end of the failed reload.
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !loading.isShowing());
        // The failed reload keeps the previous rows and leaves the table visible.
        assertEquals(6, table.getChildCount());
        assertNotNull(rowOf(table, "101"));
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals("Ooops... Something Went Wrong,Please Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingLongTextOpensDialogThatCancelCloses() {
        // Cells 3 and 4 open a dialog with the column's title and the full text, and cancel_dialog
        // closes it.
        rowOf(table, "101").getChildAt(3).performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals("Request", text(request.findViewById(R.id.comment_title)));
        assertEquals("Phone screen cracked after a fall, touch not working in the lower half",
                text(request.findViewById(R.id.comment_area)));
        request.findViewById(R.id.cancel_dialog).performClick();
        assertFalse(request.isShowing());

        rowOf(table, "101").getChildAt(4).performClick();
        assertEquals("Our Remarks", text(ShadowDialog.getLatestDialog().findViewById(R.id.comment_title)));
    }

    @Test
    public void tappingMobileNumberOpensDialer() {
        rowOf(table, "102").getChildAt(2).performClick();
        assertEquals("Opening dailer for 9811122233 ...", ShadowToast.getTextOfLatestToast());
        Intent dial = nextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9811122233", dial.getDataString());
    }

    @Test
    public void tappingRequestIdOpensTicketWithItsExtras() {
        // Tapping the id cell starts the close screen and finishes the home screen, passing the
        // ticket and user fields as string extras.
        rowOf(table, "101").getChildAt(0).performClick();
        Intent open = nextStartedActivity();
        assertTrue(home.isFinishing());
        assertEquals(TicketClosure_CloseServiceRequest.class.getName(), open.getComponent().getClassName());
        assertEquals("101", open.getStringExtra("service_request_id"));
        assertEquals("ravi", open.getStringExtra("xtag"));
        assertEquals("11", open.getStringExtra("user_id"));
        assertEquals("5", open.getStringExtra("shop_id"));
        assertEquals("anil@mail.example", open.getStringExtra("customer_email"));
        assertEquals("7, Green Park, 2nd Cross, HAL Road, Near temple, Domlur, Bengaluru, 560071",
                open.getStringExtra("customer_address"));
        assertEquals("C101 | Screen replaced", open.getStringExtra("code1"));
        assertEquals("Open", open.getStringExtra("request_status"));
        // A boolean and a missing invoice number are passed as the strings "false" and "no".
        assertEquals("false", open.getStringExtra("pos_check"));
        assertEquals("no", open.getStringExtra("pos_invoice_number"));
    }

    @Test
    public void addressOfNullOrEmptyPartsIsNotAvailable() {
        rowOf(table, "102").getChildAt(0).performClick();
        // Ticket 102's address parts are null or empty, so "Not Available" is sent. Ticket 104 is
        // reached through search and behaves the same way.
        assertEquals("Not Available", nextStartedActivity().getStringExtra("customer_address"));

        search("charging");
        rowOf(table, "104").getChildAt(0).performClick();
        assertEquals("Not Available", nextStartedActivity().getStringExtra("customer_address"));
    }

    @Test
    public void backToastsOnlyForUsersNeitherSellerNorShop() {
        // The logged-in user's type is "Shop", so back neither toasts nor finishes.
        home.onBackPressed();
        assertFalse(ShadowToast.showedToast("Please go to Profile Page to Logout"));
        assertFalse(home.isFinishing());

        // After the type is changed to "Staff" and the screen rebuilt, back shows a toast and the
        // screen still stays open.
        userDetails().edit().putString("type", "Staff").commit();
        TicketClosure_Home staffHome = Robolectric.buildActivity(TicketClosure_Home.class).setup().get();
        staffHome.onBackPressed();
        assertEquals("Please go to Profile Page to Logout", ShadowToast.getTextOfLatestToast());
        assertFalse(staffHome.isFinishing());
    }

    void search(String text) {
        ((EditText) home.findViewById(R.id.order_search)).setText(text);
        home.findViewById(R.id.search).performClick();
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        // Waits until a new alert has replaced the loading dialog (the no-match message) or the
        // loading dialog has closed (results or an error).
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loading || !loading.isShowing());
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
