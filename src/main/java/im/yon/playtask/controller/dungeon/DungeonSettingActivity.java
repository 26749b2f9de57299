/*
 * Shows the current user's dungeon settings in a pull-to-refresh list. onCreate binds the views,
 * hooks the pull gesture to refresh, attaches the adapter and then loads once. refresh requests
 * the settings on an IO thread and handles the reply on the main thread: next replaces the
 * adapter's rows, and completed stops the spinner and redraws.
 */
package im.yon.playtask.controller.dungeon;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.model.DungeonSetting;
import im.yon.playtask.model.User;
import im.yon.playtask.util.UserUtil;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DungeonSettingActivity extends AppCompatActivity {
    @Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.list_view) ListView listView;

    DungeonSettingAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dungeon_setting);
        // Must follow setContentView, because the fields are looked up in the inflated layout;
        // until then they are null.
        ButterKnife.bind(this);

        swipeRefreshLayout.setOnRefreshListener(()->this.refresh());
        swipeRefreshLayout.setColorSchemeResources(R.color.yn_blue);

        adapter = new DungeonSettingAdapter(this);

        listView.setAdapter(adapter);

        // Runs after the adapter exists, because the reply's next writes into it.
        refresh();
    }

    public void refresh() {
        User user = UserUtil.getCurrentUser();

        Subscription subscription = API.user.getSettings(user.getSid())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ApiSubscriber<List<DungeonSetting>>(this, true) {
            @Override
            public void next(List<DungeonSetting> data) {
                adapter.clear();
                adapter.addAll(data);
            }

            @Override
            public void error(Throwable e) {
                // A failed request only stops the spinner, so the rows from the last good load
                // stay on screen.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void completed() {
                swipeRefreshLayout.setRefreshing(false);
                update();
            }
        });

        // If the user pulled to refresh, the spinner is already showing. Otherwise it is started
        // in a posted action so it is shown after layout, and only if the request has not already
        // finished, which keeps a quick reply from leaving it spinning.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.post(()->{
                if (!subscription.isUnsubscribed()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Called from completed, after next has filled the adapter.
     */
    public void update(){
        adapter.notifyDataSetChanged();
    }
}
