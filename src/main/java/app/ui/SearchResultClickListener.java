/*
 * Handles a tap on a search result list, where each row is an ArrayMap read by value position:
 * position 3 gives the title, 1 the URL and 2 the index. A row whose title equals the searching
 * placeholder reruns the raw query through the store's search adapter, shows those results and
 * brings back the search button. If no adapter comes back, it shows an offline message instead.
 * Any other row opens its URL in the hymn viewer with the title and index as extras.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import androidx.collection.ArrayMap;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.velnolor.litehymns.BasicViewActivity;
import org.velnolor.litehymns.R;
import org.velnolor.litehymns.SearchableActivity;

public final class SearchResultClickListener implements AdapterView.OnItemClickListener {

    public final SearchableActivity activity;

    public SearchResultClickListener(SearchableActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions past the adapter's count and rows that are not ArrayMaps are ignored.
        if (adapterView.getAdapter().getCount() > position) {
            Object object = adapterView.getAdapter().getItem(position);

            if (object instanceof ArrayMap) {
                ArrayMap<?, ?> data = (ArrayMap<?, ?>) object;
                String title = "";
                // Rows with three or fewer values keep an empty title and so are handled as normal
                // results.
                if (data.size() > 3) {
                    title = data.valueAt(3).toString();
                }
                if (title.equals(activity.getString(R.string.searching_placeholder))) {
                    SimpleAdapter searchAdapter = activity.hymnStore.buildSearchAdapter(activity, activity.rawQuery);
                    if (searchAdapter == null) {
                        activity.showOfflineResults(activity.getApplicationContext().getString(R.string.search_network_error));
                        return;
                    }
                    activity.setListAdapter(searchAdapter);
                    FloatingActionButton fab = activity.findViewById(R.id.fab_searchs_search);
                    fab.show();
                } else {
                    String url = data.valueAt(1).toString();
                    Intent hymnViewer = new Intent(activity, BasicViewActivity.class);
                    hymnViewer.setData(Uri.parse(url));
                    hymnViewer.putExtra("titleUsed", title);
                    // The index value must be a decimal integer string, or parseInt throws
                    // NumberFormatException.
                    hymnViewer.putExtra("index", Integer.parseInt(data.valueAt(2).toString()));
                    activity.startActivity(hymnViewer);
                }
            }
        }
    }
}
