/*
 * Realigns reads locally around regions of interest for one or more read mappings. It outputs a
 * realigned mapping, either cluster-based or as a reads track depending on which output channel is
 * connected, and can also output a feature track of the regions it realigned. The public calculate
 * sets up a temporary object manager. The private calculate then loads the inputs, counts matches
 * per chromosome, creates one builder per input and hands chromosomes, largest first, to an
 * asynchronous mapper. Each chromosome runs one or more passes in calculateChromoInner, where the
 * regions realigned by one pass become the regions of interest of the next. The builders are then
 * finalized, given history and names, and posted; whatever is still registered is disposed at the
 * end.
 */
package com.zalvevio.genomics.base.algo.localrealignment.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.LocalRealignmentAlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.LocalRealignmentAlgoParameters.OutputMode;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.algorithm.resource.IOBound;
import com.zalvevio.api.base.math.misc.DoubleReference;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.util.parallel.AsyncMapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools.ReadMappingAndGenome;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.genomics.base.algo.localrealignment.util.CountStatistic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

@Exclusive
@IOBound
public class LocalRealignmentAlgo extends Algo implements DefaultPermissionController {

    /**
     * Display name, returned by getName and also passed to the async mapper when the
     * per-chromosome work is executed.
     */
    public static final String NAME = "Local Realignment";
    public static final String CLASS_KEY = "local_realignment";
    public static final double VERSION = 2.6;
    /**
     * Public, mutable identifier kept alongside VERSION; nothing in this class reads it.
     */
    public static long algoVersionUID = 7749564250474746399L;

    /**
     * Single input channel; each object arriving on it is turned into one ReadMappingAndGenome by
     * getAlgoInput.
     */
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = new ChannelDescription<>("Read Mapping or Reads Track", "Read Mapping or Reads Track", ReadMappingObject.class, "read-mappings");

    /**
     * The reads-track and read-mapping outputs exclude each other (see
     * alignParametersToChannelUse); the realigned-regions track can be added to either.
     */
    public static final ChannelDescription<MatchTrack>                    TRACK_OUTPUT   = ChannelDescription.create("Reads Track",     MatchTrack.class,                     "reads-track");
    public static final ChannelDescription<ClusterBasedReadMappingObject> CLUSTER_OUTPUT = ChannelDescription.create("Read Mapping",    ClusterBasedReadMappingObject.class,  "read-mapping");
    public static final ChannelDescription<FeatureTrack>                  ROI_OUTPUT     = ChannelDescription.create("Realigned Regions", FeatureTrack.class,                    "roi-track");

    /**
     * History parameter key under which each output records the name of the input mapping it came
     * from.
     */
    public static final String HISTORY_READ_MAPPING_NAME_PARAMETER = "Read mapping";

    /**
     * Shared factory for the region-of-interest track builder and for the per-chromosome tracklet
     * builders.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

    // user settings/parameters etc.
    private TemporaryObjectManager tom;
    /**
     * Set at the start of the private calculate and cleared in the finally block; log relies on
     * it, so logging outside a run would fail.
     */
    private OutputHandler outputHandler;
    /**
     * Interpreted once per run; forceVariants may be switched off in it when no variant track is
     * given.
     */
    private LocalRealignmentAlgoParameters parameters;

    // input
    private ReadMappingAndGenome[] inputReadMappings;
    private Genome inputGenome;
    /**
     * Match count per chromosome summed over all input mappings; used both for ordering the
     * chromosomes and for weighting each chromosome's share of progress.
     */
    private Map<Chromosome, Long> chromoMatchCountMap;
    /**
     * Sum of all per-chromosome counts; used as the progress denominator, guarded against zero
     * where it is divided by.
     */
    private long totalInputMatchCount;
    private VariantTrack variantTrack;
    /**
     * True only when a variant track exists and forcing variants is disabled; in that case an
     * extra guidance-limited pass runs after the first one.
     */
    private boolean strictGuidanceMode;

    // output
    private ReadMappingBuilder[] readMappingBuilders; // parallel to inputReadMappings[]
    private FeatureTrackBuilder roiTrackBuilder; // region of interest track

