/*
 * Finds connections that feed a parameter handler whose parameter is not in the new parameters of
 * any provider, and removes them along with workflow inputs that are left unused. doStart only
 * marks connections and inputs, and innerApply rewrites the workflow's connection set and input
 * set. The map of providers per element is used both for the target check and for the parameter
 * lookup.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.migration.MigrationInformationProvider;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorkflowConnectionMigrationExecutor extends AbstractWorkflowMigrationExecutor {

    private final Workflow workflow;

    private final Map<WorkflowElement, MigrationInformationProvider> informationProviders;

    private final List<WorkflowConnection> connectionsToBeRemoved;

    private final List<WorkflowElement> inputsToBeRemoved;

    WorkflowConnectionMigrationExecutor(final Workflow workflow,
            Map<WorkflowElement, MigrationInformationProvider> informationProvider) {
        // The from and to versions are fixed at 0 and 1 rather than taken from the workflow;
        // whether there is work is decided by checkEmpty.
        super(0D, 1D, workflow);
        this.workflow = workflow;
        this.informationProviders = informationProvider;
        this.connectionsToBeRemoved = CreateList.of();
        this.inputsToBeRemoved = CreateList.of();
    }

    @Override
    protected void doStart() {
        for (WorkflowConnection connection : workflow.getWorkflowConnections()) {
            markToOrphanParametersForRemoval(connection);
        }
        // Pruning runs after every connection has been checked, because it counts each input's
        // connections across the whole workflow.
        removeNonDanglingElements();
    }

    private void markToOrphanParametersForRemoval(WorkflowConnection connection) {
        
        WorkflowHandler handler = connection.getInputReference();
        if (handler == null) {
            return;
        }

        WorkflowHandler.ConnectedType connectedType = handler.getConnectedType();
        if (connectedType != WorkflowHandler.ConnectedType.PARAMETER) {
            return;
        }

        // A connection is marked only when its input reference is a parameter handler, its target
        // is valid, and no provider's new parameters contain the handler's class key.
        if (validTarget(connection)) {
            if (hasNoInput(connection)) {
                connectionsToBeRemoved.add(connection);
                // A workflow input that feeds such a connection is marked too, subject to the
                // pruning step.
                if (connection.isWorkflowInput()) {
                    inputsToBeRemoved.add(connection.getSource());
                }
            }
        }
    }

    private void removeNonDanglingElements() {
        Iterator<WorkflowElement> iterator = inputsToBeRemoved.iterator();
        while (iterator.hasNext()) {
            WorkflowElement workflowElement = iterator.next();
            Collection<WorkflowConnection> collection = WorkflowTool.findConnectionForSource(workflow,
                    workflowElement);
            // An input that is the source of more than one connection is kept. Example: an input
            // feeding two parameters, one of them gone, stays, and only the stale connection is
            // removed.
            if (collection.size() > 1) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void innerApply() {
        if (connectionsToBeRemoved.size() > 0) {
            // Removal works on a copied set, which is then passed back to the workflow.
            Set<WorkflowConnection> currentConnections = CreateSet.from(workflow.getWorkflowConnections());
            currentConnections.removeAll(connectionsToBeRemoved);
            workflow.setConnections(currentConnections);
        }

        if (inputsToBeRemoved.size() > 0) {
            Set<WorkflowElement> currentInputs = CreateSet.from(workflow.getWorkflowInputs());
            currentInputs.removeAll(inputsToBeRemoved);
            workflow.setWorkflowInputs(currentInputs);
        }
    }

    @Override
    protected boolean checkEmpty() {
        // Only marked connections count, because an input is marked only together with one of its
        // connections.
        return connectionsToBeRemoved == null || connectionsToBeRemoved.size() == 0;
    }

    private boolean hasNoInput(WorkflowConnection connection) {
        // Every provider is searched, not just the target's. With an empty provider map this
        // returns true, so every parameter connection with a valid target gets marked.
        for (MigrationInformationProvider informationProvider : informationProviders.values()) {
            if (informationProvider.getNewAlgoParameters().asMap().containsKey(connection.getInputReference().getClassKey())) {
                return false;
            }
        }
        return true;
    }

    private boolean validTarget(WorkflowConnection connection) {
        MigrationInformationProvider migrationProvider = informationProviders.get(connection.getTarget());
        // A target without a provider counts as valid, while a provider whose new version is NaN
        // excludes the connection.
        return migrationProvider == null || !Double.isNaN(migrationProvider.getNewVersion());
    }
}
