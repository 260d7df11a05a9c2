package com.zalvevio.api.clc.referencedata.annotate;

/**
 * <p>
 * Annotation keys for reference data set groups.
 * </p>
 * 
 */
public class ReferenceDataGroupAnnotations {
	/**
	 * <p>
	 * An annotation key for the "server-side" property of a reference data
	 * set group. The value is "serverSide".
	 * </p>
	 */
	public static final String SERVER_SIDE = "serverSide";
}
