/*
 * Pairs trim points with a list of annotations. The one-argument factory supplies an empty list,
 * so callers never have to pass null for "no annotations".
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Collections;
import java.util.List;

final class TrimPointsWithAnnotations {

    private final TrimPoints trimPoints;
    private final List<ClcKeyValue> annotations;

    public TrimPointsWithAnnotations(TrimPoints trimPoints,
            List<ClcKeyValue> annotations) {
        this.trimPoints = trimPoints;
        // The list is stored as passed in, so later changes the caller makes to it show up here.
        this.annotations = annotations;
    }

    public static TrimPointsWithAnnotations of(TrimPoints trimPoints,
            List<ClcKeyValue> annotations) {
        return new TrimPointsWithAnnotations(trimPoints, annotations);
    }

    public static TrimPointsWithAnnotations of(TrimPoints trimPoints) {
        return TrimPointsWithAnnotations.of(trimPoints, Collections.<ClcKeyValue>emptyList());
    }

    public TrimPoints getTrimPoints() {
        return trimPoints;
    }

    public List<ClcKeyValue> getAnnotations() {
        return annotations;
    }
}
