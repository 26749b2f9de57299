/*
 * Shows a login web page in a full-screen WebView and turns the way that page ends into a value
 * stored in p.a before the activity closes. onCreate reads the "url" extra, configures the WebView
 * and loads the page. AuthWebViewClient then intercepts every navigation: app-launch URLs go to
 * the installed client, quit and result URLs are parsed, and all other URLs are loaded in place.
 * Page start and finish events show the loading dialog and arm or cancel a 30-second timeout on
 * the shared handler. Every exit, including the back key and the SSL dialog, goes through the
 * overridden finish(), which first wakes a thread waiting on AuthTask.a_3.
 */
package com.alipay.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.net.URLDecoder;

@SuppressLint({"DefaultLocale"})
public class H5AuthActivity extends Activity {
    private WebView webView;
    private Handler handler;
    // Set by any page load error and never cleared. After one failure, the back key ends the flow
    // with a network-error result instead of going back.
    private boolean pageError;
    // Posted with a 30000 ms delay each time a page starts and removed when a page finishes, so it
    // runs only when a load stalls for 30 seconds. It is built by d with this activity.
    private Runnable loadTimeout = new d(this);
    // Created lazily by showLoading and dropped by hideLoading, so each page start gets a fresh
    // dialog.
    com.alipay.sdk.widget.a loadingDialog;

    // Routes WebView callbacks back into the activity: errors set pageError, SSL failures ask the
    // user, navigations are filtered by URL, and page start and finish drive the loading dialog
    // and the timeout.
    final class AuthWebViewClient extends WebViewClient {
        private AuthWebViewClient() {
        }

        /**
         * The byte argument only selects this overload; it is ignored and the private constructor
         * does the work.
         */
        AuthWebViewClient(byte unused) {
            this();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Only recorded here; onBackPressed reads it.
            H5AuthActivity.this.pageError = true;
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }

