/*
 * Computes, without running anything, the batch sets a workflow run would produce: one for
 * workflow-level external batching and one per iterate control element, each a list of batch units
 * with per-channel inputs and column values. getBatchSets first gives every workflow input its
 * batch units, then rewrites the workflow through PreviewBatchSetRewriteHandler and partitions the
 * rewritten copy into a sub-workflow graph. It then handles sub-workflows in repeated passes, each
 * only once all sub-workflows feeding it are handled, and builds an iterate batch set from the
 * edges entering each begin-iterate target. Results are cached until reset. Iterate elements whose
 * outcome cannot be known are kept with a reason, and any iterate fed by one of them is recorded
 * as unknown too.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.AlgoParametersMutator;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterException;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlAsConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionSourceWithToChannel;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.ConnectionTargetWithOwner;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.CrossSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputElementOriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.InputToSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalBeginControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalWorkflowInputElement;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputElementConnectionSource;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OutputFromSubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflow;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowConnection;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowGraph;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.rewrite.OutcomeNotKnownDetails;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.progene.base.workflow.control.batch.ExternalBatch;
import com.zalvevio.progene.base.workflow.control.batch.ExternalBatchSplitter;
import com.zalvevio.progene.base.workflow.control.batch.ExternalBatchSplitterException;
import com.zalvevio.progene.base.workflow.control.batch.ExternalBatchSplitterInput;
import com.zalvevio.progene.base.workflow.control.batch.ExternalBatches;
import com.zalvevio.progene.base.workflow.control.importer.AutomaticImportRewriteContributor;
import com.zalvevio.progene.base.workflow.control.inject.ConnectionBasedIterateUnitInfoImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitter;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitterInternalEnvironment;
import com.zalvevio.progene.base.workflow.control.iterateunit.MapAuxiliaryGroupingsWithAmbiguous;
import com.zalvevio.progene.base.workflow.control.iterateunit.ObjectNameException;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.UpstreamIterateUnitProduction;
import com.zalvevio.progene.base.workflow.control.iterateunit.UpstreamProducedInput;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriteControlInfoInjector;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriteResultImpl;
import com.zalvevio.progene.base.workflow.control.rewrite.WorkflowRewriter;
import com.zalvevio.progene.base.workflow.control.split.DefaultSubWorkflowSplitterEnvironment;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitter;
import com.zalvevio.progene.base.workflow.control.split.SubWorkflowSplitterException;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObjectBatch;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the workflow, the input object batches, parameters and external batching
 * settings through the abstract hooks near the end. The cache takes no account of the ctx argument
 * or of which workflow getWorkflow returns, so reset must be called when either changes for the
 * batch sets to be recomputed.
 */
public abstract class WorkflowBatchSets implements WorkflowBatchSetProvider {

    /**
     * Only read by PreviewBatchSetRewriteHandler, which hands it to the rewriter.
     */
    protected abstract ApplicationContext getApplicationContext();

    /**
     * Parameter overlay shared by the rewrite handler, the iterate units splitter and
     * getIterateParameters. Parameters modified during rewriting live here as copies keyed by
     * element unique id, so later reads see the rewritten values while
     * getOutsideAlgoParametersAccessor stays unchanged.
     */
    private final PreviewBatchSetAlgoParametersAccessor algoParametersAccessor = new PreviewBatchSetAlgoParametersAccessor();
    /**
     * Filled both by the rewrite handler during rewrite and by addBatchSetForIterateInSubWorkflow
     * when an upstream iterate is unavailable. It is handed to BatchSets when the result is built
     * and is cleared only by reset.
     */
    private final Map<WorkflowElement, String> iterateElementToUnknownOutcomeReason = new HashMap<>();
    /**
     * Null means not yet computed. Set only at the very end of getBatchSets, so a failed
     * computation leaves it null and the next call starts over.
     */
    private BatchSets cachedBatchSets;

    @Override
    public IterateBatchSet.IterateElementBatchSet getIterateBatchSet(WorkflowElement iterateElement, WorkflowBatchSetsContext ctx) {
        BatchSets batchSets = getBatchSets(ctx);
        return batchSets.getIterateBatchSet(iterateElement);
    }


    /**
     * The order of steps matters. Input batch units must exist in state before the passes below,
     * because InputToBeginIterate edges read them back through getBatchUnitsForInput.
     */
    BatchSets getBatchSets(WorkflowBatchSetsContext ctx) {
        // Returned as is, even when ctx differs from the call that filled the cache.
        if (cachedBatchSets != null) {
            return cachedBatchSets;
        }
        Workflow workflow = getWorkflow();

        IntermediateBatchSetsState state = new IntermediateBatchSetsState();
        addBatchUnitsForInputs(workflow, state, ctx);

        // May throw BatchSetUnavailableException when the rewriter reports an outcome that cannot
        // be known and is not tied to one iterate element.
        WorkflowRewriteResultImpl rewriteResult = rewrite(workflow);
        Workflow rewrittenWorkflow = rewriteResult.getRewrittenWorkflow();
        SubWorkflowGraph subWorkflowGraph;

        DefaultSubWorkflowSplitterEnvironment splitterEnvironment = new DefaultSubWorkflowSplitterEnvironment();
        // Gives the splitter the control info from the rewrite, so begin-control targets carry the
        // injected info that tryGetAlgoElementToBeginIterate later reads.
        splitterEnvironment.setControlInfoInjector(WorkflowRewriteControlInfoInjector.getIfRewritten(rewriteResult));
        SubWorkflowSplitter splitter = new SubWorkflowSplitter(splitterEnvironment);
        try {
            subWorkflowGraph = splitter.partition(rewrittenWorkflow);
        } catch (SubWorkflowSplitterException e) {
            throw new BatchSetException("Failed to split workflow", e);
        }

        // Repeats passes until one adds nothing; handled only grows, so comparing sizes is enough.
        // Example: a chain A to B to C visited in node order C, B, A handles A in pass 1, B in
        // pass 2, C in pass 3, and pass 4 adds nothing. A sub-workflow whose feeders are never all
        // handled gets no batch set.
        Set<SubWorkflowKey> handledSubWorkflows = new LinkedHashSet<>();
        Set<SubWorkflowKey> before;
        do {
            before = new HashSet<>(handledSubWorkflows);
            addBatchSets(subWorkflowGraph, state, handledSubWorkflows);
        } while (before.size() != handledSubWorkflows.size());

        // The unknown-outcome map goes into the result as well, so a caller can tell unknown
        // iterates apart from ones that have no batch set.
        cachedBatchSets = createBatchSets(state);
        return cachedBatchSets;
    }

    /**
     * Runs the rewriter with a handler bound to this instance. The subclass
     * BatchSetOutcomeUnknownException must be caught before its parent WorkflowRewriteException;
     * otherwise an unknown outcome would surface as a plain BatchSetException rather than
     * BatchSetUnavailableException.
     */
    private WorkflowRewriteResultImpl rewrite(Workflow workflow) {
        WorkflowRewriteHandler rewriteHandler = new PreviewBatchSetRewriteHandler();
        WorkflowRewriter rewriter = new WorkflowRewriter(rewriteHandler);
        try {
            WorkflowRewriteResultImpl rewriteResult = rewriter.rewrite(workflow);
            return rewriteResult;
        } catch (BatchSetOutcomeUnknownException e) {
            throw new BatchSetUnavailableException(e.getMessage());
        } catch (WorkflowRewriteException e) {
            throw new BatchSetException(e.getMessage(), e);
        }
    }


    /**
     * If even one input uses external batching, all inputs go through the external batching path,
     * since every input's units must then line up with the external batches. Otherwise each input
     * gets a single unit.
     */
    private void addBatchUnitsForInputs(
            Workflow workflow,
            IntermediateBatchSetsState state,
            WorkflowBatchSetsContext ctx) {
        Collection<? extends WorkflowElement> workflowInputs = workflow.getWorkflowInputs();
        List<WorkflowElement> withExternalBatching = new ArrayList<>();
        for (WorkflowElement inputElement : workflowInputs) {
            if (useExternalBatching(inputElement)) {
                withExternalBatching.add(inputElement);
            }
        }

        if (withExternalBatching.size() > 0) {
            addBatchUnitsForInputsWhenExternalBatching(workflowInputs, withExternalBatching, state, ctx);
        } else {
            addBatchUnitsForInputsWhenNoExternalBatching(workflowInputs, state, ctx);
        }
    }

    /**
     * Builds the workflow-level batch set whose channels are the externally batched inputs, in
     * their order in withExternalBatching. The iterate channel is the position of the primary
     * input in that list; indexOf gives -1 when the primary element is not in it, and that value
     * is passed on unchanged.
     */
    private void addBatchUnitsForInputsWhenExternalBatching(
            Collection<? extends WorkflowElement> workflowInputs,
            List<WorkflowElement> withExternalBatching,
            IntermediateBatchSetsState state,
            WorkflowBatchSetsContext ctx) {
        IterateBatchSetImpl.Builder batchSetBuilder = IterateBatchSetImpl.begin();
        batchSetBuilder.externalBatching("Workflow-level batching");
        batchSetBuilder.channelCount(withExternalBatching.size());
        WorkflowElement primaryInputElement = getPrimaryExternalBatchingInputElement();
        int primaryChannelIndex = withExternalBatching.indexOf(primaryInputElement);
        batchSetBuilder.iterateChannel(primaryChannelIndex);

        // The external batches are computed even when simple batching is used later, because
        // addBatchUnitsForDownstreamUsageWhenExternalBatching needs them to assign units to every
        // input.
        PreviewBatchSetAsExternalBatchSplitterInput externalBatchSplitterInput =
                new PreviewBatchSetAsExternalBatchSplitterInput(withExternalBatching, ctx);
        ExternalBatchSplitter externalBatchSplitter = new ExternalBatchSplitter();
        ExternalBatches externalBatches;
        try {
            externalBatches = externalBatchSplitter.split(externalBatchSplitterInput);
        } catch (ExternalBatchSplitterException e) {
            // The splitter's message is appended so the reason reaches the caller even where only
            // the outer message is shown.
            throw new BatchSetException("Failed to determine external batching: " + e.getMessage(), e);
        }
        // The simple path fills the builder only when it succeeds; on false the builder is still
        // without columns and units, so the general path can fill it.
        boolean simpleBatching = trySimpleExternalBatching(withExternalBatching, batchSetBuilder, ctx);
        if (!simpleBatching) {
            addBatchUnitsForInputsWhenExternalBatchingNotSimple(externalBatches, withExternalBatching,
                    batchSetBuilder);
        }

        IterateBatchSetImpl batchSet = batchSetBuilder.finish();
        // Stored before downstream units are made so that populateParentBatchSetIfAny can later
        // use it as parent of iterates fed straight from workflow inputs.
        state.setBatchSetForExternalBatching(batchSet);

        // Downstream units pair the i-th external batch with the i-th unit of the finished batch
        // set by index.
        addBatchUnitsForDownstreamUsageWhenExternalBatching(externalBatches, workflowInputs, withExternalBatching,
                batchSet, state, ctx);
    }

