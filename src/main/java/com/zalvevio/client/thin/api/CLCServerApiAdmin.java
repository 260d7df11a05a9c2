/*
 * Declares the synchronous GWT RPC contract for server administration: login and session upkeep,
 * status and configuration, process queue ordering, audit log queries, plugin listing and
 * download, user and group management, diagnostics and system information archives. GWT pairs it
 * with CLCServerApiAdminAsync, which client code calls, so both must keep the same methods,
 * argument order and types. Apart from login and logout, each call takes a session string, and
 * every method except logout declares ServiceException.
 */
package com.zalvevio.client.thin.api;

import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.CommonBeanSerialization;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import java.util.List;
import com.google.gwt.user.client.rpc.RemoteService;

public interface CLCServerApiAdmin extends RemoteService {

    /**
     * Needs no session argument; the CLCClientSession it returns is the type that logout takes
     * back.
     */
    CLCClientSession login(String username, String password) throws ServiceException;

    /**
     * Takes the session object rather than a session string and declares no ServiceException, so
     * the checked failure path of the other calls does not apply here.
     */
    boolean logout(CLCClientSession session);

    CLCClientSession heartBeat(String session) throws ServiceException;

    ServerStatus getServerStatus(String session) throws ServiceException;

    ServerConfiguration setServerConfiguration(String session, ServerConfiguration m) throws ServiceException;

    ServerProcessManagerProcesses getProcessManagerProcesses(String session) throws ServiceException;

    ServerConfiguration getServerConfiguration(String session, ServerConfigurationModule module) throws ServiceException;

    ServerProcessManagerProcesses processManagerMoveProcessBackward(String session, ClcProcessReflection cpj) throws ServiceException;

    ServerProcessManagerProcesses processManagerMoveProcessForward(String session, ClcProcessReflection cpj) throws ServiceException;

    LogQueryResult auditLogQuery(String session, LogQuery r) throws ServiceException;

    List<ThinPluginDescriptor> getInstalledPlugins(String session) throws ServiceException;

    /**
     * From here through setRootPassword the session comes last, after the user and group names,
     * unlike the calls above, where it comes first.
     */
    void addGroup(String groupName, String session) throws ServiceException;

    void addUser(String userName, String password, String session) throws ServiceException;

    void addUserToGroup(String userName, String groupName, String session) throws ServiceException;

    boolean canEditUsersAndGroups(String session) throws ServiceException;

    void removeGroup(String groupName, String session) throws ServiceException;

    void removeUser(String userName, String session) throws ServiceException;

    void removeUserFromGroup(String userName, String groupName, String session) throws ServiceException;

    void setPassword(String userName, String password, String session) throws ServiceException;

    void setRootPassword(String userName, String rootPassword, String session) throws ServiceException;

    String getAdminGroupID(String session) throws ServiceException;

    boolean isAdmin(String session) throws ServiceException;

    /**
     * The session comes first here, then the user id and the HTTP session; all three are strings,
     * so swapping them still compiles.
     */
    void invalidateUserHttpSession(String session, String userId, String httpSession) throws ServiceException;

    SafeFileLocations listSafeFilesIn(String session, SafeFileLocation location) throws ServiceException;

    ThinBinaryData generateSystemInformationArchive(String session, SystemInformationQuery s) throws ServiceException;

    IndexServerStatus getIndexServerStatus(String session) throws ServiceException;

    List<DiagnosticsReport> generateSystemDiagnosticsReport(String session, DiagnosticsCheckType type) throws ServiceException;

    CommonBeanSerialization javaBeanXMLDecode(String session, String xml) throws ServiceException;

    /**
     * The descriptors are of the type getInstalledPlugins returns, so its result can be passed
     * straight back here.
     */
    List<ThinBinaryData> getPlugins(String session, List<ThinPluginDescriptor> pds) throws ServiceException;
}
