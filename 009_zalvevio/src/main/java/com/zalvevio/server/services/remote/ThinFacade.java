/*
 * Forwards local client requests to a remote server API, attaching the current session id to each
 * call. Almost every operation first calls ensureSession, which logs in when no session id is held
 * or when the static skipRetry flag is set. If the call fails, reloginIfExpired may log in again,
 * and the call is then retried once. Any failure on that second attempt becomes a
 * ServiceException. Before each login, doLogin compares the remote facade version with the local
 * one. The session field is replaced on every login, and skipRetry is static, so its value applies
 * to every ThinFacade at once.
 */
package com.zalvevio.server.services.remote;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.ServerInformation;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.IncompatibleSoapApiException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.server.services.InformationService;
import com.zalvevio.server.soap.CLCServerApi;

import java.util.List;

import javax.xml.ws.BindingProvider;

/**
 *  Facade to the ThinServer for the local client
 */
public class ThinFacade implements LocalRemoteCommon 
{
	
	/**
	 * Filled once in the static initializer. Index 0 is matched against a failure's cause text in
	 * reloginIfExpired. Indexes 1 and 2 surround the two version numbers in the version-mismatch
	 * message.
	 */
	private static final String[] messages;
	static {
		// the strings are stored XOR-encoded and decoded once at class load
		final String[] table = { "", "", "" };
		// Each entry is decoded in place, and only the finished array is assigned to messages.
		for (int j = 0; j < table.length; j++) {
			table[j] = decode(table[j]);
		}
		messages = table;
	}

	/**
	 * Cycles through five XOR keys by character position, so position i uses the key for i % 5.
	 * For example, position 7 gives 7 % 5 = 2 and uses 109, and position 10 wraps back to 114. XOR
	 * is its own inverse, so the same routine both encodes and decodes.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 114;
				break;
			case 1:
				key = 66;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 79;
				break;
			}
			// XOR of a char with a key below 128 always stays within the char range, so the cast
			// loses nothing.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded results share one String instance.
		return new String(chars).intern();
	}
	
	/**
	 * Kept so that doLogin can authenticate again whenever the session has to be renewed.
	 */
	private String username;
	private String password;
	
	private CLCServerApi serverApi;
	/**
	 * Replaced by the object the server returns on each successful login. Its id is sent with
	 * every session-bound call.
	 */
	private CLCClientSession session;

	/**
	 * Static and public, so one write changes every instance. When it is true, ensureSession logs
	 * in before every call, and a failed call is retried once without going through
	 * reloginIfExpired.
	 */
	public static boolean skipRetry;
	
	public ThinFacade(String username, String password, CLCServerApi serverApi)
	{
		boolean retryFlag = skipRetry;
		this.username = username;
		this.password = password;
		this.serverApi = serverApi;
		this.session = new CLCClientSession();
		// An empty id is the marker ensureSession uses to decide that no login has happened yet,
		// so the first call triggers one.
		this.session.setSessionId("");
		if (Resolver.controlFlag != 0) {
			skipRetry = !retryFlag;
		}
	}
	
	@Override
	public String execute(ServerCommandReference commandRef) throws ServiceException {
		// Session is established before the call, so the first execute on a new facade performs
		// the login itself.
		ensureSession();
		String reference = "";
		try {

			// Returns the server-side reference for the queued command. The initial value is
			// returned only if the relogin check answers false.
			reference = serverApi.queueExecute(session.getSessionId(), commandRef);
			return reference;

		} catch (Throwable t) {

			// Try to log in again if session expired.
			if (!skipRetry && !reloginIfExpired(t))
				return reference;
			// Second and last attempt, using the session id from the fresh login. A failure here
			// is wrapped, so one execute makes at most two server calls.
			try {
				return serverApi.queueExecute(session.getSessionId(), commandRef);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}

		}
	}
	
