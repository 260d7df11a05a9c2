/*
 * Keeps server commands and stored plugin icons in step with the workflow subsystem's list of
 * installed plugins. Each installed workflow plugin contributes one template command, so a
 * workflow configuration is turned into a TemplateCommandManagerConfiguration and handed to the
 * inherited installCommands. At start-up the current configuration is installed with no previous
 * one. On every later change, the listener installs the difference between the old and new command
 * sets and then stores icons for new or altered plugins. If a change fails, the same installation
 * runs with old and new swapped so the earlier commands come back.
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
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Base64;

/**
 * <p/>
 * Reacts to server configuration changes that affect subsystem Workflow.
 * <p/>
 * <p/>
 * Whenever a workflow plugin is added or changed, this manager will add it to the
 * {@link ServerCommandManager} and extract icons from it.
 */
public class WorkflowConfigurationChangeManager extends AbstractTemplateCommandManager {

    /**
     * Single shared instance, created once by initialize and never replaced.
     */
    private static WorkflowConfigurationChangeManager instance;
    /**
     * Context that storePluginIcon passes to ImageHelper when it registers decoded icon images.
     */
    private ServletContext servletContext;

    private WorkflowConfigurationChangeManager(ServerCommandManager serverCommandManager, ServletContext servletContext)
            throws ServiceException {
        super(serverCommandManager);
        this.servletContext = servletContext;
    }

    @Override
    protected void initConfigurationListening() throws ServiceException {
        // The same listener is both added and set as observer owner, so one object receives every
        // workflow change notification.
        ServerConfigurationChangeListener listener = createChangeListener();
        ServerConfigurationHelper.getHelper().addListener(listener);
        ServerConfigurationHelper.getHelper().setObserverOwner(listener);

        // Current workflow settings, used for the first install before any change has happened.
        final WorkflowConfiguration serverConfiguration =
                (WorkflowConfiguration)ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_WORKFLOW);

