/*
 * Server command that installs, uninstalls or reloads plugins as a master process, open only to
 * admin sessions. createExecuteable checks admin rights, that the application context unwraps to a
 * ServerApplication and that the parameters are ServerPluginManagementParameters, then returns an
 * anonymous ClcProcess whose run carries out the chosen operation. Installs and removals of
 * plugins that are not workflow plugins are also pushed to job nodes through a
 * ServerPluginDistributor built from the master proxy. Errors are recorded on the proxy instead of
 * propagating, and after an install the terminated process deletes the install file's directory
 * once the process is removed.
 */
package com.zalvevio.server.command.plugin;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.workflow.WorkflowIdClassification;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementCommandReference;
import com.zalvevio.client.thin.model.command.plugin.ServerPluginManagementParameters;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerApplication;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.managers.WorkflowInstallManager;
import com.zalvevio.server.model.AugmentedApplicationContext;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;
import com.zalvevio.server.model.SOAPBinaryData;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.plugin.ServerPluginDistributor;
import com.zalvevio.server.plugin.ServerTaskMonitor;
import com.zalvevio.server.tools.SoapAttachmentHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

public class PluginManagementCommand extends AbstractMasterCommand {
	public static final String CLASS_KEY = "plugin_management";
	/**
	 * Created in run and used by toLocalFile, so toLocalFile depends on run having set it first.
	 */
	private SoapAttachmentHandler attachmentHandler;
	/**
	 * Stored from createExecuteable so run and the anonymous task monitor can use the session
	 * later.
	 */
	private CLCServerApplicationSession applicationSession;
	
	@Override
	public String getName() {
		return "Server Plugin Management";
	}

	@Override
	public double getVersion() {
		return 1.1;
	}


	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public ClcProcess createExecuteable(final CLCServerProcessHolder processHolder, CLCServerApplicationSession applicationSession, ServletContext servletContext, final ServerCommandParameters commandParameters, final MasterProxy masterProxy) throws ServerServiceException {
		ApplicationContext context = getApplicationContext();
		this.applicationSession = applicationSession;
		// The admin check comes before the context checks, so a non-admin always gets
		// NotAuthorizedException wrapped in ServerServiceException.
		if (!applicationSession.isAdmin()) throw new ServerServiceException(new NotAuthorizedException());
		if (context instanceof AugmentedApplicationContext) {
			ApplicationContext unaugmented = ((AugmentedApplicationContext)context).getUnAugmentedApplicationContext();
			if (unaugmented instanceof ServerApplication) {
				if (commandParameters instanceof ServerPluginManagementParameters){
					return createPluginManagementProcess((ServerApplication)unaugmented, servletContext, (ServerPluginManagementParameters)commandParameters, masterProxy);
				} else {
					throw new ServerServiceException("Cannot execute PluginManagementCommand without ServerPluginManagementParameters");
				}
			} else {
				throw new ServerServiceException("Cannot execute Installer without ServerContext");
			}
		} else {
			throw new ServerServiceException("Cannot execute Installer without ServerContext");
		}
	}


