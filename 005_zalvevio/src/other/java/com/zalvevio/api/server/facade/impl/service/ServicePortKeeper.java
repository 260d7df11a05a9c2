/*
 * Builds and caches one process-wide SOAP client port for the server API and hands it to callers
 * through a callback. assignCommonServicePort resolves the host to an IP address and forms a WSDL
 * location without a scheme. It then either reports the cached port at once, or records the
 * location as the latest request and creates a port on a background thread. SSL defaults are
 * installed before that thread starts; the thread tries plain HTTP, then HTTPS, configures the
 * port's request context, and stores the port only if no newer request arrived meanwhile. All
 * state is static, so every caller shares one port, one SSL flag and one temp-dir setting.
 */
package com.zalvevio.api.server.facade.impl.service;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.exception.IncompatibleSoapApiException;
import com.zalvevio.api.server.facade.model.exception.SSLCertificateUnverifiedException;
import com.zalvevio.api.server.facade.model.exception.SSLHostnameMismatchException;
import com.zalvevio.api.server.facade.model.exception.SSLManagerException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOMFeature;

public class ServicePortKeeper {
	/**
	 * Shared port and the scheme-less location it was built for; setService changes both together,
	 * and an empty location marks a failed build.
	 */
	private static CLCServerApi theServicePort = null;
	private static String theServicePortLocation = null;

	/**
	 * Location of the newest assignment request; background threads compare their own location
	 * against it to decide whether their result still counts.
	 */
	private static String mostRecentPortAssignmentRequestLocation = null;

	/**
	 * Directory handed to the streaming-attachment feature; it is kept across calls, so the
	 * shortest overload reuses whatever was set last.
	 */
	private static String streamingAttachmentTempDirOverride = null;

	static private SSLManager sslManager = null;

	/**
	 * Set by getService to whichever scheme succeeded, and read by the build thread when it
	 * collects certificate warnings.
	 */
	private static boolean ssl = false;

	private static final Logger logger = Logger.getLogger(ServicePortKeeper.class.getPackage().getName());

	public static CLCServerApi getServicePort() {
		return theServicePort;
	}

	/**
	 * Returns the numeric address, bracketed for IPv6 so it can sit in a URI authority (for
	 * example "::1" becomes "[::1]"); if resolution fails, the hostname is returned unchanged.
	 */
	private static String getIPAddress(String hostname) {
		String ip = hostname;
		try {
			InetAddress addr = InetAddress.getByName(hostname);
			if (addr instanceof Inet6Address) {
				ip = "[" + addr.getHostAddress() + "]";
			} else {
				ip = addr.getHostAddress();
			}
			Logger.getLogger(ServicePortKeeper.class.getPackage().getName()).log(Level.INFO, "substituted " + hostname + " for " + ip + " at login");
		} catch (Exception e) {
			System.out.println("Unrecognized host: " + hostname);
		}
		return ip;
	}

	public synchronized static void assignCommonServicePort(String hostname, String port, AssignServicePortCallBack assignServicePortCallBack, ClassLoader classLoader) {
		assignCommonServicePort(hostname, port, assignServicePortCallBack, classLoader, streamingAttachmentTempDirOverride);
	}

	public synchronized static void assignCommonServicePort(String hostname, String port, AssignServicePortCallBack assignServicePortCallBack, ClassLoader classLoader, String tempDirOverride) {
		assignCommonServicePort(hostname, port, assignServicePortCallBack, classLoader, tempDirOverride, false);
	}

	/**
	 * With override false, a request for the location already held succeeds at once on the
	 * caller's thread with an empty warning list. Otherwise a rebuild starts and the callback
	 * fires later from another thread. The port string must parse as an int, or getWsdlLocationUrl
	 * throws.
	 */
	public synchronized static void assignCommonServicePort(String hostname, String port, AssignServicePortCallBack assignServicePortCallBack, ClassLoader classLoader, String tempDirOverride, boolean override) {

		ServicePortKeeper.streamingAttachmentTempDirOverride = tempDirOverride;

		String newPortLocation = getWsdlLocationUrl(getIPAddress(hostname), port);
		if (newPortLocation.equals(theServicePortLocation)&&!override) {
			//  Port assigned is up to date
			assignServicePortCallBack.assignServicePortSucceeded(getServicePort(), new SecurityWarnings());
		} else {
			//  needs assignment
			mostRecentPortAssignmentRequestLocation = newPortLocation;
			createServicePortProcess(newPortLocation, assignServicePortCallBack, hostname, classLoader);
		}
	}

