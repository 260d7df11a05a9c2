/*
 * Keeps installed server commands and icons in step with every workflow configuration module. For
 * each module whose implementing class is a WorkflowConfiguration, initConfigurationListening
 * registers a change listener and then installs that module's current workflow commands. On a
 * change, the listener turns the old and new configurations into
 * TemplateCommandManagerConfiguration objects and installs them. It then writes icons for the
 * plugins that are new or changed. On a failed change, it installs again with the two
 * configurations swapped. The single instance is created through the synchronized initialize
 * method.
 */
package com.zalvevio.server.managers;

import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.ServerCommandManager;
import com.zalvevio.server.services.ImageHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;

/**
 * The <code>ServerConfigurationChangeListener</code> that will listen for changes to
 * workflow configurations and act sensible based on those changes.
 */
public class WorkflowConfigurationChangeManager extends AbstractTemplateCommandManager {

	/**
	 * Set only by initialize, and only on the first call.
	 */
	private static WorkflowConfigurationChangeManager instance;
	
	/**
	 * Passed to ImageHelper when a workflow icon is written as a server image.
	 */
	private ServletContext servletContext;
	
	/**
	 * Private, so instances come only from initialize.
	 */
	private WorkflowConfigurationChangeManager(ServerCommandManager serverCommandManager, ServletContext servletContext) throws ServiceException {
		super(serverCommandManager);
		this.servletContext = servletContext;
	}
	