	private ClcProcess createPluginManagementProcess(final ServerApplication serverContext, final ServletContext servletContext, final ServerPluginManagementParameters parameters, final MasterProxy masterProxy) {

		return new ClcProcess(serverContext) {

			// Set only for installs; it stays null when the attachment cannot be resolved, and
			// createTerminatedProcess hands it to the cleanup process.
			private File installFile = null;
			private String statusDescription = "";
			// Progress goes from 0 to 20 when run starts and to 100 only if the operation finishes
			// without an exception.
			private int progress = 0;

			public String getDescToolTip() {
				return PluginManagementCommand.this.getName();
			}

			@Override
			public String getDescription() {
				return PluginManagementCommand.this.getName();
			}

			@Override
			public String getStatusDescription() {
				return statusDescription;
			}
			
			@Override
			public int getProgress() {
				return progress;
			}

			@Override
			public boolean isStoppable() {
				return false;
			}

			public boolean isSuspendable() {
				return false;
			}

			@Override
			public void cleanup() {
			}

			@Override
			public void run() {
				// The base run is called first, and doStop in the finally block runs on success
				// and failure alike.
				super.run();
				try {
					progress = 20;
					WorkflowInstallManager workflowInstallMgr = WorkflowInstallManager.getInstance();
					attachmentHandler = new SoapAttachmentHandler();
					ServerPluginManagementParameters.Operation operation = parameters.getOperation(); 
					// The status text starts as the operation name and each branch refines it.
					statusDescription = operation.toString();
					if (operation.equals(ServerPluginManagementParameters.Operation.INSTALL_PLUGIN)) {
						ThinBinaryData attachment =  parameters.getCpaFileToInstall();
						try {
							// A SOAP attachment is saved into the temp directory; any other
							// attachment is used from its local path. A missing file raises
							// FileNotFoundException, which the outer handler records.
							installFile = toLocalFile(attachment);
							if (!installFile.exists()) {
								throw new FileNotFoundException("Plugin installation file " + installFile.getPath() + " does not exist.");
							}
						} catch (Exception e) {
							throw e;
						}
						statusDescription = "Install: " + installFile.getName();
						// Workflow plugin files take the workflow install path and are not sent to
						// job nodes; other plugins are installed on this server, then sent to job
						// nodes, then all plugins are reloaded so load errors reach the proxy.
						if (workflowInstallMgr.isWorkflowPluginFile(installFile)) {
							String returnMsg = workflowInstallMgr.installWorkflowPlugin(installFile, applicationSession, servletContext);
							statusDescription += " " + returnMsg;
						} else {
							ServerPluginDistributor pluginDistributor = new ServerPluginDistributor(masterProxy, servletContext, applicationSession, serverContext);
							serverContext.installPluginFile(installFile);
							pluginDistributor.jobNodeInstallPlugin(installFile);
							//Store errors from server context
							addPluginExceptions(serverContext);
						}
					} else if (operation.equals(ServerPluginManagementParameters.Operation.UNINSTALL_PLUGIN)) {
						// Non-workflow plugins are removed from job nodes before the local
						// removal; the monitor shows each sub-task success in the status text and
						// records each failure as a ServiceException on the proxy.
						if (WorkflowIdClassification.isWorkflowPluginId(parameters.getPluginToUnInstallId())) {
							workflowInstallMgr.unInstallWorkflowPlugin(parameters.getPluginToUnInstallId(), applicationSession);
						} else {
							ServerTaskMonitor serverMonitor = new ServerTaskMonitor() {
								
								@Override
								public void endSubTaskWithSuccess(String subTaskId, String message) {
									super.endSubTaskWithSuccess(subTaskId, message);
									statusDescription = subTaskId + ", " + message;
								}
								
								@Override
								public void endSubTaskWithError(String subTaskId, String errorMsg) {
									super.endSubTaskWithError(subTaskId, errorMsg);
									masterProxy.addException(new ServiceException(subTaskId + ", " + errorMsg));
								}
							};
							ServerPluginDistributor pluginDistributor = new ServerPluginDistributor(masterProxy, servletContext, applicationSession, serverContext);
							pluginDistributor.jobNodeRemovePlugin(parameters.getPluginToUnInstallId());
							serverContext.removePluginForSession(parameters.getPluginToUnInstallId(), serverMonitor, applicationSession);							
						}
					} else if (operation.equals(ServerPluginManagementParameters.Operation.RELOAD_PLUGINS)) {
						// Reload only reloads all plugins and records each load error.
						addPluginExceptions(serverContext);
					}
					progress = 100;
				} catch(Exception e) {
					masterProxy.addException(e);
				} finally {
					super.doStop();
				}
			}
			
			// Reloads every plugin on the server and records each throwable the reload returns on
			// the proxy.
			private void addPluginExceptions(ServerApplication serverContext) {
				List<Throwable> exceptions = serverContext.loadAllPlugins();
				if (exceptions.size()>0) {
					for (Throwable exception : exceptions) {
						masterProxy.addException(exception);
					}
				}
			}
			
			@Override
			public TerminatedProcess createTerminatedProcess(ApplicationContext context) {
				// Only installs get the cleanup process; with installFile still null its cleanup
				// does nothing.
				if (parameters.getOperation().equals(ServerPluginManagementParameters.Operation.INSTALL_PLUGIN)) {
					return new InstallCleanupTerminatedProcess(this, serverContext, installFile);
				} else {
					return super.createTerminatedProcess(context);
				}
			}
			
		};
	}

	@Override
	public ServerPluginManagementCommandReference getReference() {
		// The reference carries this command's class key as id, plus its name and version.
		ServerPluginManagementCommandReference ref = new ServerPluginManagementCommandReference();
		ref.setId(getClassKey());
		ref.setName(getName());
		ref.setVersion(getVersion());
		return ref;
	}

	@Override
	public ServerCommand createInstance() {
		return new PluginManagementCommand();
	}
	

	
	private class InstallCleanupTerminatedProcess extends TerminatedProcess implements CleanupWhenProcessRemoved {

		private File installFile;

		public InstallCleanupTerminatedProcess(ClcProcess replacedProcess, ServerApplication serverContext, File installFile) {
			super(replacedProcess, serverContext);
			this.installFile = installFile;
		}

		@Override
		public void processRemovedAfterThiscleanup() {			
			// Removes the install file's entire parent directory, and only while the file still
			// exists.
			if (installFile != null && installFile.exists()) {
				FileUtil.deleteDirectory(installFile.getParentFile());
			}
		}	
		
	}
	
	/**
	 * For a SOAP attachment, takes the first file the handler writes into the temp directory; any
	 * other ThinBinaryData is read from its local file path.
	 */
	private File toLocalFile(ThinBinaryData attachment) throws ServiceException, IOException {
		File installFile = null;
		if(attachment instanceof SOAPBinaryData){
			installFile = (File) attachmentHandler.getasLocalFilesWithRightNames(FileUtil.getTempDir(), (SOAPBinaryData) attachment).get(0);
		} else {
			installFile = new File(attachment.getLocalFilePath());
		}
		return installFile;
	}
}
