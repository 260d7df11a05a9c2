/*
 * Declares the operations that a JAX-WS endpoint of port type CLCScienceServer offers: every
 * method not marked exclude becomes a SOAP operation named after the method, whose request wrapper
 * carries the parameters in declaration order and whose response carries the return value as an
 * element called return. Neither @WebMethod nor @WebParam gives explicit names, so the defaults
 * apply, and renaming a method or reordering its parameters changes the WSDL that existing clients
 * were built against. Each checked exception in a throws clause becomes a declared fault of that
 * operation. Most operations take a session id string, first in some methods and last in others.
 */
package com.zalvevio.server.soap;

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
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ClcNetworkInterface;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.ExternalApplicationUpdateOperation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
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
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainerPathList;
import com.zalvevio.client.thin.model.persistence.TransportNeighborhoodMap;
import com.zalvevio.client.thin.model.persistence.TransportObjectByteArray;
import com.zalvevio.client.thin.model.persistence.TransportPermissionObject;
import com.zalvevio.client.thin.model.persistence.TransportPersistenceContainer;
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
import com.zalvevio.server.model.ClcUrlParameterWithAttachment;
import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * The SOAP interface of the server: what a client (the workbench, a job node, the command-line
 * tools) can call. The server implements it (CLCScienceServer) and clients reach it through a
 * JAX-WS port of this type; the port type name and namespace are those of the server endpoint.
 */
@WebService(name = "CLCScienceServer", targetNamespace = "http://soap.zalvevio.com/")
public interface CLCServerApi {

    // Not a SOAP operation: it names the types that the web client must be able to send.
    @WebMethod(exclude = true)
    void types(GwtWhitelist notWhitelisted) throws ServiceException, MaintenanceModeException;

    // Not a SOAP operation.
    @WebMethod(exclude = true)
    CommonBeanSerialization javaBeanXMLDecode(String xml, String type) throws ServiceException, MaintenanceModeException;

    /**
     * sessionId comes first here. Parameters travel as positional elements named arg0, arg1 and so
     * on, so moving it to another slot would make clients built against the earlier WSDL put the
     * id in the wrong element.
     */
    ServerProcessManagerProcesses getProcessManagerProcesses(String sessionId) throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException;

