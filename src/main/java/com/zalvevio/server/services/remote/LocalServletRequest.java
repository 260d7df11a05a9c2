/*
 * Gives code that expects an HttpServletRequest a request object for calls with no HTTP exchange
 * behind them. Header, parameter, path and user queries return null, an empty value or -1.
 * Addresses and host names come from the loopback interface. Request attributes live in a
 * concurrent map. The request holds one in-memory LocalHttpSession created along with it, and
 * getSession, changeSessionId and getRequestedSessionId all read that one field, so each sees the
 * session another has invalidated or replaced. The nested session class keeps its own attributes,
 * validity flag and last access time.
 */
package com.zalvevio.server.services.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request of a call made inside the server process (by the server itself or a grid worker)
 * rather than over HTTP. It comes from this host, carries no headers, parameters or body, and
 * has its own session from the start, so that getSession(false) already gives a session id.
 */
public class LocalServletRequest implements HttpServletRequest {

	/**
	 * Backed by ConcurrentHashMap, so attributes can be read and written from several threads; a
	 * null name makes get, put and remove throw NullPointerException, and setAttribute keeps null
	 * values out.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	/**
	 * Created with the request, so getRequestedSessionId and getSession(false) give an id before
	 * anything asks for a session. getSession reassigns the field after invalidation and
	 * changeSessionId reassigns it on every call, so a session object taken earlier may already be
	 * invalid.
	 */
	private LocalHttpSession session = new LocalHttpSession();
	/**
	 * Starts as UTF-8; setCharacterEncoding stores whatever it is given without checking that such
	 * a charset exists, so its declared UnsupportedEncodingException is never thrown.
	 */
	private String characterEncoding = "UTF-8";

	public LocalServletRequest() {
	}

	private static String localAddress() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * The loopback address's host name, normally localhost; used for the server, remote and local
	 * names alike.
	 */
	private static String localHostName() {
		return InetAddress.getLoopbackAddress().getHostName();
	}

