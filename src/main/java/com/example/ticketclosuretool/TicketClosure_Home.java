/*
 * Shows the logged-in user's open service tickets in a table, and lets the user search them, reset
 * the list, and open one ticket for closure. onCreate reads the user's details from the
 * UserDetails preferences, builds the server base URL and starts GetTicketDetails; the search and
 * reset buttons start SearchOpenTicketDetails or a fresh GetTicketDetails. Each task shows the
 * shared loading dialog in onPreExecute, fetches a JSON body off the UI thread into a static
 * string field, and hands it to processJsonDataAndConvertIntoTable, which rebuilds the table rows
 * and dismisses that dialog. Tapping a ticket id sends that row's fields to the closure screen;
 * other cells open the dialer or a text dialog.
 */
package com.example.ticketclosuretool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields hold the user details read once in onCreate, plus the views and loading
 * dialog shared by both background tasks and the table builder.
 */
public class TicketClosure_Home extends AppCompatActivity {

    private TextView mTextMessage;
    /**
     * The login fields below are set in onCreate from the UserDetails preferences; a missing key
     * gives an empty string, so after onCreate none of them is null.
     */
    String loggedInType=null;
    String loggedInUserXtag=null;
    String loggedInUserId=null;
    String loggedInShop=null;
    String loggedInShopId=null;
    String shopAddress=null;
    private static final String TAG = "OrderHomeActivity";
    SharedPreferences.Editor editor;
    /**
     * Loading dialog shared by both tasks: each onPreExecute replaces it, and
     * processJsonDataAndConvertIntoTable dismisses whichever instance was stored here last.
     */
    AlertDialog alertDialog;
    TextView seller_name;
    TextView OrderpageLabel;
    TextView count_order;
    Button update_order_btn;
    Button cancel_order_btn;
    /**
     * Holds the latest list-loading task; the reset button replaces it with a new instance.
     */
    private GetTicketDetails getTicketdetails = null;
    /**
     * Static, so one slot serves every GetTicketDetails instance; the search task uses its own
     * slot below.
     */
    private static String DISPLAY_ORDER_LIST;
    private static String SEARCH_JSON_STRING;
    private static String ORDER_DTAILS_JSON_STRING_TO_PRINT;
    private WebView mWebView;
    final Context context = this;
    EditText search_text;
    Button search;
    Button reset;
    /**
     * Server base URL taken from the url helper in onCreate; both tasks append their API path to
     * it.
     */
    private String d_url = "";
    private SearchOpenTicketDetails search_ticket_details_list = null;
    /**
     * Shows the full request or remark text when one of those table cells is tapped.
     */
    OpenDialogBox dialogBox=new OpenDialogBox();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, including the lookup that runs
        // when the reset listener is created.
        setContentView(R.layout.activity_ticket_closure__home);
        mTextMessage = (TextView) findViewById(R.id.message);

        // myPrefs and settings read the same file.
        SharedPreferences myPrefs = getSharedPreferences("UserDetails", MODE_PRIVATE);
        //read the logged-in user's details from shared preferences
        SharedPreferences settings = getSharedPreferences("UserDetails", MODE_PRIVATE);
        loggedInUserXtag = settings.getString("xtag", "").toString();
        loggedInUserId = settings.getString("uid", "").toString();
        loggedInShop = settings.getString("shopName", "").toString();
        loggedInShopId = settings.getString("shopId", "").toString();
        shopAddress = settings.getString("shop_address", "").toString();
        loggedInType = settings.getString("type", "").toString();
        editor = myPrefs.edit();

        Log.e(TAG, "loggedInType :" + loggedInType);
        Log.e(TAG, "loggedInUserId :" + loggedInUserId);
        // d_url is set here, before the first task starts, because each task's onPreExecute reads
        // it to build its request URL.
        url u=new url();
        d_url=u.sendUrl();

        Log.d("custom url- ss :", "url =>" + u.sendUrl());
        // First load of the list. The constructor stores the user id, but the request path is
        // built from the xtag field instead.
        getTicketdetails = new GetTicketDetails(loggedInUserId);
        getTicketdetails.execute((String) null);

