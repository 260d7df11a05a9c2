/*
 * Immutable key and value pair annotating a clonotype read, whose annotation type is always
 * FEATURE; key and value are stored as given.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public class FeatureClonotypeReadAnnotation implements ClonotypeReadAnnotation {

	private final String key;
	private final String value;

	public FeatureClonotypeReadAnnotation(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	@Override
	public AnnotationType getType() {
		return AnnotationType.FEATURE;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}

}
