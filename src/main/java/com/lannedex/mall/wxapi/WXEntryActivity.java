/*
 * Adds nothing to AbsWXCallbackActivity; every behaviour is inherited from it.
 */
package com.lannedex.mall.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
