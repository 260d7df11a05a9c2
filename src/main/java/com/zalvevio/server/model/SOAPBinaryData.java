package com.zalvevio.server.model;

import com.zalvevio.client.thin.model.ThinBinaryData;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlMimeType;

/**
 * Binary data sent over SOAP. The bytes travel as an attachment through the data handler; the
 * name comes from ThinBinaryData.
 */
public class SOAPBinaryData extends ThinBinaryData {

	@XmlMimeType("application/octet-stream")
	public DataHandler dataHandler;

	public SOAPBinaryData() {
	}
}
