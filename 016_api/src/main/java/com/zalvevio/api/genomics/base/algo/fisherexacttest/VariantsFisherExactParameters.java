/*
 * Holds the settings for comparing variant tracks against control variant tracks: the control
 * tracks, a maximum P-value cutoff, a P-value correction mode and a thread count. Each setting is
 * a typed key bound to this interpreter, so its value is stored in the wrapped AlgoParameters. One
 * KeyContainer gathers all four keys and answers key listing and reset to defaults. The typed
 * getters and setters read and write values only through the keys, so there is no separate copy of
 * any value to keep in step.
 */
package com.zalvevio.api.genomics.base.algo.fisherexacttest;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Collection;
import java.util.Set;

public class VariantsFisherExactParameters extends AlgoParametersInterpreter
{
    /**
     * Default for cutoffThreshold; the key's 0.0 to 1.0 range holds it.
     */
    private static final double DEFAULT_CUTOFF_THRESHOLD = 0.05;

    /**
     * toString returns the description, so wherever an enum value is shown as text, readers see
     * "Bonferroni" or "FDR" instead of the constant name.
     */
    public enum CorrectPvalue
    {
        UNCORRECTED_PVALUES("Uncorrected P-value"),
        BONFERRONI("Bonferroni"),
        FDR("FDR");

        public final String description;

        CorrectPvalue(String description) {this.description = description;}

        @Override
        public String toString() {return description;}
    }

    /**
     * Mandatory selection of one or more tracks that must be VariantTrack instances. A candidate
     * is added only if it passes both the variation-subtype constraint and the same-genome
     * constraint.
     */
    public final ClcObjectKey controlTracks = Keys.newTrackKey(new TypeTrackSpec("control variant tracks", FeatureTrackType.VARIATION), this, "track")
            .allowedTypes(VariantTrack.class)
            .allowAddWhen(SelectionAddConstraint.FEATURE_VARIATION_SUBTYPE)
            .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
            .withOptionKey("control")
            .labelled("Control variant tracks")
            .describedAs("Select control variant tracks")
            .mandatory()
            .done();

    /**
     * Both bounds are inclusive, so 0.0 and 1.0 are accepted and 1.01 is out of range.
     */
    public final DoubleKey cutoffThreshold = Keys.newDoubleKey(this, "cutOffThreshold")
            .withOptionKey("maximum-p-value")
            .defaultsTo(DEFAULT_CUTOFF_THRESHOLD)
            .minMax(0.0, true, 1.0, true)
            .labelled("Maximum P-value")
            .describedAs("Maximum P-value threshold. Only variants with a P-value below this threshold will be reported.")
            .mandatory()
            .done();

    /**
     * The key is stored under the name "alignmentMode", not under the field name. getKeys reports
     * stored names, so changing that string changes what is reported and looked up.
     */
    public final EnumKey<CorrectPvalue> correctPvalue = Keys.newEnumKey(this,"alignmentMode", CorrectPvalue.class)
            .withOptionKey("correct-p-value")
            .defaultsTo(CorrectPvalue.UNCORRECTED_PVALUES)
            .labelled("Type of P-value")
            .describedAs("Correct P-values for multiple testing.")
            .mandatory()
            .done();

    /**
     * Built by AvailableThreadsParameters, not by Keys. It sits in the container with the other
     * keys, so it is listed and reset with them.
     */
    public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

    /**
     * Only keys listed here are returned by getKeys and getKeyObjects and reset by setToDefault. A
     * new key must be added here as well.
     */
    private final KeyContainer keys = new KeyContainer(cutoffThreshold, controlTracks, correctPvalue, threadCount);

    public VariantsFisherExactParameters(AlgoParameters algoParameters)
    {
        super(algoParameters);
    }

    //--- Getters and setters -------------------------------------------------------------------------------------------------------------

    public void setCutoffThreshold(double cutoffThreshold)
    {
        this.cutoffThreshold.put(cutoffThreshold);
    }

    public double getCufoffThreshold()
    {
        return this.cutoffThreshold.get();
    }

    public void setCorrectPvalue (CorrectPvalue correctPvalue)
    {
        this.correctPvalue.put(correctPvalue);
    }

    public CorrectPvalue getCorrectPvalue ()
    {
        return this.correctPvalue.get();
    }

    @Override
    public Set<String> getKeys()
    {
        return keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects()
    {
        return keys.getKeys();
    }

    public void setToDefault()
    {
        keys.setToDefault();
    }

    /**
     * Fixed identifier string, not derived from this class's package or name. Moving or renaming
     * the class leaves it unchanged.
     */
    public String getClassKey()
    {
        return "com.zalvevio.genomics.base.gis.compare.fisher.VariantsFisherExactParameters";
    }
}