    /**
     * Builds an external batching set for a single algorithm input, outside any workflow: one
     * channel that is also the iterate channel, one column chosen by getIterateColumnWhenSimple,
     * and one unit per input object batch with no parent unit.
     */
    public static IterateBatchSet createExternalBatchingForAlgo(
            List<WorkflowInputObjectBatch> inputObjectBatches) {
        IterateBatchSetImpl.Builder batchSetBuilder = IterateBatchSetImpl.begin();
        batchSetBuilder.externalBatching("Batching");
        batchSetBuilder.channelCount(1);
        batchSetBuilder.iterateChannel(0);
        String iterateColumn = getIterateColumnWhenSimple(inputObjectBatches);
        batchSetBuilder.iterateColumns(Collections.singletonList(iterateColumn));
        String inputName = "Input";
        // A named source is used because there is no workflow input element here to serve as
        // source.
        NamedInputSource inputSource = new NamedInputSource(inputName);
        appendSimpleBatches(inputSource, inputObjectBatches, null, batchSetBuilder);
        return batchSetBuilder.finish();
    }


    /**
     * The simple path applies only in SIMPLE external batch mode with exactly one externally
     * batched input; then each input object batch of that input becomes one unit. Both checks
     * return before the builder is touched.
     */
    private boolean trySimpleExternalBatching(Collection<WorkflowElement> withExternalBatching,
            IterateBatchSetImpl.Builder batchSetBuilder, WorkflowBatchSetsContext ctx) {
        ExternalBatchSplitterInput.ExternalBatchMode externalBatchMode = getExternalBatchMode();
        if (ExternalBatchSplitterInput.ExternalBatchMode.SIMPLE != externalBatchMode) {
            return false;
        }
        if (withExternalBatching.size() != 1) {
            return false;
        }
        WorkflowElement inputElement = withExternalBatching.iterator().next();

        List<? extends WorkflowInputObjectBatch> inputObjectBatches = getInputObjectBatches(inputElement, ctx);
        String iterateColumn = getIterateColumnWhenSimple(inputObjectBatches);
        batchSetBuilder.iterateColumns(Collections.singletonList(iterateColumn));
        appendSimpleBatches(inputElement, inputObjectBatches, null, batchSetBuilder);
        return true;
    }


    /**
     * General external batching: one iterate column per channel, taken from
     * getExternalBatchingColumn in channel order, then one unit per external batch. Each unit
     * gets, for every channel, that input's objects in the batch, plus the batch's metadata values
     * and ambiguous column names.
     */
    private void addBatchUnitsForInputsWhenExternalBatchingNotSimple(
            ExternalBatches externalBatches,
            List<WorkflowElement> withExternalBatching, IterateBatchSetImpl.Builder batchSetBuilder) {
        List<? extends ExternalBatch> batches = externalBatches.getBatches();
        List<String> iterateColumns = new ArrayList<>(withExternalBatching.size());
        for (WorkflowElement inputElement : withExternalBatching) {
            String iterateColumn = getExternalBatchingColumn(inputElement);
            iterateColumns.add(iterateColumn);
        }
        batchSetBuilder.iterateColumns(iterateColumns);

        for (int batchIndex = 0; batchIndex < batches.size(); batchIndex++) {
            ExternalBatch externalBatch = batches.get(batchIndex);
            IterateBatchSetImpl.Builder.BatchUnitBuilder batchUnitBuilder = batchSetBuilder.beginUnit();
            for (int channelIndex = 0; channelIndex < withExternalBatching.size(); channelIndex++) {
                WorkflowElement inputElement = withExternalBatching.get(channelIndex);
                batchUnitBuilder.inputSource(channelIndex, new InputElementAsInputSource(inputElement));
                Collection<WorkflowInputObject> inputObjects = externalBatch.getInputObjects(inputElement);
                batchUnitBuilder.inputObjects(channelIndex, inputObjects);
            }
            Collection<MetadataColumnAndValue> metadataEntries = externalBatch.getMetadataEntries();
            for (MetadataColumnAndValue metadataEntry : metadataEntries) {
                String columnName = metadataEntry.getColumnName();
                MetadataValue columnValue = metadataEntry.getColumnValue();
                // Metadata entries with a null value give no column value, so that column is
                // simply absent from the unit.
                if (columnValue != null) {
                    batchUnitBuilder.columnValue(columnName, columnValue.getStringValue());
                }
            }
            Collection<String> ambiguousColumnNames = externalBatch.getAmbiguousColumnNames();
            for (String ambiguousColumnName : ambiguousColumnNames) {
                batchUnitBuilder.ambiguousColumnName(ambiguousColumnName);
            }
            batchUnitBuilder.finishUnit();
        }
    }

    /**
     * Gives every workflow input one OriginalInputBatchUnit per external batch, each linked to the
     * matching unit of the external batch set. Batched inputs get only their objects from that
     * batch. Other inputs get all their input object batches in each unit, so they repeat for
     * every batch. Example: 3 external batches and an unbatched input with 2 folders give 3 units,
     * each holding both folders.
     */
    private void addBatchUnitsForDownstreamUsageWhenExternalBatching(
            ExternalBatches externalBatches,
            Collection<? extends WorkflowElement> workflowInputs,
            List<WorkflowElement> withExternalBatching,
            IterateBatchSet batchSet,
            IntermediateBatchSetsState state, WorkflowBatchSetsContext ctx) {
        List<? extends ExternalBatch> batches = externalBatches.getBatches();
        List<? extends IterateBatchSet.IterateBatchUnit> iterateBatchUnits = batchSet.getBatchUnits();
        for (WorkflowElement inputElement : workflowInputs) {
            // Sized for the number of external batches; both branches add exactly one unit per
            // batch.
            List<OriginalInputBatchUnit> batchUnits = new ArrayList<>(batches.size());
            if (withExternalBatching.contains(inputElement)) {
                for (int i = 0; i < batches.size(); i++) {
                    ExternalBatch externalBatch = batches.get(i);
                    Collection<WorkflowInputObject> inputObjects = externalBatch.getInputObjects(inputElement);
                    IterateBatchSet.IterateBatchUnit iterateBatchUnit = iterateBatchUnits.get(i);
                    OriginalInputBatchUnit batchUnit = OriginalInputBatchUnit.begin()
                            .inputObjects(inputObjects)
                            .externalBatchingIterateBatchUnit(iterateBatchUnit)
                            .finish();

                    batchUnits.add(batchUnit);
                }
            } else {
                // Fetched once and shared by all units of this input.
                List<? extends WorkflowInputObjectBatch> inputObjectBatches
                        = getInputObjectBatches(inputElement, ctx);
                for (int i = 0; i < batches.size(); i++) {
                    IterateBatchSet.IterateBatchUnit iterateBatchUnit = iterateBatchUnits.get(i);
                    OriginalInputBatchUnit batchUnit = OriginalInputBatchUnit.begin()
                            .inputObjectBatches(inputObjectBatches)
                            .externalBatchingIterateBatchUnit(iterateBatchUnit)
                            .finish();
                    batchUnits.add(batchUnit);
                }
            }
            setBatchUnitsForInput(inputElement, batchUnits, state);
        }
    }

    /**
     * Without external batching each input gets exactly one unit that holds all its input object
     * batches and has no external parent unit.
     */
    private void addBatchUnitsForInputsWhenNoExternalBatching(
            Collection<? extends WorkflowElement> workflowInputs,
            IntermediateBatchSetsState state,
            WorkflowBatchSetsContext ctx) {
        for (WorkflowElement inputElement : workflowInputs) {
            List<? extends WorkflowInputObjectBatch> inputObjectBatches
                    = getInputObjectBatches(inputElement, ctx);
            OriginalInputBatchUnit batchUnit = OriginalInputBatchUnit.begin()
                    .inputObjectBatches(inputObjectBatches)
                    .finish();
            List<OriginalInputBatchUnit> batchUnits = Collections.singletonList(batchUnit);
            setBatchUnitsForInput(inputElement, batchUnits, state);
        }
    }


    /**
     * One pass over all nodes. Handling is in node order, so a sub-workflow that becomes ready
     * during this pass is handled in the same pass only if it comes later in the order.
     */
    private void addBatchSets(SubWorkflowGraph subWorkflowGraph, IntermediateBatchSetsState state,
            Set<SubWorkflowKey> handledSubWorkflows) {
        Collection<SubWorkflow> nodes = subWorkflowGraph.getNodes();
        for (SubWorkflow subWorkflow : nodes) {
            addBatchSetsForSubWorkflowIfReady(subWorkflowGraph, subWorkflow, state, handledSubWorkflows);
        }
    }


