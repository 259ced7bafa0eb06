/*
 * Adds nothing to AbsWXPayCallbackActivity; every behaviour is inherited from it.
 */
package com.lannedex.mall.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
