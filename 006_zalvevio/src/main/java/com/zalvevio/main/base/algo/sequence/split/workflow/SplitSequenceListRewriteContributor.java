/*
 * Rewrites a workflow so that each connection from a Split Sequence List element to an Iterate
 * element is replaced by a new distribute element that has one outgoing connection per predicted
 * output row. Each of those connections carries predetermined iterate-unit info. For each such
 * connection it may first attach a result-metadata element after the iterate element. It then asks
 * SplitSequenceListOutcomeDeterminer for the rows; when they cannot be known up front, it can
 * instead switch the iterate element to SIMPLE mode. Three boolean settings, true by default, are
 * read during each rewrite, so setters must be called before rewrite runs.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.cloudobject.CloudObjectRewriteContributor;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionBuilder;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.clc.base.workflow.rewrite.OutcomeNotKnownDetails;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowControlAugmenter;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowModifier;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContext;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.main.base.algo.sequence.split.SplitSequenceListParameters;
import com.zalvevio.progene.base.workflow.control.importer.AutomaticImportRewriteContributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SplitSequenceListRewriteContributor implements WorkflowRewriteContributor {

    /**
     * Supplies the AlgoLookup that each connection rewrite fetches and hands to the outcome
     * determiner.
     */
    public interface Environment {
        AlgoLookup getAlgoLookup();
    }

    private static boolean isDefaultFallBackToSimpleOnUnknownOutcome() {
        return true;
    }

    /**
     * When true, an outcome that cannot be known up front leaves the original connection in place
     * with the iterate element set to SIMPLE mode; when false, the same case fails the rewrite.
     */
    private boolean fallBackToSimpleIterateOnUnknownOutcome = isDefaultFallBackToSimpleOnUnknownOutcome();

    private static boolean isDefaultQueryConcreteInputForValues() {
        return true;
    }

    /**
     * Passed unchanged to each SplitSequenceListOutcomeDeterminer this contributor creates.
     */
    private boolean queryConcreteInputForValues = isDefaultQueryConcreteInputForValues();

    private static boolean isDefaultAddAllAnnotationsToResultMetadataTable() {
        return true;
    }

    /**
     * When true, a result-metadata element is added downstream of the iterate element, unless one
     * is already connected there.
     */
    private boolean addAllAnnotationsToResultMetadataTable = isDefaultAddAllAnnotationsToResultMetadataTable();

    private final Environment environment;

    public SplitSequenceListRewriteContributor(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void rewrite(Workflow workflow, WorkflowRewriteContext ctx) throws WorkflowRewriteException {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            if (SplitSequenceListIterateCommons.isSplitSequenceListToIterate(connection)) {
                rewriteSplitSequenceList(workflow, connection, ctx);
            }
        }
    }

    @Override
    public Collection<Class<? extends WorkflowRewriteContributor>> getMustBeBefore() {
        // Lists the two contributors this one declares for the framework's ordering of rewrite
        // contributors.
        return Arrays.asList(AutomaticImportRewriteContributor.class, CloudObjectRewriteContributor.class);
    }

    /**
     * Edits go through the context's modifier: this adds a distribute element fed from the split
     * element's source and connects each of its row channels to the iterate element. Only after
     * that is the original split-to-iterate connection removed.
     */
    private void rewriteSplitSequenceList(Workflow workflow,  WorkflowConnection splitToIterate, WorkflowRewriteContext ctx) {
        WorkflowElement splitElement = splitToIterate.getSource();
        WorkflowRewriteHandler rewriteHandler = ctx.getHandler();
        AlgoParametersAccessor algoParametersAccessor = rewriteHandler.getAlgoParametersAccessor();
        AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(splitElement);
        SplitSequenceListParameters params = new SplitSequenceListParameters(algoParameters);
        if (addAllAnnotationsToResultMetadataTable) {
            // If result metadata algorithm is connected to Iterate Units, do not add yet another one.
            insertAddAnnotationsToResultMetadataElement(workflow, splitToIterate, params, ctx);
        }
        ApplicationContext applicationContext = ctx.getApplicationContext();
        AlgoLookup algoLookup = environment.getAlgoLookup();
        // The determiner predicts the rows the split will produce, without running the workflow.
        SplitSequenceListOutcomeDeterminer outcomeDeterminer = new SplitSequenceListOutcomeDeterminer(workflow,
                algoParametersAccessor, applicationContext, algoLookup, queryConcreteInputForValues);
        SplitSequenceListOutcome outcome;
        try {
            outcome = outcomeDeterminer.determine(splitElement, params);
        } catch (UnknownSequenceListOutcomeException e) {
            // The fallback reports the unknown outcome to the handler first, then sets the iterate
            // element's parameters to SIMPLE units mode.
            if (fallBackToSimpleIterateOnUnknownOutcome) {
                onOutcomeNotKnownUpFront(rewriteHandler, splitToIterate);
                WorkflowModifier modifier = ctx.getModifier();
                WorkflowElement iterateElement = splitToIterate.getTarget();
                modifier.modifyElement(iterateElement).modifyAlgoParameters(iterateAlgoParameters -> {
                    IterateParameters iterateParameters = new IterateParameters(iterateAlgoParameters);
                    iterateParameters.iterateUnitsMode.put(IterateUnitsMode.SIMPLE);
                });
                // Returning here skips the distribute rewrite, so the original split-to-iterate
                // connection stays in the workflow.
                return;
            }
            // With the fallback off, an unknown outcome is wrapped and rethrown the same way as
            // any other outcome failure.
            throw new SplitSequenceListWorkflowRewriteException(e.getMessage(), e);
        } catch (SplitSequenceListOutcomeException e) {
            throw new SplitSequenceListWorkflowRewriteException(e.getMessage(), e);
        }
        List<SplitSequenceListOutcome.Row> rows = outcome.getRows();
        // Zero predicted rows would leave the iterate element with no incoming connections after
        // the original is removed, so this is reported as an error.
        if (rows.isEmpty()) {
            throw new SplitSequenceListWorkflowRewriteException(splitElement.getName() + " will produce no sequence lists");
        }
        AlgoParameters distributeAlgoParameters = new AlgoParameters();
        SplitSequenceListDistributeParameters p = new SplitSequenceListDistributeParameters(distributeAlgoParameters);
        p.setToDefault();
        // The two lists stay parallel by index: rows [r0, r1] give keys [k0, k1] and group names
        // [g0, g1], so the channel at index i carries group i.
        List<String> channelClassKeys = new ArrayList<>(rows.size());
        List<String> groupNames = new ArrayList<>(rows.size());
        for (SplitSequenceListOutcome.Row row : rows) {
            channelClassKeys.add(row.getChannelClassKey());
            groupNames.add(row.getGroupName());
        }
        p.channelClassKeys.putAll(channelClassKeys);
        p.groupNames.putAll(groupNames);
        WorkflowModifier modifier = ctx.getModifier();
        // The distribute element is named after the split element, for example "Split" becomes
        // "Split Distribute".
        WorkflowElement distributeElement = modifier.beginElement()
                .classKeyAndCommandId("split_sequence_list_dist")
                .algoParameters(distributeAlgoParameters)
                .name(splitElement.getName() + " Distribute")
                .version(1.0)
                .finishElement();
        // The distribute input takes over the original connection's source and priority, so it
        // receives what the split element used to send to the iterate element.
        modifier.beginConnection()
                .sameSourceAndPriorityAs(splitToIterate)
                .target(distributeElement)
                .targetChannelClassKey("input")
                .targetType(SplitSequenceListDistributeAlgo.CHANNEL_OBJECTS_TYPE)
                .finishConnection();
        String iterateColumnName = SplitSequenceListIterateCommons.getIterateColumnName(params);
        WorkflowControlAugmenter controlAugmenter = ctx.getControlAugmenter();
        // One connection per row, all into the same iterate element: three rows give three
        // connections, each from a different distribute channel.
        for (SplitSequenceListOutcome.Row row : rows) {
            WorkflowConnection distributeToIterate = modifier.beginConnection()
                    .source(distributeElement)
                    .sourceChannelClassKey(row.getChannelClassKey())
                    .sourceType(SplitSequenceListDistributeAlgo.CHANNEL_OBJECTS_TYPE)
                    .sameTargetAndPriorityAs(splitToIterate)
                    .finishConnection();
            InjectedBeginControlInfo iterateInfo = createIterateInfo(iterateColumnName, row, splitElement);
            // Attaching the row's predetermined unit info lets the iterate element know each
            // unit's grouping before execution.
            controlAugmenter.setBeginControlInfo(distributeToIterate, iterateInfo);
        }
        // Removed last so that the sameSourceAndPriorityAs and sameTargetAndPriorityAs calls above
        // can still read it.
        modifier.removeConnection(splitToIterate);
    }

    private void insertAddAnnotationsToResultMetadataElement(Workflow workflow,
            WorkflowConnection splitToIterate, SplitSequenceListParameters params,
            WorkflowRewriteContext ctx) {
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        WorkflowElement iterate = splitToIterate.getTarget();
        // Scans every connection that leaves the iterate element for a target with the metadata
        // command id.
        for (WorkflowConnection connection : connections) {
            if (iterate.equals(connection.getSource())) {
                if ("split_sequence_list_metadata".equals(connection.getTarget().getCommandId())) {
                    return; // There is already an Attach Result Metadata element, do not add yet another.
                }
            }
        }
        WorkflowModifier modifier = ctx.getModifier();
        AlgoParameters addAnnotationsToResultMetadataAlgoParameters = new AlgoParameters();
        AddAttributesToResultMetadataTableParameters addAnnotationsToResultMetadataParameters
                = new AddAttributesToResultMetadataTableParameters(addAnnotationsToResultMetadataAlgoParameters);
        addAnnotationsToResultMetadataParameters.setToDefault();
        String iterateColumnName = SplitSequenceListIterateCommons.getIterateColumnName(params);
        addAnnotationsToResultMetadataParameters.iterateColumnName.put(iterateColumnName);
        WorkflowElement addAnnotationsToResultMetadataElement = modifier.beginElement()
                .classKeyAndCommandId("split_sequence_list_metadata")
                .name("Split Sequence List Attach Result Metadata")
                .markAsOutput()
                .algoParameters(addAnnotationsToResultMetadataAlgoParameters)
                .version(1.0)
                .finishElement();
        // The iterate element's pass-through output is found by index: the input channel the split
        // fed, at index i, maps to the output channel at the same index i.
        String toIterateChannelClassKey = splitToIterate.getInputReference().getClassKey();
        int channelIndex = TandemChannels.getInputChannelIndexByClassKey(toIterateChannelClassKey);
        String fromIterateChannelClassKey = TandemChannels.getOutputChannelClassKey(channelIndex);
        modifier.beginConnection()
                .source(iterate)
                .sourceChannelClassKey(fromIterateChannelClassKey)
                .sourceType(PassThroughAlgoMarker.CHANNEL_CLASS)
                .target(addAnnotationsToResultMetadataElement)
                .targetChannelClassKey("input")
                .targetType(AddAttributesToResultMetadataTableAlgo.CHANNEL_OBJECTS_TYPE)
                .finishConnection();
    }

    /**
     * Tells the rewrite handler which upstream and iterate elements could not have their rounds
     * fixed in advance.
     */
    private void onOutcomeNotKnownUpFront(WorkflowRewriteHandler rewriteHandler, WorkflowConnection splitToIterate) throws SplitSequenceListWorkflowRewriteException {
        OutcomeNotKnownDetails details = OutcomeNotKnownDetails.begin()
                .upstreamElement(splitToIterate.getSource())
                .iterateElement(splitToIterate.getTarget())
                .reason("Iteration rounds cannot be determined up front")
                .finish();
        rewriteHandler.onOutcomeNotKnownUpFront(this, details);
    }
    /**
     * @param fallBackToSimpleIterateOnError Default true.
     */
    public void setFallBackToSimpleIterateOnUnknownOutcome(boolean fallBackToSimpleIterateOnError) {
        this.fallBackToSimpleIterateOnUnknownOutcome = fallBackToSimpleIterateOnError;
    }

    /**
     * Takes effect for determiners created by later rewrites.
     */
    public void setQueryConcreteInputForValues(boolean queryConcreteInputForValues) {
        this.queryConcreteInputForValues = queryConcreteInputForValues;
    }

    /**
     * Read at the start of each connection rewrite.
     */
    public void setAddAllAnnotationsToResultMetadataTable(boolean addAllAnnotationsToResultMetadataTable) {
        this.addAllAnnotationsToResultMetadataTable = addAllAnnotationsToResultMetadataTable;
    }

    /**
     * Builds unit info for one row. Because the static default returns true, the first branch
     * groups by the workflow input name, with the row's group name as auxiliary grouping under the
     * iterate column. The other branch groups by the group name alone.
     */
    static InjectedBeginControlInfo createIterateInfo(String iterateColumnName, SplitSequenceListOutcome.Row row,
            WorkflowElement splitElement) {
        String inputObjectName = row.getInputObjectName();
        PredeterminedIterateUnitDefinitionBuilder builder = PredeterminedIterateUnitDefinition.newBuilder();
        if (isDefaultFallBackToSimpleOnUnknownOutcome()) {
            builder.groupValue("Workflow input name", inputObjectName);
            builder.auxiliaryGrouping(iterateColumnName, row.getGroupName());
        } else {
            builder.groupValue(iterateColumnName, row.getGroupName());
        }
        builder.upstreamElement(splitElement);
        // Records the row's input object name as the input the split element produces for this
        // unit.
        builder.upstreamProducesInputsWithNames(inputObjectName);
        PredeterminedIterateUnitDefinition predeterminedIterateUnitDefinition = builder.finish();
        InjectedBeginControlInfo iterateUnitInfo = ConnectionBasedIterateUnitInfo.of(predeterminedIterateUnitDefinition);
        return iterateUnitInfo;
    }
}
