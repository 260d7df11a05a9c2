/*
 * Base for cloud executer commands that fixes the name, a version of 1.0 and the class key, and
 * builds the command reference from them. Process creation is left to subclasses.
 */
package com.zalvevio.server.command.cloud;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.cloud.CloudExecuterCommandReference;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;

import javax.servlet.ServletContext;

public abstract class AbstractCloudExecuterCommand extends
		AbstractServerCommand implements MasterCommand {

	public static final String CLASS_KEY = "com.zalvevio.server.command.cloud.AbstractCloudExecuterCommand";

	@Override
	public String getName() {
		return "Cloud Executer";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	/**
	 * Redeclared abstract so that each concrete cloud command must build its own process.
	 */
	@Override
	public abstract ClcProcess createExecuteable(CLCServerProcessHolder target,
			CLCServerApplicationSession session,
			ServletContext servletContext, 
			ServerCommandParameters params) throws ServerServiceException;

	/**
	 * Uses the getters rather than the constants, so a subclass that overrides getName, getVersion
	 * or getClassKey sees its values in the reference.
	 */
	@Override
	public ServerCommandReference getReference() {
		CloudExecuterCommandReference ret = new CloudExecuterCommandReference();
		ret.setId(getClassKey());
		ret.setName(getName());
		ret.setVersion(getVersion());
		return ret;
	}

}
