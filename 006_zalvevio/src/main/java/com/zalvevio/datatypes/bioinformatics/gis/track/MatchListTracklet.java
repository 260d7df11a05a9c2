/*
 * Wraps a list of read matches on one chromosome as a track piece, together with a reference (a
 * symbol tracklet or a sequence) and coverage statistics that may be loaded only when needed. The
 * builder passes every add call on to a match list builder. On finish it computes coverage
 * statistics while the list is finalized, then creates the symbol tracklet and the tracklet. Track
 * sessions draw single matches at granularity ONE; at coarser levels they show a coverage graph,
 * served from the stored statistics when they are fine enough. Serialization writes one of two
 * value forms depending on whether the statistics are held in memory.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatsGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.Counter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphTools;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.MatchListTrackletValue2;
import com.zalvevio.data.bioinformatics.gis.track.MatchListTrackletValue3;
import com.zalvevio.data.bioinformatics.gis.track.SelfcontainedMatchListTrackletValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ComposableMatchConsumer;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of MatchTracklet.
 */
class MatchListTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable, LazyReferenceUser {
    private static final long serialVersionUID = 1L;
    /**
     * Owned by this tracklet. Either eager, with the data held in memory, or lazy, found again by
     * unique id and id. That state decides what getLazyChildren reports and which value form
     * writeReplace produces.
     */
    private IntStatsDataReference coverageStatsReference;
    /**
     * Holds a SymbolTracklet after construction, cloning or restore from value forms 2 and 3, but
     * a Sequence after restore from the self-contained form; getReferenceSequence copes with both.
     */
    private ClcObject reference;

    /**
     * The statistics reference is created lazy, then given the computed data. The reference's
     * holder is told that this tracklet contains it, so the reference is owned as a child of this
     * object.
     */
    MatchListTracklet(Chromosome chromosome, MatchList matchList, IntStatsData coverageStatsData, SymbolTracklet reference) {
        super(chromosome, matchList, true);
        coverageStatsReference = IntStatsDataReference.createLazy(this);
        coverageStatsReference.setData(coverageStatsData);
        this.reference = reference;
        reference.getObjectHolder().setContainerObject(this, reference, false);
    }

