package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Tools implementing the outcome rules for the add functionality.
 * Includes the multiple values semantics as well as the single values semantics (including just overwriting values)
 */
public class SequencePropertySetterAddValueTools {

    /**
     * Add-value according to the nominal rules for attributes that support multiple values
     */
    public static SequencePropertyAddOutcome addValueMultipleValuesSupported(
            SequencePropertyGetterSetter getterSetter, SettableSingleSequenceTarget ssst,
            String columnName, String value, String separator) {
        // Reads from the original source rather than from the target's working copy.
        String existingValue = getterSetter.getValue(ssst.getOriginalSingleSequenceSource(), columnName);
        if (existingValue == null) {
            getterSetter.setValue(ssst, columnName, value);
            return SequencePropertyAddOutcome.SET;
        } else {
            // StringUtils.split treats each separator character as a delimiter and drops empty
            // tokens. With ", ", "a, b" gives ["a", "b"], and a value containing a comma or space
            // is split as well.
            String[] segments = StringUtils.split(existingValue, separator);
            for (String segment : segments) {
                // Exact, case-sensitive comparison against each segment.
                if (segment.equals(value)) {
                    return SequencePropertyAddOutcome.IGNORED_ALREADY_CONTAINS;
                }
            }
            List<String> newSegments = new ArrayList<String>(segments.length + 1);
            newSegments.addAll(Arrays.asList(segments));
            newSegments.add(value);
            // E.g. existing "a, b" plus "c" gives "a, b, c".
            String newValue = StringUtils.join(newSegments, separator);
            getterSetter.setValue(ssst, columnName, newValue);
            // Appending reports SET, just as setting a first value does.
            return SequencePropertyAddOutcome.SET;
        }
    }


    /**
     * Add value according to the rules for a single-value attribute that supports overwriting
     */
    public static SequencePropertyAddOutcome addWhenMultipleNotSupportedOverwriteIfSet(
            SequencePropertySetter setter, SettableSingleSequenceTarget ssst, String columnName,
            String value) {
        // Only this mode relies on setValue's return value to decide the outcome.
        boolean changed = setter.setValue(ssst, columnName, value);
        if (changed) {
            return SequencePropertyAddOutcome.SET;
        } else {
            // the setter declined to overwrite
            return SequencePropertyAddOutcome.IGNORED_ALREADY_CONTAINS;
        }
    }


    /**
     * Add value according to the rules for a single-value attribute that does not support overwriting
     */
    public static SequencePropertyAddOutcome addWhenMultipleNotSupportedSkipIfSet(
            SequencePropertyGetterSetter getterSetter, SettableSingleSequenceTarget ssst, String columnName,
            String value) {
        // Any existing value, even one equal to the new one, gives
        // IGNORED_ONLY_ONE_VALUE_SUPPORTED.
        String existingValue = getterSetter.getValue(ssst.getOriginalSingleSequenceSource(), columnName);
        if (existingValue == null) {
            getterSetter.setValue(ssst, columnName, value);
            return SequencePropertyAddOutcome.SET;
        } else {
            return SequencePropertyAddOutcome.IGNORED_ONLY_ONE_VALUE_SUPPORTED;
        }
    }

}
