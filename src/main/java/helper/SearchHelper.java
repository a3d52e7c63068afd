/*
 * Created by MainActivity at start-up; its constructor takes an activity, a RecyclerView and an
 * empty-state view and has an empty body.
 */
package helper;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Search support held by MainActivity and handed to SearchFragment; the fragment does the
 * filtering itself.
 */
public class SearchHelper {

    public SearchHelper(Activity activity, RecyclerView recyclerView, TextView noResultsView) {
    }
}
