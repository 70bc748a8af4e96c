/*
 * Full-screen page that loads the user agreement in a WebView with JavaScript and zoom turned on,
 * and shows a progress bar while pages load. Links opened inside the page load in the same
 * WebView. Long presses are consumed, and the back image closes the activity.
 */
package driver.sdklibrary.ui.login;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import driver.sdklibrary.R;
import driver.sdklibrary.ui.BaseActivity;
import driver.sdklibrary.util.LocaleUtils;

public class WebviewActivity extends BaseActivity{
    private WebView webView;
    private ProgressBar progressBar;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_user_agreement;
    }

    @Override
    protected void initView() {
        ImageView ivFinish=findViewById(R.id.iv_back) ;
        webView=findViewById(R.id.webView);
        progressBar=findViewById(R.id.progress_bar);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//支持js
        settings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        settings.setLoadWithOverviewMode(true);//缩放至屏幕大小
        settings.setBuiltInZoomControls(true);//出现缩放工具
        settings.setSupportZoom(true);//支持缩放，默认为true
        // Returning true consumes the long press, so the WebView's own long-press handling, such
        // as text selection, does not start.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100, and any lower value shows it again, so each new page load
                // brings it back.
                if(newProgress==100){
                    progressBar.setVisibility(View.GONE);
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        // 监听链接跳转
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps every followed link inside
                // this WebView rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        // The language code from LocaleUtils.getLanguageCode is passed as the "local" query parameter
        // to select the agreement text.
        webView.loadUrl("https://sdk.vendor.example/api/user_agreement?local="+LocaleUtils.getLanguageCode());
        // Closing only finishes this activity, so the registration screen underneath shows again.
        ivFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
