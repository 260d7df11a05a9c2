package com.zalvevio.server.model;

import com.zalvevio.server.model.plugin.ThinPluginDescripterAttachment;

/**
 * Names, through its properties, the server-side subclasses that SOAP calls send where the
 * interface declares their client-side base class, so that they are part of the SOAP binding.
 */
public class SoapWhitelist {

	private SOAPBinaryData binaryData;
	private ClcUrlParameterWithAttachment clcUrlParameterWithAttachment;
	private ThinPluginDescripterAttachment pluginDescriptorAttachment;

	public SoapWhitelist() {
	}

	public SOAPBinaryData getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(SOAPBinaryData binaryData) {
		this.binaryData = binaryData;
	}

	public ClcUrlParameterWithAttachment getClcUrlParameterWithAttachment() {
		return clcUrlParameterWithAttachment;
	}

	public void setClcUrlParameterWithAttachment(ClcUrlParameterWithAttachment clcUrlParameterWithAttachment) {
		this.clcUrlParameterWithAttachment = clcUrlParameterWithAttachment;
	}

	public ThinPluginDescripterAttachment getPluginDescriptorAttachment() {
		return pluginDescriptorAttachment;
	}

	public void setPluginDescriptorAttachment(ThinPluginDescripterAttachment pluginDescriptorAttachment) {
		this.pluginDescriptorAttachment = pluginDescriptorAttachment;
	}
}