	/**
	 * Creates configuration listener for all workflow configurations. 
	 */
	@Override
	protected void initConfigurationListening() throws ServiceException {
		// The hasher scans all ServerConfigurationModule values once, at construction, and keeps
		// those whose implementing class is a WorkflowConfiguration.
		WorkflowConfigurationHasher hasher = new WorkflowConfigurationHasher();
		for (final ServerConfigurationModule module : hasher.getWorkflowConfigurationModules()) {

			ServerConfigurationChangeListener changeListener = createConfigurationListener(module);
			
			ServerConfigurationHelper.getHelper().addListener(changeListener);
			ServerConfigurationHelper.getHelper().setObserverOwner(changeListener);
			
			// The cast relies on the hasher having chosen this module for its
			// WorkflowConfiguration implementing class.
			WorkflowConfiguration workflowConfiguration = (WorkflowConfiguration) ServerConfigurationHelper.getServerConfiguration(module);

			try {
				// Now that we've prepared listening, we install the current workflows.
				TemplateCommandManagerConfiguration newCommandConfig = toTemplateCommandManagerConfiguration(workflowConfiguration);
				
				// The old configuration is null because nothing from this module has been
				// installed yet.
				installCommands(null, newCommandConfig, false);

			} catch (CommandNotFoundException e) {
				// Failures are only printed, so the loop goes on to the next module.
				e.printStackTrace();
			} catch (CommandInstantiationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds each plugin's installed workflow command in list order; a configuration with no plugins
	 * gives an empty command list.
	 */
	private TemplateCommandManagerConfiguration toTemplateCommandManagerConfiguration(WorkflowConfiguration workflowConfiguration) {
		
		TemplateCommandManagerConfiguration templateCommandManagerConfiguration = new TemplateCommandManagerConfiguration();
		
		// The double cast through a raw List lets the elements be read as InstalledWorkflowPlugin;
		// an element of another type would throw ClassCastException here.
		for (InstalledWorkflowPlugin installedWorkFlowPlugin : (List<InstalledWorkflowPlugin>) (List) workflowConfiguration.getInstalledWorkflowPlugins()) {
			templateCommandManagerConfiguration.getInstalledTemplateCommands().add(installedWorkFlowPlugin.getInstalledWorkflowCommand());
		}
		
		return templateCommandManagerConfiguration;
	}

	/**
	 * The listener captures one module and answers only for it.
	 */
	private ServerConfigurationChangeListener createConfigurationListener(final ServerConfigurationModule module) {
		return new ServerConfigurationChangeListener() {
	
			@Override
			public ServerConfigurationModule getCallBackModuleOfInterest() {
				return module;
			}
	
			@Override
			public void serverConfigurationChange(final ServerConfiguration oldValue, final ServerConfiguration newValue,
					final CLCServerApplicationSession commandSession) throws ServiceException {
				
				WorkflowConfiguration newWorkflowConfiguration = (WorkflowConfiguration) newValue;
				WorkflowConfiguration oldWorkflowConfiguration = (WorkflowConfiguration) oldValue;
				
				TemplateCommandManagerConfiguration oldCommandConfig = toTemplateCommandManagerConfiguration(oldWorkflowConfiguration);
				TemplateCommandManagerConfiguration newCommandConfig = toTemplateCommandManagerConfiguration(newWorkflowConfiguration);

				// This method will do the actual installing, making it available for execution.
				installCommands(oldCommandConfig, newCommandConfig, true);
				
				// Icons are handled only after installCommands returns; if it throws, the
				// exception leaves this method and no icon is written.
				applyConfigurationChange(oldWorkflowConfiguration, newWorkflowConfiguration);
			}

			@Override
			public void serverConfigurationChangeFailed(final ServerConfiguration oldValue, final ServerConfiguration newValue,
					final CLCServerApplicationSession commandSession) {
				
				try {
					System.out.println("WorkflowManager: serverConfigurationChangeFailed - reverting to old WorkflowConfiguration");

					WorkflowConfiguration newWorkflowConfiguration = (WorkflowConfiguration) newValue;
					WorkflowConfiguration oldWorkflowConfiguration = (WorkflowConfiguration) oldValue;
					
					// In the call below the roles are reversed: the failed new configuration
					// counts as installed and the old one as the target.
					TemplateCommandManagerConfiguration oldCommandConfig = toTemplateCommandManagerConfiguration(oldWorkflowConfiguration);
					TemplateCommandManagerConfiguration newCommandConfig = toTemplateCommandManagerConfiguration(newWorkflowConfiguration);

					//Discard the failed configuration by applying the old on top of the new
					installCommands(newCommandConfig, oldCommandConfig, true);
					
				} catch (CommandNotFoundException e) {
					// The method declares no exceptions, so install failures during the revert are
					// printed and dropped.
					e.printStackTrace();
				} catch (CommandInstantiationException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Plugins that were removed are not in the list, so nothing is done for them here.
	 */
	private void applyConfigurationChange(WorkflowConfiguration oldWorkflowConfiguration, WorkflowConfiguration newWorkflowConfiguration) {
		List<InstalledWorkflowPlugin> installedWorkflowPlugins = findChangedPlugins(oldWorkflowConfiguration, newWorkflowConfiguration);
		
		for (InstalledWorkflowPlugin installedWorkflowPlugin : installedWorkflowPlugins) {
			installWorkflowIcon(installedWorkflowPlugin);
		}
	}

	private void installWorkflowIcon(InstalledWorkflowPlugin installedWorkflowPlugin) {
		ThinPluginDescriptor pluginDescriptor = installedWorkflowPlugin.getWorkflowPluginDescriptor();
		
		// Only binary-icon descriptors carry image data; every other descriptor type is skipped.
		if (pluginDescriptor instanceof ThinPluginDescripterBinaryIcon) {
			ThinPluginDescripterBinaryIcon binaryIconDescriptor = (ThinPluginDescripterBinaryIcon) pluginDescriptor;
			String imageFileBase64 = binaryIconDescriptor.getImageFileBase64();
			
			// With a null or empty image string, no file is written and the installed URL stays as
			// it was.
			if (imageFileBase64 == null || imageFileBase64.length() <= 0) {
				return;
			}
			
			try {
				String tempFileName = FileUtil.removeIllegalCharacters(binaryIconDescriptor.getImageFileName()); 
				String workflowId = "workflow" + FileUtil.removeIllegalCharacters(binaryIconDescriptor.getId());

				// Spaces left after cleaning are stripped; for example, a cleaned name "my
				// icon.png" becomes "myicon.png" and "workflowa b" becomes "workflowab".
				String id = tempFileName.replaceAll(" ", "");
				String workflowId2 = workflowId.replaceAll(" ", "");
				
				byte[] imageData = Base64.decodeBase64(imageFileBase64.getBytes(ThinPluginDescripterBinaryIcon.IMAGE_STRING_ENCODING));
				
				// Stores the URL on the descriptor object held by the new configuration.
				String url = ImageHelper.createServerImage(imageData, workflowId2, id, servletContext);
				binaryIconDescriptor.setInstalledIconURL(url);
				
			} catch (IOException e) {
				// The warning leaves this descriptor's URL unchanged, and the remaining plugins
				// are still processed.
				Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, "Could not install workflow icon on server for plugin '" + installedWorkflowPlugin.getWorkflowPluginDescriptor().getId() + "'.", e);
			}
		}
	}

	/**
	 * Matches plugins by the ID of their new template command. For example, old {A, B} and new
	 * {A', C}, where A' differs from A, gives [A', C], and B is ignored. If two old plugins share
	 * an ID, the later one wins.
	 */
	private List<InstalledWorkflowPlugin> findChangedPlugins(WorkflowConfiguration oldWorkflowConfiguration, WorkflowConfiguration newWorkflowConfiguration) {
		List<InstalledWorkflowPlugin> changedPlugins = new ArrayList<InstalledWorkflowPlugin>();
		
		List<InstalledWorkflowPlugin> newInstalledWorkflowPlugins = (List<InstalledWorkflowPlugin>) (List) newWorkflowConfiguration.getInstalledWorkflowPlugins();
		List<InstalledWorkflowPlugin> oldInstalledWorkflowPlugins = (List<InstalledWorkflowPlugin>) (List) oldWorkflowConfiguration.getInstalledWorkflowPlugins();
		
		HashMap<String, InstalledWorkflowPlugin> oldInstalledWorkflowPluginIndex = new HashMap<String, InstalledWorkflowPlugin>();
		for (InstalledWorkflowPlugin installedWorkflowPlugin : oldInstalledWorkflowPlugins) {
			oldInstalledWorkflowPluginIndex.put(installedWorkflowPlugin.getInstalledWorkflowCommand().getNewTemplateCommand().getId(), installedWorkflowPlugin);
		}
		
		for (InstalledWorkflowPlugin installedWorkflowPlugin : newInstalledWorkflowPlugins) {
			String commandId = installedWorkflowPlugin.getInstalledWorkflowCommand().getNewTemplateCommand().getId();
			
			if (oldInstalledWorkflowPluginIndex.containsKey(commandId)) {
				InstalledWorkflowPlugin oldPlugin = oldInstalledWorkflowPluginIndex.get(commandId);
				
				// Equality comes from InstalledWorkflowPlugin.equals; equal plugins are left out,
				// so their icons are not written again.
				if (!installedWorkflowPlugin.equals(oldPlugin)) {
					changedPlugins.add(installedWorkflowPlugin);
				}
			} else {
				changedPlugins.add(installedWorkflowPlugin);
			}
		}
		
		return changedPlugins;
	}
	
	/**
	 * Creates one single instance of this <code>ServerConfigurationChangeListener</code>. Initiates listening 
	 * on <code>WorkflowConfiguration</code>-changes.
	 * 
	 * @param serverCommandManager
	 * 			{@link ServerCommandManager}
	 * @throws ServiceException
	 */
	public static synchronized void initialize(ServerCommandManager serverCommandManager,  ServletContext servletContext) throws ServiceException {
		// Later calls are ignored even with other arguments, and synchronization ensures
		// concurrent first calls build only one instance.
		if (instance == null) {
			instance  = new WorkflowConfigurationChangeManager(serverCommandManager, servletContext);
		}
	}
}
