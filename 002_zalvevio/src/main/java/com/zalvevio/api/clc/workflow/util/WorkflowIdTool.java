/*
 * Builds and parses workflow ids whose parts are joined by '/', such as
 * 'classKey/elementId/parameter/out' for a handler port or 'elementId/group' for a group. Builders
 * go through formatElement, and the predicates go through split and hasSuffix, which look at a
 * part counted back from the end.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.List;

public class WorkflowIdTool {

    private static final String GROUP = "group";
    private static final char CHANNEL_SEPERATOR = '/';

    private WorkflowIdTool() {
        // no instances
    }

    /**
     * Blank parts are skipped with no separator added, so toUniqueId for a non-parameter input
     * handler yields 'k/e1/in' rather than 'k/e1//in'.
     */
    static String formatElement(String... elements) {
        StringBuilder sb = new StringBuilder();
        for (String element : elements) {
            if (element.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(CHANNEL_SEPERATOR);
                }
                sb.append(element);
            }
        }
        return sb.toString();
    }

    public static String getLegacyId(String id) {
        List<String> split = split(id);
        if (split.size() < 2) {
            return id;
        }
        // Keeps the first two parts, so 'k/e1/parameter/out' becomes 'k/e1'.
        return formatElement(split.get(0), split.get(1));
    }

    public static String getOppositeHandlerId(String id) {
        List<String> split = split(id);
        if (split.size() < 3) {
            return "";
        }
        // Only the third part is checked, so 'k/e1/parameter/out' maps to 'k/e1/in' and loses its
        // parameter part.
        if (split.get(2).equals("in")) {
            return formatElement(split.get(0), split.get(1), "out");
        } else {
            return formatElement(split.get(0), split.get(1), "in");
        }
    }

    public static boolean isOutputPort(String id) {
        return hasSuffix(id, "out", -1);
    }

    public static boolean isParameterPort(String id) {
        return hasSuffix(id, "parameter", -2);
    }

    private static boolean hasSuffix(String id, String suffix, int locationBackFromLast) {
        if (id == null || suffix == null) {
            return false;
        }
        List<String> split = split(id);
        // An offset of -1 selects the last part and -2 the one before. For 'k/e1/parameter/out'
        // the size 4 plus -2 gives index 2, which is 'parameter'. Ids with a single part never
        // match.
        int location = split.size() + locationBackFromLast;
        return split.size() > 1 && location > -1 && split.get(location).equals(suffix);
    }

    public static boolean isInputPort(String id) {
        return hasSuffix(id, "in", -1);
    }

    public static boolean isGroup(String id) {
        return hasSuffix(id, GROUP, -1);
    }

    public static boolean isElement(String id) {
        return id != null && split(id).size() == 1;
    }

    private static List<String> split(String id) {
        return StringTools.splitAsList(id, CHANNEL_SEPERATOR);
    }

    public static String toUniqueId(WorkflowElement element, WorkflowHandler handler, boolean output) {
        return toUniqueId(element.getUniqueId(), handler.getClassKey(), handler.getConnectedType(), output);
    }

    public static String toUniqueId(String uniqueId, String classKey, WorkflowHandler.ConnectedType connectedType,
            boolean output) {
        String suffix = output ? "out" : "in";
        String connectedTypeSuffix = "";
        if (connectedType != null && connectedType == WorkflowHandler.ConnectedType.PARAMETER) {
            connectedTypeSuffix = "parameter";
        }
        return formatElement(classKey, uniqueId, connectedTypeSuffix, suffix);
    }

    public static String toElementId(String id) {
        List<String> split = split(id);
        if (split.size() == 1) {
            return split.get(0);
        }
        // For a multi-part handler id the element id is the second part, after the class key.
        return split.get(1);
    }

    public static String toHandlerId(String id) {
        return split(id).get(0);
    }

    public static String toUniqueGroupId(String uniqueId) {
        return formatElement(uniqueId, GROUP);
    }
}
