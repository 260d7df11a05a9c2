/*
 * Turns each CLCServerFacade call into a call on the remote CLCServerApi and adds the current
 * session ID from the LoginManager. Most methods first run checkLogin and then go through
 * serverApiWithRelogin. That is a dynamic proxy that forwards to whatever getServerApi() returns.
 * When a failure counts as an authorization loss, the proxy calls LoginManager.reLogin and invokes
 * the same method once more. The four lazy-object methods skip the proxy and catch failures
 * themselves. They retry once directly when no server-side exception is in the cause chain, and
 * otherwise use the same relogin decision. Subclasses supply the live port through getServerApi.
 */
package com.zalvevio.api.server.facade.impl;

import com.zalvevio.api.server.facade.impl.service.AssignServicePortCallBack;
import com.zalvevio.api.server.facade.impl.service.ServicePortKeeper;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.exception.NotLoggedInException;
import com.zalvevio.api.server.facade.model.login.LoginManager;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.ExternalApplicationUpdateOperation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.BulkInvocationResult;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.MigrationResults;
import com.zalvevio.client.thin.model.command.workflow.MigrationType;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.SafeFileAlreadyExistsException;
import com.zalvevio.client.thin.model.exceptions.SafeFileNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.SessionInvalidatedByAdminException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.importexport.ExportPluginReference;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.client.thin.model.legacy.CLCObjectReferences;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.persistence.TransportInsertResult;
import com.zalvevio.client.thin.model.persistence.TransportNeighborhoodMap;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainerPathList;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModel;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceModelFeature;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructureScore;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.persistence.TransportSearchResult;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingValidationException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.safefile.SafeFileCopyOption;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.client.thin.model.schedule.JobScheduleManifest;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommands;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.soap.CLCServerApi;
import com.sun.xml.ws.developer.ServerSideException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract because the transport endpoint comes from subclasses. The delegating methods share the
 * one loginManager and the proxy built in the constructor, so the session ID is read from the
 * LoginManager on each call and not cached in this class.
 */
public abstract class AbstractServerFacade implements CLCServerFacade {

	/**
	 * Supplies the session ID passed with almost every remote call, and its reLogin is what the
	 * relogin path calls. Also handed out through getLoginManager.
	 */
	private final LoginManager loginManager;
	/**
	 * Proxy over CLCServerApi, built once in the constructor. Every call on it reaches
	 * getServerApi() at invocation time, so the port can change underneath without rebuilding the
	 * proxy.
	 */
	protected final CLCServerApi serverApiWithRelogin;

	/**
	 * Reflection handler behind serverApiWithRelogin. A call is forwarded unchanged. If the target
	 * throws, the cause is unwrapped from InvocationTargetException, so callers see the exception
	 * the server API threw and not the reflection wrapper.
	 */
	private final class ServerWithReloginInvocationHandler implements InvocationHandler {
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			try {
				// getServerApi() is looked up per attempt, so the first call and any retry each
				// use the port current at that moment.
				return method.invoke(getServerApi(), args);
			} catch (final InvocationTargetException e) {
				// Errors and other throwables that are not Exceptions are rethrown at once, with
				// no relogin attempt and no logging.
				if (!(e.getCause() instanceof Exception)) {
					throw e.getCause();
				}
				// exceptionRelogin either returns true after reLogin or throws. A true result
				// allows exactly one more invocation of the same method with the same argument
				// array.
				if (exceptionRelogin((Exception) e.getCause(), method.getName())) {
					try {
						return method.invoke(getServerApi(), args);

					} catch (final InvocationTargetException e2) {
						// A failure on the retry is not passed to exceptionRelogin again, which
						// limits the handler to two attempts per call. The unwrapped cause is
						// thrown as is, even if it is another authorization failure.
						throw e2.getCause();
					}
				} else {
					// exceptionRelogin should throw the exception
					throw e.getCause();
				}
			}
		}
	}

	/**
	 * Package-private, so only subclasses in this package can build the facade. The proxy touches
	 * getServerApi only when a method is invoked, so construction does not need the port to be
	 * ready.
	 */
	AbstractServerFacade(final LoginManager loginManager) {
		this.loginManager = loginManager;
		// Wrap the service with a proxy that
		// checks if the session is still valid. If not the
		// user is logged in again and the server method is called again
		serverApiWithRelogin = (CLCServerApi) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { CLCServerApi.class }, new ServerWithReloginInvocationHandler());
	}

	/**
	 * Supplies the live CLCServerApi port. The proxy handler calls it on every attempt, and
	 * getServerInformation and the lazy-object methods call it directly.
	 */
	abstract CLCServerApi getServerApi();

	@Override
	public void removeContainers(CLCObjectReferences persistenceStructures) throws ServiceException {
		checkLogin();
		// Pattern used by most methods below. checkLogin rejects a logged-out facade locally with
		// NotLoggedInException before any network traffic. The call then goes through the relogin
		// proxy with the session ID as an extra argument.
		serverApiWithRelogin.removeContainers(persistenceStructures, loginManager.getSessionID());

	}

	/**
	 * Local precondition only: it asks the LoginManager and never contacts the server. A session
	 * the server has dropped is not caught here; that case reaches the proxy as a remote
	 * exception.
	 */
	private void checkLogin() throws NotLoggedInException {
		if (!loginManager.isLoggedIn()) {
			throw new NotLoggedInException("User is not logged in");
		}

	}

	@Override
	public CLCObjectReference createContainerBefore(String containerName, CLCObjectReference persistenceContainerInto,
			CLCObjectReference persistenceStructureBefore) throws ServiceException {
		checkLogin();
		// The session ID goes last for this server method. Its position differs between server
		// methods, so each call must match the CLCServerApi signature exactly.
		return serverApiWithRelogin.createContainerBefore(containerName, persistenceContainerInto,
				persistenceStructureBefore, loginManager.getSessionID());

	}

	@Override
	public CLCObjectReference createContainerBeforeIfNotExist(String containerName,
			CLCObjectReference persistenceContainerInto, CLCObjectReference persistenceStructureBefore)
			throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.createContainerBeforeIfNotExist(containerName, persistenceContainerInto,
				persistenceStructureBefore, loginManager.getSessionID());

	}

	@Override
	public List<ExportPluginReference> getExportPluginReferencesSuitable(List<CLCObjectReference> clcObjRefs)
			throws ServiceException {
		checkLogin();
		// The server answers with an array. Arrays.asList wraps it as a fixed-size list backed by
		// that array, so callers cannot add or remove entries. The array must be non-null, because
		// Arrays.asList throws NullPointerException on a null array.
		return Arrays.asList(serverApiWithRelogin.getExportPluginReferencesSuitable(clcObjRefs,
				loginManager.getSessionID()));
	}

	@Override
	public List<ExportPluginReference> getExportPluginReferences() throws ServiceException {
		checkLogin();
		return Arrays.asList(serverApiWithRelogin.getExportPluginReferences(loginManager.getSessionID()));
	}

	@Override
	public List<ServerCommandReference> getServerCommandRefsLoaded() throws ServiceException {
		checkLogin();
		return Arrays.asList(serverApiWithRelogin.getServerCommandRefsLoaded(loginManager.getSessionID()));
	}

	@Override
	public ServerCommandReference getServerCommandRefLoaded(String serverCommandId) throws ServiceException {
		checkLogin();
		// Here the session ID comes first and the command ID second, the reverse of the container
		// methods above.
		return serverApiWithRelogin.getServerCommandRefLoaded(loginManager.getSessionID(), serverCommandId);
	}

	@Override
	public List<ServerCommandReference> getImportServerCommandRefLoaded(List<List<String>> typeFilters)
			throws ServiceException {
		checkLogin();
		// Convert typeFilters to arrays
		String[][] typeFiltersAsArray = typeFilters.stream().map(f -> f.toArray(new String[0]))
				.toArray(String[][]::new);
		// Each inner list becomes one String[] row, in the same order. For [["a","b"],["c"]] the
		// server receives {{"a","b"},{"c"}}, and an empty outer list sends a zero-length
		// String[][]. A null typeFilters or a null inner list fails with NullPointerException
		// before any remote call.
		return Arrays.asList(serverApiWithRelogin.getImportServerCommandRefLoaded(loginManager.getSessionID(),
				typeFiltersAsArray));
	}

	@Override
	public List<ServerCommandReference> getServerCommandRefsRegistered() throws ServiceException {
		checkLogin();
		return Arrays.asList(serverApiWithRelogin.getServerCommandRefsRegistered(loginManager.getSessionID()));
	}

	@Override
	public ServerMainConfiguration getServerConfiguration() throws ServiceException {
		checkLogin();
		// Shortcut for the MAIN_SYSTEM module. The generic result is cast to
		// ServerMainConfiguration, which throws ClassCastException if the server answers with
		// another ServerConfiguration subtype.
		return (ServerMainConfiguration) serverApiWithRelogin.getServerConfiguration(loginManager.getSessionID(),
				ServerConfigurationModule.MAIN_SYSTEM);
	}

	@Override
	public ServerConfiguration getServerConfiguration(ServerConfigurationModule configurationModule)
			throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getServerConfiguration(loginManager.getSessionID(), configurationModule);
	}

	public ServerConfiguration setServerConfiguration(ServerConfiguration serverConfiguration) throws ServiceException {
		checkLogin();
		// Sends the whole configuration object and returns whatever ServerConfiguration the server
		// sends back.
		return serverApiWithRelogin.setServerConfiguration(loginManager.getSessionID(), serverConfiguration);
	}

