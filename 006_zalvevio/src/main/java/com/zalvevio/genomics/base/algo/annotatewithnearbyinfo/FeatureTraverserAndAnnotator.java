/*
 * Walks the input features of one chromosome in cursor order and keeps a window of two annotation
 * features: the last one lying left of the current input feature and the first one lying right of
 * it. For each input feature, a copy gets the left neighbour's name and distance under the 5'
 * headers and the right neighbour's under the 3' headers, and that copy goes into the result
 * builder. Callers must run moveToCorrectAnnotations, addAnnotations, addToBuilder and
 * moveInputFeature in that order for each feature.
 */
package com.zalvevio.genomics.base.algo.annotatewithnearbyinfo;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

class FeatureTraverserAndAnnotator {

    private final TrackCursor<Feature> inputIterator;

    private final TrackCursor<Feature> annotationIterator;

    /**
     * Either neighbour is null when no annotation exists on that side, for example before the
     * first annotation is read.
     */
    private Feature leftAnnotation = null;

    private Feature rightAnnotation = null;

    private Feature inputFeature;

    FeatureTraverserAndAnnotator(TrackCursor<Feature> inputIterator, TrackCursor<Feature> annotationIterator) {
        this.inputIterator = inputIterator;
        this.annotationIterator = annotationIterator;
        // Loads the first input feature and, if there is one, positions the window for it.
        moveInputFeature(); // sets input feature
        if (hasInputFeature()) {
            moveToCorrectAnnotations();
        }
    }

    void moveInputFeature() {
        if (inputIterator.hasNext()) {
            // The annotations are added to this new Feature built from the cursor's element, and
            // this object is what addToBuilder stores.
            inputFeature = new Feature((Feature) inputIterator.next().get());
        } else {
            inputFeature = null;
        }
    }

    boolean hasInputFeature() {
        return inputFeature != null;
    }

    /**
     * Slides the window forward, shifting right into left, until both sides hold. If the
     * annotations run out while the last one is still left of the input, it becomes the left
     * neighbour and the right side is null.
     */
    void moveToCorrectAnnotations() {
        if (annotationsAreCorrect()) {
            return;
        }

        // Otherwise, we move until we get the right neighbor [rightAnnotation is null allowed]:
        while (annotationIterator.hasNext() && !annotationsAreCorrect()) {
            leftAnnotation = rightAnnotation;
            rightAnnotation = (Feature) annotationIterator.next().get();
        }
        if (rightAnnotation == null) {
            return;
        }
        // annotations exhausted while the last one still lies left of the input feature
        if (annotationIsLeft(rightAnnotation, inputFeature)) {
            leftAnnotation = rightAnnotation;
            rightAnnotation = null;
        }
    }

    void addAnnotations() {
        addLeftAnnotation(leftAnnotation, inputFeature);
        addRightAnnotation(rightAnnotation, inputFeature);
    }

    void addToBuilder(FeatureTrackletBuilder resultBuilder) {
        resultBuilder.add(inputFeature);
    }

    private boolean annotationsAreCorrect() {
        if (leftAnnotation == null && rightAnnotation == null) {
            // An empty window counts as incorrect so the first call always reads at least one
            // annotation.
            return false;
        }
        boolean areCorrect = true;
        if (leftAnnotation != null) {
            areCorrect &= annotationIsLeft(leftAnnotation, inputFeature);
        }
        if (rightAnnotation != null) {
            areCorrect &= annotationIsRight(rightAnnotation, inputFeature);
        }
        return areCorrect;
    }

    private static boolean annotationIsLeft(final Feature annotation, final Feature inputFeature) {
        int fstart, pstart;
        // A minus-strand annotation is positioned by its highest coordinate and any other by its
        // lowest; a 100..200 annotation against an input starting at 150 is left on plus (100<150)
        // but right on minus (200 is not below 150).
        if (annotation.getRegion().getStrand().equals(Region.STRAND_MINUS)) {
            fstart = annotation.getRegion().getLastPos().getMax();
        } else {
            fstart = annotation.getRegion().getFirstPos().getMin();
        }
        pstart = inputFeature.getRegion().getFirstPos().getMin();
        return fstart < pstart;
    }

    private static boolean annotationIsRight(final Feature annotation, final Feature inputFeature) {
        return !annotationIsLeft(annotation, inputFeature);
    }

    private static void addRightAnnotation(final Feature annotation, final Feature inputFeature) {
        if (annotation != null) {
            // Distance from the input's end to the annotation's lowest coordinate: input 100..200,
            // annotation 250..300 gives 50. Overlap makes it negative, which is stored as 0.
            int
                    fstart =
                    annotation.getRegion().getFirstPos().getMin(),
                    distance =
                            fstart - inputFeature.getRegion().getLastPos().getMax();
            inputFeature.addAnnotation(AnnotateWithNearbyInformationAlgo.HEADER_3P, annotation.getName());
            inputFeature.addAnnotation(AnnotateWithNearbyInformationAlgo.HEADER_3P_DISTANCE, distance > 0 ? distance : 0);
        }
    }

    private static void addLeftAnnotation(final Feature annotation, final Feature inputFeature) {
        if (annotation != null) {
            int
                    fend =
                    annotation.getRegion().getLastPos().getMax(),
                    distance =
                            inputFeature.getRegion().getFirstPos().getMin() - fend;
            inputFeature.addAnnotation(AnnotateWithNearbyInformationAlgo.HEADER_5P, annotation.getName());
            inputFeature.addAnnotation(AnnotateWithNearbyInformationAlgo.HEADER_5P_DISTANCE, distance > 0 ? distance : 0);
        }
    }

}
