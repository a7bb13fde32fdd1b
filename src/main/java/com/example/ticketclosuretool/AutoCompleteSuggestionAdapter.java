/*
 * Backs an AutoCompleteTextView with SuggestionList items. The dropdown shows each item's
 * suggestion name, the filter keeps items whose name contains the typed text in any case, and a
 * chosen item puts its name into the field. The adapter's own list is what is displayed, and each
 * filter result replaces it. allSuggestions keeps the full set, so every filter pass starts again
 * from all items.
 */
package com.example.ticketclosuretool;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for an AutoCompleteTextView: shows each suggestion's name, keeps those whose name
 * contains the typed text, and puts the chosen name into the field.
 */
public class AutoCompleteSuggestionAdapter extends ArrayAdapter<SuggestionList> {

    /**
     * The full list, which the shown code never changes after construction. Filtering always reads
     * it, so a query that matches nothing does not lose items for a later, wider query.
     */
    private final List<SuggestionList> allSuggestions;

    public AutoCompleteSuggestionAdapter(Context context, List<SuggestionList> suggestions) {
        // The superclass gets its own copy because publishResults clears and refills it; passing
        // the caller's list would empty that list.
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<SuggestionList>(suggestions));
        allSuggestions = new ArrayList<SuggestionList>(suggestions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Replaces the text the default row would show, the item's toString, with the suggestion
        // name.
        view.setText(getItem(position).getSuggestionName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return suggestionFilter;
    }

    private final Filter suggestionFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((SuggestionList) resultValue).getSuggestionName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint becomes the empty string, which every name contains, so all
            // suggestions match. For example, "Batt" lowers to "batt" and matches "C102 | Battery
            // replaced".
            String typed = constraint == null ? "" : constraint.toString().toLowerCase();
            List<SuggestionList> matches = new ArrayList<SuggestionList>();
            for (SuggestionList suggestion : allSuggestions) {
                if (suggestion.getSuggestionName().toLowerCase().contains(typed)) {
                    matches.add(suggestion);
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after the background filtering pass. Calling
            // notifyDataSetChanged after the refill makes the dropdown redraw with only the
            // matches.
            clear();
            addAll((List<SuggestionList>) results.values);
            notifyDataSetChanged();
        }
    };
}
