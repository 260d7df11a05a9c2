/*
 * Global access point to the factories that build the data-type objects. A static initializer
 * creates the implementation named by its fully qualified class name through its no-argument
 * constructor when this class is first initialized. A reflective failure is logged, not thrown,
 * and leaves the instance null. setInstance can replace the shared instance at any time, and
 * getInstance returns whatever is set at that moment.
 */
package com.zalvevio.api.base.session;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.StreamableObjectFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureContainerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolContainerFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;

import org.slf4j.Logger;

public abstract class FactoryManager {
    
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "FactoryManager");
   
    /**
     * Shared by all callers. It is null if the reflective creation failed and setInstance has not
     * been called since.
     */
    private static FactoryManager instance = null;
    static {
        try {
            instance = (FactoryManager)Class.forName("com.zalvevio.baseimplementation.session.FactoryManagerImpl").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating 'com.zalvevio.baseimplementation.session.FactoryManagerImpl'", e);
        }
    }
    
    
    public static FactoryManager getInstance() {
        // Does no lazy creation or null check, so after a failed startup callers get null.
        return FactoryManager.instance;
    }
    
    public static void setInstance( FactoryManager manager ) {
        // Replaces the shared instance for every later getInstance call; passing null clears it.
        FactoryManager.instance = manager;
    }
    
    public abstract SequenceFactory getSequenceFactory();
    
    public abstract AlignmentFactory getAlignmentFactory();
    
    public abstract SequenceClusterFactory getSequenceClusterFactory();
    
    public abstract SequenceListFactory getSequenceListFactory();
    
    public abstract ReadGroupFactory getReadGroupFactory();

    public abstract TraceDataFactory getTraceDataFactory();

    public abstract FeatureContainerFactory getFeatureContainerFactory();
    
    public abstract SymbolContainerFactory getSymbolContainerFactory();

    public abstract TrackFactory getTrackFactory();

    public abstract SequenceGraphFactory getSequenceGraphFactory();

    public abstract SequenceClusterGraphFactory getSequenceClusterGraphFactory();
    
    public abstract StatisticsFactory getStatisticsFactory();
    
    public abstract SampleReportFactory getSampleReportFactory();

    public abstract StreamableObjectFactory getStreamableObjectFactory();
}
