/*
 * Builds workflow beans by hand, wraps each in a BaseWorkflow and records the unique ids of the
 * elements it returns, in order. The helpers make named elements, connections with fixed out and
 * in handlers, and a bean holding the given inputs, elements and connections. One test fixes the
 * order for a diamond-shaped graph plus an unconnected element, the other for an element fed both
 * directly and through a chain.
 */
package com.zalvevio.api.clc.workflow.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;

/**
 * The order a stored workflow gives its elements (BaseWorkflow.getWorkflowElements through WorkflowElementOrdering):
 * by distance from the workflow inputs, ties by class key, unreachable elements last.
 */
class WorkflowElementOrderingTest {

    private static WorkflowElementBean element(String id, String classKey) {
        WorkflowElementBean bean = new WorkflowElementBean();
        bean.setId(id);
        bean.setName(id);
        // The class key breaks ties between elements at the same distance, so the prefixes a-, m-
        // and z- set their relative order.
        bean.setClassKey(classKey);
        return bean;
    }

    private static WorkflowConnectionBean connect(WorkflowElementBean source, WorkflowElementBean target) {
        // Every connection gets the same handler ids and connected type, so connections differ
        // only in their source and target.
        WorkflowHandlerBean out = new WorkflowHandlerBean();
        out.setId("out");
        out.setConnectedType("INPUT");
        WorkflowHandlerBean in = new WorkflowHandlerBean();
        in.setId("in");
        in.setConnectedType("INPUT");
        WorkflowConnectionBean bean = new WorkflowConnectionBean();
        bean.setSource(source);
        bean.setTarget(target);
        bean.setOutputChannelReference(out);
        bean.setInputChannelReference(in);
        return bean;
    }

    private static List<String> order(List<WorkflowElementBean> inputs, List<WorkflowElementBean> elements,
            List<WorkflowConnectionBean> connections) {
        WorkflowBean bean = new WorkflowBean();
        bean.setId("wf");
        bean.setName("wf");
        // Workflow inputs live in a separate list from the elements, and in never appears in the
        // expected results, so the returned elements exclude inputs.
        bean.setWorkflowInputs(new ArrayList<>(inputs));
        bean.setWorkflowElements(new ArrayList<>(elements));
        bean.setWorkflowOutputs(new ArrayList<>());
        bean.setWorkflowConnections(new ArrayList<>(connections));
        List<String> ids = new ArrayList<>();
        // The ids are recorded in the order getWorkflowElements returns the elements, which is the
        // order under test.
        for (WorkflowElement element : new BaseWorkflow(bean).getWorkflowElements()) {
            ids.add(element.getUniqueId());
        }
        return ids;
    }

    @Test
    void elementsComeByDistanceFromTheInputsThenByClassKey() {
        WorkflowElementBean in = element("in", "input");
        WorkflowElementBean join = element("join", "a-join");
        WorkflowElementBean trim = element("trim", "z-trim");
        WorkflowElementBean map = element("map", "m-map");
        WorkflowElementBean loose = element("loose", "0-loose");
        // in -> trim -> join, in -> map -> join; loose is connected to nothing
        List<String> ids = order(List.of(in), List.of(join, loose, trim, map),
                List.of(connect(in, trim), connect(in, map), connect(trim, join), connect(map, join)));
        // map and trim are both one step from in, and m-map sorts before z-trim; join is two steps
        // away; loose cannot be reached at all, so it comes last even though 0-loose would sort
        // first by key.
        assertEquals(List.of("map", "trim", "join", "loose"), ids);
    }

    @Test
    void anElementWaitsUntilAllItsSourcesAreOrdered() {
        WorkflowElementBean in = element("in", "input");
        WorkflowElementBean first = element("first", "b-first");
        WorkflowElementBean second = element("second", "c-second");
        WorkflowElementBean both = element("both", "a-both");
        // both reads in directly and the result of first -> second, so it comes after second
        List<String> ids = order(List.of(in), List.of(both, second, first),
                List.of(connect(in, both), connect(in, first), connect(first, second), connect(second, both)));
        // Trace: first is one step from in and second two. both has a direct link from in, yet it
        // waits until second, its other source, has been placed, so it comes last even though
        // a-both sorts first by key.
        assertEquals(List.of("first", "second", "both"), ids);
    }
}
