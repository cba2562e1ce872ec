/*
 * Plays the Unity game's part against the real plug-in inside Robolectric, so a maintainer can
 * watch each entry point's effect as printed lines. run first installs the keystore provider and
 * builds the Unity activity, because every static entry point below takes no activity argument and
 * PermissionJobsTest checks that this activity becomes UnityPlayer.currentActivity. It then walks
 * the permission requests through call, drives the WebView overlay and WebViewActivity, and
 * finishes with a put, get, delete, get round trip on the encrypted store. call and run share the
 * activity field.
 */
package com.dorvomex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import com.dorvomex.encryptedsharedpreferences.EncryptedDataManager;
import com.dorvomex.permission.FidoHomeUnityPlayerActivity;
import com.dorvomex.permission.PermissionManager;
import com.dorvomex.webview.WebViewActivity;
import com.dorvomex.webview.WebViewPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: plays the Unity game's part. Android (Robolectric) launches the manifest's
 * launcher activity, then this calls the plug-in's static entry points as the game's scripts do,
 * answers each permission dialog with Allow, and prints what reaches UnitySendMessage, the URL each
 * WebView loaded and the values read back from the store. Run by the README's start command, with
 * -Durl=, -Dkey= and -Dvalue=.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoHomeExample {
    private final String url = System.getProperty("url", "https://example.com/");
    private final String key = System.getProperty("key", "player");
    private final String value = System.getProperty("value", "hello");

    /**
     * Set by run before any call, because call reads this activity's shadow for dialogs and
     * delivers the answers to it.
     */
    private FidoHomeUnityPlayerActivity activity;

    @Test
    public void run() {
        // Must come before the store is built; EncryptedDataManagerTest shows that without this
        // provider the store writes the plain fallback file instead.
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(FidoHomeUnityPlayerActivity.class).setup().get();

        call("requestCameraPermission", PermissionManager::requestCameraPermission);
        call("requestBluetoothPermission", PermissionManager::requestBluetoothPermission);
        call("requestWifiPermission", PermissionManager::requestWifiPermission);
        System.out.println("isLocationEnabled -> " + PermissionManager.isLocationEnabled());

        // The overlay is added as a child of this content view, so its child count tells how many
        // overlays are attached.
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebViewPlugin.showWebView(url);
        // The overlay WebView is only reachable through the plug-in's static field named webView,
        // read here by reflection.
        WebView overlay = ReflectionHelpers.getStaticField(WebViewPlugin.class, "webView");
        System.out.println("showWebView: overlay loaded " + shadowOf(overlay).getLastLoadedUrl()
                + ", overlays " + content.getChildCount());
        WebViewPlugin.hideWebView();
        // getChildAt(0) works only because hideWebView leaves the overlay attached and just sets
        // it GONE.
        System.out.println("hideWebView: overlay gone " + (content.getChildAt(0).getVisibility() == View.GONE));
        // closeWebView removes the overlay, so the count printed next drops back to 0.
        WebViewPlugin.closeWebView(activity);
        System.out.println("closeWebView: overlays " + content.getChildCount());
        WebViewPlugin.showWebView(url);
        // A fresh overlay is shown and then destroyed, which also detaches it, so this prints 0
        // again.
        WebViewPlugin.destroyWebView();
        System.out.println("showWebView, destroyWebView: overlays " + content.getChildCount());

        // Robolectric only records this start; the next statement builds WebViewActivity from the
        // recorded intent so that it really runs.
        activity.startActivity(new Intent(activity, WebViewActivity.class).putExtra("url", url));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView pageView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebViewActivity loaded " + shadowOf(pageView).getLastLoadedUrl());

        EncryptedDataManager store = new EncryptedDataManager(activity);
        System.out.println("put(" + key + ", " + value + ") -> " + store.put(key, value));
        // The quotes make an empty result visible, as the get after delete gives.
        System.out.println("get(" + key + ") -> \"" + store.get(key) + "\"");
        System.out.println("delete(" + key + ") -> " + store.delete(key));
        System.out.println("get(" + key + ") -> \"" + store.get(key) + "\"");
    }

    /** Calls an entry point, taps Allow on a dialog it shows, and prints what Unity received. */
    private void call(String name, Runnable entryPoint) {
        // The name goes out before the entry point runs, so its dialog and messages print under
        // it.
        System.out.println(name);
        entryPoint.run();
        // A permission request appears as an activity started for result; null means the entry
        // point asked for nothing, as when the permission is already granted.
        IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (dialog != null) {
            String[] permissions = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("  dialog " + Arrays.toString(permissions) + ": Allow");
            // Granted at app level first, so any permission check done while handling the result
            // sees the grant.
            shadowOf(activity.getApplication()).grantPermissions(permissions);
            int[] results = new int[permissions.length];
            // One PERMISSION_GRANTED per requested name, in the same order, as the result extras
            // pair them by index.
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // Android hands the answer back as the dialog's activity result.
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }
        // The UnityPlayer stub logs each UnitySendMessage under this tag; clearing afterwards
        // keeps the next call's printout to its own messages.
        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> System.out.println("  UnitySendMessage " + item.msg));
        ShadowLog.clear();
    }
}
