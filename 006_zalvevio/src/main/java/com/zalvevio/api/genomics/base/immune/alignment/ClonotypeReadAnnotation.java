/*
 * Typed key–value annotation on a read, marked either as a feature or as a plain annotation.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public interface ClonotypeReadAnnotation {
	
	enum AnnotationType {FEATURE, ANNOTATION}
	
	AnnotationType getType();
	String getKey();
	String getValue();
}
