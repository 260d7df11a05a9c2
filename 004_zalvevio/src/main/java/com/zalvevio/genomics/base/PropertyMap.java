/*
 * Holds named values of any type in a HashMap. setFlag stores Boolean.TRUE. hasProperty tells a
 * name set to null from one never set, which getProperty alone cannot.
 */
package com.zalvevio.genomics.base;

import java.util.HashMap;
import java.util.Map;

public class PropertyMap {
    private final Map<String, Object> properties = new HashMap();

    public PropertyMap() {
    }

    public boolean hasProperty(String name) {
        return this.properties.containsKey(name);
    }

    public Object getProperty(String name) {
        return this.properties.get(name);
    }

    public void setProperty(String name, Object value) {
        this.properties.put(name, value);
    }

    public void setFlag(String name) {
        this.setProperty(name, Boolean.TRUE);
    }
}
