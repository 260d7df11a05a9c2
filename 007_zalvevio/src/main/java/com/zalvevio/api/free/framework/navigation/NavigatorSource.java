/*
 * Looks up the selected navigator, or a navigator by its class name.
 */
package com.zalvevio.api.free.framework.navigation;

/**
 * General access to navigators.
 */
public interface NavigatorSource {


	public Navigator getSelectedNavigator();
	public Navigator getNavigator(String className);

}
