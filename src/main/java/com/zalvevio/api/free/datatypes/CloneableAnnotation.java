package com.zalvevio.api.free.datatypes;

/**
 * An annotation value that is copied, not shared, when the object carrying it is copied.
 */
public interface CloneableAnnotation extends Cloneable {

	/**
	 * Returns an independent copy of the annotation value.
	 */
	public Object clone();
}
