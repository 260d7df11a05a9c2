/*
 * Runs a stored workflow as one algo. The constructor builds its own BaseWorkflow from the
 * serialized form of the given workflow and turns the workflow's input and output connections into
 * channels. calculate rewrites that workflow and bundles the run-wide helpers into a
 * PerTopLevelExecution. It then builds either a control job, whose sub-workflows are created
 * through WorkbenchControlWorkflowJobContext and submitted to an async executor, or a single job
 * from createWorkflowJob. Execution listeners are attached before the job is executed and awaited,
 * and the first recorded failure is rethrown. The inner classes supply parameters, input names,
 * output handlers, metadata and progress to the execution framework.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputDataHandler;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.workflow.DefaultParameterisedWorkflow;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.algovalidation.NoAlgoValidation;
import com.zalvevio.api.clc.base.algo.destination.DestinationAccessor;
import com.zalvevio.api.clc.base.algo.destination.NullDestinationAccessor;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoader;
import com.zalvevio.api.clc.base.workflow.control.ControlAlgoParametersPopulator;
import com.zalvevio.api.clc.base.workflow.control.ControlSubWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMapping;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromOther;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromSame;
import com.zalvevio.api.clc.base.workflow.control.DefaultWorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.control.MutatingAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.MutatingWorkbenchAlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.WorkflowJobAsSimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.WorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.control.WorkflowTransformationFacade;
import com.zalvevio.api.clc.base.workflow.control.WorkflowTransformationFacadeManager;
import com.zalvevio.api.clc.base.workflow.control.async.AsyncWorkflowJobExecutor;
import com.zalvevio.api.clc.base.workflow.control.empty.ControlSubWorkflowEmptyJobContext;
import com.zalvevio.api.clc.base.workflow.control.empty.EmptyWorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitRecorder;
import com.zalvevio.api.clc.base.workflow.control.sub.OriginalFromCrossOutputWorkflowInputNameSourceBase;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.execution.AbstractWorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.base.workflow.execution.CompositeWorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.execution.DeleteIntermediatesWorkflowListener;
import com.zalvevio.api.clc.base.workflow.execution.IntermediateLocationHandler;
import com.zalvevio.api.clc.base.workflow.execution.SubWorkflowIntermediateFolders;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowDuplicatedOutputHandler;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionAdapter;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionFacade;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowExecutionListener;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSourceBase;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJobExecutor;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJobProvider;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowWiring;
import com.zalvevio.api.clc.base.workflow.metadata.CompositeMetadataValuePerObjectByIdReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.ConstantCurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.EmptyWorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.base.workflow.metadata.FinishResultMetadataBuilderExecutionListener;
import com.zalvevio.api.clc.base.workflow.metadata.FinishResultMetadataHandlerExecutionListener;
import com.zalvevio.api.clc.base.workflow.metadata.GivenWorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectByIdReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValueReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.OriginalOutputFinder;
import com.zalvevio.api.clc.base.workflow.metadata.OutputObjectMetadataRecorder;
import com.zalvevio.api.clc.base.workflow.metadata.OutputObjectMetadataRecorderProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowAlgoPreProcessorBase;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataBuilderProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandler;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataHandlerProvider;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataSourceCombiner;
import com.zalvevio.api.clc.base.workflow.persistence.DefaultWorkflowPersistenceInvoker;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.workflow.outputname.PredefinedOutputNameFormatContributorsContext;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.progene.base.workflow.util.WorkflowProgeneBaseTool;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;

/**
 * Algo that executes a whole workflow. Each instance is bound to one workflow, and calculate may
 * be called to run it with the algo's current input objects.
 */
@NoAlgoValidation()
public final class GenericWorkflowAlgo extends Algo {

	/**
	 * Returned by getClassKey, so every instance reports this same key whichever workflow it
	 * wraps.
	 */
	private static final String ID = "generic_workflow";

	private static final Logger LOGGER = ClcLogger.Workflow;

	/**
	 * A new BaseWorkflow built from the serialized constructor argument rather than the argument
	 * itself. calculate rewrites this instance, and several metadata paths still read it
	 * unrewritten.
	 */
	private final Workflow workflow;
	private final WorkflowParametersRetrieval wfParametersRetrieval;
	/**
	 * Listeners collected by addExecutionListener. calculate attaches them to the master job, so
	 * only listeners added before a run reach that run.
	 */
	private final List<WorkflowExecutionListener> workflowExecutionListeners;
	private final IntermediateLocationHandler intermediateLocationHandler;
	private final WorkflowAlgoProvider algoProvider;
	private final MutatingAlgoParametersAccessor algoParametersAccessor;
	private final AlgoLookup algoLookup;
	/**
	 * Optional; while null, WorkbenchAlgoPreProcessor passes nothing to cloud-download-aware
	 * algos.
	 */
	private CloudDownloads cloudDownloads;
	/**
	 * When set, calculate uses this builder instead of creating one, and it does not attach a
	 * finish listener for it.
	 */
	private WorkflowResultMetadataBuilder overridingWorkflowResultMetadataBuilder;

	/**
	 * Field order matters: addChannels reads this.workflow, so the workflow must be assigned
	 * before the channel step runs.
	 */
	public GenericWorkflowAlgo(ApplicationContext context, WorkflowParametersRetrieval wfParametersRetrieval,
			Workflow workflow, IntermediateLocationHandler intermediateLocationHandler,
			WorkflowAlgoProvider algoProvider) {
		super(context);
		this.wfParametersRetrieval = wfParametersRetrieval;
		this.workflow = new BaseWorkflow(new WorkflowSerializer().serialize(workflow));
		this.algoProvider = algoProvider;
		this.workflowExecutionListeners = CreateList.of();
		this.intermediateLocationHandler = intermediateLocationHandler;
		this.algoParametersAccessor = new MutatingWorkbenchAlgoParametersAccessor(wfParametersRetrieval);
		this.algoLookup = new WorkbenchAlgoLookup(algoProvider);
		// A RuntimeException from channel creation is logged, not thrown, so construction succeeds
		// even if the algo ends up with fewer channels than the workflow has connections.
		try {
			addChannels();
		} catch (RuntimeException e) {
			LOGGER.error("Could not create channels for workflow " + workflow.getName(), e);
		}
	}

	/**
	 * Listeners only affect runs that start after they are added; a listener added twice is
	 * attached twice.
	 */
	public void addExecutionListener(WorkflowExecutionListener listener) {
		this.workflowExecutionListeners.add(listener);
	}

	/**
	 * Classifies each connection once. If the source is a workflow input, it becomes an input
	 * channel; otherwise, if the target is a workflow output, it becomes an output channel.
	 * Connections that match neither case, such as internal-to-internal ones, add nothing.
	 */
	private void addChannels() {
		Collection<? extends WorkflowConnection> workflowConnections = workflow.getWorkflowConnections();
		for (WorkflowConnection workflowConnection : workflowConnections) {
			WorkflowElement source = workflowConnection.getSource();
			if (source != null && source.isInput()) {
				addTheInputChannel(workflowConnection);
			} else {
				WorkflowElement target = workflowConnection.getTarget();
				if (target != null && target.isOutput()) {
					addTheOutputChannel(workflowConnection);
				}
			}
		}
	}

	/**
	 * Only connections fed by an internal element produce an output channel. The channel is
	 * described by the output element and the connection's output reference, and a null
	 * description adds no channel.
	 */
	private void addTheOutputChannel(WorkflowConnection workflowConnection) {
		if (workflowConnection.getSource().isInternal()) {
			WorkflowElement target = workflowConnection.getTarget();
			WorkflowHandler outputReference = workflowConnection.getOutputReference();
			ChannelDescription<? extends ClcObject> desc = from(target, outputReference);
			if (desc != null)
				addOutputChannel(desc.createDefaultOutputChannel());
		}
	}

	/**
	 * The mirror of addTheOutputChannel: the connection must feed an internal element, and the
	 * channel is named after the input element with the type from the input reference.
	 */
	private void addTheInputChannel(WorkflowConnection workflowConnection) {
		if (workflowConnection.getTarget().isInternal()) {
			WorkflowHandler inputReference = workflowConnection.getInputReference();
			WorkflowElement source = workflowConnection.getSource();
			ChannelDescription<? extends ClcObject> desc = from(source, inputReference);
			if (desc != null) {
				addInputChannel(desc.createDefaultInputChannel());
			}
		}
	}

