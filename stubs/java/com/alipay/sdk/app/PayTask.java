// Stand-in for the Alipay SDK's PayTask (billing): no payment can be made here, so every order
// answers unpaid, as the user cancelling it would (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return p.a(q.CANCELED.a(), q.CANCELED.b(), "");
    }
}
