/*
 * Records which parameter of which element was given which value, keeping the raw value alongside
 * a display string. The of factories choose the display string by argument type: primitive double,
 * int and long go through KeysFormatting, while any other object uses its toString.
 */
package com.zalvevio.api.clc.workflow.guide.populate.explanation;

import com.zalvevio.api.base.algorithm.parameter.keys.KeysFormatting;

public class GivenElementWorkflowPopulatorExplanation implements WorkflowPopulatorExplanation {

	private final String elementName;
	private final String parameterName;

	private final Object parameterValue;
	private final String formattedParameterValue;

	public GivenElementWorkflowPopulatorExplanation(String elementName, String parameterName, Object parameterValue, String formattedParameterValue) {
		this.elementName = elementName;
		this.parameterName = parameterName;
		this.parameterValue = parameterValue;
		this.formattedParameterValue = formattedParameterValue;
	}

	public String getElementName() {
		return elementName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public Object getParameterValue() {
		return parameterValue;
	}

	public String getFormattedParameterValue() {
		return formattedParameterValue;
	}

	public static GivenElementWorkflowPopulatorExplanation of(String elementName, String parameterName, Object parameterValue, String formattedParameterValue) {
		return new GivenElementWorkflowPopulatorExplanation(elementName, parameterName, parameterValue, formattedParameterValue);
	}

	/**
	 * Throws NullPointerException on a null value, since toString is called on it. Java picks this
	 * overload for boxed numbers too: of(e, p, Integer.valueOf(5)) formats with toString, whereas
	 * of(e, p, 5) takes the int overload and formatInteger.
	 */
	public static GivenElementWorkflowPopulatorExplanation of(String elementName, String parameterName, Object parameterValue) {
		return of(elementName, parameterName, parameterValue, parameterValue.toString());
	}

	/**
	 * A float argument widens to this overload, and the stored parameterValue is then a boxed
	 * Double.
	 */
	public static GivenElementWorkflowPopulatorExplanation of(String elementName, String parameterName, double parameterValue) {
		return of(elementName, parameterName, parameterValue, KeysFormatting.formatDouble(parameterValue));
	}

	public static GivenElementWorkflowPopulatorExplanation of(String elementName, String parameterName, int parameterValue) {
		return of(elementName, parameterName, parameterValue, KeysFormatting.formatInteger(parameterValue));
	}
	
	public static GivenElementWorkflowPopulatorExplanation of(String elementName, String parameterName, long parameterValue) {
		return of(elementName, parameterName, parameterValue, KeysFormatting.formatLong(parameterValue));
	}

}