	/*
	 This procedure allows calling multiple times, but requires that all calls but the last one are killed by the callBack
	 */
	private static void createServicePortProcess(final String newPortLocation, final AssignServicePortCallBack assignServicePortCallBack, final String hostname, final ClassLoader classLoader) {
		// SSL setup runs on the caller's thread, so a failure here reaches the callback
		// synchronously and no thread is started.
		try {
			initSSL(hostname, assignServicePortCallBack);
		} catch (SSLManagerException e) {
			notifyFail(assignServicePortCallBack, new ServiceException(e));
			return;
		}
		initMetro();
		Thread thrd = new Thread("Create SOAP Service Port based upon " + newPortLocation) {
			@Override
			public void run() {
				super.run();
				SecurityWarnings securityWarnings = new SecurityWarnings();
				CLCServerApi clcServerPort = null;
				try {
					clcServerPort = createServicePort(newPortLocation);
					// The location is checked again after the slow build; if a newer request has
					// replaced it, this port is dropped and the callback gets a failure naming the
					// newer location.
					if (newPortLocation.equals(mostRecentPortAssignmentRequestLocation)) {
						setService(clcServerPort, newPortLocation);
					} else {
						clcServerPort = null;
						notifyFail(assignServicePortCallBack, new ServiceException("Request for " + newPortLocation + " was superseded by " + mostRecentPortAssignmentRequestLocation));
						return;
					}
					// Warnings are gathered only when the HTTPS attempt was the one that
					// succeeded; the port is still returned, with the certificate concerns
					// attached.
					if (isSsl()) {
						if (SSLManager.getInstance().isHostnameMistmatch()) {
							securityWarnings.addWarning("Hostname in certificate does not match the hostname connected to (" + hostname + ")");
						}
						if (!SSLManager.getInstance().getLastCertificate().isValid()) {
							securityWarnings.addWarning("Certificate seems to have expired");
						}
					}
					assignServicePortCallBack.assignServicePortSucceeded(clcServerPort, securityWarnings);
				} catch (ServiceException e) {
					notifyFail(assignServicePortCallBack, e);
					return;
				} catch (Exception e) {
					// A message containing this phrase is reported as an
					// IncompatibleSoapApiException; any other exception is wrapped as a plain
					// ServiceException.
					boolean foundCompatibilityPattern;
					if (e.getMessage()!=null&&e.getMessage().indexOf("no corresponding wsdl operation with name")>-1) {
						foundCompatibilityPattern = true;
					} else {
						foundCompatibilityPattern = false;
					}
					if (foundCompatibilityPattern) {
						notifyFail(assignServicePortCallBack, new IncompatibleSoapApiException(e));
					} else {
						notifyFail(assignServicePortCallBack, new ServiceException(e));
					}
				} catch (Error e) {
					// An Error is reported only in the "Undefined operation" case; any other Error
					// propagates out of the thread after the finally block runs.
					if (e.getMessage()!=null&&e.getMessage().indexOf("Undefined operation")>-1) {
						notifyFail(assignServicePortCallBack, new IncompatibleSoapApiException(e));
					} else {
						throw e;
					}
				} finally {
					// Only the most recent request updates the shared service port
					if (mostRecentPortAssignmentRequestLocation.equals(newPortLocation)) {
						// If this instance does not have a properly defined service port
						if (clcServerPort==null) {
							// A failed build clears the shared port and sets its location to
							// empty, so the next request for the same location cannot match and
							// triggers a rebuild.
							setService(clcServerPort, "");
						} else {
							setService(clcServerPort, newPortLocation);
						}
					}
				}
			}
		};
		// The given loader becomes the thread's context class loader before start, so lookups
		// inside run() that use the context loader resolve through it.
		thrd.setContextClassLoader(classLoader);
		thrd.start();
	}

	private static void notifyFail(AssignServicePortCallBack assignServicePortCallBack, ServiceException e) {
		assignServicePortCallBack.assignServicePortFailed(e);
	}

	private static void initMetro() {
	}

	/**
	 * Stores the requested hostname on the SSL manager and installs its hostname verifier and
	 * socket factory as JVM-wide defaults, which affect every later HttpsURLConnection, not only
	 * this port.
	 */
	private static void initSSL(String hostname, AssignServicePortCallBack assignServicePortCallBack) throws SSLManagerException {
		sslManager = SSLManager.getInstance();
		SSLContext context = sslManager.getSSLContext();
		SSLSocketFactory factory = context.getSocketFactory();
		sslManager.setRequestedHostname(hostname);

		// Under Java Web Start a throwaway HTTPS connection is opened, with any Throwable ignored,
		// before the defaults are replaced.
		if (System.getProperty("jnlp.webstart", "false").equals("true")) {
			// running as jnlp
			try {
				URL url = new URL("https://localhost");
				url.openConnection();
			} catch (Throwable t) {
			}
		}

		HttpsURLConnection.setDefaultHostnameVerifier(sslManager.getHostnameVerifier());
		HttpsURLConnection.setDefaultSSLSocketFactory(factory);
	}

	private static synchronized void setService(CLCServerApi clcServerPort, String newPortLocation) {
		ServicePortKeeper.theServicePort = clcServerPort;
		theServicePortLocation = newPortLocation;
	}

