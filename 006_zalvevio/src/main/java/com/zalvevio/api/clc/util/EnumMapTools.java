package com.zalvevio.api.clc.util;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Tools for quickly casting Json genereated maps -- generally
 * Map[String, Object] -- into enum maps typically
 * {@code EnumMap<X, Object>}
 */
public final class EnumMapTools {

    private EnumMapTools() {
    }

    /**
     * Keys that name no constant of keyType are dropped. Values must be instances of valueType, or
     * the cast throws ClassCastException. Example: {"A":1,"X":2} with an enum of A and B gives
     * {A=1}.
     */
    public static final <E extends Enum<E>, V> Map<E, V> createEnumMap(final Map<String, ?> map,
            final Class<E> keyType, final Class<V> valueType) {
        final Map<E, V> result = new EnumMap<E, V>(keyType);
        for (Map.Entry<String, ?> esEntry : map.entrySet()) {
            String keyString = esEntry.getKey();
            E key;
            try {
                key = Enum.valueOf(keyType, keyString);
            } catch (IllegalArgumentException e) {
                // skip keys that are not constants of the enum
                continue;
            }
            V value = valueType.cast(esEntry.getValue());
            result.put(key, value);
        }

        return result;
    }

    /**
     * Unlike createEnumMap, an unknown key at either level throws IllegalArgumentException. Every
     * outer key gets an inner map, even when that map is empty.
     */
    public static final <E1 extends Enum<E1>, E2 extends Enum<E2>, V> Map<E1, Map<E2, V>> create2EnumMap(
            final Map<String, Map<String, Object>> map, final Class<E1> keyType1,
            final Class<E2> keyType2, final Class<V> valueType) {
        final Map<E1, Map<E2, V>> outer = new EnumMap<>(keyType1);

        for (Map.Entry<String, Map<String, Object>> esEntryOuter : map.entrySet()) {
            final Map<E2, V> inner = new EnumMap<>(keyType2);
            outer.put(Enum.valueOf(keyType1, esEntryOuter.getKey()), inner);
            for (Map.Entry<String, ?> esEntryInner : esEntryOuter.getValue().entrySet()) {
                inner.put(Enum.valueOf(keyType2, esEntryInner.getKey()),
                        valueType.cast(esEntryInner.getValue()));
            }
        }
        return outer;
    }

    /**
     * Creates a String based map of the enum based Map
     * {@code Map<? extends Enum<?>, ?>}
     *
     * <p>
     * Can for example be used to produce JSON maps
     * </p>
     *
     * @param map the input map
     * @return a String based mapping
     */
    public static final <E extends Enum<E>, V> Map<String, V> createStringMap(final Map<E, ? extends V> map) {
        // Keys become the constant names, so createEnumMap turns the result back into the same
        // mapping for the same enum.
        final Map<String, V> result = new HashMap<String, V>();
        for (Map.Entry<E, ? extends V> esEntry : map.entrySet()) {
            result.put(esEntry.getKey().name(), esEntry.getValue());
        }

        return result;
    }

    public static final <E1 extends Enum<E1>, E2 extends Enum<E2>, V> Map<String, Map<String, V>> create2StringMap(final Map<E1, Map<E2, V>> map) {
        final Map<String, Map<String, V>> result = new HashMap<>();
        for (Map.Entry<E1, Map<E2, V>> esEntry1 : map.entrySet()) {
            final Map<String, V> resultInner = new HashMap<>();
            result.put(esEntry1.getKey().name(), resultInner);
            for (Map.Entry<E2, ? extends V> esEntry2 : esEntry1.getValue().entrySet()) {
                resultInner.put(esEntry2.getKey().name(), esEntry2.getValue());
            }
        }

        return result;
    }

    /**
     * Keys and values must both be exact constant names; an unknown one throws
     * IllegalArgumentException.
     */
    public static final <E extends Enum<E>, V extends Enum<V>> Map<E, V> createEnumEnumMap(final Map<String, String> map,
            final Class<E> keyType, final Class<V> valueType) {
        final Map<E, V> result = new EnumMap<E, V>(keyType);
        for (Map.Entry<String, String> esEntry : map.entrySet()) {
            result.put(Enum.valueOf(keyType, esEntry.getKey()),
                    Enum.valueOf(valueType, esEntry.getValue()));
        }

        return result;
    }

    public static final <E extends Enum<E>, V extends Enum<V>> Map<String, String> createStringStringMap(final Map<E, V> map) {
        final Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<E, V> esEntry : map.entrySet()) {
            result.put(esEntry.getKey().name(), esEntry.getValue().name());
        }

        return result;
    }
    
    /**
     * Creates a clone off the provided map. That is a new map with clones of the same values.
     * 
     * Clones the values using the {@code #ClcObjet.createObject()} method.
     */
    public static final <E extends Enum<E>, V extends ClcObject> Map<E, V> cloneClcObjectEnumMap(final Map<E, V> map,
            final Class<E> keyType, final Class<V> valueType) {
        // Each value is replaced by its createObject() result cast to valueType. A null value
        // fails on that call.
        final Map<E, V> result = new EnumMap<E, V>(keyType);
        for (Map.Entry<E, V> esEntry : map.entrySet()) {
            result.put(esEntry.getKey(),
                    valueType.cast(esEntry.getValue().createObject()));
        }

        return result;
    }
}
