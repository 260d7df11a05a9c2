/*
 * Holds one attribute for the editor: its type, class key, description, current value, allowed
 * enum values and two flags, plus an EditHistory. It is only getters and setters; nothing here
 * checks the value against the type or against the enum list.
 */
package com.zalvevio.client.thin.model.editor.elementinfo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class CustomThinAttribute implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String attributeType;
    private String classKey;
    private String description;
    private EditHistory editHistory;
    /**
     * Null unless set; the setter stores the caller's array, so later writes to that array show
     * through this bean.
     */
    private String[] validEnumValues;
    private String value;
    /**
     * Both booleans read false on a bean made with the no-argument constructor.
     */
    private boolean booleanTypeSelected;
    private boolean editable;

    public CustomThinAttribute() {
    }

    public String getAttributeType() {
        return attributeType;
    }

    public String getClassKey() {
        return classKey;
    }

    public String getDescription() {
        return description;
    }

    public EditHistory getEditHistory() {
        return editHistory;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this bean.
     */
    public String[] getValidEnumValues() {
        return validEnumValues;
    }

    public String getValue() {
        return value;
    }

    public boolean isBooleanTypeSelected() {
        return booleanTypeSelected;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public void setBooleanTypeSelected(boolean booleanTypeSelected) {
        this.booleanTypeSelected = booleanTypeSelected;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEditHistory(EditHistory editHistory) {
        this.editHistory = editHistory;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setValidEnumValues(String[] validEnumValues) {
        this.validEnumValues = validEnumValues;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
