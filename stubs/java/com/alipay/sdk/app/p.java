// Stand-in for the Alipay SDK's auth result holder that H5AuthActivity fills: the last result string.
package com.alipay.sdk.app;

public class p {
    public static String a;

    public static String a(int status, String memo, String result) {
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }

    /** The user left the page: canceled. */
    public static String a() {
        q canceled = q.CANCELED;
        return a(canceled.a(), canceled.b(), "");
    }

    /** The page's answer could not be read: a parameter error. */
    public static String b() {
        q error = q.PARAMS_ERROR;
        return a(error.a(), error.b(), "");
    }
}
