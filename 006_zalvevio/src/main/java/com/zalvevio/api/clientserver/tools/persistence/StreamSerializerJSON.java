/*
 * Reads and writes one object of a fixed class as JSON through a Jackson mapper. The mapper is
 * configured once in the constructor and reused for every call.
 */
package com.zalvevio.api.clientserver.tools.persistence;

import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamSerializerJSON<T> implements StreamSerializer<T> {

    private Class<T> objectTypeClass;
    private ObjectMapper mapper;

    public StreamSerializerJSON(Class<T> objectTypeClass) {
        this.objectTypeClass = objectTypeClass;
        // Numbers are written as JSON strings, and beans without properties become empty objects
        // instead of errors. Enums are written with toString(), and output is flushed after each
        // value. A getter counts as a property only when a matching mutator exists.
        mapper = JsonMapper.builder()
                .configure(JsonWriteFeature.WRITE_NUMBERS_AS_STRINGS, true)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(SerializationFeature.WRAP_ROOT_VALUE, false)
                .configure(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS, true)
                .configure(MapperFeature.AUTO_DETECT_GETTERS, true)
                .configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, true)
                .configure(SerializationFeature.WRITE_ENUMS_USING_TO_STRING, true)
                .build();
    }

    @Override
    public T deSerialize(InputStream input) throws IOException {
        try {
            return mapper.readValue(input, objectTypeClass);
        } catch (Exception e) {
            // Any parse or mapping failure is rethrown as IOException with the cause kept.
            throw new IOException("Unable to deserialize JSON object from stream", e);
        }
    }

    @Override
    public void serialize(T obj, OutputStream out) throws IOException {
        // Unlike deSerialize, failures propagate unwrapped, and by default Jackson closes the
        // target stream after writing.
        mapper.writeValue(out, obj);
    }

}
