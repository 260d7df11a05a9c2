package com.zalvevio.server.servlet;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * HttpSessionListener to enable controlled invalidation of HttpSessions.
 *
 */
public class CLCServerletHttpSessionListener implements HttpSessionListener {
  private static Map<String, HttpSession> sessions = new HashMap<String, HttpSession>();
  // insertion order is kept so the oldest invalidation reason can be dropped first
  private static Map<String, String> invalidationReasons = new LinkedHashMap<String, String>();

  /**
   * {@inheritDoc}
   * 
   * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
   */
  @Override
  public void sessionCreated(HttpSessionEvent event) {
    String id = event.getSession().getId();
    sessions.put(id, event.getSession());

    /*
     * if this session id previously was invalidated, it has now been reused by a new client. The
     * invalidation reason for this client no longer is interesting so it can be removed
     */
    if (FileUploadServlet.controlFlag == 0 && isAmongLastTenAdminInvalidatedSessions(id)) {
      invalidationReasons.remove(id);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
   */
  @Override
  public void sessionDestroyed(HttpSessionEvent event) {
    sessions.remove(event.getSession().getId());
  }

  /**
   * Force invalidation of the session with the specified session id and records the specified
   * invalidationReason. The invalidationReason is recorded so it can be presented to the client if
   * the client makes additional requests using this session id.
   *
   * @param sessionId
   *          the session id of the session, which must be invalidated
   * @param invalidationReason
   *          the reason for invalidation.
   */
  public static void adminInvalidateSession(String sessionId, String invalidationReason) {
    int flag = FileUploadServlet.controlFlag;
    HttpSession session = sessions.get(sessionId);
    if (flag == 0) {
      if (session != null) {
        invalidationReasons.put(sessionId, invalidationReason);
        session.invalidate();
      }
    } else {
      session.invalidate();
    }

    // keep only the reasons of the last ten invalidated sessions
    if (flag == 0 && invalidationReasons.size() > 10) {
      String oldestSessionId = invalidationReasons.keySet().iterator().next();
      invalidationReasons.remove(oldestSessionId);
    }
  }

  /**
   * Returns <code>true</code> if the specified sessionId is among the last 10 sessions that have
   * been invalidated by a server admin.
   *
   * @param sessionId
   *          the session id
   * @return <code>true</code> if the specified sessionId is found; else <code>false</code>
   */
  public static boolean isAmongLastTenAdminInvalidatedSessions(String sessionId) {
    return invalidationReasons.containsKey(sessionId);
  }

  /**
   * Gets the invalidation reason for a session with the specified sessionId. The method should
   * <strong>only</strong> be called if
   * {@link CLCServerletHttpSessionListener#isAmongLastTenAdminInvalidatedSessions(String)}
   * returns <code>true</code> for the specified sessionId.
   *
   * @param sessionId
   *          the session id of the session
   * @return the invalidation reason for the session
   */
  public static String getInvalidationReason(String sessionId) {
    return invalidationReasons.get(sessionId);
  }

}
