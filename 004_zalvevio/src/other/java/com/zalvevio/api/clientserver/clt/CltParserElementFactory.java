/*
 * Builds command-line parser elements that map algorithm or workflow parameters to option names.
 * For a workflow, each element, input and output in turn gets a unique option prefix derived from
 * its name. Its parameters, filtered by role, are then turned into one WorkflowParserElements.
 * Each option name starts from the parameter's own option and is replaced when modifiedInputs
 * renames the parameter. It then gets a numeric suffix when several keys share it, and finally the
 * element prefix. The option-to-key map from AlgoParserElements.getOptionToKeyMap is shared across
 * these steps and is changed by renames.
 */
package com.zalvevio.api.clientserver.clt;

import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElement;
import com.zalvevio.api.clientserver.clt.model.algo.AlgoParserElements;
import com.zalvevio.api.clientserver.clt.model.algo.LimitedAlgoParameterBean;
import com.zalvevio.api.clientserver.clt.model.workflow.WorkflowParserElements;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.workflow.parameter.WorkflowElementBeanParameterExternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

public class CltParserElementFactory {

	/**
	 * Elements, then inputs, then outputs are processed in that order with one shared set of used
	 * prefixes, so an earlier item keeps the plain prefix and a later item with the same name gets
	 * a -1, -2 suffix; items that yield no parser elements are left out of the list.
	 */
	public static List<WorkflowParserElements> createParserElements(WorkflowBean workflowBean,
			WorkflowRole... allowedRoles) {
		List<WorkflowParserElements> parserElementsList = new ArrayList<>();
		List<WorkflowElementBean> elementToProcess = new ArrayList<>();
		elementToProcess.addAll(workflowBean.getWorkflowElements());
		elementToProcess.addAll(workflowBean.getWorkflowInputs());
		elementToProcess.addAll(workflowBean.getWorkflowOutputs());
		Set<String> currentWorkflowPrependStrings = new HashSet<>();
		for (WorkflowElementBean workflowElementBean : elementToProcess) {
			//the object may not be workflow internal or workflow external
			//in this case we return nothing 
			Optional<WorkflowParserElements> optional = createParserElementsFrom(workflowElementBean, currentWorkflowPrependStrings, allowedRoles);
			if(optional.isPresent()) {
				parserElementsList.add(optional.get());
			}
		}
		return parserElementsList;
	}
	
	/**
	 * Plain algorithm variant with no prefix and no renames, so options differ from the beans' own
	 * options only by a suffix for shared names.
	 */
	public static AlgoParserElements createParserElements(Map<String, AlgoParameterBean> algoParameters) {
        List<AlgoParserElement> parserElements = new ArrayList<>();    
        Set<Entry<String,AlgoParameterBean>> entrySet = algoParameters.entrySet();
        
        Map<String, List<String>> optionToKeyMap = AlgoParserElements.getOptionToKeyMap(algoParameters);
        for (Entry<String, AlgoParameterBean> entry : entrySet) {
            AlgoParameterBean p = entry.getValue();
            // Entries with a null bean are skipped and produce no element.
            if(p != null) {
                String key = entry.getKey();
                String option = p.getOption();
                option = getOption(option, "", key, optionToKeyMap);
                parserElements.add(new AlgoParserElement(p, key, option));
            }
        }
        
        return new AlgoParserElements(parserElements, algoParameters, "");
    }
	
    /* 
     * Extends a parser element object with new algo parameters.
     */
	public static WorkflowParserElements extendParserElements(WorkflowParserElements oldWorkflowParserElements,
			Map<String, AlgoParameterBean> algoParameters,
			Map<String, String> modifiedInputs) {
        // A new option-to-key map is built from the new parameters, while the old elements' prefix
        // and workflow class key are kept.
        Map<String, List<String>> optionToKeyMap = AlgoParserElements.getOptionToKeyMap(algoParameters);
		List<AlgoParserElement> parserElements = createParserElementsList(algoParameters, modifiedInputs, oldWorkflowParserElements.getOptionPrependSource(), optionToKeyMap);
		return new WorkflowParserElements(oldWorkflowParserElements, parserElements, algoParameters, modifiedInputs,oldWorkflowParserElements.getWorkflowBeanClassKey());
	}

