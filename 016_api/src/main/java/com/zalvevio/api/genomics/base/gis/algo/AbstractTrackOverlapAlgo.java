/*
 * Base for algorithms that make one output track per input track from its overlaps with parameter
 * tracks. calculateDo loops over the inputs, calls a CreateTrack callback for each, copies the
 * input's classifications and a history entry onto the result, optionally posts item counts, and
 * posts all new tracks together once every input is done. New tracks are registered with a
 * TemporaryObjectManager until posted; the outer overload calls disposeAll in a finally block
 * after the inner one has deregistered what it posted, so on a failure the tracks created so far
 * are still registered when disposeAll runs. Parameter tracks come from the interpreter's key
 * objects, and createOverlappingIterator filters an item iterator down to items overlapping a main
 * item.
 */
package com.zalvevio.api.genomics.base.gis.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.gis.TrackOverlapTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.IntSupplier;

/**
 * Utility class that pair up items on chromosomes.
 */
public abstract class AbstractTrackOverlapAlgo extends Algo {
    /**
     * The description is handed to Algo unchanged.
     */
    public AbstractTrackOverlapAlgo(ApplicationContext applicationContext, ClcLocalizable description) {
        super(applicationContext, description);
    }

    /**
     * Builds the algorithm with a null description.
     */
    public AbstractTrackOverlapAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    /**
     * Create the history entry for the target track
     */
    protected final HistoryEntry getHistoryEntry(ClcObject targetTrack, Track<?> sourceTrack) {
        // Fails fast with an AssertionError when the subclass's interpreter reports no keys,
        // before the enriched history entry is created.
        AlgoParametersInterpreter interpreter = getInterpreter(getParameters());
        if(interpreter.getKeys().size() == 0) {
            throw new AssertionError(interpreter.getClass().getName() + " should override getKeys()");
        }
        return AlgoHistoryTools.createEnrichedEntry(targetTrack, this);
    }
    
    /**
     * Called again on every use with the current parameters; getHistoryEntry and
     * getParameterTracks both depend on it.
     */
    protected abstract AlgoParametersInterpreter getInterpreter(AlgoParameters parameters);

    /**
     * @return the tag added to the name of the output track.
     */
    protected abstract String getOutputTag();
    
    /**
     * Collects tracks from every ClcObjectKey in key order, then in the order each key returns its
     * objects; other key types and non-track objects are skipped. A key whose objects resolve to
     * null gives an AlgoException, and an empty key collection gives an AssertionError.
     */
    protected List<Track<?>> getParameterTracks() throws AlgoException {
        List<Track<?>> tracks = new ArrayList<>();
        AlgoParametersInterpreter interpreter = getInterpreter(getParameters());
        Collection<Key<?>> keyObjects = interpreter.getKeyObjects();
        if(keyObjects.size() == 0) {
            throw new AssertionError(interpreter.getClass().getName() + " should override getKeyObjects()");
        }
        
        for (Key<?> key : keyObjects) {
            if (key instanceof ClcObjectKey) {
                List<ClcObject> clcObjects = ((ClcObjectKey) key).getClcObjects(getApplicationContext());
                if (clcObjects == null)
                    throw new AlgoException("Could not resolve track: " + key.getUserString());
                for (ClcObject clcObject : clcObjects) {
                    if (clcObject instanceof Track<?>) {
                        tracks.add((Track<?>) clcObject);
                    }
                }
            }
        }
        return tracks;
    }
    
    /**
     * Overridable hook used by createOverlappingIterator; by default delegates to
     * TrackOverlapTools.
     */
    protected boolean isOverlapping(TrackItem<?> i1, TrackItem<?> i2) {
        return TrackOverlapTools.isOverlapping(i1, i2);
    }

