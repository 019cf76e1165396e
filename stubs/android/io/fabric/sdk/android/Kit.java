// Stand-in for Fabric's Kit, not the real library.
package io.fabric.sdk.android;

/**
 * A service Fabric.with starts.
 */
public abstract class Kit {

    public abstract String getIdentifier();
}
