/*
 * Process-wide static list of registrants that every caller shares.
 */
package com.zalvevio.api.clc.workflow.batchable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BatchableElementRegistry {

    private static final Collection<BatchableElementRegistrant> REGISTRANTS = new ArrayList<>();

    public static void register(BatchableElementRegistrant registrant) {
        // Duplicates are allowed: registering twice adds two entries, and deregister removes only
        // the first matching one.
        REGISTRANTS.add(registrant);
    }

    public static void deregister(BatchableElementRegistrant registrant) {
        REGISTRANTS.remove(registrant);
    }

    public static Collection<? extends BatchableElementRegistrant> getRegistrants() {
        // Read-only view that reflects later register and deregister calls.
        return Collections.unmodifiableCollection(REGISTRANTS);
    }

}
