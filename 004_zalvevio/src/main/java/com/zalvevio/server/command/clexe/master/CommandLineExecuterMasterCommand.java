/*
 * Master-side command for running an external application, identified by a fixed reference built
 * in the constructor that feeds getName, getVersion and getClassKey. createExecuteable accepts
 * only master parameters and builds a CommandLineExecuterMasterProcess bound to the application
 * context, the master proxy, this command and the session. The output type is supplied through the
 * createOutputObject override rather than being put on the process holder.
 */
package com.zalvevio.server.command.clexe.master;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterOutput;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterParameters;
import com.zalvevio.client.thin.model.command.clexe.master.CommandLineExecuterMasterReference;
import com.zalvevio.client.thin.model.command.master.MasterCommandOutput;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.master.AbstractMasterCommand;
import com.zalvevio.server.command.master.MasterProxy;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;

import javax.servlet.ServletContext;

public class CommandLineExecuterMasterCommand extends
	AbstractMasterCommand {
	
	/**
	 * Set once in the constructor and never reassigned, so the getters always return the same id,
	 * name and version.
	 */
	private ServerCommandReference reference;
	
	public CommandLineExecuterMasterCommand() {
		super();
		reference = createDefaultReference();
	}

	private ServerCommandReference createDefaultReference() {
		ServerCommandReference ret = new CommandLineExecuterMasterReference();
		ret.setId("cli_executer");
		ret.setName("External application");
		ret.setVersion(1.0);
		return ret;
	}

	@Override
	public ClcProcess createExecuteable(
			CLCServerProcessHolder target,
			CLCServerApplicationSession session,
			ServletContext servletContext,
			ServerCommandParameters params, 
			MasterProxy master) throws ServerServiceException {
		if (params instanceof CommandLineExecuterMasterParameters) {
			return new CommandLineExecuterMasterProcess(
					getApplicationContext(), 
					(CommandLineExecuterMasterParameters) params, 
					master, this, session);
		}
		// Reached for null and for any parameter type other than the master parameters.
		throw new ServerServiceException(
				"Cannot execute CommandLineExecuterMasterCommand without CommandLineExecuterMasterParameters");
	}

	@Override
	public ServerCommand createInstance() {
		// No state is copied across; the new instance builds its own default reference, so every
		// instance reports the same identity.
		CommandLineExecuterMasterCommand command = new CommandLineExecuterMasterCommand();
		command.init(getApplicationContext());
		return command;
	}

	@Override
	public String getName() {
		return reference.getName();
	}

	@Override
	public double getVersion() {
		return reference.getVersion();
	}

	@Override
	public String getClassKey() {
		return reference.getId();
	}

	@Override
	public ServerCommandReference getReference() {
		// Builds a new reference on each call instead of returning the stored field, so a caller
		// that edits the result does not change this command's getters.
		return createDefaultReference();
	}

	@Override
	protected MasterCommandOutput createOutputObject() {
		return new CommandLineExecuterMasterOutput();
	}

}
