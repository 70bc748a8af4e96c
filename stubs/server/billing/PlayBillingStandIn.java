package billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for Google Play's in-app billing service (API 3, the AIDL service that Play binds for
 * "com.android.vending.billing.InAppBillingService.BIND"), which is not on these machines. It
 * answers unpaid: billing is supported, nothing is owned, and the purchase screen of a buy intent
 * ends cancelled. Only a test's own {@link #ownPurchase} makes it hand back a purchase, and that
 * purchase carries a signature that no key verifies.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PLAY = "com.android.vending";
    // not a signature made by any private key (an RSA signature is as long as the key's modulus)
    private static final String NO_SIGNATURE = Base64.encodeToString("not signed".getBytes(), Base64.NO_WRAP);

    private final Application app;
    // owned purchase data by sku
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String lastSku;
    private String lastPayload;

    private PlayBillingStandIn(Application app) {
        this.app = app;
    }

    /** Makes the service resolvable and bindable for PayHelper's bind intent in this run. */
    public static PlayBillingStandIn register(Application app) {
        PlayBillingStandIn billing = new PlayBillingStandIn(app);
        Intent intent = new Intent(BIND).setPackage(PLAY);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PLAY;
        info.serviceInfo.name = PLAY + ".billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PLAY, info.serviceInfo.name), billing);
        return billing;
    }

    /** The test's own purchase of sku: owned from now on and handed back by the purchase screen. */
    public synchronized void ownPurchase(String sku, String payload) {
        owned.put(sku, "{\"orderId\":\"GPA.0000-" + owned.size() + "\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"token-" + sku + "\"}");
    }

    /** The payload of the last buy intent. */
    public synchronized String lastPayload() {
        return lastPayload;
    }

    /**
     * Ends the purchase screen that activity launched, as Play does: the owned purchase of the
     * asked sku with RESULT_OK, else RESULT_CANCELED with "user canceled".
     */
    public void finishPurchaseScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent();
        String purchase;
        synchronized (this) {
            purchase = owned.get(lastSku);
        }
        data.putExtra("RESPONSE_CODE", purchase == null ? 1 : 0);
        if (purchase != null) {
            data.putExtra("INAPP_PURCHASE_DATA", purchase);
            data.putExtra("INAPP_DATA_SIGNATURE", NO_SIGNATURE);
        }
        shadowOf(activity).callOnActivityResult(request.requestCode,
                purchase == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // "subs" gets 3 here, whereas Play supports subscriptions from API 3.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // Every sku is found as an inapp item at $0.99, whereas Play lists only known products at
        // their prices.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"" + sku + "\"}");
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        // Answers 0 even for an owned sku, whereas Play answers 7 (item already owned).
        lastSku = sku;
        lastPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PLAY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("sku", sku);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuation token are ignored: all owned purchases come back in one page.
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            signatures.add(NO_SIGNATURE);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken.startsWith("token-") && owned.remove(purchaseToken.substring(6)) != null ? 0 : 8;
    }

    // the calls below are not made by PayHelper: answered "billing unavailable"

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return 3;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(3);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(3);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return response(3);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 3;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
