package com.zalvevio.server.model.plugin;

import com.zalvevio.client.thin.model.admin.ThinPluginDescripterBinaryIcon;
import com.zalvevio.server.model.SOAPBinaryData;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

/**
 * A plugin descriptor whose icon is sent as a binary SOAP attachment rather than as a base64
 * string inside the XML.
 */
public class ThinPluginDescripterAttachment extends ThinPluginDescripterBinaryIcon {

	private static final long serialVersionUID = 1L;

	private SOAPBinaryData iconAttachment;

	public ThinPluginDescripterAttachment() {
	}

	/**
	 * Copies every bean property of the given descriptor. The icon attachment is set separately.
	 */
	public ThinPluginDescripterAttachment(ThinPluginDescripterBinaryIcon descriptor) {
		copyProperties(descriptor);
	}

	private void copyProperties(ThinPluginDescripterBinaryIcon descriptor) {
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(ThinPluginDescripterBinaryIcon.class, Object.class);
			for (PropertyDescriptor property : beanInfo.getPropertyDescriptors()) {
				if (property.getReadMethod() != null && property.getWriteMethod() != null) {
					property.getWriteMethod().invoke(this, property.getReadMethod().invoke(descriptor));
				}
			}
		} catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
			throw new IllegalStateException("Unable to copy plugin descriptor", e);
		}
	}

	public SOAPBinaryData getIconAttachment() {
		return iconAttachment;
	}

	public void setIconAttachment(SOAPBinaryData iconAttachment) {
		this.iconAttachment = iconAttachment;
	}
}
