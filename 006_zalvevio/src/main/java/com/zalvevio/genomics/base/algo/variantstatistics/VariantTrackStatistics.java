package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helpers for processing variant tracks chromosome by chromosome in parallel:
 * - removing reference variants from a track,
 * - validating a filtered track against the pre-filtered track,
 * - counting variants by category.
 */
class VariantTrackStatistics {

    /** Convenience access to the track factory. */
    static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    /**
     * Returns a new track without any reference variants,
     * or the passed variant track if it is {@code null} or contains no variants.
     *
     * @param track The track to remove reference variants from. May be {@code null}.
     * @param tom temporary object manager to keep track of the created track
     * @param activity progress activity
     * @return the track without any reference variants (or the passed {@code VariantTrack} if no filtering required)
     */
    public static VariantTrack removeReferenceVariants(final VariantTrack track, final TemporaryObjectManager tom,
                                                               final ActivityByVariants activity,
                                                               final String algoName, final int threadCount)
            throws InterruptedException, AlgoException, AssertionError, Error {
        // A null or empty track is returned as it is and no new track is built. The activity is
        // finished on every path.
        if (track == null || getNumberVariants(track) == 0) {
            activity.finish();
            return track;
        }
        activity.setCurrentActivity("Removing reference variants from " + track.getName());
        final Set<Chromosome> chromosomes = track.getGenome().getChromosomes();
        final VariantTrackBuilder trackBuilder =
                TRACK_FACTORY.createVariantTrackBuilder(track.getName(), track.getGenome());
        // The builder is registered with tom while it is filled. After finish it is deregistered
        // and the finished track is registered instead.
        tom.registerCleanupable(trackBuilder);
        // The work item count equals the number of chromosomes, so iterator.next is called once
        // per chromosome.
        ParallelExecutor executor = new ParallelExecutor(chromosomes.size(), activity.getActivity()) {
            Iterator<Chromosome> iterator = chromosomes.iterator();

            @Override
            protected WorkItem createNextWorkItem() {
                Chromosome chromosome = iterator.next();
                // Work items for different chromosomes write into the one shared trackBuilder.
                return new FilterReferenceVariants(track.getTracklet(chromosome),
                                                   trackBuilder, tom, activity.getChildActivity(chromosome));
            }
        };
        executor.executeInParallel(algoName + '-', threadCount);
        // Called only after every chromosome has been processed.
        final VariantTrack noReferenceVariantsTrack = trackBuilder.finish();
        tom.deregisterCleanupable(trackBuilder);
        tom.registerClcObject(noReferenceVariantsTrack);
        activity.finish();
        return noReferenceVariantsTrack;
    }

    /**
     * Returns whether the given filtered track is valid with respect to the
     * track with pre-filtered variants.
     * <p>
     * The filtered track is {@code FilteredTrackValidity.EMPTY} if it contains no variants.
     * The track is {@code FilteredTrackValidity.NO} if it has more variants than the pre-filtered
     * on some chromosome or if the per-chromosome check against the pre-filtered track fails.
     *
     * @param track the pre-filtered variant track
     * @param filteredTrack the filtered track to validate (may be {@code null} which will return
     *                      {@code FilteredTrackValidity.YES}).
     * @return the validity state
     */
    public static FilteredTrackValidity getFilteredTrackValidity(final VariantTrack track, final VariantTrack filteredTrack,
                                                          final ActivityByVariants activity,
                                                          final String algoName, final int threadCount)
            throws InterruptedException, AlgoException, AssertionError, Error {
        // A null filtered track counts as valid.
        if (filteredTrack == null) {
            activity.finish();
            return FilteredTrackValidity.YES;
        }
        activity.setCurrentActivity("Validating filtered variants track");
        // The EMPTY check comes before any comparison, so an empty filtered track never yields NO.
        if (getNumberVariants(filteredTrack) == 0) {
            activity.finish();
            return FilteredTrackValidity.EMPTY;
        }
        // This cheap count check runs before the per-variant check. If any chromosome has more
        // filtered than unfiltered variants, the result is NO.
        final long moreFilteredVariants = track.getGenome().getChromosomes().stream()
                .filter(chr -> track.getTracklet(chr).getVariantCount() < filteredTrack.getTracklet(chr).getVariantCount())
                .count();
        if (moreFilteredVariants > 0) {
            activity.finish();
            return FilteredTrackValidity.NO;
        }
        // Starts true and is shared by all per-chromosome work items. It is read only after every
        // item has run.
        final SingleBool globalIsValid = new SingleBool(true);
        final Set<Chromosome> chromosomes = track.getGenome().getChromosomes();
        ParallelExecutor executor = new ParallelExecutor(chromosomes.size(), activity.getActivity()) {
            Iterator<Chromosome> iterator = chromosomes.iterator();

            @Override
            protected WorkItem createNextWorkItem() {
                Chromosome chromosome = iterator.next();
                return new CheckFilteredTrack(track.getTracklet(chromosome), filteredTrack.getTracklet(chromosome),
                                               globalIsValid, activity.getChildActivity(chromosome));
            }
        };
        executor.executeInParallel(algoName + '-', threadCount);
        activity.finish();
        return globalIsValid.b ? FilteredTrackValidity.YES : FilteredTrackValidity.NO;
    }

    /**
     * Count the variants in a variant track using the given categorizers.
     * Returns a map from category (as reported by {@link VariantCategorizer#getCategories()})
     * to category count.
     * <p>
     * One work item is created for each {@code Chromosome} of {@code track}.
     *
     * @param track the track (may be {@code null} which returns empty map)
     * @param categorizers the categorizers used for counting
     * @return the map from category to count
     */
    public static Map<String, Long> countVariants(final VariantTrack track,
                                                  final List<VariantCategorizer> categorizers,
                                                  final ActivityByVariants activity,
                                                  final String algoName, final int threadCount)
            throws InterruptedException, AlgoException, AssertionError, Error {
        if (track == null) {
            return new HashMap<>();
        }
        activity.setCurrentActivity("Processing " + track.getName());

        // Every category is seeded with 0, so categories that never occur still appear in the
        // result. A category name shared by two categorizers makes Collectors.toMap throw
        // IllegalStateException.
        final Map<String, Long> globalCounts = categorizers.stream()
                .flatMap(counter -> counter.getCategories().stream())
                .collect(Collectors.toMap(category -> category, category -> Long.valueOf(0)));

        final Set<Chromosome> chromosomes = track.getGenome().getChromosomes();
        ParallelExecutor executor = new ParallelExecutor(chromosomes.size(), activity.getActivity()) {
            Iterator<Chromosome> iterator = chromosomes.iterator();

            @Override
            protected WorkItem createNextWorkItem() {
                Chromosome chromosome = iterator.next();
                // All work items update the same globalCounts map.
                return new StatisticsCalculator(track.getTracklet(chromosome),
                                                categorizers, globalCounts, activity.getChildActivity(chromosome));
            }
        };
        executor.executeInParallel(algoName + '-', threadCount);
        activity.finish();
        return globalCounts;
    }

    public static int getNumberVariants(final VariantTrack track) {
        if (track == null) {
            return 0;
        }
        // The total is the sum of the per-chromosome variant counts, as an int.
        return track.getGenome().getChromosomes().stream().mapToInt(chr -> track.getTracklet(chr).getVariantCount()).sum();
    }



}
