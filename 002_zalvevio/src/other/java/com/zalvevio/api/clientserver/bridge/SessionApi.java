/*
 * Opens a SOAP port from a CLCScienceServerService and configures its request context once, in the
 * constructor. The port gets MTOM with streaming attachments, session maintenance, the shared HTTP
 * headers from SoapHeaderHolder, and a chunk size for streamed HTTP requests. getApi returns that
 * configured port.
 */
package com.zalvevio.api.clientserver.bridge;

import com.zalvevio.api.server.facade.impl.service.CLCScienceServerService;
import com.zalvevio.api.server.facade.impl.service.SoapHeaderHolder;
import com.zalvevio.server.soap.CLCServerApi;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.net.MalformedURLException;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.MTOMFeature;

public class SessionApi
{
  private CLCServerApi clcServerPort;

  public SessionApi(final CLCScienceServerService apiService)
  {
    clcServerPort = apiService.getCLCServerPort(new MTOMFeature(), new StreamingAttachmentFeature(null, true, 10000000L));
    final Map<String, Object> requestContext = ((BindingProvider) clcServerPort).getRequestContext();
    // Session maintenance keeps the HTTP session across calls on this port, so a login made
    // through it also applies to later calls.
    requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
    // The headers come from the SoapHeaderHolder singleton and are sent with the requests made on
    // this port.
    requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, SoapHeaderHolder.getInstance().headerMap());
    requestContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
    requestContext.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", 8192);

  }

  public SessionApi(final ServerPort serverPort) throws MalformedURLException
  {
    // This can throw MalformedURLException while ServerPort builds the service on its first use.
    this(serverPort.getService());
  }

  public CLCServerApi getApi()
  {
    return clcServerPort;
  }
}
