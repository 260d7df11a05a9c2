/*
 * Holds one structural variant: its region, type, variant, reference and repeat sequences, support
 * counts, ratio, complexity, and breakpoint and mapping-score lists. It can be turned into a
 * Feature carrying one note per table column, or, when only one of the two sequences is present
 * and the region is not longer than the sequence, into a single Variant. compareTo orders variants
 * by the start of the region's first position, and the converter's sorts rely on this. The arrays
 * and lists are stored exactly as passed in. The string getters sort the stored lists in place.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationFactory;
import com.zalvevio.api.clc.math.functions.MathTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Structural Variant
 */
@SuppressWarnings({"null","CloneableImplementsClone"})
public final class StructuralVariant implements Serializable, Comparable<StructuralVariant> {

    private static final long serialVersionUID = 759357247665167331L;
    private final Region r;
    private final StructuralVariantFeatureTypes type;

    private final String note;
    private final int numberOfSignatures;
    private final int numberOfReads;
    private final double ratio;
    private final double complexity;
    private final List<Integer> leftBreakpoints;
    private final List<Integer> rightBreakpoints;
    private final List<Double> mappingScores;

    private final byte[] repeatSequence;
    private final byte[] variantSequence;
    private final byte[] referenceSequence;

    /**
     * Constructor
     *
     * @param region
     * @param type
     * @param variantSequence
     * @param referenceSequence
     * @param repeatSequence
     * @param note
     * @param numberOfReads
     * @param ratio
     * @param mappingScores
     */
    StructuralVariant(Region region, StructuralVariantFeatureTypes type,
            byte[] variantSequence, byte[] referenceSequence, byte[] repeatSequence, String note,
            int numberOfSignatures, int numberOfReads, double ratio, List<Integer> leftBreakpoints, List<Integer> rightBreakpoints, List<Double> mappingScores,
            double complexity) {
        // The constructor is package-private, so variants can only be created from inside this
        // package.
        this.r = region;
        this.type = type;
        this.variantSequence = variantSequence;
        this.referenceSequence = referenceSequence;
        this.repeatSequence = repeatSequence;
        this.note = note;
        this.numberOfSignatures = numberOfSignatures;
        this.numberOfReads = numberOfReads;
        this.ratio = ratio;
        this.leftBreakpoints = leftBreakpoints;
        this.rightBreakpoints = rightBreakpoints;
        this.mappingScores = mappingScores;
        this.complexity = complexity;
    }

    /**
     * Convert variant to a feature
     * @return feature
     */
    public final Feature asFeature() {
        Feature feature = new Feature(type.getType(), r, type.getType());
        // Each column adds its own note to the feature. Breakpoints and mapping scores are written
        // as sorted, comma-joined strings.
        VariantTableColumns.EVIDENCE.addNote(type.getEvidence(), feature);
        VariantTableColumns.LENGTH.addNote(getVariantLength(), feature);
        VariantTableColumns.REFERENCE_SEQ.addNote(referenceSequence, feature);
        VariantTableColumns.VARIANT_SEQ.addNote(variantSequence, feature);
        VariantTableColumns.REPEAT.addNote(repeatSequence, feature);
        VariantTableColumns.VARIANT_RATIO.addNote(ratio, feature);
        VariantTableColumns.SIGNATURE_COUNT.addNote(numberOfSignatures, feature);

        VariantTableColumns.LEFT_BREAKPOINTS.addNote(getLeftBreakPointAsString(), feature);
        VariantTableColumns.RIGHT_BREAKPOINTS.addNote(getRightBreakPointAsString(), feature);
        VariantTableColumns.MAPPING_SCORES.addNote(getMappingScoresAsString(), feature);
        VariantTableColumns.READ_COUNT.addNote(numberOfReads, feature);
        VariantTableColumns.COMPLEXITY.addNote(complexity, feature);
        return feature;
    }

    public boolean isVariantType() {
        int varLen = Null.length(variantSequence);
        int refLen = Null.length(referenceSequence);

        int posLen = 0;
        // Only the first interval is checked; if it is a BetweenInterval, the position adds no
        // length.
        if (! (r.iterator().next() instanceof BetweenInterval)) { //A between interval contributes no length
            posLen = r.getBoundingInterval().getMaxLength();
        }

        // A region longer than both sequences cannot be a simple insertion or deletion.
        if (posLen > Math.max(varLen, refLen)) {
            return false;
        }

        // Exactly one of the two sequences must be non-empty. Example: a 5-byte variant sequence,
        // no reference and a between interval gives true; the same sequence over a 10-base region
        // gives false.
        return (varLen == 0 && refLen > 0 ||
                varLen > 0 && refLen == 0);
    }

