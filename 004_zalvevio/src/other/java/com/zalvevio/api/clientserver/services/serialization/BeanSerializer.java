/*
 * Turns objects into SerializedBeanXML or SerializedBeanJSON holders and back, using
 * XMLEncoder/XMLDecoder for XML and a Jackson ObjectMapper for JSON. The holder type the caller
 * requests picks the format when writing, and the holder's runtime type picks it when reading. A
 * class loader fixed at construction resolves classes on both paths, and an optional
 * ExceptionListener receives XML encoding and decoding errors. A null object is written as a
 * holder with a null string value, and such a holder reads back as null.
 */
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

public class BeanSerializer {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BeanSerializer");
    /**
     * Defaults to the context loader of the thread that constructs the serializer, not of the
     * thread that later uses it.
     */
    private ClassLoader overridingClassLoader;
    /**
     * When null, the encoder keeps its own listener and the decoder falls back to its default one.
     */
    private ExceptionListener exceptionListener;

    public BeanSerializer() {
        overridingClassLoader = Thread.currentThread().getContextClassLoader();
    }

    public BeanSerializer(final ClassLoader overridingClassLoader) {
        this.overridingClassLoader = overridingClassLoader;
        exceptionListener = null;
    }

    public BeanSerializer(final ExceptionListener exceptionListener) {
        overridingClassLoader = Thread.currentThread().getContextClassLoader();
        this.exceptionListener = exceptionListener;
    }

    public BeanSerializer(final ClassLoader overridingClassLoader, final ExceptionListener exceptionListener) {
        this.overridingClassLoader = overridingClassLoader;
        this.exceptionListener = exceptionListener;
    }

    public Object createFrom(final SerializedBeanXML serializedBean) throws BeanSerializationException {
        Object result = null;
        if (serializedBean.getStringValue() == null) {
        } // do nothing
        else if (serializedBean instanceof SerializedBeanJSON) {
            result = deserializeJSON((SerializedBeanJSON) serializedBean);
        } else if (serializedBean instanceof SerializedBeanXML) {
            result = deserializeJavaBean(serializedBean);
        } else {
            throw new BeanSerializationException("Unsupported serializationtype " + serializedBean);
        }
        return result;
    }

    private Object deserializeJSON(SerializedBeanJSON json) throws BeanSerializationException {
        final ObjectMapper mapper = new ObjectMapper();
        final String className = json.getParameterClassName();
        try {
            // initialize=false loads the named class without running its static initializers; any
            // failure here or in parsing is logged and wrapped, with the JSON text in the message.
            final Class<?> inClass = Class.forName(className, false, overridingClassLoader);
            return mapper.readValue(json.getStringValue(), inClass);
        } catch (Exception ioe) {
            LOGGER.error("", ioe);
            throw new BeanSerializationException(
                    "Unable to deserialize JSON object from " + json.getStringValue(),
                    ioe);
        }
    }

    private Object deserializeJavaBean(final SerializedBeanXML serializedBean) {
        XMLDecoder beanDecoder = null;
        try {
            // getBytes() uses the platform default charset, the same one serializeJavaBean uses to
            // turn the encoded bytes into a string.
            final ByteArrayInputStream byteInputStream = new ByteArrayInputStream(serializedBean.getStringValue().getBytes());
            // resolve classes through the overriding class loader
            beanDecoder = new XMLDecoder(byteInputStream, null, exceptionListener, overridingClassLoader);
            return beanDecoder.readObject();
        } finally {
            if (beanDecoder != null) {
                beanDecoder.close();
            }
        }
    }

    /**
     * Serialize a null value to the given serialized bean type
     */
    public SerializedBeanXML createFrom(final Class<? extends SerializedBeanXML> type) throws BeanSerializationException {
        return createFrom(type, null, null);
    }

    /**
     * A Class argument binds here rather than to the Object overload, since Class<?> is more
     * specific, so it records a parameter type for a null value.
     */
    public SerializedBeanXML createFrom(final Class<? extends SerializedBeanXML> type, final Class<?> paramType)
            throws BeanSerializationException {
        return createFrom(type, null, paramType);
    }

    public SerializedBeanXML createFrom(final Class<? extends SerializedBeanXML> type, final Object data)
            throws BeanSerializationException {
        return createFrom(type, data, null);
    }

    private SerializedBeanXML createFrom(final Class<? extends SerializedBeanXML> type,
            final Object data,
            final Class<?> paramClass) throws BeanSerializationException {

        SerializedBeanXML bean;

        // Tested first, so the JSON type never reaches the XML branch even if it would pass that
        // test too.
        if (SerializedBeanJSON.class.isAssignableFrom(type)) {
            bean = serializeJSON(data, paramClass);
        } else if (SerializedBeanXML.class.isAssignableFrom(type)) {
            bean = serializeJavaBean(data, paramClass);
        } else {
            throw new BeanSerializationException("Unsupported serializationtype " + type);
        }
        return bean;
    }

    private SerializedBeanXML serializeJavaBean(final Object data, Class<?> paramClass) {
        SerializedBeanXML bean = new SerializedBeanXML();
        if (data == null) {
            bean.setStringValue(null);
            return bean;
        }
        String json = "";
        ByteArrayOutputStream byteOutputStream = null;
        XMLEncoder beanEncoder = null;
        final ClassLoader originalContextLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Installed only while encoding; finally restores the saved loader even when
            // writeObject throws.
            Thread.currentThread().setContextClassLoader(overridingClassLoader);
            byteOutputStream = new ByteArrayOutputStream();
            beanEncoder = new XMLEncoder(byteOutputStream);
            if (exceptionListener != null) {
                beanEncoder.setExceptionListener(exceptionListener);
            }
            beanEncoder.writeObject(data);
        } finally {
            Thread.currentThread().setContextClassLoader(originalContextLoader);
            if (beanEncoder != null) {
                beanEncoder.close();
                // Taken after close(), which writes the end of the XML document, so the value
                // holds a complete document.
                bean.setStringValue(new String(byteOutputStream.toByteArray()));
            }
        }
        return bean;
    }

    private SerializedBeanJSON serializeJSON(Object data, Class<?> paramClass) throws BeanSerializationException {
        Class<?> outClass = null;
        SerializedBeanJSON bean = new SerializedBeanJSON();
        ObjectMapper mapper = new ObjectMapper();
        try {
            if (data == null) {
                bean.setStringValue(null);
                // createFrom(JSON type, String.class) thus gives a null value, class name
                // java.lang.String and that class's schema.
                outClass = paramClass;
            } else {
                outClass = data.getClass();
                // Numbers go out as JSON strings, 42 becoming "42", and beans without serializable
                // properties give {} instead of an error.
                mapper.configure(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS, true);
                mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
                String json = mapper.writeValueAsString(data);
                bean.setStringValue(json);

            }
            String schemaJson = "";
            if (outClass != null) {
                bean.setParameterClassName(outClass.getName());
                // StackOverflowError is an Error, not an Exception, so the outer catch would not
                // stop it.
                try {
                    JsonSchema jsonSchema = mapper.generateJsonSchema(outClass);
                    schemaJson = mapper.writeValueAsString(jsonSchema);
                } catch (StackOverflowError soe) {
                    // leave the schema empty when its generation overflows the stack
                }
            }
            // Set to an empty string when no class is known or generation overflowed.
            bean.setJasonSchema(schemaJson);
        } catch (Exception ioe) {
            LOGGER.error("", ioe);
            throw new BeanSerializationException("Unable to serialize JSON object", ioe);
        }
        return bean;
    }
}
