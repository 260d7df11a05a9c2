package com.zalvevio.base.algo.alignment;

// state vector or value vector
public interface Vector extends Cloneable {
	
	public void copyFrom(Vector vector);
	
	public Vector copy();
	
	}
