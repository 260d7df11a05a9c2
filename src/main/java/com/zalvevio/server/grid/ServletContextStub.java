/*
 * Implements the servlet ServletContext interface with no container behind it. Resource lookups go
 * through resolve, which maps a servlet-style path onto files under the root directory given to
 * the constructor. Attributes and init parameters live in concurrent maps, and the session timeout
 * and character encodings are volatile fields, so any thread can read and write them without
 * locking. Registering servlets, filters, listeners, roles or session tracking modes throws
 * UnsupportedOperationException. Lookups of contexts, dispatchers, servlets and registrations
 * return null or an empty collection. The log methods write to the lifecycle logger.
 */
package com.zalvevio.server.grid;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.slf4j.Logger;

/**
 * The servlet context of a grid worker, which runs the server's commands outside any servlet
 * container. Paths are resolved against the worker's root directory (the unpacked server
 * application), and attributes are kept in memory.
 */
public class ServletContextStub implements ServletContext {

	/**
	 * The log(...) methods write here: a plain message at info level, a message with an exception
	 * or throwable at error level.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.LifeCycle, ServletContextStub.class);

	/**
	 * Every resource path is resolved against this directory. It is fixed at construction and is
	 * not checked for existence.
	 */
	private final File root;
	/**
	 * ConcurrentHashMap accepts no null keys or values, so setAttribute removes the name instead
	 * of storing null.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	/**
	 * Each name is set at most once; see setInitParameter.
	 */
	private final Map<String, String> initParameters = new ConcurrentHashMap<String, String>();
	/**
	 * Only stored and returned; nothing here expires sessions. Volatile so a value set in one
	 * thread is seen by the others.
	 */
	private volatile int sessionTimeout = 0;
	private volatile String requestCharacterEncoding = "UTF-8";
	private volatile String responseCharacterEncoding = "UTF-8";

	public ServletContextStub(String rootPath) {
		this.root = new File(rootPath);
	}

	/**
	 * Turns '/' into the platform separator and strips any leading separators, so "/conf/a.xml"
	 * and "conf/a.xml" resolve alike. On Windows, for example, "/conf/a.xml" becomes
	 * "\conf\a.xml", then "conf\a.xml", then root\conf\a.xml. A null, empty or all-slash path
	 * yields the root itself.
	 */
	private File resolve(String path) {
		String relative = path == null ? "" : path.replace('/', File.separatorChar);
		while (relative.startsWith(File.separator)) {
			relative = relative.substring(1);
		}
		return relative.isEmpty() ? root : new File(root, relative);
	}

	/**
	 * An empty string is the root context path.
	 */
	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public ServletContext getContext(String uripath) {
		return null;
	}

