package com.zalvevio.api.clc.workflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.workflow.WorkflowHandler.ConnectedType;

/**
 * The ids the workflow wiring gives to element ports (WorkflowIdTool.toUniqueId, as WorkflowElementWiring and the
 * workbench/server wirings call it) and how elements and handlers are found back from them.
 */
class WorkflowIdToolTest {

    @Test
    void portIdsNameHandlerElementAndDirectionAndAreReadBack() {
        String output = WorkflowIdTool.toUniqueId("7", "trim-out", ConnectedType.INPUT, true);
        String parameter = WorkflowIdTool.toUniqueId("7", "reference", ConnectedType.PARAMETER, false);
        assertEquals("trim-out/7/out", output);
        assertEquals("reference/7/parameter/in", parameter);

        assertEquals("trim-out", WorkflowIdTool.toHandlerId(output));
        assertEquals("7", WorkflowIdTool.toElementId(output));
        assertEquals("7", WorkflowIdTool.toElementId(parameter));
        assertTrue(WorkflowIdTool.isOutputPort(output));
        assertFalse(WorkflowIdTool.isInputPort(output));
        assertTrue(WorkflowIdTool.isParameterPort(parameter));
        assertTrue(WorkflowIdTool.isInputPort(parameter));
        assertFalse(WorkflowIdTool.isParameterPort(output));
        assertEquals("trim-out/7/in", WorkflowIdTool.getOppositeHandlerId(output));
        assertEquals("trim-out/7", WorkflowIdTool.getLegacyId(output));
    }

    @Test
    void plainElementAndGroupIds() {
        // an id of one part is the element itself
        assertTrue(WorkflowIdTool.isElement("7"));
        assertEquals("7", WorkflowIdTool.toElementId("7"));
        assertFalse(WorkflowIdTool.isOutputPort("out"));
        assertFalse(WorkflowIdTool.isInputPort(null));

        String group = WorkflowIdTool.toUniqueGroupId("g1");
        assertEquals("g1/group", group);
        assertTrue(WorkflowIdTool.isGroup(group));
        assertFalse(WorkflowIdTool.isElement(group));
        // fewer than three parts: no opposite port, and the legacy id is the id itself
        assertEquals("", WorkflowIdTool.getOppositeHandlerId("trim-out/7"));
        assertEquals("7", WorkflowIdTool.getLegacyId("7"));
    }
}
