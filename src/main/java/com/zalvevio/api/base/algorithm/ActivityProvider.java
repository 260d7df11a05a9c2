package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.process.Activity;

/**
 * Gives the activity to report progress on while a given object is worked on.
 *
 * @see ActivityProviders
 */
public interface ActivityProvider {

	Activity getActivityFor(Object object) throws InterruptedException;

}
