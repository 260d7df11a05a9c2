/*
 * Original-input split input that also exposes its ClcUrlBean, which
 * ClcUrlSplitInIterateUnitsEnvironment requires in order to name and load objects.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;

public interface ClcUrlIterateUnitsSplitInput extends IterateUnitsSplitInput.OriginalInputSplitInput
{

	public ClcUrlBean getClcUrlBean();

}
