/*
 * Static entry points that check whether camera, Bluetooth or Wi-Fi-related permissions are held.
 * Each one either replies to the Unity object PermissionHandler at once or asks Android for the
 * missing permissions. When a request is made, the reply comes later through
 * FidoHomeUnityPlayerActivity.onRequestPermissionsResult, which uses the same request codes and
 * reply strings. Every method reads UnityPlayer.currentActivity, so it must be set whenever they
 * are called.
 */
package com.dorvomex.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    public static void requestCameraPermission() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        // When the permission is already held, the system dialog is skipped and Granted is sent
        // immediately; otherwise the reply comes from the result callback.
        if (context.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PermissionDefinition.PERMISSION_REQUEST_CODE_CAMERA);
        }
        else {
            UnityPlayer.UnitySendMessage("PermissionHandler", "OnCameraPermissionResult", "Granted");
        }
    }

    /**
     * Returns true only when the GPS provider is enabled. The network provider is read and logged
     * but does not affect the result, so a device with network-only location reports false.
     */
    public static boolean isLocationEnabled() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // A missing LocationManager is treated as location being off.
        if (locationManager == null) {
            Log.e("unity", "LocationManager is null");
            return false;
        }

        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.d("unity", "isGpsEnabled: " + isGpsEnabled);
        Log.d("unity", "isNetworkEnabled: " + isNetworkEnabled);

        return isGpsEnabled;
    }

    public static void requestBluetoothPermission() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        // These logs print raw checkSelfPermission codes (0 granted, -1 denied) for both the older
        // and the Android 12+ permission sets, whatever version is running.
        Log.d("unity", "BLUETOOTH"+context.checkSelfPermission(Manifest.permission.BLUETOOTH));
        Log.d("unity", "BLUETOOTH_ADMIN"+context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN));
        Log.d("unity", "ACCESS_FINE_LOCATION"+context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));

        Log.d("unity", "------------------------------------android 12------------------------------------------");
        Log.d("unity", "BLUETOOTH_SCAN"+context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN));
        Log.d("unity", "BLUETOOTH_ADVERTISE"+context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE));
        Log.d("unity", "BLUETOOTH_CONNECT"+context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT));

        boolean isPermissionsGranted = false;
        // The permission set depends on the OS version. Android 12 (S) and above use scan,
        // advertise and connect; older versions use BLUETOOTH, BLUETOOTH_ADMIN and fine location.
        // All three in the set must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // 12이상
            isPermissionsGranted = context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            isPermissionsGranted = context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        if (isPermissionsGranted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // 12이상
                UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "Granted");
            } else {
                // Below Android 12, a fully granted set still replies LocationNotEnabled when GPS
                // is off.
                if (isLocationEnabled()) {
                    UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "Granted");
                } else {
                    UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "LocationNotEnabled");
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // 12이상
                // The whole set is requested even if only some permissions are missing; the
                // callback then requires every result to be granted.
                activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT}, PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH);
            } else {
                activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION}, PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH);
            }
        }
    }

    public static void requestWifiPermission() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        // The Wi-Fi path needs only ACCESS_FINE_LOCATION, plus GPS being on, on every OS version.
        boolean isPermissionsGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (isPermissionsGranted) {
            if (isLocationEnabled()) {
                UnityPlayer.UnitySendMessage("PermissionHandler", "OnWifiPermissionResult", "Granted");
            } else {
                UnityPlayer.UnitySendMessage("PermissionHandler", "OnWifiPermissionResult", "LocationNotEnabled");
            }
        } else {
            // The reply for this path arrives in onRequestPermissionsResult under
            // PERMISSION_REQUEST_CODE_WIFI.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PermissionDefinition.PERMISSION_REQUEST_CODE_WIFI);
        }
    }
}
