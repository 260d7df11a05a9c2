/*
 * Drives one run of an external application as a chain of child commands started through the
 * master's facade: first the application, then one import for each declared output, then the
 * post-processing algorithms. run() waits for each stage before it starts the next. It polls the
 * application's status, and it waits on the master for the imports and post-processing steps. It
 * stops early when the stop flag is set or when the application ended cancelled or with errors.
 * The import process ids, keyed by user argument id, carry the imported objects into the
 * post-processing parameters. The phase, cancelled and failed fields are volatile so that the
 * stop, status and termination methods see what run() has set.
 */
package com.zalvevio.server.command.clexe.master;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.CommandExecutionScope;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannel;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoChannelInput;
import com.zalvevio.client.thin.model.command.algo.ServerAlgoDestination;
import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterOutput;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterParameters;
import com.zalvevio.client.thin.model.command.clexe.postproc.PostProcessAlgoInputObjectParam;
import com.zalvevio.client.thin.model.command.clexe.types.TypeAlgoCommand;
import com.zalvevio.client.thin.model.command.clexe.types.TypeBoolean;
import com.zalvevio.client.thin.model.command.clexe.types.TypeCsvEnum;
import com.zalvevio.client.thin.model.command.clexe.types.TypeDouble;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;
import com.zalvevio.client.thin.model.command.clexe.types.TypeInteger;
import com.zalvevio.client.thin.model.command.clexe.types.TypeString;
import com.zalvevio.client.thin.model.command.clexe.types.UserClArg;
import com.zalvevio.client.thin.model.command.importer.ServerImporterOutput;
import com.zalvevio.client.thin.model.command.importer.ServerImporterParameters;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ClcProcessTerminationReason;
import com.zalvevio.server.command.importer.ImportCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.tools.EmptyIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Runs an external application as child processes of this master process: the external
 * application itself (on this server, or wherever the queue places it when the execution is
 * distributed), then one import per output the application declares (its output files, and
 * standard output or error when an importer is set for them) into the output insertion point,
 * then the post-processing steps, which take the imported objects and the user's values as their
 * parameters. The master output maps the processes of the imports and post-processing steps to the
 * user argument each belongs to.
 */
