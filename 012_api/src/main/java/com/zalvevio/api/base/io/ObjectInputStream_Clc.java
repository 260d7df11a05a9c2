/*
 * Deserializes objects, giving its superclass the plugin class loader from ApplicationContext when
 * that is set and otherwise the loader that loaded this class.
 */
package com.zalvevio.api.base.io;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.data.streams.ClassLoaderObjectInputStream;

import java.io.IOException;
import java.io.InputStream;

public class ObjectInputStream_Clc extends ClassLoaderObjectInputStream
{
	public ObjectInputStream_Clc(InputStream theStream) throws IOException
	{
		super(theStream,
				ApplicationContext.PLUGIN_CLASS_LOADER != null
						? ApplicationContext.PLUGIN_CLASS_LOADER
						: ObjectInputStream_Clc.class.getClassLoader());
	}
}
