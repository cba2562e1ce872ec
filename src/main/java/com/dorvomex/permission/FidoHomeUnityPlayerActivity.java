/*
 * Receives Android's permission and activity results for the request codes in PermissionDefinition
 * and forwards each outcome to Unity as a string message. Permission results go to the
 * PermissionHandler object, with one method per permission. Results from the Bluetooth and
 * Wi-Fi/location settings screens go to IntentHandler as a JSON string. The Bluetooth (below
 * Android 12) and Wi-Fi grants are also checked against PermissionManager.isLocationEnabled, so
 * Unity gets the same strings PermissionManager sends when the permissions were already held.
 */
package com.dorvomex.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FidoHomeUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("unity", "RequestPermissionsResult: requestCode="+requestCode);

        switch (requestCode) {
            case PermissionDefinition.PERMISSION_REQUEST_CODE_CAMERA: { // CAMERA
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is reported as Denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage("PermissionHandler", "OnCameraPermissionResult", "Granted");
                }
                else { // Permission denied.
                    UnityPlayer.UnitySendMessage("PermissionHandler", "OnCameraPermissionResult", "Denied");
                }
                break;
            }
            case PermissionDefinition.PERMISSION_REQUEST_CODE_BLUETOOTH: { // BLUETOOTH
                // Every requested permission must be granted. For example, on Android 12 and above
                // the three results for scan, advertise and connect must all be
                // PERMISSION_GRANTED, and a single denial reports Denied.
                if (grantResults.length > 0 && Arrays.stream(grantResults).allMatch(grantResult -> grantResult == PackageManager.PERMISSION_GRANTED)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "Granted");
                    } else {
                        // Below Android 12 the granted set includes ACCESS_FINE_LOCATION, and the
                        // reply also depends on GPS being enabled.
                        if (PermissionManager.isLocationEnabled()) {
                            UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "Granted");
                        } else {
                            UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "LocationNotEnabled");
                        }
                    }
                } else {
                    // Permission denied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "Denied");
                    } else {
                        // Denials below Android 12 use their own string, so Unity can tell which
                        // permission set was refused.
                        UnityPlayer.UnitySendMessage("PermissionHandler", "OnBluetoothPermissionResult", "Denied_under_11");
                    }
                }
                break;
            }
            case PermissionDefinition.PERMISSION_REQUEST_CODE_WIFI: { // WIFI
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Like PermissionManager.requestWifiPermission, a grant needs GPS on as well.
                    if (PermissionManager.isLocationEnabled()) {
                        UnityPlayer.UnitySendMessage("PermissionHandler", "OnWifiPermissionResult", "Granted");
                    } else {
                        UnityPlayer.UnitySendMessage("PermissionHandler", "OnWifiPermissionResult", "LocationNotEnabled");
                    }
                } else { // Permission denied.
                    // A denial is also reported as LocationNotEnabled, so Unity receives the same
                    // string for a refused permission as for GPS being off.
                    UnityPlayer.UnitySendMessage("PermissionHandler", "OnWifiPermissionResult", "LocationNotEnabled");
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the superclass before this activity's own handling.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            JSONObject msg = new JSONObject();
            msg.put("RequestCode", requestCode);
            msg.put("ResultCode", resultCode);

            // Only the two settings-screen request codes are forwarded; any other code builds the
            // message but sends nothing.
            switch (requestCode) {
                case PermissionDefinition.CALL_ACTIVITY_INTENT_REQUEST_CODE_SETTING_BLUETOOTH: //BLUETOOTH 설정 창
                case PermissionDefinition.CALL_ACTIVITY_INTENT_REQUEST_CODE_SETTING_WIFI_LOCATION:
                    try {
                        // Data is always an empty string here; the returned Intent is not included
                        // in the message.
                        msg.put("Data", "");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    UnityPlayer.UnitySendMessage("IntentHandler", "OnActivityResult", msg.toString());
                    break;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
