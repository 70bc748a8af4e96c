/*
 * Lets the player pay for an order described by the JSON "payKey" extra, either through a web
 * payment page or through Google Play billing. Both paths first register the order with
 * SdkApi.recharge, sending the extended JSON with a signature made of its Md5Utils.md5 digest, a
 * timestamp and a fixed suffix. Web pay then opens a WebView at the pay URL; Google Pay keeps the
 * returned order number and product id, queries the inventory, consumes any purchase of the same
 * product still owned, launches the purchase with the order number as payload, checks that payload
 * and notifies the server. Billing failures are reported to AppsFlyer with a numeric code and
 * shown in an alert, and closing the screen disposes the billing helper and calls the static
 * payEndListener.
 */
package driver.sdklibrary.ui.personal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;

import driver.sdklibrary.R;
import driver.sdklibrary.api.RequestOptions;
import driver.sdklibrary.api.ResultCallback;
import driver.sdklibrary.api.SdkApi;
import driver.sdklibrary.api.ToastUtil;
import driver.sdklibrary.api.http.callback.Callback;
import driver.sdklibrary.bean.BaseNetBean;
import driver.sdklibrary.bean.PayResultData;
import driver.sdklibrary.config.PrefsStore;
import driver.sdklibrary.googlepay.Purchase;
import driver.sdklibrary.googlepay.IabResult;
import driver.sdklibrary.googlepay.Inventory;
import driver.sdklibrary.googlepay.PayHelper;
import driver.sdklibrary.interfaces.OnPayEnd;
import driver.sdklibrary.ui.BaseDialog;
import driver.sdklibrary.util.AlertDialogManager;
import driver.sdklibrary.util.DateUtils;
import driver.sdklibrary.util.HttpConfig;
import driver.sdklibrary.util.Md5Utils;
import driver.sdklibrary.util.PayParamUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

//充值
public class RechargeActivity extends BaseDialog {
    /**
     * Order JSON from the launching intent; it must parse and contain product_id, or startPay
     * returns with no request sent.
     */
    private String payKey;
    private String logTag = "RechargeActivity";
    /**
     * Set only from a Google Pay recharge response and read by the billing listeners below.
     */
    private String productId;
    private String orderNumber;
    /**
     * False until billing setup reports success; a Google Pay tap before that shows a toast and
     * starts nothing.
     */
    private boolean gpaySupported;
    private PayHelper payHelper;
    /**
     * Passed to launchPurchase and used in onActivityResult to route only billing results to the
     * helper.
     */
    private int requestCode = 1001;
    /**
     * Static, so it outlives this screen; onDestroy calls it whatever the payment outcome was.
     */
    public static OnPayEnd payEndListener;
    private final String webPayMode = "WebPay";
    private final String googlePayMode = "GooglePay";

    @Override
    protected int getLayoutId() {
        return R.layout.custom_prompt_dialog1;
    }

