// Stand-in for Fabric's Kit base class, used because the Fabric SDK is not available here.
package io.fabric.sdk.android;

public abstract class Kit {
}
