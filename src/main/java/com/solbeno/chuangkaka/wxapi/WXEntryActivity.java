package com.solbeno.chuangkaka.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * 微信回调处理类
 */
public class WXEntryActivity extends AbsWXCallbackActivity{
	
}
