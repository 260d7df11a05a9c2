/*
 * Builds the list of parameter collectors for one algorithm element of a workflow, keeping only
 * the parameters whose role is end user. The constructor does all the work. It reads the role map
 * from the workflow element and walks the parser elements. It swaps limited beans for full beans
 * built from the algorithm's default parameters, strips the shared option prefix, and wraps each
 * open parameter. The getters then expose that fixed state.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.algo.LimitedAlgoParameterBean;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;
import com.zalvevio.clc.base.workflow.convertion.ServerAlgoParameterTransformerToExternal;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AlgoInfoCollector implements InfoCollector {

	private Algo algo;
	private WorkflowParserElements parserElement;
	List<ParameterInfoCollector> parameterCollectors;
	/**
	 * Role per parameter key, taken from the workflow element; a null map leaves every parameter
	 * closed.
	 */
	private Map<String, WorkflowRole> parametersByRole;

	AlgoInfoCollector(Algo algo, WorkflowParserElements wpe, WorkflowElement elm) {
		this.algo = algo;
		this.parserElement = wpe;
		this.parameterCollectors = new ArrayList< ParameterInfoCollector >();
		// Must be set before the loop below, because isParameterOpen reads this map through
		// getKeyToRoleMap.
		this.parametersByRole = elm.getParametersByRole();
		List<AlgoParserElement> algoParserElements = parserElement.getAlgoParserElements();
		Map<String, AlgoParameterBean> algoBeans = createAlgoBeans(getAlgo());
		for (AlgoParserElement algoParserElement : algoParserElements) {
			if (isParameterOpen(algoParserElement.algoParameterKey)) {
				AlgoParameterBean parameterValue = algoParserElement.algoParameterValue;
				// A limited bean is replaced by the full default bean with the same option, looked
				// up by option string. The parser element is changed in place, so the shared
				// parser element list also sees the replacement.
				if(parameterValue instanceof LimitedAlgoParameterBean) {
					AlgoParameterBean algoParameterBean = algoBeans.get(parameterValue.getOption());
					algoParserElement.algoParameterValue = algoParameterBean;
				}
				String optionPrependSource = wpe.getOptionPrependSource();
				// The prefix is removed by length alone, so commandLineOption must start with it;
				// for example, prefix "--" and option "--threads" give "threads".
				String adjustedOption = algoParserElement.commandLineOption.
										substring(optionPrependSource.length());
				parameterCollectors.add(new AlgoParameterInfoCollector(algoParserElement, 
										optionPrependSource, adjustedOption));
			}
		}

	}

	private Algo getAlgo() {
		return this.algo;
	}
	
	@Override
	public WorkflowParserElements getParserElement() {
		return parserElement;
	}
	
	@Override
	public List<AlgoParserElement> getAlgoParserElements() {
		return getParserElement().getAlgoParserElements();
	}
	
	@Override
	public List<ParameterInfoCollector> getParameterCollectors() {
		return this.parameterCollectors;
	}

	/**
	 * Converts every default parameter of the algorithm into an external bean keyed by its option.
	 * Keys with no parameter in the map are skipped, and a later bean with the same option
	 * overwrites an earlier one. Any ServiceException aborts the whole collector as an
	 * IllegalArgumentException.
	 */
	private Map<String, AlgoParameterBean> createAlgoBeans(Algo algo) {
		AlgoParameters algoParameters = algo.createNewDefaultParameterObject();
		Map<String, AlgoParameterBean> optionToBeans = new HashMap<>();
		Collection<Key<?>> keys = Keys.getAllKeys(algo, algoParameters);
		HashMap<String, Parameter<?>> keyMap = algoParameters.asMap();
		for (Key<?> k : keys) {
			try {
				Parameter<?> val = keyMap.get(k.getUniqueKey());
				if (val != null) {
					AlgoParameterBean algoBean = ServerAlgoParameterTransformerToExternal.createFrom(val, k);
					optionToBeans.put(algoBean.getOption(), algoBean);
				}
			} catch(ServiceException e) {
				throw new IllegalArgumentException("Could not convert bean", e);
			}
		}
		return optionToBeans;
	}
	
	@Override
	public Map<String, WorkflowRole> getKeyToRoleMap() {
		return parametersByRole;
	}
}
