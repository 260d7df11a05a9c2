/*
 * Wraps the SOAP port obtained from a CLCScienceServerService, with MTOM and streaming attachments
 * turned on. It configures the port's request context once, in the constructor: the HTTP session
 * is kept across calls, the request headers come from SoapHeaderHolder, and uploads are sent in
 * chunks. getApi hands out that single configured port.
 */
package com.zalvevio.api.clientserver.bridge;

import com.zalvevio.api.server.facade.impl.service.CLCScienceServerService;
import com.zalvevio.api.server.facade.impl.service.SoapHeaderHolder;
import com.zalvevio.server.soap.CLCServerApi;
import com.sun.xml.ws.developer.StreamingAttachmentFeature;

import java.net.MalformedURLException;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.soap.MTOMFeature;

public class SessionApi {

	private CLCServerApi clcServerPort;

	public SessionApi(CLCScienceServerService service) {
		MTOMFeature mtomFeature = new MTOMFeature();
		// The arguments are no attachment directory, eager parsing, and an in-memory threshold of
		// 10,000,000 bytes.
		StreamingAttachmentFeature streamingAttachmentFeature = new StreamingAttachmentFeature(null, true, 10000000);
		clcServerPort = service.getCLCServerPort(mtomFeature, streamingAttachmentFeature);

		// Setup lower level 'plumbing' for our calls...
		// --> (1) Use progressive transfer
		// --> (2) Connection shall not be closed between calls

		// Get the contextClientPort
		Map<String, Object> ctxt = ((BindingProvider) clcServerPort).getRequestContext();
		// Keep session alive
		ctxt.put("javax.xml.ws.session.maintain", Boolean.TRUE);
		// Add SOAP headers
		ctxt.put("javax.xml.ws.http.request.headers", SoapHeaderHolder.getInstance().headerMap());
		// The headers are those SoapHeaderHolder supplies when this object is built.
		ctxt.put("javax.xml.ws.session.maintain", Boolean.TRUE);
		// Progressive upload
		ctxt.put("com.sun.xml.ws.transport.http.client.streaming.chunk.size", Integer.valueOf(8192));
	}

	/**
	 * Each call builds a new port, although ServerPort reuses its cached service. A
	 * MalformedURLException raised while creating that service propagates.
	 */
	public SessionApi(ServerPort serverPort) throws MalformedURLException {
		this(serverPort.getService());
	}

	public CLCServerApi getApi() {
		return clcServerPort;
	}
}
