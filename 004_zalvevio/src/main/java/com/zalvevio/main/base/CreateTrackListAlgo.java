/*
 * Builds one track list from every track on the input channel, for an algorithm with one track
 * input and one track-list output. checkParametersAndInput validates the inputs first: there must
 * be at least one, each must be a track, and each later track's genome must be compatible with the
 * first track's genome. calculate then walks the input iterator again and creates the list on the
 * first track's genome. It adds the tracks in input order with a history entry referring to each,
 * and posts the result through the channel held in outputChannel.
 */
package com.zalvevio.main.base;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Optional;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class CreateTrackListAlgo extends Algo {

    /**
     * Kept as a field because calculate posts the finished list through it, while the input
     * channel is only needed while the constructor registers it.
     */
    private final ChannelDescription<TrackList> outputChannel;

    public static final String NAME_KEY = "create_track_list_name";

    public static final String DISPLAY_NAME = "Create Track List";

    public static long counter = 0L;

    public CreateTrackListAlgo(ApplicationContext applicationContext, ClcLocalizable localization) {
        super(applicationContext, localization);
        // Inputs are typed as Track; each getString call uses the English text as fallback for its
        // key.
        ChannelDescription<Track> inputTracks = new ChannelDescription<>(
                getString("create_track_list_input_channel_key",
                        "Tracks"),
                getString("create_track_list_input_channel_description",
                        "All tracks for a TrackList"),
                Track.class,
                "tracks-input");
        addInputChannel(inputTracks.createDefaultInputChannel());
        outputChannel = new ChannelDescription<>(
                getString("create_track_list_output_channel_name",
                        "Track List"),
                getString("create_track_list_output_channel_description",
                        "The tracklist"),
                TrackList.class,
                "tracklist-output");
        addOutputChannel(outputChannel.createDefaultOutputChannel());
    }

    public CreateTrackListAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, DISPLAY_NAME);
    }

    @Override
    public void checkParametersAndInput(Target<String> errors) {
        // Validation stops at the first problem: each early return leaves exactly one error in
        // errors and skips the superclass checks, which run only when every input passes.
        KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        if (!inputIterator.hasNext()) {
            errors.put("No input tracks given");
            return;
        }
        final Optional<Track<?>> maybeFirstTrack = asTrack(
                inputIterator.next(), errors);
        if (!maybeFirstTrack.isPresent()) {
            return;
        }
        // Each later genome is compared with the first track's genome only, never with the others;
        // with tracks A, B and C the checks are A against B and A against C.
        final Genome firstGenome = maybeFirstTrack.get().getGenome();
        while (inputIterator.hasNext()) {
            final Optional<Track<?>> maybeOtherTrack = asTrack(
                    inputIterator.next(), errors);
            if (!maybeOtherTrack.isPresent()) {
                return;
            }
            if (!firstGenome.isCompatible(maybeOtherTrack.get().getGenome())) {
                errors.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
                return;
            }
        }
        super.checkParametersAndInput(errors);
    }

    /**
     * Returns the object as a track, or records an error naming the object and its type and
     * returns empty so the caller can stop.
     */
    private Optional<Track<?>> asTrack(ClcObject maybeTrack,
                                       Target<String> errors) {
        if (maybeTrack instanceof Track<?>) {
            return Optional.of((Track<?>) maybeTrack);
        } else {
            errors.put(String.format("Input not a track: '%s' has type '%s'",
                    maybeTrack.getName(), maybeTrack.getTypeName()));
            return Optional.empty();
        }
    }

    @Override
    public void calculate(OutputHandler outputHandler,
                          CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        // The empty case is checked again here because calculate throws an AlgoException instead
        // of collecting errors.
        if (!inputIterator.hasNext()) {
            throw new AlgoException(
                    "Select at least one track to create a track list.");
        }
        // This cast and the one in the loop assume the rule checkParametersAndInput reports on,
        // that every input is a track; the list's genome comes from this first track.
        Track<?> firstTrack = (Track<?>) inputIterator.next();
        TrackList output = FactoryManager.getInstance().getTrackFactory()
                .createTrackList(
                        getString("create_track_list_output_channel_name",
                                "Track List"),
                        firstTrack.getGenome()
                );
        HistoryEntry history = new HistoryEntry(this.getName(),
                this.getApplicationContext());
        // Adding the tracks and the history happens between startNoUndoBlock and endNoUndoBlock,
        // so these two calls must stay paired around every change to output.
        output.startNoUndoBlock();

        output.add(firstTrack);
        // The history refers to each track in the same order the tracks are added to the list.
        history.addReferredObject(firstTrack);
        while (inputIterator.hasNext()) {
            Track<?> t = (Track<?>) inputIterator.next();
            output.add(t);
            history.addReferredObject(t);
        }
        output.addHistory(history);
        output.endNoUndoBlock();
        // Posting happens only after endNoUndoBlock, so the list leaves the algorithm with its
        // block closed.
        post(outputChannel, outputHandler, output);
    }

    @Override
    public String getClassKey() {
        return "create_track_list";
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    @Override
    public long generateAlgoVersionUID() {
        return 0L;
    }
}
