/*
 * Tests TicketClosure_CloseServiceRequest, the screen that shows one ticket and saves its codes,
 * status and comments. open logs in, taps the ticket's row on the home screen and builds the
 * screen from the resulting intent. started then waits until the status spinner and the second
 * code field both have adapters. A save is checked both through the answer dialog and by fetching
 * the ticket list from the server afterwards. Share intents from the point-of-sale app are built
 * by hand.
 */
package com.example.ticketclosuretool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 7, 8 and 10 to 15 and 19 on the close screen, opened from a home-screen row as ravi. */
@RunWith(RobolectricTestRunner.class)
public class TicketClosureCloseServiceRequestTest extends StubServerTest {

    /**
     * Each call logs in again and builds a fresh home screen, so a test can open a second ticket
     * after changing the first.
     */
    TicketClosure_CloseServiceRequest open(String requestId) {
        logInAsRavi();
        return started(openTicket(requestId));
    }

    static TicketClosure_CloseServiceRequest started(Intent intent) {
        TicketClosure_CloseServiceRequest screen =
                Robolectric.buildActivity(TicketClosure_CloseServiceRequest.class, intent).setup().get();
        Spinner status = screen.findViewById(R.id.status);
        AutoCompleteTextView code2 = screen.findViewById(R.id.code2);
        // Tests read the spinner and the code suggestions, so the screen is returned only once
        // both adapters are set. Otherwise waitFor fails after about ten seconds.
        waitFor(() -> status.getAdapter() != null && code2.getAdapter() != null);
        return screen;
    }

    @Test
    public void showsTicketWithShopStatusesAndItsStatusSelected() {
        TicketClosure_CloseServiceRequest screen = open("101");
        assertEquals("101", text(screen, R.id.ServiceRequestId));
        assertEquals("Anil Sharma", text(screen, R.id.customerName));
        assertEquals("7, Green Park, 2nd Cross, HAL Road, Near temple, Domlur, Bengaluru, 560071", text(screen, R.id.customerAddress));
        assertEquals("9900112233", text(screen, R.id.customerMobile));
        assertEquals("Screen ordered", text(screen, R.id.OurCommentTextView));
        assertEquals("C101 | Screen replaced", text(screen, R.id.code1));
        Spinner status = screen.findViewById(R.id.status);
        // Three statuses are loaded. Position 1 is "In Progress", and later tests select position
        // 2 to close a ticket.
        assertEquals(3, status.getCount());
        assertEquals("In Progress", status.getItemAtPosition(1));
        assertEquals("Open", status.getSelectedItem());
        // The closure comment stays hidden while the selected status is "Open".
        assertEquals(View.GONE, screen.findViewById(R.id.closureComment).getVisibility());
    }

    @Test
    public void codeFieldsSuggestShopCodesAsUserTypes() {
        TicketClosure_CloseServiceRequest screen = open("102");
        AutoCompleteTextView code1 = screen.findViewById(R.id.code1);
        // Gives the field focus first, as a user's typing would.
        code1.requestFocus();
        code1.setText("batt");
        // Filtering runs on a background thread, so the test waits for the count; "batt" matches
        // one code.
        waitFor(() -> code1.getAdapter().getCount() == 1);
        assertEquals("C102 | Battery replaced",
                ((TextView) code1.getAdapter().getView(0, null, (ViewGroup) code1.getParent())).getText().toString());
        code1.showDropDown();
        // With the dropdown shown, committing completion 0 picks the first suggestion, and the
        // field takes that suggestion's name.
        code1.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertEquals("C102 | Battery replaced", code1.getText().toString());

        AutoCompleteTextView code2 = screen.findViewById(R.id.code2);
        code2.requestFocus();
        code2.setText("d2");
        // Matching ignores case and looks for contained text, so "d2" matches two codes in the
        // second field's list.
        waitFor(() -> code2.getAdapter().getCount() == 2);
    }

    @Test
    public void statusUpdateIsAddedToOurCommentWithXtagAndDate() {
        TicketClosure_CloseServiceRequest screen = open("101");
        EditText update = screen.findViewById(R.id.statusUpdate);
        update.setText("Part arrived");
        clickText(screen, "Add update");
        // When the ticket has a comment, the update is put before it in the form "text : xtag
        // Date: ...".
        assertTrue(text(screen, R.id.OurCommentTextView).startsWith("Part arrived : ravi Date: "));
        assertTrue(text(screen, R.id.OurCommentTextView).endsWith("Screen ordered"));
        assertEquals("", update.getText().toString());

        TicketClosure_CloseServiceRequest empty = open("102");
        ((EditText) empty.findViewById(R.id.statusUpdate)).setText("Checked battery");
        clickText(empty, "Add update");
        // A ticket with an empty comment gets a different form, with "Updatedby:" and a lowercase
        // "date:".
        assertTrue(text(empty, R.id.OurCommentTextView).startsWith("Checked battery Updatedby: ravi date: "));
    }

