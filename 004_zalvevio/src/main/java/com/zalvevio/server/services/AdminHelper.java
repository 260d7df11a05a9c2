/*
 * Static helpers that link servlet HttpSessions to server application sessions. Those sessions are
 * kept in a registry stored as a ServletContext attribute and created on first use. Login checks
 * for a startup error, replaces any existing HttpSession, gets or creates the user's application
 * session and starts a license session. It then records a CLCServerHttpSession in the application
 * session. The logout paths remove that record, end the license session and write audit entries:
 * user-initiated, timeout, or admin-invalidated. Admin checks and process lookups delegate to the
 * same registry.
 */
package com.zalvevio.server.services;

import com.zalvevio.api.base.license.LicenseInvalidException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.baseimplementation.license.LmxCenter;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.admin.ServerStatus;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;
import com.zalvevio.client.thin.model.exceptions.InvalidLicenseException;
import com.zalvevio.client.thin.model.exceptions.NoMoreLicensesException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ProcessNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.SessionInvalidatedByAdminException;
import com.zalvevio.client.thin.model.log.Operations;
import com.zalvevio.client.thin.model.processes.UserProcesses;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.log.LogFactory;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerApplicationSessions;
import com.zalvevio.server.model.CLCServerHttpSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.HttpSessionUnboundLogoutActor;
import com.zalvevio.server.servlet.CLCServerletHttpSessionListener;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Helper class for server administration
 */
public final class AdminHelper {

	/**
	 * Retreives the server side application session of the current http session
	 * @param request required to retreive the http session
	 * @param context not used
	 * @param sessionId id used to retreive the session
	 * @return server side app session
	 * @throws NotAuthorizedException
	 */
	public static CLCServerApplicationSession getSession(String sessionId,
			HttpServletRequest request, ServletContext context) throws NotAuthorizedException, SessionInvalidatedByAdminException 
	{
		// The context argument is ignored; the lookup uses only the request's session and the id.
		return getApplicationSession(request, sessionId);
	}

	private static CLCServerHttpSession getAuthorizedHttpSession(
		HttpServletRequest request, String sessionId)
	throws NotAuthorizedException, SessionInvalidatedByAdminException  {
		CLCServerApplicationSession serverApplicationSession = getApplicationSession(request, sessionId);
		
		// Beyond having an application session, the caller must also have a recorded http session
		// whose id equals the supplied id, or NotAuthorizedException is thrown.
		CLCServerHttpSession clcServerHttpSession = serverApplicationSession.getUserCLCServerHttpSessionFromId(sessionId);
		if (clcServerHttpSession == null || !sessionId.equals(clcServerHttpSession.getSessionId()) ) {
			throw new NotAuthorizedException();
		}
		return clcServerHttpSession;
	}
	
	private static CLCServerApplicationSession getApplicationSession(HttpServletRequest request, String sessionId) throws NotAuthorizedException, SessionInvalidatedByAdminException {
		HttpSession httpSession = request.getSession(false);		
		// Checked before the HttpSession, so an admin-invalidated id gets the specific exception
		// with its reason even after its HttpSession is gone.
		if(CLCServerletHttpSessionListener.isAmongAdminInvalidatedSessions(sessionId)) {
			throw new SessionInvalidatedByAdminException(CLCServerletHttpSessionListener.getInvalidationReason(sessionId));
		}
		if (httpSession == null) {
			throw new NotAuthorizedException();
		}

		CLCServerApplicationSessions sessions = getApplicationSessions(httpSession.getServletContext());
		// The lookup uses the request's own session id, so here the supplied id is only tested
		// against the admin-invalidated list.
		CLCServerApplicationSession serverApplicationSession = sessions.getUserApplicationSessionFromHttpSessionId(httpSession.getId());
		if (serverApplicationSession == null) {
			throw new NotAuthorizedException();
		}
		return serverApplicationSession;
	}

	/**
	 * Invalidate a http session
	 * @param admin server side application session for calling admin
	 * @param request not used
	 * @param context servlet context holding the application sessions
	 * @param sessionIdToInvalidate id of the session to destroy
	 * @param reason reason given for the invalidation
	 * @throws ServiceException
	 */
	public static void invalidateUserSession(CLCServerApplicationSession admin,HttpServletRequest request, ServletContext context, String sessionIdToInvalidate, String reason)
			throws ServiceException {
		// The permission check comes first, so a non-admin caller invalidates nothing.
		checkAdminPermission(admin, context);
		// Marking the id first matters: logout(String, ServletContext) checks this list and logs
		// "logged out by admin" instead of a timeout.
		CLCServerletHttpSessionListener.adminInvalidateSession(sessionIdToInvalidate, reason);
		logout(sessionIdToInvalidate, context);
	}

