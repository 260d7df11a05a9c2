/*
 * Describes a workflow, identified by getWorkflowId, offered as a guide executable. Every other
 * hook has a default, so an implementer must supply only the id and a caption. The defaults are no
 * reference data, shared instances for the populator and tweaks, a permissive input filter, and
 * template help.
 */
package com.zalvevio.api.clc.workflow.guide;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.workflow.guide.help.WorkflowGuideWorkflowHelp;
import com.zalvevio.api.clc.workflow.guide.inputelement.InputElementFilter;
import com.zalvevio.api.clc.workflow.guide.inputelement.TrueInputElementFilter;
import com.zalvevio.api.clc.workflow.guide.parametertweak.NullParameterUserTweaks;
import com.zalvevio.api.clc.workflow.guide.parametertweak.ParameterUserTweaks;
import com.zalvevio.api.clc.workflow.guide.parametertweak.ParameterUserTweaksContext;
import com.zalvevio.api.clc.workflow.guide.populate.NullWorkflowPopulator;
import com.zalvevio.api.clc.workflow.guide.populate.WorkflowPopulator;
import com.zalvevio.api.clc.workflow.guide.refdata.WorkflowGuideReferenceDataSet;

import java.util.Collections;
import java.util.List;

public interface WorkflowGuideWorkflow extends WorkflowGuideExecutable {
	String getWorkflowId();

	default WorkflowGuideReferenceDataSet getReferenceDataSet() {
		// Returns null by default, so callers must handle a workflow with no reference data set.
		return null;
	}

	default List<? extends String> getAdditionalReferenceDataWorkflowRoles() {
		// No additional roles by default; the returned empty list is immutable.
		return Collections.emptyList();
	}

	default WorkflowPopulator getPopulator() {
		return NullWorkflowPopulator.NULL_INSTANCE;
	}

	default ParameterUserTweaks getParameterUserTweaks(AlgoParameters tweakAlgoParameters,
			ParameterUserTweaksContext context) {
		return NullParameterUserTweaks.NULL_INSTANCE;
	}

	default InputElementFilter getInputElementFilter() {
		return TrueInputElementFilter.TRUE;
	}

	default WorkflowGuideWorkflowHelp getHelp() {
		// A fixed help kind by default, unlike WorkflowGuideAlgo, which picks its help from the
		// action class key.
		return WorkflowGuideWorkflowHelp.TEMPLATE_WORKFLOW;
	}
}