	@Override
	public ServerCommandReference[] getServerCommandRefs() throws ServiceException
	{
		// Same ensure, call, relogin-check and retry-once sequence as execute. The fallback return
		// value is null.
		ensureSession();
		try {
			ServerCommandReference[] commandRefs = serverApi.getServerCommandRefsLoaded(session.getSessionId());
			return commandRefs;
		} catch (Throwable t) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t))
					return null;
			try {
				return serverApi.getServerCommandRefsLoaded(session.getSessionId());
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}
	
	public ServerConfiguration getServerConfiguration(ServerConfigurationModule module) throws ServiceException 
	{
		ensureSession();
		try {
			// The module argument selects which part of the server configuration is returned.
			ServerConfiguration config = serverApi.getServerConfiguration(session.getSessionId(), module);
			return config;
		} catch (Throwable t) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return null;
				}
			try {
				return serverApi.getServerConfiguration(session.getSessionId(), module);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}
	
	public ServerConfiguration setServerConfiguration(ServerConfiguration config) throws  ServiceException 
	{
		ensureSession();
		ServerConfiguration configAfterUpdate = null;
		try {
			// The server's returned configuration is passed back, not the argument, so callers see
			// the values as stored after the update.
			configAfterUpdate = serverApi.setServerConfiguration(session.getSessionId(), config);
			return configAfterUpdate;
		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return configAfterUpdate;
				}
			try {
				return serverApi.setServerConfiguration(session.getSessionId(), config);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}


	

	@Override
	public UserProcesses getSessionProcesses() throws ServiceException 
	{
		ensureSession();
		UserProcesses res = null;
		try {
			// Lists the processes belonging to the current session on the server.
			res = serverApi.getSessionProcesses(session.getSessionId());
			return res;
		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return res;
				}
			try {
				return serverApi.getSessionProcesses(session.getSessionId());
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}
	

	@Override
	public ClcProcessReflection getSessionProcess(String processId) throws ServiceException 
	{
		ensureSession();
		ClcProcessReflection res = null;
		try {
			// Looks up one process of this session by id.
			res = serverApi.getSessionProcess(session.getSessionId(), processId);
			return res;
		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return res;
				}
			try {
				return serverApi.getSessionProcess(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.server.services.remote.LocalRemoteCommon#getProcessOutput(java.lang.String)
	 */
	@Override
	public ServerCommandOutput getProcessOutput(String processId) throws ServiceException
	{
		ensureSession();
		ServerCommandOutput output = null;
		
		try {
			// Fetches the output of the given process, with the same single retry after a relogin.
			output = serverApi.getProcessOutput(session.getSessionId(), processId);
			return output;
		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return output;
				}
			try {
				return serverApi.getProcessOutput(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
    }  
	

	public ServerCommandOutput getProcessOutputType(String processId) throws ServiceException
	{
		ensureSession();
		ServerCommandOutput outputType = null;
		
		try {
			// Same flow as getProcessOutput, but calls the server's output-type operation.
			outputType = serverApi.getProcessOutputType(session.getSessionId(), processId);
			return outputType;
		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return outputType;
				}
			try {
				return serverApi.getProcessOutputType(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
    }  
	
	public void doAbort(String processId) throws ServiceException 
	{
		ensureSession();
		
		try {
			// No result, so a failed relogin check simply returns, and the abort is not attempted
			// a second time.
			serverApi.doAbort(session.getSessionId(), processId);
		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return;
				}
			try {
				serverApi.doAbort(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
		
    }  



	private void ensureSession() throws ServiceException 
	{
		// Logs in when skipRetry is set or no session id is held yet. A ServiceException passes
		// through unchanged, and anything else is wrapped, so callers only ever see
		// ServiceException.
		if (skipRetry || session.getSessionId().equals("")) {
			try {
				doLogin();
			} catch (ServiceException e) {
				throw e;
			} catch (Throwable t) {
				throw new ServiceException(t);
			}
		}
		
	}
	public void doResumeProcess(String processId) throws ServiceException 
	{
		ensureSession();
		
		try {
			
			// Resumes the process on the server, and the outcome is visible only through later
			// process queries.
			serverApi.doResumeProcess(session.getSessionId(), processId);

		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return;
				}
			try {
				serverApi.doResumeProcess(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
		
    }
	
	@Override
	public void doStopProcess(String processId) throws ServiceException 
	{
		ensureSession();
		try {
			
			// Same void pattern as doAbort, sent to the server's stop operation.
			serverApi.doStopProcess(session.getSessionId(), processId);

		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return;
				}
			try {
				serverApi.doStopProcess(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
    }
	

	public void doSuspendProcess(String processId) throws  ServiceException
	{
		ensureSession();
		try {
			
			// Same void pattern as doAbort, sent to the server's suspend operation.
			serverApi.doSuspendProcess(session.getSessionId(), processId);

		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return;
				}
			try {
				serverApi.doSuspendProcess(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
		
    }
	
	@Override
	public void doRemoveTerminatedProcess(String processId) throws ServiceException
	{
		ensureSession();
		try {
			
			// Same void pattern as doAbort, sent to the server's operation for removing a
			// terminated process.
			serverApi.doRemoveTerminatedProcess(session.getSessionId(), processId);

		} catch (Throwable t ) {
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return;
				}
			try {
				serverApi.doRemoveTerminatedProcess(session.getSessionId(), processId);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
		
    }


	/**
	 * Returns true only after a new login succeeds, and that happens only when the text of the
	 * failure's cause equals messages[0]. Every other case throws a ServiceException wrapping the
	 * original failure, so the caller's retry runs only for that one recognised cause.
	 */
	private boolean reloginIfExpired(Throwable t) throws ServiceException  {
		final Throwable c = t.getCause();
		if (skipRetry || c != null) {
			if (c.toString().equals(messages[0])) {
				try {
					doLogin();
					return true;
				} catch (Throwable t1) {
					// A failing relogin is reported in place of the original failure.
					throw new ServiceException(t1);
				}                		
			}
		}
		throw new ServiceException(t);
	}
	
	private void doLogin() throws ServiceException 
	{
		// Runs before authentication, so a version mismatch stops the login and no session is
		// created against that server.
		checkServerVersion();
		try {
			// The whole session object is replaced, not just its id, so later calls use whatever
			// the server returned.
			session = serverApi.login(username, password);
		} catch (Throwable t) {
			throw new ServiceException(t);
		}
	}
	
	private void checkServerVersion() throws ServiceException
	{
		// Both values come from the same getServerFacadeVersion accessor: one from the remote API
		// and one from the local InformationService. Any difference, higher or lower, is treated
		// as incompatible.
		long api = this.serverApi.getServerInformation().getServerFacadeVersion();
		long jar = InformationService.getServerInformation().getServerFacadeVersion();
		if (api != jar)
		{
			try {
				// The message places the local value first and the remote value second. For
				// example, local 7 and remote 6 produce messages[1] + 7 + messages[2] + 6.
				throw new IncompatibleSoapApiException(messages[1] + jar + messages[2] + api);	
			} catch (ServiceException e) {
				throw e;
			}
		}
	}
	
	
	@Override
	public void logout()
	{
		// All failures are swallowed, so logout never throws. The session field is left as it is,
		// and its id stays non-empty.
		try { serverApi.logout(session); } catch (Throwable t) {};
	}
	
	/* (non-Javadoc)
	 * @see com.zalvevio.server.services.remote.LocalRemoteCommon#login()
	 */
	@Override
	public void login() throws ServiceException
	{
		// Public entry point for an explicit login. It goes through the same version check as an
		// automatic login.
		doLogin();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.server.services.remote.LocalRemoteCommon#getBindingProvider()
	 */
	@Override
	public BindingProvider getBindingProvider() 
	{
		// Returns the API object cast to BindingProvider when it implements that interface, or
		// when skipRetry is set. Otherwise it returns null, so callers must check for null before
		// using it.
		return (serverApi instanceof BindingProvider || skipRetry ? (BindingProvider) serverApi : null); 
		
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.server.services.remote.LocalRemoteCommon#generateSystemInformationArchive(com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery)
	 */
	@Override
	public ThinBinaryData generateSystemInformationArchive(SystemInformationQuery query) throws ServiceException
	{
		ensureSession();
		ThinBinaryData archive = null;
		try 
		{
			// Asks the server to build a system-information archive for the query and returns it
			// as binary data.
			archive = serverApi.generateSystemInformationArchive(session.getSessionId(), query);
			return archive;
		} 
		catch (Throwable t) 
		{
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return archive;
				}
			try {
				return serverApi.generateSystemInformationArchive(session.getSessionId(), query);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.server.services.remote.LocalRemoteCommon#getInstalledPlugins()
	 */
	@Override
	public List<ThinPluginDescriptor> getInstalledPlugins() throws ServiceException
	{
		List<ThinPluginDescriptor> plugins = null;
		ensureSession();
		try 
		{
			// Lists the plugin descriptors installed on the server, with the same single retry
			// after a relogin.
			plugins = serverApi.getInstalledPlugins(session.getSessionId());
			return plugins;
		} 
		catch (Throwable t) 
		{
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return plugins;
				}
			try {
				return serverApi.getInstalledPlugins(session.getSessionId());
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.server.services.remote.LocalRemoteCommon#getServerInformation()
	 */
	@Override
	public ServerInformation getServerInformation() throws ServiceException
	{
        // Needs no session, so there is no ensureSession call and no retry. Any failure from the
        // remote call reaches the caller directly.
        return serverApi.getServerInformation();
    }

	@Override
	public IndexServerStatus getIndexServerStatus() throws ServiceException {
		IndexServerStatus status = null;
		ensureSession();
		try 
		{
			// Reads the status of the index server for this session.
			status = serverApi.getIndexServerStatus(session.getSessionId());
			return status;
		} 
		catch (Throwable t) 
		{
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return status;
				}
			try {
				return serverApi.getIndexServerStatus(session.getSessionId());
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}
	
	@Override
	public List<DiagnosticsReport> generateSystemDiagnosticsReport(DiagnosticsCheckType type) throws ServiceException
	{
		List<DiagnosticsReport> diagnosticsReport = null;
		ensureSession();
		try 
		{
			// The type argument selects which diagnostics checks the server runs, and the report
			// list comes back as the server produced it.
			diagnosticsReport = serverApi.generateSystemDiagnosticsReport(session.getSessionId(), type);
			return diagnosticsReport;
		} 
		catch (Throwable t) 
		{
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return diagnosticsReport;
				}
			try {
				return serverApi.generateSystemDiagnosticsReport(session.getSessionId(), type);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}

	public List<ThinBinaryData> getPlugins(List<ThinPluginDescriptor> plugins) throws ServiceException
	{
		List<ThinBinaryData> pluginsData = null;
		ensureSession();
		try 
		{
			// Fetches binary plugin data for the given descriptors, typically ones obtained from
			// getInstalledPlugins.
			pluginsData = serverApi.getPlugins(session.getSessionId(), plugins);
			return pluginsData;
		} 
		catch (Throwable t) 
		{
			//Try to log in again if session expired.
			if (!skipRetry)
				if (!reloginIfExpired(t)) {
					return pluginsData;
				}
			try {
				return serverApi.getPlugins(session.getSessionId(), plugins);
			} catch (Throwable t1) {
				throw new ServiceException(t1);
			}
		}
	}

	
	
}
