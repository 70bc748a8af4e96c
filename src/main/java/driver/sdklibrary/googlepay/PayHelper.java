package driver.sdklibrary.googlepay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API version 3) helper: binds the billing service, queries owned
 * purchases, launches purchases, consumes them, and checks every purchase signature against the
 * app's public key.
 */

public class PayHelper {

    private static final String TAG = "GooglePay";
    /**
     * In-app billing API version passed to every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // This helper's own error codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    // Keys of the billing service bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final int SKU_DETAILS_BATCH = 20;

    private Context context;
    private final String publicKey;
    /**
     * Background results are posted here, so listeners of query and consume run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    /**
     * Set in onServiceConnected and cleared on disconnect or dispose; flagStartAsync refuses to
     * start while it is null.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    private boolean setupDone;
    /**
     * Once true, late connection and thread results are dropped and no operation can start.
     */
    private boolean disposed;

    // Only one asynchronous operation runs at a time; empty while none runs
    private String asyncOperation = "";

    // The purchase waiting for handleActivityResult
    private int purchaseRequestCode;
    /**
     * Held from a successful launch until handleActivityResult or dispose clears it.
     */
    private PurchaseListener purchaseListener;

    /**
     * Creates the helper. Call startSetup before any other operation.
     * @param context the context (its package name is the billing package)
     * @param base64PublicKey the app's base64 X.509 public key from the Play Console
     */
    public PayHelper(Context context, String base64PublicKey) {
        // The application context outlives the caller's activity, and the service binding lasts
        // until dispose.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.publicKey = base64PublicKey;
    }

