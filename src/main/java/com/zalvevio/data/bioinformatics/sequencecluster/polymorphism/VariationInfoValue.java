/*
 * Holds one variation's persisted fields as plain public data with no logic. Unlike the cluster
 * values, it extends AbstractValue directly.
 */
package com.zalvevio.data.bioinformatics.sequencecluster.polymorphism;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.algorithms.variation.AminoAcidChange;
import com.zalvevio.api.clc.algorithms.variation.DnaChange;
import com.zalvevio.data.AbstractValue;
import java.util.List;
import java.util.Map;

/**
 * Saved state of VariationInfo: its writeReplace fills these fields and its restoreState reads them back.
 */
public class VariationInfoValue extends AbstractValue {

    /**
     * Java serialization matches this against the stored stream, so changing it breaks reading of
     * streams written earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Start and end pairs are stored as given, and nothing here checks their order.
     */
    public int alignEnd;
    public int alignStart;
    public byte[][] alleleVariations;
    public List<AminoAcidChange> aminoAcidChanges;
    /**
     * The map's values are List<Object>, so readers must cast each entry.
     */
    public Map<String, List<Object>> annotations;
    public double[] averageQualities;
    public int consensusEnd;
    public int consensusStart;
    public int coverage;
    public List<String> dbXrefs;
    public List<DnaChange> dnaChanges;
    public int[] forwardCounts;
    public int mainEnd;
    public int[] mainMap;
    public int mainStart;
    public byte[] mainSymbols;
    public String name;
    public List<Pair<String, String>> overlappingFeatures;
    public double probability;
    public int[] reverseCounts;
    public byte strand;
    public String type;
    public int[] variationCounts;
}
