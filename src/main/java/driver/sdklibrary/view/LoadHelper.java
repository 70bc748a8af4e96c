/*
 * A frame that stacks a spinner, an error text and an empty-state text and shows one at a time,
 * starting in the loading state. Callers switch states with showLoading, showError and showEmpty.
 * Tapping the error text calls the reload listener if one is set, and the empty text can be
 * replaced.
 */
package driver.sdklibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import driver.sdklibrary.R;

/**
 * 列表加载状态视图：加载中、加载失败（点击重试）、无数据
 */

public class LoadHelper extends FrameLayout {
    private ProgressBar loadingView;
    private TextView errorView;
    private TextView emptyView;
    private OnReloadListener onReloadListener;

    public LoadHelper(Context context) {
        super(context);
        init(context);
    }

    public LoadHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this, so all three child views exist before any show call or setter.
     */
    private void init(Context context) {
        loadingView = new ProgressBar(context);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        errorView = createText(context, R.string.view_load_failed_tap_reload);
        errorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setOnReloadListener has been called does nothing.
                if (onReloadListener != null) {
                    onReloadListener.onReload();
                }
            }
        });

        emptyView = createText(context, R.string.view_no_data);
        showLoading();
    }

    private TextView createText(Context context, int textId) {
        TextView textView = new TextView(context);
        textView.setText(textId);
        textView.setGravity(Gravity.CENTER);
        // Each text fills the whole frame with centred text, so in the error state the entire area
        // can be tapped to reload.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return textView;
    }

    /**
     * Views are compared by reference, so passing a view other than the three children hides all
     * of them.
     */
    private void show(View visibleView) {
        loadingView.setVisibility(visibleView == loadingView ? VISIBLE : GONE);
        errorView.setVisibility(visibleView == errorView ? VISIBLE : GONE);
        emptyView.setVisibility(visibleView == emptyView ? VISIBLE : GONE);
    }

    public void showLoading() {
        show(loadingView);
    }

    public void showError() {
        show(errorView);
    }

    public void showEmpty() {
        show(emptyView);
    }

    /**
     * Takes a string resource id. The new text stays across state changes, because show only
     * toggles visibility.
     */
    public void setEmptyHint(int resId) {
        emptyView.setText(resId);
    }

    public void setOnReloadListener(OnReloadListener listener) {
        this.onReloadListener = listener;
    }

    /**
     * 加载失败后点击重试的回调
     */
    public interface OnReloadListener {
        void onReload();
    }
}
