/*
 * Read-only view of one exported parameter: its command-line name, prefix and option, value type
 * name, bean, values and element kind.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

import java.util.List;

interface ParameterInfoCollector {
	String getType();
	AlgoParserElement getAlgoParserElement();
	String getCommandLineName();
	AlgoParameterBean getBean();
	String getPrefix();
	String getOption();
	List<Object> getValues();
	ElementType getElementType();
}
