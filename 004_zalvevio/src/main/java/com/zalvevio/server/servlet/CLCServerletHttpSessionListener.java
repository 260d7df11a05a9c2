/*
 * Tracks live HTTP sessions by id so an administrator can invalidate one by id and later look up
 * why. Two static maps are shared by all listener instances. Sessions are added when created and
 * removed when destroyed, while an invalidation reason stays until a new session with the same id
 * is created.
 */
package com.zalvevio.server.servlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

	/**
	 * Listener to administer/invalidate HttpSessions from a central place
	 *
	 */
	public class CLCServerletHttpSessionListener implements HttpSessionListener {
	    private static Map<String, HttpSession> sessionsById = new HashMap<String, HttpSession>();

	    private static Map<String, String> invalidationReasons = new HashMap<String, String>();

	    @Override
	    public void sessionCreated(HttpSessionEvent event) {
	        String sessionId = event.getSession().getId();
	        sessionsById.put(sessionId, event.getSession());
	        if (isAmongAdminInvalidatedSessions(sessionId)) invalidationReasons.remove(sessionId);
	    }

	    @Override
	    public void sessionDestroyed(HttpSessionEvent event) {
	        sessionsById.remove(event.getSession().getId());
	    }

	    public static void adminInvalidateSession(String s, String reason) {
	        HttpSession session = sessionsById.get(s);
	        if (session != null) {
	            // The reason is stored before invalidate, which triggers sessionDestroyed, so it
	            // outlives the session's removal; unknown ids are ignored.
	            invalidationReasons.put(s, reason);
	            session.invalidate();
	        }

	    };

	    public static boolean isAmongAdminInvalidatedSessions(String s) {
	        return invalidationReasons.containsKey(s);
	    }

	    public static String getInvalidationReason(String s) {
	        return invalidationReasons.get(s);
	    }

	}
