/*
 * Sugar ORM application class that keeps static access to the app Context, a WeChat API client and
 * version-check values, and tracks whether the UI is in the background. onCreate must run before
 * anything calls getContext, because the API class builds its cookie store from that context.
 */
package im.yon.playtask;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.orm.SugarApp;
import com.orm.SugarContext;
import com.orm.SugarDb;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import im.yon.playtask.model.LatestVersion;

import java.lang.reflect.Field;

public class Application extends SugarApp {
    private static Context context;
    private static IWXAPI wechat;
    /**
     * Starts true. onTrimMemory sets it true again when the UI is hidden, and only setBackground
     * can clear it.
     */
    boolean background = true;
    static boolean latestVersion = true;
    static LatestVersion latestVersionData = null;

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public static boolean isLatestVersion() {
        return latestVersion;
    }

    public static void setLatestVersion(boolean latest) {
        latestVersion = latest;
    }

    public static LatestVersion getLatestVersionData() {
        return latestVersionData;
    }

    public static IWXAPI getWechat() {
        return wechat;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        wechat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wechat.registerApp("YOUR_WECHAT_APP_ID");
    }

    // 通过反射获取数据库连接
    public static SQLiteDatabase getDB() {
        // Any failure, such as a missing field or no Sugar context, is swallowed and null is
        // returned, so callers must check the result.
        SQLiteDatabase db = null;

        try {
            Field f = SugarContext.getSugarContext().getClass().getDeclaredField("sugarDb");
            f.setAccessible(true);

            SugarDb sugarDb = (SugarDb) f.get(SugarContext.getSugarContext());
            db = sugarDb.getDB();
        } catch (Exception e) {
        }

        return db;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_UI_HIDDEN, sent when all of the app's UI is hidden, marks the app as
        // backgrounded. Other trim levels leave the flag alone.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                background = true;
                break;
        }
    }
}
