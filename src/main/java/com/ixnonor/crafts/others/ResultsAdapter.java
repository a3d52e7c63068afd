/*
 * Binds a list of strings to RecyclerView rows, inflating result_item for each and setting its
 * result_text. The list is held by reference and swapped through updateList, so the item count and
 * the bound text both come from whichever list was given last.
 */
package com.ixnonor.crafts.others;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import coffee.recipes.brew.hot.iced.R;

import java.util.ArrayList;

/**
 * Shows the search results, one row a string.
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {

    ArrayList<String> results;
    Activity activity;

    public ResultsAdapter(ArrayList<String> results, Activity activity) {
        this.results = results;
        this.activity = activity;
    }

    /**
     * Takes the new list; the caller notifies the change.
     */
    public void updateList(ArrayList<String> results) {
        // Until the change is notified, RecyclerView keeps showing the old rows, even though
        // getItemCount already reports the new size.
        this.results = results;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.result_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.resultText.setText(results.get(position));
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView resultText;

        ViewHolder(View itemView) {
            super(itemView);
            // The lookup is done once per holder, so rebinding a recycled row only sets its text.
            resultText = itemView.findViewById(R.id.result_text);
        }
    }
}
