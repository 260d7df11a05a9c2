package com.zalvevio.progene.base.workflow.migrate;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.migrate.MigratingWorkflowConnectionModifier;
import com.zalvevio.api.clc.base.workflow.migrate.MigratingWorkflowConnectionRemover;
import com.zalvevio.api.clc.base.workflow.migrate.MigratingWorkflowItemModifier;
import com.zalvevio.api.clc.base.workflow.migrate.MigratingWorkflowModifier;
import com.zalvevio.api.clc.base.workflow.migrate.WorkflowMigrateContext;
import com.zalvevio.api.clc.migration.MigrationException;
import com.zalvevio.api.clc.migration.MigrationHistory;
import com.zalvevio.api.clc.migration.executors.MigrationApplicable;
import com.zalvevio.api.clc.workflows.BaseInstalledWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflowConnection;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.plugins.workflow.WorkflowFactory;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Provides the modifier objects and records their usage.
 */
class WorkflowMigrateContextImpl implements WorkflowMigrateContext {
    private final Workflow workflow;
    /**
     * Applicables are added as soon as a modification or removal is requested, in call order. This
     * class never calls apply itself.
     */
    private final Collection<MigrationApplicable> applicablesTarget;
    /**
     * This is the single modifier handed out by getModifier. It writes into the shared map and
     * into applicablesTarget.
     */
    private final MigratingWorkflowModifier modifier = new MigratingWorkflowModifierImpl();
    
    /**
     * Maps a connection to at most one ConnectionModifierMigrationApplicable.
     */
    private final Map<WorkflowConnection, ConnectionModifierMigrationApplicable> connectionToModifierApplicable = new HashMap<>();

    /**
     * @param workflow The workflow used as starting point for the modifier.
     * @param applicablesTarget The collection to which new MigrationApplicable objects are added.
     */
    public WorkflowMigrateContextImpl(Workflow workflow, Collection<MigrationApplicable> applicablesTarget) {
        this.workflow = workflow;
        this.applicablesTarget = applicablesTarget;
    }
    
    @Override
    public MigratingWorkflowModifier getModifier() {
        return modifier;
    }
    
    /**
     * Gets the standard description of a workflow connection.
     * @param connection the workflow connection to get the description of
     * @return the standard description
     */
    private static String getConnectionDescription(WorkflowConnection connection) {
        // For example, source "A" and target "B" give "Connection from A to B". A null source or
        // target throws NullPointerException.
        return "Connection from " + connection.getSource().getName()
                + " to " + connection.getTarget().getName();
    }
    
    /**
     * The main API implementation class.
     */
    private class MigratingWorkflowModifierImpl implements MigratingWorkflowModifier {
        @Override
        public MigratingWorkflowConnectionModifier modifyConnection(WorkflowConnection connection) {
            // There is one applicable per connection. Repeated modifyConnection calls for the same
            // connection return fresh wrappers over the same applicable, so their settings
            // accumulate into a single migration step, and a later setter overwrites an earlier
            // one for the same field. The lookup goes through the connection's equals and
            // hashCode.
            ConnectionModifierMigrationApplicable applicable = connectionToModifierApplicable.get(connection);
            if (applicable == null) {
                applicable = new ConnectionModifierMigrationApplicable(connection);
                connectionToModifierApplicable.put(connection, applicable);
                // The applicable joins the target as soon as it is created, before any setter
                // runs. If no setter ends up changing anything, its isEmpty reports true.
                applicablesTarget.add(applicable);
            }
            return new MigratingWorkflowConnectionModifierImpl(applicable);
        }
        
        @Override
        public MigratingWorkflowConnectionRemover removeConnection(WorkflowConnection connection) {
            // Unlike modifyConnection there is no lookup here. Every call creates and adds a new
            // removal applicable, even for the same connection.
            ConnectionRemovalMigrationApplicable applicable = new ConnectionRemovalMigrationApplicable(connection);
            applicablesTarget.add(applicable);
            return new MigratingWorkflowConnectionRemoverImpl(applicable);
        }
    }
    
    /**
     * Contains logic common for all modifiers.
     * @param <A> the type of the applicable.
     */
    private abstract class MigratingWorkflowItemModifierBase<A extends AbstractContributedMigrationApplicable> implements MigratingWorkflowItemModifier {
        protected final A applicable;
        
        public MigratingWorkflowItemModifierBase(A applicable) {
            this.applicable = applicable;
        }

        @Override
        public MigratingWorkflowItemModifier setDescription(String description) {
            applicable.setDescription(description);
            return this;
        }
        
        @Override
        public MigratingWorkflowItemModifier setMessages(List<String> messages) {
            applicable.setMessages(messages);
            return this;
        }
        
