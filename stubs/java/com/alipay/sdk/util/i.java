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

    /** The RSA public key (modulus, in hex) of a signing certificate, or null. */
    public static String a(byte[] signature) {
        try {
            java.security.cert.Certificate certificate = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream(signature));
            java.security.PublicKey key = certificate.getPublicKey();
            return key instanceof java.security.interfaces.RSAPublicKey
                    ? ((java.security.interfaces.RSAPublicKey) key).getModulus().toString(16) : null;
        } catch (Exception e) {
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