    /**
     * Iterate over given items that overlap with the main item
     */
    protected Iterator<TrackItem<?>> createOverlappingIterator(final TrackItem<?> main, final Iterator<TrackItem<?>> itemsIterator) {
        // Wraps the source iterator and keeps one look-ahead item, skipping items that do not
        // overlap main; e.g. for source items A (overlapping), B (not), C (overlapping) it yields
        // A then C. The source iterator is consumed while iterating.
        return new Iterator<TrackItem<?>>() {
            // Initialised on construction, so the source iterator is already advanced to the first
            // overlapping item before hasNext is first called.
            TrackItem<?> next = getNext(itemsIterator);
            private TrackItem<?> getNext(Iterator<TrackItem<?>> iterator) {
                while(iterator.hasNext()) {
                    TrackItem<?> next  = iterator.next();
                    if(isOverlapping(main, next)) {
                        return next;
                    }
                }
                return null;
            }
            
            @Override
            public boolean hasNext() {
                // A null look-ahead means the source is exhausted with no further overlapping
                // item.
                return next != null;
            }

            @Override
            public TrackItem<?> next() {
                if(next == null) {
                    throw new NoSuchElementException();
                }
                TrackItem<?> ret = next;
                // Fetches the next look-ahead before returning, which may consume several
                // non-overlapping source items.
                next = getNext(itemsIterator);
                return ret;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
        
    }
    
    /**
     * Callback that turns one input object into a new track, reporting progress to the given
     * activity.
     */
    protected interface CreateTrack<T> {
        T createTrack(ClcObject inputTrack, Activity activity) throws InterruptedException, AlgoException;
    }

    /**
     * Hook controlling whether calculateDo posts the filtered and result counts after each input
     * track.
     */
    protected boolean mentionFilteredItems() {
        return true;
    }

    /**
     * Runs the work with a fresh TemporaryObjectManager and calls disposeAll on it whether the
     * work succeeds or fails.
     */
    public <T extends Track<?>> void calculateDo(OutputHandler handler, CreateTrack<T> createTrack, IntSupplier filterCount, IntSupplier resultCount, ChannelDescription<T> channel) throws AlgoException,InterruptedException {
        TemporaryObjectManager tmpObjects = new TemporaryObjectManager();
        try {
            calculateDo(handler, createTrack, filterCount, resultCount, channel, tmpObjects);
        } finally {
            tmpObjects.disposeAll();
        }
    }

    /**
     * Creates a new track for each input track, copies the classifications and history onto it
     * and posts all new tracks to the output channel.
     * 
     * @param handler where the output goes
     * @param createTrack creates the new track from an input track
     * @param filterCounter gets the number of items that were filtered
     * @param resultCounter gets the number of items in the result
     * @param outputChannel the channel the new tracks are posted to
     * @param objectManager keeps track of the new tracks until they are posted
     */
    public <T extends Track<?>> void calculateDo(OutputHandler handler, CreateTrack<T> createTrack,
            IntSupplier filterCounter, IntSupplier resultCounter, ChannelDescription<T> outputChannel, TemporaryObjectManager objectManager) throws AlgoException,InterruptedException {

        Activity mainActivity = getActivity();
        KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();        
        List<T> toBePosted = new ArrayList<T>();
        while (inputIterator.hasNext()) {
            // Each input gets an equal share of progress, e.g. with 4 inputs each gets 0.25, of
            // which 0.9 goes to createTrack.
            Activity inputTrackAct = mainActivity.getChildActivity(1.0 / getInputObjectsCount());
            // Every input object is cast to Track, so inputs of other types end in a
            // ClassCastException.
            Track<?> mainTrack = ((Track<?>)inputIterator.next());
            inputTrackAct.checkStop();
            T newTrack = createTrack.createTrack(mainTrack, inputTrackAct.getChildActivity(0.9));     
            // Registered right after creation so the outer overload can dispose it if a later step
            // fails.
            objectManager.registerClcObject(newTrack);
            // Classification and history changes on the new track are made inside a no-undo block.
            newTrack.startNoUndoBlock();
            inputTrackAct.setCurrentActivity("Adding classifiations");
            Map<String, String> classifications = mainTrack.getClassifications();
            for(Map.Entry<String, String> e : classifications.entrySet()) {
                newTrack.putClassification(e.getKey(), e.getValue());
            }
            // Uses the interpreter check in getHistoryEntry, so a subclass without keys fails here
            // after the track was created and registered.
            newTrack.addHistory(getHistoryEntry(newTrack, mainTrack));
            newTrack.endNoUndoBlock();
            toBePosted.add(newTrack);
            // The suppliers are read after createTrack has run for this input, so the counts
            // describe this input's track.
            if(mentionFilteredItems()) {
                handler.postStatus("Number of items filtered: "+Integer.toString(filterCounter.getAsInt()) , this);
                handler.postStatus("Number of items in the result: "+ Integer.toString(resultCounter.getAsInt()) , this);
            }
            inputTrackAct.setProgress(1.0);    
        }
        // Posting happens once, after all inputs; if any input fails, no track from this run is
        // posted.
        post(outputChannel, handler, toBePosted);
        // Posted tracks are deregistered so the later disposeAll leaves them alone.
        objectManager.deregisterClcObjects(toBePosted);
        mainActivity.setProgress(1.0);
    }
}
