/*
 * Turns breakpoint signatures of reads with unaligned ends, and variants already built from them,
 * into StructuralVariant objects. Each factory method fills a fresh VariantBuilder with a region,
 * the signature and read counts, a non-perfect-mapped ratio, breakpoints or child variants,
 * sequences and a feature type, then calls done(). Single self-mapped signatures, pairs of linked
 * or nearby breakpoints, and merges of existing variants each have their own entry point. Sequence
 * extraction and repeat search are delegated to BreakPointTools, and calcRatio pools the
 * mapped-child counts of several breakpoints.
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
import java.util.Map;
import java.util.Set;

public final class VariantTools {

    /**
     * Returns a one-element list for a deletion or an insertion signature; a signature that
     * reports neither throws IllegalArgumentException. A deletion takes its region from the
     * signature's deleted region, and both the repeat and the reference sequence are looked up
     * over that same region.
     */
    public static List<StructuralVariant> createSelfMapped (SignatureUnalignedEnd signature) {
        if (signature.isDeletion()){
            VariantBuilder builder = new VariantBuilder();
            builder.setNumberOfSignatures(1);
            builder.setNumberOfReads(signature.getReads());
            builder.setRatio(signature.ratioOfNonPerfectMapped());
            builder.addBreakpoint(signature);
            Region r = signature.getDeletedRegion();
            builder.setRegion(r);
            builder.setRepeat(BreakPointTools.searchForRepeat(signature, r));
            builder.setReferenceSequence(BreakPointTools.getMainSequence(signature, r));
            builder.ofType(StructuralVariantFeatureTypes.DELETION_SELF_MAPPED);
            return List.of(builder.done());
        } else if (signature.isInsertion()){
            return List.of(createSelfMappedInsertionWithUnaligned(signature, signature.getUnaligned()));
        }
        throw new IllegalArgumentException("Signature should be a selfmapped insertion, deletion or replacement");

    }

    /**
     * The region is a between-interval spanning the signature's own first to last position. The
     * inserted sequence is cut from the unaligned bytes around the unaligned breakpoint position.
     * A left breakpoint with a negative first match position takes the tail from that position to
     * the array end. A right breakpoint with a positive second match position takes the head up to
     * that position.
     */
    private static StructuralVariant createSelfMappedInsertionWithUnaligned (SignatureUnalignedEnd signature, byte[] unaligned) {
        VariantBuilder builder = new VariantBuilder();
        builder.setNumberOfSignatures(1);
        builder.setNumberOfReads(signature.getReads());
        builder.setRatio(signature.ratioOfNonPerfectMapped());
        builder.addBreakpoint(signature);
        Region r = createSimpleBetweenInterval(signature, signature);
        builder.ofType(StructuralVariantFeatureTypes.INSERTION_SELF_MAPPED);
        builder.setRegion(r);
        DoubleInt pos = signature.getMatchPositions();
        Integer unalignedBreakpointPosition = signature.getUnalignedBreakpointPosition();
        // The position is an Integer and is unboxed below, so a missing value is rejected here
        // with the signature in the message.
        if (unalignedBreakpointPosition == null){
            throw new IllegalArgumentException("Unaligned breakpoint position is null in signature " + signature);
        }

        byte[] variant = null;
        if (signature.isLeftBreakPoint()){
            if (pos.n1 < 0){
                variant = ArrayTools.getSubArray(unaligned, unalignedBreakpointPosition, unaligned.length);
            }
        } else {
            if (pos.n2 > 0){
                variant = ArrayTools.getSubArray(unaligned, 0, unalignedBreakpointPosition);
            }
        }
        // When neither case applies, variant stays null, no repeat search runs, and null is passed
        // on as the variant sequence. Otherwise the repeat is searched from the region start over
        // the variant's length.
        if (variant != null) {
            int len = variant.length;
            int start = r.getFirstPos().getMin();
            builder.setRepeat(BreakPointTools.searchForRepeat(signature, start, len));
        }
        builder.setVariantSequence(variant);
        return builder.done();
    }

    /**
     * Sums perfect and non-perfect mapped child counts over all given breakpoints and returns the
     * non-perfect share. For example, 3 perfect and 1 non-perfect give 1 / 4 = 0.25. With no
     * children at all it returns positive infinity instead of dividing zero by zero.
     */
    private static double calcRatio(SignatureUnalignedEnd breakpoint, SignatureUnalignedEnd... breakpoints){
        int perfectmapped = breakpoint.getNumberOfPerfectMappedChilds();
        int nonperfectmapped = breakpoint.getNumberOfNonPerfectMappedChilds();
        for (SignatureUnalignedEnd bp : breakpoints) {
            perfectmapped += bp.getNumberOfPerfectMappedChilds();
            nonperfectmapped += bp.getNumberOfNonPerfectMappedChilds();
        }
        if (perfectmapped == 0 && nonperfectmapped == 0){
            return Double.POSITIVE_INFINITY;
        }
        return (nonperfectmapped / (double)(perfectmapped + nonperfectmapped));
    }

    public static StructuralVariant createCrossMappedBreakpoint(SignatureUnalignedEnd breakpoint1, SignatureUnalignedEnd breakpoint2, SignatureLinkage linkage) {
        VariantBuilder builder = new VariantBuilder();

        boolean isLeft1 = breakpoint1.isLeftBreakPoint();
        // True when breakpoint1's region starts before breakpoint2's, so it marks which breakpoint
        // lies upstream.
        boolean isLeftRIGHT = breakpoint1.getRegion().getFirstPos().getMin() < breakpoint2.getRegion().getFirstPos().getMin();
        builder.setNumberOfSignatures(linkage.getCount());
        builder.setNumberOfReads(breakpoint1.getReads()+breakpoint2.getReads());
        builder.setRatio(calcRatio(breakpoint1, breakpoint2));
        builder.addBreakpoint(breakpoint1);
        builder.addBreakpoint(breakpoint2);
        builder.addMappingScores(linkage.getMappingScores());


        // Both breakpoints face the same side. A reversed linkage is read as an inversion, and any
        // other linkage is typed as an invalid complex event.
        if (breakpoint1.isLeftBreakPoint() == breakpoint2.isLeftBreakPoint()) {
            byte[] mainSeq = BreakPointTools.getMainSequenceBetween(breakpoint1, breakpoint2);

            if (linkage.isReversed())  {
                builder.setReferenceSequence(mainSeq);

                // The reverse complement is written into a copy, so the array already set as
                // reference sequence keeps its original bases.
                byte[] clone = mainSeq.clone();
                AlphabetTools.reverseComplement(clone, AlphabetTools.getDnaAlphabet());
                builder.setVariantSequence(clone);
                builder.ofType(StructuralVariantFeatureTypes.INVERSION_CROSS_MAPPED_BREAKPOINTS);
            } else {
                builder.ofType(StructuralVariantFeatureTypes.COMPLEX_CROSSMAPPED_INVALID);
            }
            // The region runs from breakpoint1's first position to breakpoint2's last position on
            // the minus strand, so it assumes breakpoint1 is the upstream one.
            Region union = new Region(breakpoint1.getRegion().getFirstPos(), breakpoint2.getRegion().getLastPos(), Region.Strand.MINUS);
            builder.setRegion(union);
        }  else {
            Region union = breakpoint1.getRegion().getUnion(breakpoint2.getRegion());
            builder.setRegion(new Region(union.getBoundingInterval()));

            byte[] deletedSeq = BreakPointTools.getMainSequenceBetween(breakpoint1, breakpoint2);
            // Opposite-facing breakpoints. If breakpoint1 is a left breakpoint and also upstream,
            // or a right breakpoint and downstream, the sequence between them is treated as
            // duplicated and becomes the variant sequence. Otherwise it is treated as deleted and
            // becomes the reference sequence.
            if (isLeft1 == isLeftRIGHT) {
                builder.setVariantSequence(deletedSeq);
                builder.ofType(StructuralVariantFeatureTypes.INSERTION_TANDEM_DUPLICATION);
            } else {
                builder.setReferenceSequence(deletedSeq);
                builder.ofType(StructuralVariantFeatureTypes.DELETION_CROSS_MAPPED_BREAKPOINTS);
            }
        }
        return builder.done();
    }

    /**
     * Returns null when the pair can be explained neither by overlap nor as an insertion, so
     * callers must check the result.
     */
    public static StructuralVariant createCloseBreakpoint(SignatureUnalignedEnd first, SignatureUnalignedEnd second) {
        VariantBuilder builder = new VariantBuilder();
        builder.setRegion(createSimpleBetweenInterval(first, second));
        builder.setRatio(calcRatio(first, second));
        builder.addBreakpoint(first);
        builder.addBreakpoint(second);
        builder.setNumberOfSignatures(2);
        builder.setNumberOfReads(first.getReads()+second.getReads());

        // The builder itself is handed to mapCloseBreakpoint; when it reports true, the variant is
        // finished with only the overlap note added here.
        boolean remapped = BreakPointTools.mapCloseBreakpoint(first, second, builder);
        if (remapped) {
            builder.setNote("Two breakpoints,with overlap");
            return builder.done();
        } else if (first.getUnalignedLength() >=9 && second.getUnalignedLength() >= 9
            && !first.isSelfMapped() && !second.isSelfMapped()) {
            builder.setNote("Two breakpoints, but no overlap");
            builder.ofType(StructuralVariantFeatureTypes.INSERTION_BREAKPOINTS);
            return builder.done();
        }
        return null;
    }

    /**
     * The interval starts at the minimum of first's first position and ends at the maximum of
     * second's last position. The arguments must be ordered so that start does not exceed end.
     */
    private static Region createSimpleBetweenInterval(Signature first, Signature second) {
        int start = first.getRegion().getFirstPos().getMin();
        int end = second.getRegion().getLastPos().getMax();
        BetweenInterval interval = new BetweenInterval(start, end);
        return new Region(interval);
    }

    /**
     * The region is the union of both parts with overlaps removed. The ratio is the unweighted
     * mean of the two ratios, and the variant sequence is taken from the deletion. Both input
     * variants are kept as children, and the read and signature counts are their sums.
     */
    public static StructuralVariant createTranslocation(StructuralVariant insertion, StructuralVariant deletion) {

        VariantBuilder builder = new VariantBuilder();
        Region r = insertion.getRegion().getUnion(deletion.getRegion());
        builder.setRegion(RegionTools.getOrderedRegionWithoutOverlaps(r));
        builder.setRatio((insertion.getRatio() + deletion.getRatio()) / 2d);
        builder.setVariantSequence(deletion.getVariantSequence());

        builder.setNote("Insertion: " + insertion.getRegion().toUserString() + ", Deletion: " + deletion.getRegion().toUserString());
        builder.ofType(StructuralVariantFeatureTypes.COMPLEX_TRANSLOCATION);
        builder.addVariant(insertion);
        builder.addVariant(deletion);
        builder.setNumberOfSignatures(2);
        builder.setNumberOfReads(insertion.getNumberOfReads() + deletion.getNumberOfReads());
        builder.setNumberOfSignatures(insertion.getNumberOfSignatures() + deletion.getNumberOfSignatures());
        return builder.done();
    }

    public static StructuralVariant createComplexCantResolveSequence(List<StructuralVariant> variants, Set<SignatureLinkage> complex) {
        return createComplex(variants, complex, StructuralVariantFeatureTypes.COMPLEX_CANT_RESOLVE);
    }

    public static StructuralVariant createComplexManyBreakpoints(List<StructuralVariant> variants) {
        return createComplex(variants, null, StructuralVariantFeatureTypes.COMPLEX_MULTIPLE_BREAKPOINTS);
    }

    /**
     * The first element is read before the loop, so variants must not be empty. The regions are
     * folded into one union in list order. Signature and read counts are summed, and the ratio is
     * the plain mean per variant. For example, ratios 0.2, 0.4 and 0.9 give 0.5 whatever their
     * read counts. A null complex set means no note is written.
     */
    private static StructuralVariant createComplex(List<StructuralVariant> variants, Set<SignatureLinkage> complex, StructuralVariantFeatureTypes type) {

        VariantBuilder builder = new VariantBuilder();

        Map<StructuralVariantFeatureTypes, SingleInt> counters = CreateMap.of();
        counters.put (variants.get(0).getVariantType(), new SingleInt(1));
        Region union = null;
        int signatureCount = 0;
        int readCount = 0;
        double ratio = 0;
        for (StructuralVariant biologicalVariant : variants) {
            if (union == null) {
                union = biologicalVariant.getRegion();
            } else {
                union = union.getUnion(biologicalVariant.getRegion());
            }

            signatureCount += biologicalVariant.getNumberOfSignatures();
            readCount += biologicalVariant.getNumberOfReads();
            ratio += biologicalVariant.getRatio();
            builder.addVariant(biologicalVariant);
        }

        builder.setRatio(ratio / (double) variants.size());
        builder.setRegion(RegionTools.getOrderedRegionWithoutOverlaps(union));
        builder.setNumberOfSignatures(signatureCount);
        builder.setNumberOfReads(readCount);
        builder.ofType(type);
        if (complex != null){
            builder.setNote(getNote(complex));
        }


        return builder.done();
    }

    /**
     * Counts the linkages by evidence kind. A reversed cross-mapped linkage is counted both as
     * cross and as inversion, so the inversion count is never above the cross count. Evidence
     * values other than the three listed add nothing. The parts are written in the fixed order
     * cross, close, self, inversion.
     */
    private static String getNote(Set<SignatureLinkage> complex) {
        int self = 0;
        int cross = 0;
        int close = 0;
        int inv = 0;
        for (SignatureLinkage link : complex) {
            switch (link.getEvidence()){
                case SELF_MAPPED -> self++;
                case CROSS_MAP -> {
                    cross++;
                    if (link.isReversed()){
                        inv++;
                    }
                }
                case CLOSE_BREAKPOINTS -> close++;
            }
        }
        StringBuilder sb = new StringBuilder();
        addText(sb, "Cross mapped breakpoints", cross);
        addText(sb, "Close breakpoints", close);
        addText(sb, "Self mapped breakpoints", self);
        addText(sb, "Inversion cross mappaed ", inv);

        return sb.toString();
    }

    private static void addText(StringBuilder sb, String text, int count) {
        if (count == 0){
            return;
        }
        // Every entry appended here is longer than nine characters, so the separator is added
        // before each entry after the first. Zero counts are skipped entirely, which can leave an
        // empty note.
        if (sb.length() > 9){
            sb.append(", ");
        }
        sb.append(text);
        sb.append(" (");
        sb.append(count);
        sb.append(" )");
    }

    /**
     * The variant with the greater length supplies region, type and sequences; on equal lengths p1
     * wins. Counts are summed and the ratio is averaged, so ratios 0.2 and 0.6 give 0.4.
     */
    public static StructuralVariant createMerged(StructuralVariant p1, StructuralVariant p2) {
        StructuralVariant longest = p1.getVariantLength() < p2.getVariantLength() ? p2 : p1;

        VariantBuilder builder = new VariantBuilder();
        builder.setRegion(longest.getRegion());
        builder.ofType(longest.getVariantType());
        builder.setReferenceSequence(longest.getReferenceSequence());
        builder.setVariantSequence(longest.getVariantSequence());
        builder.setNumberOfSignatures(p1.getNumberOfSignatures() + p2.getNumberOfSignatures());
        builder.setNumberOfReads(p1.getNumberOfReads() + p2.getNumberOfReads());
        builder.setNote("Overlapping events of same type");
        builder.addVariant(p1);
        builder.addVariant(p2);
        builder.setRatio((p1.getRatio() + p2.getRatio()) / 2d);
        return builder.done();
    }
}
