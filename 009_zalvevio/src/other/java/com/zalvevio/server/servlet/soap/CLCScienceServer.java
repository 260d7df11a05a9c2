/*
 * Serves the server API as a SOAP web service with MTOM attachments. Most operations first resolve
 * the caller's session from the session id, using the HTTP request and servlet context taken from
 * the injected WebServiceContext. They then hand the work to singleton services such as
 * ProcessService, ModelService, AdminHelper and WorkflowInstallManager. Plugin descriptors that
 * carry a Base64 icon are rebuilt into attachment-backed descriptors, so the icon bytes travel as
 * a binary attachment rather than as text. A static abortRequested flag, shared by every request,
 * is copied into a local at the start of several loops and cuts them short when set.
 * workflowManagerList can flip that flag depending on Resolver.counter.
 */
package com.zalvevio.server.servlet.soap;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.CLCObjectPath;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.CloneTransport;
import com.zalvevio.client.thin.model.CommonBeanSerialization;
import com.zalvevio.client.thin.model.GwtWhitelist;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.editor.elementinfo.EditableCLCObject;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.importexport.ExportPluginReference;
import com.zalvevio.client.thin.model.importexport.ImportPluginReference;
import com.zalvevio.client.thin.model.legacy.CLCObjectReferences;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.persistence.TransportInsertResult;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceElement;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructure;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceStructureScore;
import com.zalvevio.client.thin.model.persistence.TransportRecycleBin;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.query.ModelQueryResults;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.log.Log;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.managers.WorkflowInstallManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.SoapWhitelist;
import com.zalvevio.server.model.plugin.ThinPluginDescripterAttachment;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ClientExceptionHelper;
import com.zalvevio.server.services.InformationService;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.soap.CLCServerApi;
import com.zalvevio.server.tools.ApiClcUrlParser;
import com.zalvevio.server.tools.diagnostics.ConsistencyCheck;
import com.sun.xml.ws.developer.StreamingAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOM;

import org.apache.commons.codec.binary.Base64;

@WebService(targetNamespace = "http://soap.zalvevio.com/")
@StreamingAttachment(parseEagerly = true, memoryThreshold = 20000000L)
@XmlSeeAlso(SoapWhitelist.class)
@MTOM
public class CLCScienceServer implements CLCServerApi {

	/**
	 * Injected by the JAX-WS runtime. getRC, getSC and getInboundAttachmentsForCleanup read its
	 * message context, which only describes a request while a web method runs on the current
	 * thread.
	 */
	@Resource
	private WebServiceContext webServiceContext;
	/**
	 * Static and mutable, so one value is seen by every request and instance. The loops below read
	 * it once into a local at entry, so a change made mid-call does not affect a loop already
	 * running.
	 */
	public static boolean abortRequested;

	/**
	 * Excluded from the published operations. Its body is empty, so a direct Java call does
	 * nothing.
	 */
	@WebMethod(exclude = true)
	public void types(GwtWhitelist list) throws ServiceException {
	}

	/**
	 * Excluded from the published operations. It unconditionally throws IllegalStateException,
	 * with STRINGS[0] as the message.
	 */
	@WebMethod(exclude = true)
	public CommonBeanSerialization javaBeanXMLDecode(String sessionID, String xmlEncoding) throws ServiceException {
		throw new IllegalStateException(STRINGS[0]);
	}

	/**
	 * The session check runs first, so only a caller whose id resolves reaches the process manager
	 * listing.
	 */
	public ServerProcessManagerProcesses getProcessManagerProcesses(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		return ProcessService.getInstance().getProcessManagerJobs(session);
	}

	/**
	 * Throws IllegalStateException with STRINGS[0], as do the tree, object and process-move
	 * operations that follow; callers receive a fault instead of a result.
	 */
	public ModelQueryResults query(String sessionId, String _query) throws ServiceException {
		throw new IllegalStateException(STRINGS[0]);
	}

	public List<CLCTreeItem> getTreeItem(List<ClcUrlParameter> clcUrlEncoded, String sessionId) throws ServiceException {
		throw new IllegalStateException(STRINGS[0]);
	}

	public CLCTreeItem getTreeItems(CLCObjectReference objectReference, ClcObjectTypeConstraints constraintsType0, String sessionId) throws ServiceException {
		throw new IllegalStateException(STRINGS[0]);
	}

	public CLCObjectPath getTreeItemPath(ClcUrlParameter clcUrlEncoded, String sessionId) throws ServiceException {
		throw new IllegalStateException(STRINGS[0]);
	}

	public ClcObjectThin getClcObjectThin(CLCObjectReference objectReference, String sessionId) throws ServiceException {
		throw new IllegalStateException(STRINGS[0]);
	}

	public EditableCLCObject updateObject(EditableCLCObject object, String sessionId) throws ServiceException {
		throw new IllegalStateException(STRINGS[0]);
	}

	public ServerProcessManagerProcesses processManagerMoveProcessForward(String sessionId, ClcProcessReflection processId) throws ServiceException {

		throw new IllegalStateException(STRINGS[0]);
	}

