/*
 * Runs a two-stage bisulfite methylation workflow. First, each case read-mapping track from the
 * input channel, and each control track named in the parameters, goes through a per-sample
 * methylation caller. That caller yields one feature track per methylation context plus a report.
 * Unless the statistic mode is NO_TEST, a differential-methylation caller then runs once per
 * context (skipping ANY) on the case tracks, with the control tracks passed as a parameter.
 * Finally, each sample's context tracks can be merged into one level track, and the results are
 * posted. Intermediate tracks are tracked through usage counts and a TemporaryObjectManager whose
 * disposeAll runs in a finally block.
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
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.gis.track.FeatureTrackTools;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationContext;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationContexts;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MethylationPreset;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation.DifferentialMethylationCaller;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation.DifferentialMethylationCallerParameters;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCaller;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerParameters;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationLevel;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Declares one required reads input and three outputs, and builds a fresh
 * CallMethylationLevelsParametersInterpreter from getParameters() wherever parameters are read
 * instead of caching one.
 */
public class CallMethylationLevelsAlgo extends Algo {

  public static final String PLUGIN_GROUP = "genomics";
  public static long serialVersionUID = 2163124012932210956L;

  public static final String ALGO_NAME = "Call Methylation Levels";
  public static final String CLASS_KEY = "bisulfite_call_methylation_levels";
  /**
   * Serves both as the retag suffix for each merged level track's name and as the tag those tracks
   * are posted under.
   */
  public static final String METHYLATION_LEVELS_TAG = "Methylation levels";

  /**
   * Carries only the case samples; control samples are not an input channel but are read from the
   * controlSamples parameter inside calculate.
   */
  public static final ChannelDescription<MatchTrack> READS_TRACKS_CHANNEL =
      new ChannelDescription<>("Reads Tracks",
          "Reads Tracks (read mappings) of case samples sequencing reads.",
          MatchTrack.class,
          "reads-track",
          Multiplicity.AT_LEAST_ONE);

  public static final ChannelDescription<FeatureTrack> METHYLATION_LEVELS_CHANNEL =
      new ChannelDescription<>("Methylation Levels Track",
          "Feature Track of methylated cytosines.",
          FeatureTrack.class,
          "feature-track-intermediate-result",
          Multiplicity.AT_LEAST_ONE);

  public static final ChannelDescription<FeatureTrack> DIFFERENTIAL_METHYLATION_CHANNEL =
      new ChannelDescription<>("Differential Methylation Track",
          "Feature Track of statistically significant differentially methylated regions.",
          FeatureTrack.class,
          "feature-track-final-result",
          Multiplicity.AT_LEAST_ONE);

  public static final ChannelDescription<Report> REPORT_CHANNEL =
      new ChannelDescription<>("Graphical Report", "Report with summaries and plots", Report.class,
          "methylation-report", Multiplicity.AT_LEAST_ONE);

  /**
   * Built once here and reused for every context in calculate, whereas a new MethylationCaller is
   * built for each sample in detectMethylationLevels.
   */
  private final DifferentialMethylationCaller differentialMethylationAlgo;

