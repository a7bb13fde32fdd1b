/*
 * Signs a user in against the ticket server and caches the returned profile in the UserDetails
 * preferences. onCreate first checks those preferences and jumps straight to TicketClosure_Home
 * when a non-Seller user id is already stored. Otherwise the sign-in button or the keyboard action
 * calls attemptLogin, which checks the two fields and starts UserLoginTask. The task builds the
 * request URL on the UI thread and fetches the response in the background into the static
 * JSON_STRING. It calls jsonParsing to save the profile when success is true, and then, back on
 * the UI thread, either opens the home screen or re-enables the button.
 */
package com.example.ticketclosuretool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private String TAG = LoginActivity.class.getSimpleName();
    /**
     * Server base URL from url.sendUrl(), filled in onCreate; UserLoginTask puts it in front of
     * every login request, so it must be set before a task runs.
     */
    private String d_url = "";
    EditText password;
    CheckBox showPassword;
    /**
     * Values last saved by jsonParsing; they are empty strings when nothing is stored, which is
     * what the auto-skip check in onCreate relies on.
     */
    String UserXtag,UserID,shopName;

    /**
     * Editor on UserDetails created in onCreate; jsonParsing writes through it from the background
     * thread, so it must exist before any login task starts.
     */
    SharedPreferences.Editor editor;

    /**
     * Raw body of the latest login response, shared between doInBackground and jsonParsing; null
     * means the last request produced nothing.
     */
    private static String JSON_STRING;


    /**
     * load function
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        password = (EditText) findViewById(R.id.password);

        showPassword = (CheckBox) findViewById(R.id.cbShowPwd);
        //[================URL-STARTED===================]//////////////////////////////////////////////////////////////////////
        url u=new url();
        d_url=u.sendUrl();

        // Checking the box shows the password as plain text, and unchecking it masks the password
        // again.
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(!isChecked){
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else
                {
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

        //------------------------------------------------------------------
        SharedPreferences settings =  getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        UserXtag = settings.getString("xtag", "").toString();
        UserID = settings.getString("uid", "").toString();
        shopName = settings.getString("shopName", "").toString();


        /** * If a user is already logged in and is not a seller, go straight to the Ticket Closure Home Activity.*/
        if (!UserID.isEmpty() && !shopName.equals("Seller")){
            Intent home = new Intent(getApplicationContext(), TicketClosure_Home.class);
            startActivity(home);
            // finish() only schedules the activity to close, so the rest of onCreate below still
            // runs.
            finish();
        }

        editor = sharedPreferences.edit();

        // Set up the login form.
        mXtagView = (AutoCompleteTextView) findViewById(R.id.xtag);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what the Enter key reports, so pressing Enter in the password field
                // also submits.
                if (id == R.id.password || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        final Button mXtagSignInButton = (Button) findViewById(R.id.xtag_sign_in_button);
        mXtagSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled so repeated taps cannot queue requests; it is re-enabled
                // when the field check fails in attemptLogin or when the task reports back in
                // onPostExecute.
                mXtagSignInButton.setEnabled(false);
                mXtagSignInButton.setBackgroundColor(getResources().getColor(R.color.disableJamun));
                attemptLogin();
                Log.d(TAG, "onClick: password");
            }
        });
    }

    /**
     * Copies every field of the response's data object into UserDetails and commits once at the
     * end. If any key is missing, getString throws JSONException, so the commit is skipped for
     * that call. Seller accounts get an empty shopId and type Seller; all others must carry shopId
     * and get type Shop. It runs on the background thread from doInBackground, after JSON_STRING
     * has been set.
     */
    public void jsonParsing() {
        if (JSON_STRING != null) {
            try {
                JSONObject jsonObject = new JSONObject(JSON_STRING);
                JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                editor.putString("uid", jsonObject2.getString("uid"));
                editor.putString("s_role", jsonObject2.getString("s_role"));
                editor.putString("xtag", jsonObject2.getString("xtag"));
                editor.putString("mail", jsonObject2.getString("mail"));
                editor.putString("mobile", jsonObject2.getString("mobile"));
                editor.putString("name", jsonObject2.getString("name"));
                editor.putString("shopName", jsonObject2.getString("shopName"));
                editor.putString("door_no", jsonObject2.getString("door_no"));
                editor.putString("appartment_name", jsonObject2.getString("appartment_name"));
                editor.putString("address1", jsonObject2.getString("address1"));
                editor.putString("address2", jsonObject2.getString("address2"));
                editor.putString("landmark", jsonObject2.getString("landmark"));
                editor.putString("locality", jsonObject2.getString("locality"));
                editor.putString("city", jsonObject2.getString("city"));
                editor.putString("pin", jsonObject2.getString("pin"));
                editor.putString("country", jsonObject2.getString("country"));
                editor.putString("lat", jsonObject2.getString("lat"));
                editor.putString("lng", jsonObject2.getString("lng"));
                editor.putString("reg_date", jsonObject2.getString("reg_date"));
                editor.putString("profilePic", jsonObject2.getString("profilePic"));
                editor.putString("shop_address", jsonObject2.getString("shop_address"));

                // For shopName Seller no shopId key is read, so a Seller response may leave it out
                // without causing a parsing error.
                if (jsonObject2.getString("shopName").equals("Seller")) {

                    editor.putString("shopId", "");
                    editor.putString("type", "Seller");
                } else {
                    editor.putString("shopId", jsonObject2.getString("shopId"));
                    editor.putString("type", "Shop");
                }
                editor.commit();

            } catch (NullPointerException ex) {
                Log.e(TAG, "NullPointerException: " + ex.getMessage());
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing error: " + je.getMessage());
            }
        } else {
            Log.e(TAG, "Couldn't get jsonString from LoginActivity. Check LogCat for possible errors!");
        }
    }

    /**
     * Login Task
     */
    private UserLoginTask mAuthTask = null;

    private AutoCompleteTextView mXtagView;
    private EditText mPasswordView;

    private void attemptLogin() {
        // A task is already running; mAuthTask is cleared in onPostExecute or onCancelled, which
        // lets the next attempt through.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mXtagView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String xtag = mXtagView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Require a password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Require an xtag.
        if (TextUtils.isEmpty(xtag)) {
            mXtagView.setError(getString(R.string.error_field_required));
            focusView = mXtagView;
            cancel = true;
        }

        // When both fields are empty, both errors are set and focusView ends on the xtag field,
        // because its check runs last.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            // Let the user try again.
            Button signInButton = (Button) findViewById(R.id.xtag_sign_in_button);
            // Undoes the disabling done by the sign-in click, so the user can submit again.
            signInButton.setEnabled(true);
            signInButton.setBackgroundColor(getResources().getColor(R.color.colorJamun));
        } else {
            // The task receives the raw values; they are encoded later, in onPreExecute.
            mAuthTask = new UserLoginTask(xtag, password);
            mAuthTask.execute((String) null);
        }
    }

    /**
     * UserLoginTask Class
     * Async Method
     */
    public class UserLoginTask extends AsyncTask<String, String, String> {
        /**
         * Progress dialog shown in onPreExecute and cancelled in onPostExecute.
         */
        AlertDialog DialogMessage;
        /**
         * Full request URL, built in onPreExecute and opened in doInBackground.
         */
        String json_url;

        /**
         * Looked up when the task is constructed inside attemptLogin on the UI thread;
         * onPostExecute re-enables it.
         */
        final Button mXtagSignInButton = (Button) findViewById(R.id.xtag_sign_in_button);

        private String mXtag;
        private String mPassword;

        UserLoginTask(String xtag, String password) {
            mXtag = xtag;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            try {
                // URLEncoder turns spaces into + and reserved characters into %XX, e.g. a b/c
                // becomes a+b%2Fc, so the value cannot add extra path segments.
                mXtag = URLEncoder.encode(mXtag, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run; if it did, the unencoded value would be used.
                e.printStackTrace();
            }
            try {
                mPassword = URLEncoder.encode(mPassword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            json_url = d_url + "/api/login-ticket-closure-tool/!" + mXtag + "/" + mPassword;
            // The password is left out of the log.
            Log.e(TAG, "URL:" + d_url + "/api/login-ticket-closure-tool/!" + mXtag + "/***");

            AlertDialog.Builder message = new AlertDialog.Builder(LoginActivity.this);
            // Because the dialog is cancelable, a back press hides it but does not stop the task.
            message.setCancelable(true);
            message.setMessage("Authenticating...");
            DialogMessage = message.create();
            DialogMessage.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonResponse;
            // Cleared first, so a failed request leaves null here instead of the previous
            // response.
            JSON_STRING = null;
            try {
                URL url = new URL(json_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getInputStream throws for HTTP error statuses, which lands in a catch below with
                // JSON_STRING still null.
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    // Lines are joined back with newlines, and the trim below removes the final
                    // one.
                    stringBuilder.append(jsonResponse + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                JSON_STRING = stringBuilder.toString().trim();

                Log.e(TAG, "Response from url: " + JSON_STRING);

                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException: " + e.getMessage());
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            }

            // Both success and data.msg must be present; msg is read only as a check, and a
            // missing key skips jsonParsing through the JSONException catch.
            if (JSON_STRING != null) {
                try {
                    JSONObject jsonObject = new JSONObject(JSON_STRING);
                    String success_response = jsonObject.getString("success");
                    jsonObject.getJSONObject("data").getString("msg");
                    // success is compared as text, so the profile is saved only when it reads
                    // exactly true.
                    if (success_response.equals("true")) {
                        Log.e(TAG, "Response status: " + success_response);
                        jsonParsing();
                    } else {
                        Log.e(TAG, "Response status: " + success_response);
                    }
                } catch (NullPointerException ex) {
                    Log.e(TAG, "NullPointerException: " + ex.getMessage());
                } catch (JSONException exc) {
                    Log.e(TAG, "Json parsing error 1: " + exc.getMessage());
                }
            } else {
                Log.e(TAG, "Couldn't get json from server. Check LogCat for possible errors!");
            }
            // May be null; onPostExecute handles that through its catch blocks.
            return JSON_STRING;
        }

        @Override
        protected void onPostExecute(final String jsonString) {
            // Cleared first, so attemptLogin accepts a new attempt whatever the outcome below.
            mAuthTask = null;

            DialogMessage.cancel();

            try {
                // A null or non-JSON result ends in one of the catch blocks, which only re-enable
                // the button and show no message.
                JSONObject jsonObject = new JSONObject(jsonString);
                // A data object is required even to decide the outcome; without it the catch path
                // runs.
                jsonObject.getJSONObject("data");
                String login_status = jsonObject.getString("success");

                // By this point jsonParsing has already committed the profile in doInBackground,
                // provided every expected key was present.
                if (login_status.equals("true")) {
                    Toast.makeText(LoginActivity.this, "Logging in...", Toast.LENGTH_SHORT).show();
                    mXtagSignInButton.setEnabled(true);
                    mXtagSignInButton.setBackgroundColor(getResources().getColor(R.color.colorJamun));
                    Log.d("Login ", "Login true" + login_status);
                    Intent home = new Intent(getApplicationContext(), TicketClosure_Home.class);
                    startActivity(home);
                    finish();
                } else {
                    mXtagSignInButton.setEnabled(true);
                    mXtagSignInButton.setBackgroundColor(getResources().getColor(R.color.colorJamun));
                    Log.d("Login ", "Login false" + login_status);
                    Toast.makeText(LoginActivity.this, "Wrong credentials. Please try again.", Toast.LENGTH_SHORT).show();
                }

            } catch (NullPointerException ex) {
                Log.e(TAG, "NullPointerException: " + ex.getMessage());
                mXtagSignInButton.setEnabled(true);
                mXtagSignInButton.setBackgroundColor(getResources().getColor(R.color.colorJamun));
            } catch (JSONException je) {
                Log.e(TAG, "JSON parsing error 2: " + je.getMessage());
                mXtagSignInButton.setEnabled(true);
                mXtagSignInButton.setBackgroundColor(getResources().getColor(R.color.colorJamun));
            }
        }

        @Override
        protected void onCancelled() {
            // Without this reset, attemptLogin would keep returning early after a cancelled task.
            mAuthTask = null;
        }
    }
}
