/*
 * Manages plug-in files and licensing on the server. It extends the base manager with server CPA
 * paths, a license check that is skipped in limited or grid-worker mode, and a server plug-in
 * provider. The constructor registers an inner listener on the cluster configuration subsystem.
 * When this server becomes an execution node, or its master changes, the listener compares the
 * master's plug-in list with the local one. It downloads each missing plug-in to a temp file,
 * installs it with a monitor that auto-confirms, and then reloads all plug-ins.
 */
package com.zalvevio.server.plugin;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.ClcPluginProvider;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.command.plugin.ServerClcPluginProvider;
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

public class ServerPluginManager extends BasePluginManager
{
	
	private final ApplicationContext applicationContext;
	
	public ServerPluginManager(ApplicationContext context)
	{
		super(context);
		applicationContext = context;
		// Each instance adds its own listener to the shared configuration helper. The context must
		// be a ServerApplication, or this cast fails.
		ServerConfigurationHelper.getHelper().addListener(new JobNodePluginHandler((ServerApplication)context));
	}
	
	public File getCpaFile(InstallableDescriptor descriptor)
	{
		File pluginDir = new File(getCPADir(descriptor.getType()));
		return new File(pluginDir, descriptor.getCpaFile());
	}
	
	public File getCpaFile(ThinPluginDescriptor descriptor)
	{
		// A thin descriptor gives no type, so the plug-in CPA directory is always used here. The
		// overload above takes the directory from the descriptor's type.
		File pluginDir = new File(getCPADir(BasicDescriptor.INSTALLABLE_TYPES.PLUGIN));
		return new File(pluginDir, descriptor.getCpaFile());
	}	
	
	protected final boolean checkPluginLicense(InstallableDescriptor descriptor)
	{
		//The plug-in license is not checked with a limited license or on a grid worker
		try {
			// With a limited license or on a grid worker the result is true and the base check is
			// not consulted. Any exception from the license lookup or the base check gives false.
			return !LmxCenter.getInstance().isLimited() && !ProgramInfo.isGridWorker() ? super.checkPluginLicense(descriptor) : true;
		}
		catch(Exception _Ex)
		{
			return false;
		}
	}	
	
	public ClcPluginProvider getClcPluginProvider()
	{
		return new ServerClcPluginProvider(this, applicationContext);
	}
	
	private static String baseFileName(String dataName)
	{
		if (dataName == null) {
			return null;
		}
		// Keeps only the text after the last '/' or '\\'. For "plugins/sub\\foo.cpa" the larger
		// index is 11, so the result is "foo.cpa". A name with no separator gives -1 + 1 = 0 and
		// is kept whole.
		String name = dataName.substring(Math.max(dataName.lastIndexOf('/'), dataName.lastIndexOf('\\')) + 1);
		// A trailing separator leaves an empty name, and "." or ".." would name a directory, so
		// these throw instead of becoming a temp file name.
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			throw new IllegalArgumentException("Invalid plugin file name: " + dataName);
		}
		return name;
	}
	
	
	private class JobNodePluginHandler implements ServerConfigurationChangeListener {
		
		private ServerApplication serverApplication;
		
		public JobNodePluginHandler(ServerApplication serverApplication) {
			this.serverApplication = serverApplication;
		}

		public ServerConfigurationModule getCallBackModuleOfInterest() {
			return ServerConfigurationModule.SUBSYSTEM_CLUSTER;
		}

		public void serverConfigurationChange(
				ServerConfiguration oldConfiguration,
				ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException {
			SlaveNodeManagerConfiguration oldConfig = (SlaveNodeManagerConfiguration) oldConfiguration;
			SlaveNodeManagerConfiguration newConfig = (SlaveNodeManagerConfiguration) newConfiguration;
			// Syncs only when the node enters the execution-node state, or when the master changes
			// while it stays in that state. Old EXECUTION_NODE with master A and new
			// EXECUTION_NODE with master B syncs; the same master in both does nothing.
			if(newConfig.getServerState() == ServerState.EXECUTION_NODE &&
					(oldConfig.getServerState() != ServerState.EXECUTION_NODE || !oldConfig.getMasterNode().equals(newConfig.getMasterNode()))) {
				//newly elected slave node, update plugins from master
				//get plugins installed at master
				ThinFacade facade = ServicePortFactory.createServiceFacade(
						newConfig.getMasterNode().getServiceHost(), 
						newConfig.getMasterNode().getServicePort(), 
						session.getUsername(), 
						new String(session.getPassword()));
				try {
					List<ThinPluginDescriptor> masterInstalledPlugins = facade.getInstalledPlugins();
					List<ThinPluginDescriptor> localInstalledPlugins = ProcessService.getInstalledPlugins();
					List<ThinPluginDescriptor> missingPlugins = new ArrayList<ThinPluginDescriptor>();
					//missingPlugins will hold all plugins in masterInstalledPlugins that is NOT in localInstalledPlugins
					for(ThinPluginDescriptor _tmpDesc : masterInstalledPlugins) {
						// Uses ThinPluginDescriptor.equals, so a master plug-in counts as present
						// only if a local descriptor compares equal.
						if(!localInstalledPlugins.contains(_tmpDesc)) {
							missingPlugins.add(_tmpDesc);
						}
					}
					SOAPBinaryData dataHandler = null;
					Iterator<ThinBinaryData> it = facade.getPlugins(missingPlugins).iterator();
					while(it.hasNext()) {
						dataHandler = (SOAPBinaryData) it.next();
						// A failure on one plug-in is logged and the loop goes on, so one bad
						// download or install does not stop the rest.
						try {
							StreamingDataHandler streamingDataHandler = (StreamingDataHandler) dataHandler.dataHandler;
							File file = FileUtil.getTempFile(FileUtil.getTempDir(), baseFileName(dataHandler.getDataName()), "");
							streamingDataHandler.moveTo(file);
							installPluginFromFile(file, new ServerTaskMonitor(){
								//Do nothing
							});
						} catch(Exception e) {
							ClcLogger.PluginManager.error("", e);
						}
					}
					// Reload runs once after the loop, even if some installs failed.
					serverApplication.loadAllPlugins();
				} finally {
					// In finally, so the master session ends whether the sync finished or threw.
					facade.logout();
				}

			}
		}

		public void serverConfigurationChangeFailed(
				ServerConfiguration oldConfiguration,
				ServerConfiguration newConfiguration, CLCServerApplicationSession session) {
			//Do nothing!
			
		}
		
	}
}