	private static WorkflowParserElements createParserElements(Map<String, AlgoParameterBean> algoParameters,
			Map<String, String> modifiedInputs, 
			String optionPrependSource, 
			String workflowEementID,
			String workflowClassKey) {
		Map<String, List<String>> optionToKeyMap = AlgoParserElements.getOptionToKeyMap(algoParameters);
		List<AlgoParserElement> parserElementsList = createParserElementsList(algoParameters, modifiedInputs, optionPrependSource, optionToKeyMap);
		return new WorkflowParserElements(parserElementsList, algoParameters, optionPrependSource, workflowEementID, modifiedInputs, workflowClassKey);
	}

	/**
	 * Each key's option goes through getParameterName before getOption, so a rename moves the key
	 * list in optionToKeyMap before the suffix lookup uses it.
	 */
	private static List<AlgoParserElement> createParserElementsList(Map<String, AlgoParameterBean> algoParameters,
			Map<String, String> modifiedInputs, String optionPrependSource,
			Map<String, List<String>> optionToKeyMap) {
		Set<Entry<String,AlgoParameterBean>> entrySet = algoParameters.entrySet();
		
		List<AlgoParserElement> parserElements = new ArrayList<>();      
        for (Entry<String, AlgoParameterBean> entry : entrySet) {
            AlgoParameterBean p = entry.getValue();
            String key = entry.getKey();
            String option = getParameterName(modifiedInputs, optionToKeyMap, p, key);
            option = getOption(option, optionPrependSource, key, optionToKeyMap);
            parserElements.add(new AlgoParserElement(p, key, option));
        }
		return parserElements;
	}
	
	/**
	 * Returns the bean's option unless modifiedInputs holds a new name for this key; the new name
	 * is formatted by CltOptionUtils.formatName4cl with underscores turned into hyphens, and the
	 * key list for the old option is moved to the new one in the given map.
	 */
	public static String getParameterName(Map<String, String> modifiedInputs, Map<String, List<String>> optionToKeyMap,
			AlgoParameterBean p, String key) {
		String option = p.getOption();
		String parameterName = modifiedInputs.get(key);
		//parameter has been renamed we modified the option accordingly 
		if(parameterName != null) {
			String newOptionPrefix = CltOptionUtils.formatName4cl(parameterName).replace("_", "-");
			
			// Changes the caller's map, so the same map must be passed on to getOption for the
			// renamed option to keep its suffix lookup.
			List<String> keysList = optionToKeyMap.remove(option);
			if(keysList != null) {
				optionToKeyMap.put(newOptionPrefix, keysList);
			}
			option = newOptionPrefix;
		}
		return option;
	}
	
