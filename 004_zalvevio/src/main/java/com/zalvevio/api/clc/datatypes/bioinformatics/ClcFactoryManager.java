/*
 * Holds one process-wide factory manager that a static initializer builds by reflection, and hands
 * it out through getInstance to reach the match list, track and filter criteria factories.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.ClcTrackFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ClcMatchListFactory;
import com.zalvevio.api.clc.filter.FilterCriteriaFactory;

/**
 * Gives access to the factories; the implementation is loaded reflectively.
 */
public abstract class ClcFactoryManager {

    private static ClcFactoryManager instance = null;

    static {
        // If the implementation class cannot be loaded or constructed, the error is only logged
        // and instance stays null, so getInstance then returns null.
        try {
            instance = (ClcFactoryManager) Class.forName("com.zalvevio.datatypes.bioinformatics.ClcFactoryManagerImpl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("", e);
        }
    }

    public static ClcFactoryManager getInstance() {
        return instance;
    }

    public abstract ClcMatchListFactory getMatchListFactory();

    public abstract ClcTrackFactory getClcTrackFactory();

    public abstract FilterCriteriaFactory getFilterCriteriaFactory();
}
