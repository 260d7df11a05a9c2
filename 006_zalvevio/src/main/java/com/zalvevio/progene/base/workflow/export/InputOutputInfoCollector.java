/*
 * Collects parameter info for a workflow input or output element. The constructor keeps parser
 * elements that are open to the end user or carry the output-pattern option. It strips the shared
 * option prefix from each one and wraps it in an input/output parameter collector. Separately,
 * getValues reads the element's internal parameters and lists the input locations as strings.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class InputOutputInfoCollector implements InfoCollector {

	private WorkflowParserElements wpe;
	List<ParameterInfoCollector> parameterCollectors;
	private Map<String, WorkflowRole> parametersByRole;
	private WorkflowElement element;

	public InputOutputInfoCollector(WorkflowParserElements wpe, WorkflowElement element) {
		this.wpe = wpe;
		this.parameterCollectors = new ArrayList< ParameterInfoCollector >();
		this.element = element;
		// Set before the loop, because isParameterOpen reads this map through getKeyToRoleMap.
		this.parametersByRole = element.getParametersByRole();
		String prefix = wpe.getOptionPrependSource();
		for (AlgoParserElement algoParserElement : wpe.getAlgoParserElements()) {
			// Output-pattern elements are kept whatever their role is, so outputs are always
			// exported.
			if (isParameterOpen(algoParserElement.algoParameterKey) || isOutputElement(algoParserElement)) {
				// The prefix is stripped by length, as in the algorithm collector; for example,
				// prefix "-" and "-input" give "input".
				String option =
					algoParserElement.commandLineOption.substring(prefix.length());
				parameterCollectors.add(
					new InputOutputParameterInfoCollector(algoParserElement, prefix, option));
			}
		}
	}

	@Override
	public WorkflowParserElements getParserElement() {
		return wpe;
	}

	@Override
	public List<AlgoParserElement> getAlgoParserElements() {
		return getParserElement().getAlgoParserElements();
	}

	@Override
	public List<ParameterInfoCollector> getParameterCollectors() {
		return this.parameterCollectors;
	}

	public WorkflowElement getElement() {
		return element;
	}
	/**
	 * Returns the string form of each ClcUrlBean found among values of parameters whose option is
	 * "workflowinput", skipping other value kinds. If the element's parameters are not the
	 * internal bean type, the result is an empty list.
	 */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<>();
		if(element.getParameters() instanceof WorkflowElementBeanParameterInternal == false) {
			return values;
		}
		WorkflowElementBeanParameterInternal internal =
			(WorkflowElementBeanParameterInternal) element.getParameters();
		Collection< Parameter< ? >> params = internal.getInternalAlgoParameters().values();
		for(Parameter< ? > parameter: params) {
			if(parameter.getOption().equals("workflowinput")) {
				List<Object> paramValues = (List) parameter.getValues();
				for(Object paramVal: paramValues) {
					if(paramVal instanceof ClcUrlBean) {
						values.add(((ClcUrlBean) paramVal).toString());
					}
				}
			}
		}
		return values;
	}

	/**
	 * An element counts as output by its bean option, not by its role.
	 */
	private boolean isOutputElement(AlgoParserElement element) {
		return "outputpattern".equals(element.algoParameterValue.getOption());
	}

	@Override
	public Map<String, WorkflowRole> getKeyToRoleMap() {
		return parametersByRole;
	}
}