        @Override
        public final void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
            com.alipay.sdk.app.statistic.a.a("net", "SSLAUTHError", "证书错误");
            // The dialog is built on the UI thread. The SslErrorHandler holds the load until
            // proceed or cancel is called on it.
            H5AuthActivity.this.runOnUiThread(new Runnable() {
                public final void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(H5AuthActivity.this);
                    builder.setMessage("请求登录的网页存在安全风险，是否继续访问？");
                    builder.setPositiveButton("继续访问", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Lets the WebView continue loading despite the certificate error.
                            sslErrorHandler.proceed();
                        }
                    });
                    builder.setNegativeButton("中断请求", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Refusing stores a result built from q.a(2) with empty text into p.a,
                            // cancels the held load and closes the activity.
                            q result = q.a(2);
                            p.a = p.a(result.a(), result.b(), "");
                            sslErrorHandler.cancel();
                            H5AuthActivity.this.finish();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the dialog (tapping outside it or pressing back) takes
                            // the same path as the negative button, so the flow always ends with a
                            // result.
                            q result = q.a(2);
                            p.a = p.a(result.a(), result.b(), "");
                            sslErrorHandler.cancel();
                            H5AuthActivity.this.finish();
                        }
                    });
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            // Back is turned into cancel so that it reaches the cancel listener.
                            // Returning true consumes every key, so no other key reaches the
                            // dialog.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialogInterface.cancel();
                            }
                            return true;
                        }
                    });
                    builder.create().show();
                }
            });
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returns true for every URL, so the WebView never navigates on its own. Ordinary URLs
            // are loaded explicitly in the last branch, and an empty URL is dropped.
            if (!TextUtils.isEmpty(url)) {
                // Both prefixes are compared in lowercase, so the scheme and path match in any
                // letter case.
                if (url.toLowerCase().startsWith("alipays://platformapi/startApp?".toLowerCase()) || url.toLowerCase().startsWith("intent://platformapi/startapp?".toLowerCase())) {
                    // Any Throwable, such as no activity being able to handle the intent, is
                    // swallowed and the WebView stays on its current page.
                    try {
                        // When i.a returns null for the client package, nothing is launched.
                        com.alipay.sdk.util.i.a appInfo = com.alipay.sdk.util.i.a(H5AuthActivity.this, "com.eg.android.AlipayGphone");
                        if (appInfo != null) {
                            String signature = com.alipay.sdk.util.i.a(appInfo.a);
                            // Only launch the Alipay client when its signature matches
                            if (signature == null || TextUtils.equals(signature, "b6cbad6cbd5ed0d209afc69ad3b7a617efaae9b3c47eabe0be42d924936fa78c8001b1fd74b079e5ff9690061dacfa4768e981a526b9ca77156ca36251cf2f906d105481374998a7e6e6e18f75ca98b8ed2eaf86ff402c874cca0a263053f22237858206867d210020daa38c48b20cc9dfd82b44a51aeb5db459b22794e2d649")) {
                                String target = url.startsWith("intent://platformapi/startapp") ? url.replaceFirst("intent://platformapi/startapp\\?", "alipays://platformapi/startApp?") : url;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                                H5AuthActivity.this.startActivity(intent);
                            } else {
                                com.alipay.sdk.app.statistic.a.a("biz", "ClientSignError", signature);
                            }
                        }
                    } catch (Throwable th) {
                    }
                } else if (TextUtils.equals(url, "sdklite://h5quit") || TextUtils.equals(url, "http://m.alipay.com/?action=h5quit")) {
                    // A bare quit URL stores p.a() into p.a and closes at once.
                    p.a = p.a();
                    H5AuthActivity.this.finish();
                } else if (url.startsWith("sdklite://h5quit?result=")) {
                    try {
                        String query = url.substring(url.indexOf("sdklite://h5quit?result=") + "sdklite://h5quit?result=".length());
                        // Without &end_code= the index becomes -1 + 10 = 9, so the text from the
                        // query's tenth character onward is parsed. A non-number throws, and the
                        // catch stores p.b().
                        int endCode = Integer.parseInt(query.substring(query.lastIndexOf("&end_code=") + "&end_code=".length()));
                        if (endCode == q.SUCCEEDED.a()) {
                            // Decoding happens only after the end code is found, so an encoded %26
                            // inside the result cannot fake the marker. In the example above, the
                            // decoded URL ends result=a&b&end_code=N, and resultText is a&b, cut
                            // at the last marker. Malformed % escapes throw into the catch.
                            String decoded = URLDecoder.decode(url);
                            String resultText = decoded.substring(decoded.indexOf("sdklite://h5quit?result=") + "sdklite://h5quit?result=".length(), decoded.lastIndexOf("&end_code="));
                            q result = q.a(endCode);
                            p.a = p.a(result.a(), result.b(), resultText);
                        } else {
                            // Any end code other than success collapses to the FAILED result with
                            // empty text, so the specific code is not kept.
                            q result = q.a(q.FAILED.a());
                            p.a = p.a(result.a(), result.b(), "");
                        }
                    } catch (Exception e) {
                        // Any parse, index or decode failure stores p.b().
                        p.a = p.b();
                    }
                    // Finishing is posted to the UI thread and skipped if the activity is already
                    // finishing, so this path never calls finish twice.
                    H5AuthActivity.this.runOnUiThread(new Runnable() {
                        public final void run() {
                            if (!H5AuthActivity.this.isFinishing()) {
                                H5AuthActivity.this.finish();
                            }
                        }
                    });
                } else {
                    // Every other URL, redirects included, is loaded in this same WebView.
                    webView.loadUrl(url);
                }
            }
            return true;
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            H5AuthActivity.this.showLoading();
            // Each page start posts another timeout. removeCallbacks in onPageFinished removes all
            // pending posts of the same Runnable, so one finish cancels them all.
            H5AuthActivity.this.handler.postDelayed(H5AuthActivity.this.loadTimeout, 30000L);
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            H5AuthActivity.this.hideLoading();
            H5AuthActivity.this.handler.removeCallbacks(H5AuthActivity.this.loadTimeout);
        }
    }

    private static void notifyAuthTask() {
        synchronized (AuthTask.a_3) {
            try {
                AuthTask.a_3.notify();
            } catch (Exception e) {
            }
        }
    }

    // If showing throws, the reference is cleared so the next page start builds a new dialog
    // instead of reusing the failed one.
    private void showLoading() {
        if (this.loadingDialog == null) {
            this.loadingDialog = new com.alipay.sdk.widget.a(this, "正在加载");
        }
        try {
            this.loadingDialog.a();
        } catch (Exception e) {
            this.loadingDialog = null;
        }
    }

    // Clears the reference even when no dialog existed, which keeps the lazy creation in
    // showLoading consistent.
    private void hideLoading() {
        if (this.loadingDialog != null) {
            this.loadingDialog.b();
        }
        this.loadingDialog = null;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras;
        String pageUrl;
        // If reading the extras throws, the activity closes before any view exists.
        try {
            extras = getIntent().getExtras();
            pageUrl = extras == null ? null : extras.getString("url");
        } catch (Exception e) {
            finish();
            return;
        }
        // Setup runs only when extras exist and i.b accepts the URL. Otherwise control falls
        // through to the finish() call at the end.
        boolean validUrl = extras != null && com.alipay.sdk.util.i.b(pageUrl);
        if (validUrl) {
            // Must come before setContentView, because window features cannot be requested once
            // content has been added.
            super.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Bound to the main looper, so the load timeout runs on the UI thread.
            this.handler = new Handler(getMainLooper());
            LinearLayout linearLayout = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            setContentView(linearLayout, layoutParams);
            this.webView = new WebView(getApplicationContext());
            // The same params object is reused. Setting weight 1 after setContentView affects only
            // the WebView, which then fills the vertical layout.
            layoutParams.weight = 1.0f;
            this.webView.setVisibility(View.VISIBLE);
            linearLayout.addView(this.webView, layoutParams);
            WebSettings settings = this.webView.getSettings();
            // The string returned by i.c is appended to the default user agent rather than
            // replacing it.
            settings.setUserAgentString(settings.getUserAgentString() + com.alipay.sdk.util.i.c(getApplicationContext()));
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Raises the minimum font size by 8 over the WebView's default.
            settings.setMinimumFontSize(settings.getMinimumFontSize() + 8);
            settings.setAllowFileAccess(false);
            settings.setTextSize(WebSettings.TextSize.NORMAL);
            this.webView.setVerticalScrollbarOverlay(true);
            this.webView.setWebViewClient(new AuthWebViewClient((byte) 0));
            this.webView.setDownloadListener(new DownloadListener() {
                private boolean started = false;

                public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (!this.started) {
                        this.started = true;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            H5AuthActivity.this.startActivity(intent);
                        } catch (Throwable th) {
                        }
                        try {
                            H5AuthActivity.this.finish();
                        } catch (Throwable th2) {
                        }
                    }
                }
            });
            this.webView.loadUrl(pageUrl);
            // Downloads are not handled inside the WebView. The first one opens its URL with
            // ACTION_VIEW and closes the activity, and the started flag turns any later downloads
            // into no-ops. Both steps swallow failures, so the activity still closes when no app
            // can open the URL.
            this.webView.setDownloadListener(new DownloadListener() {
                private boolean started = false;

                public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (!this.started) {
                        this.started = true;
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            H5AuthActivity.this.startActivity(intent);
                        } catch (Throwable th) {
                        }
                        try {
                            H5AuthActivity.this.finish();
                        } catch (Throwable th2) {
                        }
                    }
                }
            });
            // setDomStorageEnabled is looked up by reflection on API 7 and later, so an absent
            // method only ends in the ignored exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                try {
                    Method method = this.webView.getSettings().getClass().getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
                    if (method != null) {
                        method.invoke(this.webView.getSettings(), new Object[]{Boolean.valueOf(true)});
                    }
                } catch (Exception e3) {
                }
            }
            // Removes three named JavaScript interfaces from the WebView. Failures are swallowed,
            // with a reflective attempt as the fallback.
            try {
                this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
                this.webView.removeJavascriptInterface("accessibility");
                this.webView.removeJavascriptInterface("accessibilityTraversal");
            } catch (Throwable th2) {
                try {
                    Method method2 = this.webView.getClass().getMethod("removeJavascriptInterface", new Class[0]);
                    if (method2 != null) {
                        method2.invoke(this.webView, new Object[]{"searchBoxJavaBridge_"});
                        method2.invoke(this.webView, new Object[]{"accessibility"});
                        method2.invoke(this.webView, new Object[]{"accessibilityTraversal"});
                    }
                } catch (Throwable th3) {
                }
            }
            // On API 19 and later, the WebView serves cached content when present, even if
            // expired, and uses the network only when nothing is cached.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            return;
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // When history exists, a recorded page error ends the flow with the NETWORK_ERROR result
        // instead of going back. Without an error, the WebView steps back one page.
        if (this.webView.canGoBack()) {
            if (this.pageError) {
                q result = q.a(q.NETWORK_ERROR.a());
                p.a = p.a(result.a(), result.b(), "");
                finish();
            } else {
                this.webView.goBack();
            }
            return;
        }
        // With no history left, back stores p.a() and closes, the same as the plain quit URL.
        p.a = p.a();
        finish();
    }

    @Override
    public void finish() {
        // Notifying on AuthTask.a_3 before super.finish wakes one thread waiting on that monitor.
        // notify requires holding the lock, hence the synchronized block. Failures are ignored so
        // the activity still finishes.
        synchronized (AuthTask.a_3) {
            try {
                AuthTask.a_3.notify();
            } catch (Exception e) {
            }
        }
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is stripped of child views, destroyed and nulled so the destroyed instance
        // is not reused. The field is null here when onCreate ended early.
        if (this.webView != null) {
            this.webView.removeAllViews();
            try {
                this.webView.destroy();
            } catch (Throwable th) {
            }
            this.webView = null;
        }
    }
}
