/*
 * Collects read matches per chromosome of a genome and turns them into one match track. The
 * constructor gives a composable consumer manager one creator per chromosome, each building a
 * tracklet builder, and getMatchConsumer hands out the manager's proxy for a reference index.
 * createTrack flushes the manager to its real builders, finishes one tracklet per chromosome in
 * genome order, adds each to a track builder, then cleans up and nulls the manager. After
 * createTrack or cleanup the manager is null, so neither createTrack nor getMatchConsumer may be
 * called again.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ComposableMatchConsumer;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ComposableMatchConsumerManager;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.MatchConsumerManagers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

public class TrackMatchConsumerIndexImpl implements TrackMatchConsumerIndex {
    private final Genome                    genome;
    /**
     * Not final because cleanup and createTrack set it to null once its consumers have been
     * released.
     */
    private       ComposableMatchConsumerManager manager;

    public TrackMatchConsumerIndexImpl(final Genome genome) throws InterruptedException {
        this.genome = genome;

        // Creators are added in genome iteration order; createTrack relies on the manager yielding
        // builders in this same order, pairing the nth builder with the nth chromosome.
        final List<MatchConsumerManagers.MatchConsumerCreator> matchConsumers = new ArrayList<>(genome.size());
        for (final Chromosome c : genome) {
            matchConsumers.add(new MatchConsumerManagers.MatchConsumerCreator() {
                @Override
                public ComposableMatchConsumer create(final ReadGroupIndexer readGroupIndexer) {
                    // The factory's builder must also be a ComposableMatchConsumer, otherwise this
                    // cast throws ClassCastException.
                    return (ComposableMatchConsumer)FactoryManager.getInstance().getTrackFactory()
                        .createMatchTrackletBuilder(c, readGroupIndexer);
                }
            });
        }
        this.manager = MatchConsumerManagers.createMatchConsumerManager(matchConsumers);
    }

    @Override
    public void cleanup() {
        // The null check lets cleanup run after createTrack, or twice, without touching a released
        // manager.
        if (this.manager!=null) {
            this.manager.cleanup();
            this.manager = null;
        }
    }

    @Override
    public MatchConsumer getMatchConsumer(final int referenceIndex, final MatchCasBuilder.ReadSource readSource) {
        // readSource is not used; every read source for a reference shares the same proxy.
        return this.manager.getMatchConsumerProxy(referenceIndex);
    }

    @Override
    public int getReferenceLength(final int referenceIndex) {
        return this.genome.chromosome(referenceIndex).getLength();
    }

    @Override
    public String getReferenceName(final int referenceIndex) {
        return this.genome.chromosome(referenceIndex).getName();
    }

    @Override
    public MatchTrack createTrack(final Mapper<Chromosome, SymbolSource> reference, final String name, final long totalReadCount,
            final Activity activity) throws AlgoException, InterruptedException {
        // Every builder that may be left half-finished is registered here and deregistered once
        // its tracklet has been handed on, so disposeAll in the finally block disposes only what
        // an exception left behind.
        final TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            final MatchTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder(name, this.genome);
            tom.registerCleanupable(trackBuilder);

            // With more than 200 chromosomes (for example 300 contigs) tracklets are finished one
            // by one, with half of the activity spent on flushing and half on finishing; with 200
            // or fewer they are finished in parallel.
            if (200<this.manager.getConsumerCount()) {
                final Activity consumingActivity = activity.getChildActivity(0.5);
                final MatchConsumerManager.MatchConsumerIterator builders  = this.manager.flushToRealConsumers(activity.getChildActivity(0.5));
                long done = 0;
                for (final Chromosome c : this.genome) {
                    // next() is called once per chromosome, keeping the builder iterator in step
                    // with the genome loop.
                    final MatchTrackletBuilder builder = (MatchTrackletBuilder)builders.next();
                    tom.registerCleanupable(builder);
                    // The finish runs without its own activity; progress is instead reported from
                    // read counts a few lines below.
                    final MatchTracklet tracklet = builder.finish(reference.getMappingOf(c), NullActivity.INSTANCE);
                    tom.deregisterCleanupable(builder);
                    trackBuilder.add(tracklet);
                    activity.checkStop();
                    done += builder.getReadCount();
                    // For example, three builders with 1000 reads each out of 3000 total move
                    // progress to 1/3, 2/3 and then 1.
                    consumingActivity.setProgress(done, totalReadCount);
                }
            }
            else {
                // Flushing takes 10% of the activity; the remaining 90% is split among the
                // finishers in proportion to their read counts.
                final MatchConsumerManager.MatchConsumerIterator builders  = this.manager.flushToRealConsumers(activity.getChildActivity(0.1));
                this.manager.releaseMemory();
                // One work item per chromosome; createNextWorkItem advances the builder iterator
                // and the chromosome iterator together, so each builder is finished against its
                // own chromosome's reference.
                final ParallelExecutor executor = new ParallelExecutor(this.genome.size(), activity) {
                    Iterator<Chromosome> chrIt = TrackMatchConsumerIndexImpl.this.genome.iterator();
                    int index = 0;

                    @Override
                    protected WorkItem createNextWorkItem() throws InterruptedException {
                        final MatchTrackletBuilder builder = (MatchTrackletBuilder)builders.next();
                        tom.registerCleanupable(builder);
                        // For example, a builder holding 250 of 1000 reads gets 0.9*250/1000 =
                        // 0.225 of the activity.
                        final Activity childActivity = activity.getChildActivity(0.9*builder.getReadCount()/totalReadCount);
                        // Captured before the increment so the callback keeps this item's
                        // position; put then places tracklets in genome order even when workers
                        // finish out of order.
                        final int taskIndex = this.index++;
                        return new TrackFinisher(builder, reference.getMappingOf(this.chrIt.next()), childActivity, tracklet -> {
                            tom.deregisterCleanupable(builder);
                            trackBuilder.put(taskIndex, tracklet);
                        });
                    }
                };
                // Uses a third of the processors, at least one thread; 8 processors give 2
                // threads, 2 processors give 1.
                executor.executeInParallel("matchtrack-finisher", Math.max(1, Platform.getMaxProcessorCount() / 3));
            }
            this.manager.cleanup();
            this.manager = null;

            // Deregistered after finishing so the finally block does not dispose the track builder
            // whose result is returned.
            final MatchTrack track = trackBuilder.finish();
            tom.deregisterCleanupable(trackBuilder);
            activity.setProgress(1);
            return track;
        }
        catch (final PersistenceExceptionUnchecked e) {
            // Unchecked persistence failures are rethrown as the checked AlgoException declared by
            // this method.
            throw new AlgoException(e);
        }
        finally {
            tom.disposeAll();
        }
    }

    /**
     * Work item that finishes one tracklet in doWork and passes it straight to flushFunc on the
     * worker thread, which is why flushResults does nothing.
     */
    static final class TrackFinisher extends WorkItem {
        final MatchTrackletBuilder    builder;
        final SymbolSource            symbolSource;
        final Activity                activity;
        final Consumer<MatchTracklet> flushFunc;

        TrackFinisher(final MatchTrackletBuilder builder, final SymbolSource symbolSource, final Activity activity,
                final Consumer<MatchTracklet> flushFunc) {
            this.builder      = builder;
            this.symbolSource = symbolSource;
            this.activity     = activity;
            this.flushFunc    = flushFunc;
        }

        @Override
        protected void doWork() throws AlgoException, InterruptedException {
            final MatchTracklet tracklet = this.builder.finish(this.symbolSource, this.activity);
            this.flushFunc.accept(tracklet);
        }

        @Override
        protected void flushResults() throws AlgoException, InterruptedException {
            // Delegate is responsible for flushing
        }
    }
}
