/*
 * Builds SOAP client ports and facades for a remote server at a given host and port.
 * createServicePort takes a service object from a shared, size-limited cache of ServerPort entries
 * keyed by host and port. It then opens a port with MTOM and attachment streaming and sets
 * session, header, chunking and timeout properties on the port's request context.
 * createServiceFacade wraps that port, together with user credentials, in a ThinFacade.
 */
package com.zalvevio.server.services.remote;

import com.zalvevio.api.clientserver.bridge.ServerPort;
import com.zalvevio.api.server.facade.impl.service.CLCScienceServerService;
import com.zalvevio.api.server.facade.impl.service.SoapHeaderHolder;
import com.zalvevio.client.thin.model.exceptions.IncompatibleSoapApiException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.soap.CLCServerApi;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOMFeature;

	public class ServicePortFactory {

	    /**
	     * Shared across threads; getCachedService locks the list itself, so its contains, add and
	     * indexOf steps happen as one unit.
	     */
	    private static List<ServerPort> serverPorts = Collections.synchronizedList(new ArrayList<ServerPort>());
	    private static int maxPorts = 100;

	    /**
	     * Returns the cached entry equal to the requested host and port, so repeated connections
	     * to one server reuse the same ServerPort and its service.
	     */
	    private static CLCScienceServerService getCachedService(String host, String port) throws Exception {
	        final ServerPort cachedPort;
	        synchronized (serverPorts) {
	            final ServerPort p = new ServerPort(host, port);
	            if (!serverPorts.contains(p)) {
	                cachePort(p);
	            }
	            // indexOf cannot return -1 here, because a missing entry was added inside the same
	            // lock.
	            cachedPort = serverPorts.get(serverPorts.indexOf(p));
	        }
	        return toService(cachedPort);
	    }

	    private static CLCScienceServerService toService(ServerPort p) throws MalformedURLException {
	        return p.getService();
	    }

	    private static final void cachePort(ServerPort p) {
	        // The oldest entry is dropped first. The size check runs before the add, so the list
	        // can reach 101 entries: at 101, one entry is removed and the new one brings the count
	        // back to 101.
	        if (serverPorts.size() > maxPorts) serverPorts.remove(0);
	        serverPorts.add(p);
	    }

	    /**
	     * @throws ServiceException any error
	     */
	    public static ThinFacade createServiceFacade(String host, String port, String userName, String password) throws ServiceException {
	        CLCServerApi portE = createServicePort(host, port);
	        return new ThinFacade(userName, password, portE);
	    }

	    public static CLCServerApi createServicePort(String host, String port) throws ServiceException {
	        try {
	            MTOMFeature mtom = new MTOMFeature();
	            StreamingAttachmentFeature saf = new StreamingAttachmentFeature(null, true, 4000000L);
	            final CLCScienceServerService service = getCachedService(host, port);
	            CLCServerApi portE = service.getCLCServerPort(mtom, saf);
	            Map<String, Object> requestContext = ((BindingProvider) portE).getRequestContext();

	            // Maintain the session across multiple separate calls.
	            requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
	            // The headers held by SoapHeaderHolder are sent as HTTP request headers on every
	            // call through this port.
	            Map<String, List<String>> headerMap = SoapHeaderHolder.getInstance().headerMap();
	            requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, headerMap);

	            // Streaming chunk size for the HTTP transport
	            requestContext.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);

	            // Connect and request timeouts of two minutes
	            requestContext.put("com.sun.xml.ws.connect.timeout", 2 * 60 * 1000);
	            requestContext.put("com.sun.xml.ws.request.timeout", 2 * 60 * 1000);

	            return portE;
	        } catch (Error error) {
	            // An Error whose message names an undefined operation is reported as an
	            // incompatible SOAP API. Other Errors propagate unchanged, and any Exception
	            // becomes a ServiceException naming the host and port.
	            if (error.getMessage() != null && error.getMessage().indexOf("Undefined operation") > -1) {
	                throw new IncompatibleSoapApiException(error);
	            }
	            throw error;
	        } catch (Exception e) {
	            throw new ServiceException(e, "Error connecting to server '" + host + ":" + port + "'");
	        }
	    }

	}
