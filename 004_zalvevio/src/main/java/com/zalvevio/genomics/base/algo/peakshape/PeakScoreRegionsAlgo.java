/*
 * Scores regions from a feature track against a filter plot and posts the result as a new peak
 * track. checkParametersAndInput validates the filter when one is set, requires a regions track
 * and checks that its genome is compatible with every read mapping input. calculate then runs two
 * facade steps in order: it prepares bounded inputs from the filter and the read mappings, then
 * scores the regions against them. The inputs stay held until the work ends, and the DSP cache is
 * cleared afterwards, on both the success and the failure path.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInput;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.util.ClcObjectPermissionHolder;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.util.List;

/**
 * Algorithm for scoring regions (for example peaks) based on filter input.
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
public final class PeakScoreRegionsAlgo extends Algo {

  //<editor-fold defaultstate="colapsed" desc="Settings and Member Variables">
  public static long classVersionId = 586498938l;
  /**
   * The display name, returned by getName().
   */
  public static final String NAME = "Score Regions";
  /**
   * The read mapping input channel. The constructor registers it through the same PKSTools channel
   * object.
   */
  public static final ChannelDescription<ReadMappingObject> INPUT_CHANNEL = PKSTools.READ_MAPPING_INPUT;
  /**
   * The output channel for the scored peak track.
   */
  public static final ChannelDescription<FeatureTrack> OUTPUT_CHANNEL = PKSTools.PEAK_OUTPUT;

  //</editor-fold>
  
  //<editor-fold defaultstate="colapsed" desc="Constructors and Initializers">
  public PeakScoreRegionsAlgo(ApplicationContext context) {
    super(context);
    addInputChannel(PKSTools.READ_MAPPING_INPUT.createDefaultInputChannel());
    addOutputChannel(PKSTools.PEAK_OUTPUT.createDefaultOutputChannel());
  }
  
  @Override
  public String getName() {
    return NAME;
  }
  
  @Override
  public String getClassKey() {
    // A fixed key for this algorithm class, separate from its display name.
    return "peak_shape_score_regions";
  }

  @Override
  public double getVersion() {
    return 2.0;
  }
  
  protected PKSScoreRegionsInterpreter createInterpreter(AlgoParameters params) {
    return new PKSScoreRegionsInterpreter(params);
  }
  
  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
    return createInterpreter(params);
  }
  
  @Override
  public void checkParametersAndInput(Target<String> target) {
    PKSScoreRegionsInterpreter pi = (PKSScoreRegionsInterpreter) createInterpreter(getParameters());
    // Ensure that the filter is valid
    if (pi.filter.get() != null){
      PKSFacade.getInstance().checkFilterParameterConsistent(
        pi.filter.getClcObject(getApplicationContext()),
        getInputObjectsIterator(), target);
    }
    
    // Check that the regions track is compatible with every input
    FeatureTrack ft = (FeatureTrack) pi.regions.getClcObject(getApplicationContext());
    if (ft != null) {
      Genome branch = ft.getGenome();

      List<ClcObject> inputObjects = CreateList.from(
        this.getInputObjectsIterator());

      // A message is added for each input whose genome is incompatible, so several bad inputs
      // produce several entries.
      for (ClcObject inputObject : inputObjects) {
        if (!branch.isCompatible(ReadMappingTools.asReadMappingAndGenome(
          IterableTools.getSingletonIterable(inputObject)).genome)) {
          target.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
        }
      }
    } else {
      // Without a regions track there is nothing to score, so this is reported as a parameter
      // error.
      target.put("No region to apply the filter was specified");
    }
  }

  @Override
  public void calculate(OutputHandler outputHandler, 
    CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
    PKSScoreRegionsInterpreter pi = (PKSScoreRegionsInterpreter) createInterpreter(getParameters());

    List<ClcObject> originalInputs = CreateList.from(
      getInputObjectsIterator());
    FeatureTrack regions = (FeatureTrack) pi.regions.getClcObject(
      getApplicationContext());
    
    Plot filter = (Plot) pi.filter.getClcObject(getApplicationContext());

    // The output is named after the first input. This relies on at least one input being present.
    String resultName = originalInputs.get(0).getName();

    // Hold the input objects until the algorithm finishes
    ClcObjectPermissionHolder cleanupGuard = new ClcObjectPermissionHolder(this);
    // The read mapping inputs stay held until cleanupGuard.close() runs in the finally block.
    cleanupGuard.addController(originalInputs);
    final Activity activity = getActivity();
    // This is the sum of the two step weights below, 1.5 + 2.0. The preparation step gets about
    // 43% of the progress bar and scoring gets about 57%.
    final double total = 3.5;
    try {
      // Prepare input
      List<PKSBoundedInput> inputs = PKSFacade.getInstance().prepareInput()
        .fromFilter(filter, originalInputs)
        .activity(activity.getChildActivity(1.5/total))
        .call()
        .getBoundedInputs();
      
      // Compute peak result
      FeatureTrack filteredPeaks = PKSFacade.getInstance().scoreRegions()
        .input(inputs)
        .filter(filter)
        .regions(regions)
        .name(resultName + " (Peaks)")
        .activity(activity.getChildActivity(2.0/total))
        .history(this)
        .call();

      // Post final results
      post(PKSTools.PEAK_OUTPUT, outputHandler, filteredPeaks);
    } finally {
      // Release resources
      cleanupGuard.close();
      // The DSP cache is cleared even when scoring throws, so cached chunks are not kept after the
      // algorithm ends.
      DSPChunk.clearCache();
    }
  }
  //</editor-fold>
}
