/*
 * Single-method callback used to record history on one object, given the list of its input
 * objects.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

interface WorkflowHistoryHandler {
    void handleHistory(ClcObject clcObject, List<ClcObject> inputObjects);
}
