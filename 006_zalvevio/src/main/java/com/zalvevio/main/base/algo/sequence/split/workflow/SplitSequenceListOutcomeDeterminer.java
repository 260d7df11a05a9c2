/*
 * Works out, before a workflow runs, the rows an iterating split element will produce: each row
 * pairs a channel class key, a group name and an input object name. determine dispatches on the
 * split mode. Attribute mode loads the concrete sequence lists behind the single upstream input
 * element and collects their distinct group names through a grouper. The two partition modes emit
 * numbered partitions, and the sequences-per-list mode first counts the input sequences. Base
 * names come from the upstream input object, or from the file of its import command, with
 * dash-wrapped placeholders when neither is known.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcCloudObjectUrl;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.main.base.algo.sequence.split.SequenceByAttributeGrouper;
import com.zalvevio.main.base.algo.sequence.split.SequenceByAttributeGrouperException;
import com.zalvevio.main.base.algo.sequence.split.SequenceListSplitCommons;
import com.zalvevio.main.base.algo.sequence.split.SequenceReceiverBase;
import com.zalvevio.main.base.algo.sequence.split.SplitSequenceListAlgo;
import com.zalvevio.main.base.algo.sequence.split.SplitSequenceListParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Determines the rows (channel class key, group name and input object name) that an iterating
 * Split Sequence List element in a workflow will produce.
 */
class SplitSequenceListOutcomeDeterminer {
    
    /**
     * Total sequence count across all input lists above which attribute mode refuses to read
     * per-sequence attribute values.
     */
    public final static long DEFAULT_MAX_QUERY_ATTRIBUTES_FOR_SEQUENCES = 1_000;
    
    /**
     * Shared suffix appended to several messages, naming the only case in which the concrete input
     * must be known.
     */
    private static final String MUST_KNOW_INPUT_CONDITION = 
            "when in mode " + SplitSequenceListParameters.SplitMode.BY_ATTRIBUTE.getName() + " unless specified values are given";

    public static final String PERSISTED_INPUT_ON_BY_ANNOTATION_ERROR = 
            "Only persisted input is supported upstream of iterating Split Sequence List " + MUST_KNOW_INPUT_CONDITION;
    public static final String NO_ANNOTATION_VALUES_SELECTED_ERROR = "No annotation values were set";
    
    public static final String PERSISTED_INPUT_NOT_FOUND_ERROR_PREFIX = "The input could not be found";
    
    public static final String NOT_INPUT_ELEMENT_ERROR_PREFIX = 
            "Only input elements supported upstream of iterating Split Sequence List " + MUST_KNOW_INPUT_CONDITION;
    public static final String CANNOT_DETERMINE_RUNTIME_ANNOTATIONS_ERROR = 
            "Cannot determine iterations " + MUST_KNOW_INPUT_CONDITION;
    public static final String TOO_MANY_SEQUENCES_TO_QUERY_ERROR_PREFIX = 
            "Cannot determine iterations when there are above ";
    public static final String EXACTLY_ONE_INPUT_ELEMENT_ERROR_PREFIX = 
            "Exactly one input element upstream of iterating Split Sequence List allowed " + MUST_KNOW_INPUT_CONDITION; 
    
    public static final String NO_INPUT_SET_ERROR = "No objects or imports set on input";
    
    /**
     * Placeholder base names, wrapped in dashes, used instead of failing when the input name
     * cannot be derived.
     */
    public static final String BASE_NAME_FAILED_TO_GET_FOR_IMPORT = "-"+"failed to determine input name"+"-";
    
    public static final String BASE_NAME_WHEN_NOT_KNOWN = "-"+"input not known"+"-";
    public static final String BASE_WHEN_UPSTREAM_INPUT_NOT_KNOWN = "-"+"input element not known"+"-";
    
    private final Workflow workflow;
    private final AlgoParametersAccessor algoParametersAccessor;
    private final ApplicationContext applicationContext;
    private final AlgoLookup algoLookup;
    
