/*
 * Runs a workflow that has been split into sub-workflows, letting a sub-workflow execution graph
 * decide when each execution begins and calling back here to start plain executions or to expand
 * an iterate start-of-control into one child execution per round. For each execution, inputs are
 * gathered per input receiver from the registered handles of upstream executions and from the
 * original workflow inputs. They are then regrouped by input element and handed, through a
 * sub-workflow input provider, to a simple workflow job created by the job context; empty
 * sub-workflows are reported to the job context and marked successful without a job. Execution
 * handles are kept in a lock-guarded map keyed by execution unique id, so later downstream
 * preparation can find upstream cross outputs, iterate units and grouping levels. execute polls
 * until the graph is finished and no listener is still handling a finish, while cancel and stop
 * cancel the jobs recorded as running.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoader;
import com.zalvevio.api.clc.base.workflow.control.ClcObjectLoaderException;
import com.zalvevio.api.clc.base.workflow.control.ControlAlgoParametersPopulator;
import com.zalvevio.api.clc.base.workflow.control.ControlSubWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowOutputInfo;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromOther;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromOtherLinkedToInput;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromSame;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputType;
import com.zalvevio.api.clc.base.workflow.control.DefaultWorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.IterateControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.IterateFailureMode;
import com.zalvevio.api.clc.base.workflow.control.OutputOperationType;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJob;
import com.zalvevio.api.clc.base.workflow.control.SimpleWorkflowJobListener;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.WorkflowOutputPathFunction;
import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInliner;
import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInlinerException;
import com.zalvevio.api.clc.base.workflow.control.empty.ControlSubWorkflowEmptyJobContext;
import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.input.ControlSubWorkflowInput;
import com.zalvevio.api.clc.base.workflow.control.input.OriginalInputControlSubWorkflowInput;
import com.zalvevio.api.clc.base.workflow.control.input.UpstreamControlSubWorkflowInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowOutputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EmptySubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.execution.AbstractWorkflowJob;
import com.zalvevio.api.clc.base.workflow.execution.SubWorkflowIntermediateFolders;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputProvider;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResult;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.control.algo.DistributeRuntimeAlgo;
import com.zalvevio.progene.base.workflow.control.distribute.DistributeInlinerImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.AbstractGroupValue;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitGroupingDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.ObjectNameException;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.distribute.DistributeRuntimeParametersDeterminer;
import com.zalvevio.progene.base.workflow.control.iterateunit.distribute.DistributeRuntimeParametersDeterminerException;
import com.zalvevio.progene.base.workflow.control.iterateunit.metadata.IterateGroupMetadataResultProducer;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriteControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriteResultImpl;
import com.zalvevio.progene.base.workflow.control.split.ExecutionNumberProvider;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowPostProcessor;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitter;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterEnvironment;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterException;
import com.zalvevio.progene.base.workflow.control.split.inject.ControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.control.util.WorkflowElementQueries;
import com.zalvevio.progene.base.workflow.metadata.DefaultIterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueByClcObjectSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.apache.commons.collections4.comparators.NullComparator;
import org.slf4j.Logger;

/**
 * T is the type of the input values passed between sub-workflows; the job context's object loader
 * turns a T into a ClcObject whenever a name or a metadata value is needed.
 */
