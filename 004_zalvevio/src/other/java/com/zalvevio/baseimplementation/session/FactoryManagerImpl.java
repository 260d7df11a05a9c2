/*
 * Supplies the session's data-type factories. Each manager instance creates one concrete factory
 * per data type when it is constructed, and the matching getter hands back that same object on
 * every call, so callers sharing a manager share the factories. Two static methods, independent of
 * any instance, gather the persistence resolvables and replacers published by the concrete factory
 * classes and concatenate them in a fixed order. Because they read class-level lists rather than
 * the fields, they can run before any manager exists. They also draw on a track factory class that
 * has no field or getter here.
 */
package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.session.FactoryManager;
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
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.StreamableObjectFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.alignment.AlignmentFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.gis.track.ClcTrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.gis.track.TrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.SampleReportFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.StandardSequenceFactory;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.FeatureContainerFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.graph.GcContentsGraphFactory;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySymbolContainerFactory;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceDataFileFactory;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.SequenceClusterFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.graph.CounterSequenceClusterGraphFactory;
import com.zalvevio.datatypes.bioinformatics.sequencelist.DefaultSequenceListFactory;
import com.zalvevio.datatypes.bioinformatics.stats.StatisticsFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class implements the FactoryManager object and returns all the different
 * factory objects on demand.
 */
public class FactoryManagerImpl extends FactoryManager {
    public static final int UNOBFUSCATED = 0;

    /**
     * Fields are initialised at construction in declaration order, and each holds the concrete
     * implementation its getter exposes. Changing an implementation class here changes what every
     * caller of that getter receives, and since all are final none is ever replaced afterwards.
     */
    private final SequenceFactory sequenceFactory = new StandardSequenceFactory();
    private final AlignmentFactory alignmentFactory = new AlignmentFactoryImpl();
    private final SequenceClusterFactory sequenceClusterFactory = new SequenceClusterFactoryImpl();
    private final SequenceListFactory sequenceListFactory = new DefaultSequenceListFactory();
    private final ReadGroupFactory readGroupFactory = new ReadGroupFactoryImpl();
    private final TraceDataFactory traceDataFactory = new TraceDataFileFactory();
    private final SymbolContainerFactory symbolContainerFactory = new LazySymbolContainerFactory();
    private final FeatureContainerFactory featureContainerFactory = new FeatureContainerFactoryImpl();
    private final TrackFactory trackFactory = new TrackFactoryImpl();
    private final SequenceGraphFactory sequenceGraphFactory = new GcContentsGraphFactory();
    private final SequenceClusterGraphFactory sequenceClusterGraphFactory = new CounterSequenceClusterGraphFactory();
    private final StatisticsFactory statisticsFactory = new StatisticsFactoryImpl();
    private final SampleReportFactory sampleReportFactory = new SampleReportFactoryImpl();
    private final StreamableObjectFactory streamableObjectFactory = new StreamableObjectFactoryImpl();

    /**
     * Get the SequenceFactory.
     */
	@Override
    public SequenceFactory getSequenceFactory() {
        // Returns the one instance created with this manager rather than a new factory, so any
        // state inside the factory is shared by every caller of this manager.
        return sequenceFactory;
    }

    /**
     * Get the AlignmentFactory.
     */
	@Override
    public AlignmentFactory getAlignmentFactory() {
        return alignmentFactory;
    }

    /**
     * Get the SequenceClusterFactory.
     */
	@Override
    public SequenceClusterFactory getSequenceClusterFactory() {
        return sequenceClusterFactory;
    }

    /**
     * Get the SequenceListFactory.
     */
	@Override
    public SequenceListFactory getSequenceListFactory() {
        return sequenceListFactory;
    }

    /**
     * Get the ReadGroupFactory.
     */
	@Override
    public ReadGroupFactory getReadGroupFactory() {
        return readGroupFactory;
    }

    /**
     * Get the TraceDataFactory.
     */
	@Override
    public TraceDataFactory getTraceDataFactory() {
        return traceDataFactory;
    }

    @Override
    public FeatureContainerFactory getFeatureContainerFactory() {
        return featureContainerFactory;
    }

    @Override
    public SymbolContainerFactory getSymbolContainerFactory() {
        return symbolContainerFactory;
    }

    /**
     * Get track factory.
     */
	@Override
    public TrackFactory getTrackFactory() {
        // Returns the general track factory only; the second track factory class read by the
        // static collectors below is not reachable through any getter.
        return trackFactory;
    }

    @Override
    public SequenceGraphFactory getSequenceGraphFactory() {
        return sequenceGraphFactory;
    }

    @Override
    public SequenceClusterGraphFactory getSequenceClusterGraphFactory() {
        return sequenceClusterGraphFactory;
    }

    @Override
    public SampleReportFactory getSampleReportFactory() {
        return sampleReportFactory;
    }

    @Override
    public StatisticsFactory getStatisticsFactory() {
        return statisticsFactory;
    }

    public StreamableObjectFactory getStreamableObjectFactory() {
        return streamableObjectFactory;
    }

    /**
     * Get all resolvables from each factory
     */
    public static Collection<Resolvable> collectResolvables() {
        // A fresh list is built on each call, so a caller can modify the returned collection
        // without affecting later calls. Entries are appended in the order of the calls below, and
        // duplicates across factories are not filtered out.
        final List<Resolvable> resolvables = new ArrayList<Resolvable>();
        // Only the listed factory classes contribute here. The symbol container, statistics,
        // sample report and streamable object factories held in the fields add nothing to this
        // collection.
        resolvables.addAll(StandardSequenceFactory.getResolvables());
        resolvables.addAll(AlignmentFactoryImpl.getResolvables());
        resolvables.addAll(SequenceClusterFactoryImpl.getResolvables());
        resolvables.addAll(DefaultSequenceListFactory.getResolvables());
        // This class is queried through createResolvables while the others use getResolvables, but
        // the result is appended in exactly the same way.
        resolvables.addAll(ReadGroupFactoryImpl.createResolvables());
        resolvables.addAll(TraceDataFileFactory.getResolvables());

        resolvables.addAll(TrackFactoryImpl.getResolvables());
        resolvables.addAll(GcContentsGraphFactory.getResolvables());
        resolvables.addAll(CounterSequenceClusterGraphFactory.getResolvables());
        resolvables.addAll(FeatureContainerFactoryImpl.getResolvables());
        // ClcTrackFactoryImpl has no field or getter in this class, yet its resolvables are still
        // collected, so its entries are present even though the manager never hands out that
        // factory.
        resolvables.addAll(ClcTrackFactoryImpl.getResolvables());

        return resolvables;
    }

    /**
     * Get all replacers from each factory.
     */
    public static Collection<Replacer<?>> collectReplacers() {
        // As in collectResolvables, a new list is built per call and filled in the order below,
        // with no removal of duplicates.
        final List<Replacer<?>> replacers = new ArrayList<Replacer<?>>();
        replacers.addAll(SampleReportFactoryImpl.getReplacers());
        replacers.addAll(StatisticsFactoryImpl.createReplacers());
        // Both track factory classes contribute to this list and to the resolvables above, so
        // changing either class affects both collections. The sample report and statistics classes
        // appear only here.
        replacers.addAll(TrackFactoryImpl.getReplacers());
        replacers.addAll(ClcTrackFactoryImpl.getReplacers());
        return replacers;
    }
}
