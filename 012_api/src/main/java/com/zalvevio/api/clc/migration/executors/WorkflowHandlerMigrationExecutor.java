/*
 * Matches the input and output handlers stored on a workflow element against the channels the
 * element now offers, then rewrites the element to fit. doStart pairs each named stored handler
 * with a channel, runs every registered WorkflowHandlerMigration on the pair, and sorts results
 * into migrated pairs, removed handlers and new channels. checkEmpty and innerApply read those
 * collections, so doStart must run before either. innerApply passes each change to
 * element.updateHandler; for migrated pairs it also passes the references that existing workflow
 * connections hold with the same class key.
 */
package com.zalvevio.api.clc.migration.executors;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.handler.WorkflowHandlerMigration;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

class WorkflowHandlerMigrationExecutor extends AbstractElementMigrationExecutor {

    /**
     * Stored handlers checked in the input pass of doStart, where isInputRef is true.
     */
    private final Collection<? extends WorkflowHandler> inputReferences;

    private final Collection<? extends WorkflowHandler> outputReferences;

    /**
     * Channels offered on the output side; any that no stored output handler matches stay in
     * newChannels.
     */
    private final Collection<? extends WorkflowHandler> outputChannels;

    private final Collection<? extends WorkflowHandler> inputChannels;

    /**
     * Old handler to its matched channel, filled only when at least one migration reported a
     * change. It is created in doStart and stays null until then.
     */
    private Map<WorkflowHandler, WorkflowHandler> channelMigration;

    /**
     * Stored handlers with no matching channel; innerApply detaches each one by updating it to
     * null.
     */
    private Set<WorkflowHandler> removedChannels;

    /**
     * Starts with every offered channel of both passes; a channel is taken out once a stored
     * handler matches it, leaving only the channels to add.
     */
    private Set<WorkflowHandler> newChannels;

    /**
     * Migrations run on every matched pair; empty until addMigration is called.
     */
    private final Collection<WorkflowHandlerMigration> migrations;

    private final Workflow workflow;

    /**
     * Only stores its arguments; no matching happens until doStart. Note the parameter order:
     * input references, input channels, output references, output channels.
     */
    WorkflowHandlerMigrationExecutor(final WorkflowElement element, final double to,
                                     final Collection<? extends WorkflowHandler> inputReferences,
                                     final Collection<? extends WorkflowHandler> inputChannels,
                                     final Collection<? extends WorkflowHandler> outputReferences,
                                     final Collection<? extends WorkflowHandler> outputChannels,
                                     final Workflow workflow) {
        super(element, to);
        this.inputReferences = inputReferences;
        this.outputReferences = outputReferences;
        this.outputChannels = outputChannels;
        this.inputChannels = inputChannels;
        this.workflow = workflow;
        migrations = CreateList.<WorkflowHandlerMigration>of();
    }

    /**
     * Must be called before doStart, because migrations are only consulted while doStart pairs
     * handlers.
     */
    protected void addMigration(final WorkflowHandlerMigration migration) {
        migrations.add(migration);
    }

    @Override
    protected boolean checkEmpty() {
        // The two sets are dereferenced directly, so calling this before doStart throws a
        // NullPointerException.
        return Null.isEmpty(channelMigration) && removedChannels.isEmpty() && newChannels.isEmpty();
    }

    @Override
    protected void innerApply() {
        for (final Map.Entry<WorkflowHandler, WorkflowHandler> entry : channelMigration.entrySet()) {
            final WorkflowHandler oldHandler = entry.getKey();
            final WorkflowHandler newHandler = entry.getValue();
            // A pair without a target channel cannot be applied; it is reported as an error, and
            // the remaining pairs are still processed.
            if (newHandler == null) {
                errorHolder.put("Migration not possible as no channel found for " + oldHandler);
                continue;
            }
            // Connection references with the old handler's class key, passed to updateHandler
            // along with the old and new handler.
            final Collection<WorkflowHandler> fromConnections = getAllRelevantHandlersFromConnections(oldHandler);
            element.updateHandler(oldHandler, newHandler, fromConnections);
        }
        // A removal is an update to null with no connection handlers.
        for (final WorkflowHandler handler : removedChannels) {
            element.updateHandler(handler, null, CreateList.<WorkflowHandler>of());
        }
        // An addition is an update from null with no connection handlers.
        for (final WorkflowHandler workflowHandler: newChannels) {
            element.updateHandler(null, workflowHandler, CreateList.<WorkflowHandler>of());
        }
    }

