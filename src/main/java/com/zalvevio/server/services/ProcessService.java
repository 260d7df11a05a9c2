package com.zalvevio.server.services;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.client.thin.model.schedule.ExecutionLimit;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.client.thin.model.schedule.JobScheduleManifest;
import com.zalvevio.client.thin.model.schedule.JobScheduleTypeInterval;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommands;
import com.zalvevio.server.managers.ServerProcessQueueManagerImpl;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.managers.chron.ChronManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSessions;
import com.zalvevio.server.model.command.ServerProcessQueueManager;
import com.zalvevio.server.model.command.chron.ChronManager;
import com.zalvevio.server.model.command.execution.CommandExecutionRequest;
import com.zalvevio.server.model.command.execution.ScheduledCommandExecutionRequest;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.plugin.PluginManager;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.clientserver.services.serialization.BeanCloner;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.helper.GridPresetGrantId;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.ThinPluginClassification;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.ThinPluginVersion;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.ExternalApplicationUpdateOperation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.BulkInvocationResult;
import com.zalvevio.client.thin.model.bulk.MethodReturnValueCollection;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocation;
import com.zalvevio.client.thin.model.bulk.ServerApiMethodInvocationResult;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.MigrationResults;
import com.zalvevio.client.thin.model.command.workflow.MigrationType;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotRequeueableException;
import com.zalvevio.client.thin.model.exceptions.ProcessStillRunningException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.executionenvironment.ServerCLCExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.executionenvironment.ServerGridExecutionEnvironment;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.safefile.SafeFileCopyOption;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.managers.ExternalAppInstallationProvider;
import com.zalvevio.server.managers.ExternalAppUpdateGateway;
import com.zalvevio.server.managers.GrantManager;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.managers.WorkflowInstallManager;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.command.RequeueableProcess;
import com.zalvevio.server.plugin.ServerPluginManager;
import com.zalvevio.server.tools.bugsubmission.SystemInformationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The server's service layer for commands and processes: the commands a session may run, the
 * processes a session may see and control, and the plugins installed on this server.
 */
public class ProcessService {

	private static ProcessService instance;

	private final ServletContext servletContext;

	private ServerProcessQueueManager queueManager;

	private ChronManager chronManager;

