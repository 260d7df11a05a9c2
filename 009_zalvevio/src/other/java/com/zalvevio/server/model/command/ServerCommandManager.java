package com.zalvevio.server.model.command;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.qualification.CommandReferenceQualifier;

import java.util.Collection;

public interface ServerCommandManager extends CommandReferenceQualifier {
	/**
	 * Add a ServerCommand to be loaded.
	 *
	 * @param cmd	ServerCommand to be added
	 * @return		the previous ServerCommand of the same name.
	 * If a ServerCommand of the same name existed before it will be replaced.
	 */
	ServerCommand addToLoadedCommands(ServerCommand cmd);

	/**
	 * Get a copy of the command reference with a given name.
	 *
	 * @param name	name of the command
	 * @return		a copy of the command reference with a given name
	 *
	 * @throws CommandNotFoundException if no command was found matching the given name
	 */
	ServerCommandReference getCommandReference(String name) throws CommandNotFoundException;

	/**
	 * Get a copy of the command reference with a given name and version.
	 *
	 * @param name	name of the command
	 * @param version	version of the command
	 * @return		a copy of the command reference with a given name and version
	 *
	 * @throws CommandNotFoundException if no command was found matching the given name and version
	 */
	ServerCommandReference getCommandReference(String name, double version) throws CommandNotFoundException;

	/**
	 * Remove a loaded ServerCommand.
	 *
	 * @param name	name of ServerCommand to be removed
	 * @return		the ServerCommandReference that was removed
	 * @throws		CommandNotFoundException if no ServerCommand was found matching the given name
	 */
	ServerCommandReference removeFromLoadedCommands(String name) throws CommandNotFoundException;

	/**
	 * Get a set of the loaded ServerCommands.
	 */
	Collection<ServerCommandReference> getLoadedCommandReferences();

	/**
	 * Get a copy of reference to a ServerCommand with a given name.
	 *
	 * @param name	name of the ServerCommand
	 * @return		a reference to the first ServerCommand,
	 * which command qualification rule is satisfied
	 *
	 * @throws CommandNotFoundException if no command was found matching the given name
	 */
	ServerCommandReference getLoadedCommandReference(String name) throws CommandNotFoundException;

	/**
	 * Get a copy of reference to a ServerCommand with a given name and version.
	 *
	 * @param name		name of the command
	 * @param version	version of the command
	 * @return			a copy of the reference to the server command with a given name and version
	 *
	 * @throws CommandNotFoundException if no command was found matching the given name and version
	 */
	ServerCommandReference getLoadedCommandReference(String name, double version) throws CommandNotFoundException;

	/**
	 * Create an instance of a ServerCommand.
	 *
	 * If the ServerCommand is not loaded a CommandNotFoundException is thrown.
	 *
	 * @param name	name of the ServerCommand
	 * @param appSession	parent application session
	 * @return		ServerCommand
	 *
	 * @throws CommandNotFoundException			if no command was found matching the given name
	 * @throws CommandInstantiationException		if the instantiation of command failed
	 */
	ServerCommand createCommandInstance(String name, CLCServerApplicationSession appSession) throws CommandNotFoundException, CommandInstantiationException;

	/**
	 * Create an instance of a ServerCommand.
	 *
	 * If the ServerCommand is not loaded a CommandNotFoundException is thrown.
	 *
	 * @param name	name of the ServerCommand
	 * @param appCtxt	parent application context
	 * @return		ServerCommand
	 *
	 * @throws CommandNotFoundException			if no command was found matching the given name
	 * @throws CommandInstantiationException		if the instantiation of command failed
	 */
	ServerCommand createCommandInstance(String name, ApplicationContext appCtxt) throws CommandNotFoundException, CommandInstantiationException;

	/**
	 * Add a ServerCommand to be registered.
	 *
	 * @param cmd	ServerCommand to be added
	 * @return		the previous ServerCommand of the same name, null if nothing was overwritten.
	 */
	ServerCommand addToRegisteredReference(ServerCommand cmd);

	/**
	 * Get a set of registred ServerCommands references.
	 */
	Collection<ServerCommandReference> getRegisteredCommands();

}