	/**
	 * Implements logout
	 * @param clientSession client session with current data
	 * @param request request holding the http session
	 * @param ctx servlet context
	 * @return false if there is no matching http session, true otherwise
	 */
	public static boolean logout(CLCClientSession clientSession, HttpServletRequest request, ServletContext ctx)
	{		
		HttpSession httpSession = request.getSession(false);
		if (httpSession == null) {
			return false;
		}
		// Returns false when the request has no session, or when its session is not the one the
		// client claims.
		if (!httpSession.getId().equals(clientSession.getSessionId())) {
			return false;
		}
		try 
		{
			// Its result is discarded; it only throws if the session is admin-invalidated or
			// unknown.
			getSession(clientSession.getSessionId(), request, ctx);
			CLCServerHttpSession clcserverHttpSession = getAuthorizedHttpSession(request, httpSession.getId());
			// Marks the record as a user logout, so a later logout(String, ServletContext) for
			// this id does not log it as a timeout.
			clcserverHttpSession.setUserLogout(true);
			// Whitelisted requests skip the audit entry, but the finally block still invalidates
			// the HttpSession.
			if (MaintenanceModeHelper.hasWhiteListedHeader(request)) {
				return true;
			}
			String clientTypeString = clcserverHttpSession.isGwtContext() ? "web administrative interface" : "SOAP";
			LogFactory.exiting(AdminHelper.class.getName(), Operations.OperationsLogged.logout, request.getRemoteAddr(), clientSession.getUsername(), httpSession.getId(), clientTypeString, null);
		} catch (NotAuthorizedException e) {
			// Not authorized. 
			// Most likely caused by session timeout or that
			// we no longer is listed as a valid session.
			e.printStackTrace();
		} finally {
			// "soft" logout always closes the HttpSession
			httpSession.invalidate();
		}
		// Also true when authorization failed, because the HttpSession was still invalidated in
		// finally.
		return true;
	}
	
	/**
	 * Closes a user HttpSession and ends its license session.
	 * @param httpSessionId id of the http session to close
	 * @param context servlet context holding the application sessions
	 */
	public static void logout(String httpSessionId, ServletContext context)
	{
		CLCServerHttpSession clcServerHttpSession = null;
		CLCServerApplicationSession appSession = getApplicationSessions(context).getUserApplicationSessionFromHttpSessionId(httpSessionId);
		if(appSession != null) {
			// Removing the record makes a repeated call for the same id find nothing and skip the
			// license and logging steps.
			clcServerHttpSession = appSession.removeUserCLCServerHttpSessionFromId(httpSessionId);
		}
		if (clcServerHttpSession != null) {
			// This HttpSession still exists in the AppServerSession - clean up
			try {
				// Ends one license session per removed record, matching the startSession call made
				// in login.
				LmxCenter.getInstance().endSession();
			} catch (Exception e) {
				// If there is an error returning the license - go on and
				// cleanup anyway
				System.err.println("Could not end session: " + e.toString());
			} finally {
				// In finally, so the logout entry is written even if returning the license failed.
				String clientTypeString = clcServerHttpSession.isGwtContext() ? "web administrative interface" : "SOAP";
				// Admin-invalidated ids are logged as admin logouts. Other ids are logged only if
				// the user did not log out, which marks a timeout; user logouts were already
				// logged by the request-based logout.
				if(CLCServerletHttpSessionListener.isAmongAdminInvalidatedSessions(httpSessionId)) {
					LogFactory.exiting(AdminHelper.class.getName(),
							Operations.OperationsLogged.logout, "localhost", clcServerHttpSession.getUserName(), httpSessionId, clientTypeString, "logged out by admin");
				} else {
					if(!clcServerHttpSession.isUserLogout()) {
						// Time out logging
						LogFactory.exiting(AdminHelper.class.getName(), Operations.OperationsLogged.logout, 
								"localhost", clcServerHttpSession.getUserName(),	httpSessionId, clientTypeString, "logged out by localhost");
					}
				}
			}
		}
	}	
	
