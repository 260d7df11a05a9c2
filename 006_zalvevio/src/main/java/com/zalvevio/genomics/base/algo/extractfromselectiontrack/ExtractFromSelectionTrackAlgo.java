/*
 * Creates a reads track holding the reads of one track that overlap the region currently selected
 * in a second input, which may be a reads track or a track list. checkParametersAndInput validates
 * both inputs in order. calculate then reads them again from the same iterator and takes the
 * chromosome and region from the selection. It copies the filter settings into overlap-extraction
 * parameters and hands the work to ExtractOverlappingReadsAlgo. The result gets a history entry
 * and is posted both to the output handler and to the output channel.
 */
package com.zalvevio.genomics.base.algo.extractfromselectiontrack;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;
import com.zalvevio.genomics.base.algo.extractoverlappingreads.ExtractOverlappingReadsAlgo;

public class ExtractFromSelectionTrackAlgo extends Algo {

    /**
     * Shown as the algorithm name and also used as the name of the output's history entry.
     */
    public static final String NAME = "Create Reads Track from Selection";

    private static final String ID = "extract_from_selection";

    private static final double VERSION = 1.6;

    public static long algoVersionUID = 6918942151527260332L;

    /**
     * The only input channel this algorithm declares.
     */
    public static final ChannelDescription<MatchTrack> INPUT_MATCH_TRACK =
            new ChannelDescription<>(
                    "Reads track",
                    "Reads track",
                    MatchTrack.class,
                    "input-extract-overlapping-reads");

    /**
     * calculate posts the extracted track to this channel after handing it to the output handler.
     */
    public static final ChannelDescription<MatchTrack> OUTPUT_MATCH_TRACK =
            new ChannelDescription<>(
                    "Refined reads track",
                    "Refiner reads track",
                    MatchTrack.class,
                    "refined-extract-overlapping-reads");


    /**
     * Only one input channel is declared; the selection source arrives as the second object from
     * the input iterator.
     */
    public ExtractFromSelectionTrackAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_MATCH_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_MATCH_TRACK.createDefaultOutputChannel());
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {

        // Inputs are checked in the same order calculate reads them. A missing or wrong-typed
        // first input, or a missing second one, ends the check with a single problem.
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();

        if (!inputObjectsIterator.hasNext()) {
            problems.put("There must be two inputs");
            return;
        }
        ClcObject inputClcObject = inputObjectsIterator.next();

        if (!(inputClcObject instanceof MatchTrack)) {
            problems.put("First input must be a reads track");
            return;
        }
        if (!inputObjectsIterator.hasNext()) {
            problems.put("There must be two inputs");
            return;
        }
        inputClcObject = inputObjectsIterator.next();
        // Either type can supply a track selection in calculate.
        if (!(inputClcObject instanceof MatchTrack) && !(inputClcObject instanceof TrackList) ) {
            problems.put("Second argument must be a MatchTrack or a TrackList");
        }
    }

    /**
     * Wraps the given parameters in a new interpreter on every call.
     */
    @Override
    protected ExtractFromSelectionTrackParameters getInterpreter(AlgoParameters parameters) {
        return new ExtractFromSelectionTrackParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();

        Activity activity = getActivity();
        activity.setCurrentActivity("Extracting reads");

        //noinspection TooBroadScope
        MatchTrack input;
        // Neither the inputs' presence nor their types are checked here; the code relies on
        // checkParametersAndInput having accepted them, otherwise next or the casts throw.
        input = (MatchTrack)inputObjectsIterator.next();
        ClcObject selectionClcObject = inputObjectsIterator.next();
        TrackSelection<?> selection;
        // Both types expose getSelection; only its chromosome and region are used.
        if (selectionClcObject instanceof MatchTrack) {
            selection = ((MatchTrack)selectionClcObject).getSelection();
        } else {
            selection = ((TrackList)selectionClcObject).getSelection();
        }

        MatchTrack output = extractReadsInInterval(input, selection.getChromosome(), selection.getRegion(), activity);

        output.startNoUndoBlock();
        // The history entry refers to the reads input and records every parameter value of this
        // algorithm.
        HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
        historyEntry.addReferredObject(input);
        getInterpreter(getParameters()).enrichHistoryEntryWithAllParameters(historyEntry, getApplicationContext());
        output.addHistory(historyEntry);
        output.endNoUndoBlock();
        // The same output goes to the handler and to OUTPUT_MATCH_TRACK before progress is set to
        // complete.
        handler.postOutputObjects(output, this);

        postToChannel(OUTPUT_MATCH_TRACK, output);
        activity.setProgress(1.0);
    }

    private MatchTrack extractReadsInInterval(
            MatchTrack input,
            Chromosome chromosome,
            Region region,
            Activity activity) throws InterruptedException {

        ExtractFromSelectionTrackParameters params = getInterpreter(getParameters());
        // Starts from empty parameters reset to defaults, so any setting not copied below keeps
        // its default. setToDefault must come first or it would overwrite the copied values.
        ExtractReadsBasedOnOverlapParameters p = new ExtractReadsBasedOnOverlapParameters(new AlgoParameters());
        p.setToDefault();
        p.setOverlapType(params.getOverlapType());

        p.setPairedMatches(params.isPairedMatches());

        p.setBrokenPairMatches(params.isBrokenPairMatches());
        p.setSingleMatches(params.isSingleMatches());
        p.setOnlyMatchingReadPairs(params.isOnlyMatchingReadPairs());
        p.setUniqueMatches(params.isUniqueMatches());
        p.setMultiMatches(params.isMultiMatches());

        p.setPerfectMatches(params.isPerfectMatches());
        p.setNonperfectMatches(params.isNonperfectMatches());

        p.setSplicedMatches(params.isSplicedMatches());
        p.setNonSplicedMatches(params.isNonSplicedMatches());
        p.setForward(params.isForward());
        p.setReverse(params.isReverse());

        // The extraction itself is done by ExtractOverlappingReadsAlgo with these settings and the
        // application context.
        return ExtractOverlappingReadsAlgo.extractOverlappingReads(input, chromosome, region, activity, p,getApplicationContext());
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
}