       search=(Button)findViewById(R.id.search);
       // Each tap builds a new task because an AsyncTask instance can be executed only once; a
       // second execute on the same instance throws IllegalStateException.
       search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                search_ticket_details_list = new SearchOpenTicketDetails();
                search_ticket_details_list.execute((String) null);
            }

        });

        reset=(Button)findViewById(R.id.reset);
        reset.setOnClickListener(new View.OnClickListener() {
            // Runs once, when the listener is created during onCreate, so the box is looked up
            // once and reused on every tap; it shadows the activity's search_text field.
            EditText search_text=(EditText) findViewById(R.id.order_search);

            @Override
            public void onClick(View view) {

                 if (search_text != null) {
                     search_text.setText("");
                 }
                 // A search with no results hides the table (GONE); reset shows it again before
                 // reloading the full list, whose rows then replace the old ones.
                 TableLayout ll = (TableLayout) findViewById(R.id.tableLayout);
                 ll.setVisibility(View.VISIBLE);
                 search.setVisibility(View.VISIBLE);
                 // A new instance is needed for the same one-shot reason as the search button.
                 getTicketdetails = new GetTicketDetails(loggedInUserId);
                 getTicketdetails.execute((String) null);
            }

        });

    }


    /**
     * Loads the full ticket list. onPreExecute builds the URL and shows the loading dialog on the
     * UI thread, doInBackground fetches the body on a worker thread, and onPostExecute hands the
     * body to the table builder on the UI thread.
     */
    public class GetTicketDetails extends AsyncTask<String, String, String> implements View.OnClickListener {
        String get_ticket_list_url;
        /**
         * Shadows the activity field of the same name; only the constructor sets it.
         */
        String loggedInUserId;
        GetTicketDetails( String userId) {
            loggedInUserId = userId;
        }

        @Override
        protected void onPreExecute () {
            // With an xtag of "ab12", the request URL becomes d_url +
            // "/api/get-ticket-detail-ot-service/ab12/".
            get_ticket_list_url = d_url+"/api/get-ticket-detail-ot-service/" + loggedInUserXtag + "/";
            // the user's xtag is kept out of the log
            Log.e(TAG, "URL:" + d_url + "/api/get-ticket-detail-ot-service/");
            // The dialog is stored in the shared field before the fetch starts, so the table
            // builder has a dialog to dismiss when this task's result arrives.
            alertDialog = new AlertDialog.Builder(TicketClosure_Home.this).create();
            alertDialog.setMessage("Loading Data...");
            ScrollView group = (ScrollView) findViewById(R.id.scrollView);
            // Tapping the scroll view closes the dialog early; the fetch keeps running and still
            // fills the table.
            group.setOnClickListener(new View.OnClickListener() {//listening to the scroll view.
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }

        @Override
        protected String doInBackground (String...strings){
            // Reset before fetching: if any step below throws, the field stays null and null is
            // returned, never an earlier load's body.
            DISPLAY_ORDER_LIST = null;
            try {

                // A plain GET with default settings. getInputStream throws IOException for an HTTP
                // error status, so such replies also end as null.
                URL url = new URL(get_ticket_list_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);
                //Create a Buffered Reader Object, to read data fast.
                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine strips line endings, so each line gets "\n" added back; the trim below
                // drops the last one and any whitespace around the body.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                //assign stringBuilder to DISPLAY_ORDER_LIST.
                DISPLAY_ORDER_LIST = stringBuilder.toString().trim();
                Log.e(TAG, "Response from url: " + DISPLAY_ORDER_LIST);
            } catch (MalformedURLException e) {

                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());

            } catch (IOException e) {

                Log.e(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "InterruptedException: " + e.getMessage());
            }

            // This block only logs the "success" flag. The raw body is returned unchanged either
            // way, and the table builder decides what to show from its own "status" key.
            if (DISPLAY_ORDER_LIST != null) {
                try {
                    JSONObject json_data = new JSONObject(DISPLAY_ORDER_LIST);
                    String responseStatus = json_data.getString("success");
                    if (responseStatus.compareTo("true") == 0) {

                        Log.e(TAG, "Response status: " +responseStatus);
                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, "NullPointerException: " + ex.getMessage());
                }
                catch (JSONException exc) {
                    Log.e(TAG, "Json parsing error: " + exc.getMessage());
                }
            }
            else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }
            // Null when this request failed.
            return DISPLAY_ORDER_LIST;

        }

        /**
         * Runs on the UI thread, so the table builder may touch views; a null result is passed on
         * to it as well.
         */
        @Override
        protected void onPostExecute (String data){
           processJsonDataAndConvertIntoTable(data);
        }
        @Override
        public void onClick(View view) {

        }
    }


    /**
     * Logs out: sends the logout broadcast, wipes the UserDetails preferences, closes this screen
     * and opens the splash screen.
     */
    public void logout_activity(View v) {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.package.ACTION_LOGOUT");
            sendBroadcast(broadcastIntent);
            // Clear all the shared Preferences while logging out
            SharedPreferences pref = getSharedPreferences("UserDetails", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // clear followed by commit removes every key synchronously, before the splash screen
            // starts, so any later read of UserDetails gets the defaults.
            editor.clear();
            editor.commit();
            // startActivity below still works after finish, because finish only marks the activity
            // as finishing; it is not destroyed during this call.
            finish();
            Intent logoutActivity = new Intent(this, SplashActivity.class);
            startActivity(logoutActivity);

    }

    public void goToProfile(View v){
        Intent intent = new Intent(this, UserProfile.class);
        startActivity(intent);
    }

    public void goToHome(View v){
        // Starts another instance of this activity on top of the current one, which loads the list
        // again; the current instance is not finished.
        Intent intent = new Intent(this, TicketClosure_Home.class);
        startActivity(intent);
    }


    /**
     * Searches open tickets by the search box's text within the user's shop, using the same
     * three-step flow and shared dialog as GetTicketDetails.
     */
    public class SearchOpenTicketDetails extends AsyncTask<String, String, String> implements View.OnClickListener {
        String get_ticket_search_details;
        String search_text_value;

        @Override
        protected void onPreExecute() {
            alertDialog = new AlertDialog.Builder(TicketClosure_Home.this).create();
            alertDialog.setMessage("Loading Data...");
            alertDialog.show();
            ScrollView group = (ScrollView) findViewById(R.id.scrollView);
            group.setOnClickListener(new View.OnClickListener() {//listening to the scroll view.
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            // The box is read here on the UI thread, because doInBackground must not touch views.
            search_text = (EditText) findViewById(R.id.order_search);
           try {
                    // Encoding keeps a "/" in the search text from splitting the path segment; a
                    // space becomes "%20", as "+" stays literal in a path. UTF-8 is always
                    // supported, so the catch is not reached in practice.
                    search_text_value = URLEncoder.encode(search_text.getText().toString(), "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


            // Example: searching "ab cd" in shop "7" gives d_url +
            // "/api/search-ticket-detail-ot-service/ab%20cd/7/"; an empty box gives an empty
            // segment, ".../search-ticket-detail-ot-service//7/".
            get_ticket_search_details = d_url+"/api/search-ticket-detail-ot-service/" + search_text_value + "/" + loggedInShopId + "/";

            Log.e(TAG, "URL:" + get_ticket_search_details);

        }

        @Override
        protected String doInBackground(String... strings) {
            // Cleared first, so a failed request returns null instead of an earlier search's body.
            SEARCH_JSON_STRING = null;
            try {

                URL url = new URL(get_ticket_search_details);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream inputStream = urlConnection.getInputStream();
                InputStreamReader isReader = new InputStreamReader(inputStream);
                //Create a Buffered Reader Object, to read data fast.
                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // As in the list task, each line gets its "\n" back, and the trim below removes
                // the last one.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                //assign stringBuilder to SEARCH_JSON_STRING.
                SEARCH_JSON_STRING = stringBuilder.toString().trim();
                Log.e(TAG, "Response from url: " + SEARCH_JSON_STRING);
            } catch (MalformedURLException e) {

                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());

            } catch (IOException e) {

                Log.e(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "InterruptedException: " + e.getMessage());
            }

            // Logs the "success" flag only; the body is returned unchanged either way.
            if (SEARCH_JSON_STRING != null) {
                try {
                    JSONObject json_data = new JSONObject(SEARCH_JSON_STRING);
                    String responseStatus = json_data.getString("success");
                    if (responseStatus.compareTo("true") == 0) {

                        Log.e(TAG, "Response status: " + responseStatus);
                    } else {
                        Log.e(TAG, "Response status: " + responseStatus);
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, "NullPointerException: " + ex.getMessage());
                }
                catch (JSONException exc) {
                    Log.e(TAG, "Json parsing error: " + exc.getMessage());
                }
            }
            else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }
            // Null when this request failed.
            return SEARCH_JSON_STRING;

        }

        /**
         * Reuses the list builder, so search results replace the table rows and the count label.
         */
        @Override
        protected void onPostExecute(String data) {
            processJsonDataAndConvertIntoTable(data);
        }
        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Rebuilds the ticket table from a JSON body that has a "status" string and a "data" array. A
     * status of "true" with rows clears and refills the table and the count label; "true" with an
     * empty array, or any other status, empties and hides the table. A body missing either key, or
     * one that is not JSON, raises JSONException and shows a "No Service Request Found" dialog.
     */
    public void processJsonDataAndConvertIntoTable(String data) {
        try {
            JSONObject json_obj = new JSONObject(data);
            String responsestatus = json_obj.getString("status");
            JSONArray j_data = json_obj.getJSONArray("data");
            Log.e(TAG, "Response Status: " + responsestatus);
            Log.e(TAG, "Search  data: " + j_data);
            // Exact match on the text "true"; any other value falls to the branch that empties and
            // hides the table.
            if (responsestatus.equals("true")) {
                // Dismissed before the row count is checked, so the loading dialog also closes
                // when the array is empty.
                alertDialog.dismiss();
                //Getting Total j_data from Json.
                int totalj_data = j_data.length();
                Log.e(TAG, "total length:" + totalj_data);


                if (totalj_data > 0) {

                    // flag marks the header pass. It starts at 1 and is cleared once the header is
                    // built, so each rebuild gets exactly one header row.
                    int flag = 1;
                    int text_color = 0;
                    int back_color = 0;
                    int even_row_color = 0;
                    TableLayout ll = (TableLayout) findViewById(R.id.tableLayout);
                    // Removes the rows of any earlier load, so reset and search replace the table
                    // rather than add to it.
                    ll.removeAllViewsInLayout();


                    // i == -1 builds the header row, the rest build one row per ticket
                    for (int i = -1; i < totalj_data; i++) {

                        // Set on every pass to the same total, so the label shows the ticket
                        // count, not the number of rows built so far. Example: with 3 tickets the
                        // loop runs 4 times, building the header and then rows 0, 1 and 2, and the
                        // label reads "3".
                        count_order = (TextView)findViewById(R.id.countOrder);
                        count_order.setText(Integer.toString(totalj_data));
                        // A fresh TableRow on each pass serves as the header on the first pass and
                        // as a ticket row after that.
                        final TableRow tr_head = new TableRow(getApplicationContext());
                        back_color = ResourcesCompat.getColor(getResources(), R.color.colorAccentLight, null);
                        text_color = ResourcesCompat.getColor(getResources(), R.color.lightblack, null);
                        even_row_color = ResourcesCompat.getColor(getResources(), R.color.colorLight, null);
                        tr_head.setBackgroundColor(back_color);

                        tr_head.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));


                        if (flag == 1) {
                            //First row contains title label.
                            TextView label_service_id = new TextView(getApplicationContext());
                            label_service_id.setText("Req. ID");
                            label_service_id.setGravity(Gravity.CENTER);
                            label_service_id.setTextColor(text_color);
                            label_service_id.setTypeface(null, Typeface.BOLD);
                            label_service_id.setWidth(20);
                            label_service_id.setTypeface(null, Typeface.BOLD);
                            label_service_id.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_service_id);

                            TextView label_name = new TextView(getApplicationContext());
                            label_name.setText("Name");
                            label_name.setGravity(Gravity.CENTER);
                            label_name.setTextColor(text_color);
                            label_name.setWidth(200);
                            label_name.setTypeface(null, Typeface.BOLD);
                            label_name.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_name);


                            TextView label_mobile = new TextView(getApplicationContext());
                            label_mobile.setText("Mobile");
                            label_mobile.setGravity(Gravity.CENTER);
                            label_mobile.setTextColor(text_color);
                            label_mobile.setWidth(200);
                            label_mobile.setTypeface(null, Typeface.BOLD);
                            label_mobile.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_mobile);


                            TextView label_request = new TextView(getApplicationContext());
                            label_request.setText("Request");
                            label_request.setGravity(Gravity.CENTER);
                            label_request.setTextColor(text_color);
                            label_request.setWidth(200);
                            label_request.setTypeface(null, Typeface.BOLD);
                            label_request.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_request);

                            TextView label_Ourremark = new TextView(getApplicationContext());
                            label_Ourremark.setText("Our Remarks");
                            label_Ourremark.setGravity(Gravity.CENTER);
                            label_Ourremark.setTextColor(text_color);
                            label_Ourremark.setWidth(200);
                            label_Ourremark.setTypeface(null, Typeface.BOLD);
                            label_Ourremark.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_Ourremark);

                            TextView label_code1 = new TextView(getApplicationContext());
                            label_code1.setText("Code 1");
                            label_code1.setGravity(Gravity.CENTER);
                            label_code1.setTextColor(text_color);
                            label_code1.setWidth(200);
                            label_code1.setTypeface(null, Typeface.BOLD);
                            label_code1.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_code1);

                            TextView label_code2 = new TextView(getApplicationContext());
                            label_code2.setText("Code 2");
                            label_code2.setGravity(Gravity.CENTER);
                            label_code2.setTextColor(text_color);
                            label_code2.setWidth(200);
                            label_code2.setTypeface(null, Typeface.BOLD);
                            label_code2.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_code2);


                            TextView label_status = new TextView(getApplicationContext());
                            label_status.setText("Status");
                            label_status.setGravity(Gravity.CENTER);
                            label_status.setTextColor(text_color);
                            label_status.setWidth(200);
                            label_status.setTypeface(null, Typeface.BOLD);
                            label_status.setPadding(30, 30, 30, 30);
                            tr_head.addView(label_status);

                            // The header is added before the divider below, so the 2-pixel line
                            // sits under it.
                            ll.addView(tr_head);


                            View vline = new View(getApplicationContext());
                            // Height 2 for the header divider; ticket rows use a 1-pixel divider.
                            vline.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 2));
                            ll.addView(vline);

                            //Now turn off flag, second row will be created from here.
                            flag = 0;

                        } else {

                            // Rows respond to presses, but the actions themselves sit on the id,
                            // mobile, request and remark cells.
                            tr_head.setClickable(true);
                            tr_head.setBackgroundColor(back_color);

                            tr_head.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));


                            // i is at least 0 here, since the header pass used i == -1. getString
                            // throws JSONException for any missing key, which stops the rebuild at
                            // that row and shows the "No Service Request Found" dialog.
                            JSONObject mJsonObjectProperty = j_data.getJSONObject(i);

                            final String service_request_id = mJsonObjectProperty.getString("service_request_id");
                            final String customer_mobile_no = mJsonObjectProperty.getString("customer_mobile_no");
                            final String customer_name = mJsonObjectProperty.getString("customer_name");
                            final String customer_email = mJsonObjectProperty.getString("customer_email");
                            final String customer_request = mJsonObjectProperty.getString("customer_request");
                            final String our_remark = mJsonObjectProperty.getString("our_remark");
                            final String code1 = mJsonObjectProperty.getString("request_code1");
                            final String code2 = mJsonObjectProperty.getString("request_code2");
                            final String request_status = mJsonObjectProperty.getString("request_status");
                            // The door number starts the address with no separator. "null" is
                            // treated like an empty value, because getString returns that text for
                            // a JSON null.
                            String customerAddress = !"".equals(mJsonObjectProperty.getString("customer_door_no")) && !"null".equals(mJsonObjectProperty.getString("customer_door_no")) ? mJsonObjectProperty.getString("customer_door_no") : "";
                            // Each later part is added only when it is neither empty nor the text
                            // "null". With every field filled the result reads "door, apartment,
                            // address1, address2, landmark, locality, city, pin".
                            customerAddress += !"".equals(mJsonObjectProperty.getString("customer_appartment")) && !"null".equals(mJsonObjectProperty.getString("customer_appartment")) ? ", " + mJsonObjectProperty.getString("customer_appartment") : "";
                            // Example: door "", apartment "null", address1 "5 Main St", city
                            // "Town" and the rest "" give ", 5 Main St, Town", which becomes "5
                            // Main St, Town" below.
                            customerAddress += !"".equals(mJsonObjectProperty.getString("customer_address1")) && !"null".equals(mJsonObjectProperty.getString("customer_address1")) ? ", " + mJsonObjectProperty.getString("customer_address1") : "";
                            customerAddress += !"".equals(mJsonObjectProperty.getString("customer_address2")) && !"null".equals(mJsonObjectProperty.getString("customer_address2")) ? ", " + mJsonObjectProperty.getString("customer_address2") : "";
                            customerAddress += !"".equals(mJsonObjectProperty.getString("customer_landmark")) && !"null".equals(mJsonObjectProperty.getString("customer_landmark")) ? ", " + mJsonObjectProperty.getString("customer_landmark") : "";
                            customerAddress += !"".equals(mJsonObjectProperty.getString("customer_locality")) && !"null".equals(mJsonObjectProperty.getString("customer_locality")) ? ", " + mJsonObjectProperty.getString("customer_locality") : "";
                            customerAddress += !"".equals(mJsonObjectProperty.getString("customer_city")) && !"null".equals(mJsonObjectProperty.getString("customer_city")) ? ", " + mJsonObjectProperty.getString("customer_city") : "";
                            customerAddress += !"".equals(mJsonObjectProperty.getString("customer_pin")) && !"null".equals(mJsonObjectProperty.getString("customer_pin")) ? ", " + mJsonObjectProperty.getString("customer_pin") : "";
                            // Passed on unchanged to the closure screen, together with the invoice
                            // number on the next line.
                            final String pos_check = mJsonObjectProperty.getString("pos_check");
                            final String pos_invoice_number = mJsonObjectProperty.getString("pos_invoice_number");
                            // When every part is empty or "null", customerAddress stays "" and the
                            // next screen shows "Not Available"; without a door number the leading
                            // ", " is dropped.
                            // The trim also turns an all-space result into that text.
                            final String full_add = !customerAddress.trim().isEmpty() ? customerAddress.replaceFirst("^, ", "") : "Not Available";

                            // Striped by ticket index: row 0 gets colorLight, row 1 white, row 2
                            // colorLight, and so on.
                            if (i % 2 != 0) {
                                tr_head.setBackgroundColor(Color.WHITE);
                            } else {
                                tr_head.setBackgroundColor(even_row_color);
                            }

                            // Cells are declared final so the click listeners below can capture
                            // them and the row's strings.
                            final TextView ServiceRequestId = new TextView(getApplicationContext());
                            final TextView CustomerMobileNO = new TextView(getApplicationContext());
                            final TextView CustomerName = new TextView(getApplicationContext());
                            final TextView CustomerRequest = new TextView(getApplicationContext());
                            final TextView OurRemark = new TextView(getApplicationContext());
                            final TextView Code1 = new TextView(getApplicationContext());
                            final TextView Code2 = new TextView(getApplicationContext());
                            final TextView RequestStatus = new TextView(getApplicationContext());


                            ImageView imgView = new ImageView(getApplicationContext());
                            int imageResource = getResources().getIdentifier("@drawable/ic_print", null, getPackageName());
                            Drawable res = getResources().getDrawable(imageResource);
                            imgView.setImageDrawable(res);


                            ServiceRequestId.setText(service_request_id);
                            // The underline marks the cell that opens the closure screen.
                            ServiceRequestId.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                            ServiceRequestId.setTextColor(text_color);
                            ServiceRequestId.setTypeface(null, Typeface.BOLD);
                            ServiceRequestId.setPadding(30, 15, 30, 15);


                            CustomerName.setText(customer_name);
                            CustomerName.setTextColor(text_color);
                            CustomerName.setPadding(30, 15, 30, 15);


                            CustomerMobileNO.setText(customer_mobile_no);
                            CustomerMobileNO.setTextColor(getResources().getColor(R.color.colorJamun));
                            CustomerMobileNO.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                            CustomerMobileNO.setPadding(30, 15, 30, 15);
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call, so no call permission is needed.
                            CustomerMobileNO.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Opening dailer for " + customer_mobile_no + " ...", Toast.LENGTH_SHORT);
                                    toast.show();
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + customer_mobile_no));
                                    startActivity(intent);

                                }
                            });


                            CustomerRequest.setText(customer_request);
                            CustomerRequest.setTextColor(text_color);
                            // Width 600 with a maximum height of 300 keeps long requests compact
                            // in the table; tapping the cell shows the full text in a dialog.
                            CustomerRequest.setWidth(600);
                            CustomerRequest.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                            CustomerRequest.setMinWidth(300);
                            CustomerRequest.setMaxHeight(300);
                            CustomerRequest.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String title="Request";
                                    String message=customer_request;
                                    // An activity context is passed because a dialog needs an
                                    // activity window; the application context used for the cells
                                    // would not work.
                                    Context context =TicketClosure_Home .this;
                                    dialogBox.DisplayDialogBox(title, message, context);
                                    }
                                });
                            CustomerRequest.setMinWidth(300);
                            CustomerRequest.setPadding(30, 15, 30, 15);




                            OurRemark.setText(our_remark);
                            OurRemark.setTextColor(text_color);
                            // Remarks get the widest column, 800 pixels, with the same
                            // tap-for-full-text dialog as the request cell.
                            OurRemark.setWidth(800);
                            OurRemark.setMinWidth(300);
                            OurRemark.setMaxHeight(300);
                            OurRemark.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                            OurRemark.setHorizontalScrollBarEnabled(true);

                            OurRemark.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String title="Our Remarks";
                                    String message=our_remark;
                                    Context context =TicketClosure_Home .this;
                                    dialogBox.DisplayDialogBox(title, message, context);
                                }
                            });

                            OurRemark.setPadding(30, 15, 30, 15);

                            Code1.setText(code1);
                            Code1.setTextColor(text_color);
                            Code1.setPadding(30, 15, 30, 15);

                            Code2.setText(code2);
                            Code2.setTextColor(text_color);
                            Code2.setPadding(30, 15, 30, 15);


                            RequestStatus.setText(request_status);
                            RequestStatus.setTextColor(text_color);
                            RequestStatus.setPadding(30, 15, 30, 15);


                            // Cell order matches the header labels: id, name, mobile, request,
                            // remarks, code 1, code 2, status.
                            tr_head.addView(ServiceRequestId);
                            tr_head.addView(CustomerName);
                            tr_head.addView(CustomerMobileNO);
                            tr_head.addView(CustomerRequest);
                            tr_head.addView(OurRemark);
                            tr_head.addView(Code1);
                            tr_head.addView(Code2);
                            tr_head.addView(RequestStatus);
                            ll.addView(tr_head);


                            // One-pixel divider after each ticket row.
                            View vline1 = new View(getApplicationContext());
                            vline1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
                            ll.addView(vline1);

