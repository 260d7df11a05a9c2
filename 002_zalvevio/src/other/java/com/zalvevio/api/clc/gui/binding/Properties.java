package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.State;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A collection of properties keyed by their names.
 * <p/>
 * Instances can be built using the DSL provided by <tt>create(Property<?>...)</tt>, typically:
 * <pre>
 * <code>
 * final Property<Boolean> trimFivePrime = ...;
 * final Property<Boolean> trimThreePrime = ...;
 * final Properties properties = Properties.create(trimFivePrime, trimThreePrime);
 * </code>
 * </pre>
 */
public class Properties implements Iterable<Property<?>> {

    private final Map<String, Property<?>> map;

    /**
     * Create a collection of properties keyed by their names.
     */
    public static Properties create(final Property<?>... properties) {
        // LinkedHashMap keeps argument order for iteration and for save.
        final Map<String, Property<?>> map = new LinkedHashMap<>();
        for (final Property<?> property : properties) {
            // Names must be unique; a duplicate aborts creation with an exception.
            final Property<?> previous = map.put(property.getName(), property);
            if (previous != null) {
                throw new IllegalArgumentException("Duplicate name: " + property.getName());
            }
        }
        return new Properties(map);
    }

    /**
     * Construct from a map of keys to properties.
     */
    private Properties(final Map<String, Property<?>> map) {
        // The map is kept as given, not copied; only create builds one.
        this.map = map;
    }

    @Override
    public Iterator<Property<?>> iterator() {
        return map.values().iterator();
    }

    /**
     * Expose the properties as an immutable map.
     */
    public Map<String, Property<?>> asMap() {
        return Collections.unmodifiableMap(map);
    }

    /**
     * Set my properties from properties of another collection. Only if the current properties are
     * not write-protected and if the types match will the values be copied.
     */
    @SuppressWarnings("unchecked")
    public void setFrom(final Properties otherProperties) {
        for (final Property<?> otherProperty : otherProperties) {
            final Property<?> thisProperty = map.get(otherProperty.getName());
            if (thisProperty.isReadOnly()) {
                continue;
            }
            // Types are compared by identity, so a subclass does not count as a match and the
            // value is silently not copied.
            if (thisProperty.getType() == otherProperty.getType()) {
                ((Property<Object>) thisProperty).setValue(otherProperty.getValue());
            }
        }
    }

    /**
     * Get the specified property with the specified name and type.
     *
     * @throws IllegalArgumentException If the property does not exist or if the type is not as expected.
     */
    @SuppressWarnings("unchecked")
    public <T> Property<T> getProperty(final String name, final Class<T> type) {
        final Property<?> property = map.get(name);
        if (property == null) {
            throw new IllegalArgumentException("Unknown property: " + name);
        }
        // Exact class match: asking for Number.class on an Integer property throws.
        if (type == property.getType()) {
            return (Property<T>) property;
        }
        throw new IllegalArgumentException("Property " + name + " does not have expected type " + type.getName());
    }

    /**
     * Map each property name to a new State with the saved property. Property name and type are not saved, assuming
     * that the reloading side knows what it is getting, no go through the tedious task of fetching the proper type etc.
     */
    public State save() {
        final State state = new State();
        // Each property's own State is stored as a child keyed by its name.
        for (final Map.Entry<String, Property<?>> entry : map.entrySet()) {
            final String key = entry.getKey();
            final Property<?> property = entry.getValue();
            final State propertyState = property.save();
            state.put(key, propertyState);
        }
        return state;
    }

    /**
     * Load each property from the proper child of the state.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(final State state) {
        // State keys with no matching property are ignored; properties absent from the state keep
        // their current values.
        for (final String key : (Set<String>) (Set) state.keySet()) {
            final Property<?> property = map.get(key);
            if (property != null) {
                property.load(state.getChild(key));
            }
        }
    }
}
