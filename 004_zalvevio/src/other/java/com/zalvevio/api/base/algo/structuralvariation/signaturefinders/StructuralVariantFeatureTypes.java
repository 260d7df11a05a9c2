/*
 * Enumerates structural variant signature types, each pairing a broad type text (deletion,
 * insertion, inversion and so on) with an evidence text and a cross-mapped flag. The is-checks
 * compare the stored type by reference with the Texts constants, getDesc joins type and evidence
 * when they differ, and asFeatureSet collects the distinct type texts.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;

import java.util.Set;

/**
 * Types of structural variants. Used in a structural variant detection analysis.
 */
public enum StructuralVariantFeatureTypes implements Named {

	/**
	 * Arguments are type, evidence, and whether the signature comes from cross-mapped breakpoints;
	 * the type decides which is-check returns true.
	 */
	DELETION_SELF_MAPPED(Texts.DELETION, "Self mapped", false),
	DELETION_PAIRED_BREAKPOINTS(Texts.DELETION, "Paired breakpoint", false),
	DELETION_CROSS_MAPPED_BREAKPOINTS(Texts.DELETION, "Cross mapped breakpoints", true),
	INSERTION_SELF_MAPPED(Texts.INSERTION, "Self mapped", false),
	INSERTION_PAIRED_BREAKPOINTS(Texts.INSERTION, "Paired breakpoint", false),
	INSERTION_BREAKPOINTS(Texts.INSERTION, "Close breakpoints", false),
	INSERTION_TANDEM_DUPLICATION(Texts.INSERTION, "Tandem duplication", true),
	INVERSION_CROSS_MAPPED_BREAKPOINTS(Texts.INVERSION, "Cross mapped breakpoints", true),
	/**
	 * Despite the name, the type is INVERSION, so isInversion() is true and isReplacement() is
	 * false; the same holds for the self-mapped variant below.
	 */
	REPLACEMENT_INVERSION(Texts.INVERSION, "Paired breakpoint", false),
	REPLACEMENT_INVERSION_SELFMAPPED(Texts.INVERSION, "Self mapped", false),
	REPLACEMENT_BREAKPOINTS(Texts.REPLACEMENT, "Paired breakpoint", false),
	REPLACEMENT_SELFMAPPED(Texts.REPLACEMENT, "Self mapped", false),
	/**
	 * Its type is TRANSLOCATION, not COMPLEX, so it groups apart from the other COMPLEX_
	 * constants.
	 */
	COMPLEX_TRANSLOCATION(Texts.TRANSLOCATION, "Multiple breakpoints", false),
	COMPLEX_CANT_RESOLVE(Texts.COMPLEX, "Can't resolve sequence", false),
	COMPLEX_MULTIPLE_BREAKPOINTS(Texts.COMPLEX, "Multiple breakpoints", true),
	COMPLEX_CROSSMAPPED_INVALID(Texts.COMPLEX, "Cross mapped breakpoints (invalid orientation)", true),
	HIGH_COVERAGE("High Coverage", "Coverage", false),
	LOW_COVERAGE("Low Coverage", "Coverage", false),
	/**
	 * The two-argument form sets type and evidence to the same text, so getDesc returns just
	 * "Multi matches".
	 */
	MULTI_MATCHES("Multi matches", false),
	LEFT_BREAKPOINT("Left breakpoint", "Breakpoint", false),
	RIGHT_BREAKPOINT("Right breakpoint", "Breakpoint", false),
	BROKEN_PAIR(Texts.BROKEN_PAIR, false),
	BROKEN_PAIR_UNIQUELY("Broken pairs", "Broken Pairs (uniquely mapped)", false),
	BROKEN_PAIR_UNMAPPED(Texts.BROKEN_PAIR_UNMAPPED, false),
	BROKEN_PAIR_UNMAPPED_UNIQUELY(Texts.BROKEN_PAIR_UNMAPPED, "Broken pairs unmapped (uniquely mapped)", false),;

	private final String evidence;
	private final String type;
	private final boolean crossmapped;

	/**
	 * The DELETION, INSERTION, INVERSION and REPLACEMENT fields double as identity markers:
	 * isDeletion and its siblings test type with ==, which works because constants take their type
	 * straight from these fields.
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

	/**
	 * Used for the constants whose evidence is also their type; getDesc then has no "/" part.
	 */
	private StructuralVariantFeatureTypes(String evidence, boolean crossmapped) {
		this.evidence = evidence;
		this.type = evidence;
		this.crossmapped = crossmapped;
	}

	private StructuralVariantFeatureTypes(String type, String evidence, boolean crossmapped) {
		this.evidence = evidence;
		this.type = type;
		this.crossmapped = crossmapped;
	}

	public String getType() {
		return type;
	}

	@Override
	public String getName() {
		return type;
	}

	public String getEvidence() {
		return evidence;
	}

	/**
	 * DELETION_SELF_MAPPED and the other DELETION_ constants pass Texts.DELETION itself as type,
	 * so this reference check is true for exactly those three.
	 */
	public boolean isDeletion() {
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

	/**
	 * For DELETION_SELF_MAPPED the result is the deletion type text + "/Self mapped"; for
	 * BROKEN_PAIR, whose evidence and type match, it is just "Broken pairs".
	 */
	public String getDesc() {
		if (evidence.equals(type)) {
			return getName();
		}
		return getType() + "/" + getEvidence();
	}

	/**
	 * Several constants share a type, so the resulting set has fewer entries than values(); for
	 * instance, all seven whose type is DELETION or INSERTION add only two texts.
	 */
	public static Set<String> asFeatureSet() {
		Set<String> types = CreateSet.of();
		for (StructuralVariantFeatureTypes t : values()) {
			types.add(t.getType());
		}
		return types;
	}

	/**
	 * Checks identity rather than type, because HIGH_COVERAGE and LOW_COVERAGE also use a literal
	 * evidence text but must not count as breakpoints.
	 */
	public boolean isBreakpoint() {
		return this == LEFT_BREAKPOINT || this == RIGHT_BREAKPOINT;
	}
}
