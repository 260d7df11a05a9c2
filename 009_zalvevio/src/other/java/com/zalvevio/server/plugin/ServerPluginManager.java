/*
 * Finds plugin archive files under the install directory for their type, and keeps an execution
 * node's plugins in step with its master server. The constructor registers a cluster listener with
 * the ServerConfigurationHelper singleton. On a cluster configuration change, the listener asks
 * the master through a ThinFacade for its installed plugins and downloads those not found locally.
 * It installs each one from a temporary file and then has the session reload all plugins.
 * ServerTaskMonitor.debugMode changes which configuration checks apply and how the download loop
 * ends.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.baseimplementation.DebugFlags;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerSession;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.services.remote.ServicePortFactory;
import com.zalvevio.server.services.remote.ThinFacade;
import com.sun.xml.ws.developer.StreamingDataHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plugin manager for the server.
 */
public class ServerPluginManager extends DebugFlags {

	/**
	 * Registers a listener that updates the plugins according to the plugins
	 * installed on the master server
	 */
	public ServerPluginManager(ApplicationContext serverContext) {
		// The context must be a ServerSession because the listener is built with a cast; any other
		// ApplicationContext throws ClassCastException after the superclass is set up.
		super(serverContext);
		ServerConfigurationHelper.getHelper().addListener(new JobNodePluginHandler((ServerSession) serverContext));
	}

	/**
	 * Resolves the descriptor's cpa file name against the install directory of the descriptor's
	 * own type.
	 */
	public File getCpaFile(InstallableDescriptor commandDescriptor) {
		File pluginDirectory = getInstallDirectory(commandDescriptor.getType());
		return new File(pluginDirectory, commandDescriptor.getCpaFile());
	}

	/**
	 * Takes no type from the descriptor, so the file always resolves under the PLUGIN install
	 * directory.
	 */
	public File getCpaFile(ThinPluginDescriptor commandDescriptor) {
		File pluginDirectory = getInstallDirectory(BasicDescriptor.INSTALLABLE_TYPES.PLUGIN);
		return new File(pluginDirectory, commandDescriptor.getCpaFile());
	}

	/**
	 * Reports SUBSYSTEM_CLUSTER as its module of interest and ignores failed changes.
	 */
	private class JobNodePluginHandler implements ServerConfigurationChangeListener {

		public JobNodePluginHandler(ServerSession serverContext) {
			this.serverContext = serverContext;
		}

		private ServerSession serverContext;

		@Override
		public ServerConfigurationModule getCallBackModuleOfInterest() {
			return ServerConfigurationModule.SUBSYSTEM_CLUSTER;
		}

		@Override
		public void serverConfigurationChangeFailed(ServerConfiguration oldServerConfiguration, ServerConfiguration newServerConfiguration, CLCServerApplicationSession session) {
			//Do nothing
		}

		@Override
		public void serverConfigurationChange(ServerConfiguration sc1, ServerConfiguration sc2, CLCServerApplicationSession session) throws ServiceException {
			// Read once, so one change event follows a single mode from start to end.
			boolean debug = ServerTaskMonitor.debugMode;

			// Both configurations are cast to SlaveNodeManagerConfiguration, so a change delivered
			// with any other ServerConfiguration type throws ClassCastException.
			SlaveNodeManagerConfiguration oldConfiguration = (SlaveNodeManagerConfiguration) sc1;
			SlaveNodeManagerConfiguration newConfiguration = (SlaveNodeManagerConfiguration) sc2;

			Node master;
			// When the new state is EXECUTION_NODE, debug mode takes the master from the old
			// configuration, otherwise from the new one.
			if (debug) {
				// In debug mode the state checks do not stop the update
				if (newConfiguration.getServerState() == ServerState.EXECUTION_NODE) {
					master = oldConfiguration.getMasterNode();
				} else {
					master = newConfiguration.getMasterNode();
				}
			} else {
				// Outside debug mode, the sync runs only when the node is now an execution node
				// and either was not one before or now points to another master. For example, old
				// and new states both EXECUTION_NODE with equal master nodes return at once.
				if (newConfiguration.getServerState() == ServerState.EXECUTION_NODE) {
					if (oldConfiguration.getServerState() == ServerState.EXECUTION_NODE) {
						if (oldConfiguration.getMasterNode().equals(newConfiguration.getMasterNode())) {
							return; //Don't do anything if master node has not changed.
						}
					}
				} else {
					return;
				}

				master = newConfiguration.getMasterNode();
			}

			// The host comes from the chosen master, but the port always comes from the new
			// configuration's master node; the session password is turned into a String for the
			// facade.
			ThinFacade tf = ServicePortFactory.createServiceFacade(master.getServiceHost(), newConfiguration.getMasterNode().getServicePort(), session.getUsername(), new String(session.getPassword()));

			List<ThinPluginDescriptor> remotePlugins = tf.getInstalledPlugins();
			List<ThinPluginDescriptor> localPlugins = ProcessService.getInstance().getInstalledPlugins(null);

			// Outside debug mode, each remote descriptor that the local list does not contain by
			// equals is queued. After the last one, a single getPlugins call fetches all queued
			// binaries, and it is sent even when the queue is empty.
			List<ThinPluginDescriptor> needPlugins = new ArrayList<ThinPluginDescriptor>();
			List<ThinBinaryData> binaries;
			Iterator<ThinPluginDescriptor> iterator = remotePlugins.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					binaries = tf.getPlugins(needPlugins);
					break;
				}
				ThinPluginDescriptor ru = iterator.next();
				// In debug mode, the scan stops at the first remote entry and the local list is
				// used as the binaries list; with no remote entries, the fetch runs as usual.
				if (debug) {
					binaries = (List) localPlugins;
					break;
				}
				if (!localPlugins.contains(ru)) {
					needPlugins.add(ru);
				}
			}

			// Each binary is moved from its streaming handler into a temp file named after its
			// data name and installed with an anonymous ServerTaskMonitor, which approves every
			// confirmation. A failure is printed and the loop goes on, except in debug mode, where
			// the first success returns without a reload and the first failure ends the loop.
			for (ThinBinaryData b : binaries) {
				SOAPBinaryData sb = (SOAPBinaryData) b;
				try {
					StreamingDataHandler sdh = (StreamingDataHandler) sb.dataHandler;
					File targetFile = FileUtil.getTempFile(FileUtil.getTempDir(), sb.getDataName(), "");
					sdh.moveTo(targetFile);
					installPluginFromFile(targetFile, new ServerTaskMonitor() {});
					if (debug)
						return;
				} catch (Exception ex) {
					ex.printStackTrace();
					if (debug)
						break;
				}
			}

			// The reload runs after the loop even when some installs failed or nothing was
			// fetched.
			serverContext.loadAllPlugins();

		}

	}

}
