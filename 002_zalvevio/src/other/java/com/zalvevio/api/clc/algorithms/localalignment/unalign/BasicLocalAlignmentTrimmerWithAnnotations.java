/*
 * Pairs a trimmer with key-value annotations. Realigner attaches these to every feature it builds
 * from that trimmer's trimmed regions.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.util.Collections;
import java.util.List;

public class BasicLocalAlignmentTrimmerWithAnnotations {
    private final BasicLocalAlignmentTrimmer trimmer;
    private final List<ClcKeyValue> annotations;

    private BasicLocalAlignmentTrimmerWithAnnotations(BasicLocalAlignmentTrimmer trimmer, List<ClcKeyValue> annotations) {
        this.trimmer = trimmer;
        this.annotations = annotations;
    }

    /**
     * The list is stored as given, not copied.
     */
    public static BasicLocalAlignmentTrimmerWithAnnotations of(BasicLocalAlignmentTrimmer trimmer, List<ClcKeyValue> annotations) {
        return new BasicLocalAlignmentTrimmerWithAnnotations(trimmer, annotations);
    }

    /**
     * Uses an immutable empty list, so adding to the result of getAnnotations() throws.
     */
    public static BasicLocalAlignmentTrimmerWithAnnotations of(BasicLocalAlignmentTrimmer trimmer) {
        return of(trimmer, Collections.emptyList());
    }

    public BasicLocalAlignmentTrimmer getTrimmer() {
        return trimmer;
    }

    public List<ClcKeyValue> getAnnotations() {
        return annotations;
    }
}
