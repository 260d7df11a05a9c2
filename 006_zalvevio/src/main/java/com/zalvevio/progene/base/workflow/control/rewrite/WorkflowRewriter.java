/*
 * Applies an ordered set of rewrite contributors to a workflow and packages the final workflow
 * with the metadata they recorded. rewrite builds one shared context, runs each contributor
 * against the workflow that context currently exposes, and returns the result. The context works
 * copy-on-write. It hands out the original workflow until the first call that needs the workflow
 * for modification or lookup. That call asks the handler for a modifiable copy and pins element
 * ranks on it, and from then on every contributor and builder edits that single copy. Builders for
 * elements, inputs, outputs and connections fill a bean, append it to a fresh list on the workflow
 * bean, force a refresh, and return the live object found again by id or by connection equality.
 */
package com.zalvevio.progene.base.workflow.control.rewrite;

import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputOutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowControlAugmenter;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowModifier;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContext;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributorRegistry;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteResultAddOn;
import com.zalvevio.api.clc.util.toposort.TopologicalSorter;
import com.zalvevio.api.clc.util.toposort.TopologicalSorterCycleException;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflowConnection;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.OutputWorkflowElementInterpreter;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.progene.base.workflow.control.split.ExecutionNumberProvider;
import com.zalvevio.progene.base.workflow.control.split.GivenOriginalWorkflowExecutionNumberProvider;
import com.zalvevio.progene.base.workflow.control.util.WorkflowEqualityTester;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Holds only the handler. Each rewrite call creates its own context, so state recorded during one
 * rewrite does not carry into another call on the same instance.
 */
public class WorkflowRewriter
{
    /**
     * Supplies the skip rules, the extra contributors, the modifiable copy and the application
     * context. It also performs every parameter read and write done by the builders below.
     */
    private final WorkflowRewriteHandler handler;
    
    public WorkflowRewriter(
        final WorkflowRewriteHandler handler)
    {
        this.handler = handler;
    }
    
