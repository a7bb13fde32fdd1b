/*
 * Fetches a URL with a GET and returns the response body as text. On a malformed URL or any I/O
 * failure it logs the error and returns null; this includes HTTP error statuses, which make
 * getInputStream throw.
 */
package com.example.ticketclosuretool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plain GET requests for the background tasks.
 */
public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();

    /**
     * Returns the body of a GET request to reqUrl, or null when the request fails.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            URL url = new URL(reqUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            InputStream inputStream = urlConnection.getInputStream();
            // Decodes the body with the platform default charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are rejoined with "\n", so CRLF endings become "\n". The trim in the
                // return drops the final newline and any whitespace around the body.
                stringBuilder.append(line + "\n");
            }
            bufferedReader.close();
            inputStream.close();
            urlConnection.disconnect();
            return stringBuilder.toString().trim();
        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        // Reached only after a caught exception, so callers must treat null as a failed request.
        return null;
    }
}