    /**
     * Eager statistics travel inside the serialized value itself, so only a lazy reference is
     * listed as a child still to be loaded or stored separately.
     */
    public List<LazyReference<?>> getLazyChildren() {
        if (coverageStatsReference.isEager()) {
            return Collections.emptyList();
        } else {
            return Collections.<LazyReference<?>>singletonList(coverageStatsReference);
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getSizeDescription() {
        return asMatchList().getSizeDescription();
    }

    /**
     * Throws ClassCastException if the container is not a MatchTrack.
     */
    public MatchTrack getTrack() {
        return (MatchTrack) getContainerObject();
    }

    public MatchList asMatchList() {
        return (MatchList) getReferencedObject();
    }

    /**
     * A reference that is a SymbolSource is returned as is; any other reference is cast to
     * SymbolTracklet and converted, which throws if it is neither.
     */
    public SymbolSource getReferenceSequence() {
        return reference instanceof SymbolSource ? (SymbolSource) reference : ((SymbolTracklet) reference).asSymbolSource();
    }

    /**
     * Adds the reference to the parent's contained objects and returns a read-only list, so
     * callers cannot change which objects this tracklet owns.
     */
    @Override
    public List<ClcObject> getContainedObjects() {
        List<ClcObject> result = new ArrayList<ClcObject>(super.getContainedObjects());
        result.add(reference);
        return Collections.unmodifiableList(result);
    }

    /**
     * The parent's comparison runs first and decides the cast below; after it only the references
     * are compared, not the coverage statistics.
     */
    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        if (!super.sameContentsAsInner(o)) {
            return false;
        }
        MatchListTracklet other = (MatchListTracklet) o;
        return reference.sameContentsAs(other.reference);
    }

    /**
     * The reference is copied and re-registered with the clone as its container, so the clone does
     * not share ownership with the original. The clone gets its own lazy statistics reference but
     * is handed the same statistics data object. Parent fields are copied last.
     */
    @Override
    protected MatchListTracklet createObjectInner(Activity activity) throws InterruptedException {
        MatchListTracklet clone = new MatchListTracklet();
        clone.reference = reference.createObject();
        clone.coverageStatsReference = IntStatsDataReference.createLazy(clone);
        clone.coverageStatsReference.setData(coverageStatsReference.getData());
        clone.reference.getObjectHolder().setContainerObject(clone, clone.reference, false);
        super.copyFields(clone);
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    public TrackSession<?> createTrackSession(Executor executor, final Granularity granularity) {
        // Sessions read from the current match list, not a snapshot.
        final MatchList matchList = (MatchList) getReferencedObject();
        // Only single-item granularity draws individual matches. The anonymous MatchSource reads
        // alignment and matches straight from the list, and the reference through this tracklet.
        if (granularity == Granularity.ONE) {
            return new DefaultMatchTrackSession(this, new MatchSource() {
                public GlobalAlignment getGlobalAlignment() {
                    return matchList.getGlobalAlignment();
                }

                public List<ScatteredLocalAlignment> getMatches() {
                    return matchList.getMatches();
                }

                public SymbolSource getReferenceSequence() {
                    return MatchListTracklet.this.getReferenceSequence();
                }
            }, executor);
        }

        // Every coarser granularity gets a coverage graph session that does no setup work until it
        // is first used.
        return new LazyStatsGraphTrackSession(matchList, executor, granularity);

    }

    /**
     * {@inheritDoc}
     */
    public TrackCursor<ScatteredLocalAlignment> getCursor() {
        // Matches come in the match list iterator's order; the iterator is created once, together
        // with the cursor.
        return new TrackCursor<ScatteredLocalAlignment>() {
            final Iterator<ScatteredLocalAlignment> it = asMatchList().iterator();

            public boolean hasNext() {
                return it.hasNext();
            }

            public TrackItem<ScatteredLocalAlignment> next() {
                final ScatteredLocalAlignment sla = it.next();
                return new TrackItem<ScatteredLocalAlignment>() {
                    // A null value means the position has not been asked for yet; each one is read
                    // from the alignment at most once per item.
                    private Integer start = null, end = null;

                    public ScatteredLocalAlignment get() {
                        return sla;
                    }

                    public int getStart() {
                        if (start == null) {
                            start = sla.getMainStartPosition();
                        }
                        return start;
                    }

                    public int getEnd() {
                        if (end == null) {
                            end = sla.getMainEndPosition();
                        }
                        return end;
                    }

                    public Tracklet<ScatteredLocalAlignment> getTracklet() {
                        return MatchListTracklet.this;
                    }
                };
            }

            // There is nothing to release here, so close does nothing.
            public void close() {
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.MatchListTrack";
    }

    /**
     * Leaves every field null; callers must fill reference and coverageStatsReference, as
     * restoreState and createObjectInner do, before the object is used.
     */
    private MatchListTracklet() {
    }
    /** the RESOLVABLE to resolve data serialized by this class */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        // Each resolvable hands out an empty instance and names the value class it handles;
        // restoreState then fills the instance from a value of that class.
        public Replaceable getReplaceable() {
            return new MatchListTracklet();
        }

        public Class<?> getValueObjectClass() {
            return MatchListTrackletValue2.class;
        }
    };
    /** the RESOLVABLE to resolve data stored as a SelfcontainedMatchListTrackletValue */
    public static final Resolvable RESOLVABLE2 = new Resolvable() {
        public Replaceable getReplaceable() {
            return new MatchListTracklet();
        }

        public Class<?> getValueObjectClass() {
            // The self-contained form carries a plain sequence rather than a symbol tracklet.
            return SelfcontainedMatchListTrackletValue.class;
        }
    };
    /** the RESOLVABLE to resolve data serialized by this class */
    public static final Resolvable RESOLVABLE3 = new Resolvable() {
        public Replaceable getReplaceable() {
            return new MatchListTracklet();
        }

        public Class<?> getValueObjectClass() {
            return MatchListTrackletValue3.class;
        }
    };

    /**
     * {@inheritDoc}
     */
    public void restoreState(Object o) throws ObjectStreamException {
        // Form 3 restores lazy statistics from their ids; forms 2 and self-contained hold the
        // statistics inline and restore them eagerly. Any object that is not form 3 or 2 is cast
        // to the self-contained form, so other types throw ClassCastException. In each branch the
        // parent state is restored last.
        if (o instanceof MatchListTrackletValue3) {
            MatchListTrackletValue3 value = (MatchListTrackletValue3) o;
            reference = ((SymbolTracklet) value.reference);
            coverageStatsReference = IntStatsDataReference.deserializeLazy(this, value.coverageStatsDataUniqueId, value.coverageStatsDataId);
            super.restoreStateAbstractClcObjectTracklet(value);
        } else if (o instanceof MatchListTrackletValue2) {
            MatchListTrackletValue2 value = (MatchListTrackletValue2) o;
            reference = ((SymbolTracklet) value.reference);
            coverageStatsReference = IntStatsDataReference.deserializeEager(this, (IntStatsData) value.coverageStatsData);
            super.restoreStateAbstractClcObjectTracklet(value);
        } else {
            SelfcontainedMatchListTrackletValue value = (SelfcontainedMatchListTrackletValue) o;
            reference = (Sequence) value.referenceSequence;
            coverageStatsReference = IntStatsDataReference.deserializeEager(this, (IntStatsData) value.coverageStatsData);
            super.restoreStateAbstractClcObjectTracklet(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object writeReplace() throws ObjectStreamException {
        // Eager statistics are embedded as data in form 2; lazy ones write only their unique id
        // and id in form 3, so the data can load on demand later. The self-contained form is only
        // ever read, never written, by this method.
        if (coverageStatsReference.isEager()) {
            MatchListTrackletValue2 value = new MatchListTrackletValue2();
            super.writeReplaceAbstractClcObjectTracklet(value);
            value.reference = reference;
            value.coverageStatsData = coverageStatsReference.getData();
            return value;
        } else {
            MatchListTrackletValue3 value = new MatchListTrackletValue3();
            super.writeReplaceAbstractClcObjectTracklet(value);
            value.reference = reference;
            value.coverageStatsDataUniqueId = coverageStatsReference.getUniqueId();
            value.coverageStatsDataId = coverageStatsReference.getId();
            return value;
        }
    }

    /**
     * The granularity sets how finely coverage is precomputed when the builder finishes.
     */
    public static MatchTrackletBuilder createBuilder(Chromosome chromosome, Granularity coverageStatsGranularity, ReadGroupIndexer readGroupIndexer) {
        return new MatchTrackletBuilderImplementation(coverageStatsGranularity, chromosome, readGroupIndexer);
    }

    /**
     * Every add and count call goes straight to the match list builder; only finish adds work of
     * its own.
     */
    private static final class MatchTrackletBuilderImplementation implements MatchTrackletBuilder, ComposableMatchConsumer {
        private final Granularity coverageStatsGranularity;
        private final Chromosome chromosome;
        private final MatchListBuilder mlb;

        private MatchTrackletBuilderImplementation(Granularity coverageStatsGranularity, Chromosome chromosome, ReadGroupIndexer readGroupIndexer) {
            this.coverageStatsGranularity = coverageStatsGranularity;
            this.chromosome = chromosome;
            // The list builder is sized by the chromosome length and told whether the chromosome
            // is circular; the read group indexer is passed through unchanged.
            mlb = FactoryManager.getInstance().getSequenceClusterFactory().createMatchListBuilder(chromosome.getLength(), chromosome.isCircular(), readGroupIndexer);
        }

        public void addMatch(MutableScatteredLocalAlignment match) {
            ((ComposableMatchConsumer) mlb).addMatch(match);
        }

        public void cleanup() {
            mlb.cleanup();
        }

        public ScatteredLocalAlignment addMatch(BasicSequence sequence, MatchDescriptor match) {
            return mlb.addMatch(sequence, match);
        }

        public PairedEndLocalAlignment addPairedMatch(BasicSequence sequence1, MatchDescriptor match1, BasicSequence sequence2, MatchDescriptor match2) {
            return mlb.addPairedMatch(sequence1, match1, sequence2, match2);
        }

        public LocalAlignment addMatch(BasicSequence sequence, int multiMatchCount, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes) {
            return mlb.addMatch(sequence, multiMatchCount, mainStart, mainRes, matchStart, matchRes);
        }

        public LocalAlignment addMatch(BasicSequence sequence, int multiMatchCount, BasicLocalAlignment localAlignment) {
            return mlb.addMatch(sequence, multiMatchCount, localAlignment);
        }

        public PairedEndLocalAlignment addPairedMatch(int multiMatchCount, BasicSequence sequence1, int mainStart1, boolean[] mainRes1, int matchStart1, boolean[] matchRes1, BasicSequence sequence2, int mainStart2, boolean[] mainRes2, int matchStart2, boolean[] matchRes2) {
            return mlb.addPairedMatch(multiMatchCount, sequence1, mainStart1, mainRes1, matchStart1, matchRes1, sequence2, mainStart2, mainRes2, matchStart2, matchRes2);
        }

        public LocalAlignment addSplicedMatch(BasicSequence sequence, int multiMatchCount, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes, int[] gapPositions, int[] gapSizes) {
            return mlb.addSplicedMatch(sequence, multiMatchCount, mainStart, mainRes, matchStart, matchRes, gapPositions, gapSizes);
        }

        public PairedEndLocalAlignment addPairedSpliceMatch(int multiMatchCount, BasicSequence bs1, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes, int[] gapPositions, int[] gapSizes, BasicSequence bs2, int mainStart2, boolean[] mainRes2, int matchStart2, boolean[] matchRes2, int[] gapPositions2, int[] gapSizes2) {
            return mlb.addPairedSpliceMatch(multiMatchCount, bs1, mainStart, mainRes, matchStart, matchRes, gapPositions, gapSizes, bs2, mainStart2, mainRes2, matchStart2, matchRes2, gapPositions2, gapSizes2);
        }

        public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment localAlignment, ReadGroup readGroup) {
            return mlb.addCloneOf(localAlignment, readGroup);
        }

        public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment localAlignment, int mainOffset, ReadGroup readGroup) {
            return mlb.addCloneOf(localAlignment, mainOffset, readGroup);
        }

        public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment localAlignment, BasicLocalAlignment[] realignedChildren, ReadGroup readGroup) {
            return mlb.addCloneOf(localAlignment, realignedChildren, readGroup);
        }

        public int getMatchCount() {
            return mlb.getMatchCount();
        }

        public int getReadCount() {
            return mlb.getReadCount();
        }

        public MatchTracklet finish(SymbolSource reference, Activity activity) throws InterruptedException {
            // The calculator is handed to the list builder's finish so that coverage is gathered
            // while the list is finalized; its own finish is called only after that.
            CoverageStatsCalculator coverageStatsCalculator = new CoverageStatsCalculator(chromosome, coverageStatsGranularity);
            // Ninety percent of progress goes to finishing the list and the remaining tenth to
            // building the symbol tracklet.
            MatchList matchList = mlb.finish(coverageStatsCalculator, activity.getChildActivity(0.9));
            IntStatsData finishgedCoverageStats = coverageStatsCalculator.finish();
            try {
                SymbolTracklet symbols = FactoryManager.getInstance().getTrackFactory().createSymbolTracklet(
                                                                                                             chromosome, reference, activity.getChildActivity(0.1));
                return new MatchListTracklet(chromosome, matchList, finishgedCoverageStats, symbols);
            } catch (InterruptedException e) {
                // If building the symbol tracklet is interrupted, the list's usage is raised and
                // then lowered before the exception is thrown again; keep the two calls together
                // and in this order.
                matchList.increaseUsage();
                matchList.decreaseUsage();
                throw e;
            }
        }

        public ReadGroupIndexer getReadGroupIndexer() {
            return mlb.getReadGroupIndexer();
        }
    }


    /**
     * An inner class, so it reads the tracklet's statistics reference and reference sequence. The
     * real session is built on first use, not at creation.
     */
    private class LazyStatsGraphTrackSession implements StatsGraphTrackSession {
        private final MatchList matchList;
        private final Granularity granularity;
        private final Executor executor;
        /**
         * Guarded by this object's lock through the synchronized getWrap and close.
         */
        private StatsGraphTrackSession wrap = null;
        /**
         * Atomic so getMinMaxIfKnown can read it without the lock. It is null until getWrap or
         * getMinMax stores a value.
         */
        private AtomicReference<DoubleDouble> cachedMinMax = new AtomicReference<DoubleDouble>(null);

        public LazyStatsGraphTrackSession(MatchList matchList, Executor executor, Granularity granularity) {
            this.matchList = matchList;
            this.executor = executor;
            this.granularity = granularity;
        }

        private synchronized StatsGraphTrackSession getWrap() {
            if (wrap == null) {
                SequenceClusterGraph coverage = FactoryManager.getInstance().getSequenceClusterGraphFactory().createCounterGraph(Counter.COVERAGE);
                // Fixed bounds are used only when the coverage graph defines both a minimum and a
                // maximum; otherwise the bounds stay unknown (null).
                Double min = coverage.getMinIfFixed();
                Double max = coverage.getMaxIfFixed();
                DoubleDouble minMax = (min != null && max != null) ? new DoubleDouble(min, max) : null;
                cachedMinMax.set(minMax);
                IntStatsData coverageStatsData = coverageStatsReference.getData();
                // Stored statistics serve the request when they exist and the requested
                // granularity compares equal to or above theirs. For example, statistics at
                // granularity G serve a request at G or at anything ordered after G. Finer
                // requests, or no statistics, fall back to computing coverage from the matches.
                if (coverageStatsData != null && granularity.compareTo(coverageStatsData.getGranularity()) >= 0) {
                    // Zero length and all zeros: on this path every value comes from the
                    // statistics, so the base session must not read coverage from here.
                    DoubleSource dummyDoubleSource = new DoubleSource() {
                        public int length() {
                            return 0;
                        }

                        public double get(int pos) {
                            return 0;
                        }

                        public void arrayCopy(int srcOffset, double[] dst, int dstOffset, int count) {
                        }
                    };
                    BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, dummyDoubleSource, minMax, MatchListTracklet.this);
                    wrap = new FastAccessStatsGraphTrackSession(executor, base, new DoubleStatsData(coverageStatsData), granularity);
                } else {
                    // Coverage is derived from the matches, the global alignment and the reference
                    // sequence through the coverage graph.
                    BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, SequenceClusterGraphTools.asDoubleSource(matchList, matchList.getGlobalAlignment(), getReferenceSequence(), coverage, true), minMax, MatchListTracklet.this);
                    wrap = new DefaultStatsGraphTrackSession(executor, base, granularity);

                }
            }
            return wrap;
        }

        public Map<Stats, Double> getItem(Map<Stats, double[]> data, int dataSeqStart, int seqPos) {
            return getWrap().getItem(data, dataSeqStart, seqPos);
        }

        public DoubleDouble getMinMaxIfKnown() {
            // Returns null before any setup, the fixed bounds after getWrap, and computed bounds
            // once getMinMax has run.
            return cachedMinMax.get();
        }

        public DoubleDouble getMinMax(Activity activity) throws InterruptedException {
            DoubleDouble minMax = getWrap().getMinMax(activity);
            // Replaces any fixed bounds in the cache with the computed ones.
            cachedMinMax.set(minMax);
            return minMax;
        }

        public Tracklet<?> getTracklet() {
            return MatchListTracklet.this;
        }

        public int getLength() {
            return getTracklet().getLength();
        }

        public String getValueFormatString() {
            // The track property may override the format. The default groups thousands and shows
            // no decimals; for example, 12345.6 is shown as "12,346".
            return (String) getTracklet().getTrack().getTrackProperty("item format", String.class, "%,.0f");
        }

        public String getItemDescription(Map<Stats, Double> item, int seqPos) {
            return getWrap().getItemDescription(item, seqPos);
        }

        public Granularity getGranularity() {
            return granularity;
        }

        public Map<Stats, double[]> getData(int start, int end, Activity activity) throws InterruptedException {
            return getWrap().getData(start, end, activity);
        }

        public void getData(int start, int end, Activity activity, TrackSessionDataHandler<Map<Stats, double[]>> handler) {
            getWrap().getData(start, end, activity, handler);
        }

        /**
         * Closes only a session that was already built; calling close never triggers setup.
         */
        public synchronized void close() {
            if (wrap != null) {
                wrap.close();
            }
        }
    }
}
