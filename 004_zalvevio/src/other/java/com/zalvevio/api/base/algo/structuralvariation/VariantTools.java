/*
 * Builds StructuralVariant objects, either from breakpoint signatures or by combining variants
 * already built. A single self-mapped signature becomes a deletion or an insertion. A pair of
 * signatures becomes a cross-mapped event (inversion, tandem duplication or deletion) or a
 * close-breakpoint event. Existing variants are combined into translocations, complex events or
 * merged events. Every factory fills a fresh VariantBuilder with signature and read counts, a
 * ratio, a region, a type and sequences, then returns done(). The private helpers compute the
 * ratio, the region spanned by two signatures and a note summarising linkage evidence, and no
 * state is kept between calls.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointTools;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.List;
import java.util.Set;

/**
 * Only static factory methods; the class holds no fields, so calls are independent of each other.
 */
public final class VariantTools {

    /**
     Creates a linked event with a self mapped signature. The signature is either a
     deletion, insertion or a replacement.
     */
    public static List<StructuralVariant> createSelfMapped(SignatureUnalignedEnd signature) {
        // Deletion is tested before insertion, so a signature that reports both is built as a
        // deletion; anything that is neither reaches the exception.
        if (signature.isDeletion()) {
            VariantBuilder builder = new VariantBuilder();
            // A lone signature counts as one, and its ratio comes straight from the signature
            // rather than from calcRatio.
            builder.setNumberOfSignatures(1);
            builder.setNumberOfReads(signature.getReads());
            builder.setRatio(signature.ratioOfNonPerfectMapped());
            builder.addBreakpoint(signature);

            // The deleted region drives both the repeat search and the reference sequence lookup.
            Region region = signature.getDeletedRegion();

            builder.setRegion(region);
            builder.setRepeat(BreakPointTools.searchForRepeat(signature, region));
            builder.setReferenceSequence(BreakPointTools.getMainSequence(signature, region));
            builder.ofType(StructuralVariantFeatureTypes.DELETION_SELF_MAPPED);

            // done event
            return List.of(builder.done());
        } else if (signature.isInsertion()) {
            // self mapped.
            return List.of(createSelfMappedInsertionWithUnaligned(signature, signature.getUnaligned()));
        } else {
            throw new IllegalArgumentException("Signature should be a selfmapped insertion, deletion or replacement");
        }

    }

    /**
     * Builds an insertion from one signature, extracting the inserted bases from the given
     * unaligned sequence when the match positions allow it.
     */
    private static StructuralVariant createSelfMappedInsertionWithUnaligned(SignatureUnalignedEnd signature, byte[] sequence) {
        VariantBuilder builder = new VariantBuilder();
        builder.setNumberOfSignatures(1);
        builder.setNumberOfReads(signature.getReads());
        builder.setRatio(signature.ratioOfNonPerfectMapped());
        builder.addBreakpoint(signature);
        // Passing the same signature as both ends gives an interval from its own first position's
        // minimum to its last position's maximum.
        Region region = createSimpleBetweenInterval(signature, signature);
        builder.ofType(StructuralVariantFeatureTypes.INSERTION_SELF_MAPPED);
        builder.setRegion(region);

        DoubleInt matchPositions = signature.getMatchPositions();
        byte[] insertedSequence = null;
        Integer unalignedBreakpointPosition = signature.getUnalignedBreakpointPosition();
        // The position is checked before any branching, so a null position throws even when no
        // sequence would have been extracted.
        if (unalignedBreakpointPosition == null) {
            throw new IllegalArgumentException("Unaligned breakpoint position is null in signature " + signature);
        }
        // For a left breakpoint the inserted bases are the tail of the unaligned sequence, from
        // the breakpoint position to the end, taken only when n1 is negative.
        if (signature.isLeftBreakPoint()) {
            // see if we can extract the inserted sequence
            if (matchPositions.n1 < 0) {
                insertedSequence = ArrayTools.getSubArray(sequence, unalignedBreakpointPosition, sequence.length);
            }
        } else {
            // assume a right breakpoint
            if (matchPositions.n2 > 0) {
                // For a right breakpoint the inserted bases are the head, from 0 up to the
                // breakpoint position, taken only when n2 is positive.
                insertedSequence = ArrayTools.getSubArray(sequence, 0, unalignedBreakpointPosition);
            }
        }

        // If neither condition held, no repeat is searched and the variant sequence is set to
        // null.
        if (insertedSequence != null) {
            int length = insertedSequence.length;
            builder.setRepeat(BreakPointTools.searchForRepeat(signature, region.getFirstPos().getMin(), length));
        }
        builder.setVariantSequence(insertedSequence);

        return builder.done();
    }