	private ProcessService(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Called once at server start; later calls return the service made by the first.
	 */
	public static synchronized ProcessService getInstance(ServletContext servletContext) {
		if (instance == null) {
			instance = new ProcessService(servletContext);
		}
		return instance;
	}

	/**
	 * @return the service, or null before the server has made it.
	 */
	public static synchronized ProcessService getInstance() {
		return instance;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	// ---- commands

	/**
	 * The loaded commands that the session's groups are granted.
	 */
	public List<ServerCommandReference> getLoadedCommands(CLCServerApplicationSession session) throws ServiceException {
		return filterGranted(ServerCommandManagerImpl.getInstance().getLoadedCommandReferences(), session);
	}

	public List<ServerCommandReference> getRegisteredCommands(CLCServerApplicationSession session) throws ServiceException {
		return filterGranted(ServerCommandManagerImpl.getInstance().getRegisteredCommands(), session);
	}

	public ServerCommandReference getLoadedCommand(CLCServerApplicationSession session, String commandId) throws ServiceException {
		return checkGranted(ServerCommandManagerImpl.getInstance().getLoadedCommandReference(commandId), session);
	}

	public ServerCommandReference getLoadedCommand(CLCServerApplicationSession session, String commandId, double version) throws ServiceException {
		return checkGranted(ServerCommandManagerImpl.getInstance().getLoadedCommandReference(commandId, version), session);
	}

	/**
	 * The granted import commands that can import into every list of types; each type is named
	 * by its class name.
	 */
	public List<ServerCommandReference> getImportServerCommandRefLoaded(CLCServerApplicationSession session, List<List<String>> typeFilters) throws ServiceException {
		List<List<Class<?>>> classFilters = new ArrayList<>();
		for (List<String> typeNames : typeFilters) {
			List<Class<?>> classes = new ArrayList<>();
			for (String typeName : typeNames) {
				try {
					classes.add(Class.forName(typeName, false, BaseImplementationProvider.getClassLoader()));
				} catch (ClassNotFoundException e) {
					throw new ServiceException(e, "Unknown type '" + typeName + "'.");
				}
			}
			classFilters.add(classes);
		}
		return filterGranted(ServerCommandManagerImpl.getInstance().getImportCommandReferences(classFilters), session);
	}

	private static List<ServerCommandReference> filterGranted(Iterable<ServerCommandReference> references, CLCServerApplicationSession session) throws ServiceException {
		GrantManager grantManager = GrantManager.getInstance();
		List<ServerCommandReference> granted = new ArrayList<>();
		for (ServerCommandReference reference : references) {
			if (grantManager.hasGroupAccessTo(session, reference)) {
				granted.add(reference);
			}
		}
		return granted;
	}

	private static ServerCommandReference checkGranted(ServerCommandReference reference, CLCServerApplicationSession session) throws ServiceException {
		if (!GrantManager.getInstance().hasGroupAccessTo(session, reference)) {
			throw new NotAuthorizedException("User '" + session.getUsername() + "' is not granted the command '" + reference.getId() + "'.");
		}
		return reference;
	}

	// ---- command execution

	/**
	 * Queues the command for the session, as a request from the given HTTP request.
	 *
	 * @return the process id of the queued command
	 */
	public String execute(HttpServletRequest request, CLCServerApplicationSession session, ServletContext context, ServerCommandReference reference) throws ServiceException {
		return execute(request, session, context, reference, null);
	}

	/**
	 * Queues the command for the session with the data handlers of the request's attachments.
	 *
	 * @return the process id of the queued command
	 */
	public String execute(HttpServletRequest request, CLCServerApplicationSession session, ServletContext context, ServerCommandReference reference, List<DataHandler> attachments) throws ServiceException {
		checkGranted(reference, session);
		CommandExecutionRequest executionRequest = new CommandExecutionRequest(getHttpSessionId(request), request.getRemoteAddr(), session, context, reference, attachments);
		return getQueueManager().queueForExecution(executionRequest);
	}

	/**
	 * Queues a request made already, as a grid worker does with the requests its master passed
	 * on; the command's grant was checked where the request was made.
	 *
	 * @return the process id of the queued command
	 */
	public String execute(CommandExecutionRequest executionRequest) throws ServiceException {
		return getQueueManager().queueForExecution(executionRequest);
	}

	private static String getHttpSessionId(HttpServletRequest request) {
		HttpSession httpSession = request.getSession(false);
		return httpSession == null ? null : httpSession.getId();
	}

	/**
	 * The queued and running processes of the queue that the session may see.
	 */
	public ServerProcessManagerProcesses getProcessManagerJobs(CLCServerApplicationSession session) throws ServiceException {
		ServerProcessManagerProcesses processes = getQueueManager().getProcesses();
		ServerProcessManagerProcesses visible = new ServerProcessManagerProcesses();
		visible.setQueuedProcesses(filterVisible(processes.getQueuedProcesses(), session));
		visible.setRunningProcesses(filterVisible(processes.getRunningProcesses(), session));
		return visible;
	}

	private ArrayList<ClcProcessReflection> filterVisible(List<ClcProcessReflection> reflections, CLCServerApplicationSession session) throws ServiceException {
		CLCServerApplicationSessions sessions = AdminHelper.getApplicationSessions(servletContext);
		sessions.validateSession(session);
		ArrayList<ClcProcessReflection> visible = new ArrayList<>();
		for (ClcProcessReflection reflection : reflections) {
			try {
				sessions.getProcess(session, reflection.getProcessID());
				visible.add(reflection);
			} catch (NotAuthorizedException | ProcessNotFoundException e) {
				// Not shared with the session, or removed meanwhile.
			}
		}
		return visible;
	}

	/**
	 * Moves the queued process one place towards the front of the queue.
	 */
	public ServerProcessManagerProcesses processManagerMoveJobForward(ClcProcessReflection process) throws ServiceException {
		return getQueueManager().movePendingProcessForward(process);
	}

	/**
	 * Moves the queued process one place towards the end of the queue.
	 */
	public ServerProcessManagerProcesses processManagerMoveJobBackward(ClcProcessReflection process) throws ServiceException {
		return getQueueManager().movePendingProcessBackward(process);
	}

	/**
	 * The queue of this server, made on first use.
	 */
	public synchronized ServerProcessQueueManager getQueueManager() throws ServiceException {
		if (queueManager == null) {
			queueManager = new ServerProcessQueueManagerImpl(servletContext, AdminHelper.getApplicationSessions(servletContext), ServerCommandManagerImpl.getInstance(),
					SlaveNodeManagerImpl.getInstance(), ModelService.getInstance().getSharedApplicationContext());
		}
		return queueManager;
	}

	// ---- scheduled commands

	/**
	 * The scheduled commands of this server, made on first use; making it starts the persisted
	 * schedules.
	 */
	public synchronized ChronManager getChronManager() throws ServiceException {
		if (chronManager == null) {
			chronManager = new ChronManagerImpl(servletContext, getQueueManager());
		}
		return chronManager;
	}

	public ScheduledCommand scheduleManagerAdd(HttpServletRequest request, CLCServerApplicationSession session, ServletContext context, ServerCommandReference command, JobScheduleManifest manifest) throws ServiceException {
		checkGranted(command, session);
		return getChronManager().add(new ScheduledCommandExecutionRequest(getHttpSessionId(request), request.getRemoteAddr(), session, context, command, manifest));
	}

	/**
	 * Schedules the command to run at each of the intervals, one run at a time.
	 *
	 * @return the id of the scheduled command
	 */
	public String schedule(HttpServletRequest request, CLCServerApplicationSession session, ServletContext context, ServerCommandReference command, List<Interval> intervals) throws ServiceException {
		JobScheduleTypeInterval scheduleType = new JobScheduleTypeInterval();
		scheduleType.setReEntrant(false);
		scheduleType.setExecutionLimit(ExecutionLimit.EXECUTION_UNLIMITED);
		scheduleType.setIntervals(new ArrayList<>(intervals));
		JobScheduleManifest manifest = new JobScheduleManifest();
		manifest.setJobScheduleType(scheduleType);
		return scheduleManagerAdd(request, session, context, command, manifest).getScheduleId();
	}

	/**
	 * Runs the scheduled command now.
	 *
	 * @return the process id of the run
	 */
	public String scheduleManagerRun(CLCServerApplicationSession session, HttpServletRequest request, String commandId) throws ServiceException {
		return getChronManager().run(session, commandId, session.getUsername(), request.getRemoteAddr());
	}

	public void scheduleManagerRemove(CLCServerApplicationSession session, HttpServletRequest request, ServletContext context, String commandId) throws ServiceException {
		getChronManager().remove(commandId, session);
	}

	public ScheduledCommands scheduleManagerList(CLCServerApplicationSession session, ApiCacheId cacheId, HttpServletRequest request, ServletContext context) throws ServiceException {
		return getChronManager().list(session, cacheId);
	}

	public ScheduledCommand scheduleManagerUpdate(CLCServerApplicationSession session, HttpServletRequest request, ServletContext context, ScheduledCommand command) throws ServiceException {
		return getChronManager().update(command, session);
	}

	public CommandExecutionLog scheduleManagerGetLog(CLCServerApplicationSession session, String processId) throws ServiceException {
		return getChronManager().getLog(session, processId);
	}

	public ClcProcessReflection scheduleManagerGetLogStat(CLCServerApplicationSession session, String processId) throws ServiceException {
		return getChronManager().getLogStat(session, processId);
	}

	public ScheduledCommandReferences scheduleManagerListRefs(CLCServerApplicationSession session, ApiCacheId cacheId) throws ServiceException {
		return getChronManager().listRefs(session, cacheId);
	}

	public ScheduledCommand scheduleManagerGet(CLCServerApplicationSession session, String commandId) throws ServiceException {
		return getChronManager().get(session, commandId);
	}

	// ---- execution environments

	/**
	 * Where the session may run a command: on this server, and through each grid preset whose
	 * grant names one of the session's groups.
	 */
	public List<ServerExecutionEnvironment> getExecutionEnvironments(CLCServerApplicationSession session) throws ServiceException {
		List<ServerExecutionEnvironment> environments = new ArrayList<>();
		environments.add(new ServerCLCExecutionEnvironment());
		GridConfiguration gridConfiguration = (GridConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_GRID);
		if (gridConfiguration != null && gridConfiguration.getGridPresets() != null) {
			GrantManager grantManager = GrantManager.getInstance();
			for (GridPreset preset : gridConfiguration.getGridPresets()) {
				if (grantManager.hasGroupAccessTo(session, GridPresetGrantId.getModule(), GridPresetGrantId.getModuleGrantedGroupsId(preset))) {
					ServerGridExecutionEnvironment environment = new ServerGridExecutionEnvironment();
					environment.setGridPreset(preset);
					environments.add(environment);
				}
			}
		}
		return environments;
	}

	// ---- configuration

	/**
	 * Stores a module's configuration; the server's listeners for that module act on the change.
	 * Only an administrator may change the configuration.
	 */
	public ServerConfiguration setConfiguration(CLCServerApplicationSession session, ServerConfiguration configuration, HttpServletRequest request, ServletContext context) throws ServiceException {
		checkAdmin(session);
		return ServerConfigurationHelper.setServerConfiguration(configuration, session);
	}

	/**
	 * The installed external application with this id.
	 *
	 * @throws CommandNotFoundException when none is installed under the id.
	 */
	public InstalledTemplateCommand externalApplicationList(CLCServerApplicationSession session, ServletContext context, String id) throws ServiceException {
		for (InstalledTemplateCommand command : getTemplateCommandConfiguration().getInstalledTemplateCommands()) {
			if (id.equals(command.getNewTemplateCommand().getId())) {
				return command;
			}
		}
		throw new CommandNotFoundException("No external application is installed with the id '" + id + "'.");
	}

	/**
	 * Installs (UPDATE) or removes (DELETE) an external application, through the external
	 * applications' configuration; only an administrator may change it.
	 *
	 * @return the installed application for an update, the removed one for a delete.
	 */
	public InstalledTemplateCommand externalApplicationUpdate(final CLCServerApplicationSession session, ServletContext context, InstalledTemplateCommand command, ExternalApplicationUpdateOperation operation) throws ServiceException {
		checkAdmin(session);
		return ExternalAppUpdateGateway.getInstance().externalApplicationUpdate(command, operation, new ExternalAppInstallationProvider() {
			@Override
			public TemplateCommandManagerConfiguration readInstalledTemplateCommands() throws ServiceException {
				// a copy, so that the change is stored as a new configuration
				return BeanCloner.beanClone(getTemplateCommandConfiguration(), BaseImplementationProvider.getClassLoader());
			}

			@Override
			public void writeInstalledTemplateCommands(TemplateCommandManagerConfiguration toWrite) throws ServiceException {
				ServerConfigurationHelper.setServerConfiguration(toWrite, session);
			}
		});
	}

	private static TemplateCommandManagerConfiguration getTemplateCommandConfiguration() throws ServiceException {
		return (TemplateCommandManagerConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND);
	}

	private static void checkAdmin(CLCServerApplicationSession session) throws NotAuthorizedException {
		if (!session.isAdmin()) {
			throw new NotAuthorizedException("User '" + session.getUsername() + "' is not an administrator.");
		}
	}

	// ---- workflows

	public InstalledWorkflows workflowManagerList(CLCServerApplicationSession session) throws ServiceException {
		return WorkflowInstallManager.getInstance().listInstalledWorkflows(session);
	}

	/**
	 * Installs the workflow plugin; only an administrator may change the installed workflows.
	 */
	public QualificationReportWorkflow workflowManagerInstall(CLCServerApplicationSession session, InstalledWorkflowPlugin workflowPlugin) throws ServiceException {
		checkAdmin(session);
		return WorkflowInstallManager.getInstance().installWorkflow(session, workflowPlugin);
	}

	public void workflowManagerUnInstall(CLCServerApplicationSession session, String workflowId) throws ServiceException {
		checkAdmin(session);
		WorkflowInstallManager.getInstance().unInstallWorkflowPlugin(workflowId, session);
	}

	public QualificationReportWorkflow workflowManagerUpdate(CLCServerApplicationSession session, String workflowId, InstalledTemplateCommand command) throws ServiceException {
		checkAdmin(session);
		return WorkflowInstallManager.getInstance().updateWorkflowPlugin(workflowId, command, session);
	}

	public MigrationResults workflowManagerMigrate(CLCServerApplicationSession session, String workflowId, MigrationType migrationType) throws ServiceException {
		checkAdmin(session);
		return WorkflowInstallManager.getInstance().migrateWorkflow(workflowId, migrationType, session);
	}

	// ---- import/export directories

	/**
	 * Stores the attached file in the import/export directory under the name of the source; an
	 * existing file of that name is left alone and the upload is refused.
	 *
	 * @return the server file URL of the stored file.
	 */
	public ClcUrlParameter uploadToSafeFile(CLCServerApplicationSession session, ClcUrlParameterWithAttachment source, SafeFileLocation destination, SafeFileCopyOption copyOption) throws ServiceException {
		SafeFileManager safeFileManager = SafeFileManager.getInstance();
		String directory = safeFileManager.getPathFrom(destination);
		if (!safeFileManager.isInASafeFilesDirectory(directory, session)) {
			throw new NoFilePermissionException("Access to files outside Import/Export directories for this user is not permitted");
		}
		File target = new File(directory, new File(source.getResourceName()).getName());
		if (target.exists()) {
			throw new SafeFileAlreadyExistsException("The file " + target.getPath() + " already exists");
		}
		try (InputStream in = source.dataHandler.getInputStream()) {
			Files.copy(in, target.toPath());
		} catch (IOException e) {
			throw new ServiceException(e, "Could not store " + target.getPath() + ": " + e.getMessage());
		}
		ClcUrlParameter result = new ClcUrlParameter();
		result.setClcUrl(ClcUrlFactory.getServerFileUrl(target.getPath()).toString());
		result.setResourceName(target.getName());
		return result;
	}

	// ---- system information

	/**
	 * Writes the zip of this server's and its job nodes' system information; only an
	 * administrator may read it. The SOAP interface sends the file as an attachment after this
	 * returns, so it asks for the file to stay until the server stops (keepUntilExit); the
	 * download servlet streams it at once.
	 */
	public File generateSystemInformationArchive(CLCServerApplicationSession session, HttpServletRequest request, ServletContext context, SystemInformationQuery query, boolean keepUntilExit) throws ServiceException {
		checkAdmin(session);
		try {
			File archive = new SystemInformationHelper().generateLocalAndJobNodesSystemInformationZipFile(query, session);
			if (keepUntilExit) {
				archive.deleteOnExit();
			}
			return archive;
		} catch (IOException e) {
			throw new ServiceException(e, "Could not write the system information: " + e.getMessage());
		}
	}

	// ---- bulk invocation

	/**
	 * Runs several calls of the persistence service in one request. Each invocation names a
	 * ModelService method whose arguments, followed by the session, it gives; a result that is a
	 * collection comes back as a collection, any other as a single value, and a failure as the
	 * invocation's exception without stopping the others.
	 */
	public BulkInvocationResult bulkServerApiInvocation(CLCServerApplicationSession session, ServletContext context, HttpServletRequest request, BulkInvocationRequest bulkRequest) throws ServiceException {
		BulkInvocationResult result = new BulkInvocationResult();
		for (ServerApiMethodInvocation invocation : bulkRequest.getInvocations()) {
			ServerApiMethodInvocationResult invocationResult = new ServerApiMethodInvocationResult();
			try {
				Object value = invokeModelService(invocation, session);
				if (value instanceof Collection) {
					MethodReturnValueCollection collection = new MethodReturnValueCollection();
					collection.setCollection(new ArrayList<Object>((Collection<?>) value));
					invocationResult.setMethodReturnValueCollection(collection);
				} else {
					List<Object> single = new ArrayList<>();
					single.add(value);
					invocationResult.setMethodReturnValueSingle(single);
				}
			} catch (InvocationTargetException e) {
				invocationResult.setMethodException(new ThinException(e.getCause()));
			} catch (ServiceException e) {
				invocationResult.setMethodException(new ThinException(e));
			}
			result.getServerApiMethodInvocationResults().add(invocationResult);
		}
		return result;
	}

	private static Object invokeModelService(ServerApiMethodInvocation invocation, CLCServerApplicationSession session) throws InvocationTargetException, ServiceException {
		Object[] arguments = invocation.getArguments().toArray(new Object[invocation.getArguments().size() + 1]);
		arguments[arguments.length - 1] = session;
		for (Method method : ModelService.class.getMethods()) {
			if (method.getName().equals(invocation.getMethodName()) && !Modifier.isStatic(method.getModifiers()) && accepts(method.getParameterTypes(), arguments)) {
				try {
					return method.invoke(ModelService.getInstance(), arguments);
				} catch (IllegalAccessException e) {
					throw new ServiceException(e, "Could not call " + invocation.getMethodName());
				}
			}
		}
		throw new ServiceException("No persistence service method " + invocation.getMethodName() + " takes these arguments.");
	}

	/**
	 * Whether the arguments fit the parameter types, the last of which must take the session.
	 */
	private static boolean accepts(Class<?>[] parameterTypes, Object[] arguments) {
		if (parameterTypes.length != arguments.length || parameterTypes[parameterTypes.length - 1] != CLCServerApplicationSession.class) {
			return false;
		}
		for (int i = 0; i < parameterTypes.length; i++) {
			Class<?> type = parameterTypes[i].isPrimitive() ? MethodType.methodType(parameterTypes[i]).wrap().returnType() : parameterTypes[i];
			if (arguments[i] == null ? parameterTypes[i].isPrimitive() : !type.isInstance(arguments[i])) {
				return false;
			}
		}
		return true;
	}

	// ---- audit log

	public LogQueryResult auditLogQuery(LogQuery query, CLCServerApplicationSession session) throws ServiceException {
		try {
			return LogFactory.select(query, session);
		} catch (ParseException e) {
			throw new ServiceException(e, "Could not read the audit log: " + e.getMessage());
		}
	}

	// ---- processes

	public UserProcesses getSessionProcesses(ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		return AdminHelper.getApplicationSessions(context).getProcessReflections(session);
	}

	public ClcProcessReflection getSessionProcess(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		return getProcessHolder(processId, context, session).createReflection();
	}

	public ServerCommandOutput getProcessOutput(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		return getProcessHolder(processId, context, session).getProcessOutput();
	}

	public ServerCommandOutput getProcessOutputType(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		return getProcessHolder(processId, context, session).getProcessOutputType();
	}

	public void doStopProcess(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		getClcProcess(processId, context, session).doStop();
	}

	public void doSuspendProcess(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		getClcProcess(processId, context, session).doSuspend();
	}

	public void doResumeProcess(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		getClcProcess(processId, context, session).doResume();
	}

	/**
	 * Stops the process so that it is put back in the queue, for processes that can be queued
	 * again.
	 *
	 * @throws ProcessNotRequeueableException for any other process.
	 */
	public void doStopRequeueProcess(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		ClcProcess process = getClcProcess(processId, context, session);
		if (!(process instanceof RequeueableProcess)) {
			throw new ProcessNotRequeueableException("Process '" + processId + "' cannot be put back in the queue.");
		}
		((RequeueableProcess) process).doStopRequeue(session);
	}

	public void doAbort(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		getClcProcess(processId, context, session).doAbort();
	}

	/**
	 * Forgets a process that has ended.
	 *
	 * @throws ProcessStillRunningException while the process runs.
	 */
	public void doRemoveTerminatedProcess(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		CLCServerProcessHolder holder = getProcessHolder(processId, context, session);
		if (!holder.isDone()) {
			throw new ProcessStillRunningException("Process '" + processId + "' is still running.");
		}
		AdminHelper.getApplicationSessions(context).removeProcess(session, processId);
	}

	/**
	 * Forgets the session's ended process, in this server's servlet context.
	 */
	public void doRemoveTerminatedProcess(CLCServerApplicationSession session, String processId) throws ServiceException {
		doRemoveTerminatedProcess(processId, servletContext, session);
	}

	/**
	 * The holder of the session's process, in this server's servlet context.
	 */
	public CLCServerProcessHolder getProcessHolder(String processId, CLCServerApplicationSession session) throws ServiceException {
		return getProcessHolder(processId, servletContext, session);
	}

	private static CLCServerProcessHolder getProcessHolder(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		return AdminHelper.getApplicationSessions(context).getProcess(session, processId);
	}

	private static ClcProcess getClcProcess(String processId, ServletContext context, CLCServerApplicationSession session) throws ServiceException {
		ClcProcess process = getProcessHolder(processId, context, session).getClcProcess();
		if (process == null) {
			throw new ServiceException("Process '" + processId + "' has not started.");
		}
		return process;
	}

	// ---- plugins

	/**
	 * The plugins installed on this server, as the session's client sees them.
	 */
	public static List<ThinPluginDescriptor> getInstalledPlugins(String sessionId, HttpServletRequest request, ServletContext context) {
		return getInstalledPlugins();
	}

	public static List<ThinPluginDescriptor> getInstalledPlugins() {
		return getInstalledPlugins(ModelService.getInstance().getSharedApplicationContext().getPluginManager());
	}

	/**
	 * The plugins and the workflow plugins that the plugin manager has installed.
	 */
	public static List<ThinPluginDescriptor> getInstalledPlugins(PluginManager pluginManager) {
		List<ThinPluginDescriptor> plugins = new ArrayList<>();
		for (InstallableDescriptor descriptor : pluginManager.getInstalledPlugins()) {
			plugins.add(createFrom(descriptor, ThinPluginClassification.CLC_PLUGIN));
		}
		for (InstallableDescriptor descriptor : pluginManager.getDynamicPlugins()) {
			plugins.add(createFrom(descriptor, ThinPluginClassification.WORKFLOW_PLUGIN));
		}
		return plugins;
	}

	/**
	 * The plugin files of the requested plugins, as attachments. Each plugin is looked up among
	 * those installed on this server by its id, and its file is the one this server keeps.
	 */
	public List<ThinBinaryData> getPlugins(List<ThinPluginDescriptor> plugins, String sessionId, HttpServletRequest request, ServletContext context) throws ServiceException {
		ServerPluginManager pluginManager = (ServerPluginManager) ModelService.getInstance().getSharedApplicationContext().getPluginManager();
		List<ThinBinaryData> result = new ArrayList<>();
		for (ThinPluginDescriptor plugin : plugins) {
			InstallableDescriptor installed = null;
			for (InstallableDescriptor descriptor : pluginManager.getInstalledPlugins()) {
				if (descriptor.getId().equals(plugin.getId())) {
					installed = descriptor;
				}
			}
			if (installed == null || installed.getCpaFile() == null) {
				throw new ServiceException("The plugin " + plugin.getName() + " is not installed on the server.");
			}
			File cpaFile = pluginManager.getCpaFile(installed);
			if (!cpaFile.isFile()) {
				throw new ServiceException("The plugin file of " + plugin.getName() + " is missing on the server.");
			}
			SOAPBinaryData data = new SOAPBinaryData();
			data.setDataName(cpaFile.getName());
			data.dataHandler = new DataHandler(new FileDataSource(cpaFile));
			result.add(data);
		}
		return result;
	}

	public static ThinPluginDescriptor createFrom(InstallableDescriptor descriptor, ThinPluginClassification classification) {
		return fill(new ThinPluginDescriptor(), descriptor, classification);
	}

	/**
	 * Like {@link #createFrom(InstallableDescriptor, ThinPluginClassification)}, with the plugin's
	 * icon as Base64 text.
	 */
	public static ThinPluginDescriptor createFrom(InstallableDescriptor descriptor, ThinPluginClassification classification, String iconBase64, String iconFileName) {
		ThinPluginDescripterBinaryIcon result = new ThinPluginDescripterBinaryIcon();
		fill(result, descriptor, classification);
		result.setImageFileBase64(iconBase64);
		result.setImageFileName(iconFileName);
		return result;
	}

	private static ThinPluginDescriptor fill(ThinPluginDescriptor result, InstallableDescriptor descriptor, ThinPluginClassification classification) {
		result.setId(descriptor.getId());
		result.setName(descriptor.getName());
		result.setDescription(descriptor.getDescription());
		result.setVendorName(descriptor.getVendorName());
		result.setBuildId(descriptor.getBuildId());
		result.setBeta(descriptor.isBeta());
		result.setBetaVersion(descriptor.getBetaVersion());
		result.setCpaFile(descriptor.getCpaFile());
		result.setDisabled(descriptor.isDisabled());
		result.setClassification(classification);
		ThinPluginVersion version = new ThinPluginVersion();
		version.setMajor(descriptor.getMajorVersion());
		version.setMinor(descriptor.getMinorVersion());
		version.setRev(descriptor.getRevVersion());
		result.setVersion(version);
		// A plugin is denied where the program it runs in is among the programs that deny it.
		String productId = ProgramInfo.getProductId();
		for (Iterator<String> deniedBy = descriptor.getDenyIterator(); deniedBy.hasNext();) {
			if (deniedBy.next().equals(productId)) {
				result.setDenied(true);
				result.setDeniedMsg("The plugin " + descriptor.getName() + " cannot be used with " + productId);
			}
		}
		return result;
	}
}