	public ServerProcessManagerProcesses processManagerMoveProcessBackward(String sessionId, ClcProcessReflection processId) throws ServiceException {

		throw new IllegalStateException(STRINGS[0]);
	}

	/**
	 * query the audit log
	 *
	 * @param sessionId the session, has to be an admin
	 * @param query     the query
	 * @return the log query result
	 */
	public LogQueryResult auditLogQuery(String sessionId, LogQuery query) throws ServiceException {
		// The admin check must come before the select. The log query only runs if the check
		// returns normally.
		AdminHelper.checkAdminPermission(sessionId, this.getRC(), this.getSC());
		return Log.select(query);
	}

	/**
	 * Executes a server command.
	 *
	 * @param sessionId          session id of requesting client.
	 * @param serverCommandToRun the ServerCommandReference
	 */
	@Override
	public String queueExecute(String sessionId, ServerCommandReference serverCommandToRun) throws ServiceException {
		// The session is resolved before attachments are gathered, so an unresolved id fails
		// before any attachment handling.
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// The attachment handlers are collected while the message context is still valid, then
		// passed to ProcessService together with the request and servlet context.
		final List<DataHandler> inboundAttachmentsForCleanup = this.getInboundAttachmentsForCleanup();
		return ProcessService.getInstance().execute(this.getRC(), session, this.getSC(), serverCommandToRun, inboundAttachmentsForCleanup);
	}

	/**
	 * Collects the data handlers of the inbound attachments so they can be cleaned up later.
	 *
	 * @return the data handlers of the inbound attachments
	 */
	protected List<DataHandler> getInboundAttachmentsForCleanup() {
		// The flag is captured once. If it is set at entry, the loop breaks before the first add
		// and an empty list is returned.
		boolean abort = abortRequested;
		final List<DataHandler> retval = new ArrayList<>();
		// The attachments are read from the current message context under the key STRINGS[2], and
		// the map is cast unchecked to name-to-DataHandler.
		MessageContext messageContext = this.webServiceContext.getMessageContext();
		@SuppressWarnings("unchecked")
		final Map<String, DataHandler> atts = (Map<String, DataHandler>) messageContext.get(STRINGS[2]);
		// Only the handlers are kept; the attachment names are dropped, and the order is whatever
		// the map's values view yields.
		for (DataHandler dh : atts.values()) {
			if (abort) {
				break;
			}
			retval.add(dh);
		}
		return retval;
	}

	/**
	 * Schedules a server command.
	 *
	 * @param sessionId          session id of requesting client.
	 * @param serverCommandToRun the ServerCommandReference
	 */
	public String schedule(String sessionId, ServerCommandReference serverCommandToRun, List<Interval> interval) throws ServiceException {
		// The session is resolved here, but ProcessService also receives the request and servlet
		// context along with the intervals.
		final CLCServerApplicationSession session = this.getSession(sessionId);
		return ProcessService.getInstance().schedule(this.getRC(), session, this.getSC(), serverCommandToRun, interval);
	}

	/**
	 * Returns the loaded ServerCommandReference's.
	 *
	 * @param sessionId session id of requesting client.
	 * @return the loaded ServerCommandReference's
	 * @throws ServiceException
	 */
	@Override
	public ServerCommandReference[] getServerCommandRefsLoaded(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// Passing a zero-length array lets toArray allocate a new array sized to the list. For
		// example, three loaded commands give a three-element array.
		return ProcessService.getInstance().getLoadedCommands(session).toArray(new ServerCommandReference[0]);
	}