    /**
     * Pools perfect and non-perfect mapped children over all given signatures. Example: 3 perfect
     * and 1 non-perfect plus 2 and 2 gives 3 non-perfect of 8, so 0.375.
     */
    private static double calcRatio(SignatureUnalignedEnd s, SignatureUnalignedEnd... signatures) {

        int perfect = s.getNumberOfPerfectMappedChilds();
        int nonPerfect = s.getNumberOfNonPerfectMappedChilds();

        for (SignatureUnalignedEnd signature : signatures) {
            perfect += signature.getNumberOfPerfectMappedChilds();
            nonPerfect += signature.getNumberOfNonPerfectMappedChilds();

        }
        if (perfect == 0 && nonPerfect == 0) {
            // With no children at all the ratio is positive infinity, not 0 or NaN, and that value
            // reaches the builder unchanged.
            return Double.POSITIVE_INFINITY;
        }

        // The cast avoids integer division, which would turn 3/8 into 0.
        return (double) nonPerfect / (perfect + nonPerfect);
    }

    /**
     Returns a new variant.
     @return the new variant
     */
    public static StructuralVariant createCrossMappedBreakpoint(SignatureUnalignedEnd leftSignature, SignatureUnalignedEnd rightSignature, SignatureLinkage linkage) {
        VariantBuilder b = new VariantBuilder();
        boolean isLeft = leftSignature.isLeftBreakPoint();
        // The comparison is strict, so two signatures starting at the same position count as the
        // left one not starting first.
        boolean leftStartsBefore = leftSignature.getRegion().getFirstPos().getMin() < rightSignature.getRegion().getFirstPos().getMin();
        // The signature count comes from the linkage, not from the two signatures passed in.
        b.setNumberOfSignatures(linkage.getCount());
        b.setNumberOfReads(leftSignature.getReads() + rightSignature.getReads());
        b.setRatio(calcRatio(leftSignature, rightSignature));
        b.addBreakpoint(leftSignature);
        b.addBreakpoint(rightSignature);
        b.addMappingScores(linkage.getMappingScores());
        // Equal orientation at both ends leads to the inversion branch; opposite orientation leads
        // to duplication or deletion.
        if (leftSignature.isLeftBreakPoint() == rightSignature.isLeftBreakPoint()) {
            // can be either inverted duplication (two breakpoints), or inverted deletion (two breakpoints)
            // start at most left first pos

            byte[] sequence = BreakPointTools.getMainSequenceBetween(leftSignature, rightSignature);

            if (linkage.isReversed()) {
                b.setReferenceSequence(sequence);
                // The reverse complement is applied in place to a copy (its result is unused), so
                // the array stored as the reference sequence stays on the forward strand.
                byte[] reversed = sequence.clone();
                AlphabetTools.reverseComplement(reversed, AlphabetTools.getDnaAlphabet());
                b.setVariantSequence(reversed);
                b.ofType(StructuralVariantFeatureTypes.INVERSION_CROSS_MAPPED_BREAKPOINTS);
            } else {
                // A non-reversed linkage with equal orientations gets no sequences, only this
                // type.
                b.ofType(StructuralVariantFeatureTypes.COMPLEX_CROSSMAPPED_INVALID);
            }
            // The region runs from the left signature's first position to the right signature's
            // last position on the minus strand, whichever one actually starts first.
            Region region = new Region(leftSignature.getRegion().getFirstPos(), rightSignature.getRegion().getLastPos(), Region.Strand.MINUS);
            b.setRegion(region);
        } else {
            Region region = leftSignature.getRegion().getUnion(rightSignature.getRegion());
            // Reducing the union to its bounding interval gives one contiguous region covering
            // both signatures.
            region = new Region(region.getBoundingInterval());
            b.setRegion(region);

            byte[] sequence = BreakPointTools.getMainSequenceBetween(leftSignature, rightSignature);

            // Duplication when isLeft and leftStartsBefore agree (both true or both false),
            // otherwise deletion. The same between-sequence is stored as the variant sequence for
            // a duplication and as the reference sequence for a deletion.
            if (isLeft == leftStartsBefore) {
                // can be tandem duplication

                b.setVariantSequence(sequence);
                b.ofType(StructuralVariantFeatureTypes.INSERTION_TANDEM_DUPLICATION);
            } else {
                // can be deletion
                b.setReferenceSequence(sequence);
                b.ofType(StructuralVariantFeatureTypes.DELETION_CROSS_MAPPED_BREAKPOINTS);
            }
        }

        return b.done();
    }

