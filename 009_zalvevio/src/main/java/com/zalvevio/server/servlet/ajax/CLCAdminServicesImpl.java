/*
 * Serves the administration remote-call interface on the server: each method turns the session id
 * sent by the client into a server session, checks admin rights for some calls, and hands the work
 * to AdminHelper, ProcessService, ModelService, SafeFileManager or ConsistencyCheck. The HTTP
 * request comes from the servlet's per-thread request and the servlet context from the servlet
 * config, so the helpers only work inside a call being served. The class keeps no mutable state;
 * every call stands alone. Most methods catch ServiceException, pass it through
 * ClientExceptionHelper.applyStringStackTrace and rethrow it, so the client sees the same
 * exception with that extra stack-trace text.
 */
package com.zalvevio.server.servlet.ajax;

import com.zalvevio.client.thin.api.CLCServerApiAdmin;
import com.zalvevio.client.thin.helper.EncryptionHelper;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.CommonBeanSerialization;
import com.zalvevio.client.thin.model.ThinBinaryData;
import com.zalvevio.client.thin.model.admin.IndexServerStatus;
import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescripterReferencedIcon;
import com.zalvevio.client.thin.model.admin.ThinPluginDescriptor;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsCheckType;
import com.zalvevio.client.thin.model.bugsubmission.DiagnosticsReport;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.log.LogQuery;
import com.zalvevio.client.thin.model.log.LogQueryResult;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ServerProcessManagerProcesses;
import com.zalvevio.client.thin.model.safefile.SafeFileLocation;
import com.zalvevio.client.thin.model.safefile.SafeFileLocations;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.SafeFileManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerHttpSession;
import com.zalvevio.server.services.AdminHelper;
import com.zalvevio.server.services.ClientExceptionHelper;
import com.zalvevio.server.services.ModelService;
import com.zalvevio.server.services.ProcessService;
import com.zalvevio.server.tools.diagnostics.ConsistencyCheck;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Remote admin service endpoint; its constants are the only fields, so concurrent calls on the
 * shared servlet instance share no per-call data.
 */
public class CLCAdminServicesImpl extends XtraExceptionInfoToClient implements CLCServerApiAdmin {
	private static final long serialVersionUID = -3056972170900356329L;
	
	

