package com.zalvevio.api.clc.referencedata.annotate;

/**
 * <p>
 * Interface for reference data objects which can have annotations, looked
 * up by key.
 * </p>
 * 
 */
public interface ReferenceDataAnnotatable {
	/**
	 * <p>
	 * Checks if the object has the annotation with the supplied key.
	 * </p>
	 * 
	 * @param annotationKey The annotation key.
	 * @return True if the object has the annotation.
	 */
	boolean hasAnnotation(String annotationKey);

	/**
	 * <p>
	 * Returns the value of an annotation. {@link #hasAnnotation(String)} can
	 * be used to see if the value is present.
	 * </p>
	 * 
	 * @param annotationKey The annotation key.
	 * @return The annotation value.
	 * 
	 * @see #hasAnnotation(String)
	 */
	Object getAnnotationValue(String annotationKey);
}
