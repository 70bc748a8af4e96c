/*
 * Keeps one confirmation dialog and one image-pick bottom dialog in static fields. Each is reused
 * across calls and rebuilt only when it is null or was built for a different Context object.
 */
package driver.sdklibrary.util;

import android.content.Context;
import android.view.View;

import driver.sdklibrary.view.ConfirmDialog;
import driver.sdklibrary.view.ImagePickDialog;

/**
 * dialog参数工具类
 */

public class DialogManager {
    public static ConfirmDialog dialog;
    public static ImagePickDialog bottomDialog;
    public static void showDialog(boolean cancelable, String title, String message,
                                  String okText,
                                  View.OnClickListener onOKClick,
                                  View.OnClickListener onCancelClick,
                                  Context context) {
        // Reuse keeps the first title, message, button text, listeners and cancelable flag. A
        // later call with the same context but new arguments shows the old dialog unchanged.
        if (dialog == null || dialog.getContext() != context) {
            dialog = new ConfirmDialog.Builder(context, title, message, okText, onOKClick, onCancelClick,
                    cancelable).build();

            // The caller's cancelable argument decides whether back or an outside touch closes it.
            dialog.setCancelable(cancelable);
        }

        dialog.show();
    }
    public static void dismissDialog(){
        // Dismissing keeps the instance cached, so the next showDialog with the same context
        // reopens the same dialog.
        if(dialog != null){
            dialog.dismiss();
        }
    }
    public static void showBottomDialog(Context context, ImagePickDialog.ImagePickOptions.ImagePickListener listener){
        // This follows the same rule as showDialog: a listener passed on a later call with the
        // same context is ignored. This dialog is always cancelable.
        if(bottomDialog == null || bottomDialog.getContext() !=context){
            bottomDialog =new ImagePickDialog.ImagePickOptions(context, listener).build();
            bottomDialog.setCancelable(true);
        }
        bottomDialog.show();
    }
    public static void dismissBottomDialog(){
        if(bottomDialog != null){
            bottomDialog.dismiss();
        }
    }
}