    /**
     * Registers one input channel and three output channels; which outputs are actually used
     * decides the output mode.
     */
    public LocalRealignmentAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(READ_MAPPING_INPUT.createDefaultInputChannel());
        addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(CLUSTER_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(ROI_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void alignParametersToChannelUse(Set<?extends ChannelDescription<?>> usedChannels, Target<String> problems) {
        LocalRealignmentAlgoParameters p = new LocalRealignmentAlgoParameters(getParameters());
        if (usedChannels.contains(CLUSTER_OUTPUT) && usedChannels.contains(TRACK_OUTPUT)) {
            problems.put("Only one type of mapping result can be output");
            return;
        } else if (usedChannels.contains(CLUSTER_OUTPUT)) {
            p.outputMode.put(OutputMode.CLUSTER);
        } else if (usedChannels.contains(TRACK_OUTPUT)) {
            p.outputMode.put(OutputMode.TRACK);
        } else {
            problems.put("No output-type for output read mapping chosen");
            return;
        }
        p.outputRoiTrack.put(usedChannels.contains(ROI_OUTPUT));
    }

    @Override
    protected LocalRealignmentAlgoParameters getInterpreter(AlgoParameters parameters) {
        return new LocalRealignmentAlgoParameters(parameters);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void checkParametersAndInput(Target<String> msgs) {
        super.checkParametersAndInput(msgs);
        KnownEndIteratorProvider<? extends ClcObject> inputProvider = getInputObjectsIteratorProvider();
        LocalRealignmentAlgoParameters parameters = getInterpreter(getParameters());
        String inputCheckErrMsg = LocalRealignmentAlgoInputChecker.checkAlgoInput(inputProvider);
        if (inputCheckErrMsg != null) {
            msgs.put(inputCheckErrMsg);
            return;
        }

        LocalRealignmentAlgoParameters.GUIDANCE_TRACK_CONSTRAINT.check(new ClcObject[]{inputProvider.iterator().next()}, new ClcObject[0], parameters.variants.getClcObject(getApplicationContext()), msgs);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        tom = new TemporaryObjectManager();
        try {
            calculate(handler);
        } catch (InterruptedException e) {
            if (getActivity().shouldStop()) {
                // Activity has been stopped, go to finally block and let it die.
                return;
            } else {
                // User has not stopped the algo, this must only be accidental, because a sub task has been
                // stopped by a colleague. Just rethrow exception.
                throw e;
            }
        } catch (Exception e) {
            throw new AlgoException(e);
        } finally {
            tom.disposeAll();
            tom = null;
            outputHandler = null;
            getActivity().setProgress(1);
        }
    }

    /**
     * Runs the whole algorithm: it reads the inputs, sets up the builders, realigns every
     * chromosome in parallel, then finalizes and posts the outputs. About 95% of progress is given
     * to the parallel chromosome loop.
     */
    private void calculate(OutputHandler handler) throws AlgoException, InterruptedException {
        Activity activity = getActivity();
        activity.setCurrentActivity("Initializing Local Realignment");

        outputHandler = handler;
        parameters = getInterpreter(getParameters());
        inputReadMappings = getAlgoInput(getInputObjectsIteratorProvider());
        // The first input's genome serves as the reference for chromosome iteration, counting and
        // the region track; the other inputs are matched to it through compatible chromosomes.
        inputGenome = inputReadMappings[0].genome;
        if (inputReadMappings.length > 1) {
            // All inputs are realigned together per chromosome, so their reads influence each
            // other's realignment.
            log("WARNING: Multiple input read mappings are NOT processed independently!");
        }

        chromoMatchCountMap = getChromoMatchCountMap(inputGenome, inputReadMappings);
        totalInputMatchCount = getSum(chromoMatchCountMap.values());
        variantTrack = parameters.getVariants(getApplicationContext());
        // If there is no variant track then disable forcing variants
        if (variantTrack == null) {
            parameters.forceVariants.put(Boolean.FALSE);
            strictGuidanceMode = false;
        } else {
            // Strict guidance applies when guidance variants are available but not forced; for
            // example, a variant track with forcing enabled gives false.
            strictGuidanceMode = !parameters.isForceVariantsEnabled();
        }

        // One builder per input, at the same index, so results can later be matched back to
        // inputReadMappings[i].
        readMappingBuilders = createReadMappingBuilders(parameters.outputMode.get(), inputReadMappings);
        // Registered so that the builders are cleaned up if the run fails before they are
        // finalized.
        registerAllInTom(tom, readMappingBuilders);
        
        if (parameters.outputRoiTrack.get()) {
            // Only created when the region output is wanted; calculateChromo checks this field for
            // null to decide whether to keep or dispose each chromosome's tracklet.
            roiTrackBuilder = TRACK_FACTORY.createFeatureTrackBuilder(null, inputGenome);
            tom.registerCleanupable(roiTrackBuilder);
        }

        // sort the chromosomes by the number of reads they contains (highest first)
        final List<Chromosome> sortedChromosomes = getChromosomesSortedByMatchCount(chromoMatchCountMap);

        // process input data
        double threadingActivityFraction = 0.95;
        // The remaining 5% is covered by saving, which starts by setting the progress to this same
        // fraction.
        final Activity threadingActivity = activity.getChildActivity(threadingActivityFraction); // 95% of activity is done in this loop, 5% after
        activity.setCurrentActivity("Processing alignment data");
        // Unlike getWorkerThreadCount, this requires an explicit value and throws if the parameter
        // is unset.
        final int threadCount = Objects.requireNonNull(parameters.threadCount.get(),"threadCount key has no value");

        // max concurrent chromosomes depends on parameter (forced number), user memory settings and total thread count
        int concurrentChromoCount = Math.min(getConcurrentChromoCount(), threadCount);
        // Hands out sortedChromosomes in order and realigns each one on a worker. The counter is
        // advanced only in nextInput; null is returned once all chromosomes have been handed out.
        AsyncMapper<Chromosome, Void, Void> chromoMapper = new AsyncMapper<Chromosome, Void, Void>(concurrentChromoCount) {
            private static final long serialVersionUID = -3337517728180689519L;
            int chromoIndex = 0;

            @Override
            protected Chromosome nextInput(Void v) throws InterruptedException, AlgoException {
                activity.checkStop();
                return chromoIndex < sortedChromosomes.size() ? sortedChromosomes.get(chromoIndex++) : null;
            }

            @Override
            protected Void mapAsync(Chromosome chromosome, Void v) throws InterruptedException, AlgoException {
                // Each chromosome's progress weight is its share of all matches; for example, 300
                // of 1000 matches gives 0.3 of the threading activity. The max(1, …) keeps the
                // division defined when there are no matches at all.
                final double chromoActivityFraction = (double) chromoMatchCountMap.get(chromosome) / Math.max(1, totalInputMatchCount); // relative to all
                final Activity chromoActivity = threadingActivity.getChildActivity(chromoActivityFraction);
                calculateChromo(chromosome, chromoActivity);
                chromoActivity.setProgress(1);
                return null;
            }

            @Override
            protected void consume(Chromosome chromosome, Void v, Void w) throws InterruptedException, AlgoException {
                // No per-chromosome result needs collecting, since the builders already hold it;
                // this only gives the run another chance to stop.
                activity.checkStop();
            }
        };
        AsyncMapper.executeMapper(chromoMapper, threadCount, getName());

        // output
        log("Saving " + StringTools.getCountString(inputReadMappings.length, "read mapping"));
        activity.setCurrentActivity("Saving results");
        activity.setProgress(threadingActivityFraction);
        Collection<ClusterBasedReadMappingObject> outputClusterObjects = new ArrayList<>();
        Collection<MatchTrack> outputMatchTracks = new ArrayList<>();
        // Finalizes each builder into its output object. The object is registered with the manager
        // and the builder deregistered, so from here on cleanup applies to the object rather than
        // to the builder.
        for (int i = 0; i < readMappingBuilders.length; i++) {
            // create output object
            ReadMappingObject outputReadMapping = readMappingBuilders[i].finalizeReadMapping();
            tom.registerClcObject(outputReadMapping);
            tom.deregisterCleanupable(readMappingBuilders[i]);

            // setup output object
            outputReadMapping.startNoUndoBlock();
            // A fresh history entry is built per output; every one refers to all inputs, and the
            // parameter added next names the single input this output derives from.
            HistoryEntry historyEntry = getHistoryEntry(parameters, inputReadMappings);
            String inputReadMappingName = inputReadMappings[i].readMapping.getObject().getName();
            historyEntry.addParameterEntry(HISTORY_READ_MAPPING_NAME_PARAMETER, inputReadMappingName);
            outputReadMapping.addHistory(historyEntry);
            outputReadMapping.setName(getOutputName(inputReadMappingName, "Locally Realigned"));
            outputReadMapping.endNoUndoBlock();

            // collect output objects by output mode
            switch (parameters.getOutputMode()) {
                case CLUSTER:
                    outputClusterObjects.add((ClusterBasedReadMappingObject) outputReadMapping);
                    break;
                case TRACK:
                    outputMatchTracks.add((MatchTrack) outputReadMapping);
                    break;
                default:
                    break;
            }
        }
        String metadataRole = "Realigned mapping";
        if (!outputClusterObjects.isEmpty()) {
            // Deregistered before posting, so the disposeAll in the finally block does not dispose
            // objects already handed to the output handler.
            tom.deregisterClcObjects(outputClusterObjects);
            post(CLUSTER_OUTPUT, outputHandler, outputClusterObjects, metadataRole);
        }
        if (!outputMatchTracks.isEmpty()) {
            tom.deregisterClcObjects(outputMatchTracks);
            post(TRACK_OUTPUT, outputHandler, outputMatchTracks, metadataRole);
        }
        if (roiTrackBuilder != null) {
            // Builds the region track with REGION as its only feature type, and names it after the
            // first input mapping only.
            FeatureTrack roiTrack = roiTrackBuilder.finish(Collections.singleton(FeatureTypes.REGION));
            tom.deregisterCleanupable(roiTrackBuilder);
            roiTrack.startNoUndoBlock();
            roiTrack.addHistory(getHistoryEntry(parameters, inputReadMappings));
            roiTrack.setName(getOutputName(inputReadMappings[0].readMapping.getObject().getName(), "Realigned regions"));
            roiTrack.endNoUndoBlock();
            // The metadata role is reassigned inline, so the region track is posted with its own
            // role.
            post(ROI_OUTPUT, outputHandler, roiTrack, metadataRole = "Realigned regions");
        }
    }


    /**
     * Counts matches for every chromosome of the given genome. The TreeMap orders its keys by
     * Chromosome's natural ordering, so each chromosome appears once.
     */
    private Map<Chromosome, Long> getChromoMatchCountMap(Genome genome, ReadMappingAndGenome[] rags) {
        Map<Chromosome, Long> countMap = new TreeMap<>();
        for (Chromosome chromosome : genome) {
            countMap.put(chromosome, getMatchCount(chromosome, rags));
        }
        return countMap;
    }

    /**
     * Orders chromosomes by descending match count, breaking ties by descending chromosome length.
     * For example, counts {A:10, B:50, C:10} with A longer than C give B, A, C. Starting the
     * largest chromosomes first lets the smaller ones fill the threads later.
     */
    private static List<Chromosome> getChromosomesSortedByMatchCount(Map<Chromosome, Long> countMap) {
        List<DoubleReference<Chromosome, Long>> doubleRefs = new ArrayList<>();
        for (Map.Entry<Chromosome, Long> entry : countMap.entrySet()) {
            doubleRefs.add(DoubleReference.with(entry.getKey(), entry.getValue()));
        }
        doubleRefs.sort(new Comparator<DoubleReference<Chromosome, Long>>() {
            @Override
            public int compare(DoubleReference<Chromosome, Long> o1, DoubleReference<Chromosome, Long> o2) {
                int cmp = o2.r2.compareTo(o1.r2);
                if (cmp != 0) {
                    return cmp;
                } else {
                    return Integer.compare(o2.r1.getLength(), o1.r1.getLength());
                }
            }
        });

        List<Chromosome> sortedChromosomes = new ArrayList<>();
        for (DoubleReference<Chromosome, Long> doubleRef : doubleRefs) {
            sortedChromosomes.add(doubleRef.r1);
        }
        return sortedChromosomes;
    }

    /**
     * Sums one chromosome's matches over all inputs; kept as a long because several int counts are
     * added together.
     */
    private static long getMatchCount(Chromosome chromosome, ReadMappingAndGenome[] rags) {
        long count = 0;
        for (ReadMappingAndGenome rag : rags) {
            count += getMatchCount(chromosome, rag);
        }
        return count;
    }

    private static long getSum(Collection<Long> longs) {
        long sum = 0;
        for (Long l: longs) {
            sum += l;
        }
        return sum;
    }

    /**
     * Looks up the input's own chromosome compatible with the given one, then reads the match
     * count from that index of its read mapping.
     */
    private static int getMatchCount(Chromosome chromosome, ReadMappingAndGenome rag) {
        final int chromoIndex = getIndexOfChromosomeInRag(chromosome, rag);
        MatchList matchList = rag.readMapping.getMatchList(chromoIndex);
        return matchList.getMatchCount();
    }

    /**
     * Inputs may use a different genome object than inputGenome, so the chromosome is first mapped
     * to the compatible one in this input's genome before its index is taken.
     */
    private static int getIndexOfChromosomeInRag(Chromosome sourceChromosome, ReadMappingAndGenome rag) {
        Chromosome chromo = rag.genome.getCompatibleChromosome(sourceChromosome);
        return rag.genome.indexOf(chromo);
    }

    private static SymbolSource getMainSequenceInRag(Chromosome sourceChromosome, ReadMappingAndGenome rag) {
        int chromoIndex = getIndexOfChromosomeInRag(sourceChromosome, rag);
        return rag.readMapping.getMainSequence(chromoIndex);
    }

    private static MatchList getMatchListInRag(Chromosome sourceChromosome, ReadMappingAndGenome rag) {
        final int chromoIndex = getIndexOfChromosomeInRag(sourceChromosome, rag);
        return rag.readMapping.getMatchList(chromoIndex);
    }

    /**
     * Returns null when there is no variant track, so passes then run without guidance variants.
     */
    private static VariantTracklet getVariantTracklet(Chromosome chromosome, VariantTrack variantTrack) {
        VariantTracklet variantTracklet = null;
        if (variantTrack != null) {
            Chromosome chromo = variantTrack.getGenome().getCompatibleChromosome(chromosome);
            variantTracklet = variantTrack.getTracklet(chromo);
        }
        return variantTracklet;
    }

    /**
     * Registers each builder so the manager can clean it up if the run fails.
     */
    private static void registerAllInTom(TemporaryObjectManager tom, Cleanupable[] cleanupables) {
        for (Cleanupable c: cleanupables) {
            tom.registerCleanupable(c);
        }
    }

    /**
     * Builds one builder per input, in the same order, of the kind that matches the output mode;
     * any mode other than CLUSTER or TRACK throws.
     */
    private static ReadMappingBuilder[] createReadMappingBuilders(OutputMode outputMode, ReadMappingAndGenome[] inputReadMappings) {
        ReadMappingBuilder[] readMappingBuilders = new ReadMappingBuilder[inputReadMappings.length];
        switch (outputMode) {
            case CLUSTER:
                for (int i = 0; i < inputReadMappings.length; i++) {
                    readMappingBuilders[i] = new ReadMappingBuilderForClusters(inputReadMappings[i]);
                }
                break;
            case TRACK:
                for (int i = 0; i < inputReadMappings.length; i++) {
                    readMappingBuilders[i] = new ReadMappingBuilderForTracks(inputReadMappings[i]);
                }
                break;
            default:
                throw new RuntimeException("should never happen");
        }
        return readMappingBuilders;
    }

    /**
     * Wraps each input object on its own as a singleton iterable, so each yields exactly one
     * ReadMappingAndGenome, in iteration order.
     */
    private static ReadMappingAndGenome[] getAlgoInput(KnownEndIteratorProvider<? extends ClcObject> inputProvider) {
        List<ReadMappingAndGenome> inputReadMappingList = new ArrayList<>();
        for (Iterator iterator = inputProvider.iterator(); iterator.hasNext();) {
            ClcObject clcObject = (ClcObject) iterator.next();
            inputReadMappingList.add(ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(clcObject)));
        }
        return inputReadMappingList.toArray(new ReadMappingAndGenome[inputReadMappingList.size()]);
    }

    /**
     * Builds a history entry holding every enabled parameter and a reference to each input read
     * mapping object.
     */
    private HistoryEntry getHistoryEntry(LocalRealignmentAlgoParameters parameters, ReadMappingAndGenome[] inputReadMappings) throws InterruptedException {
        HistoryEntry historyEntry = AlgoHistoryTools.createHistoryEntry(this);
        parameters.enrichHistoryEntryWithAllEnabledParameters(historyEntry, getApplicationContext());
        for (int i = 0; i < inputReadMappings.length; i++) {
            historyEntry.addReferredObject(inputReadMappings[i].readMapping.getObject());
        }
        return historyEntry;
    }

    /**
     * Adds the tag to the input name through the shared naming helper, for example "Locally
     * Realigned" for the realigned mappings.
     */
    public String getOutputName(String inputName, String tag) {
        return AlgoOutputNamingTools.createExtraTaggedName(inputName, tag);
    }

    private void log(String msg) {
        log(null, -1, msg);
    }

    /**
     * Logs each message separately with the same chromosome and pass prefix.
     */
    private void log(Chromosome chromosome, int passIndex, List<String> msgs) {
        for (String msg : msgs) {
            log(chromosome, passIndex, msg);
        }
    }

    /**
     * Without a chromosome the message is posted as is. Otherwise it gets a prefix: with
     * chromosome "chr1" and pass index 1, it becomes "(chr1, 2) msg", since passes are shown
     * one-based. A negative pass index leaves the pass out.
     */
    private void log(Chromosome chromosome, int passIndex, String msg) {
        if (chromosome == null) {
            outputHandler.postStatus(msg, this);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(chromosome.getName());
        if (passIndex >= 0) {
            sb.append(", ");
            sb.append(passIndex + 1);
        }
        sb.append(") ");
        sb.append(msg);
        outputHandler.postStatus(sb.toString(), this);
    }

    /**
     * Caps how many chromosomes are processed at once by several limits, each taking the minimum.
     * For example, 16 workers give 8; 25 chromosomes keep 8; a 4096 MB heap gives 4096/512 = 8; a
     * forced maximum of 4 gives 4. The final max keeps the result at least 1, even when a small
     * heap makes the memory limit 0.
     */
    private int getConcurrentChromoCount() {
        int threadCount = 1; // returned number of concurrent chromos will be at least one

        // one concurrent chromosome per 2 worker threads
        threadCount = Math.max(threadCount, getWorkerThreadCount() / 2); 

        // if there are less chromosomes, one can process concurrently, lower it down
        threadCount = Math.min(threadCount, inputGenome.size());  

        // estimate max concurrent chromosomes based on heap mem and force it lower
        final int maxHeapMemInMb = (int) (Platform.getMaxHeapMem() / 1024 / 1024);
        threadCount = Math.min(threadCount, maxHeapMemInMb / 512); // budget heap memory schedules two concurrent chromos per gigabyte RAM

        // if the forced count of concurrent chromosomes is set, lower all others, so this one is used
        threadCount = Math.min(threadCount, parameters.getMaxConcurrentChromos());

        return Math.max(threadCount, 1);
    }

    /**
     * Falls back to the processor count when no thread count is set, and never returns less than
     * 1.
     */
    private int getWorkerThreadCount() {
        Integer threadCount = getInterpreter(getParameters()).threadCount.get();
        if (threadCount == null) {
            return Platform.getMaxProcessorCount();
        }
        return Math.max(1, threadCount);
    }

    /**
     * Realigns one chromosome across all inputs. Inputs with no matches on it are copied through
     * unchanged. The others run through the realignment passes and are then finalized. The
     * chromosome's region tracklet is then either added to the region track or disposed.
     */
    private void calculateChromo(Chromosome chromosome, Activity activity) throws InterruptedException, AlgoException {
        log(chromosome, -1, "Starting realignment.");
        
        // Skip samples with no matches on this chromosome
        List<DoubleReference<MatchList, ReadMappingBuilder>> matchListMap = new ArrayList<>(); // sample-specifc processing objects, normally maplist to sample in output
        for (int i = 0; i < inputReadMappings.length; i++) {
            activity.checkStop();
            MatchList matchList = getMatchListInRag(chromosome, inputReadMappings[i]);
            ReadMappingBuilder readMappingBuilder = readMappingBuilders[i];
            if (matchList == null || matchList.getMatchCount() == 0) {
                String sampleName = inputReadMappings[i].readMapping.getObject().getName();
                log(chromosome, -1, "Skipping empty chromosome in sample " + sampleName + ".");
                // A zero-fraction child activity, so copying an empty sample adds nothing to the
                // progress.
                readMappingBuilder.addCloneOfInputReadMapplet(chromosome, activity.getChildActivity(0));
            } else {
                matchListMap.add(DoubleReference.with(matchList, readMappingBuilder));
            }
        }

        // create region of interest output objects
        FeatureTrackletBuilder roiTrackletBuilder = TRACK_FACTORY.createFeatureTrackletBuilder(chromosome);
        tom.registerCleanupable(roiTrackletBuilder);
            
        //
        // Now run the actual realignment algorithm (or at least prepare it for that)
        //
        if (!matchListMap.isEmpty()) {
            // Splits the chromosome's progress into passes+1 equal parts: one per realignment pass
            // and one for the builders. For example, 2 passes give 2/3 to the realigner and 1/3 to
            // finalizing.
            double innerActivityFraction = 1.0 / (parameters.getRealignmentPasses() + 1);

            Activity realignerActivity = activity.getChildActivity(parameters.getRealignmentPasses() * innerActivityFraction); // realigner will traverse the genome a few times
            Activity builderActivity = activity.getChildActivity(1 * innerActivityFraction);  // builders will traverse the genome once
            
            // The reference sequence is read from the first input only and shared by all samples
            // in the pass.
            SymbolSource mainSequence = getMainSequenceInRag(chromosome, inputReadMappings[0]);
            VariantTracklet variantTracklet = getVariantTracklet(chromosome, variantTrack);
            calculateChromoInner(chromosome, mainSequence, variantTracklet, matchListMap, roiTrackletBuilder, realignerActivity);
            realignerActivity.setProgress(1.0);
            
            log(chromosome, -1, "Finalizing " + StringTools.getCountString(matchListMap.size(), "read mapping"));
            // Each input that has matches gets an equal share of the finalizing progress.
            double builderActivityFraction = 1.0 / matchListMap.size();
            for (DoubleReference<MatchList, ReadMappingBuilder> doubleRef : matchListMap) {
                Activity finalizingActivityInner = builderActivity.getChildActivity(builderActivityFraction);
                doubleRef.r2.finalizeReadMappletBuilder(chromosome, finalizingActivityInner);
            }
            builderActivity.setProgress(1.0);
        }
        if (roiTrackBuilder != null) {
            // Stored under the chromosome's index in inputGenome, the same genome the region track
            // builder was created for.
            roiTrackBuilder.put(inputGenome.indexOf(chromosome), roiTrackletBuilder.finish());
            tom.deregisterCleanupable(roiTrackletBuilder);
        } else {
            tom.disposeCleanupable(roiTrackletBuilder);
        }
        log(chromosome, -1, "Done.");
        activity.setProgress(1);
    }

    /**
     * Runs the realignment passes for one chromosome. The first pass reads the input match lists
     * and writes into new mapplet builders. If more passes are wanted and something changed, those
     * builders are finished and their match lists are realigned in place; each later pass only
     * revisits the regions the previous pass realigned. The loop stops early once a pass changes
     * nothing.
     */
    private void calculateChromoInner(Chromosome chromosome, SymbolSource mainSequence, VariantTracklet variantTracklet, List<DoubleReference<MatchList, ReadMappingBuilder>> matchListMap,
                                      FeatureTrackletBuilder roiTrackletBuilder, Activity activity) throws InterruptedException, AlgoException {
        int passes = parameters.getRealignmentPasses();
        // With several passes, each pass and the finishing step get 1/(passes+1); for example, 3
        // passes give 0.25 each to pass 1, finishing, pass 2 and pass 3.
        double passActivityFraction = passes == 1 ? 1 : 1.0 / (passes + 1);

        // match lists that will be realigned in the current realignment pass
        List<MatchList> matchLists = new ArrayList<>();

        // consumer for match lists, handles generation of new, realigned match list
        List<MatchConsumer> matchConsumers = new ArrayList<>();

        // prepare arrays for first realignment pass
        for (DoubleReference<MatchList, ReadMappingBuilder> doubleRef : matchListMap) {
            matchLists.add(doubleRef.r1);
            // Each input's builder gets a fresh mapplet builder for this chromosome, which
            // receives the output of the first pass.
            matchConsumers.add(doubleRef.r2.createReadMappletBuilder(chromosome));
        }

        // list of regions the aligner considered when it determines if it should iterate again
        IoList<SimpleInterval> realignedRegions = new DefaultIoList();
        // Registered so that the regions are disposed if a pass fails; the first pass fills them.
        tom.registerCleanupable(realignedRegions);

        // the first pass writes its result into the match consumers
        int initialMaxReadLength = getInitialMaxReadLength();
        // Only the first pass gets consumers and no input regions; the flag after the read length
        // marks it as the first pass.
        LocalRealignmentPass pass = new LocalRealignmentPass(parameters, activity.getChildActivity(passActivityFraction), mainSequence, variantTracklet, matchLists, matchConsumers, null, realignedRegions, initialMaxReadLength, true, strictGuidanceMode);
        pass.calculate();
        log(chromosome, 0, getLogForLocalRealignmentPass(pass, 0));
        // A pass counts as having changed something when it realigned at least one read or one
        // unaligned end.
        boolean hasMatchListChanged = pass.getAlignerReadCounts().getSucceeded() > 0 || pass.getAlignerUendCounts().getSucceeded() > 0;
        // The length measured by the first pass replaces the initial estimate for all later
        // passes.
        int maxReadLength = pass.getMaxReadLength(); // for next passes
        pass = null; // for gc

        // add realign ROIs to the output track
        if (roiTrackletBuilder != null) {
            for (SimpleInterval si : realignedRegions) {
                roiTrackletBuilder.add(new Feature("pass 1", new Region(si)));
            }
        }

        // maybe we do not need to do more passes
        if (passes == 1 || !hasMatchListChanged) {
            // Either only one pass was requested or nothing moved, so the consumers already hold
            // the final result and the builders need not be finished early.
            activity.setProgress(1);
            tom.disposeCleanupable(realignedRegions);
            return;
        }

        // build preliminary read mappings - their match lists are used from now on
        log(chromosome, 0, "building " + StringTools.getCountString(matchListMap.size(), "preliminary read mapping"));
        Activity finishingActivity = activity.getChildActivity(passActivityFraction);
        matchLists.clear();
        matchConsumers.clear();
        for (DoubleReference<MatchList, ReadMappingBuilder> doubleRef : matchListMap) {
            Activity finishingActivityInner = finishingActivity.getChildActivity(1.0 / matchListMap.size());
            // Finishing returns the built match list, which later passes realign directly instead
            // of the original input lists.
            matchLists.add(doubleRef.r2.finishReadMappletBuilder(chromosome, finishingActivityInner));
        }

        if (strictGuidanceMode) {
            // Keeps only the first pass's regions with an undefined strand and realigns those once
            // more, before the regular passes.
            IoList<SimpleInterval> guidanceRois = getIntervalsWithGuidanceVariants(realignedRegions);
            IoList<SimpleInterval> guidanceRealignedRegions = new DefaultIoList();
            tom.registerCleanupable(guidanceRois);
            tom.registerCleanupable(guidanceRealignedRegions);
            // Uses a zero-fraction activity, so this extra pass does not affect progress; it also
            // runs without consumers, like the later passes.
            pass = new LocalRealignmentPass(parameters,activity.getChildActivity(0), mainSequence, variantTracklet, matchLists, null, guidanceRois, guidanceRealignedRegions, maxReadLength, false, strictGuidanceMode);
            pass.calculate();
            log(chromosome, -1, "Supplementary guidance-variant limited realignment pass");
            hasMatchListChanged = pass.getAlignerReadCounts().getSucceeded() > 0 || pass.getAlignerUendCounts().getSucceeded() > 0;
            pass = null;
            if (hasMatchListChanged) {
                log(chromosome, -1, "Updating " + StringTools.getCountString(matchListMap.size(), "preliminary read mapping"));
                for (DoubleReference<MatchList, ReadMappingBuilder> doubleRef : matchListMap) {
                    // Rebuilds the finished mapplets from the changes, with no progress reported.
                    doubleRef.r2.updateFinishedReadMappletBuilder(chromosome, NullActivity.INSTANCE);
                }
            }
            for (SimpleInterval si : guidanceRealignedRegions) {
                roiTrackletBuilder.add(new Feature("Guidance-variant pass", new Region(si)));
            }
            tom.disposeCleanupable(guidanceRois);
            tom.disposeCleanupable(guidanceRealignedRegions);
        }

        // Pass indices here are zero-based and continue from the first pass (index 0); rois holds
        // the previous pass's regions, and a fresh list collects this pass's regions.
        for (int passIndex = 1; passIndex < parameters.getRealignmentPasses(); passIndex++) {
            IoList<SimpleInterval> rois = realignedRegions;
            
            // create new containers to store region of interests this realignment run
            realignedRegions = new DefaultIoList();
            tom.registerCleanupable(realignedRegions);

            pass = new LocalRealignmentPass(parameters, activity.getChildActivity(passActivityFraction), mainSequence, variantTracklet, matchLists, null, rois, realignedRegions, maxReadLength, false, strictGuidanceMode);
            pass.calculate();
            log(chromosome, passIndex, getLogForLocalRealignmentPass(pass, passIndex));
            hasMatchListChanged = pass.getAlignerReadCounts().getSucceeded() > 0 || pass.getAlignerUendCounts().getSucceeded() > 0;
            pass = null;
            // The previous regions are disposed as soon as the pass that read them has finished.
            tom.disposeCleanupable(rois);

            if (hasMatchListChanged) {
                // Update the matchLists with new information before next realignment pass
                log(chromosome, passIndex, "Updating " + StringTools.getCountString(matchListMap.size(), "preliminary read mapping"));
                for (DoubleReference<MatchList, ReadMappingBuilder> doubleRef : matchListMap) {
                    doubleRef.r2.updateFinishedReadMappletBuilder(chromosome, NullActivity.INSTANCE);
                }
            }

            // add realign ROIs to the output track
            for (SimpleInterval si : realignedRegions) {
                // Region features are labelled with the one-based pass number, for example "pass
                // 2" for passIndex 1.
                roiTrackletBuilder.add(new Feature("pass " + (passIndex + 1), new Region(si)));
            }

            // maybe we are done
            if (!hasMatchListChanged) {
                activity.setProgress(1);
                break;
            }
        }
        // The last realigned regions are disposed here, whether the loop ran to the end or stopped
        // early.
        tom.disposeCleanupable(realignedRegions);
    }

    /**
     * Uses the configured maximum extrinsic variant length when a variants parameter is set, and
     * otherwise the parameter's default value.
     */
    private Integer getInitialMaxReadLength() {
        if (parameters.variants.get() != null) {
            return parameters.getMaxExtrinsicVariantLength();
        } else {
            return parameters.maxExtrinsicVariantLength.getDefault();
        }
    }

    /**
     * Returns a new list with only the intervals whose strand is UNDEFINED; the caller must
     * dispose it.
     */
    private IoList<SimpleInterval> getIntervalsWithGuidanceVariants(IoList<SimpleInterval> intervals) {
        IoList<SimpleInterval> guidanceIntervals = new DefaultIoList();
        for (SimpleInterval si : intervals) {
            if (si.getStrand().equals(Strand.UNDEFINED)) {
                guidanceIntervals.add(si);
            }
        }
        return guidanceIntervals;
    }

    /**
     * Builds the status lines for one pass. Only the first pass also reports the reference length,
     * the input counts and the ignored incompatible items. Variant lines appear only when a
     * variant track is present, and unaligned-end lines only when that option is enabled.
     */
    private List<String> getLogForLocalRealignmentPass(LocalRealignmentPass pass, int passIndex) {
        List<String> log = new ArrayList<>();
        if (passIndex == 0) {
            String countString = StringTools.getCountString(pass.getMainLength(), "bp");
            log.add("Reference sequence contains " + countString);
            if (variantTrack != null) {
                countString = StringTools.getCountString(pass.getInputVariantCount(), "variant");
                log.add("Guidance track contained " + countString);
            }
            countString = StringTools.getCountString(pass.getInputMatchCount(), "match");
            String singleReadCountString = StringTools.getCountString(pass.getInputReadCount(), "single read");
            log.add("Read mapping(s) contains " + countString + " (" + singleReadCountString + ")");
        }
        log.add("Results of realignment pass " + (passIndex + 1));
        if (passIndex == 0) {
            // builder statistics are only reported for the first pass
            CountStatistic variantStats = pass.getBuilderVariantCounts();
            CountStatistic matchStats = pass.getBuilderMatchCounts();
            if (variantTrack != null) {
                String countString = StringTools.getCountString(variantStats.getIgnored(), "incompatible variant");
                log.add("Ignored " + countString);
            }
            String countString = StringTools.getCountString(matchStats.getIgnored(), "incompatible match");
            log.add("Ignored " + countString);
        }
        CountStatistic readStats = pass.getAlignerReadCounts();
        CountStatistic uendStats = pass.getAlignerUendCounts();
        String countString = StringTools.getCountString(readStats.getProcessed(), "reviewed read");
        // The %,d format groups thousands, for example 12345 prints as 12,345.
        log.add(String.format("Realigned %,d of %s", readStats.getSucceeded(), countString));
        if (parameters.isRealignUnalignedEndsEnabled()) {
            countString = StringTools.getCountString(uendStats.getProcessed(), "reviewed unaligned end");
            log.add(String.format("Realigned %,d of %s", uendStats.getSucceeded(), countString));
        }
        // Runtime is reported in whole seconds, computed by dividing the milliseconds by 1000.
        countString = StringTools.getCountString(pass.getWallRuntimeMillis() / 1000, "second");        
        log.add("Finished realignment pass " + (passIndex + 1) + " after " + countString);
        return log;
    }

}