    /**
     Creates an event where the distance between the signatures is small, but there are no cross breakpoints
     or self mapped insertions. Should merge with the SelfMapped variant if both are discovered. return <tt>null</tt> if
     two breakpoints cannot be created.
     */
    public static StructuralVariant createCloseBreakpoint(SignatureUnalignedEnd leftSignature, SignatureUnalignedEnd rightSignature) {
        // No type is set on the overlap path, so any type or sequence there comes from the builder
        // handed to mapCloseBreakpoint.
        VariantBuilder b = new VariantBuilder();
        Region region = createSimpleBetweenInterval(leftSignature, rightSignature);
        b.setRegion(region);
        b.setRatio(calcRatio(leftSignature, rightSignature));
        b.addBreakpoint(leftSignature);
        b.addBreakpoint(rightSignature);
        b.setNumberOfSignatures(2);
        b.setNumberOfReads(leftSignature.getReads() + rightSignature.getReads());

        // do we have the same leaf nodes in both signatures
        if (BreakPointTools.mapCloseBreakpoint(leftSignature, rightSignature, b)) {
            b.setNote("Two breakpoints,with overlap");
            return b.done();
        } else {
            // no leafs in common. This can be a combination of deletions and inserts, and thus
            // we will not be able to resolve it in most cases.
            if (leftSignature.getUnalignedLength() >= 9 && rightSignature.getUnalignedLength() >= 9 && !leftSignature.isSelfMapped() && !rightSignature.isSelfMapped()) {
                b.setNote("Two breakpoints, but no overlap");
                b.ofType(StructuralVariantFeatureTypes.INSERTION_BREAKPOINTS);
                return b.done();
            } else {
                return null;
            }
        }
    }

    /**
     * Spans from the left signature's first-position minimum to the right signature's
     * last-position maximum as a between-interval.
     */
    private static Region createSimpleBetweenInterval(Signature leftSignature, Signature rightSignature) {
        int leftPos = leftSignature.getRegion().getFirstPos().getMin();
        int rightPos = rightSignature.getRegion().getLastPos().getMax();
        BetweenInterval i = new BetweenInterval(leftPos, rightPos);
        return new Region(i);
    }

    public static StructuralVariant createTranslocation(StructuralVariant first, StructuralVariant second) {
        VariantBuilder b = new VariantBuilder();
        // The union of the two regions is turned into ordered, non-overlapping parts before it is
        // stored.
        Region k = first.getRegion().getUnion(second.getRegion());
        b.setRegion(RegionTools.getOrderedRegionWithoutOverlaps(k));
        // A plain mean of the two ratios, not weighted by read counts.
        b.setRatio((first.getRatio() + second.getRatio()) / 2.0);
        // The variant sequence comes only from the second variant, matching the note that labels
        // the second as the deletion.
        b.setVariantSequence(second.getVariantSequence());
        b.setNote("Insertion: " + first.getRegion().toUserString() + ", Deletion: " + second.getRegion().toUserString());
        b.ofType(StructuralVariantFeatureTypes.COMPLEX_TRANSLOCATION);
        b.addVariant(first);
        b.addVariant(second);
        b.setNumberOfSignatures(2);
        b.setNumberOfReads(first.getNumberOfReads() + second.getNumberOfReads());
        // This call replaces the count of 2 set just above with the summed signature counts of
        // both variants.
        b.setNumberOfSignatures(first.getNumberOfSignatures() + second.getNumberOfSignatures());


        return b.done();

    }

    public static StructuralVariant createComplexCantResolveSequence(List<StructuralVariant> leftSide, Set<SignatureLinkage> linkage) {
        // Passing the linkage makes createComplex attach an evidence-summary note.
        return createComplex(leftSide, linkage, StructuralVariantFeatureTypes.COMPLEX_CANT_RESOLVE);
    }

    /**
     Creates a complex event, with several breakpoints.
     @param variants the linked variants
     */
    public static StructuralVariant createComplexManyBreakpoints(List<StructuralVariant> variants) {
        // With null linkage no note is set.
        return createComplex(variants, null, StructuralVariantFeatureTypes.COMPLEX_MULTIPLE_BREAKPOINTS);
    }

