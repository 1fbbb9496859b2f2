// Stand-in for Tencent YSDK's WeChat sign-in entry activity: a plain activity, no sign-in.
package com.tencent.ysdk.module.user.impl.wx;

import android.app.Activity;

public class YSDKWXEntryActivity extends Activity {
}
