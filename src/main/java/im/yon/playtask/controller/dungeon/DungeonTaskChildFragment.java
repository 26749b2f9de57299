/*
 * Lists the dungeons the logged-in user has joined, showing either open or closed ones, with
 * pull-to-refresh and paging as the user scrolls. refresh fetches the first page and replaces the
 * list. Scrolling near the end calls load, which appends the next page, using the last row's
 * created time as the cursor. After each request completes, update redraws the score, the
 * empty-view text and the list, and it also runs whenever a local USER_SCORE broadcast arrives.
 * The pending requests are kept so onDestroy can cancel them.
 */
package im.yon.playtask.controller.dungeon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.view.adapter.dungeon.DungeonTaskAdapter;
import im.yon.yndroid.widget.ActivityIndicator;
import im.yon.yndroid.widget.EmptyView;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DungeonTaskChildFragment extends Fragment implements AbsListView.OnScrollListener {
    @Bind(R.id.swipe_refresh_layout) SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.list_view) ListView listView;
    @Bind(R.id.activity_indicator) ActivityIndicator activityIndicator;
    @Bind(R.id.user_score) TextView userScore;
    @Bind(R.id.task_switch) ImageButton taskSwitch;

    DungeonTaskAdapter listViewAdapter;
    EmptyView emptyView;

    /**
     * Selects closed or open dungeons in both refresh and load. It starts false and only
     * switchTask flips it.
     */
    boolean showClosed;
    /**
     * Set once a page comes back empty, meaning there is nothing more to page; onScroll stops
     * calling load while it is set, and refresh's next clears it.
     */
    boolean loaded = false;
    Subscription refreshSubscription;
    Subscription loadSubscription;

    BroadcastReceiver userScoreReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_dungeon_task_child, container, false);

        ButterKnife.bind(this, viewGroup);

        swipeRefreshLayout.setOnRefreshListener(()->this.refresh());
        swipeRefreshLayout.setColorSchemeResources(R.color.yn_blue);

        listViewAdapter = new DungeonTaskAdapter(getContext(), getFragmentManager());
        listView.setAdapter(listViewAdapter);

        // The fragment is its own scroll listener; onScroll is what triggers paging.
        listView.setOnScrollListener(this);

        // The empty view is tied to the list, and its text is filled in later by update according
        // to the current mode.
        emptyView = new EmptyView(getContext());
        emptyView.setListView(listView);

        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Dungeon dungeon = listViewAdapter.getItem(position);
            Intent intent = new Intent(getContext(), DungeonActivity.class);
            intent.putExtra(DungeonActivity.DUNGEON_EXTRA, dungeon);
            startActivity(intent);
        });

        userScoreReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update calls getString and getResources, which need an attached fragment, so a
                // broadcast that arrives while detached is ignored.
                if (isAdded()) {
                    update();
                }
            }
        };
        // Registered here and unregistered in onDestroyView, so each created view has exactly one
        // receiver. A new receiver object is made every time.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(userScoreReceiver, new IntentFilter(Config.Broadcast.USER_SCORE));

        return viewGroup;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(userScoreReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the fragment rereads the score and reloads the first page.
        updateScore();
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        listViewAdapter.setValid(false);
        // Their replies would call getString on a fragment that is no longer attached.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
    }

    public void refresh() {
        // When no user is logged in, neither a request nor a spinner is started.
        User user = UserUtil.getLoggedUser();

        if (user != null) {
            // A null cursor asks for the first page.
            Subscription subscription = API.dungeon.getJoinedDungeons(user.getSid(), showClosed, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiSubscriber<List<Dungeon>>(getContext(), true) {
                @Override
                public void next(List<Dungeon> data) {
                    // A new first page lets onScroll page again.
                    loaded = false;
                    listViewAdapter.clear();
                    listViewAdapter.addAll(data);
                }

                @Override
                public void error(Throwable e) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void completed() {
                    swipeRefreshLayout.setRefreshing(false);
                    update();
                }
            });
            // Stored so onDestroy can cancel it. The local copy is still used by the posted action
            // below.
            refreshSubscription = subscription;

            // Same spinner handling as the settings screen: it starts only if the user did not
            // pull, and only if the request is still pending when the posted action runs.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.post(() -> {
                    if (!subscription.isUnsubscribed()) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }
    }


    private void load() {
        // A running indicator means a page request is already in flight. Since onScroll fires many
        // times near the end, this keeps duplicate requests from being sent.
        if (activityIndicator.isAnimating()) {
            return;
        }

        int dungeonCount = listViewAdapter.getCount();

        // only a full page of 20 means more items may follow
        if (dungeonCount > 0 && dungeonCount % Config.LOAD_THRESHOLD == 0) {
            activityIndicator.start();

            User user = UserUtil.getLoggedUser();

            // The last row's created time is sent as the cursor for the next page.
            Dungeon lastDungeon = listViewAdapter.getItem(dungeonCount - 1);

            loadSubscription = API.dungeon.getJoinedDungeons(user.getSid(), showClosed, lastDungeon.getCreatedTime())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiSubscriber<List<Dungeon>>(getContext(), true) {
                @Override
                public void next(List<Dungeon> data) {
                    // An empty page sets loaded, which stops onScroll from calling load again
                    // until a refresh.
                    if (data.size() == 0) {
                        loaded = true;
                    }
                    // Rows are appended to the list, unlike refresh, which replaces them.
                    listViewAdapter.addAll(data);
                }

                @Override
                public void error(Throwable e) {
                    // After a failure loaded stays false, so the next scroll near the end tries
                    // again.
                    activityIndicator.finish();
                }

                @Override
                public void completed() {
                    activityIndicator.finish();
                    update();
                }
            });
        }
    }

    /**
     * Runs after every completed request and on each score broadcast. It uses getString, so it
     * needs an attached fragment.
     */
    void update() {
        updateScore();

        if (showClosed) {
            emptyView.setTitle(getString(R.string.activity_task_child_empty_title_closed));
        } else {
            emptyView.setTitle(getString(R.string.activity_task_child_empty_title));
        }

        emptyView.setDescription(getString(R.string.activity_task_child_empty_description));
        listViewAdapter.notifyDataSetChanged();
    }

    void updateScore() {
        User user = UserUtil.getCurrentUser();
        // A negative score is shown in red; zero or more uses the default light-theme text color.
        if (user.getScore() < 0) {
            userScore.setTextColor(getResources().getColor(R.color.yn_red));
        } else {
            userScore.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        }
        userScore.setText(String.valueOf(user.getScore()));
    }

    /**
     * Flips between open and closed dungeons and tints the button blue while closed ones are
     * shown. It then reloads the first page for the new mode, and the old rows stay on screen
     * until the reply replaces them.
     */
    @OnClick(R.id.task_switch)
    public void switchTask() {
        if (showClosed) {
            showClosed = false;
            taskSwitch.setColorFilter(null);
        } else {
            showClosed = true;
            taskSwitch.setColorFilter(getResources().getColor(R.color.yn_blue));
        }
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // only while the task page is the one shown, as the task pages' menu
        if (((MainActivity) getActivity()).getViewPager().getCurrentItem() == 0) {
            inflater.inflate(R.menu.dungeon_task, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_dungeon_list) {
            startActivity(new Intent(getContext(), DungeonListActivity.class));
            return true;
        }
        // Any other item is left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging starts when fewer than 2 rows lie below the last visible one. With 20 rows, the
        // first visible at 12 and 7 visible, 20 - 19 = 1, so load runs. With an empty list the
        // check also passes, but load returns without a request because the count is 0.
        if (!loaded && totalItemCount - (firstVisibleItem + visibleItemCount) < 2) {
            load();
        }
    }
}
