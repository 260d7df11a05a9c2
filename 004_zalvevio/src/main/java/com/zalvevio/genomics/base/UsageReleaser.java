package com.zalvevio.genomics.base;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;

import org.slf4j.Logger;

/** Utility class to guarantee that an object's usage has been decreased to zero.
 *
 * Background: many objects are reference counted, where increaseUsage/decreaseUsage control their lifetimes
 * by increasing and decreasing the reference count.
 * <p>
 * If the usage does not reach zero, data will never be freed, causing a memory leak.
 */
public class UsageReleaser {
    private final static Logger log = ClcLogger.getLogger(ClcLogger.Core, UsageReleaser.class);

    /** Decrease the usage of the object until it reaches zero
     * @param object the object whose remaining usage is released
     */
    public static void releaseUsage(ClcObject object) {
        // Ensure usage consistency- end with same usage before and after call
        object.increaseUsage();
        object.decreaseUsage();
        // Only extra decrements are logged. For example, usage 3 leads to three decreaseUsage
        // calls and the message "3 additional times".
        if (object.getUsage()>0) {
            int count = 0;
            // This loop ends with usage at zero. Whatever reference count the object had is
            // dropped.
            while (object.getUsage()>0) {
                object.decreaseUsage();
                ++count;
            }
            log.info(object+" had decreased usage "+count+" additional times");
        }
    }
}
