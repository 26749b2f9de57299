/*
 * Shows a paged list of memorials for one dungeon, filtered by a scope, and lets the user comment
 * on them. onCreate binds views, reads the dungeon, scope and user from the intent, then calls
 * updateScope and refresh. refresh replaces the adapter's rows with a first page. While scrolling,
 * onScroll calls load, which appends further pages keyed by the last shown memorial's created time
 * until a page comes back empty. Both paths end in update, which redraws the title and the empty
 * view. onComment opens a comment bar that posts through the API, and new memorials return through
 * onActivityResult and are inserted at the top.
 */
package im.yon.playtask.controller.dungeon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import im.yon.playtask.R;
import im.yon.playtask.api.API;
import im.yon.playtask.api.ApiSubscriber;
import im.yon.playtask.api.Response;
import im.yon.playtask.controller.PreviewActivity;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.User;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.model.dungeon.DungeonStatus;
import im.yon.playtask.model.dungeon.Memorial;
import im.yon.playtask.model.dungeon.MemorialComment;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.util.ViewUtil;
import im.yon.playtask.view.adapter.dungeon.DungeonAdapter;
import im.yon.yndroid.qiniu.QiniuImage;
import im.yon.yndroid.widget.ActivityIndicator;
import im.yon.yndroid.widget.EmptyView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DungeonActivity extends AppCompatActivity implements DungeonAdapter.OnCommentListener, AbsListView.OnScrollListener {
    /**
     * DUNGEON_EXTRA must hold a serializable Dungeon because the adapter, refresh and load all use
     * it. SCOPE_EXTRA holds a Scope constant's name and goes through Scope.valueOf, so it must
     * match exactly. The sid and nickname extras are used only by the Personal scope.
     */
    public static final String DUNGEON_EXTRA = "dungeon_extra";
    public static final String SCOPE_EXTRA = "scope";
    public static final String USER_SID_EXTRA = "user_sid";
    public static final String USER_NICKNAME_EXTRA = "user_nickname";

    /**
     * Key under which the result intent from NewMemorialActivity carries the new Memorial, read in
     * onActivityResult.
     */
    public static final String MEMORIAL_RESULT_EXTRA = "memorial_result";

    public static final int NEW_MEMORIAL_REQUEST_CODE = 0;

    /**
     * All and Group both fetch dungeon-wide memorials, with the API flag set to true and false
     * respectively. Personal fetches personalSid's memorials and Myself fetches the current
     * user's. Only All and Group can be picked from the title's action sheet; the other two arrive
     * through SCOPE_EXTRA.
     */
    public enum Scope {
        All,
        Group,
        Personal,
        Myself
    }

    Dungeon dungeon;
    Scope scope;
    /**
     * Holds -1 when USER_SID_EXTRA is absent; it is read only in the Personal scope.
     */
    int personalSid;
    @Nullable
    String personalNickname;

    @Bind(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @Bind(R.id.list_view)
    ListView listView;
    @Bind(R.id.empty_view)
    EmptyView emptyView;

    @Bind(R.id.comment_wrapper)
    ViewGroup commentWrapper;
    @Bind(R.id.comment_content)
    EditText commentEditText;
    @Bind(R.id.comment_send)
    Button commentButton;
    @Bind(R.id.comment_activity_indicator)
    ActivityIndicator commentActivityIndicator;

    /**
     * These come from the custom action bar layout rather than from ButterKnife, so they exist
     * only after onCreate has called setCustomView.
     */
    Button actionBarTitle;
    ImageView sortDownImageView;

    DungeonAdapter dungeonAdapter;

    /**
     * Remember which memorial and reply target the comment bar was last opened for, so a draft
     * survives reopening the same one.
     */
    Memorial lastMemorial;
    MemorialComment lastTargetComment;

    /**
     * Set once a page comes back empty; after that onScroll no longer asks for more, until a
     * refresh replaces the list.
     */
    boolean loaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dungeon);

        ButterKnife.bind(this);

        swipeRefreshLayout.setOnRefreshListener(() -> {
            refresh();
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.yn_blue);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.action_bar_dungeon_activity);
        actionBarTitle = (Button) actionBar.getCustomView().findViewById(R.id.scope_switch);
        sortDownImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.sort_down);
        // The action sheet maps index 0 to All and any other index to Group, then updates the
        // title before fetching the new first page.
        actionBarTitle.setOnClickListener((v) -> {
            ListAlertFragment actionSheet = new ListAlertFragment();
            actionSheet.setActions(new String[] {
                    getString(R.string.activity_dungeon_action_sheet_all),
                    getString(R.string.activity_dungeon_action_sheet_group)
            });
            actionSheet.setOnClickListener((dialog, which) -> {
                if (which == 0) {
                    scope = Scope.All;
                } else {
                    scope = Scope.Group;
                }
                updateScope();
                refresh();
            });
            actionSheet.show(getSupportFragmentManager(), "scope");
        });

        Intent intent = getIntent();
        dungeon = (Dungeon) intent.getSerializableExtra(DUNGEON_EXTRA);

        dungeonAdapter = new DungeonAdapter(this, dungeon);
        listView.setAdapter(dungeonAdapter);
        // Any touch on the list hides the comment bar. Returning false lets the list still handle
        // the touch for scrolling and row clicks.
        listView.setOnTouchListener((v, event) -> {
            if (commentWrapper.getVisibility() != View.GONE) {
                commentWrapper.setVisibility(View.GONE);
            }

            return false;
        });
        // Let views inside the rows take focus before the list itself
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        listView.setOnScrollListener(this);

        // In the Myself scope this previews the current user's avatar, with a thumbnail sized to
        // the clicked view. In any other scope it opens another DungeonActivity for the same
        // dungeon in the Myself scope.
        dungeonAdapter.setOnAvatarClickListener((v) -> {
            User currentUser = UserUtil.getCurrentUser();
            if (scope == Scope.Myself) {
                Intent avatarIntent = new Intent(this, PreviewActivity.class);
                QiniuImage qiniuImage = new QiniuImage(currentUser.getAvatarUrl(), v.getWidth(), v.getHeight());
                avatarIntent.putExtra(PreviewActivity.QINIU_THUMB_EXTRA, qiniuImage);
                avatarIntent.putExtra(PreviewActivity.URL_EXTRA, qiniuImage.url);
                startActivity(avatarIntent);
            } else {
                Intent selfIntent = new Intent(this, DungeonActivity.class);
                selfIntent.putExtra(DUNGEON_EXTRA, dungeon);
                selfIntent.putExtra(SCOPE_EXTRA, Scope.Myself.name());
                startActivity(selfIntent);
            }
        });
        dungeonAdapter.setOnCommentListener(this);

        // Scope must be set before updateScope and refresh below, since both switch on it and
        // switching on a null scope throws. Without the extra, the scope defaults to Group.
        String scopeName = intent.getStringExtra(SCOPE_EXTRA);
        if (scopeName == null) {
            this.scope = Scope.Group;
        } else {
            this.scope = Scope.valueOf(scopeName);
        }
        this.personalSid = intent.getIntExtra(USER_SID_EXTRA, -1);
        this.personalNickname = intent.getStringExtra(USER_NICKNAME_EXTRA);

        commentWrapper.setVisibility(View.GONE);

        updateScope();
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the rows every time the activity comes back to the front, for example after the
        // preview or another dungeon screen closes.
        dungeonAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses the API call by scope and passes null as the paging cursor, which requests the first
     * page. The call runs on the io scheduler and its results are delivered on the main thread.
     */
    public void refresh() {
        Observable<Response<List<Memorial>>> observable = Observable.empty();
        switch (this.scope) {
            case All:
                observable = API.memorial.getMemorials(dungeon.getId(), true, null);
                break;
            case Group:
                observable = API.memorial.getMemorials(dungeon.getId(), false, null);
                break;
            case Personal:
                observable = API.memorial.getMemorialsOfUser(dungeon.getId(), personalSid, null);
                break;
            case Myself:
                observable = API.memorial.getMemorialsOfUser(dungeon.getId(), UserUtil.getCurrentUser().getSid(), null);
                break;
        }

        Subscription subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<Memorial>>(this, true) {
                    @Override
                    public void next(List<Memorial> data) {
                        // Replaces the list rather than appending, so a refresh drops paged-in
                        // rows and pages again from the new first page.
                        loaded = false;
                        dungeonAdapter.clear();
                        dungeonAdapter.addAll(data);
                    }

                    @Override
                    public void error(Throwable e) {
                        // A failed refresh only stops the spinner. Current rows stay, and update
                        // is not called.
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void completed() {
                        swipeRefreshLayout.setRefreshing(false);
                        update();
                    }
                });

        // The spinner is switched on in a posted runnable. The isUnsubscribed check skips that
        // when the request has already ended, so the spinner is not turned on after completed has
        // turned it off.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.post(() -> {
                if (!subscription.isUnsubscribed()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Appends the next page, but only when no page request is in flight and the current page count
     * suggests more exist.
     */
    public void load() {
        if (dungeonAdapter.isLoading()) {
            return;
        }

        // The adapter holds two rows besides the memorials (update treats a count of 2 as empty),
        // so subtracting 2 gives the memorial count.
        int memorialCount = dungeonAdapter.getCount() - 2;

        // A page is requested only while the memorial count is a positive multiple of
        // Config.LOAD_THRESHOLD, meaning the last page came back full. With a threshold of 10, 20
        // memorials trigger a load and 23 do not.
        if (memorialCount <= 0 || memorialCount % Config.LOAD_THRESHOLD != 0) {
            return;
        }

        // Set before the request so that onScroll calls arriving while it runs stop at the
        // isLoading check. Both error and completed clear it.
        dungeonAdapter.setLoading(true);

        // The last memorial in the adapter's list supplies the created time that the API pages
        // from.
        Memorial lastShownMemorial = dungeonAdapter.getMemorials().get(memorialCount - 1);
        Observable<Response<List<Memorial>>> observable = Observable.empty();
        switch (this.scope) {
            case All:
                observable = API.memorial.getMemorials(dungeon.getId(), true, lastShownMemorial.getCreatedTime());
                break;
            case Group:
                observable = API.memorial.getMemorials(dungeon.getId(), false, lastShownMemorial.getCreatedTime());
                break;
            case Personal:
                observable = API.memorial.getMemorialsOfUser(dungeon.getId(), personalSid, lastShownMemorial.getCreatedTime());
                break;
            case Myself:
                observable = API.memorial.getMemorialsOfUser(dungeon.getId(), UserUtil.getCurrentUser().getSid(), lastShownMemorial.getCreatedTime());
                break;
        }

        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<List<Memorial>>(this, true) {
                    @Override
                    public void next(List<Memorial> data) {
                        // An empty page sets loaded, which stops onScroll from calling load. Only
                        // refresh resets it.
                        if (data.size() == 0) {
                            loaded = true;
                        }

                        dungeonAdapter.addAll(data);
                    }

                    @Override
                    public void error(Throwable e) {
                        dungeonAdapter.setLoading(false);
                    }

                    @Override
                    public void completed() {
                        dungeonAdapter.setLoading(false);
                        update();
                    }
                });
    }

    /**
     * Refreshes the title, then shows the empty view when the adapter holds only its two extra
     * rows, meaning no memorials.
     */
    public void update() {
        updateScope();

        if (dungeonAdapter.getCount() == 2) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setTitle(getString(R.string.activity_dungeon_empty_title));
        } else {
            emptyView.setVisibility(View.GONE);
        }

        dungeonAdapter.notifyDataSetChanged();
    }

    /**
     * The title is enabled, and so opens the scope sheet, only in All and in Group when the user
     * has joined. The arrow is visible exactly when the title is enabled. INVISIBLE keeps the
     * arrow's space in the bar. The Group title formats the dungeon's current player value into
     * its string.
     */
    public void updateScope() {
        switch (this.scope) {
            case All:
                actionBarTitle.setText(R.string.activity_dungeon_title_all);
                actionBarTitle.setEnabled(true);
                sortDownImageView.setVisibility(View.VISIBLE);
                break;
            case Group:
                actionBarTitle.setText(String.format(getString(R.string.activity_dungeon_title_group), dungeon.getCurrentPlayer()));
                if (dungeon.getStatus() == DungeonStatus.Joined) {
                    actionBarTitle.setEnabled(true);
                    sortDownImageView.setVisibility(View.VISIBLE);
                } else {
                    actionBarTitle.setEnabled(false);
                    sortDownImageView.setVisibility(View.INVISIBLE);
                }
                break;
            case Personal:
                actionBarTitle.setText(personalNickname);
                actionBarTitle.setEnabled(false);
                sortDownImageView.setVisibility(View.INVISIBLE);
                break;
            case Myself:
                actionBarTitle.setText(UserUtil.getCurrentUser().getNickname());
                actionBarTitle.setEnabled(false);
                sortDownImageView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onComment(int position, Memorial memorial, @Nullable MemorialComment targetComment) {
        commentWrapper.setVisibility(View.VISIBLE);

        // Compares by reference. The draft is cleared only when the memorial or reply target
        // differs from the last opening.
        if (lastMemorial != memorial || lastTargetComment != targetComment) {
            commentEditText.setText(null);
            lastMemorial = memorial;
            lastTargetComment = targetComment;
        }

        if (targetComment == null) {
            commentEditText.setHint(R.string.activity_dungeon_hint_comment);
        } else {
            commentEditText.setHint(String.format(getString(R.string.activity_dungeon_hint_reply), targetComment.getFromNickname()));
        }
        // The keyboard is requested only if the field actually took focus.
        if (commentEditText.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
        }

        // A one-shot timer scrolls the commented row into view 600 ms later, on the main thread,
        // instead of at once.
        Observable.timer(600, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((aLong) -> listView.smoothScrollToPosition(position));

        // The send listener is replaced on every onComment call, so it always posts to the
        // memorial and target from the latest call. Empty text is refused with a toast;
        // whitespace-only text is not refused.
        commentButton.setOnClickListener((view) -> {
            String content = commentEditText.getText().toString();
            if ("".equals(content)) {
                ViewUtil.toast(this, getString(R.string.activity_dungeon_error_empty_comment));
                return;
            }

            // A null target id posts a top-level comment, and a non-null one posts a reply.
            Integer targetCommentId = null;
            if (targetComment != null) {
                targetCommentId = targetComment.getId();
            }

            // The indicator replaces the button while the request runs, so the comment cannot be
            // sent twice. Both error and completed bring the button back.
            commentActivityIndicator.start();
            commentButton.setVisibility(View.INVISIBLE);
            API.memorial.comment(memorial.getId(), dungeon.getId(), UserUtil.getCurrentUser().getSid(), targetCommentId, content)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ApiSubscriber<MemorialComment>(this, true) {
                        @Override
                        public void next(MemorialComment data) {
                            // Appends the returned comment to the memorial's own list in place;
                            // completed then redraws the rows.
                            memorial.getComments().add(data);
                        }

                        @Override
                        public void error(Throwable e) {
                            commentActivityIndicator.finish();
                            commentButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void completed() {
                            // On success the bar closes and the draft is cleared. lastMemorial is
                            // kept, so reopening the same target starts with an empty field.
                            commentWrapper.setVisibility(View.GONE);
                            commentEditText.setText(null);

                            commentActivityIndicator.finish();
                            commentButton.setVisibility(View.VISIBLE);

                            dungeonAdapter.notifyDataSetChanged();
                        }
                    });
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loaded) {
            return;
        }

        // Counts the rows below the visible ones. For example, with 22 total, first visible 15 and
        // 5 visible, 2 rows are left, which is under 3, so load is tried. load then applies its
        // own checks.
        int unShowItemCount = totalItemCount - (firstVisibleItem + visibleItemCount);
        if (unShowItemCount < 3) {
            load();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // All and Group show the new-memorial menu and Myself shows its own menu. Personal
        // inflates nothing, so it has no menu items.
        switch (scope) {
            case All: case Group:
                menuInflater.inflate(R.menu.dungeon_new, menu);
                break;
            case Myself:
                menuInflater.inflate(R.menu.dungeon_myself, menu);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.action_new) {
            ListAlertFragment listAlertFragment = new ListAlertFragment();
            listAlertFragment.setActions(new String[]{
                    getString(R.string.activity_dungeon_punch),
                    getString(R.string.activity_dungeon_vacate)
            });
            // Index 1 marks the new memorial as a vacate; any other index starts a plain one. The
            // result returns under NEW_MEMORIAL_REQUEST_CODE.
            listAlertFragment.setOnClickListener((dialog, which) -> {
                Intent intent = new Intent(this, NewMemorialActivity.class);
                if (which == 1) {
                    intent.putExtra(NewMemorialActivity.VACATE_EXTRA, true);
                }
                intent.putExtra(NewMemorialActivity.DUNGEON_ID_EXTRA, this.dungeon.getId());
                startActivityForResult(intent, NEW_MEMORIAL_REQUEST_CODE);
            });
            listAlertFragment.show(getSupportFragmentManager(), "memorial_type");
        } else if (item.getItemId() == R.id.action_notification) {
            Intent intent = new Intent(this, DungeonNotificationActivity.class);
            intent.putExtra(DungeonNotificationActivity.DUNGEON_ID_EXTRA, this.dungeon.getId());
            startActivity(intent);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for the new-memorial request is handled. data is read only in that
        // case. The memorial goes in at index 0 of the adapter's list, and update hides the empty
        // view if it was showing.
        if (resultCode == RESULT_OK && requestCode == NEW_MEMORIAL_REQUEST_CODE) {
            Memorial memorial = (Memorial) data.getSerializableExtra(MEMORIAL_RESULT_EXTRA);
            dungeonAdapter.getMemorials().add(0, memorial);
            dungeonAdapter.notifyDataSetChanged();
            update();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
