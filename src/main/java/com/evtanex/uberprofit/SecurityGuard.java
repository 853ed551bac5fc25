/*
 * Decides whether the app may run by checking, in order, that the clock is before a fixed test
 * expiry and that the SHA-256 digest of the installed package's first signing certificate equals a
 * fixed expected value. blockReason returns an empty string when nothing blocks, or a Romanian
 * message otherwise. status builds on it by adding the version label, the days left and the
 * signature state.
 */
package com.evtanex.uberprofit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public final class SecurityGuard {
    private static final long TEST_EXPIRES_AT_MS = 1782821541565L;
    private static final String EXPECTED_CERT_SHA256 = "861f71a1e545cf4b4e74e87797a8b10afa6b446e0822649fd61477381fb0957e";
    private static final String APP_VERSION_LABEL = "SmartDrive Lite v1.13.3 UI Clean Permissions Auto Check";

    private SecurityGuard() {}

    /**
     * An empty result means allowed. Any exception, including one from the package lookup, becomes
     * a block message naming the exception class, so a failed check still blocks.
     */
    public static String blockReason(Context context) {
        try {
            if (System.currentTimeMillis() > TEST_EXPIRES_AT_MS) {
                return "Versiunea de test a expirat. Cere un APK nou.";
            }
            String expected = EXPECTED_CERT_SHA256.trim();
            // An expected value of 20 characters or fewer turns the signature check off, and the
            // method allows the app.
            if (expected.length() <= 20) return "";
            String actual = certificateSha256(context);
            if (actual.length() == 0) return "Nu pot verifica semnătura APK.";
            if (!normalize(expected).equals(normalize(actual))) return "APK modificat sau semnat cu altă cheie.";
            return "";
        } catch (Throwable e) {
            return "Verificare securitate eșuată: " + e.getClass().getSimpleName();
        }
    }

    public static String status(Context context) {
        String block = blockReason(context);
        if (block.length() > 0) return block;
        long now = System.currentTimeMillis();
        // Remaining days are rounded up.
        long days = TEST_EXPIRES_AT_MS - now > 0 ? Math.max(1L, (1782907941564L - now) / 86_400_000L) : 0L;
        return APP_VERSION_LABEL + " · expiră în " + days + " zile · " +
                (EXPECTED_CERT_SHA256.trim().length() == 0 ? "semnătură: nefixată" : "semnătură: verificată");
    }

    @SuppressWarnings("deprecation")
    private static String certificateSha256(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        Signature[] signatures;
        // From API 28, signingInfo replaces the deprecated signatures field. With several signers
        // the current APK signers are used, otherwise the certificate history.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return "";
            if (info.signingInfo.hasMultipleSigners()) signatures = info.signingInfo.getApkContentsSigners();
            else signatures = info.signingInfo.getSigningCertificateHistory();
        } else {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = info.signatures;
        }
        // Only the first certificate is hashed, and it is written as colon-separated uppercase hex
        // pairs, so a byte 0x0a gives "0A".
        if (signatures == null || signatures.length == 0) return "";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) sb.append(':');
            int b = digest[i] & 0xff;
            if (b < 16) sb.append('0');
            sb.append(Integer.toHexString(b).toUpperCase(Locale.US));
        }
        return sb.toString();
    }

    private static String normalize(String value) {
        // Dropping colons and spaces and uppercasing lets a plain lowercase hex constant equal the
        // colon-separated form built by certificateSha256.
        return value == null ? "" : value.replace(":", "").replace(" ", "").trim().toUpperCase(Locale.US);
    }
}
