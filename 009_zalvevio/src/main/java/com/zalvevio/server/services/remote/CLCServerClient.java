package com.zalvevio.server.services.remote;

import com.zalvevio.server.soap.CLCServerApi;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "CLCScienceServerService", targetNamespace = "http://soap.zalvevio.com/", wsdlLocation = "file:/Users/devuser/Documents/Workspaces/trunk/CLC-server/build/soap/server/CLCScienceServerService.wsdl")
public class CLCServerClient
    extends Service
{

	private static final String[] strings;
	// Decodes the obfuscated string constants
	static {
		String[] encoded = { "", "", "", "" };
		String[] decoded = new String[4];
		for (int j = 0; j < encoded.length; j++) {
			char[] chars = encoded[j].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				chars[k] = (char)(chars[k] ^ "*FR\u000e/".charAt(k % 5));
			}
			decoded[j] = new String(chars).intern();
		}
		strings = decoded;
	}

    private final static URL CLCSCIENCESERVERSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(com.zalvevio.server.services.remote.CLCServerClient .class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = com.zalvevio.server.services.remote.CLCServerClient .class.getResource("");
            url = new URL(baseUrl, strings[3]);
        } catch (MalformedURLException e) {
            char[] message = "".toCharArray();
            for (int k = 0; k < message.length; k++) {
                message[k] = (char)(message[k] ^ "*FR\u000e/".charAt(k % 5));
            }
            logger.warning(new String(message).intern());
            logger.warning(e.getMessage());
        }
        CLCSCIENCESERVERSERVICE_WSDL_LOCATION = url;
    }

    public CLCServerClient(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CLCServerClient() {
        super(CLCSCIENCESERVERSERVICE_WSDL_LOCATION, new QName(strings[1], strings[2]));
    }

    /**
     * 
     * @return
     *     returns CLCServerApi
     */
    @WebEndpoint(name = "CLCScienceServerPort")
    public CLCServerApi getCLCScienceServerPort() {
        return super.getPort(new QName(strings[1], strings[0]), CLCServerApi.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns CLCServerApi
     */
    @WebEndpoint(name = "CLCScienceServerPort")
    public CLCServerApi getCLCScienceServerPort(WebServiceFeature... features) {
        return super.getPort(new QName(strings[1], strings[0]), CLCServerApi.class, features);
    }

}
