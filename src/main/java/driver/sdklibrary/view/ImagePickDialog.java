/*
 * Shows a dialog pinned to the bottom of the screen, with three full-width stacked buttons: take a
 * photo, pick from the gallery, and cancel. Each button forwards its click to one method of an
 * ImagePickListener. ImagePickOptions holds the context and listener, and its build creates the
 * dialog through the private constructor, so each call gives a new dialog.
 */
package driver.sdklibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import driver.sdklibrary.R;

/**
 * 底部选图对话框：拍照、从相册选择、取消
 */

public class ImagePickDialog extends Dialog {

    /**
     * The click handlers call the listener directly and do not dismiss the dialog themselves, so
     * closing it is left to the listener's methods.
     */
    private ImagePickDialog(Context context, final ImagePickOptions.ImagePickListener listener) {
        super(context);
        // The title feature has to be removed before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addButton(root, R.string.view_take_photo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTakePhoto();
            }
        });
        addButton(root, R.string.view_pick_from_gallery, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPickFromGallery();
            }
        });
        addButton(root, R.string.view_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        setContentView(root);

        // The window settings are applied after the content is set, and only when a window exists.
        // Bottom gravity with a full-width layout makes the dialog span the screen width at the
        // bottom.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void addButton(LinearLayout root, int textId, View.OnClickListener listener) {
        Button button = new Button(root.getContext());
        button.setText(textId);
        button.setOnClickListener(listener);
        // Each button fills the width and is appended below the last one, so the order of
        // addButton calls above is the order on screen.
        root.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public static class ImagePickOptions {
        private final Context context;
        private final ImagePickListener listener;

        public ImagePickOptions(Context context, ImagePickListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public ImagePickDialog build() {
            return new ImagePickDialog(context, listener);
        }

        /**
         * 三个按钮的点击回调
         */
        public interface ImagePickListener {
            void onTakePhoto();

            void onPickFromGallery();

            void onCancel();
        }
    }
}
