/*
 * Extends ServerCommand with hooks to install a ServerCommandReference template, create a default
 * one, and report the id of the template command it is based upon.
 */
package com.zalvevio.server.model.command.template;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.server.api.command.ServerCommand;

public interface TemplateCommand extends ServerCommand {
	
	/**
	 * Installs a ServerCommandReference this command based upon
	 */
	void setCommandTemplate(ServerCommandReference template);
	
	ServerCommandReference createDefaultTemplete();
	
	String getTemplateCommandIdBasedUpon();
	
}
