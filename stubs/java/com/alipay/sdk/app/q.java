// Stand-in for the Alipay SDK's result codes that H5AuthActivity reads: code and memo of each.
package com.alipay.sdk.app;

public enum q {
    SUCCEEDED(9000, "处理成功"),
    FAILED(4000, "系统繁忙，请稍后再试"),
    CANCELED(6001, "用户取消"),
    NETWORK_ERROR(6002, "网络连接异常"),
    PARAMS_ERROR(4001, "参数错误");

    private final int code;
    private final String memo;

    q(int code, String memo) {
        this.code = code;
        this.memo = memo;
    }

    public int a() {
        return code;
    }

    public String b() {
        return memo;
    }

    /** The result of a code; H5AuthActivity passes 2 for a refused certificate, which is a failure. */
    public static q a(int code) {
        for (q result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return FAILED;
    }
}
