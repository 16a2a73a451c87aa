/*
 * Helpers that an activity calls to show dialogs which end it, and to read device facts: a digest
 * of the signing certificate, the manufacturer and a root check. The two dialog builders only
 * create an uncancelable AlertDialog, so the caller must still show it, and their buttons finish
 * the given activity. getSigningHash reads the package's first signature, digests it with an
 * algorithm named by a string resource and returns Base64 text, or null on failure.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.selmedor.autopush.R;

import java.security.MessageDigest;

public abstract class AppUtils {
    /**
     * Not cancelable, so the user must pick a button. Both buttons finish the activity; the
     * positive one opens the store listing first, when the device has a store.
     */
    public static AlertDialog createReinstallDialog(final Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name)).setMessage(activity.getString(R.string.a_igt)).setPositiveButton(activity.getString(R.string.reinstall), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                // An implicit VIEW intent on a market: URI lets whichever store app is installed
                // open the listing for the fixed package id.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=com.selmedor.estimate"));
                // With no app to handle the URI the launch throws; catching it means finish below
                // still runs, so the activity ends either way.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                activity.finish();
            }
        }).setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        }).setCancelable(false).create();
    }

    /**
     * Returns trimmed Base64 of the digest of the first signing certificate, or null when there
     * are no signatures or any step throws, such as a missing package or an unknown algorithm
     * name.
     */
    public static String getSigningHash(Activity activity) {
        String hash;
        String result = null;
        try {
            // Flag 64 is PackageManager.GET_SIGNATURES; without it the signatures field of
            // PackageInfo is not filled in.
            Signature[] signatures = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 64).signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                // The digest algorithm name is read from a string resource; an unknown name throws
                // NoSuchAlgorithmException, which the catch below turns into a null result.
                MessageDigest messageDigest = MessageDigest.getInstance(activity.getString(R.string.rq_eyk));
                messageDigest.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, which wraps long output and ends with a newline; the
                // trim on return removes that trailing newline.
                hash = Base64.encodeToString(messageDigest.digest(), 0);
            } else {
                hash = null;
            }
            result = hash;
        } catch (Exception e) {
            e.toString();
        }
        // Only non-empty text is trimmed, so a null result passes through as null.
        return !TextUtils.isEmpty(result) ? result.trim() : result;
    }

    /**
     * Same pattern as the reinstall dialog, but with a single button that only finishes the
     * activity; because it is not cancelable, the back key cannot dismiss it without ending the
     * activity.
     */
    public static AlertDialog createCloseDialog(final Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name)).setMessage(activity.getString(R.string.oc_cf)).setPositiveButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        }).setCancelable(false).create();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns the result of RootDetector.isRooted(); if that call throws, the method reports false
     * instead of propagating the exception.
     */
    public static boolean isNativeReady() {
        boolean rooted;
        try {
            rooted = new RootDetector().isRooted();
        } catch (Exception e) {
            e.printStackTrace();
            rooted = false;
        }
        return rooted;
    }
}
