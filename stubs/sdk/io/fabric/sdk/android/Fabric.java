// Stand-in for Fabric (io.fabric.sdk.android), used because that SDK is not available here.
// It only keeps the kits it was given so they can be looked up again.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final List<Kit> kits = new ArrayList<Kit>();

    /**
     * Each call adds kits, whereas Fabric sets up only on its first call.
     */
    public static synchronized void with(Context context, Kit... given) {
        for (Kit kit : given) {
            kits.add(0, kit);
        }
    }

    /** The latest kit of the given class, or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