@Override
public InstalledTemplateCommand externalApplicationList(String externalApplicationId) throws CommandNotFoundException, NotAuthorizedException, ServiceException {
	checkLogin();
	// CommandNotFoundException and NotAuthorizedException from the server reach the caller through
	// the proxy. The exact NotAuthorizedException class first triggers one relogin and retry.
	return serverApiWithRelogin.externalApplicationList(loginManager.getSessionID(), externalApplicationId);
}

@Override
public InstalledTemplateCommand externalApplicationUpdate(InstalledTemplateCommand externalApplication,
		ExternalApplicationUpdateOperation updateOperation) throws CommandNotFoundException, NotAuthorizedException, ServiceException {
	checkLogin();
	// The command and the update operation are passed through unchanged after the session ID.
	return serverApiWithRelogin.externalApplicationUpdate(loginManager.getSessionID(), externalApplication, updateOperation);
}

	/**
	 * Check deep in the exception stack
	 * 
	 * @param e
	 * @return true if the {@link Exception} contains an
	 *         {@link InterruptedException}
	 */
	private static boolean containsInterruptedException(Throwable e) {
		// end of recursion reached
		if (e == null) {
			return false;
		}
		// Walks the cause chain one link per call. For a RuntimeException caused by an IOException
		// caused by an InterruptedException, the third call reaches the InterruptedException and
		// returns true. A chain that ends in null returns false.
		if (e instanceof InterruptedException) {
			return true;
		}
		return containsInterruptedException(e.getCause());
	}

	/**
	 * Connect to the server again and return true if the entire session should
	 * be reestablished
	 * 
	 * @param e
	 *            the exception from remote application
	 * @param remoteMethodName
	 * @return true if the session should be reestablished
	 * @throws ServiceException
	 * @throws NotAuthorizedException
	 */
	private boolean exceptionRelogin(Throwable e, String remoteMethodName) throws ServiceException,
			NotAuthorizedException {
		// check if exception is NotAuthorized
		if (e instanceof NotAuthorizedException) {
			// e is already known to be a NotAuthorizedException, so isAssignableFrom is true only
			// for that exact class. Any subclass fails this test and is rethrown for the caller to
			// handle.
			if (e.getClass().isAssignableFrom(NotAuthorizedException.class)) {
				// After reLogin, returning true tells the caller to make one more attempt.
				loginManager.reLogin();
				return true;
			} else { // Let more specific exception be handled by client
				throw (NotAuthorizedException) e;
			}
		}
		// Runs after the authorization check, so an exact NotAuthorizedException still gets its
		// relogin even if that type is also a ServiceException. Any other ServiceException reaches
		// the caller with no relogin and no logging.
		if (e instanceof ServiceException) {
			// Let the client handle serviceexceptions
			throw (ServiceException) e;
		}
		// Remove everything related to interrupted with new serviceexception
		if (containsInterruptedException(e)) {
			// Thrown without logging and without relogin, so an interrupted call fails once and is
			// not retried.
			throw new ServiceException(e);
		}
		// Depending on the type of wrapper the exception may or may not contain
		// information
		if (e.toString().indexOf(NotAuthorizedException.class.getName()) > 0) {
			// Text match for wrappers that carry the server's exception only as text. For a
			// toString of "X: com.zalvevio.client.thin.model.exceptions.NotAuthorizedException:
			// ..." indexOf gives 3, which passes the > 0 test. Only a match after the first
			// character counts.
			loginManager.reLogin();
			return true;
		}
		// Every remaining exception is logged at SEVERE with the method name and then wrapped. On
		// this path the caller always receives a ServiceException and no retry happens.
		logFailedInvocation(remoteMethodName);

		throw new ServiceException(e);

	}

	/**
	 * Overload for failures that have no throwable to attach.
	 */
	private void logFailedInvocation(String remoteMethodName) {
		logFailedInvocation(remoteMethodName, null);

	}

	/**
	 * The logger is looked up by the runtime class's package name on each call. The message is the
	 * method name or a longer context string built by the caller, with the throwable attached when
	 * one is given.
	 */
	private void logFailedInvocation(String remoteMethodName, Throwable t) {
		if (t == null) {
			Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE,
					"Invocation of remote server method failed " + remoteMethodName);
		} else {
			Logger.getLogger(this.getClass().getPackage().getName()).log(Level.SEVERE,
					"Invocation of remote server method failed " + remoteMethodName, t);

		}

	}

	@Override
	public LoginManager getLoginManager() {
		// Returns the same LoginManager that supplies session IDs here, so logging in or out
		// through it changes what checkLogin sees.
		return loginManager;
	}

	@Override
	public String execute(ServerCommandReference serverCommandReference) throws ServiceException {
		checkLogin();
		// Maps to the server's queueExecute and returns its String unchanged.
		return serverApiWithRelogin.queueExecute(loginManager.getSessionID(), serverCommandReference);
	}

	@Override
	public QualificationReport qualify(ServerCommandReference executionCandidate) throws NotLoggedInException,
			NotAuthorizedException, ServiceException {
		checkLogin();
		// Only the session ID and the candidate command are sent; the QualificationReport comes
		// straight from the server.
		return serverApiWithRelogin.qualify(loginManager.getSessionID(), executionCandidate);

	}

	@Override
	public SafeFileLocations listSafeFilesIn(SafeFileLocation safeFileLocation)
			throws SessionInvalidatedByAdminException, NotAuthorizedException, NoFilePermissionException,
			SafeFileNotFoundException, ServiceException {
		checkLogin();
		// The safe-file methods use the common pattern. Their server exceptions pass through
		// exceptionRelogin, which rethrows ServiceException subtypes unchanged and wraps most
		// other exceptions in a ServiceException.
		return serverApiWithRelogin.listSafeFilesIn(loginManager.getSessionID(), safeFileLocation);
	}

	@Override
	public SafeFileLocation createSafeFileDirectory(SafeFileLocation safeFileLocation, String directoryName)
			throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException,
			SafeFileNotFoundException, SafeFileAlreadyExistsException, ServiceException {
		checkLogin();
		return serverApiWithRelogin.createSafeFileDirectory(loginManager.getSessionID(), safeFileLocation,
				directoryName);
	}

	@Override
	public String getSafeFileAsString(SafeFileLocation safeFileLocation) throws SessionInvalidatedByAdminException,
			NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, ServiceException {
		checkLogin();
		return serverApiWithRelogin.getSafeFileAsString(loginManager.getSessionID(), safeFileLocation);
	}

	@Override
	public SafeFileMetadata getSafeFileMetadata(SafeFileLocation safeFileLocation)
			throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException,
			SafeFileNotFoundException, ServiceException {
		checkLogin();
		return serverApiWithRelogin.getSafeFileMetadata(loginManager.getSessionID(), safeFileLocation);
	}

	@Override
	public void deleteSafeFiles(List<SafeFileLocation> safeFileLocations) throws SessionInvalidatedByAdminException,
			NoFilePermissionException, NotAuthorizedException, ServiceException {
		checkLogin();
		// The whole list goes in one remote call; an empty list is still sent to the server.
		serverApiWithRelogin.deleteSafeFiles(loginManager.getSessionID(), safeFileLocations);
	}

	@Override
	public ScheduledCommand scheduleManagerAdd(ServerCommandReference serverCommandReference,
			JobScheduleManifest jobManifest) throws NotLoggedInException, NotAuthorizedException, ServiceException {
		checkLogin();
		// Session ID first, then the command reference and its schedule manifest.
		return serverApiWithRelogin.scheduleManagerAdd(loginManager.getSessionID(), serverCommandReference, jobManifest);
	}

	@Override
	public List<ImportPluginReference> getImportPluginReferences() throws NotLoggedInException,
			NotAuthorizedException, ServiceException {
		checkLogin();
		// Same fixed-size Arrays.asList wrapping as the export plugin lists, with the same
		// non-null requirement on the server's array.
		return Arrays.asList(serverApiWithRelogin.getImportPluginReferences(loginManager.getSessionID()));
	}

	@Override
	public ServerInformation getServerInformation() throws ServiceException {
		ServerInformation res = null;
		try {
			// Called directly on getServerApi(), not through the proxy and without checkLogin. It
			// works before login and never triggers a relogin retry.
			res = getServerApi().getServerInformation();
		} catch (ServiceException e) {
			// Allow services errors to pass scathless through
			throw e;
		} catch (Exception e) {
			// Wrap any other failure in a ServiceException
			throw new ServiceException(e);
		}
		return res;
	}

	@Override
	public List<ClcProcessReflection> getSessionProcesses() throws SessionInvalidatedByAdminException,
			NotAuthorizedException, ServiceException {
		checkLogin();
		UserProcesses res = serverApiWithRelogin.getSessionProcesses(loginManager.getSessionID());
		// A null UserProcesses yields null, not an empty list. Otherwise its array is wrapped as a
		// fixed-size list.
		return res == null ? null : Arrays.asList(res.getUserProcesses());
	}

	@Override
	public ServerStatus getServerStatus() throws SessionInvalidatedByAdminException, NotAuthorizedException,
			ServiceException {
		checkLogin();
		return serverApiWithRelogin.getServerStatus(loginManager.getSessionID());
	}

	@Override
	public List<ServerExecutionEnvironment> getExecutionEnvironments() throws NotLoggedInException,
			NotAuthorizedException, ServiceException {
		checkLogin();
		return serverApiWithRelogin.getExecutionEnvironments(loginManager.getSessionID());
	}

	@Override
	public ClcProcessReflection getSessionProcess(String processID) throws NotLoggedInException,
			NotAuthorizedException, ServiceException, ProcessNotFoundException {
		checkLogin();
		final ClcProcessReflection res = serverApiWithRelogin.getSessionProcess(loginManager.getSessionID(), processID);
		// A null answer from the server becomes ProcessNotFoundException, so this method never
		// returns null.
		if (res == null)
			throw new ProcessNotFoundException();
		return res;
	}

	@Override
	public ScheduledCommandReferences scheduleManagerListRef(ApiCacheId cacheId) throws ServiceException {
		checkLogin();
		// Maps to the server's scheduleManagerListRefs; cacheId is passed through unchanged.
		return serverApiWithRelogin.scheduleManagerListRefs(loginManager.getSessionID(), cacheId);
	}

	@Override
	public ClcProcessReflection scheduleManagerGetLogStat(String serverProcessId) throws ProcessNotFoundException,
			NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException {
		checkLogin();
		// Unlike getSessionProcess, a null from the server is returned as is rather than turned
		// into ProcessNotFoundException.
		return serverApiWithRelogin.scheduleManagerGetLogStat(loginManager.getSessionID(), serverProcessId);
	}

	@Override
	public ScheduledCommand scheduleManagerGet(String scheduledCommandId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.scheduleManagerGet(loginManager.getSessionID(), scheduledCommandId);
	}

	@Override
	public ScheduledCommands scheduleManagerList(ApiCacheId cacheId) throws ServiceException, NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin.scheduleManagerList(loginManager.getSessionID(), cacheId);
	}

	@Override
	public ThinBinaryData generateSystemInformationArchive(SystemInformationQuery systemInformationQuery)
			throws ServiceException, NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin
				.generateSystemInformationArchive(loginManager.getSessionID(), systemInformationQuery);
	}

	@Override
	public List<ThinPluginDescriptor> getInstalledPlugins() throws ServiceException, NotAuthorizedException {
		checkLogin();
		// The server already answers with a List here, so it is returned directly with no
		// Arrays.asList wrapping.
		return serverApiWithRelogin.getInstalledPlugins(loginManager.getSessionID());
	}

	@Override
	public void doStopProcess(String processID) throws ServiceException, NotAuthorizedException {
		checkLogin();
		// Stop, suspend, resume and remove-terminated each send only the session and process ID
		// and return nothing; failures surface as exceptions from the proxy.
		serverApiWithRelogin.doStopProcess(loginManager.getSessionID(), processID);
	}

	@Override
	public void doSuspendProcess(String processID) throws ServiceException, NotAuthorizedException {
		checkLogin();
		serverApiWithRelogin.doSuspendProcess(loginManager.getSessionID(), processID);
	}

	@Override
	public ServerCommandOutput getProcessOutput(String processID) throws ServiceException, NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin.getProcessOutput(loginManager.getSessionID(), processID);
	}

	@Override
	public ServerCommandOutput getProcessOutputType(String processID) throws ServiceException, NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin.getProcessOutputType(loginManager.getSessionID(), processID);
	}

	@Override
	public ClcUrlParsed parseClcUrl(ClcUrlParameter clcUrlParameter) throws ServiceException, NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin.parseClcUrl(loginManager.getSessionID(), clcUrlParameter);
	}

	@Override
	public void doRemoveTerminatedProcess(String processID) throws ServiceException, NotAuthorizedException {
		checkLogin();
		serverApiWithRelogin.doRemoveTerminatedProcess(loginManager.getSessionID(), processID);

	}

	@Override
	public LogQueryResult auditLogQuery(LogQuery logQuery) throws ServiceException, NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin.auditLogQuery(loginManager.getSessionID(), logQuery);
	}

	@Override
	public void scheduleManagerRemove(String scheduleId) throws ServiceException, NotAuthorizedException {
		checkLogin();
		serverApiWithRelogin.scheduleManagerRemove(loginManager.getSessionID(), scheduleId);

	}

	@Override
	public String scheduleManagerRun(String scheduleId) throws ServiceException, NotAuthorizedException {
		checkLogin();
		// Returns the String from the server's scheduleManagerRun unchanged.
		return serverApiWithRelogin.scheduleManagerRun(loginManager.getSessionID(), scheduleId);
	}

	@Override
	public CommandExecutionLog scheduleManagerGetLog(String serverProcessId) throws ServiceException,
			NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin.scheduleManagerGetLog(loginManager.getSessionID(), serverProcessId);
	}

	@Override
	public ScheduledCommand scheduleManagerUpdate(ScheduledCommand scheduledCommand) throws ServiceException,
			NotAuthorizedException {
		checkLogin();
		return serverApiWithRelogin.scheduleManagerUpdate(loginManager.getSessionID(), scheduledCommand);
	}

	@Override
	public void doResumeProcess(String processID) throws ServiceException, NotAuthorizedException {
		checkLogin();
		serverApiWithRelogin.doResumeProcess(loginManager.getSessionID(), processID);
	}

	public void initializeSoapService(String host, String port, ClassLoader pluginClassLoader,
			String streamingAttachmentTempDir) {
		// Hands host, port, plugin class loader and attachment temp directory to
		// ServicePortKeeper.assignCommonServicePort. It calls neither checkLogin nor the proxy, so
		// it can run before any login.
		ServicePortKeeper.assignCommonServicePort(host, port, new AssignServicePortCallBack() {

			@Override
			public void assignServicePortSucceeded(CLCServerApi servicePort, SecurityWarnings warnings) {
			}

			@Override
			public void assignServicePortFailed(ServiceException ServiceException) {
			}
		}, pluginClassLoader, streamingAttachmentTempDir);
	}

	@Override
	public TransportPersistenceContainer createContainerBefore(String pmId, String containerId, String containerName,
			String refId) throws ServiceException {
		checkLogin();
		// This overload maps to the server's createContainer. It names the model, parent container
		// and reference position by string IDs instead of CLCObjectReference, with the session ID
		// last.
		return serverApiWithRelogin.createContainer(pmId, containerId, containerName, refId,
				loginManager.getSessionID());
	}

	@Override
	public TransportPersistenceContainer createContainerBeforeIfNotExist(String pmId, String containerId,
			String containerName, String refId) throws ServiceException {
		checkLogin();
		// Maps to the server's createContainerIfNotExist with the same string ID arguments as the
		// overload above.
		return serverApiWithRelogin.createContainerIfNotExist(pmId, containerId, containerName, refId,
				loginManager.getSessionID());
	}

	@Override
	public String moveBefore(String pmId, String parentContainerId, String containerId, String structureId,
			String refId, boolean sourceIsRecycleBIn) throws ServiceException {
		checkLogin();
		// Forwards the IDs and the recycle-bin flag in the order the server signature expects,
		// with the session ID last, and returns the server's String.
		return serverApiWithRelogin.moveBefore(pmId, parentContainerId, containerId, structureId, refId,
				sourceIsRecycleBIn, loginManager.getSessionID());
	}

	@Override
	public void removeDirect(String pmId, String parentContainerId, String structureId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.removeDirect(pmId, parentContainerId, structureId, loginManager.getSessionID());
	}

	@Override
	public void removeFromRecycleBin(String pmId, String structureId, String recycleBinId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.removeFromRecycleBin(pmId, structureId, recycleBinId, loginManager.getSessionID());
	}

	@Override
	public TransportRecycleBin getRecycleBin(String pmId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getRecycleBin(pmId, loginManager.getSessionID());
	}

	@Override
	public List<TransportPersistenceModel> listPersistenceModels() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.listPersistenceModels(loginManager.getSessionID());
	}

	/**
	 * The three recycle-bin emptying variants work by model, by model and bin ID, and across all
	 * bins of a model. Each is a single remote call.
	 */
	@Override
	public void emptyRecycleBin(String persistenceModelId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.emptyRecycleBin(persistenceModelId, loginManager.getSessionID());
	}

	@Override
	public void emptyRecycleBinById(String persistenceModelId, String recycleBinId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.emptyRecycleBinById(persistenceModelId, recycleBinId, loginManager.getSessionID());
	}

	@Override
	public void emptyAllRecycleBins(String pmId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.emptyAllRecycleBins(pmId, loginManager.getSessionID());
	}

	@Override
	public List<TransportPersistenceStructure> list(String pmId, String containerId, boolean isInRecycleBin)
			throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.list(pmId, containerId, isInRecycleBin, loginManager.getSessionID());
	}

	@Override
	public TransportPersistenceContainerPathList getAllContainers(String pmId, String containerId,
			List<String> exclude, int level) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getAllContainers(pmId, containerId, exclude, level, loginManager.getSessionID());
	}

	@Override
	public String renameChild(String pmId, String containerId, String elementId, String newName)
			throws ServiceException {
		checkLogin();
		// Here the session ID sits before newName, not last, to match the server signature.
		// Swapping them would send the new name as the session.
		return serverApiWithRelogin.renameChild(pmId, containerId, elementId, loginManager.getSessionID(), newName);
	}

	@Override
	public void sort(String pmId, String containerId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.sort(pmId, containerId, loginManager.getSessionID());

	}

	@Override
	public int allocateObjectId(String pmId, String containerId, String elementId) throws ServiceException {
		checkLogin();
		// Returns the int the server allocates; no local counter is kept.
		return serverApiWithRelogin.allocateObjectId(pmId, containerId, elementId, loginManager.getSessionID());
	}

	@Override
	public boolean exists(String pmId, String elementId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.exists(pmId, elementId, loginManager.getSessionID());
	}

	@Override
	public void invalidateUserHttpSession(String userSessionIdToBeInvalidated, String invalidationReason)
			throws ServiceException {
		checkLogin();
		// The caller's own session ID goes first, followed by the session to be invalidated and
		// the reason text.
		serverApiWithRelogin.invalidateUserHttpSession(loginManager.getSessionID(), userSessionIdToBeInvalidated,
				invalidationReason);

	}

	@Override
	public List<TransportPersistenceStructure> fetch(String pmId, String structureId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.fetch(pmId, structureId, loginManager.getSessionID());
	}

	@Override
	public TransportPersistenceElement insertFileBefore(String pmId, String containerId, ThinBinaryData file,
			String refId) throws ServiceException {
		checkLogin();
		// Maps to the server's insertFileObjectBefore; the file data travels in the same request.
		return serverApiWithRelogin.insertFileObjectBefore(pmId, containerId, file, refId, loginManager.getSessionID());
	}

	@Override
	public List<TransportPersistenceStructureScore> searchWithScore(String persistenceModelId, String query, int start,
			int max) throws ServiceException {
		checkLogin();
		// start and max pass straight to the server with no local bounds check, so any int values
		// reach it as given.
		return serverApiWithRelogin.searchWithScore(persistenceModelId, query, start, max,
				loginManager.getSessionID());
	}

	@Override
	public List<TransportSearchResult> searchForProperties(String persistenceModelId, String query, int start, int max)
			throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.searchForProperties(persistenceModelId, query, start, max,
				loginManager.getSessionID());

	}

	@Override
	public ThinBinaryData export(String pmId, String containerId, String structureId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.export(pmId, containerId, structureId, loginManager.getSessionID());
	}

	@Override
	public void waitForIndexThreadsToFinish(String pmId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.waitForIndexThreadsToFinish(pmId, loginManager.getSessionID());

	}

	@Override
	public byte[] getAllAttributes(String pmId) throws ServiceException {
		checkLogin();
		// Attributes travel as raw byte arrays; this class neither encodes nor decodes them.
		return serverApiWithRelogin.getAllAttributes(pmId, loginManager.getSessionID());
	}

	@Override
	public byte[] getAttribute(String pmId, String attributeId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getAttribute(pmId, attributeId, loginManager.getSessionID());
	}

	@Override
	public void insertAttribute(String pmId, byte[] attribute) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.insertAttribute(pmId, attribute, loginManager.getSessionID());
	}

	@Override
	public void removeAttribute(String pmId, byte[] attribute) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.removeAttribute(pmId, attribute, loginManager.getSessionID());
	}

	@Override
	public List<TransportPermissionObject> getPermissions(String pmId, String containerId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getPermissions(pmId, containerId, loginManager.getSessionID());
	}

	@Override
	public void setPermissions(String pmId, String containerId, String groupId, boolean canRead, boolean canWrite,
			boolean recurse) throws ServiceException {
		checkLogin();
		// The three flags go in the order canRead, canWrite, recurse. Swapping arguments here
		// changes the permission sent.
		serverApiWithRelogin.setPermissions(pmId, containerId, groupId, canRead, canWrite, recurse,
				loginManager.getSessionID());
	}

	@Override
	public List<String> getAllGroups() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getAllGroups(loginManager.getSessionID());
	}

	@Override
	public List<String> getGroups(String userId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getGroups(userId, loginManager.getSessionID());
	}

	@Override
	public List<String> getUsersInGroup(String groupId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getUsersInGroup(groupId, loginManager.getSessionID());
	}

	@Override
	public List<String> getUsers() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getUsers(loginManager.getSessionID());
	}

	@Override
	public void removeUser(String userId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.removeUser(userId, loginManager.getSessionID());
	}

	@Override
	public void addGroup(String groupId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.addGroup(groupId, loginManager.getSessionID());
	}

	@Override
	public void addUser(String userId, String password, UserMetainformation userMetainformation)
			throws ServiceException {
		checkLogin();
		// The password and metadata are sent as given, with no local validation.
		serverApiWithRelogin.addUser(userId, password, userMetainformation, loginManager.getSessionID());
	}

	@Override
	public void addUserToGroup(String userId, String groupId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.addUserToGroup(userId, groupId, loginManager.getSessionID());
	}

	@Override
	public boolean canEditUsersAndGroups() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.canEditUsersAndGroups(loginManager.getSessionID());
	}

	@Override
	public void removeGroup(String groupId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.removeGroup(groupId, loginManager.getSessionID());
	}

	@Override
	public void removeUserFromGroup(String userId, String groupId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.removeUserFromGroup(userId, groupId, loginManager.getSessionID());
	}

	@Override
	public void setPassword(String userId, String password) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.setPassword(userId, password, loginManager.getSessionID());
	}

	@Override
	public void setRootPassword(String currentPassword, String newPassword) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.setRootPassword(currentPassword, newPassword, loginManager.getSessionID());
	}

	@Override
	public boolean isAdmin() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.isAdmin(loginManager.getSessionID());
	}

	@Override
	public String getAdminGroupID() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getAdminGroupID(loginManager.getSessionID());
	}

	@Override
	public byte[] fetchLazyByteArray(String pmId, String main_id, int obj_id) throws ServiceException {
		checkLogin();
		byte[] res = null;
		try {
			// Called directly on getServerApi() instead of the proxy, so this method applies its
			// own retry policy and re-reads getSessionID() for each attempt.
			res = getServerApi().fetchLazyByteArray(pmId, main_id, obj_id, loginManager.getSessionID());
		} catch (final Exception e) {
			// No ServiceException or ServerSideException anywhere in the cause chain means the
			// failure is not from the server's own handling. It is logged with the throwable and
			// the same call is tried once more directly. An exception from that second attempt
			// propagates out of the method.
			if (!causedByServerSideException(e)) {
				logFailedInvocation("fetchLazyByteArray - trying again!, pmId=" + pmId + ",main_id=" + main_id
						+ ",obj_id=" + obj_id, e);
				res = getServerApi().fetchLazyByteArray(pmId, main_id, obj_id, loginManager.getSessionID());

			} else if (exceptionRelogin(e, "fetchLazyByteArray")) {
				// Server-side failure. exceptionRelogin rethrows ServiceExceptions and wraps most
				// others, and only for an authorization loss returns true after reLogin. That
				// leads to this single retry with a freshly read session ID.
				res = getServerApi().fetchLazyByteArray(pmId, main_id, obj_id, loginManager.getSessionID());
			}
		}
		// res can be null here only when an attempt that succeeded returned null.
		return res;
	}

	@Override
	public TransportObjectByteArray fetchLazyObjectByteArray(String pmId, String main_id, int obj_id)
			throws ServiceException {
		checkLogin();
		TransportObjectByteArray res = null;
		try {
			// Same two-path retry as fetchLazyByteArray: direct retry for failures not from the
			// server, relogin decision for server-side ones.
			res = getServerApi().fetchLazyObjectByteArray(pmId, main_id, obj_id, loginManager.getSessionID());
		} catch (final Exception e) {
			if (!causedByServerSideException(e)) {
				logFailedInvocation("fetchLazyObjectByteArray - trying again!, pmId=" + pmId + ",main_id=" + main_id
						+ ",obj_id=" + obj_id, e);
				res = getServerApi().fetchLazyObjectByteArray(pmId, main_id, obj_id, loginManager.getSessionID());

			} else if (exceptionRelogin(e, "fetchLazyObjectByteArray")) {
				res = getServerApi().fetchLazyObjectByteArray(pmId, main_id, obj_id, loginManager.getSessionID());
			}
		}
		return res;
	}

	@Override
	public TransportNeighborhoodMap fetchLazyByteArrayNeighborhood(String pmId, String main_id, int obj_id,
			long max_size) throws ServiceException {
		checkLogin();
		TransportNeighborhoodMap res = null;
		try {
			// max_size is forwarded with every attempt; the retry paths match fetchLazyByteArray.
			res = getServerApi().fetchLazyByteArrayNeighborhood(pmId, main_id, obj_id, max_size,
					loginManager.getSessionID());
		} catch (final Exception e) {
			if (!causedByServerSideException(e)) {
				logFailedInvocation("fetchLazyByteArray - trying again!, pmId=" + pmId + ",main_id=" + main_id
						+ ",obj_id=" + obj_id + ", max_size=" + max_size, e);
				res = getServerApi().fetchLazyByteArrayNeighborhood(pmId, main_id, obj_id, max_size,
						loginManager.getSessionID());

			} else if (exceptionRelogin(e, "fetchLazyByteArrayNeighborhood")) {
				res = getServerApi().fetchLazyByteArrayNeighborhood(pmId, main_id, obj_id, max_size,
						loginManager.getSessionID());
			}
		}
		return res;
	}

	@Override
	public void addLazyObject(String pmId, byte[] lazyObject, String mainId, int objId) throws ServiceException {
		checkLogin();
		try {
			// Same retry policy with no return value. The same lazyObject bytes are sent again on
			// either retry path.
			getServerApi().addLazyObject(pmId, lazyObject, mainId, objId, loginManager.getSessionID());
		} catch (final Exception e) {
			if (!causedByServerSideException(e)) {
				logFailedInvocation("addLazyObject - trying again!, pmId=" + pmId + ",objId=" + objId, e);
				getServerApi().addLazyObject(pmId, lazyObject, mainId, objId, loginManager.getSessionID());

			} else if (exceptionRelogin(e, "addLazyObject")) {
				getServerApi().addLazyObject(pmId, lazyObject, mainId, objId, loginManager.getSessionID());
			}
		}
	}

	@SuppressWarnings("unused")
	private void writeDebug(final String pmId, final byte[] lazyObject, final String mainId, final long begin) {
		System.out.println("SEVERE: addLazyObject() failed;pmId=" + pmId + ", mainId=" + mainId
				+ ", objId = objId lazyObject.length=" + lazyObject.length + ", execution-time/ms="
				+ Long.toString(System.currentTimeMillis() - begin));

	}

	@Override
	public void commitUpdate(String pmId, String containerId, String id, byte[] document, int elementCount)
			throws ServiceException {
		checkLogin();
		// The document bytes and elementCount go to the server unchanged along with the IDs.
		serverApiWithRelogin.commitUpdate(pmId, containerId, id, document, elementCount, loginManager.getSessionID());
	}

	@Override
	public void commitInsert(String pmId, String containerId, String id, byte[] document, int elementCount)
			throws ServiceException {
		checkLogin();
		serverApiWithRelogin.commitInsert(pmId, containerId, id, document, elementCount, loginManager.getSessionID());

	}

	@Override
	public TransportInsertResult startInsertBefore(String pmId, String containerId, TransportPersistenceElement holder,
			String reference) throws ServiceException {
		checkLogin();
		// Returns the server's TransportInsertResult for the holder and reference passed in.
		return serverApiWithRelogin.startInsertBefore(pmId, containerId, holder, reference,
				loginManager.getSessionID());
	}

	@Override
	public void startUpdate(String pmId, String containerId, TransportPersistenceElement holder) throws ServiceException {
		checkLogin();
		// The holder is sent unchanged with the model and container IDs.
		serverApiWithRelogin.startUpdate(pmId, containerId, holder, loginManager.getSessionID());

	}

	@Override
	public boolean permissionsSupport(String pmId) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.permissionsSupport(pmId, loginManager.getSessionID());
	}

	@Override
	public TransportPersistenceStructure insertCopyBefore(String pmId, String containerId, String origPmId,
			boolean isInRecycleBin, String structId, String refId) throws ServiceException {
		checkLogin();
		// Both model IDs, the recycle-bin flag, the structure ID and the reference ID go in server
		// order, with the session ID last.
		return serverApiWithRelogin.insertCopyBefore(pmId, containerId, origPmId, isInRecycleBin, structId, refId,
				loginManager.getSessionID());
	}

	// Recursively go through stacktrace to determine the wrappers and
	// try to find a serverside exception
	private static boolean causedByServerSideException(Throwable ex) {
		// Exception is checked serverside or explicitly thrown. We should pass
		// it to the client
		if ((ex instanceof ServiceException) || (ex instanceof ServerSideException)) {
			// Either exception type anywhere in the chain makes the failure count as coming from
			// the server, which routes it to exceptionRelogin instead of a plain retry.
			return true;
		}
		// Should not in principle happen, but if it does we will avoid an
		// endless loop
		Throwable cause = ex.getCause();
		if (cause == null || cause.equals(ex)) {
			return false;
		}
		// A RuntimeException wrapping a ServerSideException returns true on the second call. An
		// IOException with no cause returns false on the first.
		return causedByServerSideException(cause);
	}

	public ServerProcessManagerProcesses getProcessManagerProcesses() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.getProcessManagerProcesses(loginManager.getSessionID());
	}

	@Override
	public QualificationReportWorkflow workflowManagerInstall(InstalledWorkflowPlugin newWorkflow)
			throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.workflowManagerInstall(loginManager.getSessionID(), newWorkflow);
	}

	@Override
	public InstalledWorkflows workflowManagerList() throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.workflowManagerList(loginManager.getSessionID());
	}

	@Override
	public void workflowManagerUnInstall(String installedWorkflowPluginId) throws ServiceException {
		checkLogin();
		serverApiWithRelogin.workflowManagerUnInstall(loginManager.getSessionID(), installedWorkflowPluginId);
	}

	@Override
	public QualificationReportWorkflow workflowManagerUpdate(String pluginToUpdateId,
			InstalledTemplateCommand updatedCommand) throws ServiceException {
		checkLogin();
		return serverApiWithRelogin.workflowManagerUpdate(loginManager.getSessionID(), pluginToUpdateId, updatedCommand);
	}

	@Override
	public MigrationResults workflowManagerMigrate(String pluginToMigrateId, MigrationType migrationType)
			throws ServiceException {
		checkLogin();
		// migrationType passes through unchanged; the MigrationResults come from the server.
		return serverApiWithRelogin.workflowManagerMigrate(loginManager.getSessionID(), pluginToMigrateId,
				migrationType);
	}

	@Override
	public ClcUrlParameter uploadToSafeFile(ClcUrlParameterWithAttachment sourceFile,
			SafeFileLocation destinationFolder, SafeFileCopyOption destinationConflictHandlingOption)
			throws SafeFileAlreadyExistsException, ServiceException {
		checkLogin();
		// Maps to the server's uploadToSafeFileLocation; the conflict-handling option is forwarded
		// as is.
		return serverApiWithRelogin.uploadToSafeFileLocation(loginManager.getSessionID(), sourceFile, destinationFolder,
				destinationConflictHandlingOption);
	}

	@Override
	public int getCount(String PersistenceModelId, String persistenceContainerId, boolean isInRecycleBin)
			throws NotAuthorizedException, ServiceException {
		// This method and the next six call the proxy without checkLogin. A logged-out facade does
		// not raise NotLoggedInException here; the call goes to the server with whatever
		// getSessionID returns.
		return serverApiWithRelogin.getCount(PersistenceModelId, persistenceContainerId, isInRecycleBin,
				loginManager.getSessionID());
	}

	@Override
	public List<TransportPersistenceModelFeature> getFeatureSupportForPersistenceModel(String persistenceModelId)
			throws NotAuthorizedException, ServiceException {
		return serverApiWithRelogin.getFeatureSupportForPersistenceModel(persistenceModelId,
				loginManager.getSessionID());
	}

	@Override
	public TransportPersistenceContainer recycleBinGetOriginalContainer(String persistenceModelId,
			String persistenceStructureId, String recycleBinId) throws NotAuthorizedException, ServiceException {
		return serverApiWithRelogin.recycleBinGetOriginalContainer(persistenceModelId, persistenceStructureId,
				recycleBinId, loginManager.getSessionID());
	}

	@Override
	public Date recycleBinGetRemoveTime(String persistenceModelId, String persistenceStructureId, String recycleBinId)
			throws NotAuthorizedException, ServiceException {
		return serverApiWithRelogin.recycleBinGetRemoveTime(persistenceModelId, persistenceStructureId, recycleBinId,
				loginManager.getSessionID());
	}

	@Override
	public String recycleBinGetUser(String persistenceModelId, String persistenceStructureId, String recycleBinId)
			throws NotAuthorizedException, ServiceException {
		return serverApiWithRelogin.recycleBinGetUser(persistenceModelId, persistenceStructureId, recycleBinId,
				loginManager.getSessionID());
	}

	@Override
	public void recycleBinEmptyStructuresOlderThan(String persistenceModelId, long milliseconds, String recycleBinId)
			throws NotAuthorizedException, ServiceException {
		// milliseconds is forwarded unchanged as a long, together with the model and bin IDs.
		serverApiWithRelogin.recycleBinEmptyStructuresOlderThan(persistenceModelId, milliseconds, recycleBinId,
				loginManager.getSessionID());
	}

	@Override
	public List<TransportRecycleBin> listRecycleBins(String persistenceModelId)
			throws NotAuthorizedException, ServiceException {
		return serverApiWithRelogin.listRecycleBins(persistenceModelId, loginManager.getSessionID());
	}

	@Override
	public TransportPersistenceStructure getObjectFromPath(String[] path, String pmId, String containerId)
			throws ServiceException {
		checkLogin();
		// The path array is sent as given; an empty array reaches the server unchanged.
		return serverApiWithRelogin.getObjectFromPath(path, pmId, containerId, loginManager.getSessionID());
	}

	@Override
	public BulkInvocationResult bulkServerApiInvocation(BulkInvocationRequest bulkInvocationRequest)
			throws ServiceException {
		checkLogin();
		// Carries a batch of invocations in one request. After a relogin, the proxy retries the
		// whole batch once.
		return serverApiWithRelogin.bulkServerApiInvocation(loginManager.getSessionID(), bulkInvocationRequest);
	}

	@Override
	public PluginSettings settingWrite(PluginSettings pluginSettings) throws ConcurrentUpdateException,
			NotAuthorizedException, PluginSettingValidationException, ServiceException {
		checkLogin();
		// ConcurrentUpdateException and PluginSettingValidationException come from the server
		// through the proxy. On success the settings the server sends back are returned.
		return serverApiWithRelogin.settingWrite(loginManager.getSessionID(), pluginSettings);
	}

	@Override
	public PluginSettings settingRead(PluginSettingsId pluginSettingsId)
			throws ObjectNotFoundException, ServiceException {
		checkLogin();
		return serverApiWithRelogin.settingRead(loginManager.getSessionID(), pluginSettingsId);
	}

	@Override
	public PluginSettings settingRemove(PluginSettingsId pluginSettingsId)
			throws ObjectNotFoundException, NotAuthorizedException, ServiceException {
		checkLogin();
		// Returns the PluginSettings the server reports for the removed ID.
		return serverApiWithRelogin.settingRemove(loginManager.getSessionID(), pluginSettingsId);
	}

	@Override
	public List<PluginSettings> settingsList() throws NotAuthorizedException, ServiceException {
		checkLogin();
		return serverApiWithRelogin.settingsList(loginManager.getSessionID());
	}

	@Override
	public void convertToCompressedPackedFile(String persistenceModelId, String persistenceStructureId)
			throws NotAuthorizedException, ServiceException {
		checkLogin();
		// The compressed and uncompressed conversions differ only in the server method called;
		// both take the model and structure IDs.
		serverApiWithRelogin.convertToCompressedPackedFile(persistenceModelId, persistenceStructureId,
				loginManager.getSessionID());
	}

	@Override
	public void convertToUncompressedPackedFile(String persistenceModelId, String persistenceStructureId)
			throws NotAuthorizedException, ServiceException {
		checkLogin();
		serverApiWithRelogin.convertToUncompressedPackedFile(persistenceModelId, persistenceStructureId,
				loginManager.getSessionID());
	}

}
