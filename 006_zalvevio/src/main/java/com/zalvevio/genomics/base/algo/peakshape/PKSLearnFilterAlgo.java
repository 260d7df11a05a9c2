/*
 * Learns a peak-shape filter from read mappings and a track of positive regions, optionally
 * contrasted with negative regions, and outputs it as a line graph. The constructor sets up one
 * read-mapping input channel and one filter output channel. checkParametersAndInput checks that
 * each input's genome is compatible with each chosen region track. calculate prepares bounded
 * inputs from all mappings, extracts binned profiles around region centres, builds the filter,
 * rescales and smooths it, then saves it as a plot with a history entry. Input permissions are
 * held for the whole run and released, with the DSP cache, in a finally block.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algo.peakshape.PKSBoundedInputMapping;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.algo.peakshape.PKSTools;
import com.zalvevio.api.clc.algo.peakshape.ProfileList;
import com.zalvevio.api.clc.algo.peakshape.dsp.DSPChunk;
import com.zalvevio.api.clc.algo.peakshape.dsp.LinearAlgebra;
import com.zalvevio.api.clc.algo.peakshape.dsp.MatchedFilters;
import com.zalvevio.api.clc.algo.peakshape.util.ClcObjectPermissionHolder;
import com.zalvevio.api.clc.datatypes.graph.LineGraph;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = -1)
public final class PKSLearnFilterAlgo extends Algo {

    public static final String NAME = "Learn Peak Shape Filter";
    private static final String CLASS_KEY = "peak_shape_learn_filter";
    public static long algoVersionUID = 135017934925690L;

    /**
     * Both channel descriptions come from PKSTools, so the channel types match whatever else in
     * the peak-shape code refers to them there.
     */
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_INPUT = PKSTools.READ_MAPPING_INPUT;
    public static final ChannelDescription<LineGraph> FILTER_OUTPUT = PKSTools.FILTER_OUTPUT;

    /*======================================================================*/

    public PKSLearnFilterAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(READ_MAPPING_INPUT.createDefaultInputChannel());
        addOutputChannel(FILTER_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() { return NAME; }

    @Override
    public String getClassKey() { return CLASS_KEY; }

    @Override
    public double getVersion() { return 2.0; }

    @Override
    protected PKSLearnFilterInterpreter getInterpreter(AlgoParameters algoParameters) {
        return new PKSLearnFilterInterpreter(algoParameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // A positives track is required, so its absence is reported as a problem. When present,
        // each input whose genome is incompatible adds the shared incompatible-genomes message,
        // once per offending input.
        PKSLearnFilterInterpreter params = getInterpreter(getParameters());
        FeatureTrack positives = (FeatureTrack) params.positives.getClcObject(getApplicationContext());
        if (positives != null) {
            Genome pgenome = positives.getGenome();
            for (ClcObject obj : CreateList.from(getInputObjectsIterator())) {
                ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
                if (! pgenome.isCompatible(rmag.genome))
                    problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
            }
        } else {
            problems.put("No positive regions specified");
        }
        // Negatives are optional, so only a selected track is checked; this message names the
        // genome of the offending input.
        FeatureTrack negatives = (FeatureTrack) params.negatives.getClcObject(getApplicationContext());
        if (negatives != null) {
            Genome ngenome = negatives.getGenome();
            for (ClcObject obj : CreateList.from(getInputObjectsIterator())) {
                ReadMappingTools.ReadMappingAndGenome rmag = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(obj));
                if (! ngenome.isCompatible(rmag.genome))
                    problems.put("Negative regions track must be compatible with genome " + rmag.genome.getName());
            }
        }
    }

    @Override
    @SuppressWarnings("PMD.UseObjectForClearerAPI")
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        Activity activity = super.getActivity();
        PKSLearnFilterInterpreter params = getInterpreter(getParameters());

        final int nbins = params.numberOfBins.get();
        final int binSize = params.binSize.get();
        final FeatureTrack positives = (FeatureTrack) params.positives.getClcObject(getApplicationContext());
        // The negatives key allows zero or one track, so the track is read only when exactly one
        // is selected and stays null otherwise.
        FeatureTrack negatives = null;
        if (params.negatives.getClcObjects(getApplicationContext()).size() == 1)
            negatives = (FeatureTrack) params.negatives.getClcObject(getApplicationContext());

        final List<ClcObject> objAll = CreateList.from(getInputObjectsIterator());
        // The output is named after the first input object, so at least one input is expected
        // here.
        final String resultName = objAll.get(0).getName();

        // Permissions are registered for every input before any work starts and are released in
        // the finally block below.
        final ClcObjectPermissionHolder permissions = new ClcObjectPermissionHolder(this);
        permissions.addController(objAll);

        // Progress units: input preparation takes 1.5 of 1.7 (about 0.88 of the bar), and the
        // remaining 0.2 (about 0.12) goes to learning after the subtraction below.
        double activitiesToDo = 1.7;
        try {

            final PKSBoundedInputMapping all;
            all = PKSFacade.getInstance().prepareInput()
                    .ofTranscriptionFactorChIPseq(objAll)
                    .activity(activity.getChildActivity(1.5/activitiesToDo))
                    .call();

            activitiesToDo -= 1.5;
            activity.setCurrentActivity("Learning peak shape");
            final Activity learnA = PKSTools.getChildActivity(activity, activitiesToDo, 0.2);

            DSPChunk filter;

            final ProfileList posProfiles;
            // Each positive region gives one profile of nbins bins of binSize bp, taken around its
            // centre; the defaults give 20 bins of 20 bp. Negatives, if any, are extracted the
            // same way so the profiles line up bin for bin.
            posProfiles = PKSFacade.getInstance().extractProfiles()
                                                 .input(all.getBoundedInputs())
                                                 .regions(positives)
                                                 .extractAroundCenter(nbins, binSize)
                                                 .activity(NullActivity.INSTANCE)
                                                 .call();

            // With no positive profiles, a basic Gaussian filter is built from the input
            // statistics and the bin settings. With exactly one profile, that profile itself is
            // normalized and used. Only two or more profiles reach the Hotelling-observer branch.
            if (posProfiles.size() < 2) {
                if (posProfiles.size() == 0) {
                    filter = PKSTools.getBasicGaussianFilter(all.getStats(), nbins, binSize);
                } else {
                    filter = DSPChunk.wrap(posProfiles.iterator().next()).normalize();
                }
            } else {
                // With a negatives track, the observer contrasts positive and negative profiles;
                // without one, it is built from the positives alone. Progress is set to half once
                // the negatives have been extracted.
                if (negatives != null) {
                    final ProfileList negProfiles;
                    negProfiles = PKSFacade.getInstance().extractProfiles()
                                                         .input(all.getBoundedInputs())
                                                         .regions(negatives)
                                                         .extractAroundCenter(nbins, binSize)
                                                         .activity(NullActivity.INSTANCE)
                                                         .call();

                    learnA.setProgress(0.5);
                    filter = MatchedFilters.buildHotellingObserver(posProfiles, negProfiles);
                } else {
                    filter = MatchedFilters.buildHotellingObserver(posProfiles);
                }
            }
            learnA.setProgress(1.0);

            //normalize such that maximum is 1,
            //unless that would make the errors very large
            final double maxE = LinearAlgebra.max(filter.data);
            // Scaling happens only when the maximum lies strictly between 1e-3 and 1. For example,
            // maxE 0.25 multiplies every value by 4, so the peak becomes 1.0, while maxE 0.0005 or
            // 2.0 leaves the filter unchanged. Smoothing then runs only when there are more than
            // 10 bins.
            if (maxE > 1.0e-3 && maxE < 1.0) LinearAlgebra.divideVector(filter.data, maxE);

            //smooth the filter
            if (nbins > 10) PKSTools.smoothFilter(filter, 5, nbins);

            activity.setCurrentActivity("Saving results");

            // The plot reuses binSize and the fixed-around-centre mode, matching how the profiles
            // were extracted, so its x positions line up with the bins.
            final LineGraph filterPlot = (LineGraph) PKSTools.saveAsPlot(
                                                                resultName + " (Peak shape filter)",
                                                                filter,
                                                                all,
                                                                binSize,
                                                                PKSTools.Mode.FIXED_AROUND_CENTER);
            // The history entry is added between paired no-undo calls; any change between them
            // should keep both calls.
            filterPlot.startNoUndoBlock();
            filterPlot.addHistory(AlgoHistoryTools.createEnrichedEntry(filterPlot, this));
            filterPlot.endNoUndoBlock();

            // The same plot goes both to the output handler and to the FILTER_OUTPUT channel.
            handler.postOutputObjects(filterPlot, this);
            postToChannel(FILTER_OUTPUT, filterPlot);
            activity.setProgress(1.0);

        } finally {
            // Runs on success, on failure and on interruption, so permissions and the shared
            // DSPChunk cache are always released.
            permissions.close();
            DSPChunk.clearCache();
        }
    }
/*======================================================================*/

}
