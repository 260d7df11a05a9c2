/*
 * Extensible key type for analyses: each new instance registers itself by id in a static shared
 * map, and fromString looks it up again. The final identity-based equals and hashCode and the
 * refused clone keep one object per id.
 */
package com.zalvevio.api.main.base.data.experiment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key for an analysis.
 */
public class CustomAnalysisEnum {

    private final String id;
    private final String name;
    private final String description;

    private static final Map<String, CustomAnalysisEnum> ID_MAP = new ConcurrentHashMap<>();

    protected CustomAnalysisEnum(String id, String name, String description) {
        // A second instance with an id already registered is rejected, so every constant needs a
        // distinct id across the whole program.
        if (ID_MAP.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id " + id);
        }
        this.id = id;
        this.name = name;
        this.description = description;
        ID_MAP.put(id, this);
    }

    public final String getDescription() {
        return description;
    }

    public final String getName() {
        return name;
    }

    public static final CustomAnalysisEnum fromString(String s) {
        // Returns null for an id never registered.
        return ID_MAP.get(s);
    }

    @Override
    public final String toString() {
        return id;
    }

    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
