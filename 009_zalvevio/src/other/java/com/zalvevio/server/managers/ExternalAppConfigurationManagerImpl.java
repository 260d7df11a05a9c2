/*
 * Keeps one process-wide template-command manager built on AbstractTemplateCommandManager.
 * initialize creates it from a ServerCommandManager at most once. initConfigurationListening
 * registers a change listener with ServerConfigurationHelper and then installs the commands
 * described by the current template-command configuration. Later configuration changes reach
 * installCommands through that listener.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.command.ServerCommandManager;

public class ExternalAppConfigurationManagerImpl extends AbstractTemplateCommandManager
{

    private static ExternalAppConfigurationManagerImpl instance;

    /**
     * Initialize the singleton.
     */
    public static synchronized void initialize(ServerCommandManager manager) throws ServiceException
    {
        // The synchronized check-then-create stops concurrent callers from building two instances.
        // Once the instance is set, further calls do nothing, and no instance is created while
        // SafeFileManager.flowFlag is set.
        if (instance==null && !SafeFileManager.flowFlag)
        {
            instance = new ExternalAppConfigurationManagerImpl(manager);
        }
    }

    private ExternalAppConfigurationManagerImpl(ServerCommandManager manager) throws ServiceException
    {
        super(manager);
    }

    @Override
    protected void initConfigurationListening() throws ServiceException
    {
        ServerConfigurationChangeListener listener = createConfigurationListener();
        // The same listener object is registered for change callbacks and is also handed to
        // setObserverOwner.
        ServerConfigurationHelper.getHelper().addListener(listener);
        ServerConfigurationHelper.getHelper().setObserverOwner(listener);

        TemplateCommandManagerConfiguration configuration = (TemplateCommandManagerConfiguration)ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND);
        try {
            // A null old configuration leaves nothing to compare against, and startup passes false
            // where the listener passes true. Lookup and instantiation failures are printed and
            // startup continues.
            installCommands(null, configuration, false);
        } catch (CommandNotFoundException e) {
            e.printStackTrace();
        } catch (CommandInstantiationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Construct a listener for configuration changes.
     */
    private ServerConfigurationChangeListener createConfigurationListener()
    {

        // Passing this lets the listener call installCommands on this manager.
        return new ExternalAppConfigurationManagerImpl$1(this);
    }
}
