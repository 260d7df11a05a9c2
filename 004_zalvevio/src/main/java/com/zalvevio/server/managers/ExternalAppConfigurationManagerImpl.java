package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ConfigurationRevision;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.ServerCommandManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the installed template commands in step with the SUBSYSTEM_TEMPLATE_COMMAND configuration.
 * There is a single instance, created through initialize.
 */
public class ExternalAppConfigurationManagerImpl extends AbstractTemplateCommandManager{
    private static ExternalAppConfigurationManagerImpl instance = null;

    private ExternalAppConfigurationManagerImpl(ServerCommandManager scm) throws ServiceException {
        super(scm);
    }

    @Override
    protected void initConfigurationListening() throws ServiceException{

        // The listener is registered before the initial install runs.
        ServerConfigurationChangeListener listener = createConfigurationListener();
        ServerConfigurationHelper.getHelper().addListener(listener);
        ServerConfigurationHelper.getHelper().setObserverOwner(listener);

        // Initialize:
        TemplateCommandManagerConfiguration conf = (TemplateCommandManagerConfiguration)ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND);
        try
        {
            // There is no previous configuration at start-up, so null is passed as the old one.
            installCommands(null,conf,false);
        }
        catch (Exception e)
        {
            // Errors from the initial install are logged and not rethrown, so they do not leave
            // this method.
            ServerLoggers.serverLogger.error("EA conf man init error",e);
        }
    }


    private ServerConfigurationChangeListener createConfigurationListener() {
        return new ServerConfigurationChangeListener()
        {
            /**
             * The module on which the listener should be called.
             *
             * @return The module for which this callback will be called.
             */
            @Override
            public ServerConfigurationModule getCallBackModuleOfInterest(){ return ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND; }

            /**
             * Called when the configuration of this module changes. Stamps new versions and revisions
             * on the changed commands and installs them.
             *
             * @param oldConfiguration The previous module configuration.
             * @param newConfiguration The new configuration of this module.
             * @param session          The session from which the configuration was saved.
             * @throws com.zalvevio.client.thin.model.exceptions.ServiceException
             *          If the change is rejected.
             */
            @Override
            public void serverConfigurationChange(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException{
                TemplateCommandManagerConfiguration oldConf = (TemplateCommandManagerConfiguration)oldConfiguration;
                TemplateCommandManagerConfiguration newConf = (TemplateCommandManagerConfiguration)newConfiguration;
                // Versions and revisions are stamped before installing, so the installed commands
                // carry the new values.
                stampConfigurationRevisions(oldConf,newConf,true,session);
                installCommands(oldConf,newConf,true);
            }

            /**
             * This is a rollback of the configuration, initiated due to a failed transaction.
             *
             * @param oldConfiguration The previous module configuration.
             * @param newConfiguration The new, failed configuration of this module.
             * @param session          The session from which the configuration was saved.
             */
            @Override
            public void serverConfigurationChangeFailed(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration, CLCServerApplicationSession session){
                try
                {
                    ServerLoggers.serverLogger.info("ServerConfigurationChange aborted - rolling back External App confs");
                    TemplateCommandManagerConfiguration oldConf = (TemplateCommandManagerConfiguration)oldConfiguration;
                    TemplateCommandManagerConfiguration newConf = (TemplateCommandManagerConfiguration)newConfiguration;
                    // Passing false decrements the versions instead of incrementing them. For
                    // example, an old version of 1.00 gives the failed command 0.99.
                    stampConfigurationRevisions(oldConf,newConf,false /*Revert versions*/,session);
                    // The arguments are swapped, so the failed configuration is treated as the old
                    // one and the previous one is installed again.
                    installCommands(newConf,oldConf,true);
                } catch (ServiceException e) {
                    // This method cannot throw, so a failed rollback is only logged.
                    ServerLoggers.serverLogger.error("Attempt to roll back configuration change for External App confs failed for the configuration \"" + oldConfiguration + "\" and \""+newConfiguration,e);
                }
            }
        };
    }

    /**
     * For all installed commands, set the version and stamp a new ConfigurationRevision where needed.
     * The old and new manager configurations are compared by id. If an id does not exist in the old configuration,
     * the command gets a new revision. If a command differs from its old counterpart, its version is set to the
     * old version +/-0.01 depending on forward, and it gets a new revision.
     * <p>
     * Nothing is changed on execution nodes.
     * </p>
     *
     * @param oldConf the commands before an update.
     * @param newConf their new counterparts.
     * @param forward if false, versions are decremented instead of incremented.
     * @param session the session that initiated the change.
     * @throws ServiceException if the server state cannot be read.
     */
    private void stampConfigurationRevisions(TemplateCommandManagerConfiguration oldConf, TemplateCommandManagerConfiguration newConf, boolean forward, CLCServerApplicationSession session) throws ServiceException
    {

        /*
         * On execution nodes, the revisions are left unchanged.
         */
        if(!isNotExecutionNode()){
            // This return comes before either configuration is read, so execution nodes keep their
            // versions and revisions unchanged.
            return;

        }

        // If ids repeat in the old configuration, the last command with that id is used for
        // comparison.
        Map<String,InstalledTemplateCommand> oldMap = this.indexCommandsById(oldConf.getInstalledTemplateCommands()); // Map containing old values for compare

        for(InstalledTemplateCommand newComp : newConf.getInstalledTemplateCommands()) {
            String id = newComp.getNewTemplateCommand().getId();
            if(oldMap.containsKey(id)){
                InstalledTemplateCommand oldComp = oldMap.get(id);
                // Commands equal to their old counterpart keep both their version and their
                // revision.
                if(!oldComp.equals(newComp)){
                    adjustVersion(newComp, oldComp,forward);
                    newComp.setConfigurationRevision(newConfigurationRevision(session));
                }
            }
            else{// New instalment.
                // A command with a new id gets a revision but keeps its own version.
                newComp.setConfigurationRevision(newConfigurationRevision(session));
            }
        }
    }


    /**
     * Records the session user and the current time in milliseconds.
     */
    private ConfigurationRevision newConfigurationRevision(CLCServerApplicationSession session) {
        return new ConfigurationRevision(session.getUsername(), System.currentTimeMillis());

    }
    /**
     * Sets the version of the new command to the old version, incremented or decremented depending on forward.
     *
     * @param newComp the new command, whose version is set.
     * @param oldComp the old command, whose version is used as the base.
     * @param forward if true the version is incremented, otherwise decremented.
     */
    private void adjustVersion(InstalledTemplateCommand newComp, InstalledTemplateCommand oldComp,boolean forward)	{
        ServerCommandReference customComp = newComp.getNewTemplateCommand();
        // The version is unboxed for the arithmetic, so a null version throws
        // NullPointerException.
        Double oldVersion = oldComp.getNewTemplateCommand().getVersion();
        if(forward)	{
            // For example, an old version of 1.00 becomes 1.01.
            customComp.setVersion(oldVersion + 0.01);
        }
        else{	customComp.setVersion(oldVersion - 0.01);
            /*
             * If the configuration is rolled back, the version number
             * is also rolled back.
             */
        }
    }
    /**
     * Every state other than EXECUTION_NODE counts as not being an execution node.
     */
    private boolean isNotExecutionNode() throws ServiceException{
        try {
            switch(SlaveNodeManagerImpl.getInstance().getServerState())	{
                case EXECUTION_NODE: return false;
                default: return true;
            }
        } catch (ServiceException cause) {
            throw passThrough(cause);
        }
    }

    /**
     * Map by command id.
     *
     * @param comps the commands.
     * @return map of the same commands.
     */
    private Map<String,InstalledTemplateCommand> indexCommandsById(List<InstalledTemplateCommand> comps) {
        Map<String,InstalledTemplateCommand> map = new HashMap<String,InstalledTemplateCommand>();
        for(InstalledTemplateCommand comp : comps) {
            map.put(comp.getNewTemplateCommand().getId(), comp);
        }
        return map;
    }


    /**
     * Only the first call creates the instance. Later calls are ignored, even with a different
     * manager. If the constructor fails, instance stays null and a later call can try again.
     */
    public static synchronized void initialize(ServerCommandManager cm) throws ServiceException{
        try {
            if (instance == null) {
                instance = new ExternalAppConfigurationManagerImpl(cm);
            }

        } catch (ServiceException cause) {
            throw passThrough(cause);
        }
    }

    /**
     * Returns the same exception unchanged, so callers can write "throw passThrough(e)".
     */
    private static ServiceException passThrough(ServiceException cause) {
        return cause;
    }
}
