package com.zalvevio.api.clc.base.custattr;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.attribute_custom.CustomNumberAttribute;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

/**
 * Tools for editing custom attributes
 */
public class CustomAttributeEditingTools {

    /**
     * Returns a custom attribute value of a ClcObject
     * or null if the attribute is not defined.
     *
     * @param clcobject     the ClcObject to get value from
     * @param customAttribute attribute to return value of
     */
    public static String getCustomAttributeValue(
            ClcObject clcobject,
            CustomAttribute customAttribute) {
        // Values are looked up by the attribute's class key, so any CustomAttribute with the same
        // class key reads the same stored value.
        AttributeInfo attrInfo =
                clcobject.getAttributeInfo(customAttribute.getClassKey());
        // An attribute that is present but holds a null value is reported the same way as a
        // missing one.
        if (attrInfo == null || attrInfo.getValue() == null) return null;
        return attrInfo.getValue().toString();
    }

    /**
     * Sets a custom attribute value for a ClcObject. If attValue is null
     * the attribute is removed.
     */
    public static void setCustomAttributeValue(
            ClcObject clcobject,
            CustomAttribute customAttribute,
            String attValue,
            ApplicationContext appContext) {

        String history_desc = customAttribute.getDescription();
        // The value change and its history entry are made inside one undo and event block titled
        // with the attribute description, so they form a single undoable step.
        clcobject.startUndoAndEventBlock(history_desc);
        HistoryEntry history = new HistoryEntry(
                "Attribute " + history_desc + " changed",
                appContext);

        // old state of custom attribute
        final String oldAttValue =
                getCustomAttributeValue(clcobject, customAttribute);
        // The old value is read before the insert or remove below; reading it afterwards would
        // record the new value. No "Old value" entry is written when the attribute was unset.
        if (oldAttValue != null) {
            history.addParameterEntry("Old value", oldAttValue);
        }
        if (attValue != null) {
            history.addParameterEntry("New value", attValue);
        } else {
            // A removal is recorded as an empty "New value", so the history entry always has that
            // parameter.
            history.addParameterEntry("New value", "");
        }

        // new state of custom attribute
        if (attValue != null) {
            clcobject.insertAttributeInfo(
                    new AttributeInfo(customAttribute, attValue));
        } else {
            // A null value removes the attribute instead of storing null.
            clcobject.removeAttributeInfo(
                    customAttribute.getClassKey(), true);
        }

        clcobject.addHistory(history);
        clcobject.endUndoAndEventBlock();
    }

    /**
     * Returns the custom attribute value string representing a boolean value.
     */
    public static String getCustomAttributeValueFromBoolean(boolean value) {
        // The marker call does nothing at run time. Its callers show which code relies on values
        // being stored as strings.
        assertCustomAttributesStoredAsString(); // to make this code explicit
        return Boolean.toString(value);
    }

    /**
     * Returns the custom attribute value string representing an integer.
     */
    public static String getCustomAttributeValueFromInteger(int value) {
        assertCustomAttributesStoredAsString(); // to make this code explicit
        return Integer.toString(value);
    }

    /**
     * Returns the custom attribute value string representing a decimal number.
     */
    public static String getCustomAttributeValueFromDecimal(double value) {
        assertCustomAttributeDecimalsStoredAsString(); // to make this code explicit
        // Double.toString output such as "1.5" or "1.0E10" is parsed back by
        // tryGetDecimalFromCustomAttributeValue.
        return Double.toString(value);
    }

    /**
     * Returns the boolean value stored in a custom attribute value.
     */
    public static boolean getBooleanFromCustomAttributeValue(String stringValue) {
        // Only "true", in any letter case, gives true. Any other text, including null, gives
        // false.
        return Boolean.parseBoolean(stringValue);
    }

    /**
     * Returns the integer value stored in a custom attribute value,
     * or null if the value does not denote an integer.
     */
    public static Integer tryGetIntegerFromCustomAttributeValue(String stringValue) {
        try {
            // Null, empty, decimal or out-of-range text all give null. For example, "2147483648"
            // exceeds the int range.
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Returns the decimal number stored in a custom attribute value,
     * or null if the value does not denote a decimal number.
     */
    public static Double tryGetDecimalFromCustomAttributeValue(String stringValue) {
        try {
            // Double.parseDouble trims surrounding whitespace and also accepts forms such as
            // "NaN", "Infinity" and "1.5d".
            return Double.parseDouble(stringValue);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Returns the default hyperlink preamble.
     */
    public static String getDefaultHyperlinkPreamble() {
        return "http://";
    }

    /**
     * Returns a message explaining why a value is not allowed
     * @param customAttribute the custom attribute the value relates to
     * @param attributeValue the attribute value
     * @return the validation failure message
     */
    public static String getValidationFailureMessage(CustomAttribute customAttribute, String attributeValue){
        String attributeType = customAttribute.getAttributeType();
        // Only the two decimal types get a detailed message. The type strings must match
        // getAttributeType exactly.
        if (!"Decimal number".equals(attributeType) && !"Bounded decimal number".equals(attributeType)) {
            return "Value is not legal according to definition";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("Value has to be ").append(customAttribute.getAttributeType());
        if ("Bounded decimal number".equals(attributeType)) {
            // The cast requires every "Bounded decimal number" attribute to be a
            // CustomNumberAttribute. The message then reads "Value has to be Bounded decimal
            // number between <min> and <max>".
            CustomNumberAttribute customNumberAttribute = (CustomNumberAttribute) customAttribute;
            sb.append(" between ").append(customNumberAttribute.getMinimumValue());
            sb.append(" and ").append(customNumberAttribute.getMaximumValue());
        }
        return sb.toString();
    }

    /**
     * Marks code that relies on custom attribute values being stored as strings.
     */
    public static void assertCustomAttributesStoredAsString() {
    }

    /**
     * Marks code that relies on decimal custom attribute values being stored as strings.
     */
    public static void assertCustomAttributeDecimalsStoredAsString() {
        // Delegating here means the callers of the general marker also lead to the decimal call
        // sites.
        assertCustomAttributesStoredAsString();
    }
}
