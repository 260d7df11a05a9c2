package com.zalvevio.server.command.grid;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridPreset;
import com.zalvevio.grid.agent.AgentFatalException;
import com.zalvevio.grid.agent.AgentLauncher;
import com.zalvevio.grid.agent.GridAgentConfiguration;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridId;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;
import com.zalvevio.grid.model.GridType;
import com.zalvevio.grid.service.IGridService;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.tools.bugsubmission.SystemInformationHelper;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Facades all method calls to the GridAgent
 * 
 * It will launch a GridAgent if necessary and forward any method call to that GridAgent.
 * 
 * If any problems are detected it will re-launch the GridAgent (if it has not been launched recently) and retry the method call.
 */
public class GridAgentFacade implements IGridService
{
	/**
	 * Created lazily by getInstance and shared for the whole server.
	 */
	private static GridAgentFacade instance;
	private AgentLauncher agentLauncher;
	private IGridService service;
	private GridAgentConfiguration configuration;
	/**
	 * Time when the GridAgent was last launched in milliseconds since epoch
	 */
	private long lastLaunchTime;
	
	/**
	 * Keyed only by library path, not grid type, so two GridIds with the same path share one
	 * entry. Entries are never removed.
	 */
	private Map<String,String> drmInfoCache = new HashMap<String,String>();
	
	private static Logger logger = ClcLogger.getLogger (ServerLoggers.gridLogger, "GridAgentFacade");

	//Allow storage of config files when using different versions of software
	private static String getConfigFilePath ()
	{
		String configFileName = "GridAgentConfiguration.xml";
		String version = "1.0";
		// Example: "GridAgentConfiguration.xml" with version "1.0" becomes
		// "GridAgentConfiguration1-0.xml".
		configFileName = configFileName.replace(".", version.replace ('.', '-') + ".");
		return ServerConfigurationHelper.getCLCServerHomeConfFilePath() + File.separatorChar + configFileName;
	}
	
	private synchronized void loadConfiguration()
	{
		String filePath = getConfigFilePath ();
		try
		{
			// Any failure, including a missing file, falls back to a default configuration.
			XMLDecoder decoder = new XMLDecoder(new FileInputStream(filePath));
			configuration = (GridAgentConfiguration) decoder.readObject();
			decoder.close();
		} 
		catch (Exception e)
		{
			configuration = new GridAgentConfiguration ();
		} 
	}

	private synchronized void saveConfiguration ()
	{
		String filePath = getConfigFilePath ();
		try
		{
			// If saving fails, the next start reads the previously saved port again.
			XMLEncoder encoderObj = new XMLEncoder(new FileOutputStream(filePath));
			encoderObj.writeObject(configuration);
			encoderObj.close();
		} catch (Exception e)
		{
			//the new port setting will not be saved, but the program will still work
		}
	}
	
