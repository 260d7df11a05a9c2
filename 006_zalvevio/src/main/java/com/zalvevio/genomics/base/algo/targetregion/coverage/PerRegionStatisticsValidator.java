/*
 * Reports whether a set of annotation keys contains the name of every Metric constant; extra keys
 * are ignored, and an empty set returns false.
 */
package com.zalvevio.genomics.base.algo.targetregion.coverage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class PerRegionStatisticsValidator {

    public static final Set<Metric> EXPECTED_ANNOTATION_KEYS =
            Collections.unmodifiableSet(EnumSet.allOf(Metric.class));

    public static boolean hasAllAnnotations(Set<Object> observedKeys) {
        boolean anyExpectedKeyIsMissing = EXPECTED_ANNOTATION_KEYS.stream()
                .anyMatch(k -> !observedKeys.contains(k.getName()));
        return !anyExpectedKeyIsMissing;
    }
}
