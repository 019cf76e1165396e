/*
 * Ties a location helper to an activity's lifecycle. The helper is created with the activity and
 * searches for a location between start and stop. Activity results and permission results are
 * forwarded to it, and other code reaches it through getLocationHelper.
 */
package com.zenrirex.location;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.zenrirex.app.RBActivity;
import com.zenrirex.app.modular.ActivityModule;

public class ActivityModuleLocation extends ActivityModule {
    private final RBLocationHelper locationHelper;

    public static final String TAG = "RBActivityHelperLocation";

    public ActivityModuleLocation(RBActivity activity) {
        super(activity);
        locationHelper = new RBLocationHelper(activity);
    }

    public RBLocationHelper getLocationHelper() {
        return locationHelper;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        locationHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);

        // Search begins only after the base class has finished its start handling.
        locationHelper.startSearch();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Search stops before the base stop handling runs, the reverse of the start order.
        locationHelper.stopSearch();

        super.onStop(owner);
    }
}
