package com.zalvevio.api.clientserver.services.serialization;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.serialization.SerializedBeanJSON;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsonschema.JsonSchema;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;

/**
 * <p>
 * Helper class for serializing plain JavaBeans to and from SerializedBeans
 * </p>
 * <p>
 * Deserilization uses the type of the SerializedBean to
 * create the corresponding Java object. Current supported serialization-schemes
 * are
 *
 * <ul>
 * <li>JavaBeanXML (using JSR-57)
 * <li>JSON
 * </ul>
 * </p>
 *
 */
public class BeanSerializer {
    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "BeanSerializer");
    private ClassLoader overridingClassLoader;
    private ExceptionListener exceptionListener;

    /**
     * Creates a new BeanSerializer using Current Classloader in thread and the default exception policy.
     */
    public BeanSerializer() {
        super();
        this.overridingClassLoader = Thread.currentThread().getContextClassLoader();
    }

    /**
     * Creates a new BeanSerializer with an override Classloader and the default exception policy
     *
     * @param overridingClassLoader
     */
    public BeanSerializer(ClassLoader overridingClassLoader) {
        super();
        this.overridingClassLoader = overridingClassLoader;
        this.exceptionListener = null;
    }

    /**
     * Creates a new BeanSerializer using Current Classloader in thread to load classes, a user defined exception policy for serialization
     *
     * @param exceptionListener
     */
    public BeanSerializer(ExceptionListener exceptionListener) {
        super();
        this.overridingClassLoader = Thread.currentThread().getContextClassLoader();
        this.exceptionListener = exceptionListener;
    }

    /**
     * Creates a new BeanSerializer with an override Classloader. Uses a user defined exception policy for serialization
     *
     * @param overridingClassLoader
     * @param exceptionListener
     */
    public BeanSerializer(ClassLoader overridingClassLoader, ExceptionListener exceptionListener) {
        super();
        this.overridingClassLoader = overridingClassLoader;
        this.exceptionListener = exceptionListener;
    }

    /**
     * Creata a new JavaBean from a SerializedBean
     *
     * @param transportParameter
     *            containing serialized object
     * @return Obejct created from SerializedBean
     * @throws BeanSerializationException
     */
    public Object createFrom(SerializedBeanXML transportParameter) throws BeanSerializationException {
        Object result;
        if (transportParameter.getStringValue() == null) {
            result = null;
        } else {
            if (transportParameter instanceof SerializedBeanJSON) {

                result = deserializeJSON((SerializedBeanJSON) transportParameter);
            } else if (transportParameter instanceof SerializedBeanXML) {
                result = deserializeJavaBean(transportParameter);
            } else {
                throw new BeanSerializationException("Unsupported serializationtype " + transportParameter);
            }
        }
        return result;
    }

    private Object deserializeJSON(SerializedBeanJSON transportParameter) throws BeanSerializationException {
        ObjectMapper mapper = new ObjectMapper();
        String parameterClassName = transportParameter.getParameterClassName();
        try {

            Class<?> parameterClass = Class.forName(parameterClassName, false, overridingClassLoader);
            Object parameterObject = mapper.readValue(transportParameter.getStringValue(), parameterClass);
            return parameterObject;

        } catch (Exception e) {
            LOGGER.error("", e);
            throw new BeanSerializationException("Unable to deserialize JSON object from " + transportParameter.getStringValue(), e);
        }
    }

    private Object deserializeJavaBean(SerializedBeanXML transportParameter) {
        ByteArrayInputStream in;
        XMLDecoder decoder = null;
        Object result;
        try {
            in = new ByteArrayInputStream(transportParameter.getStringValue().getBytes());
            decoder = new XMLDecoder(in, null, exceptionListener, overridingClassLoader);
            result = decoder.readObject();

        } finally {
            if (decoder != null) {
                decoder.close();
            }
        }
        return result;
    }

    /**
     * Creates a Serialized object from a JavaBean using specified serialized representation.
     *
     * @param serializationType
     *            use
     * @return SerializedBean representation of JavaBean.
     * @throws BeanSerializationException
     */
    public SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> serializationType) throws BeanSerializationException {
        return createFrom(serializationType, null, null);
    }

    /**
     * Creates a Serialized object from a JavaBean class using specified serialized representation.
     *
     * @param serializationType
     *            use
     * @return SerializedBean representation of JavaBean.
     * @throws BeanSerializationException
     */
    public SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> serializationType, Class<?> parameterClass)
	    throws BeanSerializationException {
        return createFrom(serializationType, null, parameterClass);
    }

    /**
     * Creates a Serialized object from a JavaBean using specified serialized representation.
     *
     * @param serializationType
     *            use
     * @param parameterObject
     *            to serialize
     * @return SerializedBean representation of JavaBean.
     * @throws BeanSerializationException
     */
    public SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> serializationType, Object parameterObject)
	    throws BeanSerializationException {
        return createFrom(serializationType, parameterObject, null);

    }

    private SerializedBeanXML createFrom(Class<? extends SerializedBeanXML> serializationType, Object parameterObject, Class<?> parameterClass)
	    throws BeanSerializationException {
        Object serialized;
        if (SerializedBeanJSON.class.isAssignableFrom(serializationType)) {
            serialized = serializeJSON(parameterObject, parameterClass);
        } else if (SerializedBeanXML.class.isAssignableFrom(serializationType)) {
            serialized = serializeJavaBean(parameterObject, parameterClass);
        } else {
            throw new BeanSerializationException("Unsupported serializationtype " + serializationType);
        }
        return (SerializedBeanXML) serialized;
    }

    private SerializedBeanXML serializeJavaBean(Object parameterObject, Class<?> parameterClass) {
        SerializedBeanXML result = new SerializedBeanXML();
        if (parameterObject == null) {
            result.setStringValue(null);
        } else {

            String stringValue = "";

            ByteArrayOutputStream baos = null;
            XMLEncoder encoder = null;
            ClassLoader prevClassloader = Thread.currentThread().getContextClassLoader();

            try {
                // Encode with the overriding classloader as context classloader
                Thread.currentThread().setContextClassLoader(overridingClassLoader);
                baos = new ByteArrayOutputStream();
                encoder = new XMLEncoder(baos);
                if (exceptionListener != null) {
                    encoder.setExceptionListener(exceptionListener);
                }
                encoder.writeObject(parameterObject);
            } finally {
                Thread.currentThread().setContextClassLoader(prevClassloader);
                if (encoder != null) {
                    encoder.close();
                    stringValue = new String(baos.toByteArray());
                    result.setStringValue(stringValue);
                }
            }

        }

        return result;
    }

    private SerializedBeanJSON serializeJSON(Object parameterObject, Class<?> parameterClass) throws BeanSerializationException {
        SerializedBeanJSON result = new SerializedBeanJSON();
        ObjectMapper mapper = new ObjectMapper();

        try {
            Class<? extends Object> parameterClass2;
            if (parameterObject == null) {
                result.setStringValue(null);
                parameterClass2 = parameterClass;
            } else {
                parameterClass2 = parameterObject.getClass();
                mapper.configure(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS, true);
                mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                String parameterAsString = mapper.writeValueAsString(parameterObject);
                result.setStringValue(parameterAsString);
            }

            String schemaAsString = "";
            if (parameterClass2 != null) {
                result.setParameterClassName(parameterClass2.getName());
                try{
                	JsonSchema schema = mapper.generateJsonSchema(parameterClass2);
                	schemaAsString = mapper.writeValueAsString(schema);
                } catch(StackOverflowError e){
                	// Schema generation failed, leave the schema empty
                }
            }
            result.setJasonSchema(schemaAsString);
            return result;

        } catch (Exception e) {
            LOGGER.error("", e);
            throw new BeanSerializationException("Unable to serialize JSON object", e);
        }
    }

}
