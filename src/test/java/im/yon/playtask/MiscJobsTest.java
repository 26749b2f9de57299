/*
 * Exercises several standalone screens against the AppHost server: PreviewActivity's zoom and
 * button result, the version check at launch and from the More list, the help and support rows,
 * and the Alipay SDK's H5AuthActivity. Each test starts from AppHost.reset(). The @After hook sets
 * the server's latest version back to 1.0 with code 1, so a test that raises it cannot leak an
 * update offer into the next one. UI is driven by clicks and touch events, and results are read
 * from started intents, toasts, dialogs and fragments.
 */
package im.yon.playtask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alipay.sdk.app.H5AuthActivity;

import im.yon.playtask.controller.MainActivity;
import im.yon.playtask.controller.PreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static im.yon.playtask.AppHost.server;
import static im.yon.playtask.AppHost.tapCell;
import static im.yon.playtask.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 36-39: image preview, update check, help and support, Alipay's H5 screen. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    /**
     * Path on the upload host used as the download URL for every version set here, so asserted
     * intent data is rebuilt from it.
     */
    static final String APK = "/files/latest.apk";

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void restoreVersion() {
        // Also called inside updateOfferedAtStartAndFromMore to switch the server back to "no
        // update" partway through.
        server.setLatestVersion("1.0", 1, server.uploadHost() + APK, "当前已是最新版本");
    }

    @Test
    public void previewShowsZoomsAndReturnsButton() throws Exception {
        // The throwaway Activity only supplies a Context for the explicit intent.
        Intent intent = new Intent(Robolectric.buildActivity(Activity.class).get(), PreviewActivity.class)
                .putExtra(PreviewActivity.URL_EXTRA, server.uploadHost() + "/files/cover-1.png")
                .putExtra(PreviewActivity.LEFT_BUTTON_EXTRA, "删除")
                .putExtra(PreviewActivity.RIGHT_BUTTON_EXTRA, "返回");
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity preview = controller.get();
        ImageView image = (ImageView) preview.findViewById(R.id.image_view);
        // The image loads asynchronously from the upload host, so its matrix is only meaningful
        // once a drawable is set.
        waitFor("image", () -> image.getDrawable() != null);

        // mapRadius(1f) yields the matrix's scale factor: an unzoomed matrix gives 1 and a doubled
        // one gives 2, so a larger value afterwards means the image zoomed in.
        float before = image.getImageMatrix().mapRadius(1f);
        long t = SystemClock.uptimeMillis();
        // Two DOWN/UP pairs 100 ms apart at the same point form a double tap, with each UP 10 ms
        // after its DOWN.
        for (long at : new long[]{t, t + 100}) {
            image.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 50, 50, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // Gives the zoom a second of looper time to settle before the matrix is read again.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(image.getImageMatrix().mapRadius(1f) > before);

        preview.findViewById(R.id.right_button).performClick();
        ShadowLooper.idleMainLooper(); // ButterKnife takes clicks again, also in the next test
        assertTrue(preview.isFinishing());
        // The -1 default makes a missing extra fail the comparison instead of matching by
        // accident.
        assertEquals(PreviewActivity.RIGHT_BUTTON_CLICKED,
                shadowOf(preview).getResultIntent().getIntExtra(PreviewActivity.BUTTON_RESULT_EXTRA, -1));
    }

    @Test
    public void updateOfferedAtStartAndFromMore() throws Exception {
        server.setLatestVersion("2.0", 2, server.uploadHost() + APK, "新功能");
        MainActivity main = AppHost.launch().get();
        // The offer is a DialogFragment tagged "update_now", found only after the startup check
        // has seen version 2.
        waitFor("update dialog", () -> main.getSupportFragmentManager().findFragmentByTag("update_now") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("update_now")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getNextStartedActivity consumes this intent, so the next check sees only the launch that
        // follows it.
        assertEquals(server.uploadHost() + APK, shadowOf(main).getNextStartedActivity().getDataString());

        // Section 2, cell 1 of the More list runs the version check on demand.
        tapCell(AppHost.moreList(main), 2, 1);
        // peek leaves the intent queued, so the get on the next line still returns it.
        waitFor("browser", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(server.uploadHost() + APK, shadowOf(main).getNextStartedActivity().getDataString());

        // With the server back at version 1, the same cell must show the up-to-date toast instead
        // of opening a download.
        restoreVersion();
        ShadowLooper.idleMainLooper();
        tapCell(AppHost.moreList(main), 2, 1);
        waitFor("up to date", () -> main.getString(R.string.fragment_more_already_latest_version).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Application.isLatestVersion());
    }

    @Test
    public void noUpdateDialogWhenInstalledIsLatest() throws Exception {
        MainActivity main = AppHost.launch().get();
        // Waiting until the startup check has finished makes the null fragment mean that no offer
        // was made, not just that none has appeared yet.
        waitFor("version check", Application::isLatestVersion);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("update_now"));
    }

    @Test
    public void helpOpensBrowserAndSupportCopiesAccount() throws Exception {
        MainActivity main = AppHost.launch().get();
        ListView more = AppHost.moreList(main);
        StringBuilder rows = new StringBuilder();
        // Each row is built with getView, so rows scrolled out of view are checked as well.
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            rows.append(AppHost.texts(more.getAdapter().getView(i, null, more)));
        }
        assertTrue(rows.toString(), rows.toString().contains("请作者喝养乐多"));

        // Section 2, cell 0 opens help directly as an ACTION_VIEW intent.
        tapCell(more, 2, 0);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.help-site.example/help", browser.getDataString());

        tapCell(more, 2, 2);
        // The support dialog is a DialogFragment committed through the looper, so it can only be
        // found by its tag after idling.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("support")).getDialog();
        assertEquals("donate@mail.example", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("donate@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayH5ScreenLoadsItsUrlOpensTheClientAsksAtEachCertificateErrorAndGoesBack() {
        String url = server.uploadHost() + "/files/auth.html";
        H5AuthActivity activity = Robolectric.buildActivity(H5AuthActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        // The screen's layout has no view IDs to look up, so the WebView is reached by position:
        // content root, then its first LinearLayout, then that layout's first child.
        WebView webView = (WebView) ((LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        alipay.signatures = new Signature[] {new Signature("00")};
        shadowOf(activity.getPackageManager()).installPackage(alipay);
        client.shouldOverrideUrlLoading(webView, "intent://platformapi/startapp?appId=20000067");
        assertEquals("alipays://platformapi/startApp?appId=20000067",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // A one-element array lets the anonymous handler bump a count that the test can read.
        int[] proceeded = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0]++;
            }
        };
        // Each certificate error must show its own warning: before each positive click the count
        // equals the errors already accepted (0, then 1). This shows that proceed is called only
        // from the dialog and that the earlier choice is not remembered.
        for (int error = 1; error <= 2; error++) {
            client.onReceivedSslError(webView, handler, null);
            ShadowLooper.idleMainLooper();
            AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(error - 1, proceeded[0]);
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, proceeded[0]);

        client.shouldOverrideUrlLoading(webView, url + "?step=2");
        // Setting canGoBack by hand makes back navigate within the WebView.
        shadowOf(webView).setCanGoBack(true); // what a WebView reports once a second page is in
        activity.onBackPressed();
        // Back goes back one page in the WebView and leaves the screen open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without a "url" extra, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(H5AuthActivity.class, new Intent()).setup().get().isFinishing());
    }
}
