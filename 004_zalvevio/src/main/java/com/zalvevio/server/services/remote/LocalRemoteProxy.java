/*
 * Picks how a caller reaches the server's process, plugin, information and diagnostics services
 * for one application session. createProxy asks SlaveNodeManagerImpl for the server state. A
 * single server or a master node is served in-process through createLocal. Any other state gets a
 * SOAP facade from ServicePortFactory that points at the master node and uses the session's user
 * name and password. The local implementation keeps the session and servlet context it was built
 * with and passes them into every ProcessService call, so each operation runs under that session.
 */
package com.zalvevio.server.services.remote;

import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.server.managers.SlaveNodeManagerImpl;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.InformationService;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.diagnostics.ConsistencyCheck;

import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.ws.BindingProvider;

	public class LocalRemoteProxy {
	    /**
	     * Both branches return a LocalRemoteCommon, so callers need not know whether calls stay
	     * in-process or go to the master. A ServiceException raised while creating the SOAP port
	     * reaches the caller.
	     */
	    public static LocalRemoteCommon createProxy(CLCServerApplicationSession session, ServletContext servletContext) throws ServiceException {
	        ServerState status = SlaveNodeManagerImpl.getInstance().getServerState();
	        if (!status.equals(ServerState.SINGLE_SERVER) && !status.equals(ServerState.MASTER_NODE)) {
	            final Node n = SlaveNodeManagerImpl.getInstance().getMasterNode();
	            // The session password is turned into a String here because the facade takes its
	            // credentials as plain strings.
	            return ServicePortFactory.createServiceFacade(n.getServiceHost(), n.getServicePort(), session.getUsername(), new String(session.getPassword()));
	        }
	        return createLocal(session, servletContext);
	    }
	    
	    /**
	     * Calls the local services directly without checking the server state; createProxy is
	     * where that choice is made.
	     */
	    public static LocalRemoteCommon createLocal(final CLCServerApplicationSession session, final ServletContext servletContext) {
	        return new LocalRemoteCommon() {
	            @Override
	            public String execute(ServerCommandReference ref) throws ServiceException {
	                // Each execution gets a newly created LocalServletRequest, since createLocal
	                // receives only a session and a context, not a request.
	                return ProcessService.getInstance().execute(new LocalServletRequest(), session, servletContext, ref);
	            }
	            
	            public ServerCommandReference[] getServerCommandRefs() throws ServiceException {
	                // Passing a zero-length array lets toArray allocate one of the right size; an
	                // empty command list gives an empty array.
	                return ProcessService.getInstance().getLoadedCommands(session).toArray(new ServerCommandReference[0]);
	            }

	            public UserProcesses getSessionProcesses() throws ServiceException {
	                return ProcessService.getInstance().getSessionProcesses(servletContext, session);
	            }

	            public ClcProcessReflection getSessionProcess(String jobId) throws ServiceException {
	                return ProcessService.getInstance().getSessionProcess(jobId, servletContext, session);
	            }

	            public ServerCommandOutput getProcessOutput(String jobId) throws ServiceException {
	                return ProcessService.getInstance().getProcessOutput(jobId, servletContext, session);
	            }

	            public void doStopProcess(String jobId) throws ServiceException {
	                ProcessService.getInstance().doStopProcess(jobId, servletContext, session);
	            }

	            public void doRemoveTerminatedProcess(String jobId) throws ServiceException {
	                ProcessService.getInstance().doRemoveTerminatedProcess(jobId, servletContext, session);
	            }

	            // Login and logout do nothing here, because the calls already run with the session
	            // captured by createLocal.
	            @Override
	            public void login() throws ServiceException {
	                // Not implemented in local
	            }

	            @Override
	            public void logout() {
	                // Not implemented in local
	            }

	            // There is no SOAP port on the local path, so callers receive null and must check
	            // for it before using the binding.
	            @Override
	            public BindingProvider getBindingProvider() {
	                return null;
	            }

	            // Always fails with a ServiceException on the local path.
	            @Override
	            public ThinBinaryData generateSystemInformationArchive(SystemInformationQuery query) throws ServiceException {
	                throw new ServiceException("Unsupported in LocalRemoteProxy");
	            }

	            // The plugin list and server information come from static service methods and do
	            // not use the session.
	            @Override
	            public List<ThinPluginDescriptor> getInstalledPlugins() throws ServiceException {
	                return ProcessService.getInstalledPlugins();
	            }

	            @Override
	            public ServerInformation getServerInformation() throws ServiceException {
	                return InformationService.getServerInformation();
	            }

	            @Override
	            public IndexServerStatus getIndexServerStatus() throws ServiceException {
	                return ModelService.getInstance().getIndexServerStatus();
	            }

	            @Override
	            public List<DiagnosticsReport> generateSystemDiagnosticsReport(DiagnosticsCheckType checkType) throws ServiceException {
	                // A new ConsistencyCheck is built from this session on every request, so no
	                // check state carries over between calls.
	                ConsistencyCheck consistencyCheck = new ConsistencyCheck(session);
	                return consistencyCheck.generateLocalAndJobNodesSystemConsistencyReport(checkType);
	            }
	        };
	    }

	}