	@Override
	public int getMajorVersion() {
		// The reported Servlet API version is 4.0, and the effective version is the same.
		return 4;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public int getEffectiveMajorVersion() {
		return 4;
	}

	@Override
	public int getEffectiveMinorVersion() {
		return 0;
	}

	@Override
	public String getMimeType(String file) {
		// Guessed from the file name's extension by the JDK's table; null when the extension is
		// unknown.
		return URLConnection.guessContentTypeFromName(file);
	}

	@Override
	public Set<String> getResourcePaths(String path) {
		// Lists only the immediate children. File.list gives null when the target is not a
		// directory or cannot be read, and then the method returns null.
		File dir = resolve(path);
		String[] names = dir.list();
		if (names == null) {
			return null;
		}
		// Entries are built from the path as the caller gave it, so the path must not be null
		// here.
		String prefix = path.endsWith("/") ? path : path + "/";
		Set<String> paths = new HashSet<String>();
		for (String name : names) {
			// For example, "/conf" holding the file a.xml and the directory lib gives
			// "/conf/a.xml" and "/conf/lib/"; directories get a trailing slash.
			paths.add(prefix + name + (new File(dir, name).isDirectory() ? "/" : ""));
		}
		return paths;
	}

	@Override
	public URL getResource(String path) throws MalformedURLException {
		File file = resolve(path);
		// Gives a file: URL only for an existing file or directory, and null otherwise.
		return file.exists() ? file.toURI().toURL() : null;
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		try {
			// The caller must close the stream. A missing file or a directory makes
			// FileInputStream throw FileNotFoundException, which is answered with null.
			return new FileInputStream(resolve(path));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		// No servlets run here, so there is nothing to dispatch to.
		return null;
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	@Override
	@Deprecated
	public Servlet getServlet(String name) throws ServletException {
		return null;
	}

	@Override
	@Deprecated
	public Enumeration<Servlet> getServlets() {
		return Collections.emptyEnumeration();
	}

	@Override
	@Deprecated
	public Enumeration<String> getServletNames() {
		return Collections.emptyEnumeration();
	}

	@Override
	public void log(String msg) {
		LOGGER.info(msg);
	}

	@Override
	@Deprecated
	public void log(Exception exception, String msg) {
		LOGGER.error(msg, exception);
	}

	@Override
	public void log(String message, Throwable throwable) {
		LOGGER.error(message, throwable);
	}

	/**
	 * Keeps a trailing separator, as a servlet container does for a directory path.
	 */
	@Override
	public String getRealPath(String path) {
		// File drops a trailing separator, so "/conf/" first gives ".../conf" and then gets the
		// separator back. The endsWith check avoids a doubled separator when the absolute path
		// already ends with one, as a filesystem root does.
		String realPath = resolve(path).getAbsolutePath();
		if (path != null && path.endsWith("/") && !realPath.endsWith(File.separator)) {
			realPath += File.separator;
		}
		return realPath;
	}

	@Override
	public String getServerInfo() {
		return "Grid worker";
	}

	@Override
	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(initParameters.keySet());
	}

	@Override
	public boolean setInitParameter(String name, String value) {
		// Returns false and keeps the old value when the name is already set. For example, a
		// second setInitParameter("a", "2") after ("a", "1") leaves "1".
		return initParameters.putIfAbsent(name, value) == null;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object object) {
		// A null value removes the attribute, as the ServletContext contract asks.
		if (object == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, object);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public String getServletContextName() {
		return "Grid worker";
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw notAContainer()" and
	 * the compiler sees that the method ends there.
	 */
	private static UnsupportedOperationException notAContainer() {
		return new UnsupportedOperationException("A grid worker runs no servlets, filters or listeners");
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		throw notAContainer();
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		throw notAContainer();
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		throw notAContainer();
	}

	@Override
	public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
		throw notAContainer();
	}

	@Override
	public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
		throw notAContainer();
	}

	@Override
	public ServletRegistration getServletRegistration(String servletName) {
		// No servlets or filters are ever registered, so lookups find nothing.
		return null;
	}

	@Override
	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return Collections.emptyMap();
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		throw notAContainer();
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		throw notAContainer();
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		throw notAContainer();
	}

	@Override
	public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
		throw notAContainer();
	}

	@Override
	public FilterRegistration getFilterRegistration(String filterName) {
		return null;
	}

	@Override
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return Collections.emptyMap();
	}

	@Override
	public SessionCookieConfig getSessionCookieConfig() {
		// Sessions have no cookie configuration here.
		return null;
	}

	@Override
	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		throw notAContainer();
	}

	@Override
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return Collections.emptySet();
	}

	@Override
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return Collections.emptySet();
	}

	@Override
	public void addListener(String className) {
		throw notAContainer();
	}

	@Override
	public <T extends EventListener> void addListener(T t) {
		throw notAContainer();
	}

	@Override
	public void addListener(Class<? extends EventListener> listenerClass) {
		throw notAContainer();
	}

	@Override
	public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
		throw notAContainer();
	}

	@Override
	public JspConfigDescriptor getJspConfigDescriptor() {
		return null;
	}

	@Override
	public ClassLoader getClassLoader() {
		// Resources and classes load through the loader of this class.
		return ServletContextStub.class.getClassLoader();
	}

	@Override
	public void declareRoles(String... roleNames) {
		throw notAContainer();
	}

	@Override
	public String getVirtualServerName() {
		return "Grid worker";
	}

	@Override
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	@Override
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	@Override
	public String getRequestCharacterEncoding() {
		return requestCharacterEncoding;
	}

	@Override
	public void setRequestCharacterEncoding(String encoding) {
		// Any value, including null, is stored as given; the default for both request and response
		// is UTF-8.
		this.requestCharacterEncoding = encoding;
	}

	@Override
	public String getResponseCharacterEncoding() {
		return responseCharacterEncoding;
	}

	@Override
	public void setResponseCharacterEncoding(String encoding) {
		this.responseCharacterEncoding = encoding;
	}
}
