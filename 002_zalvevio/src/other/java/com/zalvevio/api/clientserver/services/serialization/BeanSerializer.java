package com.zalvevio.api.clientserver.services.serialization;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.serialization.SerializedBeanJSON;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.schema.JsonSchema;
import org.slf4j.Logger;

/**
 * A factory for serializing a bean to {@link SerializedBeanJSON} and {@link SerializedBeanXML instances} and deserializing {@link Object} from
 * {@link SerializedBeanJSON} and {@link SerializedBeanXML instances}<br/>
 * <br/>
 * The instances that can pass through BeanSerailizer needs to have a no-arguments constructor.
 *
 */
public class BeanSerializer
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BeanSerializer");
	private ClassLoader overridingClassLoader;
	private ExceptionListener exceptionListener;

	/**
	 * Create a {@link BeanSerializer} <b>without</b> exception listener and with the thread context classloader
	 */
	public BeanSerializer()
	{
		overridingClassLoader = Thread.currentThread().getContextClassLoader();
	}

	/**
	 * Create a {@link BeanSerializer} <b>without</b> exception listener and <b>with</b> a custom classloader<br/>
	 *
	 * @param classLoader
	 *            classloader to used for the deserialize beans. The classloader needs to contain the parameter value class and parameter type class.
	 */
	public BeanSerializer(ClassLoader classLoader)
	{
		this.overridingClassLoader = classLoader;
		exceptionListener = null;
	}

	/**
	 * Create a {@link BeanSerializer} with custom exception listener<br/>
	 *
	 * @param el
	 *            (optional) callback for handling error during serialization or deserialization
	 */
	public BeanSerializer(ExceptionListener el)
	{
		this.overridingClassLoader = Thread.currentThread().getContextClassLoader();
		this.exceptionListener = el;
	}

	/**
	 * Create a {@link BeanSerializer} with custom exception listener and custom classloader<br/>
	 *
	 * @param el
	 *            (optional) callback for handling error during serialization or deserialization
	 * @param classLoader
	 *            classloader to used for the deserialize beans. The classloader needs to contain the parameter value class and parameter type class.
	 */
	public BeanSerializer(ClassLoader classLoader, ExceptionListener el)
	{
		this.overridingClassLoader = classLoader;
		this.exceptionListener = el;
	}

	/**
	 * Create a intance out of the {@link SerializedBeanXML}
	 *
	 * @param serializedBeanXML
	 *            (optional)
	 */
	public Object createFrom(SerializedBeanXML serializedBeanXML) throws BeanSerializationException
	{
		Object bean = null;
		if (serializedBeanXML.getStringValue() == null)
		{
			bean = null;
		}
		else if (serializedBeanXML instanceof SerializedBeanJSON)
		{
			bean = deserializeJSON((SerializedBeanJSON) serializedBeanXML);
		}
		else if (serializedBeanXML instanceof SerializedBeanXML)
		{
			bean = deserializeJavaBean(serializedBeanXML);
		}
		else
		{
			throw new BeanSerializationException("Unsupported serializationtype " + serializedBeanXML);
		}
		return bean;
	}

	private Object deserializeJSON(SerializedBeanJSON serializedBean) throws BeanSerializationException
	{
		final ObjectMapper mapper = new ObjectMapper();

		final String clazz = serializedBean.getParameterClassName();

		try
		{
			Class<?> forName = Class.forName(clazz, false, overridingClassLoader);
			return mapper.readValue(serializedBean.getStringValue(), forName);

		}
		catch (final Exception e)
		{
			LOGGER.error("", e);
			throw new BeanSerializationException("Unable to deserialize JSON object from " + serializedBean.getStringValue(), e);
		}

	}

	private Object deserializeJavaBean(SerializedBeanXML serializedBeanXML)
	{
		XMLDecoder d = null;
		try
		{
			ByteArrayInputStream input = new ByteArrayInputStream(serializedBeanXML.getStringValue().getBytes());
			d = new XMLDecoder(input, null, exceptionListener, overridingClassLoader);
			return d.readObject();
		}

		finally
		{
			if (d != null)
			{
				d.close();
			}
		}
	}

	public SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> desiredSerializationType) throws BeanSerializationException
	{
		return createFrom(desiredSerializationType, null, null);
	}

	public SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> desiredSerializationType, Class<? extends Object> parameterClass)
			throws BeanSerializationException
	{
		return createFrom(desiredSerializationType, null, parameterClass);
	}

	public SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> desiredSerializationType, Object beanInstance)
			throws BeanSerializationException
	{
		return createFrom(desiredSerializationType, beanInstance, null);
	}

	private SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> desiredSerializationType, Object beanInstance, Class<?> parameterClass)
			throws BeanSerializationException
	{
		SerializedBeanXML serializedBean = null;
		if (SerializedBeanJSON.class.isAssignableFrom(desiredSerializationType))
		{
			serializedBean = serializeJSON(beanInstance, parameterClass);
		}
		else if (SerializedBeanXML.class.isAssignableFrom(desiredSerializationType))
		{
			serializedBean = serializeJavaBean(beanInstance, parameterClass);
		}
		else
		{
			throw new BeanSerializationException("Unsupported serializationtype " + desiredSerializationType);
		}
		return serializedBean;
	}

	private SerializedBeanXML serializeJavaBean(Object bean, Class<?> parameterClass)
	{
		SerializedBeanXML serializedBean = new SerializedBeanXML();

		if (bean == null)
		{
			serializedBean.setStringValue(null);
			return serializedBean;
		}

		String beanXML = "";
		ByteArrayOutputStream output = null;
		XMLEncoder encoder = null;

		// set thread contextclassloader and revert when done.
		final ClassLoader threadContextLoader = Thread.currentThread().getContextClassLoader();

		try
		{
			// (optionally) alter thread contextclassloader for parameter serialization
			Thread.currentThread().setContextClassLoader(overridingClassLoader);

			output = new ByteArrayOutputStream();
			encoder = new XMLEncoder(output);

			if (exceptionListener != null)
			{
				encoder.setExceptionListener(exceptionListener);
			}

			encoder.writeObject(bean);
		}
		finally
		{
			// revert to original/default thread context class loader
			Thread.currentThread().setContextClassLoader(threadContextLoader);

			if (encoder != null)
			{
				encoder.close();
				beanXML = new String(output.toByteArray());
				serializedBean.setStringValue(beanXML);
			}
		}
		return serializedBean;
	}

	private SerializedBeanJSON serializeJSON(Object beanInstance, Class<?> parameterClass) throws BeanSerializationException
	{
		SerializedBeanJSON serializedBean = new SerializedBeanJSON();

		final ObjectMapper mapper = new ObjectMapper();

		try
		{
			Class<?> clazz = null;
			if (beanInstance == null)
			{
				serializedBean.setStringValue(null);
			}
			else
			{
				clazz = beanInstance.getClass();
				mapper.configure(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS, true);
				mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
				serializedBean.setStringValue(mapper.writeValueAsString(beanInstance));
			}

			if (clazz == null && parameterClass != null)
			{
				clazz = parameterClass;
			}

			String schema = "";
			if (clazz != null)
			{
				serializedBean.setParameterClassName(clazz.getName());
				try
				{
					JsonSchema jsonSchema = mapper.generateJsonSchema(clazz);
					schema = mapper.writeValueAsString(jsonSchema);
				}
				catch (StackOverflowError e)
				{
					// schema stays empty
				}
			}
			serializedBean.setJasonSchema(schema);

		}
		catch (final Exception e)
		{
			LOGGER.error("", e);
			throw new BeanSerializationException("Unable to serialize JSON object", e);
		}
		return serializedBean;
	}
}
