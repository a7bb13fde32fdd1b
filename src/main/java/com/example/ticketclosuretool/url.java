/*
 * Supplies the ticket server base URL that LoginActivity puts before API paths, read from a system
 * property with a fixed fallback.
 */
package com.example.ticketclosuretool;

public class url {

    // The system property "ticketserver.url" points the app at another server (a stand-in on this machine).
    String d_url = System.getProperty("ticketserver.url", "https://www.ticketserver.example");

    public String sendUrl(){
        return d_url;
    }
}
