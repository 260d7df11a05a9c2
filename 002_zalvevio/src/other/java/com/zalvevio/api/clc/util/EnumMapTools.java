package com.zalvevio.api.clc.util;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains static factory methods for conversion
 * between normal maps and enum maps.
 */
public final class EnumMapTools {

    private EnumMapTools() {
        // utility class
    }

    // ------------------------------------------------------------

    /**
     * Converts a string->object map to an enum->object map
     * @param <E> key enum type
     * @param <V> value object type
     * @param map string->object map
     * @param etype key enum type
     * @param vtype value object type
     * @return enum->object map
     */
    public static final <E extends Enum<E>, V> Map<E, V> createEnumMap(
            Map<String, ?> map,
            Class<E> etype,
            Class<V> vtype) {

        // Keys must be exact, case-sensitive constant names. An unknown name throws
        // IllegalArgumentException and a null key throws NullPointerException, so one bad entry
        // aborts the whole conversion. Null values pass the cast, and a value of the wrong type
        // throws ClassCastException.
        Map<E, V> result = new EnumMap<E, V>(etype);
        for (Map.Entry<String, ?> e : map.entrySet()) {
            result.put(
                    Enum.valueOf(etype, e.getKey()),
                    vtype.cast(e.getValue()));
        }
        return result;
    }

    // ------------------------------------------------------------

    /**
     * Converts a string->(string->object) map into a
     * enum->(enum->object) map.
     * @param <E1> 1st key enum type
     * @param <E2> 2nd key enum type
     * @param <V> value object type
     * @param map string->(string->object) map
     * @param etype1 1st key enum type
     * @param etype2 2nd key enum type
     * @param vtype value object type
     * @return enum->(enum-object) map
     */
    public static final <E1 extends Enum<E1>, E2 extends Enum<E2>, V> Map<E1, Map<E2, V>> create2EnumMap(
            Map<String, Map<String, Object>> map,
            Class<E1> etype1,
            Class<E2> etype2,
            Class<V> vtype) {

        Map<E1, Map<E2, V>> result = new EnumMap<E1, Map<E2, V>>(etype1);
        for (Map.Entry<String, Map<String, Object>> e1 : map.entrySet()) {
            // Every outer key gets its own inner map, even when the inner source map is empty. A
            // null inner map throws NullPointerException.
            Map<E2, V> inner = new EnumMap<E2, V>(etype2);
            result.put(Enum.valueOf(etype1, e1.getKey()), inner);
            for (Map.Entry<String, Object> e2 : e1.getValue().entrySet()) {
                // Uses the same rules as createEnumMap: exact constant names, with a cast for each
                // value.
                inner.put(Enum.valueOf(etype2, e2.getKey()), vtype.cast(e2.getValue()));
            }
        }
        return result;
    }

    // ------------------------------------------------------------

    /**
     * Converts an enum->object map to a string->object map
     * @param <E> key enum type
     * @param <V> value object type
     * @param map enum->object map
     * @return string->object map
     */
    public static final <E extends Enum<E>, V> Map<String, V> createStringMap(Map<E, ? extends V> map) {
        // A HashMap loses the enum declaration order. Converting back with createEnumMap restores
        // it.
        Map<String, V> result = new HashMap<String, V>();
        for (Map.Entry<E, ? extends V> e : map.entrySet()) {
            result.put(e.getKey().name(), e.getValue());
        }
        return result;
    }

    // ------------------------------------------------------------

    /**
     * Converts a enum->(enum->object) map into an
     * string->(string->object) map.
     * @param <E1> 1st key enum type
     * @param <E2> 2nd key enum type
     * @param <V> value object type
     * @param map enum->(enum->object) map
     * @return string->(string->object) map
     */
    public static final <E1 extends Enum<E1>, E2 extends Enum<E2>, V> Map<String, Map<String, V>> create2StringMap(
            Map<E1, Map<E2, V>> map) {

        Map<String, Map<String, V>> result = new HashMap<String, Map<String, V>>();
        for (Map.Entry<E1, Map<E2, V>> e1 : map.entrySet()) {
            // Each inner map is a new HashMap, so the result shares no map with the input.
            Map<String, V> inner = new HashMap<String, V>();
            result.put(e1.getKey().name(), inner);
            for (Map.Entry<E2, V> e2 : e1.getValue().entrySet()) {
                inner.put(e2.getKey().name(), e2.getValue());
            }
        }
        return result;
    }

    // ------------------------------------------------------------

    /**
     * Converts a string->string map to an enum->enum map
     * @param <E> key enum type
     * @param <V> value enum type
     * @param map string->string map
     * @param etype key enum type
     * @param vtype value enum type
     * @return enum->enum map
     */
    public static final <E extends Enum<E>, V extends Enum<V>> Map<E, V> createEnumEnumMap(
            Map<String, String> map,
            Class<E> etype,
            Class<V> vtype) {

        // Both keys and values are looked up by exact constant name. A null or unknown name on
        // either side throws.
        Map<E, V> result = new EnumMap<E, V>(etype);
        for (Map.Entry<String, String> e : map.entrySet()) {
            result.put(
                    Enum.valueOf(etype, e.getKey()),
                    Enum.valueOf(vtype, e.getValue()));
        }
        return result;
    }

    // ------------------------------------------------------------

    /**
     * Converts an enum->enum map to a string->string map
     * @param <E> key enum type
     * @param <V> value enum type
     * @param map enum->enum map
     * @return string->string map
     */
    public static final <E extends Enum<E>, V extends Enum<V>> Map<String, String> createStringStringMap(Map<E, V> map) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<E, V> e : map.entrySet()) {
            // Uses name(), not toString(), so the result can be read back by createEnumEnumMap.
            result.put(e.getKey().name(), e.getValue().name());
        }
        return result;
    }

    // ------------------------------------------------------------

    /**
     * Makes a clone of a enum-ClcObject map
     * @param <E> key enum type
     * @param <V> value object type
     * @param map enum->object map
     * @param etype key enum type
     * @param vtype value object type
     * @return enum-object map
     */
    public static final <E extends Enum<E>, V extends ClcObject> Map<E, V> cloneClcObjectEnumMap(
            Map<E, V> map,
            Class<E> etype,
            Class<V> vtype) {

        Map<E, V> result = new EnumMap<E, V>(etype);
        for (Map.Entry<E, V> e : map.entrySet()) {
            // Each value is replaced by the object returned from createObject(), so the result
            // shares keys but not values with the input. A null value throws NullPointerException.
            // A created object that is not a vtype throws ClassCastException.
            result.put(e.getKey(), vtype.cast(e.getValue().createObject()));
        }
        return result;
    }

    // ------------------------------------------------------------

}
