/*
 * Wraps one miRBase precursor sequence and gives access to its species and its mature miRNA
 * features. Features are collected lazily on first use and cached. Each feature is sorted into 5p
 * or 3p arm by where its centre lies relative to the centre of the sequence. With two features the
 * first is taken as 5p and the second as 3p; with any other count the position test decides.
 */
package com.zalvevio.api.genomics.base.smallrnaanalysis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MirBaseSequenceInterpreter {

    public static final String MIRNA_ANNOTATION_NAME = "product";
    public static final String MIMAT_ANNOTATION_NAME = "accession";

    private final BasicSequence sequence;
    private List<MirnaFeature> mirnaFeatures;

    public MirBaseSequenceInterpreter(final BasicSequence sequence) {
	this.sequence = sequence;
    }

    public String getSpecies() {
	return getSpecies(sequence);
    }

    /**
     * Returns null rather than the "N/A" placeholder, so callers can test for an unknown species
     * with a null check.
     */
    public static String getSpecies(final BasicSequence sequence) {
	final String latinName = MirBaseTools.getLatinName(sequence);
	if(MirBaseTools.SPECIES_UNKNOWN.equals(latinName)) {
	    return null;
	}
	return latinName;
    }

    public static boolean hasSpecies(final BasicSequence sequence) {
	final String species = getSpecies(sequence);
	return StringUtils.isNotBlank(species);
    }

    /**
     * With exactly two features the first is returned as 5p without a position test; with one or
     * more than two, the first is returned unless it lies in the 3p half.
     */
    public MirnaFeature get5p() {
	final List<MirnaFeature> mfs = getMirnaFeatures();
	final int count = mfs.size();
	if(count == 0) {
	    return null;
	}
	final MirnaFeature first = mfs.get(0);
	if(count != 2) {
	    // not a 5p/3p pair
	    if(first.is3p()) {
		// the first feature is a 3p
		return null;
	    }
	}
	return first;
    }

    /**
     * Mirrors get5p: the second of two features, otherwise the first feature only when it lies in
     * the 3p half.
     */
    public MirnaFeature get3p() {
	final List<MirnaFeature> mfs = getMirnaFeatures();
	final int count = mfs.size();
	if(count == 0) {
	    return null;
	}
	if(count == 2) {
	    return mfs.get(1);
	}
	final MirnaFeature first = mfs.get(0);
	if(first.is3p()) {
	    return first;
	}
	return null;
    }

    public List<MirnaFeature> getMirnaFeatures() {
	if(mirnaFeatures == null) {
	    final Iterator<Feature> iterator = sequence.getFeatureIterator(MirBaseTools.ANNOTATION_TYPE);
	    final List<MirnaFeature> result = new ArrayList<>();
	    while(iterator.hasNext()) {
		final Feature feature = iterator.next();
		result.add(new MirnaFeature(feature));
	    }
	    // in principle this could be race condition, but for now we allow this
	    this.mirnaFeatures = result;
	}
	return mirnaFeatures;
    }

    public class MirnaFeature {

	private final Feature feature;

	public MirnaFeature(final Feature feature) {
	    this.feature = feature;

	}

	public Region getRegion() {
	    return feature.getRegion();
	}

	public String getMirnaSequenceName() {
	    return getAnnotationValue(MIRNA_ANNOTATION_NAME);
	}

	public String getMimatIdentifier() {
	    return getAnnotationValue(MIMAT_ANNOTATION_NAME);
	}

	/**
	 * Integer arithmetic throughout; a region starting at 60 with size 22 has centre 71, and a
	 * sequence of length 110 has centre 55, so 71 > 55 makes it 3p. A centre exactly on the
	 * midpoint counts as 5p.
	 */
	private boolean is3p() {
	    final Region region = getRegion();
	    final int centerOfRegion = region.getFirstPos().getMin() + (region.getSize()/2);
	    final int centerOfSequence = (MirBaseSequenceInterpreter.this.sequence.getLength()/2);
	    return centerOfRegion > centerOfSequence;
	}

	/**
	 * Removes every double quote, not just the outer pair, so "\"abc\"" becomes abc; a missing
	 * annotation stays null.
	 */
	private String getAnnotationValue(final String annotationName) {
	    final String v = (String) feature.getFirstAnnotation(annotationName);
	    if(v != null) {
		final String unquote = v.replace("\"", "");
		return unquote;
	    }
	    return v;
	}


    }

}
