/*
 * Launcher activity that starts LoginActivity and finishes at once, so pressing back on the login
 * screen never returns here.
 */
package com.example.ticketclosuretool;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: hands over to the login screen, which goes on to the home screen for a stored user.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
