/*
 * Immutable key–value read annotation whose type is always ANNOTATION; the key and value are
 * stored exactly as given.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public class AnnotationClonotypeReadAnnotation implements ClonotypeReadAnnotation {

	private final String key;
	private final String value;
	
	public AnnotationClonotypeReadAnnotation(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	@Override
	public AnnotationType getType() {
		return AnnotationType.ANNOTATION;
	}

	@Override
	public String getKey() {
		return this.key;
	}

	@Override
	public String getValue() {
		return this.value;
	}

}