    /**
     * Scans all workflow connections. A connection adds its input reference when it targets this
     * element and its output reference when it starts at this element, in each case only if that
     * reference has the same class key as handler. A connection from the element to itself can add
     * both.
     */
    private Collection<WorkflowHandler> getAllRelevantHandlersFromConnections(final WorkflowHandler handler) {
        final Collection<WorkflowHandler> connectionHandlers = CreateList.of();

        final Collection<? extends WorkflowConnection> workflowConnections = workflow.getWorkflowConnections();
        for (final WorkflowConnection workflowConnection : workflowConnections) {
            final WorkflowElement target = workflowConnection.getTarget();
            final WorkflowHandler inputReference = workflowConnection.getInputReference();
            if (target.equals(element)
                    && inputReference != null
                    && inputReference.getClassKey().equals(handler.getClassKey())) {
                connectionHandlers.add(inputReference);
            }

            final WorkflowElement source = workflowConnection.getSource();
            final WorkflowHandler outputReference = workflowConnection.getOutputReference();
            if (source.equals(element)
                    && outputReference != null
                    && outputReference.getClassKey().equals(handler.getClassKey())) {
                connectionHandlers.add(outputReference);
            }
        }
        return connectionHandlers;
    }

    /**
     * Recreates the result collections on every call, so a repeated start does not keep earlier
     * results.
     */
    @Override
    protected void doStart() {
        channelMigration = CreateMap.<WorkflowHandler, WorkflowHandler>of();
        removedChannels = CreateSet.<WorkflowHandler>of();
        newChannels = CreateSet.<WorkflowHandler>of();
        // The input pass runs first, and both passes fill the same three collections.
        channelMigration(inputReferences, inputChannels, true);
        channelMigration(outputReferences, outputChannels, false);
    }

    private void channelMigration(final Collection<? extends WorkflowHandler> handlers,
                                  final Collection<? extends WorkflowHandler> channels,
                                  final boolean isInputRef) {
        // A null handler collection ends only this pass, with an error; the other pass still runs.
        if (handlers == null) {
            errorHolder.put("No handler is given");
            return;
        }

        // Every offered channel counts as new until a stored handler matches it below.
        newChannels.addAll(channels);

        for (final WorkflowHandler handler : handlers) {
            // Handlers without a name are skipped: they are neither migrated nor removed nor
            // reported.
            if (handler == null || handler.getName() == null) {
                continue;
            }
            final WorkflowHandler basis = findChannel(channels, handler);
            // No matching channel: the handler is reported as possibly removed and queued for
            // removal.
            if (basis == null) {
                addMessage(isInputRef, handler);
                removedChannels.add(handler);
                continue;
            }

            newChannels.remove(basis);

            migrateHandlers(handler, basis, isInputRef);
        }
    }

    private void addMessage(final boolean isInputRef, final WorkflowHandler handler) {
        if (isInputRef) {
            messageHolder.put("No input description with the name '" + handler.getName() + "' found. Input possibly removed");
        } else {
            messageHolder.put("No output option with the name '" + handler.getName() + "' found. Output possibly removed");
        }
    }

    /**
     * Every migration gets the same basis and direction right before its own call. The |= keeps
     * the loop going after the first change, so every migration runs and adds its history. For
     * example, migrations returning false, true, false leave migrated true, and the pair is
     * recorded.
     */
    private void migrateHandlers(final WorkflowHandler handler, final WorkflowHandler basis, final boolean isInputRef) {
        boolean migrated = false;
        for (final WorkflowHandlerMigration each : migrations) {
            each.setBase(basis);
            each.setInputRef(isInputRef);
            migrated |= each.migrate(handler, messageHolder, errorHolder, this);
            addHistory(each.getHistory());
        }
        if (migrated) {
            channelMigration.put(handler, basis);
        }
    }

    /**
     * Uses IterableTools.filter with the identity filter for handler; callers treat a null result
     * as no matching channel.
     */
    private static WorkflowHandler findChannel(final Collection<? extends WorkflowHandler> currentChannels,
                                               final WorkflowHandler handler) {
        return IterableTools.filter(currentChannels, FilterTools.<WorkflowHandler>identityFilter(handler));
    }
}
