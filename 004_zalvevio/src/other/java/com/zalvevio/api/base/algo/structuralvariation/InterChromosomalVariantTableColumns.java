/*
 * Column titles for interchromosomal variant tables, where each value also serves as an annotation
 * key: addNote stores a value on a feature under the column's title. The overloads differ in which
 * inputs they skip.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public enum InterChromosomalVariantTableColumns {
	MAIN ("Reference"), //NOI18N
	BREAKPOINT_POS ("breakpoint position"), //NOI18N
	VARIANT_RATIO ("Variant ratio"),
	MAPPING_SCORES ("Mapping scores fraction"), //NOI18N
	READS ("# Reads"), //NOI18N
	NONPERFECT_PERC ("Fraction non-perfectly mapped"), //NOI18N
	LINKAGE ("linkage"); //NOI18N

	private final String title;

	private InterChromosomalVariantTableColumns(String s) {
		title = s;
	}

	/**
	 * Returns the display title, not the constant name.
	 */
	public String toString() {
		return title;
	}

	/**
	 * A null or empty byte array adds nothing; any other array is decoded into text with the DNA
	 * alphabet.
	 */
	public void addNote(byte[] subject, Feature feature) {
		if (subject != null && subject.length > 0) {
			feature.addAnnotation(title, AlphabetTools.convertToString(subject, AlphabetTools.getDnaAlphabet()));
		}
	}

	/**
	 * A null value adds nothing here or in the DoubleInt and Region overloads, while the int and
	 * double overloads always add an annotation.
	 */
	public void addNote(String subject, Feature feature) {
		if (subject != null) {
			feature.addAnnotation(title, subject);
		}
	}

	public void addNote(DoubleInt subject, Feature feature) {
		if (subject != null) {
			feature.addAnnotation(title, subject.toString());
		}
	}


	public void addNote(Region subject, Feature feature) {
		if (subject != null) {
			feature.addAnnotation(title, subject.toUserString());
		}
	}

	public void addNote(int subject, Feature feature) {
		feature.addAnnotation(title, subject);
	}

	public void addNote(double subject, Feature feature) {
		feature.addAnnotation(title, subject);
	}

}