public class CommandLineExecuterMasterProcess extends ClcProcess {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, CommandLineExecuterMasterProcess.class);

	/**
	 * Milliseconds between two status requests for the external application's process.
	 */
	private static final long POLL_INTERVAL = 500;

	/**
	 * Parameters of this run; the nested command line parameters are changed in place (the
	 * execution scope, and the terminated process id of each output) before they are passed on.
	 */
	private final CommandLineExecuterMasterParameters parameters;
	/**
	 * Gives the facade that starts the children, and waits for, stops and merges the outputs and
	 * exceptions of the children into the master.
	 */
	private final MasterProxy master;
	/**
	 * Owns the output object whose process-to-argument map is filled, and supplies the mean
	 * progress and the status of the active children.
	 */
	private final CommandLineExecuterMasterCommand command;

	/**
	 * Text of the current stage, shown by getStatusDescription; the finally block sets it to
	 * "cancelled" when the stop flag is set.
	 */
	private volatile String phase = "";
	/**
	 * Set by doStop, by an interrupt, or when the application itself ended cancelled; it is
	 * checked after each wait so that no further stage starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Set when the application or any stage fails; createTerminatedProcess gives it precedence
	 * over cancelled.
	 */
	private volatile boolean failed;

	public CommandLineExecuterMasterProcess(ApplicationContext applicationContext, CommandLineExecuterMasterParameters parameters, MasterProxy master,
			CommandLineExecuterMasterCommand command, CLCServerApplicationSession session) {
		super(applicationContext, "CommandLineExecuterMasterProcess(" + parameters.getCommandLineExecuterCommandName() + ")");
		this.parameters = parameters;
		this.master = master;
		this.command = command;
		setIcon(new EmptyIcon());
	}

	@Override
	public void run() {
		super.run();
		try {
			CLCServerFacade facade = master.getFacade();
			CommandLineExecuterParameters clexeParameters = parameters.getCommandLineExecuterParameters();
			// Without distributed execution the application is pinned to the master; otherwise the
			// scope already in the nested parameters is kept.
			if (!parameters.isDistributedExecution()) {
				clexeParameters.setClusterExecutionScope(CommandExecutionScope.ClusterExecutionScope.EXECUTE_MASTER);
			}
			ServerCommandReference clexeReference = facade.getServerCommandRefLoaded(parameters.getCommandLineExecuterCommandId());
			clexeReference.setCommandParameters(clexeParameters);

			phase = "running external application";
			// The application runs as a separate child process, and its status is polled until it
			// is done or the cancelled flag is set.
			String clexeProcessId = facade.execute(clexeReference);
			ClcProcessReflection clexeStatus = waitFor(facade, clexeProcessId);
			// Returning here still runs the finally block, which merges what the children produced
			// so far and stops this process.
			if (cancelled) {
				return;
			}
			// An application that was stopped on its own side marks this run as cancelled, not
			// failed, and no import is started.
			if (clexeStatus.getTerminationReason() == ClcProcessTerminationReason.CANCELLED) {
				cancelled = true;
				return;
			}
			// Exceptions reported by the application count as a failure even when its termination
			// reason is not ERROR_OCCURRED; the imports are then skipped.
			if (clexeStatus.getTerminationReason() == ClcProcessTerminationReason.ERROR_OCCURRED
					|| (clexeStatus.getProcessExceptions() != null && !clexeStatus.getProcessExceptions().isEmpty())) {
				failed = true;
				phase = "the external application failed";
				return;
			}

			phase = "importing results";
			CommandLineExecuterMasterOutput output = (CommandLineExecuterMasterOutput) command.getOutputObject();
			Map<String, String> importProcessIds = new HashMap<String, String>();
			List<TypeImportCommandInput> outputsToImport = new ArrayList<TypeImportCommandInput>();
			// Outputs the user declared come first, then the standard output and standard error
			// importers, either of which may be null.
			for (UserClArg userArgument : clexeParameters.getUserArguments()) {
				if (userArgument instanceof TypeImportCommandInput) {
					outputsToImport.add((TypeImportCommandInput) userArgument);
				}
			}
			outputsToImport.add(clexeParameters.getStandardOutImporter());
			outputsToImport.add(clexeParameters.getStandardErrorImporter());
			for (TypeImportCommandInput outputToImport : outputsToImport) {
				// Skips a null importer and one with no import plugin key, so no import is started
				// for such an output.
				if (outputToImport == null || outputToImport.getImportPluginClassKey() == null || outputToImport.getImportPluginClassKey().isEmpty()) {
					continue;
				}
				ServerImporterParameters importerParameters = new ServerImporterParameters();
				importerParameters.setImportPluginClassKey(outputToImport.getImportPluginClassKey());
				importerParameters.setInsertionPoint(parameters.getCommandLineOutputInsertionPoint());
				// The importer takes its input from the application's terminated process, so that
				// id is set on the argument before it goes into the importer parameters.
				outputToImport.setTerminatedProcessId(clexeProcessId);
				importerParameters.setInputFromTerminatedProcess(outputToImport);
				ServerCommandReference importReference = facade.getServerCommandRefLoaded(ImportCommand.CLASS_KEY);
				importReference.setCommandParameters(importerParameters);
				String importProcessId = facade.execute(importReference);
				// Keyed by the output's user argument id so that fillPostProcessParameters can
				// find the imported objects for a mapped argument; a later output with the same id
				// replaces the earlier one.
				importProcessIds.put(outputToImport.getId(), importProcessId);
				output.getResultProcessIdUserArgIdMap().put(importProcessId, outputToImport.getId());
			}
			// All imports must end before any step is built, because their imported objects become
			// the steps' values.
			master.waitForChildProcessTermination();
			if (cancelled) {
				return;
			}

			// If building the steps throws, the catch below marks the run failed, and the finished
			// imports are still merged in the finally block.
			List<PostProcessJob> postProcessJobs = createPostProcessJobs(facade, clexeParameters);
			if (!postProcessJobs.isEmpty()) {
				phase = "post-processing";
				// Every argument by id; the arguments for post-processing only are put in last, so
				// they replace a normal argument with the same id.
				Map<String, UserClArg> userArguments = new HashMap<String, UserClArg>();
				for (UserClArg userArgument : clexeParameters.getUserArguments()) {
					userArguments.put(userArgument.getId(), userArgument);
				}
				for (UserClArg userArgument : clexeParameters.getUserArgumentsForPostProcessingOnly()) {
					userArguments.put(userArgument.getId(), userArgument);
				}
				// Steps are started one after another with no wait between them, and they are all
				// awaited together below.
				for (PostProcessJob postProcessJob : postProcessJobs) {
					ServerCommandReference reference = postProcessJob.commandReference;
					fillPostProcessParameters(facade, reference, postProcessJob.userArgIdToPostProcessAlgoParamIdMap, userArguments, importProcessIds);
					String postProcessId = facade.execute(reference);
					output.getResultProcessIdUserArgIdMap().put(postProcessId, postProcessJob.userArgId);
				}
				master.waitForChildProcessTermination();
			}
			phase = "done";
		} catch (InterruptedException e) {
			cancelled = true;
		} catch (Exception e) {
			logger.info("The external application '" + getDescription() + "' failed", e);
			failed = true;
			master.addException(e);
			phase = "Error: " + e.getMessage();
		} finally {
			try {
				// Runs on every exit path, the early returns included, so the outputs and errors
				// of the children that did run reach the master.
				master.applyChildProcessesOutputToMasterOutput();
				master.applyChildProcessesErrorsToMaster();
			} catch (ServiceException e) {
				failed = true;
				master.addException(e);
			}
			if (cancelled) {
				phase = "cancelled";
			}
			// Uses the base class's stop, not this class's doStop, which would set cancelled and
			// stop the children.
			super.doStop();
		}
	}

	/**
	 * Waits until the child process is done or this process is stopped.
	 */
	private ClcProcessReflection waitFor(CLCServerFacade facade, String processId) throws ServiceException, InterruptedException {
		ClcProcessReflection status = facade.getSessionProcess(processId);
		// The loop also ends on cancel, and the status it then returns may not be done; run()
		// checks cancelled before it reads that status.
		while (!status.isDone() && !cancelled) {
			// An InterruptedException from the sleep propagates to run(), which treats it as a
			// stop.
			sleep(POLL_INTERVAL);
			status = facade.getSessionProcess(processId);
		}
		return status;
	}

	/**
	 * The post-processing steps: those among the arguments for post-processing only, then the step
	 * named by the parameters' post-process command id, if any.
	 */
	private List<PostProcessJob> createPostProcessJobs(CLCServerFacade facade, CommandLineExecuterParameters clexeParameters) throws Exception {
		List<PostProcessJob> jobs = new ArrayList<PostProcessJob>();
		for (UserClArg userArgument : clexeParameters.getUserArgumentsForPostProcessingOnly()) {
			// Only TypeAlgoCommand arguments that carry default parameters become steps; each
			// keeps its own argument mapping and is reported under its own argument id.
			if (userArgument instanceof TypeAlgoCommand && ((TypeAlgoCommand) userArgument).getPostProcessCommandDefaultParameters() != null) {
				TypeAlgoCommand algoCommand = (TypeAlgoCommand) userArgument;
				jobs.add(new PostProcessJob(algoCommand.getPostProcessCommandDefaultParameters(), algoCommand.getUserArgIdToPostProcessAlgoParamIdMap(), algoCommand.getId()));
			}
		}
		String postProcessCommandId = clexeParameters.getPostProcessAlgoCommandId();
		if (postProcessCommandId != null && !postProcessCommandId.isEmpty()) {
			ServerCommandReference reference = clexeParameters.getPostProcessCommandDefaultParameters();
			// The stored defaults are used only when they belong to the named command; for
			// example, defaults with id "a" and a command id "b" cause "b" to be loaded anew.
			if (reference == null || !postProcessCommandId.equals(reference.getId())) {
				reference = facade.getServerCommandRefLoaded(postProcessCommandId);
			}
			jobs.add(new PostProcessJob(reference, clexeParameters.getUserArgIdToPostProcessAlgoParamIdMap(), postProcessCommandId));
		}
		return jobs;
	}

	/**
	 * Gives each mapped algorithm parameter the value of its user argument: the objects imported
	 * for an output to import, else the user's value. Objects mapped to the input objects go into
	 * the first input channel. Without destinations, all outputs go to the output insertion point.
	 */
	private void fillPostProcessParameters(CLCServerFacade facade, ServerCommandReference reference, Map<String, String> userArgIdToAlgoParamIdMap,
			Map<String, UserClArg> userArguments, Map<String, String> importProcessIds) throws Exception {
		// Only algorithm commands can take the mapped values; any other step throws here and fails
		// the whole run through run()'s catch.
		if (!(reference.getCommandParameters() instanceof ServerCommandAlgoParameters)) {
			throw new ServiceException("The post-processing step '" + reference.getName() + "' is not an algorithm.");
		}
		ServerCommandAlgoParameters algoParameters = (ServerCommandAlgoParameters) reference.getCommandParameters();
		Map<String, AlgoParameterBean> algoBeanParameters = algoParameters.getAlgoBeanParameters();
		if (userArgIdToAlgoParamIdMap != null) {
			for (Map.Entry<String, String> mapping : userArgIdToAlgoParamIdMap.entrySet()) {
				UserClArg userArgument = userArguments.get(mapping.getKey());
				List<? extends Object> values;
				// Imported objects take precedence over a user value for the same argument id; an
				// argument that is neither imported nor known is skipped, and its algorithm
				// parameter is left as it was.
				if (importProcessIds.containsKey(mapping.getKey())) {
					values = getImportedObjects(facade, importProcessIds.get(mapping.getKey()));
				} else if (userArgument != null) {
					values = valuesOf(userArgument);
				} else {
					continue;
				}
				// The reserved input-object id sends the values to an input channel instead of a
				// bean parameter; a parameter id with no bean is ignored.
				if (PostProcessAlgoInputObjectParam.INPUT_OBJECT_PARAM_ID.equals(mapping.getValue())) {
					addInputObjects(algoParameters, values);
				} else if (algoBeanParameters.get(mapping.getValue()) != null) {
					algoBeanParameters.get(mapping.getValue()).setValues(values);
				}
			}
		}
		// A destination is added only when the step has none, so destinations already in the
		// step's defaults are kept.
		if (algoParameters.getServerAlgoDestinations().isEmpty() && parameters.getCommandLineOutputInsertionPoint() != null) {
			ServerAlgoChannel allChannels = new ServerAlgoChannel();
			allChannels.setClassKey("");
			ServerAlgoDestination destination = new ServerAlgoDestination();
			destination.setChannel(allChannels);
			destination.setDestination(parameters.getCommandLineOutputInsertionPoint());
			algoParameters.getServerAlgoDestinations().add(destination);
		}
	}

	/**
	 * Imported object references of a finished import, or an empty list when the output is not an
	 * importer output or holds no references.
	 */
	private static List<ClcUrlParameter> getImportedObjects(CLCServerFacade facade, String importProcessId) throws ServiceException {
		ServerCommandOutput importOutput = facade.getProcessOutput(importProcessId);
		if (importOutput instanceof ServerImporterOutput && ((ServerImporterOutput) importOutput).getImportedObjectReferences() != null) {
			return ((ServerImporterOutput) importOutput).getImportedObjectReferences();
		}
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	private static void addInputObjects(ServerCommandAlgoParameters algoParameters, List<? extends Object> values) {
		List<ServerAlgoChannelInput> inputChannels = algoParameters.getServerAlgoInputChannels();
		if (inputChannels.isEmpty()) {
			inputChannels.add(new ServerAlgoChannelInput());
		}
		ServerAlgoChannelInput inputChannel = inputChannels.get(0);
		if (inputChannel.getChannelInputObjectReferences() == null) {
			inputChannel.setChannelInputObjectReferences(new ArrayList<ClcUrlParameter>());
		}
		for (Object value : values) {
			if (value instanceof ClcUrlParameter) {
				inputChannel.getChannelInputObjectReferences().add((ClcUrlParameter) value);
			}
		}
	}

	/**
	 * One value for each of the five known argument types; any other type or a null value gives an
	 * empty list. For example, a TypeInteger gives a one-element list holding its integer value.
	 */
	private static List<? extends Object> valuesOf(UserClArg userArgument) {
		Object value = null;
		if (userArgument instanceof TypeString) {
			value = ((TypeString) userArgument).getValue();
		} else if (userArgument instanceof TypeInteger) {
			value = ((TypeInteger) userArgument).getIntegerValue();
		} else if (userArgument instanceof TypeDouble) {
			value = ((TypeDouble) userArgument).getDoubleValue();
		} else if (userArgument instanceof TypeCsvEnum) {
			value = ((TypeCsvEnum) userArgument).getValue();
		} else if (userArgument instanceof TypeBoolean) {
			value = ((TypeBoolean) userArgument).isEnabled();
		}
		return value == null ? Collections.emptyList() : Collections.singletonList(value);
	}

	@Override
	public void doStop() {
		// The flag is set first so that the polling loop and the checks in run() see it; then the
		// children still running are stopped.
		cancelled = true;
		master.doStopAllNonCompletedChildProcesses();
		super.doStop();
	}

	@Override
	public String getDescription() {
		String name = parameters.getCommandLineExecuterCommandName();
		return name == null || name.isEmpty() ? command.getName() : name;
	}

	@Override
	public String getDescToolTip() {
		return null;
	}

	@Override
	public int getProgress() {
		return command.calculateMeanChildProgress();
	}

	@Override
	public String getStatusDescription() {
		String childStatus = command.getCumulativeStatusOfActiveChildProcesses();
		// For example, the phase "importing results" and a child status "x" give "importing
		// results: x"; with no child status, only the phase is shown.
		return childStatus == null || childStatus.isEmpty() ? phase : phase + ": " + childStatus;
	}

	@Override
	public boolean isStoppable() {
		return true;
	}

	@Override
	public boolean isSuspendable() {
		return false;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public TerminatedProcess createTerminatedProcess(ApplicationContext applicationContext) {
		TerminatedProcess process = super.createTerminatedProcess(applicationContext);
		// A reason the base class already set is kept; otherwise failed takes precedence over
		// cancelled, so an exception that follows a stop reports ERROR_OCCURRED.
		if (process.getTerminatedReason() == null) {
			if (failed) {
				process.setTerminationReason(TerminationReason.ERROR_OCCURRED);
			} else if (cancelled) {
				process.setTerminationReason(TerminationReason.CANCELLED);
			} else {
				process.setTerminationReason(TerminationReason.FINISHED_NORMALLY);
			}
		}
		return process;
	}
}
