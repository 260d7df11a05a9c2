package com.zalvevio.api.main.base.data.clusteringcollection;

/**
 * This exception is thrown when a problem is detected when building
 * clusteringcollections.
 */
public class ClusteringCollectionBuilderException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so builder methods can throw it without declaring it.
	 */
	public ClusteringCollectionBuilderException(String string, Throwable throwable) {
		super(string, throwable);
	}
	
	public ClusteringCollectionBuilderException(String string) {
		super(string);
	}
	
	

}
