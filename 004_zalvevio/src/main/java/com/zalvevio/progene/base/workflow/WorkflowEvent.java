/*
 * Tells listeners about a change to an editable workflow. Each event is tagged with a
 * WorkflowEventType and carries whichever of elements, connections, groups, moved cells or a data
 * object the change concerns. The private constructor is reached only through the static
 * factories. Each factory fills the slots it uses and puts shared empty lists in the other
 * collection slots, so those getters return an empty collection rather than null. The workflow is
 * null for group, group-element and single-element events, and data is null except in dataEvent.
 * getObject throws and points callers to getWorkflow, and join returns false, so events are never
 * merged.
 */
package com.zalvevio.progene.base.workflow;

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

public final class WorkflowEvent implements ObjectEvent {

    /**
     * Factories that take a type don't check it against the payload, so any type can go with any
     * contents.
     */
    public enum WorkflowEventType {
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
        REMOVE_FROM_GROUP, 
        CONNECTION_PRIORITY, 
        MIGRATION_STARTED, 
        INPUT_ORDER;
    }
    
    /** 
     * @return type of modification 
     */
    public WorkflowEventType getType() {
        return type;
    }
    
    /**
     * Only groups and type are set; the workflow slot stays null.
     */
    public static WorkflowEvent groupsEvent(Collection<EditableWorkflowGroup> groups, final WorkflowEventType type) {
        return new WorkflowEvent(null, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, groups, EMPTY_CELLS, null, type);        
    }

    /**
     * Wraps the single group and element in one-item lists; the workflow stays null.
     */
    public static WorkflowEvent groupElementEvent(EditableWorkflowGroup group, EditableWorkflowElement element, WorkflowEventType type) {
        return new WorkflowEvent(null, CreateList.of(element), EMPTY_CONNECTIONS, CreateList.of(group), EMPTY_CELLS, null, type);
    }

    public static WorkflowEvent connectionsEvent(EditableWorkflow workflow, Collection<EditableWorkflowConnection> connections, final WorkflowEventType type) {
        return new WorkflowEvent(workflow, EMPTY_ELEMENTS, connections, EMPTY_GROUPS, EMPTY_CELLS, null, type);        
    }
    
    public static WorkflowEvent elementsEvent(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> elements, final WorkflowEventType type) {
        return new WorkflowEvent(workflow, elements, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_CELLS, null, type);
    }
    
    /**
     * The workflow stays null, so listeners get only the element and the type.
     */
    public static WorkflowEvent elementEvent(EditableWorkflowElement element, WorkflowEventType type) {
        return new WorkflowEvent(null, CreateList.of(element), EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_CELLS, null, type);
    }
    
    /**
     * WorkflowMigrationEdit uses this to send its WorkflowMigration as data with MIGRATION or
     * UNDO_MIGRATION.
     */
    public static WorkflowEvent dataEvent(EditableWorkflow workflow, Object data, WorkflowEventType type) {
        return new WorkflowEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_CELLS, data, type);
    }

    public static WorkflowEvent ofType(EditableWorkflow workflow, WorkflowEventType eventType) {
        return new WorkflowEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_CELLS, null, eventType);
    }
    
    /**
     * Declared to return ObjectEvent rather than WorkflowEvent, as is migrationStartedEvent; the
     * type is fixed to CELL_MOVE.
     */
    public static ObjectEvent cellMoveEvent(EditableWorkflow workflow, Collection<WorkflowLocatable> cells) {
        return new WorkflowEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, cells, null, WorkflowEventType.CELL_MOVE);
    }

    public static ObjectEvent migrationStartedEvent(EditableWorkflow workflow) {
        return new WorkflowEvent(workflow, EMPTY_ELEMENTS, EMPTY_CONNECTIONS, EMPTY_GROUPS, EMPTY_CELLS, null, WorkflowEventType.MIGRATION_STARTED);
    }
    
    public EditableWorkflow getWorkflow() {
        return workflow;
    }
    
    @Override
    public ClcObject getObject() {
        throw new UnsupportedOperationException("call getWorkflow()");
    }

    @Override
    public boolean join(ObjectEvent event) {
        return false;
    }

    public Collection<? extends EditableWorkflowElement> getElements() {
        return elements;
    }

    public Collection<EditableWorkflowConnection> getConnections() {
        return connections;
    }

    public Object getData() {
        return data;
    }

    public Collection<EditableWorkflowGroup> getGroups() {
        return groups;
    }
    
    public Collection<WorkflowLocatable> getCells() {
        return cells;
    }

    private final EditableWorkflow workflow;
    private final WorkflowEventType type;
    private final Collection<EditableWorkflowConnection> connections;
    private final Collection<? extends EditableWorkflowElement> elements;
    private final Collection<EditableWorkflowGroup> groups;
    private final Collection<WorkflowLocatable> cells;
   
    private final Object data;
    
    /**
     * Collections.emptyList is immutable, so a listener that adds to an unused collection gets an
     * UnsupportedOperationException.
     */
    private static final Collection<EditableWorkflowConnection> EMPTY_CONNECTIONS = Collections.emptyList();
    private static final Collection<EditableWorkflowElement> EMPTY_ELEMENTS = Collections.emptyList();
    private static final Collection<EditableWorkflowGroup> EMPTY_GROUPS = Collections.emptyList();
    private static final Collection<WorkflowLocatable> EMPTY_CELLS = Collections.emptyList();

    
    private WorkflowEvent(EditableWorkflow workflow, Collection<? extends EditableWorkflowElement> elements, Collection<EditableWorkflowConnection> connections, Collection<EditableWorkflowGroup> groups, Collection<WorkflowLocatable> cells, Object data, final WorkflowEventType eventType) {
        this.workflow = workflow;
        this.elements = elements;
        this.connections = connections;
        this.groups = groups;
        this.cells = cells;
        this.data = data;
        type = eventType;
    }


}
