/*
 * Callable wrapper so the resolver's startMonitor can run through Edt.executeAndWait; it always
 * returns null.
 */
package com.zalvevio.framework;

import java.util.concurrent.Callable;

class LicenseMonitorTask implements Callable<Object> {

	final LicenseResolver resolver;

	LicenseMonitorTask(LicenseResolver R) {
		resolver = R;
	}

	@Override
	public Object call() throws Exception {
		resolver.startMonitor();
		return null;
	}
}
