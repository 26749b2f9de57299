package im.yon.playtask;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.lzy.widget.AlphaIndicator;

import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.MoreFragment;
import im.yon.playtask.controller.user.LoginActivity;
import im.yon.playtask.model.User;
import im.yon.playtask.model.UserDefault;
import im.yon.playtask.util.UserUtil;
import im.yon.yndroid.ios.IndexPath;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: the replacement server (started once, the app pointed at it by its settings), the
 * app's static caches cleared between tests, and steps through the screens as a user takes them.
 */
public final class AppHost {
    public static final ReplacementServer server;

    static {
        try {
            server = ReplacementServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("playtask.api_root", server.baseUrl());
        System.setProperty("playtask.upload_host", server.uploadHost());
    }

    private AppHost() {
    }

    /** Each test gets a new database; the caches that point into the last one are dropped. */
    public static void reset() throws Exception {
        setStatic(UserUtil.class, "loggedUser", null);
        setStatic(UserDefault.class, "instance", null);
        setStatic(User.class, "instance", null);
        setStatic(MainActivity.class, "instance", null);
        // ButterKnife takes clicks again only once its re-enable has run on a shown view
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        // An uncaught exception on the main thread ends the app on a device; here it fails the test
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError("app crashed", e);
        });
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while the app's io threads work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    /** Taps a bottom tab: 0 tasks, 1 wishes, 2 more. */
    public static void showTab(MainActivity main, int tab) {
        ((AlphaIndicator) main.findViewById(R.id.alphaIndicator)).getChildAt(tab).performClick();
    }

    /** Shows the More tab and returns its list. */
    public static ListView moreList(MainActivity main) {
        showTab(main, 2);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MoreFragment) {
                return (ListView) fragment.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError("no More page");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** More → log in with the account and password; MainActivity then syncs. */
    public static void logIn(MainActivity main, String account, String password) throws Exception {
        tapCell(moreList(main), 0, 0);
        LoginActivity login = opened(main, LoginActivity.class).get();
        type(login, R.id.account, account);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        waitFor("login", login::isFinishing);
        returnResult(main, login);
        waitFor("sync", () -> main.getSyncStatus() == MainActivity.SyncStatus.SYNCED);
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Leaves the screen at once; then the io threads finish and what they posted runs. */
    public static void leave(ActivityController<?> controller) throws InterruptedException {
        controller.pause().stop().destroy();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void returnResult(Activity from, Activity finished) {
        ShadowActivity child = shadowOf(finished);
        shadowOf(from).receiveResult(finished.getIntent(), child.getResultCode(), child.getResultIntent());
    }

    /** The list position of a grouped table's row (More, profile, wallet...). */
    static int cellPosition(ListView listView, int section, int row) {
        ListAdapter adapter = listView.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            Object item = adapter.getItem(position);
            if (item instanceof IndexPath && ((IndexPath) item).section == section && ((IndexPath) item).row == row) {
                return position;
            }
        }
        throw new AssertionError("no cell " + section + "/" + row);
    }

    public static View cellView(ListView listView, int section, int row) {
        return listView.getAdapter().getView(cellPosition(listView, section, row), null, listView);
    }

    /** Taps a row of a grouped table. */
    public static void tapCell(ListView listView, int section, int row) {
        int position = cellPosition(listView, section, row);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
    }

    /** The first view of that type below the root, showing that text unless the text is null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text the view shows, depth first. */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        if (view instanceof TextView) {
            builder.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
