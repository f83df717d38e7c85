/*
 * Shows an alert with one or two buttons on the given handler's thread and reports which button
 * was pressed. The shared click listener maps the positive button to 0 and any other button to 1.
 * It opens the URL only for button 0 when one is given, and it calls native onDialogButton only
 * when bCallEvent is set.
 */
package org.RalveDex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class RalveDexDialogManager {
    public static void showDialog(Handler hdr, final Context oContext, final String sTitle, final String sMessage,
            final String sButtonTitle1, final String sButtonTitle2, final String sUrl, final boolean bCallEvent) {
        // The dialog is built inside the posted task, so showDialog returns before it exists; the
        // handler's thread needs a looper, normally the UI thread.
        hdr.post(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener oListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int nButton = which == DialogInterface.BUTTON_POSITIVE ? 0 : 1;
                        if (nButton == 0 && sUrl != null) {
                            RalveDexActivity.openUrl(sUrl);
                        }
                        if (bCallEvent) {
                            RalveDexAndroidNative.onDialogButton(nButton);
                        }
                    }
                };
                AlertDialog.Builder bld = new AlertDialog.Builder(oContext);
                bld.setTitle(sTitle);
                bld.setMessage(sMessage);
                // Back or an outside tap cannot close it, so only a button press dismisses it.
                bld.setCancelable(false);
                bld.setPositiveButton(sButtonTitle1, oListener);
                if (sButtonTitle2 != null) {
                    bld.setNegativeButton(sButtonTitle2, oListener);
                }
                bld.create().show();
            }
        });
    }
}