	/**
	 * For example, with keys "minQ" and "MaxQ" both under option "quality", the case-insensitive
	 * order is MaxQ, minQ, so key "minQ" gets "quality-2"; with prefix source "trim" the result is
	 * "trim-quality-2". An option used by only one key, or absent from the map, gets no suffix.
	 */
	public static String getOption(String option, String optionPrependSource, String key, Map<String, List<String>> optionToKeyMap) {
		String optionPrepend = "";
		if(!optionPrependSource.isEmpty()) {
			optionPrepend = optionPrependSource+"-";
		}
		List<String> usedNames = optionToKeyMap.get(option);
		if(usedNames != null) {
			if(usedNames.size() > 1) {
				List<String> sortedList = new ArrayList<>(usedNames);
				Collections.sort(sortedList,String.CASE_INSENSITIVE_ORDER);
				// Positions start at 1; a key missing from the list gives indexOf -1 and hence
				// suffix -0.
				int pos = sortedList.indexOf(key)+1;
				option += "-"+pos;
			}
		}
		option=optionPrepend+option;
		return option;
	}

	
	/**
	 * The prefix is reserved in usedWorkflowPrependValues before the parameter type is checked, so
	 * an element that returns empty still takes its name away from later ones. External parameters
	 * whose command parameters are ServerCommandAlgoParameters use their bean map as is; internal
	 * parameters have each Parameter wrapped in a LimitedAlgoParameterBean; any other type gives
	 * Optional.empty().
	 */
	@SuppressWarnings("unchecked")
	private static Optional<WorkflowParserElements> createParserElementsFrom(WorkflowElementBean workflowElementBean,
			Set<String> usedWorkflowPrependValues,
			WorkflowRole... allowedRoles) {
		WorkflowElementBeanParameter parameters = workflowElementBean.getParameters();
		String optionPrependString = getWorkflowUniquePrependString(
				CltOptionUtils.convertToValidOption(workflowElementBean.getName()), 
				usedWorkflowPrependValues);
		// Uniqueness is checked on the converted name before this formatting, and the formatted
		// value is what prefixes the options.
		optionPrependString = CltOptionUtils.formatName4cl(optionPrependString);

		Map<String, WorkflowRole> parameterByRole  = workflowElementBean.getParameterByRole();
		Map<String, AlgoParameterBean> filteredParameterMap = new HashMap<>();
	    Map<String, AlgoParameterBean> algoParametersMap;
		if (parameters instanceof WorkflowElementBeanParameterExternal
				&& ((WorkflowElementBeanParameterExternal)parameters) .getWorkflowCommandReference().getCommandParameters() instanceof ServerCommandAlgoParameters) {
			ServerCommandAlgoParameters serverCommandAlgoParameters = (ServerCommandAlgoParameters) ((WorkflowElementBeanParameterExternal)parameters) .getWorkflowCommandReference().getCommandParameters();
	    	algoParametersMap =  serverCommandAlgoParameters.getAlgoBeanParameters();
	   	} else if(parameters instanceof WorkflowElementBeanParameterInternal) {
	   		WorkflowElementBeanParameterInternal beanInternal = (WorkflowElementBeanParameterInternal) parameters;
	    	Map<String, Parameter> algoParameterMap =  beanInternal.getInternalAlgoParameters();
	    	algoParametersMap =  new HashMap<>();
	    	Set<Entry<String, Parameter>> entrySet = algoParameterMap.entrySet();
	    	for (Entry<String, Parameter> entry : entrySet) {
	    		algoParametersMap.put(entry.getKey(), new LimitedAlgoParameterBean(entry.getValue()));
			}
	    }
	   else {
   			return Optional.empty();
	   	}
		//filter on allowed roles
		for (Entry<String, WorkflowRole> entry : parameterByRole.entrySet()) {
			String key = entry.getKey();
			// Only keys listed in parameterByRole are kept; when Null.isEmpty reports no allowed
			// roles, all of them pass, otherwise only those whose role equals one of allowedRoles.
			if(Null.isEmpty(allowedRoles)) {
				filteredParameterMap.put(key, algoParametersMap.get(key));
			}
			else if(Arrays.stream(allowedRoles).anyMatch(role->role.equals(entry.getValue()))) {
				filteredParameterMap.put(key, algoParametersMap.get(key));
			}
		}

		WorkflowParserElements elements = createParserElements(filteredParameterMap, 
				workflowElementBean.getParameterNames(), 
				optionPrependString, 
				workflowElementBean.getId(),
				workflowElementBean.getClassKey());
		// createParserElements always constructs a new object, so the Optional is present here.
		return Optional.ofNullable(elements);
	}
	
	/**
	 * Returns the name itself if unused, else the name with the first free suffix: with "Trim" and
	 * "Trim-1" taken, the result is "Trim-2". The returned value is added to the set, so each call
	 * reserves it.
	 */
	private static String getWorkflowUniquePrependString(String workflowElementName, Set<String> usedWorkflowPrependValues) {
		String workflowUniquePrependString = workflowElementName;
		if(usedWorkflowPrependValues.contains(workflowElementName)) {
			int val  = 1;
			while (usedWorkflowPrependValues.contains(workflowElementName+"-"+val)) {
				val++;
			}
			workflowUniquePrependString = workflowElementName+"-"+val;
		}
		usedWorkflowPrependValues.add(workflowUniquePrependString);
		return workflowUniquePrependString;
	} 
	
}
