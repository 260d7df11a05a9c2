/*
 * Column titles for structural-variant output. The addNote overloads write a value onto a Feature
 * under the column title. toString returns the title, which lets StructuralVariant.asVariant use
 * the constants as annotation keys.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public enum VariantTableColumns {
	
	SEQUENCE_NAME("Sequence name"),
	FEATURE_TYPE("Feature name"),
	EVIDENCE("Evidence"),
	REGION("Region"),
	START_POS("Start position"),
	END_POS("End position"),
	LENGTH("Length"),
	SIGNATURE_COUNT("# Signatures"),
	READ_COUNT("# Reads"),
	VARIANT_SEQ("Variant sequence"),
	REFERENCE_SEQ("Reference sequence"),
	VARIANT_RATIO("Variant ratio"),
	REPEAT("Repeat"),
	LEFT_BREAKPOINTS("Left breakpoints"),
	RIGHT_BREAKPOINTS("Right breakpoints"),
	MAPPING_SCORES("Mapping scores fraction"),
	NOTE("note"),
	COMPLEXITY("Sequence complexity");

	private final String title;

	private VariantTableColumns(final String title) {
		this.title = title;
	}

	public String toString() {
		return this.title;
	}

	/**
	 * Skips null or empty arrays; others are written as text in the DNA alphabet.
	 */
	public void addNote(final byte[] value,final Feature f) {
		if(value != null && value.length > 0) {
			f.addAnnotation(title, AlphabetTools.convertToString(value, AlphabetTools.getDnaAlphabet()));
		}
	}

	/**
	 * Null values add nothing. The Region and DoubleInt overloads below follow the same rule.
	 */
	public void addNote(final String value,final Feature f) {
		if(value != null) {
			f.addAnnotation(title, value);
		}
	}

	public void addNote(final DoubleInt value,final Feature f) {
		if(value != null) {
			f.addAnnotation(title, value.toString());
		}
	}

	public void addNote(final Region value,final Feature f) {
		if(value != null) {
			f.addAnnotation(title, value.toUserString());
		}
	}

	/**
	 * Primitive values are always written, so zero still produces an annotation.
	 */
	public void addNote(final int value,final Feature f) {
		f.addAnnotation(title, value);
	}

	public void addNote(final double value,final Feature f) {
		f.addAnnotation(title, value);
	}

}