	/**
	 * All logins comes through here
	 * @param username 
	 * @param password
	 * @param request
	 * @param context
	 * @param gwtContext true if from gwt context. False is a soap call
	 * @return server side session
	 * @throws ServiceException
	 * @throws NoMoreLicensesException 
	 * @throws InvalidLicenseException 
	 */
	public static CLCServerHttpSession login(String username, char[] password, HttpServletRequest request,
			ServletContext context, boolean gwtContext) throws ServiceException, NoMoreLicensesException, InvalidLicenseException {
		// A recorded startup error blocks every login. A license error becomes
		// InvalidLicenseException; anything else becomes ServiceException.
		Exception initProblem = getApplicationSessions(context).getSevereApplicationInitializationError();
		if (initProblem != null) {
			if (initProblem instanceof LicenseInvalidException)
				throw new InvalidLicenseException(initProblem);
			else
				throw new ServiceException(initProblem);
		}
		// The old session is invalidated before a new one is created, so a successful login always
		// has a fresh session id.
		invalidateHttpSession(request);
    	HttpSession httpSession = request.getSession(true); //get new session
		
		int userSessionTimeOutSeconds;
		CLCServerApplicationSession clcserverAppSession;
		try {			
			ServerMainConfiguration serverConfiguration = (ServerMainConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.MAIN_SYSTEM);
			userSessionTimeOutSeconds = serverConfiguration.getUserSessionTimeOutSeconds();
			// A credential or configuration failure is audit-logged and rethrown before any
			// license is taken.
			clcserverAppSession = getCreateUserAppSession(context, password, username);			
		} catch (ServiceException e) {
			logLoginFailure(username, request, e);
			throw e;
		}	
		ClcLogger.Auth.info("Session started for: " + username + "@" + request.getRemoteHost());
		try {
			// The license is taken only after the credentials are accepted. A failure is logged
			// and reported as NoMoreLicensesException.
			LmxCenter.getInstance().startSession();
		} catch (Exception e)  {
			logLoginFailure(username, request, e);
			throw new NoMoreLicensesException(e);
		}
		CLCServerHttpSession serverHttpSession = new CLCServerHttpSession();
		// The timeout from the main system configuration is applied to the servlet session and
		// stored in the record.
		httpSession.setMaxInactiveInterval(userSessionTimeOutSeconds);
		serverHttpSession.setGwtContext(gwtContext);
		serverHttpSession.setCreationTimeMiliSeconds(httpSession.getCreationTime());
		serverHttpSession.setClientIpAddress(request.getRemoteAddr());
		serverHttpSession.setClientHost(request.getRemoteHost());
		serverHttpSession.setServerName(request.getLocalName());
		serverHttpSession.setServerPort(request.getLocalPort());
		serverHttpSession.setSessionId(httpSession.getId());
		serverHttpSession.setUserSessionTimeOutSeconds(userSessionTimeOutSeconds);
		serverHttpSession.setUserName(username);
		serverHttpSession.setAdmin(clcserverAppSession.isAdmin());
		serverHttpSession.setUserMetainformation(clcserverAppSession.getUserMetainformation());
		serverHttpSession.setClientSessionContext(new HashMap<>());
		
		// The record is added before the maintenance check and the return, so the logout paths can
		// find it by this session id.
		clcserverAppSession.addUserHttpSession(serverHttpSession);
		// Registers the logout actor in the new session.
		registerUnboundLogoutActor(httpSession);
		// Receives the admin flag from the application session.
		MaintenanceModeHelper.checkMaintenanceMode(request, clcserverAppSession.isAdmin());
		// Whitelisted requests return the session without a login audit entry.
		if (MaintenanceModeHelper.hasWhiteListedHeader(request)) {
			return serverHttpSession;
		}
		String clientTypeString = gwtContext ? "web administrative interface" : "SOAP";
		String message = username + " (" + clientTypeString + ")";
		// The session id is passed both as the session and as the final argument.
		LogFactory.entering(AdminHelper.class.getName(),Operations.OperationsLogged.login, request.getRemoteAddr(), username, serverHttpSession.getSessionId(), message, serverHttpSession.getSessionId());
		return serverHttpSession;
	}
	
