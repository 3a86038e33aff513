/*
 * Adapter that shows movie suggestions by title, keeping its own list instead of the
 * ArrayAdapter's storage. Callers load results with replaceSuggestions; the filter does no
 * matching and only tells the view whether the current list has entries.
 */
package com.callevex.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.lime.video.player.R;
import com.callevex.data.entity.MovieSuggestion;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter implements Filterable {

    /**
     * Backs getCount, getItem and getView; the superclass's own list stays empty.
     */
    private List<MovieSuggestion> suggestions = new ArrayList<>();
    private LayoutInflater inflater;

    public SuggestionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        inflater = LayoutInflater.from(context);
    }

    public MovieSuggestion getSuggestion(int position) {
        return suggestions.get(position);
    }

    /**
     * Copies the entries rather than keeping the caller's list, and sends no change notice; a
     * filter pass or notifyDataSetChanged makes the view show them.
     */
    public void replaceSuggestions(List<MovieSuggestion> suggestions) {
        this.suggestions.clear();
        this.suggestions.addAll(suggestions);

    }

    public MovieSuggestion getSuggestionItem(int position) {
        return suggestions.get(position);
    }


    @Override public int getCount() {
        return suggestions.size();
    }

    @Override public Filter getFilter() {
        return new Filter() {
            @Override protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults filterResults = new FilterResults();
                // A null constraint reports zero results, so the list is invalidated; any non-null
                // text reports the whole list unfiltered.
                if (constraint != null) {
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }

                return filterResults;
            }
            @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                // With results the views are refreshed; with none the adapter is marked invalid.
                if (results != null && results.count > 0) {
                    SuggestionAdapter.this.notifyDataSetChanged();
                } else {
                    SuggestionAdapter.this.notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override public Object getItem(int position) {
        return getSuggestion(position);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated only when no recycled view is offered, and without a parent.
            convertView = inflater.inflate(R.layout.item_subtitle_lang, null);
        }
        MovieSuggestion suggestion = getSuggestion(position);
        ((TextView) convertView.findViewById(R.id.text1)).setText(suggestion.getTitle());
        return convertView;
    }

}
