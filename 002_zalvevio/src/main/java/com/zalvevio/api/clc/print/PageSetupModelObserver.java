/*
 * Callback that PageSetupModel.notifyObservers invokes on each registered observer, passing the
 * model itself.
 */
package com.zalvevio.api.clc.print;

public interface PageSetupModelObserver {
	public void update(PageSetupModel model);
}
