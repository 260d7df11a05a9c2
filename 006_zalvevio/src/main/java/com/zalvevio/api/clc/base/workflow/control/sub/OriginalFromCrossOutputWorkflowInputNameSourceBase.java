package com.zalvevio.api.clc.base.workflow.control.sub;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlSubWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromOtherLinkedToInput;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Names the outputs of an original workflow after the subworkflow input they feed. Subclasses
 * supply toName for one input object.
 */
public abstract class OriginalFromCrossOutputWorkflowInputNameSourceBase<T> implements WorkflowInputNameSource<T> {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, OriginalFromCrossOutputWorkflowInputNameSourceBase.class); 
	
	private final WorkflowInputProvider<T> subWorkflowInputProvider;
	private final Map<WorkflowElement, WorkflowElement> outputToInputElement;
	/**
	 * Also caches null results, so an unmapped output is looked up only once.
	 */
	private final Map<WorkflowElement, String> outputToPrimaryInputObjectNameCache = new HashMap<>();

	
	
	public OriginalFromCrossOutputWorkflowInputNameSourceBase(Workflow simpleWorkflow, ControlSubWorkflowJobContext<T> subContext) {
		this(simpleWorkflow, subContext.getInputProvider(), subContext.getCrossToRealOutputMappingsFromOthers());
	}

	
	/**
	 * Constructor.
	 * @param mappings Mappings that this name source:
	 * <ul>
	 *   <li>Has to use to determine which input node corresponds to the outputs where
	 * it provides information to which input is linked to a node on the output</li>
	 *   <li>Will use the title mapping from to form a name for the input</li>
	 * </ul> 
	 */
	public OriginalFromCrossOutputWorkflowInputNameSourceBase(
			Workflow simpleWorkflow,
			WorkflowInputProvider<T> subWorkflowInputProvider,
			Collection<? extends CrossOutputToRealOutputMappingFromOtherLinkedToInput> mappings) {
		this.subWorkflowInputProvider = subWorkflowInputProvider;
		// If two inputs share a name, the later one in iteration order wins.
		Map<String, WorkflowElement> inputNameToElement = new HashMap<>();
		Collection<? extends WorkflowElement> inputs = simpleWorkflow.getWorkflowInputs();
		for (WorkflowElement input : inputs) {
			inputNameToElement.put(input.getName(), input);
		}
		
		outputToInputElement = new HashMap<>();
		
		// A mapping whose input name has no matching workflow input is logged and skipped.
		// hasInputNameFor is then false for its output element.
		for (CrossOutputToRealOutputMappingFromOtherLinkedToInput mapping : mappings) {
			String inputName = mapping.getInputName();
			WorkflowElement inputElement = inputNameToElement.get(inputName);
			if (inputElement == null) {
				LOGGER.warn("Unexpectedly had no input for " + inputName + ", had for " + inputNameToElement.keySet());
				continue;
			}
			WorkflowElement outputElement = mapping.getOriginalOutputElement();
			// If several mappings share an output element, the last one wins.
			outputToInputElement.put(outputElement, inputElement);
		}
	}

	
	protected abstract String toName(T workflowInput);

	@Override
	public boolean hasInputNameFor(WorkflowElement outputElement) {
		return outputToInputElement.containsKey(outputElement);
	}
	

	@Override
	public String getInputNameFor(WorkflowElement outputElement) {
		// containsKey is used instead of a null check so that cached null names are returned
		// without recomputation.
		if (outputToPrimaryInputObjectNameCache.containsKey(outputElement)) {
			return outputToPrimaryInputObjectNameCache.get(outputElement);
		}
		
		String inputObjectName = determineInputNameFor(outputElement);
		outputToPrimaryInputObjectNameCache.put(outputElement, inputObjectName);
		return inputObjectName;
	}
	
	
	private String determineInputNameFor(WorkflowElement outputElement) {
		WorkflowElement inputElement = outputToInputElement.get(outputElement);
		// Null for an output with no mapped input.
		if (inputElement == null) {
			return null;
		} else {
			// Returning a name should be OK even if it's used only for the first input (unless
			// the first input is empty). TODO: we need to make the graph of subworkflows easy
			// to navigate if we really want to rely on this.
			List<T> inputs = subWorkflowInputProvider.getWorkflowInputForElement(inputElement);
			// An empty input list yields "?" instead of null or an exception.
			if (inputs.isEmpty()) {
				return "?"; // Might very well happen in some control cases, don't explode
			} else {
				// Only the first input object names the output, even when there are several.
				T input = inputs.iterator().next();
				return toName(input);
			}
		}
	}

	@Override
	public String getIntermediateFolderName() {
		// This name source cannot supply a folder name, so any call fails.
		throw new UnsupportedOperationException("Did not expect this to be called");
	}

	@Override
	public List<String> getAllInputNames() {
		// Always empty.
		return Collections.emptyList();
	}

	
	
}
