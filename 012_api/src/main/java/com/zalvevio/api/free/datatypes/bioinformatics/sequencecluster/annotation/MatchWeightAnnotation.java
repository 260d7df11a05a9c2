/*
 * Stores integer match weights as annotations on sequences, and a flag annotation on a cluster
 * saying its matches carry weights. Weights are kept non-negative, and readers report a missing or
 * invalid weight as -1.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.Iterator;

public final class MatchWeightAnnotation {

    private static final String CLUSTER_KEY = "match_weight";

    private static final String KEY = "match_weight";

    private MatchWeightAnnotation() {
    }

    /**
     * The flag is the presence of the annotation itself, so a null value is stored and
     * getMatchesHaveWeights tests only presence.
     */
    public static void setMatchesHaveWeights(final SequenceCluster cluster, final boolean b) {
        if (b) {
            cluster.addAnnotation(CLUSTER_KEY, null);
        } else {
            cluster.removeAnnotation(CLUSTER_KEY);
        }
    }

    public static boolean getMatchesHaveWeights(final SequenceCluster cluster) {
        return cluster.hasAnnotation(CLUSTER_KEY);
    }

    /**
     * Sequences without a weight count as -1, so weights 3, 7 and one unweighted sequence give
     * (-1, 7). With no sequences max stays 0 below min, so min is reset and the result is (0, 0).
     */
    public static DoubleInt getMinMaxWeights(Iterator<BasicSequence> matches) {
        int min = Integer.MAX_VALUE;
        int max = 0;
        while(matches.hasNext()) {
            final int w = getWeight(matches.next());
            if (w < min) {
                min = w;
            }
            if (max < w) {
                max = w;
            }
        }
        if (max < min) {
            min = 0;
        }
        return new DoubleInt(min, max);
    }

    public static int getWeight(final BasicSequence bs) {
        if (hasWeight(bs)) {
            return ((Integer)bs.getAnnotation(KEY)).intValue();
        } else {
            return -1;
        }
    }

    /**
     * Only a non-negative Integer counts as a weight; any other value under the key, or none,
     * counts as absent.
     */
    public static boolean hasWeight(final BasicSequence bs) {
        final Object o = bs.getAnnotation(KEY);
        return o instanceof Integer && 0 <= ((Integer)o).intValue();
    }

    /**
     * Negative weights are rejected so that -1 stays free to mean "no weight" in getWeight.
     */
    public static void setWeight(final BasicSequence bs, final int weight) {
        if (weight < 0) {
            throw new IllegalArgumentException("Weight must be non-negative, was: " + weight);
        }
        bs.addAnnotation(KEY, Integer.valueOf(weight));
    }

    public static void clearWeight(final BasicSequence bs) {
        bs.removeAnnotation(KEY);
    }
}