    /**
     * Skips sub-workflows already handled or not ready. A ready sub-workflow with no begin-iterate
     * edges is still marked handled, so sub-workflows it feeds can become ready.
     */
    private void addBatchSetsForSubWorkflowIfReady(SubWorkflowGraph subWorkflowGraph, SubWorkflow subWorkflow,
            IntermediateBatchSetsState state, Set<SubWorkflowKey> handledSubWorkflows) {
        SubWorkflowKey key = subWorkflow.getKey();
        if (handledSubWorkflows.contains(key)) {
            return;
        }
        if (!isReady(subWorkflowGraph, key, handledSubWorkflows)) {
            return;
        }
        Collection<ConnectionToBeginIterate<?>> edges = selectRelevantEdges(subWorkflowGraph, key);
        if (edges.size() > 0) {
            addBatchSetsForSubWorkflow(subWorkflow, edges, state);
        }
        handledSubWorkflows.add(key);
    }

    /**
     * One sub-workflow can hold several begin-iterate targets, so edges are grouped per control
     * element and each group gets its own batch set. The grouping is a HashMap, so the order in
     * which iterates are handled here is not the edge order.
     */
    private void addBatchSetsForSubWorkflow(SubWorkflow subWorkflow,
            Collection<ConnectionToBeginIterate<?>> edges, IntermediateBatchSetsState state) {
        Map<WorkflowElement, Collection<ConnectionToBeginIterate<?>>> byControlElement = splitByControlElement(edges);

        for (Map.Entry<WorkflowElement, Collection<ConnectionToBeginIterate<?>>>
        entry : byControlElement.entrySet()) {
            WorkflowElement iterateElement = entry.getKey();
            Collection<ConnectionToBeginIterate<?>> edgesForIterate = entry.getValue();
            addBatchSetForIterateInSubWorkflow(subWorkflow, iterateElement, edgesForIterate, state);
        }
    }

    /**
     * Channel count and primary channel come from the iterate's parameters, read through the
     * overlay. The batch set is stored under the element of the original workflow, because the
     * element passed in belongs to the rewritten copy.
     */
    private void addBatchSetForIterateInSubWorkflow(SubWorkflow subWorkflow, WorkflowElement iterateElement,
            Collection<ConnectionToBeginIterate<?>> edges,
            IntermediateBatchSetsState state) {
        IterateBatchSetImpl.Builder batchSetBuilder = IterateBatchSetImpl.begin();
        IterateParameters p = getIterateParameters(iterateElement);
        batchSetBuilder.channelCount(p.tandemInputOutputCount.get());
        batchSetBuilder.iterateChannel(p.metadataPrimaryIndex.get());

        WorkflowElement originalIterateElement = findElementInOriginal(iterateElement);

        try {
            // Runs before any unit is built. If the parent is unavailable, the reason is recorded
            // under the original element and no batch set is stored, so iterates fed by this one
            // also fail in getUpstreamIterateBatchSet.
            populateParentBatchSetIfAny(edges, batchSetBuilder, state);
        } catch (UpstreamBatchSetUnavailableException e) {
            iterateElementToUnknownOutcomeReason.put(originalIterateElement, e.getReason());
            return;
        }

        boolean handledAsSimple = trySimpleIterate(iterateElement, edges, state, batchSetBuilder);
        if (!handledAsSimple) {
            populateIterateColumnsWhenNotSimple(iterateElement, batchSetBuilder);
            addBatchUnitsForNonSimpleIterateInSubWorkflow(
                    subWorkflow, iterateElement, edges, state, batchSetBuilder);
        }
        batchSetBuilder.iterateElement(originalIterateElement);
        IterateBatchSetImpl batchSet = batchSetBuilder.finish();
        state.setBatchSetForIterate(originalIterateElement, batchSet);
    }


    /**
     * Maps an element of the rewritten workflow to the matching input element of the original
     * workflow.
     */
    private WorkflowElement findInputElementInOriginal(WorkflowElement lookForElement) {
        Collection<? extends WorkflowElement> inputs = getWorkflow().getWorkflowInputs();
        return findInOriginal(lookForElement, inputs);
    }

    /**
     * Same as findInputElementInOriginal, but looks among all elements of the original workflow.
     */
    private WorkflowElement findElementInOriginal(WorkflowElement lookForElement) {
        Collection<? extends WorkflowElement> elements = getWorkflow().getWorkflowElements();
        return findInOriginal(lookForElement, elements);
    }

    /**
     * Matches by unique id, because the rewritten workflow is a separate copy whose elements are
     * different objects. Exactly one match is required: no match and duplicate ids both throw
     * BatchSetUnexpectedException, with the matches found in the message.
     */
    private static WorkflowElement findInOriginal(WorkflowElement lookForElement,
            Collection<? extends WorkflowElement> lookAmong) {
        String uniqueId = lookForElement.getUniqueId();
        Collection<WorkflowElement> matches = new ArrayList<>();
        for (WorkflowElement element : lookAmong) {
            if (uniqueId.equals(element.getUniqueId())) {
                matches.add(element);
            }
        }

        if (matches.size() == 1) {
            return matches.iterator().next();
        }

        throw new BatchSetUnexpectedException("Expected to find exactly one instance of " + lookForElement.getName()
                + ", got " + matches);
    }


    /**
     * Simple iterate handling needs, in order: SIMPLE mode, one channel, only workflow-input
     * edges, one distinct source input, and every batch unit of that input preserving its original
     * batches. Every check returns false before the builder is touched, so the general path can
     * use the same builder.
     */
    private boolean trySimpleIterate(WorkflowElement iterateElement,
            Collection<ConnectionToBeginIterate<?>> edges,
            IntermediateBatchSetsState state, IterateBatchSetImpl.Builder batchSetBuilder) {
        IterateParameters p = getIterateParameters(iterateElement);
        IterateUnitsMode iterateUnitsMode = p.iterateUnitsMode.get();
        if (IterateUnitsMode.SIMPLE != iterateUnitsMode) {
            return false;
        }
        int channelCount = p.tandemInputOutputCount.get();
        if (channelCount != 1) {
            return false;
        }
        Set<OriginalWorkflowInputElement> distinctSources = new HashSet<>();
        // Any edge that is not from a workflow input, such as one from an upstream iterate or an
        // algorithm, rules out the simple path.
        for (ConnectionToBeginIterate<?> edge : edges) {
            if (edge instanceof InputToBeginIterate) {
                InputToBeginIterate beginIterateEdge = (InputToBeginIterate) edge;
                distinctSources.add(beginIterateEdge.getSource());
            } else {
                return false;
            }
        }
        if (distinctSources.size() != 1) {
            return false;
        }
        OriginalWorkflowInputElement source = distinctSources.iterator().next();
        WorkflowElement inputElement = source.getOriginalElement();
        List<OriginalInputBatchUnit> originalInputBatchInputs = getBatchUnitsForInput(inputElement, state);
        List<OriginalInputBatchUnit.PreservingOriginalBatches> castOrignalBatchInputs = new ArrayList<>(originalInputBatchInputs.size());
        for (OriginalInputBatchUnit originalInputBatchInput : originalInputBatchInputs) {
            if (originalInputBatchInput instanceof OriginalInputBatchUnit.PreservingOriginalBatches) {
                castOrignalBatchInputs.add((OriginalInputBatchUnit.PreservingOriginalBatches) originalInputBatchInput);
            } else {
                return false;
            }
        }
        // Each preserved unit appends its own run of units, with IDs starting at 1 again. Example:
        // two preserved units with 3 batches each give IDs 1, 2, 3, 1, 2, 3, each run under its
        // own external parent unit.
        for (OriginalInputBatchUnit.PreservingOriginalBatches originalInputBatchInput : castOrignalBatchInputs) {
            List<WorkflowInputObjectBatch> inputObjectBatches = originalInputBatchInput.getInputObjectBatches();
            IterateBatchSet.IterateBatchUnit externalBatchingIterateBatchUnit = originalInputBatchInput.getExternalBatchingIterateBatchUnit();
            appendSimpleBatches(inputElement, inputObjectBatches, externalBatchingIterateBatchUnit, batchSetBuilder);
        }
        String iterateColumn;
        // The column is chosen from the first unit only. With no units at all, the empty
        // collection makes getIterateColumnWhenSimple return "Name".
        if (castOrignalBatchInputs.size() > 0) {
            OriginalInputBatchUnit.PreservingOriginalBatches any = castOrignalBatchInputs.iterator().next();
            List<WorkflowInputObjectBatch> inputObjectBatches = any.getInputObjectBatches();
            iterateColumn = getIterateColumnWhenSimple(inputObjectBatches);
        } else {
            iterateColumn = getIterateColumnWhenSimple(Collections.<WorkflowInputObjectBatch>emptySet());
        }
        batchSetBuilder.iterateColumns(Collections.singletonList(iterateColumn));
        return true;
    }

    /**
     * Wraps the workflow input element as the input source for the static overload.
     */
    private void appendSimpleBatches(WorkflowElement inputElement,
            List<? extends WorkflowInputObjectBatch> inputObjectBatches,
            IterateBatchSet.IterateBatchUnit externalIterateBatchUnit, IterateBatchSetImpl.Builder batchSetBuilder) {
        InputSource inputSource = new InputElementAsInputSource(inputElement);
        appendSimpleBatches(inputSource, inputObjectBatches, externalIterateBatchUnit, batchSetBuilder);
    }