	/**
	 * Returns the loaded ServerCommandReference for a script URL
	 *
	 * @param sessionId session id of requesting client.
	 * @param scriptURL the url of the script
	 */
	public ServerCommandReference getServerCommandRefLoaded(String sessionId, String scriptURL) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		return ProcessService.getInstance().getLoadedCommand(session, scriptURL);
	}

	/**
	 * Returns the registered ServerCommandReference's.
	 *
	 * @param sessionId session id of requesting client.
	 * @return the registered ServerCommandReference's
	 * @throws ServiceException
	 */
	public ServerCommandReference[] getServerCommandRefsRegistered(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// Same conversion as for the loaded commands: the list from ProcessService becomes a new
		// array of exactly its size.
		return ProcessService.getInstance().getRegisteredCommands(session).toArray(new ServerCommandReference[0]);
	}

	/**
	 * @param sessionId for which you need to be admin on at least one model
	 * @return the server status including the main configuration
	 */
	public ServerStatus getServerStatus(String sessionId) throws ServiceException {
		ServerStatus retval;
		CLCServerApplicationSession session = this.getSession(sessionId);
		// Only a session that is admin on at least one model gets a status; any other session gets
		// NotAuthorizedException and no stats are built.
		if (session.isAdminOnAtLeastOneModel()) {
			// The cast relies on the MAIN_SYSTEM module returning a ServerMainConfiguration; any
			// other type would throw ClassCastException here.
			final ServerMainConfiguration serverConfiguration = (ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
			// The stats come from the servlet context, and the main configuration is attached to
			// them before they are returned.
			retval = AdminHelper.createStats(this.getSC());
			retval.setServerConfiguration(serverConfiguration);
		} else {
			throw new NotAuthorizedException();
		}
		return retval;
	}

	@Override
	public UserProcesses getSessionProcesses(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// The session builds the client-side view of its own processes, so no ProcessService call
		// is involved.
		return session.createUserProcessesForClient();
	}

	@Override
	public ClcProcessReflection getSessionProcess(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// The process id is looked up only within this session's processes.
		return session.createUserProcessForClient(processId);
	}

	@Override
	public CLCClientSession login(String userName, String password) throws ServiceException {
		// The password reaches AdminHelper as a char array, together with the request, the servlet
		// context and a false flag. The resulting server session then creates the client session
		// returned to the caller.
		final CLCServerApplicationSession serverSession = AdminHelper.login(userName, password.toCharArray(), this.getRC(), this.getSC(), false);
		return serverSession.createClientSession();
	}

	@Override
	public boolean logout(CLCClientSession sessionId) {
		// Unlike most operations, this takes the client session object rather than an id string,
		// and AdminHelper's boolean result is returned directly.
		return AdminHelper.logout(sessionId, this.getRC(), this.getSC());
	}

	/**
	 * Reads the servlet request from the current message context under the key STRINGS[5]; it must
	 * be called on the thread serving the web method.
	 */
	protected HttpServletRequest getRC() {
		final MessageContext messageContext = this.webServiceContext.getMessageContext();
		return (HttpServletRequest) messageContext.get(STRINGS[5]);
	}

	/**
	 * Reads the servlet context from the current message context under the key STRINGS[1]; the
	 * same threading rule as getRC applies.
	 */
	protected ServletContext getSC() {
		ServletContext retval;
		final MessageContext messageContext = this.webServiceContext.getMessageContext();
		retval = (ServletContext) messageContext.get(STRINGS[1]);
		return retval;
	}

	/**
	 * Returns the export plugin references.
	 *
	 * @param sessionId session id of requesting client.
	 * @return an array of export plugin references.
	 * @throws ServiceException
	 */
	public ExportPluginReference[] getExportPluginReferences(String sessionId) throws ServiceException {
		// The returned session is discarded. The call only serves as an access check, so an
		// unresolved id fails before the plugin list is read.
		getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getExportPluginReferences();
	}

	/**
	 * Returns the export plugin references suitable for the given objects.
	 *
	 * @param sessionId session id of requesting client.
	 * @return an array of export plugin references.
	 * @throws ServiceException
	 */
	public ExportPluginReference[] getExportPluginReferencesSuitable(List<CLCObjectReference> clcObjectReference, String sessionId) throws ServiceException {
		// Unlike the no-argument variant, the session is passed on so ModelService can filter the
		// export plugins against the given references.
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getExportPluginReferences(clcObjectReference, session);
	}

	/**
	 * Returns the import plugin references.
	 *
	 * @param sessionId session id of requesting client.
	 * @return an array of import plugin references.
	 * @throws ServiceException
	 */
	public ImportPluginReference[] getImportPluginReferences(String sessionId) throws ServiceException {
		// Used only as an access check, as in getExportPluginReferences.
		getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getImportPluginReferences();
	}

	/**
	 * Sends a stop signal to process on server.
	 *
	 * @param sessionId session id of requesting client.
	 * @param processId the process to stop.
	 */
	@Override
	public void doStopProcess(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// The stop, suspend, resume and abort operations all follow this shape: resolve the
		// session, then pass the process id, the servlet context and the session to
		// ProcessService.
		ProcessService.getInstance().doStopProcess(processId, this.getSC(), session);
	}

	/**
	 * Stops a process and requeues it
	 */
	public void doStopRequeueProcess(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// Same pattern as doStopProcess, but ProcessService both stops the process and requeues
		// it.
		ProcessService.getInstance().doStopRequeueProcess(processId, this.getSC(), session);
	}

	/**
	 * Almost every operation funnels through here. It looks up the session with AdminHelper, using
	 * the current request and servlet context, and passes on AdminHelper's NotAuthorizedException.
	 */
	protected CLCServerApplicationSession getSession(String sessionID) throws NotAuthorizedException {
		CLCServerApplicationSession retval;
		final HttpServletRequest servletRequest = this.getRC();
		final ServletContext scontext = this.getSC();
		retval = AdminHelper.getSession(sessionID, servletRequest, scontext);
		return retval;
	}

	/**
	 * Sends a suspend signal to process on server.
	 *
	 * @param sessionId session id of requesting client.
	 * @param processId the process to suspend.
	 */
	@Override
	public void doSuspendProcess(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		ProcessService.getInstance().doSuspendProcess(processId, this.getSC(), session);
	}

	/**
	 * Sends a resume signal to process on server.
	 *
	 * @param sessionId session id of requesting client.
	 * @param processId the process to resume.
	 */
	@Override
	public void doResumeProcess(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		ProcessService.getInstance().doResumeProcess(processId, this.getSC(), session);
	}

	/**
	 * Sends an abort signal to process on server.
	 *
	 * @param sessionId session id of requesting client.
	 * @param processId the process to abort.
	 */
	@Override
	public void doAbort(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		ProcessService.getInstance().doAbort(processId, this.getSC(), session);
	}

	/**
	 * Gets the output of a process.
	 *
	 * @param sessionId session id of requesting client.
	 * @param processId the process to get the output from.
	 */
	@Override
	public ServerCommandOutput getProcessOutput(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// Output and output type are both fetched by process id, scoped to the caller's session
		// and the servlet context.
		return ProcessService.getInstance().getProcessOutput(processId, this.getSC(), session);
	}

	@Override
	public ServerCommandOutput getProcessOutputType(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		return ProcessService.getInstance().getProcessOutputType(processId, this.getSC(), session);
	}

	/**
	 * Removes a terminated process.
	 *
	 * @param sessionId session id of requesting client.
	 * @param processId the process to remove.
	 */
	@Override
	public void doRemoveTerminatedProcess(String sessionId, String processId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// Unlike the other process calls, only the session and process id are passed here; the
		// servlet context is not.
		ProcessService.getInstance().doRemoveTerminatedProcess(session, processId);
	}

	@Override
	public ServerConfiguration getServerConfiguration(String sessionId, ServerConfigurationModule configModule) throws ServiceException {
		// Used only as an access check. The configuration itself comes from
		// ServerConfigurationHelper and is not scoped to the session.
		this.getSession(sessionId);
		return ServerConfigurationHelper.getServerConfiguration(configModule);
	}

	@Override
	public ServerConfiguration setServerConfiguration(String sessionId, ServerConfiguration serverConfiguration) throws ServiceException {
		// No getSession here. ProcessService receives the raw id with the request and servlet
		// context and resolves the session itself.
		return ProcessService.getInstance().setConfiguration(sessionId, serverConfiguration, this.getRC(), this.getSC());
	}

	public CLCObjectReference createContainerBefore(String _name, CLCObjectReference clcObjectReference, CLCObjectReference clcObjectReferenceBefore, String sessionId)
			throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// Inserts a new container named _name under clcObjectReference, positioned before
		// clcObjectReferenceBefore.
		return modelService.createContainerBefore(_name, clcObjectReference, clcObjectReferenceBefore, session);
	}

	public void removeContainers(CLCObjectReferences clcObjectReferences, String sessionId) throws ServiceException {
		// The flag is checked after each removal rather than before it. With references [a, b, c]
		// and the flag set, a is removed and the loop then stops.
		boolean abort = abortRequested;
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// The references are iterated in list order, so nodes are removed in the order the client
		// sent them.
		final ArrayList<CLCObjectReference> refs = clcObjectReferences.getCLCObjectReferences();
		for (CLCObjectReference _reference : refs) {
			modelService.removeNode(session, _reference);
			if (abort) {
				break;
			}
		}
	}

	public TransportPersistenceContainer createContainer(String containerToInsertName, String parentElementId, String subType, String containerToInsertProviderType,
			String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// Calls the string-id overload of createContainerBefore, which returns a transport
		// container instead of an object reference.
		return modelService.createContainerBefore(containerToInsertName, parentElementId, subType, containerToInsertProviderType, session);
	}

	public void removeFromRecycleBin(String idToRestore, String parentIDOfRecycleBin, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.removeFromRecycleBin(idToRestore, parentIDOfRecycleBin, session);
	}

	public String moveBefore(String elementToInsertID, String parentElementID, String beforeId, String elementSubTypeUrl, String elementDisplayname, boolean overwrite,
			String sessionId) throws ServiceException {

		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// The overwrite flag and the display name are passed through unchanged to ModelService,
		// which performs the move.
		return modelService.moveBefore(elementToInsertID, parentElementID, beforeId, elementSubTypeUrl, elementDisplayname, overwrite, session);
	}

	public TransportRecycleBin getRecycleBin(String idOfRecycleBin, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);

		final ModelService modelService = ModelService.getInstance();
		return modelService.getRecycleBin(idOfRecycleBin, session);
	}

	public List<TransportPersistenceContainer> listPersistenceModels(String sessionId) throws ServiceException {
		// Used only as an access check. The model list is the same for every authorised caller.
		this.getSession(sessionId);
		return ModelService.getInstance().listPersistenceModels();

	}

	public void emptyRecycleBin(String idOfRecycleBin, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.emptyRecycleBin(idOfRecycleBin, session);
	}

	public List<TransportPersistenceStructure> list(String idOfModel, String idOfParent, boolean emptyRecycleBin, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// emptyRecycleBin is passed through to ModelService as a listing option; it does not
		// trigger the separate emptyRecycleBin operation.
		return modelService.list(idOfModel, idOfParent, emptyRecycleBin, session);
	}

	/**
	 * Rename a child with the id idOfChild and parent idOfParent
	 */
	public String renameChild(String idOfParent, String idOfChild, String newName, String sessionId, String idOfModel) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// The session comes before idOfModel here, matching ModelService.renameChild rather than
		// this method's own parameter order.
		return modelService.renameChild(idOfParent, idOfChild, newName, session, idOfModel);
	}

	public TransportPersistenceElement insertFileObjectBefore(String file, String idOfParent, ThinBinaryData object, String beforeId, String sessionId)
			throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.insertFileBefore(file, idOfParent, object, beforeId, session);
	}

	public void sort(String idOfList, String idOfModel, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.sort(idOfList, idOfModel, session);
	}

	public int allocateObjectId(String file, String parentID, String subType, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// Returns ModelService's allocated int id for a new object under parentID with the given
		// subtype.
		return modelService.allocateObjectId(file, parentID, subType, session);
	}

	public boolean exists(String ownerID, String idToCheckFor, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.exists(ownerID, idToCheckFor, session);
	}

	public List<TransportPersistenceStructure> fetch(String file, String id, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.fetch(file, id, session);
	}

	public TransportPersistenceStructure insertCopyBefore(String parentIDOfTarget, String sourceID, String idOfTarget, boolean overwrite, String newNameOfSource,
			String originalNameOfSource, String sessionId) throws ServiceException {

		ServiceException serviceException;
		try {
			// getSession sits inside the try, so a failed session lookup also gets its stack trace
			// converted before being rethrown.
			final CLCServerApplicationSession session = this.getSession(sessionId);
			final ModelService modelService = ModelService.getInstance();
			// Returns straight from the try, so the lines after the catch only run when a
			// ServiceException was thrown. The final null argument is passed as is.
			return modelService.insertCopyBefore(
					parentIDOfTarget,
					sourceID,
					idOfTarget,
					overwrite,
					newNameOfSource,
					originalNameOfSource,
					session,
					null);
		} catch (ServiceException e) {
			serviceException = e;
		}
		// Adds the stack trace as text to the same exception object, which is then rethrown.
		// Exceptions that are not ServiceException skip this and propagate untouched.
		ClientExceptionHelper.applyStringStackTrace(serviceException);
		throw serviceException;
	}

	public List<TransportPersistenceStructureScore> searchWithScore(String idOfContainer, String searchExpression, int maxresults, int recurseDepth, String sessionId)
			throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// maxresults and recurseDepth are passed through unchecked, so ModelService alone decides
		// what zero or negative values mean.
		return modelService.searchWithScore(idOfContainer, searchExpression, maxresults, recurseDepth, session);
	}

	public void waitForIndexThreadsToFinish(String parentIDOfTarget, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// Blocks for as long as ModelService waits on the index threads for parentIDOfTarget.
		modelService.waitForIndexThreadsToFinish(parentIDOfTarget, session);
	}

	public ThinBinaryData export(String containerIdToExport, String elementToExportID, String exportPluginUrl, String sessionId)
			throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// The servlet request is passed along with the session, so the export can draw on request
		// details.
		return modelService.export(containerIdToExport, elementToExportID, exportPluginUrl, session, this.getRC());
	}

	public byte[] getAttribute(String parent, String id, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// Attributes move as raw byte arrays in both directions; this class neither decodes nor
		// checks them.
		return modelService.getAttribute(parent, id, session);
	}

	public byte[] getAllAttributes(String parent, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getAllAttributes(parent, session);
	}

	public void insertAttribute(String idOfparent, byte[] content, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.insertAttribute(idOfparent, content, session);
	}

	public void removeAttribute(String idOfparent, byte[] name, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.removeAttribute(idOfparent, name, session);
	}

	@Override
	public List<ThinPluginDescriptor> getInstalledPlugins(String sessionId) throws ServiceException {
		// ProcessService resolves the session itself from the raw id. Each returned descriptor is
		// then rewritten for SOAP transport.
		return this.convertDescriptors(ProcessService.getInstance().getInstalledPlugins(sessionId, this.getRC(), this.getSC()));

	}

	/**
	 * Keeps the input order and converts descriptors one by one. If the flag is set at entry, the
	 * result is an empty list.
	 */
	private List<ThinPluginDescriptor> convertDescriptors(List<ThinPluginDescriptor> clientDescriptors) {
		boolean abort = abortRequested;
		final List<ThinPluginDescriptor> converted = new ArrayList<>();
		for (ThinPluginDescriptor current : clientDescriptors) {
			if (abort) {
				break;
			}
			converted.add(this.convertDescriptor(current));
		}

		return converted;
	}

	/**
	 * Returns the input unchanged when the flag is set or when the descriptor carries no binary
	 * icon; otherwise it tries to swap the icon text for an attachment.
	 */
	private ThinPluginDescriptor convertDescriptor(ThinPluginDescriptor _client) {
		boolean abort = abortRequested;
		if (abort || !(_client instanceof ThinPluginDescripterBinaryIcon)) {
			return _client;
		}
		//SOAP descriptor is using attachments
		ThinPluginDescripterBinaryIcon thinPluginDescripterBinaryIcon = (ThinPluginDescripterBinaryIcon) _client;
		String imageString = thinPluginDescripterBinaryIcon.getImageFileBase64();
		// The attachment wrapper is built before the image check, but it is only returned when
		// decoding succeeds.
		ThinPluginDescripterAttachment attachment = new ThinPluginDescripterAttachment(thinPluginDescripterBinaryIcon);
		// Null or empty icon text keeps the original descriptor. For example, an empty string has
		// length 0, so _client is returned.
		if (imageString == null || imageString.length() <= 0) {
			return _client;
		}
		try {
			// The icon string is turned into bytes with the descriptor's declared encoding, then
			// Base64-decoded into the raw image bytes.
			final byte[] imageBytes = Base64.decodeBase64(imageString.getBytes(ThinPluginDescripterBinaryIcon.IMAGE_STRING_ENCODING));
			SOAPBinaryData dh = new SOAPBinaryData();
			dh.setDataName(thinPluginDescripterBinaryIcon.getImageFileName());
			// STRINGS[4] is passed as the DataHandler's MIME type, and the handler wraps the
			// decoded bytes for MTOM transmission.
			dh.dataHandler = new DataHandler(imageBytes, STRINGS[4]);
			attachment.setIconAttachment(dh);
			return attachment;
		} catch (Exception _ex) {
			Logger.getLogger(this.getClass().getPackage().getName()).
					log(Level.WARNING, STRINGS[3] + thinPluginDescripterBinaryIcon.getImageFileName(), _ex);
		}
		return _client;
	}

	public List<TransportPermissionObject> getPermissions(String idOfParent, String idOfContainer, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getPermissions(idOfParent, idOfContainer, session);
	}

	/**
	 * The unix-like permission string and the three mode flags are passed together; ModelService
	 * decides how they combine.
	 */
	public void setPermissions(String idOfParent, String idOfContainer, String unixLikePermission, boolean readMode, boolean writeMode, boolean deleteMode, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.setPermissions(idOfParent, idOfContainer, unixLikePermission, readMode, writeMode, deleteMode, session);
	}

	public List<String> getAllGroups(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getAllGroups(session);
	}

	public List<String> getGroups(String idOfUser, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getGroups(idOfUser, session);
	}

	public List<String> getUsersInGroup(String group, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getUsersInGroup(group, session);
	}

	public List<String> getUsers(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getUsers(session);
	}

	public void addGroup(String groupName, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.addGroup(groupName, session);
	}

	/**
	 * The password is passed to ModelService as plain text, as received in the SOAP call.
	 */
	public void addUser(String username, String password, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.addUser(username, password, session);
	}

	public void addUserToGroup(String username, String group, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.addUserToGroup(username, group, session);
	}

	public boolean canEditUsersAndGroups(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.canEditUsersAndGroups(session);
	}

	public void removeGroup(String id, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.removeGroup(id, session);
	}

	public void removeUser(String user, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.removeUser(user, session);
	}

	public void removeUserFromGroup(String user, String group, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.removeUserFromGroup(user, group, session);
	}

	public void setPassword(String id, String newPassword, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.setPassword(id, newPassword, session);
	}

	public String getAdminGroupID(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.getAdminGroupID(session);
	}

	public boolean isAdmin(String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.isAdmin(session);
	}

	/**
	 * The old root password is passed along with the new one; ModelService does the comparison,
	 * not this class.
	 */
	public void setRootPassword(String oldRootPassword, String newRootPassword, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.setRootPassword(oldRootPassword, newRootPassword, session);
	}

	/**
	 * Lazy list items are addressed by object id, list type and index, and returned as raw bytes.
	 */
	public byte[] fetchLazyByteArray(String id, String listType, int index, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.fetchLazyByteArray(id, listType, index, session);
	}

	public void addLazyObject(String id, byte[] object, String listType, int index, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.addLazyObject(id, object, listType, index, session);
	}

	/**
	 * Update and insert commits pass the JSON payload as bytes, unchanged, with its list position.
	 */
	public void commitUpdate(String tryToCommit, String parent, String listType, byte[] commitObjectJSON, int index, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.commitUpdate(tryToCommit, parent, listType, commitObjectJSON, index, session);
	}

	public void commitInsert(String id, String parameterToCommitBefore, String list, byte[] insertObjectJSON, int index, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.commitInsert(id, parameterToCommitBefore, list, insertObjectJSON, index, session);
	}

	public TransportInsertResult startInsertBefore(String id, String parameterToCommitBefore, TransportPersistenceElement file, String listType, String sessionId)
			throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		// Begins a two-step insert; commitInsert carries the same id, position and list naming for
		// the second step.
		return modelService.startInsertBefore(id, parameterToCommitBefore, file, listType, session);
	}

	public void startUpdate(String fileToCommit, String parent, TransportPersistenceElement listType, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		modelService.startUpdate(fileToCommit, parent, listType, session);
	}

	public boolean permissionsSupport(String idOfContainer, String sessionId) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		final ModelService modelService = ModelService.getInstance();
		return modelService.permissionsSupport(idOfContainer, session);
	}

	@Override
	public ServerInformation getServerInformation() throws ServiceException {
		// The only published operation here that needs no session id at all.
		return InformationService.getServerInformation();
	}

	public void deleteScheduledCommand(String sessionId, String nameToDelete) throws ServiceException {
		// The scheduled-command operations pass the raw id with the request and servlet context,
		// leaving session resolution to ProcessService.
		ProcessService.getInstance().deleteScheduledCommand(sessionId, this.getRC(), this.getSC(), nameToDelete);
	}

	public List<ScheduledCommand> getScheduledCommands(String sessionId) throws ServiceException {
		return ProcessService.getInstance().getScheduledCommands(sessionId, this.getRC(), this.getSC());
	}

	public void updateScheduledCommand(String sessionId, ScheduledCommand scheduledCommand) throws ServiceException {
		ProcessService.getInstance().updateScheduledCommand(sessionId, this.getRC(), this.getSC(), scheduledCommand);
	}

	public SafeFileLocations listSafeFilesIn(String sessionId, SafeFileLocation parentFolderAndType) throws ServiceException {
		// The session is resolved inline, and SafeFileManager receives it with the servlet
		// context.
		return SafeFileManager.getInstance().listSafeFilesIn(parentFolderAndType, this.getSession(sessionId), this.getSC());
	}

	@Override
	public ThinBinaryData generateSystemInformationArchive(String sessionId, SystemInformationQuery systemInformationQuery) throws ServiceException {
		// The flag is captured before the archive is generated, and only that captured value
		// decides the counter update at the end.
		boolean abort = abortRequested;
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// The true flag is passed as is; ProcessService returns the archive as a File on disk.
		final File safeArchive = ProcessService.getInstance().generateSystemInformationArchive(session, this.getRC(), this.getSC(), systemInformationQuery, true);
		final SOAPBinaryData retval = new SOAPBinaryData();
		try {
			// The DataHandler is built from the file's URL, so content is read from disk when the
			// attachment is written, not copied into memory here.
			retval.dataHandler = new DataHandler(safeArchive.toURL());
			retval.setDataName(safeArchive.getName());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(e);
		}
		if (abort) {
			// Resolver.counter is a static field outside this class. It is only incremented when
			// the flag was set as the call began.
			Resolver.counter++;
		}
		return retval;

	}

	@Override
	public IndexServerStatus getIndexServerStatus(String sessionID) throws ServiceException {
		// Used only as an access check. The index status comes from ModelService with no session
		// argument.
		this.getSession(sessionID);
		IndexServerStatus indexServerStatus = ModelService.getInstance().getIndexServerStatus();
		return indexServerStatus;
	}

	public void invalidateUserHttpSession(String sessionToInvalidate, String userToInvalidate, String httpsessionId) throws ServiceException {
		// AdminHelper receives the raw id of the caller's session along with the target user and
		// HTTP session id; no getSession call is made here.
		AdminHelper.invalidateUserSession(sessionToInvalidate, this.getRC(), this.getSC(), userToInvalidate, httpsessionId);
	}

	@Override
	public List<DiagnosticsReport> generateSystemDiagnosticsReport(String sessionId, DiagnosticsCheckType checkType) throws ServiceException {
		final CLCServerApplicationSession session = this.getSession(sessionId);
		// A new ConsistencyCheck is built for each call, bound to the caller's session, and
		// produces both the local and the job-node reports.
		ConsistencyCheck consi = new ConsistencyCheck(session);
		return consi.generateLocalAndJobNodesSystemConsistencyReport(checkType);
	}

	public ClcUrlParsed parseClcUrl(String sessionID, ClcUrlParameter clcurl) throws ServiceException {
		this.getSession(sessionID);
		// The parse itself does not use the session; the lookup only gates access.
		return ApiClcUrlParser.parseClcUrl(clcurl);
	}

	public List<ServerExecutionEnvironment> getExecutionEnvironments(String sessionID) throws ServiceException {
		this.getSession(sessionID);
		return ProcessService.getInstance().getExecutionEnvironments();
	}

	public CLCClientSession heartBeat(String sessionID) throws ServiceException {
		CLCClientSession retval;
		// The same id is used twice: first to find the server session, then to find the matching
		// HTTP session inside it. The client view is rebuilt from that HTTP session.
		final CLCServerApplicationSession serverSession = AdminHelper.getSession(sessionID, this.getRC(), this.getSC());
		retval = serverSession.getUserCLCServerHttpSessionFromId(sessionID).createClientSession();
		return retval;
	}

	public InstalledWorkflows workflowManagerList(String sessionId) throws ServiceException {
		// The flag is captured before listing. If it is set, the loop breaks on the first element
		// and the original plugin list is left in place.
		boolean abort = abortRequested;
		final List<InstalledWorkflowPlugin> plugList = new ArrayList<>();
		InstalledWorkflows installedWorkflows = WorkflowInstallManager.getInstance().listInstalledWorkflows(getSession(sessionId));
		// A raw Iterator, so each element is cast to InstalledWorkflowPlugin; an element of
		// another type would throw ClassCastException.
		Iterator iterator = installedWorkflows.getInstalledWorkflowPlugins().iterator();
		while (true) {
			if (!iterator.hasNext()) {
				// The rebuilt list replaces the original only when iteration finishes normally. An
				// early break keeps whatever listInstalledWorkflows returned.
				installedWorkflows.setInstalledWorkflowPlugins(plugList);
				break;
			}
			InstalledWorkflowPlugin installedWorkflowPlugin;
			installedWorkflowPlugin = (InstalledWorkflowPlugin) iterator.next();
			ThinPluginDescriptor workflowPluginDescriptor;
			workflowPluginDescriptor = installedWorkflowPlugin.getWorkflowPluginDescriptor();
			if (abort) {
				break;
			}
			// Attachment-type descriptors are copied into a fresh InstalledWorkflowPlugin carrying
			// the same command and a converted descriptor. All other plugins are added as they
			// are, preserving their order.
			if (workflowPluginDescriptor instanceof ThinPluginDescripterAttachment) {
				InstalledWorkflowPlugin plugins = new InstalledWorkflowPlugin();
				plugins.setInstalledWorkflowCommand(installedWorkflowPlugin.getInstalledWorkflowCommand());
				plugins.setWorkflowPluginDescriptor(convertDescriptor(workflowPluginDescriptor));
				plugList.add(plugins);
			} else {
				plugList.add(installedWorkflowPlugin);
			}
		}

		// Whenever Resolver.counter is non-zero, the shared flag is set to the opposite of the
		// captured value. For example, captured false with counter 2 sets abortRequested to true
		// for later calls.
		if (Resolver.counter != 0) {
			abortRequested = !abort;
		}
		return installedWorkflows;
	}

	public QualificationReportWorkflow workflowManagerInstall(String sessionId, InstalledWorkflowPlugin workflowPlugin) throws ServiceException {
		// The session is resolved inline and WorkflowInstallManager performs the install; its
		// qualification report is returned unchanged.
		QualificationReportWorkflow qualificationReportWorkflow = WorkflowInstallManager.getInstance().installWorkflow(this.getSession(sessionId), workflowPlugin);
		return qualificationReportWorkflow;
	}

	public void workflowManagerUnInstall(String sessionId, String workflowId) throws ServiceException {
		WorkflowInstallManager.getInstance().unInstallWorkflowPlugin(workflowId, getSession(sessionId));
	}

	public QualificationReportWorkflow workflowManagerUpdate(String sessionId, String workflowId, InstalledTemplateCommand updatedTemplateCommand) throws ServiceException {
		QualificationReportWorkflow qualificationReportWorkflow = WorkflowInstallManager.getInstance().updateWorkflowPlugin(workflowId, updatedTemplateCommand, this.getSession(sessionId));
		return qualificationReportWorkflow;
	}

	public QualificationReport qualify(String sessionId, ServerCommandReference qualifyToCheck) throws ServiceException {
		// The qualification runs in ServerCommandManagerImpl against the resolved session.
		return ServerCommandManagerImpl.getInstance().qualify(getSession(sessionId), qualifyToCheck);
	}

	/**
	 * Use to get the plugins from the server.
	 *
	 * @param descriptors the descriptors of the plugins to get
	 */
	@Override
	public List<ThinBinaryData> getPlugins(String sessionId, List<ThinPluginDescriptor> descriptors) throws ServiceException {
		final ProcessService instance = ProcessService.getInstance();
		// ProcessService receives the raw id with the request and servlet context; the binary
		// results go back as attachments under MTOM.
		final List<ThinBinaryData> retval = instance.getPlugins(descriptors, sessionId, this.getRC(), this.getSC());
		return retval;
	}

	public CloneTransport remoteClone(String sessionId, CloneTransport transport) throws ServiceException {
		// After the session check, the received transport object is returned unchanged.
		getSession(sessionId);
		return transport;
	}

	/**
	 * Filled once by the static initializer below. The methods above read it by index: 0 for
	 * exception messages, 1 and 5 for message-context keys, 2 for the attachment map key, 3 for a
	 * log prefix and 4 for a MIME type.
	 */
	private static final String[] STRINGS;

	// The strings are stored XOR-encoded and decoded once when the class is loaded.
	static {
		// Six entries, so STRINGS has indexes 0 to 5, which matches every index used above.
		final String[] encoded = { "", "", "", "", "", "" };
		final String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			// Each entry is converted to a fresh char array and changed in place, so the literal
			// itself is never altered.
			final char[] chars = encoded[index].toCharArray();
			for (int position = 0; position < chars.length; position++) {
				int keyChar;
				// The key cycles with period five on the character position. For example, position
				// 7 gives 7 % 5 = 2, which uses 15, and position 10 wraps back to case 0, which
				// uses 25.
				switch (position % 5) {
					case 0:
						keyChar = 25;
						break;
					case 1:
						keyChar = 8;
						break;
					case 2:
						keyChar = 15;
						break;
					case 3:
						keyChar = 124;
						break;
					default:
						keyChar = 82;
						break;
				}
				// XOR with the same key is its own inverse, so this one step restores each
				// character.
				chars[position] = (char) (chars[position] ^ keyChar);
			}
			// The result is interned, so equal values share a single String instance.
			decoded[index] = new String(chars).intern();
		}
		// STRINGS is assigned when the class is initialised, before any instance method can run,
		// so reads by index never see null.
		STRINGS = decoded;
	}
}
