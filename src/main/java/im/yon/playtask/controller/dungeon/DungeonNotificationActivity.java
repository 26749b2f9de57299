/*
 * Shows the notifications of one dungeon, whose id comes from the starting intent, in a list with
 * pull-to-refresh and paging. refresh loads the newest notifications and replaces the adapter
 * contents. After a refresh it sets the current user's badge for this dungeon to 0 and broadcasts
 * USER_BADGE. As the adapter's LoadDelegate, shouldLoad decides whether more are wanted, and load
 * fetches older ones and appends them. loaded stays true once a page comes back empty, until the
 * next refresh. Tapping a row opens MemorialActivity with that notification's memorial and the
 * dungeon id.
 */
package im.yon.playtask.controller.dungeon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.DungeonNotification;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.view.adapter.LoadableArrayAdapter;
import im.yon.playtask.view.adapter.dungeon.DungeonNotificationAdapter;
import im.yon.yndroid.widget.ActivityIndicator;
import im.yon.yndroid.widget.EmptyView;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DungeonNotificationActivity extends AppCompatActivity implements LoadableArrayAdapter.LoadDelegate {
    /**
     * Intent key for the dungeon id; onCreate reads it with -1 as the default when absent.
     */
    public static final String DUNGEON_ID_EXTRA = "dungeon_id";

    int dungeonId;
    DungeonNotificationAdapter dungeonNotificationAdapter;
    EmptyView emptyView;
    /**
     * Set once an older-page request returns nothing, which stops shouldLoad from asking again;
     * each completed refresh resets it.
     */
    boolean loaded;

    @Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.list_view) ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dungeon_notification);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        dungeonId = intent.getIntExtra(DUNGEON_ID_EXTRA, -1);
        emptyView = new EmptyView(this);
        emptyView.setListView(listView);
        dungeonNotificationAdapter = new DungeonNotificationAdapter(this, this, listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DungeonNotificationActivity.this, MemorialActivity.class);
                // The memorial of the tapped notification and this dungeon's id are handed to
                // MemorialActivity.
                intent.putExtra(MemorialActivity.MEMORIAL_EXTRA, dungeonNotificationAdapter.getItem(position).getMemorial());
                intent.putExtra(MemorialActivity.DUNGEON_ID_EXTRA, dungeonId);
                startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.yn_blue);
        // Loads the first page as soon as the screen opens.
        refresh();
    }

    public void refresh() {
        final User currentUser = UserUtil.getCurrentUser();
        // Passes null as the time argument, where load passes the created time of the last item
        // shown.
        final Subscription subscription = API.dungeon.getNotifications(dungeonId, currentUser.getSid(), null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<DungeonNotification>>(this, true) {
                    @Override
                    public void next(List<DungeonNotification> data) {
                        // The adapter is replaced, not appended to, so a refresh drops any older
                        // pages loaded before.
                        dungeonNotificationAdapter.clear();
                        dungeonNotificationAdapter.addAll(data);
                    }

                    @Override
                    public void error(Throwable e) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void completed() {
                        swipeRefreshLayout.setRefreshing(false);
                        // Paging may resume, since the list now holds only the first page.
                        loaded = false;
                        // The dungeon's unread count is set to 0 and USER_BADGE is broadcast, so
                        // other screens registered for it can update their badges.
                        currentUser.getBadge().setBadgeOfDungeon(dungeonId, 0);
                        LocalBroadcastManager.getInstance(DungeonNotificationActivity.this).sendBroadcast(new Intent(Config.Broadcast.USER_BADGE));
                        update();
                    }
                });
        // Same spinner rule as a swipe refresh. The spinner is turned on after layout only while
        // the request is still live.
        if (!swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!subscription.isUnsubscribed())
                        swipeRefreshLayout.setRefreshing(true);
                }
            });
    }

    @Override
    public void load() {
        final User currentUser = UserUtil.getCurrentUser();
        int count = dungeonNotificationAdapter.getCount();
        final ActivityIndicator activityIndicator = dungeonNotificationAdapter.getActivityIndicator();
        activityIndicator.start();
        // The created time of the last item is the paging cursor, so at least one item must be
        // present; shouldLoad requires a count above 0.
        DungeonNotification lastNotification = dungeonNotificationAdapter.getItem(count - 1);
        API.dungeon.getNotifications(dungeonId, currentUser.getSid(), lastNotification.getCreatedTime()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<DungeonNotification>>(this, true) {
                    @Override
                    public void next(List<DungeonNotification> data) {
                        // An empty page means nothing older remains, so shouldLoad returns false
                        // from now on.
                        if (data.size() == 0)
                            loaded = true;
                        dungeonNotificationAdapter.addAll(data);
                    }

                    @Override
                    public void error(Throwable e) {
                        // On failure loaded stays false, so a later shouldLoad can request the
                        // same page again.
                        activityIndicator.finish();
                    }

                    @Override
                    public void completed() {
                        activityIndicator.finish();
                        update();
                    }
                });
    }

    @Override
    public boolean shouldLoad() {
        int itemCount = dungeonNotificationAdapter.getCount();
        // More is requested only when the count is a nonzero multiple of Config.LOAD_THRESHOLD:
        // with threshold T, 2T items qualify. 2T+3 items means the last page came back short, so
        // nothing older exists.
        return !loaded && itemCount > 0 && itemCount % Config.LOAD_THRESHOLD == 0;
    }

    public void update() {
        dungeonNotificationAdapter.notifyDataSetChanged();
        // The empty view gets its title once data has been shown or loaded.
        emptyView.setTitle(getString(R.string.acticity_dungeon_notification_empty_title));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen; other menu items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }
}
