/*
 * Describes one edit to an editable workflow for listeners: a ChangeType plus whichever elements,
 * connections, groups, moved locatables or parameters the edit touched. Instances come only from
 * the static factories. Each factory fills the fields for one kind of change and puts shared empty
 * lists in the rest, so a listener reads the ChangeType and then the matching getter. The workflow
 * is null for events built from groups or a lone element. Parameters are null except in the
 * three-argument simpleChange.
 */
package com.zalvevio.progene.base.workflow.event;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;

import java.util.Collection;
import java.util.Collections;

public final class WorkflowChangeEvent implements ObjectEvent {

    private final EditableWorkflow workflow;
    private final ChangeType changeType;
    private final Collection<EditableWorkflowConnection> workflowConnection;
    private final Collection<? extends EditableWorkflowElement> workflowElements;
    private final Collection<EditableWorkflowGroup> groups;
    private final Collection<WorkflowLocatable> locatables;
    private final Object parameters;

    /**
     * These shared immutable lists fill the unused collection fields, so getters return an empty
     * list instead of null, and any attempt to add to them throws UnsupportedOperationException.
     */
    private static final Collection<EditableWorkflowConnection> EMPTY_CONNECTIONS = Collections.emptyList();
    private static final Collection<EditableWorkflowElement> EMPTY_ELEMENTS = Collections.emptyList();
    private static final Collection<EditableWorkflowGroup> EMPTY_GROUPS = Collections.emptyList();
    private static final Collection<WorkflowLocatable> EMPTY_LOCATABLES = Collections.emptyList();

    public static WorkflowChangeEvent simpleChange(final EditableWorkflow workflow, final ChangeType changeType) {
        return new WorkflowChangeEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_LOCATABLES, null, changeType);
    }

    /**
     * Both groupChanged factories leave the workflow null, so code handling group changes must not
     * rely on getWorkflow.
     */
    public static WorkflowChangeEvent groupChanged(final Collection<EditableWorkflowGroup> affectedGroups, final ChangeType changeType) {
        return new WorkflowChangeEvent(null, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, affectedGroups, EMPTY_LOCATABLES, null, changeType);
    }

    /**
     * Wraps the single group and element in one-item lists so they read the same way as the
     * collection-based factories.
     */
    public static WorkflowChangeEvent groupChanged(final EditableWorkflowGroup group, final EditableWorkflowElement element, final ChangeType changeType) {
        return new WorkflowChangeEvent(null, CreateList.of(element), EMPTY_CONNECTIONS, CreateList.of(group), EMPTY_LOCATABLES, null, changeType);
    }

    public static WorkflowChangeEvent simpleChange(final EditableWorkflow workflow, final Object parameters, final ChangeType changeType) {
        return new WorkflowChangeEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_LOCATABLES, parameters, changeType);
    }

    /**
     * Declared to return ObjectEvent, so a caller needs a cast to reach getLocatables; the change
     * type is always CELL_MOVE.
     */
    public static ObjectEvent moveChange(EditableWorkflow workflow, Collection<WorkflowLocatable> locatables) {
        return new WorkflowChangeEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, locatables, null, ChangeType.CELL_MOVE);
    }

    /**
     * Marks the start of a migration with no payload; the change type is fixed to
     * MIGRATION_STARTED.
     */
    public static ObjectEvent migrationStarted(EditableWorkflow workflow) {
        return new WorkflowChangeEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_LOCATABLES, null, ChangeType.MIGRATION_STARTED);
    }

    public static WorkflowChangeEvent connectionChanged(final EditableWorkflow workflow, final Collection<EditableWorkflowConnection> connectionConnection, final ChangeType changeType) {
        return new WorkflowChangeEvent(workflow, EMPTY_ELEMENTS, connectionConnection, EMPTY_GROUPS, EMPTY_LOCATABLES, null, changeType);
    }

    public static WorkflowChangeEvent elementChanged(final EditableWorkflow workflow, final Collection<? extends EditableWorkflowElement> workflowElements, final ChangeType changeType) {
        return new WorkflowChangeEvent(workflow, workflowElements, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_LOCATABLES, null, changeType);
    }

    /**
     * Unlike the overload above, this one has no workflow, so getWorkflow returns null for the
     * event it builds.
     */
    public static WorkflowChangeEvent elementChanged(final EditableWorkflowElement workflowElement, final ChangeType changeType) {
        return new WorkflowChangeEvent(null, CreateList.of(workflowElement), EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_LOCATABLES, null, changeType);
    }


    /**
     * The collections are stored as passed, not copied, so a caller that changes one after firing
     * alters what listeners see.
     */
    private WorkflowChangeEvent(EditableWorkflow workflow,
                                Collection<? extends EditableWorkflowElement> elements,
                                Collection<EditableWorkflowConnection> connections,
                                Collection<EditableWorkflowGroup> groups,
                                Collection<WorkflowLocatable> locatables,
                                Object parameters,
                                ChangeType changeType) {
        this.workflow = workflow;
        this.workflowElements = elements;
        this.workflowConnection = connections;
        this.groups = groups;
        this.locatables = locatables;
        this.parameters = parameters;
        this.changeType = changeType;
    }

    public Collection<WorkflowLocatable> getLocatables() {
        return locatables;
    }

    public Collection<EditableWorkflowGroup> getWorkflowGroups() {
        return groups;
    }

    public Object getParameters() {
        return parameters;
    }

    public Collection<EditableWorkflowConnection> getWorkflowConnection() {
        return workflowConnection;
    }

    public Collection<? extends EditableWorkflowElement> getWorkflowElements() {
        return workflowElements;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Always throws, so code handling generic ObjectEvents must not call this on a workflow
     * change; getWorkflow takes its place and may return null.
     */
    @Override
    public ClcObject getObject() {
        throw new UnsupportedOperationException("call getWorkflow()");
    }

    public EditableWorkflow getWorkflow() {
        return workflow;
    }

    /**
     * Always returns false, so this event never absorbs a later one.
     */
    public boolean join(ObjectEvent newEvent) {
        return false;
    }

    /**
     * Only CELL_MOVE and MIGRATION_STARTED are tied to a factory. Every other type is chosen by
     * the caller, who must also pick the factory whose payload fits it.
     */
    public enum ChangeType {
        ADD,
        CONFIGURED,
        REMOVE,
        CONNECTED,
        UNCONNECTED,
        CELL_MOVE,
        LOCKING_CHANGED,
        PARAMETER_NAMES,
        MIGRATION,
        UNDO_MIGRATION,
        VERSION,
        HANDLER_UPDATED,
        ADD_TO_GROUP,
        REMOVE_FROM_GROUP, CONNECTION_PRIORITY, MIGRATION_STARTED, INPUT_ORDER
    }
}
