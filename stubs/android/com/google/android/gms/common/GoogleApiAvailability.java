// Stand-in for Google Play services' GoogleApiAvailability, not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Play services count as available when the device has their package, com.google.android.gms,
 * installed, and as missing otherwise. No error is one the user can resolve here: no dialog, no
 * resolution intent.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        // Always false here, unlike the real class, which treats a missing, disabled or outdated
        // Play services install as one the user can resolve.
        return false;
    }

    /** Returns null, as the real one does for an error the user cannot resolve. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }

    /** Returns null, as the real one does for an error the user cannot resolve. */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }
}