    @Override
    protected void initView() {
        payKey = getIntent().getStringExtra("payKey");
        payHelper = new PayHelper(this, getResources().getString(R.string.googlepay_key));
        payHelper.setDebugLogging(true);
        payHelper.startSetup(new PayHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.d("GooglePay", "code " + result);
                gpaySupported = result.isSuccess();
            }
        });

        View webpayLayout = findView(R.id.webpay);
        webpayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startPay(webPayMode);
            }
        });
        // The web pay option is shown only while PrefsStore reports it open.
        webpayLayout.setVisibility(PrefsStore.isWebPayOpen() ? View.VISIBLE : View.GONE);

        findView(R.id.googlepay).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!gpaySupported) {
                    ToastUtil.showToast(context, R.string.canot_support_gpay);
                    return;
                }
                startPay(googlePayMode);
            }

        });
        findView(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startPay(final String payMode) {
        String payParams = null;
        // Kept local and final so the response callback can copy it into the field only once the
        // order exists.
        final String productId;
        try {
            Log.i("GooglePay", PayParamUtils.parse(payKey).toString());
            JSONObject jsonObject = new JSONObject(payKey);
            // Adds pay_mode, key and player_id to the order JSON; getString throws JSONException
            // when product_id is missing, which ends startPay before the progress alert appears.
            jsonObject.put("pay_mode",
                    payMode);
            jsonObject.put("key", getResources().getString(R.string.app_key));
            jsonObject.put("player_id", HttpConfig.getHttpBean().getData().getId());
            productId = jsonObject.getString("product_id");
            payParams = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The same timestamp goes into the signature and the request, in the order digest, then
        // timestamp millis, then the suffix.
        String timestamp = System.currentTimeMillis() + "";
        StringBuilder sb = new StringBuilder().append(Md5Utils.md5(payParams.toString())).append(timestamp).
                append("SIGN_SALT_PLACEHOLDER");
        String sign = sb.toString();

        // The progress alert stays up through the Google chain and is dismissed at each step's end
        // or failure.
        AlertDialogManager.showAlert(this);
        SdkApi.recharge(context, payParams, sign, timestamp, new Callback() {

            @Override
            public void onResponse(String response, int id) {
                // Only the web path dismisses the alert here; the Google path keeps it until
                // inventory or consumption finishes.
                if (webPayMode.equals(payMode)) {
                    AlertDialogManager.dismissAlert();
                    PayResultData resBean = new Gson().fromJson(response, PayResultData.class);
                    String playerId = resBean.getData().getPlayer_id();
                    String orderNumber = resBean.getData().getOrder_number();
                    String payUrl = SdkApi.buildPayCategoryUrl(
                            getResources().getString(R.string.app_key), playerId, orderNumber);
                    Intent intent = new Intent(RechargeActivity.this, ActivityPayfastWebView.class);
                    intent.putExtra("url", payUrl);
                    startActivity(intent);
                } else if (googlePayMode.equals(payMode)) {
                    PayResultData resBean = new Gson().fromJson(response, PayResultData.class);
                    orderNumber = resBean.getData().getOrder_number();
                    // Copied into the field so queryListener, consumeListener and purchaseListener
                    // all use this product.
                    RechargeActivity.this.productId = productId;
                    Log.e("GooglePay", RechargeActivity.this.productId+"\t "+orderNumber);
                    launchPurchase();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                AlertDialogManager.dismissAlert();
            }
        });
    }

    // 查询库存监听
    PayHelper.QueryListener queryListener = new PayHelper.QueryListener() {
        @Override
        public void onQueryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                // handle error here
                AlertDialogManager.dismissAlert();
                trackPayEvent(401, "QueryInventory Failure:" + result.getMessage(), googlePayMode);
                showError(getResources().getString(R.string.pay_google_error));
            } else { 
                if (inventory.hasPurchase(productId)) {
                    Purchase purchase = inventory.getPurchase(productId);
                    try {
                        payHelper.consume(purchase, consumeListener);
                    }catch(PayHelper.BillingException e){
                        AlertDialogManager.dismissAlert();
                        trackPayEvent(400, "IabAsyncInProgressException:" + e.getMessage(), googlePayMode);
                        showError(getResources().getString(R.string.pay_google_error));
                    }
                } else
                    try {
                        AlertDialogManager.dismissAlert();
                        payHelper.launchPurchase(RechargeActivity.this, productId, requestCode, purchaseListener, orderNumber);
                    }catch(PayHelper.BillingException e){
                        trackPayEvent(400, "IabAsyncInProgressException:" + e.getMessage(), googlePayMode);
                        showError(getResources().getString(R.string.pay_google_error));
                    }
            }
        }
    };

    // 支付监听
    PayHelper.PurchaseListener purchaseListener = new PayHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            if (payHelper == null) {
                trackPayEvent(402, "Purchase mHelper null", googlePayMode);
                showError(getResources().getString(R.string.pay_google_error));
                return;
            } else if (result.isFailure()) {
                trackPayEvent(403, "Purchase Failure:" + result.getMessage(), googlePayMode);
                showError(getResources().getString(R.string.pay_google_error));
                return;
            } else if (!verifyPayload(purchase)) {
                trackPayEvent(404, "verifyDeveloperPayload Failure", googlePayMode);
                showError(getResources().getString(R.string.pay_google_error));
                return;
            } else {
                SdkApi.checkGooglePlayBilling(context, String.valueOf(1), orderNumber, new ResultCallback<BaseNetBean>(new RequestOptions(context)) {
                    @Override
                    public void onResponse(BaseNetBean data, int id) {

                        if (data != null && data.isSucess()){
                            trackPayEvent(200, "GooglePay notifyAppService success!", googlePayMode);
                        }else {
                            trackPayEvent(202, "GooglePay notifyAppService Failure! code = " + data.getStatus().getCode() + "\t,message:" + data.getStatus().getMessage(), googlePayMode);
                        }
                    }

                    @Override
                    public void onLogicError(BaseNetBean data, int responseCode) {
                        super.onLogicError(data, responseCode);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        super.onError(call, e, id);
                        trackPayEvent(201, "GooglePay notifyAppService Failure!:" + e.getMessage(), googlePayMode);

                    }
                });
            }
        }

    };

    // Called when consumption is complete
    PayHelper.ConsumeListener consumeListener = new PayHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (payHelper == null){
                AlertDialogManager.dismissAlert();
                trackPayEvent(405, "Consume mHelper null", googlePayMode);
                showError(getResources().getString(R.string.pay_google_error));
                return;
            }
            if (result.isSuccess()) {
                try {
                    AlertDialogManager.dismissAlert();
                    // Handle consumption complete or Success
                    payHelper.launchPurchase(RechargeActivity.this, productId, requestCode, purchaseListener, orderNumber);
                }catch(PayHelper.BillingException e){
                    trackPayEvent(400, "IabAsyncInProgressException:" + e.getMessage(), googlePayMode);
                    showError(getResources().getString(R.string.pay_google_error));
                }
            } else {
                // handle error
                AlertDialogManager.dismissAlert();
                trackPayEvent(406, "Consume Failure:" + result.getMessage(), googlePayMode);
                showError(getResources().getString(R.string.pay_google_error));
            }
        }
    };

    /**
     * Starts the Google Play chain; a BillingException from queryInventory is reported with code
     * 400 and the progress alert dismissed.
     */
    void launchPurchase()
    {
        try {
            payHelper.queryInventory(queryListener);
        }catch (PayHelper.BillingException e){
            Log.d("GooglePay",e.getMessage());
            AlertDialogManager.dismissAlert();
            trackPayEvent(400, "IabAsyncInProgressException:" + e.getMessage(), googlePayMode);
            showError(getResources().getString(R.string.pay_google_error));
        }
    }

    // The payload must match the order number passed to launchPurchase
    boolean verifyPayload(Purchase purchase){
        if (purchase == null || orderNumber == null) {
            return false;
        }
        String payload = purchase.getDeveloperPayload();
        return orderNumber.equals(payload);
    }

    /**
     * Every error path reduces to an AlertDialog whose single OK button has no listener of its
     * own.
     */
    void showError(String message) {
        showMessage(message);
    }

    void showMessage(String msg) {
        showAlert(msg, null);
    }

    void showAlert(String msg, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton("OK", okListener);
        builder.create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the transition animation as this screen leaves the foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() { 
        // Nulling the helper lets late billing callbacks detect it and report 402 or 405 instead
        // of using a disposed helper.
        if (payHelper != null) {
            payHelper.dispose();
            payHelper = null;
        }
        if(payEndListener != null){
            payEndListener.onPayEnd();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == this.requestCode){
            payHelper.handleActivityResult(requestCode,resultCode,data);
        }

    }
    /**
     * 上报支付事件到 AppsFlyer
     */
    private void trackPayEvent(int code, String msg, String eventName) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("code", code);
        eventValue.put("message", msg);
        eventValue.put("loginsucces_time", String.valueOf(DateUtils.formatDate(new Date(), DateUtils.dateTimePattern)));
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), eventName, eventValue);
    }
}
