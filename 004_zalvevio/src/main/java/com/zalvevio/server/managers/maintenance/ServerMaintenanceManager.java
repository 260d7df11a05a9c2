/*
 * Carries out an administrator's maintenance actions on this server. The constructor checks admin
 * permission before it builds a local server facade. Each action that disrupts users first records
 * a maintenance state through MaintenanceModeHelper and then acts: it logs out non-admin HTTP
 * sessions, shuts down, or restarts. Shutdown and restart share restartOrShutDownAllNodes. On a
 * master node it first sends the same command to each installed slave node over a remote direct
 * command, and then acts on this node. A restart reloads the servlet engine, while a shutdown
 * stops Catalina through reflection and then exits the JVM.
 */
package com.zalvevio.server.managers.maintenance;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.commands.direct.model.maintenance.ServerMaintenanceApiDirect;
import com.zalvevio.api.clientserver.session.ConnectionFactory;
import com.zalvevio.api.server.command.direct.ServerDirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.base.util.ThreadFactories;
import com.zalvevio.base.util.ThreadFailure;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.admin.UserStatus;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.maintenance.CrashedThread;
import com.zalvevio.client.thin.model.admin.maintenance.CrashedThreads;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceState;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValue;
import com.zalvevio.client.thin.model.admin.maintenance.MaintenanceValueState;
import com.zalvevio.client.thin.model.admin.maintenance.ServerMaintenanceApi;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.cluster.SlaveNodeManager;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.MaintenanceModeHelper;
import com.zalvevio.server.services.local.LocalServerFacade;
import com.zalvevio.server.servlet.ServletEngineManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * Implementation of ServerMaintenanceApi for the server.
 */
public class ServerMaintenanceManager implements ServerMaintenanceApi {
    /**
     * Facade from LocalServerFacade, used to read user session status and to invalidate sessions.
     */
    private CLCServerFacade serverFacade;
    /**
     * Admin session that passed the permission check; its username is logged on shutdown, and its
     * username and password are reused to log on to slave nodes.
     */
    private CLCServerApplicationSession session;
    /**
     * Holds the ServletEngineManager attribute that a restart needs.
     */
    private ServletContext servletContext;

    public ServerMaintenanceManager(CLCServerApplicationSession session, ServletContext servletContext) throws NotAuthorizedException {
        // Runs before any field is set, so a NotAuthorizedException means no instance is created.
        AdminHelper.checkAdminPermission(session, servletContext);
        this.session = session;
        this.serverFacade = new LocalServerFacade(session, servletContext).getLocalServerFacade();
        this.servletContext = servletContext;
    }

    /**
     * Calls invalidateUserHttpSession of a CLCServerFacade for every session
     * that does not belong to a server admin.
     * 
     * {@inheritDoc}
     */
    @Override
    public void invalidateUserHttpSessions(String message) throws ServiceException {
        // The state is recorded before any session is touched, so it stays set even if an
        // invalidation fails partway through.
        MaintenanceModeHelper.setMaintenanceState(MaintenanceState.MAINTENANCE_ON_LOGOUT);
        UserStatus[] usersSessionStatus = this.serverFacade.getServerStatus().getUsersSessionStatus();
        for (int i = 0; i < usersSessionStatus.length; i++) {
            // Each user can hold several HTTP sessions, and each is handled on its own.
            for (CLCClientSession session : usersSessionStatus[i].getHttpSessions())
            {
                try {
                    // Admin sessions are skipped, so the administrator doing the maintenance stays
                    // logged in.
                    if (!session.isAdmin())
                        this.serverFacade.invalidateUserHttpSession(session.getSessionId(), message);
                }
                catch (ServiceException e) {
                    // The first failed invalidation ends both loops; sessions handled earlier stay
                    // invalidated and the rest are left alone.
                    throw e;
                }

            }
        }
    }

    @Override
    public void setMaintenanceModeEnabled(MaintenanceValue maintenanceState) {
        // Copies both the enabled flag and the message; unlike the shutdown, restart and logout
        // actions, this sets no MaintenanceState.
        MaintenanceModeHelper.setMaintenanceModeEnabled(maintenanceState.getMaintenanceModeEnabled());
        MaintenanceModeHelper.setMaintenanceModeMessage(maintenanceState.getMaintenanceMessage());

    }

    @Override
    public MaintenanceValueState isMaintenanceModeEnabled() {
        return MaintenanceModeHelper.getMaintenanceValueState();
    }

    @Override
    public void serverShutDownAllNodes() throws ServiceException {
        // The state is set before any node is contacted.
        MaintenanceModeHelper.setMaintenanceState(MaintenanceState.MAINTENANCE_ON_SHUTDOWN);

        restartOrShutDownAllNodes(false);

    }

