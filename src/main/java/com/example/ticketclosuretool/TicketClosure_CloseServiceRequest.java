/*
 * Runs the screen where a field user reviews one service request and sends its closure or a status
 * update to the server. The request arrives either as named intent extras or as a
 * semicolon-separated text shared in from the POS app, and both paths fill the same fields before
 * the views are bound. Background tasks fetch the code suggestions and the status list, cache them
 * in SharedPreferences, and getSuggestionList then reads that cache back into the adapters.
 * Choosing "Closed" on a chargeable request that has no invoice diverts to invoicing in POS, or to
 * downloading the POS installer. Saving builds one GET URL from the form and shows the reply for
 * two seconds before returning home.
 */
package com.example.ticketclosuretool;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * The fields filled by normalOpening or openingThroughPos keep the request as first loaded;
 * ResetServiceForm restores code1, code2 and our_comment from them, so edits on screen must go to
 * the views and not to these fields.
 */
public class TicketClosure_CloseServiceRequest extends AppCompatActivity {

    SharedPreferences settings;

    /**
     * Rebuilt from the cache each time getSuggestionList runs for code1 or code2, then handed to
     * the adapter of the matching text field.
     */
    private List<SuggestionList> suggestionlistCode1;
    private List<SuggestionList> suggestionlistCode2;
    AutoCompleteTextView Code1, Code2;
    Spinner Status;
    /**
     * Xtag and UserId come from the extras, or from the UserDetails preferences for shared text;
     * both are later sent with the update.
     */
    public  String service_request_id, Xtag, UserId, Shop_id, CustomerRequest, customer_name, customer_email, customer_address;
    public  String customer_mobile, our_comment, code1, code2, status, flag, customer_pos_check, customer_pos_invoice_number,customer_pos_total_amount;

    /**
     * Holds the last HTML that updateOurComment loaded into the comment WebView.
     */
    String html = "";
    /**
     * Counts the updates put above the existing comment text; it is only logged.
     */
    int flg = 0;
    int sp_cnt;
    /**
     * Base address from url.sendUrl(), set in onCreate; every API path in this activity is
     * appended to it.
     */
    private String d_url;

    /**
     * Status-list adapter, kept as a field because getPosition on it picks the status the spinner
     * starts on.
     */
    private ArrayAdapter<String> adapter;

    ScrollView parentview,child1view,child2view;

    TextView serviceRequestCode, customerName, customerAddress, customerMobile, ourCommentTextView, customerRequestTextView;
    TextView xtag;
    EditText customerRequest, closureComment, ourComment;
    WebView ourCommentWebView;

    public  String closure_comment;

    /**
     * Shared helper that shows the full comment or customer request in a pop-up.
     */
    OpenDialogBox openDialogBox = new OpenDialogBox();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // setContentView has to run before openingThroughPos, because that method looks up and
        // fills the closureComment view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_closure__close_service_request);


        url u = new url();
        d_url = u.sendUrl();


        Toast.makeText(this, "Loading  - Autosuggestion,Dropdown ...", Toast.LENGTH_SHORT).show();

        settings = getSharedPreferences("dropDownForStatus",Context.MODE_PRIVATE);



        // check if this activity open from outside - POS, through send intent

        Intent sr_intent = getIntent(); // checking weather by default intent or send intent from POS
        String action = sr_intent.getAction();
        String type = sr_intent.getType();

