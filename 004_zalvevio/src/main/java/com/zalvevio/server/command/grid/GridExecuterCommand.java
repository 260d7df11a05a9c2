/*
 * Registers a server command under the key "grid_exec" that runs grid work through a
 * DrmaaExecuterProcess. createExecuteable accepts only GridExecuterParameters, sets a plain
 * ServerCommandOutput on the process holder, and then hands the holder, session, servlet context
 * and parameters to the new process. getReference describes the command with the same key, name
 * and version.
 */
package com.zalvevio.server.command.grid;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.grid.GridExecuterCommandReference;
import com.zalvevio.client.thin.model.command.grid.GridExecuterParameters;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.ServerServiceException;
import com.zalvevio.server.model.command.MasterCommand;

import javax.servlet.ServletContext;

public class GridExecuterCommand extends AbstractServerCommand implements MasterCommand
{
	/**
	 * CLASS_KEY for this command
	 */
	public static final String CLASS_KEY = "grid_exec";

	@Override
	public String getName() {
		return "Grid Executer";
	}
	
	@Override
	public double getVersion() {
		return 1.0;
	}
	
	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}
	
	@Override
	public ClcProcess createExecuteable(CLCServerProcessHolder processHolder,
			CLCServerApplicationSession session,
			ServletContext servletContext,
			ServerCommandParameters params) throws ServerServiceException
	{
		// Any other parameter type, null included, is refused with a ServerServiceException, and
		// the holder's output stays unset.
		if (params instanceof GridExecuterParameters)
		{
			// The output is in place before the process is created, so the process starts with an
			// output object already on its holder.
			processHolder.setProcessOutput(new ServerCommandOutput());
			ClcProcess p = createDrmaaProcess(processHolder, session, servletContext, (GridExecuterParameters)params);
			return p;
		}
		else
			throw new ServerServiceException("Cannot execute Grid Executer without GridExecuterParameters");
	}
	
	@Override
	public ServerCommandReference getReference() {
		GridExecuterCommandReference ref = new GridExecuterCommandReference();
		// Using getClassKey keeps the reference id equal to CLASS_KEY.
		ref.setId(getClassKey());
		ref.setName(this.getName());
		ref.setVersion(getVersion());

		return ref;
	}

	@Override
	public ServerCommand createInstance() 
	{
		// A fresh command per call means instances share no state.
		return new GridExecuterCommand();
	}
	
	private ClcProcess createDrmaaProcess(CLCServerProcessHolder processHolder,
			CLCServerApplicationSession session,
			ServletContext servletContext,
			GridExecuterParameters params) {
		
		// All work is delegated; this command's application context is passed along with the
		// caller's objects unchanged.
		return new DrmaaExecuterProcess(getApplicationContext(), processHolder, session, servletContext, params);
	}

}
