package com.zalvevio.api.free.datatypes.bioinformatics.annotation;

/**
 * Listens to changes of annotation data.
 */
public interface AnnotationListener {

	/**
	 * The value under key and index key2 has been set to newValue.
	 */
	public void annotationChanged(Object key, int key2, Object newValue);
}
