package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

/**
 * Data with one entry per position, which a model can be evaluated on.
 */
public interface SequentialDataObject {

	public int getLength();
}