    public Variant[] asVariant() {
        // Returns null both when the variant is not a simple type and when the alteration factory
        // gives no result.
        if (isVariantType()) {

            SequenceAlteration alteration = SequenceAlterationFactory.
                    createHeuristicSequenceAlteration(r.getFirstPos().getMin(), variantSequence, referenceSequence);
            if (alteration == null) {
                return null;
            }
            Variant var = new MappingVariant(alteration, LinkageGroupImpl.createLinkageGroupNone());
            var.addAnnotation(VariantTableColumns.EVIDENCE.toString(), type.getEvidence());
            if (repeatSequence != null) {
                var.addAnnotation(VariantTableColumns.REPEAT.toString(), AlphabetTools.convertToString(repeatSequence, AlphabetTools.getDnaAlphabet()));
            }
            var.addAnnotation(VariantTableColumns.VARIANT_RATIO.toString(), ratio);
            var.addAnnotation(VariantTableColumns.READ_COUNT.toString(), numberOfReads);
            var.addAnnotation(VariantTableColumns.COMPLEXITY.toString(), complexity);
            // A ratio below 0.8 gives heterozygous: 0.5 is heterozygous, while 0.8 and 0.9 are
            // homozygous.
            var.setZygosity(ratio < 0.8 ? Zygosity.Heterozygous : Zygosity.Homozygous);
            return new Variant[] {var};
        }

        return null;
    }


    /**
     * @return the variantLength
     */
    public int getVariantLength() {
        // The length is the largest of the two sequence lengths and the summed length of all
        // intervals that are not between intervals. Example: variant 3, no reference, intervals of
        // 4 and 6 gives 10.
        int varLen = variantSequence != null ? variantSequence.length : 0;
        int refLen = referenceSequence != null ? referenceSequence.length : 0;
        int intervalLen = 0;
        for (Interval i : r) {
            if (!(i instanceof BetweenInterval)) { //Between intervals contribute no length
                intervalLen += i.getMaxLength();
            }
        }
        return MathTools.max(varLen, refLen, intervalLen);
    }

    /**
     * The genomic position for the structural variant
     * @return the region
     */
    public Region getRegion() {
        return r;
    }

    public String getName() {
        return this.type.getName();
    }

    public String getType() {
        return this.type.getType();
    }

    public StructuralVariantFeatureTypes getVariantType() {
        return type;
    }

    /**
     * @return the repeatSequence associated with the structural variant
     */
    public byte[] getRepeatSequence() {
        return repeatSequence;
    }

    /**
     * @return the variantSequence
     */
    public byte[] getVariantSequence() {
        return variantSequence;
    }

    /**
     * @return the referenceSequence
     */
    public byte[] getReferenceSequence() {
        return referenceSequence;
    }

    /**
     * @return number of signatures for the structural variant
     */
    public int getNumberOfSignatures() {
        return numberOfSignatures;
    }

    /**
     * @return number of reads for the structural variant
     */
    public int getNumberOfReads() {
        return numberOfReads;
    }

    /**
     * @return a note about the structural variant
     */
    public String getNote() {
        return note;
    }

    /**
     * A string describing the evidence supporting the variant, i.e. close breakpoints
     * @return
     */
    public String getEvidence() {
        return type.getEvidence();
    }

    /**
     * @return the ratio (most of the time number of reads containing change out of number of total reads
     *         covering the region)
     */
    public double getRatio() {
        return ratio;
    }


    @Override
    public int compareTo(StructuralVariant arg0) {
        // Only the sign of the start difference counts; variants with the same start compare as
        // equal.
        return this.r.getFirstPos().getMin() - arg0.r.getFirstPos().getMin();
    }

    @Override
    public String toString() {
        return "Variant [r=" + r + ", type=" + type + ", note=" + note + "]";
    }

    List<Double> getMappingScores() {
        return mappingScores;
    }

    public String getLeftBreakPointAsString() {
        return convertToString(leftBreakpoints);
    }
    public String getRightBreakPointAsString() {
        return convertToString(rightBreakpoints);
    }
    public String getMappingScoresAsString() {
        return convertToString(mappingScores);
    }

    private <T extends Comparable<? super T>> String convertToString(List<T> values) {
        // A null list prints as an empty string.
        if (values == null) {
            return "";
        }
        // Sorting happens on the stored list itself, so calling this changes the variant's own
        // order. Example: [300, 120] becomes "120,300".
        if (values.size() > 1) {
            Collections.sort(values);
        }

        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(value.toString());
        }
        return sb.toString();
    }


    List<Integer> getLeftBreakPoint() {
        return leftBreakpoints;
    }

    List<Integer> getRightBreakPoint() {
        return rightBreakpoints;
    }
    public double getComplexity() {
        return complexity;
    }


}
