package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;

import java.util.Collection;

/**
 * Unique ids of workflow elements: a prefix (a class key or command id) and an execution number,
 * joined by a dash, for example "workflow_input_classkey-2". The execution number tells apart
 * the elements with the same prefix in one workflow.
 */
public final class WorkflowElementUniqueIdUtils {

    private static final char SEPARATOR = '-';

    private WorkflowElementUniqueIdUtils() {
    }

    public static String getUniqueId(final String prefix, final int executionNumber) {
        return prefix + SEPARATOR + executionNumber;
    }

    /**
     * A unique id for the prefix, numbered after the elements with the same prefix.
     */
    public static String getUniqueId(final String prefix, final Collection<WorkflowElementBean> elements) {
        return getUniqueId(prefix, getNextExecutionNumber(prefix, elements));
    }

    /**
     * The execution number of a unique id: the number after the last dash, or 0 when there is
     * none.
     */
    public static int getExecutionNumber(final String uniqueId) {
        if (uniqueId == null) {
            return 0;
        }
        final int i = uniqueId.lastIndexOf(SEPARATOR);
        if (i < 0 || i == uniqueId.length() - 1) {
            return 0;
        }
        try {
            return Integer.parseInt(uniqueId.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * One more than the largest execution number among the elements whose ids have the prefix; 1
     * when there are none.
     */
    public static int getNextExecutionNumber(final String prefix, final Collection<WorkflowElementBean> elements) {
        int next = 1;
        final String start = prefix + SEPARATOR;
        for (final WorkflowElementBean element : elements) {
            final String id = element.getId();
            if (id != null && id.startsWith(start)) {
                next = Math.max(next, getExecutionNumber(id) + 1);
            }
        }
        return next;
    }
}