	@Override
	public CLCClientSession login(String username, String password) throws ServiceException {
		try {
			// The client sends the password encoded; it is decoded before being turned into a char
			// array for AdminHelper.login.
			password = EncryptionHelper.decode(password);
			final CLCServerHttpSession s = AdminHelper.login(username, password.toCharArray(), getThreadRequest(), getServletContextFromConfig(), true);
			// The server-side HTTP session from the login is turned into the client-facing session
			// object that is returned.
			return s.createClientSession();	
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
		
	}

	private ServletContext getServletContextFromConfig() {
		return getServletConfig().getServletContext();
	}
	
	
	private HttpServletRequest getThreadRequest() {
		return this.getThreadLocalRequest();
	}

	@Override
	public boolean logout(CLCClientSession session) {
		return AdminHelper.logout(session, getThreadRequest(), getServletContextFromConfig());
	}

	@Override
	public CLCClientSession heartBeat(String session) throws ServiceException {
		try {
			// The same id is used twice: first to find the application session, then to pick out
			// this user's HTTP session within it, from which a fresh client session is built.
			final CLCServerApplicationSession s = AdminHelper.getSession(session, getThreadRequest(), getServletContextFromConfig());
			return s.getUserCLCServerHttpSessionFromId(session).createClientSession();
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}		
	}
	

	@Override
	public ServerStatus getServerStatus(String session) throws ServiceException {
		try {
			// The admin check runs before any configuration is read, so a non-admin caller gets
			// NotAuthorizedException and nothing is collected. The session is then looked up a
			// second time for createStats.
			authorizeAdmin(session);
			final ServerMainConfiguration m = (ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
			final ServerStatus s = AdminHelper.createStats(getServletContextFromConfig(), getSessionFor(session));
			// The main system configuration is attached to the statistics, so one call returns
			// both.
			s.setServerConfiguration(m);
			return s;
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}


	@Override
	public ServerConfiguration setServerConfiguration(String session, ServerConfiguration m) throws ServiceException {
		try {
			// This method makes no authorizeAdmin call; ProcessService gets the resolved session
			// together with the request and servlet context.
			return ProcessService.getInstance().setConfiguration(getSessionFor(session), m, getThreadRequest(), getServletContextFromConfig());
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Resolves the session and throws NotAuthorizedException when it is not an admin session. It
	 * returns the username, but every caller here discards it and uses the call only as a gate.
	 */
	private String authorizeAdmin(String session) throws NotAuthorizedException, ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFor(session);
			if (! s.isAdmin()) {
				throw new NotAuthorizedException();
			}
			return s.getUsername();
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Looks up the application session for an id using the current request and the servlet
	 * context; getSessionFromRequest does the same lookup.
	 */
	private CLCServerApplicationSession getSessionFor(String session) throws NotAuthorizedException {
		final CLCServerApplicationSession s = AdminHelper.getSession(session, getThreadRequest(), getServletContextFromConfig());
		return s;
	}

	@Override
	public ServerProcessManagerProcesses getProcessManagerProcesses(String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFor(session);
			// No admin check here: any valid session can list the jobs, and the session is passed
			// to ProcessService.
			return ProcessService.getInstance().getProcessManagerJobs(s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public ServerConfiguration getServerConfiguration(String session, ServerConfigurationModule module)
			throws ServiceException {
		try {
			authorizeAdmin(session);
			return ServerConfigurationHelper.getServerConfiguration(module);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public ServerProcessManagerProcesses processManagerMoveProcessBackward(String session, ClcProcessReflection cpj)
			throws ServiceException {		
		try {
			authorizeAdmin(session);
			// After the admin check only the process reflection reaches ProcessService; the
			// session is not passed on.
			return ProcessService.getInstance().processManagerMoveJobBackward(cpj);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public ServerProcessManagerProcesses processManagerMoveProcessForward(String session, ClcProcessReflection cpj)
			throws ServiceException {
		try {
			authorizeAdmin(session);
			return ProcessService.getInstance().processManagerMoveJobForward(cpj);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
		
	}

	@Override
	public LogQueryResult auditLogQuery(String session, LogQuery r) throws ServiceException {
		try {
			authorizeAdmin(session);
			// The session is resolved twice, once in authorizeAdmin and once here, so the query
			// can be run for that session.
			return ProcessService.getInstance().auditLogQuery(r, getSessionFor(session));
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public List<ThinPluginDescriptor> getInstalledPlugins(String session) throws ServiceException {
		// Unlike most methods, this one passes the raw session string and uses
		// getServletContext(), which for a GenericServlet returns the config's context. There is
		// no catch, so exceptions reach the client without the extra stack-trace text.
		final List<ThinPluginDescriptor> l = ProcessService.getInstance().getInstalledPlugins(session, this.getThreadRequest(), this.getServletContext());
		return toReferencedIcons(l);

	}
	
	
	
	/**
	 * Builds a new list: each descriptor that is a ThinPluginDescripterBinaryIcon is replaced by a
	 * ThinPluginDescripterReferencedIcon built from it, and all others are copied by reference.
	 * For example, a binary-icon descriptor and a plain one give a new referenced-icon object and
	 * the same plain object, in their original order.
	 */
	private List<ThinPluginDescriptor> toReferencedIcons(List<ThinPluginDescriptor> l) {
		final List<ThinPluginDescriptor> list = new ArrayList<ThinPluginDescriptor>();
		for (final ThinPluginDescriptor cpd : l) {
			if (cpd instanceof ThinPluginDescripterBinaryIcon) {
				list.add(new ThinPluginDescripterReferencedIcon((ThinPluginDescripterReferencedIcon) cpd));
			} else {
				list.add(cpd);
			}
		}
		return list;
	}

	@Override
	public void addGroup(String groupName, String session) throws ServiceException {
		try {
			// The user and group methods below share one pattern: resolve the session, then hand
			// it with the arguments to ModelService, with no admin check in this class.
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			ModelService.getInstance().addGroup(groupName, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void addUser(String userName, String password, String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			// The third argument to ModelService.addUser is always null from this entry point.
			ModelService.getInstance().addUser(userName, password, null, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void addUserToGroup(String userName, String groupName, String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			ModelService.getInstance().addUserToGroup(userName, groupName, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public boolean canEditUsersAndGroups(String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			return ModelService.getInstance().canEditUsersAndGroups(s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void removeGroup(String groupName, String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			ModelService.getInstance().removeGroup(groupName, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void removeUser(String userName, String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			ModelService.getInstance().removeUser(userName, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void removeUserFromGroup(String userName, String groupName, String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			ModelService.getInstance().removeUserFromGroup(userName, groupName, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void setPassword(String userName, String password, String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			ModelService.getInstance().setPassword(userName, password, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public void setRootPassword(String userName, String rootPassword, String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			// ModelService.setRootPassword takes the root password before the user name, the
			// reverse of this method's own parameter order.
			ModelService.getInstance().setRootPassword(rootPassword, userName, s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	/**
	 * Same lookup as getSessionFor, with the request and context fetched inline.
	 */
	private CLCServerApplicationSession getSessionFromRequest(String session) throws NotAuthorizedException {
		final CLCServerApplicationSession s = AdminHelper.getSession(session, this.getThreadLocalRequest(), getServletConfig().getServletContext());
		return s;
	}

	@Override
	public String getAdminGroupID(String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			return ModelService.getInstance().getAdminGroupID(s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}

	@Override
	public boolean isAdmin(String session) throws ServiceException {
		try {
			final CLCServerApplicationSession s = getSessionFromRequest(session);
			return ModelService.getInstance().isAdmin(s);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	}


	@Override
	public void invalidateUserHttpSession(String session, String userId, String httpSession) throws ServiceException {
		try {
			// Invalidates another user's HTTP session on behalf of the caller's session; which
			// user and session are meant is given by userId and httpSession.
			AdminHelper.invalidateUserSession(getSessionFor(session), getThreadRequest(), getServletContextFromConfig(), userId, httpSession);
		} catch (final ServiceException e) {
			ClientExceptionHelper.applyStringStackTrace(e);
			throw e;
		}
	
	}

	@Override
	public SafeFileLocations listSafeFilesIn(String session, SafeFileLocation location) throws ServiceException {
		// No catch here, so a failed session lookup or listing reaches the client without the
		// added stack-trace text.
		return SafeFileManager.getInstance().listSafeFilesIn(location, getSessionFromRequest(session), getServletContextFromConfig());
	}

	/**
	 * Computed once when the class loads and shared by the two methods that always reject.
	 */
	private static final String unsupportedMessage = decode("");

	// XORs each character of an encoded literal with a repeating five-value key
	private static String decode(String encoded) {
		// Key index i % 5 cycles through the five values, so character 5 uses the same key value
		// as character 0.
		final int[] key = { 73, 115, 34, 48, 37 };
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		// intern() returns the canonical pooled instance of the result.
		return new String(chars).intern();
	}
	
	@Override
	public ThinBinaryData generateSystemInformationArchive(String session, SystemInformationQuery s)
			throws ServiceException {
		// Always throws; the query is not looked at and no session is resolved.
		throw new ServiceException(unsupportedMessage);
	}

	@Override
	public IndexServerStatus getIndexServerStatus(String session) throws ServiceException {
		// The session is looked up only so an invalid id throws. The lookup result is discarded,
		// and the status returned does not depend on the caller.
		getSessionFromRequest(session);
		return ModelService.getInstance().getIndexServerStatus();
	}

	@Override
	public List<DiagnosticsReport> generateSystemDiagnosticsReport(String session, DiagnosticsCheckType type)
			throws ServiceException {
		final CLCServerApplicationSession s = getSessionFromRequest(session);
		// A new ConsistencyCheck is made for each call, bound to the caller's session, and it
		// checks the local node and the job nodes for the requested check type.
		final ConsistencyCheck c = new ConsistencyCheck(s);
		return c.generateLocalAndJobNodesSystemConsistencyReport(type);
	}

	@Override
	public CommonBeanSerialization javaBeanXMLDecode(String session, String xml) throws ServiceException {
		// The session lookup only gates the call; the decoded object does not depend on who is
		// asking.
		getSessionFromRequest(session);
		XMLDecoder d = null;
		try {
			// getBytes() with no argument uses the platform default charset to turn the XML text
			// into bytes.
			d = new XMLDecoder(new ByteArrayInputStream(xml.getBytes()));
			// Only the first object in the stream is read, and it is cast to
			// CommonBeanSerialization; any other type causes a ClassCastException.
			final CommonBeanSerialization c = (CommonBeanSerialization) d.readObject();
			return c;
		} finally {
			// The decoder is closed in finally whether decoding works or throws; the null check
			// covers a constructor that throws before d is assigned.
			if (d != null) {
				d.close();
			}
		}
	}
	
	@Override
	public List<ThinBinaryData> getPlugins(String session, List<ThinPluginDescriptor> pds)
			throws ServiceException {
		// Always throws with the same message as generateSystemInformationArchive; the descriptors
		// are not looked at.
		throw new ServiceException(unsupportedMessage);
	}
}
