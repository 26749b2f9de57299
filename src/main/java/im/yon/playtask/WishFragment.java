/*
 * Shows the current user's score and bronze, and a drag-sortable list of wishes, on page 1 of the
 * main activity's pager. refresh loads the user's wishes off the main thread into a new wishes
 * list and sorts them by rank. It then calls update, which paints the user totals, hands the list
 * to the adapter and shows tips when the list is empty; a local "user" broadcast also triggers
 * update. Tapping a wish spends its score after a confirmation, and long-pressing offers edit or
 * delete. The options menu starts a reorder mode in which drop moves rows and endReorder saves
 * each position as the wish's rank.
 */
package im.yon.playtask;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mobeta.android.dslv.DragSortListView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import im.yon.playtask.adapter.WishAdapter;
import im.yon.playtask.model.User;
import im.yon.playtask.model.Wish;
import im.yon.playtask.model.WishHistory;
import im.yon.playtask.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WishFragment extends Fragment implements DragSortListView.DropListener {
    @Bind(R.id.user_score) TextView userScore;
    @Bind(R.id.user_bronze) TextView userBronze;
    @Bind(R.id.tips) TextView tips;
    public final static String WISH_ID_EXTRA = "wish_id_extra";

    /**
     * Created once in onCreate and reused by every view built in onCreateView.
     */
    private WishAdapter wishAdapter;
    /**
     * Replaced by a fresh list on each refresh and filled by the load. It is then sorted by rank,
     * shared with the adapter by update, and reordered in place by drop.
     */
    private List<Wish> wishes;
    private BroadcastReceiver userReceiver = null;
    /**
     * The load started by the latest refresh; it is cancelled before a new one starts and in
     * onDestroy.
     */
    private Subscription refreshSubscription;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wishAdapter = new WishAdapter(getActivity(), new ArrayList<Wish>());

        // Any local broadcast with the action "user" repaints the totals and the list through
        // update; it is registered here and unregistered in onDestroy.
        userReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update();
            }
        };

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(userReceiver, new IntentFilter("user"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userReceiver);
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected of this fragment are
        // not called.
        setHasOptionsMenu(true);

        ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.fragment_wish, container, false);
        ButterKnife.bind(this, layout);

        DragSortListView listView = (DragSortListView) layout.findViewById(R.id.list_view);
        listView.setAdapter(wishAdapter);
        // The list reports a finished drag to this fragment's drop as from/to indices.
        listView.setDropListener(this);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                ListAlertFragment alert = new ListAlertFragment();
                // position indexes the adapter's rows; wishes may be a newer list that a refresh
                // is still filling, so the wish is removed by itself below.
                final Wish w = (Wish) wishAdapter.getItem(position);
                final Activity activity = getActivity();

                final List<String> actions = new ArrayList<>();
                actions.add(activity.getString(R.string.edit));
                actions.add(activity.getString(R.string.delete));
                alert.setActions(actions.toArray(new String[actions.size()]));

                alert.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry, in the order the actions were
                        // added; its label is then compared against the resources to pick the
                        // action.
                        String action = actions.get(which);
                        if (action.equals(activity.getString(R.string.delete))) {
                            // Deletes the stored wish, takes it off the visible rows at once, then
                            // reloads the list from storage.
                            w.delete();
                            wishAdapter.remove(w);
                            refresh();
                        } else if (action.equals(activity.getString(R.string.edit))) {
                            Intent intent = new Intent(activity, NewWishActivity.class);
                            // The wish id travels under WISH_ID_EXTRA; the new-wish path in
                            // onOptionsItemSelected starts the same activity without it.
                            intent.putExtra(WISH_ID_EXTRA, w.getId());
                            startActivity(intent);
                        }
                    }
                });
                alert.show(getFragmentManager(), "delete_wish");

                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // While reordering, a tap ends reorder mode and saves the ranks instead of
                // offering to satisfy the wish.
                if (wishAdapter.isReorder()) {
                    endReorder();
                    return;
                }

                AlertFragment alert = new AlertFragment();
                final Wish w = (Wish) wishAdapter.getItem(position);
                String format = getString(R.string.confirm_satisfy_wish);
                String title = getString(R.string.satisfy_wish);
                // The confirmation text is formatted with the wish's score, which is the amount
                // about to be taken from the user.
                alert.setMessage(String.format(format, w.getScore()));
                alert.setTitle(title);

                alert.show(getFragmentManager(), "satisfy_wish");
                alert.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming records a history entry, then deducts the wish's score from
                        // the current user. The balance may drop below zero, which update shows in
                        // red: for example, a score of 10 minus a wish of 15 gives -5.
                        WishHistory wishHistory = new WishHistory(w);
                        wishHistory.save();

                        User user = UserUtil.getCurrentUser();
                        user.setScore(user.getScore() - w.getScore());
                        user.save();

                        // A wish with loop 0 is kept however often it is satisfied. Otherwise it
                        // is deleted once its satisfied count equals its loop, for example at
                        // count 3 with loop 3.
                        if (w.getSatisfiedTimes() == w.getLoop() && w.getLoop() != 0) {
                            w.delete();
                            wishes.remove(w);
                        }
                        update();
                    }
                });
            }
        });

        // Page 1 of the main activity's pager is this wish page, so selecting it reloads the list.
        ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();
        onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    refresh();
                }
            }
        };
        viewPager.addOnPageChangeListener(onPageChangeListener);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();
        // onCreateView adds a new listener each time the view is built, so removing it here keeps
        // listeners from piling up and each firing its own refresh.
        viewPager.removeOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity activity = (MainActivity) getActivity();
        // Menu items are inflated only while the wish page is current; reorder mode swaps in the
        // menu that holds the done action.
        if (activity.viewPager.getCurrentItem() == 1) {
            if (wishAdapter.isReorder()) {
                inflater.inflate(R.menu.reorder, menu);
            } else {
                inflater.inflate(R.menu.wish, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.action_new_wish) {
            ListAlertFragment alert = new ListAlertFragment();

            final List<String> actions = new ArrayList<>();
            actions.add(getString(R.string.new_wish));
            actions.add(getString(R.string.reorder));
            alert.setActions(actions.toArray(new String[actions.size()]));

            alert.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Activity activity = getActivity();
                    String action = actions.get(which);
                    if (action.equals(activity.getString(R.string.new_wish))) {
                        Intent intent = new Intent(activity, NewWishActivity.class);
                        startActivity(intent);
                    } else if (action.equals(activity.getString(R.string.reorder))) {
                        // Turning reorder on and invalidating the menu makes onCreateOptionsMenu
                        // inflate the reorder menu.
                        wishAdapter.setReorder(true);
                        wishAdapter.notifyDataSetChanged();
                        activity.invalidateOptionsMenu();
                    }
                }
            });
            alert.show(getFragmentManager(), "plus_action");

            handled = true;
        } else if (item.getItemId() == R.id.action_reorder_done) {
            // Saves the ranks and leaves reorder mode, then still passes the item on to the
            // default handling.
            endReorder();
            handled = super.onOptionsItemSelected(item);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void endReorder() {
        // Acts only in reorder mode, so a second call does nothing.
        if (wishAdapter.isReorder()) {
            Wish w;
            // Each wish's list index becomes its rank: after a drag, [C, A, B] gets ranks 0, 1 and
            // 2. Because refresh sorts by rank, the order survives reloads.
            for (int i = 0; i < wishes.size(); i++) {
                w = wishes.get(i);
                w.setRank(i);
                w.save();
            }

            wishAdapter.setReorder(false);
            wishAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    }

    public void refresh() {
        // doOnNext appends to the wishes field, which is reassigned below. A load still running
        // would therefore add its items to the new list, so it is cancelled first.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }

        wishes = new ArrayList<>();
        refreshSubscription = Wish.getAllOfCurrentUser()
                .doOnNext(new Action1<Wish>() {
                    @Override
                    public void call(Wish wish) {
                        wishes.add(wish);
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // Ascending by rank, so rank 0 comes first.
                        Collections.sort(wishes, new Comparator<Wish>() {
                            @Override
                            public int compare(Wish lhs, Wish rhs) {
                                return lhs.getRank() - rhs.getRank();
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Wish>() {
                    @Override
                    public void onCompleted() {
                        // update runs only after the whole list has been collected and sorted.
                        update();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    // Items were already gathered by doOnNext, so nothing is done per item here.
                    @Override
                    public void onNext(Wish wish) {

                    }
                });
    }

    public void update() {
        User currentUser = UserUtil.getCurrentUser();
        // A negative score, such as after satisfying a wish worth more than the balance, is shown
        // in red; zero or above uses the normal text colour.
        if (currentUser.getScore() < 0) {
            userScore.setTextColor(getResources().getColor(R.color.red));
        } else {
            userScore.setTextColor(getResources().getColor(android.R.color.primary_text_light));
        }

        userScore.setText(String.valueOf(currentUser.getScore()));
        userBronze.setText(String.valueOf(currentUser.getBronze()));

        // The adapter gets the same list object that refresh built and that drop reorders.
        wishAdapter.setWishes(wishes);
        wishAdapter.notifyDataSetChanged();

        if (wishes.size() == 0) {
            tips.setVisibility(View.VISIBLE);

            // The tip comes from the online config parameter wishTips, with a built-in text used
            // when that parameter comes back empty.
            String tip = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "wishTips");
            if ("".equals(tip)) {
                tip = "弗洛伊德认为，人的潜意识中储存着很多原始的欲望与冲动";
            }
            tips.setText(tip);
        } else {
            tips.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while another screen, such as
        // NewWishActivity, was in front.
        refresh();
        // Paired with onPageEnd in onPause, these calls track the analytics page named wish.
        MobclickAgent.onPageStart("wish");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("wish");
    }

    @Override
    public void drop(int from, int to) {
        // Moves one wish from index from to index to. For [A, B, C] with from 0 and to 2, removing
        // A gives [B, C] and inserting at 2 gives [B, C, A]. Ranks are written only by endReorder.
        Wish w = wishes.remove(from);
        wishes.add(to, w);
        wishAdapter.setWishes(wishes);
    }
}
