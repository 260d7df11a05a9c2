/*
 * Defines the sequence contexts in which methylation is detected, each with a display label, a
 * description and one ContextPattern per strand. The patterns come from three matcher kinds:
 * OffsetBaseMatcher with one symbol at one offset, DualContextMatcher with two symbol/offset
 * pairs, and SingleBaseMatcher with only a strand. getPlusPattern and getMinusPattern hand the
 * matchers out for each strand.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public enum MethylationContext implements Named, Described {

    /**
     * Within every entry, the plus and minus matchers are built from identical arguments apart
     * from the strand.
     */
    CG("CpG", "Detects 5-methylated cytosines in CpG contexts.",
            new OffsetBaseMatcher(Region.Strand.PLUS, ContextPattern.gSymbol, 1),
            new OffsetBaseMatcher(Region.Strand.MINUS, ContextPattern.gSymbol, 1)),
    CHG("CHG", "Detects 5-methylated cytosines in CHG contexts (H = A/C/T).",
            new DualContextMatcher(Region.Strand.PLUS, ContextPattern.gSymbol, 2, ContextPattern.hSymbol, 1),
            new DualContextMatcher(Region.Strand.MINUS, ContextPattern.gSymbol, 2, ContextPattern.hSymbol, 1)),
    CHH("CHH", "Detects 5-methylated cytosines in CHH contexts (H = A/C/T).",
            new DualContextMatcher(Region.Strand.PLUS, ContextPattern.hSymbol, 1, ContextPattern.hSymbol, 2),
            new DualContextMatcher(Region.Strand.MINUS, ContextPattern.hSymbol, 1, ContextPattern.hSymbol, 2)),
    /**
     * GCH and HCG use the same two symbols at swapped offsets: gSymbol at -1 with hSymbol at 1,
     * against gSymbol at 1 with hSymbol at -1; GCG puts gSymbol on both sides.
     */
    GCH("Enzymatic methylation (GCH)", "Detects enzymatic methylation in GCH contexts (H = A/C/T).",
            new DualContextMatcher(Region.Strand.PLUS, ContextPattern.gSymbol, -1, ContextPattern.hSymbol, 1),
            new DualContextMatcher(Region.Strand.MINUS, ContextPattern.gSymbol, -1, ContextPattern.hSymbol, 1)),
    HCG("Endogenous methylation (HCG)", "Detects endogenous methylation in HCG contexts (H = A/C/T).",
            new DualContextMatcher(Region.Strand.PLUS, ContextPattern.gSymbol, 1, ContextPattern.hSymbol, -1),
            new DualContextMatcher(Region.Strand.MINUS, ContextPattern.gSymbol, 1, ContextPattern.hSymbol, -1)),
    GCG("Ambiguous methylation (GCG)", "Detects ambiguous methylation in GCG contexts (H = A/C/T).",
            new DualContextMatcher(Region.Strand.PLUS, ContextPattern.gSymbol, -1, ContextPattern.gSymbol, 1),
            new DualContextMatcher(Region.Strand.MINUS, ContextPattern.gSymbol, -1, ContextPattern.gSymbol, 1)),
    /**
     * EXHAUSTIVE, ANY and C are built identically from SingleBaseMatcher and differ only in label
     * and description.
     */
    EXHAUSTIVE("Exhaustive", "Detects 5-methylated cytosines independently of their nucleotide-context.",
            new SingleBaseMatcher(Region.Strand.PLUS),
            new SingleBaseMatcher(Region.Strand.MINUS)),
    ANY("Any", "Detects 5-methylated cytosines in unspecific nucleotide-contexts",
            new SingleBaseMatcher(Region.Strand.PLUS),
            new SingleBaseMatcher(Region.Strand.MINUS)),
    C("C", "Detects 5-methylated cytosines independently of their nucleotide-context.",
            new SingleBaseMatcher(Region.Strand.PLUS),
            new SingleBaseMatcher(Region.Strand.MINUS));

    /**
     * getName() returns label, but MethylationContexts stores name(), so renaming a constant makes
     * getContext's valueOf throw for objects annotated under the old name.
     */
    private final String label;
    private final String description;
    private final ContextPattern plusPattern;
    private final ContextPattern minusPattern;

    MethylationContext(String label, String description, ContextPattern plusPattern, ContextPattern minusPattern) {
        this.label = label;
        this.description = description;
        this.plusPattern = plusPattern;
        this.minusPattern = minusPattern;
    }

    @Override public String getName() {
        return label;
    }

    @Override public String getDescription() {
        return description;
    }

    public ContextPattern getPlusPattern() {
        return plusPattern;
    }

    public ContextPattern getMinusPattern() {
        return minusPattern;
    }

}
