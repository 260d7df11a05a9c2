/*
 * Process-wide singleton that maps header names to lists of values; ServicePortKeeper puts a
 * read-only view of this map into each new port's request context.
 */
package com.zalvevio.api.server.facade.impl.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoapHeaderHolder {

    private static SoapHeaderHolder instance = new SoapHeaderHolder();

    private SoapHeaderHolder(){}

    public static SoapHeaderHolder getInstance(){
        return instance;
    }

    HashMap<String, List<String>> headers = new HashMap<String, java.util.List<String>>();
    public static final String PRODUCT_ID_HEADER = "Product-Id";

    /**
     * Lists are never changed in place: the first value is stored as an immutable singleton list,
     * and later adds replace it with a grown copy.
     */
    public void addHeader(String name, String value) {

        if(headers.containsKey(name)) {
            List<String> list = headers.get(name);
            ArrayList<String> copy = new ArrayList<String>(list);
            copy.add(value);
            headers.put(name, copy);
        } else {
            headers.put(name, Collections.singletonList(value));
        }
    }

    public boolean removeHeader(String name) {
        return headers.remove(name) != null;
    }

    /**
     * Removes only the first equal value and drops the name once no values remain; returns false
     * when the name or the value is absent.
     */
    public boolean removeHeader(String name, String value) {
        if(headers.containsKey(name)) {
            List<String> list = headers.get(name);
            ArrayList<String> copy = new ArrayList<String>(list);
            boolean removed = copy.remove(value);
            if (copy.isEmpty()) {
                headers.remove(name);
            } else {
                headers.put(name, copy);
            }
            return removed;
        }
        return false;
    }

    public Map<String, List<String>> headerMap() {
        return Collections.unmodifiableMap(headers);
    }

}
