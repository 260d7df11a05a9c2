/*
 * Base for editable workflow elements that wrap an algorithm's parameters: an adapter installed
 * through adopt supplies the icon, tooltip and configuration dialog, while the element keeps the
 * current AlgoParameters, a role map per parameter, display names and the handlers exposed for
 * object parameters. Each setter records an undo edit holding the old value, replaces the state,
 * fires a workflow event and marks the element dirty. writeReplace and restoreState move
 * parameters, roles and names through a ParameterWorkflowElementValue that subclasses create and
 * consume. Validity starts as VALID and drops to UNKNOWN when comparing keys with their defaults
 * raises IllegalArgumentException; after that, default roles and names are no longer computed.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcUrlKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.UnreadableParameterException;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowIdTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;
import com.zalvevio.data.workflow.WorkflowElementValue;
import com.zalvevio.progene.base.workflow.WorkflowEdits;
import com.zalvevio.progene.base.workflow.WorkflowEvent;
import com.zalvevio.progene.base.workflow.PassThroughUtils;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.ElementValidState;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * @see com.zalvevio.plugins.workflow.WorkflowFactory
 */
public abstract class AbstractWorkflowElement extends AbstractWorkflowNumbered implements
        EditableWorkflowElement, Replaceable {

    protected static final double DEFAULT_VERSION = 0.0;
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the group is not serialized; it changes only through setWorkflowGroup.
     */
    private transient EditableWorkflowGroup group;
    /**
     * Role per parameter unique key; filled lazily by getParametersByRole and serialized as the
     * value's locks.
     */
    private Map<String, WorkflowRole> parametersByRole;
    /**
     * Display name per parameter unique key; filled lazily from each key's short description when
     * empty.
     */
    private Map<String, String> parameterNames;
    /**
     * Baseline copy of the first complete name map; getOriginalNames wraps it, so it must be
     * non-null before that call.
     */
    private Map<String, String> originalNames;
    protected double version = DEFAULT_VERSION;
    protected WorkflowElementAdapter<?, AlgoParameters> adapter;
    protected transient AlgoParameters algoParameters = new AlgoParameters();
    /**
     * Nothing shown sets this back to VALID once setParametersChanged has lowered it to UNKNOWN.
     */
    protected transient ElementValidState valid = ElementValidState.VALID;
    /**
     * Cached result of setParametersChanged, read by haveParametersChanged.
     */
    private transient boolean parameterChanged = false;
    private transient Collection<EditableWorkflowHandler> parameterHandlers = CreateList.of();

    @Override
    public int missingIncomingConnections(
            Collection<EditableWorkflowConnection> incoming,
            EditableWorkflowHandler handler) {
        return 0;
    }

    @Override
    public Collection<EditableWorkflowHandler> getParameterHandlers() {
        return parameterHandlers;
    }

    /**
     * The subclass hook runs first, then the three steps that read getKeys: a name map is ensured,
     * the changed flag is recomputed against defaults, and the handler list is rebuilt from
     * scratch.
     */
    @Override
    public final void adopt(WorkflowElementAdapter<?, ?> adaptor) {
        this.adapter = (WorkflowElementAdapter<?, AlgoParameters>) adaptor;

        innerAdapt();
        initParameterNames();
        setParametersChanged();
        initParameterHandlers();
    }

    /**
     * Creates one handler per ClcObjectKey that is not excluded from workflow input and whose
     * group is visible; a fresh list replaces the old one, so handlers from an earlier adoption
     * are dropped.
     */
    protected final void initParameterHandlers() {
        parameterHandlers = CreateList.<EditableWorkflowHandler> of();

        for (Key key : getKeys()) {
            if (!(key instanceof ClcObjectKey)) {
                continue;
            }

            if (((ClcObjectKey) key).excludeFromWorkflowInput()) {
                continue;
            }

            if (!PassThroughUtils.isVisibleGroup(key.getGroup())) {
                continue;

            }
            parameterHandlers.add(WorkflowFactory.getInstance().createWorkflowHandler(key));
        }
    }

    private void initParameterNames() {
        if (parameterNames == null) {
            parameterNames = CreateMap.<String, String> of();
        }
    }

    protected abstract void innerAdapt();

    /**
     * Roles are resolved through the mapper below only while the map is empty and the element is
     * valid; otherwise a null map becomes an immutable empty map, so callers never receive null.
     */
    @Override
    public final Map<String, WorkflowRole> getParametersByRole() {
        if (Null.isEmpty(parametersByRole) && isValid()) {
            parametersByRole = lockedParameterHandler.resolveRoles(parametersByRole,
                    getKeys());
        } else if (parametersByRole == null) {
            parametersByRole = Collections.emptyMap();
        }

        return parametersByRole;
    }

    /**
     * The undo edit snapshots the current parameters before they are replaced; the argument must
     * be a WorkflowElementBeanParameterInternal or the cast fails. The changed flag is recomputed
     * before CONFIGURED is fired, so listeners see the new state.
     */
    @Override
    public final void setParameters(Object parameters) {
        postEdit(
                WorkflowEdits.createBeanParameterEdit(this,
                        WorkflowElementBeanParameterInternal.createFrom(algoParameters)));

        WorkflowElementBeanParameterInternal bean = (WorkflowElementBeanParameterInternal) parameters;
        algoParameters = new AlgoParameters();
        algoParameters.restoreFromMap(bean.getInternalAlgoParameters());
        setParametersChanged();
        fireEvent(WorkflowEvent.elementEvent((EditableWorkflowElement) this,
                WorkflowEvent.WorkflowEventType.CONFIGURED));
        setDirty(true);
    }

    /**
     * The old map goes into the undo edit; the new map is stored as given rather than copied.
     */
    @Override
    public final void setParameterNames(Map<String, String> parameterNames) {
        postEdit(WorkflowEdits.createParameterValueEdit(this, this.parameterNames));
        this.parameterNames = parameterNames;
        fireEvent(WorkflowEvent.elementEvent((EditableWorkflowElement) this,
                WorkflowEvent.WorkflowEventType.PARAMETER_NAMES));
        setDirty(true);
    }

    @Override
    public final String getToolTip() {
        return adapter.getToolTip();
    }

    /**
     * The subclass supplies the value object; null parameters are written as an empty map, and the
     * shared id fields are filled by the protected overload.
     */
    @Override
    public final Object writeReplace() throws ObjectStreamException {

        ParameterWorkflowElementValue value = getWriteReplaceValue();

        value.parameter = algoParameters == null ? CreateMap.<String, Object> of()
                : algoParameters.asMap();
        value.locks = parametersByRole;
        value.parameterNames = parameterNames;
        value.originalParameterNames = originalNames;
        writeReplace(value);
        return value;
    }

    protected abstract ParameterWorkflowElementValue getWriteReplaceValue();

    /**
     * Mirrors writeReplace: the parameters are rebuilt into a new AlgoParameters, then the
     * overload restores the id fields and the name.
     */
    @Override
    public final void restoreState(Object state) throws ObjectStreamException {
        ParameterWorkflowElementValue value = (ParameterWorkflowElementValue) state;
        algoParameters = new AlgoParameters();
        algoParameters.restoreFromMap(value.parameter);
        parametersByRole = value.locks;
        parameterNames = value.parameterNames;
        originalNames = value.originalParameterNames;
        restoreState(value);
    }

    @Override
    public final Icon getIcon() {
        return adapter != null ? adapter.getIcon() : null;
    }

    protected abstract Collection<Key<?>> getKeys();

    protected abstract Collection<Key<?>> getDefaultKeys();

    /**
     * Requires an adopted adapter, because the adapter is dereferenced whenever the element is
     * valid.
     */
    @Override
    public final boolean canBeConfigured() {
        return isValid() && adapter.canBeConfigured(this, algoParameters);
    }

    @Override
    public final WorkflowElementBeanParameterInternal configure() {
        return adapter.configure(algoParameters, getName());
    }

    @Override
    public final WorkflowElementBeanParameter getParameters() {
        return WorkflowElementBeanParameterInternal.createFrom(algoParameters);
    }

    /**
     * An invalid element never reports changed parameters, even if the cached flag is true.
     */
    @Override
    public final boolean haveParametersChanged() {
        return isValid() && parameterChanged;
    }

    @Override
    public final void setParametersByRole(Map<String, WorkflowRole> parametersByRole) {
        postEdit(WorkflowEdits.createRoleEdit(this, this.parametersByRole));
        this.parametersByRole = parametersByRole;
        fireEvent(WorkflowEvent.elementEvent((EditableWorkflowElement) this,
                WorkflowEvent.WorkflowEventType.LOCKING_CHANGED));
        setDirty(true);
    }

    /**
     * When empty and valid, names are rebuilt as unique key to short description, and the first
     * filled map is copied into originalNames so later renames leave the baseline untouched. An
     * invalid element gets the map as it stands.
     */
    @Override
    public final Map<String, String> getParameterNames() {
        if (Null.isEmpty(parameterNames) && isValid()) {
            parameterNames = CreateMap.<String, String> of();
            for (Key key : getKeys()) {
                parameterNames.put(key.getUniqueKey(), key.getShortDescription());
            }
        }

        if (Null.isEmpty(originalNames) && isValid()) {
            originalNames = new HashMap<String, String>(parameterNames);
        }

        return parameterNames;
    }

    @Override
    public final Map<String, String> getOriginalNames() {
        return Collections.unmodifiableMap(originalNames);
    }

    /**
     * The flag is true if any key in a visible group holds values different from the default key
     * with the same unique key. For example, if a visible key holds 3 where its default holds 5,
     * the flag becomes true. IllegalStateException and UnreadableParameterException count as
     * unchanged. IllegalArgumentException also marks the element UNKNOWN, which makes isValid
     * false from then on.
     */
    protected void setParametersChanged() {
        final Collection<Key<?>> keys = getKeys();
        final Collection<Key<?>> defaultKeys = getDefaultKeys();
        parameterChanged = IterableTools.satisfyAny(keys, new Predicate<Key<?>>() {

            @Override
            public boolean isSatisfiedBy(Key<?> key) {

                boolean visibleGroup = PassThroughUtils.isVisibleGroup(key.getGroup());
                if (!visibleGroup) {
                    return false;
                }

                Key<?> keyByUniqueKey = PassThroughUtils.findKeyByUniqueKey(defaultKeys,
                        key.getUniqueKey());
                try {
                    return !key.getAll().equals(keyByUniqueKey.getAll());
                } catch (IllegalStateException e) {
                    return false;
                } catch (UnreadableParameterException e) {
                    return false;
                } catch (IllegalArgumentException e) {
                    valid = ElementValidState.UNKNOWN;
                    return false;
                }
            }
        });
    }

    // Mandatory URL keys and keys unlocked by default are left to the end user.
    private final transient WorkflowRoleMapper lockedParameterHandler = new WorkflowRoleMapper() {

        // An optional URL key that is locked by default falls through both tests and gets CREATOR.
        @Override
        public WorkflowRole roleFor(Key<?> key) {

            return key instanceof ClcUrlKey && key.isMandatory() ? WorkflowRole.ENDUSER
                    : key.unlockedInWorkflowsByDefault() ? WorkflowRole.ENDUSER
                            : WorkflowRole.CREATOR;
        }
    };

    @Override
    public final boolean isValid() {
        return valid == ElementValidState.VALID;
    }

    @Override
    public final ElementValidState getValidState() {
        return valid;
    }

    /**
     * Returns the field directly, unlike getUniqueId, which regenerates the id when it is null.
     */
    @Override
    public final String getCellId() {
        return uniqueId;
    }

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
        throw new UnsupportedOperationException("not supported");
    }

    /**
     * The edit and its effects share one undo block. A null new handler removes the old one from
     * the parameter handlers. Otherwise the old handler and each copy take the new types and
     * multiplicity in place, so existing connections keep the same handler objects. With a null
     * old handler and a non-null new one, only the event and the dirty flag result.
     */
    @Override
    public final void updateHandler(WorkflowHandler old, WorkflowHandler newHandler,
            Collection<WorkflowHandler> copies) {
        startUndoBlock("handler changed");
        postEdit(WorkflowEdits.createHandlersEdit(this, old, newHandler, copies));
        if (newHandler == null) {
            parameterHandlers.remove(old);
        } else if (old != null) {
            updateHandler(old, newHandler);
            for (WorkflowHandler h : copies) {
                updateHandler(h, newHandler);
            }
        }

        fireEvent(WorkflowEvent.elementEvent((EditableWorkflowElement) this,
                WorkflowEvent.WorkflowEventType.HANDLER_UPDATED));
        setDirty(true);
        endUndoBlock();
    }

    /**
     * Copies only types and multiplicity; the old handler's identity and id are kept.
     */
    private void updateHandler(WorkflowHandler old, WorkflowHandler newHandler) {
        old.setTypes(newHandler.getTypes());
        old.setMultiplicity(newHandler.getMultiplicity());
    }

    @Override
    public final void setVersion(double version) {
        // Records the old version for undo before it is overwritten.
        postEdit(WorkflowEdits.createScaleEdit(this, this.version));
        this.version = version;
        fireEvent(WorkflowEvent.elementEvent((EditableWorkflowElement) this,
                WorkflowEvent.WorkflowEventType.VERSION));
        setDirty(true);
    }

    @Override
    public final double getVersion() {
        return version;
    }

    /**
     * Input lookup searches the input handlers and then the parameter handlers; the id is
     * converted with toHandlerId before matching.
     */
    @Override
    public final EditableWorkflowHandler findInputHandler(String handlerId) {
        return findHandler(
                handlerId,
                CreateList.asConcatenationOf(getInputHandlers(), getParameterHandlers()));
    }

    @Override
    public final EditableWorkflowHandler findOutputHandler(String handlerId) {
        return findHandler(handlerId, getOutputHandlers());
    }

    @Override
    public boolean isInput() {
        return false;
    }

    @Override
    public boolean isOutput() {
        return WorkflowBaseTool.isOutputAction(this);
    }

    /**
     * The base isInput returns false, so an element is internal unless it is an output action or a
     * subclass overrides isInput.
     */
    public final boolean isInternal() {
        if (isInput()) {
            return false;
        }
        if (isOutput()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The execution number is stored as the value's index.
     */
    protected final void writeReplace(WorkflowElementValue value)
            throws ObjectStreamException {
        value.classKey = classKey;
        value.index = executionNumber;
        value.version = version;
        value.uniqueId = uniqueId;
        super.writeReplaceClcObject(value);
    }

    protected final void restoreState(WorkflowElementValue value) {
        classKey = value.classKey;
        executionNumber = value.index;
        version = value.version;
        uniqueId = value.uniqueId;
        super.restoreStateClcObject(value);
        // A value without a name leaves the current name unchanged.
        if (value.elementName != null) {
            setName(value.elementName);
        }
    }

    private static EditableWorkflowHandler findHandler(final String handlerId,
            Collection<EditableWorkflowHandler> handlers) {
        return (EditableWorkflowHandler) IterableTools.filter(handlers,
                FilterTools.<EditableWorkflowHandler> identityFilter(
                        WorkflowIdTool.toHandlerId(handlerId)));
    }
}
