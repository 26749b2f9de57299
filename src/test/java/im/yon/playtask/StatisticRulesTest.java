/*
 * Checks that task and wish histories are summed per day with each day running from 02:00 to
 * 02:00, that canceled and deleted task rows add nothing, and that bills are grouped under one
 * header per day. Rows are stored with the `done` and `redeemed` helpers from StatisticJobsTest.
 * The grouping queries return streams, which the test collects into a list by blocking.
 */
package im.yon.playtask;

import im.yon.playtask.controller.bill.BillActivity;
import im.yon.playtask.model.task.Bill;
import im.yon.playtask.model.task.StatisticEntry;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.view.adapter.BillAdapter;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static im.yon.playtask.StatisticJobsTest.done;
import static im.yon.playtask.StatisticJobsTest.redeemed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules the statistics and bills rest on: sums per day (days start at 02:00), bills grouped by day. */
@RunWith(RobolectricTestRunner.class)
public class StatisticRulesTest {
    static final DateTime DAY = new DateTime(2020, 3, 10, 0, 0); // a Tuesday

    @Before
    public void setUp() throws Exception {
        // The counts asserted below assume no history rows are left over from an earlier test.
        AppHost.reset();
    }

    /**
     * Returns epoch millis for DAY moved by plusDays and set to hour:minute in the default zone.
     * For example, at(1, 0, 45) is 00:45 on the 11th, which the 02:00 rule counts as part of the
     * 10th.
     */
    static long at(int plusDays, int hour, int minute) {
        return DAY.plusDays(plusDays).withTime(hour, minute, 0, 0).getMillis();
    }

    @Test
    public void sumsPerDayRunFromTwoToTwoAndSkipCanceledAndDeleted() {
        // 00:30 on the 10th comes before 02:00, so it falls on the 9th and is that day's only
        // income: 3.
        done("早", 3, at(0, 0, 30));
        done("白天", 5, at(0, 3, 30));
        done("晚", 7, at(0, 23, 0));
        done("深夜", 11, at(1, 0, 45));
        // A canceled row stays in the table with its flag saved. The assertions show that its 100
        // is not counted.
        TaskHistory canceled = done("撤销", 100, at(0, 12, 0));
        canceled.setCanceled(true);
        canceled.save();
        // A deleted row must not add its 100 either.
        done("删除", 100, at(0, 13, 0)).delete();
        // Both redemptions fall on the shifted 10th (03:30 that day and 00:45 the next), so they
        // form one entry.
        redeemed("电影", 4, at(0, 3, 30));
        redeemed("咖啡", 6, at(1, 0, 45));

        // This window runs from 02:00 on the 9th to 02:00 on the 11th, so it spans exactly two
        // shifted days.
        long begin = at(-1, 2, 0);
        long end = at(1, 2, 0);
        List<StatisticEntry> income = TaskHistory.groupByTimeBetween(begin, end, "%Y-%m-%d").toList().toBlocking().single();
        assertEquals(2, income.size());
        assertEquals(3, income.get(0).getSum(), 0);
        // 5 + 7 + 11 = 23: the 03:30, 23:00 and next-day 00:45 completions all land on the 10th.
        assertEquals(5 + 7 + 11, income.get(1).getSum(), 0);
        List<StatisticEntry> outcome = WishHistory.groupByTimeBetween(begin, end, "%Y-%m-%d").toList().toBlocking().single();
        assertEquals(1, outcome.size());
        // Redemptions are summed as negatives: -(4 + 6) = -10.
        assertEquals(-10, outcome.get(0).getSum(), 0);

        // From 02:00 on the 10th, only the three completions at 03:30, 23:00 and 00:45 are inside
        // the window; the 00:30 one falls before it.
        List<StatisticEntry> titles = TaskHistory.groupByTitleBetween(at(0, 2, 0), end).toList().toBlocking().single();
        assertEquals(3, titles.size());
        assertEquals("白天", titles.get(0).getTitle());
    }

    @Test
    public void billsShareAHeaderPerDay() {
        BillActivity activity = Robolectric.buildActivity(BillActivity.class).setup().get();
        // Position 0 is on the 11th, and positions 1 and 2 are both on the 10th (20:00 and 08:00).
        // So 1 and 2 must share a header id and 0 must differ.
        List<Bill> bills = Arrays.asList(
                done("甲", 1, at(1, 9, 0)), redeemed("乙", 2, at(0, 20, 0)), done("丙", 3, at(0, 8, 0)));
        BillAdapter adapter = new BillAdapter(activity, bills);

        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertNotEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        String header = AppHost.texts(adapter.getHeaderView(1, null, null));
        assertTrue(header, header.startsWith("10 日 星期二"));
        // The redeemed bill's row shows its amount as -2.
        assertTrue(AppHost.texts(adapter.getView(1, null, null)).contains("-2"));
    }
}
