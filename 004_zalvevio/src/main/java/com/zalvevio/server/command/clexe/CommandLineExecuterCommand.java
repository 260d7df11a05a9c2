/*
 * Builds runnable processes for a command-line command whose name, version, id, parameter type and
 * output type all come from a replaceable template reference. The constructor fills the template
 * with defaults, setCommandTemplate swaps it, and createInstance passes the current template on to
 * a fresh, initialised command. createExecuteable checks the parameter type, puts an empty output
 * object on the process holder, and hands the session, context, parameters, holder and this
 * command to a CommandLineExecuterProcess.
 */
package com.zalvevio.server.command.clexe;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterOutput;
import com.zalvevio.client.thin.model.command.clexe.CommandLineExecuterParameters;
import com.zalvevio.client.thin.model.command.clexe.ServerCommandClExeReference;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.template.TemplateCommand;

import javax.servlet.ServletContext;

public class CommandLineExecuterCommand extends AbstractServerCommand implements TemplateCommand {

	/**
	 * Read directly by getName, getVersion, getClassKey and getReference, so they all reflect
	 * whichever template was set last.
	 */
	private ServerCommandReference template;

	public CommandLineExecuterCommand() {
		super();
		this.template = createDefaultTemplete();
	}

	@Override
	public ClcProcess createExecuteable(CLCServerProcessHolder target,
			CLCServerApplicationSession session,
			ServletContext servletContext, ServerCommandParameters params)
			throws ServerServiceException {
		if (params instanceof CommandLineExecuterParameters) {
			// The holder gets its output object before the process is built, so it already carries
			// an output of the expected type.
			target.setProcessOutput(new CommandLineExecuterOutput());
			return new CommandLineExecuterProcess(session, servletContext,
					getApplicationContext(), (CommandLineExecuterParameters) params,
					target, this);
		}
		// Reached for any other parameter type and for null, since instanceof is false for null.
		throw new ServerServiceException(
				"Cannot execute CommandLineExecuterCommand without CommandLineExecuterParameters");
	}

	@Override
	public ServerCommand createInstance() {
		CommandLineExecuterCommand command = new CommandLineExecuterCommand();
		command.init(getApplicationContext());
		// The new command receives this same template object, not a copy, so changes made to that
		// object show in both commands.
		command.setCommandTemplate(template);
		return command;
	}

	@Override
	public ServerCommandReference createDefaultTemplete() {
		ServerCommandClExeReference reference = new ServerCommandClExeReference();
		reference.setId("com.zalvevio.server.command.clexe.CommandLineExecuterCommand");
		reference.setVersion(1.0);
		reference.setCommandOutputType(new CommandLineExecuterOutput());
		reference.setCommandParameters(new CommandLineExecuterParameters());
		return reference;
	}

	@Override
	public String getName() {
		return template.getName();
	}

	@Override
	public double getVersion() {
		return template.getVersion();
	}

	@Override
	public String getClassKey() {
		return template.getId();
	}

	@Override
	public ServerCommandReference getReference() {
		// Starts from a fresh clexe reference and overwrites each field from the template, giving
		// a new reference object that holds the template's own parameter and output instances.
		ServerCommandReference ret = createDefaultTemplete();
		ret.setCommandOutputType(template.getCommandOutputType());
		ret.setCommandParameters(template.getCommandParameters());
		ret.setId(template.getId());
		ret.setMasterCommand(template.isMasterCommand());
		ret.setName(template.getName());
		ret.setVersion(template.getVersion());
		return ret;
	}

	@Override
	public void setCommandTemplate(ServerCommandReference template) {
		this.template = template;
	}

	@Override
	public String getTemplateCommandIdBasedUpon() {
		// Fixed id that stays the same whatever template is set, unlike getClassKey, which follows
		// the template's id.
		return "com.zalvevio.server.command.clexe.CommandLineExecuterCommand";
	}

}