    @Test
    public void saveSendsTheTicketShowsTheAnswerAndGoesHome() throws Exception {
        TicketClosure_CloseServiceRequest screen = open("101");
        ((EditText) screen.findViewById(R.id.statusUpdate)).setText("Part arrived");
        clickText(screen, "Add update");
        ((TextView) screen.findViewById(R.id.code1)).setText("C102 | Battery replaced");
        ((TextView) screen.findViewById(R.id.code2)).setText("D201 | Under warranty");
        ((Spinner) screen.findViewById(R.id.status)).setSelection(1);
        // save waits for the screen's answer dialog and then for the return to the home screen.
        save(screen, "Service request 101 updated: In Progress");
        String list = fetch("/api/get-ticket-detail-ot-service/ravi/");
        // The server now stores only the code before " | " for each code field, plus the chosen
        // status, in this JSON order.
        assertTrue(list.contains("\"request_code1\":\"C102\",\"request_code2\":\"D201\",\"request_status\":\"In Progress\""));
        assertTrue(list.contains("\"our_remark\":\"Part arrived : ravi Date: "));

        TicketClosure_CloseServiceRequest closing = open("101");
        ((Spinner) closing.findViewById(R.id.status)).setSelection(2);
        // Idling lets the spinner's selection callback run, which shows the closure comment field.
        shadowOf(Looper.getMainLooper()).idle();
        EditText closure = closing.findViewById(R.id.closureComment);
        assertEquals(View.VISIBLE, closure.getVisibility());
        closure.setText("Screen fitted");
        save(closing, "Service request 101 updated: Closed");
        // Once closed, the ticket no longer appears in the open-ticket list.
        assertFalse(fetch("/api/get-ticket-detail-ot-service/ravi/").contains("\"service_request_id\":\"101\""));
    }

    @Test
    public void saveThatCannotReachTheServerStaysToTryAgain() {
        TicketClosure_CloseServiceRequest screen = open("101");
        // The server is stopped only after the screen has loaded, so only the save fails.
        server.stop(0);
        clickText(screen, "Save");
        waitFor(() -> "Error: Try Again".equals(ShadowToast.getTextOfLatestToast()));
        // The Save button is enabled again and the screen stays open, so the user can try again.
        assertTrue(screen.findViewById(R.id.save_service_request).isEnabled());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    void save(TicketClosure_CloseServiceRequest screen, String answer) {
        clickText(screen, "Save");
        waitFor(() -> {
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null". The condition needs the dialog to
            // be showing with exactly the expected text.
            return shown.isShowing() && answer.equals(String.valueOf(shadowOf(shown).getMessage()));
        });
        // Runs two seconds of looper time, after which the home screen is expected to have been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TicketClosure_Home.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetFormPutsCodesCommentAndStatusBack() {
        TicketClosure_CloseServiceRequest screen = open("101");
        ((TextView) screen.findViewById(R.id.code1)).setText("C103");
        ((TextView) screen.findViewById(R.id.OurCommentTextView)).setText("changed");
        ((EditText) screen.findViewById(R.id.closureComment)).setText("done");
        Spinner status = screen.findViewById(R.id.status);
        status.setSelection(1);
        clickText(screen, "Reset");
        // Reset puts back the values the ticket was opened with, clears the closure comment and
        // selects status position 0.
        assertEquals("C101 | Screen replaced", text(screen, R.id.code1));
        assertEquals("Screen ordered", text(screen, R.id.OurCommentTextView));
        assertEquals("", text(screen, R.id.closureComment));
        assertEquals(0, status.getSelectedItemPosition());
    }

    @Test
    public void requestAndCommentOpenDialogsAndMobileOpensDialer() {
        TicketClosure_CloseServiceRequest screen = open("102");
        screen.findViewById(R.id.CustomerRequestTextView).performClick();
        Dialog request = ShadowDialog.getLatestDialog();
        assertEquals("Customer Request", ((TextView) request.findViewById(R.id.comment_title)).getText().toString());
        assertEquals("Battery drains within two hours", ((TextView) request.findViewById(R.id.comment_area)).getText().toString());

        screen.findViewById(R.id.OurCommentTextView).performClick();
        // An empty comment shows "Not Available" in the dialog.
        assertEquals("Not Available", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.comment_area)).getText().toString());

