/*
 * Shows task history and wish history records together as one list of bills, newest first, and
 * lets the user delete a bill by long-pressing it. In onCreate the fragment adds a page listener
 * to the host activity's ViewPager so that selecting page 2 reloads the list, and onDestroy
 * removes that listener. refresh loads both histories on an IO thread, sorts them there, and hands
 * the finished list to the adapter on the main thread. onResume and onPause report time spent on
 * this page to Umeng analytics.
 */
package im.yon.playtask;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import im.yon.playtask.adapter.BillAdapter;
import im.yon.playtask.model.Bill;
import im.yon.playtask.model.TaskHistory;
import im.yon.playtask.model.WishHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BillFragment extends Fragment
    {
    /**
     * Rebuilt from empty on every refresh and passed to the adapter only once loading completes.
     */
    private List<Bill> bills;
    private BillAdapter billAdapter;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Kept so that a new refresh or onDestroy can cancel a load that is still running before it
     * reaches the adapter.
     */
    private Subscription refreshSubscription;

    /* life cycle */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);


        // The adapter starts empty and only receives data through refresh.
        billAdapter = new BillAdapter(getActivity(), new ArrayList<Bill>());


        // The host activity must be a MainActivity, or this cast throws.
        ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();
        onPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
            {
            public void onPageSelected(int position)
                {
                //item 2 always refresh
                if (position == 2)
                    refresh();
                }
            };
        viewPager.addOnPageChangeListener(onPageChangeListener);
        }

    public void onDestroy()
        {
        super.onDestroy();

        ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        // Cancelling here stops a pending onCompleted from updating the adapter after the fragment
        // is destroyed.
        if (refreshSubscription != null) refreshSubscription.unsubscribe();
        }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
        {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(
            R.layout.fragment_bill, container, false);

        ListView listView = (ListView) viewGroup.findViewById(R.id.listview);
        listView.setAdapter(billAdapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id)
                {
                ListAlertFragment alert = new ListAlertFragment();

                final Bill b = (Bill) billAdapter.getItem(position);

                final List<String> actions = new ArrayList<>();
                final Activity activity = getActivity();
                actions.add(activity.getString(R.string.delete_only));
                // The second option is offered only when the bill's bronze value is zero, so the
                // choice index 1 exists only in that case.
                if (b.getBillBronze() == 0)
                    actions.add(activity.getString(R.string.delete_and_undo));

                alert.setActions(actions.toArray(new String[actions.size()]));
                alert.setOnClickListener(new DialogInterface.OnClickListener()
                    {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                        {
                        // Every choice deletes the bill, drops it from the adapter and reloads.
                        // cancelBill then runs after deleteBill only when the chosen label matches
                        // the undo option.
                        b.deleteBill();
                        billAdapter.remove(b);
                        refresh();
                        String action = actions.get(which);
                        if (action.equals(activity.getString(R.string.delete_and_undo)))
                            b.cancelBill();
                        }
                    });
                alert.show(getFragmentManager(), "delete_bill");
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
                }
            });

        return viewGroup;
        }


    public void refresh()
        {
        if (refreshSubscription != null) refreshSubscription.unsubscribe();
        bills = new ArrayList<>();
        // concat emits all task records and then all wish records, and each one is collected into
        // bills. The order within the list is set by the sort that follows.
        refreshSubscription = Observable.concat(TaskHistory.getAllOfCurrentUser(), WishHistory.getAllOfCurrentUser())
            .doOnNext(new Action1<Bill>()
            {
            @Override
            public void call(Bill bill)
                {
                bills.add(bill);
                }
            })
            .doOnCompleted(new Action0()
            {
            @Override
            public void call()
                {
                // The sort runs in doOnCompleted on the IO thread, before results move to the main
                // thread. Because it compares r to l, a bill at time 200 comes before one at time
                // 100.
                Collections.sort(bills, new Comparator<Bill>()
                {
                @Override
                public int compare(Bill lhs, Bill rhs)
                    {
                    Long l = lhs.getBillTime();
                    Long r = rhs.getBillTime();
                    return r.compareTo(l);
                    }
                });
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Bill>()
            {
            @Override
            public void onCompleted()
                {
                // The whole list appears at once when loading finishes. onNext does nothing
                // because items are already collected upstream.
                billAdapter.setBills(bills);
                billAdapter.notifyDataSetChanged();
                }

            @Override
            public void onError(Throwable e)
                {
                    //Todo handle error
                }

            @Override
            public void onNext(Bill bill)
                {
                //noop
                }
            });
        }

    /* Umeng analytics */

    @Override
    public void onResume()
        {
        super.onResume();
        // Paired with onPageEnd in onPause, so time on the "bill" page is measured while the
        // fragment is resumed.
        MobclickAgent.onPageStart("bill");
        }

    @Override
    public void onPause()
        {
        super.onPause();
        MobclickAgent.onPageEnd("bill");
        }
    }
