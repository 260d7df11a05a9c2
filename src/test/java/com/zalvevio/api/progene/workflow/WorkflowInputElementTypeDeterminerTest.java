package com.zalvevio.api.progene.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.api.clc.workflows.BaseWorkflowConnection;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.progene.base.workflow.traverse.EditableWorkflowTraverseContext;

/**
 * What a workflow input element feeds (an algorithm input, a parameter, a shared input or nothing), which decides
 * whether it may be filled with reference data.
 */
class WorkflowInputElementTypeDeterminerTest {

    private static final WorkflowTraverseContext CONTEXT = EditableWorkflowTraverseContext.INSTANCE;

    private static final BaseWorkflowElement IN1 = element("in1");
    private static final BaseWorkflowElement IN2 = element("in2");
    private static final BaseWorkflowElement ALGO_A = element("a");
    private static final BaseWorkflowElement ALGO_B = element("b");

    private static BaseWorkflowElement element(String id) {
        WorkflowElementBean bean = new WorkflowElementBean();
        bean.setId(id);
        bean.setName(id);
        return new BaseWorkflowElement(bean);
    }

    private static WorkflowHandlerBean handler(String classKey, String connectedType) {
        WorkflowHandlerBean bean = new WorkflowHandlerBean();
        bean.setId(classKey);
        bean.setConnectedType(connectedType);
        return bean;
    }

    /** A connection from source's output to target's handler inputKey, connected as type (INPUT or PARAMETER). */
    private static WorkflowConnection connect(BaseWorkflowElement source, BaseWorkflowElement target, String inputKey, String type) {
        WorkflowConnectionBean bean = new WorkflowConnectionBean();
        bean.setOutputChannelReference(handler("out", "INPUT"));
        bean.setInputChannelReference(handler(inputKey, type));
        return new BaseWorkflowConnection(bean, source, target);
    }

    private static WorkflowInputElementType typeOf(BaseWorkflowElement input, WorkflowConnection... connections) {
        return WorkflowInputElementTypeDeterminer.determineInputElementType(input, List.of(connections), CONTEXT);
    }

    @Test
    void inputWithoutConnectionIsNotConnected() {
        assertEquals(WorkflowInputElementType.NOT_CONNECTED, typeOf(IN1, connect(IN2, ALGO_A, "reads", "INPUT")));
    }

    /** An input feeding only its own algorithm input is no reference data candidate. */
    @Test
    void inputFeedingAnAlgorithmInput() {
        WorkflowInputElementType type = typeOf(IN1, connect(IN1, ALGO_A, "reads", "INPUT"));
        assertEquals(WorkflowInputElementType.CONNECTED_TO_ALGO_INPUT, type);
        assertFalse(type.isPotentialReferenceData());
    }

    /** A parameter reached by any connection decides, whatever else the input feeds. */
    @Test
    void parameterConnectionWins() {
        WorkflowInputElementType type = typeOf(IN1, connect(IN1, ALGO_B, "reads", "INPUT"), connect(IN1, ALGO_A, "reference", "PARAMETER"));
        assertEquals(WorkflowInputElementType.CONNECTED_TO_PARAMETER, type);
        assertTrue(type.isPotentialReferenceData());
    }

    /** All targets shared with another input: multiple connections; one target not shared: a plain algorithm input. */
    @Test
    void sharedTargetsMakeMultipleConnections() {
        WorkflowInputElementType shared = typeOf(IN1, connect(IN1, ALGO_A, "reads", "INPUT"), connect(IN2, ALGO_A, "reads", "INPUT"));
        assertEquals(WorkflowInputElementType.CONNECTED_TO_ALGO_INPUT_WITH_MULTIPLE_CONNECTIONS, shared);
        assertTrue(shared.isPotentialReferenceData());

        assertEquals(WorkflowInputElementType.CONNECTED_TO_ALGO_INPUT, typeOf(IN1, connect(IN1, ALGO_A, "reads", "INPUT"),
                connect(IN1, ALGO_B, "reads", "INPUT"), connect(IN2, ALGO_A, "reads", "INPUT")));
        // the same target element through another input handler is another target
        assertEquals(WorkflowInputElementType.CONNECTED_TO_ALGO_INPUT, typeOf(IN1, connect(IN1, ALGO_A, "reads", "INPUT"),
                connect(IN2, ALGO_A, "mates", "INPUT")));
    }
}