    /**
     * Rewrites the given workflow.
     * @return the result of the rewrite.
     * @throws WorkflowRewriteException if there is a problem with the rewrite.
     */
    public WorkflowRewriteResultImpl rewrite(
        final Workflow workflow)
        throws WorkflowRewriteException
    {
        // One context spans the whole run. A copy created by an early contributor is the same
        // object later contributors edit, and begin-control infos and add-ons accumulate across
        // all contributors.
        final WorkflowRewriteContextImpl
            ctx = new WorkflowRewriteContextImpl(workflow);
        // Built from the workflow as passed in, before any contributor runs, so it reflects the
        // unmodified workflow even when the result holds a rewritten copy.
        final ExecutionNumberProvider
            executionNumberProvider = new GivenOriginalWorkflowExecutionNumberProvider(workflow);
        Workflow
            currentWorkflow = workflow;
        
        // Ordering and skip filtering happen here, so a dependency cycle among contributors
        // surfaces as a WorkflowRewriteException before any contributor has run.
        final Collection<WorkflowRewriteContributor> contributors = getContributors();
        
        for (WorkflowRewriteContributor contributor : contributors)
        {
            contributor.rewrite(currentWorkflow, ctx);
            // Re-read after every contributor. It stays the original workflow until some
            // contributor triggers the copy, and after that it is always the copy. If no
            // contributor triggers it, the result carries the original workflow object itself.
            currentWorkflow = ctx.getOriginalOrRewrittenWorkflow();
        }
        
        // Both collections are the context's own lists, passed as they stand into the result.
        final Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>>
            connectionAndControlInfos = ctx.getConnectionAndControlInfos();
        final Collection<WorkflowRewriteResultAddOn>
            resultAddOns = ctx.getResultAddOns();
        
        return new WorkflowRewriteResultImpl(
            currentWorkflow,
            connectionAndControlInfos,
            executionNumberProvider,
            resultAddOns);
    }

    
    /** Gets the applicable contributors in the right order */
    private List<WorkflowRewriteContributor> getContributors()
    {
        // Registry contributors pass through the handler's skip check. The handler's additional
        // contributors are appended afterwards and are not passed through isSkipRewrite.
        final Collection<WorkflowRewriteContributor>
            unordered = new ArrayList<>();
        final Collection<WorkflowRewriteContributor>
            registered = WorkflowRewriteContributorRegistry.getContributors();
        
        for (final WorkflowRewriteContributor each : registered)
        {
            if (!handler.isSkipRewrite(each))
            {
                unordered.add(each);
            }
        }
        
        final Collection<? extends WorkflowRewriteContributor>
            forHandler = handler.getAdditionalRewriteContributors();
        
        unordered.addAll(forHandler);
        
        // The order function is built from the same filtered collection that is sorted, so skipped
        // registry contributors are absent from both.
        final WorkflowRewriteContributorTopologicalOrderFunction
            topologicalOrderFunction = new WorkflowRewriteContributorTopologicalOrderFunction(unordered);
        
        try
        {
            final List<WorkflowRewriteContributor>
                ordered = TopologicalSorter.sort(unordered, topologicalOrderFunction);
            
            return ordered;
        }
        catch (TopologicalSorterCycleException e)
        {
            // A cycle is rethrown as the rewrite's own exception type, keeping the sorter's
            // message and cause, so callers of rewrite see one exception type for this failure.
            throw new WorkflowRewriteException(e.getMessage(), e);
        }
    }

    
    /**
     * Non-static so it can reach handler. Besides the contributor-facing context API, it keeps the
     * run's private state: the original workflow, the lazily made copy, the recorded begin-control
     * infos and the result add-ons.
     */
    private class WorkflowRewriteContextImpl
        implements
            WorkflowRewriteContext
    {
        private final Workflow originalWorkflow;
        /**
         * Created once per context, so every contributor receives the same modifier and control
         * augmenter instances, and both write into this context's state.
         */
        private final WorkflowModifier modifier = new WorkflowModifierImpl();
        private final WorkflowControlAugmenter controlAugmenter = new WorkflowControlAugmenterImpl();
        private final Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>>
            connectionAndControlInfos = new ArrayList<Pair<WorkflowConnection, InjectedBeginControlInfo>>();
        private final Collection<WorkflowRewriteResultAddOn>
            resultAddOns = new ArrayList<>();
        /**
         * Null until the first call to getWorkflowForModification. It is never reset afterwards,
         * so every later edit goes to this one copy.
         */
        private BaseWorkflow rewrittenWorkflow;
        
        public WorkflowRewriteContextImpl(
            final Workflow originalWorkflow)
        {
            this.originalWorkflow = originalWorkflow;
        }

        @Override
        public ApplicationContext getApplicationContext()
        {
            return handler.getApplicationContext();
        }
        
        @Override
        public WorkflowRewriteHandler getHandler()
        {
            return handler;
        }

        @Override
        public WorkflowModifier getModifier()
        {
            return modifier;
        }

        @Override
        public WorkflowControlAugmenter getControlAugmenter()
        {
            return controlAugmenter;
        }

        @Override
        public void addResultAddOn(
            WorkflowRewriteResultAddOn addOn)
        {
            // Add-ons are kept in call order, duplicates included, and handed unchanged to the
            // result.
            resultAddOns.add(addOn);
        }

        
        /**
         * Lets rewrite pass the latest state to the next contributor without forcing a copy to be
         * made.
         */
        public Workflow getOriginalOrRewrittenWorkflow()
        {
            if (rewrittenWorkflow != null)
            {
                return rewrittenWorkflow;
            }
            
            return originalWorkflow;
        }

        
        public Collection<Pair<WorkflowConnection, InjectedBeginControlInfo>> getConnectionAndControlInfos()
        {
            return connectionAndControlInfos;
        }

        
        public Collection<WorkflowRewriteResultAddOn> getResultAddOns()
        {
            return resultAddOns;
        }

        /**
         * Gets a rewrittenWorkflow, ensuring that it exists.
         * @return a BaseWorkflow which is safe to modify (i.e. not the originalWorkflow)
         */
        private BaseWorkflow getWorkflowForModification()
        {
            // The copy is made at most once per context. Ranks are pinned right after it is made
            // and before this method returns it, so no caller has changed the copy yet when its
            // ranks are read.
            if (rewrittenWorkflow == null)
            {
                rewrittenWorkflow = handler.getForModification(originalWorkflow);
                retainRanks(rewrittenWorkflow);
            }

            return rewrittenWorkflow;
        }
        
        /**
         * Linear search of the copy's algorithm elements by unique id; inputs and outputs live in
         * separate lists and need findInput or findOutput. Calling it creates the copy if none
         * exists yet. An element taken from the original workflow is matched to the copy's element
         * with the same unique id.
         */
        private BaseWorkflowElement findElement(
            final String uniqueId)
        {
            final BaseWorkflow
                workflow = getWorkflowForModification();
            final Collection<BaseWorkflowElement>
                elements = workflow.getWorkflowElements();
            
            for (final BaseWorkflowElement element : elements)
            {
                if (uniqueId.equals(element.getUniqueId()))
                {
                    return element;
                }
            }
            
            // Reached when no element in the copy has the id, for example one that removeElement
            // has already dropped.
            throw new WorkflowRewriteException("Unexpectedly did not find newly added element " + uniqueId);
        }
        
        private BaseWorkflowElement findInput(
            final String uniqueId)
        {
            final BaseWorkflow
                workflow = getWorkflowForModification();
            final Collection<BaseWorkflowElement>
                elements = workflow.getWorkflowInputs();
            
            for (final BaseWorkflowElement element : elements)
            {
                if (uniqueId.equals(element.getUniqueId()))
                {
                    return element;
                }
            }
            
            throw new WorkflowRewriteException("Unexpectedly did not find newly added input element " + uniqueId);
        }
        
        private BaseWorkflowElement findOutput(
            final String uniqueId)
        {
            final BaseWorkflow
                workflow = getWorkflowForModification();
            final Collection<BaseWorkflowElement>
                elements = workflow.getWorkflowOutputs();
            
            for (final BaseWorkflowElement element : elements)
            {
                if (uniqueId.equals(element.getUniqueId()))
                {
                    return element;
                }
            }
            
            throw new WorkflowRewriteException("Unexpectedly did not find newly added output element " + uniqueId);
        }
        
        /**
         * Matches with WorkflowEqualityTester.sameConnection rather than object identity. This
         * lets a connection passed in from the original workflow be mapped to an object of the
         * copy, as long as the tester treats the two as the same.
         */
        private BaseWorkflowConnection findConnection(
            final WorkflowConnection connection)
        {
            final BaseWorkflow
                workflow = getWorkflowForModification();
            final Collection<BaseWorkflowConnection>
                connections = workflow.getWorkflowConnections();
            
            for (final BaseWorkflowConnection each : connections)
            {
                if (WorkflowEqualityTester.sameConnection(connection, each))
                {
                    return each;
                }
            }
            
            throw new WorkflowRewriteException("Unexpectedly did not find connection corresponding to " + connection);
        }
        
        /**
         * Overload for a bean, used by finishConnection to return the refreshed workflow's
         * connection object for the bean it has just added.
         */
        private BaseWorkflowConnection findConnection(
            final WorkflowConnectionBean connection)
        {
            final BaseWorkflow
                workflow = getWorkflowForModification();
            final Collection<BaseWorkflowConnection>
                connections = workflow.getWorkflowConnections();
            
            for (final BaseWorkflowConnection each : connections)
            {
                if (WorkflowEqualityTester.sameConnection(connection, each))
                {
                    return each;
                }
            }
            
            throw new WorkflowRewriteException("Unexpectedly did not find connection corresponding to " + connection);
        }
        
        /**
         * Reads each rank through WorkflowInputElementRanks on the given workflow and writes it
         * back into that element's parameters with a SetRankMutator. Every workflow input is
         * processed; algorithm elements only when isRankSupported accepts them.
         */
        private void retainRanks(
            final Workflow workflow)
        {
            final AlgoParametersAccessor
                algoParametersAccessor = handler.getAlgoParametersAccessor();
            final Collection<? extends WorkflowElement>
                inputs = workflow.getWorkflowInputs();

            for (final WorkflowElement input : inputs)
            {
                final int
                    rank = WorkflowInputElementRanks.getRank(input, workflow, algoParametersAccessor);

                handler.modifyParameters(input, new SetRankMutator(rank));
            }

            final Collection<? extends WorkflowElement>
                elements = workflow.getWorkflowElements();

            for (final WorkflowElement element : elements)
            {
                if (WorkflowInputElementRanks.isRankSupported(element))
                {
                    final int
                        rank = WorkflowInputElementRanks.getRank(element, workflow, algoParametersAccessor);

                    handler.modifyParameters(element, new SetRankMutator(rank));
                }
            }
        }
        
        /**
         * Each begin method returns a fresh builder, so builders share no state and several may be
         * in progress at once. Only their finish methods add anything to the workflow.
         */
        private class WorkflowModifierImpl
            implements
                WorkflowModifier
        {

            @Override
            public AlgoElementAdder beginElement()
            {
                return new AlgoElementAdderImpl();
            }

            @Override
            public InputElementAdder beginInput()
            {
                return new InputElementAdderImpl();
            }

            @Override
            public OutputElementAdder beginOutput()
            {
                return new OutputElementAdderImpl();
            }

            @Override
            public AlgoElementModifier modifyElement(
                final WorkflowElement element)
            {
                // The caller's element may come from the original workflow. Looking it up by
                // unique id yields the copy's element, so parameter changes land in the copy.
                final BaseWorkflowElement
                    forModification = findElement(element.getUniqueId());
                
                return new AlgoElementModifierImpl(forModification);
            }

            @Override
            public void removeElement(
                final WorkflowElement element)
            {
                // Removal replaces the bean list instead of editing the element collection, then
                // forceRefreshElements is called. Every change in this file follows this
                // set-then-refresh pattern, and later lookups read the refreshed collections.
                final BaseWorkflow
                    workflow = getWorkflowForModification();
                final WorkflowBean
                    workflowBean = workflow.getWorkflowBean();
                final Collection<WorkflowElementBean>
                    elements = workflowBean.getWorkflowElements();
                final Collection<WorkflowElementBean>
                    newElements = selectExcept(elements, element);
                
                workflowBean.setWorkflowElements(newElements);
                workflow.forceRefreshElements();
            }
            @Override
            public void removeInputElement(final WorkflowElement inputElement)
            {
                // Same pattern for the separate inputs list. Only input beans matching the unique
                // id are dropped, so an algorithm element with the same id is unaffected.
                final BaseWorkflow
                    workflow = getWorkflowForModification();
                final WorkflowBean
                    workflowBean = workflow.getWorkflowBean();
                final Collection<WorkflowElementBean>
                    inputs = workflowBean.getWorkflowInputs();
                final Collection<WorkflowElementBean>
                    newInputs = selectExcept(inputs, inputElement);
                
                workflowBean.setWorkflowInputs(newInputs);
                workflow.forceRefreshInputs();
            }

            @Override
            public ConnectionAdder beginConnection()
            {
                return new ConnectionAdderImpl();
            }

            @Override
            public void removeConnection(
                final WorkflowConnection connection)
            {
                // The passed connection is first mapped to its counterpart in the copy. Its bean
                // is then removed from a new list with the list's equals-based remove, which drops
                // only the first match. An unmatched connection throws from findConnection before
                // the bean list changes.
                final BaseWorkflow
                    workflow = getWorkflowForModification();
                final BaseWorkflowConnection
                    inWorkflow = findConnection(connection);
                final WorkflowBean
                    workflowBean = workflow.getWorkflowBean();
                final Collection<WorkflowConnectionBean>
                    connections = workflowBean.getWorkflowConnections();
                final Collection<WorkflowConnectionBean>
                    newConnections = new ArrayList<>(connections);
                final WorkflowConnectionBean
                    connectionBean = inWorkflow.getWorkflowConnectionBean();
                
                newConnections.remove(connectionBean);
                workflowBean.setWorkflowConnections(newConnections);
                workflow.forceRefreshConnections();
            }

            /**
             * Keeps, in their original order, every bean whose id differs from the element's
             * unique id. All beans sharing that id are dropped; if none match, the result has the
             * same contents as the input.
             */
            private Collection<WorkflowElementBean> selectExcept(
                final Collection<WorkflowElementBean> elements,
                final WorkflowElement element)
            {
                final String uniqueId = element.getUniqueId();
                final Collection<WorkflowElementBean>
                    newElements = new ArrayList<>(elements.size() - 1);
                
                for (final WorkflowElementBean each : elements)
                {
                    if (!uniqueId.equals(each.getId()))
                    {
                        newElements.add(each);
                    }
                }
                
                return newElements;
            }
        }
        
        /**
         * Accumulates a new algorithm element bean, and nothing reaches the workflow until
         * finishElement. Setters may be called in any order and repeated, with the last call
         * winning. finishElement requires both a version and a command id.
         */
        private class AlgoElementAdderImpl
            implements
                WorkflowModifier.AlgoElementAdder
        {
            private final WorkflowElementBean elementBean = new WorkflowElementBean();
            private boolean versionSet = false;
                    
            @Override
            public WorkflowModifier.AlgoElementAdder classKey(
                final String classKey)
            {
                elementBean.setClassKey(classKey);
                
                return this;
            }

            @Override
            public WorkflowModifier.AlgoElementAdder commandId(
                final String commandId)
            {
                elementBean.setCommandId(commandId);
                
                return this;
            }

            @Override
            public WorkflowModifier.AlgoElementAdder classKeyAndCommandId(
                final String classKeySynonymousWithCommandId)
            {
                // Sets both fields to one value, which also meets the command id requirement
                // checked at finish.
                classKey(classKeySynonymousWithCommandId);
                commandId(classKeySynonymousWithCommandId);
                
                return this;
            }

            @Override
            public WorkflowModifier.AlgoElementAdder algoParameters(
                AlgoParameters algoParameters)
            {
                // Parameters are written into the bean straight away through the handler, not held
                // until finish.
                handler.setParameters(elementBean, algoParameters);
                
                return this;
            }

            @Override
            public WorkflowModifier.AlgoElementAdder name(
                String name)
            {
                elementBean.setName(name);
                
                return this;
            }

            @Override
            public WorkflowModifier.AlgoElementAdder version(
                double version)
            {
                elementBean.setVersion(version);
                // validate checks this flag rather than reading the version back from the bean, so
                // any value passed here counts as set, including 0.0.
                versionSet = true;
                
                return this;
            }

            @Override
            public WorkflowModifier.AlgoElementAdder markAsInput()
            {
                elementBean.setInput(true);
                
                return this;
            }

            @Override
            public WorkflowModifier.AlgoElementAdder markAsOutput()
            {
                elementBean.setOutput(true);
                
                return this;
            }

            /**
             * Checked only when finishElement runs; setting a class key alone does not satisfy it.
             */
            private String getCommandId()
            {
                final String
                    commandId = elementBean.getCommandId();
                
                if (commandId == null)
                {
                    throw new WorkflowRewriteException("The commandId must be set as the first thing");
                }
                
                return commandId;
            }

            @Override
            public WorkflowElement finishElement()
            {
                // The version is validated before the copy is requested, so a missing version
                // fails without creating it. A missing command id is detected only after
                // getWorkflowForModification has run.
                validate();
                
                final BaseWorkflow
                    workflow = getWorkflowForModification();
                final String
                    commandId = getCommandId();
                final WorkflowBean
                    workflowBean = workflow.getWorkflowBean();
                final Collection<WorkflowElementBean>
                    oldElements = workflowBean.getWorkflowElements();
                // Derived from the command id and the beans already in the element list. The input
                // and output lists are not passed, so the id is computed only against algorithm
                // elements.
                final String
                    uniqueId = WorkflowElementUniqueIdUtils.getUniqueId(commandId, oldElements);
                
                elementBean.setId(uniqueId);
                
                // A new list is built and set rather than adding to the list the bean returned,
                // matching every other change in this context.
                final Collection<WorkflowElementBean>
                    newElements = new ArrayList<>(oldElements);
                
                newElements.add(elementBean);
                workflowBean.setWorkflowElements(newElements);
                workflow.forceRefreshElements();
                
                // Returns the refreshed workflow's element object for the new id rather than the
                // bean. That object can be passed to source, target or modifyElement.
                final WorkflowElement
                    addedElement = findElement(uniqueId);
                
                return addedElement;
            }

            private void validate()
            {
                if (!versionSet)
                {
                    throw new WorkflowRewriteException("A version must have been set");
                }
            }
            
        }

        /**
         * Builds a workflow input element. The constructor fixes its version, class key and
         * command id and marks it as an input, so callers supply only name, parameters, input URLs
         * and rank.
         */
        private class InputElementAdderImpl
            implements
                WorkflowModifier.InputElementAdder
        {
            private final WorkflowElementBean elementBean = new WorkflowElementBean();
            private AlgoParameters algoParameters;
            
            public InputElementAdderImpl()
            {
                elementBean.setVersion(2.0);
                elementBean.setClassKey("workflow_input_classkey");
                elementBean.setCommandId("workflow_input_classkey");
                elementBean.setInput(true);
            }

            /**
             * Parameters start from the input interpreter's defaults and are created at most once
             * per builder. Every parameter method and finishInput go through here, so an input
             * finished without any parameter call still carries the defaults.
             */
            private AlgoParameters getOrCreateAlgoParameters()
            {
                if (algoParameters == null)
                {
                    final AlgoParameters
                        newParameters = new AlgoParameters();
                    final InputWorkflowElementInterpreter
                        interpreter = new InputWorkflowElementInterpreter(newParameters);
                    
                    interpreter.setToDefault();
                    algoParameters = newParameters;
                }
                
                return algoParameters;
            }
            @Override
            public WorkflowModifier.InputElementAdder algoParameters(
                final AlgoParameters algoParameters)
            {
                // Values are carried over through asMap and restoreFromMap into this builder's own
                // parameter object; the given object itself is not kept. Call order against inputs
                // and rank decides which value survives when they set the same entries.
                getOrCreateAlgoParameters().restoreFromMap(algoParameters.asMap());
                
                return this;
            }

            @Override
            public WorkflowModifier.InputElementAdder name(
                final String name)
            {
                elementBean.setName(name);
                
                return this;
            }

            @Override
            public WorkflowModifier.InputElementAdder inputs(
                final List<ClcUrlBean> urlBeans)
            {
                AlgoParameters algoParams = getOrCreateAlgoParameters();
                final InputWorkflowElementInterpreter
                    params = new InputWorkflowElementInterpreter(algoParams);
                // A second interpreter over the same parameter object gives typed access to the
                // input-URL parameter, whose values are then set to the given list.
                final Parameter<ClcUrlBean>
                    parameter = params.getClcUrl(params.inputKey.getKey());
                parameter.setValues(urlBeans);

                return this;
            }

            /**
             * Stored in this builder's parameters immediately. retainRanks runs only when the copy
             * is first made, and always before this input is appended, so it never overrides a
             * rank given here.
             */
            @Override
            public WorkflowModifier.InputElementAdder rank(int rank)
            {
                final AlgoParameters algoParams = getOrCreateAlgoParameters();

                WorkflowInputElementRanks.setRank(algoParams, rank);

                return this;
            }

            @Override
            public WorkflowElement finishInput()
            {
                final BaseWorkflow
                    workflow = getWorkflowForModification();
                final WorkflowBean
                    workflowBean = workflow.getWorkflowBean();
                final Collection<WorkflowElementBean>
                    oldInputs = workflowBean.getWorkflowInputs();
                // Unique only against existing inputs, and always based on the fixed input class
                // key, whatever name was given.
                final String
                    uniqueId = WorkflowElementUniqueIdUtils.getUniqueId(
                        "workflow_input_classkey", oldInputs);
                
                elementBean.setId(uniqueId);
                
                final AlgoParameters
                    algoParams = getOrCreateAlgoParameters();
                
                // Parameters are attached only here, after the id is assigned, so every value set
                // on this builder up to finishInput is included.
                handler.setParametersOnInput(elementBean, algoParams);
                
                final Collection<WorkflowElementBean>
                    newInputs = new ArrayList<>(oldInputs);
                
                newInputs.add(elementBean);
                workflowBean.setWorkflowInputs(newInputs);
                workflow.forceRefreshInputs();
                
                final WorkflowElement
                    addedInput = findInput(uniqueId);
                
                return addedInput;
            }
        }
        
        /**
         * Mirror of the input builder for workflow outputs. It has its own fixed version and class
         * key, output-interpreter defaults, no URL or rank setters, and ids unique against the
         * output list.
         */
        private class OutputElementAdderImpl
            implements
                WorkflowModifier.OutputElementAdder
        {
            private final WorkflowElementBean elementBean = new WorkflowElementBean();
            private AlgoParameters algoParameters;
            
            public OutputElementAdderImpl()
            {
                elementBean.setVersion(1.0);
                elementBean.setClassKey("workflow_output_classkey");
                elementBean.setCommandId("workflow_output_classkey");
                elementBean.setOutput(true);
            }

            private AlgoParameters getOrCreateAlgoParameters()
            {
                if (algoParameters == null)
                {
                    final AlgoParameters
                        newParameters = new AlgoParameters();
                    final OutputWorkflowElementInterpreter
                        interpreter = new OutputWorkflowElementInterpreter(newParameters);
                    
                    interpreter.setToDefault();
                    algoParameters = newParameters;
                }
                
                return algoParameters;
            }
            @Override
            public WorkflowModifier.OutputElementAdder algoParameters(
                final AlgoParameters algoParameters)
            {
                getOrCreateAlgoParameters().restoreFromMap(algoParameters.asMap());
                
                return this;
            }

            @Override
            public WorkflowModifier.OutputElementAdder name(
                final String name)
            {
                elementBean.setName(name);
                
                return this;
            }

            /**
             * Same sequence as finishInput: assign an id against existing outputs, attach
             * parameters through the handler, append to a new list, refresh the outputs and return
             * the live output found by id.
             */
            @Override
            public WorkflowElement finishOutput()
            {
                final BaseWorkflow
                    workflow = getWorkflowForModification();
                final WorkflowBean
                    workflowBean = workflow.getWorkflowBean();
                final Collection<WorkflowElementBean>
                    oldOutputs = workflowBean.getWorkflowOutputs();
                final String
                    uniqueId = WorkflowElementUniqueIdUtils.getUniqueId(
                        "workflow_output_classkey", oldOutputs);
                
                elementBean.setId(uniqueId);
                
                final AlgoParameters
                    algoParams = getOrCreateAlgoParameters();
                
                handler.setParametersOnOutput(elementBean, algoParams);
                
                final Collection<WorkflowElementBean>
                    newOutputs = new ArrayList<>(oldOutputs);
                
                newOutputs.add(elementBean);
                workflowBean.setWorkflowOutputs(newOutputs);
                workflow.forceRefreshOutputs();
                
                final WorkflowElement
                    addedOutput = findOutput(uniqueId);
                
                return addedOutput;
            }
        }
        
        
        /**
         * Holds the copy's element found by modifyElement. Each modifyAlgoParameters call applies
         * its mutator through the handler at once, so chained calls take effect in call order.
         */
        private class AlgoElementModifierImpl
            implements
                WorkflowModifier.AlgoElementModifier
        {
            private final WorkflowElement element;
            
            public AlgoElementModifierImpl(
                final WorkflowElement element)
            {
                this.element = element;
            }

            @Override
            public WorkflowModifier.AlgoElementModifier modifyAlgoParameters(
                final AlgoParametersMutator mutator)
            {
                handler.modifyParameters(element, mutator);
                
                return this;
            }
            
        }
        
        /**
         * Accumulates one connection bean. Its ends must be beans of the copy, so the
         * element-based setters look each element up there by unique id. finishConnection requires
         * both ends; channel details and priority are optional.
         */
        private class ConnectionAdderImpl
            implements
                WorkflowModifier.ConnectionAdder
        {
            private final WorkflowConnectionBean
                connectionBean = new WorkflowConnectionBean();

            @Override
            public WorkflowModifier.ConnectionAdder source(
                final WorkflowElement source)
            {
                // Searches algorithm elements only; a workflow input must go through
                // sourceInputElement, or findElement throws.
                final BaseWorkflowElement
                    sourceInThis = findElement(source.getUniqueId());
                
                connectionBean.setSource(sourceInThis.getWorkflowElementBean());
                
                return this;
            }
            @Override
            public WorkflowModifier.ConnectionAdder sourceInputElement(
                final WorkflowElement source)
            {
                final BaseWorkflowElement
                    sourceInThis = findInput(source.getUniqueId());

                connectionBean.setSource(sourceInThis.getWorkflowElementBean());

                return this;
            }


            @Override
            public WorkflowModifier.ConnectionAdder sourceChannelClassKey(
                final String classKey)
            {
                // Edits the current output channel reference in place. A later sameSourceAs
                // replaces the whole reference, and a later sourceChannel overwrites id and types.
                connectionBean.getOutputChannelReference().setId(classKey);
                
                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder sourceType(
                final Class<?> sourceType)
            {
                // Only the class name is stored, as a one-item list that replaces any earlier
                // types.
                connectionBean.getOutputChannelReference().setTypes(Collections.singletonList(sourceType.getName()));
                
                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder sourceChannel(
                final OutputChannel<?> outputChannel)
            {
                final WorkflowHandlerBean
                    channelReference = connectionBean.getOutputChannelReference();

                populateByChannel(outputChannel, channelReference);

                return this;
            }
            
            @Override
            public WorkflowModifier.ConnectionAdder sourceConnectedType(
                final WorkflowHandler.ConnectedType connectedType)
            {
                connectionBean.getOutputChannelReference().setConnectedType(connectedType.getAsString());
                
                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder sameSourceAs(
                final WorkflowConnection connection)
            {
                // Copies the base connection's source bean and its whole output channel reference
                // from the copy. Values set earlier by source, sourceChannelClassKey, sourceType,
                // sourceChannel or sourceConnectedType are therefore replaced. Priority is not
                // copied.
                final BaseWorkflowConnection
                    inWorkflow = findConnection(connection);
                final WorkflowConnectionBean
                    baseOn = inWorkflow.getWorkflowConnectionBean();
                
                connectionBean.setSource(baseOn.getSource());
                connectionBean.setOutputChannelReference(baseOn.getOutputChannelReference());
                    
                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder sameSourceAndPriorityAs(
                final WorkflowConnection connection)
            {
                // Priority is read from the passed object itself, not from its counterpart in the
                // copy.
                sameSourceAs(connection);
                samePriorityAs(connection);
                
                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder target(
                final WorkflowElement target)
            {
                // Algorithm elements only; workflow outputs must use targetOutputElement.
                final BaseWorkflowElement
                    targetInThis = findElement(target.getUniqueId());

                connectionBean.setTarget(targetInThis.getWorkflowElementBean());

                return this;
            }
            @Override
            public WorkflowModifier.ConnectionAdder targetOutputElement(
                final WorkflowElement target)
            {
                final BaseWorkflowElement
                    targetInThis = findOutput(target.getUniqueId());

                connectionBean.setTarget(targetInThis.getWorkflowElementBean());

                return this;
            }


            @Override
            public WorkflowModifier.ConnectionAdder targetChannelClassKey(
                final String classKey)
            {
                // Mirrors sourceChannelClassKey on the input channel reference; a later
                // sameTargetAs replaces the whole reference.
                connectionBean.getInputChannelReference().setId(classKey);
                
                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder targetType(
                final Class<?> targetType)
            {
                connectionBean.getInputChannelReference().setTypes(Collections.singletonList(targetType.getName()));
                
                return this;
            }
            
            @Override
            public WorkflowModifier.ConnectionAdder targetConnectedType(
                final WorkflowHandler.ConnectedType connectedType)
            {
                connectionBean.getInputChannelReference().setConnectedType(connectedType.getAsString());
                
                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder targetChannel(
                final InputChannel<?> inputChannel)
            {
                final WorkflowHandlerBean
                    channelReference = connectionBean.getInputChannelReference();
                
                populateByChannel(inputChannel, channelReference);

                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder sameTargetAs(final WorkflowConnection connection)
            {
                // Target-side counterpart of sameSourceAs: copies the target bean and the whole
                // input channel reference from the copy, leaving source and priority untouched.
                final BaseWorkflowConnection
                    inWorkflow = findConnection(connection);
                final WorkflowConnectionBean
                    baseOn = inWorkflow.getWorkflowConnectionBean();

                connectionBean.setTarget(baseOn.getTarget());
                connectionBean.setInputChannelReference(baseOn.getInputChannelReference());

                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder samePriorityAs(WorkflowConnection connection)
            {
                final int
                    priority = connection.getPriority();

                // Integer.MAX_VALUE is not copied and leaves the bean's priority as it was. A base
                // priority of 3 becomes the new bean's priority, while MAX_VALUE changes nothing.
                // No lookup in the copy happens here, so this call neither needs the connection to
                // exist there nor creates the copy.
                if (Integer.MAX_VALUE != priority)
                {
                    connectionBean.setPriority(priority);
                }

                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder sameTargetAndPriorityAs(WorkflowConnection connection)
            {
                sameTargetAs(connection);
                samePriorityAs(connection);

                return this;
            }

            @Override
            public WorkflowModifier.ConnectionAdder sameAs(WorkflowConnection connection)
            {
                // Source and target calls set disjoint fields, so the new bean takes both ends and
                // both channel references from the base connection, plus its priority unless that
                // is MAX_VALUE.
                sameSourceAs(connection);
                sameTargetAs(connection);
                samePriorityAs(connection);

                return this;
            }

            @Override
            public WorkflowConnection finishConnection()
            {
                // Both ends are checked before anything is appended, so an incomplete connection
                // fails without adding to the connection list.
                if (connectionBean.getSource() == null)
                {
                    throw new WorkflowRewriteException("No source has been set");
                }

                if (connectionBean.getTarget() == null)
                {
                    throw new WorkflowRewriteException("No target has been set");
                }

                final BaseWorkflow
                    workflow = getWorkflowForModification();
                final WorkflowBean
                    workflowBean = workflow.getWorkflowBean();
                final Collection<WorkflowConnectionBean>
                    oldConnections = workflowBean.getWorkflowConnections();
                final Collection<WorkflowConnectionBean>
                    newConnections = new ArrayList<>(oldConnections);
                
                newConnections.add(connectionBean);
                workflowBean.setWorkflowConnections(newConnections);
                workflow.forceRefreshConnections();
                
                // Looked up again through the equality tester so the caller gets the refreshed
                // workflow's connection object for the new bean. That object can then be used with
                // removeConnection, the same-as methods or the control augmenter.
                final BaseWorkflowConnection
                    connection = findConnection(connectionBean);
                
                return connection;
            }

            /**
             * Fills id, modifying flag and types in one call. The flag is true only for an
             * InputOutputChannel, and the types hold just the channel type's name; the connected
             * type is left as it was.
             */
            private void populateByChannel(
                final Channel<?> channel,
                final WorkflowHandlerBean target
                )
            {
                target.setId(channel.getClassKey());
                target.setModifying(channel instanceof InputOutputChannel);
                target.setTypes(Collections.singletonList(channel.getType().getName()));
            }
        }
        
        /**
         * Records begin-control info per connection in the context's list, which rewrite hands to
         * the result. Only one info may be recorded for connections the equality tester treats as
         * the same; a second one throws with both infos in the message.
         */
        private class WorkflowControlAugmenterImpl
            implements
                WorkflowControlAugmenter
        {
            @Override
            public void setBeginControlInfo(
                final WorkflowConnection connection,
                final InjectedBeginControlInfo beginControlInfo)
            {
                for (final Pair<WorkflowConnection,InjectedBeginControlInfo> pair : connectionAndControlInfos)
                {
                    final WorkflowConnection
                        existingConnection = pair.left();

                    if (WorkflowEqualityTester.sameConnection(connection, existingConnection))
                    {
                        final InjectedBeginControlInfo
                            existingBeginControl = pair.right();
                        final String
                            msg = "Already had injected begin-control info for " + connection + ": " + existingBeginControl + " and now " + beginControlInfo;
                        
                        throw new WorkflowRewriteException(msg);
                    }
                }
                
                // Stored with the connection object as given, which may come from the original
                // workflow or the copy. The duplicate check above relies on the equality tester,
                // not on identity.
                connectionAndControlInfos.add(Pair.of(connection, beginControlInfo));
            }
        }
    }

    
    /**
     * Static because it uses no outer state. It carries one rank value and writes it into whatever
     * parameters the handler passes to modify.
     */
    private static class SetRankMutator
        implements
            AlgoParametersMutator
    {
        private final int rank;
        
        public SetRankMutator(
            final int rank)
        {
            this.rank = rank;
        }

        @Override
        public void modify(
            AlgoParameters algoParameters)
        {
            WorkflowInputElementRanks.setRank(algoParameters, rank);
        }
    }

}