	/**
	 * Builds a channel description from the element's name, its description (falling back to the
	 * name), the first type of the handler reference, a key from formatClassKey and the
	 * reference's multiplicity. It returns null when the reference is null or the type's class
	 * cannot be loaded; callers then skip the channel.
	 */
	private static ChannelDescription<? extends ClcObject> from(WorkflowElement element,
			WorkflowHandler handlerReference) {
		// Computed before the null check, so the element is always read even when null is
		// returned.
		String desc = element.getDescription() == null ? element.getName() : element.getDescription();
		try {
			if (handlerReference == null)
				return null;
			return new ChannelDescription(element.getName(), desc,
					WorkflowBaseTool.asType(WorkflowProgeneBaseTool.firstType(handlerReference)),
					formatClassKey(element), handlerReference.getMultiplicity());
		} catch (ClassNotFoundException e) {
			// The reference is non-null here, because the null case returned before the class
			// lookup that raises this exception.
			LOGGER.warn("GenericWorkflowAlgo could not find class " + handlerReference.getTypes()
					+ ". This may not be an error, in the case of a server installed workflow run from workbench.");
			return null;
		}
	}

	/**
	 * Joins name and class key with an underscore; an element named "Reads" with class key "in1"
	 * gives "Reads_in1".
	 */
	private static String formatClassKey(WorkflowElement element) {
		return element.getName() + "_" + element.getClassKey();
	}

	public String getName() {
		return workflow.getName();
	}

	/**
	 * Pairs the stored, unrewritten workflow with the constructor's parameter retrieval, not with
	 * any populator-adjusted retrieval used during a run.
	 */
	public ParameterisedWorkflow getParameterisedWorkflow() {
		return new DefaultParameterisedWorkflow(workflow, this.wfParametersRetrieval);
	}

	public void overrideWorkflowResultMetadataBuilder(WorkflowResultMetadataBuilder overridingWorkflowResultMetadataBuilder) {
		this.overridingWorkflowResultMetadataBuilder = overridingWorkflowResultMetadataBuilder;
	}

	/**
	 * Read when each element's algo is pre-processed, so it must be set before calculate to reach
	 * those algos.
	 */
	public void setCloudDownloads(CloudDownloads cloudDownloads) {
		this.cloudDownloads = cloudDownloads;
	}

	public void calculate(OutputHandler handler, CallableExecutor callExecutor)
			throws AlgoException, InterruptedException {

		// Potentially rewrite the workflow
		WorkflowTransformationFacade workflowTransformationFacade = WorkflowTransformationFacadeManager.getInstance();
		// The rewrite handler gets the mutating parameters accessor, so parameter changes made
		// during rewriting go through the same accessor later used by the input name sources and
		// control context.
		WorkflowRewriteHandler rewriteHandler = new WorkflowRewriteClientHandler(this.algoParametersAccessor,
				getApplicationContext());
		WorkflowRewriteResult rewriteResult = workflowTransformationFacade.rewriteWorkflow(this.workflow,
				rewriteHandler);
		// From here on, jobs, inputs and names use the rewritten workflow. The externally set
		// metadata lookup, the top-level result metadata handler and metadata table annotations
		// still read this.workflow.
		Workflow rewrittenWorkflow = rewriteResult.getRewrittenWorkflow();
		Collection<? extends WorkflowElement> workflowInputs = rewrittenWorkflow.getWorkflowInputs();
		// Supplies each input element with its configured objects, and supplies the algo's own
		// input objects through getInputObjectsIteratorProvider.
		WorkflowInputProvider<ClcObject> inputProvider = new WorkbenchWorkflowInputProvider(getApplicationContext(),
				getInputObjectsIteratorProvider(), this.wfParametersRetrieval);
		// Top-level name source. It becomes the original input name source in
		// PerTopLevelExecution, and sub-workflow name sources fall back to it last.
		WorkbenchWorkflowInputNameSource inputNameSource = new WorkbenchWorkflowInputNameSource(rewrittenWorkflow,
				inputProvider);
		// An initialization failure is only logged; execution continues with whatever location
		// getIntermediateLocation then returns.
		try {
			this.intermediateLocationHandler.init(inputNameSource);
		} catch (PersistenceException e) {
			LOGGER.error("Failed to initialize intermediate folder", e);
		}

		// Setup listener and metadata and similar constants for other
		// components
		DefaultWorkflowUsageCountHandler workflowUsageCountHandler = new DefaultWorkflowUsageCountHandler();
		// Adds workflow annotations first, then copies history only from sources that are original
		// workflow inputs. Objects produced inside the run, such as control outputs, are filtered
		// out by the predicate. The list of original inputs is recomputed on every call.
		WorkflowHistoryHandler historyHandler = new WorkflowHistoryHandler() {

			@Override
			public void handleHistory(ClcObject clcObject, List<ClcObject> source) {

				// First add basic workflow history
				WorkflowBaseTool.addWorkflowAnnotations(clcObject, rewrittenWorkflow);

				// Then history for actual input. Include only direct
				// inputs not those that are created indirectly e.g.
				// output from a control.
				List<ClcObject> allOriginalInputs = inputProvider.getAllInputs(workflowInputs);
				// Membership uses List.contains, so an input matches when it equals one of the
				// objects returned by getAllInputs.
				Predicate<ClcObject> originalInputPredicate = new Predicate<ClcObject>() {
					public boolean isSatisfiedBy(ClcObject input) {
						return allOriginalInputs.contains(input);
					}
				};
				WorkflowBaseTool.cloneHistoryFromInputObjects(clcObject, source, originalInputPredicate);
			}
		};
		// Stays empty unless the workflow has an externally set metadata element with at least one
		// entry; an element with no entries leaves it empty.
		WorkflowResultConstantMetadataSource constantMetadataSource = EmptyWorkflowResultConstantMetadataSource.EMPTY_INSTANCE;
		ExternallySetMetadataParameters externallySetMetadataParameters = getExternallySetMetadataParametersIfSet();
		if (externallySetMetadataParameters != null) {
			Collection<? extends MetadataColumnAndValue> entries = externallySetMetadataParameters.getEntries();
			if (!entries.isEmpty()) {
				constantMetadataSource = new GivenWorkflowResultConstantMetadataSource(entries);
			}
		}
		// An overriding builder wins. Otherwise a builder is created whose callback posts new
		// metadata tables through this run's output handler.
		WorkflowResultMetadataBuilder resultMetadataBuilder;
		if (this.overridingWorkflowResultMetadataBuilder != null) {
			resultMetadataBuilder = this.overridingWorkflowResultMetadataBuilder;
		} else {
			WorkbenchResultMetadataBuilderCallback metadataBuilderCallback = new WorkbenchResultMetadataBuilderCallback(
					handler);
			resultMetadataBuilder = WorkflowResultMetadataBuilderProvider.newBuilder(metadataBuilderCallback);
		}
		// One recorder per run, shared through PerTopLevelExecution by every pre-processor.
		// Metadata recorded by an upstream element can therefore be looked up by downstream ones,
		// including across sub-workflows.
		OutputObjectMetadataRecorder outputObjectMetadataRecorder = OutputObjectMetadataRecorderProvider
				.newProvider();
		// Filled by pre-processors and read back by
		// WorkbenchControlWorkflowJobContext.getIterateUnitName.
		IterateUnitRecorder iterateUnitRecorder = new IterateUnitRecorder();
		// Every job built for this run, top-level or sub-workflow, draws its handler, executor,
		// name fallback, usage counting, history, metadata and iterate-unit state from this one
		// object.
		PerTopLevelExecution constants = new PerTopLevelExecution(handler, callExecutor, inputNameSource,
				workflowUsageCountHandler, historyHandler, constantMetadataSource, resultMetadataBuilder,
				outputObjectMetadataRecorder, iterateUnitRecorder);

		// Actual execution
		PersistenceContainer intermediateLocation = this.intermediateLocationHandler.getIntermediateLocation();
		WorkflowJob masterJob;
		// Workflows with control elements go through the control job, which calls back into
		// WorkbenchControlWorkflowJobContext to build and submit sub-workflow jobs. Workflows
		// without controls run as a single job.
		if (workflowTransformationFacade.hasControls(rewrittenWorkflow)) {
			// Its ExecutorSource is the shared EXECUTOR_SOURCE, which hands out single-thread
			// executors.
			AsyncWorkflowJobExecutor subWorkflowExecutor = new AsyncWorkflowJobExecutor(EXECUTOR_SOURCE);
			WorkbenchControlWorkflowJobContext jobContext = new WorkbenchControlWorkflowJobContext(constants,
					rewriteResult, inputProvider, intermediateLocation, subWorkflowExecutor);
			masterJob = workflowTransformationFacade.createControlWorkflowJob(rewrittenWorkflow, jobContext);
			// Registered after the master job exists but before execute, so the sub-workflow
			// executor is tied to that job's completion.
			subWorkflowExecutor.shutdownOnCompletion(masterJob);
		} else {

			// The top-level handler merges the constant metadata with the builder and is keyed to
			// the unrewritten workflow.
			WorkflowResultMetadataHandler resultMetadataHandler = WorkflowResultMetadataHandlerProvider
					.newHandler(resultMetadataBuilder, constantMetadataSource, this.workflow);
			// Default output path function and parameter populator, plus a no-op posting listener:
			// the top-level job has no cross outputs to record.
			masterJob = createWorkflowJob(rewrittenWorkflow, intermediateLocation, inputProvider, inputNameSource,
					WorkflowOutputPathFunction.DEFAULT_INSTANCE, ControlAlgoParametersPopulator.DEFAULT_INSTANCE,
					resultMetadataHandler, NullWorkflowOutputPostingListener.NULL_INSTANCE, constantMetadataSource,
					constants, getActivity());
			// Only this branch finishes a handler here. In the control branch each sub-workflow
			// job gets its own finish listener in
			// WorkbenchControlWorkflowJobContext.createWorkflowJob.
			masterJob.addWorkflowExecutionListener(
					new FinishResultMetadataHandlerExecutionListener(resultMetadataHandler));
		}
		// Reference comparison: only a builder created inside this call gets a finish listener; an
		// overriding builder is left for its owner to finish.
		if (resultMetadataBuilder != this.overridingWorkflowResultMetadataBuilder) {
			masterJob.addWorkflowExecutionListener(
					new FinishResultMetadataBuilderExecutionListener(resultMetadataBuilder));
		}
		// Caller listeners are registered before the intermediates cleanup and usage count
		// listeners.
		for (WorkflowExecutionListener listener : this.workflowExecutionListeners) {
			masterJob.addWorkflowExecutionListener(listener);
		}
		masterJob.addWorkflowExecutionListener(new DeleteIntermediatesWorkflowListener(intermediateLocation));
		// The usage count handler is also a listener; its finishedExecution decreases the usage of
		// every object registered during the run.
		masterJob.addWorkflowExecutionListener(workflowUsageCountHandler);
		// execute starts the job and awaitDone blocks until it is done; failures are then read
		// from the job rather than thrown by these calls.
		masterJob.execute();
		masterJob.awaitDone();

		// Rethrow the first failure
		for (Throwable throwable : masterJob.getFailures()) {
			// Every branch throws, so only the first failure surfaces and the rest are dropped. An
			// InterruptedException or AlgoException is rethrown as is, and anything else is
			// wrapped in an AlgoException. An empty failure list returns normally.
			if (throwable instanceof InterruptedException) {
				throw (InterruptedException) throwable;
			} else if (throwable instanceof AlgoException) {
				throw (AlgoException) throwable;
			} else {
				throw new AlgoException(throwable);
			}
		}
	}