    /**
     * One unit per input object batch, always on channel 0. The ID column is the 1-based batch
     * position. The Folder or Name choice is made once for the whole list, matching
     * getIterateColumnWhenSimple. In Name mode the first object's name is used, so each batch
     * needs at least one object there. An empty list adds no units.
     */
    private static void appendSimpleBatches(InputSource inputSource,
            List<? extends WorkflowInputObjectBatch> inputObjectBatches,
            IterateBatchSet.IterateBatchUnit externalIterateBatchUnit, IterateBatchSetImpl.Builder batchSetBuilder) {
        boolean includeBatchName = isGroupSimpleBatchesByBatchName(inputObjectBatches);
        int channelIndex = 0;
        for (int i = 0; i < inputObjectBatches.size(); i++) {
            IterateBatchSetImpl.Builder.BatchUnitBuilder batchUnitBuilder = batchSetBuilder.beginUnit();
            batchUnitBuilder.inputSource(channelIndex, inputSource);
            WorkflowInputObjectBatch inputObjectBatch = inputObjectBatches.get(i);
            List<? extends WorkflowInputObject> inputObjects = inputObjectBatch.getObjects();
            batchUnitBuilder.inputObjects(channelIndex, inputObjects);

            // A parent is set only under external batching; otherwise the unit has none.
            if (externalIterateBatchUnit != null) {
                batchUnitBuilder.parent(externalIterateBatchUnit);
            }
            batchUnitBuilder.columnValue("ID", Integer.toString(i + 1));
            if (includeBatchName) {
                batchUnitBuilder.columnValue("Folder", inputObjectBatch.getName());
            } else {
                WorkflowInputObject inputObject = inputObjects.iterator().next();
                batchUnitBuilder.columnValue("Name", inputObject.getName());
            }
            batchUnitBuilder.columnValue("Workflow input name", inputSource.getCaption());
            batchUnitBuilder.finishUnit();
        }
    }

