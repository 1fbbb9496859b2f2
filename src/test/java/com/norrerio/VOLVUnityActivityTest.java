/*
 * Checks VOLVUnityActivity's own behaviour after a launch through the manifest's launch intent:
 * that it becomes Unity's current activity, that gaining window focus switches on immersive
 * fullscreen, and that only one permission request code is forwarded to the Level0 script.
 */
package com.norrerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VOLVUnityActivityTest {
    /**
     * Only these three bits are compared, so other system UI flags on the decor view do not affect
     * the tests.
     */
    private static final int FULLSCREEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private ActivityController<VOLVUnityActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is some other activity.
        assertEquals(VOLVUnityActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VOLVUnityActivity.class, intent).setup();
    }

    @Test
    public void launcherStartsTheGameActivity() {
        VOLVUnityActivity activity = launch().get();
        assertTrue(activity.isResumed());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void focusGainedGoesFullscreenAndFocusLostDoesNot() {
        ActivityController<VOLVUnityActivity> controller = launch();
        View decor = controller.get().getWindow().getDecorView();
        controller.windowFocusChanged(false);
        // Losing focus sets none of the three bits.
        assertEquals(0, decor.getSystemUiVisibility() & FULLSCREEN);
        controller.windowFocusChanged(true);
        assertEquals(FULLSCREEN, decor.getSystemUiVisibility() & FULLSCREEN);
    }

    @Test
    public void permissionAnswerReachesLevel0ForCode134Only() {
        Activity activity = launch().get();
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(List.of(), AndroidToolsTest.sent());
        // Even an empty answer under this code reaches Level0 with an empty message, while code 1
        // sent nothing.
        activity.onRequestPermissionsResult(AndroidTools.REQUEST_CODE_PERMISSION_SD, new String[0], new int[0]);
        assertEquals(List.of("Level0.onRequestPermissionsResult()"), AndroidToolsTest.sent());
    }
}
