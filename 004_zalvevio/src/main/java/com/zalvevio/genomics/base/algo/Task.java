package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * An interface representing a particular (type of) task. This exists to
 * provide status and results of running the task.
 * @param <T> The type of result that the task produces
 */
public interface Task<T> {
    /**
     * Runs the task to completion, updating the progress of the task in its Activity.
     * @return The result of the completed task
     * @throws InterruptedException If the task is cancelled
     */
    T run() throws InterruptedException;

    /**
     * This interface describes the object that is used to build
     * the product that TrackTask produces.
     * @param <T> The type of product that the TaskSink creates
     */
    interface TaskSink<T> extends Cleanupable {
        /**
         * Called when a new tracklet is being mapped and examined. Here, the internal structures
         * of the product being created should be prepared for mapping.
         */
        void startTracklet( MatchTracklet track);

        /**
         * Called when TrackTask has finished mapping a tracklet. Any last actions
         * for the current tracklet can be performed here.
         * This can be used to throw InterruptedException, if the main thread was disturbed
         */
        void finishTracklet() throws InterruptedException;

        /**
         * For each alignment in a tracklet, this function is called, with
         * the alignment and an associated read group. 
         * @param alignment Alignment added for the task
         * @param group Read group of `alignment`
         */
        void addAlignment( ScatteredLocalAlignment alignment, ReadGroup group);

        /**
         * After the track has been visited, this method is called and the accumulated
         * results are returned. The implementor should perform any sanity checks and
         * cleanups himself, prior to returning.
         * @return The product created
         */
        T result();        
    }
}
