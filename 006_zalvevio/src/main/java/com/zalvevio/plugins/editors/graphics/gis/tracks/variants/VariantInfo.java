/*
 * Wraps one variant for drawing on a variant track, pairing it with its background colour, its
 * filter mode and, once set, the linkage group it was placed in. Position, name and box symbol are
 * read through the variant's sequence alteration on each call rather than cached. The linkage
 * group field starts null and must be filled via setLinkageGroup before anything reads
 * getLinkageGroup, such as building the linked alteration text. sameCluster and isDimmed use the
 * filter mode to keep dimmed and undimmed variants apart.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Mnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceMnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationVisitor;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.awt.Color;

public class VariantInfo {
    private Variant variant;
    private Color backgroundColor;
    /**
     * Null until setLinkageGroup is called; separate from the variant's own linkage group, which
     * getLinkageGroupId reads.
     */
    private LinkageGroupInfo linkageGroup;
    private VariantFilterModeModel.FilterMode filterMode;

    public VariantInfo(Variant v, Color backgroundColor, VariantFilterModeModel.FilterMode filterMode) {
        this.variant = v;
        this.backgroundColor = backgroundColor;
        this.filterMode = filterMode;
    }

    public VariantFilterModeModel.FilterMode getFilterMode() {
        return filterMode;
    }

    public String getName() {
        return this.variant.getSequenceAlteration().getAlterationString();
    }

    public Region getRegion() {
        int start = this.variant.getSequenceAlteration().getStart();
        int end = this.variant.getSequenceAlteration().getEnd();
        return new Region(start, end, Region.Strand.UNDEFINED);
    }

    public Color getColor()
    {
        return backgroundColor;
    }

    /**
     * Compares the wrapped variants by reference, so infos built from equal but separate variant
     * objects count as different; a non-VariantInfo argument gives false.
     */
    public boolean hasSameVariant(final Object o) {
        if (!(o instanceof VariantInfo)) {
            return false;
        }
        final VariantInfo other = (VariantInfo) o;
        return this.variant == other.variant;
    }

    public int getStart()
    {
        return this.variant.getSequenceAlteration().getStart();
    }

    public int getEnd()
    {
        return this.variant.getSequenceAlteration().getEnd();
    }

    public Variant getVariant()
    {
        return variant;
    }

    /**
     * Reads the id from the variant itself, not from the linkageGroup field, so it does not depend
     * on setLinkageGroup having been called.
     */
    public String getLinkageGroupId() {
        return variant.getLinkageGroup().getId();
    }

    public void setLinkageGroup(LinkageGroupInfo linkageGroupInfo) {
        this.linkageGroup = linkageGroupInfo;
    }

    public LinkageGroupInfo getLinkageGroup() {
        return this.linkageGroup;
    }

    public Interval getInterval() {
        return getRegion().getBoundingInterval();
    }

    @Override
    public String toString() {
        return this.variant.getSequenceAlteration().getAlterationString();
    }

    /**
     * Expects previous to be the variant with the furthest end seen so far in the cluster. This
     * variant joins when it starts at or before that end and has the same filter mode. Example:
     * previous spans 10–15; a start of 15 stays in the cluster if the modes match, while a start
     * of 16 begins a new one.
     */
    public boolean sameCluster(final VariantInfo previous) {
        if (this.getStart() > previous.getEnd()) {
            return false;
        }

        if (this.filterMode != previous.filterMode) {
            return false;
        }

        return true;
    }

    public boolean isDimmed() {
        return this.filterMode == VariantFilterModeModel.FilterMode.Dimmed;
    }

    protected static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();

    /**
     * Returns the text drawn inside the variant's box, chosen by alteration kind through the
     * visitor. Symbol bytes become characters via the DNA alphabet, and kinds without their own
     * visit method give an empty string.
     */
    public String getBoxSymbol() {
        return this.variant.getSequenceAlteration().accept(new SequenceAlterationVisitor<String>() {
            @Override
            public String visit(Snv snv) {
                return "" + ALPHABET.getSymbol(snv.getAlternativeSymbol()).getCharName();
            }

            @Override
            public String visit(Replacement replacement) {
                // Positive when the replacement removes symbols. Example: 5 reference and 2
                // alternative symbols give 3, so the box shows three dashes followed by the 2
                // alternative symbols. If the alternative is longer, only the alternative is
                // shown.
                int deletionLength = replacement.getReferenceSymbols().length - replacement.getAlternativeSymbols().length;
                if (deletionLength < 0) {
                    return AlphabetTools.convertToString(replacement.getAlternativeSymbols(), ALPHABET);
                }
                String alternative = AlphabetTools.convertToString(replacement.getAlternativeSymbols(), ALPHABET);
                StringBuilder b = new StringBuilder(deletionLength);
                for (int i = 0; i < deletionLength; i++) {
                    b.append("-");
                }
                b.append(alternative);
                String replacementString = b.toString();
                return replacementString;
            }

            @Override
            public String visit(ReferenceSnv referenceSnv) {
                return "" + ALPHABET.getSymbol(referenceSnv.getReferenceSymbol()).getCharName();
            }

            @Override
            public String visit(ReferenceMnv referenceMnv) {
                return AlphabetTools.convertToString(referenceMnv.getReferenceSymbols(), ALPHABET);
            }

            @Override
            public String visit(ReferenceInsertion referenceInsertion) {
                return AlphabetTools.convertToString(referenceInsertion.getReferenceSymbols(), ALPHABET);
            }

            @Override
            public String visit(Mnv mnv) {
                return AlphabetTools.convertToString(mnv.getAlternativeSymbols(), ALPHABET);
            }

            @Override
            public String visit(Insertion insertion) {
                return AlphabetTools.convertToString(insertion.getInsertedSymbols(), ALPHABET);
            }

            @Override
            public String visit(Deletion deletion) {
                // One dash per deleted symbol, e.g. a deletion of length 4 shows as four dashes.
                int deletionLength = deletion.getDeletionLength();
                StringBuilder b = new StringBuilder(deletionLength);
                for (int i = 0; i < deletionLength; i++) {
                    b.append("-");
                }
                return b.toString();
            }

            @Override
            public String visitOther(SequenceAlteration sequenceAlteration) {
                return "";
            }
        });
    }
}
