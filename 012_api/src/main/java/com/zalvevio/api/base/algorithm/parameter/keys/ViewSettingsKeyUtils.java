/*
 * Converts a State to text and back. state.asSerializable() is Java-serialized and the bytes are
 * Base64-encoded into UTF-8 text; the reverse path decodes, deserializes and passes the object to
 * State.fromSerializable. Null input gives null in both directions, and serialization or
 * class-loading failures are logged and also give null.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.State;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;

public class ViewSettingsKeyUtils {

    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private static final Logger LOGGER = ClcLogger.Algo;

    public static String stateToString(State state) {
        if (state == null) {
            return null;
        } else {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                oos.writeObject(state.asSerializable());
                // Base64 output is ASCII, so building the string with UTF-8 keeps it unchanged.
                byte[] encodedState = Base64.getEncoder().encode(baos.toByteArray());
                return new String(encodedState, CHARSET);
            } catch (IOException e) {
                LOGGER.error("Failed to serialize and Base64-encode state parameter", e);
                return null;
            }
        }
    }

    public static State stringToState(String value) {
        if (value == null) {
            return null;
        } else {
            // Decoding happens before the try, so a string that is not valid Base64 throws
            // IllegalArgumentException to the caller instead of being logged.
            byte[] decodedValue = Base64.getDecoder().decode(value.getBytes(CHARSET));
            try (ByteArrayInputStream bais = new ByteArrayInputStream(decodedValue);
                 ObjectInputStream ois = new ObjectInputStream(bais)) {
                return State.fromSerializable((Serializable) ois.readObject());
            } catch (IOException e) {
                LOGGER.error("Failed to Base64-decode a deserialize state parameter", e);
            } catch (ClassNotFoundException e) {
                LOGGER.error(
                        "Failed to Base64-decode a deserialize state parameter due to an inaccessible class reference [{}]",
                        e.getMessage());
            }
            // Reached only after one of the catches above has logged a failure.
            return null;
        }
    }
}
