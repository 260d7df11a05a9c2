/*
 * Publishes the server API as a JAX-WS SOAP endpoint with MTOM attachments. Nearly every operation
 * first turns the caller's session id string into a server-side session through getSession, then
 * hands the call to a singleton helper such as ProcessService, ModelService, SafeFileManager or
 * AdminHelper and returns its result unchanged. The servlet request, the servlet context and the
 * inbound attachments are read from the injected WebServiceContext on each call, so they only
 * exist while a web method is running. Binary replies are wrapped in DataHandler-backed
 * SOAPBinaryData: base64 plugin icons are decoded into attachments by attachIcon, and system
 * information archives are streamed from a file. A few interface methods are excluded from the
 * service or always throw IllegalStateException, and login, logout, verifyCredentials and
 * getServerInformation take no session id.
 */
package com.zalvevio.server.servlet.soap;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.client.thin.model.ApiCacheId;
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
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcNetworkInterface;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.ExternalApplicationUpdateOperation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.bulk.BulkInvocationRequest;
import com.zalvevio.client.thin.model.bulk.BulkInvocationResult;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.workflow.MigrationResults;
import com.zalvevio.client.thin.model.command.workflow.MigrationType;
import com.zalvevio.client.thin.model.constrain.ClcObjectTypeConstraints;
import com.zalvevio.client.thin.model.editor.elementinfo.EditableCLCObject;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.InvalidLicenseException;
import com.zalvevio.client.thin.model.exceptions.MaintenanceModeException;
import com.zalvevio.client.thin.model.exceptions.NoFilePermissionException;
import com.zalvevio.client.thin.model.exceptions.NoMoreLicensesException;
import com.zalvevio.client.thin.model.exceptions.NoSpaceLeftOnServerDeviceException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.PluginManagementException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotRequeueableException;
import com.zalvevio.client.thin.model.exceptions.ProcessStillRunningException;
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
import com.zalvevio.client.thin.model.query.ModelQueryResults;
import com.zalvevio.client.thin.model.safefile.SafeFileCopyOption;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.client.thin.model.safefile.SafeFileMetadata;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.client.thin.model.schedule.JobScheduleManifest;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommands;
import com.zalvevio.client.thin.model.tree.CLCTreeItem;
import com.zalvevio.client.thin.model.viewer.ClcObjectThin;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.managers.settings.plugin.PluginSetting;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.SoapWhitelist;
import com.zalvevio.server.model.plugin.ThinPluginDescripterAttachment;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ClientExceptionHelper;
import com.zalvevio.server.services.InformationService;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.NetworkInfoHelper;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.soap.CLCServerApi;
import com.zalvevio.server.tools.ApiClcUrlParser;
import com.zalvevio.server.tools.diagnostics.ConsistencyCheck;
import com.sun.xml.ws.developer.StreamingAttachment;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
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

@MTOM
@WebService(targetNamespace = "http://soap.zalvevio.com/")
@StreamingAttachment(parseEagerly = true, memoryThreshold = 20000000L)
@XmlSeeAlso({SoapWhitelist.class, ArrayList.class})
public class CLCScienceServer implements CLCServerApi {
    // Injected by the JAX-WS runtime. getMessageContext answers for the request being handled on
    // the current thread, which is why getRC, getSC and getInboundAttachmentsForCleanup can only
    // be used from inside a web method.
    @Resource
    private WebServiceContext webServiceContext;

    // exclude = true keeps this method out of the published operations. The body is empty, so a
    // direct Java call ignores the GwtWhitelist argument, returns at once and never throws the
    // declared exceptions.
    @Override
    @WebMethod(exclude = true)
    public void types(final GwtWhitelist notWhitelisted) throws ServiceException, MaintenanceModeException {
    }

