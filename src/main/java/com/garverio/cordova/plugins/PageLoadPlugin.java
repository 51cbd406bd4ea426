/*
 * Forwards the onPageFinished message to a new PageLoader for the current activity, and sets
 * PageLoader.flag to true whenever the activity stops or resumes.
 */
package com.garverio.cordova.plugins;

import org.apache.cordova.CordovaPlugin;

public class PageLoadPlugin extends CordovaPlugin {
	public static final String PLUGIN_NAME = "PageLoadPlugin";
	
	@Override
	public Object onMessage(String id, Object data) {
		if(id.equals("onPageFinished")) {
			new PageLoader(cordova.getActivity()).onPageFinished(webView, data);
		}
		// Every message, including onPageFinished, is also passed to the base implementation,
		// whose result is returned.
		return(super.onMessage(id, data));
	}
	
	@Override
	public void onStop() {
		PageLoader.flag = true;
	}
	
	@Override
	public void onResume (boolean multitasking) {
		PageLoader.flag = true;
	}
}
