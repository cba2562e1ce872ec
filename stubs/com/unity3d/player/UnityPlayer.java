package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not part of this project: only the members
 * that the plugin calls. UnitySendMessage logs what the game would receive under the "UnitySendMessage" tag.
 */
public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    /** The running Unity activity, set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
