/*
 * Runs RalveDexActivity's static bridge under Robolectric and checks what reaches the native side
 * and the platform. Three shadow classes replace the native methods, and each one appends a line
 * to the shared calls list, so tests assert on that list rather than on a loaded native library.
 * Before each test the list is cleared and the app's launcher activity is built up to resumed,
 * which records setResourcePath as entry 0, so tests read their own calls from index 1. Purchases
 * go through the stub billing helper, whose store owns nothing until recordPurchaseForTest.
 */
package jp.obreto.KanjiZamurai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import jp.obreto.KanjiZamurai.util.IabHelper;
import jp.obreto.KanjiZamurai.util.Purchase;

import org.RalveDex.lib.RalveDexActivity;
import org.RalveDex.lib.RalveDexAndroidNative;
import org.RalveDex.lib.RalveDexInAppPurchaseNative;
import org.RalveDex.lib.RalveDexPlatformUtilNative;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RalveDexActivityTest.ShadowAndroidNative.class, RalveDexActivityTest.ShadowPlatformUtilNative.class,
        RalveDexActivityTest.ShadowInAppPurchaseNative.class})
public class RalveDexActivityTest {
    // what reached the game's native code
    static final List<String> calls = new ArrayList<>();

    // Robolectric loads no native library, and a real native call would throw
    // UnsatisfiedLinkError; each @Implementation takes that method's place and only records its
    // name and arguments.
    @Implements(RalveDexAndroidNative.class)
    public static class ShadowAndroidNative {
        @Implementation
        protected static void onBack() { calls.add("onBack"); }

        @Implementation
        protected static void onMenu() { calls.add("onMenu"); }

        @Implementation
        protected static void onDialogButton(int nButton) { calls.add("onDialogButton " + nButton); }
    }

    @Implements(RalveDexPlatformUtilNative.class)
    public static class ShadowPlatformUtilNative {
        @Implementation
        protected static void setResourcePath(String sPath) { calls.add("setResourcePath " + sPath); }
    }

    @Implements(RalveDexInAppPurchaseNative.class)
    public static class ShadowInAppPurchaseNative {
        @Implementation
        protected static void success(String sData, String sSignature) { calls.add("success " + sData + " " + sSignature); }

        @Implementation
        protected static void failure(int nResponse) { calls.add("failure " + nResponse); }
    }

    RalveDexActivity activity;

    @Before
    public void launch() throws Exception {
        // calls is static and outlives each test, so it is emptied before the new activity adds
        // its entries.
        calls.clear();
        Context context = RuntimeEnvironment.getApplication();
        // Uses the launcher activity from the app's manifest, so the test runs the app's own
        // RalveDexActivity subclass; asSubclass throws ClassCastException if the class is not one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends RalveDexActivity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(RalveDexActivity.class);
        // setup() drives create, start, post-create, resume and visible, so start-up calls are
        // already recorded.
        activity = Robolectric.buildActivity(cls, launch).setup().get();
    }

    @Test
    public void startHandsThePackagePathToNative() {
        assertEquals("setResourcePath " + activity.getApplicationInfo().sourceDir, calls.get(0));
        assertTrue(new File(activity.getApplicationInfo().sourceDir).exists());
    }

