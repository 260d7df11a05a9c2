/*
 * Keeps one process-wide SOAP port to the server and replaces it on request.
 * assignCommonServicePort resolves the host to an IP and builds a scheme-less WSDL location. It
 * then either returns the current port at once or sets up SSL and starts a worker thread that
 * builds a new port, trying http and then https. Only the latest requested location may install
 * its port, and all state here is static, shared by every caller and worker. Results and failures
 * go back through AssignServicePortCallBack.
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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOMFeature;

/**
 * Holds a port reference to the Web Service that the client is communicating with.
 *
 * This service port also represents a login and has it internally so requests sent by
 * the returned port are associated with the login.
 *
 * All work here is to be done asynchronously because time outs from connect and read
 * might be long. Remember to consider what happens if the port is changed while a
 * asynchronous port assignment is running.
 *
 * Note: A service port represents a login
 */
public class ServicePortKeeper {
    
    /**
     * Written only through setService; after a failed build the location is cleared, so the next
     * request for that location builds again.
     */
    private static CLCServerApi theServicePort = null;
    private static String theServicePortLocation = null;
    
    /**
     * Location of the latest build request; a worker whose location no longer matches this reports
     * itself superseded and leaves the current port alone.
     */
    private static String mostRecentPortAssignmentRequestLocation = null;
    
    /**
     * Each assignCommonServicePort call overwrites this, and the shorter overloads pass the last
     * value on.
     */
    private static String streamingAttachmentTempDirOverride = null;

    private static SSLManager sslManager = null;
    /**
     * Set by getService to whether the last successful lookup used https; the worker reads it to
     * decide whether to add certificate warnings.
     */
    private static boolean ssl = false;

    private static final Logger logger = Logger.getLogger(ServicePortKeeper.class.getPackage().getName());

