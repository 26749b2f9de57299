/*
 * Shows dungeons filtered by category, with a row of category buttons above a swipe-to-refresh
 * list. onCreate wires the list and adds an "all" button, and selecting that button starts the
 * first load. It then fetches the categories and appends one button per category. Each selection
 * highlights its button, stores selectedCategory and calls refresh. refresh cancels any running
 * list request through listSubscription and replaces the adapter contents when the new one
 * completes. A tapped row opens the detail activity for a result, and the returned status and
 * current player are copied into that row's item through previousClickedIndex.
 */
package im.yon.playtask.controller.dungeon;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.model.dungeon.DungeonCategory;
import im.yon.playtask.view.adapter.dungeon.DungeonListAdapter;
import im.yon.yndroid.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DungeonListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Passed to startActivityForResult and checked again in onActivityResult, so only results from
     * the detail screen update the list.
     */
    public final static int DUNGEON_REQUEST_CODE = 0;

    SwipeRefreshLayout swipeRefreshLayout;
    DungeonListAdapter dungeonListAdapter;
    EmptyView emptyView;
    List<DungeonCategory> categories;
    /**
     * Adapter position of the last tapped row, null until a row is tapped; onActivityResult uses
     * it to find the item to update.
     */
    Integer previousClickedIndex;
    /**
     * The list request started by the latest refresh; kept so the next refresh can cancel it.
     */
    Subscription listSubscription;
    /**
     * Null means "all": refresh then passes a null id to getDungeonList.
     */
    @Nullable DungeonCategory selectedCategory = null;
    /**
     * The highlighted button, reset to the plain look when another button is selected.
     */
    Button previousSelectedButton = null;

    @Bind(R.id.category_wrapper) LinearLayout categoryWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dungeon_list);
        // Must follow setContentView so categoryWrapper exists before addCategory appends buttons
        // to it below.
        ButterKnife.bind(this);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { refresh(); }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.yn_blue);

        dungeonListAdapter = new DungeonListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        listView.setAdapter(dungeonListAdapter);

        emptyView = new EmptyView(this);
        emptyView.setListView(listView);

        Button allButton = addCategory(getString(R.string.activity_dungeon_list_category_all), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectedCategory(null, (Button)view);
            }
        });
        // Selecting "all" here also calls refresh, which is what loads the list when the screen
        // opens.
        setSelectedCategory(null, allButton);

        API.dungeon.getCategories().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ApiSubscriber<List<DungeonCategory>>(this, true) {
                @Override
                public void next(List<DungeonCategory> data) {
                    // Only stores the response; the buttons are built in completed from this list.
                    categories = data;
                }

                @Override
                public void error(Throwable e) {
                }

                @Override
                public void completed() {
                    // Buttons go after the "all" button in response order, and each listener keeps
                    // its own category, so a tap passes that category to setSelectedCategory.
                    for (final DungeonCategory category : categories) {
                        addCategory(category.getName(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setSelectedCategory(category, (Button)view);
                            }
                        });
                    }
                }
            });
    }

    /**
     * Restyles the old button as plain and the new one as highlighted, then reloads. Tapping the
     * already-selected button still refreshes the list.
     */
    final void setSelectedCategory(DungeonCategory category, Button button) {
        Resources resources = getResources();
        if (previousSelectedButton != null) {
            previousSelectedButton.setBackgroundColor(resources.getColor(android.R.color.transparent));
            previousSelectedButton.setTextColor(resources.getColor(R.color.yn_dark_gray));
        }
        previousSelectedButton = button;
        button.setBackgroundDrawable(resources.getDrawable(R.drawable.blue_round_button));
        button.setTextColor(resources.getColor(R.color.yn_white));
        selectedCategory = category;
        refresh();
    }

    /**
     * Creates a plain-styled button, appends it at the end of categoryWrapper and returns it so
     * the caller can select it at once.
     */
    final Button addCategory(String name, View.OnClickListener onClickListener) {
        Button button = new Button(this);
        button.setText(name);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and padding given here are in pixels, not dp, so their on-screen size varies
        // with screen density.
        params.setMargins(16, 0, 0, 0);
        button.setOnClickListener(onClickListener);
        Resources resources = getResources();
        button.setBackgroundColor(resources.getColor(android.R.color.transparent));
        button.setTextColor(resources.getColor(R.color.yn_dark_gray));
        button.setPadding(16, 6, 16, 6);
        button.setTextSize(15);
        // Both the View minimum and the TextView minimum must be zeroed for the button to shrink
        // to its text; clearing only one leaves the other in force.
        button.setMinimumHeight(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        categoryWrapper.addView(button, params);
        return button;
    }

    final void refresh() {
        // An earlier request still running would show the dungeons of a category no longer
        // selected.
        if (listSubscription != null) {
            listSubscription.unsubscribe();
        }
        final ArrayList<Dungeon> dungeons = new ArrayList<>();
        // With "all" selected, selectedCategory is null and the request gets a null id.
        Integer searchId = selectedCategory == null ? null : selectedCategory.getId();
        // Results are collected in dungeons and moved into the adapter only on completion, so the
        // list never shows part of a response.
        final Subscription subscription = API.dungeon.getDungeonList(searchId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<Dungeon>>(this, true) {
                    @Override
                    public void next(List<Dungeon> dungeonList) {
                        dungeons.addAll(dungeonList);
                    }

                    @Override
                    public void error(Throwable e) {
                        // On failure only the spinner stops; the adapter keeps the list it showed
                        // before.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void completed() {
                        // The old items are cleared only now, so the previous list stays visible
                        // while the new one loads.
                        dungeonListAdapter.clear();
                        dungeonListAdapter.addAll(dungeons);
                        swipeRefreshLayout.setRefreshing(false);
                        update();
                    }
                });
        // Stored so the next refresh or category tap cancels this request.
        listSubscription = subscription;
        // When a swipe started the refresh, the spinner already shows. Otherwise it is switched on
        // in a posted runnable, which runs after the current layout pass. It is skipped if the
        // request has already ended or been cancelled by then, so a fast response never leaves the
        // spinner running.
        if (!swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!subscription.isUnsubscribed())
                        swipeRefreshLayout.setRefreshing(true);
                }
            });
    }

    private void update() {
        dungeonListAdapter.notifyDataSetChanged();
        // The empty title is set only after a load completes, so the empty view has no title
        // before the first result.
        emptyView.setTitle(getString(R.string.activity_dungeon_list_empty_title));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so onActivityResult can update this row.
        previousClickedIndex = position;
        Dungeon clickedDungeon = dungeonListAdapter.getItem(position);
        Intent intent = new Intent(this, DungeonDetailActivity.class);
        // The dungeon travels as a Serializable extra; the detail screen returns it under the same
        // key.
        intent.putExtra(DungeonDetailActivity.DUNGEON_EXTRA, clickedDungeon);
        startActivityForResult(intent, DUNGEON_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only status (stored by its ordinal) and current player are copied. The existing item is
        // changed in place.
        // A list remade meanwhile (e.g. rotated) has no tapped item; its own refresh shows the
        // new state.
        if (resultCode == RESULT_OK && requestCode == DUNGEON_REQUEST_CODE && previousClickedIndex != null) {
            Dungeon previousClickedDungeon = dungeonListAdapter.getItem(previousClickedIndex);
            Dungeon updatedDungeon = (Dungeon) data.getSerializableExtra(DungeonDetailActivity.DUNGEON_EXTRA);
            previousClickedDungeon.setStatus(updatedDungeon.getStatus().ordinal());
            previousClickedDungeon.setCurrentPlayer(updatedDungeon.getCurrentPlayer());
            // Redraws the changed row from the copied values without fetching the list again.
            dungeonListAdapter.notifyDataSetChanged();
        }
    }
}