        try {
            final TemplateCommandManagerConfiguration configuration = buildTemplateCommandConfiguration(serverConfiguration);
            // A null previous configuration with false as the last argument marks this as the
            // first install rather than a change; lookup and instantiation failures only print a
            // stack trace, so start-up continues.
            installCommands(null, configuration, false);
        } catch (CommandNotFoundException e) {
            e.printStackTrace();
        } catch (CommandInstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the command of each installed plugin in list order; an empty plugin list gives an
     * empty command configuration.
     */
    private TemplateCommandManagerConfiguration buildTemplateCommandConfiguration(WorkflowConfiguration workflowConfiguration) {
        TemplateCommandManagerConfiguration configuration = new TemplateCommandManagerConfiguration();
        List<InstalledWorkflowPlugin> installedWorkflowPluginList = workflowConfiguration.getInstalledWorkflowPlugins();
        for (InstalledWorkflowPlugin plugin : installedWorkflowPluginList) {
            configuration.getInstalledTemplateCommands().add(plugin.getInstalledWorkflowCommand());
        }
        return configuration;
    }

    /**
     * Listens only to SUBSYSTEM_WORKFLOW, so both callbacks can cast their configurations to
     * WorkflowConfiguration.
     */
    private ServerConfigurationChangeListener createChangeListener() {
        ServerConfigurationChangeListener changeListener = new ServerConfigurationChangeListener() {
            @Override
            public ServerConfigurationModule getCallBackModuleOfInterest() {
                return ServerConfigurationModule.SUBSYSTEM_WORKFLOW;
            }

            @Override
            public void serverConfigurationChange(ServerConfiguration oldServerConfiguration, ServerConfiguration currentServerConfiguration, CLCServerApplicationSession session) throws ServiceException {

                WorkflowConfiguration newWorkflowConfiguration = (WorkflowConfiguration) currentServerConfiguration;
                WorkflowConfiguration oldWorkflowConfiguration = (WorkflowConfiguration) oldServerConfiguration;

                // Both configurations are rebuilt as command sets so installCommands can compare
                // what was installed before with what is wanted now.
                TemplateCommandManagerConfiguration oldConfiguration = buildTemplateCommandConfiguration(oldWorkflowConfiguration);
                TemplateCommandManagerConfiguration currentConfiguration = buildTemplateCommandConfiguration(newWorkflowConfiguration);
                installCommands(oldConfiguration, currentConfiguration, true);

                // Icons are handled after the commands, and only for plugins that
                // findChangedPlugins reports.
                processChangedPlugins(oldWorkflowConfiguration, newWorkflowConfiguration);
            }

            @Override
            public void serverConfigurationChangeFailed(ServerConfiguration oldServerConfiguration, ServerConfiguration currentServerConfiguration, CLCServerApplicationSession session) {
                try {
                    System.out.println(CHANGE_FAILED_MESSAGE);
                    WorkflowConfiguration newWorkflowConfiguration = (WorkflowConfiguration) currentServerConfiguration;
                    WorkflowConfiguration oldWorkflowConfiguration = (WorkflowConfiguration) oldServerConfiguration;

                    // New and old are swapped on purpose: the failed new state is passed as "old"
                    // and the previous state as "current", so the commands of the earlier
                    // configuration are installed again.
                    TemplateCommandManagerConfiguration oldConfiguration = buildTemplateCommandConfiguration(newWorkflowConfiguration);
                    TemplateCommandManagerConfiguration currentConfiguration = buildTemplateCommandConfiguration(oldWorkflowConfiguration);

                    installCommands(oldConfiguration, currentConfiguration, true);
                } catch (CommandNotFoundException e) {
                    e.printStackTrace();
                } catch (CommandInstantiationException e) {
                    e.printStackTrace();
                }
            }
        };
        return changeListener;
    }

    /*package-private*/ final void processChangedPlugins(WorkflowConfiguration oldWorkflowConfiguration, WorkflowConfiguration newWorkflowConfiguration) {
        // Removed plugins never reach this loop, because findChangedPlugins returns only plugins
        // from the new configuration.
        List<InstalledWorkflowPlugin> plugins = findChangedPlugins(oldWorkflowConfiguration, newWorkflowConfiguration);
        for (InstalledWorkflowPlugin plugin : plugins) {
            storePluginIcon(plugin);
        }
    }

    private void storePluginIcon(InstalledWorkflowPlugin plugin) {
        /*
         * Extract icon image
         */
        try {
            final ThinPluginDescriptor workflowPluginDescriptor = plugin.getWorkflowPluginDescriptor();
            // Only descriptors that carry a binary icon can be stored; any other descriptor leaves
            // the plugin unchanged.
            final boolean binaryIcon = workflowPluginDescriptor instanceof ThinPluginDescripterBinaryIcon;
            if (!binaryIcon)
                return;
            ThinPluginDescripterBinaryIcon binaryIcon1 = (ThinPluginDescripterBinaryIcon) workflowPluginDescriptor;
            String base64string = binaryIcon1.getImageFileBase64();
            // A null or empty Base64 string means there is no image, so nothing is written and no
            // icon URL is set.
            if (base64string == null || base64string.length() <= 0)
                return;
            // Create a valid filename:
            String filename = FileUtil.removeIllegalCharacters(binaryIcon1.getImageFileName());
            // The icon name is a fixed prefix plus the descriptor id with illegal characters
            // removed.
            String iconName = messages[2] + FileUtil.removeIllegalCharacters(binaryIcon1.getId());

            // Remove spaces in filenames
            filename = filename.replaceAll(" ", "");
            // Spaces are also removed from both names.
            iconName = iconName.replaceAll(" ", "");

            // The image file is saved as base 64 string. Extract the raw byte array:
            final byte[] imageBytes =
                    Base64.decodeBase64(base64string.getBytes(ThinPluginDescripterBinaryIcon.IMAGE_STRING_ENCODING));
            // Register the icon with the servlet context
            String virtualPath = ImageHelper.createServerImage(imageBytes, iconName, filename, servletContext);

            // The descriptor keeps the path returned by ImageHelper, so the plugin object itself
            // records where its icon is served.
            binaryIcon1.setInstalledIconURL(virtualPath);
        } catch (IOException e) {
            // A failed decode or image write is logged as a warning that names the plugin id, and
            // the other plugins are still processed.
            Logger.getLogger(getClass().getPackage().getName()).log(Level.WARNING, messages[1]+
                    plugin.getWorkflowPluginDescriptor().getId() + messages[0], e);
        }
    }

    /**
     * Returns plugins of the new configuration that have no old counterpart with the same command
     * id, or whose counterpart is not equal. Example: old {A, B} and new {A', C}, where A' shares
     * A's id but differs, give [A', C].
     */
    private List<InstalledWorkflowPlugin> findChangedPlugins(WorkflowConfiguration oldWorkflowConfiguration, WorkflowConfiguration newWorkflowConfiguration) {
        List<InstalledWorkflowPlugin> changedPlugins = new ArrayList<InstalledWorkflowPlugin>();
        List<InstalledWorkflowPlugin> newPlugins = newWorkflowConfiguration.getInstalledWorkflowPlugins();
        List<InstalledWorkflowPlugin> oldPlugins = oldWorkflowConfiguration.getInstalledWorkflowPlugins();
        Map<String, InstalledWorkflowPlugin> oldPluginsMap = new HashMap<String, InstalledWorkflowPlugin>();
        // If two old plugins share a command id, the later one in the list replaces the earlier
        // one in the map.
        for (InstalledWorkflowPlugin oldPlugin : oldPlugins) {
            String newTemplatePluginID = oldPlugin.getInstalledWorkflowCommand().getNewTemplateCommand().getId();
            oldPluginsMap.put(newTemplatePluginID, oldPlugin);
        }

        for (InstalledWorkflowPlugin newPlugin : newPlugins) {
            InstalledWorkflowPlugin corresponding = oldPluginsMap.get(newPlugin.getInstalledWorkflowCommand().getNewTemplateCommand().getId());
            // Equality is decided by InstalledWorkflowPlugin.equals, so any difference that equals
            // detects counts as a change.
            if (corresponding == null || !newPlugin.equals(corresponding))
                changedPlugins.add(newPlugin);
        }

        return changedPlugins;
    }


    /**
     * Synchronized so that concurrent first calls build only one manager; once an instance exists,
     * later calls are ignored, even with different arguments.
     */
    public static synchronized void initialize(ServerCommandManager serverCommandManager, ServletContext servletContext)
            throws ServiceException {
        if (instance == null)
            instance = new WorkflowConfigurationChangeManager(serverCommandManager, servletContext);
    }

    /**
     * Filled with decoded texts: index 0 and 1 surround the plugin id in the icon warning, and
     * index 2 is the icon name prefix.
     */
    private static final String[] messages;
    static {
        messages = new String[3];
        messages[0] = decode("", 39, 111, 110, 4, 44);
        messages[1] = decode("", 39, 111, 110, 4, 44);
        messages[2] = decode("", 39, 111, 110, 4, 44);
    }

    /**
     * Printed when a workflow change fails, before the previous commands are installed again.
     */
    private static final String CHANGE_FAILED_MESSAGE = decode("", 74, 106, 19, 95, 5);

    // Strings are stored XOR-masked with a five-value repeating key.
    private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key for each character is chosen by its index modulo five, so index 7 uses key2
            // and index 10 uses key0 again. XOR with the same key reverses itself, and empty input
            // gives an empty result.
            switch (i % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                default:
                    key = key4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

}
