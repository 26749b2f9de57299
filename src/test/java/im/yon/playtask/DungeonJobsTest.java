/*
 * Robolectric tests that drive the dungeon screens of a live MainActivity by tapping real views,
 * using static helpers from AppHost and a server object that the tests seed and later read rows
 * from. Each test seeds dungeons, members and posts on the server, logs a fresh user in, then
 * navigates through the task page's dungeon tab, the feed, the detail and the dialogs. Replies
 * arrive asynchronously, so every check that depends on one is polled with waitFor rather than
 * asserted at once. The helpers build on one another: dungeonTab finds the list, row scrolls a row
 * into view, tapRow clicks it, feed opens a dungeon's feed, and dialog, choose and confirm act on
 * tagged dialog fragments. setUp launches a new MainActivity before each test, and the RxJava
 * schedulers are reset after each one.
 */
package im.yon.playtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Switch;

import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.MoreFragment;
import im.yon.playtask.controller.dungeon.DungeonAboutActivity;
import im.yon.playtask.controller.dungeon.DungeonActivity;
import im.yon.playtask.controller.dungeon.DungeonComplainActivity;
import im.yon.playtask.controller.dungeon.DungeonDetailActivity;
import im.yon.playtask.controller.dungeon.DungeonListActivity;
import im.yon.playtask.controller.dungeon.DungeonNotificationActivity;
import im.yon.playtask.controller.dungeon.DungeonSettingActivity;
import im.yon.playtask.controller.dungeon.MemorialActivity;
import im.yon.playtask.controller.dungeon.NewMemorialActivity;
import im.yon.playtask.controller.task.TaskFragment;
import im.yon.playtask.model.dungeon.Dungeon;
import im.yon.playtask.model.dungeon.Memorial;
import im.yon.playtask.util.UserUtil;
import im.yon.playtask.view.adapter.TaskViewPagerAdapter;
import im.yon.playtask.view.adapter.dungeon.DungeonAdapter;
import im.yon.yndroid.widget.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import rx.schedulers.Schedulers;

