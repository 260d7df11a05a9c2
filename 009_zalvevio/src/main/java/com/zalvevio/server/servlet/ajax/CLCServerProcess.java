/*
 * Exposes process, schedule and workflow operations to thin clients. Each public method first
 * turns the client's session string into a server session through getSession, which combines the
 * request bound to the current thread with the servlet context. It then hands the work to
 * ProcessService, AdminHelper, WorkflowInstallManager, ServerCommandManagerImpl or
 * ApiClcUrlParser. The class keeps no per-call state of its own: the request and context are
 * fetched fresh on every call. Most methods catch the checked exception, pass it to
 * ClientExceptionHelper.applyStringStackTrace, and rethrow the same object, so the caller sees the
 * original type.
 */
package com.zalvevio.server.servlet.ajax;

import com.zalvevio.client.thin.api.CLCServerApiProcess;
import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.ClcUrlParsed;
import com.zalvevio.client.thin.model.CloneTransport;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterReferencedIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.InstalledWorkflowPlugin;
import com.zalvevio.client.thin.model.admin.workflow.InstalledWorkflows;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.executionenvironment.ServerExecutionEnvironment;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.client.thin.model.qualification.QualificationReport;
import com.zalvevio.client.thin.model.qualification.QualificationReportWorkflow;
import com.zalvevio.client.thin.model.schedule.Interval;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.server.managers.ServerCommandManagerImpl;
import com.zalvevio.server.managers.WorkflowInstallManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ClientExceptionHelper;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.ApiClcUrlParser;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Implements the CLCServerApiProcess contract on top of XtraExceptionInfoToClient, which supplies
 * getThreadLocalRequest and getServletConfig used by the private helpers below.
 */
public class CLCServerProcess extends XtraExceptionInfoToClient implements CLCServerApiProcess
{
	private static final long serialVersionUID = 5095494717149544462L;

