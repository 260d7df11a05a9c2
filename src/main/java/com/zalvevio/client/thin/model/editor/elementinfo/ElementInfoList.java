/*
 * Groups an array of CustomThinAttribute entries with one FixedElementInfo as a single
 * serializable bean.
 */
package com.zalvevio.client.thin.model.editor.elementinfo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ElementInfoList implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the setter keeps the caller's array, so null and an empty array stay
     * distinct states.
     */
    private CustomThinAttribute[] customAttributes;
    private FixedElementInfo fixedValues;

    public ElementInfoList() {
    }

    public CustomThinAttribute[] getCustomAttributes() {
        return customAttributes;
    }

    /**
     * May return null when setFixedValues was never called.
     */
    public FixedElementInfo getFixedValues() {
        return fixedValues;
    }

    public void setCustomAttributes(CustomThinAttribute[] customAttributes) {
        this.customAttributes = customAttributes;
    }

    public void setFixedValues(FixedElementInfo fixedValues) {
        this.fixedValues = fixedValues;
    }
}
