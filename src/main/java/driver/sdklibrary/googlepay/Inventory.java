package driver.sdklibrary.googlepay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase information.
 */

public class Inventory {

    /**
     * Both maps are keyed by SKU, so adding a second entry with the same SKU replaces the first.
     */
    Map<String, SkuDetails> skuMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {}

    /**
     * Returns the purchase information of a given product, or null if there is no purchase
     *
     * @param sku The SKU of the item to get information for
     * @return The purchase information of the item, or null if there is no purchase
     */
    public Purchase getPurchase(String sku) {
        // Returns null both for an unknown SKU and for one never purchased; hasPurchase tells only
        // whether a key exists.
        return purchaseMap.get(sku);
    }

    /**
     * Returns whether there is purchase information for a given product
     * @param sku The SKU of the item to check
     * @return true if there is purchase information for the given SKU.
     */
    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }


    /**
     * Returns a list of all SKUs for a given item type for which our inventory
     *  has purchase information
     * @param itemType The item type
     * @return All purchases that have been made for the given type.
     */
    List<String> getPurchaseSkus(String itemType) {
        List<String> result = new ArrayList<>();
        // Order follows the HashMap's iteration, not the order of insertion.
        for (Purchase p : purchaseMap.values()) {
            // Uses itemType.equals from the purchase side, so a purchase with a null item type
            // throws here; a null argument simply matches nothing.
            if (p.getItemType().equals(itemType))
                result.add(p.getSku());
        }
        // Empty, not null, when no purchase matches.
        return result;
    }


    /** Adds a SKU to the inventory. */
    void addSkuDetails(SkuDetails d) {
        skuMap.put(d.getSku(), d);
    }

    /** Adds a purchase to the inventory. */
    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
