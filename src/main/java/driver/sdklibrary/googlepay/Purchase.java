package driver.sdklibrary.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase, parsed from the purchase data JSON.
 */

public class Purchase {

    /**
     * Fields are package-private and set only in the constructor; nothing in this class changes
     * them afterwards.
     */
    String itemType;
    String sku;
    String developerPayload;
    String token;

    /**
     * Creates a purchase from the data returned by Google Play.
     * @param itemType the item type, e.g. "inapp"
     * @param jsonPurchaseInfo the purchase data JSON (INAPP_PURCHASE_DATA)
     * @param signature the signature of the purchase data (INAPP_DATA_SIGNATURE)
     * @throws JSONException if the purchase data is not valid JSON
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        // Malformed data throws JSONException. A missing field does not throw: optString gives an
        // empty string, so sku, payload and token may be empty but never null.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    /** Returns the item type, e.g. "inapp". */
    public String getItemType() {
        return itemType;
    }

    /** Returns the product id (SKU) of the purchased item. */
    public String getSku() {
        return sku;
    }

    /** Returns the developer payload given when the purchase was launched. */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** Returns the purchase token, used to consume the purchase. */
    public String getToken() {
        return token;
    }
}
