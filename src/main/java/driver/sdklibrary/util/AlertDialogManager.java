/*
 * Keeps one shared loading dialog that cannot be cancelled and reuses it across calls, building a
 * new one only when none exists or it belongs to another Context; dismissal happens only while it
 * is showing.
 */
package driver.sdklibrary.util;

import android.content.Context;
import android.util.Log;

import driver.sdklibrary.view.LoadingDialog;

/**
 * 弹框工具类
 */

public class AlertDialogManager {
    public static LoadingDialog dialog;
    public static void showAlert(Context context) {
        if (dialog != null) {
            Log.d("Alert", "is == " + (dialog.getOwnerContext() == context));
            Log.d("Alert", context + " == " + dialog.getOwnerContext());
        }
        // The context check uses reference identity, so the same dialog is shown again only for
        // the exact same Context object.
        if (dialog == null || dialog.getOwnerContext() != context) {
            Log.d("Alert", "enter");
            dialog = new LoadingDialog.Builder(context).build();
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    public static void dismissAlert() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
