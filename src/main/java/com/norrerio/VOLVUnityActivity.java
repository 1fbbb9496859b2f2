/*
 * A Unity activity that reapplies full screen whenever its window gains focus, and tells Unity
 * when the permission request from AndroidTools.GrantPermissions returns.
 */
package com.norrerio;

import android.os.Build;

import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

public class VOLVUnityActivity extends UnityPlayerNativeActivity{
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        PlatformActivityProxy.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. The grant results are not passed on, and Level0
        // receives an empty argument.
        if (requestCode == AndroidTools.REQUEST_CODE_PERMISSION_SD) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                UnityPlayer.UnitySendMessage("Level0", "onRequestPermissionsResult", "");
            }
        }
    }
}
