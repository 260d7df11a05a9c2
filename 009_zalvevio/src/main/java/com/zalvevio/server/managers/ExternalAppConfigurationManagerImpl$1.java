/*
 * Reacts to changes of the template-command configuration module on behalf of an
 * ExternalAppConfigurationManagerImpl. When a change is applied, it asks the owning manager to
 * install commands going from the old configuration to the new one. When a change fails, it prints
 * a message and runs the same install with the two configurations swapped, moving the commands
 * back toward the old state. Both callbacks cast their configurations to
 * TemplateCommandManagerConfiguration, so any other type throws ClassCastException.
 */
package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.model.CLCServerApplicationSession;

class ExternalAppConfigurationManagerImpl$1 implements ServerConfigurationChangeListener
{

    @Override
    public ServerConfigurationModule getCallBackModuleOfInterest()
    {

        return ServerConfigurationModule.SUBSYSTEM_TEMPLATE_COMMAND;
    }

    @Override
    public void serverConfigurationChange ( ServerConfiguration oldConfiguration , ServerConfiguration newConfiguration , CLCServerApplicationSession session ) throws ServiceException
    {

        // Command lookup and instantiation errors from installCommands leave this method, unlike
        // the failure path below, which catches them.
        owner.installCommands ( (TemplateCommandManagerConfiguration)oldConfiguration, (TemplateCommandManagerConfiguration)newConfiguration, true );

    }

    /**
     * Printed to standard output just before the rollback install in
     * serverConfigurationChangeFailed.
     */
    private static final String failureMessage = decode("");

    @Override
    public void serverConfigurationChangeFailed ( ServerConfiguration oldConfiguration , ServerConfiguration newConfiguration , CLCServerApplicationSession session )
    {

            try {
                System.out.println(failureMessage);
                // The arguments are swapped relative to serverConfigurationChange, so the new
                // configuration is the starting point and the old one is the target. Lookup and
                // instantiation errors are only printed, so a failed rollback is not reported to
                // the caller.
                owner.installCommands((TemplateCommandManagerConfiguration)newConfiguration, (TemplateCommandManagerConfiguration)oldConfiguration, true);
            } catch (CommandNotFoundException e) {
                e.printStackTrace();
            } catch (CommandInstantiationException e) {
                e.printStackTrace();
            }

    }

    /**
     * Manager whose installCommands both callbacks call; it is assigned once in the constructor
     * and never changes.
     */
    final ExternalAppConfigurationManagerImpl owner;

    ExternalAppConfigurationManagerImpl$1(ExternalAppConfigurationManagerImpl externalappconfigurationmanagerimpl)
    {

        super();
        owner = externalappconfigurationmanagerimpl;
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode ( String encoded )
    {

        // Each character is XORed with a key chosen by its position modulo 5. For example,
        // position 7 gives 7 % 5 = 2 and key 34. The result is interned, so equal results share
        // one String instance.
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
