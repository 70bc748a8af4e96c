package driver.sdklibrary.googlepay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for in-app billing.
 * Notifies the listener when a broadcast is received.
 */

public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Stays null until a listener is assigned; while null, every broadcast is dropped.
     */
    private BroadcastListener listener;

    /**
     * Notify the listener.
     * @param context the context
     * @param intent the intent that is broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes this receiver a no-op rather than a crash.
        if (listener != null)
            listener.onBroadcast();
    }

    /**
     * The interface that listeners should implement if they want to receive in-app billing broadcast.
     */
    public interface BroadcastListener {
        /**
         * Called when a broadcast is received.
         */
        void onBroadcast();
    }
}
