package com.zalvevio.api.clc.algo.peakshape;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Describes a PKS bounded input
 * <ul>
 * <li>a name
 * <li>a data input size (component size)
 * <li>a data output size (doublet count)
 * <li>a compatibility check to see if a filter object is compatible with this type
 */
public interface PKSBoundedInputType extends Named {
	/**
	 * Output size is the doublet count. Input size is the component size of the data input.
	 */
	int getOutputSize();
	int getInputSize();
	boolean inputCompatible(ClcObject...inputs);
}