	private static CLCServerApi createServicePort(String newPortLocation) throws ServiceException {
		MTOMFeature mtomFeature = new MTOMFeature();

		// Attachments are parsed eagerly with an in-memory threshold of 10,000,000 bytes, and the
		// override directory is used for temporary files.
		StreamingAttachmentFeature streamingAttachmentFeature = new StreamingAttachmentFeature(streamingAttachmentTempDirOverride, true, 10 * 1000 * 1000);

		WebServiceFeature[] webServiceFeatures;
		webServiceFeatures = new WebServiceFeature[2];
		webServiceFeatures[0] = mtomFeature;
		webServiceFeatures[1] = streamingAttachmentFeature;
		CLCScienceServerService svc = getService(newPortLocation);
		// the following will be streaming
		CLCServerApi clcServerPort = svc.getCLCServerPort(webServiceFeatures);

		Map<String, Object> map = ((BindingProvider) clcServerPort).getRequestContext();
		// Session maintenance keeps cookies across calls on this port, and chunked HTTP streaming
		// uses 8192-byte chunks.
		map.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		map.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);

		// The holder returns a read-only view of its live map, so headers added to the holder
		// later are visible through this same map.
		map.put(MessageContext.HTTP_REQUEST_HEADERS, SoapHeaderHolder.getInstance().headerMap());

		setTimeout(map);

		return clcServerPort;
	}

	private static void setTimeout(Map<String, Object> ctx) {
		// The value of 2,000,000 ms (about 33 minutes) is set under both the standalone and the
		// JDK-internal JAX-WS property names, so either runtime picks it up. It is also set as
		// JVM-wide defaults for all URL connections.
		int timeout = 2000000;
		String JAXWS_CONNECT_TIMEOUT = "com.sun.xml.internal.ws.connect.timeout";
		String JAXWS_REQUEST_TIMEOUT = "com.sun.xml.internal.ws.request.timeout";
		ctx.put("com.sun.xml.ws.connect.timeout", timeout);
		ctx.put("com.sun.xml.ws.request.timeout", timeout);
		System.setProperty("sun.net.client.defaultConnectTimeout", "" + timeout);
		System.setProperty("sun.net.client.defaultReadTimeout", "" + timeout);

		ctx.put(JAXWS_CONNECT_TIMEOUT, timeout);
		ctx.put(JAXWS_REQUEST_TIMEOUT, timeout);
	}

	private static String getWsdlLocationUrl(String hostname, String port) {
		String retVal = uriString("foo", hostname, Integer.parseInt(port)).substring("foo".length()) + "/CLCServer/CLCSOAPServices?wsdl";
		return retVal;
	}

	private static CLCScienceServerService getService(String portLocation) throws ServiceException {
		URL url = null;
		try {
			try {
				// Plain HTTP is tried first; the service constructor reads the WSDL from the URL,
				// so a WebServiceException here leads to the HTTPS attempt.
				url = new URL("http" + portLocation);
				CLCScienceServerService svc = new CLCScienceServerService(url, new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
				ssl = false;
				return svc;
			} catch (WebServiceException e) {
				try {
					url = new URL("https" + portLocation);
					CLCScienceServerService svc = new CLCScienceServerService(url, new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
					ssl = true;
					return svc;
				} catch (WebServiceException e1) {
					// When HTTPS fails in a TLS handshake, either directly or one cause deeper,
					// the HTTPS error is rethrown; otherwise the original HTTP error is rethrown.
					// Both land in the outer WebServiceException handler.
					if (e1.getCause().getClass().equals(SSLHandshakeException.class)
							||
							(e1.getCause().getCause() != null && e1.getCause().getCause().getClass().equals(SSLHandshakeException.class))) {
						logger.log(Level.CONFIG, "Non SSL exception, printed for debugging purposes", e);
						throw e1;
					}
					logger.log(Level.CONFIG, "SSL exception, printed for debugging purposes", e1);
					throw e;
				}
			}
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		} catch (WebServiceException e) {
			// With no cause, a "not a valid service" message means the WSDL lacks the expected
			// service name, and it is reported as an IncompatibleSoapApiException.
			if (e.getCause() == null) {
				if (e.getMessage().contains("is not a valid service. Valid services are: ")) {
					throw new IncompatibleSoapApiException(e);
				}
				throw new ServiceException(e);
			}
			// Handshake failures become SSLCertificateUnverifiedException carrying the last
			// certificate seen. A hostname mismatch recorded by the SSL manager is checked next,
			// and anything else becomes a plain ServiceException.
			if (e.getCause().getClass().equals(SSLHandshakeException.class)
					||
					(e.getCause().getCause() != null && e.getCause().getCause().getClass().equals(SSLHandshakeException.class))) {
				// it looks like a self signed cert
				throw new SSLCertificateUnverifiedException("SSL Handshake failed. Check certificate.", e, sslManager.getLastCertificate());
			}
			if (SSLManager.getInstance().isHostnameMistmatch()) {
				throw new SSLHostnameMismatchException("Hostname mismatch", e, sslManager.getLastCertificate(), SSLManager.getInstance().getRequestedHostname());
			}
			throw new ServiceException(e);
		}
	}

	static private String uriString(String scheme, String host, int port) {
		try {
			// The multi-argument URI constructor places the host, including a bracketed IPv6
			// address, and the port into the authority; invalid parts become an
			// IllegalArgumentException.
			URI u = new URI(scheme, null, host, port,
					null, null, null);
			return u.toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("invalid uri parts", e);
		}
	}

	public static boolean isSsl() {
		return ssl;
	}
}
