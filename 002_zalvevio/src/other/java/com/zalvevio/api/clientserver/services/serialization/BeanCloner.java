/*
 * Deep-copies a bean by writing it to an in-memory byte array and reading it back. An optional
 * class loader becomes the thread context loader only while the copy runs, and the previous loader
 * is restored in a finally block. The bytes never leave memory, and each clone uses its own
 * streams.
 */
package com.zalvevio.api.clientserver.services.serialization;

import com.zalvevio.api.clientserver.tools.persistence.StreamSerializerOStream;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A set of methods for cloning Java Beans.<br/>
 * Serializable beans are cloned through {@link StreamSerializerOStream}; all others, and serializable beans that fail there, through the
 * XMLEncoder/Decoder.
 */
public class BeanCloner
{

	/**
	 * With no loader, the thread context loader stays untouched and XMLDecoder resolves classes
	 * its default way.
	 */
	public static <T> T beanClone(T bean)
	{
		return beanClone(bean, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T beanClone(final T bean, final ClassLoader contextClassLoader)
	{
		// A null bean fails this instanceof test, so it takes the XML route.
		if (bean instanceof Serializable)
		{
			try
			{
				return beanCloneOStream(bean, contextClassLoader);
			}
			catch (final ClassNotFoundException e)
			{
				// The stream method reassigns only its own parameter, so the fallback starts again
				// from the caller's original bean.
				return beanCloneJSR57(bean, contextClassLoader);
			}
			catch (final IOException e)
			{
				// Like the ClassNotFoundException case, an I/O failure falls back to XML, so
				// callers never see a checked exception from cloning.
				return beanCloneJSR57(bean, contextClassLoader);
			}
		}
		return beanCloneJSR57(bean, contextClassLoader);
	}

	private static <T> T beanCloneOStream(T bean, final ClassLoader contextClassLoader) throws IOException, ClassNotFoundException
	{
		// The loader is saved before any switch so the finally block can put it back even when
		// serialization throws. It is restored only if it was changed.
		final ClassLoader threadContextLoader = Thread.currentThread().getContextClassLoader();
		try
		{
			if (contextClassLoader != null)
			{
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}

			InputStream simpleInput = null;
			final ByteArrayOutputStream simpleOutputStream = new ByteArrayOutputStream();
			final StreamSerializerOStream soStream = new StreamSerializerOStream();
			soStream.serialize(bean, simpleOutputStream);
			simpleInput = new ByteArrayInputStream(simpleOutputStream.toByteArray());
			// This cast is unchecked. A mismatched type would only surface as a ClassCastException
			// where the caller assigns the result.
			bean = (T) soStream.deSerialize(simpleInput);
		}
		finally
		{
			if (contextClassLoader != null)
			{
				Thread.currentThread().setContextClassLoader(threadContextLoader);
			}
		}
		return bean;
	}

	/**
	 * @param bean
	 */
	private static <T> T beanCloneJSR57(T bean, final ClassLoader contextClassLoader)
	{
		InputStream input = null;
		OutputStream output = null;
		final ClassLoader threadContextLoader = Thread.currentThread().getContextClassLoader();
		XMLDecoder d = null;
		try
		{
			if (contextClassLoader != null)
			{
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
			output = new ByteArrayOutputStream();

			final XMLEncoder e = new XMLEncoder(output);
			e.writeObject(bean);
			// Closing the encoder flushes the complete XML document. The bytes must be taken after
			// close, or the decoder would read an unfinished document.
			e.close();

			input = new ByteArrayInputStream(((ByteArrayOutputStream) output).toByteArray());

			if (contextClassLoader == null)
			{

				d = new XMLDecoder(input);
			}
			else
			{
				// The four-argument form hands the loader straight to the decoder, with no owner
				// and no exception listener.
				d = new XMLDecoder(input, null, null, contextClassLoader);
			}

			bean = (T) d.readObject();
		}

		finally
		{
			if (contextClassLoader != null)
			{
				Thread.currentThread().setContextClassLoader(threadContextLoader);
			}
			// The decoder is closed after the loader is restored, whether or not readObject
			// succeeded.
			if (d != null)
			{
				d.close();
			}
		}

		return bean;
	}

}