	/**
	 * Builds one executable job for a workflow without controls. It is used both for the top-level
	 * simple case and for every sub-workflow, which pass their own intermediate location, input
	 * provider, names, path function, populator, metadata handler and posting listener. Run-wide
	 * pieces come from constants.
	 */
	private WorkflowJob createWorkflowJob(Workflow simpleWorkflow, PersistenceContainer intermediateLocation,
			WorkflowInputProvider<ClcObject> inputProvider, WorkflowInputNameSource<ClcObject> inputNameSource,
			WorkflowOutputPathFunction outputPathFunction, ControlAlgoParametersPopulator algoParametersPopulator,
			WorkflowResultMetadataHandler resultMetadataHandler, WorkflowOutputPostingListener outputPostingListener,
			WorkflowResultConstantMetadataSource metadataSource, PerTopLevelExecution constants,
			Activity activity) {

		// Configure and create the workflow job
		OutputHandler outputHandler = constants.getOutputHandler();
		OutputHandlerPoster poster = new OutputHandlerPoster(this, outputHandler);
		// Each get and put is synchronized. The same map instance is handed to both the wiring and
		// the job provider, which passes it on to every element's channel wiring.
		Map<String, CollectionDataHandler<ClcObject>> outputCache = Collections
				.synchronizedMap(new HashMap<String, CollectionDataHandler<ClcObject>>());
		// The wiring posts through its own poster around the run's output handler and uses the
		// given intermediate location for intermediate data.
		WorkbenchWorkflowWiring wiring = new WorkbenchWorkflowWiring(outputCache, simpleWorkflow,
				intermediateLocation, poster);
		WorkflowUsageCountHandler usageCountHandler = constants.getUsageCountHandler();
		WorkflowHistoryHandler historyHandler = constants.getHistoryHandler();
		// Decides how data reaching output elements is named, placed, annotated and posted for
		// this job.
		WorkflowResultHandlerProvider resultHandlerProvider = new WorkbenchWorkflowResultHandlerProvider(outputHandler,
				inputNameSource, usageCountHandler, historyHandler, outputPathFunction, resultMetadataHandler,
				outputPostingListener, metadataSource);
		CallableExecutor callExecutor = constants.getCallExecutor();
		// Element parameters go through the populator, so controls can adjust parameters per
		// sub-workflow execution without changing the stored parameters.
		WorkflowParametersRetrieval simpleWorkflowParametersRetrieval = new WorkbenchWorkflowParametersRetrieval(
				algoParametersPopulator);
		// The pre-processor is given this job's metadata handler and name source, but the run-wide
		// recorders from constants.
		AlgoPreProcessor algoPreProcessor = new WorkbenchAlgoPreProcessor(constants, resultMetadataHandler,
				metadataSource, inputNameSource);
		WorkflowJobProvider jobProvider = new WorkbenchWorkflowJobProvider(outputHandler, callExecutor, outputCache,
				wiring, resultHandlerProvider, simpleWorkflow, simpleWorkflowParametersRetrieval, algoPreProcessor,
				activity);
		WorkflowJob job = WorkflowExecutionFacade.createWorkflowJob(simpleWorkflow, jobProvider, wiring, inputProvider);
		return job;
	}

	/**
	 * Names for a sub-workflow come from three sources, listed in this order: inputs of the
	 * sub-workflow itself; original outputs linked to its cross inputs; and the top-level original
	 * inputs from constants.
	 */
	private WorkflowInputNameSource<ClcObject> createInputNameSource(Workflow simpleWorkflow,
			ControlSubWorkflowJobContext<ClcObject> subContext, PerTopLevelExecution constants) {
		WorkflowInputNameSource<ClcObject> originalInputNameSource = constants.getOriginalInputNameSource();
		ControlWorkflowInputProvider<ClcObject> inputProvider = subContext.getInputProvider();
		WorkflowInputNameSource<ClcObject> forThisWorkflow = new WorkbenchWorkflowInputNameSource(simpleWorkflow,
				inputProvider);
		WorkflowInputNameSource<ClcObject> forOriginalOutputsLinkedToCrossInputsInThisWorkflow = new WorkbenchOriginalFromCrossOutputWorkflowInputNameSource(
				simpleWorkflow, subContext);
		return new CompositeWorkflowInputNameSource<ClcObject>(
				Arrays.asList(forThisWorkflow, forOriginalOutputsLinkedToCrossInputsInThisWorkflow, originalInputNameSource));
	}

	/**
	 * Creates one executor per workflow element. The algo is looked up, parameterised,
	 * pre-processed and wrapped in a threaded executor that wires the algo's channels to the
	 * shared output cache and result handlers.
	 */
	private class WorkbenchWorkflowJobProvider extends WorkflowJobProvider {
		private final OutputHandler handler;
		private final CallableExecutor callExecutor;
		private final Map<String, CollectionDataHandler<ClcObject>> outputCache;
		private final WorkflowWiring<ClcObject> wiring;
		private final WorkflowResultHandlerProvider handlerProvider;
		private final Workflow simpleWorkflow;
		private final WorkflowParametersRetrieval simpleWorkflowParametersRetrieval;
		private final AlgoPreProcessor algoPreProcessor;
		private final Activity activity;

		public WorkbenchWorkflowJobProvider(OutputHandler handler, CallableExecutor callExecutor,
				Map<String, CollectionDataHandler<ClcObject>> outputCache, WorkflowWiring<ClcObject> wiring,
				WorkflowResultHandlerProvider handlerProvider, Workflow simpleWorkflow,
				WorkflowParametersRetrieval simpleWorkflowParametersRetrieval, AlgoPreProcessor algoPreProcessor,
				Activity activity) {
			this.handler = handler;
			this.callExecutor = callExecutor;
			this.outputCache = outputCache;
			this.wiring = wiring;
			this.handlerProvider = handlerProvider;
			this.simpleWorkflow = simpleWorkflow;
			this.simpleWorkflowParametersRetrieval = simpleWorkflowParametersRetrieval;
			this.algoPreProcessor = algoPreProcessor;
			this.activity = activity;
		}

