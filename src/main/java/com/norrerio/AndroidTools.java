/*
 * Static helpers that a Unity game calls for Android work. UI tasks (toasts, alert dialogs,
 * immersive full screen) are posted to the UI thread through runOnMainThread, and dialog results
 * go back to Unity through UnitySendMessage. Other helpers compare the bundled C# assembly's MD5
 * with a hash stored in assets and exit on mismatch, read the signing certificate's public key,
 * restart or quit the process, and handle runtime permissions. The permission flow runs
 * CheckPermissions, then GrantPermissions, which records in a private preferences file which
 * permissions were already requested; VOLVUnityActivity matches its request code when the results
 * arrive.
 */
package com.norrerio;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.nearme.game.sdk.common.util.AppUtil;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class AndroidTools {
    /**
     * 在主线程中执行一个Runnable。
     */
    public static void runOnMainThread(final Activity context, final Runnable runnable) {
        if (context != null) {
            context.runOnUiThread(runnable);
        }
    }
    /**
     * Hands process exit to AppUtil.exitGameProcess; unlike Restart, no relaunch is scheduled.
     */
    public static void quit(Activity activity){
        AppUtil.exitGameProcess(activity);
    }

    public static void ShowToast(Activity context, final String text,
                                 final int duration) {
        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                // The toast is shown at the top of the screen. duration goes straight to makeText,
                // so it is expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Builds the dialog on the UI thread and reports its clicks and cancel to the Unity object
     * PlatformToolsManager; a null label leaves that button out.
     */
    public static void ShowAlert(Activity context,
                                 final String title,
                                 final String content,
                                 final String positiveButton,
                                 final String negativeButton
    ) {
        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title).
                        setMessage(content);
                if (positiveButton != null) {
                    builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button's label is the message argument, so the Unity side tells
                            // the buttons apart only by their text.
                            UnityPlayer.UnitySendMessage("PlatformToolsManager", "alertButtonClicked", positiveButton);
                        }
                    });
                }
                if (negativeButton != null) {
                    builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UnityPlayer.UnitySendMessage("PlatformToolsManager", "alertButtonClicked", negativeButton);
                        }
                    });
                }
                // Cancelling, for example with Back, sends alertCancelled with an empty argument;
                // a button click does not reach this listener.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage("PlatformToolsManager", "alertCancelled", "");
                    }
                });
                builder.show();
            }
        });
    }

    public static void FullScreen(final Activity context) {
        runOnMainThread(context, new Runnable() {
            @Override
            public void run() {
                // On API 12 to 18 only the navigation and status bars are hidden, and a touch
                // brings them back. From API 19, IMMERSIVE_STICKY is added, so a swipe shows the
                // bars only briefly. API 11 and below get no change.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
                    context.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //for new api versions.
                    context.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        });
    }

    /**
     * Compares the text of the analytic_key.txt asset, exactly and without trimming, with
     * GetDllMD5's lowercase hex digest. Any difference, even a trailing newline, ends the process
     * through System.exit(0). If that asset cannot be opened or read, the exception is only
     * printed and the app keeps running.
     */
    public static void CheckDllConsistency(final Context context){
        try {
            InputStream txtStream = context.getResources().getAssets().open("analytic_key.txt");
            int size = txtStream.available();
            byte[] buffer = new byte[size];
            txtStream.read(buffer);
            txtStream.close();
            String fileMD5 = new String(buffer, "UTF-8");
            String realMD5 = GetDllMD5(context);
            if(!fileMD5.equals(realMD5)) System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the assembly asset through MD5 in 1 KB chunks and passes only the len bytes each
     * read returned. For example, a 2,500-byte file is fed as 1024, 1024 and 452 bytes. The
     * 16-byte digest becomes 32 hex digits, which are lowercased here. On any exception the method
     * returns an empty string.
     */
    public static String GetDllMD5(Context context){
        try {
            InputStream apkStream = context.getResources().getAssets().open("bin/Data/Managed/Assembly-CSharp.dll");
            byte buffer[] = new byte[1024];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int len = 0;
            while((len = apkStream.read(buffer,0,1024)) != -1){
                md5.update(buffer,0,len);
            }
            apkStream.close();
            return byteArrayToHex(md5.digest()).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the whole gk.txt asset decoded as UTF-8, or null if it cannot be read. GetDllMD5, by
     * contrast, returns an empty string on failure.
     */
    public static String GetGoogleKey(Context context) {
        try {
            InputStream apkStream = context.getResources().getAssets().open("gk.txt");
            int size = apkStream.available();
            byte[] buffer = new byte[size];
            apkStream.read(buffer);
            apkStream.close();
            return new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff turns signed bytes into 0 to 255 before formatting, so byte -1 becomes
        // 255 and prints as FF. Each byte yields exactly two uppercase digits.
        for(byte b : a)
            sb.append(String.format("%02X", b&0xff));
        return sb.toString();
    }

    public static long getUnixTime(){
        // Returns whole seconds; integer division drops the milliseconds, so 2,999 ms gives 2.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Schedules the launch intent 500 ms ahead, then finishes the activity and kills its own
     * process. The alarm has to be set before killProcess, because nothing after that call runs.
     * RTC does not wake a sleeping device, so the relaunch can wait until the device wakes.
     */
    public static void Restart(Activity context){
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());

        // An explicit mutability flag is required when targeting Android 12 or later. Immutable is
        // enough here because nothing fills in extras when the alarm fires.
        PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent); // 0.5秒后重启应用

        context.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Parses the first signing certificate as X.509 and cuts text out of the public key's
     * toString(): it starts 8 characters after "modulus" and ends 1 before "public". For
     * "modulus=AB01 public..." that gives "AB01". If either word is missing, the full toString()
     * is returned, and a CertificateException yields null.
     */
    public static String getPublicKey(Context context){
        String pubKey = null;
        try {
            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
            //get the public key and refer it to a String
            ByteArrayInputStream bais = new ByteArrayInputStream(getSign(context));
            java.security.cert.X509Certificate c = (java.security.cert.X509Certificate) cf.generateCertificate(bais);

            pubKey = c.getPublicKey().toString();

            int firstpos = pubKey.indexOf("modulus");
            int endpos = pubKey.indexOf("public");

            if (firstpos >= 0 && endpos >= 0) {
                pubKey = pubKey.substring(firstpos + 8, endpos - 1);
            }

        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return pubKey;
    }

    //get the certificate of the package that should be checked
    private static byte[] getSign(Context context) {
        byte[] cert = null;
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pinfo.signatures;
            // Only the first signature is used; its DER bytes are what getPublicKey feeds to the
            // X.509 factory.
            cert = signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The result stays null when the package lookup throws.
        return cert;
    }

    /**
     * Passed to requestPermissions by GrantPermissions and matched in
     * VOLVUnityActivity.onRequestPermissionsResult before Unity is notified.
     */
    public static final int REQUEST_CODE_PERMISSION_SD = 134;
    /**
     * Request code for the app-details settings screen, which opens when a permission can no
     * longer be asked for by dialog.
     */
    public static final int REQUEST_CODE_SETTING = 281;

    public static String TAG = "Unity";

    /**
     * Returns true only when the manifest's requestedPermissions contains the exact permission
     * string. It returns false when the permission is absent or the package lookup fails, so
     * builds that do not declare a permission skip its check.
     */
    private static boolean CheckPermissionIsNeeded(Context context, String permission){
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] permissionList = packageInfo.requestedPermissions;
            for(int i = 0;i < permissionList.length; i ++){
                if(permissionList[i].equals(permission)){
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Below API 23 permissions are granted at install, so the method returns true at once.
     * Otherwise WRITE_EXTERNAL_STORAGE must always be granted, while READ_PHONE_STATE and
     * GET_ACCOUNTS are required only when declared; the first denied one returns false. For
     * example, a manifest without GET_ACCOUNTS, with storage and phone state granted, gives true.
     */
    public static boolean CheckPermissions(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean readPhoneState = CheckPermissionIsNeeded(context, Manifest.permission.READ_PHONE_STATE);
            boolean getAccounts = CheckPermissionIsNeeded(context, Manifest.permission.GET_ACCOUNTS);
            int permState = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permState == PackageManager.PERMISSION_DENIED) return false;
            if(readPhoneState) {
                permState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if(permState == PackageManager.PERMISSION_DENIED) return false;
            }
            if(getAccounts) {
                permState = ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS);
                if(permState == PackageManager.PERMISSION_DENIED) return false;
            }
        }
        return true;
    }

    /**
     * Checks the same required set as CheckPermissions, on the UI thread. It does nothing below
     * API 23 or when nothing is missing.
     */
    public static void GrantPermissions(final Activity context) {
        //收集缺少的权限；若有权限不能再弹出申请框，则跳转到应用设置界面，否则一并申请。
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndroidTools.runOnMainThread(context, new Runnable() {
                @Override
                public void run() {
                    boolean readPhoneState = CheckPermissionIsNeeded(context, Manifest.permission.READ_PHONE_STATE);
                    boolean getAccounts = CheckPermissionIsNeeded(context, Manifest.permission.GET_ACCOUNTS);
                    List<String> needPerms = new ArrayList<>();
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        needPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (readPhoneState && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                        needPerms.add(Manifest.permission.READ_PHONE_STATE);
                    }
                    if (getAccounts && ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
                        needPerms.add(Manifest.permission.GET_ACCOUNTS);
                    }
                    if (needPerms.size() > 0) {
                        // Permissions requested before; one never asked for has no rationale either.
                        SharedPreferences asked = context.getSharedPreferences("permissions_asked", Context.MODE_PRIVATE);
                        boolean isGotoSetting = false;
                        for (int i = 0; i < needPerms.size(); i++) {
                            // A single permission asked for before and now without a rationale
                            // (refused for good) is enough to send the user to settings instead
                            // of the request dialog.
                            if (asked.getBoolean(needPerms.get(i), false) && !ActivityCompat.shouldShowRequestPermissionRationale(context, needPerms.get(i))) {
                                isGotoSetting = true;
                            }
                        }
                        // Opening settings returns before anything is marked or requested, so the
                        // other missing permissions are not asked for in this call.
                        if (isGotoSetting) {
                            Intent intentSetting = new Intent();
                            intentSetting.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                            intentSetting.setData(uri);
                            context.startActivityForResult(intentSetting, REQUEST_CODE_SETTING);
                            return;
                        }
                        String[] permArray = new String[needPerms.size()];
                        needPerms.toArray(permArray);
                        // The marks are written before requestPermissions, whatever the user
                        // answers; apply() updates the in-memory preferences at once and saves to
                        // disk in the background. Trace: the user refuses READ_PHONE_STATE with
                        // "don't ask again". On the next call it is still missing, marked, and has
                        // no rationale, so settings open instead of a dialog.
                        SharedPreferences.Editor editor = asked.edit();
                        for (String perm : permArray) editor.putBoolean(perm, true);
                        editor.apply();
                        // The answer arrives in the activity's onRequestPermissionsResult with
                        // request code 134.
                        ActivityCompat.requestPermissions(context, permArray, REQUEST_CODE_PERMISSION_SD);
                    }
                }
            });
        }
    }
}
