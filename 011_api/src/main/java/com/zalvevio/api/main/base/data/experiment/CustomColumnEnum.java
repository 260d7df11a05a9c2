/*
 * Typed key for custom data columns: each instance holds an id, name, description and the Class of
 * its values. It registers itself under its id in a static map shared by every subclass, so
 * fromString can return the key for a stored id. Identity equality and the refused clone keep one
 * key object per id.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.persistence.model.Identified;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A key for a column with custom data.
 */
public abstract class CustomColumnEnum<T> implements ColumnKey<T>, Identified {

    private final String id;
    private final String name;
    private final String description;
    private final Class<T> type;

    /**
     * One registry serves all subclasses, so ids must be unique across every kind of custom
     * column.
     */
    private static final Map<String, CustomColumnEnum<?>> ID_MAP = new ConcurrentHashMap<>();

    protected CustomColumnEnum(String id, String name, String description, Class<T> type) {
        if (ID_MAP.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id " + id);
        }
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        ID_MAP.put(id, this);
    }

    public final String getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    @Override
    public final String toString() {
        return id;
    }

    public static final CustomColumnEnum<?> fromString(String s) {
        // Returns null when no key has that id; the value type is known only through getType.
        return ID_MAP.get(s);
    }

    @Override
    public final Class<T> getType() {
        return type;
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
