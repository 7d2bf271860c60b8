/*
 * Checks an APK's signature with apksig for the single platform level sdk and maps the outcome to
 * a status. The result is TRUSTED only when verification passes through scheme v2 or v3, there is
 * exactly one signer certificate, and that certificate's SHA-256 in lowercase hex equals
 * CERT_SHA256. A malformed APK or a mismatch gives MODIFIED, while I/O and other failures give
 * UNAVAILABLE.
 */
package com.valravo.resot;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkFormatException;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Locale;

/** Verifies complete APK Signature Scheme v2/v3 integrity for distributed packages. */
public final class ReleaseTrust {
    public enum Status { TRUSTED, MODIFIED, UNAVAILABLE }
    // SHA-256 fingerprint of the expected APK signing certificate.
    public static final String CERT_SHA256 = "a54b28d5675941c1d39d6937b4f8e4c69966dede417aca2785bd8dc840c8d1d8";

    public static Status verify(File apk, int sdk) {
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(apk)
                    .setMinCheckedPlatformVersion(sdk)
                    .setMaxCheckedPlatformVersion(sdk)
                    .build()
                    .verify();
            if (!result.isVerified()
                    || !(result.isVerifiedUsingV2Scheme() || result.isVerifiedUsingV3Scheme())) {
                return Status.MODIFIED;
            }
            // More than one signer, or none, counts as modified without looking at any
            // certificate.
            if (result.getSignerCertificates().size() != 1) return Status.MODIFIED;
            X509Certificate certificate = result.getSignerCertificates().get(0);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder observed = new StringBuilder();
            for (byte value : digest) {
                // Masking with 0xff keeps each byte to two hex digits, so a byte of -1 prints as
                // ff rather than a sign-extended value.
                observed.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return CERT_SHA256.equals(observed.toString()) ? Status.TRUSTED : Status.MODIFIED;
        } catch (ApkFormatException e) {
            return Status.MODIFIED;
        } catch (IOException | NoSuchAlgorithmException e) {
            return Status.UNAVAILABLE;
        } catch (Exception e) {
            androidFreeLog(e);
            return Status.UNAVAILABLE;
        }
    }

    private ReleaseTrust() {}

    private static void androidFreeLog(Exception e) {
        System.err.println("[INTEGRITY] Verification unavailable: " + e.getClass().getSimpleName());
    }
}
