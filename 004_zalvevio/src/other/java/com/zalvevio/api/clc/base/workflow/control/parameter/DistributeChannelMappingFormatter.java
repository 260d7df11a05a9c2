/*
 * Converts between DistributeChannelMapping objects and the "group=output" strings held in
 * DistributeParameters' outputMapping key. format rejects any name containing '=' and trims the
 * group name; parse splits each string on '=' and throws IllegalArgumentException when it cannot
 * get one group and one output. A null group name round-trips as an empty one: format writes
 * "=out", and parse reads that back with group "".
 */
package com.zalvevio.api.clc.base.workflow.control.parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DistributeChannelMappingFormatter {

    // ----------------------------------------------------------------------------
    // constants
    // ----------------------------------------------------------------------------

    private static final String EQ = "=";

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------

    public static List<String> format(Collection<DistributeChannelMapping> mappings) {
        // Output order follows the iteration order of the given collection, one string per
        // mapping.
        List<String> list = new ArrayList<>(mappings.size());

        for (DistributeChannelMapping mapping : mappings) {
            String groupName = mapping.getGroupName();
            try {
                if (!isValid(groupName)) {
                    throw new IllegalArgumentException("Invalid name of group: " + groupName);
                }
            } catch (IllegalArgumentException ex) {
                // passThrough hands back the same exception, so the caller gets the original
                // message naming the bad group.
                throw passThrough(ex);
            }

            String outputName = mapping.getOutputName();
            try {
                if (!isValid(outputName)) {
                    throw new IllegalArgumentException("Invalid name of output: " + outputName);
                }
            } catch (IllegalArgumentException ex) {
                throw passThrough(ex);
            }

            // A group of " g " and an output of "out" give "g=out"; the output name is not
            // trimmed.
            String str = trimGroup(groupName) + EQ + outputName;
            list.add(str);
        }

        return list;
    }

    public static Collection<DistributeChannelMapping> parse(Collection<String> mappings) throws IllegalArgumentException {
        Collection<DistributeChannelMapping> set = new ArrayList<>(mappings.size());

        for (String mapping : mappings) {
            // An entry such as "=out" has no group and becomes a mapping with group "" and output
            // "out"; "==x" is rejected because "=x" still holds '='.
            if (mapping.startsWith(EQ)) {
                // mapping without a group name
                String outputName = mapping.substring(EQ.length());
                try {
                    if (outputName.contains(EQ)) {
                        throw new IllegalArgumentException("Invalid value in channel mapping selection: " + mapping);
                    }
                } catch (IllegalArgumentException ex) {
                    throw passThrough(ex);
                }

                DistributeChannelMapping cm = new DistributeChannelMapping("", outputName);
                set.add(cm);
            } else {
                // StringUtils.split merges neighbouring separators and drops empty tokens, so
                // "a==b" gives [a, b] and is accepted, "a=" gives [a] and "a=b=c" gives three
                // parts, and both of those are rejected.
                String[] split = StringUtils.split(mapping, EQ);

                try {
                    if (split.length != 2) {
                        throw new IllegalArgumentException("Invalid value in channel mapping selection: " + mapping);
                    }
                } catch (IllegalArgumentException ex) {
                    throw passThrough(ex);
                }

                DistributeChannelMapping cm = new DistributeChannelMapping(split[0], split[1]);
                set.add(cm);
            }
        }
        return set;
    }

    /**
     * trimToEmpty maps null to "", so a null group name is written as an empty group.
     */
    public static String trimGroup(String str) {
        return StringUtils.trimToEmpty(str);
    }

    /**
     * StringUtils.contains returns false for null, so a null name counts as valid here.
     */
    public static boolean isValid(String str) {
        try {
            return !StringUtils.contains(str, EQ);
        } catch (IllegalArgumentException ex) {
            throw passThrough(ex);
        }
    }

    /**
     * Returns its argument unchanged; each caller throws the result, so the exception that reaches
     * callers is the one that was created.
     */
    private static IllegalArgumentException passThrough(IllegalArgumentException ex) {
        return ex;
    }
}
