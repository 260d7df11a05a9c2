/*
 * Turns bisulfite read mappings into methylation level tracks, differential methylation tracks and
 * reports by chaining two inner algos. calculate first runs a new MethylationCallerAlgo on each
 * case sample and, if control samples are enabled, on each control. For each sample it collects a
 * map from methylation context to FeatureTrack together with a Report. Unless the statistic mode
 * is NO_TEST, the shared DifferentialMethylationCallerAlgo then runs once per context of the
 * chosen group other than ANY, taking that context's case tracks as input and its control tracks
 * through its parameters. Depending on flags that alignParametersToChannelUse can switch on, each
 * sample's context tracks are merged into one named track and the reports are given this algo's
 * history. The per-sample tracks and reports are registered with a TemporaryObjectManager; outputs
 * are deregistered around posting, and whatever is still registered goes to disposeAll in a
 * finally block.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.FeatureTrackTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.CallMethylationLevelsParametersInterpreter;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.DifferentialMethylationCallerParameters;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerParameters;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContext;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContextGroup;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationAnnotationTools;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation.DifferentialMethylationCallerAlgo;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerAlgo;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationSite;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Algo wrapper to {@link DifferentialMethylationCallerAlgo}.
 */
@Exclusive
public class CallMethylationLevelsAlgo extends Algo implements PermissionController {

    /**
     * Value returned by getVersion.
     */
    private static final double VERSION = 1.4;
    public static long algoVersionUID = 2163124012932210956L;


    public static final String PLUGIN_GROUP = "genomics";
    public static final String NAME = "Call Methylation Levels";
    /**
     * Returned by getClassKey as this algo's key.
     */
    public static final String ID = "bisulfite_call_methylation_levels";

    /**
     * Used twice: as the retag added to each sample name for a merged level track, and as the
     * label passed to post for those tracks.
     */
    public static final String METHYLATION_LEVELS_SUFFIX = "Methylation levels";

    /* ***************************  Module channel inputs. ************************** */
    /**
     * Input element.
     */
    public static final ChannelDescription<MatchTrack> READS_TRACK_INPUT = new ChannelDescription<>(
        "Reads Tracks",
        "Reads Tracks (read mappings) of case samples sequencing reads.",
        MatchTrack.class,
        "reads-track",
        Multiplicity.AT_LEAST_ONE
    );

    /* ***************************  Module channel outputs. ************************* */
    /**
     * Output element.
     */
    public static final ChannelDescription<FeatureTrack> METHYLATION_LEVELS_OUTPUT = new ChannelDescription<>(
        "Methylation Levels Track",
        "Feature Track of methylated cytosines.",
        FeatureTrack.class,
        "feature-track-intermediate-result",
        Multiplicity.AT_LEAST_ONE
    );

    /**
     * Output element.
     */
    public static final ChannelDescription<FeatureTrack> DIFFERENTIAL_LEVELS_OUTPUT = new ChannelDescription<>(
        "Differential Methylation Track",
        "Feature Track of statistically significant differentially methylated regions.",
        FeatureTrack.class,
        "feature-track-final-result",
        Multiplicity.AT_LEAST_ONE
    );

    /**
     * Output element.
     */
    public static final ChannelDescription<Report> REPORT_OUTPUT = new ChannelDescription<>(
        "Graphical Report",
        "Report with summaries and plots",
        Report.class,
        "methylation-report",
        Multiplicity.AT_LEAST_ONE
    );

    /* **********************************  CONSTRUCTORS. ******************************** */
    /**
     * Initializes a newly created algo.
     *
     * @param context the context where the resulting algo will live.
     */
    public CallMethylationLevelsAlgo(ApplicationContext context) {
        // Channels are added in this order: the input, then the differential, level and report
        // outputs; calculate posts to all three outputs through these same descriptions.
        super(context);

        this.addInputChannel(READS_TRACK_INPUT.createDefaultInputChannel());
        this.addOutputChannel(DIFFERENTIAL_LEVELS_OUTPUT.createDefaultOutputChannel());
        this.addOutputChannel(METHYLATION_LEVELS_OUTPUT.createDefaultOutputChannel());
        this.addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());

