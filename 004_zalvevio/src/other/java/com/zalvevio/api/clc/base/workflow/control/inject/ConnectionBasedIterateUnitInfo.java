/*
 * Injected begin-control info that carries a predetermined iterate unit definition.
 */
package com.zalvevio.api.clc.base.workflow.control.inject;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;

public interface ConnectionBasedIterateUnitInfo extends InjectedBeginControlInfo
{

	public PredeterminedIterateUnitDefinition getPredeterminedDefinition();

}
