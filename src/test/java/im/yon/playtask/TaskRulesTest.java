/*
 * Checks the time and scoring rules behind tasks with the clock fixed. A day runs from 02:00 to
 * 02:00 and a week from Monday 02:00. A task's completions count only within its current period.
 * Each completion adds the task's score, and undoing one subtracts it. The pinned count leaves out
 * tasks that are done for their period. Every test starts at Wednesday 10:00, moves the clock with
 * `at`, and the clock is set back to the system clock afterwards.
 */
package im.yon.playtask;

import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.util.DateUtil;
import im.yon.playtask.util.UserUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the task jobs rest on: day and week bounds (a day starts at 02:00), periods, loops, scores. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
    // Wednesday 4 March 2026
    static final DateTime WEDNESDAY = new DateTime(2026, 3, 4, 10, 0);

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Fixes the Joda clock, so DateTime.now() and anything else that reads the current time
        // returns WEDNESDAY.
        at(WEDNESDAY);
    }

    @After
    public void tearDown() {
        // Without this reset, the fixed time would carry over into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    static void at(DateTime time) {
        DateTimeUtils.setCurrentMillisFixed(time.getMillis());
    }

    /**
     * Returns millis for the given March 2026 day at hour:00 in the default zone.
     */
    static long ms(int day, int hour) {
        return new DateTime(2026, 3, day, hour, 0).getMillis();
    }

    @Test
    public void dayAndWeekStartAtTwoInTheMorning() {
        assertEquals(ms(4, 2), DateUtil.beginOfDay(new DateTime(ms(4, 10))));
        // 01:00 on the 4th still belongs to the day that began at 02:00 on the 3rd.
        assertEquals(ms(3, 2), DateUtil.beginOfDay(new DateTime(ms(4, 1))));
        assertEquals(ms(5, 2), DateUtil.endOfDay(new DateTime(ms(4, 10))));
        assertEquals(ms(4, 2), DateUtil.endOfDay(new DateTime(ms(4, 1))));

        // March 2 2026 is the Monday of this week, so the week starts at 02:00 that day.
        assertEquals(ms(2, 2), DateUtil.beginOfWeek(new DateTime(ms(4, 10))));
        assertEquals(ms(2, 2), DateUtil.beginOfWeek(new DateTime(ms(8, 23))));
        assertEquals(ms(2, 2), DateUtil.beginOfWeek(new DateTime(ms(9, 1)))); // Monday night: still last week
        assertEquals(ms(9, 2), DateUtil.beginOfWeek(new DateTime(ms(9, 2))));
        assertEquals(ms(9, 2), DateUtil.endOfWeek(new DateTime(ms(4, 10))));
        assertEquals(ms(9, 2), DateUtil.endOfWeek(new DateTime(ms(8, 1)))); // Sunday night
        assertEquals(ms(9, 2), DateUtil.endOfWeek(new DateTime(ms(9, 1)))); // Monday night
    }

    @Test
    public void dailyLoopCountsTodayOnlyAndScoresEachCompletion() {
        Task task = new Task("跑步", 3, Task.TaskType.Daily, 2);
        task.save();
        at(new DateTime(ms(3, 12)));
        task.setDone(true); // yesterday
        at(WEDNESDAY);
        // The completion made yesterday does not count toward today.
        assertEquals(0, task.getCompletedTimes());

        task.setDone(true);
        // With loop 2, the task is not done after the first completion today.
        assertFalse(task.isDone());
        task.setDone(true);
        assertEquals(2, task.getCompletedTimes());
        assertTrue(task.isDone());
        // Three completions at 3 points each (yesterday's and two today's) give 9.
        assertEquals(9, UserUtil.getCurrentUser().getScore());

        task.setDone(false);
        // Undoing one completion drops the count to 1 and takes back 3 points: 9 - 3 = 6.
        assertEquals(1, task.getCompletedTimes());
        assertFalse(task.isDone());
        assertEquals(6, UserUtil.getCurrentUser().getScore());
        task.setDone(true); // the cancelled row comes back, none is added
        // The history holds three rows: yesterday's and the two from today.
        assertEquals(3, TaskHistory.count(TaskHistory.class, null, null));

        at(new DateTime(ms(5, 1))); // 01:00 next morning still belongs to today
        assertTrue(task.isDone());
        at(new DateTime(ms(5, 2)));
        assertEquals(0, task.getCompletedTimes());
    }

    @Test
    public void weeklyAndNormalPeriodsAndUndoWithoutCompletion() {
        Task weekly = new Task("周报", 5, Task.TaskType.Weekly, 1);
        weekly.save();
        Task normal = new Task("搬家", 4, Task.TaskType.Normal, 0);
        normal.save();
        // 03:00 on Monday the 2nd falls inside the week that started at 02:00 that day.
        at(new DateTime(ms(2, 3)));
        weekly.setDone(true);
        normal.setDone(true);

        at(new DateTime(ms(9, 1)));
        // 01:00 on Monday the 9th still belongs to the week that began on the 2nd.
        assertTrue(weekly.isDone());
        at(new DateTime(ms(9, 3)));
        assertFalse(weekly.isDone());
        assertEquals(1, normal.getCompletedTimes());
        // Loop 0 means no number of completions makes the task done.
        assertFalse(normal.isDone()); // loop 0: without end

        weekly.setDone(false); // nothing done this week: no score taken
        // The score 9 is 5 + 4 from the two completions, left unchanged by the undo.
        assertEquals(9, UserUtil.getCurrentUser().getScore());
    }

    @Test
    public void pinnedCountLeavesOutDoneTasksOfTheirPeriod() {
        Task daily = new Task("跑步", 1, Task.TaskType.Daily, 1);
        Task weekly = new Task("周报", 1, Task.TaskType.Weekly, 1);
        Task normal = new Task("搬家", 1, Task.TaskType.Normal, 1);
        Task unpinned = new Task("读书", 1, Task.TaskType.Daily, 1);
        for (Task task : new Task[]{daily, weekly, normal}) {
            task.setPinned(true);
            task.save();
        }
        unpinned.save();
        // The unpinned task is not counted.
        assertEquals(3, Task.getPinnedTasksNum(DateTime.now()));
        daily.setDone(true);
        weekly.setDone(true);
        normal.setDone(true);
        assertEquals(0, Task.getPinnedTasksNum(DateTime.now()));
        // A day later, the daily task's period has rolled over, so it counts again: 1. A week
        // later, the weekly task counts too: 2. The normal task stays done.
        assertEquals(1, Task.getPinnedTasksNum(DateTime.now().plusDays(1)));
        assertEquals(2, Task.getPinnedTasksNum(DateTime.now().plusWeeks(1)));
    }
}
