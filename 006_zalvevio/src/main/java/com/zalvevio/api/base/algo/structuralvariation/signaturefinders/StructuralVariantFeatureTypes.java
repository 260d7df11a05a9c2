/*
 * Enumerates the kinds of structural-variant result. Each kind carries a type label, an evidence
 * label and a cross-mapped flag, and the label strings are gathered in the nested Texts class. The
 * kind predicates compare the type with Texts constants. getDesc joins type and evidence for
 * display, and asFeatureSet collects the distinct type labels. The unaligned-end finders return
 * LEFT_BREAKPOINT and RIGHT_BREAKPOINT as their higher-than-expected kinds.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.Set;

/**
 * <p>
 * All the "simple" types that structural variations output.
 * </p>
 */
public enum StructuralVariantFeatureTypes implements Named {

    /**
     * The last argument is the cross-mapped flag. It is true only for
     * DELETION_CROSS_MAPPED_BREAKPOINTS, INSERTION_TANDEM_DUPLICATION,
     * INVERSION_CROSS_MAPPED_BREAKPOINTS, COMPLEX_MULTIPLE_BREAKPOINTS and
     * COMPLEX_CROSSMAPPED_INVALID.
     */
    DELETION_SELF_MAPPED(Texts.DELETION, Texts.SELFMAPPED, false),
    DELETION_PAIRED_BREAKPOINTS(Texts.DELETION, Texts.PAIRED, false),
    DELETION_CROSS_MAPPED_BREAKPOINTS(Texts.DELETION, Texts.CROSS_MAPPED, true),

    INSERTION_SELF_MAPPED(Texts.INSERTION, Texts.SELFMAPPED, false),
    INSERTION_PAIRED_BREAKPOINTS(Texts.INSERTION, Texts.PAIRED, false),
    INSERTION_BREAKPOINTS(Texts.INSERTION, "Close breakpoints", false),
    INSERTION_TANDEM_DUPLICATION(Texts.INSERTION, "Tandem duplication", true),

    INVERSION_CROSS_MAPPED_BREAKPOINTS(Texts.INVERSION, Texts.CROSS_MAPPED, true),
    REPLACEMENT_INVERSION(Texts.INVERSION, Texts.PAIRED, false),
    REPLACEMENT_INVERSION_SELFMAPPED(Texts.INVERSION, Texts.SELFMAPPED, false),

    REPLACEMENT_BREAKPOINTS(Texts.REPLACEMENT, Texts.PAIRED, false),
    REPLACEMENT_SELFMAPPED(Texts.REPLACEMENT, Texts.SELFMAPPED, false),

    COMPLEX_TRANSLOCATION(Texts.TRANSLOCATION, Texts.MULTIPLE_BREAKPOINTS, false),
    COMPLEX_CANT_RESOLVE(Texts.COMPLEX, Texts.CANTRESOLVESEQUENCE, false),
    COMPLEX_MULTIPLE_BREAKPOINTS(Texts.COMPLEX, Texts.MULTIPLE_BREAKPOINTS, true),
    COMPLEX_CROSSMAPPED_INVALID(Texts.COMPLEX, Texts.CROSS_MAPPED_INVALID, true),

    HIGH_COVERAGE("High Coverage", Texts.COVERAGE, false),
    LOW_COVERAGE("Low Coverage", Texts.COVERAGE, false),

    /**
     * Uses the two-argument constructor, so evidence equals type and getDesc shows just "Multi
     * matches".
     */
    MULTI_MATCHES("Multi matches", false),
    /**
     * isBreakpoint is true for this constant and RIGHT_BREAKPOINT only.
     */
    LEFT_BREAKPOINT("Left breakpoint", Texts.BREAKPOINT, false),
    RIGHT_BREAKPOINT("Right breakpoint", Texts.BREAKPOINT, false),

    BROKEN_PAIR(Texts.BROKEN_PAIR, false),
    BROKEN_PAIR_UNIQUELY(Texts.BROKEN_PAIR, "Broken Pairs (uniquely mapped)", false),
    BROKEN_PAIR_UNMAPPED(Texts.BROKEN_PAIR_UNMAPPED, false),
    BROKEN_PAIR_UNMAPPED_UNIQUELY(Texts.BROKEN_PAIR_UNMAPPED, Texts.BROKEN_PAIR_UNMAPPED + " (uniquely mapped)", false),
    ;


    /**
     * The private labels are usable only inside this enum. The public ones let outside code
     * compare against getType.
     */
    public static class Texts {
        private static final String BREAKPOINT = "Breakpoint";
        public static final String DELETION = FeatureTypes.DELETION;
        public static final String INSERTION = FeatureTypes.INSERTION;
        public static final String REPLACEMENT = "Replacement";
        public static final String INVERSION = FeatureTypes.INVERSION;
        private static final String COVERAGE = "Coverage";
        private static final String BROKEN_PAIR = "Broken pairs";
        private static final String BROKEN_PAIR_UNMAPPED = "Broken pairs unmapped";
        private static final String CROSS_MAPPED = "Cross mapped breakpoints";
        private static final String CROSS_MAPPED_INVALID = "Cross mapped breakpoints (invalid orientation)";
        private static final String PAIRED = "Paired breakpoint";
        public static final String COMPLEX = "Complex";
        public static final String TRANSLOCATION = "Translocation";
        private static final String SELFMAPPED = "Self mapped";
        private static final String MULTIPLE_BREAKPOINTS = "Multiple breakpoints";
        private static final String CANTRESOLVESEQUENCE = "Can't resolve sequence";
    }

    private final String evidence;
    private final String type;

    private final boolean crossmapped;

    /**
     * Evidence is set equal to type, which getDesc treats as having no separate evidence.
     */
    StructuralVariantFeatureTypes(String type, boolean crossmapped) {
        this.evidence = type;
        this.type = type;
        this.crossmapped = crossmapped;
    }

    StructuralVariantFeatureTypes(String type, String name, boolean crossmapped) {
        this.evidence = name;
        this.type = type;
        this.crossmapped = crossmapped;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        // Returns the type label, not the constant name. For example, LEFT_BREAKPOINT gives "Left
        // breakpoint".
        return type;
    }

    public String getEvidence() {
        return evidence;
    }

    public boolean isDeletion() {
        // Reference comparison, true for constants whose type was set from Texts.DELETION, which
        // are the three DELETION_ constants. The other kind checks work the same way.
        return type == Texts.DELETION;
    }

    public boolean isInsertion() {
        return type == Texts.INSERTION;
    }

    public boolean isReplacement() {
        return type == Texts.REPLACEMENT;
    }

    public boolean isInversion() {
        return type == Texts.INVERSION;
    }

    public boolean isCrossmapped() {
        return crossmapped;
    }

    public String getDesc() {
        // For example, BROKEN_PAIR gives "Broken pairs", while HIGH_COVERAGE gives "High
        // Coverage/Coverage".
        if (evidence.equals(type))
            return getName();
        else
            return getType() + "/" + getEvidence();
    }

    public static Set<String> asFeatureSet() {
        // Duplicate types collapse in the set, so for example the three DELETION_ constants add a
        // single entry.
        Set<String> set = CreateSet.of();
        for (StructuralVariantFeatureTypes type : values()) {
            set.add(type.getType());
        }
        return set;
    }

    public boolean isBreakpoint() {
        return this == LEFT_BREAKPOINT || this == RIGHT_BREAKPOINT;
    }
}
