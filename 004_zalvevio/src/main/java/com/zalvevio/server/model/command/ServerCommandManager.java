/*
 * Declares the server's command registry. It adds commands to the loaded and registered sets and
 * looks up command references by id, optionally requiring a major version. It creates command
 * instances bound to a user session, an ApplicationContext, or a session plus a servlet context.
 * It also reads a command's audit log preference. It extends CommandReferenceQualifier, so
 * implementations also provide that type's reference qualification.
 */
package com.zalvevio.server.model.command;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.execution.AuditLogPreference;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;

import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;

public interface ServerCommandManager extends CommandReferenceQualifier {
    
    public ServerCommand addToLoadedCommands(ServerCommand command);

    /**
     * Looks up a reference by id and throws CommandNotFoundException when none matches.
     */
    ServerCommandReference getCommandReference(String commandId)
            throws CommandNotFoundException;
        
    /**
     * Same lookup, but a reference counts as a match only if it meets the given major version.
     */
    ServerCommandReference getCommandReference(String commandId, double requiredmajorversion)
            throws CommandNotFoundException;
    public ServerCommandReference removeFromLoadedCommands(String id) throws CommandNotFoundException;
    
    public Collection<ServerCommandReference> getLoadedCommandReferences();
    /**
     * Each inner list in the argument is a group of backend classes used to select the matching
     * import command references.
     */
    public Collection<ServerCommandReference> getImportCommandReferences(List<List<Class<?>>> backendClasses);
    public ServerCommandReference getLoadedCommandReference(String id) throws CommandNotFoundException;
    public ServerCommandReference getLoadedCommandReference(String id, double requiredMajorVersion) throws CommandNotFoundException;
    
    /**
     * Builds a new command for the session and throws if the id is unknown or the command cannot
     * be created.
     */
    ServerCommand createCommandInstance(String commandId, CLCServerApplicationSession appSession)
            throws CommandNotFoundException, CommandInstantiationException;
    
    ServerCommand createCommandInstance(String commandId, ApplicationContext appContext)
    throws CommandNotFoundException, CommandInstantiationException;
    
    ServerCommand addToRegisteredReference(ServerCommand command);
    
    public Collection<ServerCommandReference> getRegisteredCommands();
    public AuditLogPreference getAuditLogPreference(String commandId);

    /**
     * Creates the command with both the session and the servlet context, for commands that need a
     * context provider.
     */
    ServerCommand createCommandInstanceWithContextProvider(String commandId,
                                                           CLCServerApplicationSession appSession,
                                                           ServletContext context) throws CommandNotFoundException, CommandInstantiationException;
}