public class ControlWorkflowMasterJob<T> extends AbstractWorkflowJob {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, ControlWorkflowMasterJob.class);
	
	private final ControlWorkflowJobContext<T> jobContext;
	private final WarningReceiver warningReceiver;
	/**
	 * Built once from the sub-workflow graph and queried throughout for dependency pairs by
	 * upstream or downstream sub-workflow and for original input and output dependencies; the
	 * finder, failure-mode determiner and execution graph below are all built on top of it.
	 */
	private final SubWorkflowDependencyGraph dependencyGraph;
	private final ConnectionBasedIterateUnitFinder iterateUnitFinder;
	private final DownstreamExecutionFailureModeDeterminer failureModeDeterminer;
	/**
	 * Owns the scheduling of executions and reports back through a WorkflowStarter; it must be
	 * created after the dependency graph and the failure-mode determiner, which it takes as
	 * arguments.
	 */
	private final SubWorkflowExecutionGraph executionGraph;
	
	/**
	 * A read-write lock lets many lookups of upstream handles run at once, while registration of a
	 * new handle takes the exclusive write lock.
	 */
	private final ReadWriteLock executionHandleLock = new ReentrantReadWriteLock(); // For executionHandleMap.
	/**
	 * Keyed by SubWorkflowExecution.getUniqueId(); an entry is added when an execution is prepared
	 * and is never removed, so upstream handles stay reachable for every later downstream
	 * execution.
	 */
	private final Map<String, SubWorkflowExecutionHandle> executionHandleMap = new HashMap<>();
	
	/**
	 * Sum of the sizes of all sub-workflows in the graph, used as the denominator when giving each
	 * execution its share of the master activity's progress.
	 */
	private final int totalElementCount;
	
	/**
	 * Created lazily on the first start-of-control and then reused for every later one.
	 */
	private ExecutionIterateUnitsSplitter<T> executionIterateUnitsSplitter;
	
	private final IterateGroupMetadataResultProducer iterateGroupMetadataResultProducer;
	private final DistributeRuntimeParametersDeterminer distributeRuntimeParametersDeterminer;
	
	/**
	 * Lets isExecutionCompleted wait for a listener that has already let the graph know an
	 * execution ended but has not yet returned.
	 */
	private final AtomicInteger finishingExecutionCount = new AtomicInteger(); // Only non-zero while in finishedExecution.
	/**
	 * Holds jobs that have been started and whose listener has not yet run; cancel takes a copy of
	 * this set.
	 */
	private final Set<SimpleWorkflowJob> executingSimpleWorkflowJobs = new HashSet<>();
	private final Lock executingSimpleWorkflowJobsLock = new ReentrantLock();
	/**
	 * Jobs that cancel asked to stop; finishedExecution checks membership so that a cancelled job
	 * ending without failures is marked cancelled instead of successful.
	 */
	private final Set<SimpleWorkflowJob> cancellingSimpleWorkflowJobs = new HashSet<>();
	private final Lock cancellingSimpleWorkflowJobsLock = new ReentrantLock();
	/**
	 * Name of the folder below which each execution gets its own container folder; see
	 * getPathToTopOfThisExecution.
	 */
	private final String topContainerForMasterJobName;
	
	/**
	 * All derived collaborators are built here in dependency order from the ready-made
	 * sub-workflow graph, so the graph must not change afterwards.
	 */
	protected ControlWorkflowMasterJob(SubWorkflowGraph subWorkflowGraph,
			ControlWorkflowJobContext<T> jobContext, WarningReceiver warningReceiver,
			String topContainerForMasterJobName) {
		this.jobContext = jobContext;
		this.warningReceiver = warningReceiver;
		this.topContainerForMasterJobName = topContainerForMasterJobName;
		
		dependencyGraph = new SubWorkflowDependencyGraph(subWorkflowGraph);
		AlgoParametersAccessor algoParametersAccessor = jobContext.getAlgoParametersAccessor();
		iterateUnitFinder = new ConnectionBasedIterateUnitFinder(dependencyGraph, algoParametersAccessor, warningReceiver);
		failureModeDeterminer = new DownstreamExecutionFailureModeDeterminer(iterateUnitFinder);
		executionGraph = new SubWorkflowExecutionGraph(dependencyGraph, failureModeDeterminer, new WorkflowStarter(), warningReceiver);
		
		iterateGroupMetadataResultProducer = new IterateGroupMetadataResultProducer(algoParametersAccessor, warningReceiver);
		distributeRuntimeParametersDeterminer = new DistributeRuntimeParametersDeterminer(algoParametersAccessor,
				warningReceiver);
		
		// Example: three sub-workflows of sizes 3, 4 and 5 give totalElementCount = 12.
		int sumElementCount = 0;
		for (SubWorkflow subWorkflow : subWorkflowGraph.getNodes()) {
			sumElementCount += subWorkflow.size();
		}
		totalElementCount = sumElementCount;
	}
	
	/**
	 * The split must happen inside the this(...) argument because Java allows no statements before
	 * a delegating constructor call.
	 */
	protected ControlWorkflowMasterJob(Workflow workflow,
			ControlWorkflowJobContext<T> jobContext, WarningReceiver warningReceiver,
			ControlInfoInjector controlInfoInjector,
			Optional<ExecutionNumberProvider> overridingExecutionNumberProvider,
			String topContainerForMasterJobName) throws ControlWorkflowUnexpectedExecutionException {
		this(split(workflow, jobContext, warningReceiver, controlInfoInjector, overridingExecutionNumberProvider),
				jobContext, warningReceiver,
				topContainerForMasterJobName);
	}
	
	/**
	 * Public entry point: uses the default warning receiver, takes the control-info injector and
	 * any execution-number provider from the job context's rewrite result, and places execution
	 * folders under the cross-output folder name.
	 */
	public ControlWorkflowMasterJob(Workflow workflow,
			ControlWorkflowJobContext<T> jobContext) throws ControlWorkflowUnexpectedExecutionException {
		this(workflow, jobContext, WarningReceiver.getDefault(),
				getControlInfoInjector(jobContext),
				getExecutionNumberProvider(jobContext),
				SubWorkflowIntermediateFolders.getCrossOutputsRelativeToTop());
	}
	
	/**
	 * Partitions the workflow with a SubWorkflowSplitter configured by an environment that
	 * supplies the job context's parameters, post-processing, warnings, control-info injector and
	 * optional execution numbering.
	 */
	private static SubWorkflowGraph split(Workflow workflow,
			ControlWorkflowJobContext<?> jobContext, WarningReceiver warningReceiver,
			ControlInfoInjector controlInfoInjector,
			Optional<ExecutionNumberProvider> overridingExecutionNumberProvider) throws ControlWorkflowUnexpectedExecutionException {
		ControlWorkflowMasterJobSubWorkflowSplitterEnvironment splitEnv = new ControlWorkflowMasterJobSubWorkflowSplitterEnvironment(
				jobContext, warningReceiver, controlInfoInjector, overridingExecutionNumberProvider);
		SubWorkflowSplitter splitter = new SubWorkflowSplitter(splitEnv);
		try {
			SubWorkflowGraph subWorkflowGraph = splitter.partition(workflow);
			return subWorkflowGraph;
		} catch (SubWorkflowSplitterException e) {
			// Splitter failures are rethrown as the checked exception declared by the
			// constructors, keeping the cause.
			throw new ControlWorkflowUnexpectedExecutionException(
					"Failed to split into sub-workflows: " + e.getMessage(), e);
		}
	}
	
	private static ControlInfoInjector getControlInfoInjector(ControlWorkflowJobContext<?> jobContext) {
		WorkflowRewriteResult rewriteResult = jobContext.getWorkflowRewriteResult();
		return WorkflowRewriteControlInfoInjector.getIfRewritten(rewriteResult);
	}
	
	/**
	 * Only a WorkflowRewriteResultImpl carries an execution-number provider; for any other result
	 * the splitter environment falls back to the interface's default provider.
	 */
	private static Optional<ExecutionNumberProvider> getExecutionNumberProvider(ControlWorkflowJobContext<?> jobContext) {
		WorkflowRewriteResult rewriteResult = jobContext.getWorkflowRewriteResult();
		if (rewriteResult instanceof WorkflowRewriteResultImpl) {
			WorkflowRewriteResultImpl resultImpl = (WorkflowRewriteResultImpl) rewriteResult;
			return Optional.of(resultImpl.getExecutionNumberProvider());
		}
		
		return Optional.empty();
	}

	/**
	 * Starts the execution graph and blocks in waitForCompletion; a Throwable thrown along the way
	 * is recorded as a failure instead of propagating. The finally block marks the job done and
	 * adds any failures returned by notifyFinishedExecution, and progress is only set to 1.0 when
	 * no failure of any kind was collected.
	 */
	@Override
	public void execute() {
		try {
			executionGraph.start();
			waitForCompletion();
			
			
		} catch (Throwable t) {
			// Skips a throwable that is already recorded, for instance one the listener added
			// before rethrowing, so it is not counted twice.
			Collection<Throwable> existingFailures = getFailuresNoCheck();
			if (!existingFailures.contains(t)) {
				addFailure(t);
			}
		} finally {
			setDone();
			List<Throwable> finishFailures = notifyFinishedExecution();
			finishFailures.forEach(this::addFailure);
		}
		
		Collection<Throwable> failures = getFailures();
		if (failures.isEmpty()) {
			jobContext.getActivity().setProgress(1.0);
		}
	}
	
	/**
	 * Copies the running jobs under the lock and calls job.cancel() outside it, because a
	 * finishing job's listener takes the same lock to remove itself. Jobs go into the cancelling
	 * set before they are cancelled so that their finish is seen as a cancellation; jobs started
	 * after the copy is taken are not part of this call.
	 */
	public void cancel() {
		Collection<SimpleWorkflowJob> snapshot;
		executingSimpleWorkflowJobsLock.lock();
		try {
			snapshot = new ArrayList<>(executingSimpleWorkflowJobs);
		} finally {
			executingSimpleWorkflowJobsLock.unlock();
		}
		
		if (snapshot.size() > 0) {
			cancellingSimpleWorkflowJobsLock.lock();
			try {
				cancellingSimpleWorkflowJobs.addAll(snapshot);
			} finally {
				cancellingSimpleWorkflowJobsLock.unlock();
			}
			
			for (SimpleWorkflowJob job : snapshot) {
				job.cancel();
			}
		}		
	}
	
	@Override
	public void stop() {
		// Cancels the running jobs and then marks the job done.
		cancel();
		setDone();
	}
	
	/**
	 * Hook called after every 250 ms poll in waitForCompletion; subclasses can override it, and
	 * the default does nothing.
	 */
	protected void onWaitForCompletion() {
	}
	
	protected SubWorkflowExecutionGraph getExecutionGraph() {
		return executionGraph;
	}
	
	/**
	 * Polls every 250 ms instead of waiting on a signal. An InterruptedException is only logged
	 * and the loop carries on, so interruption does not end the wait, and sleep has already
	 * cleared the thread's interrupt flag when it throws.
	 */
	private void waitForCompletion() {
		LOGGER.debug("Waiting for completion...");
		while (!isExecutionCompleted()) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				LOGGER.debug("Interrupted exception while waiting for completion");
			}
			onWaitForCompletion();
		}
		LOGGER.debug("Execution completed");
	}
	
	/**
	 * Both conditions are needed: finishedExecution reports success or failure to the graph before
	 * it returns, so the graph can read as finished while a listener is still inside
	 * finishedExecution.
	 */
	private boolean isExecutionCompleted() {
		if (!executionGraph.isFinished()) {
			return false;
		}
		
		int curFinishing = finishingExecutionCount.get();
		if (curFinishing > 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds the per-execution sub-context from the handle and the input provider, optionally
	 * rewrites the workflow to inline distributes, and asks the job context to create the job
	 * under the execution's unique id. Any exception from creation is wrapped with the
	 * sub-workflow key; subclasses may override the whole method.
	 */
	protected SimpleWorkflowJob createWorkflowJob(SubWorkflow subWorkflow,
			SubWorkflowExecutionHandle executionHandle,
			SubWorkflowInputProvider inputProvider) {
		Workflow simpleWorkflow = subWorkflow.getWorkflow();
		String executionUniqueId = executionHandle.getExecutionUniqueId();
		ControlSubWorkflowJobContext<T> subContext =
				new ControlSubWorkflowJobContextImpl(subWorkflow, executionHandle, inputProvider);
		final Workflow workflowToExecute;
		if (isInlineDistributes()) {
			workflowToExecute = inlineDistributes(simpleWorkflow, subContext);
		} else {
			workflowToExecute = simpleWorkflow;
		}
		
		try {
			return jobContext.createWorkflowJob(workflowToExecute, executionUniqueId, subContext);
		} catch (Exception e) {
			throw new ControlWorkflowExecutionException(
					"Failed to start job for " + subWorkflow.getKey(), e);
		}
	}
	
	/**
	 * Returns whatever ControlWorkflowAsserts reports; subclasses can override it to choose either
	 * path.
	 */
	protected boolean isInlineDistributes() {
		return ControlWorkflowAsserts.assertInlineMultiChannelDistributesAtExecution();
	}
	
	/**
	 * Distribute parameters for the inliner come from the execution's own populator, so each
	 * execution can inline with its own runtime grouping. If inlining fails, a warning is issued
	 * and the workflow is run unchanged instead of failing the execution.
	 */
	private Workflow inlineDistributes(Workflow simpleWorkflow, ControlSubWorkflowJobContext<T> subContext) {
		ControlAlgoParametersPopulator algoParametersPopulator = subContext.getAlgoParametersPopulator();
		DistributeInliner.DistributeAlgoParametersAccessor distributeAlgoParametersAccessor = new ControlAlgoParametersPopulatorAsDistributeAlgoParametersAccessor(algoParametersPopulator);
		DistributeInlinerImpl inliner = new DistributeInlinerImpl();
		
		try {
			Workflow result = inliner.eliminateDistributes(simpleWorkflow, distributeAlgoParametersAccessor);
			if (result == simpleWorkflow) {
				return simpleWorkflow;
			}
			
			return result;
		} catch (DistributeInlinerException e) {
			warn("Got exception trying to inline distribute: " + e.getMessage());
			LOGGER.warn("Stacktrace of inline exception", e);
			return simpleWorkflow;
		}
	}
	
	/**
	 * Hands the job context an empty-job context for the execution, so that it can handle
	 * forwarding for a sub-workflow that runs no job.
	 */
	private void notifyEmptyExecution(SubWorkflow subWorkflow,
			SubWorkflowExecutionHandle executionHandle) {
		ControlSubWorkflowEmptyJobContext<T> subContext =
				new ControlSubWorkflowEmptyJobContextImpl(subWorkflow, executionHandle);
		String executionUniqueId = executionHandle.getExecutionUniqueId();
		jobContext.onEmptyJob(executionUniqueId, subContext);
	}

	/**
	 * Expands an iterate start-of-control into children: it gathers only start-of-control inputs,
	 * splits them into iterate units, picks a single failure mode and creates one child per
	 * iteration round. It also adds one failing child per expected connection-based group that
	 * received no input, and gives each child its share of the activity.
	 */
	private void doPrepareStartOfControl(SubWorkflowExecutionGraph.StartOfControlContext startOfControlContext) {
		SubWorkflow subWorkflow = startOfControlContext.getSubWorkflow();
		
		// Only start-of-control dependencies are gathered here; the other inputs of the
		// sub-workflow are collected later, at most once, by the NonIterateInputsSource shared by
		// every round.
		InputReceiverMap<List<InputAndOrigin<T>>> startOfControlInputs = getInputsByReceiver(subWorkflow, startOfControlContext,
				StartOfControlUpstreamDependencyPairPredicate.START_OF_CONTROL,
				StartOfControlOriginalInputDependencyPredicate.START_OF_CONTROL);
		if (startOfControlInputs.isEmpty()) {
			throw new ControlWorkflowUnexpectedExecutionException("No start-controls for " + subWorkflow);
		}
		
		// Receivers whose control info is not an iterate info add no failure mode; duplicates
		// collapse because the modes are kept in a set.
		Set<SubWorkflowExecutionGraph.ChildExecutionFailureMode> failureModes = new HashSet<>();
		Collection<InputReceiver> inputReceivers = startOfControlInputs.getInputReceivers();
		for (InputReceiver key : inputReceivers) {
			ControlWorkflowInputInfo controlInfo = key.getControlInfo();
			if (controlInfo instanceof IterateControlWorkflowInputInfo) {
				IterateControlWorkflowInputInfo iterateControlInfo = (IterateControlWorkflowInputInfo) controlInfo;
				IterateFailureMode iterateFailureMode = iterateControlInfo.getFailureMode();
				SubWorkflowExecutionGraph.ChildExecutionFailureMode childFailureMode = toChildExecutionFailureMode(iterateFailureMode);
				failureModes.add(childFailureMode);
			}
		}
		
		// Each receiver's inputs become an ordered list of iterate units, and rounds are matched
		// across receivers by index in those lists.
		InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> inputToIterateUnits = splitInIterateUnits(startOfControlInputs);
		if (inputToIterateUnits.isEmpty()) {
			throw new ControlWorkflowExecutionException("Unexpectedly did not get any inputs");
		}
		
		ControlWorkflowAsserts.assertConnectionBasedProceedWhenUpstreamFailure();
		// Computed before any child is created: groups the upstream connection-based grouping
		// expected on the primary channel but that got no iterate unit, which become failing
		// children further down.
		Collection<IterateUnitGroupingDefinition> primaryGroupsMissingInput = findConnectionBasedGroupsWithNoPrimaryInput(
				subWorkflow, inputToIterateUnits, startOfControlContext);
		
		// The round count is taken from whichever receiver comes first; getIterateUnitsForRound
		// throws if another receiver has fewer units. Example: receivers with 3 and 3 units give 3
		// rounds, but 3 and 2 units fail in round 2.
		List<IterateUnit<InputAndOrigin<T>>> iterateUnitsForAny = inputToIterateUnits.getValues().iterator().next();
		int iterationCount = iterateUnitsForAny.size();
		
		// Two different failure modes abort the expansion; with none, the context keeps its own
		// default failure mode.
		if (failureModes.size() > 0) {
			if (failureModes.size() > 1) {
				throw new ControlWorkflowExecutionException("Got multiple failure-modes: " + failureModes);
			}
			SubWorkflowExecutionGraph.ChildExecutionFailureMode failureMode = failureModes.iterator().next();
			startOfControlContext.setFailureMode(failureMode);
		}
		
		// The outer group sizes shrink this sub-workflow's share of progress by the number of
		// enclosing iterations.
		int[] outerGroupSizes = startOfControlContext.getOuterGroupSizes();
		Activity forEntireIterate = getActivityForSubWorkflow(subWorkflow, outerGroupSizes);
		
		if (iterationCount > 0) {
			// One instance for all rounds, so the non-iterate inputs are computed once and shared
			// by every child.
			NonIterateInputsSource nonIterateInputsSource = new NonIterateInputsSource(subWorkflow, startOfControlContext);
			for (int iterationRound = 0; iterationRound < iterationCount; iterationRound++) {
				InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputToIterateUnit = getIterateUnitsForRound(inputToIterateUnits, iterationRound);
				// Each round gets an equal part of the whole iterate's activity; with 4 rounds
				// each child activity is weighted 0.25.
				Activity forThisIteration = forEntireIterate.getChildActivity(1.0 / iterationCount);
				
				SubWorkflowExecutionGraph.StartOfControlContext.ChildBuilder childBuilder = startOfControlContext.beginChild()
						.childSubWorkflow(subWorkflow);
				
				// The callback keeps this round's iterate units; the child is actually started
				// only when the graph calls startChildExecution, so its upstream inputs are
				// gathered then.
				SubWorkflowExecutionGraph.BeginChildExecutionCallback callback = new BeginIterationRoundCallback(
						inputToIterateUnit, nonIterateInputsSource, forThisIteration);
				childBuilder.beginChildExecutionCallback(callback);
				
				// The round's grouping definitions are attached as control execution info, which
				// downstream executions read back as one grouping level for matching and for
				// result metadata.
				Set<IterateUnitGroupingDefinition> iterateUnitGroupingDefinitions =
						getDistinctIterateUnitGroupingDefinitions(inputToIterateUnits, iterationRound);
				childBuilder.controlExecutionInfo(new IterateGroupNameControlExecutionInfo(iterateUnitGroupingDefinitions));
				childBuilder.done();
			}
		}
		
		if (primaryGroupsMissingInput.size() > 0) {
			// Each missing group becomes its own failing child tagged with just that group, so
			// downstream handling sees a failed execution for exactly that group value.
			for (IterateUnitGroupingDefinition groupingDefinition : primaryGroupsMissingInput) {
				SubWorkflowExecutionGraph.StartOfControlContext.FailingChildBuilder failingChildBuilder = startOfControlContext.beginFailingChild()
						.childSubWorkflow(subWorkflow);
				Set<IterateUnitGroupingDefinition> iterateUnitGroupingDefinitions = Collections.singleton(groupingDefinition);
				failingChildBuilder.controlExecutionInfo(new IterateGroupNameControlExecutionInfo(iterateUnitGroupingDefinitions));
				failingChildBuilder.done();
			}
		}
		
		// With zero rounds no child will ever report progress, so the whole share is marked
		// complete here.
		if (0 == iterationCount) {
			forEntireIterate.setProgress(1.0);
		}
	}
	
	/**
	 * Starts one iteration round once the graph schedules it: merges the round's iterate unit
	 * members with the shared non-iterate inputs and registers an iterate-round handle that keeps
	 * the units for later forwarding.
	 */
	private class BeginIterationRoundCallback implements SubWorkflowExecutionGraph.BeginChildExecutionCallback {
		private final InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputReceiverToIterateUnit;
		private final NonIterateInputsSource nonIterateInputsSource;
		private final Activity childActivity;
		
		public BeginIterationRoundCallback(InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputReceiverToIterateUnit,
				NonIterateInputsSource nonIterateInputsSource, Activity childActivity) {
			this.inputReceiverToIterateUnit = inputReceiverToIterateUnit;
			this.nonIterateInputsSource = nonIterateInputsSource;
			this.childActivity = childActivity;
		}
		
		/**
		 * Inputs are merged per receiver and then regrouped by input element; an empty
		 * sub-workflow gets a provider that refuses queries. The handle must be a
		 * SubWorkflowExecutionHandleForIterateRound, because downstream begin-control forwarding
		 * casts to it to read this round's units.
		 */
		@Override
		public void startChildExecution(SubWorkflowExecution execution) {
			SubWorkflow subWorkflow = execution.getSubWorkflow();
			SubWorkflowInputProvider inputProvider;
			if (!subWorkflow.isEmpty()) {
				InputReceiverMap<List<InputAndOrigin<T>>> forIterations = fromIterateUnits(inputReceiverToIterateUnit);
				InputReceiverMap<List<InputAndOrigin<T>>> forNonIterations = nonIterateInputsSource.getNonIterateInputs();
				InputReceiverMap<List<InputAndOrigin<T>>> inputsByInputReceiver = union(Arrays.asList(forIterations, forNonIterations));
				InputElementMap<List<InputAndOrigin<T>>> inputsByInputElement = groupByInputElements(inputsByInputReceiver);
				inputProvider = new SubWorkflowInputProvider(inputsByInputElement);
			} else {
				inputProvider = new VoidSubWorkflowInputProvider();
			}
			
			SubWorkflowExecutionHandle executionHandle = prepareIterateRoundExecution(execution, childActivity, inputReceiverToIterateUnit);
			startExecution(execution, inputProvider, executionHandle);
		}
		
		/**
		 * Appends the lists of the same receiver across maps in map order into newly created
		 * lists, leaving the argument lists unchanged. Example: maps {R: [a]} and {R: [b, c]} give
		 * {R: [a, b, c]}.
		 */
		private <V> InputReceiverMap<List<V>> union(Collection<InputReceiverMap<List<V>>> maps) {
			InputReceiverMap<List<V>> result = newInputReceiverMap();
			for (InputReceiverMap<List<V>> map : maps) {
				Collection<InputReceiverMapEntry<List<V>>> entrySet = map.getEntrySet();
				for (InputReceiverMapEntry<List<V>> entry : entrySet) {
					InputReceiver inputReceiver = entry.getInputReceiver();
					List<V> value = entry.getValue();
					List<V> soFar = result.getFor(inputReceiver);
					if (soFar == null) {
						soFar = new ArrayList<>();
						result.putFor(inputReceiver, soFar);
					}
					
					soFar.addAll(value);
				}
			}
			
			return result;
		}
		
		/**
		 * Replaces each receiver's iterate unit with the list of its members, dropping the
		 * grouping information.
		 */
		private InputReceiverMap<List<InputAndOrigin<T>>> fromIterateUnits(
				InputReceiverMap<IterateUnit<InputAndOrigin<T>>> withIterateUnits) {
			InputReceiverMap<List<InputAndOrigin<T>>> result = newInputReceiverMap();
			Collection<InputReceiverMapEntry<IterateUnit<InputAndOrigin<T>>>> entrySet = withIterateUnits.getEntrySet();
			for (InputReceiverMapEntry<IterateUnit<InputAndOrigin<T>>> entry : entrySet) {
				result.putFor(entry.getInputReceiver(),
						entry.getValue().getMembers());
			}
			return result;
		}
	}
	
	/**
	 * Plain execution path: every dependency is taken regardless of start-of-control, then inputs
	 * are grouped by input element as for iteration rounds.
	 */
	private void doBeginNewExecution(SubWorkflowExecution execution) {
		SubWorkflow subWorkflow = execution.getSubWorkflow();
		SubWorkflowInputProvider inputProvider;
		if (!subWorkflow.isEmpty()) {
			InputReceiverMap<List<InputAndOrigin<T>>> inputsByReceiver = getInputsByReceiver(subWorkflow, execution);
			InputElementMap<List<InputAndOrigin<T>>> inputsByElement = groupByInputElements(inputsByReceiver);
			
			inputProvider = new SubWorkflowInputProvider(inputsByElement);
		} else {
			inputProvider = new VoidSubWorkflowInputProvider();
		}
		
		startSubWorkflow(execution, inputProvider);
	}
	
	/**
	 * Translates the iterate failure mode into the graph's child failure mode; any other value
	 * throws.
	 */
	private static SubWorkflowExecutionGraph.ChildExecutionFailureMode toChildExecutionFailureMode(IterateFailureMode iterateFailureMode) {
		switch (iterateFailureMode) {
		case FAIL_ON_ANY_FAILURE:
			return SubWorkflowExecutionGraph.ChildExecutionFailureMode.FAIL_ON_ANY_FAILURE;
		case FAIL_ON_ALL_FAILURES:
			return SubWorkflowExecutionGraph.ChildExecutionFailureMode.FAIL_ON_ALL_FAILURES;
		default:
			throw new ControlWorkflowUnexpectedExecutionException(
					"Unexpected iterate failure mode " + iterateFailureMode);
		}
	}
	
	/**
	 * Caches the inputs of a sub-workflow that do not come through its start-of-control; a null
	 * field means they have not been computed yet.
	 */
	private class NonIterateInputsSource {
		private final SubWorkflow subWorkflow;
		private final UpstreamExecutionLookup upstreamExecutionLookup;
		private InputReceiverMap<List<InputAndOrigin<T>>> nonIterateInputs;
		
		public NonIterateInputsSource(SubWorkflow subWorkflow, UpstreamExecutionLookup upstreamExecutionLookup) {
			this.subWorkflow = subWorkflow;
			this.upstreamExecutionLookup = upstreamExecutionLookup;
		}
		
		public InputReceiverMap<List<InputAndOrigin<T>>> getNonIterateInputs() {
			if (nonIterateInputs == null) {
				nonIterateInputs = getInputsByReceiver(subWorkflow, upstreamExecutionLookup,
						StartOfControlUpstreamDependencyPairPredicate.NOT_START_OF_CONTROL,
						StartOfControlOriginalInputDependencyPredicate.NOT_START_OF_CONTROL);
			}
			
			return nonIterateInputs;
		}
	}
	
	/**
	 * Collects all inputs without filtering dependencies.
	 */
	private InputReceiverMap<List<InputAndOrigin<T>>> getInputsByReceiver(SubWorkflow subWorkflow, UpstreamExecutionLookup upstreamExecutionLookup) {
		return getInputsByReceiver(subWorkflow, upstreamExecutionLookup,
				AlwaysPredicate.always(), AlwaysPredicate.always());
	}
	
	/**
	 * Upstream executions are processed first and original workflow inputs second, both appending
	 * into the same per-receiver lists of the result map.
	 */
	private InputReceiverMap<List<InputAndOrigin<T>>> getInputsByReceiver(SubWorkflow subWorkflow,
			UpstreamExecutionLookup upstreamExecutionLookup,
			Predicate<DependencyPair> upstreamDependencyPairPredicate,
			Predicate<OriginalInputDependency> originalInputDependencyPredicate) {
		InputReceiverMap<List<InputAndOrigin<T>>> result = newInputReceiverMap();
		addByDependencyOnUpstreamWorkflows(subWorkflow, upstreamExecutionLookup, upstreamDependencyPairPredicate, result);
		addByDependencyOnOriginalWorkflowInputs(subWorkflow, originalInputDependencyPredicate, result);
		
		return result;
	}
	
	/**
	 * For each dependency pair that passes the predicate, this resolves the upstream executions
	 * through the lookup, turns them into registered handles and appends their outputs to the
	 * receiver's list. The list is created on the first matching pair, so a receiver can end up
	 * present with an empty list when no upstream execution exists.
	 */
	private void addByDependencyOnUpstreamWorkflows(SubWorkflow subWorkflow,
			UpstreamExecutionLookup upstreamExecutionLookup,
			Predicate<DependencyPair> upstreamDependencyPairPredicate,
			InputReceiverMap<List<InputAndOrigin<T>>> result) {
		Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByDownstream(subWorkflow);
		for (DependencyPair dependencyPair : dependencyPairs) {
			if (!upstreamDependencyPairPredicate.test(dependencyPair)) {
				continue;
			}
			
			InputReceiver inputReceiver = toInputReceiver(dependencyPair);
			List<InputAndOrigin<T>> soFar = result.getFor(inputReceiver);
			if (soFar == null) {
				soFar = new ArrayList<>();
				result.putFor(inputReceiver, soFar);
			}

			UpstreamDependency upstream = dependencyPair.getUpstream();
			List<? extends SubWorkflowExecution> upstreamExecutions = upstreamExecutionLookup.getExecutionsForUpstreamDependency(upstream);
			List<SubWorkflowExecutionHandle> upstreamExecutionHandles = new ArrayList<>(upstreamExecutions.size());
			for (SubWorkflowExecution upstreamExecution : upstreamExecutions) {
				// Throws if an upstream execution was never prepared, since handles are only
				// registered when an execution is started.
				SubWorkflowExecutionHandle upstreamExecutionHandle = getExecutionHandleFor(upstreamExecution);
				upstreamExecutionHandles.add(upstreamExecutionHandle);
			}
			
			addUpstreamOutputsAndOrigin(upstream, upstreamExecutionHandles, dependencyPair, soFar);
		}
	}
	
	/**
	 * With end-control info the operation must be COLLECT; without it exactly one upstream
	 * execution is expected, and any other count only produces a warning before all of them are
	 * used.
	 */
	private void addUpstreamOutputsAndOrigin(UpstreamDependency upstream,
			List<SubWorkflowExecutionHandle> upstreamExecutionHandles,
			DependencyPair dependencyPair, List<InputAndOrigin<T>> result) {
		ControlWorkflowOutputInfo controlInfo = upstream.getControlInfo();
		if (controlInfo != null) {
			assertCollect(controlInfo);
		} else if (upstreamExecutionHandles.size() != 1) {
			warn("Expected exactly one upstream execution when there are no end-controls, got "
					+ upstreamExecutionHandles.size());
		}

		for (SubWorkflowExecutionHandle upstreamExecutionHandle : upstreamExecutionHandles) {
			addUpstreamOutputsAndOrigin(upstream, upstreamExecutionHandle, dependencyPair, result);
		}
	}
	
	/**
	 * Returns the innermost grouping level, the last entry of the execution's control infos; an
	 * empty list or a null last entry gives an empty set.
	 */
	private Set<IterateUnitGroupingDefinition> tryGetIterateGroupings(
			SubWorkflowExecutionHandle upstreamExecutionHandle) {
		List<IterateGroupNameControlExecutionInfo> groupNameInfos =
				upstreamExecutionHandle.getControlExecutionInfoOrNulls(IterateGroupNameControlExecutionInfo.class);
		if (groupNameInfos.isEmpty()) {
			return Collections.emptySet();
		}
		
		IterateGroupNameControlExecutionInfo last = groupNameInfos.get(groupNameInfos.size() - 1);
		if (last == null) {
			return Collections.emptySet();
		}
		
		Set<IterateUnitGroupingDefinition> groupingDefinitions = last.getGroupingDefinitions();
		return groupingDefinitions;
	}
	
	/**
	 * Turns one upstream execution's contribution into InputAndOrigin entries in three ways. A
	 * non-empty upstream contributes the cross outputs the job context recorded for its output
	 * element. A begin-control upstream forwards the members of the iterate unit that fed its
	 * round, and an empty upstream forwards its own gathered inputs. Forwarded entries wrap the
	 * earlier entry, so findStartOfForwards can trace a value back to where it was produced.
	 */
	private void addUpstreamOutputsAndOrigin(UpstreamDependency upstream,
			SubWorkflowExecutionHandle upstreamExecutionHandle, DependencyPair dependencyPair,
			List<InputAndOrigin<T>> result) {
		SubWorkflowExecution upstreamExecution = upstreamExecutionHandle.getExecution();
		Set<IterateUnitGroupingDefinition> allIterateUnitGroupings =
				tryGetIterateGroupings(upstreamExecutionHandle);
		
		if (upstream instanceof UpstreamDependencyNonEmptyWorkflow) {
			UpstreamDependencyNonEmptyWorkflow nonEmptyUpstream = (UpstreamDependencyNonEmptyWorkflow) upstream;
			CrossSubWorkflowOutputElement outputElement = nonEmptyUpstream.getOutputElement();
			Collection<T> crossOutputs = upstreamExecutionHandle.getCrossOutputs(outputElement);
			for (T crossOutput : crossOutputs) {
				InputAndOrigin<T> inputAndOrigin = new InputAndUpstreamOrigin<>(
						crossOutput, dependencyPair, upstreamExecution, allIterateUnitGroupings);
				result.add(inputAndOrigin);
			}
		} else if (upstream instanceof UpstreamDependencyWithBeginControl) {
			SubWorkflowExecutionHandleForIterateRound upstreamForIterateRound;
			if (upstreamExecutionHandle instanceof SubWorkflowExecutionHandleForIterateRound) {
				upstreamForIterateRound = (SubWorkflowExecutionHandleForIterateRound) upstreamExecutionHandle;
			} else {
				throw new ControlWorkflowUnexpectedExecutionException(
						"Expected upstream to be for an iteration");
			}
			
			InputReceiverMap<IterateUnit<InputAndOrigin<T>>> allInputToIterateUnit = upstreamForIterateRound.getInputToIterateUnit();
			UpstreamDependencyWithBeginControl withBeginControlUpstream = (UpstreamDependencyWithBeginControl) upstream;
			ControlWorkflowInputInfo startControlInfo = withBeginControlUpstream.getStartControlInfo();
			if (!(startControlInfo instanceof IterateControlWorkflowInputInfo)) {
				throw new ControlWorkflowUnexpectedExecutionException(
						"Unexpected start-control " + startControlInfo);
			}

			IterateChannelMode iterateChannelMode =
					((IterateControlWorkflowInputInfo) startControlInfo).getIterateChannelMode();
			final InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputToIterateUnit;
			// In tandem mode each upstream channel forwards only the unit that arrived on the
			// matching input channel; otherwise every receiver's unit is kept.
			if (IterateChannelMode.TANDEM == iterateChannelMode) {
				inputToIterateUnit = selectForwardFromBeginControlHavingTandemChannel(allInputToIterateUnit, withBeginControlUpstream);
			} else {
				inputToIterateUnit = allInputToIterateUnit;
			}

			// After filtering exactly one receiver must remain, otherwise the execution fails with
			// the receivers found.
			assertInputReceiverMapOfSizeOne(inputToIterateUnit, upstream);
			IterateUnit<InputAndOrigin<T>> upstreamIterateUnit = inputToIterateUnit.getValues().iterator().next();
			List<InputAndOrigin<T>> members = upstreamIterateUnit.getMembers();
			// Members are forwarded in priority order; sort works on a copy, so the upstream
			// unit's list is not reordered.
			List<InputAndOrigin<T>> orderedMembers = sort(members);
			for (InputAndOrigin<T> member : orderedMembers) {
				result.add(new InputAndForwardedUpstreamOrigin(
						member, dependencyPair, upstreamExecution, allIterateUnitGroupings));
			}
		} else if (upstream instanceof UpstreamDependencyEmptyWorkflow) {
			UpstreamDependencyEmptyWorkflow emptyUpstream = (UpstreamDependencyEmptyWorkflow) upstream;
			ControlWorkflowOutputInfo controlInfo = emptyUpstream.getControlInfo();
			assertCollect(controlInfo);
			
			SubWorkflow upstreamSubWorkflow = upstream.getSubWorkflow();
			UpstreamExecutionLookup upstreamExecutionLookup = upstreamExecutionHandle.getUpstreamExecutionLookup();
			// Regathers the empty upstream's inputs through its own upstream lookup, which
			// recurses through chains of empty sub-workflows.
			InputReceiverMap<List<InputAndOrigin<T>>> inputToUpstream = getInputsByReceiver(upstreamSubWorkflow, upstreamExecutionLookup);
			assertInputReceiverMapOfSizeOne(inputToUpstream, upstream);

			List<InputAndOrigin<T>> upstreamInputs = inputToUpstream.getValues().iterator().next();
			List<InputAndOrigin<T>> orderedMembers = sort(upstreamInputs);
			for (InputAndOrigin<T> member : orderedMembers) {
				result.add(new InputAndForwardedUpstreamOrigin(
						member, dependencyPair, upstreamExecution, allIterateUnitGroupings));
			}
		} else {
			throw new UnsupportedOperationException("Unexpected kind of upstream dependency " + upstream.getClass().getSimpleName());
		}
	}
	
	/**
	 * Keeps the receivers whose to-channel index equals the dependency's from-channel index.
	 * Example: from-channel index 1 keeps only the receiver feeding input channel 1. An unknown
	 * from-channel only warns and returns the map unfiltered, which the single-receiver check then
	 * sees.
	 */
	private InputReceiverMap<IterateUnit<InputAndOrigin<T>>> selectForwardFromBeginControlHavingTandemChannel(
			InputReceiverMap<IterateUnit<InputAndOrigin<T>>> allInputToIterateUnit,
			UpstreamDependencyWithBeginControl upstreamDependency) {
		String fromChannelClassKey = upstreamDependency.getOriginalFromChannelClassKey();
		int fromChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(fromChannelClassKey);
		if (-1 == fromChannelIndex) {
			warn("Unexpected from-channel " + fromChannelClassKey + " on " + upstreamDependency);
			return allInputToIterateUnit;
		}
		
		InputReceiverMap<IterateUnit<InputAndOrigin<T>>> result = newInputReceiverMap();
		
		Collection<InputReceiverMapEntry<IterateUnit<InputAndOrigin<T>>>> entrySet = allInputToIterateUnit.getEntrySet();
		for (InputReceiverMapEntry<IterateUnit<InputAndOrigin<T>>> entry : entrySet) {
			InputReceiver inputReceiver = entry.getInputReceiver();
			int toChannelIndex = getToTandemChannelIndex(inputReceiver);
			if (fromChannelIndex == toChannelIndex) {
				IterateUnit<InputAndOrigin<T>> iterateUnit = entry.getValue();
				result.putFor(inputReceiver, iterateUnit);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns -1 when the receiver's to-channel key is unexpected or unknown to TandemChannels.
	 */
	private int getToTandemChannelIndex(InputReceiver inputReceiver) {
		String toChannelClassKey = InputReceiverUtils.getToBeginControlChannelClassKey(inputReceiver, warningReceiver);
		if (!Objects.equals(InputReceiverUtils.TO_CONTROL_CHANNEL_CLASS_KEY_UNEXPECTED, toChannelClassKey)) {
			int toTandemChannelIndex = TandemChannels.getInputChannelIndexByClassKey(toChannelClassKey);
			return toTandemChannelIndex;
		}
		
		return -1;
	}
	
	/**
	 * Guards the places that take the single value of a map that should hold exactly one receiver.
	 */
	private <V> void assertInputReceiverMapOfSizeOne(InputReceiverMap<V> receiverToInputs,
			UpstreamDependency upstream) {
		if (receiverToInputs.size() != 1) {
			SubWorkflow upstreamSubWorkflow = upstream.getSubWorkflow();
			String msg = "Expected exactly one input channel for " + upstreamSubWorkflow
					+ ", got " + receiverToInputs.getKeys();
			throw new ControlWorkflowUnexpectedExecutionException(msg);
		}
	}
	
	/**
	 * Original inputs are read from the master job's input provider for each matching dependency's
	 * original element and wrapped with that dependency as their origin.
	 */
	private void addByDependencyOnOriginalWorkflowInputs(SubWorkflow subWorkflow,
			Predicate<OriginalInputDependency> originalInputDependencyPredicate,
			InputReceiverMap<List<InputAndOrigin<T>>> result) {
		Collection<OriginalInputDependency> dependencies = dependencyGraph.getOriginalInputDependencies(subWorkflow);
		for (OriginalInputDependency dependency : dependencies) {
			if (!originalInputDependencyPredicate.test(dependency)) {
				continue;
			}
			
			InputReceiver inputReceiver = toInputReceiver(dependency);
			List<InputAndOrigin<T>> soFar = result.getFor(inputReceiver);
			if (soFar == null) {
				soFar = new ArrayList<>();
				result.putFor(inputReceiver, soFar);
			}
			
			WorkflowElement originalElement = dependency.getOriginalElement();
			WorkflowInputProvider<T> originalInputProvider = jobContext.getInputProvider();
			List<T> inputs = originalInputProvider.getWorkflowInputForElement(originalElement);
			for (T input : inputs) {
				soFar.add(new InputAndOriginalInputOrigin(input, dependency));
			}
		}
	}
	
	/**
	 * For a receiver tied to an iterate control element, only the primary tandem channel (or the
	 * single channel) is checked. Expected leaf groups are collected from dependency pairs in
	 * PROCEED mode that feed this receiver, and any expected group value not found among the
	 * actual units is returned as a new definition. The return sits inside the loop, so only the
	 * first receiver that passes the control-element and channel checks is compared.
	 */
	private Collection<IterateUnitGroupingDefinition> findConnectionBasedGroupsWithNoPrimaryInput(
			SubWorkflow subWorkflow,
			InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> inputToIterateUnits,
			UpstreamExecutionLookup upstreamExecutionLookup) {
		Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByDownstream(subWorkflow);
		for (InputReceiverMapEntry<List<IterateUnit<InputAndOrigin<T>>>> entry : inputToIterateUnits.getEntrySet()) {
			InputReceiver inputReceiver = entry.getInputReceiver();
			WorkflowElement controlElement = inputReceiver.getOriginalControlElement();
			if (controlElement == null) {
				continue; // Cannot have connection-based iterate groups.
			}
			
			// tandemInputOutputCount and metadataPrimaryIndex are read from the control element's
			// parameters and are expected to be set.
			IterateParameters iterateParameters = getIterateParameters(controlElement);
			int tandemCount = iterateParameters.tandemInputOutputCount.get();
			final int thisChannelIndex;
			if (tandemCount > 1) {
				int primaryChannelIndex = iterateParameters.metadataPrimaryIndex.get();
				thisChannelIndex = getToTandemChannelIndex(inputReceiver);
				if (primaryChannelIndex != thisChannelIndex) {
					continue; // Only the primary channel is checked.
				}
			} else {
				thisChannelIndex = 0; // Single channel.
			}
			
			Collection<IterateUnit<InputAndOrigin<T>>> iterateUnits = entry.getValue();
			Collection<DependencyPair> relevantDependencyPairs = new ArrayList<>();
			for (DependencyPair dependencyPair : dependencyPairs) {
				// Only pairs whose downstream failure mode is PROCEED can contribute expected
				// groups.
				DownstreamExecutionFailureMode downstreamExecutionFailureMode = failureModeDeterminer.getDownstreamExecutionFailureMode(dependencyPair);
				if (DownstreamExecutionFailureMode.PROCEED != downstreamExecutionFailureMode) {
					continue;
				}
				
				DownstreamDependency downstreamDependency = dependencyPair.getDownstream();
				// A non-empty downstream matches by input element name; an empty downstream's
				// forwarding receiver matches by control element and to-channel class key, and a
				// different control element only produces a warning.
				if ((downstreamDependency instanceof DownstreamDependencyNonEmptyWorkflow)
						&& (inputReceiver instanceof InputElementInputReceiver)) {
					DownstreamDependencyNonEmptyWorkflow castDownstreamDependency = (DownstreamDependencyNonEmptyWorkflow) downstreamDependency;
					InputElementConnectionTarget connectionTarget = castDownstreamDependency.getConnectionTarget();
					InputElementInputReceiver castInputReceiver = (InputElementInputReceiver) inputReceiver;
					String lhsInputElementName = connectionTarget.getInputElementName();
					String rhsInputElementName = castInputReceiver.getInputElementName();
					if (lhsInputElementName.equals(rhsInputElementName)) {
						relevantDependencyPairs.add(dependencyPair);
					}
				} else if ((downstreamDependency instanceof DownstreamDependencyEmptyWorkflow)
						&& (inputReceiver instanceof ForwardingBeginControlInputReceiver)) {
					DownstreamDependencyEmptyWorkflow castDownstreamDependency = (DownstreamDependencyEmptyWorkflow) downstreamDependency;
					ForwardingBeginControlInputReceiver castInputReceiver = (ForwardingBeginControlInputReceiver) inputReceiver;
					WorkflowElement rhsControlElement = castDownstreamDependency.getBeginControl().getOriginalControlElement();
					if (controlElement.equals(rhsControlElement)) {
						String lhsToChannelClassKey = castInputReceiver.getToBeginControlChannelClassKey();
						String rhsToChannelClassKey = dependencyPair.getUpstream().getOriginalToInputChannelClassKey();
						if (lhsToChannelClassKey.equals(rhsToChannelClassKey)) {
							relevantDependencyPairs.add(dependencyPair);
						}
					} else {
						warn("Got different control-elements for empty sub-workflow: "
								+ controlElement + " and " + rhsControlElement);
					}
				}
			}

			Collection<PredeterminedIterateUnitDefinitionImpl> relevantIterateUnitDefinitionsOnThisLevel = new ArrayList<>();
			for (DependencyPair dependencyPair : relevantDependencyPairs) {
				ConnectionBasedIterateUnitFinder.TopDownGroupingDefinitions topDownGroupings = iterateUnitFinder.getTopDownGroupingsEndingAt(dependencyPair);
				if (topDownGroupings == null) {
					warn("Unexpectedly got no connection-based top-down grouping for " + dependencyPair);
					continue;
				}
				
				// Without nesting every leaf is expected; with nesting a leaf is expected only
				// when its chain of upstream groupings matches one of the actual upstream
				// executions.
				if (!topDownGroupings.isNested()) {
					relevantIterateUnitDefinitionsOnThisLevel.addAll(topDownGroupings.getLeafs());
				} else {
					UpstreamDependency upstreamDependency = dependencyPair.getUpstream();
					List<? extends SubWorkflowExecution> upstreamExecutions =
							upstreamExecutionLookup.getExecutionsForUpstreamDependency(upstreamDependency);
					Collection<ConnectionBasedIterateUnitFinder.ExplodedTopDownGrouping> explodedTopDownGroupings = topDownGroupings.getGroupings();
					for (ConnectionBasedIterateUnitFinder.ExplodedTopDownGrouping explodedTopDownGrouping : explodedTopDownGroupings) {
						List<ConnectionBasedIterateUnitFinder.UpstreamGrouping> upstreamGroupings = explodedTopDownGrouping.getUpstreamGroupings();
						if (isMatchingOneOfUpstream(upstreamGroupings, upstreamExecutions)) {
							PredeterminedIterateUnitDefinitionImpl leaf = explodedTopDownGrouping.getLeaf();
							relevantIterateUnitDefinitionsOnThisLevel.add(leaf);
						}
					}
				}
			}
			
			// Groups are compared through getEquality keys, so two group values with equal keys
			// count as the same group.
			Set<AbstractGroupValue.BatchGroupEquality> actualGroupValues = new HashSet<>();
			for (IterateUnit<InputAndOrigin<T>> iterateUnit : iterateUnits) {
				Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions = iterateUnit.getGroupingDefinitions();
				for (IterateUnitGroupingDefinition groupingDefinition : groupingDefinitions) {
					AbstractGroupValue groupValue = (AbstractGroupValue) groupingDefinition.getGroupValue();
					actualGroupValues.add(groupValue.getEquality());
				}
			}
			
			Collection<IterateUnitGroupingDefinition> missingGroupDefinitions = new ArrayList<>();
			for (PredeterminedIterateUnitDefinitionImpl expectedDefinition : relevantIterateUnitDefinitionsOnThisLevel) {
				AbstractGroupValue groupValue = expectedDefinition.getGroupValue();
				if (!actualGroupValues.contains(groupValue.getEquality())) {
					// The missing group is rebuilt as a grouping definition for this control
					// element and channel so it can tag a failing child.
					IterateUnitGroupingDefinitionImpl definition =
							IterateUnitGroupingDefinitionImpl.fromPredetermined(
									controlElement, thisChannelIndex, expectedDefinition);
					missingGroupDefinitions.add(definition);
				}
			}
			
			return missingGroupDefinitions;
		}
		
		return Collections.emptySet();
	}
	
	/**
	 * True as soon as any upstream execution matches every expected level.
	 */
	private boolean isMatchingOneOfUpstream(List<ConnectionBasedIterateUnitFinder.UpstreamGrouping> upstreamGroupings,
			Collection<? extends SubWorkflowExecution> upstreamExecutions) {
		for (SubWorkflowExecution upstreamExecution : upstreamExecutions) {
			if (isMatchingUpstream(upstreamGroupings, upstreamExecution)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Example: two expected levels against an upstream with three levels compares levels 0 and 1
	 * and ignores level 2; against an upstream with one level it warns and returns false.
	 */
	private boolean isMatchingUpstream(List<ConnectionBasedIterateUnitFinder.UpstreamGrouping> upstreamGroupings,
			SubWorkflowExecution upstreamExecution) {
		SubWorkflowExecutionHandle upstreamExecutionHandle = getExecutionHandleFor(upstreamExecution);
		List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions
				= getTopDownGroupingDefinitions(upstreamExecutionHandle);
		List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitionsForUpstream = topDownGroupingDefinitions;
		
		// Each expected level must match a grouping defined at the same level in the upstream;
		// the upstream may have more levels than expected.
		for (int i = 0; i < upstreamGroupings.size(); i++) {
			ConnectionBasedIterateUnitFinder.UpstreamGrouping upstreamGrouping = upstreamGroupings.get(i);
			if (topDownGroupingDefinitionsForUpstream.size() <= i) {
				warn("Did not get expected grouping depth for " + upstreamExecution
						+ ": " + topDownGroupingDefinitionsForUpstream);
				return false;
			}
			
			Collection<IterateUnitGroupingDefinition> allForUpstreamAtSameLevel =
					topDownGroupingDefinitionsForUpstream.get(i);
			if (!isMatchesOneOf(upstreamGrouping, allForUpstreamAtSameLevel)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * A candidate must have the same iterate control element, the same channel index and an
	 * equivalent group value; more than one candidate only warns, and any value match counts as a
	 * match.
	 */
	private boolean isMatchesOneOf(ConnectionBasedIterateUnitFinder.UpstreamGrouping upstreamGrouping,
			Collection<IterateUnitGroupingDefinition> allForUpstreamAtSameLevel) {
		WorkflowElement lhsIterateControlElement = upstreamGrouping.getIterateControlElement();
		int lhsChanneIndex = upstreamGrouping.getChannelIndex();
		AbstractGroupValue lhsGroupValue = upstreamGrouping.getDefinition().getGroupValue();
		
		Collection<IterateUnitGroupingDefinition> matchingIterateAndChannel = new ArrayList<>();
		Collection<IterateUnitGroupingDefinition> matchingGroupValue = new ArrayList<>();
		for (IterateUnitGroupingDefinition groupingDefinition : allForUpstreamAtSameLevel) {
			WorkflowElement rhsIterateControlElement = groupingDefinition.getIterateControlElement();
			if (!lhsIterateControlElement.equals(rhsIterateControlElement)) {
				continue;
			}
			
			int rhsChannelIndex = groupingDefinition.getChannelIndex();
			if (lhsChanneIndex != rhsChannelIndex) {
				continue;
			}
			
			matchingIterateAndChannel.add(groupingDefinition);
			
			AbstractGroupValue rhsGroupValue = (AbstractGroupValue) groupingDefinition.getGroupValue();
			if (lhsGroupValue.isEquivalentTo(rhsGroupValue)) {
				matchingGroupValue.add(groupingDefinition);
			}
		}
		
		if (matchingGroupValue.size() > 1) {
			warn("Unexpectedly got multiple definitions matching iterate "
					+ lhsIterateControlElement.getName() + ", channel " + lhsChanneIndex
					+ " and value " + lhsGroupValue + ": " + matchingIterateAndChannel);
		}
		
		if (matchingIterateAndChannel.size() > 1) {
			warn("Unexpectedly got multiple definitions matching iterate "
					+ lhsIterateControlElement.getName() + " and channel " + lhsChanneIndex + ": " + matchingIterateAndChannel);
		}
		
		boolean hasMatch = !matchingGroupValue.isEmpty();
		return hasMatch;
	}
	
	/**
	 * One collection per ControlExecutionInfo level of the execution, in the order the execution
	 * returns them, which the surrounding code treats as top-down.
	 */
	private List<Collection<IterateUnitGroupingDefinition>> getTopDownGroupingDefinitions(
			SubWorkflowExecutionHandle executionHandle) {
		List<IterateGroupNameControlExecutionInfo> iterateGroupNameInfos =
				executionHandle.getControlExecutionInfos(IterateGroupNameControlExecutionInfo.class);
		List<Collection<IterateUnitGroupingDefinition>> result = new ArrayList<>(iterateGroupNameInfos.size());
		
		for (IterateGroupNameControlExecutionInfo iterateGroupNameInfo : iterateGroupNameInfos) {
			result.add(iterateGroupNameInfo.getGroupingDefinitions());
		}
		
		return result;
	}
	
	/**
	 * Reads under the read lock; a missing handle means the execution was never prepared and is
	 * treated as an unexpected state.
	 */
	private SubWorkflowExecutionHandle getExecutionHandleFor(SubWorkflowExecution execution) {
		String uniqueId = execution.getUniqueId();
		SubWorkflowExecutionHandle handle;
		Lock readLock = executionHandleLock.readLock();
		readLock.lock();
		try {
			handle = executionHandleMap.get(uniqueId);
		} finally {
			readLock.unlock();
		}
		
		if (handle == null) {
			throw new ControlWorkflowUnexpectedExecutionException(
					"No execution handle for " + uniqueId);
		}
		
		return handle;
	}

	/**
	 * Only COLLECT end-controls are handled; any other output operation throws.
	 */
	private static void assertCollect(ControlWorkflowOutputInfo controlInfo) {
		OutputOperationType operationType = controlInfo.getType();
		if (OutputOperationType.COLLECT != operationType) {
			throw new ControlWorkflowUnexpectedExecutionException(
					"Implement support for " + operationType);
		}
	}
	
	private void warn(String message) {
		warningReceiver.warn(LOGGER, message);
	}
	
	/**
	 * Adapter that receives the execution graph's callbacks and forwards them to the master job's
	 * start methods.
	 */
	private class WorkflowStarter implements SubWorkflowExecutionGraph.Callback {
		@Override
		public void beginNewExecution(SubWorkflowExecution execution) {
			doBeginNewExecution(execution);
		}
		
		@Override
		public void prepareStartOfControl(SubWorkflowExecutionGraph.StartOfControlContext startOfControlContext) {
			doPrepareStartOfControl(startOfControlContext);
		}
	}
	
	private void startSubWorkflow(SubWorkflowExecution execution, SubWorkflowInputProvider inputProvider) {
		// Plain executions get a base handle whose activity share comes from their own group
		// sizes.
		SubWorkflowExecutionHandle executionHandle = prepareExecution(execution);
		startExecution(execution, inputProvider, executionHandle);
	}
	
	/**
	 * Order matters: a stop request is checked first and turns the execution into a cancellation
	 * without starting anything. An empty sub-workflow is reported to the job context and marked
	 * successful at once. Otherwise the job gets its listener and enters the running set before
	 * execute, so both the finish and a later cancel can reach it.
	 */
	private void startExecution(SubWorkflowExecution execution, SubWorkflowInputProvider inputProvider, SubWorkflowExecutionHandle executionHandle) {
		if (isCancel()) {
			markCancelled(execution);
			return;
		}
		
		SubWorkflow subWorkflow = execution.getSubWorkflow();
		if (subWorkflow.isEmpty()) {
			notifyEmptyExecution(subWorkflow, executionHandle);
			executionGraph.successful(execution);
			return;
		}
		
		SimpleWorkflowJob workflowJob = createWorkflowJob(subWorkflow, executionHandle, inputProvider);
		workflowJob.addListener(new SubWorkflowExecutionListener(execution, workflowJob, executionHandle));
		
		executingSimpleWorkflowJobsLock.lock();
		try {
			executingSimpleWorkflowJobs.add(workflowJob);
		} finally {
			executingSimpleWorkflowJobsLock.unlock();
		}
			
		workflowJob.execute();
	}
	
	/**
	 * Links a running job back to its execution and handle, keeping the running set and the
	 * finishing counter in step with the job's end.
	 */
	private class SubWorkflowExecutionListener implements SimpleWorkflowJobListener {
		private final SubWorkflowExecution execution;
		private final SimpleWorkflowJob workflowJob;
		private final SubWorkflowExecutionHandle executionHandle;
		
		public SubWorkflowExecutionListener(SubWorkflowExecution execution, SimpleWorkflowJob workflowJob, SubWorkflowExecutionHandle executionHandle) {
			this.execution = execution;
			this.workflowJob = workflowJob;
			this.executionHandle = executionHandle;
		}
		
		@Override
		public void finishedExecution() {
			// Removed first, so a concurrent cancel no longer targets a job that has already
			// finished.
			executingSimpleWorkflowJobsLock.lock();
			try {
				executingSimpleWorkflowJobs.remove(workflowJob);
			} finally {
				executingSimpleWorkflowJobsLock.unlock();
			}
					
			// Incremented before handling starts and decremented in finally, so the completion
			// check can never see the count drop while results are still being applied.
			finishingExecutionCount.incrementAndGet();
			try {
				ControlWorkflowMasterJob.this.finishedExecution(execution, workflowJob, executionHandle);
			} catch (RuntimeException e) {
				// The failure is recorded on the master job before rethrowing, because the
				// rethrown exception goes to whoever invoked the listener.
				addFailure(e);
				throw e;
			} finally {
				finishingExecutionCount.decrementAndGet();
			}
		}
	}
	
	/**
	 * Job failures are copied to the master job and reported to the graph together. A job without
	 * failures that cancel had targeted is reported as cancelled, and anything else is successful.
	 * The handle's activity reaches 1.0 in every branch.
	 */
	private void finishedExecution(SubWorkflowExecution execution, SimpleWorkflowJob workflowJob, SubWorkflowExecutionHandle executionHandle) {
		Collection<Throwable> failures = workflowJob.getFailures();
		if (failures.size() > 0) {
			for (Throwable failure : failures) {
				addFailure(failure);
			}
			executionGraph.failed(execution, failures);
		} else {
			boolean cancelling;
			cancellingSimpleWorkflowJobsLock.lock();
			try {
				cancelling = cancellingSimpleWorkflowJobs.contains(workflowJob);
			} finally {
				cancellingSimpleWorkflowJobsLock.unlock();
			}
			if (cancelling) {
				markCancelled(execution);
			} else {
				executionGraph.successful(execution);
			}
		}
		
		executionHandle.getActivity().setProgress(1.0);
	}
	
	private boolean isCancel() {
		// The stop request comes from the master job's activity, not from the cancel method.
		return jobContext.getActivity().shouldStop();
	}
	
	/**
	 * A cancellation is reported to the graph as a failure with an empty failure collection, and
	 * the master job records no failure for it.
	 */
	private void markCancelled(SubWorkflowExecution execution) {
		Collection<Throwable> cancelFailures = Collections.emptySet();
		executionGraph.failed(execution, cancelFailures);
	}
	
	private SubWorkflowExecutionHandle prepareExecution(SubWorkflowExecution execution) {
		SubWorkflow subWorkflowToExecute = execution.getSubWorkflow();
		int[] groupSizes = execution.getGroupSizes();
		Activity activity = getActivityForSubWorkflow(subWorkflowToExecute, groupSizes);
		return prepareExecution(execution, activity);
	}
	
	/**
	 * Every handle, plain or iterate-round, is registered before the execution starts, so
	 * downstream lookups can rely on its presence.
	 */
	private SubWorkflowExecutionHandle prepareExecution(SubWorkflowExecution execution, Activity activity) {
		SubWorkflowExecutionHandle executionHandle = new SubWorkflowExecutionHandle(execution, activity);
		postpareExecution(execution, executionHandle);
		return executionHandle;
	}
	
	private SubWorkflowExecutionHandleForIterateRound prepareIterateRoundExecution(
			SubWorkflowExecution execution, Activity activity,
			InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputToIterateUnit) {
		SubWorkflowExecutionHandleForIterateRound executionHandle =
				new SubWorkflowExecutionHandleForIterateRound(execution, activity, inputToIterateUnit);
		postpareExecution(execution, executionHandle);
		return executionHandle;
	}
	
	/**
	 * Registration is the only step done after a handle is built.
	 */
	private void postpareExecution(SubWorkflowExecution execution, SubWorkflowExecutionHandle executionHandle) {
		registerExecutionHandle(execution, executionHandle);
	}

	/**
	 * Checks run in a fixed order, and the first hit decides: also a final output in this same
	 * sub-workflow, then moved to a final output through another sub-workflow, then a plain cross
	 * output. Example: a name that is both a final output here and forwarded elsewhere is
	 * ALSO_FINAL_OUTPUT. The result is null when nothing matches and failIfNotFound is false.
	 */
	private CrossOutputType getCrossOutputType(
			SubWorkflow subWorkflow, String outputElementName, boolean failIfNotFound) {
		if (isCrossOutputAlsoForwardedToOutputInSameSubWorkflow(subWorkflow, outputElementName)) {
			return CrossOutputType.ALSO_FINAL_OUTPUT;
		}

		if (isCrossOutputAlsoForwardedToOutputInOtherSubWorkflow(subWorkflow, outputElementName)) {
			return CrossOutputType.CROSS_MOVED_TO_FINAL_OUTPUT;
		}

		if (isCrossOutputElement(subWorkflow, outputElementName, failIfNotFound)) {
			return CrossOutputType.ONLY_CROSS_OUTPUT;
		}

		return null;
	}

	/**
	 * True when an original output dependency of this sub-workflow goes through a cross output
	 * element with the given name.
	 */
	private boolean isCrossOutputAlsoForwardedToOutputInSameSubWorkflow(SubWorkflow subWorkflow, String outputElementName) {
		Collection<OriginalOutputDependency> originalOutputDependencies = dependencyGraph.getOriginalOutputDependencies(subWorkflow);
		for (OriginalOutputDependency originalOutputDependency : originalOutputDependencies) {
			if (originalOutputDependency instanceof OriginalOutputDependencyNonEmptyWorkflow) {
				CrossSubWorkflowOutputElement crossOutputElement = ((OriginalOutputDependencyNonEmptyWorkflow) originalOutputDependency).getOutputElement();
				String curName = crossOutputElement.getName();
				if (curName.equals(outputElementName)) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Looks at each non-empty upstream dependency whose cross output element has this name and
	 * asks whether that connection ends up at an original output further downstream.
	 */
	private boolean isCrossOutputAlsoForwardedToOutputInOtherSubWorkflow(
			SubWorkflow subWorkflow, String outputElementName) {
		Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByUpstream(subWorkflow);
		for (DependencyPair dependencyPair : dependencyPairs) {
			UpstreamDependency upstream = dependencyPair.getUpstream();
			if (upstream instanceof UpstreamDependencyNonEmptyWorkflow) {
				CrossSubWorkflowOutputElement crossOutputElement = ((UpstreamDependencyNonEmptyWorkflow) upstream).getOutputElement();
				String curName = crossOutputElement.getName();
				if (curName.equals(outputElementName)) {
					if (isForwardedToOutputInOtherSubWorkflow(dependencyPair)) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * The connection must enter a begin control, either as an original begin-control input element
	 * or as an empty sub-workflow's begin control. It counts as forwarded when the downstream
	 * sub-workflow has an original output fed by that begin control on a tandem-matching channel.
	 * Otherwise the search recurses through the downstream's begin-control upstream dependencies
	 * with the same control element.
	 */
	private boolean isForwardedToOutputInOtherSubWorkflow(DependencyPair dependencyPair) {
		DownstreamDependency downstream = dependencyPair.getDownstream();
		WorkflowElement targetControlElement = null;
		if (downstream instanceof DownstreamDependencyNonEmptyWorkflow) {
			InputElementConnectionTarget connectionTarget = ((DownstreamDependencyNonEmptyWorkflow) downstream).getConnectionTarget();
			if (connectionTarget instanceof InputElementOriginalBeginControlConnectionTarget) {
				targetControlElement = ((InputElementOriginalBeginControlConnectionTarget) connectionTarget).getOriginalControlElement();
			}
		} else if (downstream instanceof DownstreamDependencyEmptyWorkflow) {
			BeginControlInEmptySubWorkflowConnectionTarget beginControl = ((DownstreamDependencyEmptyWorkflow) downstream).getBeginControl();
			targetControlElement = beginControl.getOriginalControlElement();
		}
		
		if (targetControlElement == null) {
			return false;
		}
		
		// The to-channel key of the original connection is what the tandem check compares against
		// at each hop.
		String toChannelClassKey = dependencyPair.getUpstream().getOriginalToInputChannelClassKey();
		SubWorkflow downstreamSubWorkflow = downstream.getSubWorkflow();
		Collection<OriginalOutputDependency> originalOutputDependencies = dependencyGraph.getOriginalOutputDependencies(downstreamSubWorkflow);
		for (OriginalOutputDependency outputDependency : originalOutputDependencies) {
			if (outputDependency instanceof OriginalOutputDependencyOnBeginControl) {
				BeginControlAsConnectionSource beginControl = ((OriginalOutputDependencyOnBeginControl) outputDependency).getBeginControl();
				WorkflowElement sourceControlElement = beginControl.getOriginalControlElement();
				if (targetControlElement.equals(sourceControlElement)) {
					String restrictToMatchingFromTandemChannel = getRestrictToMatchingFromTandemChannel(beginControl);
					if (isChannelsMatchingIfTandem(restrictToMatchingFromTandemChannel, toChannelClassKey)) {
						return true;
					}
				}
			}
		}
		
		Collection<DependencyPair> downstreamOfDownstreamDependencyPairs = dependencyGraph.getDependencyPairsByUpstream(downstreamSubWorkflow);
		for (DependencyPair downstreamDependencyPair : downstreamOfDownstreamDependencyPairs) {
			UpstreamDependency downstreamUpstream = downstreamDependencyPair.getUpstream();
			if (downstreamUpstream instanceof UpstreamDependencyWithBeginControl) {
				BeginControlAsConnectionSource beginControl = ((UpstreamDependencyWithBeginControl) downstreamUpstream).getBeginControl();
				WorkflowElement sourceControlElement = beginControl.getOriginalControlElement();
				if (targetControlElement.equals(sourceControlElement)) {
					String restrictToMatchingFromTandemChannel = getRestrictToMatchingFromTandemChannel(beginControl);
					if (isChannelsMatchingIfTandem(restrictToMatchingFromTandemChannel, toChannelClassKey)) {
						if (isForwardedToOutputInOtherSubWorkflow(downstreamDependencyPair)) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Scans this sub-workflow's non-empty upstream dependencies for a cross output element with
	 * the name, gathering the other names seen so a failure can list them.
	 */
	private boolean isCrossOutputElement(SubWorkflow subWorkflow, String outputElementName, boolean failIfNotFound) {
		Collection<String> actualNames = new ArrayList<>();
		Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByUpstream(subWorkflow);
		for (DependencyPair dependencyPair : dependencyPairs) {
			UpstreamDependency upstream = dependencyPair.getUpstream();
			if (upstream instanceof UpstreamDependencyNonEmptyWorkflow) {
				CrossSubWorkflowOutputElement crossOutputElement = ((UpstreamDependencyNonEmptyWorkflow) upstream).getOutputElement();
				String curName = crossOutputElement.getName();
				if (curName.equals(outputElementName)) {
					return true;
				}
				actualNames.add(curName);
			}
		}
		
		if (failIfNotFound) {
			throw new ControlWorkflowUnexpectedExecutionException(
					"Did not find connection with " + outputElementName + "; got for " + actualNames);
		}
		
		return false;
	}
	
	/**
	 * Passes false, so an unknown name yields null instead of an exception.
	 */
	private CrossOutputType getCrossOutputType(
			SubWorkflow subWorkflow, WorkflowElement outputElement) {
		String outputElementName = outputElement.getName();
		return getCrossOutputType(subWorkflow, outputElementName, false);
	}

	/**
	 * Takes the write lock; registering the same unique id again replaces the earlier handle.
	 */
	private void registerExecutionHandle(SubWorkflowExecution execution,
			SubWorkflowExecutionHandle executionHandle) {
		String executionUniqueId = executionHandle.getExecutionUniqueId();
		Lock writeLock = executionHandleLock.writeLock();
		writeLock.lock();
		try {
			executionHandleMap.put(executionUniqueId, executionHandle);
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Delegates to the lazily built splitter, whose callback reaches back into this job for
	 * iterate parameters, unit names, object names and metadata values.
	 */
	private InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> splitInIterateUnits(
			InputReceiverMap<List<InputAndOrigin<T>>> startOfControlInputs) throws ControlWorkflowExecutionException {
		if (executionIterateUnitsSplitter == null) {
			IterateMetadataValueSourceLoader<? extends MetadataValueSource> metadataValueSourceLoader =
					getMetadataValueSourceLoader();
			ExecutionIterateUnitsSplitter.Callback<T> callback = new ExecutionIterateUnitsSplitterCallback();
			AlgoParametersAccessor algoParametersAccessor = jobContext.getAlgoParametersAccessor();
			executionIterateUnitsSplitter = new ExecutionIterateUnitsSplitter<>(metadataValueSourceLoader,
					callback, algoParametersAccessor, warningReceiver);
		}
		
		InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> result = executionIterateUnitsSplitter.
				splitInIterateUnits(startOfControlInputs);
		return result;
	}
	
	/**
	 * Overridable hook; the default loader builds metadata sources of type
	 * MetadataValueByClcObjectSource from the job context's application context.
	 */
	protected IterateMetadataValueSourceLoader<? extends MetadataValueSource> getMetadataValueSourceLoader() {
		return new DefaultIterateMetadataValueSourceLoader<MetadataValueByClcObjectSource>(
				MetadataValueByClcObjectSource.class,
				jobContext.getApplicationContext());
	}
	
	/**
	 * Only MetadataValueByClcObjectSource is supported: the input is loaded as a ClcObject and the
	 * column value is read from it, and any other source type throws.
	 */
	protected String getMetadataValue(MetadataValueSource metadataValueSource,
			T input, String column) throws MetadataValueException {
		final MetadataValueByClcObjectSource castSource;
		if (metadataValueSource instanceof MetadataValueByClcObjectSource) {
			castSource = (MetadataValueByClcObjectSource) metadataValueSource;
		} else {
			throw new ControlWorkflowUnexpectedExecutionException(
					"Metadata value source " + metadataValueSource + " of class "
					+ metadataValueSource.getClass().getName()
					+ " does not implement " + MetadataValueByClcObjectSource.class.getName());
		}
		
		ClcObject object = loadObject(input);
		return castSource.getMetadataValue(object, column);
	}
	
	private String getIterateUnitName(T input) {
		return jobContext.getIterateUnitName(input);
	}
	
	/**
	 * Overridable; the name comes from the loaded ClcObject.
	 */
	protected String getObjectName(T input) throws ObjectNameException {
		ClcObject object = loadObject(input);
		return object.getName();
	}
	
	/**
	 * Picks the unit at the round's index for every receiver. Example: round 1 over {A: [a0, a1],
	 * B: [b0, b1]} gives {A: a1, B: b1}; a receiver with fewer units than the round number throws.
	 */
	private InputReceiverMap<IterateUnit<InputAndOrigin<T>>> getIterateUnitsForRound(
			InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> inputToIterateUnits,
			int iterationRound) {
		InputReceiverMap<IterateUnit<InputAndOrigin<T>>> result = newInputReceiverMap();
		for (InputReceiverMapEntry<List<IterateUnit<InputAndOrigin<T>>>> entry : inputToIterateUnits.getEntrySet()) {
			InputReceiver inputReceiver = entry.getInputReceiver();
			List<IterateUnit<InputAndOrigin<T>>> units = entry.getValue();
			if (iterationRound >= units.size()) {
				String msg = "Requested input for iteration round " + iterationRound
						+ " on " + inputReceiver + ", but it only has " + units.size();
				throw new ControlWorkflowUnexpectedExecutionException(msg);
			}
			
			IterateUnit<InputAndOrigin<T>> unit = units.get(iterationRound);
			result.putFor(inputReceiver, unit);
		}
		
		return result;
	}
	
	/**
	 * A LinkedHashSet keeps the first-seen order across receivers and drops definitions shared by
	 * several receivers.
	 */
	private Set<IterateUnitGroupingDefinition> getDistinctIterateUnitGroupingDefinitions(
			InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> inputToIterateUnits,
			int iterationRound) {
		Set<IterateUnitGroupingDefinition> result = new LinkedHashSet<>();
		for (List<IterateUnit<InputAndOrigin<T>>> units : inputToIterateUnits.getValues()) {
			IterateUnit<InputAndOrigin<T>> unit = units.get(iterationRound);
			Collection<? extends IterateUnitGroupingDefinition> curGroupingDefinitions =
					unit.getGroupingDefinitions();
			result.addAll(curGroupingDefinitions);
		}
		
		return result;
	}
	
	/**
	 * Receivers that are not input-element receivers are dropped with a warning. Receivers naming
	 * the same input element are merged into one list, and each list, created here, is sorted in
	 * place by priority.
	 */
	private <V> InputElementMap<List<InputAndOrigin<V>>> groupByInputElements(
			InputReceiverMap<List<InputAndOrigin<V>>> inputReceiverMap) {
		InputElementMap<List<InputAndOrigin<V>>> result = new InputElementMap<>();
		
		Collection<InputReceiverMapEntry<List<InputAndOrigin<V>>>> inputReceiverEntrySet = inputReceiverMap.getEntrySet();
		for (InputReceiverMapEntry<List<InputAndOrigin<V>>> entry : inputReceiverEntrySet) {
			InputReceiver inputReceiver = entry.getInputReceiver();
			if (inputReceiver instanceof InputElementInputReceiver) {
				CrossSubWorkflowInputElement inputElement = ((InputElementInputReceiver) inputReceiver).getInputElement();
				List<InputAndOrigin<V>> forInputElement = result.getFor(inputElement);
				if (forInputElement == null) {
					forInputElement = new ArrayList<>();
					result.putFor(inputElement, forInputElement);
				}
				
				forInputElement.addAll(entry.getValue());
			} else {
				warn("Unexpected input receiver " + inputReceiver.getClass().getSimpleName());
			}
		}
		
		Collection<InputElementMapEntry<List<InputAndOrigin<V>>>> entrySet = result.getEntrySet();
		for (InputElementMapEntry<List<InputAndOrigin<V>>> entry : entrySet) {
			List<InputAndOrigin<V>> inputs = entry.getValue();
			Collections.sort(inputs, InputAndOriginComparator.INSTANCE);
		}
		
		return result;
	}
	
	/**
	 * Sorts a copy, leaving the caller's list in its original order.
	 */
	private List<InputAndOrigin<T>> sort(List<InputAndOrigin<T>> inputs) {
		List<InputAndOrigin<T>> orderedInputs = new ArrayList<>(inputs);
		Collections.sort(orderedInputs, InputAndOriginComparator.INSTANCE);
		return orderedInputs;
	}

	/**
	 * A zero group size is skipped with a warning instead of zeroing the product. Example: a
	 * sub-workflow of 3 elements, 12 elements in total and outer group sizes [2, 5] gives a
	 * fraction of 3 / (12 * 10) = 0.025. Empty sub-workflows get NullActivity and take no share.
	 */
	private Activity getActivityForSubWorkflow(SubWorkflow subWorkflow, int[] groupSizes) {
		int outerIterationsCount = 1;
		for (int outerGroupSize : groupSizes) {
			if (outerGroupSize != 0) {
				outerIterationsCount *= outerGroupSize;
			} else {
				warn("Got an outer group size of zero");
			}
		}

		if (subWorkflow.isEmpty()) {
			return NullActivity.INSTANCE;
		} else {
			int elementCount = subWorkflow.size();
			Activity totalActivity = jobContext.getActivity();
			double fraction = 1.0 * (elementCount) / (totalElementCount * outerIterationsCount);
			return totalActivity.getChildActivity(fraction);
		}
	}
	
	/**
	 * For each original output that is fed by a begin control of this sub-workflow, the traversal
	 * finds the upstream executions whose cross outputs end up at that output. Outputs fed
	 * directly by a non-empty sub-workflow need no mapping here, and an empty sub-workflow cannot
	 * connect to an output.
	 */
	private Collection<? extends CrossOutputToRealOutputMappingFromOther> getCrossToRealOutputMappingsDifferentExecutions(
			SubWorkflowExecutionHandle executionHandle, SubWorkflow subWorkflowToExecute) {
		Collection<CrossOutputToRealOutputMappingInDifferentExecution> result = new ArrayList<>();
		Collection<OriginalOutputDependency> originalOutputDependencies =
				dependencyGraph.getOriginalOutputDependencies(subWorkflowToExecute);
		for (OriginalOutputDependency each : originalOutputDependencies) {
			WorkflowElement originalOutputElement = each.getOriginalElement();
			if (each instanceof OriginalOutputDependencyOnBeginControl) {
				BeginControlAsConnectionSource beginControl =
						((OriginalOutputDependencyOnBeginControl) each).getBeginControl();
				gatherCrossToRealOutputFromBeginControl(executionHandle, subWorkflowToExecute,
						originalOutputElement, beginControl, result);
			} else if (each instanceof OriginalOutputDependencyNonEmptyWorkflow) {
				// Nothing more.
			} else if (each instanceof OriginalOutputDependencyEmptyWorkflow) {
				ControlWorkflowAsserts.assertCannotConnectToOutput();
			} else {
				throw new UnsupportedOperationException("Unexpected dependency " + each.getClass().getSimpleName());
			}
		}
		
		return result;
	}
	
	private void gatherCrossToRealOutputFromBeginControl(
			SubWorkflowExecutionHandle executionHandle, SubWorkflow subWorkflow,
			WorkflowElement originalOutputElement,
			BeginControlAsConnectionSource beginControl,
			Collection<CrossOutputToRealOutputMappingInDifferentExecution> result) {
		// The traversal starts with an empty stack; each recursion puts the newer, further
		// upstream level first.
		List<CrossToRealOutputTraversalStackItem> topDownExcludingThis = Collections.emptyList();
		gatherCrossToRealOutputFromBeginControl(topDownExcludingThis, executionHandle,
				subWorkflow, originalOutputElement,
				beginControl, result);
	}
	
	/**
	 * Walks upstream from a begin control: for each dependency pair that enters this control
	 * element on a tandem-matching channel and is not excluded by connection-based grouping, it
	 * visits the upstream executions. A non-empty upstream yields a mapping from its cross output
	 * to the original output, and a begin-control upstream repeats the walk one level further up
	 * with the stack extended.
	 */
	private void gatherCrossToRealOutputFromBeginControl(
			List<CrossToRealOutputTraversalStackItem> topDownExcludingThis,
			SubWorkflowExecutionHandle executionHandle, SubWorkflow subWorkflow,
			WorkflowElement originalOutputElement,
			BeginControlAsConnectionSource beginControl,
			Collection<CrossOutputToRealOutputMappingInDifferentExecution> result) {
		WorkflowElement originalControlElement = beginControl.getOriginalControlElement();
		String restrictToMatchingFromTandemChannel = getRestrictToMatchingFromTandemChannel(beginControl);
		
		UpstreamExecutionLookup upstreamExecutionLookup = executionHandle.getUpstreamExecutionLookup();
		Collection<DependencyPair> dependencyPairs = dependencyGraph.getDependencyPairsByDownstream(subWorkflow);
		for (DependencyPair dependencyPair : dependencyPairs) {
			DownstreamDependency downstreamDependency = dependencyPair.getDownstream();
			if (!isDownstreamDependencyForBeginControl(downstreamDependency, originalControlElement)) {
				continue;
			}
			
			UpstreamDependency upstreamDependency = dependencyPair.getUpstream();
			String toChannelClassKey = upstreamDependency.getOriginalToInputChannelClassKey();
			
			if (!isChannelsMatchingIfTandem(restrictToMatchingFromTandemChannel, toChannelClassKey)) {
				continue;
			}

			// The new item goes first, so index 0 holds the level furthest upstream and the last
			// item holds the pair at the execution where the walk started. Example: two levels
			// give [upstream level, starting level].
			List<CrossToRealOutputTraversalStackItem> topDownIncludingThis =
					new ArrayList<>(1 + topDownExcludingThis.size());
			topDownIncludingThis.add(new CrossToRealOutputTraversalStackItem(executionHandle, dependencyPair));
			topDownIncludingThis.addAll(topDownExcludingThis);
			
			if (isDownstreamDependencyMismatchForConnectionBased(
					downstreamDependency, topDownIncludingThis)) {
				continue;
			}
			
			Collection<? extends SubWorkflowExecution> upstreamExecutions =
					upstreamExecutionLookup.getExecutionsForUpstreamDependency(upstreamDependency);
			
			for (SubWorkflowExecution upstreamExecution : upstreamExecutions) {
				SubWorkflow upstreamSubWorkflow = upstreamDependency.getSubWorkflow();
				SubWorkflowExecutionHandle upstreamExecutionHandle =
						getExecutionHandleFor(upstreamExecution);
				
				if (upstreamDependency instanceof UpstreamDependencyNonEmptyWorkflow) {
					UpstreamDependencyNonEmptyWorkflow castUpstreamDependency =
							(UpstreamDependencyNonEmptyWorkflow) upstreamDependency;
					CrossSubWorkflowOutputElement outputElement = castUpstreamDependency.getOutputElement();
					String upstreamExecutionId = upstreamExecutionHandle.getExecutionUniqueId();
					
					// The input element name comes from the pair at the starting execution, since
					// that is where the mapped value enters the sub-workflow being run.
					CrossToRealOutputTraversalStackItem bottomStackItem =
							topDownIncludingThis.get(topDownIncludingThis.size() - 1);
					DependencyPair bottomDependencyPair = bottomStackItem.getDependencyPair();
					DownstreamDependency bottomDownstreamDependency = bottomDependencyPair.getDownstream();
					if (bottomDownstreamDependency instanceof DownstreamDependencyNonEmptyWorkflow) {
						String inputElementName = ((DownstreamDependencyNonEmptyWorkflow) bottomDownstreamDependency)
								.getConnectionTarget().getInputElementName();
						CrossOutputToRealOutputMappingInDifferentExecution crossToRealOutputMapping =
								new CrossOutputToRealOutputMappingInDifferentLinkedToInput(
										upstreamExecutionId, outputElement, originalOutputElement,
										inputElementName);
						result.add(crossToRealOutputMapping);
					} else {
						CrossOutputToRealOutputMappingInDifferentExecution crossToRealOutputMapping =
								new CrossOutputToRealOutputMappingInDifferentExecution(
										upstreamExecutionId, outputElement, originalOutputElement);
						result.add(crossToRealOutputMapping);
					}
				} else if (upstreamDependency instanceof UpstreamDependencyWithBeginControl) {
					BeginControlAsConnectionSource upstreamBeginControl =
							((UpstreamDependencyWithBeginControl) upstreamDependency).getBeginControl();
					gatherCrossToRealOutputFromBeginControl(
							topDownIncludingThis, upstreamExecutionHandle, upstreamSubWorkflow,
							originalOutputElement, upstreamBeginControl, result);
				} else if (upstreamDependency instanceof UpstreamDependencyEmptyWorkflow) {
					ControlWorkflowAsserts.assertCannotConnectToOutput();
				}
			}
		}
	}
	
	/**
	 * True when the dependency enters the given control element, either through an empty
	 * sub-workflow's begin control or through an original begin-control input element; end-control
	 * dependencies never match.
	 */
	private boolean isDownstreamDependencyForBeginControl(
			DownstreamDependency downstreamDependency, WorkflowElement originalControlElement) {
		if (downstreamDependency instanceof DownstreamDependencyEmptyWorkflow) {
			BeginControlInEmptySubWorkflowConnectionTarget thatBeginControl =
					((DownstreamDependencyEmptyWorkflow) downstreamDependency).getBeginControl();
			WorkflowElement thatOriginalControlElement = thatBeginControl.getOriginalControlElement();
			return originalControlElement.equals(thatOriginalControlElement);
		} else if (downstreamDependency instanceof DownstreamDependencyNonEmptyWorkflow) {
			InputElementConnectionTarget connectionTarget =
					((DownstreamDependencyNonEmptyWorkflow) downstreamDependency).getConnectionTarget();
			if (!(connectionTarget instanceof InputElementOriginalBeginControlConnectionTarget)) {
				return false;
			}
			
			WorkflowElement thatOriginalControlElement = ((InputElementOriginalBeginControlConnectionTarget) connectionTarget)
					.getOriginalControlElement();
			return originalControlElement.equals(thatOriginalControlElement);
		} else if (downstreamDependency instanceof DownstreamDependencyWithEndControl) {
			return false;
		} else {
			throw new UnsupportedOperationException(
					"Unexpected downstream dependency: "
							+ downstreamDependency);
		}
	}
	
	/**
	 * Checks whether the connection-based grouping of the downstream dependency
	 * conflicts with the groupings of the executions traversed so far.
	 */
	private boolean isDownstreamDependencyMismatchForConnectionBased(
			DownstreamDependency downstreamDependency,
			List<CrossToRealOutputTraversalStackItem> topDownIncludingThis) {
		Collection<InjectedBeginControlInfo> beginControlInfos = downstreamDependency.getInjectedBeginControlInfos();
		ConnectionBasedIterateUnitInfo iterateUnitInfo = null;
		for (InjectedBeginControlInfo beginControlInfo : beginControlInfos) {
			if (beginControlInfo instanceof ConnectionBasedIterateUnitInfo) {
				if (iterateUnitInfo != null) {
					warn("Got multiple connection-based groupings, expected only one; "
							+ iterateUnitInfo + " and then " + beginControlInfo);
				}
				
				iterateUnitInfo = (ConnectionBasedIterateUnitInfo) beginControlInfo;
			}
		}
		
		if (iterateUnitInfo == null) {
			return false; // We could be heading anywhere (from now on).
		}
		
		PredeterminedIterateUnitDefinitionImpl predeterminedDefinition =
				(PredeterminedIterateUnitDefinitionImpl) iterateUnitInfo.getPredeterminedDefinition();
		List<GroupValue> predeterminedNestedGroupValues = predeterminedDefinition.getGroupValuesNested();
		int checkUpTo = Math.min(predeterminedNestedGroupValues.size(), topDownIncludingThis.size());
		
		CrossToRealOutputTraversalStackItem atLevelToCheck = topDownIncludingThis.get(checkUpTo - 1);
		SubWorkflowExecutionHandle handleAtLevelToCheck = atLevelToCheck.getHandle();
		List<IterateGroupNameControlExecutionInfo> thisGroups =
				handleAtLevelToCheck.getControlExecutionInfoOrNulls(IterateGroupNameControlExecutionInfo.class);
		
		for (int i = 0; i < checkUpTo; i++) {
			GroupValue predeterminedGroup = predeterminedNestedGroupValues.get(i);
			String lhsColumnName = predeterminedGroup.getColumnName();
			String lhsValue = predeterminedGroup.getValue();
			
			IterateGroupNameControlExecutionInfo thisGroup = thisGroups.get(i);
			if (thisGroup == null) {
				warn("Missing grouping for " + handleAtLevelToCheck
						+ " at " + i + "; overall got " + thisGroups);
				return true;
			}
			
			boolean hasAnyMatch = false;
			Set<IterateUnitGroupingDefinition> groupingDefinitions = thisGroup.getGroupingDefinitions();
			for (IterateUnitGroupingDefinition groupingDefinition : groupingDefinitions) {
				GroupValue groupValue = groupingDefinition.getGroupValue();
				String rhsColumnName = groupValue.getColumnName();
				String rhsValue = groupValue.getValue();
				if (Objects.equals(lhsColumnName, rhsColumnName)
						&& Objects.equals(lhsValue, rhsValue)) {
					hasAnyMatch = true;
					break;
				}
			}
			
			if (!hasAnyMatch) {
				return true; // Found mismatch
			}
		}
		
		return false; // No mismatch to warrant exclusion.
	}
	
	/**
	 * Returns the begin control's from-channel key only for tandem iterates; null means no channel
	 * restriction.
	 */
	private static String getRestrictToMatchingFromTandemChannel(
			BeginControlAsConnectionSource beginControl) {
		ControlWorkflowInputInfo startControlInfo = beginControl.getInfo();
		if (startControlInfo instanceof IterateControlWorkflowInputInfo) {
			IterateChannelMode iterateChannelMode =
					((IterateControlWorkflowInputInfo) startControlInfo).getIterateChannelMode();
			if (IterateChannelMode.TANDEM == iterateChannelMode) {
				return beginControl.getOriginalFromChannelClassKey();
			}
		}
		
		return null;
	}
	
	/**
	 * With a restriction, the from- and to-channel indexes must be equal; example: from-channel
	 * index 2 matches only to-channel index 2. An unknown key on either side warns and gives
	 * false, and without a restriction every channel matches.
	 */
	private boolean isChannelsMatchingIfTandem(String restrictToMatchingFromTandemChannel,
			String toChannelClassKey) {
		if (restrictToMatchingFromTandemChannel != null) {
			int fromChannelIndex = TandemChannels.getOutputChannelIndexByClassKey(restrictToMatchingFromTandemChannel);
			int toChannelIndex = TandemChannels.getInputChannelIndexByClassKey(toChannelClassKey);
			if (-1 == fromChannelIndex) {
				warn("Unexpected from-channel on " + restrictToMatchingFromTandemChannel);
				return false;
			}
			
			if (-1 == toChannelIndex) {
				warn("Unexpected to-channel " + toChannelClassKey);
				return false;
			}
			
			return fromChannelIndex == toChannelIndex;
		}
		
		return true;
	}
	
	private AlgoParameters getAlgoParameters(WorkflowElement element) {
		AlgoParametersAccessor algoParametersAccessor = jobContext.getAlgoParametersAccessor();
		return algoParametersAccessor.getAlgoParameters(element);
	}
	
	/**
	 * Wraps the element's current algorithm parameters in the IterateParameters view.
	 */
	private IterateParameters getIterateParameters(WorkflowElement element) {
		AlgoParameters algoParameters = getAlgoParameters(element);
		return new IterateParameters(algoParameters);
	}

	/**
	 * Loader failures are turned into the unchecked execution exception, naming the input.
	 */
	private ClcObject loadObject(T input) {
		ClcObjectLoader<T> objectLoader = jobContext.getObjectLoader();
		try {
			return objectLoader.getClcObject(input);
		} catch (ClcObjectLoaderException e) {
			throw new ControlWorkflowExecutionException("Failed to load " + input, e);
		}
	}
	
	/**
	 * Maps the downstream side of a pair to its receiver: an input element (keeping the to-channel
	 * key), the begin control of an empty sub-workflow, or an end control; any other kind throws.
	 */
	private static InputReceiver toInputReceiver(DependencyPair dependencyPair) {
		DownstreamDependency downstreamDependency = dependencyPair.getDownstream();
		if (downstreamDependency instanceof DownstreamDependencyNonEmptyWorkflow) {
			UpstreamDependency upstream = dependencyPair.getUpstream();
			InputElementConnectionTarget inputElementTarget = ((DownstreamDependencyNonEmptyWorkflow) downstreamDependency).getConnectionTarget();
			String toBeginControlChannelClassKey = upstream.getOriginalToInputChannelClassKey();
			return new InputElementInputReceiver(inputElementTarget, toBeginControlChannelClassKey);
		} else if (downstreamDependency instanceof DownstreamDependencyEmptyWorkflow) {
			UpstreamDependency upstream = dependencyPair.getUpstream();
			BeginControlInEmptySubWorkflowConnectionTarget beginControl = ((DownstreamDependencyEmptyWorkflow) downstreamDependency).getBeginControl();
			String toBeginControlChannelClassKey = upstream.getOriginalToInputChannelClassKey();
			return new ForwardingBeginControlInputReceiver(beginControl, toBeginControlChannelClassKey);
		} else if (downstreamDependency instanceof DownstreamDependencyWithEndControl) {
			EndControlAsConnectionTarget endControl =
					((DownstreamDependencyWithEndControl) downstreamDependency).getEndControl();
			return new EndControlInputReceiver(endControl);
		} else {
			throw new UnsupportedOperationException("Unexpected kind of dependency " + downstreamDependency.getClass().getName());
		}
	}
	
	/**
	 * Original inputs can only enter an input element or an empty sub-workflow's begin control;
	 * both keep the to-channel key.
	 */
	private static InputReceiver toInputReceiver(OriginalInputDependency originalInputDependency) {
		String toBeginControlChannelClassKey = originalInputDependency.getOriginalToInputChannelClassKey();
		if (originalInputDependency instanceof OriginalInputDependencyNonEmptyWorkflow) {
			InputElementConnectionTarget inputElementTarget = ((OriginalInputDependencyNonEmptyWorkflow) originalInputDependency).getConnectionTarget();
			return new InputElementInputReceiver(inputElementTarget, toBeginControlChannelClassKey);
		} else if (originalInputDependency instanceof OriginalInputDependencyEmptyWorkflow) {
			BeginControlInEmptySubWorkflowConnectionTarget beginControl = ((OriginalInputDependencyEmptyWorkflow) originalInputDependency).getBeginControl();
			return new ForwardingBeginControlInputReceiver(beginControl, toBeginControlChannelClassKey);
		} else {
			throw new UnsupportedOperationException("Unexpected kind of dependency " + originalInputDependency.getClass().getName());
		}
	}
	
	/**
	 * Supplies the splitter with the job context's parameters and post-processing, the warning
	 * receiver, the control-info injector and, when present, the overriding execution numbering.
	 */
	private static class ControlWorkflowMasterJobSubWorkflowSplitterEnvironment implements SubWorkflowSplitterEnvironment {
		private final ControlWorkflowJobContext<?> jobContext;
		private final WarningReceiver warningReceiver;
		private final SubWorkflowPostProcessor postProcessor;
		private final ControlInfoInjector controlInfoInjector;
		private final Optional<ExecutionNumberProvider> overridingExecutionNumberProvider;
		
		public ControlWorkflowMasterJobSubWorkflowSplitterEnvironment(ControlWorkflowJobContext<?> jobContext,
				WarningReceiver warningReceiver, ControlInfoInjector controlInfoInjector,
				Optional<ExecutionNumberProvider> overridingExecutionNumberProvider) {
			this.jobContext = jobContext;
			this.warningReceiver = warningReceiver;
			postProcessor = new SplitterSubWorkflowPostProcessor(jobContext);
			this.controlInfoInjector = controlInfoInjector;
			this.overridingExecutionNumberProvider = overridingExecutionNumberProvider;
		}
		
		@Override
		public ExecutionNumberProvider getOverridingExecutionNumberProvider() {
			if (overridingExecutionNumberProvider.isPresent()) {
				return overridingExecutionNumberProvider.get();
			}
			
			return SubWorkflowSplitterEnvironment.super.getOverridingExecutionNumberProvider();
		}
		
		@Override
		public SubWorkflowPostProcessor getSubWorkflowPostProcessor() {
			return postProcessor;
		}
		
		@Override
		public AlgoParametersAccessor getAlgoParametersAccessor() {
			return jobContext.getAlgoParametersAccessor();
		}
		
		@Override
		public WarningReceiver getWarningReceiver() {
			return warningReceiver;
		}
		
		@Override
		public ControlInfoInjector getControlInfoInjector() {
			return controlInfoInjector;
		}
	}
	
	/**
	 * Post-processes every split sub-workflow through the job context.
	 */
	private static class SplitterSubWorkflowPostProcessor implements SubWorkflowPostProcessor {
		private final ControlWorkflowJobContext<?> jobContext;
		
		public SplitterSubWorkflowPostProcessor(ControlWorkflowJobContext<?> jobContext) {
			this.jobContext = jobContext;
		}
		
		@Override
		public Workflow postProcess(Workflow workflow) {
			return jobContext.postProcessSubWorkflow(workflow);
		}
	}
	
	/**
	 * Detailed input for a value that came from the original workflow inputs.
	 */
	private static class OriginalInputControlSubWorkflowInputImpl<T> implements OriginalInputControlSubWorkflowInput<T> {
		private final T value;
		
		public OriginalInputControlSubWorkflowInputImpl(T value) {
			this.value = value;
		}
		
		@Override
		public T getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			return value.toString();
		}
	}
	
	/**
	 * Detailed input for a value produced by an upstream execution, carrying that execution's id
	 * and workflow.
	 */
	private static class UpstreamControlSubWorkflowInputImpl<T> implements UpstreamControlSubWorkflowInput<T> {
		private final T value;
		private final String executionId;
		private final Workflow workflow;
		
		public UpstreamControlSubWorkflowInputImpl(T value, String executionId, Workflow workflow) {
			this.value = value;
			this.executionId = executionId;
			this.workflow = workflow;
		}
		
		@Override
		public T getValue() {
			return value;
		}

		@Override
		public String getExecutionId() {
			return executionId;
		}

		@Override
		public Workflow getWorkflow() {
			return workflow;
		}
		
		@Override
		public String toString() {
			return value.toString() + " from " + workflow.getName()
				+ " " + executionId;
		}
	}
	
	/**
	 * Answers a job's input queries: an element whose name matches a cross input element gets the
	 * gathered values, and any other element falls back to the master job's original input
	 * provider.
	 */
	private class SubWorkflowInputProvider implements ControlWorkflowInputProvider<T> {
		private final InputElementMap<List<InputAndOrigin<T>>> inputsByInputElement;

		public SubWorkflowInputProvider(InputElementMap<List<InputAndOrigin<T>>> inputsByInputElement) {
			this.inputsByInputElement = inputsByInputElement;
		}

		@Override
		public List<T> getWorkflowInputForElement(WorkflowElement element) {
			List<InputAndOrigin<T>> fromSubWorkflowInput = tryGetForSubWorkflowInput(element);
			if (fromSubWorkflowInput != null) {
				List<T> values = InputAndOrigin.toInputs(fromSubWorkflowInput);
				return values;
			}

			return getFromOriginalInputProvider(element);
		}

		@Override
		public List<ControlSubWorkflowInput<T>> getDetailedWorkflowInputForElement(WorkflowElement element) {
			List<InputAndOrigin<T>> fromSubWorkflowInput = tryGetForSubWorkflowInput(element);
			if (fromSubWorkflowInput != null) {
				List<ControlSubWorkflowInput<T>> result = new ArrayList<>(fromSubWorkflowInput.size());
				for (InputAndOrigin<T> each : fromSubWorkflowInput) {
					ControlSubWorkflowInput<T> detailedInput = asDetailedInput(each);
					result.add(detailedInput);
				}

				return result;
			}

			List<T> fromOriginal = getFromOriginalInputProvider(element);
			List<ControlSubWorkflowInput<T>> result = new ArrayList<>(fromOriginal.size());
			for (T each : fromOriginal) {
				ControlSubWorkflowInput<T> detailedInput = new OriginalInputControlSubWorkflowInputImpl<>(each);
				result.add(detailedInput);
			}

			return result;
		}

		@Override
		public String toString() {
			return inputsByInputElement.toString();
		}

		/**
		 * A linear scan by name; returning null, unlike an empty list, tells the caller that the
		 * element is not a cross input.
		 */
		private List<InputAndOrigin<T>> tryGetForSubWorkflowInput(WorkflowElement element) {
			String lookForName = element.getName();
			for (InputElementMapEntry<List<InputAndOrigin<T>>> entry : inputsByInputElement.getEntrySet()) {
				CrossSubWorkflowInputElement inputElement = entry.getInputElement();
				String inputElementName = inputElement.getName();
				if (lookForName.equals(inputElementName)) {
					return entry.getValue();
				}
			}

			return null;
		}

		private List<T> getFromOriginalInputProvider(WorkflowElement element) {
			WorkflowInputProvider<T> originalInputProvider = jobContext.getInputProvider();
			return originalInputProvider.getWorkflowInputForElement(element);
		}

		/**
		 * Follows forwards back to the first origin, so a value that passed through begin controls
		 * or empty sub-workflows is reported with the execution that produced it.
		 */
		private ControlSubWorkflowInput<T> asDetailedInput(InputAndOrigin<T> inputAndOrigin) {
			InputAndOrigin<T> atStartOfForwards = findStartOfForwards(inputAndOrigin);
			T value = atStartOfForwards.getInput();

			if (atStartOfForwards instanceof InputAndOriginalInputOrigin) {
				return new OriginalInputControlSubWorkflowInputImpl<>(value);
			} else if (atStartOfForwards instanceof InputAndUpstreamOrigin) {
				InputAndUpstreamOrigin<T> upstreamOrigin = (InputAndUpstreamOrigin<T>) atStartOfForwards;
				SubWorkflowExecution upstreamExecution = upstreamOrigin.getUpstreamExecution();
				String executionId = upstreamExecution.getUniqueId();
				SubWorkflow subWorkflow = upstreamExecution.getSubWorkflow();
				if (subWorkflow.isEmpty()) {
					String msg = "Expected empty sub-workflows to have been eliminated after finding start-of-forwards";
					throw new ControlWorkflowUnexpectedExecutionException(msg);
				}
				Workflow workflow = subWorkflow.getWorkflow();
				return new UpstreamControlSubWorkflowInputImpl<>(value, executionId, workflow);
			} else {
				throw new ControlWorkflowUnexpectedExecutionException(
						"Unsupported input/origin " + atStartOfForwards);
			}
		}

		/**
		 * Stops at the first entry that is not an InputAndForwardedUpstreamOrigin.
		 */
		private InputAndOrigin<T> findStartOfForwards(InputAndOrigin<T> inputAndOrigin) {
			InputAndOrigin<T> current = inputAndOrigin;
			while (current instanceof InputAndForwardedUpstreamOrigin) {
				current = ((InputAndForwardedUpstreamOrigin<T>) current).getFromUpstream();
			}
			return current;
		}
	}

	/**
	 * Used for empty sub-workflows, which run no job; both queries throw.
	 */
	private class VoidSubWorkflowInputProvider extends SubWorkflowInputProvider {
		public VoidSubWorkflowInputProvider() {
			super(null);
		}

		@Override
		public List<T> getWorkflowInputForElement(WorkflowElement element) {
			throw new ControlWorkflowUnexpectedExecutionException(
					"Did not expect to be queried for elements on empty workflow");
		}

		@Override
		public List<ControlSubWorkflowInput<T>> getDetailedWorkflowInputForElement(WorkflowElement element) {
			throw new ControlWorkflowUnexpectedExecutionException(
					"Did not expect to be queried for elements on empty workflow");
		}
	}
	
	/**
	 * Per-execution view used by downstream preparation: its execution, its activity share and
	 * access to its cross outputs, control infos and output folder.
	 */
	private class SubWorkflowExecutionHandle {
		private final SubWorkflowExecution execution;
		private final Activity activity;
		
		public SubWorkflowExecutionHandle(SubWorkflowExecution execution, Activity activity) {
			this.execution = execution;
			this.activity = activity;
		}
		
		/**
		 * The execution itself serves as the lookup for its upstream executions.
		 */
		public UpstreamExecutionLookup getUpstreamExecutionLookup() {
			return execution;
		}
		
		public SubWorkflowExecution getExecution() {
			return execution;
		}
		
		public String getExecutionUniqueId() {
			return execution.getUniqueId();
		}
		
		/**
		 * @return Path of the folder for this execution below the top container of the master job;
		 *   used as prefix for output paths of this execution.
		 */
		public Path getPathToTopOfThisExecution() {
			String executionContainerName = ContainerUtils.getLegalName(getExecutionUniqueId(), false);
			return Path.of(topContainerForMasterJobName, executionContainerName);
		}
		
		public <I extends ControlExecutionInfo> List<I> getControlExecutionInfos(Class<I> ofType) {
			return execution.getControlExecutionInfos(ofType);
		}
		
		public <I extends ControlExecutionInfo> List<I> getControlExecutionInfoOrNulls(Class<I> ofType) {
			return execution.getControlExecutionInfoOrNulls(ofType);
		}
		
		public Activity getActivity() {
			return activity;
		}
		
		/**
		 * Cross outputs are stored by the job context under the execution's unique id.
		 */
		public Collection<T> getCrossOutputs(CrossSubWorkflowOutputElement crossOutputElement) {
			String executionUniqueId = getExecutionUniqueId();
			return jobContext.getCrossOutputs(executionUniqueId, crossOutputElement);
		}
	}
	
	/**
	 * Keeps the iterate units that fed this round, so begin-control forwarding and the empty-job
	 * context can read them later.
	 */
	private class SubWorkflowExecutionHandleForIterateRound extends SubWorkflowExecutionHandle {
		private final InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputToIterateUnit;
		
		public SubWorkflowExecutionHandleForIterateRound(
				SubWorkflowExecution execution, Activity activity,
				InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputToIterateUnit) {
			super(execution, activity);
			this.inputToIterateUnit = inputToIterateUnit;
		}
		
		public InputReceiverMap<IterateUnit<InputAndOrigin<T>>> getInputToIterateUnit() {
			return inputToIterateUnit;
		}
	}
	
	/**
	 * Context handed to the job of one non-empty execution, tying its input provider, output
	 * paths, distribute parameters, progress and metadata to that execution's handle.
	 */
	private class ControlSubWorkflowJobContextImpl implements ControlSubWorkflowJobContext<T> {
		private final SubWorkflow subWorkflow;
		private final SubWorkflowExecutionHandle executionHandle;
		private final SubWorkflowInputProvider inputProvider;

		/**
		 * A single populator per execution, so distribute parameters are computed from this
		 * execution's grouping levels.
		 */
		private final ControlAlgoParametersPopulator algoParametersPopulator = new AlgoParametersPopulatorImpl();
		private final WorkflowResultConstantMetadataSource resultConstantMetadataSource;
		
		public ControlSubWorkflowJobContextImpl(SubWorkflow subWorkflow,
				SubWorkflowExecutionHandle executionHandle,
				SubWorkflowInputProvider inputProvider) {
			this.subWorkflow = subWorkflow;
			this.inputProvider = inputProvider;
			this.executionHandle = executionHandle;
			resultConstantMetadataSource = new ControlResultConstantMetadataSource(executionHandle);
		}
		
		@Override
		public SubWorkflowInputProvider getInputProvider() {
			return inputProvider;
		}

		@Override
		public WorkflowOutputPathFunction getOutputPathFunction() {
			return new SubWorkflowOutputPathFunction(subWorkflow, executionHandle);
		}
		
		@Override
		public ControlAlgoParametersPopulator getAlgoParametersPopulator() {
			return algoParametersPopulator;
		}
		
		@Override
		public WorkflowResultConstantMetadataSource getResultMetadataSourceForThis() {
			return resultConstantMetadataSource;
		}
		
		@Override
		public Activity getActivity() {
			return executionHandle.getActivity();
		}
		
		@Override
		public CrossOutputType getCrossOutputType(WorkflowElement outputElement) {
			return ControlWorkflowMasterJob.this.getCrossOutputType(subWorkflow, outputElement);
		}
		
		/**
		 * Maps each cross output element of this sub-workflow that feeds an original output in the
		 * same execution to that output.
		 */
		@Override
		public Collection<? extends CrossOutputToRealOutputMappingFromSame> getCrossToRealOutputMappingsFromThis() {
			Collection<OriginalOutputDependency> originalOutputDependencies =
					dependencyGraph.getOriginalOutputDependencies(subWorkflow);
			Collection<CrossOutputToRealOutputMappingInSameExecution> result = new ArrayList<>();
			for (OriginalOutputDependency originalOutputDependency : originalOutputDependencies) {
				WorkflowElement originalElement = originalOutputDependency.getOriginalElement();
				if (originalOutputDependency instanceof OriginalOutputDependencyNonEmptyWorkflow) {
					CrossSubWorkflowOutputElement crossOutputElement =
							((OriginalOutputDependencyNonEmptyWorkflow) originalOutputDependency).getOutputElement();
					result.add(new CrossOutputToRealOutputMappingInSameExecution(
							crossOutputElement, originalElement));
				}
			}
			
			return result;
		}
		
		/**
		 * Every mapping from another execution must carry an input element name for a non-empty
		 * sub-workflow; otherwise the call throws.
		 */
		@Override
		public Collection<? extends CrossOutputToRealOutputMappingFromOtherLinkedToInput> getCrossToRealOutputMappingsFromOthers() {
			Collection<? extends CrossOutputToRealOutputMappingFromOther> crossToRealOutputMappings =
					getCrossToRealOutputMappingsDifferentExecutions(executionHandle, subWorkflow);
			Collection<CrossOutputToRealOutputMappingFromOtherLinkedToInput> castResult =
					new ArrayList<>(crossToRealOutputMappings.size());
			for (CrossOutputToRealOutputMappingFromOther each : crossToRealOutputMappings) {
				if (!(each instanceof CrossOutputToRealOutputMappingFromOtherLinkedToInput)) {
					throw new ControlWorkflowUnexpectedExecutionException(
							"Expected non-empty workflows with iterate-to-outputs"
							+ " to start with an input element");
				}
				castResult.add((CrossOutputToRealOutputMappingFromOtherLinkedToInput) each);
			}
			
			return castResult;
		}
		
		/**
		 * Only distribute elements are populated; any other element returns false and keeps its
		 * parameters.
		 */
		private class AlgoParametersPopulatorImpl implements ControlAlgoParametersPopulator {
			@Override
			public boolean populate(WorkflowElement element, AlgoParameters algoParameters) {
				if (DistributeRuntimeAlgo.isDistribute(element)) {
					return populateDistribute(element, algoParameters);
				}
				
				return false;
			}
		}
		
		/**
		 * The distribute parameters come from this execution's top-down grouping definitions;
		 * determiner failures are rethrown as execution exceptions.
		 */
		private boolean populateDistribute(WorkflowElement element, AlgoParameters algoParameters) {
			List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions =
					getTopDownGroupingDefinitions(executionHandle);
			try {
				boolean populated = distributeRuntimeParametersDeterminer.populateDistribute(element,
						algoParameters, topDownGroupingDefinitions);
				return populated;
			} catch (DistributeRuntimeParametersDeterminerException e) {
				throw new ControlWorkflowExecutionException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Context for an empty sub-workflow: for an iteration round it maps each begin-control input
	 * channel key to that round's input values, and for other executions the map is empty. If two
	 * receivers share a channel key, the later one replaces the earlier.
	 */
	private class ControlSubWorkflowEmptyJobContextImpl implements ControlSubWorkflowEmptyJobContext<T> {
		private final SubWorkflow subWorkflow;
		private final SubWorkflowExecutionHandle executionHandle;
		private final WorkflowResultConstantMetadataSource resultConstantMetadataSource;
		private final Map<String, List<T>> controlChannelClassKeyToInputs;
		
		public ControlSubWorkflowEmptyJobContextImpl(SubWorkflow subWorkflow,
				SubWorkflowExecutionHandle executionHandle) {
			this.executionHandle = executionHandle;
			this.subWorkflow = subWorkflow;
			resultConstantMetadataSource = new ControlResultConstantMetadataSource(executionHandle);
			
			if (executionHandle instanceof SubWorkflowExecutionHandleForIterateRound) {
				controlChannelClassKeyToInputs = new LinkedHashMap<>();
				SubWorkflowExecutionHandleForIterateRound iterateRoundHandle =
						(SubWorkflowExecutionHandleForIterateRound) executionHandle;
				InputReceiverMap<IterateUnit<InputAndOrigin<T>>> inputToIterateUnit =
						iterateRoundHandle.getInputToIterateUnit();
				Collection<InputReceiverMapEntry<IterateUnit<InputAndOrigin<T>>>> entrySet =
						inputToIterateUnit.getEntrySet();
				for (InputReceiverMapEntry<IterateUnit<InputAndOrigin<T>>> entry : entrySet) {
					InputReceiver inputReceiver = entry.getKey();
					String targetChannelClassKey = InputReceiverUtils
							.getToBeginControlChannelClassKey(inputReceiver, warningReceiver);
					IterateUnit<InputAndOrigin<T>> iterateUnit = entry.getValue();
					List<InputAndOrigin<T>> members = iterateUnit.getMembers();
					List<T> inputs = new ArrayList<>(members.size());
					for (InputAndOrigin<T> member : members) {
						inputs.add(member.getInput());
					}
					
					controlChannelClassKeyToInputs.put(targetChannelClassKey, inputs);
				}
			} else {
				controlChannelClassKeyToInputs = Collections.emptyMap();
			}
		}

		@Override
		public WorkflowResultConstantMetadataSource getResultMetadataSourceForThis() {
			return resultConstantMetadataSource;
		}
		
		@Override
		public WorkflowElement getControlElement() {
			// Null when the sub-workflow is not an EmptySubWorkflow.
			if (subWorkflow instanceof EmptySubWorkflow) {
				return ((EmptySubWorkflow) subWorkflow).getControlElement();
			}
			return null;
		}
		
		@Override
		public Collection<String> getInputChannelClassKeys() {
			return controlChannelClassKeyToInputs.keySet();
		}
		
		@Override
		public List<T> getInputs(String inputChannelClassKey) {
			// Null for a channel key the round did not receive.
			return controlChannelClassKeyToInputs.get(inputChannelClassKey);
		}

		@Override
		public Collection<? extends CrossOutputToRealOutputMappingFromOther> getCrossToRealOutputMappingsFromOthers() {
			return getCrossToRealOutputMappingsDifferentExecutions(executionHandle, subWorkflow);
		}
	}
	
	/**
	 * Result metadata for an execution is derived from its grouping levels each time it is asked.
	 */
	private class ControlResultConstantMetadataSource implements WorkflowResultConstantMetadataSource {
		private final SubWorkflowExecutionHandle executionHandle;

		public ControlResultConstantMetadataSource(SubWorkflowExecutionHandle executionHandle) {
			this.executionHandle = executionHandle;
		}
		
		@Override
		public Collection<? extends MetadataColumnAndValue> getConstantMetadataEntries() {
			List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions =
					getTopDownGroupingDefinitions(executionHandle);
			return iterateGroupMetadataResultProducer.getMetadataEntries(topDownGroupingDefinitions);
		}
		
	}
	
	/**
	 * Decides where an execution writes each output: outputs that link straight to an original
	 * output go to the top level, and cross outputs go below the execution's own folder unless
	 * they are also a final output of this sub-workflow.
	 */
	private class SubWorkflowOutputPathFunction implements WorkflowOutputPathFunction {
		private final SubWorkflow subWorkflow;
		private final SubWorkflowExecutionHandle executionHandle;
		private final Set<String> outputNamesNotOriginals;
		private final Optional<Path> inTopLevel = DefaultWorkflowOutputPathFunction.NONE;
		
		public SubWorkflowOutputPathFunction(SubWorkflow subWorkflow, SubWorkflowExecutionHandle executionHandle) {
			this.subWorkflow = subWorkflow;
			this.executionHandle = executionHandle;
			// Collects the names of outputs that are cross output elements, either feeding another
			// sub-workflow or feeding an original output through a cross element.
			outputNamesNotOriginals = new HashSet<>();
			
			Collection<DependencyPair> dependencyPairs =
				ControlWorkflowMasterJob.this.dependencyGraph.getDependencyPairsByUpstream(subWorkflow);
			for (DependencyPair each : dependencyPairs) {
				UpstreamDependency thisDependency = each.getUpstream();
				if (thisDependency instanceof UpstreamDependencyNonEmptyWorkflow) {
					CrossSubWorkflowOutputElement outputElement =
							((UpstreamDependencyNonEmptyWorkflow) thisDependency).getOutputElement();
					outputNamesNotOriginals.add(outputElement.getName());
				}
			}
			
			Collection<OriginalOutputDependency> originalOutputDependencies =
					ControlWorkflowMasterJob.this.dependencyGraph.getOriginalOutputDependencies(subWorkflow);
			for (OriginalOutputDependency originalOutputDependency : originalOutputDependencies) {
				if (originalOutputDependency instanceof OriginalOutputDependencyNonEmptyWorkflow) {
					CrossSubWorkflowOutputElement outputElement =
						((OriginalOutputDependencyNonEmptyWorkflow) originalOutputDependency).getOutputElement();
					outputNamesNotOriginals.add(outputElement.getName());
				}
			}
		}
		
		@Override
		public Optional<Path> getPrependingPath(WorkflowElement outputElement) {
			if (WorkflowElementQueries.isOutputElement(outputElement)) {
				String outputElementName = outputElement.getName();
				// A name outside the set is not a cross output, so it is written as a normal final
				// output.
				boolean linksToOriginal = !outputNamesNotOriginals.contains(outputElementName);
				if (linksToOriginal) {
					return inTopLevel;
				} else {
					CrossOutputType crossOutputType =
							ControlWorkflowMasterJob.this.getCrossOutputType(subWorkflow, outputElement);
					switch (crossOutputType) {
					case ONLY_CROSS_OUTPUT:
					case CROSS_MOVED_TO_FINAL_OUTPUT:
						Path path = executionHandle.getPathToTopOfThisExecution();
						return Optional.of(path);
					case ALSO_FINAL_OUTPUT:
						return inTopLevel;
					default:
						throw new IllegalArgumentException("Unexpected cross output type " + crossOutputType);
					}
				}
			} else {
				// Non-output elements only produce a warning and are placed in the execution's
				// folder.
				ControlWorkflowMasterJob.this.warn("Only expected output elements, got " + outputElement);
				Path path = executionHandle.getPathToTopOfThisExecution();
				return Optional.of(path);
			}
		}
	}
	
	/**
	 * One shared instance serves every type because test never reads its argument.
	 */
	private static class AlwaysPredicate<T> implements Predicate<T> {
		private static final Predicate<?> ALWAYS = new AlwaysPredicate<>();

		@Override
		public boolean test(T t) {
			return true;
		}
		
		public static <T> Predicate<T> always() {
			return (Predicate<T>) ALWAYS;
		}
	}
	
	private static class NotPredicate<T> implements Predicate<T> {
		private final Predicate<T> predicate;
		
		public NotPredicate(Predicate<T> predicate) {
			this.predicate = predicate;
		}

		@Override
		public boolean test(T t) {
			return !predicate.test(t);
		}
	}
	
	/**
	 * Splits upstream dependency pairs by whether their downstream side is the start of a control;
	 * NOT_START_OF_CONTROL is the exact complement.
	 */
	private static class StartOfControlUpstreamDependencyPairPredicate implements Predicate<DependencyPair> {
		public static final Predicate<DependencyPair> START_OF_CONTROL =
				new StartOfControlUpstreamDependencyPairPredicate();
		public static final Predicate<DependencyPair> NOT_START_OF_CONTROL =
				new NotPredicate<>(StartOfControlUpstreamDependencyPairPredicate.START_OF_CONTROL);

		@Override
		public boolean test(DependencyPair t) {
			return t.getDownstream().isStartOfControl();
		}
	}
	
	/**
	 * Same split for original input dependencies.
	 */
	private static class StartOfControlOriginalInputDependencyPredicate implements Predicate<OriginalInputDependency> {
		public static final Predicate<OriginalInputDependency> START_OF_CONTROL =
				new StartOfControlOriginalInputDependencyPredicate();
		public static final Predicate<OriginalInputDependency> NOT_START_OF_CONTROL =
				new NotPredicate<>(StartOfControlOriginalInputDependencyPredicate.START_OF_CONTROL);

		@Override
		public boolean test(OriginalInputDependency t) {
			return t.isStartOfControl();
		}
	}
	
	/**
	 * Equality and hash use only the input element name, so distinct element objects with the same
	 * name share one map key.
	 */
	private static class InputElementEqualityWrapper {
		private final CrossSubWorkflowInputElement inputElement;

		public InputElementEqualityWrapper(CrossSubWorkflowInputElement inputElement) {
			this.inputElement = inputElement;
		}

		public CrossSubWorkflowInputElement getInputElement() {
			return inputElement;
		}

		public String getInputElementName() {
			return inputElement.getName();
		}

		@Override
		public int hashCode() {
			return getInputElementName().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof InputElementEqualityWrapper) {
				InputElementEqualityWrapper that = (InputElementEqualityWrapper) obj;

				String thisInputElementName = this.getInputElementName();
				String thatInputElementName = that.getInputElementName();
				return thisInputElementName.equals(thatInputElementName);
			}

			return false;
		}
		
		@Override
		public String toString() {
			return getInputElementName();
		}
	}

	private static class InputElementMapEntry<V> {
		private final CrossSubWorkflowInputElement inputElement;
		private final V value;

		public InputElementMapEntry(CrossSubWorkflowInputElement inputElement, V value) {
			this.inputElement = inputElement;
			this.value = value;
		}

		public CrossSubWorkflowInputElement getInputElement() {
			return inputElement;
		}

		public V getValue() {
			return value;
		}
	}

	/**
	 * Map keyed by input element name; putFor warns when replacing an existing value, and entry
	 * order follows the HashMap, so it is unspecified.
	 */
	private class InputElementMap<V> {
		private final Map<InputElementEqualityWrapper, V> map = new HashMap<>();

		public void putFor(CrossSubWorkflowInputElement inputElement, V value) {
			InputElementEqualityWrapper key = new InputElementEqualityWrapper(inputElement);
			V existing = map.get(key);
			if (existing != null) {
				warn("Already had values for " + key);
			}

			map.put(key, value);
		}

		public V getFor(CrossSubWorkflowInputElement inputElement) {
			InputElementEqualityWrapper key = new InputElementEqualityWrapper(inputElement);
			V value = map.get(key);
			return value;
		}

		public Collection<InputElementMapEntry<V>> getEntrySet() {
			Set<Map.Entry<InputElementEqualityWrapper, V>> entrySet = map.entrySet();
			Collection<InputElementMapEntry<V>> result = new ArrayList<>(entrySet.size());
			for (Map.Entry<InputElementEqualityWrapper, V> entry : entrySet) {
				CrossSubWorkflowInputElement inputElement = entry.getKey().getInputElement();
				V value = entry.getValue();
				result.add(new InputElementMapEntry<>(inputElement, value));
			}

			return result;
		}
		
		@Override
		public String toString() {
			return map.toString();
		}
	}
	
	/**
	 * Routes the splitter's callbacks to the master job's overridable methods.
	 */
	private class ExecutionIterateUnitsSplitterCallback implements ExecutionIterateUnitsSplitter.Callback<T> {
		@Override
		public IterateParameters getIterateParameters(WorkflowElement originalControlElement) {
			return ControlWorkflowMasterJob.this.getIterateParameters(originalControlElement);
		}
		
		@Override
		public String getIterateUnitName(T input) {
			return ControlWorkflowMasterJob.this.getIterateUnitName(input);
		}
		
		@Override
		public String getObjectName(T input) throws ObjectNameException {
			return ControlWorkflowMasterJob.this.getObjectName(input);
		}
		
		@Override
		public String getMetadataValue(MetadataValueSource metadataValueSource,
				T input, String column) throws MetadataValueException {
			return ControlWorkflowMasterJob.this.getMetadataValue(metadataValueSource, input, column);
		}
	}

	/**
	 * Grouping definitions of one round, stored on the execution as one grouping level.
	 */
	private static class IterateGroupNameControlExecutionInfo implements ControlExecutionInfo {
		private final Set<IterateUnitGroupingDefinition> groupingDefinitions;

		public IterateGroupNameControlExecutionInfo(Set<IterateUnitGroupingDefinition> groupingDefinitions) {
			this.groupingDefinitions = groupingDefinitions;
		}

		public Set<IterateUnitGroupingDefinition> getGroupingDefinitions() {
			return groupingDefinitions;
		}
	}
	
	/**
	 * Orders by priority with nulls last; Collections.sort is stable, so equal priorities keep
	 * their order. Example: priorities [2, null, 1] sort to [1, 2, null].
	 */
	private static class InputAndOriginComparator implements Comparator<InputAndOrigin<?>> {
		public static final InputAndOriginComparator INSTANCE = new InputAndOriginComparator();
		
		private static final Comparator<Integer> NULL_COMPARATOR =
				new NullComparator<>(true);

		@Override
		public int compare(InputAndOrigin<?> o1, InputAndOrigin<?> o2) {
			Integer p1 = o1.getPriority();
			Integer p2 = o2.getPriority();
			return NULL_COMPARATOR.compare(p1, p2);
		}
	}
	
	/**
	 * Populates a copy built from the stored parameters' map, so the accessor's own parameters are
	 * never changed by runtime values.
	 */
	private class ControlAlgoParametersPopulatorAsDistributeAlgoParametersAccessor implements DistributeInliner.DistributeAlgoParametersAccessor {
		private final ControlAlgoParametersPopulator populator;
		
		public ControlAlgoParametersPopulatorAsDistributeAlgoParametersAccessor(ControlAlgoParametersPopulator populator) {
			this.populator = populator;
		}
		
		@Override
		public AlgoParameters getDistributeAlgoParameters(WorkflowElement element) {
			AlgoParameters algoParameters = jobContext.getAlgoParametersAccessor().getAlgoParameters(element);
			AlgoParameters copyOfParameters = new AlgoParameters();
			copyOfParameters.restoreFromMap(algoParameters.asMap());
			populator.populate(element, copyOfParameters);
			return copyOfParameters;
		}
	}
	
	/**
	 * Every receiver map reports its problems through the master job's warning receiver.
	 */
	private <V> InputReceiverMap<V> newInputReceiverMap() {
		return new InputReceiverMap<>(warningReceiver);
	}
	
	/**
	 * Mapping from a cross output of the running execution to an original output element.
	 */
	private static class CrossOutputToRealOutputMappingInSameExecution implements CrossOutputToRealOutputMappingFromSame {
		private final CrossSubWorkflowOutputElement crossOutputElement;
		private final WorkflowElement originalElement;
		
		public CrossOutputToRealOutputMappingInSameExecution(CrossSubWorkflowOutputElement crossOutputElement,
				WorkflowElement originalElement) {
			this.crossOutputElement = crossOutputElement;
			this.originalElement = originalElement;
		}
		
		@Override
		public String getCrossOutputName() {
			return crossOutputElement.getName();
		}
		
		@Override
		public WorkflowElement getOriginalOutputElement() {
			return originalElement;
		}
	}
	
	/**
	 * Mapping from a cross output of another execution, identified by its id, to an original
	 * output element.
	 */
	private static class CrossOutputToRealOutputMappingInDifferentExecution
		implements CrossOutputToRealOutputMappingFromOther {
		private final String upstreamExecutionId;
		private final CrossSubWorkflowOutputElement crossOutputElement;
		private final WorkflowElement originalElement;
		
		public CrossOutputToRealOutputMappingInDifferentExecution(String upstreamExecutionId,
				CrossSubWorkflowOutputElement crossOutputElement, WorkflowElement originalElement) {
			this.upstreamExecutionId = upstreamExecutionId;
			this.crossOutputElement = crossOutputElement;
			this.originalElement = originalElement;
		}
		
		@Override
		public String getCrossOutputName() {
			return crossOutputElement.getName();
		}
		
		@Override
		public String getExecutionId() {
			return upstreamExecutionId;
		}
		
		@Override
		public WorkflowElement getOriginalOutputElement() {
			return originalElement;
		}
	}
	
	/**
	 * Adds the name of the input element through which the mapped value enters the execution.
	 */
	private static class CrossOutputToRealOutputMappingInDifferentLinkedToInput
		extends CrossOutputToRealOutputMappingInDifferentExecution
		implements CrossOutputToRealOutputMappingFromOtherLinkedToInput {
		private final String inputName;
		
		public CrossOutputToRealOutputMappingInDifferentLinkedToInput(
				String upstreamExecutionId, CrossSubWorkflowOutputElement crossOutputElement,
				WorkflowElement originalElement,
				String inputName) {
			super(upstreamExecutionId, crossOutputElement, originalElement);
			this.inputName = inputName;
		}
		
		@Override
		public String getInputName() {
			return inputName;
		}
	}
	
	/**
	 * One level of the upstream walk in gatherCrossToRealOutputFromBeginControl: the handle
	 * visited and the dependency pair used to reach it.
	 */
	private class CrossToRealOutputTraversalStackItem {
		private final SubWorkflowExecutionHandle handle;
		private final DependencyPair dependencyPair;
		
		public CrossToRealOutputTraversalStackItem(SubWorkflowExecutionHandle handle,
				DependencyPair dependencyPair) {
			this.handle = handle;
			this.dependencyPair = dependencyPair;
		}
		
		public SubWorkflowExecutionHandle getHandle() {
			return handle;
		}
		
		public DependencyPair getDependencyPair() {
			return dependencyPair;
		}
	}
}
