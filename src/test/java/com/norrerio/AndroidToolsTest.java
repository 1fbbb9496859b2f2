/*
 * Exercises the AndroidTools plug-in helpers under Robolectric against a freshly launched
 * VOLVUnityActivity: each test calls one static helper and reads its effect back from
 * Robolectric's shadows, such as requested permissions, started activities, toasts, dialogs,
 * alarms and process kills. Messages meant for Unity scripts are read back from the log through
 * sent(), which the activity test also uses. Dialog and main-thread work only takes effect once
 * the main looper is idled, so those tests idle it before asserting.
 */
package com.norrerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.tencent.tmgp.bo2.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {
    /**
     * The two permissions the game needs, in the order GrantPermissions asks for them.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private Activity activity;

    @Before
    public void startGame() {
        // setup() runs create, start and resume, so each test begins with a resumed activity and
        // no permissions granted.
        activity = Robolectric.buildActivity(VOLVUnityActivity.class).setup().get();
    }

    /**
     * Collects the text of every log line under the UnitySendMessage tag, each in the form
     * Object.method(message); Robolectric resets ShadowLog between tests, so only the current
     * test's messages appear.
     */
    static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void checkPermissionsCountsWriteAndDeclaredOnesOnly() {
        // CheckPermissions is true only once both WRITE and PHONE are granted; granting one of
        // them is not enough.
        assertFalse(AndroidTools.CheckPermissions(activity));
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        assertFalse(AndroidTools.CheckPermissions(activity)); // READ_PHONE_STATE is declared
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        assertTrue(AndroidTools.CheckPermissions(activity)); // GET_ACCOUNTS is not
    }

    @Test
    public void grantPermissionsRequestsMissingOnesUnder134() {
        AndroidTools.GrantPermissions(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AndroidTools.REQUEST_CODE_PERMISSION_SD, request.requestCode);
        // Both missing permissions go out in one request, WRITE before PHONE.
        assertArrayEquals(new String[] {WRITE, PHONE}, request.requestedPermissions);
        // Requesting permissions makes Android start its permission screen for result under the
        // same request code, so this code also shows up as a started activity.
        assertEquals(134, shadowOf(activity).getNextStartedActivityForResult().requestCode); // not 281
    }

    @Test
    public void grantPermissionsAsksFirstThenOpensSettingsWhenOneHasNoRationale() {
        // With no rationale flagged for any permission, the first call asks rather than opening
        // settings.
        AndroidTools.GrantPermissions(activity); // first launch: Android shows no rationale yet
        assertEquals(134, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Flagging only WRITE leaves PHONE missing with no rationale after it has already been
        // asked for once, the case treated as a refusal that asking again cannot change.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        AndroidTools.GrantPermissions(activity); // READ_PHONE_STATE was refused for good
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AndroidTools.REQUEST_CODE_SETTING, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The details screen is opened for this app's own package, which under Robolectric is
        // com.norrerio.bo2.
        assertEquals(Uri.parse("package:com.norrerio.bo2"), started.intent.getData());
        // Nothing else was started, so in this case no new permission request is made.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void grantPermissionsDoesNothingWhenNoneIsMissing() {
        // With both already granted, GrantPermissions neither requests anything nor starts any
        // activity.
        shadowOf(activity.getApplication()).grantPermissions(WRITE, PHONE);
        AndroidTools.GrantPermissions(activity);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void showToastShowsTextAtTop() {
        AndroidTools.ShowToast(activity, "saved", Toast.LENGTH_LONG);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // The toast is placed at the top of the screen instead of Android's default position.
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void showAlertSendsTheClickedLabel() {
        AndroidTools.ShowAlert(activity, "Quit?", "Progress is saved.", "Yes", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle());
        assertEquals("Progress is saved.", shadowOf(dialog).getMessage());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // Clicking a button reports its label, not its index, to
        // PlatformToolsManager.alertButtonClicked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are handled through a message on the main looper, so the send only
        // happens after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PlatformToolsManager.alertButtonClicked(No)"), sent());
    }

    @Test
    public void showAlertLeavesOutNullButtonAndReportsCancel() {
        AndroidTools.ShowAlert(activity, "Note", "Hello", "OK", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null label leaves that button out, seen here as GONE, while the given one stays
        // visible.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Cancelling sends alertCancelled() with an empty message instead of a button label.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PlatformToolsManager.alertCancelled()"), sent());
    }

    @Test
    public void runOnMainThreadRunsOnTheMainThreadAndNotWithoutActivity() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // Both calls come from a background thread; join makes sure both have been made before the
        // main looper runs anything.
        Thread caller = new Thread(() -> {
            AndroidTools.runOnMainThread(activity, () -> ranOn.set(Thread.currentThread()));
            // If the null call posted its runnable to the main thread, that runnable would run
            // after the first one and leave ranOn null, failing the assertion.
            AndroidTools.runOnMainThread(null, () -> ranOn.set(null));
        });
        caller.start();
        caller.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Looper.getMainLooper().getThread(), ranOn.get());
    }

    @Test
    public void quitFinishesAndEndsTheProcess() {
        AndroidTools.quit(activity);
        assertTrue(activity.isFinishing());
        // ShadowProcess only records the kill, so the test JVM keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void restartSetsAnAlarmForTheLaunchIntent() {
        long now = System.currentTimeMillis();
        AndroidTools.Restart(activity);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger time must fall between 0.5 and 1.5 seconds after the time read just before
        // the call.
        assertTrue(alarm.triggerAtTime >= now + 500 && alarm.triggerAtTime < now + 1500);
        // The alarm's pending intent relaunches VOLVUnityActivity, while the current activity is
        // finished and its process killed as in quit.
        Intent started = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(new ComponentName(activity, VOLVUnityActivity.class), started.getComponent());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void dllDigestIsLowercaseMd5AndMatchesTheKey() throws Exception {
        String md5 = AndroidTools.GetDllMD5(activity);
        // The expected value is 32 lowercase hex digits, the digest of the test asset; changing
        // that asset changes this value.
        assertEquals("883ae364099b4f427cb5b011339cf1c4", md5);
        // byteArrayToHex writes two uppercase digits per byte, treating bytes as unsigned: 0 gives
        // 00, -1 gives FF, 10 gives 0A.
        assertEquals("00FF0A", AndroidTools.byteArrayToHex(new byte[] {0, -1, 10}));
        AndroidTools.CheckDllConsistency(activity); // a wrong key would end this JVM
    }

    @Test
    public void missingAssetsGiveEmptyDigestAndNoKey() throws Exception {
        // Framework resources hold none of the app's assets, so any helper that opens assets
        // through getResources() finds nothing here.
        Context framework = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return Resources.getSystem();
            }
        };
        // A missing asset gives an empty digest rather than an exception, and a missing key gives
        // null.
        assertEquals("", AndroidTools.GetDllMD5(framework));
        assertNull(AndroidTools.GetGoogleKey(framework));
        AndroidTools.CheckDllConsistency(framework); // only logs
    }

    @Test
    public void googleKeyIsTheWholeAsset() {
        // The asset comes back whole, trailing newline included, with no trimming.
        assertEquals("test-google-key\n", AndroidTools.GetGoogleKey(activity));
    }

    @Test
    public void publicKeyIsTheSigningCertificateModulus() throws Exception {
        byte[] der;
        try (InputStream in = getClass().getResourceAsStream("/cert.der")) {
            der = in.readAllBytes();
        }
        // The certificate is installed as the package's only signature before getPublicKey is
        // called.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(der)};
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
        // BigInteger.toString(16) gives lowercase hex with no leading zeros, so getPublicKey must
        // produce exactly that form.
        String modulus = ((RSAPublicKey) cert.getPublicKey()).getModulus().toString(16);
        assertEquals(modulus, AndroidTools.getPublicKey(activity));
    }

    @Test
    public void unixTimeIsInWholeSeconds() {
        long before = System.currentTimeMillis() / 1000L;
        long time = AndroidTools.getUnixTime();
        // Bracketing the result by whole-second readings taken before and after the call rejects a
        // millisecond value, which would be about a thousand times too large.
        assertTrue(time >= before && time <= System.currentTimeMillis() / 1000L);
    }

    @Test
    public void wxEntryActivityOpensByItsClassName() throws Exception {
        // The component pairs the app package com.norrerio.bo2 with a class from another package,
        // and the manifest must export it so another app can open it by this name.
        ComponentName name = new ComponentName("com.norrerio.bo2", "com.tencent.tmgp.bo2.wxapi.WXEntryActivity");
        assertTrue(activity.getPackageManager().getActivityInfo(name, 0).exported);
        Intent intent = new Intent().setComponent(name);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isResumed());
    }
}