    /**
     * Declares no SessionInvalidatedByAdminException, unlike getProcessManagerProcesses above, so
     * only these three checked exception types reach a client as declared faults of this
     * operation.
     */
    ModelQueryResults query(String sessionId, String query) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * From here the tree and object operations take sessionId last; the list argument is sent as
     * repeated arg0 elements inside the request wrapper.
     */
    List<CLCTreeItem> getTreeItem(List<ClcUrlParameter> clcUrlParametersList, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    CLCTreeItem getTreeItems(CLCObjectReference objectReference, ClcObjectTypeConstraints objectTypeConstraints, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    CLCObjectPath getTreeItemPath(ClcUrlParameter clcObjectId, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    ClcObjectThin getClcObjectThin(CLCObjectReference objecReference, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * The session argument is named session rather than sessionId, which makes no difference on
     * the wire, where it is simply arg1; the whole EditableCLCObject is serialized into the
     * request, and an EditableCLCObject comes back.
     */
    EditableCLCObject updateObject(EditableCLCObject object, String session) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Moving a process forward and moving it backward take the same argument pair and return the
     * same type as getProcessManagerProcesses.
     */
    ServerProcessManagerProcesses processManagerMoveProcessForward(String sessionId, ClcProcessReflection target) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    ServerProcessManagerProcesses processManagerMoveProcessBackward(String sessionId, ClcProcessReflection target) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    LogQueryResult auditLogQuery(String sessionId, LogQuery logQuery) throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException;

    /**
     * CommandInstantiationException is declared only here; the result is a plain String, as it is
     * for scheduleManagerRun.
     */
    String queueExecute(String sessionId, ServerCommandReference command) throws CommandInstantiationException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    /**
     * Unlike the other schedule operations in this interface, this one declares no
     * SessionInvalidatedByAdminException.
     */
    ScheduledCommand scheduleManagerAdd(String sessionId, ServerCommandReference command, JobScheduleManifest manifest) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    String scheduleManagerRun(String sessionId, String commandId) throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    ServerCommandReference[] getServerCommandRefsLoaded(String sessionId) throws ServiceException, MaintenanceModeException, NotAuthorizedException, CommandNotFoundException, SessionInvalidatedByAdminException;

    /**
     * importFiles is a two-dimensional String array, which JAXB carries as an array of wrapper
     * arrays rather than as a plain repeated element.
     */
    ServerCommandReference[] getImportServerCommandRefLoaded(String sessionId, String[][] importFiles) throws ServiceException, MaintenanceModeException, NotAuthorizedException, CommandNotFoundException, SessionInvalidatedByAdminException;

    ServerCommandReference getServerCommandRefLoaded(String sessionId, String shortName) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException, CommandNotFoundException;

    ServerCommandReference[] getServerCommandRefsRegistered(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    ServerStatus getServerStatus(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    UserProcesses getSessionProcesses(String sessionId) throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException;

    ClcProcessReflection getSessionProcess(String sessionId, String processId) throws ServiceException, MaintenanceModeException, ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException;

    /**
     * Keyed by user name and password instead of a session id; NoMoreLicensesException and
     * InvalidLicenseException appear only here, and the CLCClientSession it returns is the same
     * type heartBeat returns.
     */
    CLCClientSession login(String userName, String password) throws ServiceException, MaintenanceModeException, NoMoreLicensesException, InvalidLicenseException, NotAuthorizedException, MaintenanceModeException;

    /**
     * Declares no checked exceptions, so a failure can reach the client only as an undeclared SOAP
     * fault; it takes a whole CLCClientSession rather than an id, and the boolean is its only
     * result.
     */
    boolean logout(CLCClientSession session);

    ExportPluginReference[] getExportPluginReferences(String sessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    ExportPluginReference[] getExportPluginReferencesSuitable(List<CLCObjectReference> clcObjectReferences, String sessionId) throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException;

    ImportPluginReference[] getImportPluginReferences(String sessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    void doStopProcess(String sessionId, String processId) throws NotAuthorizedException, ProcessNotFoundException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    /**
     * Adds ProcessNotRequeueableException, which appears only here, to the faults that
     * doStopProcess declares.
     */
    void doStopRequeueProcess(String sessionId, String processId) throws NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException, SessionInvalidatedByAdminException, ProcessNotFoundException, ProcessNotRequeueableException, ServiceException, MaintenanceModeException;

    void doSuspendProcess(String sessionId, String processId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException;

    void doResumeProcess(String sessionId, String processId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException;

    void doAbort(String sessionId, String processId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException;

    /**
     * getProcessOutput and getProcessOutputType share one signature and one return type, so only
     * the operation name tells the server which was called.
     */
    ServerCommandOutput getProcessOutput(String sessionId, String processId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException;

    ServerCommandOutput getProcessOutputType(String sessionId, String processId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ProcessNotFoundException, ServiceException, MaintenanceModeException;

    /**
     * ProcessStillRunningException is declared only here.
     */
    void doRemoveTerminatedProcess(String sessionId, String processId) throws NotAuthorizedException, ProcessNotFoundException, SessionInvalidatedByAdminException, ProcessStillRunningException, ServiceException, MaintenanceModeException;

    ServerConfiguration getServerConfiguration(String sessionId, ServerConfigurationModule configurationModule) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Takes a ServerConfiguration and returns one; over SOAP the returned value is always a
     * separately deserialized object, never the caller's own instance.
     */
    ServerConfiguration setServerConfiguration(String sessionId, ServerConfiguration configuration) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * createContainerBefore and its IfNotExist variant take object references and return a
     * reference, while createContainer and createContainerIfNotExist below take string ids and
     * return a whole TransportPersistenceContainer.
     */
    CLCObjectReference createContainerBefore(String clcObjectType, CLCObjectReference parent, CLCObjectReference before, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    CLCObjectReference createContainerBeforeIfNotExist(String clcObjectType, CLCObjectReference parent, CLCObjectReference before, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void removeContainers(CLCObjectReferences references, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    TransportPersistenceContainer createContainer(String clcObjectType, String parent, String before, String beforeName, String sessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    TransportPersistenceContainer createContainerIfNotExist(String clcObjectType, String parent, String before, String beforeName, String sessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    void removeFromRecycleBin(String clcObjectType, String parentID, String recycleBinContainerId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Seven positional arguments, with canOverwrite in the sixth slot and sessionId last; a client
     * must keep this exact order.
     */
    String moveBefore(String objectTypeRestriction, String nameRestriction, String binContainerId, String targetContainerId, String objectsParentId, boolean canOverwrite, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void removeDirect(String objectTypeRestriction, String objectParentId, String objectId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    TransportRecycleBin getRecycleBin(String objectTypeRestriction, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<TransportPersistenceModel> listPersistenceModels(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void emptyRecycleBin(String objectTypeRestriction, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Unlike emptyRecycleBin above, declares no SessionInvalidatedByAdminException.
     */
    void emptyRecycleBinById(String objectTypeRestriction, String recycleBinContainerId, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    void emptyAllRecycleBins(String rootId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<TransportPersistenceStructure> list(String parentId, String objectTypeRestriction, boolean showInRecycleBin, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * ServiceException is the only declared fault, so no authorization, session or maintenance
     * failure can arrive here as its own fault type; exclude goes as repeated elements and level
     * as an int.
     */
    TransportPersistenceContainerPathList getAllContainers(String persistenceId, String containerId, List<String> exclude, int level, String sessionId) throws ServiceException;

    /**
     * Takes a String array, sent as repeated elements, and declares no
     * SessionInvalidatedByAdminException.
     */
    TransportPersistenceStructure getObjectFromPath(String[] names, String root, String recycleBinWarning, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * sessionId is the fourth of five arguments here, followed by warning, so it sits neither
     * first nor last.
     */
    String renameChild(String parent, String newName, String oldName, String sessionId, String warning) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * NoSpaceLeftOnServerDeviceException is declared only here.
     */
    TransportPersistenceElement insertFileObjectBefore(String contentId, String persistenceId, ThinBinaryData allowed, String beforeOrInto, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException, NoSpaceLeftOnServerDeviceException;

    void sort(String refId, String rule, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Returns an int.
     */
    int allocateObjectId(String contentId, String persistenceId, String beforeOrInto, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    boolean exists(String contentId, String persistenceId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<TransportPersistenceStructure> fetch(String contentId, String persistenceId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * The boolean whatIsThis is the fourth argument; like every parameter name, its name does not
     * appear on the wire.
     */
    TransportPersistenceStructure insertCopyBefore(String targetId, String newName, String warning, boolean whatIsThis, String contentId, String persistenceId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * offset and limited are sent as xs:int, and nothing in the interface bounds them, so a
     * negative value passes through to the implementation unchanged.
     */
    List<TransportPersistenceStructureScore> searchWithScore(String parentId, String containerName, int offset, int limited, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * maxResults and page are plain ints with sessionId last.
     */
    List<TransportSearchResult> searchForProperties(String queryString, String modelId, int maxResults, int page, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    void waitForIndexThreadsToFinish(String modelId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * compress is passed as a String, not a boolean.
     */
    ThinBinaryData export(String exportDescription, String clcObjectId, String compress, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * byte[] results and arguments travel as xs:base64Binary, which costs four characters for
     * every three bytes: a 3 MB array becomes about 4 MB of message text.
     */
    byte[] getAttribute(String requestedObjectId, String modelId, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    byte[] getAllAttributes(String requestedClassName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Neither this nor removeAttribute has a parameter named sessionId; both take the object id, a
     * byte array and a String named id, in that order.
     */
    void insertAttribute(String requestedObjectId, byte[] value, String id) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void removeAttribute(String requestedObjectId, byte[] value, String id) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<ThinPluginDescriptor> getInstalledPlugins(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<TransportPermissionObject> getPermissions(String objectId, String groupName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Three booleans follow the group and user names; all seven arguments are positional, with
     * sessionId last.
     */
    void setPermissions(String objectId, String groupName, String userName, boolean read, boolean write, boolean delete, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<String> getAllGroups(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<String> getGroups(String accountName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<String> getUsersInGroup(String groupName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<String> getUsers(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void addGroup(String groupName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void addUser(String accountName, String password, UserMetainformation metaInformation, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void addUserToGroup(String accountName, String groupName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    boolean canEditUsersAndGroups(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void removeGroup(String groupName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void removeUser(String accountName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void removeUserFromGroup(String accountName, String groupName, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void setPassword(String accountName, String password, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    String getAdminGroupID(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    boolean isAdmin(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void setRootPassword(String oldPassword, String newPassword, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * revision is an int in all three lazy fetches; in fetchLazyByteArrayNeighborhood offset is a
     * long, sent as xs:long, so values above 2^31 - 1 still fit.
     */
    byte[] fetchLazyByteArray(String objectId, String name, int revision, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    TransportObjectByteArray fetchLazyObjectByteArray(String objectId, String name, int revision, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    TransportNeighborhoodMap fetchLazyByteArrayNeighborhood(String objectId, String name, int revision, long offset, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * accessAllowed is an int, not a boolean, and the byte array travels as base64 text.
     */
    void addLazyObject(String data, byte[] addRevision, String objectId, int accessAllowed, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * commitUpdate and commitInsert share one signature, so calling one for the other sends the
     * same data to a different operation without any type error.
     */
    void commitUpdate(String objectId, String name, String modelId, byte[] data, int revision, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void commitInsert(String objectId, String name, String modelId, byte[] data, int revision, String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * The parameter names here exist only in Java; on the wire they are arg0 to arg4, so only
     * their positions matter, and none is named sessionId.
     */
    TransportInsertResult startInsertBefore(String stuff, String thing, TransportPersistenceElement another, String moreinf, String agin) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Four positional arguments, the last named modelId, and no parameter named sessionId.
     */
    void startUpdate(String stuff2, String thing2, TransportPersistenceElement another2, String modelId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Takes two Strings, neither of them named sessionId.
     */
    boolean permissionsSupport(String thing, String model) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * The only operation with no arguments, yet it still declares
     * SessionInvalidatedByAdminException and NotAuthorizedException.
     */
    ServerInformation getServerInformation() throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    void scheduleManagerRemove(String sessionId, String commandId) throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    /**
     * scheduleManagerList and scheduleManagerListRefs both take an ApiCacheId alongside the
     * session id.
     */
    ScheduledCommands scheduleManagerList(String sessionId, ApiCacheId cacheId) throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException;

    /**
     * Declares ConcurrentUpdateException, which settingWrite also declares, and returns a
     * ScheduledCommand.
     */
    ScheduledCommand scheduleManagerUpdate(String sessionId, ScheduledCommand command) throws NotAuthorizedException, SessionInvalidatedByAdminException, ConcurrentUpdateException, ServiceException, MaintenanceModeException;

    CommandExecutionLog scheduleManagerGetLog(String sessionId, String processId) throws ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    ClcProcessReflection scheduleManagerGetLogStat(String sessionId, String processId) throws ProcessNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    ScheduledCommandReferences scheduleManagerListRefs(String sessionId, ApiCacheId cacheId) throws ServiceException, MaintenanceModeException, NotAuthorizedException, SessionInvalidatedByAdminException;

    ScheduledCommand scheduleManagerGet(String sessionId, String commandId) throws CommandNotFoundException, NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    /**
     * Among the safe-file operations from here to deleteSafeFiles, only listSafeFilesIn declares
     * MaintenanceModeException.
     */
    SafeFileLocations listSafeFilesIn(String sessionId, SafeFileLocation server) throws SessionInvalidatedByAdminException, NotAuthorizedException, NoFilePermissionException, SafeFileNotFoundException, ServiceException, MaintenanceModeException;

    SafeFileLocation createSafeFileDirectory(String sessionId, SafeFileLocation parentDirectory, String directoryName) throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, SafeFileAlreadyExistsException, ServiceException;

    String getSafeFileAsString(String sessionId, SafeFileLocation file) throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, ServiceException;

    SafeFileMetadata getSafeFileMetadata(String sessionId, SafeFileLocation file) throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, SafeFileNotFoundException, ServiceException;

    /**
     * All the files go as one list in a single request; unlike the single-file operations above,
     * this declares no SafeFileNotFoundException.
     */
    void deleteSafeFiles(String sessionId, List<SafeFileLocation> files) throws SessionInvalidatedByAdminException, NoFilePermissionException, NotAuthorizedException, ServiceException;

    ThinBinaryData generateSystemInformationArchive(String sessionId, SystemInformationQuery query) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    IndexServerStatus getIndexServerStatus(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Three Strings: the caller's sessionId first, then userName and userSessionId.
     */
    void invalidateUserHttpSession(String sessionId, String userName, String userSessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    List<DiagnosticsReport> generateSystemDiagnosticsReport(String sessionId, DiagnosticsCheckType type) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    ClcUrlParsed parseClcUrl(String sessionId, ClcUrlParameter clccUrl) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<ServerExecutionEnvironment> getExecutionEnvironments(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    CLCClientSession heartBeat(String sessionId) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * The workflow operations from here to workflowManagerUpdate declare PluginManagementException
     * and SessionInvalidatedByAdminException; workflowManagerMigrate below drops the latter.
     */
    InstalledWorkflows workflowManagerList(String sessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException, PluginManagementException;

    QualificationReportWorkflow workflowManagerInstall(String sessionId, InstalledWorkflowPlugin installedWorkflowPlugin) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException, PluginManagementException;

    void workflowManagerUnInstall(String sessionId, String workflowId) throws SessionInvalidatedByAdminException, NotAuthorizedException, PluginManagementException, ServiceException, MaintenanceModeException;

    QualificationReportWorkflow workflowManagerUpdate(String sessionId, String workflowId, InstalledTemplateCommand newCommand) throws SessionInvalidatedByAdminException, NotAuthorizedException, PluginManagementException, ServiceException, MaintenanceModeException;

    MigrationResults workflowManagerMigrate(String sessionId, String workflowId, MigrationType type) throws NotAuthorizedException, ServiceException, MaintenanceModeException, PluginManagementException;

    QualificationReport qualify(String sessionId, ServerCommandReference serverCommandReference) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Sends a list of ThinPluginDescriptor and gets back a list of ThinBinaryData.
     */
    List<ThinBinaryData> getPlugins(String sessionId, List<ThinPluginDescriptor> plugins) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException;

    /**
     * CloneTransport is both the argument and the result type.
     */
    CloneTransport remoteClone(String sessionId, CloneTransport parameterClone) throws SessionInvalidatedByAdminException, NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * ClcUrlParameterWithAttachment is the only type here from com.zalvevio.server.model; every
     * other parameter and result type comes from com.zalvevio.client.thin.model or java.util.
     */
    ClcUrlParameter uploadToSafeFileLocation(String sessionId, ClcUrlParameterWithAttachment clcUrlParameterWithAttachment, SafeFileLocation safeFileLocation, SafeFileCopyOption copyOption) throws NotAuthorizedException, SessionInvalidatedByAdminException, ServiceException, MaintenanceModeException, SafeFileAlreadyExistsException;

    /**
     * showInRecycleBin is a boolean here, as it is in list above.
     */
    int getCount(String type, String name, boolean showInRecycleBin, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<TransportPersistenceModelFeature> getFeatureSupportForPersistenceModel(String modelId, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * The three recycle-bin lookups take the same four Strings in the same order and differ only
     * in their results: a container, a String and a Date, the last sent as xs:dateTime.
     */
    TransportPersistenceContainer recycleBinGetOriginalContainer(String contentId, String persistenceId, String beforeOrInto, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    String recycleBinGetUser(String contentId, String persistenceId, String beforeOrInto, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    Date recycleBinGetRemoveTime(String contentId, String persistenceId, String beforeOrInto, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * time is a long, sent as xs:long, between the type and name strings.
     */
    void recycleBinEmptyStructuresOlderThan(String type, long time, String name, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    List<TransportRecycleBin> listRecycleBins(String type, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    boolean isPersistenceModelActive(String modelId, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * Takes a BulkInvocationRequest and returns a BulkInvocationResult, and declares no
     * SessionInvalidatedByAdminException.
     */
    BulkInvocationResult bulkServerApiInvocation(String sessionId, BulkInvocationRequest request) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * The settings operations and getNetworkInterfaceInfo declare neither MaintenanceModeException
     * nor SessionInvalidatedByAdminException; settingWrite adds PluginSettingValidationException
     * and ConcurrentUpdateException.
     */
    PluginSettings settingWrite(String sessionId, PluginSettings setting) throws ConcurrentUpdateException, NotAuthorizedException, PluginSettingValidationException, ServiceException;

    /**
     * ObjectNotFoundException is declared only by settingRead and settingRemove.
     */
    PluginSettings settingRead(String sessionId, PluginSettingsId settingsId) throws NotAuthorizedException, ObjectNotFoundException, ServiceException;

    PluginSettings settingRemove(String sessionId, PluginSettingsId settingsId) throws ObjectNotFoundException, NotAuthorizedException, ServiceException;

    List<PluginSettings> settingsList(String sessionId) throws NotAuthorizedException, ServiceException;

    List<ClcNetworkInterface> getNetworkInterfaceInfo(String sessionId) throws NotAuthorizedException, ServiceException;

    /**
     * Takes an account name and password instead of a session id and declares only
     * ServiceException and NotAuthorizedException; it returns nothing, so success is signalled
     * only by the absence of a fault.
     */
    void verifyCredentials(String accountName, String password) throws ServiceException, NotAuthorizedException;

    /**
     * The compressed and uncompressed conversions share one signature, so only the operation name
     * selects the direction.
     */
    void convertToCompressedPackedFile(String clcObjectId, String persistenceId, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    void convertToUncompressedPackedFile(String clcObjectId, String persistenceId, String sessionId) throws NotAuthorizedException, ServiceException, MaintenanceModeException;

    /**
     * externalApplicationUpdate and externalApplicationList both return InstalledTemplateCommand
     * and declare CommandNotFoundException, with no maintenance or session-invalidation fault.
     */
    InstalledTemplateCommand externalApplicationUpdate(String sessionId, InstalledTemplateCommand command, ExternalApplicationUpdateOperation operation) throws CommandNotFoundException, NotAuthorizedException, ServiceException;

    InstalledTemplateCommand externalApplicationList(String sessionId, String command) throws CommandNotFoundException, NotAuthorizedException, ServiceException;
}