  public CallMethylationLevelsAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    // Output channels are registered in the order differential, levels, report.
    addInputChannel(READS_TRACKS_CHANNEL.createDefaultInputChannel());
    addOutputChannel(DIFFERENTIAL_METHYLATION_CHANNEL.createDefaultOutputChannel());
    addOutputChannel(METHYLATION_LEVELS_CHANNEL.createDefaultOutputChannel());
    addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());

    differentialMethylationAlgo = new DifferentialMethylationCaller(getApplicationContext());

  }

  @Override
  public void checkParametersAndInput(Target<String> messageTarget) {
    // Problems are reported by putting messages on the target rather than by throwing; only an
    // unhandled statistic mode throws.
    super.checkParametersAndInput(messageTarget);

    CallMethylationLevelsParametersInterpreter params =
        new CallMethylationLevelsParametersInterpreter(getParameters());

    // Counts only case inputs; control counts come from the parameter list, so the rules below mix
    // both sources.
    int numCaseSamples = getInputObjectsCount();
    switch (params.statisticMode.get()) {
      case NO_TEST:
        break;
      case ANOVA:
        // ANOVA needs at least two of each, e.g. 3 cases and 1 control puts the error message.
        if (numCaseSamples < 2 || params.controlSamples.getAll().size() < 2) {
          messageTarget.put(
              CallMethylationLevelsParametersInterpreter.ERR_MSG_ANOVA_TOO_FEW_INPUT_AND_CTRL);
        }
        break;
      case CHI_SQUARED:
        // Chi-squared checks only the case count, so 2 cases with no controls passes.
        if (numCaseSamples < 2) {
          messageTarget.put(
              CallMethylationLevelsParametersInterpreter.ERR_MSG_CHI_SQRD_TOO_FEW_INPUT);
        }
        break;
      case FISHER_EXACT:
        // Fisher's exact test needs at least one case and one control.
        if (params.controlSamples.getAll().size() < 1 || numCaseSamples < 1) {
          messageTarget.put(
              CallMethylationLevelsParametersInterpreter.ERR_MSG_FISHER_TOO_FEW_INPUT_AND_CTRL);
        }
        break;
      default:
        throw new AssertionError(
            "Unknown statistic mode '" + (params.statisticMode.get()).getName() + "'");
    }
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedOutputChannels,
      Target<String> parameterAlignInformationMessagesTarget) {
    super.alignParametersToChannelUse(usedOutputChannels, parameterAlignInformationMessagesTarget);
    CallMethylationLevelsParametersInterpreter params =
        new CallMethylationLevelsParametersInterpreter(getParameters());

    // With NO_TEST and the differential channel requested, the mode is left unchanged and only an
    // information message is put.
    if (params.statisticMode.get()
        == DifferentialMethylationCallerParameters.StatisticMode.NO_TEST &&
        usedOutputChannels.contains(DIFFERENTIAL_METHYLATION_CHANNEL)) {
      parameterAlignInformationMessagesTarget
          .put("To get Differential Levels Track, please configure a statistical test");
    }

    // Requesting the levels or report channel switches the matching flag on; this method never
    // switches either flag off.
    if (usedOutputChannels.contains(METHYLATION_LEVELS_CHANNEL)) {
      params.outputCalledMethylationLevels.put(true);
    }

    if (usedOutputChannels.contains(REPORT_CHANNEL)) {
      params.createReports.put(true);
    }
  }

  @Override
  public String getName() {
    return ALGO_NAME;
  }

  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }

  @Override
  public double getVersion() {
    // Version value reported for this algorithm.
    return 1.2;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
    return new CallMethylationLevelsParametersInterpreter(algoParameters);
  }

  @Override
  public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor)
      throws AlgoException, InterruptedException {


    // Prepare activities:
    Activity activity = getActivity();
    // The three child shares .35, .35 and .3 add up to the whole parent activity.
    double callMethylationsSubProcessShare = .35;
    Activity callMethylationActivity = activity.getChildActivity(callMethylationsSubProcessShare);

    double differentialMethylationsSubProcessShare = .35;
    Activity calcDiffMethActivity =
        activity.getChildActivity(differentialMethylationsSubProcessShare);

    double postProcessingShare = .3;
    Activity postProcessingActivity = activity.getChildActivity(postProcessingShare);

    // Detect methylation levels
    CallMethylationLevelsParametersInterpreter params =
        new CallMethylationLevelsParametersInterpreter(getParameters());

    // Starts from defaults in a fresh parameter set, then copies the user's choices over, so the
    // caller does not share this algorithm's parameter object.
    MethylationCallerParameters methylationCallerParameters =
        new MethylationCallerParameters(new AlgoParameters());
    methylationCallerParameters.setToDefault();
    params.alignMethylationCallerParameters(methylationCallerParameters);
    // Track lists are turned off for the caller; detectMethylationLevels expects only context
    // feature tracks and at most one report.
    methylationCallerParameters.outputTrackList.put(false);

    KnownEndIterator<? extends MatchTrack> trackIter = getInputObjectsIterator();
    // Progress weight is one unit per sample; control samples are added below.
    double totalProgress = (double) trackIter.getElementCount();

    DifferentialMethylationCallerParameters differentialMethylationCallerParameters =
        new DifferentialMethylationCallerParameters(new AlgoParameters());
    differentialMethylationCallerParameters.setToDefault();
    params.alignDifferentialMethylationCallerParameters(
        differentialMethylationCallerParameters);

    List<MatchTrack> controlSamples = params.controlSamples.getClcObjects(getApplicationContext());
    totalProgress += controlSamples.size();

    // Splits calling progress by sample count, e.g. 3 cases and 1 control gives 0.75 for case
    // calling and 0.25 for control calling.
    double callInputTracksShare = trackIter.getElementCount() / totalProgress;
    Activity caseCallingActivity =
        callMethylationActivity.getChildActivity(callInputTracksShare);
    Activity controlCallingActivity =
        callMethylationActivity.getChildActivity(1. - callInputTracksShare);

    // Holds the intermediate tracks so the finally block below can dispose whatever is still
    // registered.
    TemporaryObjectManager temporaryObjectManager = new TemporaryObjectManager();

    Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>>
        methylationLevelsPerCaseSample =
        detectMethylationLevels(caseCallingActivity, methylationCallerParameters,
            trackIter,
            this.getApplicationContext());
    // Each context track gets its usage raised and is registered right after calling; mergeTracks
    // or releaseTracks later undoes both.
    retainTracks(methylationLevelsPerCaseSample, temporaryObjectManager);

    Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>>
        methylationLevelsPerControlSample =
        detectMethylationLevels(controlCallingActivity, methylationCallerParameters,
            new KnownEndIterator<>(controlSamples.iterator(), controlSamples.size()),
            this.getApplicationContext());
    retainTracks(methylationLevelsPerControlSample, temporaryObjectManager);

    // Calling is marked complete before the differential stage starts.
    callMethylationActivity.setProgress(1.);

    // Detect differentially methylated positions
    List<FeatureTrack> allDifferentialFeatureTracks = CreateList.of();
    try {
      if (params.statisticMode.get()
          != DifferentialMethylationCallerParameters.StatisticMode.NO_TEST) {
        MethylationPreset contextGroup = params.methylationContextGroup.get();
        // Every context of the preset takes an equal share, e.g. three contexts take 1/3 each; ANY
        // still consumes its share but is marked done at once.
        double differentialContextShare = 1. / (double) contextGroup.getContexts().length;
        for (MethylationContext methylationContext : contextGroup.getContexts()) {
          Activity calculateDiffContextMethylActivity =
              calcDiffMethActivity.getChildActivity(differentialContextShare);
          if (methylationContext == MethylationContext.ANY) {
            // No differential methylation is computed for the 'any' context
            calculateDiffContextMethylActivity.setProgress(1.);
            continue;
          }
          // One track per sample for this context, in HashMap iteration order; a sample whose map
          // lacks the context contributes a null entry.
          List<FeatureTrack> contextCaseInputs =
              collectTracksByContext(methylationContext,
                  methylationLevelsPerCaseSample.values());
          List<FeatureTrack> contextControlInputs =
              collectTracksByContext(methylationContext,
                  methylationLevelsPerControlSample.values());

          // Pass the control tracks to the differential methylation algorithm
          if (!contextControlInputs.isEmpty()) {
            differentialMethylationCallerParameters.controlSamples
                .putClcObjects(contextControlInputs);
          }

          calculateDiffContextMethylActivity
              .setCurrentActivity("Detecting differential " + methylationContext + " methylation");

          List<? extends ClcObject> differentialMethylationResult =
              executeAlgo(this.differentialMethylationAlgo,
                  differentialMethylationCallerParameters
                      .getAlgoParameters(), contextCaseInputs, calculateDiffContextMethylActivity);

          // The cast below takes the first output; the single-output expectation is checked only
          // when assertions are enabled.
          assert (differentialMethylationResult.size() == 1);

          FeatureTrack differentialFeatureTrack = (FeatureTrack) differentialMethylationResult
              .get(0);
          // Name, context and history are edited inside a no-undo block, and the caller's history
          // is replaced by one entry attributing the track to this algorithm.
          differentialFeatureTrack.startNoUndoBlock();
          MethylationContexts.setContext(differentialFeatureTrack, methylationContext);
          differentialFeatureTrack
              .setName("Differential methylation (" + methylationContext + ")");
          differentialFeatureTrack.clearHistory();
          differentialFeatureTrack
              .addHistory(AlgoHistoryTools.createEnrichedEntry(differentialFeatureTrack, this));
          differentialFeatureTrack.endNoUndoBlock();
          allDifferentialFeatureTracks.add(differentialFeatureTrack);
          calculateDiffContextMethylActivity.setProgress(1.);
        }
      }
      calcDiffMethActivity.setProgress(1.);

      // Create tracks with methylation levels
      List<FeatureTrack> mergedFeatureTracks = CreateList.of();
      // Case and control results share one map keyed by MatchTrack; controls are added only when
      // enabled, and putAll lets a control entry replace a case entry for the same track.
      if (params.outputCalledMethylationLevels.get()) {
        Activity mergeActivity = postProcessingActivity.getChildActivity(.5);
        mergeActivity.setCurrentActivity("Creating methylation level tracks");
        Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>>
            allMethylationFeatureTracks = new HashMap<>(methylationLevelsPerCaseSample);
        if (params.isControlSamplesEnabled()) {
          allMethylationFeatureTracks.putAll(methylationLevelsPerControlSample);
        }

        boolean includeUnmethylated = (boolean) params.reportUnmethylatedCytosines.get();
        for (Map.Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry :
            allMethylationFeatureTracks.entrySet()) {
          // extractTracks empties the sample's context map, so later steps can reach these tracks
          // only through this list.
          List<FeatureTrack> contextSpecific = extractTracks(entry);

          // Each sample gets an equal slice of the merge activity, e.g. four samples get 0.25
          // each.
          Activity perInputMerge =
              mergeActivity.getChildActivity(1. / allMethylationFeatureTracks.size());
          // The merge releases and deregisters the context tracks it consumes and registers the
          // merged result.
          FeatureTrack mergedFeatureTrack =
              mergeTracks(contextSpecific, includeUnmethylated, perInputMerge,
                  temporaryObjectManager);
          mergedFeatureTrack.startNoUndoBlock();
          mergedFeatureTrack.setName(AlgoOutputNamingTools
              .createRetaggedName(entry.getKey().getName(),
                  METHYLATION_LEVELS_TAG));
          mergedFeatureTrack
              .addHistory(AlgoHistoryTools.createEnrichedEntry(mergedFeatureTrack, this));
          mergedFeatureTrack.endNoUndoBlock();
          mergedFeatureTracks.add(mergedFeatureTrack);
          perInputMerge.setProgress(1.);
        }
        // Merged tracks are deregistered before posting so the disposeAll in the finally block
        // leaves the posted outputs alone.
        temporaryObjectManager.deregisterClcObjects(mergedFeatureTracks);
        post(METHYLATION_LEVELS_CHANNEL, outputHandler, mergedFeatureTracks,
            METHYLATION_LEVELS_TAG);
        mergeActivity.setProgress(1.);
      } else {
        // Without level output, the context tracks are removed from the manager and their usage is
        // lowered, as mergeTracks would otherwise have done.
        releaseTracks(methylationLevelsPerCaseSample, temporaryObjectManager);
        releaseTracks(methylationLevelsPerControlSample, temporaryObjectManager);
      }

      // Collect reports
      List<Report> reports = CreateList.of();
      // Reports come from cases first, then controls; unlike merging, control reports are included
      // without checking isControlSamplesEnabled.
      if (params.createReports.get()) {
        for (Pair<Map<MethylationContext, FeatureTrack>, Report> casePair : methylationLevelsPerCaseSample
            .values()) {
          reports.add(casePair.right());
        }
        for (Pair<Map<MethylationContext, FeatureTrack>, Report> controlPair : methylationLevelsPerControlSample
            .values()) {
          reports.add(controlPair.right());
        }
        for (Report report : reports) {
          // Each report's history is replaced by a single entry attributing it to this algorithm.
          report.startNoUndoBlock();
          report.clearHistory();
          report.addHistory(AlgoHistoryTools.createEnrichedEntry(report, this));
          report.endNoUndoBlock();
        }
      }

      // Post results
      post(DIFFERENTIAL_METHYLATION_CHANNEL, outputHandler, allDifferentialFeatureTracks,
          "Differential methylation");
      if (params.createReports.get()) {
        post(REPORT_CHANNEL, outputHandler, reports, "Methylation report");
      }
    } finally {
      // Runs on success and on failure, disposing any intermediate or merged track still
      // registered.
      temporaryObjectManager.disposeAll();
    }
  }

  /**
   * Copies the sample's context tracks into a new list and clears the source map, handing them
   * over; mergeTracks later clears the returned list too.
   */
  private static final List<FeatureTrack> extractTracks(
      Map.Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry) {
    Map<MethylationContext, FeatureTrack> contextSpecificFeatureTracks = entry.getValue().left();
    List<FeatureTrack> contextSpecific = CreateList.of();
    contextSpecific.addAll(contextSpecificFeatureTracks.values());
    contextSpecificFeatureTracks.clear();
    return contextSpecific;
  }

  /**
   * Counterpart of retainTracks; usage is lowered only while positive, so it never goes below
   * zero, and each track is deregistered either way.
   */
  private static void releaseTracks(
      Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> methylationLevelsPerSample,
      TemporaryObjectManager objectManager) {
    for (Map.Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry :
        methylationLevelsPerSample.entrySet()) {
      Map<MethylationContext, FeatureTrack> contextSpecific = entry.getValue().left();
      for (FeatureTrack methylationLevel : contextSpecific.values()) {
        if (methylationLevel.getUsage() > 0) {
          methylationLevel.decreaseUsage();
        }
        objectManager.deregisterClcObject(methylationLevel);
      }
    }
  }

  /**
   * Raises usage and registers each context track of each sample, so the tracks are counted as in
   * use and are covered by disposeAll until released.
   */
  private static final void retainTracks(
      Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> methylationLevelsPerSample,
      TemporaryObjectManager objectManager) {
    for (Map.Entry<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> entry :
        methylationLevelsPerSample.entrySet()) {
      Map<MethylationContext, FeatureTrack> contextSpecific = entry.getValue().left();
      for (FeatureTrack methylationLevel : contextSpecific.values()) {
        methylationLevel.increaseUsage();
        objectManager.registerClcObject(methylationLevel);
      }
    }
  }


  /**
   * Picks this context's track from each sample's map; the list size equals the number of samples,
   * with nulls where a context is missing.
   */
  private List<FeatureTrack> collectTracksByContext(MethylationContext methylationContext,
      Collection<Pair<Map<MethylationContext, FeatureTrack>, Report>> differentialFeatureTrackPerSample) {
    List<FeatureTrack> result = CreateList.of();
    for (Pair<Map<MethylationContext, FeatureTrack>, Report> featureTrackReportPair : differentialFeatureTrackPerSample) {
      Map<MethylationContext, FeatureTrack> contextFeatureTracks = featureTrackReportPair.left();
      result.add(contextFeatureTracks.get(methylationContext));
    }
    return result;
  }

  /**
   * Needs a non-empty list: the genome is taken from the first track, and get(0) on an empty list
   * throws.
   */
  private static final FeatureTrack mergeTracks(List<FeatureTrack> tracks,
      boolean includeUnmethylated,
      Activity activity,
      TemporaryObjectManager objectManager)
      throws InterruptedException {
    Genome genome = tracks.get(0).getGenome();
    Predicate<Feature> methylatedFilter;
    if (includeUnmethylated) {
      methylatedFilter = (Feature interestingFeature) -> true;
    } else {
      // When unmethylated cytosines are excluded, a feature passes only if its first methylation
      // level annotation is above zero, e.g. 0.0 is dropped and 0.25 kept.
      methylatedFilter = (Feature interestingFeature) ->
          interestingFeature.<Double>getFirstAnnotation(MethylationLevel.METHYLATION_LEVEL_KEY)
              > .0;
    }
    FeatureTrack mergedTrack =
        FeatureTrackTools.merge(tracks, methylatedFilter, genome, activity);
    // The merged track is registered so a failure before the caller deregisters it still leads to
    // its disposal.
    objectManager.registerClcObject(mergedTrack);
    // The input tracks are released here, so the caller must not release them again.
    for (FeatureTrack track : tracks) {
      track.decreaseUsage();
      objectManager.deregisterClcObject(track);
    }
    // Clears the caller's list so the consumed tracks are no longer referenced through it.
    tracks.clear();
    return mergedTrack;
  }

  /**
   * Runs a new MethylationCaller for each sample with the same parameters and groups its feature
   * tracks by context; the result is a HashMap keyed by input track, so sample order is
   * unspecified.
   */
  private static final Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>>
  detectMethylationLevels(
      Activity activity,
      MethylationCallerParameters methylationCallerParameters,
      KnownEndIterator<? extends ClcObject> sampleObjectEndIter,
      ApplicationContext applicationContext) throws AlgoException, InterruptedException {
    Map<MatchTrack, Pair<Map<MethylationContext, FeatureTrack>, Report>> result = new HashMap<>();
    while (sampleObjectEndIter.hasNext()) {
      // The stop check runs before each sample, so a stop request is noticed between samples.
      activity.checkStop();
      ClcObject rawSampleObject = sampleObjectEndIter.next();
      // The type check is an assertion only; with assertions disabled, a non-MatchTrack fails at
      // the cast instead.
      assert (rawSampleObject instanceof MatchTrack);
      MatchTrack sampleObject = (MatchTrack) rawSampleObject;
      MethylationCaller methylationCaller =
          new MethylationCaller(applicationContext);
      List<MatchTrack> inputs = CreateList.of(sampleObject);
      activity.setCurrentActivity("Detecting methylation levels");
      List<? extends ClcObject> outputs =
          executeAlgo(methylationCaller,
              methylationCallerParameters.getAlgoParameters(), inputs,
              activity.getChildActivity(1. / sampleObjectEndIter.getElementCount()));
      List<FeatureTrack> featureTracks = CreateList.of();
      // Stays null if the caller emits no report; a second report trips the assertion when
      // assertions are enabled.
      Report report = null;
      for (ClcObject clcObject : outputs) {
        if (clcObject instanceof FeatureTrack) {
          featureTracks.add((FeatureTrack) clcObject);
        } else if (clcObject instanceof Report) {
          assert (report == null) : "Multiple reports found, expected just one!";
          report = (Report) clcObject;
        } else {
          assert false : "Unexpected type : " + clcObject.getTypeName();
        }
      }

      Map<MethylationContext, FeatureTrack> contextSpecificFeatureTracks = new HashMap<>();
      for (FeatureTrack featureTrack : featureTracks) {
        // Any feature track without a methylation context aborts the whole run with an
        // AlgoException.
        if (!MethylationContexts.hasContext(featureTrack)) {
          throw new AlgoException("Only methylation level feature tracks expected, found "
              + featureTrack.getTrackType() + " feature track");
        }
        MethylationContext context = MethylationContexts.getContext(featureTrack);
        assert (context != null);
        // Keyed by context, so if two tracks carry the same context the later one replaces the
        // earlier.
        contextSpecificFeatureTracks.put(context, featureTrack);
      }
      result.put(sampleObject, Pair.of(contextSpecificFeatureTracks, report));
    }
    return result;
  }

  /**
   * Runs an algorithm synchronously and returns its outputs; AlgoException and
   * InterruptedException pass through unchanged, while any other exception is wrapped in an
   * AlgoException that keeps the original as its cause.
   */
  private static final List<? extends ClcObject> executeAlgo(Algo algo,
      AlgoParameters algoParameters,
      List<? extends ClcObject> inputs,
      Activity activity) throws AlgoException, InterruptedException {
    SimpleAlgoExecuter simpleAlgoExecuter = new SimpleAlgoExecuter();
    try {
      simpleAlgoExecuter.executeAndThrowExceptions(algo, algoParameters,
          inputs, activity);
    } catch (AlgoException e) {
      throw e;
    } catch (InterruptedException e) {
      throw e;
    } catch (Exception e) {
      throw new AlgoException("", e);
    }
    // Outputs are read from the executer only after execution finished without an exception.
    return simpleAlgoExecuter.getOutputObjects();
  }
}
