/*
 * Holds an editable workflow graph of plain elements, ordered inputs, outputs, connections and
 * groups. The graph-editing methods follow one sequence: post an edit, change the backing
 * collection, fire a WorkflowEvent, then mark the object dirty. Getters for the individual
 * collections return unmodifiable views, so the graph changes only through the add, remove and set
 * methods. Connection checks resolve handlers through PassThroughUtils and count existing
 * connections per target handler against its multiplicity. writeReplace and restoreState move
 * state to and from a WorkflowInputOutputValue or the older WorkflowValue, and two migration
 * methods replace invalid elements with new input or output elements.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.data.workflow.WorkflowInputOutputValue;
import com.zalvevio.data.workflow.WorkflowValue;
import com.zalvevio.progene.base.workflow.PassThroughUtils;
import com.zalvevio.progene.base.workflow.WorkflowEdits;
import com.zalvevio.progene.base.workflow.WorkflowEvent;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.WorkflowLocatable;
import com.zalvevio.progene.base.workflow.editor.WorkflowModel;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Workflow whose collections are owned by this instance. The graph model is held only in a
 * transient field that stays null until initialiseModel supplies a model, so code that reads it
 * must allow for null, as writeReplace does.
 */
final class EditableWorkflowInputOutputImpl extends AbstractClcObject implements Replaceable, EditableWorkflow {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Workflow, EditableWorkflowInputOutputImpl.class);
    private Set<EditableWorkflowConnection> connections = CreateSet.of();
    private Set<EditableWorkflowElement> elements = CreateSet.of();

    /**
     * The workflow input action objects in a list to maintain the input order. Set as default after deserialisation
     * if they are null (for backwards compatibility).
     */
    private List<EditableWorkflowElement> inputs = CreateList.of();

    /**
     * The workflow output action objects as a set.
     */
    private Set<EditableWorkflowElement> outputs = CreateSet.of();

    /**
     * User defined groups of workflow elements.
     */
    private Set<EditableWorkflowGroup> groups = CreateSet.of();

    /**
     * Model name captured when the object is serialised; while the workflow is not dirty,
     * initialiseModel uses it as the key for the model property.
     */
    private String serializedVersion;
    /**
     * Transient, so it is null after deserialisation until initialiseModel supplies a model.
     */
    private transient WorkflowModel graphModel;

    /**
     * The id used for uniquely identifying the workflow.
     */
    private String uniqueId = "";

    /**
     * The major version of the workflow.
     */
    private int majorVersion = 00;

    /**
     * The minor version of the workflow.
     */
    private int minorVersion = 1;

    /**
     * Version of the API that was used to save the workflow. Is updated when the workflow is saved.
     */
    private double apiVersion = ProgramInfo.getWorkflowVersion();

    @Override
    public boolean save(Activity activity) throws PersistenceException, InterruptedException {
        // make sure the api version is most up to date when saving
        this.apiVersion = ProgramInfo.getWorkflowVersion();
        return super.save(activity);
    }

    @Override
    public EditableWorkflow createCopy() {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Moves each locatable to its mapped location. The move edit is built first, and
     * getCurrentLocations reads the old positions at that point, so the edit holds both the before
     * and after positions. If the loop ran first, the two maps would be equal. An empty map still
     * posts an edit, fires a move event and marks the workflow dirty.
     */
    @Override
    public void changeLocations(Map<WorkflowLocatable, DoubleDouble> locationMap) {
        this.postEdit(WorkflowEdits.createMoveCellsEdit(this,
                getCurrentLocations(locationMap.keySet()), locationMap));
        for (Map.Entry<WorkflowLocatable, DoubleDouble> entry : locationMap.entrySet()) {
            WorkflowLocatable locatable = entry.getKey();
            DoubleDouble newLocation = entry.getValue();
            locatable.setLocation(newLocation);
        }
        this.fireEvent(WorkflowEvent.cellMoveEvent(this, locationMap.keySet()));
        this.setDirty(true);
    }

    /**
     * Snapshots the current location of each given locatable into a new map keyed by the same
     * objects.
     */
    private static Map<WorkflowLocatable, DoubleDouble> getCurrentLocations(Set<WorkflowLocatable> locations) {
        Map<WorkflowLocatable, DoubleDouble> currentLocations = CreateMap.of();
        for (WorkflowLocatable locatable : locations) {
            currentLocations.put(locatable, locatable.getLocation());
        }
        return currentLocations;
    }

    /**
     * Stores the model so writeReplace can read its name later, then looks up a model property.
     * When there are unsaved changes the key is the model's own name; otherwise it is the name
     * recorded at the last serialisation.
     */
    @Override
    public Object initialiseModel(WorkflowModel model) {
        this.graphModel = model;
        final String key;
        if (this.isDirty()) {
            key = this.graphModel.getModelName();
        } else {
            key = this.serializedVersion;
        }
        return this.graphModel.getProperty(key);
    }

    @Override
    public void setWorkflowApiVersion(double version) {
        this.apiVersion = version;
    }

    @Override
    public double getWorkflowApiVersion() {
        return this.apiVersion;
    }

    @Override
    public String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * The dirty flag is set from whether the new id differs from the stored one, so the comparison
     * must run before the assignment. A null id throws NullPointerException from equals.
     */
    @Override
    public void setUniqueId(String uniqueId) {
        this.setDirty(!uniqueId.equals(this.uniqueId));
        this.uniqueId = uniqueId;
    }

    /**
     * Returns false and leaves the dirty flag untouched when both numbers already match; otherwise
     * it stores them, marks the workflow dirty and returns true.
     */
    @Override
    public boolean setVersion(int majorVersion, int minorVersion) {
        if (majorVersion == this.majorVersion && minorVersion == this.minorVersion) {
            return false;
        }
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.setDirty(true);
        return true;
    }

    @Override
    public int getMajorVersion() {
        return this.majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return this.minorVersion;
    }

    /**
     * Joins the two numbers with a dot and parses the text; for example, major 2 and minor 3 give
     * 2.3.
     */
    @Override
    public double getVersion() {
        return Double.parseDouble(this.majorVersion + "." + this.minorVersion);
    }

    /**
     * Clears the group link on every member element before dropping the groups, so no element
     * keeps pointing at a removed group. There is no empty check, so an empty collection still
     * posts an edit, fires a REMOVE event and marks the workflow dirty.
     */
    @Override
    public void removeWorkflowGroups(Collection<EditableWorkflowGroup> groups) {
        this.postEdit(WorkflowEdits.createRemoveGroupsEdit(this, groups));
        for (EditableWorkflowGroup group : groups) {
            for (EditableWorkflowElement element : group.getElements()) {
                element.setWorkflowGroup(null);
            }
        }
        this.groups.removeAll(groups);
        this.fireEvent(WorkflowEvent.groupsEvent(groups, WorkflowEvent.WorkflowEventType.REMOVE));
        this.setDirty(true);
    }

    /**
     * Only a non-empty collection has any effect. Each group without a container is adopted by
     * this workflow, and each of its elements is pointed back at the group before the group joins
     * the set. A group already present stays in the set once.
     */
    @Override
    public void addWorkflowGroups(Collection<EditableWorkflowGroup> groups) {
        if (groups.size() > 0) {
            this.postEdit(WorkflowEdits.createAddGroupsEdit(this, groups));
            for (EditableWorkflowGroup group : groups) {
                if (group.getContainerObject() == null) {
                    group.setContainerObject(this);
                }
                for (EditableWorkflowElement element : group.getElements()) {
                    element.setWorkflowGroup(group);
                }
                this.groups.add(group);
            }
            this.fireEvent(WorkflowEvent.groupsEvent(groups, WorkflowEvent.WorkflowEventType.ADD));
            setDirty(true);
        }
    }

    /**
     * Appends to the ordered input list, so new inputs follow any existing ones in the order of
     * the given collection. Elements without a container are adopted by this workflow, and an
     * empty collection is ignored.
     */
    @Override
    public void addWorkflowInputs(Collection<? extends EditableWorkflowElement> inputs) {
        if (inputs.size() > 0) {
            this.postEdit(WorkflowEdits.createAddOutputsEdit(this, inputs));
            for (EditableWorkflowElement element : inputs) {
                if (element.getContainerObject() == null) {
                    element.setContainerObject(this);
                }
                this.inputs.add(element);
            }
            this.fireEvent(WorkflowEvent.elementsEvent(this, inputs, WorkflowEvent.WorkflowEventType.ADD));
            this.setDirty(true);
        }
    }

    /**
     * Accepts a reordering only when the new list has the same size as the current inputs and
     * every entry is among them. Otherwise it logs a warning and returns without posting an edit
     * or firing an event. The edit receives the old list before the field is replaced, and the new
     * order is copied into a fresh list, so later changes to the caller's list do not reach this
     * workflow.
     */
    @Override
    public void updateWorkflowInputOrder(List<EditableWorkflowElement> newInputOrder) {
        if (newInputOrder.size() != this.inputs.size() || !this.inputs.containsAll(newInputOrder)) {
            // very basic security check to ensure that the input list with new order has the same elements as
            // the current input list.
            LOGGER.warn("The input list with updated order did not contain the same elements as the original input " +
                    "list.");
            return;
        }
        // update the edit history
        this.postEdit(WorkflowEdits.createInputOrderEdit(this, newInputOrder, this.inputs));

        // set the new input order and send an event about the update
        this.inputs = CreateList.from(newInputOrder.iterator());
        this.fireEvent(WorkflowEvent.elementsEvent(this, this.inputs, WorkflowEvent.WorkflowEventType.INPUT_ORDER));
        this.setDirty(true);
    }

    /**
     * Outputs are held in a set, so their order is not kept and adding an element already present
     * leaves one copy. Elements without a container are adopted, as for inputs.
     */
    @Override
    public void addWorkflowOutputs(Collection<? extends EditableWorkflowElement> outputs) {
        if (outputs.size() > 0) {
            this.postEdit(WorkflowEdits.createAddInputsEdit(this, outputs));
            for (EditableWorkflowElement element : outputs) {
                if (element.getContainerObject() == null) {
                    element.setContainerObject(this);
                }
                this.outputs.add(element);
            }
            this.fireEvent(WorkflowEvent.elementsEvent(this, outputs, WorkflowEvent.WorkflowEventType.ADD));
            this.setDirty(true);
        }
    }

    /**
     * Renames each element where needed so its name differs from every name currently in the
     * elements set. Each element is added before the next one is named, so two incoming elements
     * with the same name also end up distinct. Names of inputs and outputs are not part of this
     * check.
     */
    @Override
    public void addElements(Collection<? extends EditableWorkflowElement> elements) {
        if (elements.isEmpty()) {
            return;
        }

        this.postEdit(WorkflowEdits.createAddElementsEdit(this, elements));

        for (EditableWorkflowElement element : elements) {
            if (element.getContainerObject() == null) {
                element.setContainerObject(this);
            }
            element.setName(StringTools.getUniqueString(element.getName(),
                    this.elements.stream().map(EditableWorkflowElement::getName).collect(Collectors.toList())));
            this.elements.add(element);
        }
        this.fireEvent(WorkflowEvent.elementsEvent(this, elements,
                WorkflowEvent.WorkflowEventType.ADD));
        this.setDirty(true);
    }

    /**
     * Searches elements, inputs and outputs together. It matches through the handler that
     * PassThroughUtils builds from the element id WorkflowIdTool derives from the given id.
     */
    @Override
    public EditableWorkflowElement getElementById(String id) {
        return IterableTools.filter(this.getAllElements(),
                PassThroughUtils.toHandler(WorkflowIdTool.toElementId(id)));
    }

    /**
     * An empty collection is ignored; otherwise the removed connections are reported with the
     * UNCONNECTED event type.
     */
    @Override
    public void removeConnections(Collection<EditableWorkflowConnection> connections) {
        if (connections.size() > 0) {
            this.postEdit(WorkflowEdits.createRemoveConnectionsEdit(this, connections));
            this.connections.removeAll(connections);
            this.fireEvent(WorkflowEvent.connectionsEvent(this, connections,
                    WorkflowEvent.WorkflowEventType.UNCONNECTED));
            this.setDirty(true);
        }
    }

    /**
     * Replaces every connection with the given ones. The old set is copied before clear so the
     * UNCONNECTED event can still list the connections that were dropped. The raw casts let
     * connections typed as WorkflowConnection into the set of editable connections without a
     * check.
     */
    public void setConnections(Collection<? extends WorkflowConnection> connections) {
        this.postEdit(WorkflowEdits.createRemoveConnectionsEdit(this, (Collection) connections));
        final Set<EditableWorkflowConnection> removedConnections = new HashSet<>(this.connections);
        this.connections.clear();
        this.connections.addAll((Collection) connections);
        this.fireEvent(WorkflowEvent.connectionsEvent(this, removedConnections,
                WorkflowEvent.WorkflowEventType.UNCONNECTED));
        this.setDirty(true);
    }

    public void setWorkflowInputs(Collection<? extends WorkflowElement> inputs) {
    }

    /**
     * An empty collection is ignored. Because the backing field is a set, adding a connection
     * already present leaves a single copy.
     */
    @Override
    public void addConnections(Collection<EditableWorkflowConnection> connections) {
        if (connections.size() > 0) {
            this.postEdit(WorkflowEdits.createAddConnectionsEdit(this, connections));
            this.connections.addAll(connections);
            this.fireEvent(WorkflowEvent.connectionsEvent(this, connections, WorkflowEvent.WorkflowEventType.CONNECTED));
            this.setDirty(true);
        }
    }

    /**
     * Checks the rules in order, and the first one that applies decides. Input actions can never
     * be targets and output actions can never be sources. A connection leaving an input or
     * entering an output is then accepted without the duplicate, datatype or multiplicity checks.
     * Any other connection is refused if an equal one exists, if its resolved handlers are
     * incompatible, or if the target handler has no room left.
     */
    @Override
    public boolean isConnectionValid(EditableWorkflowConnection connection) {
        EditableWorkflowElement target = connection.getTarget();
        EditableWorkflowElement source = connection.getSource();

        // an input cannot be a target
        if (WorkflowBaseTool.isInputAction(target)) {
            return false;
        }

        // an output cannot be a source
        if (WorkflowBaseTool.isOutputAction(source)) {
            return false;
        }

        // connections from an input or to an output are always accepted
        if (WorkflowBaseTool.isInputAction(source)) {
            return true;
        }
        if (WorkflowBaseTool.isOutputAction(target)) {
            return true;
        }

        // already connected
        if (this.connections.contains(connection)) {
            return false;
        }

        // uses pass-through to determine input & output handlers
        EditableWorkflowHandler inputReference = connection.getInputReference();
        // Pass-through elements are followed downstream from the target and upstream from the
        // source, so the datatype check compares the handlers these resolve to rather than the raw
        // references.
        final EditableWorkflowHandler inputHandler = PassThroughUtils.resolveDownstream(target, inputReference, this);
        final EditableWorkflowHandler outputHandler =
                PassThroughUtils.resolveUpstream(source, connection.getOutputReference(), this);

        // incompatible datatypes
        if (!PassThroughUtils.canConnect(inputHandler, outputHandler)) {
            return false;
        }

        // check the multiplicity
        final List<EditableWorkflowConnection> connections =
                IterableTools.getFilteredList(this.connections, new TargetInputFilter(target, inputReference));
        return connections.size() < inputReference.getMultiplicity().getUpperBound().intValue();
    }

    /**
     * The views are unmodifiable, so changes must go through the methods that post edits and fire
     * events.
     */
    @Override
    public Collection<EditableWorkflowConnection> getWorkflowConnections() {
        return Collections.unmodifiableCollection(this.connections);
    }

    @Override
    public List<EditableWorkflowElement> getWorkflowInputs() {
        return Collections.unmodifiableList(this.inputs);
    }

    @Override
    public Collection<EditableWorkflowElement> getWorkflowOutputs() {
        return Collections.unmodifiableCollection(this.outputs);
    }

    @Override
    public Collection<EditableWorkflowElement> getWorkflowElements() {
        return Collections.unmodifiableCollection(this.elements);
    }

    /**
     * Builds one combined list in the order elements, inputs, outputs; an element held in more
     * than one of these collections appears more than once.
     */
    @Override
    public Collection<EditableWorkflowElement> getAllElements() {
        return CreateList.asConcatenationOf(this.getWorkflowElements(), this.getWorkflowInputs(),
                this.getWorkflowOutputs());
    }

    @Override
    public Collection<EditableWorkflowGroup> getWorkflowGroups() {
        return Collections.unmodifiableCollection(groups);
    }

    /**
     * Counts only the plain elements, not inputs, outputs or groups.
     */
    @Override
    public int size() {
        return getWorkflowElements().size();
    }

    /**
     * An empty collection is ignored. Otherwise removeAll drops every occurrence of each given
     * element from the input list and leaves the remaining inputs in their order.
     */
    @Override
    public void removeWorkflowInputs(Collection<? extends EditableWorkflowElement> inputs) {
        if (inputs.size() > 0) {
            this.postEdit(WorkflowEdits.createRemoveOutputsEdit(this, inputs));
            this.inputs.removeAll(inputs);
            this.fireEvent(WorkflowEvent.elementsEvent(this, inputs, WorkflowEvent.WorkflowEventType.REMOVE));
            this.setDirty(true);
        }
    }

    /**
     * An empty collection is ignored; otherwise the given elements leave the output set and a
     * REMOVE event reports them.
     */
    @Override
    public void removeWorkflowOutputs(Collection<? extends EditableWorkflowElement> outputs) {
        if (outputs.size() > 0) {
            this.postEdit(WorkflowEdits.createRemoveInputsEdit(this, outputs));
            this.outputs.removeAll(outputs);
            this.fireEvent(WorkflowEvent.elementsEvent(this, outputs, WorkflowEvent.WorkflowEventType.REMOVE));
            this.setDirty(true);
        }
    }

    /**
     * Only the plain element set changes. Connections that touch the removed elements stay in
     * place and must be removed separately, as the migration methods do.
     */
    @Override
    public void removeElements(Collection<? extends EditableWorkflowElement> elements) {
        if (elements.size() > 0) {
            this.postEdit(WorkflowEdits.createRemoveElementsEdit(this, elements));
            this.elements.removeAll(elements);
            this.fireEvent(WorkflowEvent.elementsEvent(this, elements, WorkflowEvent.WorkflowEventType.REMOVE));
            this.setDirty(true);
        }
    }

    /**
     * The key is a fixed string and not this class's own name.
     */
    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.workflow.EditableWorkflowImpl";
    }

    /**
     * Serialises through a WorkflowInputOutputValue. When a model is attached, its name first
     * replaces serializedVersion, so the value and this object hold the same key for
     * initialiseModel. The ordered input list is copied into a set, and the API version is cast to
     * long, which drops any fraction: 12.7 is stored as 12. The other collections go into the
     * value as the same instances this object holds.
     */
    @Override
    public Object writeReplace() throws ObjectStreamException {
        final WorkflowInputOutputValue value = new WorkflowInputOutputValue();
        if (graphModel != null) {
            this.serializedVersion = graphModel.getModelName();
        }
        value.serialisedVersion = serializedVersion;
        value.majorVersion = majorVersion;
        value.minorVersion = minorVersion;
        value.uniqueId = uniqueId;
        value.connections = connections;
        value.elements = elements;
        value.inputs = CreateSet.from(inputs.iterator());
        value.outputs = outputs;
        value.groups = groups;
        value.apiversion = (long) apiVersion;
        super.writeReplaceClcObject(value);
        return value;
    }

    /**
     * Does nothing if the workflow already has outputs. Otherwise each invalid element gets a
     * replacement built by the factory from its class key and name, with its parameters, roles and
     * parameter names copied, joined to it through the connector. Each connection that targeted
     * the invalid element is recreated to target the replacement, keeping source, handlers and
     * priority. All changes are applied after the loop, so connections are read before any are
     * removed, and each of the four calls posts its own edit and event.
     */
    @Override
    public void migrateFrom12To13(Collection<EditableWorkflowElement> invalidElements, WorkflowElementConnector connector) {
        if (this.outputs.size() > 0) {
            // if output is present, then don't change anything.
            return;
        }

        // a list of new output elements which will be added
        List<EditableWorkflowElement> newOutputs = CreateList.of();

        // a list of connections to remove
        List<EditableWorkflowConnection> connectionsToRemove = CreateList.of();

        // a list of new connections to add
        List<EditableWorkflowConnection> connectionsToAdd = CreateList.of();

        for (EditableWorkflowElement invalidElement : invalidElements) {
            EditableWorkflowElement newElement =
                    WorkflowFactory.getInstance().createWorkflowElement(invalidElement.getClassKey(), invalidElement.getName());
            connector.connect(newElement, invalidElement);
            newElement.setParameters(invalidElement.getParameters());
            newElement.setParametersByRole(invalidElement.getParametersByRole());
            newElement.setParameterNames(invalidElement.getParameterNames());
            newOutputs.add(newElement);

            Collection<EditableWorkflowConnection> sourceConnections = (Collection<EditableWorkflowConnection>) (Collection)
                    WorkflowTool.findConnectionForTarget(EditableWorkflowInputOutputImpl.this, invalidElement);
            for (EditableWorkflowConnection sourceConnection : sourceConnections) {
                connectionsToRemove.add(sourceConnection);

                EditableWorkflowConnection newConnection =
                        WorkflowFactory.getInstance().createWorkflowConnection(sourceConnection.getSource(),
                                newElement, sourceConnection.getInputReference(), sourceConnection.getOutputReference());
                newConnection.setPriority(sourceConnection.getPriority());
                connectionsToAdd.add(newConnection);
            }
        }
        this.removeElements(invalidElements);
        this.addWorkflowOutputs(newOutputs);
        this.removeConnections(connectionsToRemove);
        this.addConnections(connectionsToAdd);
    }

    /**
     * Works like migrateFrom12To13 but for inputs: it is skipped when inputs exist, and each
     * replacement takes over the outgoing connections of its invalid element, keeping target,
     * handlers and priority. Parameters are not copied directly. Any internal algorithm parameters
     * are loaded and passed through an interpreter that is set to default before they are written
     * to the new element, and roles are remapped onto the interpreter's key objects.
     */
    @Override
    public void migrateFrom11To12(Collection<EditableWorkflowElement> invalidElements, WorkflowElementConnector connector) {
        if (this.inputs.size() > 0) {
            // if input is present, then don't change anything.
            return;
        }

        // a list of new input elements which will be added
        List<EditableWorkflowElement> newInputs = CreateList.of();

        // a list of connections to remove
        List<EditableWorkflowConnection> connectionsToRemove = CreateList.of();

        // a list of new connections to add
        List<EditableWorkflowConnection> connectionsToAdd = CreateList.of();

        for (EditableWorkflowElement invalidElement : invalidElements) {
            EditableWorkflowElement newElement =
                    WorkflowFactory.getInstance().createWorkflowElement(invalidElement.getClassKey(), invalidElement.getName());

            final WorkflowElementBeanParameterInternal input =
                    WorkflowElementBeanParameterInternal.getFrom(invalidElement);
            AlgoParameters algoParameters = new AlgoParameters();
            if (input != null) {
                algoParameters.restoreFromMap(input.getInternalAlgoParameters());
            }
            final InputWorkflowElementInterpreter inputWorkflowElementInterpreter =
                    new InputWorkflowElementInterpreter(algoParameters);
            inputWorkflowElementInterpreter.setToDefault();

            newElement.setParameters(WorkflowElementBeanParameterInternal.createFrom(algoParameters));
            newElement.setParametersByRole(new WorkflowRoleMapper()
                    .resolveRoles(invalidElement.getParametersByRole(), inputWorkflowElementInterpreter.getKeyObjects()));
            connector.connect(newElement, invalidElement);
            newInputs.add(newElement);

            Collection<EditableWorkflowConnection> sourceConnections = (Collection<EditableWorkflowConnection>) (Collection)
                    WorkflowTool.findConnectionForSource(EditableWorkflowInputOutputImpl.this, invalidElement);
            for (EditableWorkflowConnection sourceConnection : sourceConnections) {
                connectionsToRemove.add(sourceConnection);

                EditableWorkflowConnection newConnection =
                        WorkflowFactory.getInstance().createWorkflowConnection(newElement,
                                sourceConnection.getTarget(), sourceConnection.getInputReference(),
                                sourceConnection.getOutputReference());
                newConnection.setPriority(sourceConnection.getPriority());
                connectionsToAdd.add(newConnection);
            }
        }
        this.removeElements(invalidElements);
        this.addWorkflowInputs(newInputs);
        this.removeConnections(connectionsToRemove);
        this.addConnections(connectionsToAdd);
    }

    /**
     * Accepts the current value type, which carries inputs and outputs, or the older
     * WorkflowValue, which does not; in the older case those two fields keep their previous
     * contents. Any other type throws IllegalStateException. Inputs stored as a set are copied
     * into a list, so the restored input order is the set's iteration order.
     */
    @Override
    public void restoreState(Object value) {
        if (value instanceof WorkflowInputOutputValue) {
            // newest version
            final WorkflowInputOutputValue newValue = (WorkflowInputOutputValue) value;
            serializedVersion = newValue.serialisedVersion;
            majorVersion = newValue.majorVersion;
            minorVersion = newValue.minorVersion;
            uniqueId = newValue.uniqueId;
            elements = newValue.elements;
            inputs = CreateList.from(newValue.inputs.iterator());
            outputs = newValue.outputs;
            connections = newValue.connections;
            groups = newValue.groups;
            apiVersion = newValue.apiversion;

        } else if (value instanceof WorkflowValue) {
            //old version
            final WorkflowValue oldValue = (WorkflowValue) value;
            serializedVersion = oldValue.serialisedVersion;
            majorVersion = oldValue.majorVersion;
            minorVersion = oldValue.minorVersion;
            uniqueId = oldValue.uniqueId;
            elements = oldValue.elements;
            connections = oldValue.connections;
            groups = oldValue.groups;
            apiVersion = oldValue.apiversion;

        } else {
            throw new IllegalStateException("Value class not registered for this object: " + value.getClass());
        }
        // provide backwards compatibility if the input/output/group set is null
        if (inputs == null) {
            inputs = CreateList.of();
        }
        if (outputs == null) {
            outputs = CreateSet.of();
        }
        if (groups == null) {
            groups = CreateSet.of();
        } else if (apiVersion == 0 || apiVersion > 600) {
            apiVersion = 100.0;
        }

        // Parent state is restored from the same value, which must therefore also be a
        // CLCObjectImplValue. The contained objects are initialised only after every collection
        // has been set.
        super.restoreStateClcObject((CLCObjectImplValue) value);
        initializeContainedObjects();
    }

    /**
     * Collects elements, groups, inputs and outputs, in that order, into a fresh list and returns
     * it read-only.
     */
    @Override
    public List<ClcObject> getContainedObjects() {
        List<ClcObject> l = CreateList.of();
        l.addAll(getWorkflowElements());
        l.addAll(getWorkflowGroups());
        l.addAll(getWorkflowInputs());
        l.addAll(getWorkflowOutputs());
        return Collections.unmodifiableList(l);
    }

    @Override
    public String getTypeName() {
        return "Workflow";
    }

    /**
     * Selects connections that end at the given target. With a non-null handler they must also use
     * that input handler; a null handler matches any handler on the target.
     */
    private static final class TargetInputFilter implements Filter<EditableWorkflowConnection> {
        private final EditableWorkflowElement target;
        private final WorkflowHandler inputReference;

        private TargetInputFilter(EditableWorkflowElement target, WorkflowHandler inputReference) {
            this.target = target;
            this.inputReference = inputReference;
        }

        @Override
        public boolean doesInclude(final EditableWorkflowConnection o) {
            return target.equals(o.getTarget()) && (inputReference == null || inputReference.equals(o.getInputReference()));
        }
    }
}
