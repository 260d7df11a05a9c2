package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.persistence.DefaultWorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.persistence.WorkflowPersistenceInvoker;

import java.nio.file.Path;

/**
 * This represents a context to be able to run any number of workflows given to 
 * it. So given one of these you can use it to create a job. The workflow must be a
 * direct subworkflow to the originating workflow. Be aware of that when using this.
 */
public interface ControlWorkflowJobContext<T> {

	public WorkflowInputProvider<T> getInputProvider();
	public WorkflowInputProviderFormatFunction<T> getFormatFunction();
	public WorkflowInputNameFunction<T> getNameFunction();
	
	public PersistenceContainer getRootIntermediateResultsOutputContainer();

	/**
	 * Schedules the move of results under the given path once the job completes.
	 */
	public void moveAllToOutputWhenDone(String jobName, String elementName, Path path, WorkflowElement controlElement);
	/**
	 * Declared to throw any Exception, so callers must handle every failure of the copy.
	 */
	public void copyInputToOutput(String jobName, WorkflowElement input, WorkflowElement output) throws Exception;
	  
	public ApplicationContext getApplicationContext();
	
	public ClcObjectLoader<T> getObjectLoader();
	
	public AlgoParametersAccessor getAlgoParametersAccessor();
	
	/**
	 * Get an activity to track progress as well as cancel
	 */
	public Activity getActivity();

	/**
	 * This is the "factory method" for producing workflows to run for all nested control workflows
	 */
	public SimpleWorkflowJob createWorkflowJob(Workflow workflow, String name, ControlSubWorkflowJobContext<T> subWorkflowJobContext) throws Exception;
	
	public void onEmptyJob(String name, ControlSubWorkflowEmptyJobContext<T> subWorkflowJobContext);
	
	public AutomaticImportResult getAutomaticImportResult();
	
	/**
	 * By default every context shares the DefaultWorkflowPersistenceInvoker instance; override to
	 * persist differently.
	 */
	default WorkflowPersistenceInvoker getPersistenceInvoker() {
		return DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE;
	}
	
	/**
	 * By default the subworkflow is returned unchanged; overrides may return a different workflow.
	 */
	default Workflow postProcessSubWorkflow(Workflow workflow) {
		return workflow;
	}
}
