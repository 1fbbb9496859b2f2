/*
 * An empty subclass at this package path; all its behaviour comes from YSDKWXEntryActivity.
 */
package com.tencent.tmgp.bo2.wxapi;

import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;

public class WXEntryActivity extends YSDKWXEntryActivity {
}
