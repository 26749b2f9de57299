/*
 * Shows the current user's balance history in a list with pull-to-refresh and incremental loading
 * of further entries. refresh() fetches the first page, passing null as the cursor, and replaces
 * the adapter contents. load() is called through the adapter's LoadDelegate and appends a page
 * fetched with the last item's created time as the cursor. shouldLoad() gates those calls using
 * the item count and the loaded flag. Requests run on the IO scheduler and deliver on the main
 * thread.
 */
package im.yon.playtask.controller.wallet;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.model.BalanceDetail;
import im.yon.playtask.model.Config;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.view.adapter.BalanceDetailAdapter;
import im.yon.playtask.view.adapter.LoadableArrayAdapter;
import im.yon.yndroid.widget.ActivityIndicator;
import im.yon.yndroid.widget.EmptyView;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BalanceDetailActivity extends AppCompatActivity implements LoadableArrayAdapter.LoadDelegate {

    @Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.list_view) ListView listView;
    BalanceDetailAdapter balanceDetailAdapter;
    EmptyView emptyView;
    /**
     * Set when a later page comes back empty, which stops further loads; each completed refresh
     * sets it back to false.
     */
    boolean loaded;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_detail);
        ButterKnife.bind(this);

        balanceDetailAdapter = new BalanceDetailAdapter(this, this, listView);

        emptyView = new EmptyView(this);
        emptyView.setListView(listView);

        swipeRefreshLayout.setOnRefreshListener(() -> refresh());
        swipeRefreshLayout.setColorSchemeResources(R.color.yn_blue);

        refresh();
    }

    public void refresh() {
        Subscription subscription = API.wallet.getBalanceDetails(UserUtil.getCurrentUser().getSid(), null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<BalanceDetail>>(this, true) {
                    @Override public void next(List<BalanceDetail> data) {
                        // Clearing first makes a refresh replace the list instead of appending a
                        // second copy of the first page.
                        balanceDetailAdapter.clear();
                        balanceDetailAdapter.addAll(data);
                    }

                    @Override public void error(Throwable e) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override public void completed() {
                        swipeRefreshLayout.setRefreshing(false);
                        // A fresh first page may be followed by more pages again, so the
                        // end-of-list flag is cleared.
                        loaded = false;
                        update();
                    }
                });

        // The spinner is turned on in a posted action, and only if the request is still live. A
        // request that already finished has been unsubscribed by RxJava, so a fast response does
        // not leave the spinner running.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.post(() -> {
                if (!subscription.isUnsubscribed()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    public void update() {
        // The empty-state title is set only after a request completes, so an empty list shows it
        // only once there is a real result.
        emptyView.setTitle(getString(R.string.activity_balance_detail_empty_title));
        balanceDetailAdapter.notifyDataSetChanged();
    }

    @Override public void load() {
        // Uses the last item as the cursor; this relies on shouldLoad having confirmed at least
        // one item, since an empty adapter would give index -1.
        BalanceDetail balanceDetail = balanceDetailAdapter.getItem(balanceDetailAdapter.getCount() - 1);
        ActivityIndicator activityIndicator = balanceDetailAdapter.getActivityIndicator();
        activityIndicator.start();

        API.wallet.getBalanceDetails(UserUtil.getCurrentUser().getSid(), balanceDetail.getCreatedTime())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<BalanceDetail>>(this, true) {
                    @Override public void next(List<BalanceDetail> data) {
                        // An empty page marks the end of the history; a non-empty short page is
                        // caught instead by the count check in shouldLoad.
                        if (data.size() == 0) loaded = true;
                        balanceDetailAdapter.addAll(data);
                    }

                    @Override public void error(Throwable e) {
                        activityIndicator.finish();
                    }

                    @Override public void completed() {
                        update();
                        activityIndicator.finish();
                    }
                });
    }

    @Override public boolean shouldLoad() {
        int itemCount = balanceDetailAdapter.getCount();
        // A full page is assumed to hold LOAD_THRESHOLD (20) items. 40 items allows another load;
        // 37 means the last page was short, so stop.
        return !loaded && itemCount > 0 && itemCount % Config.LOAD_THRESHOLD == 0;
    }

}
