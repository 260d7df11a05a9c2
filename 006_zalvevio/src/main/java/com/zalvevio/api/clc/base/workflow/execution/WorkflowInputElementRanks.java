/*
 * Works out an ordering rank for workflow input and import elements. A rank stored in the
 * element's algorithm parameters under PARAMETER_KEY takes precedence; otherwise the rank is the
 * element's position among rank-supporting elements in the workflow. setRank and setRankUndefined
 * store that parameter, and -1 marks an undefined rank. Ranks exist only for elements whose
 * isInput is true, and the public getters reject any other element with IllegalArgumentException.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactory;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Handles workflow input element ranks
 */
public class WorkflowInputElementRanks {

	private static final String CLASS_KEY = "WorkflowInputElementRanks";
	private static final String LOCAL_KEY = "rank";
	
	/**
	 * Built from the class key and local key; the same key is used by setRank to write and
	 * tryGetExplicitlySetRank to read.
	 */
	public static final String PARAMETER_KEY = AlgoParametersInterpreter.getUniqueKey(CLASS_KEY, LOCAL_KEY);

	/**
	 * Also the lower bound of the stored parameter's value range, so an undefined rank can be
	 * saved.
	 */
	private static final int RANK_UNDEFINED = -1;
	
	/**
	 * Get rank by first trying to get an explicitly set rank,
	 * and if that is not set by computing an editor defined rank.
	 * @param workflowInputElement must be input or an import so that the rank is supported
	 * @param workflow
	 * @param accessor
	 * @return
	 */
	public static int getRank(WorkflowElement workflowInputElement, Workflow workflow, AlgoParametersAccessor accessor) {
		checkRankSupported(workflowInputElement);
		// A stored rank wins even if it is -1; the editor rank is computed only when no parameter
		// exists.
		Integer explicitlySetRank = tryGetExplicitlySetRank(workflowInputElement, accessor);
		if (explicitlySetRank != null) {
			return explicitlySetRank;
		}
		return getEditorDefinedRank(workflowInputElement, workflow);
	}
	
	/**
	 * Returns null rather than a sentinel when no rank parameter is stored, and unlike getRank
	 * does not check that the element supports a rank.
	 */
	public static Integer tryGetExplicitlySetRank(WorkflowElement workflowInputElement, AlgoParametersAccessor accessor) {
		AlgoParameters algoParameters = accessor.getAlgoParameters(workflowInputElement);
		Map<String, Parameter<?>> map = algoParameters.asMap();
		@SuppressWarnings("unchecked")
		// The safe cast is ensured by storing only integer parameters with this key
		Parameter<Integer> parameter = (Parameter<Integer>) map.get(PARAMETER_KEY);
		if (parameter != null) {
			return parameter.getValue();
		}
		return null;
	}
	
	public static int getEditorDefinedRank(WorkflowElement workflowInputElement, Workflow workflow) {
		checkRankSupported(workflowInputElement);
		
		// Counts rank-supporting elements before the target in getWorkflowElements; for elements
		// [A input, B not, C input], C gets rank 1.
		int rank = 0;
		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		for (WorkflowElement element : elements) {
			if (workflowInputElement.equals(element)) {
				return rank;
			}
			if (isRankSupported(element)) {
				++rank;
			}
		}
		
		// If not found among elements, counting continues through workflow inputs, each adding
		// one; with two input elements above and inputs [W1, W2], W2 gets rank 3.
		Collection<? extends WorkflowElement> workflowInputs = workflow.getWorkflowInputs();
		for (WorkflowElement element : workflowInputs) {
			if (workflowInputElement.equals(element)) {
				return rank;
			}
			
			++rank;
		}
		
		// Reached only when the element is in neither collection; the message lists both
		// collections' names.
		Collection<String> inputNames = getNames(workflowInputs);
		Collection<String> elementNames = getNames(elements);
		throw new IllegalArgumentException("Attempted to get rank of element not in the workflow: " + workflowInputElement.getName() + "; had inputs " + inputNames + " and elements " + elementNames);
	}

	/**
	 * Collects element names in iteration order, used only for the error message.
	 */
	private static Collection<String> getNames(
			Collection<? extends WorkflowElement> workflowInputs) {
		Collection<String> result = new ArrayList<String>(workflowInputs.size());
		for (WorkflowElement element : workflowInputs) {
			result.add(element.getName());
		}
		return result;
	}
	
	/**
	 * Only input elements support a rank.
	 * @param element
	 * @return
	 */
	public static boolean isRankSupported(WorkflowElement element) {
		// isInput alone decides support, so it covers both inputs and imports.
		return element.isInput();
	}
	
	public static void checkRankSupported(WorkflowElement element) throws IllegalArgumentException {
		if (!isRankSupported(element)) {
			throw new IllegalArgumentException("Attempted to get rank of element that is not input or import: " + element.getName());
		}
	}

	/**
	 * Lists workflow inputs first, all added without a support check, then the rank-supporting
	 * workflow elements in iteration order.
	 */
	public static Collection<WorkflowElement> getWithRankSupported(Workflow workflow) {
		Collection<? extends WorkflowElement> workflowInputs = workflow.getWorkflowInputs();
		Collection<WorkflowElement> result = new ArrayList<WorkflowElement>();
		assertRankSupportedForWorkflowInputs();
		result.addAll(workflowInputs);
		
		Collection<? extends WorkflowElement> workflowElements = workflow.getWorkflowElements();
		for (WorkflowElement element : workflowElements) {
			if (isRankSupported(element)) {
				result.add(element);
			}
		}
		
		return result;
	}

	/**
	 * Empty; calling it has no effect.
	 */
	public static void assertRankSupportedForWorkflowInputs() {
	}
	
	public static Parameter<Integer> createSetRankParameter(int rank) {
		ParameterFactory pf = ParameterFactoryManager.getParameterFactory();

		// Allows values from -1 up to Integer.MAX_VALUE.
		ParameterValueDefinition<Integer> parameterValueDefinition = pf.createIntegerParameterValueDefinition(RANK_UNDEFINED, Integer.MAX_VALUE);

		Parameter<Integer> parameter = pf.createIntegerParameter(
				"workflow-input-element-rank", 
				"Input element rank", 
				"The original input element rank as defined in the workflow editor", 
				parameterValueDefinition, 
				false,
				rank);
		return parameter;
	}
	
	public static void setRank(AlgoParameters algoParameters, int rank) {
		Parameter<Integer> parameter = createSetRankParameter(rank);
		// Stored under PARAMETER_KEY, so a later getRank returns this value instead of the editor
		// rank.
		algoParameters.putIntegerParameter(PARAMETER_KEY, parameter);
	}
	
	public static void setRankUndefined(AlgoParameters algoParameters) {
		// Stores -1; getRank then returns -1, which isRankUndefined recognises.
		setRank(algoParameters, RANK_UNDEFINED);
	}
	
	public static boolean isRankUndefined(int rank) {
		return RANK_UNDEFINED == rank;
	}
}
