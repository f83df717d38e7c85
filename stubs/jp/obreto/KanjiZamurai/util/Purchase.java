// Stand-in for the in-app billing helper's purchase: a purchase's JSON data and its signature.
package jp.obreto.KanjiZamurai.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String mSku;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    /**
     * Keeps only productId and developerPayload; the real class also parses order id, state and
     * token.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
