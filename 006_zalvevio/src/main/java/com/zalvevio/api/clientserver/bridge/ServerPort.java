/*
 * Describes one server endpoint by protocol, host, port and web application name, and builds a
 * SOAP service client for it on demand. getService creates the client on its first call under the
 * instance lock and then returns the cached one. createService picks the WSDL URL. With no
 * protocol it first probes the host and port and uses the protocol, host and port the probe
 * reports; with a protocol given, or when the probe fails, it builds the URL from the stored
 * values. equals and hashCode cover the four settings but not the cached client.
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

	/**
	 * Used when hostApplicationName is empty; it becomes the path segment before
	 * "/CLCSOAPServices?wsdl".
	 */
	private static final String WEPAPPLICATION_NAME_DEFAULT = "CLCServer";
	/**
	 * Only reached when no protocol was given and the connection probe failed.
	 */
	private static final String PROTOCOL_DEFAULT = "http";

	/**
	 * Stays null until the first successful getService call, then is reused for the life of this
	 * object.
	 */
	private CLCScienceServerService service;

	private String protocol;
	private String host;
	private String port;
	private String hostApplicationName;

	/**
	 * Empty protocol and application name mean createService will probe the server and use the
	 * default application name.
	 */
	public ServerPort(String host, String port) {
		this.init("", host, port, "");
	}

	public ServerPort(String protocol, String host, String port) {
		this.init(protocol, host, port, "");
	}

	public ServerPort(String protocol, String host, String port, String hostApplicationName) {
		this.init(protocol, host, port, hostApplicationName);
	}

	/**
	 * protocol and hostApplicationName must be non-null, because createService calls isEmpty on
	 * both.
	 */
	private void init(String protocol, String host, String port, String hostApplicationName) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.hostApplicationName = hostApplicationName;
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. If createService throws,
	 * the field stays null and the next call tries again.
	 */
	public synchronized CLCScienceServerService getService() throws MalformedURLException {
		if (service == null) {
			service = createService();
		}
		return service;
	}

	private CLCScienceServerService createService() throws MalformedURLException {
		// For example, an empty name gives the path "/CLCServer/CLCSOAPServices?wsdl".
		String appName = hostApplicationName.isEmpty() ? WEPAPPLICATION_NAME_DEFAULT : hostApplicationName;

		if (protocol.isEmpty()) {
			// No protocol given: probe the server and use the protocol, host and port it answers on
			try {
				// A non-numeric port makes parseInt throw NumberFormatException, which the catch
				// below handles like a failed probe. The URL then uses the probe's protocol, host
				// and port rather than the given ones.
				ConnectionTestResult testConnection = HttpUtils.testConnection(host, Integer.parseInt(port), false);
				String serviceUrl = UriUtil.uriString(testConnection.getProtocol(), testConnection.getHost(),
						testConnection.getPort()) + "/" + appName + "/CLCSOAPServices?wsdl";
				return new CLCScienceServerService(new URL(serviceUrl),
						new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
			} catch (NumberFormatException | MalformedRedirectURLException | IOException | UnknownProtocolException
					| UnknownResponseCode | MaxRedirectsException e) {
				// The failure is only logged, and control falls through to build the URL from the
				// stored values.
				LOGGER.warn("Unable to check connect to host {} on port {}, fallback to default url", host, port, e);
			}
		}

		// For example, host "srv", port "8080" and no protocol give UriUtil.uriString("http",
		// "srv", "8080") + "/CLCServer/CLCSOAPServices?wsdl". Here the port string is used as
		// given, without parsing.
		String proto = protocol.isEmpty() ? PROTOCOL_DEFAULT : protocol;
		String serviceUrl = UriUtil.uriString(proto, host, port) + "/" + appName + "/CLCSOAPServices?wsdl";
		// A MalformedURLException from building the URL propagates out through getService.
		return new CLCScienceServerService(new URL(serviceUrl),
				new QName("http://soap.zalvevio.com/", "CLCScienceServerService"));
	}

	/**
	 * Combines the four settings with multiplier 31, matching the fields equals compares. The
	 * cached service is left out, so creating it does not change the hash.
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

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ServerPort other = (ServerPort) obj;
		if (host == null) {
			if (other.host != null) {
				return false;
			}
		} else if (!host.equals(other.host)) {
			return false;
		}
		if (hostApplicationName == null) {
			if (other.hostApplicationName != null) {
				return false;
			}
		} else if (!hostApplicationName.equals(other.hostApplicationName)) {
			return false;
		}
		if (port == null) {
			if (other.port != null) {
				return false;
			}
		} else if (!port.equals(other.port)) {
			return false;
		}
		if (protocol == null) {
			if (other.protocol != null) {
				return false;
			}
		} else if (!protocol.equals(other.protocol)) {
			return false;
		}
		return true;
	}


}
