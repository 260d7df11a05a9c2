/*
 * Builds one instance of each concrete data-type factory when constructed and returns that same
 * instance from the matching getter, so all code holding one FactoryManagerImpl shares fourteen
 * factory objects, while a second manager gets its own set. No setter exists, so the pairing of
 * interface and implementation is fixed at construction. The two static methods are independent of
 * any instance: each collects Resolvable or Replacer objects from static methods on the
 * implementation classes into a new list.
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
import com.zalvevio.datatypes.bioinformatics.gis.track.ClcTrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.gis.track.TrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.SampleReportFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.SequenceFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.LazyFeatureContainerFactory;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.SymbolContainerFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceFileFactory;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.SequenceClusterFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencelist.SequenceListFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.alignment.AlignmentFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.graph.SequenceGraphFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.stats.StatisticsFactoryImpl;
import com.zalvevio.datatypes.StreamableObjectFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Supplies the concrete factories behind the FactoryManager getters; each getter is a plain field
 * read with no lazy creation or locking, since every field is final and set before the constructor
 * returns.
 */
public class FactoryManagerImpl extends FactoryManager {

    public static final int UNOBFUSCATED = 0;

    /**
     * Every factory field is final and assigned exactly once in the constructor, so each getter
     * returns the same object on every call after construction.
     */
    private final SequenceFactory sequenceFactory;

    private final AlignmentFactory alignmentFactory;

    private final SequenceClusterFactory sequenceClusterFactory;

    private final SequenceListFactory sequenceListFactory;

    private final ReadGroupFactory readGroupFactory;

    private final TraceDataFactory traceDataFactory;

    private final SymbolContainerFactory symbolContainerFactory;

    private final FeatureContainerFactory featureContainerFactory;

    private final TrackFactory trackFactory;

    private final SequenceGraphFactory sequenceGraphFactory;

    private final SequenceClusterGraphFactory sequenceClusterGraphFactory;

    private final StatisticsFactory statisticsFactory;

    private final SampleReportFactory sampleReportFactory;

    private final StreamableObjectFactory streamableObjectFactory;

    /**
     * Creates all factories eagerly in field order; if any implementation constructor throws, the
     * exception propagates and no manager is produced. Each call allocates fourteen new factories
     * rather than reusing ones from an earlier manager.
     */
    public FactoryManagerImpl() {
        sequenceFactory = new SequenceFactoryImpl();
        alignmentFactory = new AlignmentFactoryImpl();
        sequenceClusterFactory = new SequenceClusterFactoryImpl();
        sequenceListFactory = new SequenceListFactoryImpl();
        readGroupFactory = new ReadGroupFactoryImpl();
        // The trace-data and feature-container slots are filled by TraceFileFactory and
        // LazyFeatureContainerFactory; callers see them only through the TraceDataFactory and
        // FeatureContainerFactory interface types.
        traceDataFactory = new TraceFileFactory();
        symbolContainerFactory = new SymbolContainerFactoryImpl();
        featureContainerFactory = new LazyFeatureContainerFactory();
        // The instance-side track factory is TrackFactoryImpl; ClcTrackFactoryImpl is never
        // instantiated here and takes part only through its static resolvables and replacers
        // below.
        trackFactory = new TrackFactoryImpl();
        sequenceGraphFactory = new SequenceGraphFactoryImpl();
        sequenceClusterGraphFactory = new SequenceClusterGraphFactoryImpl();
        statisticsFactory = new StatisticsFactoryImpl();
        sampleReportFactory = new SampleReportFactoryImpl();
        streamableObjectFactory = new StreamableObjectFactoryImpl();
    }

    @Override
    public SequenceFactory getSequenceFactory() {
        return sequenceFactory;
    }

    @Override
    public AlignmentFactory getAlignmentFactory() {
        return alignmentFactory;
    }

    @Override
    public SequenceClusterFactory getSequenceClusterFactory() {
        return sequenceClusterFactory;
    }

    @Override
    public SequenceListFactory getSequenceListFactory() {
        return sequenceListFactory;
    }

    @Override
    public ReadGroupFactory getReadGroupFactory() {
        return readGroupFactory;
    }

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

    @Override
    public TrackFactory getTrackFactory() {
        return trackFactory;
    }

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
     * Concatenates the resolvables of eleven implementation classes into a new ArrayList on every
     * call, in the order listed, with no removal of duplicates, so callers may modify the returned
     * list without affecting later calls. The symbol container, statistics, sample report and
     * streamable object factories contribute none. Being static, it works without any manager
     * having been constructed.
     */
    public static Collection<Resolvable> getResolvables() {
        List<Resolvable> list = new ArrayList<>();
        list.addAll(SequenceFactoryImpl.getResolvables());
        list.addAll(AlignmentFactoryImpl.getResolvables());
        list.addAll(SequenceClusterFactoryImpl.getResolvables());
        list.addAll(SequenceListFactoryImpl.getResolvables());
        list.addAll(ReadGroupFactoryImpl.getResolvables());
        // TraceFileFactory supplies its entries through createResolvers rather than
        // getResolvables, and whatever it returns is added as it is.
        list.addAll(TraceFileFactory.createResolvers());
        list.addAll(TrackFactoryImpl.getResolvables());
        list.addAll(SequenceGraphFactoryImpl.getResolvables());
        list.addAll(SequenceClusterGraphFactoryImpl.getResolvables());
        list.addAll(LazyFeatureContainerFactory.getResolvables());
        list.addAll(ClcTrackFactoryImpl.getResolvables());
        return list;
    }

    /**
     * Collects replacers from four classes into a fresh list per call: sample report, statistics,
     * and both track factories. Statistics supplies its list through defaultReplacers rather than
     * getReplacers, and the Replacer<?> element type lets the list mix replacers for different
     * target types.
     */
    public static Collection<Replacer<?>> getReplacers() {
        List<Replacer<?>> list = new ArrayList<>();
        list.addAll(SampleReportFactoryImpl.getReplacers());
        list.addAll(StatisticsFactoryImpl.defaultReplacers());
        list.addAll(TrackFactoryImpl.getReplacers());
        list.addAll(ClcTrackFactoryImpl.getReplacers());
        return list;
    }
}
