/*
 * Base for editable workflow elements that hold algorithm parameters, per-parameter role locks,
 * display names, a version and parameter handlers, with tooltip, icon and configuration delegated
 * to an adapter. `adopt` sets the adapter, lets the subclass prepare its parameters, and then
 * derives the change flag and handlers from `getKeys`. Each mutating setter first posts an undo
 * edit holding the previous value, then replaces the state, fires a `WorkflowChangeEvent` and
 * marks the element dirty. Persistence moves the fields into and out of a
 * `ParameterWorkflowElementValue`. The role and name maps are filled lazily from the keys, mostly
 * only while the element is valid.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcUrlKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.UnreadableParameterException;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.migration.handler.WorkflowHandlerMigration;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;
import com.zalvevio.data.workflow.WorkflowElementValue;
import com.zalvevio.progene.base.workflow.edit.WorkflowEditFactory;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.ElementState;
import com.zalvevio.progene.base.workflow.event.WorkflowChangeEvent;
import com.zalvevio.progene.base.workflow.util.WorkflowWorkbenchBaseTool;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public abstract class AbstractWorkflowElement extends AbstractWorkflowNumbered implements EditableWorkflowElement, Replaceable {
    protected static final double DEFAULT_VERSION = 0.0;

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the group is not persisted and must be set again after restoring.
     */
    private transient EditableWorkflowGroup group;
    /**
     * Role lock per parameter, persisted as `locks` and filled lazily by the role getters.
     */
    private Map<String, WorkflowRole> parametersByRole;

    private Map<String, String> parameterNames;

    /**
     * Snapshot of the parameter names, taken on the first valid call to `getParameterNames` or
     * restored, so the names survive a version change.
     */
    private Map<String, String> originalNames;

    /**
     * 0 means the version has not been stamped yet; `innerAdapt` or `restoreState` sets it.
     */
    protected double version = DEFAULT_VERSION;

    protected WorkflowElementAdapter<?, AlgoParameters> adapter;
    /**
     * Transient state rebuilt by `restoreState` and `adopt`; `valid` is set by `checkValidity` and
     * can become `UNKNOWN` in `setParametersChanged`.
     */
    protected transient AlgoParameters algoParameters = new AlgoParameters();
    protected transient ElementState valid = ElementState.VALID;
    private transient boolean parameterChanged = false;
    private transient Collection<EditableWorkflowHandler> parameterHandlers = CreateList.of();

    @Override
    public int missingIncomingConnections(Collection<EditableWorkflowConnection> incoming, EditableWorkflowHandler workflowHandler) {
        // No incoming connection is ever reported as missing.
        return 0;

    }

    @Override
    public Collection<EditableWorkflowHandler> getParameterHandlers() {
        return parameterHandlers;
    }

    @Override
    public final void adopt(WorkflowElementAdapter<?, ?> adapter) {
        // The cast is unchecked, so an adapter with other parameter types is not caught here.
        this.adapter = (WorkflowElementAdapter<?, AlgoParameters>) adapter;
        // `innerAdapt` must run first, so `algoParameters` and `valid` are ready before
        // `setParametersChanged` and `initParameterHandlers` read the keys.
        innerAdapt();
        initParameterNames();
        setParametersChanged();
        initParameterHandlers();
        fireEvent(WorkflowChangeEvent.elementChanged(this, WorkflowChangeEvent.ChangeType.CONFIGURED));

    }

    protected final void initParameterHandlers() {
        // The list is replaced rather than appended to, so a repeated `adopt` does not duplicate
        // handlers.
        parameterHandlers = CreateList.of();
        for (Key<?> key : getKeys()) {
            if (WorkflowWorkbenchBaseTool.isIncludeHandler(key)) {
                parameterHandlers.add(WorkflowFactory.getInstance().createWorkflowHandler(key));
            }

        }

    }

    private void initParameterNames() {
        // Names already restored are kept; only a missing map is created.
        if (parameterNames == null) {
            parameterNames = CreateMap.of();
        }

    }

    protected abstract void innerAdapt();

    @Override
    public final Map<String, WorkflowRole> getParametersByRole() {
        // While the element is invalid the map is not populated, so an empty map is returned as it
        // is and null becomes an immutable empty map.
        if (Null.isEmpty(parametersByRole) && this.isValid()) {
            initAndPopulateParametersByRole();
        } else if (parametersByRole == null) {
            parametersByRole = Collections.emptyMap();
        }

        return parametersByRole;

    }

    @Override
    public Map<String, WorkflowRole> getParametersByRoleIgnoreIsValid() {
        // Populates even when the element is invalid, for example at `WRONG_VERSION`.
        if (Null.isEmpty(parametersByRole)) {
            initAndPopulateParametersByRole();
        }

        return parametersByRole;

    }

    private void initAndPopulateParametersByRole() {
        // The current map and keys go to the handler, whose `getDefaultRole` override below
        // supplies the roles, and the result replaces the field.
        parametersByRole = lockedParameterHandler.ensureLockInformation(parametersByRole, getKeys());

    }

    @Override
    public final void setParameters(Object parameter) {
        // The old parameters are captured before replacement, so the posted undo edit can bring
        // back the earlier values.
        WorkflowElementBeanParameterInternal o = WorkflowElementBeanParameterInternal.createFrom(algoParameters);
        this.postEdit(WorkflowEditFactory.configureUndo(this, o));
        // The argument must be a `WorkflowElementBeanParameterInternal`, or a `ClassCastException`
        // is thrown.
        WorkflowElementBeanParameterInternal internal = (WorkflowElementBeanParameterInternal) parameter;
        algoParameters = new AlgoParameters();
        algoParameters.restoreFromMap(internal.getInternalAlgoParameters());
        // Recomputes the change flag against the defaults for the new values.
        setParametersChanged();
        fireEvent(WorkflowChangeEvent.elementChanged(this, WorkflowChangeEvent.ChangeType.CONFIGURED));
        this.setDirty(true);
    }

    @Override
    public final void setParameterNames(Map<String, String> names) {
        // The undo edit gets the old map; the new map is stored by reference, not copied.
        postEdit(WorkflowEditFactory.parameterNamesUndo(this, parameterNames));
        parameterNames = names;
        fireEvent(WorkflowChangeEvent.elementChanged(this, WorkflowChangeEvent.ChangeType.PARAMETER_NAMES));
        this.setDirty(true);
    }

    @Override
    public final String getToolTip() {
        return adapter.getToolTip();
    }

    @Override
    public final Object writeReplace() throws ObjectStreamException {
        ParameterWorkflowElementValue value = getWriteReplaceValue();
        // Null parameters are written as an empty map.
        value.parameter = (algoParameters == null) ? CreateMap.of() : algoParameters.asMap();
        value.locks = parametersByRole;
        value.parameterNames = parameterNames;
        value.originalParameterNames = originalNames;
        // The `WorkflowElementValue` overload adds the class key, index, version, unique id and
        // base-object state.
        writeReplace(value);
        return value;
    }

    protected abstract ParameterWorkflowElementValue getWriteReplaceValue();

    @Override
    public final void restoreState(Object o) throws ObjectStreamException {
        // `o` must be a `ParameterWorkflowElementValue`; validity and handlers are not recomputed
        // here.
        ParameterWorkflowElementValue value = (ParameterWorkflowElementValue) o;
        algoParameters = new AlgoParameters();
        algoParameters.restoreFromMap(value.parameter);
        parametersByRole = value.locks;
        parameterNames = value.parameterNames;
        originalNames = value.originalParameterNames;
        // Resolves to the more specific `restoreState(WorkflowElementValue)` overload, so this
        // does not call itself.
        restoreState(value);
    }

    @Override
    public final Icon getIcon() {
        // A null adapter gives a null icon, but `getToolTip`, `canBeConfigured` and `configure`
        // dereference the adapter and so need `adopt` first.
        return adapter != null ? adapter.getIcon() : null;
    }

    protected abstract Collection<Key<?>> getKeys();

    protected abstract Collection<Key<?>> getDefaultKeys();

    @Override
    public final boolean canBeConfigured() {
        // An invalid element is reported as not configurable without asking the adapter.
        return isValid() && adapter.canBeConfigured(this, algoParameters);
    }

    @Override
    public final WorkflowElementBeanParameterInternal configure() {
        return adapter.configure(algoParameters, this.getName());
    }

    @Override
    public final WorkflowElementBeanParameterInternal getParameters() {
        return WorkflowElementBeanParameterInternal.createFrom(algoParameters);
    }

    @Override
    public final boolean haveParametersChanged() {
        // Invalid elements report no change, whatever the flag says.
        if (!isValid()) {
            return false;
        }
        return parameterChanged;
    }

    @Override
    public final void setParametersByRole(Map<String, WorkflowRole> map) {
        this.postEdit(WorkflowEditFactory.lockUnlockUndo(this, this.parametersByRole));
        this.parametersByRole = map;
        this.fireEvent(WorkflowChangeEvent.elementChanged(this, WorkflowChangeEvent.ChangeType.LOCKING_CHANGED));
        this.setDirty(true);

    }

    @Override
    public final Map<String, String> getParameterNames() {
        // Names are generated from the keys only while the element is valid.
        if (Null.isEmpty(parameterNames) && this.isValid()) {
            initAndPopulateParameterNames();
        }

        // Remember the original names so they are kept even if the element
        // changes version.
        if (Null.isEmpty(originalNames) && this.isValid()) {
            // A copy is taken, so later renames through `setParameterNames` do not alter the
            // originals.
            originalNames = new HashMap<String, String>(parameterNames);
        }

        return parameterNames;

    }

    @Override
    public Map<String, String> getParameterNamesIgnoreIsValid() {
        if (Null.isEmpty(parameterNames)) {
            initAndPopulateParameterNames();
        }

        return parameterNames;

    }

    private void initAndPopulateParameterNames() {
        // Each key's unique key maps to its short description as the default display name.
        parameterNames = CreateMap.of();
        for (Key<?> key : getKeys()) {
            parameterNames.put(key.getUniqueKey(), key.getShortDescription());
        }

    }

    @Override
    public final Map<String, String> getOriginalNames() {
        // `Collections.unmodifiableMap` throws `NullPointerException` when `originalNames` was
        // never set by a valid `getParameterNames` call or by `restoreState`.
        return Collections.unmodifiableMap(originalNames);
    }

    protected void setParametersChanged() {
        final Collection<Key<?>> current = getKeys();
        final Collection<Key<?>> defaultKeys = getDefaultKeys();
        // True as soon as any public-group key's values differ from its default counterpart.
        parameterChanged = IterableTools.satisfyAny(current, new Predicate<Key<?>>() {

            @Override
            public boolean isSatisfiedBy(Key<?> key) {
                // Keys outside public groups never count as changed.
                if (WorkflowWorkbenchBaseTool.isPublicGroup(key.getGroup())) {
                    // The default counterpart is looked up by the same unique key.
                    Key<?> defaultKey = WorkflowWorkbenchBaseTool.filterUniqueKey(defaultKeys, key.getUniqueKey());
                    try {
                        return !key.getAll().equals(defaultKey.getAll());
                    } catch (IllegalStateException e) {
                        return false;
                    } catch (UnreadableParameterException e) {
                        return false;
                    } catch (IllegalArgumentException e) {
                        // An `IllegalArgumentException` also marks the element `UNKNOWN`, which
                        // makes `isValid` false and stops the lazy role and name population.
                        valid = ElementState.UNKNOWN;
                        return false;
                    }

                }

                return false;

            }

        });

    }

    private final transient LegacyLockedParameterHandler lockedParameterHandler = new LegacyLockedParameterHandler() {

        @Override
        public WorkflowRole getDefaultRole(Key<?> key) {
            // A mandatory `ClcUrlKey` is assigned to the end user.
            if (key instanceof ClcUrlKey && key.isMandatory()) {
                return WorkflowRole.ENDUSER;
            }
            // Keys that are unlocked in workflows by default belong to the end user
            if (key.getWorkflowSettings().isUnlockedInWorkflowsByDefault()) {
                return WorkflowRole.ENDUSER;
            }

            // All other keys default to the workflow creator.
            return WorkflowRole.CREATOR;

        }

    };

    @Override
    public final boolean isValid() {
        return valid == ElementState.VALID;

    }

    @Override
    public final ElementState getValidState() {
        return valid;

    }

    @Override
    public final String getCellId() {
        // Returns the field directly, unlike `getUniqueId`, which regenerates a null id.
        return uniqueId;

    }

    // CELL IMPLEMENTATION

    @Override
    public final EditableWorkflowGroup getWorkflowGroup() {
        return group;

    }

    @Override
    public final void setWorkflowGroup(EditableWorkflowGroup group) {
        this.group = group;

    }

    @Override
    public EditableWorkflowElement createCopy() {
        // Subclasses must override this to support copying.
        throw new UnsupportedOperationException("not supported");

    }

    @Override
    public final void updateHandler(WorkflowHandler handler,
            WorkflowHandler newHandler, Collection<WorkflowHandler> connectionHandlers) {
        // The undo block groups the handler edit with any later edits into one undo step.
        this.startUndoBlock("handler changed");
        postEdit(WorkflowEditFactory.handlerUndo(this, handler, newHandler, connectionHandlers));

        // A null new handler only removes the old one from the parameter handlers; if both are
        // null, nothing changes but the event still fires and the element is marked dirty.
        if (newHandler == null) {
            // removed handler
            parameterHandlers.remove(handler);
        } else if (handler != null) {
            // The old handler is updated in place, and so is each connection handler, so every
            // connected end carries the same types, multiplicity, name and description.
            updateHandler(handler, newHandler);

            for (WorkflowHandler workflowHandler : connectionHandlers) {
                updateHandler(workflowHandler, newHandler);
            }

        }

        fireEvent(WorkflowChangeEvent.elementChanged(this, WorkflowChangeEvent.ChangeType.HANDLER_UPDATED));
        setDirty(true);
        endUndoBlock();

    }

    private void updateHandler(WorkflowHandler handler, WorkflowHandler newHandler) {
        WorkflowHandlerMigration.ensureChannelReferenceEquality();

        handler.setTypes(newHandler.getTypes());
        handler.setMultiplicity(newHandler.getMultiplicity());
        handler.setName(newHandler.getName());
        handler.setDescription(newHandler.getDescription());

    }

    @Override
    public final void setVersion(double version) {
        postEdit(WorkflowEditFactory.versionUndo(this, this.version));
        this.version = version;
        fireEvent(WorkflowChangeEvent.elementChanged(this, WorkflowChangeEvent.ChangeType.VERSION));
        this.setDirty(true);
    }

    @Override
    public void setVersionNoEdit(double version) {
        // Unlike `setVersion`, this posts no undo edit, fires no event and does not mark the
        // element dirty.
        this.version = version;
    }

    @Override
    public final double getVersion() {
        return version;
    }

    @Override
    public final EditableWorkflowHandler findInputHandler(String id) {
        // Input lookup also searches the parameter handlers; output lookup searches only the
        // output handlers.
        Collection<EditableWorkflowHandler> handlers = CreateList.asConcatenationOf(getInputHandlers(), getParameterHandlers());
        return findHandler(id, handlers);

    }

    @Override
    public final EditableWorkflowHandler findOutputHandler(String id) {
        Collection<EditableWorkflowHandler> handlers = getOutputHandlers();
        return findHandler(id, handlers);

    }

    private static EditableWorkflowHandler findHandler(String id, Collection<EditableWorkflowHandler> channels) {
        // The id is converted to a handler id, and the filter built from it picks the match from
        // the handlers.
        String handlerId = WorkflowIdTool.toHandlerId(id);
        Filter<EditableWorkflowHandler> filter = FilterTools.identityFilter(handlerId);
        return (EditableWorkflowHandler) IterableTools.filter(channels, filter);

    }

    @Override
    public boolean isInput() {
        return false;

    }

    @Override
    public boolean isOutput() {
        return WorkflowBaseTool.isOutputAction(this);

    }

    public final boolean isInternal() {
        // True only when the element is neither an input nor an output.
        return !isInput() && !isOutput();
    }

    //  INTERNALS
    @Override
    public String toString() {
        return this.getName();

    }

    //========== Persistence code ===========================
    protected final void writeReplace(WorkflowElementValue elementValue) throws ObjectStreamException {
        elementValue.classKey = classKey;
        // The execution number is stored as `index`.
        elementValue.index = executionNumber;
        elementValue.version = this.version;
        elementValue.uniqueId = this.uniqueId;
        super.writeReplaceClcObject(elementValue);
    }

    protected final void restoreState(WorkflowElementValue elementValue) {
        classKey = elementValue.classKey;
        executionNumber = elementValue.index;
        version = elementValue.version;
        uniqueId = elementValue.uniqueId;
        super.restoreStateClcObject(elementValue);
        // The name is applied only when a stored one exists; otherwise the name left by
        // `restoreStateClcObject` stays.
        if (elementValue.elementName != null) {
            this.setName(elementValue.elementName);
        }
    }
}
