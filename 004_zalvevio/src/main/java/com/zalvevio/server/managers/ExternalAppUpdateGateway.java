package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.ExternalApplicationUpdateOperation;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.util.List;
import java.util.Optional;

/**
 * This is a gateway for reading and modifying installed external applications in a thread safe manner.
 *
 * Each operation reads the current installations from the given provider, modifies them
 * and writes them back while holding the gateway's lock.
 */

public class ExternalAppUpdateGateway
{
    private static ExternalAppUpdateGateway instance = null;

    /**
     * Created lazily. The method is synchronized, so only one instance is ever made.
     */
    public static synchronized ExternalAppUpdateGateway getInstance(){
        if(instance == null)
            instance = new ExternalAppUpdateGateway();
        return instance;
    }

    /**
     * Perform the specified operation for the object's corresponding
     * existing entry. Allowed operations:
     *
     * - Update: if an object with the same id is already present, it will be updated
     *               by replacing the old entry with the new, otherwise, the object is added.
     * - Delete: if an object with the same id is present it will be removed,
     * 	            otherwise a CommandNotFoundException is thrown.
     *
     * Caller is responsible for ensuring that the correct object is passed on.
     *
     * @param cmd installed command to update or delete.
     * @param op the operation to perform.
     * @param mainPresetFile contains the presets to access
     * @return the updated object for updates and the previously existing object for deletes.
     * @throws CommandNotFoundException if the delete is called with an id that is not present.
     * @throws NotAuthorizedException if the modification could not be written due to access restrictions.
     * @throws ServiceException for an unknown operation or problems reading or writing the installations.
     */
    public synchronized InstalledTemplateCommand externalApplicationUpdate(final InstalledTemplateCommand cmd,ExternalApplicationUpdateOperation op,ExternalAppInstallationProvider mainPresetFile) throws CommandNotFoundException, NotAuthorizedException, ServiceException{
        // The read, modify and write sequence is serialised only among callers that use this
        // gateway instance.
        InstalledTemplateCommand result = null;
        Optional<InstalledTemplateCommand> opt;
        final String id = cmd.getNewTemplateCommand().getId();
        TemplateCommandManagerConfiguration conf = mainPresetFile.readInstalledTemplateCommands();
        List<InstalledTemplateCommand> comps = conf.getInstalledTemplateCommands();

        // Find the existing entry. If it is not found, opt will have no value:
        // Only entries with CommandLineExecuterParameters can match. An entry of another kind
        // with the same id is not found, so UPDATE adds a second entry beside it and DELETE
        // throws.
        opt = comps.stream().filter(
                  c -> {
                	  ServerCommandReference ref = c.getNewTemplateCommand();
                	  ServerCommandParameters params = ref.getCommandParameters();
                      return ((params instanceof CommandLineExecuterParameters) //Only handling Executors here
                                                &&
                                                (ref.getId().equals(id)));
                  })
                  .findFirst();

        switch(op){
            // The old entry is removed and the new one appended, so an updated command moves to
            // the end of the list. If ids repeat, only the first match is replaced.
            case UPDATE:   // ID does not exist or object is modified,
                // Remove existing entry if present:
                if(opt.isPresent())
                    comps.remove(opt.get());
                // Add a new entry:
                comps.add(cmd);
                // The passed object itself is returned, not a copy.
                result = cmd;
                // Write the updated list:
                mainPresetFile.writeInstalledTemplateCommands(conf);
                break;
            case DELETE:   // ID exists:

                // Nothing is written when the id is absent.
                if(opt.isPresent())
                {
                    comps.remove(opt.get());
                    // Write the items (with the removed instance):
                    mainPresetFile.writeInstalledTemplateCommands(conf);
                    // The removed entry is returned only after the write has succeeded.
                    result = opt.get();
                }
                else // Trying to delete a non-present entry.
                    throw new CommandNotFoundException("The External Application with ID '" + id + "' is not installed on this server.");

                break;
            // Any other operation is rejected after the lookup but before anything is written.
            default: throw new ServiceException("Unknown update operation: " + op);
        }
        return result;
    }

    /**
     * Returns the installed external command specified by id, or throws a CommandNotFoundException if none exists.
     *
     * @param id Id of the installed external command to get.
     * @param mainPresetFile The provider holding the external commands.
     * @throws CommandNotFoundException if no such command is installed.
     * @throws NotAuthorizedException if access is not authorized.
     * @throws ServiceException for other problems.
     */
    public synchronized InstalledTemplateCommand externalApplicationList(final String id,ExternalAppInstallationProvider mainPresetFile) throws CommandNotFoundException, NotAuthorizedException, ServiceException{
        // Only reads the store and never writes to it.
        InstalledTemplateCommand result = null;
        TemplateCommandManagerConfiguration conf = mainPresetFile.readInstalledTemplateCommands();
        List<InstalledTemplateCommand> comps = conf.getInstalledTemplateCommands();

        // Find the existing entry. If it is not found, opt will have no value:
        Optional<InstalledTemplateCommand> opt = comps.stream().
                filter(c -> {
                    ServerCommandReference ref = c.getNewTemplateCommand();
                    ServerCommandParameters params = ref.getCommandParameters();
                    return ((params instanceof CommandLineExecuterParameters) //Only handling Executors here
                                    &&
                                    (ref.getId().equals(id)));
                }
                ).
                findFirst();
        if(opt.isPresent())
        {
            result = opt.get();
        }
        else // No entry with this id:
            throw new CommandNotFoundException("The External Application with ID '" + id + "' is not installed on this server.");
        return result;
    }
}
