package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic data structure used between the free and clc classes for passing information about custom attributes - custom
 * annotations.
 */
public class AttributeInfo {

    // DATA MEMBERS

    private String description;
    private Serializable value;
    private String classKey;

    // CONSTRUCTOR

    /**
     * Constructs an attribute info. from a custom attribute and a value. In the implementation class, the type of the
     * value should match the one described in the attribute definition.
     */
    public AttributeInfo(CustomAttribute attribute, Serializable value) {
        // The attribute must be non-null. Only its description and class key are kept, not the
        // attribute itself.
        description = attribute.getDescription();
        classKey = attribute.getClassKey();
        this.value = value;
    }

    // CONVERSION METHODS

    /**
     * Constructs an attribute from a map.
     */
    public AttributeInfo(Map<String, Object> map) {
        // A missing key reads back as null. An entry of the wrong type fails with
        // ClassCastException.
        description = (String) map.get(KEY_DESC);
        value = (Serializable) map.get(KEY_VAL);
        classKey = (String) map.get(KEY_CLASSKEY);
    }

    /**
     * Writes the same three keys the map constructor reads, so a map made here converts back to an
     * equal attribute info.
     */
    Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_DESC, description);
        map.put(KEY_VAL, value);
        map.put(KEY_CLASSKEY, classKey);
        return map;
    }

    // PROPERTY ACCESS

    /**
     * Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the value.
     */
    public Serializable getValue() {
        return value;
    }

    /**
     * Returns the class key. This key identifies the CustomAttribute class and thus the kind of value. This string
     * should be unified with values used on application side.
     */
    public String getClassKey() {
        return classKey;
    }

    // PRIVATE DATA MEMBERS

    private static final String KEY_DESC = "key_desc";
    private static final String KEY_VAL = "key_val";
    /**
     * These key strings must match between writing and reading. Changing one stops maps written
     * with the old string from being read.
     */
    private static final String KEY_CLASSKEY = "key_id";

}
