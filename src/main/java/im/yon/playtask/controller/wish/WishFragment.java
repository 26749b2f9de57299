/*
 * Shows the current user's wishes as a draggable list under their score and a tag-filter header.
 * refresh loads either all the user's wishes or the selected tag's wishes on a background thread,
 * sorts them by rank, and calls update on the main thread. update then writes the list, score,
 * empty-view text and tag label into the views. Tapping a wish spends its score and records a
 * history entry, and a long press offers edit or delete. The plus menu can enter reorder mode,
 * where drop moves items in memory and endReorder saves each position as the rank. refresh runs on
 * resume and when the pager selects page 1, and a user-score broadcast triggers update.
 */
package im.yon.playtask.controller.wish;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mobeta.android.dslv.DragSortListView;
import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.R;
import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.bill.StatisticActivity;
import im.yon.playtask.controller.common.AlertFragment;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.controller.task.TagActivity;
import im.yon.playtask.model.Config;
import im.yon.playtask.model.User;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.view.adapter.WishAdapter;
import im.yon.yndroid.widget.EmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WishFragment extends Fragment implements DragSortListView.DropListener{

    @Bind(R.id.user_score)
    TextView userScore;

    @Bind(R.id.tag_header)
    TextView tagTextView;

    /**
     * Kept as a field so onDestroyView can remove exactly the listener that onCreateView added to
     * the activity's pager.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;

    /**
     * Each refresh replaces this list. It is filled on the io thread and sorted before update
     * hands it to the adapter, and drop and endReorder later reorder and read it.
     */
    private List<Wish> wishes;
    private WishAdapter wishAdapter;
    EmptyView emptyView;
    /**
     * Holds the running load so that a newer refresh, or onDestroy, can cancel it.
     */
    private Subscription refreshSubscription;

    /**
     * Matched in onActivityResult to recognise the result coming back from TagActivity.
     */
    public static final int TAG_REQUEST_CODE = 0;

    /**
     * Null means no filter: refresh loads all of the current user's wishes and the header shows
     * the "all" label.
     */
    @Nullable
    Tag currentTag;

    public static final String WISH_ID_EXTRA = "wish_id_extra";

    private BroadcastReceiver userReceiver = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here with an empty list, so it survives view recreation; each
        // onCreateView attaches it to the new list view.
        wishAdapter = new WishAdapter(getActivity(), new ArrayList<>());

        userReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update uses resources and strings, so a broadcast that arrives while the
                // fragment is detached is skipped.
                if (isAdded()) {
                    update();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                userReceiver, new IntentFilter(Config.Broadcast.USER_SCORE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userReceiver);
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        ViewGroup viewGroup =
                (ViewGroup) inflater.inflate(R.layout.fragment_wish, container, false);
        ButterKnife.bind(this, viewGroup);

        viewGroup.findViewById(R.id.task_switch).setVisibility(View.GONE);

        DragSortListView listView = (DragSortListView) viewGroup.findViewById(R.id.list_view);
        listView.setAdapter(wishAdapter);
        listView.setDropListener(this);

        // The index in actions decides the meaning of which, and the chosen label is compared with
        // the string resources. Returning true consumes the long press, so the item-click handler
        // does not also fire.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListAlertFragment alert = new ListAlertFragment();
            Wish w = wishAdapter.getItem(position);
            Activity activity = getActivity();
            List<String> actions = new ArrayList<>();
            actions.add(activity.getString(R.string.edit));
            actions.add(activity.getString(R.string.delete));

            alert.setActions(actions.toArray(new String[actions.size()]));
            alert.setOnClickListener((dialog, which) -> {
                String action = actions.get(which);
                if (action.equals(activity.getString(R.string.delete))) {
                    // The wish is removed both from storage and from the in-memory list before
                    // refresh reloads.
                    w.delete();
                    wishes.remove(w);
                    refresh();
                } else if (action.equals(activity.getString(R.string.edit))) {
                    Intent intent = new Intent(activity, NewWishActivity.class);
                    intent.putExtra(WishFragment.WISH_ID_EXTRA, w.getId());
                    startActivity(intent);
                }
            });
            alert.show(getFragmentManager(), "delete_wish");

            return true;
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // While reordering, tapping any row only saves the new order and leaves reorder mode;
            // it does not spend score.
            if (wishAdapter.isReorder()) {
                endReorder();
            } else {
                AlertFragment alert = new AlertFragment();
                Wish w = wishAdapter.getItem(position);
                String format = getString(R.string.confirm_satisfy_wish);
                String title = getString(R.string.satisfy_wish);
                // The format string receives the wish's score, for example 30, to build the
                // confirmation text.
                alert.setMessage(String.format(format, w.getScore()));
                alert.setTitle(title);
                alert.show(getFragmentManager(), "satisfy_wish");

                alert.setOnClickListener((dialog, which) -> {
                    WishHistory wishHistory = new WishHistory(w);
                    wishHistory.save();

                    User user = UserUtil.getCurrentUser();
                    // The cost is subtracted with no floor. A score of 20 and a wish of 30 leaves
                    // -10, which update then shows in red.
                    user.setScore(user.getScore() - w.getScore());
                    user.save();

                    // A wish with a loop of 0 is never removed here. Otherwise it is deleted once
                    // its satisfied count equals its loop, for example after 3 satisfactions when
                    // the loop is 3.
                    if (w.getSatisfiedTimes() == w.getLoop() && w.getLoop() != 0) {
                        w.delete();
                        wishes.remove(w);
                    }
                    // update redraws from the in-memory list and the saved score without reloading
                    // from storage.
                    update();

                    dialog.dismiss();
                });
            }
        });

        emptyView = new EmptyView(getContext());
        emptyView.setListView(listView);

        MainActivity mainActivity = (MainActivity) getActivity();
        ViewPager viewPager = mainActivity.getViewPager();

        // Reload the wishes whenever the wish page is selected
        onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 1 is taken to be this wish page; onCreateOptionsMenu checks the same index.
                if (position == 1) {
                    refresh();
                }
            }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);

        return viewGroup;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MainActivity mainActivity = (MainActivity) getActivity();
        ViewPager viewPager = mainActivity.getViewPager();
        // Stops the activity's pager from calling refresh on a fragment whose views are gone.
        viewPager.removeOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity mainActivity = (MainActivity) getActivity();
        ViewPager viewPager = mainActivity.getViewPager();
        int index = viewPager.getCurrentItem();
        // The fragment adds menu items only while its page is current. In reorder mode it shows
        // the reorder menu instead of the normal one.
        if (index == 1) {
            if (wishAdapter.isReorder()) {
                inflater.inflate(R.menu.reorder, menu);
            } else {
                inflater.inflate(R.menu.wish, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        if (item.getItemId() == R.id.action_new_wish) {
            ListAlertFragment alert = new ListAlertFragment();
            List<String> actions = new ArrayList<>();
            actions.add(getString(R.string.new_wish));
            actions.add(getString(R.string.reorder));
            alert.setActions(actions.toArray(new String[actions.size()]));

            alert.setOnClickListener((dialog, which) -> {
                Activity activity = getActivity();
                String action = actions.get(which);
                if (action.equals(activity.getString(R.string.new_wish))) {
                    Intent intent = new Intent(activity, NewWishActivity.class);
                    startActivity(intent);
                } else if (action.equals(activity.getString(R.string.reorder))) {
                    wishAdapter.setReorder(true);
                    wishAdapter.notifyDataSetChanged();
                    // Rebuilding the menu makes onCreateOptionsMenu switch to the reorder menu now
                    // that the adapter reports reorder mode.
                    activity.invalidateOptionsMenu();
                }
            });
            alert.show(getFragmentManager(), "plus_action");

            status = true;
        } else {
            // Finishing the reorder still returns the superclass result for this item.
            if (item.getItemId() == R.id.action_reorder_done) {
                endReorder();
            }
            status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    /**
     * Saves each wish's list index as its rank, so the sort by rank in refresh reproduces the
     * dragged order. For example, a wish dragged to the top is saved with rank 0. It then leaves
     * reorder mode and rebuilds the menu, and does nothing when not reordering.
     */
    private void endReorder() {
        if (wishAdapter.isReorder()) {
            for (int i = 0; i < wishes.size(); i++) {
                Wish w = wishes.get(i);
                w.setRank(i);
                w.save();
            }
            wishAdapter.setReorder(false);
            wishAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    }

    public void refresh() {
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }

        // A new list is filled on each call; update passes it to the adapter only after loading
        // completes.
        wishes = new ArrayList<>();
        Observable<Wish> observable;
        if (currentTag == null) {
            observable = Wish.getAllOfCurrentUser();
        } else {
            observable = currentTag.getItems(Wish.class);
        }
        refreshSubscription = observable
                .doOnNext(wish -> wishes.add(wish))
                .doOnCompleted(() ->
                        Collections.sort(wishes, (lhs, rhs) -> lhs.getRank() - rhs.getRank()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Wish>() {
                    @Override
                    public void onCompleted() {
                        // Runs on the main thread because of observeOn, so update can touch views.
                        update();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Wish wish) { }
                });
    }

    public void update() {
        User user = UserUtil.getCurrentUser();

        // Only a negative score turns red; zero and above use the default primary text colour.
        if (user.getScore() < 0) {
            userScore.setTextColor(getResources().getColor(R.color.yn_red));
        } else {
            userScore.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        }

        userScore.setText(String.valueOf(user.getScore()));
        wishAdapter.setWishes(wishes);
        wishAdapter.notifyDataSetChanged();

        emptyView.setTitle(getString(R.string.fragment_wish_empty_title));
        // The empty-list description is read from the online config parameter
        // "wishEmptyDescription" on every update.
        String description = OnlineConfigAgent.getInstance().getConfigParams(
                getActivity(), "wishEmptyDescription");
        emptyView.setDescription(description);

        if (currentTag == null) {
            tagTextView.setText(R.string.fragment_wish_tag_all);
        } else {
            String template = getString(R.string.fragment_wish_tag_template);
            tagTextView.setText(String.format(template, currentTag.getName()));
        }
    }

    @OnClick(R.id.tag_wrapper)
    public void selectTag() {
        // Opens TagActivity in wish-tag mode, passing the current tag's id when one is set. Its
        // result arrives in onActivityResult under TAG_REQUEST_CODE.
        Intent intent = new Intent(getContext(), TagActivity.class);
        intent.putExtra(TagActivity.TYPE_EXTRA, Tag.WISH_TYPE);
        if (currentTag != null) {
            intent.putExtra(TagActivity.CURRENT_TAG_EXTRA, currentTag.getId());
        }
        startActivityForResult(intent, TAG_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == TAG_REQUEST_CODE) {
            if (currentTag != null) {
                // The current tag is re-read by id even when the result is not OK, so the header
                // shows its stored state.
                currentTag = Tag.findById(Tag.class, currentTag.getId());
            }
            if (resultCode == Activity.RESULT_OK) {
                Tag tag = null;
                if (data != null) {
                    // A missing extra gives id -1. With no data at all, currentTag becomes null,
                    // which means all wishes are shown.
                    tag = Tag.findById(Tag.class, data.getLongExtra(
                            TagActivity.CURRENT_TAG_EXTRA, -1L));
                }
                currentTag = tag;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onActivityResult and any return from NewWishActivity, so the list
        // reloads with the new tag or the edited wishes.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void drop(int from, int to) {
        // This moves the item in memory only; ranks are written by endReorder. For example, in
        // [A,B,C] a drop from 0 to 2 removes A to leave [B,C], then inserts it at 2 to give
        // [B,C,A].
        Wish w = wishes.remove(from);
        wishes.add(to, w);
        wishAdapter.setWishes(wishes);
    }

    @OnClick(R.id.user_score)
    public void viewBill() {
        // Tapping the score opens the statistics screen.
        Intent intent = new Intent(getActivity(), StatisticActivity.class);
        getActivity().startActivity(intent);
    }
}
