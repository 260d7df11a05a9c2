package com.zalvevio.api.base.session;

/**
 * Told when the program has finished starting.
 */
public interface LaunchObserver {

	void launchingIsDone();

}
