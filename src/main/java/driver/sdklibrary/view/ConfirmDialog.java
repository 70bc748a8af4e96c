/*
 * Builds a dialog in code with an optional centred title above a row of up to two equal-width
 * buttons. All settings come from a Builder whose fields are fixed when it is created. build
 * passes the Builder to the private constructor, which lays out the views and sets them as
 * content. Each button is added only when it has a listener, and it falls back to a platform label
 * when its text is empty.
 */
package driver.sdklibrary.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.sdklibrary.util.AppInfoUtil;

/**
 * 确认对话框：一行标题，下面最多两个按钮
 * The button labelled message runs onOKClick, the button labelled okText runs onCancelClick
 * (this is how every caller uses it). A button without a listener is hidden.
 */

public class ConfirmDialog extends Dialog {

    private ConfirmDialog(Builder builder) {
        super(builder.context);
        Context context = builder.context;
        // This must run before setContentView, since requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);

        int padding = AppInfoUtil.dpToPx(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is half of the other sides. At density 2, padding is 40 px, so the
        // bottom gets 20 px below the buttons.
        root.setPadding(padding, padding, padding, padding / 2);

        TextView titleView = new TextView(context);
        titleView.setText(builder.title);
        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER);
        // A null or empty title uses GONE, so the title takes no space. The buttons then start at
        // the top, after their own margin.
        titleView.setVisibility(TextUtils.isEmpty(builder.title) ? View.GONE : View.VISIBLE);
        root.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin separates the button row from the title. With the title hidden, it still
        // leaves this gap at the top.
        rowParams.topMargin = padding;
        root.addView(buttonRow, rowParams);

        // The message button is the dismissive one in the callers, so its default word is "Cancel";
        // the okText button confirms, so its default word is "OK".
        addButton(buttonRow, builder.message, android.R.string.cancel, builder.onOKClick);
        addButton(buttonRow, builder.okText, android.R.string.ok, builder.onCancelClick);

        setContentView(root);
    }

    private void addButton(LinearLayout row, String label, int defaultLabel, View.OnClickListener listener) {
        // When there is no listener, nothing is added, so the other button takes the whole row
        // through its weight. If both listeners are null, the row stays empty.
        if (listener == null) {
            return;
        }
        Button button = new Button(row.getContext());
        if (TextUtils.isEmpty(label)) {
            button.setText(defaultLabel);
        } else {
            button.setText(label);
        }
        button.setOnClickListener(listener);
        // A width of 0 with weight 1 splits the row evenly among the buttons that were added.
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * All values are set in one constructor call. Each build call creates a new dialog from the
     * same values.
     */
    public static class Builder {
        private final Context context;
        private final String title;
        private final String message;
        private final String okText;
        private final View.OnClickListener onOKClick;
        private final View.OnClickListener onCancelClick;
        private final boolean cancelable;

        public Builder(Context context, String title, String message, String okText,
                       View.OnClickListener onOKClick, View.OnClickListener onCancelClick,
                       boolean cancelable) {
            this.context = context;
            this.title = title;
            this.message = message;
            this.okText = okText;
            this.onOKClick = onOKClick;
            this.onCancelClick = onCancelClick;
            this.cancelable = cancelable;
        }

        public ConfirmDialog build() {
            return new ConfirmDialog(this);
        }
    }
}
