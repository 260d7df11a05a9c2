package com.zalvevio.api.clc.algorithms.newhmm.dataobject;

/**
 * Sequential data with a label (a symbol index) at each position.
 */
public interface LabelDataObject extends SequentialDataObject {

	public int[] getLabels();
}
