/*
 * Seeds local task and wish history, then opens StatisticActivity from the score view on the wish
 * tab. It checks the period pages, the pie detail screen and the monthly bills with their undo and
 * delete actions. setUp gives the current user 100 points, so score changes are checked against a
 * known start. done and redeemed each save a model and one history record at a chosen time.
 * openStatistics stores its controller in statisticsScreen, so a test that calls AppHost.leave
 * must open statistics first.
 */
package im.yon.playtask;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.lzy.widget.AlphaIndicator;

import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.bill.BillActivity;
import im.yon.playtask.controller.bill.StatisticActivity;
import im.yon.playtask.controller.bill.StatisticDetailActivity;
import im.yon.playtask.controller.wish.WishFragment;
import im.yon.playtask.model.User;
import im.yon.playtask.model.task.Statistic;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.util.UserUtil;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static im.yon.playtask.AppHost.opened;
import static im.yon.playtask.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-16: statistics from the score header, the detail pie, the monthly bills. */
@RunWith(RobolectricTestRunner.class)
public class StatisticJobsTest {
    MainActivity main;
    /**
     * Set only by openStatistics and stays null until it runs.
     */
    ActivityController<StatisticActivity> statisticsScreen;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        main = AppHost.launch().get();
        User user = UserUtil.getCurrentUser();
        user.setScore(100);
        user.save();
    }

    /**
     * Saves a Normal task, then one completion of it dated at time.
     */
    static TaskHistory done(String title, int score, long time) {
        Task task = new Task(title, score, Task.TaskType.Normal, 0);
        task.save();
        TaskHistory history = new TaskHistory(task);
        history.setCompletionTime(time);
        history.save();
        return history;
    }

    /**
     * Saves a wish, then one redemption of it dated at time.
     */
    static WishHistory redeemed(String title, int score, long time) {
        Wish wish = new Wish(title, score);
        wish.save();
        WishHistory history = new WishHistory(wish);
        history.setSatisfiedTime(time);
        history.save();
        return history;
    }

    /**
     * Child 1 of the bottom indicator selects the wish tab; clicking the user_score view of its
     * WishFragment opens statistics.
     */
    StatisticActivity openStatistics() {
        ((AlphaIndicator) main.findViewById(R.id.alphaIndicator)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // The manager can hold several fragments, so only the WishFragment's view is clicked.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WishFragment) {
                f.getView().findViewById(R.id.user_score).performClick();
            }
        }
        statisticsScreen = opened(main, StatisticActivity.class);
        return statisticsScreen.get();
    }

    /**
     * Selects a pager page, idles so its fragment is created, and waits for its list to hold the
     * three charts.
     */
    static ListView page(StatisticActivity activity, int position) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper();
        View view = ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
        ListView list = (ListView) view.findViewById(R.id.list_view);
        waitFor("three charts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    static float lastValue(ListView list, int row) {
        // The last entry of the row's first data set is the current period's value.
        LineDataSet set = ((Statistic) list.getAdapter().getItem(row)).getLineData().getDataSetByIndex(0);
        return set.getYVals().get(set.getEntryCount() - 1).getVal();
    }

    @Test
    public void periodTabsChartIncomeOutcomeAndBalance() throws Exception {
        long now = System.currentTimeMillis();
        done("跑步", 10, now);
        done("读书", 5, now);
        redeemed("电影", 4, now);
        StatisticActivity statistics = openStatistics();

        ListView day = page(statistics, 0);
        // Row 0 is income, 10 + 5 = 15; row 1 is outcome, 4; row 2 is the difference, 15 - 4 = 11.
        assertEquals(15, (int) ((Statistic) day.getAdapter().getItem(0)).getSum());
        assertEquals(4, (int) ((Statistic) day.getAdapter().getItem(1)).getSum());
        assertEquals(11, (int) ((Statistic) day.getAdapter().getItem(2)).getSum());
        // On pages 1 to 3 today's records fall in the latest period, so each chart's last point
        // repeats 15, 4 and 11.
        for (int position = 1; position < 4; position++) {
            ListView list = page(statistics, position);
            assertEquals(15f, lastValue(list, 0), 0);
            assertEquals(4f, lastValue(list, 1), 0);
            assertEquals(11f, lastValue(list, 2), 0);
        }

        // left while a page loads: its result must not reach the destroyed page
        ((ViewPager) statistics.findViewById(R.id.pager)).setCurrentItem(0);
        AppHost.leave(statisticsScreen);
    }

    @Test
    public void dayRowRecycledForAChartWithoutSumShowsNoSum() throws Exception {
        done("跑步", 10, System.currentTimeMillis());
        ListView day = page(openStatistics(), 0);
        // A freshly built row 0 shows the income sum of 10 followed by its unit.
        View incomeRow = day.getAdapter().getView(0, null, day);
        assertEquals("10 分", ((TextView) incomeRow.findViewById(R.id.sum)).getText().toString());
        // Passing the income row back as convertView checks that a reused row clears its old sum
        // when the chart has none.
        View outcomeRow = day.getAdapter().getView(1, incomeRow, day); // no spending today
        assertEquals("", ((TextView) outcomeRow.findViewById(R.id.sum)).getText().toString());
    }

    @Test
    public void tapChartOpensDetailPieAndSwipeMovesSlice() throws Exception {
        long now = System.currentTimeMillis();
        done("跑步", 10, now);
        done("读书", 5, now);
        StatisticActivity statistics = openStatistics();
        ListView week = page(statistics, 1);
        // Position 0 on the week page is the income chart.
        week.performItemClick(null, 0, 0);

        StatisticDetailActivity detail = opened(statistics, StatisticDetailActivity.class).get();
        PieChart pie = (PieChart) detail.findViewById(R.id.pie_chart);
        TextView bubble = (TextView) detail.findViewById(R.id.bubble_view);
        waitFor("pie", () -> pie.getData() != null && bubble.getText().length() > 0);
        // One slice for each of the two completed tasks.
        assertEquals(2, pie.getData().getDataSet().getEntryCount());
        // The title of the slice at 90° is what the bubble must start with.
        int before = pie.getIndexForAngle(90);
        String title = pie.getData().getXVals().get(before);
        waitFor("bubble", () -> bubble.getText().toString().startsWith(title));

        long t = 1000;
        // A leftward drag across the bubble, from x 400 to 100, must bring a different slice to
        // 90°.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 50, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 50, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 50, 0));

        int after = pie.getIndexForAngle(90);
        assertNotEquals(before, after);
        String other = pie.getData().getXVals().get(after);
        waitFor("bubble of the other slice", () -> bubble.getText().toString().startsWith(other));
    }

    @Test
    public void monthlyBillsPagedAndDeletedOrUndone() throws Exception {
        long now = System.currentTimeMillis();
        // Dating the task at now - 2 and the wish at now - 1 puts the wish at row 0 in the
        // newest-first bill list.
        done("跑步", 10, now - 2);
        Wish onceOnly = redeemed("电影", 4, now - 1).getWish();
        // The wish is marked as looping once and deleted, so undoing its redemption must restore
        // it.
        onceOnly.setLoop(1);
        onceOnly.delete();
        // A single completion a month back gives the previous month exactly one bill.
        done("旧账", 7, new DateTime().minusMonths(1).getMillis());
        StatisticActivity statistics = openStatistics();
        shadowOf(statistics).clickMenuItem(R.id.action_bill);
        BillActivity bills = opened(statistics, BillActivity.class).get();
        StickyListHeadersListView list = (StickyListHeadersListView) bills.findViewById(R.id.list_view);
        waitFor("this month", () -> list.getAdapter().getCount() == 2);

        bills.findViewById(R.id.previous).performClick();
        waitFor("last month", () -> list.getAdapter().getCount() == 1);
        // Next is enabled on a past month and, as checked below, disabled on the current one.
        assertTrue(bills.findViewById(R.id.next).isEnabled());
        ShadowLooper.idleMainLooper();
        bills.findViewById(R.id.next).performClick();
        waitFor("this month again", () -> list.getAdapter().getCount() == 2);
        assertFalse(bills.findViewById(R.id.next).isEnabled());

        // newest first: the wish, then the task
        ListView rows = list.getWrappedList();
        // Long-pressing row 0 (the wish) opens the actions dialog.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Item 1 undoes the redemption, which refunds its 4 points (100 to 104) and brings the
        // deleted wish back.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("undone", () -> list.getAdapter().getCount() == 1);
        assertEquals(104, UserUtil.getCurrentUser().getScore());
        assertFalse(Wish.findById(Wish.class, onceOnly.getId()).isDeleted());

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 deletes the remaining task bill, and the score stays at 104.
        shadowOf(dialog).clickOnItem(0);
        waitFor("deleted", () -> list.getAdapter().getCount() == 0);
        assertEquals(104, UserUtil.getCurrentUser().getScore());
    }

    @Test
    public void billActionsDialogClosesWhenTheScreenIsRecreated() throws Exception {
        done("跑步", 10, System.currentTimeMillis());
        StatisticActivity statistics = openStatistics();
        shadowOf(statistics).clickMenuItem(R.id.action_bill);
        ActivityController<BillActivity> controller = opened(statistics, BillActivity.class);
        StickyListHeadersListView list = (StickyListHeadersListView) controller.get().findViewById(R.id.list_view);
        waitFor("this month", () -> list.getAdapter().getCount() == 1);
        ListView rows = list.getWrappedList();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        controller.recreate(); // rotated: the dialog's actions and listener are gone
        ShadowLooper.idleMainLooper();
        // After recreation, no "delete_bill" fragment is left to show a dialog without its
        // actions.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("delete_bill"));
    }
}
