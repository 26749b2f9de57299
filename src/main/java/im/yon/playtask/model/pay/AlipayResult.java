package im.yon.playtask.model.pay;

import android.text.TextUtils;

/**
 * Reads the status out of the string PayTask.pay returns, which has the form
 * "resultStatus={9000};memo={...};result={...}".
 */
public class AlipayResult {
    private static final String STATUS_PREFIX = "resultStatus={";

    private String resultStatus;

    public AlipayResult(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return;
        }

        for (String part : raw.split(";")) {
            if (part.startsWith(STATUS_PREFIX) && part.endsWith("}")) {
                resultStatus = part.substring(STATUS_PREFIX.length(), part.length() - 1);
                break;
            }
        }
    }

    // 9000: the order is paid.
    public boolean isSuccess() {
        return "9000".equals(resultStatus);
    }

    // 8000: the payment is still being confirmed.
    public boolean isProcessing() {
        return "8000".equals(resultStatus);
    }

    // 6001: the user left the payment.
    public boolean isCanceled() {
        return "6001".equals(resultStatus);
    }
}
