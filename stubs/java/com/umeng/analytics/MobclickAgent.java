// Stand-in for Umeng analytics (an analytics service, not rebuilt): page views are only logged.
// The served SDK's bytecode fails verification once Robolectric instruments it.
package com.umeng.analytics;

import android.util.Log;

public class MobclickAgent {
    public static void onPageStart(String page) {
        Log.d("MobclickAgent", "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d("MobclickAgent", "page end " + page);
    }
}
