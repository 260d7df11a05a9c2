/*
 * Derives readable input names for a workflow's elements and outputs, plus an intermediate folder
 * name, all computed once in the constructor. When there is exactly one unlocked input or
 * importer, its caption is used for every element, every output and the folder. Otherwise each
 * element gets the captions found by a breadth-first walk upstream from it, and the folder uses
 * the workflow name. An input element's name comes from the first object supplied by the
 * WorkflowInputProvider (made into text by toName) or from an importer's first file, falling back
 * to the workflow name. These names are cached per element unique id. getAllInputNames lists one
 * caption per input rank and is cached after its first call.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.base.algo.ImportAlgo;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public abstract class WorkflowInputNameSourceBase<T> implements WorkflowInputNameSource<T> {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowInputNameSourceBase.class);
    /**
     * Placeholder caption for a rank that has no input element; getAllInputNames replaces it with
     * the first real caption when there is one.
     */
    public static final String MISSING_INPUT_NAME = "?";

    private final Workflow workflow;
    private final WorkflowInputProvider<T> inputProvider;
    private final AlgoParametersAccessor algoParametersAccessor;
    private final AlgoLookup algoLookup;
    /**
     * Maps element and output unique ids to the caption returned by getInputNameFor.
     * Insertion-ordered and filled only by initCache, so it covers exactly the elements and
     * outputs present at construction.
     */
    private final Map<String, String> defaultElementNames2InputCache;
    /**
     * Set once by initCache: the single input's caption, or the workflow name.
     */
    private String intermediateFolderName;
    /**
     * Per-element cache of derived input names, keyed by unique id; entries are never removed.
     */
    private final Map<String, InputName> inputElementUniqueIdToInputName = Collections.synchronizedMap(new HashMap<>());
    /**
     * Null until getAllInputNames first runs; after that the same list instance is returned to
     * every caller.
     */
    private List<String> allInputNamesCache = null;

    public WorkflowInputNameSourceBase(Workflow workflow, WorkflowInputProvider<T> inputProvider,
                                       AlgoParametersAccessor algoParametersAccessor, AlgoLookup algoLookup) {
        this.workflow = workflow;
        this.inputProvider = inputProvider;
        this.algoParametersAccessor = algoParametersAccessor;
        this.algoLookup = algoLookup;
        this.defaultElementNames2InputCache = new LinkedHashMap<String, String>();
        // initCache reads inputProvider, algoParametersAccessor and algoLookup, so it must run
        // after every field is assigned.
        initCache();
    }

    private void initCache() {
        Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
        Collection<? extends WorkflowElement> outputs = workflow.getWorkflowOutputs();
        Collection<WorkflowElement> elementsAndOutputs = new ArrayList<WorkflowElement>(elements);
        elementsAndOutputs.addAll(outputs);
        Collection<WorkflowElement> unlockedInputAndImporters = getUnlockedInputsAndImporters();
        // With exactly one unlocked input or importer, every element and output shares its
        // caption. With zero or several, each element is resolved separately.
        if (unlockedInputAndImporters.size() == 1) {
            WorkflowElement inputOrImporter = unlockedInputAndImporters.iterator().next();
            InputName inputName = getInputNameForInputElement(inputOrImporter);
            this.intermediateFolderName = inputName.getCaption();
            for (WorkflowElement workflowElement : elementsAndOutputs) {
                defaultElementNames2InputCache.put(workflowElement.getUniqueId(), inputName.getCaption());
            }
        }
        else {
            this.intermediateFolderName = workflow.getName();
            for (WorkflowElement element : elementsAndOutputs) {
                // May be null when no usable input is reachable upstream; the null is still
                // stored, so hasInputNameFor returns true for that element.
                String inputNameCaption = findPrimaryInputsOrFirstParameter(element);
                defaultElementNames2InputCache.put(element.getUniqueId(), inputNameCaption);
            }
        }
    }

    /**
     * Poll through inputs for element.
     * Return the first input actions or first input action parameters.
     */
    private String findPrimaryInputsOrFirstParameter(WorkflowElement element) {
        // Holds names of inputs reached through a connection whose input reference is of type
        // INPUT. The LinkedHashSet drops duplicates (equal caption and source) and keeps discovery
        // order.
        LinkedHashSet<InputName> collector = new LinkedHashSet<InputName>();
        // Best name among inputs reached any other way, including the start element itself when it
        // is an input; it is used only if collector stays empty. INPUT_OBJECT beats WORKFLOW_NAME,
        // and ties keep the first one found.
        InputName firstParameterInputName = null;
        Queue<Pair<WorkflowElement, WorkflowConnection>> search = new LinkedList<Pair<WorkflowElement, WorkflowConnection>>();
        // Breadth-first search upstream, starting with no connection. There is no visited set, so
        // an element reachable along several paths is processed once per path.
        search.add(Pair.of(element, (WorkflowConnection)null));

        Pair<WorkflowElement, WorkflowConnection> current;
        Collection<WorkflowConnection> targets;
        while (!search.isEmpty()) {
            current = search.poll();
            WorkflowElement currentElement = current.left();
            WorkflowConnection currentConnection = current.right();
            // An input ends the walk along its path. Locked importers and input actions that fail
            // UNLOCKED_INPUTS are skipped without being named.
            if (currentElement.isInput()) {
                if (!WorkflowBaseTool.isInputAction(currentElement)) {
                    if (isLockedImporter(currentElement)) {
                        continue;
                    }
                }
                else if (!UNLOCKED_INPUTS.doesInclude(currentElement)) {
                    continue;
                }
                InputName inputName = getInputNameForInputElement(currentElement);
                // The connection that reached this input decides which of the two buckets its name
                // goes into.
                if (currentConnection != null && currentConnection.getInputReference().getConnectedType() == WorkflowHandler.ConnectedType.INPUT) {
                    collector.add(inputName);
                }
                else {
                    if (firstParameterInputName == null || inputName.getSource().isPreferrableOver(firstParameterInputName.getSource())) {
                        firstParameterInputName = inputName;
                    }
                }
            }
            else {
                // A non-input element enqueues the source of every connection that targets it,
                // paired with that connection.
                targets = WorkflowTool.findConnectionForTarget((Workflow)workflow, currentElement);
                for (WorkflowConnection workflowConnection : targets) {
                    search.add(Pair.of(workflowConnection.getSource(), workflowConnection));
                }
            }
        }
        // No input-typed connection was found: fall back to the best other name, or return null
        // when nothing was found.
        if (collector.isEmpty()) {
            if (firstParameterInputName != null) {
                return firstParameterInputName.getCaption();
            }
            return null;
        }
        // Keeps only the names from the most preferred source among those collected.
        List<InputName> preferred = selectPreferred(collector);
        List<String> collectedInputNames = new ArrayList<String>();
        for (InputName each : preferred) {
            collectedInputNames.add(each.getCaption());
        }
        // Filters the collected captions to those in getAllInputNames and orders them by rank. For
        // example, collected {"B","A"} with ranked ["A","B","C"] yields "A, B".
        List<String> allInputNames = getAllInputNames();
        List<String> relevantInputNames = new ArrayList<String>();
        for (String inputName : allInputNames) {
            if (collectedInputNames.contains(inputName)) {
                relevantInputNames.add(inputName);
            }
        }
        // When no collected caption appears in the ranked list, only the first collected caption
        // is used.
        if (relevantInputNames.isEmpty()) {
            String anyInputName = collectedInputNames.iterator().next();
            relevantInputNames.add(anyInputName);
        }
        String joined = String.join(", ", relevantInputNames);
        return joined;
    }

    private Collection<WorkflowElement> getUnlockedInputsAndImporters() {
        Collection<? extends WorkflowElement> unlockedWorkflowInputs = IterableTools.getFilteredList(workflow.getWorkflowInputs(), UNLOCKED_INPUTS);
        Collection<? extends WorkflowElement> unlockedImporters = IterableTools.getFilteredList(workflow.getWorkflowElements(), new Filter<WorkflowElement>() {
            @Override
            public boolean doesInclude(WorkflowElement element) {
                return element.isInput() && !isLockedImporter(element);
            }
        });

        Collection<WorkflowElement> result = new ArrayList<WorkflowElement>(unlockedWorkflowInputs);
        result.addAll(unlockedImporters);
        return result;
    }

    private boolean isLockedImporter(WorkflowElement importer) {
        // Importers are never treated as locked.
        return false;
    }

    /**
     * Memoizes doGetInputNameForInputElement by unique id. The workflow-name fallback is cached
     * too, so later calls for the same element return it unchanged.
     */
    private InputName getInputNameForInputElement(WorkflowElement element) {
        String uniqueId = element.getUniqueId();
        InputName cached = inputElementUniqueIdToInputName.get(uniqueId);
        if (cached != null) {
            return cached;
        }
        InputName inputName = doGetInputNameForInputElement(element);
        inputElementUniqueIdToInputName.put(uniqueId, inputName);
        return inputName;
    }

    private InputName doGetInputNameForInputElement(WorkflowElement element) {
        // An input action takes the first object from the provider, named by toName. An empty
        // result falls through to the workflow-name fallback.
        if (WorkflowBaseTool.isInputAction(element)) {
            List<T> inputObjects = inputProvider.getWorkflowInputForElement(element);
            if (!Null.isEmpty(inputObjects)) {
                T inputObject = inputObjects.iterator().next();
                String name = toName(inputObject);
                return new InputName(name, InputNameSource.INPUT_OBJECT);
            }
        }
        else if (element.isInput() /* it is an importer */) {
            String commandId = element.getCommandId();
            try {
                Algo algo = algoLookup.getAlgo(commandId);
                if (algo instanceof ImportAlgo) {
                    AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(element);
                    String filesKey = ((ImportAlgo)algo).getFilesKey();
                    Parameter<ClcUrlBean> fileParameter = algoParameters.getClcUrl(filesKey);
                    List<ClcUrlBean> fileUrls = fileParameter.getValues();
                    if (fileUrls.size() > 0) {
                        ClcUrlBean fileUrl = fileUrls.iterator().next();
                        String fileName = fileUrl.getName();
                        String gzExtension = ".gz";
                        String withoutGz;
                        // For example, "sample.fastq.gz" loses ".gz" to become "sample.fastq",
                        // then getBaseName strips the path and the last extension to give
                        // "sample". The match is case-sensitive, and only one extension besides
                        // .gz is removed.
                        if (fileName.endsWith(gzExtension)) {
                            withoutGz = fileName.substring(0, fileName.length() - gzExtension.length());
                        }
                        else {
                            withoutGz = fileName;
                        }
                        String withoutExtension = FilenameUtils.getBaseName(withoutGz);
                        return new InputName(withoutExtension, InputNameSource.INPUT_OBJECT);
                    }
                }
            }
            catch (Exception e) {
                LOGGER.info("Failed to look up algo for " + commandId, e);
            }
        }
        else {
            LOGGER.warn("Request name of element that is not input: " + element.getName());
        }
        // Every path that found no name ends here, marked WORKFLOW_NAME, which ranks below
        // INPUT_OBJECT. InputName rejects a null caption, so a null workflow name would throw
        // here.
        return new InputName(workflow.getName(), InputNameSource.WORKFLOW_NAME);
    }

    @Override
    public boolean hasInputNameFor(WorkflowElement outputElement) {
        String uniqueId = outputElement.getUniqueId();
        // True for every element and output present when this object was built, even when the
        // stored caption is null.
        return defaultElementNames2InputCache.containsKey(uniqueId);
    }

    @Override
    public String getInputNameFor(WorkflowElement outputElement) {
        // Can return null for an element with no reachable usable input. An unknown id throws
        // IllegalArgumentException whose message lists the whole cache.
        if (hasInputNameFor(outputElement)) {
            String uniqueId = outputElement.getUniqueId();
            String name = defaultElementNames2InputCache.get(uniqueId);
            return name;
        }
        else {
            throw new IllegalArgumentException(outputElement + " could not be found in output cache: " + defaultElementNames2InputCache);
        }
    }

    @Override
    public List<String> getAllInputNames() {
        // The cached list is returned as is, so a caller that modifies it changes the results of
        // later calls.
        if (allInputNamesCache != null) {
            return allInputNamesCache;
        }
        // One caption per rank, taken from the first element at that rank; ranks with no element
        // get MISSING_INPUT_NAME.
        List<Collection<WorkflowElement>> inputsInOrder = getInputsInOrder();
        List<String> result = new ArrayList<String>(inputsInOrder.size());
        for (Collection<WorkflowElement> elements : inputsInOrder) {
            if (elements.isEmpty()) {
                result.add(MISSING_INPUT_NAME);
                continue;
            }
            WorkflowElement firstElement = elements.iterator().next();
            InputName inputName = getInputNameForInputElement(firstElement);
            result.add(inputName.getCaption());
        }
        // Gaps are filled with the first real caption, so ["?","A","?","B"] becomes
        // ["A","A","A","B"]; if every entry is a gap they all stay "?".
        if (result.contains(MISSING_INPUT_NAME)) {
            String firstRealInputName = null;
            for (String each : result) {
                if (!MISSING_INPUT_NAME.equals(each)) {
                    firstRealInputName = each;
                    break;
                }
            }
            if (firstRealInputName != null) {
                for (int i = 0; i < result.size(); i++) {
                    if (MISSING_INPUT_NAME.equals(result.get(i))) {
                        result.set(i, firstRealInputName);
                    }
                }
            }
        }
        allInputNamesCache = result;
        return result;
    }

    /**
     * A list containing the input workflow elements for each input rank, ordered by rank.
     */
    private List<Collection<WorkflowElement>> getInputsInOrder() {
        List<Collection<WorkflowElement>> result = new ArrayList<Collection<WorkflowElement>>();
        // Only elements that support ranks are considered, and addTo drops those whose rank is
        // undefined.
        Collection<WorkflowElement> withRanks = WorkflowInputElementRanks.getWithRankSupported(workflow);
        for (WorkflowElement element : withRanks) {
            int rank = WorkflowInputElementRanks.getRank(element, workflow, algoParametersAccessor);
            addTo(result, element, rank);
        }
        return result;
    }

    /**
     * Adds the element to the collection at its rank, padding the list with empty collections as needed.
     */
    private static void addTo(List<Collection<WorkflowElement>> result, WorkflowElement element, int rank) {
        if (WorkflowInputElementRanks.isRankUndefined(rank)) {
            return;
        }
        // Pads with empty collections so that index rank exists; for example, rank 2 on an empty
        // list adds three entries, and unfilled ones later become MISSING_INPUT_NAME.
        while (result.size() < rank + 1) {
            result.add(new ArrayList<WorkflowElement>());
        }
        Collection<WorkflowElement> atRank = result.get(rank);
        atRank.add(element);
    }

    /**
     * Turns one provider object into a caption. It must not return null, because InputName rejects
     * a null caption. It is also reached from the constructor through initCache.
     */
    protected abstract String toName(T input);

    @Override
    public final String getIntermediateFolderName() {
        return intermediateFolderName;
    }

    /**
     * An element counts as unlocked when it has no role map, or when its unique input parameter
     * key does not map to CREATOR.
     */
    private static final Filter<WorkflowElement> UNLOCKED_INPUTS = new Filter<WorkflowElement>() {

        @Override
        public boolean doesInclude(WorkflowElement object) {
            Map<String, WorkflowRole> parametersByRole = object.getParametersByRole();
            if (Null.isEmpty(parametersByRole)) {
                return true;
            }
            return !Null.equals(parametersByRole.get(WorkflowBaseTool.getUniqueInputParameterKey()), WorkflowRole.CREATOR);
        }
    };

    /**
     * A caption paired with where it came from. Equality and hashing use both, so the same caption
     * from two sources counts as two entries.
     */
    private static class InputName {
        private final String caption;
        private final InputNameSource source;

        public InputName(String caption, InputNameSource source) {
            if (caption == null) {
                throw new IllegalArgumentException("The caption cannot be null");
            }
            this.caption = caption;
            this.source = source;
        }

        public String getCaption() {
            return caption;
        }

        public InputNameSource getSource() {
            return source;
        }

        @Override
        public int hashCode() {
            return Objects.hash(caption, source);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof InputName) {
                InputName that = (InputName)obj;
                return this.caption.equals(that.caption) && this.source.equals(that.source);
            }
            return false;
        }

        @Override
        public String toString() {
            return caption + " from " + source;
        }

    }

    /**
     * Declaration order is the preference order: an earlier constant is preferred over a later
     * one.
     */
    private static enum InputNameSource {

        INPUT_OBJECT,
        WORKFLOW_NAME;

        public boolean isPreferrableOver(InputNameSource thatSource) {
            return ordinal() < thatSource.ordinal();
        }

    }

    /**
     * Returns, in iteration order, the names whose source is the most preferred one present;
     * {A:INPUT_OBJECT, W:WORKFLOW_NAME, B:INPUT_OBJECT} gives [A, B]. An empty input gives an
     * empty list.
     */
    private static List<InputName> selectPreferred(Collection<InputName> inputNames) {
        if (inputNames.isEmpty()) {
            return Collections.emptyList();
        }
        InputNameSource bestSource = null;
        for (InputName inputName : inputNames) {
            InputNameSource source = inputName.getSource();
            if (bestSource == null || source.isPreferrableOver(bestSource)) {
                bestSource = source;
            }
        }
        List<InputName> result = new ArrayList<InputName>();
        for (InputName inputName : inputNames) {
            InputNameSource source = inputName.getSource();
            if (source == bestSource) {
                result.add(inputName);
            }
        }
        return result;
    }

}
