/*
 * Holds a name paired with a non-empty list of string values, serializable so it can travel with
 * other records; on deserialization the name is interned so equal names share one String instance.
 */
package com.zalvevio.base.algo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

final class NamedValues implements Serializable {
    private static final long serialVersionUID = 2405594989231759503L;
    private String name;
    private final List<String> values;

    /**
     * Null or empty value lists are rejected, so every instance holds at least one value; the list
     * is stored as passed, not copied.
     */
    public NamedValues(String name, List<String> values) {
        if (values == null) {
            throw new NullPointerException("values is null");
        } else if (values.isEmpty()) {
            throw new IllegalArgumentException("values is empty");
        } else {
            this.name = name;
            this.values = values;
        }
    }

    public String getName() {
        return this.name;
    }

    public List<String> getValues() {
        return this.values;
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        name = name.intern();
    }
}
