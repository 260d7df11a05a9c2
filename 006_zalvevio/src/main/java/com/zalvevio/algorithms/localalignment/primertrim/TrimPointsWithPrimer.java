/*
 * Pairs the trim points for a read with the primer feature it hit. It also derives the read
 * annotation PrimerId from that primer's own PrimerId annotation.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Collections;
import java.util.List;

/**
 * A value object glueing together the {@link Feature} of a Primer-hit
 * and the trim points for the read hitting the primer.
 */
public final class TrimPointsWithPrimer {

    private final TrimPoints trimPoints;
    private final Feature primer;

    public TrimPointsWithPrimer(TrimPoints trimPoints, Feature primer) {
        Null.check(trimPoints, primer);
        this.trimPoints = trimPoints;
        this.primer = primer;
    }

    public static TrimPointsWithPrimer of(TrimPoints trimPoints, Feature primer) {
        return new TrimPointsWithPrimer(trimPoints, primer);
    }

    public TrimPoints getTrimPoints() {
        return trimPoints;
    }

    public Feature getPrimer() {
        return primer;
    }

    /**
     * Builds a one-element list with the key PrimerId and the primer's first PrimerId value.
     * getPrimerId's exception applies here too.
     */
    public List<ClcKeyValue> getAnnotations() {
        return getAnnotations(getPrimerId());
    }

    private List<ClcKeyValue> getAnnotations(Object primerId) {
        return Collections.singletonList(new ClcKeyValue("PrimerId", primerId));
    }

    public Object getPrimerId() {
        // Only the first value is used when the primer carries several. A primer with none makes
        // the method throw, because a trimmed read could not be tagged without it.
        Object[] annotation = primer.getAnnotation("PrimerId");
        if (annotation.length == 0)
            throw new IllegalArgumentException("The primers in the parameter track are required to have an annotation named: PrimerId");
        return annotation[0];
    }
}
