/*
 * Native callbacks reporting a purchase's data and signature, or a failure code.
 */
package org.RalveDex.lib;

public class RalveDexInAppPurchaseNative {
    public static native void success(String sPurchaseData, String sSignature);

    public static native void failure(int nResponse);
}
