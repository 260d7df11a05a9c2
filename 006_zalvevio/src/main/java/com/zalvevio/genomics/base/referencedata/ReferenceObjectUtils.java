/*
 * Forces a ClcObject's usage count to zero by calling decreaseUsage until getUsage is no longer
 * positive, and logs how many extra calls that took.
 */
package com.zalvevio.genomics.base.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;

import org.slf4j.Logger;

/**
 * Utility functions related to {@link ReferenceObject}
 *
 */
public class ReferenceObjectUtils {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ReferenceObjectUtils.class);

	/**
	 * Loop decreasing usage until it's zero
	 */
	public static void evict(ClcObject o) {
		// The paired increase and decrease leave the count unchanged before it is checked.
		o.increaseUsage();
		o.decreaseUsage();
		if(o.getUsage() > 0) {
			int additionalDecreaseCount = 0;
			while(o.getUsage() > 0) {
				o.decreaseUsage();
				additionalDecreaseCount++;
			}
			LOGGER.info("{} had decreased usage {} additional times", o, additionalDecreaseCount);
		}
	}
}
