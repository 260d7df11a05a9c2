/*
 * Holds one process-wide factory provider, which the static initializer creates by loading an
 * implementation class by name through reflection. Callers reach the match list, track and filter
 * criteria factories through getInstance().
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.ClcTrackFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ClcMatchListFactory;
import com.zalvevio.api.clc.filter.FilterCriteriaFactory;

public abstract class ClcFactoryManager {
    
    private static ClcFactoryManager instance = null;

    static {
        try {
            // Each of the three checked failures is logged and then swallowed. If the class is
            // absent or cannot be created, instance stays null and getInstance() returns null.
            instance = (ClcFactoryManager) Class.forName("com.zalvevio.datatypes.bioinformatics.ClcFactoryManagerImpl").newInstance();
        }
        catch (InstantiationException e) {
            ClcLogger.Core.error("", e);
        }
        catch (IllegalAccessException e) {
            ClcLogger.Core.error("", e);
        }
        catch (ClassNotFoundException e) {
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
