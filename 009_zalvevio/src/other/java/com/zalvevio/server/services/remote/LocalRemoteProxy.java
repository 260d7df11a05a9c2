/*
 * Chooses how the current session reaches the server's process and admin operations. createProxy
 * reads the cluster state from SlaveNodeManagerImpl. On a single server, or on a master node when
 * ThinFacade.flowFlag is false, it returns an anonymous LocalRemoteCommon that captures the
 * session and ServletContext and calls ProcessService, InformationService, ModelService and
 * ConsistencyCheck directly. In every other case it builds a service facade for the master node,
 * using the session's username and password.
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

	public static LocalRemoteCommon createProxy(
			final CLCServerApplicationSession session, final ServletContext sc)
			throws ServiceException {

		// The state is read once per call, so a proxy created before a cluster role change keeps
		// its original kind.
		ServerState state = SlaveNodeManagerImpl.getInstance().getServerState();

		// For example, MASTER_NODE with flowFlag true goes to the else branch and connects to the
		// master node, just as any non-master, non-single state does.
		if (state.equals(ServerState.SINGLE_SERVER)
				|| (!ThinFacade.flowFlag
						&& state.equals(ServerState.MASTER_NODE))) {
			// Always access the local process manager when on master/standalone
			// node
			return new LocalRemoteCommon() {
				// This is the message for operations the in-process proxy does not support; it is
				// set once in the initializer below.
				private final String unsupportedMessage;

				// Decodes the obfuscated message string
				{
					char[] chars = "".toCharArray();
					for (int k = 0; k < chars.length; k++) {
						chars[k] = (char) (chars[k] ^ "6f\u007f\u001a)".charAt(k % 5));
					}
					unsupportedMessage = new String(chars).intern();
				}

				@Override
				public BindingProvider getBindingProvider() {
					// There is no web service binding when the calls run in-process.
					return null;
				}

				@Override
				public String execute(ServerCommandReference ref)
						throws ServiceException {
					// The LocalServletRequest stands in for the HTTP request that
					// ProcessService.execute expects.
					ProcessService pe = ProcessService.getInstance();
					return pe.execute(new LocalServletRequest(), session, sc,
							ref);
				}

				@Override
				public UserProcesses getSessionProcesses()
						throws ServiceException {
					return session.createUserProcessesForClient();
				}

				@Override
				public ServerCommandOutput getProcessOutput(String processId)
						throws ServiceException {
					ProcessService pes = ProcessService.getInstance();
					return pes.getProcessOutput(processId, sc, session);
				}

				@Override
				public ServerCommandReference[] getServerCommandRefs()
						throws ServiceException {
					// The zero-length array only fixes the element type; toArray allocates a
					// correctly sized array.
					return ProcessService.getInstance()
							.getLoadedCommands(session)
							.toArray(new ServerCommandReference[0]);
				}

				// The captured session is already authenticated in this process, so there is
				// nothing to end or establish.
				@Override
				public void logout() {
					// Do nothing
				}

				@Override
				public void login() throws ServiceException {
					// Do nothing
				}

				@Override
				public void doStopProcess(String id) throws ServiceException {
					ProcessService.getInstance().doStopProcess(id, sc, session);
				}

				@Override
				public ThinBinaryData generateSystemInformationArchive(
						SystemInformationQuery parameters)
						throws ServiceException {
					// Generating the archive is not offered through this path, so callers always
					// get a ServiceException.
					throw new ServiceException(unsupportedMessage);
				}

				@Override
				public List<ThinPluginDescriptor> getInstalledPlugins()
						throws ServiceException {
					return ProcessService.getInstance().getInstalledPlugins(
							session);
				}

				@Override
				public ServerInformation getServerInformation()
						throws ServiceException {
					return InformationService.getServerInformation();
				}

				@Override
				public IndexServerStatus getIndexServerStatus()
					throws ServiceException {
					return ModelService.getInstance().getIndexServerStatus();
				}

				@Override
				public List<DiagnosticsReport> generateSystemDiagnosticsReport(
					DiagnosticsCheckType parameters) throws ServiceException {
					// The report covers the local node and the job nodes, not just this server.
					return new ConsistencyCheck(session).generateLocalAndJobNodesSystemConsistencyReport(parameters);
				}

				@Override
				public ClcProcessReflection getSessionProcess(String id)
					throws ServiceException {
					return session.createUserProcessForClient(id);
				}

				@Override
				public void doRemoveTerminatedProcess(String id)
					throws ServiceException {
					ProcessService.getInstance().doRemoveTerminatedProcess(session, id);
				}
			};
		} else {
			// Each non-local call builds a new facade from the master node's service host and
			// port. The session's password is turned into a String for that call.
			Node n = SlaveNodeManagerImpl.getInstance().getMasterNode();
			return ServicePortFactory.createServiceFacade(n.getServiceHost(),
					n.getServicePort(), session.getUsername(),
					new String(session.getPassword()));
		}
	}
}
