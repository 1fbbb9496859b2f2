// Stand-in for the Unity engine's UnityPlayer: only what the plug-in calls. The game's Unity
// build brings the real one; here a message to a script is written to the log for a run to read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        // Only logs object.method(message); Unity's real UnityPlayer delivers the message to that
        // GameObject's method.
        Log.i("UnitySendMessage", object + "." + method + "(" + message + ")");
    }
}