        @Override
        public MigratingWorkflowItemModifier setMessages(String... messages) {
            // Arrays.asList gives a fixed-size list backed by the varargs array, and it is stored
            // as is.
            return setMessages(Arrays.asList(messages));
        }
    }
    
    /**
     * For modifying a connection and its source/target handlers.
     */
    private class MigratingWorkflowConnectionModifierImpl extends MigratingWorkflowItemModifierBase<ConnectionModifierMigrationApplicable> implements MigratingWorkflowConnectionModifier {
        public MigratingWorkflowConnectionModifierImpl(ConnectionModifierMigrationApplicable applicable) {
            super(applicable);
        }

        @Override
        public MigratingWorkflowConnectionModifier setInputReferenceClassKey(String inputReferenceClassKey) {
            applicable.setNewInputReferenceClassKey(inputReferenceClassKey);
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setInputTypes(List<? extends Class<? extends ClcObject>> types) {
            applicable.setNewInputTypes(typesAsStrings(types));
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setInputType(Class<? extends ClcObject> type) {
            // A single type becomes a one-element list. Setting types again replaces it rather
            // than adding to it.
            return setInputTypes(Collections.singletonList(type));
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setInputMultiplicity(Multiplicity multiplicity) {
            applicable.setNewInputMultiplicity(multiplicity);
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setInputConnectedType(WorkflowHandler.ConnectedType connectedType) {
            applicable.setNewInputConnectedType(connectedType);
            return this;
        }

        @Override
        public MigratingWorkflowConnectionModifier setInputModifying(boolean modifying) {
            applicable.setNewInputModifying(modifying);
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setInputSubTypes(Map<Class<? extends ClcObject>, List<? extends Class<? extends ClcObject>>> subTypes) {
            applicable.setNewInputSubTypes(typesMapAsStrings(subTypes));
            return this;
        }

        @Override
        public MigratingWorkflowConnectionModifier setInputName(String name) {
            applicable.setNewInputName(name);
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setInputDescription(String description) {
            applicable.setNewInputDescription(description);
            return this;
        }

        @Override
        public MigratingWorkflowConnectionModifier setOutputReferenceClassKey(String outputReferenceClassKey) {
            applicable.setNewOutputReferenceClassKey(outputReferenceClassKey);
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setOutputTypes(List<? extends Class<? extends ClcObject>> types) {
            applicable.setNewOutputTypes(typesAsStrings(types));
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setOutputType(Class<? extends ClcObject> type) {
            return setOutputTypes(Collections.singletonList(type));
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setOutputMultiplicity(Multiplicity multiplicity) {
            applicable.setNewOutputMultiplicity(multiplicity);
            return this;
        }

        @Override
        public MigratingWorkflowConnectionModifier setOutputSubTypes(Map<Class<? extends ClcObject>, List<? extends Class<? extends ClcObject>>> subTypes) {
            applicable.setNewOutputSubTypes(typesMapAsStrings(subTypes));
            return this;
        }

        @Override
        public MigratingWorkflowConnectionModifier setOutputName(String name) {
            applicable.setNewOutputName(name);
            return this;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setOutputDescription(String description) {
            applicable.setNewOutputDescription(description);
            return this;
        }

        /**
         * Converts from the type safe input format to the often used String format.
         * @param typesMap the subtypes map to convert
         * @return the resulting map
         */
        private Map<String, List<String>> typesMapAsStrings(Map<Class<? extends ClcObject>, List<? extends Class<? extends ClcObject>>> typesMap) {
            Map<String, List<String>> result = new HashMap<>();
            for (Map.Entry<Class<? extends ClcObject>, List<? extends Class<? extends ClcObject>>> entry : typesMap.entrySet()) {
                // Class.getName gives the binary name; for example, a nested class Outer.Inner in
                // package p becomes "p.Outer$Inner". The resulting HashMap has no defined order,
                // so the subtypes text in the history may list keys in any order.
                String typeString = entry.getKey().getName();
                List<String> typeStrings = typesAsStrings(entry.getValue());
                result.put(typeString, typeStrings);
            }
            return result;
        }

        /**
         * Converts from the type safe input format to the often used String format.
         * @param types the list to convert
         * @return the resulting list
         */
        private List<String> typesAsStrings(List<? extends Class<? extends ClcObject>> types) {
            // A null list or a null element throws NullPointerException. An empty list yields an
            // empty list, which is not null and so counts as a change whenever the original types
            // were non-empty.
            List<String> result = new ArrayList<>(types.size());
            for (Class<? extends ClcObject> type : types) {
                result.add(type.getName());
            }
            return result;
        }
        
        @Override
        public MigratingWorkflowConnectionModifier setDescription(String description) {
            // The base method returns this, so the cast always succeeds. The override only narrows
            // the return type so that chained calls stay typed as connection modifiers.
            return (MigratingWorkflowConnectionModifier) super.setDescription(description);
        }

        @Override
        public MigratingWorkflowConnectionModifier setMessages(List<String> messages) {
            return (MigratingWorkflowConnectionModifier) super.setMessages(messages);
        }

        @Override
        public MigratingWorkflowConnectionModifier setMessages(String... messages) {
            return (MigratingWorkflowConnectionModifier) super.setMessages(messages);
        }
    }
    
    /**
     * For removal of a connection.
     */
    private class MigratingWorkflowConnectionRemoverImpl extends MigratingWorkflowItemModifierBase<ConnectionRemovalMigrationApplicable> implements MigratingWorkflowConnectionRemover {
        public MigratingWorkflowConnectionRemoverImpl(ConnectionRemovalMigrationApplicable applicable) {
            super(applicable);
        }
        
        @Override
        public MigratingWorkflowConnectionRemover setDescription(String description) {
            // This cast always succeeds for the same reason as in the connection modifier.
            return (MigratingWorkflowConnectionRemover) super.setDescription(description);
        }

        @Override
        public MigratingWorkflowConnectionRemover setMessages(List<String> messages) {
            return (MigratingWorkflowConnectionRemover) super.setMessages(messages);
        }

        @Override
        public MigratingWorkflowConnectionRemover setMessages(String... messages) {
            return (MigratingWorkflowConnectionRemover) super.setMessages(messages);
        }
    }
    
    /**
     * Wraps information about a particular change in the migration logic.
     */
    private static abstract class AbstractContributedMigrationApplicable implements MigrationApplicable {
        private List<String> messages;
        private String description;
        /**
         * This is created once per applicable, and its name always tracks the current description.
         */
        private final Named named = new ContributedMigrationApplicableAsSource();
        
        @Override
        public double getOldVersion() {
            // This value is fixed for all contributed applicables, and the same pair is used in
            // getHistory.
            return 1.00;
        }
        
        @Override
        public double getNewVersion() {
            return -1.00;
        }
        
        @Override
        public List<String> getErrors() {
            // Contributed steps never report errors here; failures surface as MigrationException
            // from apply.
            return Collections.emptyList();
        }
        
        @Override
        public Named getSource() {
            return named;
        }
        
        /**
         * Sets an explicit description, used instead of the default description.
         * @param description the description to use
         */
        public void setDescription(String description) {
            this.description = description;
        }
        
        /**
         * Sets explicit messages, used instead of the default messages.
         * @param messages the messages to use
         */
        public void setMessages(List<String> messages) {
            this.messages = messages;
        }
        
        /**
         * Should return a list of description/value pairs describing what changes were made.
         * These values are used in the migration history description provided by {@linkplain #getHistory()}.
         * @return the list of descriptions and values of the changes.
         */
        protected abstract List<DoubleString> getHistoryNameValues();
        
        /**
         * Specifies default description of the resulting migration step. This may be overridden
         * with explicitly specified values through the workflow migration API.
         * @return the default description
         */
        protected abstract String getDefaultDescription();
        
        /**
         * Gets the description of the migration step. If none was set through the API,
         * {@linkplain #getDefaultDescription()} is used.
         * @return the desired description
         */
        protected final String getDescription() {
            // A description set to null through the API falls back to the default.
            if (description != null) {
                return description;
            } else {
                return getDefaultDescription();
            }
        }
        
        /**
         * Assembles a MigrationHistory entity based on the source returned by {@linkplain #getSource()}
         * and the names and values from {@linkplain #getHistoryNameValues()}.
         * @return the assembled migration history
         */
        @Override
        public MigrationHistory getHistory() {
            // This uses the same version pair as getOldVersion and getNewVersion; keep the two in
            // step.
            MigrationHistory migrationHistory = new MigrationHistory(named, 1.00, -1.00);
            List<DoubleString> historyNameValues = getHistoryNameValues();
            migrationHistory.addEntries(historyNameValues);
            return migrationHistory;
        }

        @Override
        public final List<String> getMessages() {
            // A non-null list replaces the defaults completely, including an empty list, which
            // yields no messages. The list is kept by reference, so later changes made by the
            // caller show through.
            if (messages != null) {
                return messages;
            } else {
                return getDefaultMessages();
            }
        }
        
        /**
         * Specifies default messages of the resulting migration step. These may be overridden
         * with explicitly specified values through the workflow migration API.
         * @return the default messages
         */
        protected abstract List<String> getDefaultMessages();
        
        /**
         * A named source implementation used by {@linkplain #getSource()}, which uses the
         * description of the {@linkplain AbstractContributedMigrationApplicable} as name.
         */
        private class ContributedMigrationApplicableAsSource implements Named {
            @Override
            public String getName() {
                // The name is resolved on each call, so a description set after creation still
                // reaches the source name and the history.
                return getDescription();
            }
        }
    }
    
    /**
     * Represents possible changes of a connection.
     */
    private class ConnectionModifierMigrationApplicable extends AbstractContributedMigrationApplicable {
        private final WorkflowConnection connection;
        private final WorkflowHandler inputReferenceCopy;
        private final WorkflowHandler outputReferenceCopy;
        
        private String newInputReferenceClassKey;
        private List<String> newInputTypes;
        private Multiplicity newInputMultiplicity;
        private WorkflowHandler.ConnectedType newInputConnectedType;
        /**
         * This field is boxed so that null can mean "not set". The setter takes a primitive, so
         * once set it is never null again. Setting false counts as a change only if the original
         * was true.
         */
        private Boolean newInputModifying;
        private Map<String, List<String>> newInputSubTypes;
        private String newInputName;
        private String newInputDescription;
        
        private String newOutputReferenceClassKey;
        private List<String> newOutputTypes;
        private Multiplicity newOutputMultiplicity;
        private Map<String, List<String>> newOutputSubTypes;
        private String newOutputName;
        private String newOutputDescription;
        
        /**
         * @param connection The connection that will be modified.
         */
        public ConnectionModifierMigrationApplicable(WorkflowConnection connection) {
            this.connection = connection;
            // make a clone so we can recover the original values:
            inputReferenceCopy = copyOrNull(connection.getInputReference());
            outputReferenceCopy = copyOrNull(connection.getOutputReference());
        }
        
        /**
         * Creates a copy of a workflow handler if it is non-null, otherwise returns null.
         * @param handler The handler to copy.
         * @return The copy handler, or null.
         */
        private WorkflowHandler copyOrNull(WorkflowHandler handler) {
            if (handler != null) {
                return handler.createCopy();
            } else {
                return null;
            }
        }
        
        @Override
        public void apply() {
            // Dispatch is on the connection type. The workflow itself is inspected only inside the
            // editable branch.
            WorkflowConnection oldConnection = connection;
            if (connection instanceof EditableWorkflowConnection) {
                applyOnEditable((EditableWorkflowConnection) oldConnection);
            } else if (connection instanceof BaseWorkflowConnection) {
                applyOnBase((BaseWorkflowConnection) oldConnection);
            } else {
                // The message uses getDescription, so an explicit description set through the API
                // appears here instead of the default.
                throw new MigrationException("Workflow is not of a type where connections can be modified. Cannot perform migration: " + getDescription());
            }
        }

        /**
         * Applies changes on an already editable connection.
         * @param oldConnection the connection to change
         */
        private void applyOnEditable(EditableWorkflowConnection oldConnection) {
            // On editable workflows the handlers are not edited in place. A new handler and a new
            // connection object are built through WorkflowFactory and swapped into the workflow.
            // Fields without a new value are taken from the current handler, not from the copy.
            EditableWorkflowConnection newConnection = oldConnection;
            if (isInputChanged()) {
                EditableWorkflowHandler oldInputReference = newConnection.getInputReference();
                EditableWorkflowHandler newInputReference = WorkflowFactory.getInstance().createWorkflowHandler(
                        isInputReferenceClassKeyChanged()? newInputReferenceClassKey : oldInputReference.getClassKey(),
                        isInputNameChanged()? newInputName : oldInputReference.getName(),
                        isInputDescriptionChanged()? newInputDescription : oldInputReference.getDescription(),
                        isInputModifyingChanged()? newInputModifying : oldInputReference.isModifying(),
                        isInputMultiplicityChanged()? newInputMultiplicity : oldInputReference.getMultiplicity(),
                        isInputConnectedTypeChanged()? newInputConnectedType : oldInputReference.getConnectedType(),
                        isInputTypesChanged()? newInputTypes : oldInputReference.getTypes(),
                        isInputSubTypesChanged()? newInputSubTypes : oldInputReference.getSubtypes());
                // The output side is carried over unchanged here. If the output also changed, the
                // next block replaces it.
                EditableWorkflowHandler outputReference = newConnection.getOutputReference();
                newConnection = WorkflowFactory.getInstance().createWorkflowConnection(newConnection.getSource(), newConnection.getTarget(), newInputReference, outputReference);
            }
            if (isOutputChanged()) {
                // This reads from newConnection, so when both sides change, the second connection
                // keeps the input handler built above.
                EditableWorkflowHandler oldOutputReference = newConnection.getOutputReference();
                // The modifying flag and connected type cannot be set for outputs, so they are
                // always taken from the old output handler.
                EditableWorkflowHandler newOutputReference = WorkflowFactory.getInstance().createWorkflowHandler(
                        isOutputReferenceClassKeyChanged()? newOutputReferenceClassKey : oldOutputReference.getClassKey(),
                        isOutputNameChanged()? newOutputName : oldOutputReference.getName(),
                        isOutputDescriptionChanged()? newOutputDescription : oldOutputReference.getDescription(),
                        oldOutputReference.isModifying(),
                        isOutputMultiplicityChanged()? newOutputMultiplicity : oldOutputReference.getMultiplicity(),
                        oldOutputReference.getConnectedType(),
                        isOutputTypesChanged()? newOutputTypes : oldOutputReference.getTypes(),
                        isOutputSubTypesChanged()? newOutputSubTypes : oldOutputReference.getSubtypes());
                EditableWorkflowHandler inputReference = newConnection.getInputReference();
                newConnection = WorkflowFactory.getInstance().createWorkflowConnection(newConnection.getSource(), newConnection.getTarget(), inputReference, newOutputReference);
            }
            // This is an identity comparison. newConnection is a different object only when at
            // least one of the two blocks ran, so an unchanged connection leaves the workflow
            // untouched.
            if (newConnection != oldConnection) {
                // priority is not forwarded from previous connection object, we simply copy it over:
                newConnection.setPriority(oldConnection.getPriority());
                // something has changed, now we update the model to have the new connection objects:
                EditableWorkflow editableWorkflow = (EditableWorkflow) workflow;
                editableWorkflow.removeConnections(Collections.singleton(oldConnection));
                editableWorkflow.addConnections(Collections.singleton(newConnection));
            }
        }
        
        /**
         * Directly modifies a workflow connection with a base connection bean.
         * @param oldConnection the connection bean to modify
         */
        private void applyOnBase(BaseWorkflowConnection oldConnection) {
            // The base path mutates the existing handler beans in place. No connection object is
            // replaced and no refresh is triggered here, unlike removal on a base workflow.
            WorkflowConnectionBean workflowConnectionBean = oldConnection.getWorkflowConnectionBean();
            WorkflowHandlerBean inputReference = workflowConnectionBean.getInputChannelReference();
            if (isInputReferenceClassKeyChanged()) {
                inputReference.setId(newInputReferenceClassKey);
            }
            if (isInputTypesChanged()) {
                inputReference.setTypes(newInputTypes);
            }
            if (isInputModifyingChanged()) {
                inputReference.setModifying(newInputModifying);
            }
            if (isInputMultiplicityChanged()) {
                // Multiplicity and connected type are stored in the bean as their string forms.
                inputReference.setMultiplicity(newInputMultiplicity.getAsString());                
            }
            // no sub types in base workflow
            if (isInputConnectedTypeChanged()) {
                inputReference.setConnectedType(newInputConnectedType.getAsString());
            }
            if (isInputNameChanged()) {
                inputReference.setName(newInputName);
            }
            if (isInputDescriptionChanged()) {
                inputReference.setDescription(newInputDescription);
            }
            
            
            WorkflowHandlerBean outputReference = workflowConnectionBean.getOutputChannelReference();
            if (isOutputReferenceClassKeyChanged()) {
                outputReference.setId(newOutputReferenceClassKey);
            }
            // Output subtypes are not written on this path either. Like the input subtypes, they
            // still appear in the history and default messages.
            if (isOutputTypesChanged()) {
                outputReference.setTypes(newOutputTypes);
            }
            // modifying and connected type are read only for output classes
            if (isOutputMultiplicityChanged()) {
                outputReference.setMultiplicity(newOutputMultiplicity.getAsString());
            }
            if (isOutputNameChanged()) {
                outputReference.setName(newOutputName);
            }
            if (isOutputDescriptionChanged()) {
                outputReference.setDescription(newOutputDescription);
            }
        }
        
        @Override
        protected List<DoubleString> getHistoryNameValues() {
            List<DoubleString> result = new ArrayList<>();
            if (isInputReferenceClassKeyChanged()) {
                result.add(DoubleString.with("Input channel key", newInputReferenceClassKey));
            }
            if (isInputTypesChanged()) {
                result.add(DoubleString.with("Input channel types", newInputTypes.toString()));
            }
            if (isInputSubTypesChanged()) {
                result.add(DoubleString.with("Input channel subtypes", newInputSubTypes.toString()));
            }
            if (isInputMultiplicityChanged()) {
                result.add(DoubleString.with("Input channel multiplicity", newInputMultiplicity.getAsString()));
            }
            if (isInputConnectedTypeChanged()) {
                result.add(DoubleString.with("Input channel connected-type", newInputConnectedType.getAsString()));
            }
            if (isInputModifyingChanged()) {
                result.add(DoubleString.with("Input channel modifying", Boolean.toString(newInputModifying)));
            }
            if (isInputNameChanged()) {
                result.add(DoubleString.with("Input channel name", newInputName));
            }
            if (isInputDescriptionChanged()) {
                result.add(DoubleString.with("Input channel description", newInputDescription));
            }
            if (isOutputReferenceClassKeyChanged()) {
                result.add(DoubleString.with("Output channel key", newOutputReferenceClassKey));
            }
            if (isOutputTypesChanged()) {
                result.add(DoubleString.with("Output channel types", newOutputTypes.toString()));
            }
            if (isOutputSubTypesChanged()) {
                result.add(DoubleString.with("Output channel subtypes", newOutputSubTypes.toString()));
            }
            // modifying and connected types cannot be set on output channels, therefore we skip them here
            if (isOutputMultiplicityChanged()) {
                result.add(DoubleString.with("Output channel multiplicity", newOutputMultiplicity.getAsString()));
            }
            if (isOutputNameChanged()) {
                result.add(DoubleString.with("Output channel name", newOutputName));
            }
            if (isOutputDescriptionChanged()) {
                result.add(DoubleString.with("Output channel description", newOutputDescription));
            }
            return result;
        }
        
        @Override
        protected List<String> getDefaultMessages() {
            List<String> defaultMessages = new ArrayList<>();
            if (isInputReferenceClassKeyChanged()) {
                defaultMessages.add("Change key for input");
            }
            if (isInputTypesChanged()) {
                defaultMessages.add("Change types for input");
            }
            if (isInputSubTypesChanged()) {
                defaultMessages.add("Change subtypes for input");
            }
            if (isInputMultiplicityChanged()) {
                defaultMessages.add("Change multiplicity for input");
            }
            if (isInputConnectedTypeChanged()) {
                defaultMessages.add("Change connected-type for input");
            }
            if (isInputModifyingChanged()) {
                defaultMessages.add("Change modifying flag for input");
            }
            if (isInputNameChanged()) {
                defaultMessages.add("Change name for input");
            }
            if (isInputDescriptionChanged()) {
                defaultMessages.add("Change description for input");
            }
            if (isOutputReferenceClassKeyChanged()) {
                defaultMessages.add("Change key for output");
            }
            if (isOutputTypesChanged()) {
                defaultMessages.add("Change types for output");
            }
            if (isOutputSubTypesChanged()) {
                defaultMessages.add("Change subtypes for output");
            }
            if (isOutputMultiplicityChanged()) {
                defaultMessages.add("Change multiplicity for output");
            }
            if (isOutputNameChanged()) {
                defaultMessages.add("Change name for output");
            }
            if (isOutputDescriptionChanged()) {
                defaultMessages.add("Change description for output");
            }
            return defaultMessages;
        }

        @Override
        public boolean isEmpty() {
            // The applicable is empty when nothing was set, or when every value that was set
            // equals the original.
            if (isInputChanged()) {
                return false;
            }
            if (isOutputChanged()) {
                return false;
            }
            return true;
        }
        
        private boolean isInputReferenceClassKeyChanged() {
            return isChanged(newInputReferenceClassKey, () -> inputReferenceCopy.getClassKey());
        }
        
        private boolean isInputTypesChanged() {
            return isChanged(newInputTypes, () -> inputReferenceCopy.getTypes());
        }
        
        private boolean isInputMultiplicityChanged() {
            return isChanged(newInputMultiplicity, () -> inputReferenceCopy.getMultiplicity());
        }
        
        private boolean isInputConnectedTypeChanged() {
            return isChanged(newInputConnectedType, () -> inputReferenceCopy.getConnectedType());
        }
        
        private boolean isInputModifyingChanged() {
            return isChanged(newInputModifying, () -> inputReferenceCopy.isModifying());
        }
        
        private boolean isInputSubTypesChanged() {
            return isChanged(newInputSubTypes, () -> inputReferenceCopy.getSubtypes());
        }
        
        private boolean isInputNameChanged() {
            return isChanged(newInputName, () -> inputReferenceCopy.getName());
        }
        
        private boolean isInputDescriptionChanged() {
            return isChanged(newInputDescription, () -> inputReferenceCopy.getDescription());
        }
        
        private boolean isInputChanged() {
            return isInputReferenceClassKeyChanged()
                    || isInputTypesChanged()
                    || isInputSubTypesChanged()
                    || isInputMultiplicityChanged()
                    || isInputConnectedTypeChanged()
                    || isInputModifyingChanged()
                    || isInputNameChanged()
                    || isInputDescriptionChanged();
        }
        
        private boolean isOutputReferenceClassKeyChanged() {
            return isChanged(newOutputReferenceClassKey, () -> outputReferenceCopy.getClassKey());
        }
        
        private boolean isOutputTypesChanged() {
            return isChanged(newOutputTypes, () -> outputReferenceCopy.getTypes());
        }
        
        private boolean isOutputMultiplicityChanged() {
            return isChanged(newOutputMultiplicity, () -> outputReferenceCopy.getMultiplicity());
        }
        
        private boolean isOutputSubTypesChanged() {
            return isChanged(newOutputSubTypes, () -> outputReferenceCopy.getSubtypes());
        }
        
        private boolean isOutputNameChanged() {
            return isChanged(newOutputName, () -> outputReferenceCopy.getName());
        }
        
        private boolean isOutputDescriptionChanged() {
            return isChanged(newOutputDescription, () -> outputReferenceCopy.getDescription());
        }
        
        private boolean isOutputChanged() {
            return isOutputReferenceClassKeyChanged()
                    || isOutputTypesChanged()
                    || isOutputMultiplicityChanged()
                    // modifying and connected type cannot be set on output channels and therefore has no effect
                    || isOutputSubTypesChanged()
                    || isOutputNameChanged()
                    || isOutputDescriptionChanged();
        }

        /**
         * Does the simple test whether a new value is provided and whether it is different from the old one.
         * @param <T> The type of the values. This must have a sane equals method.
         * @param newValue The new value.
         * @param oldValueSupplier For fetching the old value.
         * @return True if the new value was provided and is different from the old.
         */
        private <T> boolean isChanged(T newValue, Supplier<T> oldValueSupplier) {
            // A null new value means the setter was never called, so the field counts as
            // unchanged. Setting a value equal to the original also counts as unchanged. For
            // example, setting multiplicity to the value the copy already holds leaves isEmpty
            // true and adds no history entry. The supplier runs only for a non-null new value, so
            // a null reference copy is dereferenced only when a value was actually set for that
            // side.
            if (newValue == null) {
                return false;
            }
            final T oldValue = oldValueSupplier.get();
            return !newValue.equals(oldValue);
        }
        
        @Override
        protected String getDefaultDescription() {
            return getConnectionDescription(connection);
        }

        /**
         * Sets a new input key.
         * @param newInputReferenceClassKey the key to use
         */
        public void setNewInputReferenceClassKey(String newInputReferenceClassKey) {
            this.newInputReferenceClassKey = newInputReferenceClassKey;
        }

        /**
         * Sets new input types.
         * @param newInputTypes the list to use
         */
        public void setNewInputTypes(List<String> newInputTypes) {
            this.newInputTypes = newInputTypes;
        }

        /**
         * Sets a new input multiplicity.
         * @param newInputMultiplicity the multiplicity to use
         */
        public void setNewInputMultiplicity(Multiplicity newInputMultiplicity) {
            this.newInputMultiplicity = newInputMultiplicity;
        }

        /**
         * Sets a new input connected type.
         * @param newInputConnectedType the type to use
         */
        public void setNewInputConnectedType(WorkflowHandler.ConnectedType newInputConnectedType) {
            this.newInputConnectedType = newInputConnectedType;
        }

        /**
         * Sets new input modification.
         * @param newInputModifying the flag to use
         */
        public void setNewInputModifying(boolean newInputModifying) {
            this.newInputModifying = newInputModifying;
        }

        /**
         * Sets new input subtypes.
         * @param newInputSubTypes the subtypes map to use
         */
        public void setNewInputSubTypes(Map<String, List<String>> newInputSubTypes) {
            this.newInputSubTypes = newInputSubTypes;
        }

        /**
         * Sets a new input name.
         * @param newInputName the name to use
         */
        public void setNewInputName(String newInputName) {
            this.newInputName = newInputName;
        }

        /**
         * Sets a new input description.
         * @param newInputDescription the description to use
         */
        public void setNewInputDescription(String newInputDescription) {
            this.newInputDescription = newInputDescription;
        }
        
        /**
         * Sets a new output key.
         * @param newOutputReferenceClassKey the key to use
         */
        public void setNewOutputReferenceClassKey(String newOutputReferenceClassKey) {
            this.newOutputReferenceClassKey = newOutputReferenceClassKey;
        }
        
        /**
         * Sets new output types.
         * @param newOutputTypes the list to use
         */
        public void setNewOutputTypes(List<String> newOutputTypes) {
            this.newOutputTypes = newOutputTypes;
        }

        /**
         * Sets a new output multiplicity.
         * @param newOutputMultiplicity the multiplicity to use
         */
        public void setNewOutputMultiplicity(Multiplicity newOutputMultiplicity) {
            this.newOutputMultiplicity = newOutputMultiplicity;
        }

        /**
         * Sets new output subtypes.
         * @param newOutputSubTypes the subtypes to use
         */
        public void setNewOutputSubTypes(Map<String, List<String>> newOutputSubTypes) {
            this.newOutputSubTypes = newOutputSubTypes;
        }

        /**
         * Sets a new output name.
         * @param newOutputName the name to use
         */
        public void setNewOutputName(String newOutputName) {
            this.newOutputName = newOutputName;
        }

        /**
         * Sets a new output description.
         * @param newOutputDescription the description to use
         */
        public void setNewOutputDescription(String newOutputDescription) {
            this.newOutputDescription = newOutputDescription;
        }

    }
    
    /**
     * Represents a connection removal.
     */
    private class ConnectionRemovalMigrationApplicable extends AbstractContributedMigrationApplicable {
        private final WorkflowConnection connection;
        
        /**
         * @param connection The connection that will be removed.
         */
        public ConnectionRemovalMigrationApplicable(WorkflowConnection connection) {
            this.connection = connection;
        }

        @Override
        protected List<String> getDefaultMessages() {
            return Collections.singletonList("Remove connection");
        }

        @Override
        public boolean isEmpty() {
            // A removal always counts as a real step, so it is never dropped as empty.
            return false;
        }

        @Override
        public void apply() {
            if (connection instanceof EditableWorkflowConnection) {
                applyOnEditable((EditableWorkflowConnection) connection);
            } else if (connection instanceof BaseWorkflowConnection) {
                applyOnBase((BaseWorkflowConnection) connection);
            } else {
                // As with modification, the message carries the explicit description when one was
                // set.
                throw new MigrationException("Workflow is not of a type where connections can be removed. Cannot perform migration: " + getDescription());
            }
        }
        
        /**
         * Removes a connection on an editable workflow.
         * @param editableConnection the connection to remove
         */
        private void applyOnEditable(EditableWorkflowConnection editableConnection) {
            EditableWorkflow editableWorkflow = getEditableWorkflow();
            editableWorkflow.removeConnections(Collections.singleton(editableConnection));
        }
        
        /**
         * Removes a connection on a base workflow.
         * @param baseConnection the connection bean to remove
         */
        private void applyOnBase(BaseWorkflowConnection baseConnection) {
            BaseWorkflow baseWorkflow = getBaseWorkflow();
            WorkflowBean workflowBean = baseWorkflow.getWorkflowBean();
            WorkflowConnectionBean connectionBean = baseConnection.getWorkflowConnectionBean();
            Collection<WorkflowConnectionBean> oldConnections = workflowBean.getWorkflowConnections();
            // we have to copy the collection, because it is not immediately certain that
            // the old one can be edited
            Collection<WorkflowConnectionBean> newConnections = new ArrayList<>(oldConnections);
            // Collection.remove drops only the first element equal to the bean. If the bean is
            // absent, the list is stored back with the same contents.
            newConnections.remove(connectionBean);
            workflowBean.setWorkflowConnections(newConnections);
            // This is called after the bean list is replaced, so the workflow's connections are
            // refreshed from the new list.
            baseWorkflow.forceRefreshConnections();
        }

        @Override
        protected String getDefaultDescription() {
            return getConnectionDescription(connection);
        }

        @Override
        protected List<DoubleString> getHistoryNameValues() {
            // This records one entry with an empty value; the removal itself is the information.
            return Collections.singletonList(DoubleString.with("Connection removed", ""));
        }
    }
    
    /**
     * Gets the underlying workflow, if it is editable.
     * @return the editable workflow
     * @throws MigrationException if not editable
     */
    private EditableWorkflow getEditableWorkflow() throws MigrationException {
        // A wrong workflow type surfaces as a migration failure rather than a ClassCastException.
        if (!(workflow instanceof EditableWorkflow)) {
            throw new MigrationException("Expected editable workflow, got " + workflow.getClass());
        } else {
            return (EditableWorkflow) workflow;
        }
    }

    /**
     * Gets the underlying workflow, if it is a base workflow or a corresponding installed workflow.
     * @return the base workflow
     * @throws MigrationException if neither a base nor an installed workflow
     */
    private BaseWorkflow getBaseWorkflow() {
        if (workflow instanceof BaseWorkflow) {
            return (BaseWorkflow) workflow;
        } else if (workflow instanceof BaseInstalledWorkflow) {
            // An installed workflow delegates to its base workflow, so removal edits that base
            // workflow's bean.
            return ((BaseInstalledWorkflow) workflow).getBaseWorkflow();
        } else {
            throw new MigrationException("Expected base or installed workflow, got " + workflow.getClass());
        }
    }
}