    /**
     * Turns debug logging (tag "GooglePay") on or off.
     * @param enable true to log
     */
    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds the billing service and checks that in-app billing is supported.
     * @param listener told the result; called at once if the service cannot be bound
     */
    public void startSetup(final SetupListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that completes after dispose is ignored and setup is not reported.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Set only on OK; any other code leaves every operation refused.
                        setupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Error checking for billing support.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                if (listener != null) listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // setupDone stays true, but with service null flagStartAsync refuses new
                // operations.
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5 and later refuse implicit service intents, so the Play Store package is set.
        intent.setPackage("com.android.vending");
        // Checked first so a device without the service reports BILLING_UNAVAILABLE instead of
        // trying to bind.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty()
                && context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            logDebug("Binding billing service.");
            return;
        }
        // Cleared so dispose doesn't unbind a connection that was never bound.
        serviceConn = null;
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing service unavailable on device.");
        logDebug("Setup failed: " + result);
        if (listener != null) listener.onSetupFinished(result);
    }

    /**
     * Unbinds the billing service. Results of operations still running are dropped.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (serviceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that isn't bound;
                // that case is only logged.
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                logDebug("Service was not bound: " + e.getMessage());
            }
        }
        disposed = true;
        setupDone = false;
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Queries the owned in-app purchases (and their SKU details) on a background thread.
     * @param listener told the result on the main thread
     * @throws BillingException if setup has not completed or another operation is in progress
     */
    public void queryInventory(final QueryListener listener) throws BillingException {
        flagStartAsync("queryInventory");
        // Captured here so the worker thread doesn't read fields that dispose may clear meanwhile.
        final IInAppBillingService billing = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(billing, packageName, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // SKU details are fetched only when every purchase page came back OK.
                        response = querySkuDetails(billing, packageName, inventory);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ended before the listener runs, so the listener can start the next
                        // operation, such as consume.
                        flagEndAsync();
                        logDebug("Query finished: " + finalResult);
                        // The inventory is passed even on error and may hold what was read before
                        // the error.
                        if (!disposed && listener != null) listener.onQueryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes a purchase on a background thread, so the item can be bought again.
     * @param purchase the purchase to consume
     * @param listener told the result on the main thread
     * @throws BillingException if setup has not completed or another operation is in progress
     */
    public void consume(final Purchase purchase, final ConsumeListener listener) throws BillingException {
        flagStartAsync("consume");
        final IInAppBillingService billing = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                // Only inapp items are consumed; this check runs before any service call.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
                } else if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase has no token: " + purchase.getSku());
                } else {
                    try {
                        int response = billing.consumePurchase(API_VERSION, packageName, token);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                    }
                }
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ended before the listener runs, so the listener can start the next
                        // operation.
                        flagEndAsync();
                        logDebug("Consume finished: " + finalResult);
                        if (!disposed && listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Launches the Google Play purchase flow for an in-app item. The result comes through
     * handleActivityResult, which the activity must call from onActivityResult.
     * @param activity the activity that receives the result
     * @param sku the product id
     * @param requestCode the request code for startIntentSenderForResult
     * @param listener told the result
     * @param developerPayload returned unchanged in the purchase data
     * @throws BillingException if setup has not completed or another operation is in progress
     */
    public void launchPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener,
                               String developerPayload) throws BillingException {
        flagStartAsync("launchPurchase");
        IabResult result;
        try {
            // Runs on the caller's thread; only the purchase screen itself is asynchronous.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                if (pendingIntent == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku);
                } else {
                    logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                    // Stored before the screen starts, since the answer arrives later through
                    // handleActivityResult.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // The operation stays open until handleActivityResult ends it.
                    return;
                }
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On failure the operation is closed here so a new one can start.
        purchaseListener = null;
        flagEndAsync();
        logDebug("Purchase failed: " + result);
        if (listener != null) listener.onPurchaseFinished(result, null);
    }

    /**
     * Handles the result of the purchase flow started by launchPurchase.
     * @param requestCode the request code from onActivityResult
     * @param resultCode the result code from onActivityResult
     * @param data the data from onActivityResult
     * @return true if the result belonged to the pending purchase and was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Both must match: results with another request code, or with no purchase pending, are
        // left to the caller as false.
        if (requestCode != purchaseRequestCode || !"launchPurchase".equals(asyncOperation)) return false;
        PurchaseListener listener = purchaseListener;
        // Cleared and ended before the listener runs, so the listener can launch or consume again.
        purchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            // Without data, RESULT_CANCELED counts as the user cancelling; any other result code
            // is a bad response.
            result = new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE,
                    "Null data in purchase result.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || signature == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data or signature missing.");
                } else if (!verifySignature(publicKey, purchaseData, signature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    try {
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The service's own code is passed on, e.g. 7 for an item already owned.
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Returns a short description of a billing response code or of this helper's own codes.
     * @param code the response code
     * @return the description
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            // Example: 42 gives "42:Unknown".
            default: return code + ":Unknown";
        }
    }

    /**
     * Checks that the signature of the signed data was made with the key matching the given
     * base64 X.509 public key (SHA1withRSA). A key or signature that does not decode is not verified.
     */
    static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        // A null or empty key, data or signature is never valid.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The exact signed text is checked as UTF-8 bytes, so the data must not be altered
            // before this.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            return false;
        }
    }

    // Reads the owned purchases page by page; unverified purchases are left out.
    private int queryPurchases(IInAppBillingService billing, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        boolean verificationFailed = false;
        // null asks for the first page; each later token comes from the previous answer.
        String continueToken = null;
        do {
            Bundle owned = billing.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index, so lists of different sizes reject the
            // page.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || dataList == null || signatureList == null
                    || dataList.size() != signatureList.size()) {
                // Purchases from earlier pages stay in the inventory.
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // An unverified purchase is skipped but the walk goes on; the failure is reported
                // once at the end.
                if (verifySignature(publicKey, dataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                } else {
                    logDebug("Purchase signature verification failed: " + dataList.get(i));
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        // VERIFICATION_FAILED keeps queryInventory from reading SKU details, though verified
        // purchases stay in the inventory.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    // Reads the SKU details of the owned purchases, at most 20 SKUs a request.
    private int querySkuDetails(IInAppBillingService billing, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        List<String> skus = inventory.getPurchaseSkus(ITEM_TYPE_INAPP);
        // Example: 45 owned SKUs take three calls of 20, 20 and 5; with none owned no call is
        // made.
        for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
            Bundle details = billing.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (detailsList == null) return IABHELPER_BAD_RESPONSE;
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    // The response code is an int or a long; a missing one means OK.
    private int getResponseCode(Bundle bundle) {
        // A null bundle or a missing code counts as OK.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        if (code instanceof Long) return (int) ((Long) code).longValue();
        // Any other type is treated as a bad response.
        logDebug("Unexpected type for response code: " + code.getClass().getName());
        return IABHELPER_BAD_RESPONSE;
    }

    private void flagStartAsync(String operation) throws BillingException {
        // Checked before the busy check, so a disposed helper always reports setup not completed.
        if (disposed || !setupDone || service == null) {
            throw new BillingException("Billing setup not completed; can't start " + operation);
        }
        // A second start throws instead of queuing; the first must end through flagEndAsync.
        if (!asyncOperation.isEmpty()) {
            throw new BillingException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
    }

    private void logDebug(String msg) {
        if (debugLogging) Log.d(TAG, msg);
    }

    /** Thrown when an operation is started before setup completed or while another one is running. */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    /** Told the result of startSetup. */
    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    /** Told the result of queryInventory. */
    public interface QueryListener {
        void onQueryFinished(IabResult result, Inventory inventory);
    }

    /** Told the result of consume. */
    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Told the result of launchPurchase. */
    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }
}
