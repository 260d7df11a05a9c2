/*
 * Wraps another VariantTrackletBuilder and holds back variants that share a start position. Each
 * such batch is passed to the wrapped builder, sorted by the pretty comparator, once a later start
 * arrives or finish is called. Input must already be ordered by start; only ties are reordered.
 * createSortedVariantTracklet feeds an existing tracklet through a new wrapped builder for its
 * chromosome. The comparator orders by start, end, a fixed type ranking, reference and then
 * alternative bases, counts for mapping variants, and finally VariantTools.compareVariants.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * VariantTrackletBuilder that handles same start ordering: variants sharing a start position are sorted in a pretty
 * order before being passed on to the wrapped builder.
 */
public final class PrettyOrderedVariantTrackletBuilder implements VariantTrackletBuilder {

    public static final Comparator<Variant> PRETTY_ORDERED_VARIANT_COMPARATOR = new PrettyOrderedVariantComparator();

    private final VariantTrackletBuilder wrap;
    private final List<Variant> variantsWithSameStart = new ArrayList<Variant>();
    /**
     * Starts at the smallest int, so the first variant always passes the ordering check.
     */
    private int previousStart = Integer.MIN_VALUE;

    public PrettyOrderedVariantTrackletBuilder(VariantTrackletBuilder wrap) {
        this.wrap = wrap;
    }

    @Override
    public void add(Variant variant) {
        int start = variant.getSequenceAlteration().getStart();
        // Thrown before buffering, so the buffer is left unchanged by a rejected variant.
        if (start < previousStart)
            throw new IllegalArgumentException("Variants must be added ordered by SequenceAlteration.getStart()");
        if (!variantsWithSameStart.isEmpty()) {
            // Every buffered variant has the first one's start, since a larger start always
            // flushes first. Example: starts 5, 5, 7 send both 5s sorted on arrival of 7, then
            // buffer the 7.
            if (start > variantsWithSameStart.get(0).getSequenceAlteration().getStart())
                flush();
        }
        variantsWithSameStart.add(variant);
        previousStart = start;
    }

    private void flush() {
        variantsWithSameStart.sort(PRETTY_ORDERED_VARIANT_COMPARATOR);
        for (Variant variant : variantsWithSameStart) {
            wrap.add(variant);
        }
        variantsWithSameStart.clear();
    }

    @Override
    public VariantTracklet finish() {
        // The last batch is only passed on here, so finish must be called for it to reach the
        // wrapped builder.
        flush();
        return wrap.finish();
    }

    @Override
    public void cleanup() {
        // Only delegates; any variants still buffered are left in place.
        wrap.cleanup();
    }

    public static VariantTracklet createSortedVariantTracklet(VariantTracklet variantTracklet) {
        VariantTrackletBuilder prettyTrackletBuilder = new PrettyOrderedVariantTrackletBuilder(
                FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(variantTracklet.getChromosome()));
        // The tracklet's iteration order must be by start, otherwise add throws.
        for (Variant variant : variantTracklet) {
            prettyTrackletBuilder.add(variant);
        }
        return prettyTrackletBuilder.finish();
    }

    /**
     * Type ranking used for ties in start and end; a type missing from the list gets index -1 and
     * sorts before every listed type.
     */
    private static final List<SequenceAlterationType> PRETTY_SEQUENCE_ALTERATION_TYPE_LIST =
            List.of(SequenceAlterationType.SNV, SequenceAlterationType.MNV, SequenceAlterationType.DELETION, SequenceAlterationType.REPLACEMENT, SequenceAlterationType.REFERENCE_SNV,
                    SequenceAlterationType.REFERENCE_MNV, SequenceAlterationType.INSERTION, SequenceAlterationType.REFERENCE_INSERTION);

    public static int compareVariantsPrettyOrder(Variant v1, Variant v2) {
        SequenceAlteration seqAlt1 = v1.getSequenceAlteration();
        SequenceAlteration seqAlt2 = v2.getSequenceAlteration();

        int compare = Integer.compare(seqAlt1.getStart(), seqAlt2.getStart());
        if (compare != 0)
            return compare;

        compare = Integer.compare(seqAlt1.getEnd(), seqAlt2.getEnd());
        if (compare != 0)
            return compare;

        // Example: SNV at index 0 against INSERTION at index 6 puts the SNV first.
        if (seqAlt1.getType() != seqAlt2.getType())
            return Integer.compare(PRETTY_SEQUENCE_ALTERATION_TYPE_LIST.indexOf(seqAlt1.getType()), PRETTY_SEQUENCE_ALTERATION_TYPE_LIST.indexOf(seqAlt2.getType()));

        // Plain String comparison of the bases, so "A" sorts before "C" and "AC" before "AG".
        compare = AlphabetTools.convertDnaToString(seqAlt1.getReferenceSymbols()).compareTo(AlphabetTools.convertDnaToString(seqAlt2.getReferenceSymbols()));
        if (compare != 0)
            return compare;
        compare = AlphabetTools.convertDnaToString(seqAlt1.getAlternativeSymbols()).compareTo(AlphabetTools.convertDnaToString(seqAlt2.getAlternativeSymbols()));
        if (compare != 0)
            return compare;
        
        if (v1 instanceof MappingVariant && v2 instanceof MappingVariant) {
            MappingVariant mv1 = (MappingVariant)v1;
            MappingVariant mv2 = (MappingVariant)v2;
            compare = Boolean.compare(mv2.getCount() != null, mv1.getCount() != null); // variants with a count come before variants without
            if (compare != 0) return compare;
            if (mv1.getCount() != null && mv2.getCount() != null) {
                // Example: counts 10 and 3 give compare(3, 10) = -1, so the variant with 10 comes
                // first.
                compare = Integer.compare(mv2.getCount(), mv1.getCount()); // large numbers before small numbers
                if (compare != 0) return compare;
            }
        }

        // Final tie-breaker once start, end, type, bases and counts are all equal.
        return VariantTools.compareVariants(v1, v2);
    }

    /**
     * Delegates to compareVariantsPrettyOrder so the ordering can be passed where a Comparator is
     * needed.
     */
    public static class PrettyOrderedVariantComparator implements Comparator<Variant> {
        @Override
        public int compare(Variant a, Variant b) {
            return compareVariantsPrettyOrder(a, b);
        }
    }
}
