package driver.sdklibrary.googlepay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the details of an in-app product, parsed from the SKU details JSON.
 */

public class SkuDetails {

    String sku;

    /**
     * Creates the details from one entry of the DETAILS_LIST returned by Google Play.
     * @param jsonSkuDetails the SKU details JSON
     * @throws JSONException if the details are not valid JSON
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Only productId is read. A missing productId gives an empty sku rather than an exception.
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
    }

    /** Returns the product id (SKU). */
    public String getSku() {
        return sku;
    }
}
