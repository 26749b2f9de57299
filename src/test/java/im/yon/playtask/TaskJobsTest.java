/*
 * Robolectric tests that drive the task tab of MainActivity from start to finish. Each test seeds
 * the database, launches the activity, and acts through row views, menus and the most recent
 * AlertDialog. It then checks the lists, the stored models, the user's score, the started
 * services, notifications and alarms. `launch` fills the shared `controller` and `main` fields, so
 * it must run before `taskFragment`, `page`, `plusMenu` or `backToMain`. List reloads happen off
 * the main thread, so `page` and `shows` poll through AppHost.waitFor rather than reading the list
 * once.
 */
package im.yon.playtask;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import im.yon.playtask.controller.AlarmReceiver;
import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.PinService;
import im.yon.playtask.controller.task.NewTaskActivity;
import im.yon.playtask.controller.task.TagActivity;
import im.yon.playtask.controller.task.TagEditorActivity;
import im.yon.playtask.controller.task.TagSelectActivity;
import im.yon.playtask.controller.task.TaskAlarmActivity;
import im.yon.playtask.controller.task.TaskChildFragment;
import im.yon.playtask.controller.task.TaskFragment;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.TaskAlarm;
import im.yon.playtask.model.task.TaskHistory;
import im.yon.playtask.model.task.TaskTag;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.controller.wish.WishFragment;
import com.lzy.widget.AlphaIndicator;
import im.yon.playtask.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static im.yon.playtask.AppHost.opened;
import static im.yon.playtask.AppHost.returnResult;
import static im.yon.playtask.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-10: the task tab, its rows and menus, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    /**
     * Both fields stay null until launch() runs, and each test sets them again.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    void launch() {
        controller = AppHost.launch();
        main = controller.get();
        // Runs the work queued on the main looper during startup so that the fragments exist
        // before the test looks them up.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Saves right away so that the rows are already stored when the activity loads its lists.
     */
    static Task task(String title, int score, Task.TaskType type, int loop) {
        Task task = new Task(title, score, type, loop);
        task.save();
        return task;
    }

    TaskFragment taskFragment() {
        // Searches only the activity's top-level fragments and throws an AssertionError when no
        // TaskFragment is among them.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TaskFragment) {
                return (TaskFragment) fragment;
            }
        }
        throw new AssertionError("no task page");
    }

    /** Shows the task page of the given type and waits for its list. */
    TaskChildFragment page(Task.TaskType type) throws Exception {
        ((ViewPager) taskFragment().getView().findViewById(R.id.pager)).setCurrentItem(type.getValue(), false);
        // A one-element array lets the lambda pass the fragment out, since a lambda can only
        // capture effectively final locals.
        TaskChildFragment[] found = new TaskChildFragment[1];
        AppHost.waitFor("page " + type, () -> {
            for (Fragment fragment : taskFragment().getChildFragmentManager().getFragments()) {
                // A page counts as ready only if its type matches, it is resumed, and
                // getTasksUndone() is non-null. A page that is resumed but not yet loaded keeps
                // the poll going.
                if (fragment instanceof TaskChildFragment && ((TaskChildFragment) fragment).getTaskType() == type
                        && fragment.isResumed() && ((TaskChildFragment) fragment).getTasksUndone() != null) {
                    found[0] = (TaskChildFragment) fragment;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static ListView list(TaskChildFragment page) {
        return (ListView) page.getView().findViewById(R.id.list_view);
    }

    /** Waits until the page lists these titles, in this order (its reload runs on an io thread). */
    static void shows(TaskChildFragment page, String expected) throws Exception {
        try {
            // If the wait times out, assertEquals runs again so the failure shows the expected and
            // actual title lists side by side.
            AppHost.waitFor(expected, () -> expected.equals(titles(page).toString()));
        } catch (AssertionError e) {
            assertEquals(expected, titles(page).toString());
        }
    }

    static List<String> titles(TaskChildFragment page) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items rather than the row views, so the result matches the loaded
        // data even for rows that were never laid out.
        for (int i = 0; i < page.getTaskAdapter().getCount(); i++) {
            titles.add(page.getTaskAdapter().getItem(i).getTitle());
        }
        return titles;
    }

    static View row(TaskChildFragment page, int position) {
        ListView list = list(page);
        // Builds a new row view with a null convertView. Clicks on its children run the adapter's
        // listeners for that position.
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(TaskChildFragment page, int position) {
        ListView list = list(page);
        // The position is passed both as the position and as the row id.
        list.performItemClick(row(page, position), position, position);
    }

    static void longPressRow(TaskChildFragment page, int position) {
        ListView list = list(page);
        // Calls the long-click listener directly. The looper is then idled so that any dialog the
        // listener shows is ready for choose().
        list.getOnItemLongClickListener().onItemLongClick(list, row(page, position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the list dialog shown last. */
    static void choose(String item) {
        // Idles first so that a dialog posted by the previous action has been shown.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their String.valueOf text, and the first match is clicked. An
            // AssertionError is thrown when no item matches.
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Types into the input dialog shown last and confirms it. */
    static void answer(String text) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text confirms the dialog with its input left unchanged.
        if (text != null) {
            EditText input = AppHost.find(dialog.getWindow().getDecorView(), EditText.class, null);
            input.setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void menu(FragmentActivity activity, int id) {
        ShadowLooper.idleMainLooper();
        // The looper is idled before and after the click, so both pending UI work and the menu
        // item's own work have run.
        shadowOf(activity).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** The task page's menu: new task, reorder. */
    void plusMenu(String action) {
        // The new-task menu item opens a list dialog, and the action is then picked by its label.
        menu(main, R.id.action_new_task);
        choose(action);
    }

    NewTaskActivity fill(NewTaskActivity form, String title, String score, int type, String loop) {
        ((EditText) form.findViewById(R.id.task_title)).setText(title);
        ((EditText) form.findViewById(R.id.task_score)).setText(score);
        ((Spinner) form.findViewById(R.id.task_type)).setSelection(type);
        ((EditText) form.findViewById(R.id.task_loop)).setText(loop);
        return form;
    }

    /** Back on the launcher from a screen it opened: the result, then the resume that reloads the lists. */
    void backToMain(android.app.Activity finished) {
        // The result is delivered while the launcher is paused and before its resume, in the order
        // the system uses when a child activity finishes.
        controller.pause();
        returnResult(main, finished);
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The current user's running score. Completing a task adds its score and undoing subtracts it.
     */
    int score() {
        return UserUtil.getCurrentUser().getScore();
    }

    @Test
    public void job2ListsByPeriodWithDoneSwitchAndScore() throws Exception {
        task("跑步", 3, Task.TaskType.Daily, 1);
        Task done = task("读书", 5, Task.TaskType.Daily, 1);
        done.setDone(true);
        task("周报", 7, Task.TaskType.Weekly, 1);
        task("搬家", 9, Task.TaskType.Normal, 1);
        launch();

        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[跑步]");
        assertTrue(texts(daily.getView()).contains("|5|"));
        // The switch moves the page from the undone list to the done list.
        daily.getView().findViewById(R.id.task_switch).performClick();
        shows(daily, "[读书]");
        shows(page(Task.TaskType.Weekly), "[周报]");
        TaskChildFragment normal = page(Task.TaskType.Normal);
        shows(normal, "[搬家]");

        // left while a reload runs: its result must not reach the destroyed page
        normal.getView().findViewById(R.id.task_switch).performClick();
        AppHost.leave(controller);
    }

    @Test
    public void job3CreateTaskShowsOnItsPeriodTab() throws Exception {
        launch();
        page(Task.TaskType.Daily);
        plusMenu(main.getString(R.string.new_task));
        NewTaskActivity form = opened(main, NewTaskActivity.class).get();
        ShadowLooper.idleMainLooper();
        // 99999999999 is larger than the int maximum of 2147483647. The form answers with the
        // wrong-loop toast and stays open.
        fill(form, "周跑", "4", Task.TaskType.Weekly.getValue(), "99999999999").findViewById(R.id.done).performClick();
        assertEquals(form.getString(R.string.alert_wrong_loop), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        ShadowLooper.idleMainLooper();
        // The same form with loop 3 is accepted and finishes.
        fill(form, "周跑", "4", Task.TaskType.Weekly.getValue(), "3").findViewById(R.id.done).performClick();
        assertTrue(form.isFinishing());
        backToMain(form);

        TaskChildFragment weekly = page(Task.TaskType.Weekly);
        shows(weekly, "[周跑]");
        // The row shows the completions so far over the loop: 0 of 3.
        assertTrue(texts(row(weekly, 0)).contains("0/3"));
        // A weekly task must not appear on the daily page.
        shows(page(Task.TaskType.Daily), "[]");
    }

    @Test
    public void job4EditTaskFromItsRow() throws Exception {
        Task old = task("跑步", 3, Task.TaskType.Daily, 1);
        old.setPinned(true);
        old.save();
        launch();
        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[跑步]");
        tapRow(daily, 0);
        NewTaskActivity form = opened(main, NewTaskActivity.class).get();
        // Waits until the form has loaded the existing task, so the edits below are not
        // overwritten.
        AppHost.waitFor("form", () -> "跑步".equals(((EditText) form.findViewById(R.id.task_title)).getText().toString()));
        ((EditText) form.findViewById(R.id.task_title)).setText("慢跑");
        ((EditText) form.findViewById(R.id.task_score)).setText("6");
        form.findViewById(R.id.done).performClick();
        backToMain(form);

        daily = page(Task.TaskType.Daily);
        shows(daily, "[慢跑]");
        // Only one live row may remain, which shows the edit updated the task instead of inserting
        // a second one.
        List<Task> live = Task.find(Task.class, "deleted = 0");
        assertEquals(1, live.size());
        assertEquals(6, live.get(0).getScore());
        assertTrue(live.get(0).isPinned());
    }

    @Test
    public void job5DeleteTaskWithItsTagLinks() throws Exception {
        Task task = task("跑步", 3, Task.TaskType.Daily, 1);
        task("读书", 3, Task.TaskType.Daily, 1);
        Tag tag = new Tag();
        tag.setName("健康");
        tag.save();
        // Links the task to a tag so the test can check the link goes when the task is deleted.
        task.tag(tag);
        launch();

        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[跑步, 读书]");
        longPressRow(daily, 0);
        choose(main.getString(R.string.delete));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the removal's animation
        shows(daily, "[读书]");
        // The row is still stored, with its deleted flag set.
        assertTrue(Task.findById(Task.class, task.getId()).isDeleted());
        // The tag links are removed after the task, so the count is polled.
        AppHost.waitFor("tag links deleted", () -> TaskTag.count(TaskTag.class, "deleted = 0", null) == 0);
        // A pause and resume reloads the page, which checks that the removal was stored and not
        // just shown.
        controller.pause().resume();
        shows(daily, "[读书]");
    }

    @Test
    public void job6CompleteAndUndoTask() throws Exception {
        task("跑步", 3, Task.TaskType.Daily, 1);
        launch();
        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[跑步]");

        // Ticking the box on a freshly built row completes the task: the score becomes 3 and one
        // history row is added that is not canceled.
        row(daily, 0).findViewById(R.id.checkbox).performClick();
        assertEquals(3, score());
        assertEquals(1, TaskHistory.count(TaskHistory.class, "canceled = 0", null));
        // A freshly built row for the same task shows it as checked.
        assertTrue(((android.widget.CheckBox) row(daily, 0).findViewById(R.id.checkbox)).isChecked());
        ShadowLooper.idleMainLooper();
        assertTrue(texts(daily.getView()).contains("|3|"));

        // The done list shows the task. Unticking it there brings the score back to 0 and leaves
        // no history row that is not canceled.
        daily.getView().findViewById(R.id.task_switch).performClick();
        shows(daily, "[跑步]");
        row(daily, 0).findViewById(R.id.checkbox).performClick();
        assertEquals(0, score());
        assertEquals(0, TaskHistory.count(TaskHistory.class, "canceled = 0", null));
        daily.getView().findViewById(R.id.task_switch).performClick();
        shows(daily, "[跑步]");
    }

    @Test
    public void job7PinnedTasksCountInOngoingNotification() throws Exception {
        task("跑步", 3, Task.TaskType.Daily, 1);
        task("读书", 3, Task.TaskType.Daily, 1);
        task("周报", 3, Task.TaskType.Weekly, 1).setDone(true);
        launch();
        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[跑步, 读书]");
        // Two undone daily tasks and the done weekly task are pinned. Pinned tasks that are done
        // for their period are not counted, so the notification's count is 2.
        row(daily, 0).findViewById(R.id.pin).performClick();
        row(daily, 1).findViewById(R.id.pin).performClick();
        TaskChildFragment weekly = page(Task.TaskType.Weekly);
        weekly.getView().findViewById(R.id.task_switch).performClick();
        shows(weekly, "[周报]");
        row(weekly, 0).findViewById(R.id.pin).performClick();

        // Clears the recorded service starts so that nextService() returns the start made by the
        // pause.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        controller.pause();
        // The started intent is replayed into a real service instance, using start id 1.
        PinService service = Robolectric.buildService(PinService.class, nextService()).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(String.format(main.getString(R.string.pin_notification_text_format), 2),
                shadowOf(notification).getContentText().toString());

        controller.resume();
        // After the resume, the next start is delivered to the same service, which then leaves the
        // foreground.
        service.onStartCommand(nextService(), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    static Intent nextService() {
        // Takes the next recorded service start and fails unless it targets PinService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PinService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void job8ReorderSavesRanksThatSurviveRestart() throws Exception {
        task("一", 1, Task.TaskType.Daily, 1);
        task("二", 1, Task.TaskType.Daily, 1);
        task("三", 1, Task.TaskType.Daily, 1);
        launch();
        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[一, 二, 三]");
        plusMenu(main.getString(R.string.reorder));
        // The reorder mode shows the drag handle on each row.
        assertTrue(daily.getTaskAdapter().isReorder());
        assertEquals(View.VISIBLE, row(daily, 0).findViewById(R.id.drag_reorder).getVisibility());

        daily.drop(0, 2); // what the list's drag hands its drop listener
        // Dropping position 0 at 2 moves the first task to the end: [一, 二, 三] becomes [二, 三, 一].
        shows(daily, "[二, 三, 一]");
        // A tap while reordering ends reorder mode and does not open the edit form.
        tapRow(daily, 0);
        assertFalse(daily.getTaskAdapter().isReorder());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The activity is destroyed and launched again, so the order checked afterwards can only
        // come from what was stored.
        controller.pause().stop().destroy();
        AppHost.reset();
        launch();
        shows(page(Task.TaskType.Daily), "[二, 三, 一]");
    }

    @Test
    public void job9AlarmSetFiresSnoozesAndMarksDone() throws Exception {
        Task task = task("跑步", 3, Task.TaskType.Daily, 1);
        launch();
        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[跑步]");
        longPressRow(daily, 0);
        choose(main.getString(R.string.new_alarm));
        TaskAlarmActivity alarmScreen = opened(main, TaskAlarmActivity.class).get();
        // Saving with the screen's defaults stores an alarm for the task and schedules a
        // broadcast.
        menu(alarmScreen, R.id.action_save_alarm);
        TaskAlarm alarm = TaskAlarm.getAlarmOfTask(task.getId());
        assertNotNull(alarm);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Other alarms may also be scheduled, so the one aimed at AlarmReceiver is picked out.
        ShadowAlarmManager.ScheduledAlarm scheduled = receiverAlarm(alarms);
        Intent fire = shadowOf(scheduled.operation).getSavedIntent();
        assertTrue(scheduled.triggerAtTime > System.currentTimeMillis());

        // fired while the app is shown: the dialog; snooze 24 min
        new AlarmReceiver().onReceive(main, fire);
        ShadowLooper.idleMainLooper();
        // The negative button opens the list of snooze delays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        choose(main.getString(R.string.alarm_delay_twenty_four_minutes));
        long delay = TaskAlarm.findById(TaskAlarm.class, alarm.getId()).getDelay();
        // The stored delay must lie within one minute of now plus 24 × 60000 = 1,440,000 ms.
        assertTrue(Math.abs(delay - System.currentTimeMillis() - 24 * 60000) < 60000);
        // The alarm is scheduled again to fire at the stored delay.
        assertEquals(delay, receiverAlarm(alarms).triggerAtTime);

        // fired again: done marks the task done
        new AlarmReceiver().onReceive(main, fire);
        // Confirming the dialog without typing marks the task done and adds its 3 points.
        answer(null);
        assertTrue(Task.findById(Task.class, task.getId()).isDone());
        assertEquals(3, score());

        // fired in the background: a notification that opens the app
        controller.pause();
        // When the launcher is paused, the same broadcast posts one notification and shows no
        // dialog.
        new AlarmReceiver().onReceive(main, fire);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        controller.resume();

        // deleted from its screen (the task, done, is on the done list)
        daily.getView().findViewById(R.id.task_switch).performClick();
        shows(daily, "[跑步]");
        longPressRow(daily, 0);
        choose(main.getString(R.string.new_alarm));
        alarmScreen = opened(main, TaskAlarmActivity.class).get();
        // This tap in the alarm screen's list marks the alarm deleted and closes the screen.
        AppHost.tapCell((ListView) alarmScreen.findViewById(R.id.list_view), 1, 0);
        assertTrue(TaskAlarm.findById(TaskAlarm.class, alarm.getId()).isDeleted());
        assertTrue(alarmScreen.isFinishing());
    }

    static ShadowAlarmManager.ScheduledAlarm receiverAlarm(ShadowAlarmManager alarms) {
        // Returns the first scheduled alarm whose saved intent targets AlarmReceiver, and fails
        // when there is none.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(AlarmReceiver.class.getName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for AlarmReceiver");
    }

    @Test
    public void job10TagsCreateRenameAssignChooseFilterDelete() throws Exception {
        task("跑步", 3, Task.TaskType.Daily, 1);
        task("读书", 3, Task.TaskType.Daily, 1);
        launch();
        TaskChildFragment daily = page(Task.TaskType.Daily);
        shows(daily, "[跑步, 读书]");

        // create in TagActivity, from the tag bar
        daily.getView().findViewById(R.id.tag_wrapper).performClick();
        ActivityController<TagActivity> tagScreen = opened(main, TagActivity.class);
        TagActivity tags = tagScreen.get();
        // The bar button asks for a name, and answer() enters it.
        menu(tags, R.id.bar_button);
        answer("运动");
        ListView tagList = (ListView) tags.findViewById(R.id.list_view);
        // The new tag is expected at adapter position 2 of the tag list.
        assertTrue(texts(tagList.getAdapter().getView(2, null, tagList)).contains("运动"));

        // rename and assign 跑步 in TagEditorActivity
        tagList.getOnItemLongClickListener().onItemLongClick(tagList, null, 2, 2);
        choose(tags.getString(R.string.activity_tag_edit));
        TagEditorActivity editor = opened(tags, TagEditorActivity.class).get();
        ListView editorList = (ListView) editor.findViewById(R.id.list_view);
        // Waits until the editor has loaded its three rows before clicking one.
        AppHost.waitFor("taggables", () -> editorList.getAdapter().getCount() == 3);
        editorList.performItemClick(null, 1, 1);
        // Called directly with a null view. The rename dialog it opens is then answered.
        editor.changeTagName(null);
        answer("健身");
        menu(editor, R.id.bar_button);
        Tag tag = Tag.find(Tag.class, "name = ?", "健身").get(0);

        // choose it: the list shows its tasks only
        tagScreen.pause().resume();
        // Choosing the tag filters the task page to the tasks linked to it.
        tagList.performItemClick(null, 2, 2);
        backToMain(tags);
        shows(daily, "[跑步]");
        assertTrue(texts(daily.getView()).contains("健身"));

        // choose it for a new task in TagSelectActivity
        plusMenu(main.getString(R.string.new_task));
        NewTaskActivity form = opened(main, NewTaskActivity.class).get();
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.task_tags).performClick();
        TagSelectActivity select = opened(form, TagSelectActivity.class).get();
        ((ListView) select.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        select.finish();
        returnResult(form, select);
        assertEquals("健身", ((TextView) form.findViewById(R.id.task_tags)).getText().toString());
        // The new task is created with the tag, so it also appears on the filtered daily page.
        fill(form, "游泳", "2", 0, "1").findViewById(R.id.done).performClick();
        backToMain(form);
        shows(daily, "[跑步, 游泳]");

        // delete: the links go with it
        daily.getView().findViewById(R.id.tag_wrapper).performClick();
        tags = opened(main, TagActivity.class).get();
        tagList = (ListView) tags.findViewById(R.id.list_view);
        tagList.getOnItemLongClickListener().onItemLongClick(tagList, null, 2, 2);
        choose(tags.getString(R.string.activity_tag_delete));
        // The tag is kept with its deleted flag set, and its links are polled because they go
        // afterwards.
        assertTrue(Tag.findById(Tag.class, tag.getId()).isDeleted());
        AppHost.waitFor("tag links deleted", () -> TaskTag.count(TaskTag.class, "deleted = 0", null) == 0);
        // After the deletion, the tag list is expected to have one entry more than 1.
        assertEquals(1, tagList.getAdapter().getCount() - 1);

        // wishes: a wish tag from the wish tab, assigned in TagEditorActivity
        Wish wish = new Wish("电影", 4);
        wish.save();
        ((AlphaIndicator) main.findViewById(R.id.alphaIndicator)).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WishFragment) {
                fragment.getView().findViewById(R.id.tag_wrapper).performClick();
            }
        }
        tags = opened(main, TagActivity.class).get();
        menu(tags, R.id.bar_button);
        answer("娱乐");
        tagList = (ListView) tags.findViewById(R.id.list_view);
        tagList.getOnItemLongClickListener().onItemLongClick(tagList, null, 2, 2);
        choose(tags.getString(R.string.activity_tag_edit));
        editor = opened(tags, TagEditorActivity.class).get();
        ListView wishList = (ListView) editor.findViewById(R.id.list_view);
        // The editor for a wish tag lists two rows, and row 1 assigns the tag to the saved wish.
        AppHost.waitFor("wishes", () -> wishList.getAdapter().getCount() == 2);
        wishList.performItemClick(null, 1, 1);
        menu(editor, R.id.bar_button);
        assertTrue(wish.isTagged(Tag.find(Tag.class, "name = ?", "娱乐").get(0)));
    }
}
