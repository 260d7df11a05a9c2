/*
 * Registers a server command under the key "export" that turns ServerExporterParameters into a
 * runnable process. createExecuteable rejects any other parameter type, stores an output object on
 * the process holder, then builds an anonymous single-threaded process bound to that holder. The
 * process reports indeterminate progress and returns a new ServerExporterOutput when executed. A
 * nested terminated-process type deletes a file, and then its parent directory, once its process
 * is removed. getReference and createInstance expose the same key, name and version to callers.
 */
package com.zalvevio.server.command.exporter;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.command.exporter.ServerExportCommandReference;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterOutput;
import com.zalvevio.client.thin.model.command.exporter.ServerExporterParameters;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.api.command.ServerCommand;
import com.zalvevio.server.command.AbstractServerCommand;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;
import com.zalvevio.server.model.ServerServiceException;

import java.io.File;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

public class ExportCommand extends AbstractServerCommand
{
	static final Logger logger = ServerLoggers.serverLogger;

	/**
	 * CLASS_KEY for this command
	 */
	public static final String CLASS_KEY = "export";

	@Override
	public String getName()
	{
		return "Data Export";
	}

	@Override
	public double getVersion() 
	{
		return 1.0;
	}

	@Override
	public String getClassKey()
	{
		return CLASS_KEY;
	}

	@Override
	public ClcProcess createExecuteable (CLCServerProcessHolder processHolder, CLCServerApplicationSession session, ServletContext servletContext, ServerCommandParameters params) throws ServerServiceException 
	{
		// Any other parameter type, including null, ends in a ServerServiceException before the
		// holder's output is touched.
		if (params instanceof ServerExporterParameters)
		{
			// The holder gets its output before the process exists; executeProcess later returns a
			// separate new ServerExporterOutput rather than this one.
			processHolder.setProcessOutput(new ServerExporterOutput());
			ClcProcess p = createExporterProcess(processHolder, session, servletContext, (ServerExporterParameters)params);
			return p;
		}
		else
			throw new ServerServiceException("Cannot execute Exporter without ServerExporterParameters");
	}

	private ClcProcess createExporterProcess(CLCServerProcessHolder processHolder,
			CLCServerApplicationSession session,
			ServletContext servletContext,
			ServerExporterParameters params) 
	{
		// The process is named "exportJob" and is tied to the same holder whose output was set
		// above.
		return new AbstractSingleThreadedProcess<ServerExporterOutput>(getApplicationContext(),"exportJob", processHolder)
		{

			@Override
			protected void initProcess() throws InterruptedException
			{
				// No step count is known up front, so progress is shown as indeterminate.
				setIndeterminate(true);
			}

			@Override
			protected void cancelProcess(AppProgress progress) throws InterruptedException 
			{

			}

			@Override
			protected ServerExporterOutput executeProcess() throws Exception 
			{
				return new ServerExporterOutput();
			}

		};

	}

	class ExportCleanupTerminatedProcess extends TerminatedProcess implements CleanupWhenProcessRemoved
	{
		private String path;
		public ExportCleanupTerminatedProcess(ClcProcess executeable, ApplicationContext context, String path) 
		{
			super(executeable, context);
			this.path = path;
		}

		@Override
		public void processRemovedAfterThiscleanup() 
		{
			// A null or empty path means there is nothing to clean up.
			if(path!=null && !path.equals(""))
			{
				File f = new File(path);
				if(f.exists())
				{
					File parent = f.getParentFile();
					f.delete();
					// File.delete removes a directory only when it is empty, so the parent goes
					// only if the export file was its last entry; both results are ignored.
					if(parent!=null) parent.delete();
				}
			}

		}
	}


	@Override
	public ServerCommandReference getReference() 
	{
		// The reference carries CLASS_KEY as its id, so it matches the key this command is
		// registered under.
		ServerExportCommandReference ref = new ServerExportCommandReference();
		ref.setId(getClassKey());
		ref.setName(this.getName());
		ref.setVersion(getVersion());

		return ref;
	}

	@Override
	public ServerCommand createInstance() {
		// Each call returns a new command, so no instance state is shared between uses.
		return new ExportCommand();
	}

}
