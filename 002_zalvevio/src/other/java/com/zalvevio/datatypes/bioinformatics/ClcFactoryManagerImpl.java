/*
 * Supplies the match list, track and filter criteria factories for one manager. Each factory is
 * created once, when the manager is constructed, and the same instance is returned on every call,
 * so all callers of this manager share those factories.
 */
package com.zalvevio.datatypes.bioinformatics;

import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.gis.ClcTrackFactory;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ClcMatchListFactory;
import com.zalvevio.api.clc.filter.FilterCriteriaFactory;
import com.zalvevio.datatypes.bioinformatics.gis.track.ClcTrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.MatchListFactoryImpl;
import com.zalvevio.datatypes.filtercritieria.FilterCriteriaFactoryImpl;

public class ClcFactoryManagerImpl extends ClcFactoryManager {
    public static final int UNOBFUSCATED = 0;
    /**
     * The fields are final and assigned at construction, so the getters never return null.
     */
    private final ClcMatchListFactory matchListFactory = new MatchListFactoryImpl();
    private final ClcTrackFactory clcTrackFactory = new ClcTrackFactoryImpl();
    private final FilterCriteriaFactory filterCriteriaFactory = new FilterCriteriaFactoryImpl();

    @Override
    public ClcMatchListFactory getMatchListFactory() {
        return matchListFactory;
    }

    @Override
    public ClcTrackFactory getClcTrackFactory() {
        return clcTrackFactory;
    }

    @Override
    public FilterCriteriaFactory getFilterCriteriaFactory() {
        return filterCriteriaFactory;
    }
}
