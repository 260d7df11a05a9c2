/*
 * Client-side counterpart of CLCServerApiAdmin for GWT RPC. Each method keeps the name and
 * arguments of its synchronous twin, returns void, and adds a trailing AsyncCallback that later
 * receives the result or the failure. A change to one interface has to be mirrored in the other,
 * or GWT rejects the pair when it generates the proxy.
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
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface CLCServerApiAdminAsync {

    /**
     * The session arrives in onSuccess, while a ServiceException thrown on the server reaches
     * onFailure instead.
     */
    void login(String username, String password, AsyncCallback<CLCClientSession> callback);

    /**
     * Boolean, not boolean: callback type arguments must be objects, so the synchronous primitive
     * is boxed, as it also is for canEditUsersAndGroups and isAdmin.
     */
    void logout(CLCClientSession session, AsyncCallback<Boolean> callback);

    void heartBeat(String session, AsyncCallback<CLCClientSession> callback);

    void getServerStatus(String session, AsyncCallback<ServerStatus> callback);

    void setServerConfiguration(String session, ServerConfiguration m, AsyncCallback<ServerConfiguration> callback);

    void getProcessManagerProcesses(String session, AsyncCallback<ServerProcessManagerProcesses> callback);

    void getServerConfiguration(String session, ServerConfigurationModule module, AsyncCallback<ServerConfiguration> callback);

    void processManagerMoveProcessBackward(String session, ClcProcessReflection cpj, AsyncCallback<ServerProcessManagerProcesses> callback);

    void processManagerMoveProcessForward(String session, ClcProcessReflection cpj, AsyncCallback<ServerProcessManagerProcesses> callback);

    void auditLogQuery(String session, LogQuery r, AsyncCallback<LogQueryResult> callback);

    void getInstalledPlugins(String session, AsyncCallback<List<ThinPluginDescriptor>> callback);

    /**
     * Raw AsyncCallback because the synchronous method returns void, and onSuccess then receives
     * null; every other void call here takes a raw callback the same way.
     */
    void addGroup(String groupName, String session, AsyncCallback callback);

    void addUser(String userName, String password, String session, AsyncCallback callback);

    void addUserToGroup(String userName, String groupName, String session, AsyncCallback callback);

    void canEditUsersAndGroups(String session, AsyncCallback<Boolean> callback);

    void removeGroup(String groupName, String session, AsyncCallback callback);

    void removeUser(String userName, String session, AsyncCallback callback);

    void removeUserFromGroup(String userName, String groupName, String session, AsyncCallback callback);

    void setPassword(String userName, String password, String session, AsyncCallback callback);

    /**
     * Argument order matches the synchronous method, with the session last and the callback
     * appended after it.
     */
    void setRootPassword(String userName, String rootPassword, String session, AsyncCallback callback);

    void getAdminGroupID(String session, AsyncCallback<String> callback);

    void isAdmin(String session, AsyncCallback<Boolean> callback);

    /**
     * The session comes first here, as in the synchronous declaration, and the callback still goes
     * last.
     */
    void invalidateUserHttpSession(String session, String userId, String httpSession, AsyncCallback callback);

    void listSafeFilesIn(String session, SafeFileLocation location, AsyncCallback<SafeFileLocations> callback);

    void generateSystemInformationArchive(String session, SystemInformationQuery s, AsyncCallback<ThinBinaryData> callback);

    void getIndexServerStatus(String session, AsyncCallback<IndexServerStatus> callback);

    /**
     * The callback carries the whole list of reports at once, with the same element type as the
     * synchronous return.
     */
    void generateSystemDiagnosticsReport(String session, DiagnosticsCheckType type, AsyncCallback<List<DiagnosticsReport>> callback);

    void javaBeanXMLDecode(String session, String xml, AsyncCallback<CommonBeanSerialization> callback);

    /**
     * The callback's type argument is the synchronous return type, a List of ThinBinaryData, so
     * generic results keep their element type.
     */
    void getPlugins(String session, List<ThinPluginDescriptor> pds, AsyncCallback<List<ThinBinaryData>> callback);
}
