/*
 * Gathers the values of one structural variant through chained setters and builds it with done(),
 * which needs a region and a type. Breakpoint lists and mapping scores stay null until the first
 * value arrives and are then created and appended to. addBreakpoint sorts each signature into the
 * left or right list, and both addBreakpoint and addVariant multiply the running complexity.
 * Anything not set reaches the StructuralVariant constructor as its Java default: null for arrays,
 * lists and the note, and zero for counts and ratio.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * The builder that can generate objects of the class StructuralVariant.
 */
public final class VariantBuilder {

    private Region region;
    private StructuralVariantFeatureTypes type;
    private byte[] repeatSequence;
    private byte[] variantSequence;
    private byte[] referenceSequence;
    private String note;
    private int numberOfReads;
    private int numberOfSignatures;
    private double ratio;
    private List<Double> scores;
    private List<Integer> leftBreakpoints;
    private List<Integer> rightBreakpoints;
    /**
     * Starts at 1 because it is only ever multiplied, so a variant with no breakpoints or merged
     * variants gets complexity 1; adding signatures with complexity 0.5 and then 0.8 leaves 0.4.
     */
    private double complexity = 1;


    public VariantBuilder setRegion(Region region) {
        this.region = region;
        return this;
    }

    /**
     * Has the same effect as setRegion.
     */
    public VariantBuilder set(Region region) {
        this.region = region;
        return this;
    }

    public VariantBuilder setNumberOfReads(int numberOfReads) {
        this.numberOfReads = numberOfReads;
        return this;
    }

    /**
     * A null repeat leaves any repeat sequence set earlier in place instead of clearing it.
     */
    public VariantBuilder setRepeat(RepeatFinder.Repeat repeat) {
        if (repeat != null) {
            repeatSequence = repeat.sequence();
        }
        return this;
    }

    public VariantBuilder setVariantSequence(byte[] variantSequence) {
        // The array is stored as given, not copied, so changes the caller makes before done() are
        // seen here.
        this.variantSequence = variantSequence;
        return this;
    }

    public VariantBuilder ofType(StructuralVariantFeatureTypes type) {
        this.type = type;
        return this;
    }

    public VariantBuilder setReferenceSequence(byte[] referenceSequence) {
        this.referenceSequence = referenceSequence;
        return this;
    }

    public VariantBuilder setNote(String note) {
        this.note = note;
        return this;
    }

    public VariantBuilder setRatio(double ratio) {
        this.ratio = ratio;
        return this;
    }

    public StructuralVariant done() {
        // Region and type are the only checked fields; an IllegalStateException is thrown if
        // either is missing.
        if (type == null || region == null) {
            try {
                throw new IllegalStateException("Region or type is not set.");
            } catch (IllegalStateException exception) {
                throw exception;
            }
        }
        return new StructuralVariant(
                region,
                type,
                variantSequence,
                referenceSequence,
                repeatSequence,
                note,
                numberOfSignatures,
                numberOfReads,
                ratio,
                leftBreakpoints,
                rightBreakpoints,
                scores,
                complexity
        );
    }

    public VariantBuilder setNumberOfSignatures(int numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
        return this;
    }

    public VariantBuilder addMappingScores(List<Double> scores) {
        if (this.scores == null) {
            this.scores = CreateList.of();
        }
        // Scores accumulate across calls in the order given, because the list is created only
        // once.
        this.scores.addAll(scores);
        return this;
    }

    private VariantBuilder addLeftBreakpoint(SignatureUnalignedEnd signature) {
        if (leftBreakpoints == null) {
            leftBreakpoints = CreateList.of();
        }
        // The breakpoint coordinate is the lower bound of the first position of the signature's
        // region.
        leftBreakpoints.add(signature.getRegion().getFirstPos().getMin());
        return this;
    }

    private VariantBuilder addRightBreakpoint(SignatureUnalignedEnd signature) {
        if (rightBreakpoints == null) {
            rightBreakpoints = CreateList.of();
        }
        rightBreakpoints.add(signature.getRegion().getFirstPos().getMin());
        return this;
    }

    public VariantBuilder addBreakpoint(SignatureUnalignedEnd signature) {
        // Complexity is multiplied in before the signature is routed, so it counts for left and
        // right breakpoints alike.
        complexity *= signature.getComplexity();
        return signature.isLeftBreakPoint() ? addLeftBreakpoint(signature) : addRightBreakpoint(signature);
    }

    public VariantBuilder addVariant(StructuralVariant variant) {
        // Each list is passed through add, which covers a null list on either side.
        leftBreakpoints = add(variant.getLeftBreakPoint(), leftBreakpoints);
        rightBreakpoints = add(variant.getRightBreakPoint(), rightBreakpoints);
        scores = add(variant.getMappingScores(), scores);
        complexity *= variant.getComplexity();
        return this;
    }

    /**
     * Returns the target list, creating it only when there is something to add. A null source
     * returns the target unchanged, even if it is still null. Example: added [5] and variable null
     * give a new list [5].
     */
    private <T extends Number> List<T> add(List<T> added, List<T> variable) {
        if (added == null) {
            return variable;
        }
        if (variable == null) {
            variable = CreateList.of();
        }
        variable.addAll(added);
        return variable;
    }
}
