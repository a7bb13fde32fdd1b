/*
 * Displays the signed-in user's profile from the UserDetails preferences saved by LoginActivity's
 * jsonParsing. It also handles the screen's buttons: dialing the shown number, opening a mail app
 * for the shown address, logging out, and moving to the profile or home screen. onCreate reads the
 * values only once, so changes made elsewhere appear only after the activity is recreated. The
 * click handlers take a View argument, the form used for onClick attributes in layouts.
 */
package com.example.ticketclosuretool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class UserProfile extends AppCompatActivity {

    private static final String TAG = "UserProfile";
    TextView UserNameXtag, ShopName, Email, MobileNo, Address, RegDate, ShopUserRole, UserRating;
    String user_name_xtag, shop_address, shop_user_role, user_rating, shop_name, email, mobile_no, address, reg_date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        SharedPreferences sharedPreferences = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

        // Example: name N and xtag X1 give N | X1; a missing key leaves that side empty, as in " |
        // X1".
        user_name_xtag = sharedPreferences.getString("name", "") + " | " + sharedPreferences.getString("xtag", "");
        shop_name = sharedPreferences.getString("shopName", "");
        email = sharedPreferences.getString("mail", "");
        mobile_no = sharedPreferences.getString("mobile", "");
        reg_date = sharedPreferences.getString("reg_date", "");

        /**
         * Address of users.
         */
        address = !"".equals(sharedPreferences.getString("door_no", "")) && !"null".equals(sharedPreferences.getString("door_no", ""))?sharedPreferences.getString("door_no", ""):"";
        // Each later part is added with a leading comma only when it is neither empty nor the text
        // null; door_no comes first and gets no comma.
        address = address + (!"".equals(sharedPreferences.getString("appartment_name", "")) && !"null".equals(sharedPreferences.getString("appartment_name", ""))?", "+sharedPreferences.getString("appartment_name", ""):"");
        address = address + (!"".equals(sharedPreferences.getString("address1", "")) && !"null".equals(sharedPreferences.getString("address1", ""))?", "+sharedPreferences.getString("address1", ""):"");
        address = address + (!"".equals(sharedPreferences.getString("address2", "")) && !"null".equals(sharedPreferences.getString("address2", ""))?", "+sharedPreferences.getString("address2", ""):"");
        address = address + (!"".equals(sharedPreferences.getString("landmark", "")) && !"null".equals(sharedPreferences.getString("landmark", ""))?", "+sharedPreferences.getString("landmark", ""):"");
        address = address + (!"".equals(sharedPreferences.getString("locality", "")) && !"null".equals(sharedPreferences.getString("locality", ""))?", "+sharedPreferences.getString("locality", ""):"");
        address = address + (!"".equals(sharedPreferences.getString("city", "")) && !"null".equals(sharedPreferences.getString("city", ""))?", "+sharedPreferences.getString("city", ""):"");
        address = address + (!"".equals(sharedPreferences.getString("pin", "")) && !"null".equals(sharedPreferences.getString("pin", ""))?", "+sharedPreferences.getString("pin", ""):"");
        address = address + (!"".equals(sharedPreferences.getString("country", "")) && !"null".equals(sharedPreferences.getString("country", ""))?", "+sharedPreferences.getString("country", ""):"");
        // Strips the leading comma left behind when door_no was skipped, e.g. ", Rose Apts, Pune"
        // becomes "Rose Apts, Pune"; any remaining null text is then removed.
        String fltr_add = address.replaceFirst("^, ", "").replace("null,","").trim();
        fltr_add = fltr_add.replace("null","");
        // Falls back to Not Available when no part of the address is left.
        address = !fltr_add.trim().isEmpty()?fltr_add:"Not Available";
        Log.e(TAG, "Address:"+address+sharedPreferences.getString("door_no", "")+sharedPreferences.getString("appartment_name", ""));

        shop_address = !sharedPreferences.getString("shop_address", "").trim().isEmpty() && sharedPreferences.getString("shop_address", "")!="" && !"null".equals(sharedPreferences.getString("shop_address", ""))?sharedPreferences.getString("shop_address", ""):"Not Available";

        /**
         * Owner's Details
         */

        UserNameXtag = (TextView) findViewById(R.id.user_name_xtag);
        ShopName = (TextView) findViewById(R.id.shop_name);
        Email = (TextView) findViewById(R.id.user_mail_Id);
        MobileNo = (TextView) findViewById(R.id.user_phone_number);
        Address = (TextView) findViewById(R.id.user_address);
        RegDate = (TextView) findViewById(R.id.user_registration_date);

        UserNameXtag.setText(user_name_xtag);
        ShopName.setText(shop_name);
        Email.setText(email);
        MobileNo.setText(mobile_no);
        Address.setText(address);
        // reg_date is shown exactly as stored, with no reformatting.
        RegDate.setText("Registered on " + reg_date);
    }

    /**
     * Fetch Mobile number from layout and open dailer.
     *
     * @param view
     */
    public void openDailer(View view) {
        // Dials the number as it is displayed, so the text set in onCreate is the source;
        // ACTION_DIAL opens the dialer without placing the call.
        TextView mobile = (TextView) findViewById(R.id.user_phone_number);
        String get_mobile = mobile.getText().toString();

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + get_mobile));
        startActivity(intent);
    }

    /**
     * Fetch Email from layout and open mail app.
     *
     * @param view
     */
    public void openMail(View view) {
        TextView email = (TextView) findViewById(R.id.user_mail_Id);
        String mail = email.getText().toString();

        String subject = "";
        String body = "";

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // Subject and body are empty, so the URI ends with ?subject=&body=; Uri.encode escapes
        // them if text is added.
        Uri data = Uri.parse("mailto:" + mail + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body));
        intent.setData(data);
        startActivity(intent);
    }

    public void logout_activity(View v) {
        // The broadcast lets any receiver registered for this action respond to the logout.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.package.ACTION_LOGOUT");
        sendBroadcast(broadcastIntent);

        // Clearing Data
        SharedPreferences preferences = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every stored field, including uid, so LoginActivity no longer skips straight to
        // the home screen; commit writes synchronously, so the data is gone before the next screen
        // starts.
        editor.clear();
        editor.commit();

        finish();

        // finish() only schedules the activity to close, so this activity is still started.
        Intent logoutActivity = new Intent(UserProfile.this, SplashActivity.class);
        startActivity(logoutActivity);
    }

    public void goToProfile(View v){
        // Starts a fresh UserProfile on top of the current one, which reloads the stored values.
        Intent intent = new Intent(this,UserProfile.class);
        startActivity(intent);
    }

    public void goToHome(View v){
        Intent intent = new Intent(this,TicketClosure_Home.class);
        startActivity(intent);
    }
}
