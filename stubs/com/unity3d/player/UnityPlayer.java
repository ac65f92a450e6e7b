/*
 * Stand-in for the Unity engine's UnityPlayer, which is not here. It keeps the activity that hosts
 * the game and writes each message sent to Unity to the log (tag "Unity"), so that a run shows
 * what Unity was sent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The activity that hosts the game; set when a UnityPlayerActivity is created. */
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    /** Logs "object.method: message", as the engine would hand it to the object's method. */
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        Log.i("Unity", objectName + "." + methodName + ": " + message);
    }

    /** Stops the engine; here nothing runs, so it only logs. */
    public void quit() {
        Log.i("Unity", "quit");
    }
}
