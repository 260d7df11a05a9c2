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
    private boolean derivable = true;
    private boolean hidden = false;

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
        derivable = attribute.isDerivable();
        hidden = attribute.isHidden();
        this.value = value;
    }

    /**
     * Constructs an attribute info that no custom attribute defines, e.g. for information that the
     * program keeps with an object itself.
     */
    AttributeInfo(String classKey, String description, Serializable value, boolean hidden) {
        this.classKey = classKey;
        this.description = description;
        this.value = value;
        this.hidden = hidden;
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
        // Maps written without the flags come from derivable, visible attributes.
        derivable = !Boolean.TRUE.equals(map.get(KEY_NOT_DERIVABLE));
        hidden = Boolean.TRUE.equals(map.get(KEY_HIDDEN));
    }

    /**
     * Writes the same keys the map constructor reads, so a map made here converts back to an
     * equal attribute info.
     */
    Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_DESC, description);
        map.put(KEY_VAL, value);
        map.put(KEY_CLASSKEY, classKey);
        if (!derivable) {
            map.put(KEY_NOT_DERIVABLE, Boolean.TRUE);
        }
        if (hidden) {
            map.put(KEY_HIDDEN, Boolean.TRUE);
        }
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

    /**
     * Whether the attribute is carried over to objects derived from this one (see
     * CustomAttribute.isDerivable).
     */
    public boolean isDerivable() {
        return derivable;
    }

    /**
     * Whether the attribute is hidden from the user (see CustomAttribute.isHidden).
     */
    public boolean isHidden() {
        return hidden;
    }

    // PRIVATE DATA MEMBERS

    private static final String KEY_DESC = "key_desc";
    private static final String KEY_VAL = "key_val";
    /**
     * These key strings must match between writing and reading. Changing one stops maps written
     * with the old string from being read.
     */
    private static final String KEY_CLASSKEY = "key_id";
    private static final String KEY_NOT_DERIVABLE = "key_not_derivable";
    private static final String KEY_HIDDEN = "key_hidden";

}
