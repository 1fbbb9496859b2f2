/*
 * Reapplies AndroidTools.FullScreen to Unity's current activity each time the window regains
 * focus.
 */
package com.norrerio;

import com.unity3d.player.UnityPlayer;

public class PlatformActivityProxy {
    public static void onWindowFocusChanged(boolean hasFocus){
        if(hasFocus){
            AndroidTools.FullScreen(UnityPlayer.currentActivity);
        }
    }
}