    /**
     * The list must be non-empty, since an empty one fails on get(0). The region is the union of
     * all variant regions, counts are summed, the ratio is the unweighted mean, and every input is
     * kept as a sub-variant.
     */
    private static StructuralVariant createComplex(List<StructuralVariant> variants, Set<SignatureLinkage> linkage, StructuralVariantFeatureTypes complex) {
        VariantBuilder variantBuilder = new VariantBuilder();
        CreateMap.of().put(variants.get(0).getVariantType(), new SingleInt(1));
        int signatures = 0;
        int reads = 0;
        Region region = null;
        double ratio = 0;
        for (StructuralVariant variant : variants) {
            // The first variant seeds the region, and each later one is unioned into it.
            if (region == null) {
                region = variant.getRegion();
            } else {
                region = region.getUnion(variant.getRegion());
            }
            signatures += variant.getNumberOfSignatures();
            reads += variant.getNumberOfReads();
            ratio += variant.getRatio();
            variantBuilder.addVariant(variant);
        }
        variantBuilder.setRatio(ratio / variants.size());
        variantBuilder.setRegion(RegionTools.getOrderedRegionWithoutOverlaps(region));
        variantBuilder.setNumberOfSignatures(signatures);
        variantBuilder.setNumberOfReads(reads);
        variantBuilder.ofType(complex);

        if (linkage != null) {
            variantBuilder.setNote(getNote(linkage));
        }
        return variantBuilder.done();
    }

    /**
     * Counts links by evidence kind, ignoring any other kind. A reversed cross-mapped link is
     * counted both as cross mapped and as inverted.
     */
    private static String getNote(Set<SignatureLinkage> linkage) {
        int selfMapped = 0;
        int crossMapped = 0;
        int close = 0;
        int inverted = 0;
        for (SignatureLinkage link : linkage) {
            switch (link.getEvidence()) {
                case CLOSE_BREAKPOINTS:
                    close++;
                    break;
                case SELF_MAPPED:
                    selfMapped++;
                    break;
                case CROSS_MAP:
                    crossMapped++;
                    if (link.isReversed()) {
                        inverted++;
                    }
                    break;
                default:
                    break;
            }
        }
        StringBuilder b = new StringBuilder();
        // Sections appear in this fixed order and zero counts are skipped. Two cross-mapped links,
        // one of them reversed, give "Cross mapped breakpoints (2 ), Inversion cross mappaed  (1
        // )".
        addText(b, "Cross mapped breakpoints", crossMapped);
        addText(b, "Close breakpoints", close);
        addText(b, "Self mapped breakpoints", selfMapped);
        addText(b, "Inversion cross mappaed ", inverted);
        return b.toString();

    }

    /**
     * Appends one "text (count )" entry, or nothing when count is zero.
     */
    private static void addText(StringBuilder b, String text, int count) {
        if (count == 0) {
            return;
        }
        // Every entry is longer than 9 characters, the shortest being "Close breakpoints", so this
        // check puts a separator before every entry except the first.
        if (b.length() > 9) {
            b.append(", ");
        }
        b.append(text).append(" (").append(count).append(" )");
    }

    public static StructuralVariant createMerged(StructuralVariant variant1, StructuralVariant variant2) {

        // The longer variant, or variant1 on a tie, supplies the region, type and both sequences
        // of the merged event.
        StructuralVariant bestLength = (variant1.getVariantLength() >= variant2.getVariantLength()) ? variant1 : variant2;
        VariantBuilder builder = new VariantBuilder();

        builder.setRegion(bestLength.getRegion());
        builder.ofType(bestLength.getVariantType());
        builder.setReferenceSequence(bestLength.getReferenceSequence());
        builder.setVariantSequence(bestLength.getVariantSequence());

        //Add the actual numbers
        builder.setNumberOfSignatures(variant1.getNumberOfSignatures() + variant2.getNumberOfSignatures());
        builder.setNumberOfReads(variant1.getNumberOfReads() + variant2.getNumberOfReads());

        builder.setNote("Overlapping events of same type");

        builder.addVariant(variant1);
        builder.addVariant(variant2);

        // Counts are summed, but the ratio is the plain mean of the two, and both originals are
        // kept as sub-variants.
        builder.setRatio((variant1.getRatio() + variant2.getRatio()) / 2);

        return builder.done();
    }
}
