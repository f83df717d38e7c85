// Stand-in for the in-app billing helper's inventory: the owned purchases by SKU.
package jp.obreto.KanjiZamurai.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchaseMap) {
        mPurchaseMap = new HashMap<>(purchaseMap);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
