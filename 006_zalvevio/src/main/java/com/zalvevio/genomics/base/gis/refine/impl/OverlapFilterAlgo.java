/*
 * Filters track items by whether they overlap any item from one or more chosen overlap tracks,
 * keeping either the overlapping or the non-overlapping ones according to a parameter. processItem
 * receives, for one main item, a list of iterators over candidate items, tests them with
 * isOverlapping and returns the annotatable or null. Both the overlap tracks and the keep flag are
 * read through a FilterBasedOnOverlapParameters built fresh from the current parameters.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.genomics.base.gis.TrackOverlapTools;
import com.zalvevio.api.genomics.base.gis.algo.AbstractMultipleTrackTypesOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.FilterBasedOnOverlapParameters;

import java.util.Iterator;
import java.util.List;

/**
 * Algorithm for filtering object overlapping a given track
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class OverlapFilterAlgo extends AbstractMultipleTrackTypesOverlapAlgo {

    private static final String ID = "filter_overlapping";
    private static final double VERSION = 1.6;
    public static long algoVersionUID = -4895068971153988850L;

    /**
     * Reads the overlap tracks from the track key of a newly built interpreter;
     * checkParametersAndInput repeats the same lookup.
     */
    protected List<ClcObject> getOverlapTracks() {
        FilterBasedOnOverlapParameters p = new FilterBasedOnOverlapParameters(getParameters());
        return p.key_parameter_track.getClcObjects(getApplicationContext());
    }

    protected boolean mentionFilteredItems() {
        return true;
    }


    public OverlapFilterAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
        FilterBasedOnOverlapParameters p = new FilterBasedOnOverlapParameters(getParameters());
        List<ClcObject> params = p.key_parameter_track.getClcObjects(getApplicationContext());
        // Hands the input iterator and the chosen overlap tracks to the check shared by the filter
        // and annotate algorithms, with problems as the sink for any findings.
        OverlapAlgoUtil.checkParametersAndInputForFilterAndAnnotateAlgos(problems, inputObjectsIterator, params, false);
    }


    @Override
    protected FilterBasedOnOverlapParameters getInterpreter(AlgoParameters parameters) {
        return new FilterBasedOnOverlapParameters(parameters);
    }


    /**
     * The overlap test used by processItem delegates to
     * TrackOverlapTools.isOverlappingZeroLengthOverlapsBorders, so any change to the overlap rule
     * belongs there.
     */
    @Override
    protected boolean isOverlapping(TrackItem<?> item1, TrackItem<?> item2) {
        return TrackOverlapTools.isOverlappingZeroLengthOverlapsBorders(item1, item2);
    }

    /**
     * Returns newAnnotatable when the overlap outcome equals the keep flag, otherwise null. The
     * scan stops at the first overlapping candidate, so later candidates and later iterators are
     * left unread. Example: with keep-overlapping false and one overlapping candidate,
     * isOverlapping becomes true, true differs from false, and null is returned. With no
     * candidates at all, isOverlapping stays false and the item is returned.
     */
    public Annotatable processItem(Annotatable newAnnotatable, TrackItem<?> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
        // The interpreter is rebuilt from the parameters on every call.
        boolean keepOverlapping = this.getInterpreter(getParameters()).getIsKeepOverlapping();
        boolean isOverlapping = false;
        for (Iterator<TrackItem<?>> overlapping : overlappingList) {
            while (overlapping.hasNext()) {
                if (isOverlapping(mainItem, overlapping.next())) {
                    isOverlapping = true;
                    break;
                }
            }
            // Needed because the inner break only leaves the while loop, not the for loop.
            if (isOverlapping) {
                break;
            }
        }
        return keepOverlapping == isOverlapping ? newAnnotatable : null;
    }

    protected String getOutputTag() {
        return "OF";
    }

    @Override
    public String getName() {
        return "Filter Based on Overlap";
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
