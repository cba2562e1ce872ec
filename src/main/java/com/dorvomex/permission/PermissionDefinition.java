/*
 * Request codes matched in FidoHomeUnityPlayerActivity's result callbacks; PermissionManager
 * passes the three permission codes to requestPermissions.
 */
package com.dorvomex.permission;

public class PermissionDefinition {
    public static final int PERMISSION_REQUEST_CODE_BLUETOOTH = 99;
    public static final int PERMISSION_REQUEST_CODE_WIFI = 98;
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 100;
    public static final int CALL_ACTIVITY_INTENT_REQUEST_CODE_SETTING_BLUETOOTH = 1;
    public static final int CALL_ACTIVITY_INTENT_REQUEST_CODE_SETTING_WIFI_LOCATION = 2;
}
