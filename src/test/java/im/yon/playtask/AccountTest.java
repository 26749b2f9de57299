/*
 * Robolectric tests that drive the account screens reached from MainActivity's More tab against
 * AppHost's replacement server: registering, logging in, restoring the session after the app goes
 * to the background, a full two-way sync, logging out, and refused attempts. Each test starts from
 * AppHost.reset and a newly launched MainActivity. It moves between activities by building the one
 * the previous activity started (opened) and handing results back by hand (returnResult), because
 * Robolectric does not chain them. Each asynchronous step is awaited with waitFor, which idles the
 * main looper until the expected state appears.
 */
package im.yon.playtask;

import android.content.ComponentCallbacks2;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.user.LoginActivity;
import im.yon.playtask.controller.user.RegisterActivity;
import im.yon.playtask.model.User;
import im.yon.playtask.model.task.Tag;
import im.yon.playtask.model.task.Task;
import im.yon.playtask.model.task.TaskAlarm;
import im.yon.playtask.model.task.Wish;
import im.yon.playtask.model.task.WishHistory;
import im.yon.playtask.util.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static im.yon.playtask.AppHost.opened;
import static im.yon.playtask.AppHost.returnResult;
import static im.yon.playtask.AppHost.server;
import static im.yon.playtask.AppHost.tapCell;
import static im.yon.playtask.AppHost.type;
import static im.yon.playtask.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 17-21 from the More tab, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Kept as a field so a test can drive the lifecycle of the same activity, pausing, stopping
     * and restarting it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * reset comes before launch because it nulls static caches such as MainActivity's instance;
     * run afterwards, it would wipe what the new launch set up.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        controller = AppHost.launch();
        main = controller.get();
    }

    /**
     * Section 0, row 0 of the More list starts LoginActivity; opened fails the test if some other
     * activity was started.
     */
    LoginActivity openLogin() {
        tapCell(AppHost.moreList(main), 0, 0);
        return opened(main, LoginActivity.class).get();
    }

    @Test
    public void registerThenLogsInAtOnce() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.register).performClick();
        RegisterActivity register = opened(login, RegisterActivity.class).get();
        type(register, R.id.account, "amy");
        type(register, R.id.email, "amy@mail.example");
        type(register, R.id.password, "secret");
        type(register, R.id.confirm_password, "secret");
        register.findViewById(R.id.register).performClick();
        // Registration runs off the main thread, so the test waits until the activity finishes
        // instead of asserting right after the click.
        waitFor("registration", register::isFinishing);

        // The results go back in two hops, register to login and then login to main; the test then
        // waits for login to finish, so the register result alone makes LoginActivity finish.
        returnResult(login, register);
        waitFor("login", login::isFinishing);
        returnResult(main, login);
        waitFor("sync", () -> main.getSyncStatus() == MainActivity.SyncStatus.SYNCED);

        // The cast selects assertEquals(long, long), comparing the server's id with the logged
        // user's sid.
        assertEquals(server.userId("amy"), (long) UserUtil.getLoggedUser().getSid());
        assertTrue(AppHost.texts(AppHost.moreList(main)).contains("amy"));
    }

    @Test
    public void logInStoresSessionAndUser() throws Exception {
        server.addUser("bob", "bob@mail.example", "pw");
        // Logging in by email shows that the account field also accepts the email address.
        AppHost.logIn(main, "bob@mail.example", "pw");

        assertNotNull(UserUtil.getSessionId());
        User user = User.getBySid(User.class, server.userId("bob"));
        assertEquals("bob", user.getAccount());
        assertEquals(user.getSid(), UserUtil.getLoggedUser().getSid());
    }

    @Test
    public void returnFromBackgroundLogsInAgainOrOutWhenRefused() throws Exception {
        server.addUser("cat", "cat@mail.example", "pw");
        AppHost.logIn(main, "cat", "pw");
        String session = UserUtil.getSessionId();

        // Stopping and then trimming memory with TRIM_MEMORY_UI_HIDDEN puts the app in the
        // background; the restart and resume after it should trigger the automatic log-in.
        controller.pause().stop();
        main.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.restart().resume();
        waitFor("auto-login", () -> main.getSyncStatus() == MainActivity.SyncStatus.SYNCED);
        assertEquals(session, UserUtil.getSessionId());
        assertNotNull(UserUtil.getLoggedUser());

        // The server does not know this session, so the next automatic log-in is refused and the
        // app must log out locally.
        UserUtil.setSessionId("expired-session");
        controller.pause().stop();
        main.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.restart().resume();
        waitFor("local log-out", () -> UserUtil.getLoggedUser() == null);
        assertNull(UserUtil.getSessionId());
        assertEquals(MainActivity.SyncStatus.UNSYNCED, main.getSyncStatus());
    }

    @Test
    public void syncPushesEveryTableAndPullsRowsAndUser() throws Exception {
        server.addUser("dan", "dan@mail.example", "pw");
        AppHost.logIn(main, "dan", "pw");

        Task task = new Task("跑步", 10, Task.TaskType.Daily, 0);
        task.save();
        // No TaskHistory is saved by hand, so the task_histories row checked below has to come
        // from setDone.
        task.setDone(true);
        Wish wish = new Wish("电影", 4);
        wish.save();
        new WishHistory(wish).save();
        TaskAlarm alarm = new TaskAlarm();
        alarm.setTask(task);
        alarm.setHour(7);
        alarm.save();
        Tag tag = new Tag();
        tag.setName("健康");
        tag.save();
        task.tag(tag);
        wish.tag(tag);

        // another device adds a task on the server
        OkHttpClient other = new OkHttpClient.Builder().cookieJar(new okhttp3.CookieJar() {
            // Keeps every cookie the server sets and sends them all back, so the session from the
            // log-in post below goes with the task post.
            List<okhttp3.Cookie> cookies = new java.util.ArrayList<>();

            @Override
            public void saveFromResponse(okhttp3.HttpUrl url, List<okhttp3.Cookie> list) {
                cookies.addAll(list);
            }

            @Override
            public List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl url) {
                return cookies;
            }
        }).build();
        // This client logs in separately as dan; each response is closed straight away to free its
        // connection.
        other.newCall(new Request.Builder().url(server.baseUrl() + "sessions")
                .post(new FormBody.Builder().add("account", "dan").add("password", "pw").build()).build()).execute().close();
        long now = System.currentTimeMillis();
        other.newCall(new Request.Builder().url(server.baseUrl() + "users/" + server.userId("dan") + "/tasks")
                .post(new FormBody.Builder().add("title", "读书").add("score", "5.0").add("type", "2.0")
                        .add("uuid", "other-device-1").add("created_time", String.valueOf(now))
                        .add("modified_time", String.valueOf(now)).build()).build()).execute().close();

        // Sync is started by clicking the text view inside section 1, row 0, not by tapping the
        // row itself.
        View cell = AppHost.cellView(AppHost.moreList(main), 1, 0);
        AppHost.find(cell, TextView.class, main.getString(R.string.sync_now)).performClick();
        waitFor("sync", () -> main.getSyncStatus() == MainActivity.SyncStatus.SYNCED);

        // Each table named here was given a local row above, so an empty table means its push was
        // skipped.
        for (String table : new String[]{"tasks", "task_histories", "wishes", "wish_histories", "task_alarms", "tags", "task_tags", "wish_tags"}) {
            assertFalse(table, server.rows(table).isEmpty());
        }
        assertEquals("健康", server.rows("tags").get(0).get("name"));
        // This task exists only on the server, so finding it locally proves the pull.
        assertFalse(Task.find(Task.class, "title = ?", "读书").isEmpty());
        // Expected score 6: the done task's 10 less the 4 of the wish that has a history row.
        assertEquals(10 - 4, UserUtil.getLoggedUser().getScore());
    }

    @Test
    public void logOut() throws Exception {
        server.addUser("eve", "eve@mail.example", "pw");
        AppHost.logIn(main, "eve", "pw");

        // Section 1, row 3 is the log-out row; afterwards section 0, row 0 shows the log-in text
        // again.
        tapCell(AppHost.moreList(main), 1, 3);
        waitFor("log-out", () -> UserUtil.getLoggedUser() == null);
        assertNull(UserUtil.getSessionId());
        assertTrue(AppHost.texts(AppHost.cellView(AppHost.moreList(main), 0, 0)).contains(main.getString(R.string.fragment_more_login)));
    }

    @Test
    public void refusedLoginsAndRegistrations() throws Exception {
        server.addUser("fay", "fay@mail.example", "pw");
        LoginActivity login = openLogin();
        type(login, R.id.account, "fay");
        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login).performClick();
        // The refusal only shows as a toast, so the test waits for any toast to appear.
        waitFor("refusal", () -> ShadowToast.getLatestToast() != null);
        assertFalse(login.isFinishing());
        assertNull(UserUtil.getLoggedUser());

        login.findViewById(R.id.register).performClick();
        RegisterActivity register = opened(login, RegisterActivity.class).get();
        type(register, R.id.account, "fay");
        type(register, R.id.email, "");
        type(register, R.id.password, "pw");
        type(register, R.id.confirm_password, "pw");
        register.findViewById(R.id.register).performClick();
        // Asserted without waiting, so the empty-email check happens on the device before any
        // request is sent.
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());

        // Clearing the toasts lets the wait below see only the toast caused by the next click.
        ShadowToast.reset();
        ShadowLooper.idleMainLooper(); // ButterKnife takes a click again once the looper has run
        type(register, R.id.email, "other@mail.example");
        register.findViewById(R.id.register).performClick();
        waitFor("account taken", () -> ShadowToast.getLatestToast() != null);
        assertFalse(register.isFinishing());
        // The test expects -1 here, meaning the server holds no user under that email.
        assertEquals(-1, server.userId("other@mail.example"));
    }
}