/* Listeners */
                            ServiceRequestId.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {


                                    // Every value the closure screen reads goes in as an extra,
                                    // including the address built above and the shop address from
                                    // preferences.
                                    Intent ticketclosure = new Intent(getApplicationContext(), TicketClosure_CloseServiceRequest.class);
                                    ticketclosure.putExtra("service_request_id", service_request_id);
                                    ticketclosure.putExtra("xtag", loggedInUserXtag);
                                    ticketclosure.putExtra("user_id", loggedInUserId);
                                    ticketclosure.putExtra("shop_id", loggedInShopId);
                                    ticketclosure.putExtra("customer_request", customer_request);
                                    ticketclosure.putExtra("our_remark", our_remark);
                                    ticketclosure.putExtra("customer_name", customer_name);
                                    ticketclosure.putExtra("customer_email", customer_email);
                                    ticketclosure.putExtra("customer_address", full_add);
                                    ticketclosure.putExtra("customer_mobile_no", customer_mobile_no);
                                    ticketclosure.putExtra("code1",code1);
                                    ticketclosure.putExtra("code2",code2);
                                    ticketclosure.putExtra("shop_address",shopAddress);
                                    ticketclosure.putExtra("request_status",request_status);
                                    ticketclosure.putExtra("pos_check",pos_check);
                                    ticketclosure.putExtra("pos_invoice_number",pos_invoice_number);
                                    startActivity(ticketclosure);
                                    // finish removes this list screen from the back stack, so it
                                    // does not remain behind the closure screen.
                                    finish();


                                }

                            });

                        }




                    }


                    // Clears that label once the table has rows.
                    TextView ot_vas_details_history_label = (TextView) findViewById(R.id.ot_vas_details_history_list_area);
                    ot_vas_details_history_label.setText("");
                    ll.setVisibility(View.VISIBLE);
                } else {


                    // Zero tickets: the table is emptied and hidden, and the count label keeps its
                    // previous value.
                    TableLayout ll = (TableLayout) findViewById(R.id.tableLayout);
                    ll.removeAllViewsInLayout();
                    ll.setVisibility(View.GONE);

                }

            }
            else {
                // Any status other than "true" also closes the loading dialog and hides the table.
                alertDialog.dismiss();
                TableLayout ll = (TableLayout) findViewById(R.id.tableLayout);
                ll.removeAllViewsInLayout();
                ll.setVisibility(View.GONE);
            }
        }
        catch (NullPointerException ex) {
            // Reached, for example, when a view looked up above is missing from the layout; it
            // dismisses the dialog and asks the user to retry.
            Log.e(TAG, "NullPointerException: " + ex.getMessage());
            alertDialog.dismiss();
            Toast.makeText(TicketClosure_Home.this, "Ooops... Something Went Wrong,Please Try Again", Toast.LENGTH_SHORT).show();
        } catch (JSONException je) {
            alertDialog.dismiss();
            // Replaces the shared dialog with a message dialog. findViewById on it comes after
            // show, because the dialog builds its message view only when it is shown.
            alertDialog = new AlertDialog.Builder(TicketClosure_Home.this ).create();
            alertDialog.setMessage("No Service Request Found");
            alertDialog.show();
            TextView textdata = alertDialog.findViewById(android.R.id.message);
            textdata.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

            Log.e(TAG, "JSON parsing error: " + je.getMessage());
        } catch(Exception e){
            // Other failures only show a toast; the loading dialog is not dismissed here.
            Toast.makeText(TicketClosure_Home.this, "Ooops... Something Went Wrong,Please Try Again", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Checked first by onBackPressed; while it is false, back does not close the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        // loggedInType is never null after onCreate. Seller and Shop users get no response to
        // back; all other types see the toast pointing to the profile page.
        if(!loggedInType.equals("Seller") && !loggedInType.equals("Shop")) {
            this.doubleBackToExitPressedOnce = false;

            Toast.makeText(this, "Please go to Profile Page to Logout", Toast.LENGTH_SHORT).show();

            // Resets the flag after 2000 ms. new Handler() posts to the looper of the calling
            // thread, here the UI thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
}
