/*
 * Declares adding and removing template commands by id. Installing takes a ServerCommandReference
 * and returns one, and each call reports failure only through the checked command exceptions it
 * declares.
 */
package com.zalvevio.server.model.command.template;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.CommandInstantiationException;
import com.zalvevio.client.thin.model.exceptions.CommandNotFoundException;
import com.zalvevio.client.thin.model.exceptions.CommandNotTemplateException;

public interface TemplateCommandManager {

	ServerCommandReference installTemplateCommand(ServerCommandReference scc, String id) throws CommandNotFoundException, CommandInstantiationException;

	ServerCommandReference removeTemplateCommand(String id) throws CommandNotFoundException, CommandNotTemplateException;

}
