// Stand-in for the Alipay SDK's utilities that H5AuthActivity calls: installed-app lookup with its
// signing certificate, url check and the user-agent suffix.
package com.alipay.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

public class i {
    public static class a {
        public final byte[] a;

        a(byte[] signature) {
            this.a = signature;
        }
    }

    /** The installed app's signing certificate, or null when the app is not installed. */
    public static a a(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            return signatures == null || signatures.length == 0 ? null : new a(signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The SHA-256 of a certificate in hex. */
    public static String a(byte[] signature) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(signature)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Only http and https pages are loaded. */
    public static boolean b(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static String c(Context context) {
        return " AlipaySDK(" + context.getPackageName() + ")";
    }
}
