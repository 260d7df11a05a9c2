package com.zalvevio.api.clientserver.tools.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Use Jackson JSON format to handle OBJECT -> JSON and JSON -> OBJECT over
 * streams. One mapper is created per stream serializer.
 * 	- Enums writen TOSTRING
 *	- Numbers written as strings
 *	- Root value never wrapped
 *	- Write only properties with setter and getters
 *	- Set flash after write is true to ensure all data has been output 
 *	- Do not fail on serializing empty beans
 * 
 */
public class StreamSerializerJSON<T> implements StreamSerializer<T> {

	private Class<T> objectTypeClass;
	
    private ObjectMapper mapper;

	/**
	 * @param objectTypeClass is class of object to be handled, class is passed because of classloading - the Generics
	 * T for the class cannot be determined runtime
	 */
	public StreamSerializerJSON(final Class<T> objectTypeClass) {
		super();
		this.objectTypeClass = objectTypeClass;
		this.mapper = new ObjectMapper();
		
		// Write numbers as strings
        mapper.configure(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS, true);

        // Do not fail on empty beans
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        
        // Disable root wrapping
        mapper.configure(SerializationConfig.Feature.WRAP_ROOT_VALUE, false);        

        // Serialize fields for which getters and setters are present only
         mapper.configure(SerializationConfig.Feature.REQUIRE_SETTERS_FOR_GETTERS, true);
         mapper.configure(SerializationConfig.Feature.AUTO_DETECT_GETTERS, true);
        
        // Always flush after write value
        mapper.configure(SerializationConfig.Feature.FLUSH_AFTER_WRITE_VALUE, true);
        
        // Write enums using toString()
        mapper.configure(SerializationConfig.Feature.WRITE_ENUMS_USING_TO_STRING, true);
	}

    @Override
    public T deSerialize(final InputStream stream) throws IOException {
		try {
			return mapper.readValue(stream, objectTypeClass);
		} catch (Exception e) {
			throw new IOException("Unable to deserialize JSON object from stream", e);
		}
    }

    @Override
    public void serialize(T o, OutputStream stream) throws IOException {
            mapper.writeValue(stream, o);
    }
	
}
