/*
 * Applies a previously learned peak-shape filter to read mappings over a chosen set of regions and
 * outputs a feature track of scored peaks. checkParametersAndInput has PKSFacade check the filter
 * against the inputs when a filter is set. It also requires a regions track whose genome is
 * compatible with each input. calculate prepares bounded inputs from the filter plot and mappings,
 * hands them with the filter and regions to the facade's region scorer, and posts the resulting
 * track. Input permissions and the DSP cache are released in a finally block.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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

@NonExclusive(minThreads = 1, maxThreads = -1)
public final class PKSScoreRegionsAlgo extends Algo {

    public static final String NAME = "Score Regions";
    private static final String CLASS_KEY = "peak_shape_score_regions";
    public static long algoVersionUID = 586498938L;

    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = PKSTools.READ_MAPPING_INPUT;
    public static final ChannelDescription<FeatureTrack> PEAK_OUTPUT = PKSTools.PEAK_OUTPUT;

    /*======================================================================*/

    public PKSScoreRegionsAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(READ_MAPPING_INPUT.createDefaultInputChannel());
        addOutputChannel(PEAK_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() { return NAME; }

    @Override
    public String getClassKey() { return CLASS_KEY; }

    @Override
    public double getVersion() { return 2.0; }

    @Override
    protected PKSScoreRegionsInterpreter getInterpreter(AlgoParameters algoParameters) {
        return new PKSScoreRegionsInterpreter(algoParameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        PKSScoreRegionsInterpreter params = getInterpreter(getParameters());
        // The consistency check between the filter and the inputs runs only when a filter is set;
        // the facade adds any problems straight to the target.
        if (params.filter.get() != null) {
            PKSFacade.getInstance()
                     .checkFilterParameterConsistent(
                          params.filter.getClcObject(getApplicationContext()),
                          getInputObjectsIterator(),
                          problems);
        }

        FeatureTrack regions = (FeatureTrack) params.regions.getClcObject(getApplicationContext());
        // A missing regions track is reported as a problem. Otherwise each input with an
        // incompatible genome adds the shared incompatible-genomes message.
        if (regions != null) {
            Genome tgenome = regions.getGenome();
            for (ClcObject obj : CreateList.from(getInputObjectsIterator())) {
                ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
                if (!tgenome.isCompatible(rmag.genome))
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
            }
        } else {
            problems.put("No region to apply the filter was specified");
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        PKSScoreRegionsInterpreter params = getInterpreter(getParameters());

        final List<ClcObject> objAll = CreateList.from(getInputObjectsIterator());
        final FeatureTrack regions = (FeatureTrack) params.regions.getClcObject(getApplicationContext());
        // The filter parameter is cast to Plot and passed both to input preparation and to the
        // scorer.
        final Plot plot = (Plot) params.filter.getClcObject(getApplicationContext());

        // The peak track is named after the first input object, so at least one input is expected.
        final String resultName = objAll.get(0).getName();

        final ClcObjectPermissionHolder permissions = new ClcObjectPermissionHolder(this);
        permissions.addController(objAll);

        final Activity activity = getActivity();
        // Progress units: preparing inputs takes 1.5 of 3.5 (about 0.43), and scoring takes 2 of
        // 3.5 (about 0.57), which fills the bar.
        double totActivity = 3.5;
        try {
            final List<PKSBoundedInput> inpAll;
            // Inputs are prepared from the filter plot together with the mappings, so the bounded
            // inputs are derived with the filter in view.
            inpAll = PKSFacade.getInstance().prepareInput()
                                            .fromFilter(plot, objAll)
                                            .activity(activity.getChildActivity(1.5 / totActivity))
                                            .call()
                                            .getBoundedInputs();

            final FeatureTrack finalPeaks;
            // The scorer gets the prepared inputs, the filter, the regions, the output name and
            // this algorithm for its history entry, and returns the finished track.
            finalPeaks = PKSFacade.getInstance().scoreRegions()
                                                .input(inpAll)
                                                .filter(plot)
                                                .regions(regions)
                                                .name(resultName + " (Peaks)")
                                                .activity(activity.getChildActivity(2/totActivity))
                                                .history(this)
                                                .call();

            post(PEAK_OUTPUT, handler, finalPeaks);

        } finally {
            // Runs on success, on failure and on interruption, so input permissions and the shared
            // DSPChunk cache are always released.
            permissions.close();
            DSPChunk.clearCache();
        }
    }
}
