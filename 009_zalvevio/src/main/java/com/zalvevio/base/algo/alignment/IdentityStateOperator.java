package com.zalvevio.base.algo.alignment;

public class IdentityStateOperator implements StateOperator {
	
	/**
	 * Copies the contents of the source vector into the destination vector.
	 */
	@Override
	public void transfer(Vector src, Vector dst) {
		dst.copyFrom(src);
		}
	
	@Override
	public Vector transform(Vector vector) {
		return vector;
		}

	
	}
