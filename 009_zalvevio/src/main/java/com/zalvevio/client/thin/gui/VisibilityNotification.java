package com.zalvevio.client.thin.gui;

/**
 * A panel implementing this will be notified when it becomes visible.
 */
public interface VisibilityNotification {
	public void notifyVisible();
}
