/*
 * JAX-WS client for the CLCScienceServerService SOAP service: the Service base reads the WSDL at
 * the given URL when constructed, and both getters return a typed CLCServerApi proxy for the
 * CLCScienceServerPort port.
 */
package com.zalvevio.api.server.facade.impl.service;

import com.zalvevio.server.soap.CLCServerApi;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.MTOMFeature;

@WebServiceClient(name = "CLCScienceServerService",
targetNamespace = "http://soap.zalvevio.com/")
public class CLCScienceServerService
        extends Service {

    private QName portName = new QName("http://soap.zalvevio.com/", "CLCScienceServerPort");

    public CLCScienceServerService(URL serviceUrl, QName qName) {
        super(serviceUrl, qName);
    }

    /**
     *
     * @return
     *     returns CLCServerApi
     */
    @WebEndpoint(name = "CLCScienceServerPort")
    public CLCServerApi getCLCServerPort() {
        return super.getPort(portName, CLCServerApi.class);
    }

    /**
     *
     * @param mtomFeature
     * @param streamingAttachmentFeature
     * @return
     *     returns CLCServerApi
     */
    @WebEndpoint(name = "CLCScienceServerPort")
    public CLCServerApi getCLCServerPort(MTOMFeature mtomFeature, StreamingAttachmentFeature streamingAttachmentFeature) {
        // ServicePortKeeper uses this variant, so the proxy sends attachments with MTOM and
        // streams them rather than holding them whole.
        return super.getPort(portName, CLCServerApi.class, mtomFeature, streamingAttachmentFeature);
    }

}
