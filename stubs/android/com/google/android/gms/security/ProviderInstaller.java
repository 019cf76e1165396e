// Stand-in for Google Play services' ProviderInstaller, not the real library.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * The device's own security provider is kept as it is. The install is reported done when Play
 * services are installed on the device, and failed with their result code when they are not; the
 * listener hears it on the main thread, posted after the call returns.
 */
public class ProviderInstaller {

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        final int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A failure here always passes a null recovery intent, where the real installer
                // can pass one that lets the user fix the problem.
                if (result == ConnectionResult.SUCCESS)
                    listener.onProviderInstalled();
                else
                    listener.onProviderInstallFailed(result, null);
            }
        });
    }
}
