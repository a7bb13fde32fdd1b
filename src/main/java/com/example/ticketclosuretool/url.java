package com.example.ticketclosuretool;

public class url {

    String d_url = "https://www.ticketserver.example";

    public String sendUrl(){
        return d_url;
    }
}