		/**
		 * Throws IllegalArgumentException naming the class key when the provider has no algo for
		 * the element.
		 */
		protected WorkflowJobExecutor<WorkflowElementJob> createExecutor(WorkflowElement element) {
			Algo algo = algoProvider.getAlgo(element);
			if ((algo == null)) {
				throw new IllegalArgumentException("Failed to look up algo " + element.getClassKey());
			}

			// Set parameters
			WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) simpleWorkflowParametersRetrieval
					.getParameters(element);
			// These parameters come from the populator-aware retrieval, so values set by a control
			// reach the algo.
			AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(parameters);
			algo.setParameters(algoParameters);

			// Runs after the parameters are set and before the executor exists, so the
			// pre-processor sees the final parameters and can inject metadata, iterate-unit and
			// cloud-download hooks.
			this.algoPreProcessor.preProcess(element, algo);

			// Create executor
			AlgoChannelBasedWiring elementWiring = new AlgoChannelBasedWiring(algo, handlerProvider, outputCache,
					GenericWorkflowAlgo.this.getApplicationContext());
			AlgoWorkflowExecutorThreaded aJobExecutor = new AlgoWorkflowExecutorThreaded(algo, handler, wiring,
					elementWiring);
			aJobExecutor.setCallableExecutor(callExecutor);
			return aJobExecutor;
		}

