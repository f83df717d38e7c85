/*
 * Connects a Cocos2d-x game to Android through static methods: four looping background-music
 * players, dialogs and URLs, saving raw RGBA frames as PNG files, small string helpers, and in-app
 * billing through IabHelper. onCreate must run first, because it builds the players and records
 * the activity and context that the static methods use. Billing starts with
 * addTransactionObserver, whose setup callback records whether payments work and then queries
 * inventory to fill the purchase map. buyItem starts a purchase whose result comes back through
 * onActivityResult to the purchase listener, which reports to RalveDexInAppPurchaseNative and
 * first consumes any product other than the one SKU constant.
 */
package org.RalveDex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;

import jp.obreto.KanjiZamurai.util.IabHelper;
import jp.obreto.KanjiZamurai.util.IabResult;
import jp.obreto.KanjiZamurai.util.Inventory;
import jp.obreto.KanjiZamurai.util.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RalveDexActivity extends Cocos2dxActivity {
    static final String API_LICENSE_KEY = "YOUR_BASE64_PUBLIC_KEY_PLACEHOLDER";
    private static final String DATE_FORMAT_FILENAME = "yyyy-MM-dd";
    private static final String DIR_NAME_SAVE = "Shododen/Shododen.Save";
    private static final String MIME_TYPE_PNG = "image/png";
    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands every result to the helper,
     * which decides whether it owns it.
     */
    static final int RC_REQUEST = 10001;
    static final String SKU_FREEPASSPORT = "com.tentamedia.jinseigame.full300";
    static final String TAG = "JG45";
    /**
     * Indexed by track number 0 to 3; any other index throws ArrayIndexOutOfBoundsException, and
     * it is null until onCreate runs.
     */
    private static MediaPlayer[] aBGMPlayers;
    static final boolean m_bDebug = false;
    private static IabHelper m_oHelper;
    /**
     * Both are set only in onCreate, so static helpers that use them fail with a
     * NullPointerException if called earlier.
     */
    private static Activity oLastActivity;
    private static Context oLastContext;
    static Handler m_hdr = new Handler();
    /**
     * Stays false until billing setup reports success, and is set again on every setup.
     */
    private static boolean m_bCanMakePayments = false;
    /**
     * Keyed by product ID and filled only by the inventory listener; purchases completed through
     * buyItem are reported to native code but not added here.
     */
    private static HashMap<String, Purchase> m_aPurchase = new HashMap<>();
    /**
     * Only the single SKU constant is looked up; on failure the map is left as it was.
     */
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                RalveDexActivity.complain("Failed to query inventory: " + result);
                return;
            }
            Purchase freeprize = inventory.getPurchase("com.tentamedia.jinseigame.full300");
            boolean bExist = freeprize != null && RalveDexActivity.verifyDeveloperPayload(freeprize);
            if (bExist) {
                RalveDexActivity.m_aPurchase.put("com.tentamedia.jinseigame.full300", freeprize);
            }
        }
    };
    /**
     * Three outcomes: a failed result or a failed payload check reports the response code as
     * failure, the SKU constant reports success directly, and any other product is consumed first
     * and reported from the consume listener.
     */
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                RalveDexActivity.complain("Error purchasing: " + result);
                RalveDexInAppPurchaseNative.failure(result.getResponse());
            } else if (!RalveDexActivity.verifyDeveloperPayload(purchase)) {
                RalveDexActivity.complain("Error purchasing. Authenticity verification failed.");
                RalveDexInAppPurchaseNative.failure(result.getResponse());
            } else {
                String sProductID = purchase.getSku();
                if (sProductID.equals("com.tentamedia.jinseigame.full300")) {
                    RalveDexInAppPurchaseNative.success(purchase.getOriginalJson(), purchase.getSignature());
                } else {
                    RalveDexActivity.m_oHelper.consumeAsync(purchase, RalveDexActivity.mConsumeFinishedListener);
                }
            }
        }
    };
    /**
     * Reports the consumed purchase's JSON and signature on success, or the response code on
     * failure.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                RalveDexInAppPurchaseNative.success(purchase.getOriginalJson(), purchase.getSignature());
            } else {
                RalveDexActivity.complain("Error while consuming: " + result);
                RalveDexInAppPurchaseNative.failure(result.getResponse());
            }
        }
    };

    /**
     * Native code is notified only on key-down, so each press is reported once, and the event
     * still goes to the superclass for default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent oEvent) {
        if (oEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (oEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                RalveDexAndroidNative.onBack();
            } else if (oEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                RalveDexAndroidNative.onMenu();
            }
        }
        return super.dispatchKeyEvent(oEvent);
    }

    /**
     * The installed APK path (sourceDir) becomes the native resource path; a missing package is
     * turned into an unchecked exception that stops startup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getApplication().getPackageName();
        PackageManager pm = getApplication().getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            RalveDexPlatformUtilNative.setResourcePath(ai.sourceDir);
            aBGMPlayers = new MediaPlayer[4];
            aBGMPlayers[0] = new MediaPlayer();
            aBGMPlayers[1] = new MediaPlayer();
            aBGMPlayers[2] = new MediaPlayer();
            aBGMPlayers[3] = new MediaPlayer();
            aBGMPlayers[0].setVolume(1.0f, 1.0f);
            aBGMPlayers[1].setVolume(1.0f, 1.0f);
            aBGMPlayers[2].setVolume(1.0f, 1.0f);
            aBGMPlayers[3].setVolume(1.0f, 1.0f);
            oLastContext = this;
            oLastActivity = this;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
    }

    /**
     * reset returns the player to the idle state, which setDataSource requires, so a track can be
     * reloaded; prepare is synchronous; any exception is discarded.
     */
    public static void loadBGM(int nTrack, String sFilePath) {
        try {
            AssetFileDescriptor fd = oLastContext.getAssets().openFd(sFilePath);
            aBGMPlayers[nTrack].reset();
            // Assets are read from inside the APK, so the start offset and length select just this
            // file's bytes.
            aBGMPlayers[nTrack].setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            aBGMPlayers[nTrack].prepare();
            aBGMPlayers[nTrack].setLooping(true);
        } catch (Exception e) {
        }
    }

    public static void playBGM(int nTrack) {
        aBGMPlayers[nTrack].start();
    }

    /**
     * After stop a MediaPlayer cannot start until it is prepared again, so preparing here lets a
     * later playBGM restart the track from the beginning.
     */
    public static void stopBGM(int nTrack) {
        aBGMPlayers[nTrack].stop();
        try {
            aBGMPlayers[nTrack].prepare();
        } catch (Exception e) {
        }
    }

    public static void pauseBGM(int nTrack) {
        aBGMPlayers[nTrack].pause();
    }

    public static void volumeBGM(int nTrack, float fVolume) {
        aBGMPlayers[nTrack].setVolume(fVolume, fVolume);
    }

    /**
     * The four dialog helpers share one call and pass null for the second button title and/or the
     * URL they don't use.
     */
    public static void showDialog1Button(String sTitle, String sMessage, String sButtonTitle, boolean bCallEvent) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, sTitle, sMessage, sButtonTitle, null, null, bCallEvent);
    }

    public static void showDialog1ButtonWithUrl(String sTitle, String sMessage, String sButtonTitle, String sUrl, boolean bCallEvent) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, sTitle, sMessage, sButtonTitle, null, sUrl, bCallEvent);
    }

    public static void showDialog2Button(String sTitle, String sMessage, String sButtonTitle1, String sButtonTitle2, boolean bCallEvent) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, sTitle, sMessage, sButtonTitle1, sButtonTitle2, null, bCallEvent);
    }

    public static void showDialog2ButtonWithUrl(String sTitle, String sMessage, String sButtonTitle1, String sButtonTitle2, String sUrl, boolean bCallEvent) {
        RalveDexDialogManager.showDialog(m_hdr, oLastContext, sTitle, sMessage, sButtonTitle1, sButtonTitle2, sUrl, bCallEvent);
    }

    public static void openUrl(String sUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
        oLastContext.startActivity(intent);
    }

    /**
     * Builds the bitmap and writes it on a new thread so the caller does not wait; data is
     * row-major RGBA, four bytes per pixel, width times height pixels.
     */
    public static void saveToCameraRoll(byte[] data, int width, int height) {
        Thread thread = new Thread(new SaveRunnable(data, width, height) {
            @Override
            public void run() {
                // nLen is the byte count including the current group, so the loop stops once fewer
                // than four bytes remain and a partial trailing group is ignored; for a 2x1 image,
                // 8 bytes give two passes.
                int nLen = 4;
                int wx = this.w;
                int wy = this.h;
                Bitmap bitmap = Bitmap.createBitmap(wx, wy, Bitmap.Config.ARGB_8888);
                int[] pixels = new int[wx * wy];
                int dataOffset = 0;
                int pixelsOffset = 0;
                // Pack each 4-byte RGBA group into one ARGB pixel
                while (nLen <= this.bytes.length) {
                    int r = this.bytes[dataOffset] & 0xFF;
                    int g = this.bytes[dataOffset + 1] & 0xFF;
                    int b = this.bytes[dataOffset + 2] & 0xFF;
                    int a = this.bytes[dataOffset + 3] & 0xFF;
                    // For the bytes 0x10, 0x20, 0x30, 0xFF this gives 0xFF102030, with alpha moved
                    // to the top byte.
                    pixels[pixelsOffset] = (a << 24) | (r << 16) | (g << 8) | b;
                    dataOffset += 4;
                    pixelsOffset++;
                    nLen += 4;
                }
                // The stride equals the width because the pixel array has no padding between rows.
                bitmap.setPixels(pixels, 0, wx, 0, 0, wx, wy);
                try {
                    RalveDexActivity.savePhotoIntoGallery(bitmap, null, null);
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }

    /**
     * Falls back to DIR_NAME_SAVE under external storage and a name built from the current time,
     * writes the PNG, then registers it both by a media store insert and a media scan, and returns
     * the written file.
     */
    static File savePhotoIntoGallery(Bitmap bitmap, String strDir, String strFileName) throws Exception {
        if (strDir == null) {
            strDir = DIR_NAME_SAVE;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), strDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        long dateTaken = System.currentTimeMillis();
        if (strFileName == null) {
            strFileName = createFileName(dateTaken) + ".png";
        }
        File file = new File(dir.getPath(), strFileName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value has no effect; the finally block closes the
            // stream even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
        } finally {
            fos.close();
        }
        ContentResolver cr = oLastActivity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE_PNG);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, strFileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, strFileName);
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String[] strArray = {file.getPath()};
        String[] mimeTypes = {MIME_TYPE_PNG};
        MediaScannerConnection.scanFile(oLastActivity, strArray, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });
        return file;
    }

    /**
     * Yields the date in yyyy-MM-dd form, an underscore, then the raw millisecond value, so two
     * saves on the same day still get distinct names.
     */
    static String createFileName(long dateTaken) {
        return DateFormat.format(DATE_FORMAT_FILENAME, dateTaken).toString() + "_" + dateTaken;
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * count is a length, not an end index; String.substring throws if offset plus count goes past
     * the end.
     */
    public static String subStringNative(String str, int offset, int count) {
        return str.substring(offset, offset + count);
    }

    public static int getStrLength(String str) {
        return str.length();
    }

    public static int findString(String str, String strFind) {
        Log.d("cocosnasactivity", "findstring str " + str);
        Log.d("cocosnasactivity", "findstring strFind " + strFind);
        return str.indexOf(strFind);
    }

    /**
     * Searches from findStartIndex and returns an absolute index: for "abcabc", "c" and 3 it
     * searches "abc", finds 2 and returns 5; it returns -1 when not found or when the start is at
     * or past the end.
     */
    public static int findString(String str, String strFind, int findStartIndex) {
        int findIndex = -1;
        if (str.length() - findStartIndex > 0) {
            String strSubbed = str.substring(findStartIndex);
            Log.d("cocosnasactivity", "findstring strSubbed " + strSubbed);
            int findIndexSubbed = strSubbed.indexOf(strFind);
            if (findIndexSubbed >= 0) {
                findIndex = findIndexSubbed + findStartIndex;
            } else {
                findIndex = findIndexSubbed;
            }
        }
        return findIndex;
    }

    /**
     * Each call builds a new helper and replaces the static one; the payment flag and inventory
     * are filled in asynchronously once setup finishes.
     */
    public static void addTransactionObserver() {
        m_oHelper = new IabHelper(oLastActivity, API_LICENSE_KEY);
        m_oHelper.enableDebugLogging(m_bDebug);
        m_oHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                RalveDexActivity.m_bCanMakePayments = result.isSuccess();
                if (!result.isSuccess()) {
                    RalveDexActivity.complain("Problem setting up in-app billing: " + result);
                } else {
                    RalveDexActivity.m_oHelper.queryInventoryAsync(RalveDexActivity.mGotInventoryListener);
                }
            }
        });
    }

    /**
     * The purchase result arrives later through onActivityResult and mPurchaseFinishedListener,
     * not as a return value.
     */
    public static void buyItem(String sProductID, boolean bConsumable, boolean bRestore) {
        String payload = "";
        m_oHelper.launchPurchaseFlow(oLastActivity, sProductID, RC_REQUEST, mPurchaseFinishedListener, payload);
    }

    static boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    static void complain(String message) {
    }

    static void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(oLastContext);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    public static boolean canMakePayments() {
        return m_bCanMakePayments;
    }

    /**
     * True only when the map holds a non-null purchase for the ID, which happens only after a
     * successful inventory query.
     */
    public static boolean getIsPurchase(String sProductID) {
        Purchase oPurchase;
        boolean isPurchase = false;
        if (m_aPurchase.containsKey(sProductID) && (oPurchase = m_aPurchase.get(sProductID)) != null) {
            isPurchase = true;
        }
        return isPurchase;
    }

    /**
     * Returns an empty string when getIsPurchase is false, so callers need no null check.
     */
    public static String getPurchaseData(String sProductID) {
        String sPurchaseData = "";
        if (getIsPurchase(sProductID)) {
            Purchase oPurchase = m_aPurchase.get(sProductID);
            sPurchaseData = oPurchase.getOriginalJson();
        }
        return sPurchaseData;
    }

    /**
     * Same lookup as getPurchaseData, returning the signature instead.
     */
    public static String getPurchaseSignature(String sProductID) {
        String sPurchaseSignature = "";
        if (getIsPurchase(sProductID)) {
            Purchase oPurchase = m_aPurchase.get(sProductID);
            sPurchaseSignature = oPurchase.getSignature();
        }
        return sPurchaseSignature;
    }

    /**
     * The billing helper gets the first chance at each result; the superclass sees it only when no
     * helper exists or the helper did not claim it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_oHelper == null || !m_oHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Nulling the helper after dispose sends later activity results straight to the superclass;
     * the player array keeps its released players, so music calls after this are invalid.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_oHelper != null) {
            m_oHelper.dispose();
        }
        m_oHelper = null;
        for (MediaPlayer oPlayer : aBGMPlayers) {
            oPlayer.release();
        }
    }

    /**
     * Holds the frame bytes and size for the anonymous subclass in saveToCameraRoll, which
     * overrides the empty run; the array is stored as passed.
     */
    public static class SaveRunnable implements Runnable {
        byte[] bytes;
        int h;
        int w;

        public SaveRunnable(byte[] data, int width, int height) {
            this.bytes = data;
            this.w = width;
            this.h = height;
        }

        @Override
        public void run() {
        }
    }
}