	// ServletRequest

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// Enumerates a live key-set view of the concurrent map; its iteration is weakly
		// consistent, so attributes changed during enumeration never cause
		// ConcurrentModificationException but may or may not show up.
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		this.characterEncoding = env;
	}

	@Override
	public int getContentLength() {
		// -1 is the servlet value for an unknown length; there is no body to measure.
		return -1;
	}

	@Override
	public long getContentLengthLong() {
		return -1L;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Unlike getReader, which hands back an empty reader, this throws, so code that reads the
		// body works with a local request only through getReader.
		throw new IllegalStateException("A local request has no body");
	}

	@Override
	public String getParameter(String name) {
		return null;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.emptyEnumeration();
	}

	@Override
	public String[] getParameterValues(String name) {
		return null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.emptyMap();
	}

	@Override
	public String getProtocol() {
		// Neither protocol nor scheme names HTTP, so code that branches on "http" or "https" takes
		// neither branch for a local request.
		return "LOCAL";
	}

	@Override
	public String getScheme() {
		return "local";
	}

	@Override
	public String getServerName() {
		return localHostName();
	}

	@Override
	public int getServerPort() {
		// Server, local and remote port all report -1, because there is no socket behind the
		// request.
		return -1;
	}

	@Override
	public BufferedReader getReader() throws IOException {
		// A new empty reader on each call, so any number of reads hit end of stream at once and
		// never throw.
		return new BufferedReader(new StringReader(""));
	}

	@Override
	public String getRemoteAddr() {
		return localAddress();
	}

	@Override
	public String getRemoteHost() {
		return localHostName();
	}

	@Override
	public void setAttribute(String name, Object o) {
		// A null value removes the attribute, as the servlet rule for setAttribute asks; putting
		// it would throw anyway, since ConcurrentHashMap rejects null values.
		if (o == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, o);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public Locale getLocale() {
		// The JVM default locale stands in for an Accept-Language header; getLocales returns that
		// same locale as its only element.
		return Locale.getDefault();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	@Override
	public boolean isSecure() {
		// Reports a secure channel although the scheme is "local" rather than https, so checks
		// that require isSecure pass for local calls.
		return true;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		// Returns null for every path, so a caller that forwards or includes without checking gets
		// a NullPointerException.
		return null;
	}

	@Override
	@Deprecated
	public String getRealPath(String path) {
		return null;
	}

	@Override
	public int getRemotePort() {
		return -1;
	}

	@Override
	public String getLocalName() {
		return localHostName();
	}

	@Override
	public String getLocalAddr() {
		return localAddress();
	}

	@Override
	public int getLocalPort() {
		return -1;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		// All three async entry points throw IllegalStateException, which agrees with
		// isAsyncSupported returning false.
		throw new IllegalStateException("A local request cannot be asynchronous");
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
		throw new IllegalStateException("A local request cannot be asynchronous");
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("A local request cannot be asynchronous");
	}

	@Override
	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	// HttpServletRequest

	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public Cookie[] getCookies() {
		return null;
	}

	@Override
	public long getDateHeader(String name) {
		return -1L;
	}

	@Override
	public String getHeader(String name) {
		return null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return Collections.emptyEnumeration();
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.emptyEnumeration();
	}

	@Override
	public int getIntHeader(String name) {
		return -1;
	}

	@Override
	public String getMethod() {
		// Every local call reports POST, so code that dispatches on the method always takes its
		// POST branch.
		return "POST";
	}

	@Override
	public String getPathInfo() {
		return null;
	}

	@Override
	public String getPathTranslated() {
		return null;
	}

	@Override
	public String getContextPath() {
		// The empty context path is the servlet value for the root context; request URI, servlet
		// path and URL are empty too, so any path built from them is empty.
		return "";
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public String getRequestedSessionId() {
		// Reads the field without the lock and without checking validity, so after invalidate() it
		// still returns the old id, while isRequestedSessionIdValid returns false, until
		// getSession replaces the session.
		return session == null ? null : session.getId();
	}

	@Override
	public String getRequestURI() {
		return "";
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer();
	}

	@Override
	public String getServletPath() {
		return "";
	}

	@Override
	public synchronized HttpSession getSession(boolean create) {
		// An invalidated session is dropped first, so getSession(false) after invalidate() returns
		// null rather than a dead session.
		if (session != null && !session.isValid()) {
			session = null;
		}
		if (session == null && create) {
			// getSession(true) then builds a fresh session with a new random id and no attributes;
			// nothing of the invalidated one carries over.
			session = new LocalHttpSession();
		}
		return session;
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	@Override
	public synchronized String changeSessionId() {
		// Only a live session can change its id; after invalidate(), getSession(true) must come
		// first or this throws IllegalStateException.
		if (session == null || !session.isValid()) {
			throw new IllegalStateException("No session");
		}
		// The copy keeps attributes, creation time and timeout, and the old object is marked
		// invalid. Example: session A holding attribute x becomes session B holding x, after which
		// A.getAttribute("x") throws IllegalStateException.
		session = session.copyWithNewId();
		return session.getId();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		// Reads the field without the lock that getSession and changeSessionId take.
		return session != null && session.isValid();
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	@Override
	public void login(String username, String password) throws ServletException {
		// Throws ServletException for every name and password; logout below does nothing at all.
		throw new ServletException("A local request does not log in through the servlet container");
	}

	@Override
	public void logout() throws ServletException {
		// A local request has no container login, so there is no user to forget.
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		// No multipart body exists, so the part list is empty and getPart returns null for every
		// name.
		return Collections.emptyList();
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		throw new ServletException("A local request cannot be upgraded");
	}

	/**
	 * The session of a local request: attributes kept in memory until it is invalidated.
	 */
	private static final class LocalHttpSession implements HttpSession {
		/**
		 * id, creationTime and the map are fixed at construction; copyWithNewId builds a new
		 * object instead of changing them.
		 */
		private final String id;
		private final long creationTime;
		private final Map<String, Object> sessionAttributes;
		/**
		 * Volatile so that a time written by one thread's attribute access is seen by others; only
		 * getAttribute and setAttribute move it forward.
		 */
		private volatile long lastAccessedTime;
		/**
		 * -1 is the servlet value for never timing out; the value is only stored and returned, and
		 * nothing here expires the session.
		 */
		private volatile int maxInactiveInterval = -1;
		/**
		 * Starts true and only ever turns false, through invalidate or copyWithNewId.
		 */
		private volatile boolean valid = true;

		private LocalHttpSession() {
			// A fresh session: random UUID id, creation time now, and an empty map that the other
			// constructor copies.
			this(UUID.randomUUID().toString(), System.currentTimeMillis(), new HashMap<String, Object>());
		}

		private LocalHttpSession(String id, long creationTime, Map<String, Object> attributes) {
			this.id = id;
			this.creationTime = creationTime;
			this.lastAccessedTime = creationTime;
			// The attributes are copied into a new concurrent map, so a session made by
			// copyWithNewId does not share its map with the session it came from.
			this.sessionAttributes = new ConcurrentHashMap<String, Object>(attributes);
		}

		private LocalHttpSession copyWithNewId() {
			// The copy keeps the original creation time, and the constructor sets its last access
			// time to that, so isNew is true again on the copy until its first attribute access.
			LocalHttpSession copy = new LocalHttpSession(UUID.randomUUID().toString(), creationTime, sessionAttributes);
			copy.maxInactiveInterval = maxInactiveInterval;
			valid = false;
			return copy;
		}

		private boolean isValid() {
			return valid;
		}

		/**
		 * Guards most accessors; getId, the timeout getter and setter and getServletContext skip
		 * it and keep working on an invalid session, which getRequestedSessionId relies on for
		 * getId.
		 */
		private void checkValid() {
			if (!valid) {
				throw new IllegalStateException("The session has been invalidated");
			}
		}

		@Override
		public long getCreationTime() {
			checkValid();
			return creationTime;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public long getLastAccessedTime() {
			checkValid();
			return lastAccessedTime;
		}

		@Override
		public ServletContext getServletContext() {
			return null;
		}

		@Override
		public void setMaxInactiveInterval(int interval) {
			this.maxInactiveInterval = interval;
		}

		@Override
		public int getMaxInactiveInterval() {
			return maxInactiveInterval;
		}

		@Override
		@Deprecated
		public javax.servlet.http.HttpSessionContext getSessionContext() {
			return null;
		}

		@Override
		public Object getAttribute(String name) {
			checkValid();
			// Reads count as access, so isNew turns false after the first getAttribute made in a
			// later millisecond than creation.
			lastAccessedTime = System.currentTimeMillis();
			return sessionAttributes.get(name);
		}

		@Override
		@Deprecated
		public Object getValue(String name) {
			return getAttribute(name);
		}

		@Override
		public Enumeration<String> getAttributeNames() {
			checkValid();
			return Collections.enumeration(sessionAttributes.keySet());
		}

		@Override
		@Deprecated
		public String[] getValueNames() {
			checkValid();
			return sessionAttributes.keySet().toArray(new String[0]);
		}

		@Override
		public void setAttribute(String name, Object value) {
			checkValid();
			lastAccessedTime = System.currentTimeMillis();
			if (value == null) {
				sessionAttributes.remove(name);
			} else {
				sessionAttributes.put(name, value);
			}
		}

		@Override
		@Deprecated
		public void putValue(String name, Object value) {
			setAttribute(name, value);
		}

		@Override
		public void removeAttribute(String name) {
			checkValid();
			sessionAttributes.remove(name);
		}

		@Override
		@Deprecated
		public void removeValue(String name) {
			removeAttribute(name);
		}

		@Override
		public void invalidate() {
			// Invalidating twice throws IllegalStateException, because checkValid runs first.
			checkValid();
			valid = false;
			// The attributes go with the session; a copy made earlier by copyWithNewId keeps its
			// own map and is not affected.
			sessionAttributes.clear();
		}

		@Override
		public boolean isNew() {
			checkValid();
			// New means no attribute access has moved the access time off the creation time.
			// Example: created at 1000 ms, a getAttribute at 1000 leaves it new, while one at 1005
			// makes it not new.
			return lastAccessedTime == creationTime;
		}
	}
}
