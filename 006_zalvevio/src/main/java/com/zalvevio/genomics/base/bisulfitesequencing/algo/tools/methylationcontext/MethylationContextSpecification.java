/*
 * Maps each public MethylationContext to a pair of strand-specific matchers and a report row
 * identifier, and looks the pair up by context. Each constant builds its matchers once, so all
 * callers share them.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcalling.MethylationCallerReportIdentifiers;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContext;

public enum MethylationContextSpecification {

    /**
     * CG alone needs only one context symbol: G directly after the C.
     */
    CG(MethylationContext.CG, new Matcher2(Region.Strand.PLUS, Matcher.DNA_G, 1), new Matcher2(Region.Strand.MINUS, Matcher.DNA_G, 1), MethylationCallerReportIdentifiers.CONTEXT_CG),
    CHG(MethylationContext.CHG, new Matcher3(Region.Strand.PLUS, Matcher.DNA_G, 2, Matcher.DNA_H, 1), new Matcher3(Region.Strand.MINUS, Matcher.DNA_G, 2, Matcher.DNA_H, 1), MethylationCallerReportIdentifiers.CONTEXT_CHG),
    CHH(MethylationContext.CHH, new Matcher3(Region.Strand.PLUS, Matcher.DNA_H, 1, Matcher.DNA_H, 2), new Matcher3(Region.Strand.MINUS, Matcher.DNA_H, 1, Matcher.DNA_H, 2), MethylationCallerReportIdentifiers.CONTEXT_CHH),
    /**
     * Negative offsets place a context symbol before the C; here G at -1 and H at +1 spell GCH on
     * PLUS, and GCG below checks G on both sides.
     */
    GCH(MethylationContext.GCH, new Matcher3(Region.Strand.PLUS, Matcher.DNA_G, -1, Matcher.DNA_H, 1), new Matcher3(Region.Strand.MINUS, Matcher.DNA_G, -1, Matcher.DNA_H, 1), MethylationCallerReportIdentifiers.CONTEXT_GCH),
    HCG(MethylationContext.HCG, new Matcher3(Region.Strand.PLUS, Matcher.DNA_G, 1, Matcher.DNA_H, -1), new Matcher3(Region.Strand.MINUS, Matcher.DNA_G, 1, Matcher.DNA_H, -1), MethylationCallerReportIdentifiers.CONTEXT_HCG),
    GCG(MethylationContext.GCG, new Matcher3(Region.Strand.PLUS, Matcher.DNA_G, -1, Matcher.DNA_G, 1), new Matcher3(Region.Strand.MINUS, Matcher.DNA_G, -1, Matcher.DNA_G, 1), MethylationCallerReportIdentifiers.CONTEXT_GCG),

    /**
     * These last three constants have identical Matcher1 pairs that test the C alone, and they
     * differ only in context and identifier.
     */
    EXHAUSTIVE(MethylationContext.EXHAUSTIVE, new Matcher1(Region.Strand.PLUS), new Matcher1(Region.Strand.MINUS), MethylationCallerReportIdentifiers.CONTEXT_EXHAUSTIVE),
    ANY(MethylationContext.ANY, new Matcher1(Region.Strand.PLUS), new Matcher1(Region.Strand.MINUS), MethylationCallerReportIdentifiers.CONTEXT_ANY),
    C(MethylationContext.C, new Matcher1(Region.Strand.PLUS), new Matcher1(Region.Strand.MINUS), MethylationCallerReportIdentifiers.CONTEXT_C);

    private final MethylationContext context;
    /**
     * Every constant builds this with the PLUS strand and reverseMatcher with MINUS.
     */
    private final Matcher forwardMatcher;
    private final Matcher reverseMatcher;
    private final ReportTableRowIdentifier identifier;


    MethylationContextSpecification(final MethylationContext context, final Matcher forwardMatcher, final Matcher reverseMatcher, final ReportTableRowIdentifier identifier) {
        this.context = context;
        this.forwardMatcher = forwardMatcher;
        this.reverseMatcher = reverseMatcher;
        this.identifier = identifier;
    }

    public Matcher getForwardMatcher() {
        return forwardMatcher;
    }

    public Matcher getReverseMatcher() {
        return reverseMatcher;
    }

    public ReportTableRowIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Builds a new element identifier from the row identifier's string on each call.
     */
    public ReportElementIdentifier getBiasIdentifier() {
        return new ReportElementIdentifier(identifier.getAsString());
    }


    public static MethylationContextSpecification forContext(final MethylationContext context) {
        // A linear scan that compares by identity; a context with no constant throws
        // IllegalArgumentException instead of returning null.
        for (MethylationContextSpecification spec : values()) {
            if (context == spec.context) {
                return spec;
            }
        }
        throw new IllegalArgumentException("Unexpected context " + context);
    }
}