    /**
     * When false, getInputLists throws at once, so attribute and sequences-per-list modes fail
     * while number-of-lists mode still succeeds.
     */
    private final boolean queryConcreteInputForValues;
    
    /**
     * Not final, so the setter can change the cap after construction and before determine is
     * called.
     */
    private long maxQueryAttributesForSequences = DEFAULT_MAX_QUERY_ATTRIBUTES_FOR_SEQUENCES;
    
    /**
     * The flag queryConcreteInputForValues decides whether to query the actual concrete input objects on issues like:
     * <ul>
     * <li>the sequence count in the SequenceList,</li>
     * <li>determining the annotations present for splitting by annotation.</li>
     * </ul>
     */
    public SplitSequenceListOutcomeDeterminer(
            Workflow workflow,
            AlgoParametersAccessor algoParametersAccessor,
            ApplicationContext applicationContext,
            AlgoLookup algoLookup,
            boolean queryConcreteInputForValues) {
        super();
        
        this.workflow = workflow;
        this.algoParametersAccessor = algoParametersAccessor;
        this.applicationContext = applicationContext;
        this.algoLookup = algoLookup;
        this.queryConcreteInputForValues = queryConcreteInputForValues;
    }
    
    public SplitSequenceListOutcome determine(
            WorkflowElement splitElement, 
            SplitSequenceListParameters params) throws SplitSequenceListOutcomeException {
        SplitSequenceListParameters.SplitMode splitMode = params.splitMode.get();
        // Each mode returns a full outcome or throws; none returns null.
        switch (splitMode) {
        case BY_ATTRIBUTE:
            return determineByAttributes(splitElement, params);
        case FIXED_NUMBER_OF_LISTS:
            return determineByNumberOfLists(splitElement, params);
        case FIXED_SEQUENCES_PER_LIST:
            return determineBySequencesPerList(splitElement, params);
        default:
            // Reached only if a new split mode is added without a branch here.
            throw new IllegalArgumentException("Unexpected splitMode " + splitMode);
        }
    }
    
    /**
     * Sets the maximum total number of input sequences for which the attribute values are queried.
     */
    public void setMaxQueryAttributesForSequences(long maxQueryAttributesForSequences) {
        // No range check: with 0, any non-empty input exceeds the cap; with -1, even empty input
        // does, because 0 > -1.
        this.maxQueryAttributesForSequences = maxQueryAttributesForSequences;
    }
    
    private SplitSequenceListOutcome determineByAttributes(
            WorkflowElement splitElement, SplitSequenceListParameters params) 
            throws SplitSequenceListOutcomeException {
        
        // -- get input
        List<SequenceList> inputLists = getInputLists(splitElement);
        
        // -- get the attributes present using a grouper
        SequenceByAttributeGrouper grouper;
        try {
            // The grouper is built before the sequence count is checked, so a grouper error takes
            // precedence over the too-many-sequences error; its message is kept when wrapping.
            grouper = SequenceByAttributeGrouper.create(
                    inputLists, params, SequenceByAttributeGrouper.NullGrouperCallback.NULL_INSTANCE);
        } catch (SequenceByAttributeGrouperException e) {
            throw new SplitSequenceListOutcomeException(e.getMessage(), e);
        }
        
        long sumSequenceCount = 0;
        for (SequenceList inputList : inputLists) {
            sumSequenceCount += inputList.size();
        }
        
        // Example: three lists of 400 sequences give 1200 > 1000 and the message "... above 1000
        // sequences (got 1200)".
        if (sumSequenceCount > maxQueryAttributesForSequences) {
            String msg = TOO_MANY_SEQUENCES_TO_QUERY_ERROR_PREFIX + maxQueryAttributesForSequences + " sequences" + 
                    " (got " + sumSequenceCount + ")";
            throw new UnknownSequenceListOutcomeException(msg); 
        }
        
        // -- create the distinct values not sorted
        Set<String> distinctValues = new LinkedHashSet<>();
        boolean anyUndefined = false;
        for (SequenceList inputList : inputLists) {
            for (int sequenceIndex = 0; sequenceIndex < inputList.size(); sequenceIndex++) {
                // A null group marks a sequence that matches no group; such sequences add no row
                // of their own.
                String groupName = grouper.getGroup(inputList, sequenceIndex);
                
                if (groupName != null) {
                    distinctValues.add(groupName);
                } else {
                    anyUndefined = true;
                }
            }
        }
        // and maybe an undefined one also
        if (anyUndefined && params.attributeIncludeNoMatch.get()) {
            distinctValues.add(grouper.getNoGroupName());
        }
        
        List<String> values = new ArrayList<>(distinctValues);
        
        return getForAttributeValues(splitElement, values);
    }
    