    /**
     * When both schemes fail, the https error is kept only if its cause, or that cause's cause, is
     * an SSLHandshakeException; otherwise the http error is kept. Either one is rethrown into the
     * outer catch, which maps it to a ServiceException subtype.
     */
    private static CLCScienceServerService getService(String newPortLocation) throws ServiceException {
        CLCScienceServerService service = null;
        try {
            // The location has no scheme, so try http first and fall back to https.
            try {
                // First try reading it over http
                URL serviceUrl = new URL("http" + newPortLocation);
                service = new CLCScienceServerService(serviceUrl, new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
                ssl = false;
            } catch (WebServiceException exceptionFromNonSslTry) {
                try {
                    URL serviceUrl = new URL("https" + newPortLocation);
                    service = new CLCScienceServerService(serviceUrl, new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
                    ssl = true;
                } catch (WebServiceException exceptionFromSslRetry) {
                        if(exceptionFromSslRetry.getCause().getClass().equals(SSLHandshakeException.class)
                                || (exceptionFromSslRetry.getCause().getCause() != null
                                && exceptionFromSslRetry.getCause().getCause().getClass().equals(SSLHandshakeException.class))) {
                            
                            logger.log(Level.CONFIG, "Non SSL exception, printed for debugging purposes", exceptionFromNonSslTry);
                            throw exceptionFromSslRetry;
                        } else {
                            logger.log(Level.CONFIG, "SSL exception, printed for debugging purposes", exceptionFromSslRetry);
                            throw exceptionFromNonSslTry;
                        }
                }
            }
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        } catch (WebServiceException e) {
            // With no cause, a message listing valid services is taken as the WSDL lacking this
            // service name and is reported as an incompatible API.
            if (e.getCause() == null) {
                if (e.getMessage().contains("is not a valid service. Valid services are: ")) {
                    throw new IncompatibleSoapApiException(e);
                }
                throw new ServiceException(e);
            } else {
                // A handshake failure carries the last certificate SSLManager saw; failing that, a
                // hostname mismatch recorded by SSLManager is reported with the requested
                // hostname.
                if(e.getCause().getClass().equals(SSLHandshakeException.class)
                        || (e.getCause().getCause() != null
                        && e.getCause().getCause().getClass().equals(SSLHandshakeException.class))) {
                    throw new SSLCertificateUnverifiedException("SSL Handshake failed. Check certificate.", e, sslManager.getLastCertificate());
                } else if (SSLManager.getInstance().isHostnameMistmatch()) {
                    throw new SSLHostnameMismatchException("Hostname mismatch", e, sslManager.getLastCertificate(), SSLManager.getInstance().getRequestedHostname());
                } else {
                    // this is not an SSL exception
                    throw new ServiceException(e);
                }
            }
        }
        return service;
    }
    
    public static CLCServerApi getServicePort() {
        return theServicePort;
    }
    
    private static String getIPAddress(String host) {
        String result = host;
        try {
            InetAddress inetHost = InetAddress.getByName(host);
            // IPv6 addresses are enclosed in brackets
            if (inetHost instanceof Inet6Address) {
                result = "[" + inetHost.getHostAddress() + "]";
            } else {
                result = inetHost.getHostAddress();
            }
            Logger.getLogger(ServicePortKeeper.class.getPackage().getName()).log(Level.INFO, "substituted " + host + " for " + result + " at login");
        } catch (Exception ex) {
            System.out.println("Unrecognized host: " + host);
        }
        return result;
    }
    
    public synchronized static void assignCommonServicePort(String hostname, String hostPort, AssignServicePortCallBack assignServicePortCallBack, ClassLoader callerClassLoader) {
        assignCommonServicePort(hostname, hostPort, assignServicePortCallBack, callerClassLoader, streamingAttachmentTempDirOverride);
    }
    
    public synchronized static void assignCommonServicePort(String hostname, String hostPort, AssignServicePortCallBack assignServicePortCallBack, ClassLoader callerClassLoader, String streamingAttachmentTempDir) {
        assignCommonServicePort(hostname, hostPort, assignServicePortCallBack, callerClassLoader, streamingAttachmentTempDir, false);
    }

    /**
     * Runs under the class lock. The same location with forcedNew false succeeds at once with the
     * existing port and no warnings, on the caller's thread. An unparsable port number throws
     * NumberFormatException, an IllegalArgumentException, which is reported through notifyFail.
     */
    public synchronized static void assignCommonServicePort(String hostname, String hostPort, AssignServicePortCallBack assignServicePortCallBack, ClassLoader callerClassLoader, String streamingAttachmentTempDir, boolean forcedNew) {
        streamingAttachmentTempDirOverride = streamingAttachmentTempDir;
        
        String ip = getIPAddress(hostname);
        try {
            
            String newPortLocation = getWsdlLocationUrl(ip, hostPort);
            if (newPortLocation.equals(theServicePortLocation) && !forcedNew) {
                assignServicePortCallBack.assignServicePortSucceeded(getServicePort(), new SecurityWarnings());
            } else {
                // Recorded before the worker starts, so any earlier worker still running will find
                // it has been superseded.
                mostRecentPortAssignmentRequestLocation = newPortLocation;
                createServicePortProcess(newPortLocation, assignServicePortCallBack, hostname, callerClassLoader);
            }
            
        } catch (IllegalArgumentException e) {
            notifyFail(assignServicePortCallBack, new ServiceException(e));
        }
    }
    
    /**
     * SSL setup runs on the caller's thread; if it fails, the error is reported and no worker
     * starts.
     */
    private static void createServicePortProcess (final String newPortLocation, final AssignServicePortCallBack assignServicePortCallBack, final String hostname, ClassLoader callerClassLoader) {
        try {
            initSSL(hostname, assignServicePortCallBack);
        } catch (SSLManagerException e1) {
            notifyFail(assignServicePortCallBack, new ServiceException(e1));
            return;
        }
        
        initMetro();
        
        Thread createPortProcess = new Thread("Create SOAP Service Port based upon " + newPortLocation) {
            @Override
            public void run() {
                super.run();
                
                SecurityWarnings warnings = new SecurityWarnings();
                
                CLCServerApi newServicePort = null;
                try {
                    newServicePort = createServicePort(newPortLocation);
                    // An older request reports a superseded failure that names the newer location.
                    if (newPortLocation.equals(mostRecentPortAssignmentRequestLocation)) {
                        setService(newServicePort, newPortLocation);

                        // These only add warnings; the port is still handed over.
                        if(isSsl()) {
                            if(SSLManager.getInstance().isHostnameMistmatch()) {
                                warnings.addWarning("Hostname in certificate does not match the hostname connected to (" + hostname +")");
                            }
                            if(!SSLManager.getInstance().getLastCertificate().isValid())
                                warnings.addWarning("Certificate seems to have expired");
                        }
                        
                        assignServicePortCallBack.assignServicePortSucceeded(newServicePort, warnings);
                    } else {
                        newServicePort = null;
                        notifyFail(assignServicePortCallBack, new ServiceException("Request for " + newPortLocation + " was superseded by " + mostRecentPortAssignmentRequestLocation));
                    }
                    
                } catch (ServiceException e) {
                    notifyFail(assignServicePortCallBack, e);
                    
                } catch (Exception e) {
                    
                    // The message text alone separates a server that lacks an operation from other
                    // errors.
                    boolean isIncompatibleSoapApi = (e.getMessage() != null && e.getMessage().indexOf("no corresponding wsdl operation with name") > -1);
                    if (isIncompatibleSoapApi) {
                        notifyFail(assignServicePortCallBack, new IncompatibleSoapApiException(e));
                    } else {
                        notifyFail(assignServicePortCallBack, new ServiceException(e));
                    }
                    
                } catch (Error e) {
                    
                    // Any other Error is rethrown and ends the worker with no callback.
                    if (e.getMessage() != null && e.getMessage().indexOf("Undefined operation") > -1) {
                        notifyFail(assignServicePortCallBack, new IncompatibleSoapApiException(e));
                    } else {
                        throw e;
                    }
                } finally {
                    // Runs after every outcome. If this request is still the latest, a failed
                    // build clears the port and its location so a dead port is not reused.
                    if (mostRecentPortAssignmentRequestLocation.equals(newPortLocation)) {
                        if(newServicePort == null)
                            setService(newServicePort, "");
                        else
                            setService(newServicePort, newPortLocation);
                    }
                }                
            }
        };
        // Lookups that use the thread context class loader then see the caller's classes.
        createPortProcess.setContextClassLoader(callerClassLoader);
        createPortProcess.start();
    }
    
    
    private static void notifyFail(AssignServicePortCallBack listener, ServiceException e) {
        listener.assignServicePortFailed(e);
    }
    
    private static void initMetro() {
    }
    
    /**
     * The factory and verifier become JVM-wide HttpsURLConnection defaults, so every later https
     * connection in the process uses them.
     */
    private static void initSSL(String hostname, AssignServicePortCallBack assignServicePortCallBack) throws SSLManagerException {
        sslManager = SSLManager.getInstance();
        SSLSocketFactory f = sslManager.getSSLContext().getSocketFactory();
        sslManager.setRequestedHostname(hostname);
        HostnameVerifier hv = sslManager.getHostnameVerifier();
        
        HttpsURLConnection.setDefaultHostnameVerifier(hv);
        HttpsURLConnection.setDefaultSSLSocketFactory(f);
    }
    
    /**
     * Uses the same class lock as assignCommonServicePort, so the port and its location change
     * together.
     */
    private static synchronized void setService(CLCServerApi servicePort, String portLocation) {
        theServicePort = servicePort;
        theServicePortLocation = portLocation;
    }
    
    /**
     * The maintained HTTP session is what keeps the login across calls; the headers come from
     * SoapHeaderHolder.
     */
    private static CLCServerApi createServicePort(String newPortLocation) throws ServiceException {
        CLCServerApi sPort = null;
        
        MTOMFeature mtomFeature = new MTOMFeature();
        StreamingAttachmentFeature streamingAttachmentFeature = new StreamingAttachmentFeature(streamingAttachmentTempDirOverride, true, 10000000L);
        
        sPort = getService(newPortLocation).getCLCServerPort(mtomFeature, streamingAttachmentFeature);
        BindingProvider bindingProvider = (BindingProvider)sPort;
        Map<String, Object> ctxt = bindingProvider.getRequestContext();
        ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        ctxt.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);
        
        Map<String, List<String>> httpHeaders = SoapHeaderHolder.getInstance().headerMap();
        ctxt.put(MessageContext.HTTP_REQUEST_HEADERS, httpHeaders);

        setTimeout(ctxt);

        return sPort;
    }
    
    private static void setTimeout(Map<String, Object> ctxt) {
        // Sets both the Metro keys and the JDK-internal JAX-WS keys, plus the default URL connection timeouts
        int timeout = 2000000;
        int connectTimeout = timeout;
        int requestTimeout = timeout;
        String CONNECT_TIMEOUT_ALTERNATIVE_KEY = "com.sun.xml.internal.ws.connect.timeout";
        String REQUEST_TIMEOUT_ALTERNATIVE_KEY = "com.sun.xml.internal.ws.request.timeout";
        ctxt.put("com.sun.xml.ws.connect.timeout", connectTimeout);
        ctxt.put("com.sun.xml.ws.request.timeout", requestTimeout);
        System.setProperty("sun.net.client.defaultConnectTimeout", ""+connectTimeout);
        System.setProperty("sun.net.client.defaultReadTimeout", ""+requestTimeout);
        ctxt.put(CONNECT_TIMEOUT_ALTERNATIVE_KEY, connectTimeout);
        ctxt.put(REQUEST_TIMEOUT_ALTERNATIVE_KEY, requestTimeout);
    }
    
    
    private static String getWsdlLocationUrl(String host, String newHostPort) {
        // The returned location has no scheme; getService prefixes http or https
        return uriString("foo", host, Integer.parseInt(newHostPort)).substring("foo".length()) + "/CLCServer/CLCSOAPServices?wsdl";
    }
    
    /**
     * The IllegalArgumentException reaches assignCommonServicePort's catch and is reported as a
     * failure.
     */
    private static String uriString(String protocol, String host, int port) {
        try {
            URI uri = new URI(protocol, null, host, port, null, null, null);
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid uri parts", e);
        }
    }
    
    public static boolean isSsl() {
        return ssl;
    }
}
