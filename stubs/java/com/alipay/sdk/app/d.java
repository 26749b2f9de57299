// Stand-in for the Alipay SDK's load time-out of H5AuthActivity: a page still loading after the
// time-out ends the screen with a network error.
package com.alipay.sdk.app;

public class d implements Runnable {
    private final H5AuthActivity activity;

    public d(H5AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        q result = q.NETWORK_ERROR;
        p.a = p.a(result.a(), result.b(), "");
        activity.finish();
    }
}
