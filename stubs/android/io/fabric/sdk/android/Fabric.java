// Stand-in for Fabric, not the real library.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * with() records the kits it is given and logs them; nothing is sent anywhere. As with the real
 * one, only the first call counts.
 */
public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric instance;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    /**
     * The context is never used here; the kits are only logged.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                instance.kits.add(kit);
                Log.i(TAG, "started kit " + kit.getIdentifier());
            }
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
