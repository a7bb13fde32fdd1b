/*
 * Holds one suggestion name, set in the constructor and read through getSuggestionName; there is
 * no setter.
 */
package com.example.ticketclosuretool;

public class SuggestionList{

    private String suggestionName;

    public SuggestionList(String suggestionName) {
        this.suggestionName = suggestionName;
    }

    public String getSuggestionName(){
        return  suggestionName;
    }
}