    /**
     * True as soon as one batch is not determined by a single input object; false for an empty
     * collection or when all batches are singletons.
     */
    private static boolean isGroupSimpleBatchesByBatchName(Collection<? extends WorkflowInputObjectBatch> inputObjectBatches) {
        for (WorkflowInputObjectBatch inputObjectBatch : inputObjectBatches) {
            if (!inputObjectBatch.isDeterminedBySingletonInputObject()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects, per input receiver, a list of split input batches that act as outer rounds, then
     * splits each round on its own. All receivers must have the same number of rounds, otherwise
     * getIterateUnitCount throws. Example: receivers with 2 rounds each give two calls, for round
     * 0 and round 1.
     */
    private void addBatchUnitsForNonSimpleIterateInSubWorkflow(SubWorkflow subWorkflow,
            WorkflowElement iterateElement, Collection<ConnectionToBeginIterate<?>> edges,
            IntermediateBatchSetsState state, IterateBatchSetImpl.Builder batchSetBuilder) {
        PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInputBatch>> startOfControls
                = determineStartOfControls(subWorkflow, edges, state);
        int outerIterateUnitCount = getIterateUnitCount(startOfControls);
        for (int i = 0; i < outerIterateUnitCount; i++) {
            addBatchUnitsForIterateInSubWorkflow(
                    subWorkflow, iterateElement, startOfControls, i, batchSetBuilder);
        }
    }

    /**
     * Used only when the simple path was not taken; it sets the columns that the general path's
     * units are meant to fill.
     */
    private void populateIterateColumnsWhenNotSimple(WorkflowElement iterateElement,
            IterateBatchSetImpl.Builder batchSetBuilder) {
        IterateParameters p = getIterateParameters(iterateElement);
        List<String> iterateColumns = getIterateColumnsWhenNotSimple(p);
        batchSetBuilder.iterateColumns(iterateColumns);
    }

    /**
     * Takes the parent from the first edge that can supply one. A workflow-input edge supplies the
     * external batching set, if there is one; an iterate edge supplies that upstream iterate's
     * batch set; algorithm edges supply nothing. Throws when the upstream iterate's outcome is
     * unknown.
     */
    private void populateParentBatchSetIfAny(Collection<ConnectionToBeginIterate<?>> edges,
            IterateBatchSetImpl.Builder batchSetBuilder, IntermediateBatchSetsState state)
            throws UpstreamBatchSetUnavailableException {
        for (ConnectionToBeginIterate<?> edge : edges) {
            // Without external batching an input edge supplies no parent and the loop moves on, so
            // a later iterate edge can still set one.
            if (edge instanceof InputToBeginIterate) {
                IterateBatchSet forExternalBatching = state.getBatchSetForExternalBatching();
                if (forExternalBatching != null) {
                    batchSetBuilder.parentBatchSet(forExternalBatching);
                    return;
                }
            }
            if (edge instanceof IterateToBeginIterate) {
                IterateToBeginIterate cast = (IterateToBeginIterate) edge;
                BeginControlAsConnectionSource source = cast.getSource();
                WorkflowElement upstreamIterateElement = source.getOriginalControlElement();
                IterateBatchSet upstreamBatchSet = getUpstreamIterateBatchSet(upstreamIterateElement, state);
                batchSetBuilder.parentBatchSet(upstreamBatchSet);
                return;
            }
        }
    }

    /**
     * State is keyed by the original input element, so lookups with rewritten-workflow elements
     * and with originals reach the same entry.
     */
    private List<OriginalInputBatchUnit> getBatchUnitsForInput(WorkflowElement inputElement,
            IntermediateBatchSetsState state) {
        WorkflowElement originalInputElement = findInputElementInOriginal(inputElement);
        return state.getBatchUnitsForInput(originalInputElement);
    }

    /**
     * Stores under the original input element, matching getBatchUnitsForInput.
     */
    private void setBatchUnitsForInput(WorkflowElement inputElement,
            List<OriginalInputBatchUnit> batchUnits, IntermediateBatchSetsState state) {
        WorkflowElement originalInputElement = findInputElementInOriginal(inputElement);
        state.setBatchUnitsForInput(originalInputElement, batchUnits);
    }

    /**
     * The unknown-outcome map is checked first, so an iterate recorded as unknown, whether by the
     * rewrite handler or by an earlier failed parent lookup, is reported as unavailable instead of
     * being looked up in state.
     */
    private IterateBatchSet getUpstreamIterateBatchSet(WorkflowElement upstreamIterateElement,
            IntermediateBatchSetsState state)
            throws UpstreamBatchSetUnavailableException {
        WorkflowElement originalUpstreamIterateElement = findElementInOriginal(upstreamIterateElement);
        if (iterateElementToUnknownOutcomeReason.containsKey(originalUpstreamIterateElement)) {
            String reason = iterateElementToUnknownOutcomeReason.get(originalUpstreamIterateElement);
            throw new UpstreamBatchSetUnavailableException(reason);
        }
        return state.getBatchSetForIterate(originalUpstreamIterateElement);
    }

    /**
     * A new IterateParameters view is built on every call, over the overlay parameters, so values
     * modified during the rewrite are seen here.
     */
    private IterateParameters getIterateParameters(WorkflowElement iterateElement) {
        AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(iterateElement);
        return new IterateParameters(algoParameters);
    }


    /**
     * Public so other callers pick the same column name that appendSimpleBatches fills: "Folder"
     * when any batch is a real group, else "Name".
     */
    public static String getIterateColumnWhenSimple(
            Collection<? extends WorkflowInputObjectBatch> inputObjectBatches) {
        if (isGroupSimpleBatchesByBatchName(inputObjectBatches)) {
            return "Folder";
        }
        return "Name";
    }

    /**
     * SIMPLE mode can reach this method when other simple conditions fail; it then iterates by the
     * "ID" column. METADATA uses the configured table columns, PER_INPUT_ELEMENT the input name
     * column. Any other mode throws IllegalArgumentException.
     */
    private static List<String> getIterateColumnsWhenNotSimple(IterateParameters p) {
        IterateUnitsMode iterateUnitsMode = p.iterateUnitsMode.get();
        switch (iterateUnitsMode) {
        case SIMPLE:
            return Collections.singletonList("ID");
        case METADATA:
            return p.metadataTableColumns.getAll();
        case PER_INPUT_ELEMENT:
            return Collections.singletonList("Workflow input name");
        default:
            throw new IllegalArgumentException("Unexpected iterate units mode " + iterateUnitsMode);
        }
    }


    /**
     * For each edge, its receiver gets the edge's split input batches, one per original input unit
     * or per upstream batch unit. An edge whose source was already seen is skipped entirely, even
     * if its target differs, so each source counts once. Algorithm edges add no batches here;
     * their split inputs are gathered apart and afterwards added as one extra batch per receiver.
     */
    private PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInputBatch>>
    determineStartOfControls(SubWorkflow subWorkflow,
            Collection<ConnectionToBeginIterate<?>> edges, IntermediateBatchSetsState state) {
        PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInputBatch>> result
                = new PreviewBatchSetSplitInputReceiverMap<>();
        PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetUpstreamAlgoSplitInput>> upstreamAlgoInputs
                = new PreviewBatchSetSplitInputReceiverMap<>();

        Set<ConnectionSource> visited = new HashSet<>();
        for (ConnectionToBeginIterate<?> edge : edges) {
            // The receiver is built before the visited check, but for an already-seen source it is
            // discarded.
            IterateUnitsSplitInputReceiver inputReceiver = toInputReceiver(edge);
            ConnectionSourceWithToChannel source = edge.getSource();
            if (visited.contains(source)) {
                continue;
            }

            List<PreviewBatchSetSplitInputBatch> splitInputBatches = getSplitInputBatches(edge, state);
            List<PreviewBatchSetSplitInputBatch> batchesSoFar = result.getFor(inputReceiver);
            if (batchesSoFar == null) {
                batchesSoFar = new ArrayList<>();
                result.putFor(inputReceiver, batchesSoFar);
            }
            batchesSoFar.addAll(splitInputBatches);

            Collection<PreviewBatchSetUpstreamAlgoSplitInput> forAlgoUpstream
                    = tryGetUpstreamAlgoSplitInputs(edge, state);
            if (forAlgoUpstream != null) {
                List<PreviewBatchSetUpstreamAlgoSplitInput> forAlgoUpstreamSoFar
                        = upstreamAlgoInputs.getFor(inputReceiver);
                if (forAlgoUpstreamSoFar == null) {
                    forAlgoUpstreamSoFar = new ArrayList<>();
                    upstreamAlgoInputs.putFor(inputReceiver, forAlgoUpstreamSoFar);
                }
                forAlgoUpstreamSoFar.addAll(forAlgoUpstream);
            }

            visited.add(source);
        }

        if (upstreamAlgoInputs.size() > 0) {
            // Checked again here because upstream algorithm inputs are about to be merged in as
            // one batch.
            ControlWorkflowAsserts.assertNoExternalBatchingForUpstreamDefined();
            Collection<IterateUnitsSplitInputReceiverMap.Entry<List<PreviewBatchSetUpstreamAlgoSplitInput>>> entrySet
                    = upstreamAlgoInputs.getEntrySet();
            for (IterateUnitsSplitInputReceiverMap.Entry<List<PreviewBatchSetUpstreamAlgoSplitInput>> entry : entrySet) {
                IterateUnitsSplitInputReceiver inputReceiver = entry.getInputReceiver();
                List<PreviewBatchSetUpstreamAlgoSplitInput> upstreamAlgoSplitInputs = entry.getValue();
                // Never null: every receiver in upstreamAlgoInputs also went through the putFor
                // above for the same edge.
                List<PreviewBatchSetSplitInputBatch> batchesSoFar
                        = result.getFor(inputReceiver);

                // All upstream algorithm inputs of a receiver become one batch. Example: a
                // receiver fed only by an algorithm edge has an empty list from the loop and ends
                // with exactly one batch.
                PreviewBatchSetSplitInputBatch batch = new PreviewBatchSetSplitInputBatch(
                        new ArrayList<PreviewBatchSetSplitInput>(upstreamAlgoSplitInputs));
                batchesSoFar.add(batch);
            }
        }

        return result;
    }


    /**
     * Handles one outer round. The map for a round has one entry per receiver and is empty only
     * when the input map is.
     */
    private void addBatchUnitsForIterateInSubWorkflow(
            SubWorkflow subWorkflow, WorkflowElement iterateElement,
            PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInputBatch>> splitInputBatchMap,
            int outerIterationRound, IterateBatchSetImpl.Builder batchSetBuilder) {

        PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInput>> splitInputMap
                = selectSplitInputsForRound(splitInputBatchMap, outerIterationRound);
        if (!splitInputMap.isEmpty()) {
            applyStartOfControls(splitInputMap, iterateElement, batchSetBuilder);
        }
    }

    /**
     * Takes the batch at the round index from every receiver. The index is in range because
     * getIterateUnitCount has already checked that all receivers have the same number of batches.
     */
    private PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInput>> selectSplitInputsForRound(
            PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInputBatch>> splitInputBatchMap,
            int outerIterationRound) {
        PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInput>> result
                = new PreviewBatchSetSplitInputReceiverMap<>();
        Collection<IterateUnitsSplitInputReceiverMap.Entry<List<PreviewBatchSetSplitInputBatch>>> entrySet = splitInputBatchMap.getEntrySet();
        for (IterateUnitsSplitInputReceiverMap.Entry<List<PreviewBatchSetSplitInputBatch>> entry : entrySet) {
            IterateUnitsSplitInputReceiver inputReceiver = entry.getInputReceiver();
            List<PreviewBatchSetSplitInputBatch> batches = entry.getValue();
            PreviewBatchSetSplitInputBatch batch = batches.get(outerIterationRound);
            List<PreviewBatchSetSplitInput> splitInputs = batch.getSplitInputs();
            result.putFor(inputReceiver, splitInputs);
        }
        return result;
    }

    /**
     * Splits one round's inputs into iterate units per receiver; all receivers must yield the same
     * count. That many unit builders are started first, then unit i gets the i-th iterate unit of
     * each receiver on that receiver's channel, and finally all are finished. Finishing last
     * ensures every receiver has written to a unit before it is closed.
     */
    private void applyStartOfControls(PreviewBatchSetSplitInputReceiverMap<List<PreviewBatchSetSplitInput>> startOfControlInputs,
            WorkflowElement iterateElement, IterateBatchSetImpl.Builder batchSetBuilder) {
        PreviewBatchSetIterateUnitsSplitterEnvironment splitterEnvironment
                = new PreviewBatchSetIterateUnitsSplitterEnvironment();
        // A new loader and splitter are made for every round.
        IterateMetadataValueSourceLoader<?> metadataValueSourceLoader = getMetadataValueSourceLoader();
        IterateUnitsSplitter<PreviewBatchSetSplitInput> iterateUnitsSplitter =
                new IterateUnitsSplitter<>(
                        metadataValueSourceLoader,
                        splitterEnvironment,
                        WarningReceiver.LOGGING);
        IterateUnitsSplitInputReceiverMap<List<IterateUnit<PreviewBatchSetSplitInput>>> iterateUnitsMap;
        try {
            iterateUnitsMap = iterateUnitsSplitter.splitInIterateUnits(startOfControlInputs);
        } catch (IterateUnitsSplitterException e) {
            throw new BatchSetException(e.getMessage(), e);
        }
        // Throws if receivers disagree on the unit count or if the split left the map empty.
        int iterateUnitCount = getIterateUnitCount(iterateUnitsMap);

        List<IterateBatchSetImpl.Builder.BatchUnitBuilder> batchUnitBuilders = new ArrayList<>(iterateUnitCount);
        for (int i = 0; i < iterateUnitCount; i++) {
            batchUnitBuilders.add(batchSetBuilder.beginUnit());
        }

        Collection<IterateUnitsSplitInputReceiverMap.Entry<List<IterateUnit<PreviewBatchSetSplitInput>>>> entrySet = iterateUnitsMap.getEntrySet();
        for (IterateUnitsSplitInputReceiverMap.Entry<List<IterateUnit<PreviewBatchSetSplitInput>>> entry : entrySet) {
            AbstractPreviewBatchSetSplitInputReceiver<?> inputReceiver
                    = (AbstractPreviewBatchSetSplitInputReceiver<?>) entry.getInputReceiver();
            // Each receiver writes to its own target channel, so several receivers fill different
            // channels of the same units.
            int channelIndex = inputReceiver.getToChannelIndex();
            List<IterateUnit<PreviewBatchSetSplitInput>> iterateUnits = entry.getValue();

            for (int i = 0; i < iterateUnitCount; i++) {
                IterateUnit<PreviewBatchSetSplitInput> iterateUnit = iterateUnits.get(i);
                IterateBatchSetImpl.Builder.BatchUnitBuilder batchUnitBuilder = batchUnitBuilders.get(i);
                List<PreviewBatchSetSplitInput> members = iterateUnit.getMembers();
                // The input source and parent unit are taken from the first member, on the
                // assumption that all members share them. An empty iterate unit sets no source on
                // that channel and adds no objects.
                if (members.size() > 0) {
                    PreviewBatchSetSplitInput anyMember = members.iterator().next();
                    InputSource inputSource = anyMember.getInputSource();
                    batchUnitBuilder.inputSource(channelIndex, inputSource);
                    if (anyMember instanceof PreviewBatchSetSplitInput.HavingUpstreamBatchUnit) {
                        IterateBatchSet.IterateBatchUnit upstreamBatchUnit
                                = ((PreviewBatchSetSplitInput.HavingUpstreamBatchUnit) anyMember).getUpstreamBatchUnit();
                        batchUnitBuilder.parent(upstreamBatchUnit);
                    }
                }
                for (PreviewBatchSetSplitInput member : members) {
                    WorkflowInputObject inputObject = member.getInputObject();
                    batchUnitBuilder.inputObject(channelIndex, inputObject);
                }

                Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions
                        = iterateUnit.getGroupingDefinitions();
                // Each grouping adds its group value as a column, followed by its auxiliary
                // columns; ambiguous column names come only from groupings of type
                // MapAuxiliaryGroupingsWithAmbiguous.
                for (IterateUnitGroupingDefinition groupingDefinition : groupingDefinitions) {
                    GroupValue groupValue = groupingDefinition.getGroupValue();
                    batchUnitBuilder.columnValue(groupValue.getColumnName(), groupValue.getValue());

                    AuxiliaryGroupings auxiliaryGroupings = groupingDefinition.getAuxiliaryGroupings();
                    Collection<String> auxColumns = auxiliaryGroupings.getColumns();
                    for (String auxColumn : auxColumns) {
                        String auxValue = auxiliaryGroupings.getAuxiliaryGroupName(auxColumn);
                        batchUnitBuilder.columnValue(auxColumn, auxValue);
                    }
                    if (auxiliaryGroupings instanceof MapAuxiliaryGroupingsWithAmbiguous) {
                        Collection<String> ambiguousColumnNames =
                                ((MapAuxiliaryGroupingsWithAmbiguous) auxiliaryGroupings).getAmbiguousColumnNames();
                        for (String columnName : ambiguousColumnNames) {
                            batchUnitBuilder.ambiguousColumnName(columnName);
                        }
                    }
                }

            }
        }

        for (int i = 0; i < iterateUnitCount; i++) {
            IterateBatchSetImpl.Builder.BatchUnitBuilder batchUnitBuilder = batchUnitBuilders.get(i);
            batchUnitBuilder.finishUnit();
        }
    }

    /**
     * Maps each list size to one receiver holding that size and requires exactly one distinct
     * size. Example: sizes 3, 3, 3 give one key and the result 3; sizes 3 and 2 give two keys and
     * a BatchSetUnexpectedException that shows them. An empty map also throws.
     */
    private static <T> int getIterateUnitCount(IterateUnitsSplitInputReceiverMap<List<T>> iterateUnitsMap) {
        Collection<IterateUnitsSplitInputReceiverMap.Entry<List<T>>> entrySet
                = iterateUnitsMap.getEntrySet();
        Map<Integer, IterateUnitsSplitInputReceiver> iterateUnitCountToRepresentative = new HashMap<Integer, IterateUnitsSplitInputReceiver>();
        for (IterateUnitsSplitInputReceiverMap.Entry<List<T>> entry : entrySet) {
            List<?> iterateUnits = entry.getValue();
            IterateUnitsSplitInputReceiver inputReceiver = entry.getInputReceiver();

            iterateUnitCountToRepresentative.put(iterateUnits.size(), inputReceiver);
        }
        if (iterateUnitCountToRepresentative.size() > 1) {
            throw new BatchSetUnexpectedException("Got different number of iterate units: "
                    + iterateUnitCountToRepresentative);
        }
        if (iterateUnitCountToRepresentative.isEmpty()) {
            throw new BatchSetUnexpectedException("Map is empty after splitting, but it wasn't before");
        }
        int iterateUnitCount = iterateUnitCountToRepresentative.keySet().iterator().next();
        return iterateUnitCount;
    }

    /**
     * Builds the receiver for the edge's target: an input element inside the sub-workflow or a
     * begin control in an empty sub-workflow. Any other target type throws.
     */
    private IterateUnitsSplitInputReceiver toInputReceiver(ConnectionToBeginIterate<?> edge) {
        ConnectionSourceWithToChannel source = edge.getSource();
        OriginalBeginControlConnectionTarget target = edge.getTarget();
        if (target instanceof InputElementOriginalBeginControlConnectionTarget) {
            InputElementOriginalBeginControlConnectionTarget castTarget
                    = (InputElementOriginalBeginControlConnectionTarget) target;
            return new PreviewBatchSetSplitInputReceiver(source, castTarget);
        } else if (target instanceof BeginControlInEmptySubWorkflowConnectionTarget) {
            BeginControlInEmptySubWorkflowConnectionTarget castTarget
                    = (BeginControlInEmptySubWorkflowConnectionTarget) target;
            return new PreviewBatchSetEmptySplitInputReceiver(source, castTarget);
        } else {
            throw unexpectedTarget(target);
        }
    }

    /**
     * Input edges give one batch per original input unit, wrapping each input object, with the
     * external unit kept when there is one. Iterate edges give one batch per upstream batch unit,
     * read from the upstream channel that feeds this edge. Algorithm edges give none, since
     * tryGetUpstreamAlgoSplitInputs handles them.
     */
    private List<PreviewBatchSetSplitInputBatch> getSplitInputBatches(ConnectionToBeginIterate<?> edge,
            IntermediateBatchSetsState state) {
        if (edge instanceof InputToBeginIterate) {
            InputToBeginIterate castEdge = (InputToBeginIterate) edge;
            OriginalWorkflowInputElement source = castEdge.getSource();
            InputSource inputSource = new InputElementAsInputSource(source.getOriginalElement());
            List<OriginalInputBatchUnit> forInput = getBatchUnitsForInput(source.getOriginalElement(), state);
            List<PreviewBatchSetSplitInputBatch> result = new ArrayList<PreviewBatchSetSplitInputBatch>();
            for (OriginalInputBatchUnit batchUnit : forInput) {
                List<PreviewBatchSetSplitInput> forBatchUnit = new ArrayList<PreviewBatchSetSplitInput>();
                Collection<WorkflowInputObject> inputObjects = batchUnit.getInputObjects();
                IterateBatchSet.IterateBatchUnit externalBatchingIterateBatchUnit
                        = batchUnit.getExternalBatchingIterateBatchUnit();
                for (WorkflowInputObject inputObject : inputObjects) {
                    PreviewBatchSetInputElementSplitInput splitInput;
                    if (externalBatchingIterateBatchUnit != null) {
                        splitInput = new PreviewBatchSetExternalBatchInputElementSplitInput(
                                inputObject, inputSource, source,
                                externalBatchingIterateBatchUnit);
                    } else {
                        splitInput = new PreviewBatchSetInputElementSplitInput(
                                inputObject, inputSource, source);
                    }
                    forBatchUnit.add(splitInput);
                }
                result.add(new PreviewBatchSetSplitInputBatch(forBatchUnit));
            }
            return result;
        } else if (edge instanceof IterateToBeginIterate) {
            IterateToBeginIterate castEdge = (IterateToBeginIterate) edge;
            BeginControlAsConnectionSource source = castEdge.getSource();
            String fromChannelClassKey = source.getOriginalFromChannelClassKey();
            // Channel index in the upstream iterate's batch units that matches the output channel
            // this edge leaves from.
            int channelIndex = getFromChannelIndex(fromChannelClassKey);
            WorkflowElement iterateElement = source.getOriginalControlElement();
            IterateBatchSet batchSet;
            try {
                // Here an unavailable upstream is turned into an unexpected failure, unlike
                // populateParentBatchSetIfAny, whose UpstreamBatchSetUnavailableException is
                // recorded as an unknown outcome.
                batchSet = getUpstreamIterateBatchSet(iterateElement, state);
            } catch (UpstreamBatchSetUnavailableException e) {
                throw new BatchSetUnexpectedException(
                        "Did not expect unavailable batch sets at this point", e);
            }
            List<? extends IterateBatchSet.IterateBatchUnit> batchUnits = batchSet.getBatchUnits();
            List<PreviewBatchSetSplitInputBatch> result = new ArrayList<PreviewBatchSetSplitInputBatch>();
            for (IterateBatchSet.IterateBatchUnit batchUnit : batchUnits) {
                List<PreviewBatchSetSplitInput> forBatchUnit = new ArrayList<PreviewBatchSetSplitInput>();
                InputSource inputSource = batchUnit.getInputSource(channelIndex);
                List<WorkflowInputObject> inputObjects = batchUnit.getInputObjects(channelIndex);
                for (WorkflowInputObject inputObject : inputObjects) {
                    PreviewBatchSetUpstreamIterateSplitInput splitInput;
                    // Objects that came from an upstream algorithm are rewrapped for the nested
                    // level and keep their current predetermined definition, so the nested split
                    // can still use it.
                    if (inputObject instanceof UpstreamWorkflowInputObject) {
                        UpstreamWorkflowInputObject upstreamInputObject = (UpstreamWorkflowInputObject) inputObject;
                        UpstreamWorkflowInputObject upstreamInputObjectForNested
                                = upstreamInputObject.forNested();
                        PredeterminedIterateUnitDefinitionImpl currentPredetermined
                                = upstreamInputObjectForNested.getCurrentPredetermined();
                        splitInput = new PreviewBatchSetUpstreamAlgoThenNestedSplitInput(
                                upstreamInputObjectForNested, inputSource, source,
                                batchUnit, currentPredetermined);
                    } else {
                        splitInput = new PreviewBatchSetUpstreamIterateSplitInput(
                                inputObject, inputSource, source, batchUnit);
                    }
                    forBatchUnit.add(splitInput);
                }
                result.add(new PreviewBatchSetSplitInputBatch(forBatchUnit));
            }
            return result;
        } else if (edge instanceof AlgoElementToBeginIterate) {
            return Collections.emptyList();
        }

        throw new BatchSetUnexpectedException("Unexpected edge " + edge.getClass().getName());
    }

    /**
     * Returns null for every edge other than an algorithm edge. When the produced objects are
     * known, each one becomes an upstream object; otherwise a single placeholder object stands for
     * the producer element. All resulting split inputs share one UpstreamInputSource for the
     * producer and the same predetermined definition.
     */
    private Collection<PreviewBatchSetUpstreamAlgoSplitInput> tryGetUpstreamAlgoSplitInputs(
            ConnectionToBeginIterate<?> edge, IntermediateBatchSetsState state) {
        if (edge instanceof AlgoElementToBeginIterate) {
            AlgoElementToBeginIterate castEdge = (AlgoElementToBeginIterate) edge;

            PredeterminedIterateUnitDefinitionImpl predetermined = castEdge.getPredetermined();
            UpstreamIterateUnitProduction upstreamProduction = castEdge.getUpstreamProduction();
            ControlWorkflowAsserts.assertNoExternalBatchingForUpstreamDefined();
            Collection<UpstreamWorkflowInputObject> upstreamInputObjects;
            if (upstreamProduction.isProducedObjectsKnown()) {
                List<UpstreamProducedInput> producedObjects = upstreamProduction.getProducedObjects();
                upstreamInputObjects = new ArrayList<UpstreamWorkflowInputObject>(producedObjects.size());
                for (UpstreamProducedInput producedObject : producedObjects) {
                    UpstreamWorkflowInputObject inputObject = new UpstreamWorkflowInputObject(
                            producedObject, predetermined);
                    upstreamInputObjects.add(inputObject);
                }
            } else {
                WorkflowElement upstreamElement = upstreamProduction.getProducerElement();
                UpstreamWorkflowInputObject inputObject = new UpstreamWorkflowInputObject(
                        predetermined, upstreamElement);
                upstreamInputObjects = Collections.singleton(inputObject);
            }

            WorkflowElement upstreamElement = upstreamProduction.getProducerElement();
            InputSource inputSource = new UpstreamInputSource(upstreamElement);

            Collection<PreviewBatchSetUpstreamAlgoSplitInput> result
                    = new ArrayList<PreviewBatchSetUpstreamAlgoSplitInput>(upstreamInputObjects.size());
            for (UpstreamWorkflowInputObject upstreamInputObject : upstreamInputObjects) {
                PreviewBatchSetUpstreamAlgoSplitInput splitInput =
                        new PreviewBatchSetUpstreamAlgoSplitInput(
                                upstreamInputObject, inputSource, predetermined,
                                upstreamElement);
                result.add(splitInput);
            }
            return result;
        }

        return null;
    }

    /**
     * Class keys not found among the output channels, reported as -1, fall back to channel 0.
     * Example: a key that is not a tandem output channel gives index 0.
     */
    private static int getFromChannelIndex(String fromChannelClassKey) {
        int channelIndex = TandemChannels.getOutputChannelIndexByClassKey(fromChannelClassKey);
        if (-1 == channelIndex) {
            return 0;
        }
        return channelIndex;
    }


    /**
     * Only cross-sub-workflow connections count, since input-to-sub-workflow edges come from
     * workflow inputs whose units exist from the start. The key is ready when every such
     * connection into it comes from a handled owner; with no incoming cross connections it is
     * ready at once.
     */
    private static boolean isReady(SubWorkflowGraph subWorkflowGraph,
            SubWorkflowKey key, Set<SubWorkflowKey> handledSubWorkflows) {
        Collection<SubWorkflowConnection<?, ?>> edges = subWorkflowGraph.getEdges();
        for (SubWorkflowConnection<?, ?> edge : edges) {
            if (edge instanceof CrossSubWorkflowConnection) {
                CrossSubWorkflowConnection cast = (CrossSubWorkflowConnection) edge;
                ConnectionTargetWithOwner target = cast.getTarget();
                if (!key.equals(target.getOwner())) {
                    continue;
                }
                ConnectionSourceWithOwner source = cast.getSource();
                SubWorkflowKey sourceKey = source.getOwner();
                if (!handledSubWorkflows.contains(sourceKey)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Keeps only edges that end at an original begin-control target owned by this key and converts
     * them: a begin-control source becomes an iterate edge, an output element becomes an algorithm
     * edge when tryGetAlgoElementToBeginIterate accepts it, and a workflow input becomes an input
     * edge. Cross connections with other source types, and outputs leaving the sub-workflow, are
     * dropped.
     */
    private static Collection<ConnectionToBeginIterate<?>> selectRelevantEdges(SubWorkflowGraph subWorkflowGraph,
            SubWorkflowKey key) {
        Collection<SubWorkflowConnection<?, ?>> edges = subWorkflowGraph.getEdges();
        Collection<ConnectionToBeginIterate<?>> result = new ArrayList<ConnectionToBeginIterate<?>>();
        for (SubWorkflowConnection<?, ?> edge : edges) {
            if (edge instanceof CrossSubWorkflowConnection) {
                CrossSubWorkflowConnection cast = (CrossSubWorkflowConnection) edge;
                ConnectionTargetWithOwner target = cast.getTarget();
                SubWorkflowKey targetKey = target.getOwner();
                if (!key.equals(targetKey)) {
                    continue;
                }
                if (!(target instanceof OriginalBeginControlConnectionTarget)) {
                    continue;
                }
                OriginalBeginControlConnectionTarget castTarget = (OriginalBeginControlConnectionTarget) target;

                ConnectionSourceWithOwner source = cast.getSource();
                if (source instanceof BeginControlAsConnectionSource) {
                    BeginControlAsConnectionSource castSource = (BeginControlAsConnectionSource) source;
                    result.add(new IterateToBeginIterate(castSource, castTarget));
                } else if (source instanceof OutputElementConnectionSource) {
                    OutputElementConnectionSource castSource = (OutputElementConnectionSource) source;
                    AlgoElementToBeginIterate algoElementToBeginIterate = tryGetAlgoElementToBeginIterate(
                            castSource, castTarget);
                    if (algoElementToBeginIterate != null) {
                        result.add(algoElementToBeginIterate);
                    }
                }
            } else if (edge instanceof InputToSubWorkflowConnection) {
                InputToSubWorkflowConnection cast = (InputToSubWorkflowConnection) edge;
                ConnectionTargetWithOwner target = cast.getTarget();
                if (!key.equals(target.getOwner())) {
                    continue;
                }
                if (!(target instanceof OriginalBeginControlConnectionTarget)) {
                    continue;
                }
                OriginalBeginControlConnectionTarget castTarget = (OriginalBeginControlConnectionTarget) target;

                OriginalWorkflowInputElement source = cast.getSource();
                result.add(new InputToBeginIterate(source, castTarget));
            } else if (edge instanceof OutputFromSubWorkflowConnection) {
                continue;
            }
        }

        return result;
    }

    /**
     * Requires exactly one connection-based iterate unit info on the target; zero or several give
     * null. Null is also returned when that info has no upstream production. A production that has
     * no producer element throws BatchSetException.
     */
    private static AlgoElementToBeginIterate tryGetAlgoElementToBeginIterate(OutputElementConnectionSource source,
            OriginalBeginControlConnectionTarget target) {
        Collection<InjectedBeginControlInfo> injectedBeginControlInfos
                = target.getInjectedBeginControlInfos();
        Collection<ConnectionBasedIterateUnitInfoImpl> cbIterateUnits
                = new ArrayList<ConnectionBasedIterateUnitInfoImpl>();
        for (InjectedBeginControlInfo each : injectedBeginControlInfos) {
            if (each instanceof ConnectionBasedIterateUnitInfoImpl) {
                cbIterateUnits.add((ConnectionBasedIterateUnitInfoImpl) each);
            }
        }
        if (cbIterateUnits.size() != 1) {
            return null;
        }

        ConnectionBasedIterateUnitInfoImpl cbIterateUnfo = cbIterateUnits.iterator().next();
        PredeterminedIterateUnitDefinitionImpl predetermined = cbIterateUnfo.getPredeterminedDefinition();
        UpstreamIterateUnitProduction upstreamProduction = predetermined.getUpstreamProduction();
        if (upstreamProduction == null) {
            return null;
        }
        WorkflowElement upstreamElement = upstreamProduction.getProducerElement();
        if (upstreamElement == null) {
            String msg = "Upstream production has been set, but no producing element";
            throw new BatchSetException(msg);
        }

        return new AlgoElementToBeginIterate(source, target, upstreamProduction, predetermined);
    }

    /**
     * Groups edges by the original control element of their target; each group's edges keep their
     * input order.
     */
    private static Map<WorkflowElement, Collection<ConnectionToBeginIterate<?>>>
    splitByControlElement(Collection<ConnectionToBeginIterate<?>> edges) {
        Map<WorkflowElement, Collection<ConnectionToBeginIterate<?>>> result
                = new HashMap<WorkflowElement, Collection<ConnectionToBeginIterate<?>>>();
        for (ConnectionToBeginIterate<?> edge : edges) {
            WorkflowElement controlElement = edge.getTarget().getOriginalControlElement();
            Collection<ConnectionToBeginIterate<?>> soFar = result.get(controlElement);
            if (soFar == null) {
                soFar = new ArrayList<ConnectionToBeginIterate<?>>();
                result.put(controlElement, soFar);
            }
            soFar.add(edge);
        }
        return result;
    }

    /**
     * The external batching set is null when no input uses external batching.
     */
    private BatchSets createBatchSets(IntermediateBatchSetsState state) {
        Map<WorkflowElement, IterateBatchSet.IterateElementBatchSet> iterateElementToBatchSet
                = state.getIterateElementToBatchSet();
        IterateBatchSet.ExternalBatchingBatchSet externalBatchSet = state.getBatchSetForExternalBatching();
        return new BatchSets(iterateElementToBatchSet, iterateElementToUnknownOutcomeReason,
                externalBatchSet);
    }


    /**
     * Computes all batch sets on first use, the same as getIterateBatchSet.
     */
    @Override
    public IterateBatchSet.ExternalBatchingBatchSet getExternalBatchSet(WorkflowBatchSetsContext ctx) {
        return getBatchSets(ctx).getExternalBatchSet();
    }

    /**
     * All three must be cleared together. A stale cache would be returned, stale overlay copies
     * would carry earlier rewrite changes, and stale reasons would mark iterates unknown. The
     * rewrite handler also throws IllegalStateException if it reports an unknown outcome while a
     * cache is set.
     */
    @Override
    public void reset() {
        cachedBatchSets = null;
        algoParametersAccessor.reset();
        iterateElementToUnknownOutcomeReason.clear();
    }


    /**
     * Both target-error paths share one message format built by unsupportedTarget.
     */
    private static BatchSetException unexpectedTarget(ConnectionTarget target) {
        return unsupportedTarget(target);
    }

    /**
     * The message holds the target and its class name.
     */
    private static BatchSetException unsupportedTarget(ConnectionTarget target) {
        return new BatchSetException("Unexpected target " + target + " (of class " + target.getClass().getName() + ")");
    }

    /**
     * Base parameters, read whenever the overlay has no modified copy for an element.
     */
    protected abstract AlgoParametersAccessor getOutsideAlgoParametersAccessor();

    /**
     * Called for every original-element lookup and at the start of getBatchSets, so it needs to
     * return the same workflow throughout one computation for unique-id matching to hold.
     */
    protected abstract Workflow getWorkflow();

    /**
     * Can be called several times for the same input in one computation, for example by the
     * external batching splitter input and again for downstream units.
     */
    protected abstract List<? extends WorkflowInputObjectBatch> getInputObjectBatches(WorkflowElement inputElement,
            WorkflowBatchSetsContext ctx) throws BatchSetException;

    /**
     * Decides which inputs form channels of the workflow-level batch set.
     */
    protected abstract boolean useExternalBatching(WorkflowElement inputElement);

    /**
     * Gives the iterate channel of the external batching set and is compared by equals in
     * isPrimaryInput.
     */
    protected abstract WorkflowElement getPrimaryExternalBatchingInputElement();

    /**
     * Only SIMPLE mode allows the one-unit-per-batch path for external batching.
     */
    protected abstract ExternalBatchSplitterInput.ExternalBatchMode getExternalBatchMode();

    /**
     * One column per batched input, used both as the batch set's iterate column and as the
     * splitter's column name.
     */
    protected abstract String getExternalBatchingColumn(WorkflowElement inputElement);

    /**
     * Reached only through the external batch splitter input.
     */
    protected abstract MetadataValueSource getMetadataValueSource(WorkflowElement inputElement);

    /**
     * Fetched anew for every round that applyStartOfControls splits.
     */
    protected abstract IterateMetadataValueSourceLoader<? extends MetadataValueSource>
    getMetadataValueSourceLoader();

    private static void assertSkipsAutomaticImports() {
    }

    /**
     * Connects the rewriter to this instance: parameter changes go to the overlay, and unknown
     * outcomes go to iterateElementToUnknownOutcomeReason or abort the rewrite.
     */
    private class PreviewBatchSetRewriteHandler implements WorkflowRewriteHandler {

        @Override
        public ApplicationContext getApplicationContext() {
            return WorkflowBatchSets.this.getApplicationContext();
        }

        @Override
        public AlgoParametersAccessor getAlgoParametersAccessor() {
            return algoParametersAccessor;
        }

        /**
         * Writes into the bean of the workflow copy being rewritten, not into the overlay.
         */
        @Override
        public void setParameters(WorkflowElementBean elementBean, AlgoParameters algoParameters)
                throws WorkflowRewriteException {
            WorkflowElementBeanParameterInternal parameters
                    = WorkflowElementBeanParameterInternal.createFrom(algoParameters);
            elementBean.setParameters(parameters);
        }

        /**
         * Mutates the overlay copy for the element, made on first modification, so the outside
         * parameters stay unchanged and later modifications add up on the same copy.
         */
        @Override
        public void modifyParameters(WorkflowElement element, AlgoParametersMutator mutator)
                throws WorkflowRewriteException {
            AlgoParameters algoParameters = algoParametersAccessor.getAlgoParametersForModification(element);
            mutator.modify(algoParameters);
        }

        /**
         * Serializes the workflow into a bean and builds a new workflow from it, so rewriting
         * works on a separate copy. That is why elements are later matched to the original by
         * unique id.
         */
        @Override
        public BaseWorkflow getForModification(Workflow workflow) {
            WorkflowSerializer wfSerializer = new WorkflowSerializer();
            WorkflowBean workflowBean = wfSerializer.serialize(workflow);
            return new BaseWorkflow(workflowBean);
        }

        /**
         * Automatic import contributors are always skipped when computing batch sets; every other
         * contributor gets the interface's default answer.
         */
        @Override
        public boolean isSkipRewrite(WorkflowRewriteContributor rewriteContributor) {
            if (rewriteContributor instanceof AutomaticImportRewriteContributor) {
                assertSkipsAutomaticImports();
                return true;
            }
            return WorkflowRewriteHandler.super.isSkipRewrite(rewriteContributor);
        }
        
        /**
         * An unknown outcome tied to an iterate element is recorded, and the rewrite goes on.
         * Without an element it throws BatchSetOutcomeUnknownException, which ends the rewrite and
         * is turned into BatchSetUnavailableException by rewrite.
         */
        @Override
        public void onOutcomeNotKnownUpFront(
                WorkflowRewriteContributor rewriteContributor,
                OutcomeNotKnownDetails details) throws WorkflowRewriteException {
            String reason = details.getReason();
            WorkflowElement iterateElement = details.getIterateElement();
            if (iterateElement != null) {
                // Reasons must all be recorded before the cache is built, because BatchSets
                // receives the map when it is created.
                if (cachedBatchSets != null) {
                    throw new IllegalStateException("Did not expect batch sets to have been determined by now");
                }
                iterateElementToUnknownOutcomeReason.put(iterateElement, reason);
            } else {
                throw new BatchSetOutcomeUnknownException(reason);
            }
        }
    }


    /**
     * We use this to represent cases where we cannot know the outcome of what would happen
     * in a real execution.
     */
    private static class BatchSetOutcomeUnknownException extends WorkflowRewriteException {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown only by onOutcomeNotKnownUpFront and caught in rewrite, where only its message is
         * passed on.
         */
        public BatchSetOutcomeUnknownException(String message) {
            super(message);
        }
    }

    /**
     * Copy-on-write overlay over getOutsideAlgoParametersAccessor. Keys are element unique ids, so
     * the same element in the original and the rewritten workflow shares one entry.
     */
    private class PreviewBatchSetAlgoParametersAccessor implements AlgoParametersAccessor {

        private final Map<String, AlgoParameters> elementUniqueIdToMutableAlgoParameters = new HashMap<>();

        @Override
        public AlgoParameters getAlgoParameters(WorkflowElement element) {
            String elementId = element.getUniqueId();
            AlgoParameters explicitlySet = elementUniqueIdToMutableAlgoParameters.get(elementId);
            if (explicitlySet != null) {
                return explicitlySet;
            }
            return getOutsideAlgoParametersAccessor().getAlgoParameters(element);
        }

        /**
         * The first call copies the outside parameters through asMap and restoreFromMap and keeps
         * the copy; later calls return that same copy, so successive modifications add up.
         */
        public AlgoParameters getAlgoParametersForModification(WorkflowElement element) {
            String uniqueId = element.getUniqueId();
            AlgoParameters mutable = elementUniqueIdToMutableAlgoParameters.get(uniqueId);
            if (mutable != null) {
                return mutable;
            }
            AlgoParameters original = getOutsideAlgoParametersAccessor()
                    .getAlgoParameters(element);
            AlgoParameters newMutable = new AlgoParameters();
            newMutable.restoreFromMap(original.asMap());
            elementUniqueIdToMutableAlgoParameters.put(uniqueId, newMutable);
            return newMutable;
        }

        /**
         * Only called from reset of the outer class.
         */
        public void reset() {
            this.elementUniqueIdToMutableAlgoParameters.clear();
        }

    }

    /**
     * Adapts this class's hooks to the input the external batch splitter expects, using the inputs
     * chosen for external batching and the caller's context.
     */
    private class PreviewBatchSetAsExternalBatchSplitterInput implements ExternalBatchSplitterInput {

        private final Collection<WorkflowElement> batchOnInputs;
        private final WorkflowBatchSetsContext ctx;

        public PreviewBatchSetAsExternalBatchSplitterInput(Collection<WorkflowElement> batchOnInputs,
                WorkflowBatchSetsContext ctx) {
            this.batchOnInputs = batchOnInputs;
            this.ctx = ctx;
        }

        @Override
        public Collection<WorkflowElement> getBatchOnInputs() {
            return batchOnInputs;
        }

        @Override
        public List<? extends WorkflowInputObjectBatch> getBatches(WorkflowElement inputElement) {
            return WorkflowBatchSets.this.getInputObjectBatches(inputElement, ctx);
        }

        @Override
        public ExternalBatchSplitterInput.ExternalBatchMode getBatchMode() {
            return WorkflowBatchSets.this.getExternalBatchMode();
        }

        /**
         * Looks up the primary element again on every call; a null primary input matches nothing.
         */
        @Override
        public boolean isPrimaryInput(WorkflowElement inputElement) {
            WorkflowElement primaryInputElement = getPrimaryExternalBatchingInputElement();
            return inputElement.equals(primaryInputElement);
        }

        @Override
        public String getColumnName(WorkflowElement inputElement) {
            return getExternalBatchingColumn(inputElement);
        }

        @Override
        public MetadataValueSource getMetadataValueSource(WorkflowElement inputElement) {
            return WorkflowBatchSets.this.getMetadataValueSource(inputElement);
        }

        /**
         * Always true, so the splitter skips synthetic metadata columns.
         */
        @Override
        public boolean isSkipSyntheticMetadataColumns() {
            return true;
        }

    }

    /**
     * Splitter environment for preview rounds: it reads parameters through the overlay, keeps
     * inputs in their given order, supplies no iterate unit names, and reads names and metadata
     * from each split input's input object.
     */
    private class PreviewBatchSetIterateUnitsSplitterEnvironment
            implements IterateUnitsSplitterInternalEnvironment<PreviewBatchSetSplitInput> {

        @Override
        public AlgoParametersAccessor getAlgoParametersAccessor() {
            return algoParametersAccessor;
        }

        @Override
        public List<PreviewBatchSetSplitInput> sortByPriorities(Collection<PreviewBatchSetSplitInput> inputs) {
            // A plain copy in the collection's iteration order; no priorities are applied.
            return new ArrayList<PreviewBatchSetSplitInput>(inputs);
        }

        @Override
        public String getIterateUnitName(PreviewBatchSetSplitInput input) {
            // Null for every input, so no split input has an iterate unit name of its own.
            return null;
        }

        @Override
        public String getObjectName(PreviewBatchSetSplitInput input) throws ObjectNameException {
            return input.getInputObject().getName();
        }

        @Override
        public String getMetadataValue(MetadataValueSource metadataValueSource,
                PreviewBatchSetSplitInput input, String column) throws MetadataValueException {
            WorkflowInputObject inputObject = input.getInputObject();
            return metadataValueSource.getMetadataValue(inputObject, column);
        }

        /**
         * Only inputs of type HavingPredeterminedIterateUnitDefinition can take a new definition;
         * any other input throws.
         */
        @Override
        public PreviewBatchSetSplitInput withPredeterminedIterateUnitDefinition(
                PreviewBatchSetSplitInput input,
                PredeterminedIterateUnitDefinition newPredeterminedIterateUnitDefinition) {
            if (input instanceof PreviewBatchSetSplitInput.HavingPredeterminedIterateUnitDefinition) {
                PreviewBatchSetSplitInput.HavingPredeterminedIterateUnitDefinition castInput
                        = (PreviewBatchSetSplitInput.HavingPredeterminedIterateUnitDefinition) input;
                PredeterminedIterateUnitDefinitionImpl castDef
                        = (PredeterminedIterateUnitDefinitionImpl) newPredeterminedIterateUnitDefinition;
                PreviewBatchSetSplitInput replacedInput = castInput.replacePredeterminedIterateUnitDefinition(
                        castDef);
                return replacedInput;
            }
            throw new BatchSetUnexpectedException("Did not expect this to be called for anyone but upstream algos");
        }
    }


    /**
     * Checked exception used inside this class to carry why an upstream iterate batch set is
     * missing. The bare reason is kept apart from the message so that it is recorded without the
     * suffix the message adds.
     */
    private static class UpstreamBatchSetUnavailableException extends Exception {
        private static final long serialVersionUID = 1L;

        private final String reason;

        public UpstreamBatchSetUnavailableException(String reason) {
            super(reason + " (this should have been caught)");
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }


}
