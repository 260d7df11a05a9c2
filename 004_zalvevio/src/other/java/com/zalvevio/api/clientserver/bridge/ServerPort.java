/*
 * Holds the protocol, host, port and web application name of a server and lazily builds one
 * CLCScienceServerService from them, pointed at the CLCSOAPServices WSDL under that application.
 * getService creates the service on the first call and returns the cached instance afterwards.
 * When no protocol was given, createService first probes the host to learn the protocol, host and
 * port to use. If the probe fails, it falls back to http with the given host and port. Equality
 * and hashing cover only the four configuration strings.
 */
package com.zalvevio.api.clientserver.bridge;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.UriUtil;
import com.zalvevio.api.clientserver.tools.http.ConnectionTestResult;
import com.zalvevio.api.clientserver.tools.http.HttpUtils;
import com.zalvevio.api.clientserver.tools.http.MalformedRedirectURLException;
import com.zalvevio.api.clientserver.tools.http.MaxRedirectsException;
import com.zalvevio.api.clientserver.tools.http.UnknownProtocolException;
import com.zalvevio.api.clientserver.tools.http.UnknownResponseCode;
import com.zalvevio.api.server.facade.impl.service.CLCScienceServerService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

import org.slf4j.Logger;

public class ServerPort {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ServerPort.class);

    public ServerPort(String host, String port) {
        init("", host, port, "");
    }

    public ServerPort(String protocol, String host, String port) {
        init(protocol, host, port, "");
    }

    public ServerPort(String protocol, String host, String port, String hostApplicationName) {
        init(protocol, host, port, hostApplicationName);
    }

    private void init(String protocol, String host, String port, String hostApplicationName) {
        this.protocol=protocol;
        this.host=host;
        this.port=port;
        this.hostApplicationName=hostApplicationName;
    }

    /**
     * Synchronized so that concurrent first calls build only one service; a MalformedURLException
     * from createService leaves service null, so the next call tries again.
     */
    public synchronized CLCScienceServerService getService() throws MalformedURLException {
            if ( null == service ) {
                service = createService();
            }
            return service;
    }

	//only contact host to detect protocol and port when no protocol is set
	//otherwise use the specified protocol
    private CLCScienceServerService createService() throws MalformedURLException {
    	// An empty application name means the default "CLCServer" path segment is used instead.
    	String applicationName= hostApplicationName.isEmpty() ? WEPAPPLICATION_NAME_DEFAULT:hostApplicationName;
        	if(protocol.isEmpty()) { //no protocol given
        		try { //trying to guess protocol and port to use
					// A non-numeric port makes parseInt throw NumberFormatException, which the
					// catch below turns into the fallback path rather than an error for the
					// caller.
					ConnectionTestResult connectionTestResult = HttpUtils.testConnection(host, Integer.parseInt(port), false);					
					String url= UriUtil.uriString(connectionTestResult.getProtocol(), connectionTestResult.getHost(), connectionTestResult.getPort())
							+ "/"  +applicationName+ "/" + "CLCSOAPServices?wsdl";
					QName qName = new QName("http://soap.zalvevio.com/", "CLCScienceServerService");
	                // MalformedURLException is an IOException, so a bad URL built from the probe
	                // result is also caught here and ends in the fallback.
	                return new CLCScienceServerService(new URL(url), qName);
				} catch (NumberFormatException | MalformedRedirectURLException | IOException | UnknownProtocolException
						| UnknownResponseCode | MaxRedirectsException e) {
					LOGGER.warn("Unable to check connect to host {} on port {}, fallback to default url", host, port, e);					
				}
        	}
        	//if check failed or was skip fallback to browse server using selected protocol (default to http)
        	String protocolToUse = protocol.isEmpty()?PROTOCOL_DEFAULT:protocol;
        	// For example, protocol "", host "srv", port "7777" and no application name, after a
        	// failed probe, give the result of UriUtil.uriString("http", "srv", "7777") followed
        	// by "/CLCServer/CLCSOAPServices?wsdl".
        	String url= UriUtil.uriString(protocolToUse, host, port)
					+ "/"  +applicationName+ "/" + "CLCSOAPServices?wsdl";
			QName qName = new QName("http://soap.zalvevio.com/", "CLCScienceServerService");
            return new CLCScienceServerService(new URL(url), qName);
}

	private static final String WEPAPPLICATION_NAME_DEFAULT="CLCServer";
	private static final String PROTOCOL_DEFAULT="http";
    /**
     * Cached result of createService, filled on the first getService call and never reset in this
     * class.
     */
    private CLCScienceServerService service;
	private String protocol;
    private String host;
    private String port;
	private String hostApplicationName;


    /**
     * The cached service is left out, so two instances with the same settings are equal and hash
     * alike whether or not either has built its service yet; null fields hash as 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((host == null) ? 0 : host.hashCode());
        result = prime * result + ((hostApplicationName == null) ? 0 : hostApplicationName.hashCode());
        result = prime * result + ((port == null) ? 0 : port.hashCode());
        result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
        return result;
    }

    /**
     * Compares the same four fields that hashCode uses, with two null values counting as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ServerPort other = (ServerPort) obj;
        if (host == null) {
            if (other.host != null)
                return false;
        } else if (!host.equals(other.host))
            return false;
        if (hostApplicationName == null) {
            if (other.hostApplicationName != null)
                return false;
        } else if (!hostApplicationName.equals(other.hostApplicationName))
            return false;
        if (port == null) {
            if (other.port != null)
                return false;
        } else if (!port.equals(other.port))
            return false;
        if (protocol == null) {
            if (other.protocol != null)
                return false;
        } else if (!protocol.equals(other.protocol))
            return false;
        return true;
    }

}