	private GridAgentFacade ()
	{
		loadConfiguration ();
		lastLaunchTime = 0;
		// The launcher starts from the port saved after the last successful launch.
		agentLauncher = new AgentLauncher (configuration.getAgentPortRangeStart ());
		agentLauncher.setLogDirectory (SystemInformationHelper.getServerLogDirPath ());
		// The hook stops the agent on JVM shutdown. Exceptions are ignored because the agent may
		// already be gone.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				try
				{
					exit ();
				} catch ( Exception e ) 
				{
					//ok, GridAgent was already closed
				}
			}
		});
	}
	
	/**
	 * Launch the Grid Agent
	 * Will relaunch the Grid Agent after an exception
	 */
	private synchronized void launchAgent () throws IOException, InterruptedException, AgentFatalException
	{
		// A vmOptions property replaces this default completely rather than adding to it. It is
		// logged only when it differs.
		String defaultOptions = "-Xmx512m";
		Properties properties = ServerConfigurationHelper.getGridProperties();
		String retryCountString = properties.getProperty ("com.zalvevio.server.configuration.grid.retryCount");
		String retrySleepString = properties.getProperty ("com.zalvevio.server.configuration.grid.retrySleep");
		String killTimeoutString = properties.getProperty ("com.zalvevio.server.configuration.grid.killTimeout");
		{
			String customOptions = properties.getProperty ("com.zalvevio.server.configuration.gridAgent.vmOptions",defaultOptions);
			agentLauncher.setVmOptions (customOptions);
			if (!customOptions.equals (defaultOptions))
			{
				logger.info ("Launching GridAgent with custom VM options: {}", customOptions);
			}
		}
		agentLauncher.launch ();
		// The port is read back after launch because the launcher may have chosen another one, and
		// it is saved for the next start.
		configuration.setAgentPortRangeStart (agentLauncher.getAgentPort ());
		saveConfiguration ();
		service = agentLauncher.getService ();
		// If launch throws, service and lastLaunchTime keep their old values.
		lastLaunchTime = System.currentTimeMillis ();
		// These settings must come after service is set. They run through Executor and
		// getLaunchedService, which would call launchAgent again while service is still null.
		// Values that are not numbers are ignored.
		if (null != retryCountString)
		{
			try
			{
				int retryCount = Integer.parseInt(retryCountString);
				logger.info ("Setting reconnect count to {}", retryCountString);
				setReconnectCount (retryCount);
			}
			catch (NumberFormatException e)
			{
				//ignore: TODO: maybe it should be logged
			}
			catch (GridException e)
			{
				//ignore: TODO: maybe it should be logged
				e.printStackTrace();
			}
		}
		if (null != retrySleepString)
		{
			try
			{
				int retrySleep = Integer.parseInt(retrySleepString);
				logger.info ("Setting reconnect sleep to {}", retrySleepString);
				setReconnectSleep (retrySleep);
			}
			catch (NumberFormatException e)
			{
				//ignore: TODO: maybe it should be logged
			}
			catch (GridException e)
			{
				//ignore: TODO: maybe it should be logged
				e.printStackTrace();
			}
		}
		if (null != killTimeoutString)
		{
			try
			{
				long killTimeout = Long.parseLong(killTimeoutString);
				logger.info ("Setting kill timeout to {}", killTimeoutString);
				setKillTimeout (killTimeout);
			}
			catch (NumberFormatException e)
			{
				//ignore: TODO: maybe it should be logged
			}
			catch (GridException e)
			{
				//ignore: TODO: maybe it should be logged
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Restart the GridAgent if it hasn't been restarted for at least this interval,
	 * otherwise return the interval to wait before retrying
	 */
	private synchronized long restartIfStale () throws IOException, InterruptedException, AgentFatalException
	{
		logger.trace ("restartGridAgent() entry");
		final long INTERVAL = TimeUnit.SECONDS.toMillis (10);
		// Relaunch only if the last launch is more than 10 s old. Otherwise return 10000 ms for
		// the caller to sleep. Example: a failure 3 s after a launch sleeps the full 10 s, then
		// retries against the same agent.
		if (lastLaunchTime + INTERVAL < System.currentTimeMillis ())
		{
			launchAgent ();
			logger.trace ("restartGridAgent() exit -- launch");
			return 0L;
		}
		else
		{
			logger.trace ("restartGridAgent() exit -- wait");
			return INTERVAL;
		}
	}
	
	private synchronized IGridService getLaunchedService () throws IOException, InterruptedException, AgentFatalException
	{
		// The agent is launched on first use.
		if (null == service)
		{
			launchAgent ();
		}
		return service;
	}
	
	/**
	 * Map the GridType to match the type used in other modules
	 */
	public static GridType mapGridType (com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridType gridType)
	{
		switch (gridType)
		{
			case DRMAA:
			{
				return GridType.DRMAA;
			}
			case OGE:
			{
				return GridType.OGE;
			}
			case PBSPRO:
			{
				return GridType.PBSPRO;
			}
			// Every other client grid type ends in the unchecked NoSuchElementException.
			default:
				throw new NoSuchElementException ("Unknown type: " + gridType);
		}
	}
	
	/**
	 * Get the corresponding GridId from a GridPreset
	 */
	public static GridId getGridId (GridPreset preset)
	{
		return new GridId (mapGridType (preset.getGridType ()), preset.getDrmaaNativeLibPath ());
	}
	
	/**
	 * Singleton
	 */
	public static synchronized GridAgentFacade getInstance ()
	{
		if (null == instance)
		{
			instance = new GridAgentFacade ();
		}
		return instance;
	}
	
	@Override
	public GridJobId runJob (final GridJobPreset jobPreset) throws GridException
	{
		return new Executor<GridJobId> ().execute(new AgentRunnable<GridJobId> ("runJob"){
			public GridJobId run () throws Exception
			{
				return getLaunchedService ().runJob (jobPreset);
			}
		});
	}

	@Override
	public GridJobStatus getJobStatus (final GridJobId gridJobId) throws GridException
	{
		return new Executor<GridJobStatus> ().execute(new AgentRunnable<GridJobStatus> ("getJobStatus"){
			public GridJobStatus run () throws Exception 
			{
				return getLaunchedService ().getJobStatus (gridJobId);
			}
		});
	}

	@Override
	public void terminateJob (final GridJobId gridJobId) throws GridException
	{
		new Executor<Void> ().execute(new AgentRunnable<Void> ("terminateJob"){
			public Void run () throws Exception 
			{
				getLaunchedService ().terminateJob (gridJobId);
				return null;
			}
		});
	}

	public String getDRMInfo (GridPreset preset) throws GridException
	{
		return getDRMInfo (new GridId (mapGridType (preset.getGridType ()), preset.getDrmaaNativeLibPath ()));
	}

	@Override
	public String getDRMInfo (final GridId gridId) throws GridException
	{
		// A cache hit skips the agent and Executor entirely.
		if (drmInfoCache.containsKey (gridId.getLibraryPath ()))
		{
			return drmInfoCache.get (gridId.getLibraryPath ());
		}
		else
		{
			return new Executor<String> ().execute (new AgentRunnable<String> ("getDRMInfo"){
				public String run () throws Exception 
				{
					String drmInfo = getLaunchedService ().getDRMInfo (gridId);
					// Only a successful answer is cached, so failures are asked again next time.
					drmInfoCache.put (gridId.getLibraryPath (), drmInfo);
					return drmInfo;
				}
			});
		}
	}

	@Override
	public void exit ()
	{
		try {
			// This goes through getLaunchedService, so if no agent is running yet, one is launched
			// here before exit is sent.
			getLaunchedService().exit();
		} catch (IOException e) {
			
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (GridException e) {
			e.printStackTrace();
		}
	}

	public String getAgentInfo ()
	{
		// Always returns an empty string.
		String version = "";
		return version;
	}
	
	/**
	 * Handle restart of the grid agent
	 * 
	 * When a runnable is invoked, check the result and catch exceptions.
	 * If there was an exception restart the grid agent. Retry running the runnable.
	 * 
	 */
	private class Executor<T>
	{
		public T execute (AgentRunnable<T> runnable) throws GridException
		{
			Exception ex = null;
			logger.trace ("Executor running {}", runnable);
			// Up to 5 attempts. A GridException is rethrown at once with no restart. Any other
			// exception triggers restartIfStale, and an AgentFatalException from that restart
			// leaves this method directly.
			final int COUNT = 5;
			for (int i = 0; i < COUNT; i++)
			{
				try
				{
					logger.trace ("Executor running {} attempt {}", runnable, i);
					T result = runnable.run ();
					logger.trace ("Executor done {}, result: {}", runnable, result);
					return result;
				}
				catch (GridException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					ex = e;
					logger.info ("Restarting GridAgent due to exception", e);
					try
					{
						// Sleeps 0 ms right after a relaunch, or 10 s when the agent was launched
						// recently. An interrupt or IOException is logged and the next attempt
						// follows.
						Thread.sleep (restartIfStale ());
					}
					catch (InterruptedException interruptedException)
					{
						logger.info ("Interrupted while waiting for GridAgent", interruptedException);
					}
					catch (IOException ioException)
					{
						logger.info ("IOException trying to restart GridAgent", ioException);
					}
				}
			}
			// After 5 failed attempts the last exception is wrapped and thrown.
			throw new AgentFatalException (ex);
		}
	}
	
	/**
	 * Abstract class for calling the Drmaa Agent
	 */
	private abstract class AgentRunnable<T>
	{
		private String name;

		public AgentRunnable (String name)
		{
			this.name = name;
		}
		
		public abstract T run () throws Exception;
		
		@Override
		public String toString ()
		{
			return "AgentRunnable: " + name;
		}
	}


	@Override
	public void setReconnectCount (final int count) throws GridException
	{
		new Executor<Void> ().execute(new AgentRunnable<Void> ("setReconnectCount"){
			public Void run () throws Exception 
			{
				getLaunchedService ().setReconnectCount (count);
				return null;
			}
		});
	}
	
	@Override
	public void setReconnectSleep (final int period) throws GridException
	{
		new Executor<Void> ().execute(new AgentRunnable<Void> ("setReconnectSleep"){
			public Void run () throws Exception 
			{
				getLaunchedService ().setReconnectSleep (period);
				return null;
			}
		});
	}

	@Override
	public void setKillTimeout(final long timeout) throws GridException
	{
		new Executor<Void> ().execute(new AgentRunnable<Void> ("setKillTimeout"){
			public Void run () throws Exception 
			{
				getLaunchedService ().setKillTimeout (timeout);
				return null;
			}
		});
	}
}
