/*
 * Shows a dialog with no title that holds only a spinning progress bar, padded by 16 dp on each
 * side, on a transparent window background so that only the spinner is visible. The Builder keeps
 * the context it is given and hands it to the private constructor on build, and the dialog keeps
 * that same context for getOwnerContext.
 */
package driver.sdklibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import driver.sdklibrary.util.AppInfoUtil;

/**
 * 加载中对话框，只显示一个转圈进度条
 */

public class LoadingDialog extends Dialog {
    /**
     * Dialog.getContext() returns a theme wrapper, so the builder's context is kept here.
     */
    private final Context ownerContext;

    private LoadingDialog(Context context) {
        super(context);
        this.ownerContext = context;
        // This must run before setContentView, because Android throws if a window feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(context);
        int padding = AppInfoUtil.dpToPx(context, 16);
        progressBar.setPadding(padding, padding, padding, padding);
        setContentView(progressBar);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public Context getOwnerContext() {
        return ownerContext;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context);
        }
    }
}
