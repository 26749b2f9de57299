// Stand-in for the Alipay SDK's event statistics: events are only logged.
package com.alipay.sdk.app.statistic;

import android.util.Log;

public class a {
    public static void a(String category, String name, String detail) {
        Log.i("alipay", category + " " + name + " " + detail);
    }
}