	private static void invalidateHttpSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
        	return;
        }
    	// Invalidating lets logout cleanup run for the previous session before the new one is
    	// made.
    	session.invalidate();		
	}
	
	private static void registerUnboundLogoutActor(HttpSession httpSession)
	{
		// The actor is stored only if the attribute is absent, so each HttpSession holds at most
		// one.
		if (httpSession.getAttribute("com.zalvevio.server.services.user.http.sessions") == null) {
			httpSession.setAttribute("com.zalvevio.server.services.user.http.sessions", new HttpSessionUnboundLogoutActor());
		}
	}	
	
	private static void logLoginFailure(String username,
			HttpServletRequest request, Exception failureReason) 
	{
		ExceptionSerializer exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.getInstance());
	    // No session exists for a failed login, so the session id is empty. The cause is
	    // serialized into the log entry.
	    LogFactory.exiting(AdminHelper.class.getName(), Operations.OperationsLogged.login, request.getRemoteAddr(), username, "", null, exceptionSerializer.createSerializableException(failureReason));		
	}	
	
	public static void updateUserSessions(HttpServletRequest request,
			ServletContext context, CLCServerApplicationSession serverApplicationSession) 
			throws ServiceException, SessionInvalidatedByAdminException, NotAuthorizedException 
	{
		// The request and context are not used; only the application session's permissions are
		// refreshed.
		ModelService.getInstance().updateSessionPermissions(serverApplicationSession);
	}	

	/**
	 * Validates user credentials
	 * @param username
	 * @param password
	 * @throws NotAuthorizedException
	 */
	public static void validateCredentials(ServletContext context, char[] password, String username) throws NotAuthorizedException {
		CLCServerApplicationSessions sessions = getApplicationSessions(context);
		// Delegates to the registry, which throws NotAuthorizedException on bad credentials.
		sessions.validateCredentials(password, username);
	}	

	/**
	 * Gets application session, creates if association not found
	 * @param username
	 * @param password
	 * @return current application session
	 * @throws ServiceException
	 */
	public static CLCServerApplicationSession getCreateUserAppSession(ServletContext context, char[] password, String username)
	                                                                     throws ServiceException {
		CLCServerApplicationSessions sessions = getApplicationSessions(context);
		// An existing application session for the user is returned, or a new one is created;
		// failures surface as ServiceException.
		return sessions.getCreateUserAppSession(password, username);
	}

	static CLCServerApplicationSessions getApplicationSessions(
			ServletContext context) {
		CLCServerApplicationSessions sessions = null;
		sessions = (CLCServerApplicationSessions) context
				.getAttribute("com.zalvevio.server.services.user.application.sessions");
		// Reuses the registry if present. Otherwise it stores a new one and returns what the
		// context holds under that key.
		if (sessions != null) {
			return sessions;
		}
		context.setAttribute("com.zalvevio.server.services.user.application.sessions", new CLCServerApplicationSessions());
		sessions = (CLCServerApplicationSessions) context
				.getAttribute("com.zalvevio.server.services.user.application.sessions");
		return sessions;
	}
	
	public static ServerStatus createStats(ServletContext context,
			CLCServerApplicationSession session) throws NotAuthorizedException {
		// Unlike the other helpers, this reads the attribute directly without creating the
		// registry. It relies on an earlier call having stored it.
		CLCServerApplicationSessions applicationSessions = 
			(CLCServerApplicationSessions) context.getAttribute("com.zalvevio.server.services.user.application.sessions");		
		ServerStatus ss = applicationSessions.createStats(session);
		return ss;
	}

	/**
	 * Validates if current user has admin permission
	 * @param session
	 * @param context
	 * @throws NotAuthorizedException 
	 */
	public static void checkAdminPermission(CLCServerApplicationSession session,
			ServletContext context) throws NotAuthorizedException {
		CLCServerApplicationSessions applicationSessions = getApplicationSessions(context);
		// The session must be valid in the registry first; then it must also be an admin.
		applicationSessions.validateSession(session);
		if (!session.isAdmin()) {
			throw new NotAuthorizedException();
		}
	}

	public static void setSevereApplicationInitializationError(ServletContext context, Exception e) {
		CLCServerApplicationSessions appSessions = getApplicationSessions(context);
		// Records the startup error that login checks before accepting credentials.
		if (appSessions != null)
			appSessions.setSevereApplicationInitializationError(e);
	}	
	
	//****************************************************************
	// PROCESS methods
	//****************************************************************
	public static void addProcess(ServletContext context, CLCServerApplicationSession session, CLCServerProcessHolder psh) throws NotAuthorizedException {
		CLCServerApplicationSessions applicationSessions = getApplicationSessions(context);
		// Passes the caller's session to the registry along with the process holder.
		applicationSessions.addProcess(psh, session);
	}	
	
	public static CLCServerProcessHolder getProcess(ServletContext context, String id, CLCServerApplicationSession session)
	throws NotAuthorizedException, ProcessNotFoundException, ServiceException {
		CLCServerApplicationSessions applicationSessions = getApplicationSessions(context);
		// The registry resolves the id for the given session and throws ProcessNotFoundException
		// if it is unknown.
		return applicationSessions.getProcess(session, id);
	}	
	
	public static void removeProcess(ServletContext context, CLCServerApplicationSession session, String id)
	throws NotAuthorizedException, ProcessNotFoundException, ServiceException {
		CLCServerApplicationSessions applicationSessions = getApplicationSessions(context);
		// Same resolution as getProcess, but it removes the process.
		applicationSessions.removeProcess(session, id);
	}

	public static UserProcesses getProcessReflections(ServletContext context, CLCServerApplicationSession session) throws NotAuthorizedException {
		CLCServerApplicationSessions applicationSessions = getApplicationSessions(context);
		// Returns the processes the registry reports for this session.
		return applicationSessions.getProcessReflections(session);
	}
	
}
