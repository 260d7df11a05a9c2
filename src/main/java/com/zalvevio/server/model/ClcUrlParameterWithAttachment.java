package com.zalvevio.server.model;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlMimeType;

/**
 * A ClcUrlParameter that carries the file it names as a SOAP attachment. The server stores the
 * attachment under the parameter's resource name.
 */
public class ClcUrlParameterWithAttachment extends ClcUrlParameter {

	@XmlMimeType("application/octet-stream")
	public DataHandler dataHandler;

	public ClcUrlParameterWithAttachment() {
	}
}