    /**
     * Restarts or shuts down this node and, if it is the master node, all
     * installed slave nodes.
     * 
     * @param restart true to restart, false to shut down
     * 
     * @throws ServiceException
     */
    private void restartOrShutDownAllNodes(boolean restart) throws ServiceException {

        SlaveNodeManager sns = SlaveNodeManagerImpl.getInstance();

        // Only a master node forwards the command; on any other state only this node is restarted
        // or shut down.
        if (ServerState.MASTER_NODE.equals(sns.getServerState())) {
            /* restart or shutdown installed slave nodes */
            for (Node node : sns.getInstalledNodes()) {
                try {
                    // Because each slave's exception is caught here, this node still acts even
                    // when every slave call failed.
                    restartOrShutDownSlaveNode(session, node, restart);
                } catch (Exception e) {
                    /*
                     * keep going until all slaves have been shut down or
                     * restarted
                     */
                }
            }
        }

        /* restart or shut down this node */
        try {
            // A successful shutDownServer ends the JVM and does not return, so only the restart
            // path normally returns here.
            if (restart)
                reloadServletEngine();
            else
                shutDownServer();
        } catch (ServiceException e) {
            // A ServiceException passes through unchanged; reflection and interruption errors from
            // shutDownServer are wrapped with their message below.
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Unable to shut down/restart server: " + e.getMessage());
        }
    }

    private void shutDownServer() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InterruptedException {
        // The class is looked up by name at runtime; without Catalina on the classpath this throws
        // ClassNotFoundException, which the caller wraps into a ServiceException.
        Class<?> bootstrap = Class.forName("org.apache.catalina.startup.Bootstrap");
        Method main = bootstrap.getMethod("main", new Class[] { String[].class });

        // main takes a single String[], so invoke needs a one-element array that holds that
        // String[]; otherwise the strings would be spread as separate arguments.
        Object[] args = new Object[1];

        args[0] = new String[] { "stopd" };
        ServerLoggers.serverLogger.info("Server shut down by '" + session.getUsername() + "'.");

        // main is static, so the target object is null.
        main.invoke(null, args);

        // Sleep and then armageddon;
        Thread.sleep(1000 * 8);
        // After the 8 s (8000 ms) wait the JVM ends with status 0, whether or not the stop command
        // has finished.
        System.exit(0);
    }

    private void reloadServletEngine() throws ServiceException {
        try {

            ServletEngineManager servletEngineManager = getServletEngineManager();

            if (servletEngineManager == null) {
                // Thrown inside the try, so the catch below wraps it once more in a new
                // ServiceException.
                throw new ServiceException("Error: The ServletEngineManager was not initialized");
            }

            servletEngineManager.reload();

        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private ServletEngineManager getServletEngineManager() {
        // Returns null when the attribute was never set; the cast fails if some other type is
        // stored under the key.
        ServletEngineManager servletEngineManager = (ServletEngineManager) this.servletContext.getAttribute(ServletEngineManager.ATTRIBUTE_KEY);

        return servletEngineManager;
    }

    /**
     * does the actual restart / shut down of the node
     * 
     * @param session
     * @param nodeToShutDown
     */
    private void restartOrShutDownSlaveNode(CLCServerApplicationSession session, Node nodeToShutDown, boolean restart) throws ServiceException {

        try {
            // Logs on to the slave's service host and port with this admin's username and
            // password, the password turned into a String.
            CLCServerFacade connectToServer = ConnectionFactory.createSession(nodeToShutDown.getServiceHost(), nodeToShutDown.getServicePort(), session.getUsername(), new String(session.getPassword())).getFacade();

            // Builds a ServerMaintenanceApiDirect command bound to the slave's facade, so the
            // calls below run on the slave.
            ServerMaintenanceApiDirect smad = (ServerMaintenanceApiDirect) new ServerDirectCommandFactory(BaseImplementationProvider.getInstance(), connectToServer).createDirectServerCommand(ServerMaintenanceApiDirect.class);
            // The same restart flag is forwarded, so every node does the same action.
            if (restart)
                smad.serverRestartAllNodes();
            else
                smad.serverShutDownAllNodes();
        } catch (MalformedURLException e) {
            // Only MalformedURLException is wrapped here; other failures reach
            // restartOrShutDownAllNodes, which ignores them for slaves.
            throw new ServiceException(e);
        }

    }

    @Override
    public void serverRestartAllNodes() throws ServiceException {
        // The state is set before any node is contacted, as it is for shutdown.
        MaintenanceModeHelper.setMaintenanceState(MaintenanceState.MAINTENANCE_ON_RESTART);

        restartOrShutDownAllNodes(true);

    }

    @Override
    public CrashedThreads maintenanceRequestListOfCrashedThreads() throws ServiceException {
        List<ThreadFailure> threadFailures = ThreadFactories.getInstance().getFailures();
        // Sized to the failure count, since each failure yields one entry.
        ArrayList<CrashedThread> result = new ArrayList<CrashedThread>(threadFailures.size());
        for (ThreadFailure threadFailure : threadFailures) {
            // Each entry holds the failure time formatted with seconds, the failure message and
            // the message of its cause.
            result.add(new CrashedThread(StringTools.getDateAndTimeAsStringWithSeconds(threadFailure.getCreatedAt()), threadFailure.getMessage(), threadFailure.getCause().getMessage()));
        }
        return new CrashedThreads(result);
    }
}
