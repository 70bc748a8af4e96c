/*
 * Loads a payment page given by the "url" extra into a WebView and reports the page's result back
 * to analytics. The page calls pay_callback on the object registered as "MyInterface", which
 * forwards the code and message to trackPayEvent as a "recharge" event. The back key and the
 * on-screen back button both go through the same exit confirmation, so the screen only closes
 * after the user confirms. A progress bar follows the load and is hidden once progress reaches
 * 100.
 */
package driver.sdklibrary.ui.personal;

import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.appsflyer.AppsFlyerLib;

import driver.sdklibrary.R;
import driver.sdklibrary.util.DateUtils;
import driver.sdklibrary.util.DialogManager;
import driver.sdklibrary.ui.BaseActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付页面，通过 WebView 加载支付链接
 */
public class ActivityPayfastWebView extends BaseActivity {
    /**
     * Set up in initView; every setting and client below must be applied to it before loadUrl is
     * called.
     */
    protected WebView webView;


    /**
     * Sends an analytics event carrying the page's code and message plus the current time,
     * formatted with DateUtils.dateTimePattern, under the key "loginsucces_time".
     */
    private void trackPayEvent(int code, String message,String eventName) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("code", code);
        eventValue.put("message", message);
        eventValue.put("loginsucces_time", String.valueOf(DateUtils.formatDate(new Date(), DateUtils.dateTimePattern)));
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, eventValue);
    }

    /**
     * The back key does not close the screen directly; it asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        showExitConfirm();
    }

    /**
     * The positive button dismisses the dialog and finishes the activity; the negative button only
     * dismisses it, leaving the payment page loaded.
     */
    private void showExitConfirm() {
        DialogManager.showDialog(true, getString(R.string.are_you_sure_cancel_pay),
                getString(R.string.pay_exit_ok), getString(R.string.pay_exit_cancle),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogManager.dismissDialog();
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogManager.dismissDialog();
                    }
                }, ActivityPayfastWebView.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation when the screen is
        // left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.webview_progress;
    }

    @Override
    protected void initView() {
        //用于显示等待图标的进度条
        final ProgressBar progressBar = findView(R.id.progress_bar);

        ImageButton back = findView(R.id.ic_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitConfirm();
            }
        });

        webView = findView(R.id.webView);
        // JavaScript must be on for the page to reach the object registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // The page reaches it as window.MyInterface, so this name must match what the payment page
        // calls.
        webView.addJavascriptInterface(new MyInterface(), "MyInterface");

        // Returning true consumes long presses, so the WebView shows no text selection or context
        // menu.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 网页加载进度条
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());

        // Requires the starting intent to carry extras with a "url" string; with no extras at all,
        // getExtras() returns null and this line throws.
        String url = getIntent().getExtras().getString("url");
        webView.loadUrl(url);
    }

    /**
     * 向Js暴露的回调接口类
     */
    private class MyInterface {

        /**
         * The WebView calls this on its own bridge thread, not the UI thread; it only logs and
         * tracks the event and does not close the screen.
         */
        @JavascriptInterface
        public void pay_callback(int code, String message) {
            Log.d("debug", "===  callback  ===code = " + code + "\tmessage" + message);
            trackPayEvent(code, message,"recharge");
        }
    }
}
