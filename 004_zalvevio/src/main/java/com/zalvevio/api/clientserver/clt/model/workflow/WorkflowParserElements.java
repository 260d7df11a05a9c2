/*
 * Extends the algorithm parser bundle with a workflow bean id, a map of parameter names and a
 * class key. A set is built either directly or by extending an existing one: extending appends the
 * new parser elements after the old ones, merges the bean and name maps into new HashMaps, keeps
 * the existing id and prepend source, and takes the new class key. Constructors without a names
 * argument fill in a fresh empty map.
 */
package com.zalvevio.api.clientserver.clt.model.workflow;

import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElements;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;

public class WorkflowParserElements extends AlgoParserElements {

    private final String workflowBeanId;
    private final Map<String, String> parameterNames;
    private final String workflowBeanClassKey;

    public WorkflowParserElements(List<AlgoParserElement> algoParserElements, Map<String, AlgoParameterBean> algoBeanParameters, String optionPrependSource,
    		final String workflowBeanId, final Map<String, String> parameterNames, final String workflowBeanClassKey) {
		super(algoParserElements, algoBeanParameters, optionPrependSource);
		this.workflowBeanId = workflowBeanId;
		this.parameterNames = parameterNames;
		this.workflowBeanClassKey = workflowBeanClassKey;
    }

    /**
     * A set without parameter names.
     */
    public WorkflowParserElements(List<AlgoParserElement> algoParserElements, Map<String, AlgoParameterBean> algoBeanParameters, String optionPrependSource,
    		final String workflowBeanId, final String workflowBeanClassKey) {
		// A fresh HashMap gives each set its own mutable name map instead of null.
		this(algoParserElements, algoBeanParameters, optionPrependSource, workflowBeanId, new HashMap<String, String>(), workflowBeanClassKey);
    }

    /**
     * Extends an existing set with no further parameter names.
     */
    public WorkflowParserElements(WorkflowParserElements parserElements, List<AlgoParserElement> additionalAlgoParserElements,
	    Map<String, AlgoParameterBean> additionalAlgoBeanParameters, String workflowBeanClassKey) {
	this(parserElements, additionalAlgoParserElements, additionalAlgoBeanParameters, new HashMap<String, String>(), workflowBeanClassKey);
    }

    public WorkflowParserElements(WorkflowParserElements parserElements, List<AlgoParserElement> additionalAlgoParserElements,
	    Map<String, AlgoParameterBean> additionalAlgoBeanParameters,
	    Map<String, String> additionalParameterNames,
	    String workflowBeanClassKey) {
	// ListUtils.union builds a new list with the existing elements first and the additional ones
	// after, keeping duplicates.
	super(ListUtils.union(parserElements.getAlgoParserElements(), additionalAlgoParserElements),
		union(parserElements.getAlgoBeanParameters(), additionalAlgoBeanParameters),
		parserElements.getOptionPrependSource());
	this.workflowBeanId = parserElements.workflowBeanId;
	// Names are merged the same way as the bean parameters, so an additional name replaces an
	// existing one with the same key.
	this.parameterNames = union(parserElements.parameterNames, additionalParameterNames);
	this.workflowBeanClassKey = workflowBeanClassKey;
    }

	/**
	 * Copies the first map, then putAll adds the second, so on equal keys the second wins: {a:1,
	 * b:2} with {b:3} gives {a:1, b:3}. Neither input is modified, and a null map throws
	 * NullPointerException.
	 */
	private static <K, V> Map<K, V> union(Map<K, V> aWorkflowBeanParameters, Map<K, V> anotherWorkflowBeanParameters) {
		Map<K, V> union = new HashMap<>(aWorkflowBeanParameters);
		union.putAll(anotherWorkflowBeanParameters);
		return union;
	}

	public String getWorkflowBeanId() {
		return workflowBeanId;
	}

	public Map<String, String> getParameterNames() {
		return parameterNames;
	}

	public String getWorkflowBeanClassKey() {
		return workflowBeanClassKey;
	}

}
