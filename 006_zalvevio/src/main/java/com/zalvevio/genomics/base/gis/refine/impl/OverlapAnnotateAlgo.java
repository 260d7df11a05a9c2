/*
 * Annotates items of input tracks with information taken from overlapping items in the chosen
 * overlap tracks. calculate first builds the full annotation key list from the overlap tracks and
 * stores it in a field, then hands control to the superclass calculation. db_xref and gene-link
 * keys are left out when the first input is a variant track. processItem passes the stored list to
 * OverlapAlgoUtil.annotateFeatureOrVariant as the keys to write first, so calculate must run
 * before any processItem call.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.genomics.base.gis.algo.AbstractMultipleTrackTypesOverlapAlgo;
import com.zalvevio.api.genomics.base.gis.parameter.AnnotateWithOverlapInformationParameters;

import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 6)
public class OverlapAnnotateAlgo extends AbstractMultipleTrackTypesOverlapAlgo {

    public static final String NAME = "Annotate with Overlap Information";
    private static final String ID = "annotate_overlapping";
    private static final double VERSION = 1.8;
    public static long algoVersionUID = 2908662030428037902L;
    /**
     * Null until calculate runs; processItem passes it on to be iterated, where null would fail.
     */
    private List<String> annotationKeys = null;

    public OverlapAnnotateAlgo(ApplicationContext appContext) {
        super(appContext);
    }

    @Override
    protected AnnotateWithOverlapInformationParameters getInterpreter(AlgoParameters parameters) {
        return new AnnotateWithOverlapInformationParameters(parameters);
    }

    protected List<ClcObject> getOverlapTracks() {
        AnnotateWithOverlapInformationParameters p = getInterpreter(getParameters());
        // Builds a new interpreter on each call and reads the overlap tracks from the current
        // parameters.
        return p.key_parameter_track.getClcObjects(getApplicationContext());
    }

    protected boolean mentionFilteredItems() {
        return true;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        Track<?> firstInput = getInputs(Track.class).get(0);
        List<ClcObject> overlapTracks = new AnnotateWithOverlapInformationParameters(getParameters()).key_parameter_track.getClcObjects(getApplicationContext());
        // Only the first input's type decides whether db_xref keys are excluded; the shared checks
        // require all inputs to have the same type.
        this.annotationKeys = OverlapAlgoUtil.calculateAnnotationKeys(overlapTracks, firstInput instanceof VariantTrack);
        super.calculate(handler, objectModificationExecutor);
    }

    protected Annotatable processItem(Annotatable newAnnotatable, TrackItem<?> mainItem, List<Iterator<TrackItem<?>>> overlappingList) {
        // Parameters are read again for every processed item; the duplicate setting decides
        // whether repeated key-value pairs are written again.
        boolean noDuplicateAnnotations = new AnnotateWithOverlapInformationParameters(getParameters()).noDublicateAnnotations.get();
        // The lambda routes the overlap test to this algorithm's inherited isOverlapping.
        OverlapAlgoUtil.annotateFeatureOrVariant(newAnnotatable, mainItem, overlappingList, (mainTrackItem, otherTrackItem) -> this.isOverlapping(mainTrackItem, otherTrackItem), noDuplicateAnnotations, annotationKeys);
        return newAnnotatable;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getOutputTag() {
        return "OA";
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