		protected Activity getActivityForElement() {
			// Each element gets an equal share of the job's activity: a workflow with 4 elements
			// gives each element a child activity of 1.0 / 4 = 0.25.
			Activity childActivity = this.activity.getChildActivity(1.0 / this.simpleWorkflow.size());
			return childActivity;
		}
	}

	/**
	 * Wraps the outer parameter retrieval and lets a populator adjust each element's parameters.
	 */
	private class WorkbenchWorkflowParametersRetrieval implements WorkflowParametersRetrieval {

		private final ControlAlgoParametersPopulator algoParametersPopulator;

		public WorkbenchWorkflowParametersRetrieval(ControlAlgoParametersPopulator algoParametersPopulator) {
			this.algoParametersPopulator = algoParametersPopulator;
		}

		public WorkflowElementBeanParameterInternal getParameters(WorkflowElement element) {
			WorkflowElementBeanParameterInternal parameter = (WorkflowElementBeanParameterInternal) GenericWorkflowAlgo.this.wfParametersRetrieval
					.getParameters(element);
			AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(parameter);

			// Populate algo parameters
			boolean modified = this.algoParametersPopulator.populate(element, algoParameters);

			// If modified then provide a new instance with the updated
			// parameters
			if (modified) {
				// Only when the populator reports a change is a new parameter object built from
				// the modified values; otherwise the object from the outer retrieval is returned
				// unchanged.
				WorkflowElementBeanParameterInternal newParameter = WorkflowElementBeanParameterInternal
						.createFrom(algoParameters);
				return newParameter;
			} else {

				// Not modified so just return the actual parameters
				return parameter;
			}
		}
	}

	/**
	 * Creates output, copy-output and intermediate data handlers for one job. All handlers from
	 * one provider share its usage counting, history, path function, metadata handler, posting
	 * listener, constant metadata, duplicate handler and intermediate checker.
	 */
	private class WorkbenchWorkflowResultHandlerProvider implements WorkflowResultHandlerProvider {
		private final OutputHandler handler;
		private final WorkflowInputNameSource<ClcObject> inputNameSource;
		private final WorkflowUsageCountHandler workflowUsageCountHandler;
		private final WorkflowHistoryHandler historyHandler;
		private final WorkflowOutputPathFunction outputPathFunction;
		private final WorkflowResultMetadataHandler resultMetadataHandler;
		private final WorkflowOutputPostingListener outputPostingListener;
		private final WorkflowResultConstantMetadataSource metadataSource;
		private final WorkflowOutputDataHandler.IntermediateObjectChecker intermediateObjectChecker = new IntermediateObjectCheckerImpl();
		private final WorkflowDuplicatedOutputHandler duplicatedOutputHandler;

		public WorkbenchWorkflowResultHandlerProvider(OutputHandler handler,
				WorkflowInputNameSource<ClcObject> inputNameSource, WorkflowUsageCountHandler workflowUsageCountHandler,
				WorkflowHistoryHandler historyHandler, WorkflowOutputPathFunction outputPathFunction,
				WorkflowResultMetadataHandler resultMetadataHandler,
				WorkflowOutputPostingListener outputPostingListener,
				WorkflowResultConstantMetadataSource metadataSource) {
			// One duplicate handler per provider, so every output handler of the same job uses the
			// same instance.
			this.duplicatedOutputHandler = new WorkflowDuplicatedOutputHandler(getApplicationContext());
			this.handler = handler;
			this.inputNameSource = inputNameSource;
			this.workflowUsageCountHandler = workflowUsageCountHandler;
			this.historyHandler = historyHandler;
			this.outputPathFunction = outputPathFunction;
			this.resultMetadataHandler = resultMetadataHandler;
			this.outputPostingListener = outputPostingListener;
			this.metadataSource = metadataSource;
		}

		/**
		 * The name pattern and prepending path are computed from the output element on each call,
		 * and each handler gets a fresh poster around the run's output handler.
		 */
		public OutputDataHandler<ClcObject> getOutputHandler(boolean mixed,
				WorkflowConnection workflowConnection, List<ClcObject> data) {
			WorkflowElement target = workflowConnection.getTarget();
			String namePattern = getOutputNamePattern(target);
			OutputHandlerPoster algoMessager = new OutputHandlerPoster(GenericWorkflowAlgo.this, this.handler);
			Optional<Path> prependingPath = this.outputPathFunction.getPrependingPath(target);
			return new WorkflowOutputDataHandler(this.workflowUsageCountHandler, this.historyHandler, data,
					algoMessager, namePattern, mixed, prependingPath, this.resultMetadataHandler,
					this.duplicatedOutputHandler, this.outputPostingListener, this.intermediateObjectChecker,
					workflowConnection);
		}

		/**
		 * Same inputs as getOutputHandler, but without the mixed flag and building a
		 * WorkflowCopyOutputDataHandler.
		 */
		public OutputDataHandler<ClcObject> getCopyOutputHandler(
				WorkflowConnection workflowConnection, List<ClcObject> data) {
			WorkflowElement target = workflowConnection.getTarget();
			String outputName = getOutputNamePattern(target);
			OutputHandlerPoster algoMessager = new OutputHandlerPoster(GenericWorkflowAlgo.this, this.handler);
			Optional<Path> prependingPath = this.outputPathFunction.getPrependingPath(target);
			return new WorkflowCopyOutputDataHandler(this.workflowUsageCountHandler, this.historyHandler, data,
					algoMessager, outputName, prependingPath, this.resultMetadataHandler,
					this.duplicatedOutputHandler, this.outputPostingListener, this.intermediateObjectChecker,
					workflowConnection);
		}

		/**
		 * Intermediate data takes no name pattern, path or metadata handler; it is written into
		 * the given container with usage counting and history.
		 */
		public OutputDataHandler<ClcObject> getIntermediateHandler(PersistenceContainer container,
				List<ClcObject> data) {
			return new WorkflowIntermediateDataHandler(container, this.workflowUsageCountHandler,
					this.historyHandler, data, this.handler);
		}

		private String getOutputNamePattern(WorkflowElement outputElement) {
			return GenericWorkflowAlgo.this.getOutputNamePattern(outputElement, this.inputNameSource,
					this.metadataSource);
		}

		/**
		 * An object is intermediate when any ancestor equals the top-level intermediate location.
		 * For example, an object whose parent chain is C, B, A, with A as that location, is found
		 * at the third parent. Reaching a null parent gives false.
		 */
		private class IntermediateObjectCheckerImpl implements WorkflowOutputDataHandler.IntermediateObjectChecker {
			public boolean isIntermediate(ClcObject object) {
				// Read on every call from the outer handler, so it is the top-level location, not
				// a sub-workflow's own location.
				PersistenceContainer intermediateLocation = GenericWorkflowAlgo.this.intermediateLocationHandler
						.getIntermediateLocation();
				PersistenceContainer parent = object.getParent();
				while (parent != null) {
					if (parent.equals(intermediateLocation))
						return true;
					parent = parent.getParent();
				}
				return false;
			}
		}
	}

	/**
	 * Reads the output element's parameters from the outer retrieval, without any populator. It
	 * takes the raw pattern from the output interpreter and formats it with the given input names,
	 * constant metadata and the predefined contributors of this application context.
	 */
	private String getOutputNamePattern(WorkflowElement outputElement,
			WorkflowInputNameSource<ClcObject> inputNameSource, WorkflowResultConstantMetadataSource metadataSource) {
		WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) GenericWorkflowAlgo.this.wfParametersRetrieval
				.getParameters(outputElement);
		AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(parameters);
		OutputWorkflowElementInterpreter interpreter = new OutputWorkflowElementInterpreter(
				algoParameters);
		String pattern = (String) interpreter.outputKey.get();
		PredefinedOutputNameFormatContributorsContext predefinedCtx = PredefinedOutputNameFormatContributorsContext
				.byApplicationContext(getApplicationContext());
		return WorkflowBaseTool.formatOutputPattern(pattern, outputElement, inputNameSource, metadataSource,
				predefinedCtx);
	}

	/**
	 * Scans the unrewritten workflow and returns parameters for the first externally set metadata
	 * element found, or null when there is none.
	 */
	private ExternallySetMetadataParameters getExternallySetMetadataParametersIfSet() {
		Collection<? extends WorkflowElement> elements = this.workflow.getWorkflowElements();
		for (WorkflowElement element : elements) {
			if (ExternallySetMetadataParameters.isExternallySetMetadataElement(element)) {
				WorkflowElementBeanParameterInternal parameters = (WorkflowElementBeanParameterInternal) GenericWorkflowAlgo.this.wfParametersRetrieval
						.getParameters(element);
				AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(parameters);
				return new ExternallySetMetadataParameters(algoParameters);
			}
		}
		return null;
	}

	public String getClassKey() {
		return ID;
	}

	/**
	 * Reports the version of the wrapped workflow, so it follows the workflow rather than the algo
	 * class.
	 */
	public double getVersion() {
		return this.workflow.getVersion();
	}

	/**
	 * Input provider for top-level runs. Configured values come from each input element's own
	 * parameter, and the algo's input objects come from its iterator provider.
	 */
	private static final class WorkbenchWorkflowInputProvider extends AbstractWorkflowInputProvider<ClcObject> {
		private final ApplicationContext context;
		private final KnownEndIteratorProvider<? extends ClcObject> inputIterator;
		private final WorkflowParametersRetrieval workflowParameterRetrieval;

		private WorkbenchWorkflowInputProvider(ApplicationContext context,
				KnownEndIteratorProvider<? extends ClcObject> provider,
				WorkflowParametersRetrieval workflowParameterRetrieval) {
			this.context = context;
			this.inputIterator = provider;
			this.workflowParameterRetrieval = workflowParameterRetrieval;
		}

		protected List<ClcObject> getConfiguredValuesFor(WorkflowElement element) {
			WorkflowElementBeanParameterInternal internalParameters = (WorkflowElementBeanParameterInternal) workflowParameterRetrieval
					.getParameters(element);
			AlgoParameters algoParameters = WorkflowBaseTool.toAlgoParameters(internalParameters);
			InputWorkflowElementInterpreter interpreter = new InputWorkflowElementInterpreter(
					algoParameters);
			// Objects are resolved through the application context given to the provider.
			return interpreter.inputKey.getClcObjects(this.context);
		}

		/**
		 * Each call requests a new iterator and copies it into a new list.
		 */
		protected List<ClcObject> getDataFromInput() {
			return IteratorTools.getList(this.inputIterator.iterator());
		}
	}

	/**
	 * Name source over a given workflow that uses the outer mutating parameters accessor and algo
	 * lookup; an input's name is its object name.
	 */
	private class WorkbenchWorkflowInputNameSource extends WorkflowInputNameSourceBase<ClcObject> {
		public WorkbenchWorkflowInputNameSource(Workflow workflow,
				WorkflowInputProvider<ClcObject> inputProvider) {
			super(workflow, inputProvider, GenericWorkflowAlgo.this.algoParametersAccessor,
					GenericWorkflowAlgo.this.algoLookup);
		}

		protected String toName(ClcObject input) {
			return input.getName();
		}
	}

	/**
	 * Names original outputs that feed a sub-workflow's cross inputs, using object names.
	 */
	private static class WorkbenchOriginalFromCrossOutputWorkflowInputNameSource
			extends OriginalFromCrossOutputWorkflowInputNameSourceBase<ClcObject> {
		public WorkbenchOriginalFromCrossOutputWorkflowInputNameSource(Workflow simpleWorkflow,
				ControlSubWorkflowJobContext<ClcObject> subContext) {
			super(simpleWorkflow, subContext);
		}

		@Override
		protected String toName(ClcObject input) {
			return input.getName();
		}
	}

	/**
	 * Name source for a sub-workflow execution that has no job. It is built on the original
	 * workflow and the outer parameters accessor.
	 */
	private class WorkbenchEmptyWorkflowInputNameSource extends EmptyWorkflowInputNameSource<ClcObject> {
		public WorkbenchEmptyWorkflowInputNameSource(Workflow originalWorkflow,
				ControlSubWorkflowEmptyJobContext<ClcObject> subContext) {
			super(originalWorkflow, subContext, algoParametersAccessor);
		}

		@Override
		protected String toName(ClcObject input) {
			return input.getName();
		}
	}

	/**
	 * Static, so every GenericWorkflowAlgo instance and every control run shares this source
	 * object.
	 */
	private static final WorkbenchExecutorSource EXECUTOR_SOURCE = new WorkbenchExecutorSource();

	/**
	 * Increases an object's usage when registered and remembers it; when the job finishes, each
	 * remembered entry is decreased once. An object registered twice is listed twice, so it is
	 * increased and decreased twice.
	 */
	private static final class DefaultWorkflowUsageCountHandler extends WorkflowExecutionAdapter
			implements WorkflowUsageCountHandler {
		private final Collection<ClcObject> allUsedObjects = CreateList.of();

		public void registerObject(ClcObject clcObject) {
			clcObject.increaseUsage();
			allUsedObjects.add(clcObject);
		}

		@Override
		public void finishedExecution(List<Throwable> list) {
			for (ClcObject each : allUsedObjects) {
				each.decreaseUsage();
			}
		}
	}

	/**
	 * Context the control job calls back into. It creates, and submits to the async executor, one
	 * job per sub-workflow execution, handles executions that need no job, and records cross
	 * outputs per execution id so downstream executions can find or move them.
	 */
	private class WorkbenchControlWorkflowJobContext implements ControlWorkflowJobContext<ClcObject> {
		private final PerTopLevelExecution constants;
		private final WorkflowRewriteResult workflowRewriteResult;
		private final WorkflowInputProvider<ClcObject> inputProvider;
		private final PersistenceContainer originalIntermediateLocation;
		private final AsyncWorkflowJobExecutor subWorkflowExecutor;
		/**
		 * One recorder for the whole control run, keyed by execution id; posting listeners fill it
		 * and getCrossOutputs and moveCrossToFinalOutput read it.
		 */
		private final CrossWorkflowOutputRecorder crossWorkflowOutputRecorder = new CrossWorkflowOutputRecorder();
		/**
		 * Created on first use by createSubIntermediateLocation and then reused for every
		 * execution.
		 */
		private PersistenceContainer subIntermediateLocationParent;

		public WorkbenchControlWorkflowJobContext(PerTopLevelExecution constants,
				WorkflowRewriteResult workflowRewriteResult, WorkflowInputProvider<ClcObject> inputProvider,
				PersistenceContainer intermediateLocation, AsyncWorkflowJobExecutor subWorkflowExecutor) {
			this.constants = constants;
			this.workflowRewriteResult = workflowRewriteResult;
			this.inputProvider = inputProvider;
			this.originalIntermediateLocation = intermediateLocation;
			this.subWorkflowExecutor = subWorkflowExecutor;
		}

		public WorkflowInputProvider<ClcObject> getInputProvider() {
			return this.inputProvider;
		}

		public Collection<ClcObject> getCrossOutputs(String executionId,
				CrossSubWorkflowOutputElement crossOutputElement) {
			return this.crossWorkflowOutputRecorder.getCrossOutputs(executionId, crossOutputElement);
		}

		public ApplicationContext getApplicationContext() {
			return GenericWorkflowAlgo.this.getApplicationContext();
		}

		/**
		 * Reads the recorder that the pre-processors of this run fill.
		 */
		@Override
		public String getIterateUnitName(ClcObject input) {
			IterateUnitRecorder iterateUnitReceiver = this.constants.getIterateUnitReceiver();
			return iterateUnitReceiver.getIterateUnitName(input);
		}

		/**
		 * Objects are already loaded, so the loader returns its argument.
		 */
		public ClcObjectLoader<ClcObject> getObjectLoader() {
			return WorkbenchObjectLoader.INSTANCE;
		}

		public AlgoParametersAccessor getAlgoParametersAccessor() {
			return GenericWorkflowAlgo.this.algoParametersAccessor;
		}

		public Activity getActivity() {
			return GenericWorkflowAlgo.this.getActivity();
		}

		public WorkflowRewriteResult getWorkflowRewriteResult() {
			return this.workflowRewriteResult;
		}

		/**
		 * Builds and submits the job for one sub-workflow execution. It uses its own intermediate
		 * folder, a composite name source and intermediate-prefixed output paths, plus merged
		 * metadata and a fresh metadata handler that also feeds the run-wide recorder. Cross
		 * outputs are recorded under executionId, upstream cross outputs are moved when this
		 * execution maps them, and the subActivity serves as cancel check.
		 */
		public SimpleWorkflowJob createWorkflowJob(Workflow simpleWorkflow, String executionId,
				ControlSubWorkflowJobContext<ClcObject> subContext) {
			PersistenceContainer subIntermediateLocation = createSubIntermediateLocation(executionId);
			WorkflowInputNameSource<ClcObject> subInputNameSource = createInputNameSource(simpleWorkflow,
					subContext, this.constants);
			WorkflowOutputPathFunction outputPathFunctionWithoutIntermediate = subContext.getOutputPathFunction();
			// Output paths from the sub-context are placed under the top-level intermediate
			// folder's name; see AppendIntermediateWorkflowOutputPathFunction.
			WorkflowOutputPathFunction outputPathFunction = new AppendIntermediateWorkflowOutputPathFunction(
					outputPathFunctionWithoutIntermediate);
			ControlAlgoParametersPopulator algoParametersPopulator = subContext.getAlgoParametersPopulator();
			WorkflowResultConstantMetadataSource metadataSourceForThis = subContext
					.getResultMetadataSourceForThis();
			// Per-execution constant metadata is merged with the run's top-level metadata.
			WorkflowResultConstantMetadataSource metadataSource = getCombinedMetadataSource(metadataSourceForThis);
			Activity subActivity = subContext.getActivity();
			Collection<? extends CrossOutputToRealOutputMappingFromSame> crossToRealOutputMappingsForThis = subContext
					.getCrossToRealOutputMappingsFromThis();
			Collection<? extends CrossOutputToRealOutputMappingFromOther> crossToRealOutputMappingsFromOthers = subContext
					.getCrossToRealOutputMappingsFromOthers();
			WorkflowResultMetadataHandler resultMetadataHandler = createAndSetupResultMetadataHandler(executionId,
					metadataSource, crossToRealOutputMappingsForThis);
			// Constant metadata seen by this handler is also passed to the run-wide recorder, so
			// later lookups through the pre-processors can see it.
			resultMetadataHandler.registerConstantMetadataConsumer(
					this.constants.getObjectMetadataRecorder().asConstantMetadataConsumer());
			// Outputs this job posts are recorded under executionId, which is how downstream
			// executions find them via getCrossOutputs.
			WorkflowOutputPostingListener outputPostingListener = this.crossWorkflowOutputRecorder
					.asOutputPostingListener(executionId);
			WorkflowInputProvider<ClcObject> subInputProvider = subContext.getInputProvider();
			WorkflowJob job = GenericWorkflowAlgo.this.createWorkflowJob(simpleWorkflow, subIntermediateLocation,
					subInputProvider, subInputNameSource, outputPathFunction, algoParametersPopulator,
					resultMetadataHandler, outputPostingListener, metadataSource, this.constants, subActivity);
			// The move listener is added only when other executions' cross outputs map to final
			// outputs for this one.
			if (crossToRealOutputMappingsFromOthers.size() > 0) {
				job.addWorkflowExecutionListener(new MoveCrossToFinalOutputWorkflowListener(subInputNameSource,
						metadataSource, crossToRealOutputMappingsFromOthers, resultMetadataHandler,
						simpleWorkflow, subContext));
			}
			job.addWorkflowExecutionListener(
					new FinishResultMetadataHandlerExecutionListener(resultMetadataHandler));
			// Wraps the job so the executor can poll the sub-activity for cancellation.
			WorkflowJobAsSimpleWorkflowJob simpleWorkflowJob = WorkflowJobAsSimpleWorkflowJob.begin().job(job)
					.cancelChecker(new ActivityAsCancelChecker(subActivity)).finish();
			SimpleWorkflowJob submittedJob = this.subWorkflowExecutor.submit(simpleWorkflowJob);
			return submittedJob;
		}

		/**
		 * The parent folder is created once. If that fails, the top-level location becomes the
		 * parent for good and creation is not retried. If the per-execution folder cannot be
		 * created, the top-level location is returned for that execution only.
		 */
		private PersistenceContainer createSubIntermediateLocation(String executionId) {
			if (this.subIntermediateLocationParent == null) {
				try {
					this.subIntermediateLocationParent = SubWorkflowIntermediateFolders
							.createSubIntermediateLocationParent(this.originalIntermediateLocation,
									DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE);
				} catch (PersistenceException e) {
					LOGGER.error("Failed to initialize intermediate folder", e);
					this.subIntermediateLocationParent = this.originalIntermediateLocation;
				}
			}
			try {
				return SubWorkflowIntermediateFolders.createSubIntermediateLocation(this.subIntermediateLocationParent,
						executionId, DefaultWorkflowPersistenceInvoker.DEFAULT_INSTANCE);
			} catch (PersistenceException e) {
				LOGGER.error("Failed to initialize intermediate folder for " + executionId, e);
				return this.originalIntermediateLocation;
			}
		}

		/**
		 * For each mapping, fetches the cross outputs recorded for the upstream execution and
		 * keeps only those the predicate accepts. Each kept object is renamed when the output
		 * pattern yields a different name, given result metadata, saved, and posted as moved.
		 * Failures in save or post are logged per object and the loop continues.
		 */
		private void moveCrossToFinalOutput(WorkflowInputNameSource<ClcObject> inputNameSource,
				WorkflowResultConstantMetadataSource metadataSource,
				Collection<? extends CrossOutputToRealOutputMappingFromOther> crossToRealOutputMappingsFromOthers,
				WorkflowResultMetadataHandler resultMetadataHandler,
				Predicate<ClcObject> inputsToExecutionPredicate) {

			// Move cross outputs of upstream executions to their final outputs
			for (CrossOutputToRealOutputMappingFromOther mapping : crossToRealOutputMappingsFromOthers) {
				String upstreamExecutionId = mapping.getExecutionId();
				String crossOutputName = mapping.getCrossOutputName();
				Collection<ClcObject> crossOutputs = this.crossWorkflowOutputRecorder
						.getCrossOutputs(upstreamExecutionId, crossOutputName);

				// Keep only the cross outputs that belong to this execution
				Collection<ClcObject> crossOutputsForThisExecution = new ArrayList<ClcObject>();
				for (ClcObject crossOutput : crossOutputs) {
					if (inputsToExecutionPredicate.isSatisfiedBy(crossOutput)) {
						crossOutputsForThisExecution.add(crossOutput);
					}
				}

				// Simple setup to be passed onto
				// getOutputNamePattern(...)
				WorkflowElement targetOutputElement = mapping.getOriginalOutputElement();
				// Looks up the element originally connected to the output in the top-level
				// workflow, whose name is passed with the output name when metadata is added.
				String upstreamElementName = OriginalOutputFinder.tryFindNameOfElementOriginallyConnectedTo(
						targetOutputElement, GenericWorkflowAlgo.this.workflow);
				String outputName = targetOutputElement.getName();
				// The pattern is built once per mapping and applied to each object's current name.
				String outputNamePattern = getOutputNamePattern(targetOutputElement, inputNameSource,
						metadataSource);
				OutputHandlerPoster algoMessager = new OutputHandlerPoster(GenericWorkflowAlgo.this,
						this.constants.getOutputHandler());
				for (ClcObject clcObject : crossOutputsForThisExecution) {
					String oldName = clcObject.getName();
					WorkflowBaseTool.WorkflowOutputPath newOutputPath = WorkflowBaseTool.getWorkflowOutputPath(oldName,
							outputNamePattern);
					ClcObject toPost = clcObject;
					String newName = newOutputPath.getName();
					// The parent container renames the child only when the name actually changes;
					// an unchanged name leaves the object in place.
					if (!newName.equals(oldName)) {
						PersistenceContainer curParent = toPost.getParent();
						curParent.renameChild(toPost, newName);
					}
					resultMetadataHandler.addMetadata(toPost, upstreamElementName, outputName);
					// A failed save is only logged; the object is still posted.
					try {
						toPost.save();
					} catch (PersistenceException e) {
						LOGGER.warn("Failed to save " + toPost + " after associating metadata", e);
					}
					Optional<Path> destinationPath = newOutputPath.getPath();
					List<ClcObject> objectsToPost = Collections.singletonList(toPost);
					OutputPostingInfo.Builder outputPostingInfoBuilder = OutputPostingInfo.begin();
					// Posted as moved, with output info only when the computed output path has a
					// destination path.
					outputPostingInfoBuilder.objectIsMoved();
					if (destinationPath.isPresent()) {
						OutputInfo outputInfo = new OutputInfo(destinationPath.get());
						outputPostingInfoBuilder.outputInfo(outputInfo);
					}
					OutputPostingInfo outputPostingInfo = outputPostingInfoBuilder.finish();
					try {
						algoMessager.postObjects(objectsToPost, outputPostingInfo);
					} catch (AlgoException e) {
						LOGGER.warn("Failed to post object " + toPost.getName() + " so that it would move", e);
					} catch (InterruptedException e) {
						LOGGER.warn("Interrupted while posting object " + toPost.getName()
								+ " so that it would move", e);
					}
				}
			}
		}

		/**
		 * Called for an execution that runs no job. Its result metadata handler is built with no
		 * same-execution mappings. Cross outputs from upstream executions that belong to this
		 * execution's inputs are still moved to their final outputs.
		 */
		public void onEmptyJob(String executionId, ControlSubWorkflowEmptyJobContext<ClcObject> subContext) {
			WorkflowResultConstantMetadataSource metadataSourceForThis = subContext
					.getResultMetadataSourceForThis();
			WorkflowResultConstantMetadataSource metadataSource = getCombinedMetadataSource(metadataSourceForThis);
			Collection<? extends CrossOutputToRealOutputMappingFromSame> crossToRealOutputMappingsForThis = Collections
					.emptySet();
			WorkflowResultMetadataHandler resultMetadataHandler = createAndSetupResultMetadataHandler(executionId,
					metadataSource, crossToRealOutputMappingsForThis);
			Collection<? extends CrossOutputToRealOutputMappingFromOther> crossToRealOutputMappingsForOthers = subContext
					.getCrossToRealOutputMappingsFromOthers();
			if (crossToRealOutputMappingsForOthers.size() > 0) {
				// Built on the outer workflow field, which is the unrewritten top-level workflow.
				WorkflowInputNameSource<ClcObject> inputNameSource = new WorkbenchEmptyWorkflowInputNameSource(
						workflow, subContext);
				// The predicate accepts objects equal to any input of this empty execution, across
				// all its input channels.
				Collection<? extends ClcObject> objectsForThisExecution = getObjectsForThisEmptyExecution(
						subContext);
				Predicate<ClcObject> inputsToExecutionPredicate = new Predicate<ClcObject>() {
					@Override
					public boolean isSatisfiedBy(ClcObject input) {
						return objectsForThisExecution.contains(input);
					}
				};
				moveCrossToFinalOutput(inputNameSource, metadataSource, crossToRealOutputMappingsForOthers,
						resultMetadataHandler, inputsToExecutionPredicate);
			}
		}

		/**
		 * Collects the inputs of every input channel class key into one list; an object listed
		 * under two keys appears twice.
		 */
		private Collection<? extends ClcObject> getObjectsForThisEmptyExecution(
				ControlSubWorkflowEmptyJobContext<ClcObject> subContext) {
			Collection<ClcObject> result = new ArrayList<ClcObject>();
			Collection<String> inputChannelClassKeys = subContext.getInputChannelClassKeys();
			for (String inputChannelClassKey : inputChannelClassKeys) {
				List<ClcObject> inputs = subContext.getInputs(inputChannelClassKey);
				result.addAll(inputs);
			}
			return result;
		}

		/**
		 * Combines per-execution constant metadata with the run's top-level source through
		 * mergeCurrentWithTopLevel.
		 */
		private WorkflowResultConstantMetadataSource getCombinedMetadataSource(
				WorkflowResultConstantMetadataSource metadataSourceForThis) {
			WorkflowResultConstantMetadataSource metadataSourceForTopLevel = this.constants.getTopLevelMetadataSource();
			WorkflowResultConstantMetadataSource metadataSource = WorkflowResultMetadataSourceCombiner
					.mergeCurrentWithTopLevel(metadataSourceForThis, metadataSourceForTopLevel);
			return metadataSource;
		}

		/**
		 * Each execution gets a new handler on the run's shared builder. Each same-execution
		 * mapping tells it that a cross output also stands for a real output element.
		 */
		private WorkflowResultMetadataHandler createAndSetupResultMetadataHandler(String executionId,
				WorkflowResultConstantMetadataSource metadataSource,
				Collection<? extends CrossOutputToRealOutputMappingFromSame> crossToRealOutputMappingsForThis) {

			// Recording and forwarding metadata
			WorkflowResultMetadataBuilder resultMetadataBuilder = this.constants.getResultMetadataBuilder();
			WorkflowResultMetadataHandler resultMetadataHandler = WorkflowResultMetadataHandlerProvider
					.newHandler(resultMetadataBuilder, metadataSource, GenericWorkflowAlgo.this.workflow);
			for (CrossOutputToRealOutputMapping crossToRealOutputMapping : crossToRealOutputMappingsForThis) {
				resultMetadataHandler.recordAlsoRealOutput(crossToRealOutputMapping.getCrossOutputName(),
						crossToRealOutputMapping.getOriginalOutputElement());
			}
			return resultMetadataHandler;
		}

		/**
		 * Moves upstream cross outputs into final outputs when this sub-workflow job starts,
		 * limited to objects that are inputs of this sub-workflow.
		 */
		private class MoveCrossToFinalOutputWorkflowListener extends WorkflowExecutionAdapter {

			private final WorkflowInputNameSource<ClcObject> inputNameSource;
			private final WorkflowResultConstantMetadataSource metadataSource;
			private final Collection<? extends CrossOutputToRealOutputMappingFromOther> crossToRealOutputMappingsFromOthers;
			private final WorkflowResultMetadataHandler resultMetadataHandler;
			private final Workflow workflow;
			private final ControlSubWorkflowJobContext<ClcObject> subContext;

			public MoveCrossToFinalOutputWorkflowListener(WorkflowInputNameSource<ClcObject> inputNameSource,
					WorkflowResultConstantMetadataSource metadataSource,
					Collection<? extends CrossOutputToRealOutputMappingFromOther> crossToRealOutputMappingsFromOthers,
					WorkflowResultMetadataHandler resultMetadataHandler, Workflow workflow,
					ControlSubWorkflowJobContext<ClcObject> subContext) {
				this.inputNameSource = inputNameSource;
				this.metadataSource = metadataSource;
				this.crossToRealOutputMappingsFromOthers = crossToRealOutputMappingsFromOthers;
				this.resultMetadataHandler = resultMetadataHandler;
				this.workflow = workflow;
				this.subContext = subContext;
			}

			@Override
			public void startExecution() {
				Collection<? extends ClcObject> objectsForThisExecution = getObjectsForThisExecution();
				Predicate<ClcObject> predicate = new Predicate<ClcObject>() {
					public boolean isSatisfiedBy(ClcObject input) {
						return objectsForThisExecution.contains(input);
					}
				};
				moveCrossToFinalOutput(this.inputNameSource, this.metadataSource,
						this.crossToRealOutputMappingsFromOthers, this.resultMetadataHandler, predicate);
			}

			/**
			 * Asks the sub-context's input provider for all inputs of the sub-workflow's input
			 * elements.
			 */
			private Collection<? extends ClcObject> getObjectsForThisExecution() {
				Collection<? extends WorkflowElement> inputs = this.workflow.getWorkflowInputs();
				ControlWorkflowInputProvider<ClcObject> subInputProvider = this.subContext.getInputProvider();
				return subInputProvider.getAllInputs(inputs);
			}
		}

		/**
		 * Reports cancellation whenever the sub-activity says it should stop.
		 */
		private class ActivityAsCancelChecker implements WorkflowJobAsSimpleWorkflowJob.CancelChecker {
			private final Activity subActivity;

			public ActivityAsCancelChecker(Activity subActivity) {
				this.subActivity = subActivity;
			}

			public boolean isCancel() {
				return this.subActivity.shouldStop();
			}
		}

		/**
		 * Prefixes each path from the delegate with the top-level intermediate folder's name. For
		 * example, a folder named "tmp" and a delegate path "a/b" give "tmp/a/b". When the
		 * delegate gives no path, the result is NONE.
		 */
		private class AppendIntermediateWorkflowOutputPathFunction implements WorkflowOutputPathFunction {

			private final WorkflowOutputPathFunction delegate;

			public AppendIntermediateWorkflowOutputPathFunction(WorkflowOutputPathFunction delegate) {
				this.delegate = delegate;
			}

			public Optional<Path> getPrependingPath(WorkflowElement outputElement) {
				Optional<Path> forDelegate = delegate.getPrependingPath(outputElement);
				if (!forDelegate.isPresent())
					return DefaultWorkflowOutputPathFunction.NONE;
				Path forIntermediate = Path.of(originalIntermediateLocation.getName());
				Path subPath = forDelegate.get();

				// Careful not to normalize here as that would lead
				// to traversing up above also the intermediate
				// folder.
				Path total = forIntermediate.resolve(subPath);
				return Optional.of(total);
			}
		}
	}

	/**
	 * Identity loader; see getObjectLoader.
	 */
	private static class WorkbenchObjectLoader implements ClcObjectLoader<ClcObject> {
		public static final WorkbenchObjectLoader INSTANCE = new WorkbenchObjectLoader();

		@Override
		public ClcObject getClcObject(ClcObject input) {
			return input;
		}
	}

	/**
	 * Holds the objects created once per calculate call and shared by the top-level job and every
	 * sub-workflow job of that run; all fields are final.
	 */
	private static class PerTopLevelExecution {
		private final OutputHandler outputHandler;
		private final CallableExecutor callExecutor;
		private final WorkflowInputNameSource<ClcObject> originalInputNameSource;
		private final WorkflowUsageCountHandler usageCountHandler;
		private final WorkflowHistoryHandler historyHandler;
		private final WorkflowResultConstantMetadataSource topLevelMetadataSource;
		private final WorkflowResultMetadataBuilder resultMetadataBuilder;
		private final OutputObjectMetadataRecorder objectMetadataRecorder;
		private final IterateUnitRecorder iterateUnitReceiver;

		public PerTopLevelExecution(OutputHandler outputHandler, CallableExecutor callExecutor,
				WorkflowInputNameSource<ClcObject> originalInputNameSource,
				WorkflowUsageCountHandler usageCountHandler, WorkflowHistoryHandler historyHandler,
				WorkflowResultConstantMetadataSource topLevelMetadataSource,
				WorkflowResultMetadataBuilder resultMetadataBuilder,
				OutputObjectMetadataRecorder objectMetadataRecorder, IterateUnitRecorder iterateUnitReceiver) {
			this.outputHandler = outputHandler;
			this.callExecutor = callExecutor;
			this.originalInputNameSource = originalInputNameSource;
			this.usageCountHandler = usageCountHandler;
			this.historyHandler = historyHandler;
			this.topLevelMetadataSource = topLevelMetadataSource;
			this.resultMetadataBuilder = resultMetadataBuilder;
			this.objectMetadataRecorder = objectMetadataRecorder;
			this.iterateUnitReceiver = iterateUnitReceiver;
		}

		public OutputHandler getOutputHandler() {
			return this.outputHandler;
		}

		public CallableExecutor getCallExecutor() {
			return this.callExecutor;
		}

		public WorkflowInputNameSource<ClcObject> getOriginalInputNameSource() {
			return this.originalInputNameSource;
		}

		public WorkflowUsageCountHandler getUsageCountHandler() {
			return this.usageCountHandler;
		}

		public WorkflowHistoryHandler getHistoryHandler() {
			return this.historyHandler;
		}

		public WorkflowResultConstantMetadataSource getTopLevelMetadataSource() {
			return this.topLevelMetadataSource;
		}

		public WorkflowResultMetadataBuilder getResultMetadataBuilder() {
			return this.resultMetadataBuilder;
		}

		public OutputObjectMetadataRecorder getObjectMetadataRecorder() {
			return this.objectMetadataRecorder;
		}

		public IterateUnitRecorder getIterateUnitReceiver() {
			return this.iterateUnitReceiver;
		}
	}

	/**
	 * Posts a newly built metadata table through the run's output handler, without output posting
	 * info, after annotating it with the unrewritten workflow.
	 */
	private class WorkbenchResultMetadataBuilderCallback extends WorkbenchResultMetadataBuilderCallbackBase {

		private final OutputHandlerPoster algoMessager;

		public WorkbenchResultMetadataBuilderCallback(OutputHandler outputHandler) {
			this.algoMessager = new OutputHandlerPoster(GenericWorkflowAlgo.this, outputHandler);
		}

		@Override
		protected void doSaveNewMetadataTable(MetadataTableObject metadataTableObject) throws Exception {
			OutputPostingInfo outputPostingInfo = OutputPostingInfo.NULL_INSTANCE;
			WorkflowBaseTool.addWorkflowAnnotations(metadataTableObject, GenericWorkflowAlgo.this.workflow);
			this.algoMessager.postObjects(Collections.singletonList(metadataTableObject), outputPostingInfo);
		}
	}

	/**
	 * Hook run on each element's algo after its parameters are set and before its executor is
	 * created.
	 */
	private static interface AlgoPreProcessor {
		void preProcess(WorkflowElement element, Algo algo);
	}

	/**
	 * Provides the base pre-processor with the run-wide recorders, this job's metadata handler,
	 * constant metadata and input names, and a null destination accessor.
	 */
	private class WorkbenchAlgoPreProcessor extends WorkflowAlgoPreProcessorBase implements AlgoPreProcessor {

		private final PerTopLevelExecution constants;
		private final WorkflowResultMetadataHandler resultMetadataHandler;
		private final WorkflowResultConstantMetadataSource metadataSource;
		private final WorkflowInputNameSource<?> inputNameSource;

		public WorkbenchAlgoPreProcessor(PerTopLevelExecution constants,
				WorkflowResultMetadataHandler resultMetadataHandler,
				WorkflowResultConstantMetadataSource metadataSource, WorkflowInputNameSource<?> inputNameSource) {
			this.constants = constants;
			this.resultMetadataHandler = resultMetadataHandler;
			this.metadataSource = metadataSource;
			this.inputNameSource = inputNameSource;
		}

		@Override
		protected MetadataLookup getMetadataLookup() {
			return this.constants.getObjectMetadataRecorder().asMetadataLookup();
		}

		@Override
		protected MetadataValueReceiver getMetadataValueReceiver() {
			return this.resultMetadataHandler.asMetadataValueReceiver();
		}

		@Override
		protected MetadataValuePerObjectReceiver getMetadataValuePerObjectReceiver() {
			// Per-object metadata goes both to the run-wide recorder, for downstream lookups, and
			// to this job's result metadata handler.
			MetadataValuePerObjectByIdReceiver forDownstreamUse = this.constants.getObjectMetadataRecorder()
					.asMetadataValuePerObjectReceiver();
			MetadataValuePerObjectByIdReceiver forResultMetadata = this.resultMetadataHandler.asMetadataValuePerObjectReceiver();
			return CompositeMetadataValuePerObjectByIdReceiver.of(forDownstreamUse, forResultMetadata);
		}

		@Override
		protected IterateUnitReceiver getIterateUnitReceiver() {
			return this.constants.getIterateUnitReceiver();
		}

		@Override
		protected CurrentMetadataLookup getCurrentMetadataLookup() {
			return ConstantCurrentMetadataLookup.of(this.metadataSource);
		}

		@Override
		protected WorkflowInputNameSource<?> getInputNameSource() {
			return this.inputNameSource;
		}

		/**
		 * Every element gets the null destination accessor, whatever the element.
		 */
		@Override
		protected DestinationAccessor getDestinationAccessor(WorkflowElement element) {
			return NullDestinationAccessor.NULL_INSTANCE;
		}

		@Override
		public void preProcess(WorkflowElement element, Algo algo) {
			// The base pre-processing runs first. Cloud downloads are then set only on
			// cloud-download-aware algos, and only when setCloudDownloads supplied a value.
			super.preProcess(element, algo);
			if (algo instanceof CloudDownloadAwareAlgo) {
				if (GenericWorkflowAlgo.this.cloudDownloads != null) {
					((CloudDownloadAwareAlgo) algo).setCloudDownloads(GenericWorkflowAlgo.this.cloudDownloads);
				}
			}

		}
	}

	/**
	 * Creates a single-thread executor from the given thread factory on each call.
	 */
	private static class WorkbenchExecutorSource implements AsyncWorkflowJobExecutor.ExecutorSource {

		public ExecutorService createExecutor(ThreadFactory threadFactory) {
			return Executors.newSingleThreadExecutor(threadFactory);
		}
	}
}
