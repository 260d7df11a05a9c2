/*
 * Wraps one workflow input or output parser element for export. The element kind is fixed at
 * construction from the bean's option. The name, option, bean and values are read from the parser
 * element on each call, and the option is the bean's own rather than a prefix-stripped
 * command-line string.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString;

import java.util.List;

class InputOutputParameterInfoCollector implements ParameterInfoCollector {

	private AlgoParserElement parserElement;
	private String prefix;
	private ElementType type;

	InputOutputParameterInfoCollector(AlgoParserElement parserElement, String prefix, String option) {
		this.parserElement = parserElement;
		this.prefix = prefix;
		// An "outputpattern" option marks an output; every other option is treated as an input.
		if ("outputpattern".equals(parserElement.algoParameterValue.getOption())) {
			type = ElementType.OUTPUT;
		} else {
			type = ElementType.INPUT;
		}
	}

	@Override
	public String getType() {
		String option = getBean().getOption();
		String type;
		if("workflowinput".equals(option)) {
			type = ValueTypeClcUrlObject.class.getSimpleName();
		} else {
			type = ValueTypeString.class.getSimpleName();
		}
		return type;
	}

	@Override
	public AlgoParserElement getAlgoParserElement() {
		return parserElement;
	}

	@Override
	public String getCommandLineName() {
		return getAlgoParserElement().commandLineOption;
	}

	@Override
	public AlgoParameterBean getBean() {
		return getAlgoParserElement().algoParameterValue;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public String getOption() {
		return getAlgoParserElement().algoParameterValue.getOption();
	}

	@Override
	public ElementType getElementType() {
		return type;
	}

	@Override
	public List<Object> getValues() {
		return (List<Object>) getAlgoParserElement().algoParameterValue.getValues();
	}


}
