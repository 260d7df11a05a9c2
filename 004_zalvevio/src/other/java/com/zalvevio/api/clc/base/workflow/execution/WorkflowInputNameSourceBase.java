/*
 * Derives display names for workflow outputs from the inputs that feed them, computing them once
 * in the constructor and serving them from maps afterwards. When exactly one unlocked input or
 * importer exists, every output and the intermediate folder take its caption. Otherwise each
 * output is traced backwards through incoming connections, and the workflow inputs it reaches are
 * joined in rank order. Captions come from the first provided input object, from the first file of
 * an import algorithm, or else from the workflow name. They are memoized per element id.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.algo.ImportAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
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
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Base class for PAL/CAL impls that mainly provide naming for the standard workflow input  (iow. not config input from file)
 */
public abstract class WorkflowInputNameSourceBase<T> implements WorkflowInputNameSource<T> {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowInputNameSourceBase.class);
    /**
     * Placeholder for a rank slot that holds no element; getAllInputNames overwrites it with a
     * real caption when any exists.
     */
    private static final String MISSING_INPUT_NAME = "?";

    private final Workflow workflow;
    private final WorkflowInputProvider<T> inputProvider;

    private final AlgoParametersAccessor algoParametersAccessor;
    private final AlgoLookup algoLookup;

    /**
     * Output unique id to caption, filled by initCache; a value can be null when no usable input
     * reaches that output.
     */
    private final Map<String, String> defaultElementNames2InputCache;
    private String intermediateFolderName;

    /**
     * Memo keyed by element unique id, shared by initCache, the backward walk and
     * getAllInputNames, so each input element is resolved only once.
     */
    private final Map<String, InputName> inputElementUniqueIdToInputName;
    /**
     * Null until getAllInputNames first runs; afterwards that same list instance is returned on
     * every call.
     */
    private List<String> allInputNamesCache = null;

    public WorkflowInputNameSourceBase(Workflow workflow, WorkflowInputProvider<T> inputProvider, AlgoParametersAccessor algoParametersAccessor, AlgoLookup algoLookup) {
        this.inputElementUniqueIdToInputName = new HashMap<>();
        this.workflow = workflow;
        this.inputProvider = inputProvider;
        this.algoParametersAccessor = algoParametersAccessor;
        this.algoLookup = algoLookup;
        this.defaultElementNames2InputCache = new LinkedHashMap<>();
        // Must run last: it reads every field assigned above and fills both caches.
        initCache();
    }


    private void initCache() {

        Collection<WorkflowElement> outputs = workflow.getWorkflowOutputs();
        Collection<WorkflowElement> inputs = getUnlockedInputsAndImporters();

        // Example: a single input captioned "reads" gives every output and the folder "reads".
        // Zero or several inputs take the else branch, where the folder is the workflow name.
        if (inputs.size() == 1) {
            InputName inputName = getInputNameForInputElement(inputs.iterator().next());
            this.intermediateFolderName = inputName.getCaption();
            for (WorkflowElement output : outputs) {
                defaultElementNames2InputCache.put(output.getUniqueId(), inputName.getCaption());
            }
        } else {
            this.intermediateFolderName = workflow.getName();
            for (WorkflowElement output : outputs) {
                String inputName = findPrimaryInputsOrFirstParameter(output);
                defaultElementNames2InputCache.put(output.getUniqueId(), inputName);
            }
        }
    }

    /**
     * Breadth-first walk backwards from the output; each queue entry pairs an element with the
     * connection it was reached through, which is null for the start element.
     */
    private String findPrimaryInputsOrFirstParameter(WorkflowElement output) {

        Set<InputName> inputNames = new HashSet<>();
        InputName anyInput = null;

        Queue<Pair<WorkflowElement, WorkflowConnection>> toCheck = new LinkedList<>();
        toCheck.add(Pair.of(output, null));
        while (!toCheck.isEmpty()) {
            Pair<WorkflowElement, WorkflowConnection> current = toCheck.poll();
            WorkflowElement currentElement = current.left();
            WorkflowConnection curentConnection = current.right();

            // Input elements end a path; locked input actions are skipped entirely and contribute
            // nothing.
            if (currentElement.isInput()) {
                if (WorkflowBaseTool.isInputAction(currentElement)) {
                    if (!UNLOCKED_INPUTS.doesInclude(currentElement)) {
                        continue;
                    }
                } else if (isLockedImporter(currentElement)) {
                    continue;
                }

                InputName inputName = getInputNameForInputElement(currentElement);

                // Inputs reached through a connection of connected type INPUT are collected, while
                // other inputs only compete as the fallback, where INPUT_OBJECT beats
                // WORKFLOW_NAME.
                if (curentConnection != null
                        && curentConnection.getInputReference().getConnectedType() == WorkflowHandler.ConnectedType.INPUT) {
                    // this is one of the workflow inputs, can use this
                    inputNames.add(inputName);
                    continue; // don't add parents
                } else if (anyInput == null || inputName.getSource().isPreferrableOver(anyInput.getSource())) {
                    anyInput = inputName;
                }
            } else {
                // An element reachable along several paths is queued once per path; repeated
                // captions collapse in the inputNames set because InputName equality uses caption
                // and source.
                Collection<WorkflowConnection> connections = (Collection<WorkflowConnection>) (Collection) WorkflowTool.findConnectionForTarget(workflow, currentElement);
                for (WorkflowConnection connection : connections) {
                    toCheck.add(Pair.of(connection.getSource(), connection));
                }
            }
        }

        // With no collected inputs, the fallback caption is returned, or null when no input was
        // reached at all.
        if (inputNames.isEmpty()) {
            if (anyInput == null) {
                return null;
            } else {
                return anyInput.getCaption();
            }
        } else {
            // some inputs, include those

            Collection<InputName> preferred = selectPreferred(inputNames);
            Collection<String> preferredStrings = new ArrayList<>();
            for (InputName inputName : preferred) {
                preferredStrings.add(inputName.getCaption());
            }

            // reuse locked input order information
            List<String> allInputNames = getAllInputNames();
            // Keeps rank order rather than discovery order, e.g. collected {"B", "A"} with A
            // ranked before B yields "A, B".
            List<String> orderedSelectedNames = new ArrayList<>();
            for (String inputName : allInputNames) {
                if (preferredStrings.contains(inputName)) {
                    orderedSelectedNames.add(inputName);
                }
            }
            // When no preferred caption appears in the ranked list, a single arbitrary preferred
            // caption is used instead.
            if (orderedSelectedNames.isEmpty()) {
                // should not happen but just in case...
                orderedSelectedNames.add(preferredStrings.iterator().next());
            }
            return String.join(", ", orderedSelectedNames);
        }
    }

    /**
     * An element with no role parameters counts as unlocked; otherwise it is locked when its
     * unique input parameter role equals CREATOR.
     */
    private static final Filter<WorkflowElement> UNLOCKED_INPUTS = new Filter<WorkflowElement>() {
        @Override
        public boolean doesInclude(WorkflowElement element) {
            Map<String, Object> parametersByRole = element.getParametersByRole();
            if (Null.isEmpty(parametersByRole)) {
                return true;
            }
            return !Null.equals(parametersByRole.get(WorkflowBaseTool.getUniqueInputParameterKey()), WorkflowRole.CREATOR);
        }
    };

    /**
     * Note: Returns only the inputs not locked or "to be specified", that is all inputs
     * not connected to select existing data like resource browse, pick from disk;
     * <p>
     * locked input elements have the creator role and are present in the workflow.inputs
     *
     * @return inputs that will be created as needed of the workflow run
     */
    private Collection<WorkflowElement> getUnlockedInputsAndImporters() {
        // Unlocked declared inputs come first, then every input element among all workflow
        // elements.
        List<WorkflowElement> unlockedInputs = IterableTools.getFilteredList(workflow.getWorkflowInputs(), UNLOCKED_INPUTS);
        List<WorkflowElement> importers = IterableTools.getFilteredList(workflow.getWorkflowElements(), new Filter<WorkflowElement>() {
            @Override
            public boolean doesInclude(WorkflowElement element) {
                return element.isInput() && !isLockedImporter(element);
            }
        });
        // The two lists are concatenated without removing duplicates, and initCache tests the size
        // of this combined collection.
        Collection<WorkflowElement> result = new ArrayList<>(unlockedInputs);
        result.addAll(importers);
        return result;
    }

    private boolean isLockedImporter(WorkflowElement element) {
        // Returns false for every element, so the locked-importer checks in the walk and in the
        // importer filter never exclude anything.
        return false; // locked importers are not detected yet
    }


    private InputName getInputNameForInputElement(WorkflowElement element) {
        String elementId = element.getUniqueId();
        // Cached results are reused even when they are the workflow-name fallback.
        if (inputElementUniqueIdToInputName.containsKey(elementId)) {
            return inputElementUniqueIdToInputName.get(elementId);
        } else {
            InputName inputName = doGetInputNameForInputElement(element);
            inputElementUniqueIdToInputName.put(elementId, inputName);
            return inputName;
        }
    }

    /**
     * Input actions use the first object from the provider; import algorithms use the first
     * configured file; every other outcome falls back to the workflow name.
     */
    private InputName doGetInputNameForInputElement(WorkflowElement element) {
        if (WorkflowBaseTool.isInputAction(element)) {
            List<T> inputForElement = inputProvider.getWorkflowInputForElement(element);
            if (!Null.isEmpty(inputForElement)) {
                String name = toName(inputForElement.iterator().next());
                return new InputName(name, InputNameSource.INPUT_OBJECT);
            }
        } else if (!element.isInput()) {
            // A non-input element is logged and then receives the workflow-name fallback at the
            // end.
            LOGGER.warn("Request name of element that is not input: " + element.getName());
        } else {
            String commandId = element.getCommandId();
            try {
                // Any exception from the algo lookup or parameter access is logged and leads to
                // the fallback.
                Algo algo = algoLookup.getAlgo(commandId);
                if (algo instanceof ImportAlgo) {
                    List<ClcUrlBean> filesBeans = algoParametersAccessor.getAlgoParameters(element).getClcUrl(((ImportAlgo) algo).getFilesKey()).getValues();
                    if (filesBeans.size() > 0) {
                        String fileName = filesBeans.iterator().next().getName();

                        // strip ".gz" first so that getBaseName removes the actual file extension
                        String extensionToRemove = ".gz";
                        // Trace: "sample.fastq.gz" becomes "sample.fastq", then getBaseName gives
                        // "sample".
                        if (fileName.endsWith(extensionToRemove)) {
                            fileName = fileName.substring(0, fileName.length() - extensionToRemove.length());
                        }
                        String baseName = FilenameUtils.getBaseName(fileName);
                        return new InputName(baseName, InputNameSource.INPUT_OBJECT);
                    }
                } else {
                    LOGGER.info("Failed to look up files for " + commandId
                            + " since it does not implement " + ImportAlgo.class.getSimpleName());
                }
            } catch (Exception e) {
                LOGGER.info("Failed to look up algo for " + commandId, e);
            }
        }
        // Also reached when the provider returns no objects or the import lists no files.
        return new InputName(workflow.getName(), InputNameSource.WORKFLOW_NAME);
    }


    @Override
    public boolean hasInputNameFor(WorkflowElement output) {
        // Checks key presence only, so this is true even when the cached caption is null.
        return defaultElementNames2InputCache.containsKey(output.getUniqueId());

    }

    /**
     * Provide a name to link to the inputs.
     *
     * @param output the workflow output to get a name for
     * @return A name for the generated element either based on configuration or using sensible default.
     */
    @Override
    public String getInputNameFor(WorkflowElement output) {

        // Only outputs known to the workflow when this object was constructed are present; any
        // other output throws.
        if (hasInputNameFor(output)) {
            return defaultElementNames2InputCache.get(output.getUniqueId());
        } else {
            throw new IllegalArgumentException(output + " could not be found in output cache: " + defaultElementNames2InputCache);
        }
    }

    @Override
    public List<String> getAllInputNames() {
        // First computed during construction when some output is reached by several workflow
        // inputs.
        if (allInputNamesCache != null) {
            return allInputNamesCache;
        }

        // Each list index is a rank, and each slot holds the inputs with that rank.
        List<Collection<WorkflowElement>> sorted = getInputsInOrder();
        List<String> names = new ArrayList<>(sorted.size());
        for (Collection<WorkflowElement> inputs : sorted) {
            // Gaps between ranks become placeholders; a slot with several elements is named after
            // its first element only.
            if (inputs.isEmpty()) {
                names.add(MISSING_INPUT_NAME);
            } else {
                WorkflowElement element = inputs.iterator().next();
                InputName inputName = getInputNameForInputElement(element);
                names.add(inputName.getCaption());
            }
        }

        // Ideally, the names are already in the correct order due to the rank-based ordering
        // weird case, match missing rank with names where rank is available
        if (names.contains(MISSING_INPUT_NAME)) {
            // Keeps the last real caption, e.g. ["A", "?", "B", "?"] picks "B" and becomes ["A",
            // "B", "B", "B"].
            String nameMatchCandidate = null;
            for (String inputName : names) {
                if (!MISSING_INPUT_NAME.equals(inputName)) {
                    nameMatchCandidate = inputName;
                }
            }

            // If every slot is a placeholder, the "?" entries stay.
            if (nameMatchCandidate != null) {
                // some names exist, use the last valid match
                for (int i = 0; i < names.size(); ++i) {
                    if (MISSING_INPUT_NAME.equals(names.get(i))) {
                        names.set(i, nameMatchCandidate);
                    }
                }
            }

        }

        this.allInputNamesCache = names;
        return names;
    }

    private List<Collection<WorkflowElement>> getInputsInOrder() {

        ArrayList<Collection<WorkflowElement>> sorted = new ArrayList<>();

        // Only elements with rank support are ordered; elements with undefined ranks are dropped
        // in addTo.
        List<WorkflowElement> inputs = WorkflowInputElementRanks.getWithRankSupported(workflow);
        for (WorkflowElement input : inputs) {
            int rank = WorkflowInputElementRanks.getRank(input, workflow, algoParametersAccessor);
            addTo(sorted, input, rank);
        }
        return sorted;
    }


    /**
     * Grows the list with empty slots up to the rank, e.g. ranks 0 and 2 give [[a], [], [b]].
     */
    private static void addTo(List<Collection<WorkflowElement>> sorted, WorkflowElement input, int rank) {

        if (WorkflowInputElementRanks.isRankUndefined(rank)) {
            return;
        }

        while (sorted.size() < rank + 1) {
            sorted.add(new ArrayList<WorkflowElement>());
        }

        sorted.get(rank).add(input);
    }

    /**
     * Converts one provided input object to a caption; it is called from the base constructor via
     * initCache, and a null result is rejected by InputName.
     */
    protected abstract String toName(T links);

    @Override
    public final String getIntermediateFolderName() {
        // Fixed in the constructor: the single input's caption, or the workflow name.
        return intermediateFolderName;
    }

    /**
     * Finds the most preferred source, then keeps every name from it, e.g. {A from INPUT_OBJECT, W
     * from WORKFLOW_NAME} gives [A]; empty input gives an empty set.
     */
    private static Collection<InputName> selectPreferred(Collection<InputName> inputNames) {

        if (inputNames.isEmpty()) {
            return Collections.emptySet();
        }

        InputNameSource minWeight = null;
        for (InputName input : inputNames) {
            InputNameSource source = input.getSource();
            if (minWeight == null || source.isPreferrableOver(minWeight)) {
                minWeight = source;
            }
        }

        Collection<InputName> preferred = new ArrayList<>();
        for (InputName inputName : inputNames) {
            InputNameSource source = inputName.getSource();
            if (source == minWeight) {
                preferred.add(inputName);
            }
        }
        return preferred;
    }

    /**
     * Caption paired with where it came from; equality covers both, so equal pairs collapse in the
     * walk's HashSet.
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
                InputName other = (InputName) obj;
                if (!this.caption.equals(other.caption)) {
                    return false;
                } else if (!this.source.equals(other.source)) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return caption + " from " + source;
        }
    }


    /**
     * Preference follows declaration order, so reordering the constants changes which caption
     * wins.
     */
    private static enum InputNameSource {
        INPUT_OBJECT,
        WORKFLOW_NAME;

        public boolean isPreferrableOver(InputNameSource other) {
            return this.ordinal() < other.ordinal();
        }
    }

}
