/*
 * Asks for an advert once per page load, at most until the static flag is set back to true: the
 * first call clears the flag, reads the navigation data and passes its lbuilderID to
 * LBADAlertView.
 */
package com.garverio.cordova.plugins;

import android.app.Activity;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class PageLoader {
	public static boolean flag = true;

	private Activity activity;

	public PageLoader(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 页面加载完成后, 每次启动或返回应用只查询一次广告
	 */
	public void onPageFinished(CordovaWebView webView, Object data) {
		if (!flag) {
			return;
		}
		flag = false;
		JSONObject datajson = LBADAlertView.getNavDataJson(activity);
		// No advert query when the navigation data can't be read.
		if (datajson != null) {
			LBADAlertView.judgeAlertADView(datajson.optString("lbuilderID"), activity);
		}
	}
}
