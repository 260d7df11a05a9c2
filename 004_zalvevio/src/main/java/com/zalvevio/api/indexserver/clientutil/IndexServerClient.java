/*
 * A JAX-WS service client for the index server web service: it points at a WSDL document and hands
 * out typed IndexServer proxies through Service.getPort. The static initializer resolves a default
 * WSDL URL once per class load. The no-argument constructor uses that URL, while the two-argument
 * constructor takes the caller's WSDL URL and service name, as ServicePortFactory does. Both port
 * getters request the same IndexServerImplPort port, and the second one also applies optional
 * WebServiceFeature settings.
 */
package com.zalvevio.api.indexserver.clientutil;

import com.zalvevio.api.indexserver.IndexServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "IndexServer",
                  targetNamespace = "http://indexserver.api.zalvevio.com/",
                  wsdlLocation = "file:/Users/devuser/Documents/Workspaces/trunk/app-server/build/soap/server/IndexServerService.wsdl")
public class IndexServerClient extends Service {

    /**
     * Null when the URL could not be built; the no-argument constructor then passes null to
     * Service as the WSDL location.
     */
    private final static URL INDEXSERVERSERVICE_WSDL_LOCATION;

    private final static Logger LOGGER = Logger.getLogger(IndexServerClient.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = IndexServerClient.class.getResource(".");
            // The spec is an absolute file URL with an absolute path, so the class-relative base
            // from getResource does not change the result.
            url = new URL(baseUrl, "file:/Users/devuser/Documents/Workspaces/trunk/app-server/build/soap/server/IndexServerService.wsdl");
        } catch (MalformedURLException e) {
            // A malformed URL is only logged; url stays null and class initialization still
            // completes.
            LOGGER.warning("Failed to create URL for the wsdl Location: 'file:/Users/devuser/Documents/Workspaces/trunk" +
                           "/app-server/build/soap/server/IndexServerService.wsdl', retrying as a local file");
            LOGGER.warning(e.getMessage());
        }
        INDEXSERVERSERVICE_WSDL_LOCATION = url;
    }

    public IndexServerClient(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public IndexServerClient() {
        super(INDEXSERVERSERVICE_WSDL_LOCATION, new QName("http://indexserver.api.zalvevio.com/", "IndexServer"));
    }

    /**
     *
     * @return returns IndexServer
     */
    @WebEndpoint(name = "IndexServerImplPort")
    public IndexServer getIndexServerPort() {
        // Each call asks Service for a new proxy bound to the IndexServerImplPort port in the
        // service namespace.
        return super.getPort(new QName("http://indexserver.api.zalvevio.com/", "IndexServerImplPort"), IndexServer.class);
    }

    /**
     *
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter
     *                 will have their default values.
     * @return returns IndexServer
     */
    @WebEndpoint(name = "IndexServerPort")
    public IndexServer getIndexServerServerPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://indexserver.api.zalvevio.com/", "IndexServerImplPort"), IndexServer.class, features);
    }

}
