package com.ixlanix.topupmobi.classes;

/**
 * The app's own resources holder, kept by MainActivity.appResources. It holds nothing: no screen
 * reads from it. Not to be confused with android.content.res.Resources.
 */
public class Resources {

	public Resources() {

	}
}
