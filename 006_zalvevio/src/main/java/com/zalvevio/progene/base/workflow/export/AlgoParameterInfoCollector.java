/*
 * Wraps one open algorithm parameter so the export can read its command-line name, stripped
 * option, type name and values. Only the prefix and option are fixed at construction; everything
 * else is read from the parser element on each call, so changes to that element show through.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.util.List;

class AlgoParameterInfoCollector implements ParameterInfoCollector {
	private AlgoParserElement parserElement;
	private String prefix;
	private String option;

	AlgoParameterInfoCollector(AlgoParserElement parserElement, String prefix, String option) { 
		this.parserElement = parserElement;
		this.prefix = prefix;
		this.option = option;
	}

	@Override
	public AlgoParserElement getAlgoParserElement() {
		return parserElement;
	}

	@Override
	public String getCommandLineName() {
		return parserElement.commandLineOption;
	}

	/**
	 * Gives the simple class name of the bean's value type, or an empty string when the bean has
	 * none.
	 */
	@Override
	public String getType() {
		AlgoParameterValueType valueType = parserElement.algoParameterValue.getValueType();
		if(valueType == null) {
			return "";
		}
		return valueType.getClass().getSimpleName();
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
		return option;
	}

	/**
	 * Returns the bean's value list cast without checking element types.
	 */
	@Override
	public List<Object> getValues() {
		return (List<Object>) getAlgoParserElement().algoParameterValue.getValues();
	}

	@Override
	public ElementType getElementType() {
		return ElementType.ALGO;
	}
}