        // A plain-text share is parsed as POS data; an intent that is not a share with a type
        // falls back to the named extras.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                openingThroughPos(sr_intent);
                // openingThroughPos calls finish() when the text has fewer than 17 fields;
                // returning here keeps the view binding below from running on unfilled fields.
                if (isFinishing()) {
                    return;
                }
                Log.d(TAG, "onCreate : sr_intent");
            }
        } else {
            // Shop_id is read again from the same extra normalOpening already used, so both reads
            // give the same value.
            Intent intent = getIntent();
            normalOpening(intent);
            Shop_id = intent.getStringExtra("shop_id");
            Log.d(TAG, "ticket_closure_app_send_status : false");
            Log.d(TAG, "onCreate : sr_intent -> empty -> direct open");
        }

        // get the id define

        serviceRequestCode = (TextView) findViewById(R.id.ServiceRequestId);
        closureComment = (EditText) findViewById(R.id.closureComment);
        customerRequestTextView = (TextView) findViewById(R.id.CustomerRequestTextView);
        customerName = (TextView) findViewById(R.id.customerName);
        customerAddress = (TextView) findViewById(R.id.customerAddress);
        customerMobile = (TextView) findViewById(R.id.customerMobile);
        ourComment = (EditText) findViewById(R.id.OurComment);
        ourCommentTextView = (TextView) findViewById(R.id.OurCommentTextView);
        Code1 = (AutoCompleteTextView) findViewById(R.id.code1);
        Code2 = (AutoCompleteTextView) findViewById(R.id.code2);

        parentview  = (ScrollView)findViewById(R.id.scrollView3);
        child1view = (ScrollView)findViewById(R.id.child1_scrollview);
        child2view = (ScrollView)findViewById(R.id.child2_scrollview);

        // fill the data in String
        customerRequestTextView.setText(CustomerRequest);
        serviceRequestCode.setText(service_request_id);
        customerName.setText(customer_name);
        customerAddress.setText(customer_address.trim());
        customerMobile.setText(customer_mobile);

        ourComment.setText(our_comment);
        ourCommentTextView.setText(our_comment.replace("\n", "\n \n"));
        Code1.setText(code1);
        Code2.setText(code2);

        // getting auto suggestion list from server
        new getAutoSuggestionCode().execute(d_url+"/api/service-manager-field-data-tool-autosuggestion-code/"+Shop_id+"/code1");
        new getAutoSuggestionCode().execute(d_url+"/api/service-manager-field-data-tool-autosuggestion-code/"+Shop_id+"/code2");

        // manage dropDown list
        Status = (Spinner) findViewById(R.id.status);
        Status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                Object item = parent.getItemAtPosition(pos);

                Log.d("visible", "msg" + item);

                // The label is matched case-sensitively against the text of the server list.
                if(item.equals("Closed")){

                    // check if ticket is chargeable and not create if

                    Log.d("visible", "msg" + item);

                    // pos_check "true" with invoice number "no" marks a chargeable request not yet
                    // invoiced; such a request never shows the closure comment here, but opens the
                    // invoice dialog, or the download dialog when POS is not installed.
                    if (customer_pos_check.equalsIgnoreCase("true") && customer_pos_invoice_number.equalsIgnoreCase("no")) {
                        Boolean posInstalledStatus = isPosInstalled();
                        if (posInstalledStatus.equals(true)) {
                            chargeableDialogLauncher();
                        }
                        else{
                            downloadPosDialogShow();
                        }
                    }
                    else
                    {
                        closureComment.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    closureComment.setVisibility(View.GONE);
                    Log.d("Gone", "msg" + item);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                Log.d("spinner", "msg" + parent.getLastVisiblePosition());
            }
        });


        // This listener fires on every layout pass, including when the soft keyboard opens or
        // closes, which is what lets the bottom bar be toggled.
        final View activityRootView = findViewById(R.id.constraintLayout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                screenAdjustmentAccordingToKeypad(activityRootView);
            }
        });
    }

    /**
     * Fills the request from named extras and starts the status-list download in "normal" mode, so
     * the spinner later starts on the request's current status.
     */
    public void normalOpening(Intent intent){

        service_request_id = intent.getStringExtra("service_request_id");
        Xtag = intent.getStringExtra("xtag");
        UserId = intent.getStringExtra("user_id");
        Shop_id = intent.getStringExtra("shop_id");
        CustomerRequest = intent.getStringExtra("customer_request");
        customer_name = intent.getStringExtra("customer_name");
        customer_email = intent.getStringExtra("customer_email");
        // Drops empty address parts: "12 Road, null" loses ", null" and becomes "12 Road".
        customer_address = intent.getStringExtra("customer_address")
                .replace(" null,","")
                .replace("null,","")
                .replace(", null","");
        customer_mobile = intent.getStringExtra("customer_mobile_no");
        our_comment = intent.getStringExtra("our_remark");
        code1 = intent.getStringExtra("code1");
        code2 = intent.getStringExtra("code2");
        status = intent.getStringExtra("request_status");

        customer_pos_check = intent.getStringExtra("pos_check");
        customer_pos_invoice_number = intent.getStringExtra("pos_invoice_number");
        new getDropDownStatus("normal").execute(d_url+"/api/service-manager-field-data-tool-dropdown-status/"+Shop_id);

    }

    /**
     * Fills the same fields as normalOpening from shared POS text, while the logged-in user's tag
     * and id come from the UserDetails preferences. Fields 0 and 11 are not read, and 15 and 16
     * are only logged.
     */
    public void openingThroughPos(Intent sr_intent){
        String service_request_detail = sr_intent.getStringExtra(Intent.EXTRA_TEXT);

        if(service_request_detail!=null) {
            SharedPreferences userDetails = getSharedPreferences("UserDetails", MODE_PRIVATE);
            SharedPreferences settings = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

            String loggedInUserXtag = settings.getString("xtag", "").toString();
            String loggedInUserId = settings.getString("uid", "").toString();

            // The limit of -1 keeps trailing empty fields, so "a;b;;" splits into four entries
            // rather than two and the 17-field check counts every field sent.
            String[] service_request_detail_arr = service_request_detail.split(";", -1); //splitting string, empty fields kept
            // Text with fewer than 17 fields is rejected with a toast and the activity finishes.
            if (service_request_detail_arr.length < 17) {
                Toast.makeText(this, "Not a service request", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            service_request_id = service_request_detail_arr[1];
            Xtag = loggedInUserXtag;
            UserId = loggedInUserId;
            Shop_id = service_request_detail_arr[2];
            CustomerRequest = service_request_detail_arr[3];
            customer_name = service_request_detail_arr[4];
            customer_email = service_request_detail_arr[5];
            // Example: "null, Main St, null" has no " null," to remove, loses "null," to give "
            // Main St, null", then ", null" to give " Main St", which onCreate trims to "Main St".
            customer_address = service_request_detail_arr[6]
                    .replace("Not Given,","")
                    .replace(" null,","")
                    .replace("null,","")
                    .replace(", null","");
            customer_mobile = service_request_detail_arr[7];
            our_comment = service_request_detail_arr[8];
            code1 = service_request_detail_arr[9];
            code2 = service_request_detail_arr[10];
            customer_pos_check = service_request_detail_arr[12];
            customer_pos_invoice_number = service_request_detail_arr[13];
            customer_pos_total_amount = service_request_detail_arr[14];
            String service_manager_status_arr = service_request_detail_arr[15];
            String service_manager_cnt = service_request_detail_arr[16];

            // "pos" mode makes getSuggestionList select "Closed" once the list arrives, which in
            // turn fires the status listener.
            new getDropDownStatus("pos").execute(d_url+"/api/service-manager-field-data-tool-dropdown-status/"+Shop_id);


            closureComment = (EditText) findViewById(R.id.closureComment);
            // Prefills the closure comment with the invoice number (field 13), the total (field
            // 14) and the local time, and shows it at once.
            String date_time=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
            closureComment.setText("Invoice No: "+service_request_detail_arr[13]+" Total Amount: "+service_request_detail_arr[14]+" Date: "+date_time);
            closureComment.setVisibility(View.VISIBLE);

            Log.d(TAG, "ticket_closure_app_send_status : true" + " | Data ->" + service_request_detail + " | Split data : Id->" + service_request_detail_arr[0] + " shop_Id->" + service_request_detail_arr[1] + " name->" + service_request_detail_arr[2] + " mobile->" + service_request_detail_arr[3] + " email->" + service_request_detail_arr[4] + " address->" + service_request_detail_arr[5] + service_request_detail_arr[6] + service_request_detail_arr[7] + service_request_detail_arr[8] + service_request_detail_arr[9] + service_request_detail_arr[10] + service_request_detail_arr[11] + service_request_detail_arr[12] + service_request_detail_arr[13] +
                    " ------------ "+service_manager_status_arr+" - "+service_manager_cnt);

        }

    }

    /**
     * A visible frame more than a quarter shorter than the root view is taken as the keyboard
     * being open, and linearLayout3 is hidden while it is; with a 2000 px root and a 1200 px
     * frame, the 800 px difference exceeds 500 and the layout is hidden.
     */
    public  void screenAdjustmentAccordingToKeypad(View activityRootView){
        ScrollView view = (ScrollView) findViewById(R.id.scrollView3);
        LinearLayout l_layout_3 = (LinearLayout) findViewById(R.id.linearLayout3);
        Rect r = new Rect();

        //r will be populated with the coordinates of your view that area still visible.
        activityRootView.getWindowVisibleDisplayFrame(r);

        int heightDiff = activityRootView.getRootView().getHeight() - r.height();
        if (heightDiff > 0.25 * activityRootView.getRootView().getHeight()) {
            l_layout_3.setVisibility(LinearLayout.GONE);
            Log.d("closure activity ","keypad detect : ON"+heightDiff);
        }else{
            l_layout_3.setVisibility(LinearLayout.VISIBLE);
            Log.d("closure activity ","keypad detect : OFF"+heightDiff);
        }
    }


    /**
     * Collects the form and hands it to UpdateServiceRequest; the eight arguments must stay in the
     * index order doInBackground reads: user id, comment, request id, code1, code2, status,
     * closure comment, Xtag.
     */
    public void update_serviceticket_closed(View view) {

        closureComment = (EditText) findViewById(R.id.closureComment);

        TextView code1 = (TextView) findViewById(R.id.code1);
        TextView code2 = (TextView) findViewById(R.id.code2);
        Spinner status = (Spinner) findViewById(R.id.status);
        ourComment = (EditText) findViewById(R.id.OurComment);
        ourCommentTextView = (TextView) findViewById(R.id.OurCommentTextView);



        String getClosureComment = closureComment.getText().toString();
        String getUserId = UserId;
        String getServiceRequest = service_request_id;
        String getcode1 = code1.getText().toString();
        String getcode2 = code2.getText().toString();
        String getstatus = status.getSelectedItem().toString();
        // Undoes the line doubling done in onCreate: "a\n \nb" is sent as "a\nb".
        String getOurComment = ourCommentTextView.getText().toString().replace("\n \n","\n");

        // disable save button
        Button save = (Button)findViewById(R.id.save_service_request);
        // The button stays disabled until UpdateServiceRequest gets no reply and enables it again;
        // on a reply the screen goes home instead.
        save.setEnabled(false);
        save.setBackgroundColor(getResources().getColor(R.color.disableJamun));

        Log.d("UpdSerTicClosed", "our comment:" + ourComment);

        UpdateServiceRequest updateServiceRequest = new UpdateServiceRequest(this);

        updateServiceRequest.execute(getUserId,
                getOurComment,
                getServiceRequest,
                getcode1,
                getcode2,
                getstatus,
                getClosureComment,
                Xtag);

    }
    /**
     * Opens the profile screen on top of this one; this activity stays in the back stack.
     */
    public void goToProfile(View view) {

        // open tcloure profile into this app
        Intent intent = new Intent(this, UserProfile.class);
        startActivity(intent);

    }
    public void goToHome(View view) {
        Intent intent = new Intent(this, TicketClosure_Home.class);
        startActivity(intent);

    }

    /**
     * Sends the logout broadcast, then wipes the UserDetails preferences with commit, which writes
     * synchronously, so the session is gone before SplashActivity starts.
     */
    public void logout_activity(View view) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.package.ACTION_LOGOUT");
        sendBroadcast(broadcastIntent);

        // clear session
        SharedPreferences settings = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        finish();
        Intent logoutActivity = new Intent(this, SplashActivity.class);
        startActivity(logoutActivity);

    }


    /**
     * Adds the typed status update with the user's tag and the time. When either comment view is
     * blank, the entry is appended to both and loaded into the WebView; otherwise it goes above
     * the existing text-view content, separated by two line separators, and the EditText is left
     * as it was.
     */
    public void updateOurComment(View view) {

        String chk_comment_isempty = ourComment.getText().toString();
        String chk_comment_textview_isempty = ourCommentTextView.getText().toString();

        EditText statusUpdate = (EditText) findViewById(R.id.statusUpdate);
        String getstatusUpdate = statusUpdate.getText().toString();

        Spannable s_xtag = new SpannableString(Xtag);
        WebView ourCommentWebView = (WebView) findViewById(R.id.OurCommentWebView);
        // The colour span covers the whole tag, from index 0 to its length.
        s_xtag.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorJamun)), 0, s_xtag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String date_time=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());

        if (chk_comment_isempty.trim().isEmpty() || chk_comment_textview_isempty.trim().isEmpty()) {
            ourComment.append(getstatusUpdate + " Updatedby: " + s_xtag + " date: "+ date_time);
            ourCommentTextView.append(getstatusUpdate + " Updatedby: " + s_xtag + " date: "+ date_time);
            html = (getstatusUpdate + " Updatedby: " + s_xtag + " date: "+ date_time);
            ourCommentWebView.loadData(html, "text/html", "utf-8");

        }
        else {

            String existing_text = ourCommentTextView.getText().toString();
            existing_text = getstatusUpdate + " : " + Xtag+" Date: "+ date_time + System.getProperty("line.separator") + System.getProperty("line.separator") + existing_text;
            ourCommentTextView.setText(existing_text);



            flg++;
            Log.d(TAG, "flag " + flg);
        }

        statusUpdate.setText("");


        Log.d("Our Commen Update : ", "comment=>" + ourComment);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
     */
    public void openDailer(View view) {
        TextView mobile = (TextView) findViewById(R.id.customerMobile);
        String get_mobile = mobile.getText().toString();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + get_mobile));
        startActivity(intent);

    }

    /**
     * Reads one cached list back from SharedPreferences and binds it. postfix "code1", "code2" or
     * "status", in any case, picks the preference file and key prefix the fetch tasks wrote, and
     * pos_status matters only for status. For "Code1" it reads TotalNoSuggestion from
     * autoSuggestionForCode1, then autosuggestionCode1_0, _1 and onward up to that count.
     */
    public void getSuggestionList(String postfix, String pos_status){

        String postfix_local=null,TotalNoSuggestion=null,autosuggestion_key=null;
        if(postfix.equalsIgnoreCase("code1")){
            suggestionlistCode1 = new ArrayList<>();
            postfix_local = "autoSuggestionForCode1";
            TotalNoSuggestion = "TotalNoSuggestion";
            autosuggestion_key = "autosuggestionCode1";
        }
        else if(postfix.equalsIgnoreCase("code2")){
            suggestionlistCode2 = new ArrayList<>();
            postfix_local = "autoSuggestionForCode2";
            TotalNoSuggestion = "TotalNoSuggestion";
            autosuggestion_key = "autosuggestionCode2";
        }
        else if(postfix.equalsIgnoreCase("status")){
            postfix_local = "dropDownForStatus";
            TotalNoSuggestion = "TotalNoSuggestion";
            autosuggestion_key = "dropdownStatus";
            Log.d(TAG, "enter Status");
        }

        SharedPreferences autosugg = getSharedPreferences(postfix_local,Context.MODE_PRIVATE);
        String no_of_sug = autosugg.getString(TotalNoSuggestion,""); //number of autosuggestion
        // A missing count reads as "" and is treated as 0, so no adapter is touched.
        int no = Integer.parseInt(no_of_sug.isEmpty()?"0":no_of_sug); //now really no. of get autosuggestion
        Log.d(TAG, "no - "+postfix_local+" = "+no);


        // Both arrays are sized by the stored count, so older entries left in the file beyond that
        // count are ignored.
        String dropdown[] = new String[no];

        final String autosuggestions[] = new String[no];


        if(no>0) {
            for (int i = 0; i < no; i++) {
                autosuggestions[i] = autosugg.getString(autosuggestion_key + "_" + i, "");


                if(postfix.equalsIgnoreCase("code1")){
                    suggestionlistCode1.add(new SuggestionList(autosuggestions[i]));
                    Log.d(TAG, "autosuggestion SuggestionList" + postfix_local + autosuggestions[i]);
                    Log.d(TAG, "autosuggestion suggestionList" + postfix_local + "  - No. of Sugg. " + no);
                }
                else if(postfix.equalsIgnoreCase("code2")){
                    suggestionlistCode2.add(new SuggestionList(autosuggestions[i]));
                    Log.d(TAG, "autosuggestion SuggestionList" + postfix_local + autosuggestions[i]);
                    Log.d(TAG, "autosuggestion suggestionList" + postfix_local + "  - No. of Sugg. " + no);
                }
                else if(postfix.equalsIgnoreCase("status")){
                    dropdown[i] = autosuggestions[i];
                    Log.d(TAG, "autosuggestion SuggestionList" + postfix_local + dropdown[i]);
                    Log.d(TAG, "autosuggestion suggestionList" + postfix_local + "  - No. of Sugg. " + no);
                }
            }

            if(postfix.equalsIgnoreCase("code1")){
                AutoCompleteSuggestionAdapter adapter = new AutoCompleteSuggestionAdapter(this, suggestionlistCode1);
                Code1.setAdapter(adapter);
                // A threshold of 1 starts suggesting after the first typed character.
                Code1.setThreshold(1);
            }
            else if(postfix.equalsIgnoreCase("code2")){
                AutoCompleteSuggestionAdapter adapter = new AutoCompleteSuggestionAdapter(this, suggestionlistCode2);
                Code2.setAdapter(adapter);
                Code2.setThreshold(1);
            }
            else if(postfix.equalsIgnoreCase("status")){
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, dropdown);
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                Status.setAdapter(adapter);

                //Set selected status according service request details.
                if(pos_status.equalsIgnoreCase("pos")){
                    Status.setSelection(adapter.getPosition("Closed"));
                }
                else {
                    Status.setSelection(adapter.getPosition(status));
                }

            }
        }
    }

    // click on reset button - service request
    public void ResetServiceForm (View view){

        EditText statusUpdate = (EditText) findViewById(R.id.statusUpdate);
        Spinner status = (Spinner) findViewById(R.id.status);

        Code1.setText(code1);
        Code2.setText(code2);        ourCommentTextView.setText(our_comment);
        closureComment.setText("");
        statusUpdate.setText("");
        status.setSelection(0);
    }


    /**
     * A blank comment is shown in the pop-up as "Not Available"; the customer request below works
     * the same way.
     */
    public void openDialogForOurCommentTextView(View view) {
        Log.d(TAG, "Our Comment Clicked.");
        String s1 = "Our Comment";
        String s2 = ourCommentTextView.getText().toString();
        if(s2.trim().isEmpty()){
            s2 = "Not Available";
        }
        openDialogBox.DisplayDialogBox(s1,s2,this);
    }

    public void openDailogForCustomerRequestTextView(View view) {
        Log.d(TAG, "Customer Request Clicked.");
        String s1 = "Customer Request";
        String s2 = customerRequestTextView.getText().toString();
        if(s2.trim().isEmpty()){
            s2 = "Not Available";
        }
        openDialogBox.DisplayDialogBox(s1,s2,this);
    }


    /**
     * Sends the form to the server off the main thread. The save button is looked up when the task
     * is constructed, on the main thread in update_serviceticket_closed, and onPostExecute enables
     * it again only when no reply came.
     */
    class UpdateServiceRequest extends AsyncTask<String,Void,String>{

        Context context;
        AlertDialog alertDialog;

        Button save = (Button)findViewById(R.id.save_service_request);

        UpdateServiceRequest(Context ctx){
            context = ctx;
        }

        @Override
        protected String doInBackground(String... params) {
            String update_url;


            // userId goes into the URL as given; the free-text values are URL-encoded because each
            // one becomes a single path segment.
            String userId = params[0];

            String ourComment = URLEncoder.encode((params[1]));

            String serviceRequest = URLEncoder.encode(params[2]);

            // A code may carry text after a pipe, and only the part before the first "|" is sent,
            // so "A12 | Battery" goes out as "A12"; the pipe is escaped because split takes a
            // regex.
            String[] code1_arr = params[3].split("\\|");
            String[] code2_arr = params[4].split("\\|");

            String code1 = (URLEncoder.encode((code1_arr[0].trim())));
            String code2 = (URLEncoder.encode((code2_arr[0].trim())));
            String status = URLEncoder.encode(params[5]);
            String closure_comment = "";



            String Xtag = params[7];
            String closure_date = "";

            // status is compared after encoding; "Closed" has nothing to encode, so it still
            // matches case-insensitively. For any other status both closure fields stay empty and
            // the URL ends in "//".
            if (status.equalsIgnoreCase("closed")) {

                closure_comment = params[6];
                closure_date = URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
                if (closure_comment.trim().isEmpty()) {
                    closure_comment = URLEncoder.encode(("Closed by:" + Xtag));
                } else {
                    // Example: comment "Paid" by tag T becomes "Paid", a line separator, then
                    // "Closed by:T" before encoding; a blank comment becomes just "Closed by:T".
                    closure_comment = URLEncoder.encode((closure_comment + System.getProperty("line.separator")+ "Closed by:" + Xtag));
                }

            }

            // Values are joined as positional path segments: user, request, code1, code2, comment,
            // status, closure comment, closure date.
            update_url = d_url+"/api/set-ticket-status-ot-service/" + userId + "/" + serviceRequest + "/" + code1 + "/" + code2 + "/" + ourComment + "/" + status + "/" + closure_comment+ "/" + closure_date;
            Log.e("login", "URL:" + update_url); // print url

            // Any failure, including an HTTP error status that makes getInputStream throw, ends in
            // a null result, which onPostExecute reports as "Error: Try Again".
            try {
                URL url = new URL(update_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String jsonResponse = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();

                String json_String = stringBuilder.toString().trim();
                return json_String;

            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());

            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "InterruptedException: " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created, shown and cancelled at once; this same object is passed to
            // successMessageAlert, which replaces it with a new one.
            alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle("Updating ...");
            alertDialog.show();
            alertDialog.cancel();

        }

        @Override
        protected void onPostExecute(String result) {
            // On a null result the button gets its normal colour back and is enabled so the user
            // can try again.
            if (result == null) {
                save.setBackgroundColor(getResources().getColor(R.color.colorJamun));
                save.setEnabled(true);
                Toast.makeText(context, "Error: Try Again", Toast.LENGTH_SHORT).show();
                return;
            }

            // Only the text before the first comma is taken, and only for the log; the user sees
            // the full reply.
            String msgAccToResult = result.split(",")[0];
            Log.d(TAG, "Msg ACC to Result : " + msgAccToResult);


            successMessageAlert(result, alertDialog, context);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    // *** get  Autosuggestion Code From server
    private class getAutoSuggestionCode extends  AsyncTask<String, Void, Boolean> {
        String jsonStr;

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "shop details API:"+params[0]);
            HttpHandler httpHandler = new HttpHandler();
            // Making a request to url and getting response
            jsonStr = httpHandler.makeServiceCall(params[0]);
            Log.d(TAG, "doInBackground: jsonString" + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonRootObj = new JSONObject(jsonStr);
                    String success = jsonRootObj.getString("success");
                    // compareTo gives 0 only for an exact match, so "True" counts as failure.
                    if (success.compareTo("true") == 0) return true;
                } catch (final JSONException e) {

                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {

                try {
                    JSONObject jsonRootObj = new JSONObject(jsonStr);

                    JSONArray jsonArray = jsonRootObj.getJSONArray("data"); // get data
                    String postfix ;
                    // c_type "code1" selects Code1; any other value, not just "code2", is stored
                    // as Code2.
                    if(jsonRootObj.getString("c_type").equals("code1")){
                        postfix = "Code1";
                    }
                    else {
                        postfix = "Code2";
                    }


                    // Keys are written as autosuggestionCode1_0, autosuggestionCode1_1 and so on,
                    // with the count under TotalNoSuggestion, matching what getSuggestionList
                    // reads; three items give keys _0 to _2 and a count of "3".
                    SharedPreferences settings = getSharedPreferences("autoSuggestionFor"+postfix, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    int TotalNoSuggestion = 0;
                    String[] autosuggestion;
                    autosuggestion = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {

                        autosuggestion[i] = jsonArray.getString(i);
                        Log.d(TAG, "autosuggestion"+postfix+"_" + i + " - " + autosuggestion[i]);
                        editor.putString("autosuggestion"+postfix+"_" + i, autosuggestion[i]);
                        TotalNoSuggestion++;
                    }
                    editor.putString("TotalNoSuggestion", String.valueOf(TotalNoSuggestion));
                    // commit writes synchronously, so getSuggestionList on the next line reads the
                    // new values.
                    editor.commit();
                    getSuggestionList(postfix,"normal");

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "doInBackground: JSONException"+e.getMessage());
                }
            } else {
                Log.d(TAG, "onPostExecute: json response problem");
            }
        }
    }


    // *** get dropdown status from server
    private class getDropDownStatus extends AsyncTask<String, Void, Boolean> {
        String jsonStr;
        String pos_status;

        public getDropDownStatus(String pos_status) {
            this.pos_status = pos_status;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "shop details API:" + params[0]);
            HttpHandler httpHandler = new HttpHandler();
            // Making a request to url and getting response
            jsonStr = httpHandler.makeServiceCall(params[0]);
            Log.d(TAG, "doInBackground: jsonString" + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonRootObj = new JSONObject(jsonStr);
                    String success = jsonRootObj.getString("success");
                    if (success.compareTo("true") == 0) return true;
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {

                try {
                    JSONObject jsonRootObj = new JSONObject(jsonStr);

                    JSONArray jsonArray = jsonRootObj.getJSONArray("data"); // get data
                    Log.d(TAG, "DropDown Data length_ - " + jsonArray.length());

                    SharedPreferences settings = getSharedPreferences("dropDownForStatus", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    int TotalNoSuggestion = 0;
                    String[] dropdown;
                    dropdown = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {

                        dropdown[i] = jsonArray.getString(i);
                        Log.d(TAG, "dropdownStatus_" + i + " - " + dropdown[i]);
                        editor.putString("dropdownStatus_" + i, dropdown[i]);
                        TotalNoSuggestion++;
                    }
                    editor.putString("TotalNoSuggestion", String.valueOf(TotalNoSuggestion));
                    editor.commit();
                    getSuggestionList("status",pos_status);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "doInBackground: JSONException" + e.getMessage());
                }
            } else {
                Log.d(TAG, "onPostExecute: json response problem");
            }
        }
    }

    /**
     * Shows the server reply centred, then after 2000 ms dismisses it and opens the home screen.
     * The alertDialog argument is replaced at once, so what the caller passes is never shown. The
     * Handler uses the calling thread's looper, the main thread here, since onPostExecute calls
     * this.
     */
    public void successMessageAlert(String msg, AlertDialog alertDialog, final Context context) {
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setMessage(msg);
        final AlertDialog finalAlertDialog = alertDialog;

        finalAlertDialog.show();
        // The message view exists only after show(), so this lookup has to follow it.
        TextView messageText = (TextView)finalAlertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finalAlertDialog.dismiss();

                // open home activity
                Intent send_to_home = new Intent(context,TicketClosure_Home.class);
                context.startActivity(send_to_home);
            }
        },2000);
    }

    /**
     * Shares "id;shop;name;mobile;email;address" as plain text with the POS package only; when
     * that package is not installed nothing is sent and only a log line is written. The dialogBox
     * argument is not read.
     */
    public void sendIntentToPOS(String service_request_id, Dialog dialogBox){

        // send intent to POS doing invoice

        String sendIntentString = service_request_id+";"+Shop_id+";"+customer_name+";"+customer_mobile+";"+customer_email+";"+customer_address;
        String application_id = "pos.chaturlocal.android.pos";
        Boolean isAppInstalled;
        try {
            getPackageManager().getApplicationInfo(application_id, 0);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isAppInstalled = false;
        }

        Log.d(TAG, "isAppInstalled :"+isAppInstalled);

        if(isAppInstalled.equals(true)){
            Log.d(TAG, "POS installed & Opening");

            // send intent with chooser to the POS application
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendIntentString);
            sendIntent.setType("text/plain");
            // setPackage limits the share to that one app, so the chooser can only list it.
            sendIntent.setPackage(application_id);
            Intent chooserIntent = Intent.createChooser(sendIntent , "Chooser title");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendIntent);
            startActivity(chooserIntent);

        }
        else{
            Log.d(TAG, "POS not installed ");
        }
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent, which is what
     * turns the result to false.
     */
    public Boolean isPosInstalled(){

        // check if POS app is installed or not
        String application_id = "pos.chaturlocal.android.pos";
        Boolean isAppInstalled;

        try {
            getPackageManager().getApplicationInfo(application_id, 0);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isAppInstalled = false;
        }

        Log.d(TAG, "isAppInstalled return:"+isAppInstalled);
        return isAppInstalled;
    }


    /**
     * Asks whether to download the POS installer. Yes starts DownloadApk only when storage
     * permission is already held, and the dialog stays open either way, so after granting
     * permission the user taps Yes again.
     */
    public void downloadPosDialogShow(){

        final Dialog download_dialog;
        download_dialog = new Dialog(this);
        download_dialog.setContentView(R.layout.download_alert_dialog_box);

        TextView title = (TextView) download_dialog.findViewById(R.id.downloadTitle);
        TextView msg = (TextView) download_dialog.findViewById(R.id.downloadMsg);
        title.setText("Download POS App");
        msg.setText("POS app not found in your phone. Do you want to download app? ");

        Button yesBtn = (Button) download_dialog.findViewById(R.id.downloadMsgOk);
        Button noBtn = (Button) download_dialog.findViewById(R.id.downloadMsgCancel);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(haveStoragePermission()){
                    Log.d(TAG, "DownloadApk excute");
                    new DownloadApk().execute();
                }
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download_dialog.dismiss();
            }
        });

        download_dialog.show();

    }


    // storage permission
    private boolean haveStoragePermission() {
        // Below API 23 permissions are granted at install, so true is returned. From 23 on, a
        // missing write permission starts a request with code 1 and false is returned at once,
        // before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "haveStoragePermission: You have permission");
                return true;
            } else {
                Log.d(TAG, "haveStoragePermission: You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //you dont need to worry about these stuff below api level 23
            Log.d(TAG, "haveStoragePermission: You already have the permission");
            return true;
        }
    }


    //Download Async Task

    public class DownloadApk extends AsyncTask<Void, Integer, Boolean> {
        String d_url = "";
        url url = new url();

        @Override
        protected void onPreExecute () {
            super.onPreExecute();

            d_url = this.url.sendUrl();
            Log.d(TAG, "Download ...");
            Toast.makeText(TicketClosure_CloseServiceRequest.this, "Downloading ..", Toast.LENGTH_SHORT).show();

        }

        @Override
        protected void onProgressUpdate (Integer... values){
            super.onProgressUpdate(values);
            // Progress is an int, so this branch fires only at exactly 100.
            if(values[0] > 99 && values[0] <=100){
                String msg = "Finishing ... ";
                Log.d(TAG, "Finishing ... ");
                Toast.makeText(TicketClosure_CloseServiceRequest.this, msg, Toast.LENGTH_SHORT).show();
            }
            else {
                Log.d(TAG, "Downloading ... "+values[0]+"%");
            }

        }




        @Override
        protected Boolean doInBackground (Void...arg0){

            try {
                URL download_url = new URL(d_url + "/sites/default/files/Mobile_app/Android/!C_Point_Of_Sale.apk");
                HttpURLConnection c = (HttpURLConnection) download_url.openConnection();
                c.setRequestMethod("GET");
                c.setDoInput(true);
                c.connect();

                // getFilesDir is private to this app; any earlier file is deleted so each run
                // writes a fresh copy.
                String PATH = getFilesDir() + "/Download/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "!C_Point_Of_Sale.apk");
                if(outputFile.exists()){
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);

                InputStream is = c.getInputStream();

                // Progress is worked out against this fixed size, not a length reported by the
                // server: after 715846 bytes, 71584600 / 1431692 gives 50.
                int total_size = 1431692;//size of apk

                byte[] buffer = new byte[1024];
                int len1 = 0;
                int per = 0;
                int downloaded = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    downloaded += len1;
                    per = ((downloaded * 100) / total_size);
                    this.publishProgress(per);
                }
                fos.close();
                is.close();


                // The directory is passed, not the file; OpenNewVersion appends the file name
                // itself.
                OpenNewVersion(file);
                return true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "doInBackground: FileNotFoundException " + e.getMessage());
            } catch (ProtocolException e) {
                e.printStackTrace();
                Log.e(TAG, "doInBackground: ProtocolException " + e.getMessage());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(TAG, "doInBackground: MalformedURLException " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "doInBackground: IOException " + e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute (Boolean download_status){
            super.onPostExecute(download_status);
            if (download_status) {
                Log.d(TAG, "onPostExecute: .apk file downloaded");
                finish();
            }else{
                Toast.makeText(getApplicationContext(), "Error: Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Opens the downloaded file with the installer when it exists and its name ends in "apk".
         * Pattern.quote is needed because split takes a regex, where "." would match any
         * character; "name.apk" splits into ["name", "apk"]. Exceptions here are printed and
         * swallowed.
         */
        void OpenNewVersion (File file){

            File new_file = new File(file, "!C_Point_Of_Sale.apk");
            try {
                if (new_file.exists()) {

                    String fileNameArray[] = new_file.getName().split(Pattern.quote("."));
                    if (fileNameArray[fileNameArray.length - 1].equals("apk")) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            Uri downloaded_apk = getFileUri(TicketClosure_CloseServiceRequest.this, new_file);
                            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(downloaded_apk, "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new_file), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The authority is the package name plus ".fileProvider" and has to match the FileProvider
         * authority configured for this app, or getUriForFile throws.
         */
        Uri getFileUri (Context context, File file){
            return FileProvider.getUriForFile(context, context.getApplicationContext()
                    .getPackageName() + ".fileProvider", file);
        }
    }

    /**
     * Prompt for a chargeable request that cannot be dismissed by back or outside taps. OK hands
     * the request to POS and then ends this app's process; Cancel moves the spinner to the second
     * status in the list and closes the dialog.
     */
    public void chargeableDialogLauncher(){

        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.chargeable_alert_dialog_box);

        TextView Msg = (TextView) dialog.findViewById(R.id.chargableMsg);
        Msg.setText("This is a Chargeable request. You cannot Close the request without Invoicing, Do you want to create the Invoice now?.");

        Button dialogOk = (Button) dialog.findViewById((R.id.chargableMsgOk));
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendIntentToPOS(service_request_id,dialog);
                // The process is ended right after the POS share is started, so nothing more of
                // this app runs after OK.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        Button dialogButton = (Button) dialog.findViewById((R.id.chargableMsgCancel));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Status.setSelection(1);
                dialog.dismiss();

            }
        });

        dialog.show();
    }

}
