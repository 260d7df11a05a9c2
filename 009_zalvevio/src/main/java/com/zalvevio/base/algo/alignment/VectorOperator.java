package com.zalvevio.base.algo.alignment;

public interface VectorOperator {
	
	/**
	 * Combine two vector values that are measured at the same location
	 * and return a separate object.
	 */
	public Vector combine(Vector up1,Vector up2);
	
	/**
	 * Overwrite a vector with the combination of another one.
	 */
	public void update(Vector dst,Vector src);
	
	}