import static im.yon.playtask.AppHost.opened;
import static im.yon.playtask.AppHost.returnResult;
import static im.yon.playtask.AppHost.server;
import static im.yon.playtask.AppHost.tapCell;
import static im.yon.playtask.AppHost.texts;
import static im.yon.playtask.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-35: dungeons, from the task page's dungeon tab, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DungeonJobsTest {
    /**
     * One day in milliseconds (24 × 3600 × 1000 = 86,400,000), used to place a dungeon's start and
     * finish around now; for example, now − 10·DAY to now − 3·DAY gives a dungeon that closed
     * three days ago.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * The activity under test, re-launched for each test; the helpers read fragments and menus
     * from it.
     */
    MainActivity main;
    /**
     * The controller of main, kept so that a test can take the activity through leaving while work
     * is still pending.
     */
    ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        // The reset runs before launch, so the new MainActivity starts from whatever state the
        // reset leaves.
        AppHost.reset();
        app = AppHost.launch();
        main = app.get();
    }

    /** The dungeon tab's countdowns tick for as long as the process lives; no tick may land in the
     * next test's start. */
    @After
    public void stopCountdowns() {
        Schedulers.reset();
    }

    // ---- steps a user takes ----

    static int dungeon(String title, int target, int holiday, long start, long finish) {
        // Sets every server argument except title, target, holiday, start and finish to fixed
        // values, and returns the id that addMember and postAs take.
        return server.addDungeon(title, 1, 1000, 100, 0, target, holiday, 50, start, finish);
    }

    void logIn(String account) throws Exception {
        // The account must exist on the server before the login, and its password must match the
        // one passed to AppHost.logIn.
        server.addUser(account, account + "@mail.example", "pw");
        AppHost.logIn(main, account, "pw");
        // Tab 0 holds the TaskFragment that taskPager and the dungeon helpers look up.
        AppHost.showTab(main, 0);
    }

    <T extends Fragment> T page(Class<T> type) {
        // Returns the first attached fragment of the given type; if no such fragment is attached,
        // it throws an AssertionError, so the test fails with the page's name instead of a null
        // pointer.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    ViewPager taskPager() {
        // This only works while the TaskFragment's view exists, which is after logIn has shown tab
        // 0.
        return (ViewPager) page(TaskFragment.class).getView().findViewById(R.id.pager);
    }

    /** Opens the dungeon tab and waits until its list shows the title. */
    ListView dungeonTab(String title) throws Exception {
        // Switching the page alone does not create the child fragment's view; idling the main
        // looper runs the pending fragment work before dungeonList reads that view.
        taskPager().setCurrentItem(TaskViewPagerAdapter.DUNGEON_POSITION);
        ShadowLooper.idleMainLooper();
        ListView list = dungeonList();
        waitFor(title, () -> rowsText(list).contains(title));
        return list;
    }

    /**
     * Reaches the list through the pager adapter's child fragment, so it throws if that fragment's
     * view has not been created yet.
     */
    ListView dungeonList() {
        return (ListView) ((TaskViewPagerAdapter) taskPager().getAdapter()).getDungeonTaskChildFragment().getView()
                .findViewById(R.id.list_view);
    }

    /**
     * Builds a fresh view for every adapter position, not just the visible children, so the text
     * covers rows that are off screen; each row's text ends with a newline.
     */
    static String rowsText(ListView list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            builder.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return builder.toString();
    }

    /**
     * The row showing the text, scrolled into view and laid out: a tap on a row that was never
     * attached would leave ButterKnife's click debounce shut.
     */
    static View row(ListView list, String text) throws Exception {
        // Scans adapter positions in order and acts on the first row whose text contains the given
        // text; later matches are ignored.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                int position = i;
                // Scrolling to the row lets the ListView lay it out as a real child, which the
                // existing note requires before a tap.
                list.setSelection(position);
                waitFor("row " + text, () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null
                        && position <= list.getLastVisiblePosition());
                // ListView children are indexed from the first visible position: row 22, with row
                // 18 first on screen, is child 4.
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        // Fails the test if no adapter row contains the text.
        throw new AssertionError("no row " + text);
    }

    static String status(View row, int id) {
        // Reads the text of one labelled field inside a row, such as the status label or the
        // action button.
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    static View header(ListView list) throws Exception {
        // In the feed lists, child 0 at position 0 is the header row that carries the avatar, the
        // notification line and the info button.
        list.setSelection(0);
        waitFor("header", () -> list.getFirstVisiblePosition() == 0 && list.getChildAt(0) != null);
        return list.getChildAt(0);
    }

    static void tapRow(ListView list, String text) throws Exception {
        View view = row(list, text);
        // Passes the row's real position and the adapter's item id, just as a touch would reach
        // the list's item-click listener.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getAdapter().getItemId(position));
    }

    /** Opens the feed of a dungeon from the dungeon tab. */
    DungeonActivity feed(String title, int memorials) throws Exception {
        // The dungeon tab's row click starts the feed from main, so the feed is taken from main's
        // started activities.
        tapRow(dungeonTab(title), title);
        DungeonActivity feed = opened(main, DungeonActivity.class).get();
        // Waits until exactly this many memorials are loaded; if the expected count is wrong,
        // waitFor times out.
        waitFor("feed", () -> feedAdapter(feed).getMemorials().size() == memorials);
        return feed;
    }

    static DungeonAdapter feedAdapter(DungeonActivity feed) {
        return (DungeonAdapter) ((ListView) feed.findViewById(R.id.list_view)).getAdapter();
    }

    /** Picks an item of the options menu, as the action bar would. */
    static void menu(FragmentActivity activity, int id) {
        // Builds the options menu the way the framework would, through onCreatePanelMenu, so the
        // item appears only if the activity adds it in its current state.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem item = menu.findItem(id);
        // Fails here, rather than with a null item passed to onMenuItemSelected, when the menu
        // lacks the id.
        assertNotNull("menu item", item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    static AlertDialog dialog(FragmentManager manager, String tag) throws Exception {
        // A DialogFragment creates its Dialog only once it is shown, so the wait covers both the
        // tagged fragment and its dialog.
        waitFor(tag, () -> manager.findFragmentByTag(tag) != null
                && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog();
    }

    /** Taps an action of a list dialog (ListAlertFragment). */
    static void choose(FragmentManager manager, String tag, int which) throws Exception {
        ListView list = dialog(manager, tag).getListView();
        // Passes the index as both position and id, and builds the row view fresh from the
        // adapter, since the dialog's list may not have laid out its children.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        // Runs the work that the choice posts, such as dismissing the dialog or starting a
        // request, before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** Confirms an AlertFragment. */
    static void confirm(FragmentManager manager, String tag) throws Exception {
        // Clicks the positive button, then idles the looper so the confirmed action has been
        // posted before the test goes on.
        dialog(manager, tag).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a photo in the chooser that ImageUploader opened: the camera writes its capture file. */
    static void pickImage(Activity activity) throws Exception {
        activity.findViewById(R.id.select_image).performClick();
        // The select button is expected to start a chooser for a result, and the assert checks
        // that it is a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Writes a 40×30 PNG into the capture file in the app's external Pictures directory;
        // mkdirs is needed because that directory may not exist yet in the test environment.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image.tmp");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        // Returns RESULT_OK with no data, the way a camera capture returns, so the screen reads
        // the image from the capture file written above.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    static Dialog waitDialogGone() throws Exception {
        // Takes the latest dialog before waiting, so the wait tracks that one instance even if
        // another dialog opens later.
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("dialog dismissed", () -> !dialog.isShowing());
        return dialog;
    }

    // ---- jobs ----

    /** 26: the dungeon tab lists joined dungeons, open ones with a countdown, closed ones apart, a page at a time. */
    @Test
    public void myDungeonsOpenAndClosed() throws Exception {
        long now = System.currentTimeMillis();
        // Open: started a day ago and ending in 20 days. Closed: ran from ten days ago to three
        // days ago.
        int open = dungeon("晨读21天", 21, 1, now - DAY, now + 20 * DAY);
        int closed = dungeon("戒糖7天", 7, 1, now - 10 * DAY, now - 3 * DAY);
        logIn("ann");
        server.addMember("ann", open);
        server.addMember("ann", closed);
        for (int i = 1; i <= 19; i++) {
            // Spaces the joins at least 2 ms apart, so no two of them share a millisecond
            // timestamp.
            Thread.sleep(2);
            // With the first open dungeon, these 19 make 20 open memberships, and the earliest
            // join, 晨读21天, is the last row.
            server.addMember("ann", dungeon("晨练" + i + "天", 21, 1, now - DAY, now + 20 * DAY));
        }

        ListView list = dungeonTab("晨读21天");
        View openRow = row(list, "晨读21天");
        // The countdown has three hour digits because the finish is about 480 hours away, so it
        // shows roughly 479:59:59.
        waitFor("countdown", () -> texts(openRow).matches("晨读21天\\|0/21\\|进行中\\|\\d{3}:\\d\\d:\\d\\d\\|.*"));
        // The open mode lists no dungeon whose finish has passed.
        assertFalse(rowsText(list).contains("戒糖7天"));
        // 晨读21天 ends a full page: the next page is asked for and comes back empty
        View tab = ((TaskViewPagerAdapter) taskPager().getAdapter()).getDungeonTaskChildFragment().getView();
        // The tab's indicator going hidden marks the end of the request for the second, empty
        // page.
        waitFor("empty page", () -> tab.findViewById(R.id.activity_indicator).getVisibility() != View.VISIBLE);

        // The switch flips the tab to its closed mode, which lists only finished dungeons.
        tab.findViewById(R.id.task_switch).performClick();
        waitFor("closed list", () -> rowsText(list).contains("戒糖7天"));
        // A closed dungeon with no check-ins shows this status, and its action button offers the
        // complaint.
        assertEquals("挑战失败", status(row(list, "戒糖7天"), R.id.main_status));
        assertEquals("申诉", status(row(list, "戒糖7天"), R.id.action));
        assertFalse(rowsText(list).contains("晨读21天"));

        // one more joined; back in the open mode, the end of the first page brings the second
        server.addMember("ann", dungeon("晨跑21天", 21, 1, now - DAY, now + 20 * DAY));
        // That makes 21 open memberships, so 晨读21天 now falls onto the second page.
        tab.findViewById(R.id.task_switch).performClick();
        waitFor("open list", () -> rowsText(list).contains("晨跑21天"));
        // Scrolling to 晨练1天, the last row of the first page, is what triggers the request for the
        // next page.
        row(list, "晨练1天");
        waitFor("next page", () -> rowsText(list).contains("晨读21天"));

        // leaving while a refresh is on its way: its reply must not reach the gone page (a crash)
        tab.findViewById(R.id.task_switch).performClick();
        // The switch starts a refresh, and leaving right away makes its reply arrive after the
        // page is gone.
        AppHost.leave(app);
    }

    /** 27: the dungeon tab's menu opens the list, also after a visit to More; a category filters it; join by Alipay (unpaid) then by balance; the list shows the join. */
    @Test
    public void browseAndJoinByAlipayThenBalance() throws Exception {
        logIn("ben");
        // The server balance changes only on the server; sync pulls it into the logged-in user,
        // and the wait confirms that it arrived before any payment.
        server.setBalance("ben", 20000);
        main.sync();
        waitFor("balance", () -> UserUtil.getLoggedUser().getBalance() == 20000);
        taskPager().setCurrentItem(TaskViewPagerAdapter.DUNGEON_POSITION);
        ShadowLooper.idleMainLooper();
        // More and back remakes the task page's view; the dungeon tab keeps its menu.
        AppHost.showTab(main, 2);
        ShadowLooper.idleMainLooper();
        AppHost.showTab(main, 0);
        ShadowLooper.idleMainLooper();

        menu(main, R.id.action_dungeon_list);
        ActivityController<DungeonListActivity> listController = opened(main, DungeonListActivity.class);
        DungeonListActivity listActivity = listController.get();
        LinearLayout categories = (LinearLayout) listActivity.findViewById(R.id.category_wrapper);
        // Categories and rows load separately, so each is waited for before it is used.
        waitFor("categories", () -> texts(categories).contains("运动"));
        ListView list = (ListView) listActivity.findViewById(R.id.list_view);
        waitFor("all dungeons", () -> rowsText(list).contains("21天早起挑战"));
        AppHost.find(categories, TextView.class, "运动").performClick();
        // Picking a category reloads the list; the waited-for condition is that a dungeon outside
        // that category has left it.
        waitFor("sport dungeons", () -> !rowsText(list).contains("21天早起挑战"));
        assertTrue(rowsText(list).contains("每日跑步30天|进行中|"));

        tapRow(list, "每日跑步30天");
        DungeonDetailActivity detail = opened(listActivity, DungeonDetailActivity.class).get();
        View join = detail.findViewById(R.id.join);
        // Counts the order rows before the first attempt so the Alipay path can be shown to add
        // exactly one.
        int orders = server.rows("orders").size();

        join.performClick();
        AlertDialog pay = dialog(detail.getSupportFragmentManager(), "list");
        // Item 1 of the payment list is the balance option, and item 0 is the Alipay path.
        assertEquals("余额支付", pay.getListView().getAdapter().getItem(1));
        choose(detail.getSupportFragmentManager(), "list", 0);
        waitDialogGone();
        // The Alipay choice creates an order, but without payment it moves no money and leaves the
        // join button enabled.
        assertEquals(orders + 1, server.rows("orders").size());
        assertTrue(join.isEnabled());
        assertEquals(20000, server.getBalance("ben"));

        // Lets anything posted by the first attempt run before the button is tapped again.
        ShadowLooper.idleMainLooper();
        join.performClick();
        choose(detail.getSupportFragmentManager(), "list", 1);
        waitFor("joined", () -> !join.isEnabled());
        assertEquals("已加入", ((android.widget.Button) join).getText().toString());
        // The balance path takes 10,500 from the balance, so 20,000 becomes 9,500, and the button
        // switches to the joined label and is disabled.
        assertEquals(20000 - 10500, server.getBalance("ben"));

        // Hands the detail's result back to the list, which then updates the row it opened.
        returnResult(listActivity, detail);
        Dungeon running = (Dungeon) list.getAdapter().getItem(0);
        // After the join, the first row's dungeon has the status at ordinal 1.
        assertEquals(1, running.getStatus().ordinal());
        ShadowLooper.idleMainLooper();
        // The row's member count comes from the dungeon object updated by the result, out of 100.
        assertTrue(texts(list.getChildAt(0)).contains(running.getCurrentPlayer() + "/100 人"));

        // a list remade (e.g. rotated) while a detail is open still takes the detail's result
        AppHost.find(categories, TextView.class, "全部").performClick();
        waitFor("all dungeons again", () -> rowsText(list).contains("21天早起挑战"));
        tapRow(list, "21天早起挑战");
        DungeonDetailActivity early = opened(listActivity, DungeonDetailActivity.class).get();
        early.findViewById(R.id.join).performClick();
        choose(early.getSupportFragmentManager(), "list", 1);
        waitFor("joined early", () -> !early.findViewById(R.id.join).isEnabled());
        // Recreating the list throws its old instance away, so the result goes to the new instance
        // that listController now holds.
        listController.recreate();
        returnResult(listController.get(), early);
        ListView remade = (ListView) listController.get().findViewById(R.id.list_view);
        waitFor("remade list", () -> rowsText(remade).contains("21天早起挑战"));
        // The remade list shows the joined status as well, so the update did not depend on state
        // from before the recreate.
        assertEquals(1, ((Dungeon) remade.getAdapter().getItem(0)).getStatus().ordinal());
    }

    /** 28: the feed in its scopes (group, all, one member's, mine), a page at a time. */
    @Test
    public void feedScopesWithPaging() throws Exception {
        long now = System.currentTimeMillis();
        // Target 30 days, 3 leave days, running from a day ago.
        int d = dungeon("写作30天", 30, 3, now - DAY, now + 29 * DAY);
        logIn("cal");
        server.addUser("zed", "zed@mail.example", "pw");
        server.addMember("cal", d);
        server.addMember("zed", d);
        // cal posts first and zed 19 times, 20 memorials in all, a full page, with cal's post the
        // oldest.
        server.postAs("cal", d, "我的第一篇", false);
        for (int i = 1; i <= 19; i++) {
            Thread.sleep(2);
            server.postAs("zed", d, "第" + i + "篇", false);
        }

        DungeonActivity feed = feed("写作30天", 20);
        // The scope button's label counts the dungeon's two members.
        assertEquals("小组动态（2 人）", ((android.widget.Button) feed.getSupportActionBar().getCustomView()
                .findViewById(R.id.scope_switch)).getText().toString());
        ListView list = (ListView) feed.findViewById(R.id.list_view);
        // the end of a full page asks for the next one, which comes back empty
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor("end", () -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        // A full first page makes reaching its end ask for more; the empty reply clears the
        // adapter's loading flag.
        waitFor("empty page", () -> !feedAdapter(feed).isLoading());
        // two more, then a pull to refresh: the end of its first page pages again
        for (int i = 20; i <= 21; i++) {
            Thread.sleep(2);
            server.postAs("zed", d, "第" + i + "篇", false);
        }
        // Two more posts bring the total to 22; after the refresh the newest post, 第21篇, comes
        // first.
        feed.refresh();
        waitFor("refreshed", () -> "第21篇".equals(feedAdapter(feed).getMemorials().get(0).getContent()));
        list.setSelection(list.getAdapter().getCount() - 1);
        // A page of 20 leaves 2 for the second page, so reaching the end brings the count to 22.
        waitFor("next page", () -> feedAdapter(feed).getMemorials().size() == 22);

        feed.getSupportActionBar().getCustomView().findViewById(R.id.scope_switch).performClick();
        // Choice 0 in the scope dialog switches to the all-memorials scope, and the button label
        // follows.
        choose(feed.getSupportFragmentManager(), "scope", 0);
        waitFor("all scope", () -> "全部动态".contentEquals(((android.widget.Button) feed.getSupportActionBar()
                .getCustomView().findViewById(R.id.scope_switch)).getText()));

        // Tapping a memorial's nickname opens that member's own feed; zed has 21 posts, so its
        // first page holds 20.
        row(list, "第21篇").findViewById(R.id.nickname).performClick();
        DungeonActivity personal = opened(feed, DungeonActivity.class).get();
        waitFor("zed's feed", () -> feedAdapter(personal).getMemorials().size() == 20);
        for (Memorial memorial : feedAdapter(personal).getMemorials()) {
            assertEquals("zed", memorial.getNickname());
        }

        // The header avatar opens the logged-in user's feed, which holds only cal's one post.
        header(list).findViewById(R.id.avatar).performClick();
        DungeonActivity mine = opened(feed, DungeonActivity.class).get();
        waitFor("my feed", () -> feedAdapter(mine).getMemorials().size() == 1);
        assertEquals("我的第一篇", feedAdapter(mine).getMemorials().get(0).getContent());
    }

    /** 29: a check-in with a photo and a leave day show at the top of the feed and count. */
    @Test
    public void postCheckInWithImageAndLeaveDay() throws Exception {
        long now = System.currentTimeMillis();
        // Target 14 and holiday 2 are the denominators of the check-in and leave labels checked
        // below.
        int d = dungeon("早睡14天", 14, 2, now - DAY, now + 13 * DAY);
        logIn("dee");
        server.addMember("dee", d);
        DungeonActivity feed = feed("早睡14天", 0);

        menu(feed, R.id.action_new);
        // Type 0 is a check-in and type 1 a leave day.
        choose(feed.getSupportFragmentManager(), "memorial_type", 0);
        NewMemorialActivity checkIn = opened(feed, NewMemorialActivity.class).get();
        ((EditText) checkIn.findViewById(R.id.content)).setText("十一点前睡了");
        pickImage(checkIn);
        // The bar button posts the memorial; the screen finishes only after the post succeeds.
        menu(checkIn, R.id.bar_button);
        waitFor("check-in posted", checkIn::isFinishing);
        // The new memorial comes back through the result and goes to the top of the feed without a
        // reload.
        returnResult(feed, checkIn);
        Memorial top = feedAdapter(feed).getMemorials().get(0);
        assertEquals("十一点前睡了", top.getContent());
        // This is the first check-in out of a target of 14.
        assertEquals("打卡 1/14", top.getStatusStr());
        assertNotNull(top.getImage());

        menu(feed, R.id.action_new);
        choose(feed.getSupportFragmentManager(), "memorial_type", 1);
        NewMemorialActivity leave = opened(feed, NewMemorialActivity.class).get();
        menu(leave, R.id.bar_button);
        waitFor("leave posted", leave::isFinishing);
        returnResult(feed, leave);
        // This is the first leave day out of the 2 allowed.
        assertEquals("请假 1/2", feedAdapter(feed).getMemorials().get(0).getStatusStr());
        ListView list = (ListView) feed.findViewById(R.id.list_view);
        // Position 0 is the header row, the leave is at 1, and the earlier check-in has moved down
        // to 2.
        assertTrue(texts(list.getAdapter().getView(2, null, list)).contains("打卡 1/14"));
    }

    /** 30: like and unlike, comment, reply, delete own comment and memorial, report, in the feed's rows. */
    @Test
    public void likeCommentReplyDeleteReportInFeed() throws Exception {
        long now = System.currentTimeMillis();
        int d = dungeon("跳绳21天", 21, 1, now - DAY, now + 20 * DAY);
        logIn("eli");
        server.addUser("yan", "yan@mail.example", "pw");
        server.addMember("eli", d);
        server.addMember("yan", d);
        server.postAs("yan", d, "yan的打卡", false);
        Thread.sleep(2);
        // Keeps the id of eli's own memorial so that yan's comment can be attached to it; the null
        // passes no reply-to.
        long mine = server.postAs("eli", d, "eli的打卡", false);
        server.commentAs("yan", mine, null, "加油");
        DungeonActivity feed = feed("跳绳21天", 2);
        ListView list = (ListView) feed.findViewById(R.id.list_view);
        // Index 1 is yan's older memorial; the same object is checked as likes and comments
        // change.
        Memorial theirs = feedAdapter(feed).getMemorials().get(1);

        row(list, "yan的打卡").findViewById(R.id.like_button).performClick();
        waitFor("liked", () -> theirs.getLikes().size() == 1);
        ShadowLooper.idleMainLooper();
        row(list, "yan的打卡").findViewById(R.id.like_button).performClick();
        // Unliking is checked without waiting: the memorial object loses the like at once.
        assertEquals(0, theirs.getLikes().size());

        ShadowLooper.idleMainLooper();
        row(list, "yan的打卡").findViewById(R.id.comment_button).performClick();
        ((EditText) feed.findViewById(R.id.comment_content)).setText("真棒");
        feed.findViewById(R.id.comment_send).performClick();
        waitFor("commented", () -> theirs.getComments().size() == 1);

        ShadowLooper.idleMainLooper();
        ((ViewGroup) row(list, "eli的打卡").findViewById(R.id.comments)).getChildAt(0).performClick();
        assertEquals("回复 yan", ((EditText) feed.findViewById(R.id.comment_content)).getHint().toString());
        ((EditText) feed.findViewById(R.id.comment_content)).setText("谢谢");
        ShadowLooper.idleMainLooper();
        feed.findViewById(R.id.comment_send).performClick();
        Memorial own = feedAdapter(feed).getMemorials().get(0);
        // The reply is appended to eli's memorial as its second comment, addressed to yan.
        waitFor("replied", () -> own.getComments().size() == 2);
        assertEquals("yan", own.getComments().get(1).getToNickname());

        ShadowLooper.idleMainLooper();
        ((ViewGroup) row(list, "eli的打卡").findViewById(R.id.comments)).getChildAt(1).performClick();
        confirm(feed.getSupportFragmentManager(), "delete_comment");
        // The delete is confirmed and the comment removed from the local list with no wait.
        assertEquals(1, own.getComments().size());

        row(list, "yan的打卡").findViewById(R.id.report).performClick();
        AlertDialog report = dialog(feed.getSupportFragmentManager(), "report");
        AppHost.find(report.getWindow().getDecorView(), EditText.class, null).setText("打卡照片是网图");
        // Action 3 in the report dialog files a report whose stored category is 4, together with
        // the text typed into the dialog.
        choose(feed.getSupportFragmentManager(), "report", 3);
        waitFor("reported", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> filed = server.rows("reports").get(server.rows("reports").size() - 1);
        assertEquals(4, filed.get("category"));
        assertEquals("打卡照片是网图", filed.get("detail"));

        ShadowLooper.idleMainLooper();
        row(list, "eli的打卡").findViewById(R.id.delete).performClick();
        // Deleting eli's memorial leaves yan's as the only one on the server.
        confirm(feed.getSupportFragmentManager(), "delete_memorial");

        feed.refresh();
        // The refresh replaces the memorial objects, so a new object proves the checks below read
        // the server's state.
        waitFor("server state", () -> feedAdapter(feed).getMemorials().size() == 1
                && feedAdapter(feed).getMemorials().get(0) != theirs);
        Memorial after = feedAdapter(feed).getMemorials().get(0);
        assertEquals("yan的打卡", after.getContent());
        // No likes remain, because the unlike reached the server; the comment, on the other hand,
        // was saved.
        assertEquals(0, after.getLikes().size());
        assertEquals("真棒", after.getComments().get(0).getContent());
    }

    /** 31: others' comments and likes raise the badges; the notifications open the memorial and clear them. */
    @Test
    public void notificationsRaiseAndClearBadges() throws Exception {
        long now = System.currentTimeMillis();
        int d = dungeon("俯卧撑30天", 30, 3, now - DAY, now + 29 * DAY);
        logIn("fei");
        server.addUser("gus", "gus@mail.example", "pw");
        server.addMember("fei", d);
        server.addMember("gus", d);
        long mine = server.postAs("fei", d, "第一天", false);
        // gus both comments on and likes fei's memorial, which makes two notifications.
        server.commentAs("gus", mine, null, "不错");
        server.likeAs("gus", mine);

        main.sync();
        // sync fetches the count of 2 into the bottom badge, the tab title and the row badge.
        waitFor("badge", () -> "2".equals(((BadgeView) main.findViewById(R.id.bottom_badge)).getText().toString()));
        assertEquals("副本 (2)", taskPager().getAdapter().getPageTitle(TaskViewPagerAdapter.DUNGEON_POSITION));
        assertEquals(View.VISIBLE, row(dungeonTab("俯卧撑30天"), "俯卧撑30天").findViewById(R.id.badge).getVisibility());

        DungeonActivity feed = feed("俯卧撑30天", 1);
        ListView list = (ListView) feed.findViewById(R.id.list_view);
        View alert = header(list).findViewById(R.id.notification);
        assertEquals("您有2条新消息", ((android.widget.TextView) alert).getText().toString());
        alert.performClick();
        DungeonNotificationActivity notifications = opened(feed, DungeonNotificationActivity.class).get();
        ListView notes = (ListView) notifications.findViewById(R.id.list_view);
        waitFor("notifications", () -> rowsText(notes).contains("不错"));
        // Opening the notifications clears the count on the bottom badge and removes it from the
        // tab title.
        assertEquals("0", ((BadgeView) main.findViewById(R.id.bottom_badge)).getText().toString());
        assertEquals("副本", taskPager().getAdapter().getPageTitle(TaskViewPagerAdapter.DUNGEON_POSITION));

        tapRow(notes, "不错");
        MemorialActivity memorial = opened(notifications, MemorialActivity.class).get();
        ListView comments = (ListView) memorial.findViewById(R.id.list_view);
        assertTrue(rowsText(comments).contains("不错"));
        memorial.findViewById(R.id.like_button).performClick();
        waitFor("liked", () -> "取消".contentEquals(((android.widget.TextView) memorial.findViewById(R.id.like_text_view)).getText()));
        // Tapping a comment's container targets the reply at that comment before sending.
        row(comments, "不错").findViewById(R.id.comment_container).performClick();
        ((EditText) memorial.findViewById(R.id.comment_content)).setText("谢谢");
        memorial.findViewById(R.id.comment_send).performClick();
        waitFor("reply", () -> rowsText(comments).contains("谢谢"));
        ShadowLooper.idleMainLooper();
        memorial.findViewById(R.id.delete).performClick();
        confirm(memorial.getSupportFragmentManager(), "delete_memorial");
        // Deleting the memorial from its own screen finishes that screen.
        assertTrue(memorial.isFinishing());
    }

    /** 32: the feed's header opens the dungeon's about. */
    @Test
    public void dungeonAbout() throws Exception {
        long now = System.currentTimeMillis();
        int d = dungeon("练字10天", 10, 1, now - DAY, now + 9 * DAY);
        logIn("gil");
        server.addMember("gil", d);
        DungeonActivity feed = feed("练字10天", 0);
        ListView list = (ListView) feed.findViewById(R.id.list_view);
        header(list).findViewById(R.id.info).performClick();
        DungeonAboutActivity about = opened(feed, DungeonAboutActivity.class).get();
        String shown = rowsText((ListView) about.findViewById(R.id.list_view));
        // The about list shows the rules text, including the 10-day target.
        assertTrue(shown, shown.contains("玩法") && shown.contains("坚持10天") && shown.contains("结算"));
    }

    /** 33: a failed dungeon's complain button sends a complaint with a photo. */
    @Test
    public void complainWithImage() throws Exception {
        long now = System.currentTimeMillis();
        // Target 7, one leave day, ended three days ago, and no check-ins, so it shows in the
        // closed list with the complain button.
        int d = dungeon("早起7天", 7, 1, now - 10 * DAY, now - 3 * DAY);
        logIn("hal");
        server.addMember("hal", d);
        taskPager().setCurrentItem(TaskViewPagerAdapter.DUNGEON_POSITION);
        ShadowLooper.idleMainLooper();
        ((TaskViewPagerAdapter) taskPager().getAdapter()).getDungeonTaskChildFragment().getView()
                .findViewById(R.id.task_switch).performClick();
        ListView list = dungeonList();
        waitFor("closed list", () -> rowsText(list).contains("早起7天"));
        // The row's action button starts the complaint screen from main.
        row(list, "早起7天").findViewById(R.id.action).performClick();

        DungeonComplainActivity complain = opened(main, DungeonComplainActivity.class).get();
        ((EditText) complain.findViewById(R.id.content)).setText("第三天打了卡却没算");
        pickImage(complain);
        complain.findViewById(R.id.submit).performClick();
        waitFor("complaint sent", complain::isFinishing);
        List<Map<String, Object>> complains = server.rows("complains");
        Map<String, Object> last = complains.get(complains.size() - 1);
        // The stored id may be any Number type, so both sides are compared as long.
        assertEquals((long) d, ((Number) last.get("dungeon_id")).longValue());
        assertEquals("第三天打了卡却没算", last.get("content"));
        assertNotNull(last.get("image_id"));
    }

    /** 34: a successful dungeon's button shows its report. */
    @Test
    public void successReport() throws Exception {
        long now = System.currentTimeMillis();
        // Target 1, no leave days, ended a day ago, with one post, so the dungeon counts as
        // succeeded.
        int d = dungeon("读书1天", 1, 0, now - 3 * DAY, now - DAY);
        logIn("ida");
        server.addMember("ida", d);
        server.postAs("ida", d, "读完了", false);
        taskPager().setCurrentItem(TaskViewPagerAdapter.DUNGEON_POSITION);
        ShadowLooper.idleMainLooper();
        Fragment dungeons = ((TaskViewPagerAdapter) taskPager().getAdapter()).getDungeonTaskChildFragment();
        dungeons.getView().findViewById(R.id.task_switch).performClick();
        ListView list = dungeonList();
        waitFor("closed list", () -> rowsText(list).contains("读书1天"));
        assertEquals("挑战成功", status(row(list, "读书1天"), R.id.main_status));
        // For a success, the action button shows the report instead of the complaint.
        assertEquals("查看报告", status(row(list, "读书1天"), R.id.action));
        row(list, "读书1天").findViewById(R.id.action).performClick();
        // The report dialog is tagged on the child fragment's manager, not on main's.
        AlertDialog report = dialog(dungeons.getFragmentManager(), "report");
        assertTrue(texts(report.getWindow().getDecorView()).contains("挑战成功！完成 1/1 天"));
    }

    /** 35: More → dungeon notification settings; a toggle is saved on the server, and stays through scrolling. */
    @Test
    public void notificationSettings() throws Exception {
        logIn("jo");
        AppHost.showTab(main, 2);
        ListView more = (ListView) page(MoreFragment.class).getView().findViewById(R.id.list_view);
        // The qualifier is set after More is shown but before settings opens, so the settings
        // screen is built in the short window where not every row is laid out.
        RuntimeEnvironment.setQualifiers("h160dp"); // a small window: not every row fits
        tapCell(more, 1, 2);
        DungeonSettingActivity settings = opened(main, DungeonSettingActivity.class).get();
        ListView list = (ListView) settings.findViewById(R.id.list_view);
        waitFor("settings", () -> rowsText(list).contains("回复通知"));
        ((Switch) row(list, "评论通知").findViewById(R.id.toggle)).setChecked(false);
        // a row down, 评论通知's row view shows 点赞通知; a row up, 评论通知 again
        int step = list.getChildAt(0).getHeight() + 1;
        list.scrollListBy(step);
        ShadowLooper.idleMainLooper();
        list.scrollListBy(-step);
        ShadowLooper.idleMainLooper();
        // After the scroll back, the switch must show the stored setting and not a state left in a
        // reused view.
        assertFalse(((Switch) row(list, "评论通知").findViewById(R.id.toggle)).isChecked());
        Thread.sleep(500); // the switch's request has no reply the screen shows

        ShadowLooper.idleMainLooper();
        // Opening settings again loads the toggles anew, so the unchecked 评论通知 shows that the
        // change was saved on the server; 点赞通知 stays on.
        tapCell(more, 1, 2);
        DungeonSettingActivity again = opened(main, DungeonSettingActivity.class).get();
        ListView list2 = (ListView) again.findViewById(R.id.list_view);
        waitFor("settings again", () -> rowsText(list2).contains("回复通知"));
        assertFalse(((Switch) row(list2, "评论通知").findViewById(R.id.toggle)).isChecked());
        assertTrue(((Switch) row(list2, "点赞通知").findViewById(R.id.toggle)).isChecked());
    }
}
