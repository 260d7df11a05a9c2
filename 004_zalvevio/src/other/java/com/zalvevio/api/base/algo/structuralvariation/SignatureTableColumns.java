/*
 * Defines the annotation columns written onto signature features, each with a display title and
 * the analysis types it applies to. Every addNote overload writes its value under the column's
 * title only when the given analysis type is among the column's types. Byte arrays are written as
 * DNA strings, regions as user strings and other objects through toString.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter.AnalysisType;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum SignatureTableColumns {

	// Core
	 SEQUENCE_NAME("Sequence name", AnalysisType.SV, AnalysisType.COVERAGE),
	 FEATURE_NAME("Feature name", AnalysisType.SV, AnalysisType.COVERAGE),
	 FEATURE_TYPE("Feature type", AnalysisType.SV),
	 /**
	  * START_POS applies to both analysis types, while END_POS and LENGTH apply to coverage only,
	  * so an SV feature gets a start but no end or length column.
	  */
	 START_POS("Start position", AnalysisType.SV, AnalysisType.COVERAGE),
	 END_POS("End position", AnalysisType.COVERAGE),
	 LENGTH("Length", AnalysisType.COVERAGE),
	 UNALIGNED_SEQ("Unaligned", AnalysisType.SV),
	 UNALIGNED_SEQ_LENGTH("Unaligned length", AnalysisType.SV),
	 READS("Reads", AnalysisType.SV),
	 P_VALUE("p-value", AnalysisType.SV, AnalysisType.COVERAGE),

	// Signature meta-data
	 SELF_MAPPED("Mapped to self", AnalysisType.SV),
	 PERFECT_MAPPED("Perfect mapped", AnalysisType.SV),
	 IGNORED_MAPPED("Ignored mapped", AnalysisType.SV),
	 NONPERFECT_MAPPED("Not perfect mapped", AnalysisType.SV),
	 NONPERFECT_PERC("Fraction non-perfectly mapped", AnalysisType.SV),

	 //Additional
	 COMPLEXITY("Sequence complexity", AnalysisType.SV);

	private final String title;
	/**
	 * Filled from the constructor's varargs; a column built with no types would never write
	 * anything.
	 */
	private final Set<AnalysisType> types;

	SignatureTableColumns(String title, AnalysisType... types) {
		this.title = title;
		this.types = new HashSet<AnalysisType>();
		Collections.addAll(this.types, types);
	}

	public void addNote(byte[] inf, final Feature feature, AnalysisType type) {
		// Null or empty byte arrays are skipped; the rest are written as text in the DNA alphabet.
		if(inf != null && inf.length > 0 && types.contains(type)) feature.addAnnotation(title, AlphabetTools.convertToString(inf, AlphabetTools.getDnaAlphabet()));
	}

	public void addNote(String inf, final Feature feature, AnalysisType type) {
		// Only null is skipped here, so an empty string is still written as an annotation.
		if(inf != null && types.contains(type)) feature.addAnnotation(title, inf);
	}

    public void addNote(DoubleInt inf, final Feature feature, AnalysisType type) {
        if(inf != null && types.contains(type)) feature.addAnnotation(title, inf.toString());
    }
	public void addNote(Region inf, final Feature feature, AnalysisType type) {
		if(inf != null && types.contains(type)) feature.addAnnotation(title, inf.toUserString());
	}
	/**
	 * Primitive values have no null case, so zero is written whenever the analysis type matches.
	 */
	public void addNote(int inf, final Feature feature, AnalysisType type) {
		if(types.contains(type)) feature.addAnnotation(title, inf);
	}
	public void addNote(double inf, final Feature feature, AnalysisType type) {		
		if(types.contains(type)) feature.addAnnotation(title, inf);
    }

}