        screen.findViewById(R.id.customerMobile).performClick();
        // Tapping the mobile number starts an intent with a tel: URI for that number.
        assertEquals("tel:9811122233", nextStartedActivity().getDataString());
    }

    @Test
    public void closingChargeableTicketWithPosInstalledOpensChargeableDialog() {
        // Registers a package under the point-of-sale package name, so the screen finds that app
        // installed.
        PackageInfo pos = new PackageInfo();
        pos.packageName = "pos.chaturlocal.android.pos";
        pos.applicationInfo = new ApplicationInfo();
        pos.applicationInfo.packageName = pos.packageName;
        shadowOf(app.getPackageManager()).installPackage(pos);

        TicketClosure_CloseServiceRequest screen = open("102");
        Spinner status = screen.findViewById(R.id.status);
        status.setSelection(2);
        // The two dialogs are told apart by their views: the chargeable one has chargableMsg, the
        // download one has downloadMsgOk.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.chargableMsg) != null);
        Dialog chargeable = ShadowDialog.getLatestDialog();
        assertTrue(chargeable.isShowing());
        chargeable.findViewById(R.id.chargableMsgCancel).performClick();
        assertFalse(chargeable.isShowing());
        // Cancelling puts the status back to "In Progress", the ticket's status before the change.
        assertEquals("In Progress", status.getSelectedItem());
    }

    @Test
    public void closingChargeableTicketWithoutPosDownloadsItAndOpensInstaller() throws Exception {
        TicketClosure_CloseServiceRequest screen = open("102");
        ((Spinner) screen.findViewById(R.id.status)).setSelection(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.downloadMsgOk) != null);
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals("Download POS App", ((TextView) download.findViewById(R.id.downloadTitle)).getText().toString());

        download.findViewById(R.id.downloadMsgOk).performClick();
        // Without the storage permission, the first tap requests it as the second entry of the
        // requested set, and the screen stays open.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[1]);
        assertFalse(screen.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download.findViewById(R.id.downloadMsgOk).performClick();
        // After the permission is granted, the second tap downloads the APK and finishes the
        // screen.
        waitFor(screen::isFinishing);
        // The file is expected under the app's files directory, in Download with this name.
        File apk = new File(app.getFilesDir(), "Download/!C_Point_Of_Sale.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("Stand-in for the point-of-sale app"));
        Intent install = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The install intent reaches the APK through a content URI with the app's FileProvider
        // authority.
        assertEquals("com.example.ticketclosuretool.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void downloadDialogNoClosesIt() throws Exception {
        TicketClosure_CloseServiceRequest screen = open("102");
        ((Spinner) screen.findViewById(R.id.status)).setSelection(2);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.downloadMsgCancel) != null);
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing());
        download.findViewById(R.id.downloadMsgCancel).performClick();
        assertFalse(download.isShowing());
    }

    @Test
    public void openedByPosAppFillsScreenAsClosedWithInvoice() {
        logInAsRavi();
        // The shared text is semicolon-separated and starts with "POS". The assertions show that
        // the second field is the request id, that the address loses its "Not Given, " prefix, and
        // that the invoice number and amount are written into the closure comment.
        Intent fromPos = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(app, TicketClosure_CloseServiceRequest.class)
                .putExtra(Intent.EXTRA_TEXT, "POS;102;5;Battery drains within two hours;Sunita Rao;sunita@mail.example;"
                        + "Not Given, 4 Park Road;9811122233;Battery checked;C102 | Battery replaced;;x;true;INV-77;1500;;");
        TicketClosure_CloseServiceRequest screen = started(fromPos);
        assertEquals("102", text(screen, R.id.ServiceRequestId));
        assertEquals("4 Park Road", text(screen, R.id.customerAddress));
        assertEquals("Battery checked", text(screen, R.id.OurCommentTextView));
        // A share from the point-of-sale app opens the ticket already set to "Closed".
        assertEquals("Closed", ((Spinner) screen.findViewById(R.id.status)).getSelectedItem());
        EditText closure = screen.findViewById(R.id.closureComment);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, closure.getVisibility());
        // The closure comment is prefilled from the invoice fields in the form "Invoice No: ...
        // Total Amount: ... Date: ...".
        assertTrue(closure.getText().toString().startsWith("Invoice No: INV-77 Total Amount: 1500 Date: "));
    }

    @Test
    public void sharedTextOfTooFewFieldsClosesTheScreen() {
        logInAsRavi();
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(app, TicketClosure_CloseServiceRequest.class).putExtra(Intent.EXTRA_TEXT, "Battery drains");
        TicketClosure_CloseServiceRequest screen =
                Robolectric.buildActivity(TicketClosure_CloseServiceRequest.class, shared).setup().get();
        // Text with too few fields makes the screen toast and finish instead of showing the form.
        assertTrue(screen.isFinishing());
        assertEquals("Not a service request", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationBarHidesWhileKeyboardTakesOverAQuarter() {
        TicketClosure_CloseServiceRequest screen = open("101");
        View bar = screen.findViewById(R.id.linearLayout3);
        // This view reports a visible frame 1000 tall while it is laid out 1600 tall. So 600
        // pixels, 37.5%, count as covered by the keyboard, which is more than a quarter.
        View keyboardUp = new View(screen) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect visible) {
                visible.set(0, 0, 800, 1000);
            }
        };
        keyboardUp.layout(0, 0, 800, 1600);
        // Calls the screen's keyboard check directly with that view.
        screen.screenAdjustmentAccordingToKeypad(keyboardUp);
        assertEquals(View.GONE, bar.getVisibility());

        // A global-layout pass on the screen's own layout checks again against the real window,
        // and the bar returns.
        screen.findViewById(R.id.constraintLayout).getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    static String text(TicketClosure_CloseServiceRequest screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
