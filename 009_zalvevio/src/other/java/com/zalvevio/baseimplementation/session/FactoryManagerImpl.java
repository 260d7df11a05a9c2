/*
 * Supplies the application's data-type factories and the persistence resolvers they need. Each
 * factory is an implementation instance created when the manager is constructed and kept in a
 * final field. Every getter therefore returns the same object for that manager's lifetime, with no
 * lazy creation. The static getResolvables collects resolvers from the implementation classes'
 * static methods into one new list, independent of any manager instance.
 */
package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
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
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.gis.track.TrackFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.alignment.AlignmentFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.DefaultSequenceFactory;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.FeatureContainerFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.symbols.LazySymbolContainerFactory;
import com.zalvevio.datatypes.bioinformatics.sequence.trace.TraceFileFactory;
import com.zalvevio.datatypes.bioinformatics.sequence.graph.SequenceGraphFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.CollectorFlags;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequencelist.SequenceListFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FactoryManagerImpl extends FactoryManager
{
    public static final int UNOBFUSCATED = 0;

    /**
     * Field initialisers run in declaration order during construction; an exception from any
     * factory constructor stops the manager from being created.
     */
    private final SequenceFactory sequenceFactory = new DefaultSequenceFactory();
    private final AlignmentFactory alignmentFactory = new AlignmentFactoryImpl();
    /**
     * Sequence cluster objects come from a CollectorFlags instance; the same class contributes
     * cluster resolvables in getResolvables.
     */
    private final SequenceClusterFactory sequenceClusterFactory = new CollectorFlags();
    private final SequenceListFactory sequenceListFactory = new SequenceListFactoryImpl();
    private final ReadGroupFactory readGroupFactory = new ReadGroupFactoryImpl();
    /**
     * Trace data is produced by TraceFileFactory, whose resolvers are gathered with getResolvers
     * rather than getResolvables.
     */
    private final TraceDataFactory traceDataFactory = new TraceFileFactory();
    private final SymbolContainerFactory symbolContainerFactory =  new LazySymbolContainerFactory();
    private final FeatureContainerFactory featureContainerFactory = new FeatureContainerFactoryImpl();
    /**
     * The track, sequence graph and cluster graph factories follow the same pattern, and their
     * classes also contribute resolvables to getResolvables.
     */
    private final TrackFactory trackFactory = new TrackFactoryImpl();
    private final SequenceGraphFactory sequenceGraphFactory = new SequenceGraphFactoryImpl();
    private final SequenceClusterGraphFactory sequenceClusterGraphFactory = new SequenceClusterGraphFactoryImpl();



    /**
     * Getters only return the final fields, so repeated calls give back the same factory object.
     */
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
    public ReadGroupFactory getReadGroupFactory() { return readGroupFactory; }

    public TraceDataFactory getTraceDataFactory() { return traceDataFactory; }

    @Override
    public FeatureContainerFactory getFeatureContainerFactory() { return featureContainerFactory; }

    @Override
    public SymbolContainerFactory getSymbolContainerFactory() { return symbolContainerFactory; }

    @Override
    public TrackFactory getTrackFactory() {return trackFactory; }

    public SequenceGraphFactory getSequenceGraphFactory() { return sequenceGraphFactory; }

    @Override
    public SequenceClusterGraphFactory getSequenceClusterGraphFactory() { return sequenceClusterGraphFactory; }

    /**
     * A fresh ArrayList is built on every call, so a caller may add to or remove from the result
     * without changing what later calls return.
     */
    public static Collection<Resolvable> getResolvables() {
        List<Resolvable> resolves = new ArrayList<Resolvable>();

        // Resolvers are appended in the order of these calls, and the returned list keeps that
        // order, starting with those from DefaultSequenceFactory.allResolvers.
        resolves.addAll(DefaultSequenceFactory.allResolvers());
        resolves.addAll(AlignmentFactoryImpl.getResolvables());
        resolves.addAll(CollectorFlags.getResolvables());
        resolves.addAll(SequenceListFactoryImpl.getResolvables());
        resolves.addAll(ReadGroupFactoryImpl.getResolvables());
        resolves.addAll(TraceFileFactory.getResolvers());
        resolves.addAll(TrackFactoryImpl.getResolvables());
        resolves.addAll(TrackFactoryImpl.getResolvables());
        resolves.addAll(SequenceGraphFactoryImpl.getResolvables());
        resolves.addAll(SequenceClusterGraphFactoryImpl.getResolvables());

        return resolves;
    }


}
