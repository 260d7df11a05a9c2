/*
 * Carries the result of planning an automatic import: which workflow connections get which input
 * grouping, which files go to each element, the list of elements, and an execution-number source.
 * The constructor stores the four references as given, and each getter returns the same object, so
 * callers see the very collections that were passed in.
 * GroupingConnectionInjector.fromImportResult recognises this type and turns its connection pairs
 * into per-connection iterate controls.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.base.workflow.control.AutomaticImportResult;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.progene.base.workflow.control.split.ExecutionNumberSource;

import java.util.Collection;
import java.util.List;

/**
 * Intermediate result after planning automatic import.
 */
public class AutomaticImportPlan implements AutomaticImportResult {
    /**
     * Each pair links a connection bean to the grouping of input arriving on it.
     * GroupingConnectionInjector matches a bean to a live connection by comparing element and
     * channel identifiers.
     */
    private final Collection<Pair<WorkflowConnectionBean, InputGrouping>> connections;
    private final Collection<Pair<WorkflowElementBean, List<ClcFileUrl>>> elementFiles;
    private final List<WorkflowElementBean> elements;
    private final ExecutionNumberSource splitter;

    public AutomaticImportPlan(
            Collection<Pair<WorkflowConnectionBean, InputGrouping>> connections,
            Collection<Pair<WorkflowElementBean, List<ClcFileUrl>>> elementFiles,
            List<WorkflowElementBean> elements,
            ExecutionNumberSource splitter
    ) {
        this.connections = connections;
        this.elementFiles = elementFiles;
        this.elements = elements;
        this.splitter = splitter;
    }

    /**
     * @return the connections, each paired with its input grouping
     */
    public Collection<Pair<WorkflowConnectionBean, InputGrouping>> getConnections() {
        return connections;
    }

    /**
     * @return the elementFiles, each paired with its element
     */
    public Collection<Pair<WorkflowElementBean, List<ClcFileUrl>>> getElementFiles() {
        return elementFiles;
    }

    /**
     * @return the elements
     */
    public List<WorkflowElementBean> getElements() {
        return elements;
    }

    public ExecutionNumberSource getSplitter() {
        return splitter;
    }
}
