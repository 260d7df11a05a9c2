/*
 * Merges one or more variant tracks on compatible genomes into one new variant track, working one
 * chromosome at a time in parallel. calculate hands the inputs to mergeVariantTracks, which
 * creates one work item per chromosome. Each work item reads every input's tracklet and lets a
 * group iterator, chosen by the merge option, gather the variants that count as the same. It
 * copies a group of fewer than two items as is and writes a larger group as a single variant.
 * MainVariantComparator ranks items by input order, so the earliest input present supplies the
 * kept variant. Finished, sorted tracklets go into one shared track builder, and the input and
 * output counts become status messages and the history comment.
 */
package com.zalvevio.genomics.base.gis.merge;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.PrettyOrderedVariantTrackletBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.VariantTools;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackletGroupIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.genomics.base.gis.algo.dbcompare.DbVariantTools;

import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

@NonExclusive(minThreads = 1, maxThreads = -1)
public class MergeVariantTracksAlgo extends Algo implements PermissionController {
    public static final String NAME = "Merge Variant Tracks";
    public static final String ID = "merge_variant_tracks";
    private static final double VERSION = 1.03;

    @SuppressWarnings("unused")
    public static long algoVersionUID = 132533722293628L;

    /**
     * The input channel needs at least one variant track, and the output channel carries the
     * single merged track.
     */
    public static final ChannelDescription<VariantTrack> INPUT = ChannelDescription.<VariantTrack>create("Variant tracks", VariantTrack.class, "input", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<VariantTrack> OUTPUT = ChannelDescription.<VariantTrack>create("Merged track", VariantTrack.class, "output");

    public MergeVariantTracksAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Merge Variant Tracks";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected MergeVariantTracksParameters getInterpreter(AlgoParameters parameters) {
        return new MergeVariantTracksParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        if (getInputObjectsCount() == 0) {
            problems.put("Needs at least one input");
            return;
        }

        List<ClcObject> inputs = getInputs();
        Genome genome = null;
        for (ClcObject input : inputs) {
            if (!(input instanceof VariantTrack)) {
                problems.put("Inputs must be variant tracks");
                return;
            } else {
                if (genome == null) {
                    genome = ((VariantTrack) input).getGenome();
                } else if (!genome.isCompatible(((VariantTrack) input).getGenome())) {
                    problems.put("Inputs must have compatible genomes");
                }
            }
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        getActivity().setCurrentActivity("Merging variant tracks");

        List<VariantTrack> inputs = getInputs(VariantTrack.class);
        MergeVariantTracksParameters p = getInterpreter(getParameters());
        List<String> stats = new ArrayList<>();
        // The parameters supply the merge option, whether to annotate origins, and the thread
        // count. stats collects summary lines that are both posted as status and stored as the
        // history comment, one per line.
        VariantTrack merged = mergeVariantTracks(inputs, p.mergeVariantsOption.get(), p.annotateVariants.get(), getActivity(), p.threadCount.get(), stats::add);

        for (String stat : stats) {
            handler.postStatus(stat, this);
        }

        merged.startNoUndoBlock();
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(null, this);
        historyEntry.setComment(String.join("\n", stats));
        merged.addHistory(historyEntry);
        merged.endNoUndoBlock();

        post(OUTPUT, handler, merged);
    }

    /**
     * The output takes its name and genome from the first input, and that genome's chromosomes
     * drive the work. Temporary builders and tracklets are registered with tom, and the finally
     * block disposes whatever is still registered. On failure this releases them, while objects
     * deregistered along the success path survive.
     */
    private static VariantTrack mergeVariantTracks(
            List<VariantTrack> variantTracks, MergeVariantTracksParameters.MergeVariantsOption mergeVariantsOption,
            boolean annotateVariants, Activity activity, int threadCount, Consumer<String> stats) throws InterruptedException, AlgoException {

        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            String mergedName = AlgoOutputNamingTools.createExtraTaggedName(variantTracks.get(0).getName(), "merged");
            final Genome genome = variantTracks.get(0).getGenome();
            final VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(mergedName, genome);
            MainVariantComparator mainVariantComparator = new MainVariantComparator(variantTracks);
            tom.registerCleanupable(trackBuilder);
            // The counters are atomic because work items on different threads update them. Groups
            // of sizes 1, 3 and 2 add 6 input variants and 3 output variants.
            AtomicLong inputVariants = new AtomicLong(0);
            AtomicLong outputVariants = new AtomicLong(0);
            // This iterator is shared state: each createNextWorkItem call advances it, and the
            // executor is sized with genome.size() items to match.
            Iterator<Chromosome> chromosomeIterator = genome.iterator();

            ParallelExecutor parallelExecutor = new ParallelExecutor(genome.size(), activity) {
                @Override
                protected WorkItem createNextWorkItem() {
                    Chromosome chromosome = chromosomeIterator.next();

                    return new WorkItem() {
                        VariantTracklet tracklet = null;

                        @Override
                        protected void doWork() throws AlgoException, InterruptedException {
                            // Each chromosome gets an equal share of the parent activity, and its
                            // progress follows the current group's start measured against the
                            // chromosome length.
                            Activity chromosomeActivity = activity.getChildActivity(1d / genome.size());
                            VariantTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome);
                            tom.registerCleanupable(trackletBuilder);

                            List<VariantTracklet> variantTracklets = new ArrayList<>();
                            // Tracklets are listed in input order, the same order
                            // MainVariantComparator uses to rank tracks.
                            for (VariantTrack variantTrack : variantTracks) {
                                variantTracklets.add(variantTrack.getTracklet(chromosome));
                            }
                            Iterator<List<TrackItem<Variant>>> variantGroupIterator = getMergeVariantsTrackletGroupIterator(
                                    mergeVariantsOption, variantTracklets, mainVariantComparator);
                            for (List<TrackItem<Variant>> group : IteratorTools.foreach(variantGroupIterator)) {
                                inputVariants.addAndGet(group.size());
                                chromosomeActivity.setProgress(group.get(0).getStart(), chromosome.getLength());
                                // Stop requests are checked once per group, so a cancelled run
                                // ends between groups.
                                chromosomeActivity.checkStop();
                                // A group of fewer than two items has nothing to merge, so each
                                // item is copied unchanged apart from the optional origin
                                // annotation.
                                if (group.size() < 2) {
                                    for (TrackItem<Variant> item : group) {
                                        Variant variant = item.get().createObject();
                                        if (annotateVariants) {
                                            String trackName = item.getTracklet().getTrack().getName();
                                            variant.addAnnotation("Origin tracks", trackName);
                                        }
                                        trackletBuilder.add(variant);
                                        outputVariants.incrementAndGet();
                                    }
                                } else {
                                    // The kept item is chosen in two steps: getMainVariants
                                    // narrows the group to items from the earliest input present,
                                    // then the pretty-order comparison picks the smallest of
                                    // those. With items from inputs 2, 0 and 0, the two input-0
                                    // items remain and the one first in pretty order is kept.
                                    TrackItem<Variant> mainItem = Collections.min(mainVariantComparator.getMainVariants(group), (a,b) -> PrettyOrderedVariantTrackletBuilder.compareVariantsPrettyOrder(a.get(), b.get()));
                                    if (annotateVariants) {
                                        // Every other item is passed to the helper as its own
                                        // single-item iterator, including other items from the
                                        // main track.
                                        List<Iterator<TrackItem<?>>> overlappingList = new ArrayList<>();
                                        for (TrackItem<Variant> item : group) {
                                            if (item == mainItem) {
                                                continue;
                                            }
                                            overlappingList.add(IteratorTools.getSingletonIterator(item));
                                        }
                                        Variant variant = DbVariantTools.createMatchMainVariant(mainItem, overlappingList, false, true).variant;
                                        // These three keys are dropped from the built variant,
                                        // leaving its other annotations plus the origin names
                                        // added below.
                                        variant.removeAnnotation("Overlap");
                                        variant.removeAnnotation("Partial MNV match");
                                        variant.removeAnnotation("Exact match");
                                        // Origin names are deduplicated by name, so two items from
                                        // one track, or from tracks sharing a name, add that name
                                        // only once.
                                        Set<String> originTrackNames = new HashSet<>();
                                        for (TrackItem<Variant> item : group) {
                                            String trackName = item.getTracklet().getTrack().getName();
                                            if (!originTrackNames.contains(trackName)) {
                                                originTrackNames.add(trackName);
                                                variant.addAnnotation("Origin tracks", trackName);
                                            }
                                        }
                                        trackletBuilder.add(variant);
                                        outputVariants.incrementAndGet();
                                    } else {
                                        trackletBuilder.add(mainItem.get().createObject());
                                        outputVariants.incrementAndGet();
                                    }
                                }
                            }
                            // The builder's tracklet is registered as temporary, copied into a
                            // sorted tracklet and then disposed. The sorted copy stays registered
                            // until flushResults hands it on, so a failure before then still
                            // releases it.
                            VariantTracklet temporaryTracklet = trackletBuilder.finish();
                            tom.deregisterCleanupable(trackletBuilder);
                            tom.registerClcObject(temporaryTracklet);
                            tracklet = PrettyOrderedVariantTrackletBuilder.createSortedVariantTracklet(temporaryTracklet);
                            tom.disposeClcObject(temporaryTracklet);
                            tom.registerClcObject(tracklet);
                            chromosomeActivity.setProgress(1d);
                        }

                        @Override
                        protected void flushResults() throws AlgoException, InterruptedException {
                            //Combine
                            trackBuilder.add(tracklet);
                            tom.deregisterClcObject(tracklet);
                        }
                    };
                }
            };
            parallelExecutor.executeInParallel(ID, threadCount);

            // The builder is deregistered only after finish, so cleanup in the finally block skips
            // the finished track. Counts are formatted with grouping, for example 1234567 as
            // 1,234,567 in an English locale.
            VariantTrack merged = trackBuilder.finish();
            tom.deregisterCleanupable(trackBuilder);
            NumberFormat nf = NumberFormat.getIntegerInstance();
            stats.accept("Input variants: " + nf.format(inputVariants));
            stats.accept("Output variants: " + nf.format(outputVariants));
            return merged;
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * For DONT_MERGE_VARIANTS both comparators return 1 for every pair, so no two items are ever
     * reported equal. The plain duplicate option uses the library's variant grouping on a copy of
     * the list. The zygosity-aware option wraps the list in
     * DuplicatedVariantsZygosityAwareIterator.
     */
    private static Iterator<List<TrackItem<Variant>>> getMergeVariantsTrackletGroupIterator(MergeVariantTracksParameters.MergeVariantsOption mergeVariantsOption,
                                                                                            List<VariantTracklet> variantTracklets, MainVariantComparator mainVariantComparator) {
        switch (mergeVariantsOption) {
            case DONT_MERGE_VARIANTS:
                return new TrackletGroupIterator(variantTracklets, (a,b) -> 1,(a,b) -> 1);
            case MERGE_DUPLICATED_VARIANTS:
                return TrackletGroupIterator.createVariantTrackletGroupIterator(new ArrayList<>(variantTracklets));
            case MERGE_DUPLICATED_VARIANTS_ZYGOSITY:
                return new DuplicatedVariantsZygosityAwareIterator(variantTracklets, mainVariantComparator);
            default:
                // Reached only by an option value not handled above.
                throw new IllegalStateException();
        }
    }

    /**
     * Orders items first by the position of their track in the input list, then by
     * VariantTools.compareVariants, which lets the earliest input win a group.
     */
    private static class MainVariantComparator implements Comparator<TrackItem<Variant>> {
        private final Map<VariantTrack, Integer> variantTrackToInputIndex = new HashMap<>();

        public MainVariantComparator(List<VariantTrack> inputs) {
            for (int i = 0; i < inputs.size(); i++) {
                variantTrackToInputIndex.put(inputs.get(i), i);
            }
        }

        @Override
        public int compare(TrackItem<Variant> a, TrackItem<Variant> b) {
            int compare = Integer.compare(variantTrackToInputIndex.get(a.getTracklet().getTrack()), variantTrackToInputIndex.get(b.getTracklet().getTrack()));
            if (compare != 0) {
                return compare;
            }
            return VariantTools.compareVariants(a.get(), b.get());
        }

        /**
         * Sorts a copy of the group, then keeps every item whose track is the same object as the
         * first sorted item's track, that is all items of the lowest-index input present. Tracks
         * at indexes 1, 3 and 1 give the two index-1 items, and an empty group gives an empty
         * list.
         */
        public List<TrackItem<Variant>> getMainVariants(List<TrackItem<Variant>> group) {
            List<TrackItem<Variant>> sortedGroup = new ArrayList<>(group);
            sortedGroup.sort(this);
            List<TrackItem<Variant>> mainVariants = new ArrayList<>();
            TrackItem<Variant> firstMainVariant = null;
            for (TrackItem<Variant> variant : sortedGroup) {
                if (firstMainVariant == null) {
                    firstMainVariant = variant;
                    mainVariants.add(variant);
                } else {
                    if (variant.getTracklet().getTrack() == firstMainVariant.getTracklet().getTrack()) {
                        mainVariants.add(variant);
                    }
                }
            }
            return mainVariants;
        }
    }

    /**
     * Every permission is denied for any object asked about, while notify, warn and reserved
     * permissions are all empty; getReason supplies the message shown.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return getName() + " is running.";
    }

    /**
     * Groups variants with equal start and end, then either passes a whole group on or splits it.
     * Split parts wait in entries and are returned before the next locus group is read, and
     * hasNext checks both sources for this reason.
     */
    private static class DuplicatedVariantsZygosityAwareIterator implements Iterator<List<TrackItem<Variant>>> {
        final Iterator<List<TrackItem<Variant>>> lociGroupIterator;
        final Queue<List<TrackItem<Variant>>> entries = new ArrayDeque<>();
        final MainVariantComparator mainVariantComparator;

        public DuplicatedVariantsZygosityAwareIterator(List<VariantTracklet> variantTracklets, MainVariantComparator mainVariantComparator) {
            this.lociGroupIterator = new TrackletGroupIterator(variantTracklets, TrackletGroupIterator.getVariantGroupComparator(), getVariantSameLokiComparatorApproximation());
            this.mainVariantComparator = mainVariantComparator;
        }

        @Override
        public boolean hasNext() {
            return lociGroupIterator.hasNext() || !entries.isEmpty();
        }

        @Override
        public List<TrackItem<Variant>> next() {
            if (!entries.isEmpty()) {
                return entries.poll();
            }

            List<TrackItem<Variant>> group = lociGroupIterator.next();
            List<TrackItem<Variant>> mainItems = mainVariantComparator.getMainVariants(group);
            // A single homozygous main item keeps the whole locus group together, so variants from
            // other tracks in the identical interval are merged into it even when their alteration
            // differs.
            if (mainItems.size() == 1 && mainItems.get(0).get().getZygosity() == Zygosity.Homozygous) {
                return group;
            } else {
                // Otherwise the group is split by sequence alteration: each pass takes the first
                // remaining item plus everything matching it and leaves the rest for the next
                // pass. A(T>C, input 0), B(T>C, input 1) and C(T>G, input 1) are returned as [A,
                // B] and then [C].
                for (List<TrackItem<Variant>> groupLeft = new ArrayList<>(group); !groupLeft.isEmpty(); ) {
                    List<TrackItem<Variant>> newGroupLeft = new ArrayList<>();
                    List<TrackItem<Variant>> duplicatedVariants = new ArrayList<>();
                    for (TrackItem<Variant> item : groupLeft) {
                        if (duplicatedVariants.isEmpty()) {
                            duplicatedVariants.add(item);
                        } else if (item.get().getSequenceAlteration().matches(duplicatedVariants.get(0).get().getSequenceAlteration())) {
                            duplicatedVariants.add(item);
                        } else {
                            newGroupLeft.add(item);
                        }
                    }
                    entries.add(duplicatedVariants);
                    groupLeft = newGroupLeft;
                }
                return entries.poll();
            }
        }

        /**
         * Orders items by start, then by end, so only items with identical start and end compare
         * as equal.
         */
        Comparator<TrackItem<Variant>> getVariantSameLokiComparatorApproximation() {
            return new Comparator<TrackItem<Variant>>() {
                @Override
                public int compare(TrackItem<Variant> a, TrackItem<Variant> b) {
                    int compare = Integer.compare(a.getStart(), b.getStart());
                    if (compare != 0) {
                        return compare;
                    }
                    return Integer.compare(a.getEnd(), b.getEnd());
                }
            };
        }
    }
}