    // Also excluded from the published operations. A direct Java call always ends in
    // IllegalStateException; it never returns a value, not even null.
    @Override
    @WebMethod(exclude = true)
    public CommonBeanSerialization javaBeanXMLDecode(final String xml, final String type) throws ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    // The session is resolved first, so a bad id fails before the process manager is consulted.
    // The job list that ProcessService builds for this session is returned as it is.
    @Override
    public ServerProcessManagerProcesses getProcessManagerProcesses(final String sessionId)
            throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getProcessManagerJobs(session);
    }

    // This method has no exclude flag, so unlike the two above it stays in the published
    // interface. It still always throws IllegalStateException, which the JAX-WS runtime sends to a
    // SOAP client as a fault. No session is resolved first.
    @Override
    public ModelQueryResults query(final String sessionId, final String query) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    // Published but always failing with IllegalStateException. The list of URL parameters and the
    // session id are never read.
    @Override
    public List<CLCTreeItem> getTreeItem(final List<ClcUrlParameter> clcUrlParametersList, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    // getTreeItems, getTreeItemPath, getClcObjectThin and updateObject below all behave the same
    // way: no session lookup, no use of the arguments, and an IllegalStateException on every call.
    @Override
    public CLCTreeItem getTreeItems(final CLCObjectReference objectReference, final ClcObjectTypeConstraints objectTypeConstraints, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    @Override
    public CLCObjectPath getTreeItemPath(final ClcUrlParameter clcObjectId, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    @Override
    public ClcObjectThin getClcObjectThin(final CLCObjectReference objecReference, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    // The editable object is never applied. A client gets a fault instead of an updated copy.
    @Override
    public EditableCLCObject updateObject(final EditableCLCObject object, final String session)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    // Moving processes forward or backward is not available through this endpoint. Through SOAP
    // the process-manager queue can only be read, using getProcessManagerProcesses.
    @Override
    public ServerProcessManagerProcesses processManagerMoveProcessForward(final String sessionId, final ClcProcessReflection target)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    // Same as the forward move: always IllegalStateException, and the target process reflection is
    // ignored.
    @Override
    public ServerProcessManagerProcesses processManagerMoveProcessBackward(final String sessionId, final ClcProcessReflection target)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        throw new IllegalStateException("Not implemented in the SOAP interface");
    }

    // The LogQuery object is forwarded exactly as received. The ProcessService call takes the
    // query first and the session second, the reverse of this method's own parameter order.
    @Override
    public LogQueryResult auditLogQuery(final String sessionId, final LogQuery logQuery)
            throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().auditLogQuery(logQuery, session);
    }

    // The order of steps matters. The session is resolved before the attachments are collected, so
    // a bad session id fails without touching the attachment map. The DataHandlers of this
    // request's inbound MTOM attachments are then passed to ProcessService.execute, together with
    // the request, the servlet context and the command reference. The String that execute returns
    // is the reply.
    @Override
    public String queueExecute(final String sessionId, final ServerCommandReference command)
            throws CommandInstantiationException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        final List<DataHandler> parents = getInboundAttachmentsForCleanup();
        return ProcessService.getInstance().execute(getRC(), session, getSC(), command, parents);
    }

    // Copies the DataHandlers of the current request's inbound attachments into a new ArrayList,
    // in the map's iteration order. Because the list is a separate copy, callers can change it
    // without altering the message context. An empty attachment map gives an empty list. This
    // reads the current message context, so it must run inside a web method.
    protected List<DataHandler> getInboundAttachmentsForCleanup() {
        final List<DataHandler> inboundParents = new ArrayList<>();
        // MessageContext.get returns Object. JAX-WS defines this property as a map from attachment
        // content id to DataHandler, which makes the unchecked cast line up with the runtime type.
        final Map<String, DataHandler> inbound = (Map<String, DataHandler>) webServiceContext.getMessageContext().get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
        for (final DataHandler dataHandler : inbound.values()) {
            inboundParents.add(dataHandler);
        }
        return inboundParents;
    }

    // Passes both the servlet request and the servlet context, along with the command reference
    // and the schedule manifest. The ScheduledCommand that ProcessService returns is sent back to
    // the client.
    @Override
    public ScheduledCommand scheduleManagerAdd(final String sessionId, final ServerCommandReference command, final JobScheduleManifest manifest)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerAdd(getRC(), session, getSC(), command, manifest);
    }

    // Unlike scheduleManagerAdd, this passes only the request and not the servlet context. The
    // session comes before the request in this call. CommandNotFoundException is among the
    // declared failures for the commandId.
    @Override
    public String scheduleManagerRun(final String sessionId, final String commandId)
            throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerRun(session, getRC(), commandId);
    }

    // SOAP returns an array here, so the list is converted. toArray with a zero-length argument
    // lets the list allocate an array of exactly its own size; an empty list gives an empty array,
    // not null.
    @Override
    public ServerCommandReference[] getServerCommandRefsLoaded(final String sessionId)
            throws ServiceException, MaintenanceModeException, NotAuthorizedException, CommandNotFoundException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);

        final List<ServerCommandReference> loadedCommands = ProcessService.getInstance().getLoadedCommands(session);
        return loadedCommands.toArray(new ServerCommandReference[0]);
    }

    // SOAP sends the import files as a jagged String[][]. It is rebuilt as a List of Lists before
    // the ProcessService lookup, and the resulting list is turned back into an array for the
    // reply.
    @Override
    public ServerCommandReference[] getImportServerCommandRefLoaded(final String sessionId, final String[][] importFiles)
            throws ServiceException, MaintenanceModeException, NotAuthorizedException, CommandNotFoundException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);

        // Each row becomes a fixed-size list view backed by that same row via Arrays.asList, and
        // the rows keep their order. For example, {{"a","b"},{"c"}} becomes [[a, b], [c]]: two
        // rows, sizes 2 and 1.
        final List<List<String>> java = Arrays.stream(importFiles).map(Arrays::asList).collect(Collectors.toList());
        return (ServerCommandReference[]) ProcessService.getInstance().getImportServerCommandRefLoaded(session, java).toArray(new ServerCommandReference[0]);
    }

    // Looks up one loaded command by its short name. Unlike getServerCommandRefsLoaded, this
    // returns a single reference rather than an array.
    @Override
    public ServerCommandReference getServerCommandRefLoaded(final String sessionId, final String shortName)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException, CommandNotFoundException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getLoadedCommand(session, shortName);
    }

    // Same list-to-array conversion as getServerCommandRefsLoaded, but taken from the registered
    // commands instead of the loaded ones.
    @Override
    public ServerCommandReference[] getServerCommandRefsRegistered(final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getRegisteredCommands(session).toArray(new ServerCommandReference[0]);
    }

    // Only admins may call this. It checks the isAdmin flag of the resolved session and throws
    // NotAuthorizedException otherwise, before any configuration or statistics are read. For an
    // admin, it reads the main system configuration, builds fresh statistics from the servlet
    // context and session, attaches the configuration to them and returns the result.
    @Override
    public ServerStatus getServerStatus(final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        if (session.isAdmin()) {
            // The cast assumes the MAIN_SYSTEM module yields a ServerMainConfiguration. Any other
            // type would fail here with ClassCastException.
            final ServerMainConfiguration sc = (ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);

            final ServerStatus status = AdminHelper.createStats(getSC(), session);
            status.setServerConfiguration(sc);
            return status;
        } else {
            throw new NotAuthorizedException();
        }
    }

    // Returns the processes of the caller's session. ProcessService receives the servlet context
    // before the session.
    @Override
    public UserProcesses getSessionProcesses(final String sessionId) throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getSessionProcesses(getSC(), session);
    }

    // Fetches a single process by processId, with the processId passed first.
    // ProcessNotFoundException is declared for ids that do not match.
    @Override
    public ClcProcessReflection getSessionProcess(final String sessionId, final String processId)
            throws ServiceException, MaintenanceModeException, ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getSessionProcess(processId, getSC(), session);
    }

    // Needs no existing session. password.toCharArray() requires a non-null password and throws
    // NullPointerException before AdminHelper is reached if it is null. The server session
    // returned by AdminHelper.login is converted into a client-side session with
    // createClientSession, and that is the reply.
    @Override
    public CLCClientSession login(final String userName, final String password)
            throws ServiceException, MaintenanceModeException, NoMoreLicensesException, InvalidLicenseException, NotAuthorizedException, MaintenanceModeException {
        return AdminHelper.login(userName, password.toCharArray(), getRC(), getSC(), false).createClientSession();
    }

    // Takes the client session object itself instead of an id and skips getSession. The boolean
    // from AdminHelper.logout is returned unchanged.
    @Override
    public boolean logout(final CLCClientSession session) {
        return AdminHelper.logout(session, getRC(), getSC());
    }

    // Reads the servlet request stored under SERVLET_REQUEST in the current message context. The
    // cast is needed because MessageContext.get returns Object.
    protected HttpServletRequest getRC() {
        return (HttpServletRequest) webServiceContext.getMessageContext().get(MessageContext.SERVLET_REQUEST);
    }

    // Reads the servlet context stored under SERVLET_CONTEXT. Like getRC, it only gives a value
    // while a web method is handling a request.
    protected ServletContext getSC() {
        return (ServletContext) webServiceContext.getMessageContext().get(MessageContext.SERVLET_CONTEXT);
    }

    // The session is resolved so that an invalid id is rejected, but the ModelService lookup
    // itself takes no session argument.
    @Override
    public ExportPluginReference[] getExportPluginReferences(final String sessionId)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getExportPluginReferences();
    }

    // Unlike the overload above, this forwards the object references and the resolved session, so
    // the lookup can depend on the objects passed in.
    @Override
    public ExportPluginReference[] getExportPluginReferencesSuitable(final List<CLCObjectReference> clcObjectReferences, final String sessionId)
            throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getExportPluginReferences(clcObjectReferences, session);
    }

    // Same pattern as getExportPluginReferences: the session is checked, and the import plugin
    // list is then fetched without it.
    @Override
    public ImportPluginReference[] getImportPluginReferences(final String sessionId)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getImportPluginReferences();
    }

    // Stops a process. Like the suspend, resume and abort calls below, it passes processId, the
    // servlet context and the session to ProcessService in that order.
    @Override
    public void doStopProcess(final String sessionId, final String processId)
            throws NotAuthorizedException, ProcessNotFoundException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().doStopProcess(processId, getSC(), session);
    }

    // Uses the same argument order as doStopProcess. The throws clause also lists
    // ProcessNotRequeueableException for processes that cannot be put back in the queue.
    @Override
    public void doStopRequeueProcess(final String sessionId, final String processId)
            throws NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException,
            SessionInvalidatedByAdminException, ProcessNotFoundException, ProcessNotRequeueableException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().doStopRequeueProcess(processId, getSC(), session);
    }

    // Every operation that takes a session id calls this. It resolves the id against the current
    // request and servlet context, so it too only works inside a web method. Its two declared
    // exceptions are the ones most callers pass on to the client.
    protected CLCServerApplicationSession getSession(final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException {
        return AdminHelper.getSession(sessionId, getRC(), getSC());
    }

    // Suspends the given process and returns nothing. ProcessNotFoundException is declared for
    // unknown ids.
    @Override
    public void doSuspendProcess(final String sessionId, final String processId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().doSuspendProcess(processId, getSC(), session);
    }

    // Counterpart of doSuspendProcess, with the same arguments and the same declared failures.
    @Override
    public void doResumeProcess(final String sessionId, final String processId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().doResumeProcess(processId, getSC(), session);
    }

    // Aborts the process through ProcessService.doAbort, which is a separate call from
    // doStopProcess.
    @Override
    public void doAbort(final String sessionId, final String processId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().doAbort(processId, getSC(), session);
    }

    // Returns the ServerCommandOutput that ProcessService reports for this process.
    @Override
    public ServerCommandOutput getProcessOutput(final String sessionId, final String processId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getProcessOutput(processId, getSC(), session);
    }

    // Goes to getProcessOutputType rather than getProcessOutput, yet both return a
    // ServerCommandOutput.
    @Override
    public ServerCommandOutput getProcessOutputType(final String sessionId, final String processId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getProcessOutputType(processId, getSC(), session);
    }

    // Removes a finished process from the session's list. ProcessStillRunningException is declared
    // for processes that have not yet ended.
    @Override
    public void doRemoveTerminatedProcess(final String sessionId, final String processId)
            throws NotAuthorizedException, ProcessNotFoundException, SessionInvalidatedByAdminException, ProcessStillRunningException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().doRemoveTerminatedProcess(processId, getSC(), session);
    }

    // The session is only checked here. The module is read from ServerConfigurationHelper without
    // passing the session, so unlike getServerStatus there is no admin test in this method.
    @Override
    @SuppressWarnings("unchecked")
    public ServerConfiguration getServerConfiguration(final String sessionId, final ServerConfigurationModule configurationModule)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        getSession(sessionId); // check valid session
        return ServerConfigurationHelper.getServerConfiguration(configurationModule);
    }

    // Configuration changes go through ProcessService with the session, the new configuration, the
    // request and the servlet context. The returned configuration is whatever ProcessService gives
    // back.
    @Override
    public ServerConfiguration setServerConfiguration(final String sessionId, final ServerConfiguration configuration)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().setConfiguration(session, configuration, getRC(), getSC());
    }

    // Version based on object references: the parent and the before-sibling are CLCObjectReference
    // values, and the reply is a reference to the new container.
    @Override
    public CLCObjectReference createContainerBefore(final String clcObjectType, final CLCObjectReference parent, final CLCObjectReference before, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().createContainerBefore(clcObjectType, parent, before, session);
    }

    // Same arguments as createContainerBefore, but routed to the if-not-exist variant in
    // ModelService.
    @Override
    public CLCObjectReference createContainerBeforeIfNotExist(final String clcObjectType, final CLCObjectReference parent, final CLCObjectReference before, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().createContainerBeforeIfNotExist(clcObjectType, parent, before, session);
    }

    // Removes the references one at a time. If a removal throws, the loop stops, and any removals
    // that already ran are not undone here.
    @Override
    public void removeContainers(final CLCObjectReferences references, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        // The double cast through the raw List type turns the collection returned by
        // getCLCObjectReferences into a typed list without a copy. A non-reference element would
        // only fail when the loop reaches it.
        for (final CLCObjectReference ref : (List<CLCObjectReference>) (List) references.getCLCObjectReferences()) {
            ModelService.getInstance().removeNode(session, ref);
        }
    }

    // Despite the name, this calls the string-id overload of createContainerBefore, which also
    // takes beforeName and returns a TransportPersistenceContainer instead of a reference.
    @Override
    public TransportPersistenceContainer createContainer(final String clcObjectType, final String parent,
            final String before, final String beforeName, final String sessionId) throws
            NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException,
            MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().createContainerBefore(clcObjectType, parent, before, beforeName, session);
    }

    // The string-id counterpart of createContainerBeforeIfNotExist, with the same five arguments
    // in the same order.
    @Override
    public TransportPersistenceContainer createContainerIfNotExist(final String clcObjectType, final String parent,
                                                                   final String before, final String beforeName, final String sessionId) throws
            NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException,
            MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().createContainerBeforeIfNotExist(clcObjectType, parent, before, beforeName, session);
    }

    // ModelService takes the session before recycleBinContainerId, which differs from the order of
    // this method's own parameters.
    @Override
    public void removeFromRecycleBin(final String clcObjectType, final String parentID, final String recycleBinContainerId, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().removeFromRecycleBin(clcObjectType, parentID, session, recycleBinContainerId);
    }

    // All six restriction and location arguments, including the canOverwrite flag, are passed in
    // their original order. The String result comes straight from ModelService.moveBefore.
    @Override
    public String moveBefore(final String objectTypeRestriction, final String nameRestriction,
            final String binContainerId, final String targetContainerId,
            final String objectsParentId, final boolean canOverwrite, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().moveBefore(objectTypeRestriction, nameRestriction,
                binContainerId, targetContainerId, objectsParentId, canOverwrite, session);
    }

    // Deletes one object, identified by type restriction, parent id and object id, through
    // ModelService.removeDirect, with no return value.
    @Override
    public void removeDirect(final String objectTypeRestriction, final String objectParentId,
            final String objectId, final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().removeDirect(objectTypeRestriction, objectParentId, objectId, session);
    }

    // Returns the recycle bin for one object type restriction.
    @Override
    public TransportRecycleBin getRecycleBin(final String objectTypeRestriction,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getRecycleBin(objectTypeRestriction, session);
    }

    // Lists the persistence models that ModelService reports for this session.
    @Override
    public List<TransportPersistenceModel> listPersistenceModels(final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().listPersistenceModels(session);
    }

    // Empties the recycle bin chosen by type restriction. emptyRecycleBinById below chooses it by
    // container id instead.
    @Override
    public void emptyRecycleBin(final String objectTypeRestriction,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().emptyRecycleBin(objectTypeRestriction, session);
    }

    // Selects the bin by both the type restriction and an explicit container id.
    @Override
    public void emptyRecycleBinById(final String objectTypeRestriction, final String recycleBinContainerId, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().emptyRecycleBinById(objectTypeRestriction, recycleBinContainerId, session);
    }

    // Takes only a root id and empties every recycle bin that ModelService finds under it.
    @Override
    public void emptyAllRecycleBins(final String rootId,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().emptyAllRecycleBins(rootId, session);
    }

    // The showInRecycleBin flag is passed on, so whether recycled children are listed is decided
    // by ModelService.list.
    @Override
    public List<TransportPersistenceStructure> list(final String parentId, final String objectTypeRestriction,
            final boolean showInRecycleBin, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().list(parentId, objectTypeRestriction, showInRecycleBin, session);
    }

    // Passes the exclude list and the level depth, together with the persistence and container
    // ids, to ModelService.getAllContainers.
    @Override
    public TransportPersistenceContainerPathList getAllContainers(final String persistenceId, final String containerId,
            final List<String> exclude, final int level, final String sessionId) throws ServiceException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getAllContainers(persistenceId, containerId, exclude, level, session);
    }

    // Resolves an object from a path of names starting at root. recycleBinWarning is forwarded as
    // given.
    @Override
    public TransportPersistenceStructure getObjectFromPath(final String[] names, final String root, final String recycleBinWarning,
            final String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getObjectFromPath(names, root, recycleBinWarning, session);
    }

    // The service call takes the session before warning, which is the reverse of this method's
    // last two parameters.
    @Override
    public String renameChild(final String parent, final String newName, final String oldName, final String sessionId, final String warning)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().renameChild(parent, newName, oldName, session, warning);
    }

    // The ThinBinaryData parameter, named allowed, carries the file content to
    // ModelService.insertFileBefore. NoSpaceLeftOnServerDeviceException is declared for when
    // storage runs out.
    @Override
    public TransportPersistenceElement insertFileObjectBefore(final String contentId, final String persistenceId, final ThinBinaryData allowed, final String beforeOrInto,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException, NoSpaceLeftOnServerDeviceException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().insertFileBefore(contentId, persistenceId, allowed, beforeOrInto, session);
    }

    // Sorts the children of refId according to the rule string.
    @Override
    public void sort(final String refId, final String rule, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().sort(refId, rule, session);
    }

    // The int returned by ModelService.allocateObjectId is passed through unchanged.
    @Override
    public int allocateObjectId(final String contentId, final String persistenceId, final String beforeOrInto,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().allocateObjectId(contentId, persistenceId, beforeOrInto, session);
    }

    // Returns ModelService's answer for whether the content id exists in the given persistence
    // model.
    @Override
    public boolean exists(final String contentId, final String persistenceId, final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().exists(contentId, persistenceId, session);
    }

    // Returns the list of structures that ModelService.fetch produces for the content and
    // persistence ids.
    @Override
    public List<TransportPersistenceStructure> fetch(final String contentId, final String persistenceId,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().fetch(contentId, persistenceId, session);
    }

    // This is the only method in the class that sends a ServiceException through
    // ClientExceptionHelper before rethrowing it. The session lookup sits inside the try, so a
    // ServiceException from either call is handled. NullActivity.INSTANCE is passed as the
    // activity argument of the copy.
    @Override
    public TransportPersistenceStructure insertCopyBefore(final String targetId, final String newName, final String warning, final boolean whatIsThis,
            final String contentId, final String persistenceId, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        try {
            final CLCServerApplicationSession session = getSession(sessionId);
            return ModelService.getInstance().insertCopyBefore(targetId, newName, warning, whatIsThis,
                    contentId, persistenceId, session, NullActivity.INSTANCE);
        } catch (final ServiceException e) {
            ClientExceptionHelper.applyStringStackTrace(e);
            throw e;
        }
    }

    // offset and limited are forwarded unchanged, with no range check here.
    @Override
    public List<TransportPersistenceStructureScore> searchWithScore(final String parentId, final String containerName, final int offset, final int limited,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().searchWithScore(parentId, containerName, offset, limited, session);
    }

    // maxResults and page go straight to ModelService.searchForProperties, after the query string
    // and model id.
    @Override
    public List<TransportSearchResult> searchForProperties(final String queryString, final String modelId,
            final int maxResults, final int page, final String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().searchForProperties(queryString, modelId, maxResults, page, session);
    }

    // The web call returns only when ModelService.waitForIndexThreadsToFinish returns, so the
    // client's request lasts as long as that wait.
    @Override
    public void waitForIndexThreadsToFinish(final String modelId, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().waitForIndexThreadsToFinish(modelId, session);
    }

    // Also passes the servlet request, which most ModelService delegations do not receive.
    // compress arrives as a String, not a boolean.
    @Override
    public ThinBinaryData export(final String exportDescription, final String clcObjectId, final String compress, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().export(exportDescription, clcObjectId, compress, session, getRC());
    }

    // Returns the raw byte array from ModelService. With MTOM it can be sent as an attachment.
    @Override
    public byte[] getAttribute(final String requestedObjectId, final String modelId,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getAttribute(requestedObjectId, modelId, session);
    }

    // Looks up attributes by class name rather than by object id.
    @Override
    public byte[] getAllAttributes(final String requestedClassName,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getAllAttributes(requestedClassName, session);
    }

    // The parameter named id is the one used as the session id.
    @Override
    public void insertAttribute(final String requestedObjectId, final byte[] value, final String id)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(id);
        ModelService.getInstance().insertAttribute(requestedObjectId, value, session);
    }

    // Mirrors insertAttribute: the parameter id is the session id, and value is the byte array to
    // remove.
    @Override
    public void removeAttribute(final String requestedObjectId, final byte[] value, final String id)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(id);
        ModelService.getInstance().removeAttribute(requestedObjectId, value, session);
    }

    // The session is resolved first. ProcessService.getInstalledPlugins is a static call that
    // takes the raw sessionId string, the request and the servlet context. Each returned
    // descriptor then goes through attachIcon.
    @Override
    public List<ThinPluginDescriptor> getInstalledPlugins(final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        final List<ThinPluginDescriptor> plugins = ProcessService.getInstalledPlugins(sessionId, getRC(), getSC());
        return attachIconsToDescriptors(plugins);
    }

    // Builds a new list of the same size and order, holding each descriptor or its icon-attachment
    // replacement. The input list is left as it was.
    private List<ThinPluginDescriptor> attachIconsToDescriptors(final List<ThinPluginDescriptor> plugins) {
        final List<ThinPluginDescriptor> result = new ArrayList<>();
        for (final ThinPluginDescriptor thinPluginDescriptor : plugins) {
            result.add(attachIcon(thinPluginDescriptor));
        }
        return result;
    }

    // Only ThinPluginDescripterBinaryIcon descriptors with a non-empty base64 image are changed.
    // They are replaced by a ThinPluginDescripterAttachment whose icon is a SOAPBinaryData
    // attachment built from the decoded bytes. A null or empty image returns the descriptor
    // unchanged, and so does any other descriptor type.
    private ThinPluginDescriptor attachIcon(final ThinPluginDescriptor thinPluginDescriptor) {
        if (thinPluginDescriptor instanceof ThinPluginDescripterBinaryIcon) {
            final ThinPluginDescripterBinaryIcon icon = (ThinPluginDescripterBinaryIcon) thinPluginDescriptor;
            final String iconBase64 = icon.getImageFileBase64();
            // The wrapper is created before the try, so an exception from its constructor reaches
            // the caller instead of being logged.
            final ThinPluginDescripterAttachment attachment = new ThinPluginDescripterAttachment(icon);
            try {
                // A null or zero-length string skips decoding, and the descriptor is returned as
                // it was, without an attachment.
                if (iconBase64 != null && iconBase64.length() > 0) {
                    // The string is first turned into bytes using the charset in
                    // IMAGE_STRING_ENCODING and then base64-decoded. Every 4 base64 characters
                    // give 3 bytes.
                    final byte[] buffer = Base64.decodeBase64(iconBase64.getBytes(ThinPluginDescripterBinaryIcon.IMAGE_STRING_ENCODING));
                    final SOAPBinaryData binaryData = new SOAPBinaryData();
                    binaryData.setDataName(icon.getImageFileName());
                    // The icon bytes are wrapped as an application/octet-stream DataHandler, so
                    // MTOM can send them as a binary attachment under the original image file
                    // name.
                    binaryData.dataHandler = new DataHandler(buffer, "application/octet-stream");
                    attachment.setIconAttachment(binaryData);
                    final ThinPluginDescripterAttachment result = attachment;
                    return result;
                } else {
                    return icon;
                }
            } catch (final Exception e) {
                Logger.getLogger(this.getClass().getPackage().getName()).log(Level.WARNING, "Skipping plugin icon file '" + icon.getImageFileName(), e);
            }
        }
        // Reached by descriptors that are not binary icons, and by icon descriptors whose
        // attachment failed.
        return thinPluginDescriptor;
    }

    // Returns the permission entries that ModelService finds for the object and group name.
    @Override
    public List<TransportPermissionObject> getPermissions(final String objectId, final String groupName,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getPermissions(objectId, groupName, session);
    }

    // The three booleans for read, write and delete are passed in that order, after the object,
    // group and user names.
    @Override
    public void setPermissions(final String objectId, final String groupName, final String userName,
            final boolean read, final boolean write, final boolean delete,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().setPermissions(objectId, groupName, userName, read, write, delete, session);
    }

    // Returns the list of all group names from ModelService.
    @Override
    public List<String> getAllGroups(final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getAllGroups(session);
    }

    // Returns the groups that the given account belongs to.
    @Override
    public List<String> getGroups(final String accountName, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getGroups(accountName, session);
    }

    // Returns the account names in the given group.
    @Override
    public List<String> getUsersInGroup(final String groupName, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getUsersInGroup(groupName, session);
    }

    @Override
    public List<String> getUsers(final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getUsers(session);
    }

    // Creates a group with the given name through ModelService.addGroup.
    @Override
    public void addGroup(final String groupName, final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().addGroup(groupName, session);
    }

    // The password is passed as the received String, unlike login, which converts it to a char
    // array.
    @Override
    public void addUser(final String accountName, final String password, final UserMetainformation metaInformation,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().addUser(accountName, password, metaInformation, session);
    }

    @Override
    public void addUserToGroup(final String accountName, final String groupName, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().addUserToGroup(accountName, groupName, session);
    }

    // Lets a client ask, before calling the add, remove and set methods around it, whether this
    // session may edit users and groups.
    @Override
    public boolean canEditUsersAndGroups(final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().canEditUsersAndGroups(session);
    }

    // Removes the named group through ModelService.removeGroup.
    @Override
    public void removeGroup(final String groupName, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().removeGroup(groupName, session);
    }

    // Removes the named account through ModelService.removeUser.
    @Override
    public void removeUser(final String accountName, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().removeUser(accountName, session);
    }

    // Removes one account from one group; neither the account nor the group is deleted.
    @Override
    public void removeUserFromGroup(final String accountName, final String groupName, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().removeUserFromGroup(accountName, groupName, session);
    }

    // Sets the password of a named account. Unlike setRootPassword, it takes no old password.
    @Override
    public void setPassword(final String accountName, final String password, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().setPassword(accountName, password, session);
    }

    // Returns the admin group id as a String from ModelService.
    @Override
    public String getAdminGroupID(final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getAdminGroupID(session);
    }

    // Goes to ModelService.isAdmin, whereas getServerStatus reads session.isAdmin directly.
    @Override
    public boolean isAdmin(final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException,
            ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().isAdmin(session);
    }

    // ModelService.setRootPassword takes the new password before the old one, so the two arguments
    // are passed in the reverse of this method's parameter order.
    @Override
    public void setRootPassword(final String oldPassword, final String newPassword, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().setRootPassword(newPassword, oldPassword, session);
    }

    // Returns the bytes of a named lazy value at a given revision for the object.
    @Override
    public byte[] fetchLazyByteArray(final String objectId, final String name, final int revision, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().fetchLazyByteArray(objectId, name, revision, session);
    }

    // Same lookup as fetchLazyByteArray, but the reply is wrapped in a TransportObjectByteArray.
    @Override
    public TransportObjectByteArray fetchLazyObjectByteArray(final String objectId, final String name, final int revision, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().fetchLazyObjectByteArray(objectId, name, revision, session);
    }

    // Adds a long offset to the object, name and revision arguments and returns a
    // TransportNeighborhoodMap from ModelService.
    @Override
    public TransportNeighborhoodMap fetchLazyByteArrayNeighborhood(final String objectId, final String name, final int revision, final long offset, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().fetchLazyByteArrayNeighborhood(objectId, name, revision, offset, session);
    }

    // Forwards the data string, the addRevision bytes, the object id and the int accessAllowed,
    // with no changes.
    @Override
    public void addLazyObject(final String data, final byte[] addRevision, final String objectId, final int accessAllowed, final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().addLazyObject(data, addRevision, objectId, accessAllowed, session);
    }

    // Commits an update of data at the given revision. commitInsert below takes the same
    // arguments.
    @Override
    public void commitUpdate(final String objectId, final String name, final String modelId, final byte[] data, final int revision,
            final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().commitUpdate(objectId, name, modelId, data, revision, session);
    }

    // Same argument list as commitUpdate, routed to ModelService.commitInsert.
    @Override
    public void commitInsert(final String objectId, final String name, final String modelId, final byte[] data,
            final int revision, final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().commitInsert(objectId, name, modelId, data, revision, session);
    }

    // The last parameter, agin, is used as the session id. stuff, thing, another and moreinf go on
    // to ModelService.startInsertBefore unchanged.
    @Override
    public TransportInsertResult startInsertBefore(final String stuff, final String thing, final TransportPersistenceElement another,
            final String moreinf, final String agin) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(agin);
        return ModelService.getInstance().startInsertBefore(stuff, thing, another, moreinf, session);
    }

    // The last parameter, modelId, is the one passed to getSession. The other three are forwarded
    // to ModelService.startUpdate.
    @Override
    public void startUpdate(final String stuff2, final String thing2, final TransportPersistenceElement another2,
            final String modelId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(modelId);
        ModelService.getInstance().startUpdate(stuff2, thing2, another2, session);
    }

    // The parameter model is passed to getSession as the session id. Only thing goes on to
    // ModelService.permissionsSupport.
    @Override
    public boolean permissionsSupport(final String thing, final String model)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(model);
        return ModelService.getInstance().permissionsSupport(thing, session);
    }

    // No session is needed. The server information comes straight from InformationService.
    @Override
    public ServerInformation getServerInformation() throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        return InformationService.getServerInformation();
    }

    // Removes a scheduled command. The request and the servlet context are both passed, before
    // commandId.
    @Override
    public void scheduleManagerRemove(final String sessionId, final String commandId)
            throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().scheduleManagerRemove(session, getRC(), getSC(), commandId);
    }

    // The cache id is passed between the session and the request, so ProcessService decides what
    // the list holds for it.
    @Override
    public ScheduledCommands scheduleManagerList(final String sessionId, final ApiCacheId cacheId)
            throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerList(session, cacheId, getRC(), getSC());
    }

    // ConcurrentUpdateException is declared for when the command being updated has been changed by
    // someone else.
    @Override
    public ScheduledCommand scheduleManagerUpdate(final String sessionId, final ScheduledCommand command)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ConcurrentUpdateException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerUpdate(session, getRC(), getSC(), command);
    }

    // Returns the execution log for the given processId.
    @Override
    public CommandExecutionLog scheduleManagerGetLog(final String sessionId, final String processId)
            throws ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerGetLog(session, processId);
    }

    // Returns a process reflection instead of the log text for the same processId.
    @Override
    public ClcProcessReflection scheduleManagerGetLogStat(final String sessionId, final String processId)
            throws ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerGetLogStat(session, processId);
    }

    // The reference-only counterpart of scheduleManagerList. It passes the session and cache id
    // but neither the request nor the servlet context.
    @Override
    public ScheduledCommandReferences scheduleManagerListRefs(final String sessionId, final ApiCacheId cacheId)
            throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerListRefs(session, cacheId);
    }

    // Returns a single scheduled command by id; CommandNotFoundException is declared for unknown
    // ids.
    @Override
    public ScheduledCommand scheduleManagerGet(final String sessionId, final String commandId)
            throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().scheduleManagerGet(session, commandId);
    }

    // SafeFileManager receives the servlet context here and in createSafeFileDirectory, but not in
    // the read, metadata and delete calls below.
    @Override
    public SafeFileLocations listSafeFilesIn(final String sessionId, final SafeFileLocation server)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, NoFilePermissionException, SafeFileNotFoundException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return SafeFileManager.getInstance().listSafeFilesIn(server, session, getSC());
    }

    // SafeFileAlreadyExistsException is declared for a directory name that is already taken under
    // the parent.
    @Override
    public SafeFileLocation createSafeFileDirectory(final String sessionId, final SafeFileLocation parentDirectory, final String directoryName)
            throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, SafeFileAlreadyExistsException, ServiceException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return SafeFileManager.getInstance().createSafeFileDirectory(parentDirectory, directoryName, session, getSC());
    }

    // Returns the content of the file as a String from SafeFileManager.
    @Override
    public String getSafeFileAsString(final String sessionId, final SafeFileLocation file)
            throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, ServiceException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return SafeFileManager.getInstance().getSafeFileAsString(file, session);
    }

    // Returns only the metadata of the file; its content is not fetched.
    @Override
    public SafeFileMetadata getSafeFileMetadata(final String sessionId, final SafeFileLocation file)
            throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, ServiceException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return SafeFileManager.getInstance().getSafeFileMetadata(file, session);
    }

    // Deletes every location in the list with one SafeFileManager call.
    @Override
    public void deleteSafeFiles(final String sessionId, final List<SafeFileLocation> files)
            throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, ServiceException {
        final CLCServerApplicationSession session = getSession(sessionId);
        SafeFileManager.getInstance().deleteSafeFiles(files, session);
    }

    // ProcessService writes the archive to a file, and that file becomes an MTOM attachment. The
    // last argument to generateSystemInformationArchive is the constant true.
    @Override
    public ThinBinaryData generateSystemInformationArchive(final String sessionId, final SystemInformationQuery query)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        final File sysinfoFile = ProcessService.getInstance().generateSystemInformationArchive(session, getRC(), getSC(), query, true);
        final SOAPBinaryData result = new SOAPBinaryData();
        try {
            // FileDataSource opens the file only when the attachment is read, so the file must
            // still exist while the response is written. Any exception here is printed and wrapped
            // in a ServiceException.
            result.dataHandler = new DataHandler(new FileDataSource(sysinfoFile));
            result.setDataName(sysinfoFile.getName());
            return result;
        } catch (final Exception e) {
            e.printStackTrace();
            throw new ServiceException(e);
        }
    }

    // The session is only checked; the index server status is read without it.
    @Override
    public IndexServerStatus getIndexServerStatus(final String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        getSession(sessionId);  // check valid session
        return ModelService.getInstance().getIndexServerStatus();
    }

    // Takes the target user name and that user's session id, and hands them to AdminHelper
    // together with the caller's session.
    @Override
    public void invalidateUserHttpSession(final String sessionId, final String userName, final String userSessionId)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        AdminHelper.invalidateUserSession(session, getRC(), getSC(), userName, userSessionId);
    }

    // A new ConsistencyCheck is created for each call, bound to the caller's session. The type
    // argument selects which checks go into the list of reports.
    @Override
    public List<DiagnosticsReport> generateSystemDiagnosticsReport(final String sessionId, final DiagnosticsCheckType type) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        final ConsistencyCheck consistencyCheck = new ConsistencyCheck(session);
        return consistencyCheck.generateLocalAndJobNodesSystemConsistencyReport(type);
    }

    // The session is only checked. The URL parameter is parsed by the static ApiClcUrlParser,
    // which takes no session.
    @Override
    public ClcUrlParsed parseClcUrl(final String sessionId, final ClcUrlParameter clccUrl)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        getSession(sessionId);  // check valid session
        return ApiClcUrlParser.parseClcUrl(clccUrl);
    }

    // Returns the execution environments that ProcessService lists for this session.
    @Override
    public List<ServerExecutionEnvironment> getExecutionEnvironments(final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().getExecutionEnvironments(session);
    }

    // Does not use getSession. It calls AdminHelper.getSession directly and then looks up the HTTP
    // session by the same id. A fresh client session is built from it, so every heartbeat returns
    // the current view instead of an echo of the input.
    @Override
    public CLCClientSession heartBeat(final String sessionId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        return AdminHelper.getSession(sessionId, getRC(), getSC()).getUserCLCServerHttpSessionFromId(sessionId).createClientSession();
    }

    // Takes the list from ProcessService and rebuilds it. Each plugin whose descriptor is a
    // ThinPluginDescripterAttachment is replaced by a new InstalledWorkflowPlugin that keeps the
    // same command but has its descriptor passed through attachIcon. Other plugins are kept as the
    // same objects. The rebuilt list is set on the original container, which is returned.
    @Override
    public InstalledWorkflows workflowManagerList(final String sessionId)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException, PluginManagementException {
        final CLCServerApplicationSession session = getSession(sessionId);
        final List<InstalledWorkflowPlugin> copyList = new ArrayList<>();
        final InstalledWorkflows original = ProcessService.getInstance().workflowManagerList(session);
        // The double cast through the raw List type treats the returned collection as a list of
        // InstalledWorkflowPlugin without copying it.
        for (final InstalledWorkflowPlugin installedWorkflowPlugin : (List<InstalledWorkflowPlugin>) (List) original.getInstalledWorkflowPlugins()) {
            final ThinPluginDescriptor workflowPluginDescriptor = installedWorkflowPlugin.getWorkflowPluginDescriptor();
            // Only the command and the processed descriptor are set on the copy. The original
            // plugin object is not changed.
            if (workflowPluginDescriptor instanceof ThinPluginDescripterAttachment) {
                final InstalledWorkflowPlugin copyPlugin = new InstalledWorkflowPlugin();
                copyPlugin.setInstalledWorkflowCommand(installedWorkflowPlugin.getInstalledWorkflowCommand());
                final ThinPluginDescriptor icon2AttachmentPluginDescriptor = attachIcon(workflowPluginDescriptor);
                copyPlugin.setWorkflowPluginDescriptor(icon2AttachmentPluginDescriptor);
                copyList.add(copyPlugin);
            } else {
                copyList.add(installedWorkflowPlugin);
            }
        }
        // The new list replaces the old one on the InstalledWorkflows object that ProcessService
        // returned, so the reply is that same object with a new list.
        original.setInstalledWorkflowPlugins(copyList);
        return original;
    }

    // Installs the given plugin and returns the QualificationReportWorkflow that ProcessService
    // produces.
    @Override
    public QualificationReportWorkflow workflowManagerInstall(final String sessionId, final InstalledWorkflowPlugin installedWorkflowPlugin)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException, PluginManagementException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().workflowManagerInstall(session, installedWorkflowPlugin);
    }

    // Uninstalls the workflow by id and returns nothing. PluginManagementException is declared.
    @Override
    public void workflowManagerUnInstall(final String sessionId, final String workflowId)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, PluginManagementException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ProcessService.getInstance().workflowManagerUnInstall(session, workflowId);
    }

    // Replaces the installed command of a workflow and returns a new qualification report.
    @Override
    public QualificationReportWorkflow workflowManagerUpdate(final String sessionId, final String workflowId, final InstalledTemplateCommand newCommand)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, PluginManagementException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().workflowManagerUpdate(session, workflowId, newCommand);
    }

    // The MigrationType chooses how the workflow is migrated, and the results come back from
    // ProcessService unchanged.
    @Override
    public MigrationResults workflowManagerMigrate(final String sessionId, final String workflowId, final MigrationType type)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException, PluginManagementException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().workflowManagerMigrate(session, workflowId, type);
    }

    // Unlike the other command operations, this goes to ServerCommandManagerImpl directly instead
    // of through ProcessService.
    @Override
    public QualificationReport qualify(final String sessionId, final ServerCommandReference serverCommandReference)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        final ServerCommandManagerImpl serverCommandManager = ServerCommandManagerImpl.getInstance();
        return serverCommandManager.qualify(session, serverCommandReference);
    }

    // After the session check, the raw sessionId string, not the resolved session, is passed to
    // ProcessService together with the request and the servlet context.
    @Override
    public List<ThinBinaryData> getPlugins(final String sessionId, final List<ThinPluginDescriptor> plugins)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException {
        getSession(sessionId);  // check session
        return ProcessService.getInstance().getPlugins(plugins, sessionId, getRC(), getSC());
    }

    // After the session check, the received object is returned as it is. The client therefore gets
    // back what the SOAP round trip produced from its own argument.
    @Override
    public CloneTransport remoteClone(final String sessionId, final CloneTransport parameterClone)
            throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException {
        getSession(sessionId);  // check session
        return parameterClone;
    }

    // The parameter type carries an attachment, and the copy option is passed with the target
    // location. SafeFileAlreadyExistsException is declared.
    @Override
    public ClcUrlParameter uploadToSafeFileLocation(final String sessionId, final ClcUrlParameterWithAttachment clcUrlParameterWithAttachment,
                                                    final SafeFileLocation safeFileLocation, final SafeFileCopyOption copyOption)
            throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException, SafeFileAlreadyExistsException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().uploadToSafeFile(session, clcUrlParameterWithAttachment, safeFileLocation, copyOption);
    }

    // Only type and name are forwarded with the session. The int from ModelService.getCount is the
    // reply.
    @Override
    public int getCount(final String type, final String name, final boolean showInRecycleBin, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getCount(type, name, session);
    }

    // Returns the feature list that ModelService reports for one persistence model.
    @Override
    public List<TransportPersistenceModelFeature> getFeatureSupportForPersistenceModel(final String modelId, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().getFeatureSupportForPersistenceModel(modelId, session);
    }

    // The recycle-bin queries here and below share the same content id, persistence id and
    // beforeOrInto arguments.
    @Override
    public TransportPersistenceContainer recycleBinGetOriginalContainer(final String contentId, final String persistenceId,
            final String beforeOrInto, final String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().recycleBinGetOriginalContainer(contentId, persistenceId, beforeOrInto, session);
    }

    // Returns the user name as a String for the given item, computed by ModelService.
    @Override
    public String recycleBinGetUser(final String contentId, final String persistenceId, final String beforeOrInto, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().recycleBinGetUser(contentId, persistenceId, beforeOrInto, session);
    }

    // Returns the removal time as a java.util.Date from ModelService.
    @Override
    public Date recycleBinGetRemoveTime(final String contentId, final String persistenceId, final String beforeOrInto, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().recycleBinGetRemoveTime(contentId, persistenceId, beforeOrInto, session);
    }

    // time is a long threshold passed unchanged. ModelService decides which recycled structures
    // count as older than it.
    @Override
    public void recycleBinEmptyStructuresOlderThan(final String type, final long time, final String name, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        ModelService.getInstance().recycleBinEmptyStructuresOlderThan(type, time, name, session);
    }

    // Lists all recycle bins for one object type.
    @Override
    public List<TransportRecycleBin> listRecycleBins(final String type, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().listRecycleBins(type, session);
    }

    // Returns ModelService's boolean answer for the given model id.
    @Override
    public boolean isPersistenceModelActive(final String modelId, final String sessionId)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ModelService.getInstance().isPersistenceModelActive(modelId, session);
    }

    // ProcessService takes the servlet context before the request here, the reverse of the order
    // used in scheduleManagerAdd and setServerConfiguration.
    @Override
    public BulkInvocationResult bulkServerApiInvocation(final String sessionId, final BulkInvocationRequest request)
            throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        return ProcessService.getInstance().bulkServerApiInvocation(session, getSC(), getRC(), request);
    }

    // A new PluginSetting is created for each call, bound to the resolved session. The four
    // setting operations share no state between calls.
    @Override
    public PluginSettings settingWrite(final String sessionId, final PluginSettings setting) throws ConcurrentUpdateException, NotAuthorizedException, PluginSettingValidationException, ServiceException {
        return (new PluginSetting(getSession(sessionId))).settingWrite(setting);
    }

    // Reads one setting by id. ObjectNotFoundException is declared for ids that are not stored.
    @Override
    public PluginSettings settingRead(final String sessionId, final PluginSettingsId settingsId) throws NotAuthorizedException, ObjectNotFoundException, ServiceException {
        return (new PluginSetting(getSession(sessionId))).settingRead(settingsId);
    }

    // Removes a setting and returns the PluginSettings value that PluginSetting.settingRemove
    // gives back.
    @Override
    public PluginSettings settingRemove(final String sessionId, final PluginSettingsId settingsId) throws ObjectNotFoundException, NotAuthorizedException, ServiceException {
        return (new PluginSetting(getSession(sessionId))).settingRemove(settingsId);
    }

    // Returns every stored setting visible through a PluginSetting bound to this session.
    @Override
    public List<PluginSettings> settingsList(final String sessionId) throws NotAuthorizedException, ServiceException {
        return (new PluginSetting(getSession(sessionId))).settingsList();
    }

    // SocketException from reading the network interfaces is wrapped in a ServiceException, so the
    // client sees one declared failure type.
    @Override
    public List<ClcNetworkInterface> getNetworkInterfaceInfo(final String sessionId)
            throws NotAuthorizedException, ServiceException {
        getSession(sessionId);  // session check
        try {
            return NetworkInfoHelper.getNetworksInfo();
        } catch (final SocketException e) {
            throw new ServiceException(e);
        }
    }

    // Needs no session. The password must be non-null because of toCharArray. AdminHelper takes
    // the servlet context, the password characters and then the account name.
    @Override
    public void verifyCredentials(final String accountName, final String password)
            throws ServiceException, NotAuthorizedException {
        AdminHelper.validateCredentials(getSC(), password.toCharArray(), accountName);
    }

    // ModelService.convertToCompressedPackedFile is static. Its three checked exceptions are each
    // wrapped in a ServiceException, which keeps the original as the cause.
    @Override
    public void convertToCompressedPackedFile(final String clcObjectId, final String persistenceId, final String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        try {
            ModelService.convertToCompressedPackedFile(clcObjectId, persistenceId, session);
        } catch (final PersistenceException | InterruptedException | IOException e) {
            throw new ServiceException(e);
        }
    }

    // The uncompressed counterpart, with the same three checked exceptions wrapped in the same
    // way.
    @Override
    public void convertToUncompressedPackedFile(final String clcObjectId, final String persistenceId, final String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException {
        final CLCServerApplicationSession session = getSession(sessionId);
        try {
            ModelService.convertToUncompressedPackedFile(clcObjectId, persistenceId, session);
        } catch (final PersistenceException | InterruptedException | IOException e) {
            throw new ServiceException(e);
        }
    }

    // The session is resolved inline as an argument, so a bad id fails before ProcessService is
    // reached.
    @Override
    public InstalledTemplateCommand externalApplicationUpdate(final String sessionId, final InstalledTemplateCommand command, final ExternalApplicationUpdateOperation operation)
            throws CommandNotFoundException, NotAuthorizedException, ServiceException {
        return ProcessService.getInstance().externalApplicationUpdate(getSession(sessionId), getSC(), command, operation);
    }

    // Looks up the external application entry for the command string and returns it as an
    // InstalledTemplateCommand.
    @Override
    public InstalledTemplateCommand externalApplicationList(final String sessionId, final String command)
            throws CommandNotFoundException, NotAuthorizedException, ServiceException {
        return ProcessService.getInstance().externalApplicationList(getSession(sessionId), getSC(), command);
    }
}