        diffCallerAlgo = new DifferentialMethylationCallerAlgo(getApplicationContext());
    }

    /**
     * Built once in the constructor and reused for every context and every calculate call on this
     * instance, whereas callMethylationLevels creates a new MethylationCallerAlgo per sample.
     */
    private final DifferentialMethylationCallerAlgo diffCallerAlgo;

    static {
        // Runs once when the class is loaded; calling touch forces that load and so this
        // registration.
        MethylationCallerSectionBuilder.registerMethylationCallerSectionBuilder();
    }

    /**
     * Provides a method guaranteeing that the class is loaded, so that its
     * static initialization has run.
     */
    public static void touch() {
        // Do nothing
    }

    /* ************************************* TOP-LEVEL INTERFACE METHODS. *********************************** */
    @Override
    public void checkParametersAndInput(final Target<String> problems) {
        // Base checks run first; the switch below adds at most one problem, chosen by the
        // statistic mode.
        super.checkParametersAndInput(problems);
        CallMethylationLevelsParametersInterpreter p = new CallMethylationLevelsParametersInterpreter(getParameters());
        int inputCount = getInputObjectsCount();
        // Minimum counts by mode: CHI_SQUARED needs two inputs, FISHER_EXACT one input and one
        // control, ANOVA two of each, and NO_TEST none. Control counts come from the stored
        // parameter list whether or not control samples are enabled. For example, ANOVA with three
        // inputs and one control reports the ANOVA error.
        switch (p.statisticMode.get()) {
            case CHI_SQUARED:
                if (inputCount < 2) {
                    problems.put(CallMethylationLevelsParametersInterpreter.ERR_MSG_CHI_SQRD_TOO_FEW_INPUT);
                }
                break;
            case FISHER_EXACT:
                if ((p.controlSamples.getAll().size() < 1) || (inputCount < 1)) {
                    problems.put(CallMethylationLevelsParametersInterpreter.ERR_MSG_FISHER_TOO_FEW_INPUT_AND_CTRL);
                }
                break;
            case ANOVA:
                if ((inputCount < 2) || (p.controlSamples.getAll().size() < 2)) {
                    problems.put(CallMethylationLevelsParametersInterpreter.ERR_MSG_ANOVA_TOO_FEW_INPUT_AND_CTRL);
                }
                break;
            case NO_TEST:
                break;
            default:
                // Reached only for a mode this switch does not list.
                throw new AssertionError("Unknown statistic mode '" + p.statisticMode.get().getName() + "'");
        }

    }

    @Override
    public void alignParametersToChannelUse(
        final Set<? extends ChannelDescription<?>> usedChannels,
        final Target<String> alignmentProblems) {

        super.alignParametersToChannelUse(usedChannels, alignmentProblems);

        CallMethylationLevelsParametersInterpreter p = new CallMethylationLevelsParametersInterpreter(getParameters());

        // With NO_TEST, calculate posts an empty differential list, so asking for that channel is
        // flagged here.
        if (p.statisticMode.get() == DifferentialMethylationCallerParameters.StatisticMode.NO_TEST &&
            usedChannels.contains(DIFFERENTIAL_LEVELS_OUTPUT)) {
            alignmentProblems.put("To get Differential Methylation Track, please configure a statistical test");
        }
        // Using a channel only switches its flag on; an unused channel leaves the stored value as
        // it was.
        if (usedChannels.contains(METHYLATION_LEVELS_OUTPUT)) {
            p.outputCalledMethylationLevels.put(true);
        }
        if (usedChannels.contains(REPORT_OUTPUT)) {
            p.createReports.put(true);
        }
    }

    @Override
    public String getName() {
        return NAME;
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
    protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
        return new CallMethylationLevelsParametersInterpreter(parameters);
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {

        // Progress is split 35% level calling, 35% differential calling and 30% output building.
        Activity activity = getActivity();
        Activity levelCallerActivity = activity.getChildActivity(0.35);
        Activity diffCallerActivity = activity.getChildActivity(0.35);
        Activity outputActivity = activity.getChildActivity(0.30);

        CallMethylationLevelsParametersInterpreter p = new CallMethylationLevelsParametersInterpreter(getParameters());

        // Create the level caller parameters
        MethylationCallerParameters levelCallerParameters = new MethylationCallerParameters(new AlgoParameters());
        // Order matters: setToDefault fills every value, the interpreter then overwrites those it
        // controls, and outputTrackList is forced to FALSE afterwards so the alignment cannot turn
        // it back on.
        levelCallerParameters.setToDefault();
        p.alignMethylationCallerParameters(levelCallerParameters);
        levelCallerParameters.outputTrackList.put(Boolean.FALSE);

        // get input samples
        KnownEndIterator<? extends ClcObject> itr = getInputObjectsIterator();

        // create the Diff Level Caller parameters.
        DifferentialMethylationCallerParameters diffCallerParameters = new DifferentialMethylationCallerParameters(new AlgoParameters());
        // Filled in the same way as the level caller parameters; this one object is shared by
        // every context in the loop below.
        diffCallerParameters.setToDefault();
        p.alignDifferentialMethylationCallerParameters(diffCallerParameters);

        // get control samples
        boolean controlSamplesEnabled = p.isControlSamplesEnabled();
        // With controls disabled the list is empty, so no control level calling runs and the
        // control map is empty.
        List<ClcObject> controlSamples = controlSamplesEnabled ?
                p.controlSamples.getClcObjects(getApplicationContext()) :
                List.of();

        // set up the activities
        double inputActivityFraction = itr.getElementCount() / (double)(itr.getElementCount() + controlSamples.size());
        // Level-calling progress is shared by sample count: with three inputs and one control,
        // inputs get 3 / 4 = 0.75 and controls 0.25.
        Activity callMethylationLevelsOnInputActivity = levelCallerActivity.getChildActivity(inputActivityFraction);
        Activity callMethylationLevelsOnControlsActivity = levelCallerActivity.getChildActivity(1.0 - inputActivityFraction);

        // Tracks the per-sample tracks and reports so that anything not handed on as output ends
        // up in disposeAll.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        // Keys keep the iteration order of the inputs, which fixes the order of case tracks handed
        // to the differential caller.
        LinkedHashMap<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> inputMethylationLevels =
            callMethylationLevels(callMethylationLevelsOnInputActivity, levelCallerParameters, itr, getApplicationContext());

        // add to tracked objects
        increaseUsageAndRegisterAll(inputMethylationLevels, tom);

        // run method levels caller on controls
        Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> controlMethylationLevels =
                controlSamplesEnabled ?
                        callMethylationLevels(callMethylationLevelsOnControlsActivity,
                                levelCallerParameters,
                                new KnownEndIterator<>(controlSamples.iterator(), controlSamples.size()),
                                getApplicationContext()) : Map.of();

        // add to tracked objects
        increaseUsageAndRegisterAll(controlMethylationLevels, tom);

        // set progress of activity
        levelCallerActivity.setProgress(1);

        // Create the diff methylated
        List<FeatureTrack> differentialMethylationRegions = CreateList.of();
        // The finally block passes everything still in tom to disposeAll, even if a stop or a
        // failure ends the run early.
        try {
            // With NO_TEST the loop is skipped and differentialMethylationRegions stays empty, yet
            // it is still posted further down.
            if (p.statisticMode.get() != DifferentialMethylationCallerParameters.StatisticMode.NO_TEST) {

                // Fetch the different contexts asked for in a contexts analysis
                MethylationContextGroup methylationContextGroup = p.methylationContextGroup.get();

                // Each context gets an equal share, so a group of three contexts gives each 1 / 3
                // of the differential progress.
                double fraction = 1.0 / methylationContextGroup.getMethylationContexts().length;
                for (MethylationContext methylationContext : methylationContextGroup.getMethylationContexts()) {
                    Activity localDiffCallerActivity = diffCallerActivity.getChildActivity(fraction);
                    // ANY gets no differential run; its share is just marked complete.
                    if (methylationContext == MethylationContext.ANY) {
                        localDiffCallerActivity.setProgress(1);
                    } else {
                        // One entry per case sample in map order; a sample with no track for this
                        // context contributes null, since HashMap.get returns null for a missing
                        // key.
                        List<FeatureTrack> inputSamplesMethylationLevels = getSamplesOfContext(methylationContext, inputMethylationLevels.values());
                        if (controlSamplesEnabled) {
                            List<FeatureTrack> controlSamplesMethylationLevels = getSamplesOfContext(methylationContext, controlMethylationLevels.values());
                            // diffCallerParameters is reused across contexts, so the controls put
                            // here replace those of the previous context; the list is empty only
                            // when no controls were called.
                            if (!controlSamplesMethylationLevels.isEmpty()) {
                                diffCallerParameters.controlSamples.putClcObjects(controlSamplesMethylationLevels);
                            }
                        }

                        localDiffCallerActivity.setCurrentActivity("Detecting differential " + methylationContext + " methylation");
                        // Runs the shared differential caller on the case tracks of this context,
                        // with the controls supplied through its parameters rather than as input.
                        List<? extends ClcObject> differentialMethylation = executeAndGetOutput(diffCallerAlgo,
                                diffCallerParameters.getAlgoParameters(),
                                inputSamplesMethylationLevels,
                                localDiffCallerActivity);
                        // Checked only when assertions are enabled; otherwise just the first
                        // output object is used.
                        assert differentialMethylation.size() == 1;
                        ClcObject result = differentialMethylation.get(0);
                        // The annotation, rename and history change are made inside one no-undo
                        // block, which is closed before the track is collected.
                        result.startNoUndoBlock();
                        // the result should never be null as this method is not called with MethylationContext ANY
                        MethylationAnnotationTools.annotateWithContext(result, methylationContext);
                        // The context is written into the name, giving each context's track a
                        // distinct name.
                        result.setName("Differential methylation (" + methylationContext + ")");
                        // Clearing first leaves one history entry naming this algo in place of any
                        // earlier entries.
                        result.clearHistory();
                        result.addHistory(AlgoHistoryTools.createEnrichedEntry(result, this));
                        result.endNoUndoBlock();
                        // The cast relies on the differential caller producing a FeatureTrack,
                        // which is the type the output channel declares.
                        differentialMethylationRegions.add((FeatureTrack) result);
                        localDiffCallerActivity.setProgress(1);
                    }
                }
            }
            // Marked done in all modes, including NO_TEST, where no child activity was used.
            diffCallerActivity.setProgress(1);

            // create list of methylation level output
            List<FeatureTrack> methylationLevels = CreateList.of();
            // Set by the user, or by alignParametersToChannelUse when the level output channel is
            // used.
            if (p.outputCalledMethylationLevels.get()) {
                // The merge loop gets half of the output share.
                Activity localOutputAct = outputActivity.getChildActivity(0.5);
                localOutputAct.setCurrentActivity("Creating methylation level tracks");

                // mush the two maps together
                LinkedHashMap<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> tmpMap = new LinkedHashMap<>(inputMethylationLevels);
                tmpMap.putAll(controlMethylationLevels);

                boolean reportUnmethylatedCytosines = p.reportUnmethylatedCytosines.get();
                for (Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry : tmpMap.entrySet()) {
                    // The map values are the same Pair objects as in inputMethylationLevels and
                    // controlMethylationLevels, so emptying the context map here empties it there
                    // too.
                    List<FeatureTrack> tracks = removeFeatureTracksFromEntry(entry);
                    // Each sample gets an equal slice, e.g. 1 / 4 of the merge share for four
                    // samples.
                    Activity localChildActivity = localOutputAct.getChildActivity(1.0 / tmpMap.size());
                    // Hands the sample's context tracks to mergeMethylationSites, which lowers
                    // their usage, deregisters them and returns a new registered track.
                    FeatureTrack methylationLevelOutput = mergeMethylationSites(tracks, reportUnmethylatedCytosines, localChildActivity, tom);

                    for (ClcObject clcObject : tracks) {
                        tom.disposeClcObject(clcObject);
                    }

                    methylationLevelOutput.startNoUndoBlock();
                    // The output name is the sample's read track name retagged with the
                    // methylation levels suffix.
                    String outputName = AlgoOutputNamingTools.createRetaggedName(entry.getKey().getName(), METHYLATION_LEVELS_SUFFIX);
                    methylationLevelOutput.setName(outputName);
                    // An entry for this algo is added to the merged track's history, without
                    // clearing it first as is done for the differential tracks and reports.
                    methylationLevelOutput.addHistory(AlgoHistoryTools.createEnrichedEntry(methylationLevelOutput, this));
                    methylationLevelOutput.endNoUndoBlock();
                    methylationLevels.add(methylationLevelOutput);
                    localChildActivity.setProgress(1);
                }
                // Deregistered before posting, so disposeAll in the finally block does not receive
                // the tracks that are handed out.
                tom.deregisterClcObjects(methylationLevels);
                post(METHYLATION_LEVELS_OUTPUT, handler, methylationLevels, METHYLATION_LEVELS_SUFFIX);
                localOutputAct.setProgress(1);
            } else {
                // Without level output, each track's usage is lowered and it is dropped from tom's
                // tracking; the reports are handled separately below.
                decreaseAndDeregisterAll(inputMethylationLevels, tom);
                decreaseAndDeregisterAll(controlMethylationLevels, tom);
            }

            // create list of reports
            List<Report> reports = CreateList.of();
            // Reports are collected input samples first, then controls, matching the order of the
            // level maps.
            if (p.createReports.get()) {
                for (Pair<Map<MethylationContext, FeatureTrack>, Report> pair : inputMethylationLevels.values()) {
                    reports.add(pair.right());
                }
                for (Pair<Map<MethylationContext, FeatureTrack>, Report> pair : controlMethylationLevels.values()) {
                    reports.add(pair.right());
                }
                for (Report r : reports) {
                    // Each report's history is replaced by one entry for this algo inside a
                    // no-undo block.
                    r.startNoUndoBlock();
                    r.clearHistory();
                    r.addHistory(AlgoHistoryTools.createEnrichedEntry(r, this));
                    r.endNoUndoBlock();
                }
            } else {
                // Unwanted reports are passed to tom for disposal, input and control alike.
                for (Pair<Map<MethylationContext, FeatureTrack>, Report> pair : inputMethylationLevels.values()) {
                    tom.disposeClcObject(pair.right());
                }
                for (Pair<Map<MethylationContext, FeatureTrack>, Report> pair : controlMethylationLevels.values()) {
                    tom.disposeClcObject(pair.right());
                }
            }

            // Posted in every run, even when the list is empty because of NO_TEST.
            post(DIFFERENTIAL_LEVELS_OUTPUT, handler, differentialMethylationRegions, "Differential methylation");
            if (p.createReports.get()) {
                // Reports are deregistered only after posting, so if post throws they are still in
                // tom when disposeAll runs.
                post(REPORT_OUTPUT, handler, reports, "Methylation report");
                tom.deregisterClcObjects(reports);
            }
        } finally {
            // Receives everything still registered: the objects not deregistered above, and all of
            // them if an exception left the try block early.
            tom.disposeAll();
        }
    }

    /**
     * Returns a new list of the entry's context tracks and empties the map inside the Pair, so the
     * entry no longer refers to them; list order follows HashMap iteration, not context order.
     */
    private final static List<FeatureTrack> removeFeatureTracksFromEntry(final Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry) {
        Map<MethylationContext, FeatureTrack> map = entry.getValue().left();
        List<FeatureTrack> list = CreateList.of();
        list.addAll(map.values());
        map.clear();
        return list;
    }

    /**
     * Releases one usage per track, never taking it below zero, and stops tracking each track in
     * tom; each entry's Report stays registered.
     */
    private static void decreaseAndDeregisterAll(final Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> map, final TemporaryObjectManager tom) {
        for (Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry : map.entrySet()) {
            for (FeatureTrack track : entry.getValue().left().values()) {
                if (track.getUsage() > 0) {
                    track.decreaseUsage();
                }
                tom.deregisterClcObject(track);
            }
        }
    }

    /**
     * Registers each entry's Report and context tracks with tom but raises only the tracks' usage;
     * mergeMethylationSites or decreaseAndDeregisterAll later lowers it again.
     */
    private final static void increaseUsageAndRegisterAll(final Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> map, final TemporaryObjectManager tom) {
        for (Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry : map.entrySet()) {
            tom.registerClcObject(entry.getValue().right());
            for (FeatureTrack track : entry.getValue().left().values()) {
                track.increaseUsage();
                tom.registerClcObject(track);
            }
        }
    }

    /**
     * For every Pair in the collection's iteration order, picks the track of context c, adding
     * null where a sample lacks that context; the result always has one element per Pair.
     */
    private List<FeatureTrack> getSamplesOfContext(final MethylationContext c, final Collection<Pair<Map<MethylationContext, FeatureTrack>, Report>> collection) {
        List<FeatureTrack> res = CreateList.of();
        for (Pair<Map<MethylationContext, FeatureTrack>, Report> p : collection) {
            FeatureTrack item = p.left().get(c);
            res.add(item);
        }
        return res;
    }

    /**
     * Merge the methylation sites into a single track. The given list is emptied.
     *
     * @return the merged track, registered with {@code tom}.
     * @throws InterruptedException if the merge is stopped.
     */
    private final static FeatureTrack mergeMethylationSites(
            final List<FeatureTrack> methylationLevels,
            final boolean reportUnmethylatedCytosines,
            final Activity localChildActivity,
            final TemporaryObjectManager tom) throws InterruptedException {

        // The merged track uses the genome of the first track, so the list must be non-empty; an
        // empty list makes get(0) throw IndexOutOfBoundsException.
        Genome genome = methylationLevels.get(0).getGenome();
        // When unmethylated cytosines are reported every feature is kept; otherwise only features
        // whose methylation level annotation is above zero, e.g. 0.25 is kept and 0.0 dropped. The
        // cast expects that annotation to be a Double.
        Predicate<Feature> keepCriteria = reportUnmethylatedCytosines ? f -> true : f -> (Double) f.getFirstAnnotation(MethylationSite.ANNOKEY_METHYLATION_LEVEL) > 0;

        // FeatureTrackTools.merge combines all context tracks into one track, keeping only
        // features that pass keepCriteria.
        FeatureTrack ft = FeatureTrackTools.merge(methylationLevels, keepCriteria, genome, localChildActivity);
        // The new track is registered before the sources are released, so a failure in the loop
        // below still leaves it with tom.
        tom.registerClcObject(ft);
        for (FeatureTrack methylation : methylationLevels) {
            // Undoes the usage raised by increaseUsageAndRegisterAll and removes the source from
            // tom's tracking.
            methylation.decreaseUsage();
            tom.deregisterClcObject(methylation);
        }
        methylationLevels.clear();
        return ft;
    }

    /**
     * Runs the level caller once per item the iterator yields and returns, for each MatchTrack in
     * iteration order, a map of methylation context to level track together with the Report.
     */
    private static final LinkedHashMap<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> callMethylationLevels(
            final Activity activity,
            final MethylationCallerParameters levelCallerParameters,
            final KnownEndIterator<? extends ClcObject> inputIterator,
            final ApplicationContext context) throws AlgoException, InterruptedException {
        LinkedHashMap<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> result = new LinkedHashMap<>();
        while (inputIterator.hasNext()) {
            // Checked once per sample, before any work on it starts.
            activity.checkStop();

            // Execute the level caller on this read track.
            ClcObject nextInput = inputIterator.next();
            // Checked only with assertions enabled; otherwise a different type fails at the cast
            // below with ClassCastException.
            assert nextInput instanceof MatchTrack;
            final MatchTrack sample = (MatchTrack)nextInput;
            // A fresh caller per sample, each run on a one-element input list.
            MethylationCallerAlgo levelCallerAlgo = new MethylationCallerAlgo(context);

            List<MatchTrack> input = CreateList.of(sample);
            activity.setCurrentActivity("Detecting methylation levels");
            // Each sample's run gets 1 / elementCount of the activity, e.g. 0.25 for four samples.
            final List<? extends ClcObject> methLevelsAndReports = executeAndGetOutput(
                    levelCallerAlgo,
                    levelCallerParameters.getAlgoParameters(),
                    input,
                    activity.getChildActivity(1.0 / inputIterator.getElementCount()));

            List<FeatureTrack> tracks = CreateList.of();
            // Stays null if the output holds no Report, and that null is then stored in the Pair.
            Report report = null;
            for (ClcObject o : methLevelsAndReports) {
                if (o instanceof FeatureTrack) {
                    tracks.add((FeatureTrack)o);
                    continue;
                }
                if (o instanceof Report) {
                    // Without assertions enabled, a second Report silently replaces the first.
                    assert report == null : "Multiple reports found, expected just one!";
                    report = (Report)o;
                    continue;
                }
                // Objects of any other type are skipped when assertions are disabled.
                assert false : "Unexpected type : " + o.getTypeName();
            }

            // Keyed by the context annotation on each track; if two tracks share a context, only
            // the later one is kept.
            Map<MethylationContext, FeatureTrack> tracksMap = new HashMap<>();
            for (FeatureTrack t : tracks) {
                if (MethylationAnnotationTools.hasMethylationContextAnnotation(t)) {
                    MethylationContext methContext = MethylationAnnotationTools.getMethylationContext(t);
                    assert methContext != null;
                    tracksMap.put(methContext, t);
                } else {
                    // Any track lacking a context annotation fails the whole call.
                    throw new AlgoException("Only methylation level feature tracks expected, found " + t.getTrackType() + " feature track");
                }
            }

            // A sample yielded twice replaces its earlier entry while keeping its first position.
            result.put(sample, Pair.of(tracksMap, report));
        }
        return result;
    }


    /**
     * Executes the passed algorithm and returns its output.
     *
     * @param algo       algorithm to execute
     * @param parameters the parameter to the algorithm
     * @param input      The {@code List} of inputs to the algorithm.
     * @param activity   the activity to use.
     * @return the output from the algorithm.
     * @throws AlgoException if something fails during the execution of the <code>algo</code>.
     */
    private static final List<? extends ClcObject> executeAndGetOutput(
            final Algo algo,
            final AlgoParameters parameters,
            final List<? extends ClcObject> input,
            final Activity activity) throws AlgoException, InterruptedException {
        // A new executer per call, so the output read below comes only from this run.
        SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
        try {
            // AlgoException and InterruptedException pass through unchanged; their clauses must
            // come before the broader Exception clause, or Java rejects them as unreachable.
            executer.executeAndThrowExceptions(algo, parameters, input, activity);
        } catch (final AlgoException e) {
            throw e;
        } catch (final InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped with an empty message, keeping the original as the
            // cause.
            throw new AlgoException("", e);
        }
        // The element type is left open; callers sort the objects with instanceof.
        return executer.getOutputObjects();
    }

    /* *********************************************************  PERMISSION HANDLING.  ********************************************** */

    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Every permission is denied, whatever the object or seeker.
        return Permissions.ALL_PERMISSIONS;
    }

    /**
     * Currently returns no notify permission.
     *
     * @return the notify permissions for the object.
     */
    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        // No warn permissions, regardless of object or seeker.
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // No reserved permissions, regardless of object or seeker.
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        // Gives "Call Methylation Levels in progress", built from NAME via getName.
        return getName() + " in progress";
    }

}