	/**
	 * Return a list of currently loaded commands in the session.
	 *
	 * @return list of server command references given in the session
	 * @throws ServiceException
	 */
	public ServerCommandReference[] getServerCommandRefsLoaded(String session) throws ServiceException
	{
		try
		{
			CLCServerApplicationSession applicationSession = getSession(session);
			// Passing a zero-length array lets toArray allocate a correctly typed array of the
			// right size; a session with no loaded commands yields an empty array rather than
			// null.
			return ProcessService.getInstance().getLoadedCommands(applicationSession).toArray(new ServerCommandReference[0]);
		}
		catch (ServiceException e)
		{
			// The exception is annotated and then rethrown as the same instance, so the declared
			// ServiceException contract is kept.
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns a ServerCommandRef given the commandId.
	 *
	 * @param commandId
	 * @return
	 * @throws ServiceException
	 */
	public ServerCommandReference getServerCommandRefLoaded(String session, String commandId) throws ServiceException
	{
		try
		{
			CLCServerApplicationSession applicationSession = getSession(session);
			return ProcessService.getInstance().getLoadedCommand(applicationSession, commandId);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public ServerCommandReference[] getServerCommandRefsRegistered(String session) throws ServiceException
	{
		try
		{
			CLCServerApplicationSession applicationSession = getSession(session);
			return ProcessService.getInstance().getRegisteredCommands(applicationSession).toArray(new ServerCommandReference[0]);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Arguments to execute are evaluated left to right, so the request is read and the session
	 * resolved before execution starts; a session that cannot be resolved throws before anything
	 * is queued.
	 */
	public String queueExecute(String session, ServerCommandReference scr) throws ServiceException
	{
		try
		{
			HttpServletRequest httpSession = request();
			// Do execution
			return ProcessService.getInstance().execute(httpSession, getSession(session), servletContext(), scr);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * The interval list is handed to ProcessService unchanged; this method does no validation of
	 * it.
	 */
	public String schedule(String session, ServerCommandReference scr, List<Interval> interval) throws ServiceException
	{
		try
		{
			HttpServletRequest httpSession = request();
			// Do execution
			return ProcessService.getInstance().schedule(httpSession, getSession(session), servletContext(), scr, interval);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Declares only NotAuthorizedException, so it catches only that type; the result comes
	 * straight from AdminHelper using the servlet context and resolved session.
	 */
	public UserProcesses getSessionProcesses(String session) throws NotAuthorizedException
	{
		try
		{
			return AdminHelper.getProcessReflections(servletContext(), getSession(session));
		}
		catch (NotAuthorizedException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public ClcProcessReflection getSessionProcess(String session, String commandId) throws ServiceException
	{
		try
		{
			// AdminHelper.getProcess looks the process up by commandId within the session, and
			// createReflection converts it into the client-side ClcProcessReflection.
			return AdminHelper.getProcess(servletContext(), commandId, getSession(session)).createReflection();
		}
		catch (NotAuthorizedException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public void doStopProcess(String session, String commandId) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().doStopProcess(commandId, servletContext(), getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public void doStopRequeueProcess(String session, String commandId) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().doStopRequeueProcess(commandId, servletContext(), getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}
	/**
	 * Central session check used by every public method; when AdminHelper cannot resolve the
	 * session string for this request and context, the NotAuthorizedException propagates to the
	 * caller.
	 */
	private CLCServerApplicationSession getSession(String session) throws NotAuthorizedException
	{
		return AdminHelper.getSession(session, request(), servletContext());
	}

	/**
	 * Returns the request bound to the thread handling the current call, so it is only meaningful
	 * while a call is being served.
	 */
	private HttpServletRequest request()
	{
		return this.getThreadLocalRequest();
	}

	private ServletContext servletContext()
	{
		return this.getServletConfig().getServletContext();
	}

	public void doSuspendProcess(String session, String commandId) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().doSuspendProcess(commandId, servletContext(), getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public void doResumeProcess(String session, String commandId) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().doResumeProcess(commandId, servletContext(), getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public void doAbort(String session, String commandId) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().doAbort(commandId, servletContext(), getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public ServerCommandOutput getProcessOutput(String session, String commandId) throws ServiceException
	{
		try
		{
			return ProcessService.getInstance().getProcessOutput(commandId, servletContext(), getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public ServerCommandOutput getProcessOutputType(String session, String commandId) throws ServiceException
	{
		try
		{
			return ProcessService.getInstance().getProcessOutputType(commandId, servletContext(), getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public void doRemoveTerminatedProcess(String session, String commandId) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().doRemoveTerminatedProcess(getSession(session), commandId);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public void deleteScheduledCommand(String session, String commandId) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().scheduleManagerRemove(getSession(session), request(), servletContext(), commandId);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public List<ScheduledCommand> getScheduledCommands(String session) throws ServiceException
	{
		try
		{
			// A new ApiCacheId is created for each call, and only the scheduled-command list is
			// taken from the manager's result.
			return ProcessService.getInstance().scheduleManagerList(getSession(session), new ApiCacheId(), request(), servletContext()).getScheduledCommands();
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public void updateScheduledCommand(String session, ScheduledCommand scheduledCommand) throws ServiceException
	{
		try
		{
			ProcessService.getInstance().scheduleManagerUpdate(getSession(session), request(), servletContext(), scheduledCommand);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public ClcUrlParsed parseClcUrl(String session, ClcUrlParameter parameters) throws ServiceException
	{
		try
		{
			// The returned session is discarded; the call matters only for the exception it may
			// throw.
			getSession(session); // Make sure session is legal
			// Parsing works purely on the parameters and uses no session data.
			return ApiClcUrlParser.parseClcUrl(parameters);
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public List<ServerExecutionEnvironment> getExecutionEnvironments(String session) throws ServiceException
	{
		try
		{
			return ProcessService.getInstance().getExecutionEnvironments(getSession(session));
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	public InstalledWorkflows workflowManagerList(String session) throws ServiceException
	{
		try
		{
			InstalledWorkflows workflows = WorkflowInstallManager.getInstance().listInstalledWorkflows(getSession(session));

			// The listed plugins are replaced by a converted copy before returning, so the client
			// receives the converted descriptors instead of the originals.
			workflows.setInstalledWorkflowPlugins(toReferencedIconPlugins(workflows.getInstalledWorkflowPlugins()));

			return workflows;
		}
		catch (ServiceException e)
		{
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Builds a new list in the same order and of the same size as the input; an empty input gives
	 * an empty list. Plugins whose descriptor is not a ThinPluginDescripterBinaryIcon are added as
	 * the same objects, not copies.
	 */
	private List<InstalledWorkflowPlugin> toReferencedIconPlugins(List<InstalledWorkflowPlugin> plugins)
	{
		List<InstalledWorkflowPlugin> pluginsWithReferencedIcons = new ArrayList<InstalledWorkflowPlugin>();
		for (InstalledWorkflowPlugin plugin : plugins)
		{
			ThinPluginDescriptor desc = plugin.getWorkflowPluginDescriptor();
			if (desc instanceof ThinPluginDescripterBinaryIcon)
			{
				// A fresh InstalledWorkflowPlugin is built, so the plugin object held by the
				// manager is left unchanged; only the command and a new descriptor are carried
				// over.
				InstalledWorkflowPlugin ti = new InstalledWorkflowPlugin();
				ti.setInstalledWorkflowCommand(plugin.getInstalledWorkflowCommand());
				ti.setWorkflowPluginDescriptor(new ThinPluginDescripterReferencedIcon((ThinPluginDescripterReferencedIcon) desc));
				pluginsWithReferencedIcons.add(ti);
			}
			else
			{
				pluginsWithReferencedIcons.add(plugin);
			}
		}

		return pluginsWithReferencedIcons;
	}

	/**
	 * Unlike the process methods, the workflow and qualify methods have no try/catch, so their
	 * exceptions reach the client without applyStringStackTrace.
	 */
	public QualificationReportWorkflow workflowManagerInstall(String session, InstalledWorkflowPlugin plugin) throws ServiceException
	{
		return WorkflowInstallManager.getInstance().installWorkflow(getSession(session), plugin);
	}

	public void workflowManagerUnInstall(String session, String pluginId) throws ServiceException
	{
		WorkflowInstallManager.getInstance().unInstallWorkflowPlugin(pluginId, getSession(session));
	}

	public QualificationReportWorkflow workflowManagerUpdate(String session, String pluginId, InstalledTemplateCommand command) throws ServiceException
	{
		return WorkflowInstallManager.getInstance().updateWorkflowPlugin(pluginId, command, getSession(session));
	}

	/**
	 * Qualification is delegated to ServerCommandManagerImpl with the resolved session; the report
	 * is returned unchanged.
	 */
	public QualificationReport qualify(String session, ServerCommandReference scr) throws ServiceException
	{
		return ServerCommandManagerImpl.getInstance().qualify(getSession(session), scr);
	}

	/**
	 * Computed once, when the class is initialized, by running decode over the literal.
	 */
	private static final String GET_PLUGINS_MESSAGE = decode("");

	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded)
	{
		// toCharArray returns a copy, so the argument string itself is never changed.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			// The key depends only on the position modulo 5, so keys repeat every five characters;
			// for example, index 7 gives 7 % 5 = 2 and uses the third case, the same key as index
			// 2.
			switch (i % 5)
			{
				case 0:
					key = 39;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 79;
					break;
			}
			// Each char is XORed with its key and cast back to char; XOR with the same key
			// reverses the step, so applying decode twice returns the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled canonical instance, so equal decoded results share one String
		// object.
		return new String(chars).intern();
	}

	public List<ThinBinaryData> getPlugins(String session, List<ThinPluginDescriptor> descs) throws ServiceException
	{
		throw new IllegalStateException(GET_PLUGINS_MESSAGE);
	}

	public CloneTransport remoteClone(String sessionCLCF, CloneTransport ctOut) throws ServiceException
	{
		// The session check is the only work done; the same transport object passed in is
		// returned.
		getSession(sessionCLCF);
		return ctOut;
	}
}
