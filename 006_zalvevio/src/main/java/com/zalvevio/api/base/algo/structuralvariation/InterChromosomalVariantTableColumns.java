/*
 * Names the annotation columns of an interchromosomal variant feature. Each constant carries a
 * title that serves both as its display text and as the annotation key. The addNote overloads
 * write a value under that title onto a Feature. Null object values are skipped, while int and
 * double values are always written.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public enum InterChromosomalVariantTableColumns {

    MAIN("Reference"),
    BREAKPOINT_POS("breakpoint position"),
    VARIANT_RATIO("Variant ratio"),
	MAPPING_SCORES("Mapping scores fraction"),
    READS("# Reads"),
	NONPERFECT_PERC("Fraction non-perfectly mapped"),
    LINKAGE("linkage");

    private final String title;

    private InterChromosomalVariantTableColumns(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Bytes are turned into letters through the DNA alphabet, and a null or empty array adds
     * nothing.
     */
    public void addNote(byte[] value, Feature f) {
        if (null != value && value.length > 0) {
            f.addAnnotation(title, AlphabetTools.convertToString(value, AlphabetTools.getDnaAlphabet()));
        }
    }

    public void addNote(String value, Feature f){
    	if(value != null){
    		f.addAnnotation(title, value);
    	}
    }
	public void addNote(DoubleInt value, Feature f) {
		if(value != null){
    		f.addAnnotation(title, value.toString());
    	}
	}
	public void addNote(Region value, Feature f) {
		if(value != null){
    		f.addAnnotation(title, value.toUserString());
    	}
	}
	public void addNote(int value, Feature f) {
		f.addAnnotation(title, value);
	}
	public void addNote(double value, Feature f) {
		f.addAnnotation(title, value);
	}

}
