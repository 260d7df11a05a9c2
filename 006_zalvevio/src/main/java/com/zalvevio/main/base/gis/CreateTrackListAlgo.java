/*
 * Gathers the input tracks into one new track list and posts it on the algorithm's single output
 * channel. checkParametersAndInput must accept the inputs first. It reports an empty input, any
 * object that is not a Track, or a track whose genome is not compatible with the first track's
 * genome. calculate then reads the input iterator again and builds the list on the first track's
 * genome. It adds every track in input order and attaches a history entry that refers to each of
 * them.
 */
package com.zalvevio.main.base.gis;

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
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackList;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Optional;

/**
 * Declares the thread range with both the minimum and the maximum set to one.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class CreateTrackListAlgo extends Algo {

    public static final String NAME = "Create Track List";

    public static final String NAME_KEY = "create_track_list_name";
    private static final String OUTPUT_CHANNEL_DESCRIPTION = "The tracklist";
    private static final String OUTPUT_CHANNEL_NAME = "Track List";
    private static final String INPUT_CHANNEL_DESCRIPTION = "All tracks for a TrackList";
    private static final String INPUT_CHANNEL_NAME = "Tracks";
    private static final String ID = "create_track_list";
    private static final double VERSION = 1.1;
    public static long algoVersionUID = 51401L;

    /**
     * Input channel typed to Track; the constructor registers it together with the TRACK_LIST
     * output channel.
     */
    public static final ChannelDescription<Track> INPUT_TRACKS = new ChannelDescription<Track>(INPUT_CHANNEL_NAME, INPUT_CHANNEL_DESCRIPTION, Track.class, "tracks-input");

    public static final ChannelDescription<TrackList> TRACK_LIST = new ChannelDescription<>(OUTPUT_CHANNEL_NAME, OUTPUT_CHANNEL_DESCRIPTION, TrackList.class, "tracklist-output");

    public CreateTrackListAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_TRACKS.createDefaultInputChannel());
        addOutputChannel(TRACK_LIST.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // check that the input tracks share the same genome
        KnownEndIterator<? extends ClcObject> it = getInputObjectsIterator();
        if (!it.hasNext()) {
            problems.put("No input tracks given");
            return;
        } else {
            // Each check returns at the first problem, so at most one non-track or genome message
            // is reported even when several inputs are bad.
            Optional<Track<?>> first = asTrack(it.next(), problems);
            if (!first.isPresent()) {
                return;
            }
            // Every later track is compared only with this first genome, not with the others; for
            // tracks A, B, C the checks are A against B and A against C.
            Genome genome = first.get().getGenome();
            while (it.hasNext()) {
                Optional<Track<?>> next = asTrack(it.next(), problems);
                if (!next.isPresent()) {
                    return;
                }
                if (!genome.isCompatible(next.get().getGenome())) {
                    problems.put(StringResources.TRACK_GENERIC_INCOMPATIBLE_GENOMES);
                    return;
                }
            }
            // The base class checks run only when every input is a track on a compatible genome.
            super.checkParametersAndInput(problems);
        }

    }

    /**
     * Returns the object as a track, or reports its name and type name and returns empty so the
     * caller stops checking.
     */
    private Optional<Track<?>> asTrack(ClcObject o, Target<String> problems) {
        if (!(o instanceof Track)) {
            problems.put(String.format("Input not a track: '%s' has type '%s'", o.getName(), o.getTypeName()));
            return Optional.empty();
        } else {
            return Optional.of((Track) o);
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        KnownEndIterator<? extends ClcObject> it = getInputObjectsIterator();
        if (!it.hasNext()) {
            throw new AlgoException("Select at least one track to create a track list.");
        }
        // This cast and the one in the loop rely on every input having passed the Track check
        // above.
        Track<?> first = (Track<?>) it.next();
        // The list takes its genome from the first track, and its name is the fixed text shown
        // rather than the localized getName value.
        TrackList trackList = FactoryManager.getInstance().getTrackFactory().createTrackList("Track List", first.getGenome());
        HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
        // The additions and the history entry sit between startNoUndoBlock and endNoUndoBlock,
        // which are called as a pair.
        trackList.startNoUndoBlock();
        trackList.add(first);
        // The history entry refers to every track added, the first one included, in the same order
        // as the list.
        entry.addReferredObject(first);
        while (it.hasNext()) {
            Track<?> next = (Track<?>) it.next();
            trackList.add(next);
            entry.addReferredObject(next);
        }
        trackList.addHistory(entry);
        trackList.endNoUndoBlock();
        // Posting comes after the no-undo block is closed, so the handler receives the finished
        // list.
        post(TRACK_LIST, handler, trackList);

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
