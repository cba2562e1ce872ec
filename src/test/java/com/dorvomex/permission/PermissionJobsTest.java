/*
 * Drives PermissionManager's camera, Bluetooth and Wi-Fi requests and isLocationEnabled through
 * FidoHomeUnityPlayerActivity and checks what reaches PermissionHandler and IntentHandler via
 * UnitySendMessage. A request either answers at once when the permissions are already held, or
 * asks for a dialog with a request code; the test then plays Android by calling
 * onRequestPermissionsResult or onActivityResult directly with chosen answers. Messages are
 * collected from the UnityPlayer stub's log and the log is cleared on each read, so each assertion
 * sees only what came after the previous one. GPS is switched on before every test, and the SDK
 * level, which one test lowers by reflection, is put back after each.
 */
package com.dorvomex.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    /**
     * Short names for the per-permission codes passed to onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * The set requested for Bluetooth from Android 12; assertArrayEquals compares by position, so
     * the order here must match the request.
     */
    private static final String[] BLUETOOTH_12 = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * The set requested below Android 12, where fine location is needed too.
     */
    private static final String[] BLUETOOTH_OLD = {Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};

    private FidoHomeUnityPlayerActivity activity;
    /**
     * Captured when JUnit builds the instance for each test, so restoreSdk can put back the level
     * the runner started with.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(FidoHomeUnityPlayerActivity.class).setup().get();
        // GPS starts on, so only tests that switch it off see LocationNotEnabled.
        setGps(true);
    }

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so a lowered value would otherwise reach later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** What reached UnitySendMessage since the last call, as "Object.Method(message)". */
    private static List<String> sent() {
        // The stub formats each entry as Object.Method(message), which is what the expected lists
        // spell out.
        List<String> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
        // Clearing makes a second sent() with nothing new return an empty list, which
        // assertRequested depends on.
        ShadowLog.clear();
        return messages;
    }

    private void grant(String... permissions) {
        // Grants at app level, so the manager's permission checks see them before it would ask for
        // a dialog.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void setGps(boolean enabled) {
        // Only the GPS provider is toggled; locationFollowsGpsAlone shows the network provider
        // does not count.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /** Asserts that a dialog was asked for and that nothing was sent yet. */
    private void assertRequested(int requestCode, String... permissions) {
        // The last requestPermissions call Robolectric recorded, or null when none was made.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        // Asking for a dialog must send nothing yet; this also empties the log for the answers
        // that follow.
        assertEquals(List.of(), sent());
    }

    @Test
    public void appStartsAsUnityActivity() {
        // The package name comes from the manifest this activity runs under.
        assertEquals("com.calriro.fidohome", activity.getPackageName());
        assertEquals(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void cameraGrantedIsSentAtOnce() {
        grant(Manifest.permission.CAMERA);
        PermissionManager.requestCameraPermission();
        // Already granted, so no dialog is requested and Granted is sent at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of("PermissionHandler.OnCameraPermissionResult(Granted)"), sent());
    }

    @Test
    public void cameraRequestIsAnsweredThroughTheCallback() {
        PermissionManager.requestCameraPermission();
        assertRequested(PermissionDefinition.PERMISSION_REQUEST_CODE_CAMERA, Manifest.permission.CAMERA);

        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_CAMERA, camera, new int[]{GRANTED});
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_CAMERA, camera, new int[]{DENIED});
        // Empty arrays, as Android gives when the dialog is interrupted, count as Denied rather
        // than being ignored.
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_CAMERA, new String[0], new int[0]);
        assertEquals(List.of("PermissionHandler.OnCameraPermissionResult(Granted)",
                "PermissionHandler.OnCameraPermissionResult(Denied)",
                "PermissionHandler.OnCameraPermissionResult(Denied)"), sent());
    }

    @Test
    public void bluetoothFromAndroid12() {
        PermissionManager.requestBluetoothPermission();
        assertRequested(PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH, BLUETOOTH_12);

        setGps(false); // ignored from Android 12
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH, BLUETOOTH_12, new int[]{GRANTED, GRANTED, GRANTED});
        // A single DENIED among the three answers makes the whole result Denied.
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH, BLUETOOTH_12, new int[]{GRANTED, DENIED, GRANTED});
        grant(BLUETOOTH_12);
        // All three now granted, so the request answers Granted at once, making the third message.
        PermissionManager.requestBluetoothPermission();
        assertEquals(List.of("PermissionHandler.OnBluetoothPermissionResult(Granted)",
                "PermissionHandler.OnBluetoothPermissionResult(Denied)",
                "PermissionHandler.OnBluetoothPermissionResult(Granted)"), sent());
    }

    @Test
    public void bluetoothBelowAndroid12NeedsLocationAndGps() {
        // R is API 30, which sends the request down the pre-Android 12 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        grant(BLUETOOTH_12); // the Android 12 set does not count here
        PermissionManager.requestBluetoothPermission();
        assertRequested(PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH, BLUETOOTH_OLD);

        // Fine location denied while the Bluetooth pair is granted gives Denied_under_11.
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH, BLUETOOTH_OLD, new int[]{GRANTED, GRANTED, DENIED});
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH, BLUETOOTH_OLD, new int[]{GRANTED, GRANTED, GRANTED});
        setGps(false);
        // Everything granted but GPS off gives LocationNotEnabled, so the callback checks GPS
        // after the answers.
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH, BLUETOOTH_OLD, new int[]{GRANTED, GRANTED, GRANTED});
        grant(BLUETOOTH_OLD);
        // Granted with GPS still off: no dialog and a second LocationNotEnabled; after GPS is
        // switched on the next request gives Granted.
        PermissionManager.requestBluetoothPermission();
        setGps(true);
        PermissionManager.requestBluetoothPermission();
        assertEquals(List.of("PermissionHandler.OnBluetoothPermissionResult(Denied_under_11)",
                "PermissionHandler.OnBluetoothPermissionResult(Granted)",
                "PermissionHandler.OnBluetoothPermissionResult(LocationNotEnabled)",
                "PermissionHandler.OnBluetoothPermissionResult(LocationNotEnabled)",
                "PermissionHandler.OnBluetoothPermissionResult(Granted)"), sent());
    }

    @Test
    public void wifiNeedsFineLocationAndGps() {
        PermissionManager.requestWifiPermission();
        assertRequested(PermissionDefinition.PERMISSION_REQUEST_CODE_WIFI, Manifest.permission.ACCESS_FINE_LOCATION);

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Wi-Fi reports a denied location answer as LocationNotEnabled, not Denied.
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_WIFI, location, new int[]{DENIED});
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_WIFI, location, new int[]{GRANTED});
        grant(location);
        // Granted with GPS on answers Granted at once; with GPS off the next request and the later
        // callback both give LocationNotEnabled.
        PermissionManager.requestWifiPermission();
        setGps(false);
        PermissionManager.requestWifiPermission();
        activity.onRequestPermissionsResult(PermissionDefinition.PERMISSION_REQUEST_CODE_WIFI, location, new int[]{GRANTED});
        assertEquals(List.of("PermissionHandler.OnWifiPermissionResult(LocationNotEnabled)",
                "PermissionHandler.OnWifiPermissionResult(Granted)",
                "PermissionHandler.OnWifiPermissionResult(Granted)",
                "PermissionHandler.OnWifiPermissionResult(LocationNotEnabled)",
                "PermissionHandler.OnWifiPermissionResult(LocationNotEnabled)"), sent());
    }

    @Test
    public void locationFollowsGpsAlone() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is on but GPS is off, and the result is still false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        setGps(false);
        assertFalse(PermissionManager.isLocationEnabled());
    }

    @Test
    public void settingsScreenResultsReachIntentHandler() {
        // The two settings codes are forwarded as JSON with RESULT_OK as -1, RESULT_CANCELED as 0
        // and null data as an empty Data string.
        activity.onActivityResult(PermissionDefinition.CALL_ACTIVITY_INTENT_REQUEST_CODE_SETTING_BLUETOOTH, Activity.RESULT_OK, null);
        activity.onActivityResult(PermissionDefinition.CALL_ACTIVITY_INTENT_REQUEST_CODE_SETTING_WIFI_LOCATION, Activity.RESULT_CANCELED, null);
        // A permission request code is not a settings code, so this result sends nothing, and the
        // expected list has two entries.
        activity.onActivityResult(PermissionDefinition.PERMISSION_REQUEST_CODE_CAMERA, Activity.RESULT_OK, null);
        assertEquals(List.of("IntentHandler.OnActivityResult({\"RequestCode\":1,\"ResultCode\":-1,\"Data\":\"\"})",
                "IntentHandler.OnActivityResult({\"RequestCode\":2,\"ResultCode\":0,\"Data\":\"\"})"), sent());
    }
}
