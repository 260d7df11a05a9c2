/*
 * Turns algorithm parameter maps into command-line parser elements, each pairing a parameter key
 * with a unique option name. For a workflow, each element gets a unique prefix from its name. Its
 * parameters are then filtered by role, and for input elements also by auto-import keys. Custom
 * parameter names replace default options. getOptionToKeyMap indexes option names to the keys that
 * share them, and getUniqueOption reads that index to add numeric suffixes where several keys
 * collide. The index must be built from the same parameter map and names as the elements it is
 * used for.
 */
package com.zalvevio.api.clientserver.clt;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElements;
import com.zalvevio.api.clientserver.clt.model.algo.LimitedAlgoParameterBean;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CltParserElementFactory {

	/**
	 * With the default false, input elements keep only the parameters whose local key belongs to
	 * the input interpreter's key set.
	 */
	private boolean includePreconfiguredAutoImportParameters = false;

	public boolean isIncludePreconfiguredAutoImportParameters() {
		return includePreconfiguredAutoImportParameters;
	}

	public void setIncludePreconfiguredAutoImportParameters(boolean includePreconfiguredAutoImportParameters) {
		this.includePreconfiguredAutoImportParameters = includePreconfiguredAutoImportParameters;
	}

	/**
	 * Elements are processed in the order elements, inputs, outputs, which decides which one keeps
	 * a bare prefix and which get "-1", "-2". An element whose parameters are neither external
	 * algorithm parameters nor internal ones contributes nothing. Passing no roles makes every
	 * role editable.
	 */
	public List<WorkflowParserElements> createParserElements(WorkflowBean workflowBean, WorkflowRole... limitToRoles) {

		ArrayList<WorkflowParserElements> result = new ArrayList<>();

		List<WorkflowElementBean> allElements = new ArrayList<>();
		allElements.addAll(workflowBean.getWorkflowElements());
		allElements.addAll(workflowBean.getWorkflowInputs());
		allElements.addAll(workflowBean.getWorkflowOutputs());

		Set<String> acceptedPrependIds = new HashSet<>();
		for (WorkflowElementBean workflowElementBean : allElements) {
			// One prefix set is shared by all elements, so prefixes are unique across the whole
			// workflow.
			Optional<WorkflowParserElements> wpe = createParserElementsFrom(workflowElementBean, acceptedPrependIds, limitToRoles);
			if (wpe.isPresent()) {
				result.add(wpe.get());
			}
		}

		return result;
	}

	/**
	 * Works with no prefix and no custom names, and skips null values both in the index and in the
	 * output. Example: keys "a" and "B" with option "x", and key "c" with option "y". Sorting
	 * case-insensitively gives [a, B], so "a" gets "x-1", "B" gets "x-2" and "c" keeps "y".
	 */
	public static AlgoParserElements createParserElements(Map<String, AlgoParameterBean> algoBeanParameters) {
		List<AlgoParserElement> result = new ArrayList<>();
		Set<Map.Entry<String, AlgoParameterBean>> entries = algoBeanParameters.entrySet();
		Map<String, Set<String>> optionMap = getOptionToKeyMap(algoBeanParameters, Optional.empty());

		for (Map.Entry<String, AlgoParameterBean> entry : entries) {
			AlgoParameterBean value = entry.getValue();

			// The map may contain null values. Check for that.
			if (value != null) {
				String key = entry.getKey();
				String uniqueOption = getUniqueOption(value.getOption(), "", key, optionMap);
				result.add(new AlgoParserElement(value, key, uniqueOption));
			}
		}
		return new AlgoParserElements(result, algoBeanParameters, ""); // empty prepend string
	}

	/**
	 * The additional parameters reuse the existing elements' prefix. Their option index is built
	 * from the additional map alone, so collision suffixes are numbered within that set.
	 */
	public static WorkflowParserElements extendParserElements(WorkflowParserElements parserElements,
			Map<String, AlgoParameterBean> additionalAlgoBeanParameters,
			Map<String, String> additionalNamesMap) {

		// Add additionalAlgoBeanParameters, but create new option names if needed so that no
		// options match. The update option names are used for additionalAlgoBeanParameters.
		Map<String, Set<String>> additionalOptionMap = getOptionToKeyMap(additionalAlgoBeanParameters,
				Optional.ofNullable(additionalNamesMap));
		List<AlgoParserElement> additionalElementsList = createParserElementsList(
				additionalAlgoBeanParameters, additionalNamesMap, parserElements.getOptionPrependSource(),
				additionalOptionMap);
		return new WorkflowParserElements(parserElements, additionalElementsList, additionalAlgoBeanParameters,
				parserElements.getWorkflowBeanClassKey());
	}


	/**
	 * Create parser elements based on the provided map of algo parameters.
	 * If any parameters is named, the namesMap is used for it
	 * @param algoBeanParameters The algo parameters to use for creating parser elements
	 * @param namesMap A map from the algo parameter key to the name
	 * @param optionPrepend The string to prepend to all options, if the string is not empty
	 * @param workflowBeanId Workflow bean id
	 * @param workflowBeanClassKey Workflow bean classkey
	 */
	private static WorkflowParserElements createParserElements(Map<String, AlgoParameterBean> algoBeanParameters,
			Map<String, String> namesMap, String optionPrepend, String workflowBeanId, String workflowBeanClassKey) {
		// A null namesMap is accepted here and means no custom names.
		Map<String, Set<String>> optionMap = getOptionToKeyMap(algoBeanParameters, Optional.ofNullable(namesMap));
		List<AlgoParserElement> result = createParserElementsList(algoBeanParameters, namesMap, optionPrepend,
				optionMap);
		return new WorkflowParserElements(result, algoBeanParameters,
				optionPrepend, workflowBeanId, workflowBeanClassKey);
	}

	/**
	 * Create parser elements based on the provided map of algo parameters.
	 * If any parameters is named, the namesMap is used for it
	 * @param algoBeanParameters The algo parameters to use for creating parser elements
	 * @param namesMap A map from the algo parameter key to the name
	 * @param optionPrepend The string to prepend to all options, if the string is not empty
	 */
	private static List<AlgoParserElement> createParserElementsList(Map<String, AlgoParameterBean> algoBeanParameters,
			Map<String, String> namesMap, String optionPrepend, Map<String, Set<String>> optionMap) {
		Set<Map.Entry<String, AlgoParameterBean>> entries = algoBeanParameters.entrySet();

		List<AlgoParserElement> result = new ArrayList<>();
		for (Map.Entry<String, AlgoParameterBean> entry : entries) {
			AlgoParameterBean value = entry.getValue();
			String key = entry.getKey();

			String customName = namesMap == null ? null : namesMap.get(key);
			// A custom name, once formatted, replaces the algorithm's own option before uniqueness
			// and the prefix are applied.
			final String sharedCltOption = getCltOptionForAlgoParam(value.getOption(), customName);
			String uniqueOption = getUniqueOption(sharedCltOption, optionPrepend, key, optionMap);

			result.add(new AlgoParserElement(value, key, uniqueOption));
		}
		return result;
	}

	/**
	 * Example: prefix "trim", suggestion "min", and the index maps "min" to {k2, K1}. Sorted
	 * case-insensitively this is [K1, k2], so key "k2" gets index 2 and the result is
	 * "trim-min-2". An option that is missing from the index, or that maps to a single key, keeps
	 * no suffix.
	 */
	private static String getUniqueOption(String optionSuggestion, String optionPrepend, String key, Map<String, Set<String>> optionToKeyMap) {
		// An empty prefix adds nothing, not even the separating dash.
		String prependString = optionPrepend.isEmpty() ? "" : optionPrepend + "-";

		// Default:
		// Use prefered option without any modifications
		String result = optionSuggestion;

		// See if the current option name is already used.
		// Only then add a modifier.
		Set<String> algoKeysForOption = optionToKeyMap.get(optionSuggestion);
		if (algoKeysForOption == null) {
			result = optionSuggestion;
		} else if (algoKeysForOption.size() > 1) {
			List<String> tmp = new ArrayList<>(algoKeysForOption);
			// Sorting makes the numbering independent of HashSet iteration order and stable across
			// runs for the same keys.
			Collections.sort(tmp, String.CASE_INSENSITIVE_ORDER);
			int index = tmp.indexOf(key) + 1;
			result = optionSuggestion + "-" + index;
		}

		return prependString + result;
	}


	/**
	 * The prefix is reserved in acceptedPrependIds before the parameter type is checked, so an
	 * element that returns empty still claims its name.
	 */
	private Optional<WorkflowParserElements> createParserElementsFrom(WorkflowElementBean workflowElementBean, Set<String> acceptedPrependIds, WorkflowRole... limitToRoles) {
		WorkflowElementBeanParameter p = workflowElementBean.getParameters();
		String worflowBeanClName = CltOptionUtils.convertToValidOption(workflowElementBean.getName());
		String prependString = getWorkflowUniquePrependString(worflowBeanClName, acceptedPrependIds);
		// Uniqueness is checked on the converted name, and formatName4cl is applied only
		// afterwards. The shared set therefore holds unformatted ids.
		prependString = CltOptionUtils.formatName4cl(prependString);
		Map<String, WorkflowRole> roleMap = workflowElementBean.getParameterByRole();
		Map<String, AlgoParameterBean> allParams;

		// Internal and external workflow elements might contain a AlgoParameters
		if (p instanceof WorkflowElementBeanParameterExternal &&
				((WorkflowElementBeanParameterExternal) p).getWorkflowCommandReference().getCommandParameters() instanceof ServerCommandAlgoParameters) {
			ServerCommandReference ref = ((WorkflowElementBeanParameterExternal) p).getWorkflowCommandReference();
			ServerCommandAlgoParameters algoParams = (ServerCommandAlgoParameters) ref.getCommandParameters();
			allParams = algoParams.getAlgoBeanParameters();
		} else if (p instanceof WorkflowElementBeanParameterInternal) {
			WorkflowElementBeanParameterInternal workflowElementBeanParameterInternal = (WorkflowElementBeanParameterInternal) p;
			Map<String, Parameter<?>> internalAlgoParameters = workflowElementBeanParameterInternal.getInternalAlgoParameters();
			allParams = new HashMap<>();
			for (Map.Entry<String, Parameter<?>> internalAlgoParameter : internalAlgoParameters.entrySet()) {
				allParams.put(internalAlgoParameter.getKey(), new LimitedAlgoParameterBean(internalAlgoParameter.getValue()));
			}
		} else {
			return Optional.empty();
		}

		// Only keys that appear in the role map and have a parameter are kept. Example:
		// limitToRoles [R1] with roles {a: R1, b: R2} keeps only "a". A parameter with no role
		// entry is never included.
		Map<String, AlgoParameterBean> editableParameters = new HashMap<>();
		for (Map.Entry<String, WorkflowRole> roleEntry : roleMap.entrySet()) {
			String key = roleEntry.getKey();
			Boolean isEditable;

			// A limitToRoles that Null.isEmpty reports as empty makes every role editable.
			if (Null.isEmpty(limitToRoles)) {
				isEditable = true;
			} else if (Arrays.stream(limitToRoles).anyMatch(limitToRole -> limitToRole.equals(roleEntry.getValue()))) {
				isEditable = true;
			} else {
				isEditable = false;
			}

			if (isEditable && allParams.containsKey(key)) {
				editableParameters.put(key, allParams.get(key));
			}
		}

		// For input elements, discard preconfigured autoimport parameters unless they are to be included
		if (WorkflowBaseTool.isInputAction(workflowElementBean.getClassKey())
				&& !includePreconfiguredAutoImportParameters) {
			discardPreconfiguredAutoImportParameters(editableParameters);
		}
		WorkflowParserElements result = createParserElements(editableParameters,
				workflowElementBean.getParameterNames(), prependString,
				workflowElementBean.getId(),workflowElementBean.getClassKey());
		// createParserElements always returns an object here, so this Optional is present.
		return Optional.ofNullable(result);
	}

	/**
	 * Keys are collected first and removed afterwards, because removing while iterating keySet
	 * would fail. Only the local part of each key is compared with the input interpreter's keys.
	 */
	private static void discardPreconfiguredAutoImportParameters(Map<String, AlgoParameterBean> editableParameters) {
		// Assumes keys are set to the standard expected keys.
		Set<String> preserveParameterKeys = new InputWorkflowElementInterpreter(new AlgoParameters()).getKeys();
		Collection<String> deathrow = new ArrayList<>();
		for (String key : editableParameters.keySet()) {
			String localKey = AlgoParametersInterpreter.getLocalKey(key);
			if (!preserveParameterKeys.contains(localKey)) {
				deathrow.add(key);
			}
		}
		if (deathrow.size() > 0) {
			for (String key : deathrow) {
				editableParameters.remove(key);
			}
		}
	}


	/**
	 * All options must be unique. Returns the suggested id if it is not yet accepted,
	 * otherwise the suggested id with the lowest free suffix "-K", and records the result
	 * as accepted.
	 *
	 * @param suggestedPrependId
	 * @param acceptedPrependIds
	 */
	private static String getWorkflowUniquePrependString(String suggestedPrependId, Set<String> acceptedPrependIds) {
		// Example: with {"trim", "trim-1"} already accepted, "trim" becomes "trim-2" and is added
		// to the set.
		String newPrependId = suggestedPrependId;
		if (acceptedPrependIds.contains(suggestedPrependId)) {
			int i = 1;
			while (acceptedPrependIds.contains(suggestedPrependId + "-" + i)) {
				i++;
			}
			newPrependId = suggestedPrependId + "-" + i;
		}

		acceptedPrependIds.add(newPrependId);
		return newPrependId;
	}

	/**
	 * Groups keys by their algorithm option, then moves keys that have a custom name under the
	 * option derived from it. Example: "a" and "b" both have option "x", and b's custom name
	 * yields "y". The index becomes {x: {a}, y: {b}}, and neither key needs a suffix.
	 */
	private static Map<String, Set<String>> getOptionToKeyMap(
			Map<String, AlgoParameterBean> algoBeanParameters,
			Optional<Map<String, String>> algoParamIDToCustomNamesMap) {
		Map<String, Set<String>> m = new HashMap<>();

		Set<Map.Entry<String, AlgoParameterBean>> entries = algoBeanParameters.entrySet();
		for (Map.Entry<String, AlgoParameterBean> entry : entries) {
			AlgoParameterBean value = entry.getValue();

			// The map may contain null values. Check for that.
			if (value != null) {
				String option = value.getOption();

				Set<String> l = m.get(option);
				if (l == null) {
					l = new HashSet<>();
					m.put(option, l);
				}
				l.add(entry.getKey());
			}
		}

		if (algoParamIDToCustomNamesMap.isPresent()) {
			updateOptionMapWithCustomNames(algoBeanParameters, m, algoParamIDToCustomNamesMap.get());
		}

		return m;
	}

	private static void updateOptionMapWithCustomNames(Map<String, AlgoParameterBean> algoBeanParameters,
			Map<String, Set<String>> optionToAlgoParamIDsMap, Map<String, String> algoParamIDToCustomNamesMap) {
		Set<Map.Entry<String, AlgoParameterBean>> entries = algoBeanParameters.entrySet();

		for (Map.Entry<String, AlgoParameterBean> entry : entries) {
			String algoParameterId = entry.getKey();
			AlgoParameterBean algoParameterBean = entry.getValue();
			String algoParameterOption = algoParameterBean.getOption();

			updateOptionMapWithCustomNames(optionToAlgoParamIDsMap, algoParamIDToCustomNamesMap,
					algoParameterId, algoParameterOption);
		}
	}

	private static void updateOptionMapWithCustomNames(Map<String, Set<String>> cltOptionToAlgoParamIDsMap,
			Map<String, String> algoParamIDToCustomNamesMap, String algoParameterId, String algoParameterOption) {
		String customName = algoParamIDToCustomNamesMap.get(algoParameterId);
		String cltOption = getCltOptionForAlgoParam(algoParameterOption, customName);
		// Only keys whose derived option differs are moved. The old set may be left with one key
		// or none, and getUniqueOption treats either as no conflict.
		if (!algoParameterOption.equals(cltOption)) {
			Set<String> keysForOption = cltOptionToAlgoParamIDsMap.get(algoParameterOption);
			if (keysForOption != null) {
				keysForOption.remove(algoParameterId);
			}
			Set<String> keysWithCustomName = cltOptionToAlgoParamIDsMap.get(cltOption);
			if (keysWithCustomName == null) {
				keysWithCustomName = new HashSet<>();
				cltOptionToAlgoParamIDsMap.put(cltOption, keysWithCustomName);
			}
			keysWithCustomName.add(algoParameterId);
		}
	}

	/**
	 * A null custom name keeps the algorithm option. Otherwise the name is formatted by
	 * formatName4cl and underscores become dashes. If that equals the algorithm option, the
	 * algorithm option is returned.
	 */
	private static String getCltOptionForAlgoParam(String algoOption, String algoParamterCustomName) {
		if (algoParamterCustomName == null) {
			return algoOption;
		} else {
			String cltCustomName = CltOptionUtils.formatName4cl(algoParamterCustomName);
			cltCustomName = cltCustomName.replace("_", "-");
			if (cltCustomName.equals(algoOption)) {
				return algoOption;
			}
			return cltCustomName;

		}
	}

}
