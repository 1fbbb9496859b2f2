/*
 * main runs the single test through JUnitCore, so Robolectric's runner sets up the Android
 * environment, and then exits with the result. The test resolves the launcher from the manifest,
 * takes the activity from UnityPlayer.currentActivity rather than from the controller, and answers
 * the permission request as granted. It prints the state before and after that answer, followed by
 * every message sent to Unity.
 */
package com.norrerio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program as Android and the game would, with Robolectric as the host: the launcher
 * opens VOLVUnityActivity, its window gets focus, and the game's start-up permission round runs.
 * What comes back is printed. Run it with `mvn -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by the name in the launch intent, so this follows whatever the
        // manifest declares as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Focus is given after setup so the activity's focus handling sets the flags printed
        // below.
        Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true);
        Activity activity = UnityPlayer.currentActivity;
        System.out.println("UnityPlayer.currentActivity: " + activity.getClass().getName());
        System.out.println("decor view flags: 0x"
                + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));

        // A first launch: nothing has been asked for yet, so the request dialog opens.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        System.out.println("CheckPermissions: " + AndroidTools.CheckPermissions(activity));
        AndroidTools.GrantPermissions(activity);
        // getLastRequestedPermission gives null when nothing was requested, which would fail here;
        // with both permissions missing a request is made.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        System.out.println("GrantPermissions requested under code " + code);
        // Permissions are granted in the shadow before the callback, since CheckPermissions takes
        // only the activity and reads the granted state, not the result array.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        activity.onRequestPermissionsResult(code, perms,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        System.out.println("CheckPermissions: " + AndroidTools.CheckPermissions(activity));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
    }
}
