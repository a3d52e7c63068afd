/*
 * Shows a search box over a one-column list of strings taken from the host activity's searchList
 * and refilters that list on every keystroke. onCreateView builds the view once, fills the list
 * with all entries by filtering on an empty query, and attaches a text listener. Each text change
 * rebuilds the results field, hands it to the adapter and shows or hides the no-results view.
 */
package com.ixnonor.crafts.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import helper.SearchHelper;

import coffee.recipes.brew.hot.iced.R;

import com.ixnonor.crafts.activity.MainActivity;
import com.ixnonor.crafts.others.ResultsAdapter;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    View rootView;
    EditText searchBox;
    public ArrayList<String> results = new ArrayList<String>();
    RecyclerView recyclerView;
    ResultsAdapter resultsAdapter;
    SearchHelper searchHelper;
    TextView noResultsView;

    /**
     * Matches case-insensitively by substring, so "Ice" keeps "Iced Latte". Assigns a fresh list
     * rather than clearing the old one, so any holder of the previous list must be given the new
     * one. If the activity cast or its list fails, results stays as the new empty list.
     */
    private void filterResults(String sequence) {
        try {
            String str = sequence.toLowerCase();
            results = new ArrayList<String>();

            MainActivity mainActivity  = ((MainActivity) getActivity());
            for(String e : mainActivity.searchList){
                if(e.toLowerCase().contains(str)){
                    results.add(e);
                }
            }

        } catch (Exception e){
			e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the existing list, adapter and text listener instead of
        // inflating and registering them again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.search_fragment, container, false);

        try {
            MainActivity mainActivity  = ((MainActivity) getActivity());
            searchHelper = mainActivity.searchHelper;
            // Falls back to a new helper when the activity has none or is not a MainActivity.
            if(searchHelper == null){
                searchHelper = new SearchHelper(getActivity(), null, null);
            }
        } catch (Exception e){
            searchHelper = new SearchHelper(getActivity(), null, null);
        }

        recyclerView = rootView.findViewById(R.id.recyclerView);
        searchBox = rootView.findViewById(R.id.search_box);
        noResultsView = rootView.findViewById(R.id.noresults);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        try {
            // An empty query is contained in every string, so the list starts with every entry of
            // searchList.
            filterResults("");
        } catch (Exception e) {
            e.printStackTrace();
        }

        resultsAdapter = new ResultsAdapter(results, getActivity());
        recyclerView.setAdapter(resultsAdapter);

        searchBox.setHint("Search here");

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String query = s.toString().toLowerCase();
                    filterResults(query);
                    // filterResults replaced the results object, so the adapter must be handed the
                    // new list before it is told to redraw.
                    resultsAdapter.updateList(results);
                    resultsAdapter.notifyDataSetChanged();

                    try{
                        // With no matches, for example a query found in no entry, the no-results
                        // view is shown in place of an empty list.
                        if(results.size()<1) {
                            noResultsView.setVisibility(View.VISIBLE);
                        }
                        else {
                            noResultsView.setVisibility(View.GONE);
                        }
                    } catch (Exception e){
						e.printStackTrace();
                    }


                } catch (Exception e){
	                e.printStackTrace();
                }
            }
        });

        return rootView;
    }
}
