/*
 * Base adapter for lists that fetch more items as the user nears the bottom. The constructor makes
 * the adapter the ListView's scroll listener and adapter, and adds a footer row that holds an
 * ActivityIndicator. onScroll asks the LoadDelegate to load when few rows are left, unless the
 * indicator is animating or the delegate's shouldLoad() returns false. The layout id passed up is
 * -1, so subclasses must build their row views themselves in getView.
 */
package im.yon.playtask.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import im.yon.playtask.R;
import im.yon.yndroid.widget.ActivityIndicator;

import java.util.ArrayList;

public abstract class LoadableArrayAdapter<T> extends ArrayAdapter<T> implements AbsListView.OnScrollListener {

    /**
     * Whether this indicator is animating is the only in-progress check that onScroll makes before
     * calling load().
     */
    ActivityIndicator activityIndicator;
    LoadDelegate loadDelegate;

    public interface LoadDelegate {
        void load();

        boolean shouldLoad();
    }

    public ActivityIndicator getActivityIndicator() {
        return activityIndicator;
    }

    public LoadableArrayAdapter(Context context, LoadDelegate loadDelegate, ListView listView) {
        super(context, -1, new ArrayList<T>());
        this.loadDelegate = loadDelegate;
        listView.setOnScrollListener(this);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_load, null, false);
        // The footer is added before setAdapter, which older ListView versions require for a
        // footer to appear.
        listView.addFooterView(view);
        activityIndicator = (ActivityIndicator) view.findViewById(R.id.activity_indicator);
        listView.setFooterDividersEnabled(false);

        listView.setAdapter(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load more when fewer than 3 items remain below the visible ones
        if (totalItemCount - (firstVisibleItem + visibleItemCount) < 3 && activityIndicator != null) {
            // totalItemCount includes the footer row. For example, with 20 items plus the footer,
            // first visible 10 and 8 rows visible, 21 - 18 = 3 and nothing loads; one row further
            // down leaves 2, and load() is called. onScroll fires often, so shouldLoad() and the
            // animating check keep load() from being called again while a load is running.
            if (!activityIndicator.isAnimating() && loadDelegate.shouldLoad()) {
                loadDelegate.load();
            }
        }
    }
}
