/*
 * Builds a new reads track from the reads of one input track that fall in the region currently
 * selected on a second input. The second input is either a MatchTrack or a TrackList.
 * checkParametersAndInput and calculate both read the inputs in the same order, reads first and
 * selection source second. calculate takes the chromosome and region from the selection and hands
 * them to ExtractOverlappingReadsAlgo.extractInRegion together with the filter flags. It then
 * records a history entry and posts the result. Parameter objects are built fresh from
 * getParameters wherever they are needed.
 */
package com.zalvevio.genomics.base.algo.extractfromselectiontrack;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
import com.zalvevio.genomics.base.algo.ExtractOverlappingReadsAlgo;

public class ExtractFromSelectionTrackAlgo extends Algo {

    public static long serialVersionUID = 6918942151527260332L;

    /**
     * Registered as the default input channel in the constructor.
     */
    public static final ChannelDescription<MatchTrack> readsChannel = new ChannelDescription<MatchTrack>(
            "Reads track",
            "Reads track",
            MatchTrack.class,
            "input-extract-overlapping-reads");

    /**
     * The result track is posted here as well as to the output handler.
     */
    public static final ChannelDescription<MatchTrack> refinedReadsChannel = new ChannelDescription<MatchTrack>(
            "Refined reads track",
            "Refiner reads track",
            MatchTrack.class,
            "refined-extract-overlapping-reads");

    public ExtractFromSelectionTrackAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(readsChannel.createDefaultInputChannel());
        addOutputChannel(refinedReadsChannel.createDefaultOutputChannel());

    }


    @Override
    public void checkParametersAndInput(Target<String> messageTarget) {
        KnownEndIterator<ClcObject> i = getInputObjectsIterator();

        if (!i.hasNext()) {
            messageTarget.put("There must be two inputs");
        }

        // The first input decides the role: it must be the reads track, and if it is not, the
        // second input is never inspected.
        ClcObject input1 = i.next();
        if (!(input1 instanceof MatchTrack)) {

            messageTarget.put("First input must be a reads track");
            return;
        }

        if (!i.hasNext()) {
            messageTarget.put("There must be two inputs");
        }

        ClcObject input2 = i.next();

        // Either type is accepted because calculate reads the selection through the getSelection
        // method of each.
        if (!(input2 instanceof MatchTrack) && !(input2 instanceof TrackList)) {

            messageTarget.put("Second argument must be a MatchTrack or a TrackList");
        }
    }

    protected ExtractFromSelectionTrackParameters createParameters(AlgoParameters parameters) {
        return new ExtractFromSelectionTrackParameters(parameters);
    }

    @Override
    public void calculate(
            OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
        KnownEndIterator<ClcObject> i = getInputObjectsIterator();
        Activity activity = getActivity();

        activity.setCurrentActivity("Extracting reads in interval");

        // Casts without checking, so it relies on the order and types that checkParametersAndInput
        // enforces.
        MatchTrack readsTrack = (MatchTrack) i.next();

        final ClcObject next = i.next();

        final TrackSelection selection;
        // Any object that is not a MatchTrack is cast to TrackList.
        if (next instanceof MatchTrack) {
            selection = ((MatchTrack) next).getSelection();
        } else {
            selection = ((TrackList) next).getSelection();
        }

        // A selection yields one chromosome and one region, so each run extracts a single
        // interval.
        Chromosome chromosome = selection.getChromosome();

        Region region = selection.getRegion();

        MatchTrack out = extractReads(readsTrack, chromosome, region, activity);

        out.startNoUndoBlock();
        // The history refers only to the reads track; the selection source is not recorded as a
        // referred object.
        HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
        historyEntry.addReferredObject(readsTrack);
        // Adds every parameter value to the history entry so the result shows the filter settings
        // used.
        createParameters(getParameters()).enrichHistoryEntryWithAllParameters(historyEntry, getApplicationContext());
        out.addHistory(historyEntry);
        out.endNoUndoBlock();

        outputHandler.postOutputObjects(out, this);
        // Posting the track to refinedReadsChannel makes it available to anything connected to
        // that channel.
        postToChannel(refinedReadsChannel, out);
        // Progress is set to complete only after the result has been posted.
        activity.setProgress(1.0);

    }

    private MatchTrack extractReads(MatchTrack inputReadsTrack, Chromosome chromosome, Region region, Activity activity) throws InterruptedException {

        final ExtractFromSelectionTrackParameters extractParameters = createParameters(getParameters());
        // The ten flags are passed by position, so their order must match the parameter order of
        // extractInRegion; swapping two would silently swap their filters.
        return ExtractOverlappingReadsAlgo.extractInRegion(inputReadsTrack, chromosome, region, activity,
                extractParameters.isInIntervalMatches(),
                extractParameters.isPairedMatches(),
                extractParameters.isBrokenPairMatches(),
                extractParameters.isSingleMatches(),
                extractParameters.isUniqueMatches(),
                extractParameters.isMultiMatches(),
                extractParameters.isPerfectMatches(),
                extractParameters.isNonperfectMatches(),
                extractParameters.isSplicedMatches(),
                extractParameters.isNonSplicedMatches());

    }

    @Override
    public String getName() {
        return "Extract from Selection";
    }

    @Override
    public String getClassKey() {
        return "extract_from_selection";
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    /**
     * Uses the same parameter class as createParameters, so the interpreter and the history entry
     * see the same keys.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return createParameters(parameters);
    }
}