    @Test
    public void backAndMenuKeysReachNativeAndTheActivity() {
        // There are three key events but only two expected calls, so the back down and up pair
        // must yield a single onBack, and back must also finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("onMenu", "onBack"), calls.subList(1, calls.size()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundMusicPlaysPausesStopsAndTakesTheVolume() {
        // Any data source is accepted with default media info, so prepare succeeds although
        // bgm.wav does not exist.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        RalveDexActivity.loadBGM(2, "bgm.wav");
        // Reads the private static aBGMPlayers array by name, so renaming that field breaks this
        // test; slot 2 matches the index given to loadBGM.
        MediaPlayer mediaPlayer = ReflectionHelpers.<MediaPlayer[]>getStaticField(RalveDexActivity.class, "aBGMPlayers")[2];
        ShadowMediaPlayer player = shadowOf(mediaPlayer);
        // EMULATE makes a call in the wrong state behave as on a device rather than being ignored,
        // so the state checks below would catch a misordered call.
        player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        RalveDexActivity.playBGM(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(mediaPlayer.isLooping());
        RalveDexActivity.volumeBGM(2, 0.25f);
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        assertEquals(0.25f, player.getRightVolume(), 0f);
        RalveDexActivity.pauseBGM(2);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // A stopped MediaPlayer needs another prepare before start, so playing again after stop
        // must still reach STARTED.
        RalveDexActivity.stopBGM(2);
        assertFalse(mediaPlayer.isPlaying());
        RalveDexActivity.playBGM(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void dialogButtonsOpenTheUrlAndReachNative() {
        RalveDexActivity.showDialog2ButtonWithUrl("Title", "Message", "Open", "Close", "https://example.com/a", true);
        // The dialog is built in a posted task, so the main looper must run before
        // getLatestAlertDialog can see it; button clicks are also delivered through the looper,
        // hence idle after each one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Negative is button 1: it must start no activity even though a URL was given, yet it
        // still reaches native.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Positive is button 0 and opens the URL; the expected order, 1 then 0, follows the click
        // order.
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("onDialogButton 1", "onDialogButton 0"), calls.subList(1, calls.size()));

        // With bCallEvent false nothing is recorded, so calls keeps three entries: the resource
        // path and the two earlier clicks.
        RalveDexActivity.showDialog1Button("One", "No event", "OK", false);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("One", shadowOf(dialog).getTitle().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, calls.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlStartsAViewIntent() {
        RalveDexActivity.openUrl("https://example.com/b");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/b", intent.getDataString());
    }

    @Test
    public void saveToCameraRollWritesThePixelsAsPng() throws Exception {
        // Two by two pixels at four bytes each, row by row, so pixel (x, y) starts at index (y * 2
        // + x) * 4; pixel (0, 1) starts at 8.
        byte[] rgba = {(byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255,
                (byte) 255, (byte) 255, (byte) 255, (byte) 255};
        File dir = new File(Environment.getExternalStorageDirectory(), "Shododen/Shododen.Save");
        RalveDexActivity.saveToCameraRoll(rgba, 2, 2);
        BufferedImage image = null;
        // The file appears after the call returns, so this polls up to 100 times at 50 ms, about
        // five seconds. An IOException on a half-written file just retries. If nothing is ever
        // read, image stays null and the first assertion throws NullPointerException.
        for (int i = 0; i < 100 && image == null; i++) {
            Thread.sleep(50);
            File[] files = dir.listFiles();
            if (files != null && files.length == 1) {
                // The name must be four, two and two digits joined by dashes, then an underscore,
                // a number and .png.
                assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d+\\.png"));
                try {
                    image = ImageIO.read(files[0]);
                } catch (java.io.IOException stillBeingWritten) {
                }
            }
        }
        assertEquals(0xFFFF0000, image.getRGB(0, 0));
        assertEquals(0xFF00FF00, image.getRGB(1, 0));
        assertEquals(0xFF0000FF, image.getRGB(0, 1));
        assertEquals(0xFFFFFFFF, image.getRGB(1, 1));
    }

    @Test
    public void deviceFacts() {
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja", RalveDexActivity.getCurrentLanguage());
        assertEquals("15", RalveDexActivity.getOSVersion());
    }

    @Test
    public void textHelpers() {
        // The third argument is a length, not an end index: from index 1 take 2, giving bc, where
        // String.substring(1, 2) would give b.
        assertEquals("bc", RalveDexActivity.subStringNative("abcd", 1, 2));
        // Length counts chars, not UTF-8 bytes: three kanji plus ! give 4, where UTF-8 takes 10.
        assertEquals(4, RalveDexActivity.getStrLength("漢字侍!"));
        assertEquals(1, RalveDexActivity.findString("abcb", "b"));
        // The third argument is the start index: c at 2 is found from 2, a at 0 is missed from 1,
        // and a start of 3, the string's length, finds nothing.
        assertEquals(2, RalveDexActivity.findString("abc", "c", 2));
        assertEquals(-1, RalveDexActivity.findString("abc", "a", 1));
        assertEquals(-1, RalveDexActivity.findString("abc", "c", 3));
    }

    @Test
    public void inAppPurchase() throws Exception {
        String full = "com.tentamedia.jinseigame.full300";
        // The stub store owns nothing yet, so the item is not purchased, its data is empty, and
        // buying reports failure with the stub's user-cancelled code 1.
        RalveDexActivity.addTransactionObserver();
        assertTrue(RalveDexActivity.canMakePayments());
        assertFalse(RalveDexActivity.getIsPurchase(full));
        assertEquals("", RalveDexActivity.getPurchaseData(full));
        RalveDexActivity.buyItem(full, false, false);
        assertEquals("failure 1", calls.get(1));

        String data = "{\"productId\":\"" + full + "\",\"developerPayload\":\"\"}";
        // Recording changes only the stub's store; addTransactionObserver runs again so the
        // inventory is queried afresh before the checks.
        IabHelper.recordPurchaseForTest(new Purchase(data, "signature"));
        RalveDexActivity.addTransactionObserver();
        assertTrue(RalveDexActivity.getIsPurchase(full));
        assertEquals(data, RalveDexActivity.getPurchaseData(full));
        assertEquals("signature", RalveDexActivity.getPurchaseSignature(full));
        RalveDexActivity.buyItem(full, false, false);
        assertEquals("success " + data + " signature", calls.get(2));

        String coins = "{\"productId\":\"coins\"}";
        IabHelper.recordPurchaseForTest(new Purchase(coins, "sig2"));
        // With the second argument true the coins are expected to be consumed, and the stub drops
        // a consumed purchase, so buying again fails with code 1.
        RalveDexActivity.buyItem("coins", true, false);
        assertEquals("success " + coins + " sig2", calls.get(3));
        RalveDexActivity.buyItem("coins", true, false);
        assertEquals("failure 1", calls.get(4));
    }
}