    private SplitSequenceListOutcome getForAttributeValues(WorkflowElement splitElement, List<String> values) 
            throws SplitSequenceListOutcomeException {
        
        String baseInputName = getBaseInputName(splitElement);
        
        List<SplitSequenceListOutcome.Row> rows = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            
            // Keys depend on position, not value: the third distinct value gets "attribute_2", so
            // a change in input order shifts keys.
            String channelClassKey = "attribute_" + i;
            String groupName = value;
            
            String inputObjectName = getInputObjectName(baseInputName, groupName);
            rows.add(new SplitSequenceListOutcome.Row(channelClassKey, groupName, inputObjectName));
        }
        
        return new SplitSequenceListOutcome(rows);
    }
    
    private SplitSequenceListOutcome determineByNumberOfLists(
            WorkflowElement splitElement, SplitSequenceListParameters params) 
            throws SplitSequenceListOutcomeException {
        
        // The requested list count is used as is, without reading the input.
        int partitionCount = params.numberOfLists.get();
        return determineByPartitions(splitElement, partitionCount);
    }
    
    private SplitSequenceListOutcome determineBySequencesPerList(
            WorkflowElement splitElement, SplitSequenceListParameters params) 
            throws SplitSequenceListOutcomeException {
        
        // -- get input
        List<SequenceList> inputLists = getInputLists(splitElement);

        long sequenceCount = 0;
        for (SequenceList inputList : inputLists) {
            sequenceCount += inputList.size();
        }
        
        long sequencesPerList = params.sequencesPerList.get();
        // The partition count is the ceilDiv of the total sequence count by the per-list size.
        long longPartitionCount = SequenceListSplitCommons.ceilDiv(sequenceCount, sequencesPerList);
        // A count above 2,147,483,647 is rejected here, because the int cast below would wrap it.
        if (longPartitionCount > Integer.MAX_VALUE) {
            throw new SplitSequenceListOutcomeException(
                    "Splitting " + sequenceCount + " into lists of size " + sequencesPerList + " each will produce" + 
                            " too many (" + longPartitionCount + ") sequence lists");
        }
        int partitionCount = (int) longPartitionCount;
        
        return determineByPartitions(splitElement, partitionCount);
    }
    
    private SplitSequenceListOutcome determineByPartitions(
            WorkflowElement splitElement, int partitionCount) 
            throws SplitSequenceListOutcomeException {
    
        String baseInputName = getBaseInputName(splitElement);
        
        // A partition count of zero gives an outcome with no rows; a negative count makes the
        // ArrayList constructor throw IllegalArgumentException.
        List<SplitSequenceListOutcome.Row> rows = new ArrayList<>(partitionCount);
        for (int partitionIndex = 0; partitionIndex < partitionCount; partitionIndex++) {
            
            // Keys run "partition_0", "partition_1" and so on; group names come from
            // SplitSequenceListAlgo for the same index.
            String channelClassKey = "partition_" + partitionIndex;
            String batchUnitName = SplitSequenceListAlgo.getPartitionName(partitionIndex);
            
            String inputObjectName = getInputObjectName(baseInputName, batchUnitName);
            rows.add(new SplitSequenceListOutcome.Row(channelClassKey, batchUnitName, inputObjectName));
        }
        
        return new SplitSequenceListOutcome(rows);
    }

    private List<SequenceList> getInputLists(WorkflowElement splitElement) throws SplitSequenceListOutcomeException {
        // Every path that needs concrete input passes through this gate.
        if (!queryConcreteInputForValues) {
            throw new UnknownSequenceListOutcomeException(CANNOT_DETERMINE_RUNTIME_ANNOTATIONS_ERROR);
        }
        
        // A strict lookup throws unless exactly one upstream element exists and every upstream
        // source is an input element.
        InputWorkflowElementInterpreter inputParams = getUpstreamInputElementInterpreter(splitElement);
        
        List<ClcUrlBean> inputUrlBeans = inputParams.inputKey.getAll();
        // With no objects set, a configured import means the input is produced at runtime;
        // otherwise the input is simply empty.
        if (inputUrlBeans.isEmpty()) {
            String importCommandKey = inputParams.importCommandKey.get();
            if (importCommandKey != null) {
                throw new UnknownSequenceListOutcomeException(PERSISTED_INPUT_ON_BY_ANNOTATION_ERROR);
            } else {
                throw new UnknownSequenceListOutcomeException(NO_INPUT_SET_ERROR);
            }
        }
        
        List<SequenceList> inputLists;
        try {
            // Unresolved cloud URLs are reported as an unknown outcome rather than as a plain
            // failure.
            inputLists = inputParams.inputKey.getClcObjects(applicationContext, SequenceList.class);
        } catch (ClcCloudObjectUrl.CannotResolveCloudObjectUrlException e) {
            throw new UnknownSequenceListOutcomeException(
                    "Forcing simple iteration to handle that cloud urls have not been resolved yet");
        }
        
        // The URLs were set but nothing loaded, so the message lists each entry as "name (url)",
        // joined by "; ". This is a plain SplitSequenceListOutcomeException, not the unknown kind.
        if (inputLists.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(PERSISTED_INPUT_NOT_FOUND_ERROR_PREFIX).append(": ");
            for (int i = 0; i < inputUrlBeans.size(); i++) {
                ClcUrlBean inputUrlBean = inputUrlBeans.get(i);
                if (i > 0) {
                    sb.append("; ");
                }
                sb.append(inputUrlBean.getName()).append(" (").append(inputUrlBean.getUrl()).append(")");
            }
            String msg = sb.toString();
            throw new SplitSequenceListOutcomeException(msg);
        }
        
        return inputLists;
    }

    private String getInputObjectName(String baseInputName, String groupName) {
        // The row's object name is built by SequenceReceiverBase from the base input name and the
        // group or partition name.
        String inputObjectName = SequenceReceiverBase.getName(baseInputName, groupName);
        return inputObjectName;
    }
    private String getBaseInputName(WorkflowElement splitElement) throws SplitSequenceListOutcomeException {
        // The lenient lookup returns null instead of throwing when the topology is unexpected, so
        // naming falls back to a placeholder and never blocks determination.
        InputWorkflowElementInterpreter inputParams = tryGetUpstreamInputElementInterpreter(splitElement);
        if (inputParams != null) {
            // A set input object wins; the import command is consulted only when no object is set.
            ClcUrlBean inputUrlBean = inputParams.inputKey.get();
            if (inputUrlBean != null) {
                return inputUrlBean.getName();
            } else {
                String importCommandKey = inputParams.importCommandKey.get();
                if (importCommandKey != null) {
                    return getBaseInputNameForImport(inputParams, importCommandKey);
                } else {
                    return BASE_NAME_WHEN_NOT_KNOWN;
                }
            }
        } else {
            return BASE_WHEN_UPSTREAM_INPUT_NOT_KNOWN;
        }
    }
    
    /**
     * Each lookup failure along the way returns the failure placeholder instead of throwing, so a
     * bad import configuration affects only the name.
     */
    private String getBaseInputNameForImport(InputWorkflowElementInterpreter inputParams, String importCommandKey) {
        // Derives the name from the file set on the files parameter of the upstream import
        Algo algo;
        try {
            algo = algoLookup.getAlgo(importCommandKey);
        } catch (Exception e) {
            return BASE_NAME_FAILED_TO_GET_FOR_IMPORT;
        }
        // The instanceof test also rejects a null algo, so the cast below is guarded.
        if (!(algo instanceof ImportAlgo)) {
            return BASE_NAME_FAILED_TO_GET_FOR_IMPORT;
        }
        String filesKey = ((ImportAlgo) algo).getFilesKey();
        Parameter<ClcUrlBean> filesParameter;
        try {
            filesParameter = inputParams.getAlgoParameters().getClcUrl(filesKey);
        } catch (Exception e) {
            return BASE_NAME_FAILED_TO_GET_FOR_IMPORT;
        }
        
        // An import whose files parameter is unset has no file name to derive from.
        ClcUrlBean value = filesParameter.getValue();
        if (value == null) {
            return BASE_NAME_FAILED_TO_GET_FOR_IMPORT;
        }
        String fileName = value.getName();
        // The object name is derived from the imported file's name.
        return NgsImportHelper.getObjectName(fileName);
    }
    
    private InputWorkflowElementInterpreter getUpstreamInputElementInterpreter(WorkflowElement splitElement) 
            throws SplitSequenceListOutcomeException {
        // Strict mode is used where concrete input must be loaded.
        boolean strict = true;
        return getUpstreamInputElementInterpreter(splitElement, strict);
    }
    private InputWorkflowElementInterpreter tryGetUpstreamInputElementInterpreter(WorkflowElement splitElement) 
            throws SplitSequenceListOutcomeException {
        // Lenient mode is used where only a display name is needed.
        boolean strict = false;
        return getUpstreamInputElementInterpreter(splitElement, strict);
    }
    
    private InputWorkflowElementInterpreter getUpstreamInputElementInterpreter(WorkflowElement splitElement, boolean strict) 
            throws SplitSequenceListOutcomeException {
        // Collects the source of every connection whose target is the split element; a source that
        // appears on several connections is added once per connection.
        Collection<WorkflowElement> upstreamInputElements = new ArrayList<>();
        Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            // splitElement must be non-null, since equals is called on it.
            if (splitElement.equals(connection.getTarget())) {
                WorkflowElement source = connection.getSource();
                if (WorkflowBaseTool.isInputAction(source)) {
                    upstreamInputElements.add(source);
                } else {
                    // In lenient mode non-input sources are skipped, so a mix of one input and
                    // other sources still resolves to that input.
                    if (strict) {
                        String msg = SplitSequenceListOutcomeDeterminer.NOT_INPUT_ELEMENT_ERROR_PREFIX + 
                                ", got " + source.getName();
                        throw new UnknownSequenceListOutcomeException(msg);
                    }
                }
            }
        }
        
        // Zero or several input sources cannot name one input: strict mode throws and reports the
        // count, and lenient mode returns null.
        if (upstreamInputElements.size() != 1) {
            if (strict) {
                String msg = SplitSequenceListOutcomeDeterminer.EXACTLY_ONE_INPUT_ELEMENT_ERROR_PREFIX + 
                        ", got " + upstreamInputElements.size();
                throw new UnknownSequenceListOutcomeException(msg);
            } else {
                return null;
            }
        }
        WorkflowElement upstreamInputElement = upstreamInputElements.iterator().next();
        
        // Parameters of the single upstream input are read through the accessor and wrapped for
        // typed access.
        AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(upstreamInputElement);
        return new InputWorkflowElementInterpreter(algoParameters);
    }
    
}
