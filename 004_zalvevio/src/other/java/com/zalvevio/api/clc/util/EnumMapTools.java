package com.zalvevio.api.clc.util;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A tool class for helping to make EnumMaps tranfer between threads.
 */
public final class EnumMapTools {

    private EnumMapTools() {
    }

    /**
     * Creates an EnumMap from the data given as a map of Strings:Objects.
     */
    public static final <E extends Enum<E>, V> Map<E, V> createEnumMap(Map<String, ?> map, Class<E> eClass, Class<V> vClass) {
        // EnumMap rejects null keys, and iteration follows the enum's declaration order.
        Map<E, V> enumMap = new EnumMap<E, V>(eClass);
        for (Entry<String, ?> entry : map.entrySet()) {
            // An unknown key name makes Enum.valueOf throw IllegalArgumentException, a null key
            // throws NullPointerException, and a value of the wrong type fails the cast; no
            // partial map is returned.
            enumMap.put(Enum.valueOf(eClass, entry.getKey()), vClass.cast(entry.getValue()));
        }

        return enumMap;
    }

    /**
     * Creates an EnumMap from the data given as a nested map of Strings:Objects.
     */
    public static final <E1 extends Enum<E1>, E2 extends Enum<E2>, V> Map<E1, Map<E2, V>> create2EnumMap(
        Map<String, Map<String, Object>> map,
        Class<E1> e1Class,
        Class<E2> e2Class,
        Class<V> vClass) {

        Map<E1, Map<E2, V>> enumMap = new EnumMap<E1, Map<E2, V>>(e1Class);
        for (Entry<String, Map<String, Object>> entry : map.entrySet()) {
            // Each outer key gets its own fresh inner map, so inner maps are never shared between
            // keys.
            Map<E2, V> subMap = new EnumMap<E2, V>(e2Class);
            enumMap.put(Enum.valueOf(e1Class, entry.getKey()), subMap);
            // A null inner map throws NullPointerException here; inner keys follow the same
            // valueOf rules as the outer ones.
            for (Entry<String, Object> subEntry : entry.getValue().entrySet()) {
                subMap.put(Enum.valueOf(e2Class, subEntry.getKey()), vClass.cast(subEntry.getValue()));
            }
        }
        return enumMap;
    }

    /**
     * Creates a map of Strings:Objects from the EnumMap entered. This is valuable to be able to transfer it through JSON.
     */
    public static final <E extends Enum<E>, V> Map<String, V> createStringMap(Map<E, ? extends V> map) {
        // Keys become their name(), e.g. a constant RED becomes "RED"; the value references are
        // stored as they are.
        Map<String, V> strMap = new HashMap<>();
        for (Entry<E, ? extends V> entry : map.entrySet()) {
            strMap.put(entry.getKey().name(), entry.getValue());
        }
        return strMap;
    }

    /**
     * Creates a nested map of Strings:Objects from the EnumMap entered. This is valuable to be able to transfer it through JSON.
     */
    public static final <E1 extends Enum<E1>, E2 extends Enum<E2>, V> Map<String, Map<String, V>> create2StringMap(Map<E1, Map<E2, V>> map) {
        Map<String, Map<String, V>> strMap = new HashMap<>();

        for (Entry<E1, Map<E2, V>> entry : map.entrySet()) {
            // A new inner HashMap for each outer key, keyed by constant names like the outer map.
            Map<String, V> submap = new HashMap<>();
            strMap.put(entry.getKey().name(), submap);
            for (Entry<E2, V> subentry : entry.getValue().entrySet()) {
                submap.put(subentry.getKey().name(), subentry.getValue());
            }
        }
        return strMap;
    }

    /**
     * Creates an EnumMap from the data given as a map of Strings:Strings - note the String are converted to Enums.
     */
    public static final <E extends Enum<E>, V extends Enum<V>> Map<E, V> createEnumEnumMap(Map<String, String> map, Class<E> eClass, Class<V> vClass) {
        Map<E, V> enumenumMap = new EnumMap<E, V>(eClass);
        for (Entry<String, String> entry : map.entrySet()) {
            // Both key and value must be exact constant names; e.g. "A" to "B" needs a constant A
            // in eClass and B in vClass.
            enumenumMap.put(Enum.valueOf(eClass, entry.getKey()), Enum.valueOf(vClass, entry.getValue()));
        }

        return enumenumMap;
    }

    /**
     * Creates a map of Strings:Strings from a map of Enums:Enums, using the enum names.
     */
    @SuppressWarnings("JavadocMethod")
    public static final <E extends Enum<E>, V extends Enum<V>> Map<String, String> createStringStringMap(Map<E, V> map) {
        Map<String, String> stringstringMap = new HashMap<String, String>();
        for (Entry<E, V> entry : map.entrySet()) {
            stringstringMap.put(entry.getKey().name(), entry.getValue().name());
        }

        return stringstringMap;
    }

    /**
     * Creates a new EnumMap with the same keys, each value replaced by the object created from it via createObject().
     */
    public static final <E extends Enum<E>, V extends ClcObject> Map<E, V> cloneClcObjectEnumMap(Map<E, V> map, Class<E> eClass, Class<V> vClass) {
        Map<E, V> newMap = new EnumMap<E, V>(eClass);
        for (Entry<E, V> entry : map.entrySet()) {
            // createObject is called on every value, so a null value throws NullPointerException,
            // and the cast fails if createObject returns another type.
            newMap.put(entry.getKey(), vClass.cast(entry.getValue().createObject()));
        }

        return newMap;
    }
}
