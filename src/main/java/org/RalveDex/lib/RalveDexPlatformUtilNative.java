/*
 * Native hook that passes a resource path into native code.
 */
package org.RalveDex.lib;

public class RalveDexPlatformUtilNative {
    public static native void setResourcePath(String sPath);
}
