/*
 * Native hooks for back key, menu key and dialog button presses.
 */
package org.RalveDex.lib;

public class RalveDexAndroidNative {
    public static native void onBack();

    public static native void onMenu();

    public static native void onDialogButton(int nButton);
}
