/*
 * Shows one month's bills in a sticky-header list and lets the user step between months and delete
 * entries. The shown month is held in date. previous() and next() shift it and call refresh(),
 * which updates the header label, loads task and wish history for that month on an IO thread,
 * sorts it newest first and hands it to BillAdapter on the main thread. A long press offers delete
 * options through ListAlertFragment. refresh() and onDestroy cancel any load still running, so
 * only the latest request reaches the list.
 */
package im.yon.playtask;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.umeng.analytics.MobclickAgent;

import im.yon.playtask.adapter.BillAdapter;
import im.yon.playtask.model.Bill;
import im.yon.playtask.model.TaskHistory;
import im.yon.playtask.model.WishHistory;
import im.yon.playtask.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BillActivity extends AppCompatActivity {

    @Bind(R.id.date)
    TextView dateView;

    @Bind(R.id.previous)
    ImageButton previousButton;

    @Bind(R.id.next)
    ImageButton nextButton;

    /**
     * The month being shown; it is set to now in onCreate and moved one month at a time, so its
     * day and time of day carry over between steps.
     */
    DateTime date;

    private BillAdapter billAdapter;

    /**
     * Month names indexed by month-of-year minus one, so January (1) reads index 0 and December
     * (12) reads index 11.
     */
    static String[] MonthMap = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billAdapter = new BillAdapter(this, new ArrayList<Bill>());

        setContentView(R.layout.activity_bill);

        // Binding must follow setContentView because it looks the views up in the inflated layout,
        // and refresh() at the end of onCreate writes to these bound fields.
        ButterKnife.bind(this);

        date = DateTime.now();

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list_view);
        listView.setAdapter(billAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                ListAlertFragment alert = new ListAlertFragment();
                final Bill b = (Bill) billAdapter.getItem(position);
                final List<String> actions = new ArrayList<>();
                actions.add(getString(R.string.delete_only));
                // The undo choice is offered only when the bill's bronze value is zero, so such a
                // bill's dialog has two items and any other bill's has one.
                if (b.getBillBronze() == 0) {
                    actions.add(getString(R.string.delete_and_undo));
                }

                alert.setActions(actions.toArray(new String[actions.size()]));
                alert.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bill is deleted from storage and from the adapter, and the list
                        // reloads. The chosen label, found by the dialog's index into the same
                        // actions list, then decides whether cancelBill also runs.
                        b.deleteBill();
                        billAdapter.remove(b);
                        refresh();
                        String action = actions.get(which);
                        if (action.equals(getString(R.string.delete_and_undo))) {
                            b.cancelBill();
                        }
                    }
                });
                alert.show(getSupportFragmentManager(), "delete_bill");
                return true;
            }
        });

        refresh();
    }

    private List<Bill> bills;
    private Subscription refreshSubscription;

    public void refresh() {
        // Cancelling the previous load stops an older month's results from landing after a newer
        // month's when the user switches months quickly.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
        DateTime now = DateTime.now();
        String dateStr;
        // In another year the label shows year and month and next stays enabled. In the current
        // year only the month name shows, and next is disabled once date reaches the current
        // month, so the user cannot step past it.
        if (now.getYear() != date.getYear()) {
            String format = getString(R.string.year_month_format);
            dateStr = String.format(format, date.getYear(), date.getMonthOfYear());
            nextButton.setEnabled(true);
        } else {
            String format = getString(R.string.month_format);
            dateStr = String.format(format, MonthMap[date.getMonthOfYear() - 1]);
            if (now.getMonthOfYear() == date.getMonthOfYear()) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }
        }
        dateView.setText(dateStr);

        // A fresh list is made for each refresh. doOnNext fills it, and the sort in doOnCompleted
        // runs before onCompleted hands the list to the adapter.
        bills = new ArrayList<>();

        final long begin = DateUtil.beginOfMonthNoOffset(date);
        final long end = DateUtil.endOfMonthNoOffset(date);

        // concat emits all task history for the month first and then all wish history, both
        // bounded by the same begin and end times.
        refreshSubscription = Observable.concat(
                TaskHistory.between(begin, end),
                WishHistory.between(begin, end)
        ).doOnNext(new Action1<Bill>() {
            @Override
            public void call(Bill bill) {
                bills.add(bill);
            }
        }).doOnCompleted(new Action0() {
            @Override
            public void call() {
                // Comparing r to l sorts in descending order, so the latest bill comes first; for
                // example, times 5, 9 and 7 become 9, 7, 5.
                Collections.sort(bills, new Comparator<Bill>() {
                    @Override
                    public int compare(Bill lhs, Bill rhs) {
                        Long l = lhs.getBillTime();
                        Long r = rhs.getBillTime();
                        return r.compareTo(l);
                    }
                });
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Bill>() {
            @Override
            public void onCompleted() {
                billAdapter.setBills(bills);
                billAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {}

            @Override
            public void onNext(Bill bill) {}
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops a pending load from updating the adapter after the activity is gone.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("bill");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("bill");
    }

    @OnClick(R.id.previous)
    public void previous() {
        // Joda's minusMonths clamps the day to the target month's length, so March 31 becomes the
        // last day of February.
        date = date.minusMonths(1);
        refresh();
    }

    @OnClick(R.id.next)
    public void next() {
        date = date.plusMonths(1);
        refresh();
    }
}
