/*
 * Lists one month's bills, taken from task history and then wish history, newest first in a list
 * with sticky headers. Previous and next buttons move the month, and a long press offers to delete
 * a bill. The field date is the shared state: previous and next shift it by one month and call
 * refresh. refresh relabels the header, sets whether next is enabled, cancels any earlier load,
 * and reloads the month in the background. The adapter only receives the list when a load
 * completes.
 */
package im.yon.playtask.controller.bill;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import im.yon.playtask.R;
import im.yon.playtask.controller.common.ListAlertFragment;
import im.yon.playtask.model.task.Bill;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.view.adapter.BillAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BillActivity extends AppCompatActivity {
    /**
     * Month labels are indexed by month of year minus one, and are used only when the shown month
     * is in the current year.
     */
    static String[] MonthMap = new String[] {
        "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"
    };

    private BillAdapter billAdapter;
    /**
     * This points to the list that the latest refresh is filling, and the long-press delete
     * removes bills from it.
     */
    private List<Bill> bills;

    @Bind(R.id.date) TextView dateView;
    @Bind(R.id.previous) ImageButton previousButton;
    @Bind(R.id.next) ImageButton nextButton;

    DateTime date;
    private Subscription refreshSubscription;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billAdapter = new BillAdapter(this, new ArrayList<Bill>());

        setContentView(R.layout.activity_bill);
        ButterKnife.bind(this);
        date = DateTime.now();

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list_view);
        listView.setAdapter(billAdapter);

        // Both actions delete the bill. The second one also calls cancelBill after the delete.
        // which indexes actions, so the labels must stay in this order.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListAlertFragment fragment = new ListAlertFragment();
            final Bill bill = billAdapter.getItem(position);
            final List<String> actions = new ArrayList<>();
            actions.add(getString(R.string.delete_only));
            actions.add(getString(R.string.delete_and_undo));
            fragment.setActions(actions.toArray(new String[actions.size()]));
            fragment.setOnClickListener((dialog, which) -> {
                bill.deleteBill();
                // refresh right after replaces bills with a new list and reloads the month, so the
                // shown list does not depend on this removal alone.
                bills.remove(bill);
                refresh();
                String action = actions.get(which);
                if (action.equals(getString(R.string.delete_and_undo))) {
                    bill.cancelBill();
                }
            });
            fragment.show(getSupportFragmentManager(), "delete_bill");
            return true;
        });

        refresh();
    }

    public void refresh() {
        // Cancelling the earlier load stops a month the user has already left from finishing later
        // and replacing the adapter's data.
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }

        String dateText;
        DateTime now = DateTime.now();
        // In another year the label shows year and month, and next stays enabled. In the current
        // year it shows only the month name, and next is disabled only on the current month. For
        // example, if now is month 6, then date at month 6 disables next and month 5 enables it.
        if (now.getYear() != date.getYear()) {
            String format = getString(R.string.year_month_format);
            dateText = String.format(format, date.getYear(), date.getMonthOfYear());
            nextButton.setEnabled(true);
        } else {
            String monthStr = MonthMap[date.getMonthOfYear() - 1];
            String format = getString(R.string.month_format);
            dateText = String.format(format, monthStr);

            if (now.getMonthOfYear() == date.getMonthOfYear()) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }
        }
        dateView.setText(dateText);

        // Each refresh fills its own new list, captured by the callbacks, so a cancelled load can
        // only change a list that is no longer shown.
        final List<Bill> monthBills = new ArrayList<>();
        bills = monthBills;
        long begin = DateUtil.beginOfMonthNoOffset(date);
        long end = DateUtil.endOfMonthNoOffset(date);
        // concat emits every task-history bill before any wish-history bill. Sorting happens only
        // once both have completed. The queries run on the io scheduler and the subscriber runs on
        // the main thread.
        refreshSubscription = Observable.concat(
                TaskHistory.between(begin, end),
                WishHistory.between(begin, end))
            .doOnNext((bill) -> monthBills.add(bill))
            .doOnCompleted(() -> Collections.sort(monthBills, (lhs, rhs) -> {
                Long leftTime = lhs.getBillTime();
                Long rightTime = rhs.getBillTime();
                // Comparing right to left sorts newest first: bill times 5 and 9 give the order 9,
                // 5.
                return rightTime.compareTo(leftTime);
            }))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Bill>() {
                @Override
                public void onCompleted() {
                    // By this point bills is the list this load filled and sorted, because a newer
                    // refresh would have unsubscribed this one.
                    billAdapter.setBills(bills);
                    billAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Bill bill) {

                }
            });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @OnClick(R.id.previous)
    public void previous() {
        // Only the month changes; refresh rebuilds the label, the next button state and the list
        // for the new date.
        date = date.minusMonths(1);
        refresh();
    }

    @OnClick(R.id.next)
    public void next() {
        date = date.plusMonths(1);
        refresh();
    }
}
