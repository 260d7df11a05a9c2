/*
 * Adapts execution inputs to the generic IterateUnitsSplitter and back: splitInIterateUnits wraps
 * each receiver and each InputAndOrigin in adapter types, runs the splitter, then unwraps
 * receivers and members into IterateUnitImpl units built from each unit's grouping definitions.
 * The splitter calls back through an inner environment that reads the algo parameters, sorts
 * inputs by priority and hands names and metadata lookups for the underlying T to the supplied
 * Callback. Splitter exceptions are rethrown as ControlWorkflowExecutionException with the same
 * message. Only original-input and upstream origins can be converted; any other kind of input is
 * rejected with IllegalArgumentException.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitOriginKey;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterException;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.progene.base.workflow.control.iterateunit.DefaultIterateUnitsSplitInputReceiverMap;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitter;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitterInternalEnvironment;
import com.zalvevio.progene.base.workflow.control.iterateunit.ObjectNameException;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.comparators.NullComparator;

/**
 * T is the payload carried inside each InputAndOrigin; the generic splitter only ever sees the
 * adapter wrappers, and reaches T solely through the environment and the Callback.
 */
class ExecutionIterateUnitsSplitter<T> {

    /**
     * Works on wrapped inputs, so its results must be unwrapped by unconvertResult before leaving
     * this class.
     */
    private final IterateUnitsSplitter<InputAndOriginAsIterateUnitsSplitInput<T>
            > splitter;

    /**
     * An inner class, so its methods read callback and algoParametersAccessor from this outer
     * instance each time they are called.
     */
    private final IterateUnitsSplitterInternalEnvironment<InputAndOriginAsIterateUnitsSplitInput<T>
            > environment = new ExecutionIterateUnitsSplitterEnvironment();

    private final Callback<T> callback;

    private final AlgoParametersAccessor algoParametersAccessor;

    private final WarningReceiver warningReceiver;

    public ExecutionIterateUnitsSplitter(
            IterateMetadataValueSourceLoader<? extends MetadataValueSource
                    > metadataValueSourceLoader,
            Callback<T> callback,
            AlgoParametersAccessor algoParametersAccessor,
            WarningReceiver warningReceiver) {

        // Uses the environment created by the field initializer above; Java runs instance field
        // initializers before the constructor body, so it is already set here.
        this.splitter = new IterateUnitsSplitter<>(
                metadataValueSourceLoader, environment, warningReceiver
        );
        this.callback = callback;
        this.algoParametersAccessor = algoParametersAccessor;
        this.warningReceiver = warningReceiver;
    }

    /**
     * Each receiver's list of inputs becomes a list of iterate units under the same receiver; the
     * original receiver survives the round trip because its wrapper holds it and is cast back
     * afterwards.
     */
    public InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> splitInIterateUnits(
            InputReceiverMap<List<InputAndOrigin<T>>> startOfControlInputs
            ) throws ControlWorkflowExecutionException {

        IterateUnitsSplitInputReceiverMap<List<InputAndOriginAsIterateUnitsSplitInput<T>>
                > convertedInput = convertInput(startOfControlInputs);

        IterateUnitsSplitInputReceiverMap<List<IterateUnit<InputAndOriginAsIterateUnitsSplitInput<T>>>
                > convertedResult;
        try {
            convertedResult = splitter.splitInIterateUnits(convertedInput);
        } catch (IterateUnitsSplitterException e) {
            // Keeps the splitter's message and the original exception as cause, so the reason for
            // a failed split is not lost.
            throw new ControlWorkflowExecutionException(e.getMessage(), e);
        }

        InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>
                > result = unconvertResult(convertedResult);

        return result;
    }

    /**
     * Builds a new map in which every entry's receiver is wrapped and every input is wrapped by
     * createFor, keeping the list order; an empty input list gives an empty wrapped list for that
     * receiver.
     */
    private IterateUnitsSplitInputReceiverMap<List<InputAndOriginAsIterateUnitsSplitInput<T>>
            > convertInput(
                InputReceiverMap<List<InputAndOrigin<T>>> startOfControlInputs
            ) {

        // Created with the warning receiver, which the splitter-side map is handed for reporting
        // warnings.
        IterateUnitsSplitInputReceiverMap<List<InputAndOriginAsIterateUnitsSplitInput<T>>> result =
                new DefaultIterateUnitsSplitInputReceiverMap<>(
                        warningReceiver);


        Collection<InputReceiverMapEntry<List<InputAndOrigin<T>>>> entrySet =
                startOfControlInputs.getEntrySet();
        for (InputReceiverMapEntry<List<InputAndOrigin<T>>> entry : entrySet) {

            InputReceiver inputReceiver = entry.getInputReceiver();
            IterateUnitsSplitInputReceiver convertedInputReceiver =
                    new InputReceiverAsIterateUnitsSplitInputReceiver(
                            inputReceiver, warningReceiver);

            List<InputAndOrigin<T>> inputs = entry.getValue();
            List<InputAndOriginAsIterateUnitsSplitInput<T>> convertedInputs =
                    new ArrayList<>(inputs.size());
            for (InputAndOrigin<T> input : inputs) {
                InputAndOriginAsIterateUnitsSplitInput<T> convertedInput =
                        InputAndOriginAsIterateUnitsSplitInput.createFor(input);
                convertedInputs.add(convertedInput);
            }

            result.putFor(convertedInputReceiver, convertedInputs);
        }
        return result;
    }

    /**
     * Reverses convertInput: each receiver wrapper is cast back to recover the original
     * InputReceiver, each unit's members are unwrapped, and its grouping definitions are carried
     * over unchanged.
     */
    private InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>
            > unconvertResult(
                IterateUnitsSplitInputReceiverMap<
                    List<IterateUnit<InputAndOriginAsIterateUnitsSplitInput<T>>>> preConvert
            ) {

        InputReceiverMap<List<IterateUnit<InputAndOrigin<T>>>> result = new InputReceiverMap<>(
                warningReceiver );

        Collection<IterateUnitsSplitInputReceiverMap.Entry<List<IterateUnit<InputAndOriginAsIterateUnitsSplitInput<T>>>
                >> entrySet = preConvert.getEntrySet();
        for (IterateUnitsSplitInputReceiverMap.Entry<List<IterateUnit<InputAndOriginAsIterateUnitsSplitInput<T>>>
                > entry : entrySet) {

            IterateUnitsSplitInputReceiver convertedInputReceiver =
                    entry.getInputReceiver();
            // The cast holds only while the splitter hands back the receiver wrappers it was
            // given, since convertInput creates nothing else; any other receiver type would raise
            // ClassCastException here.
            InputReceiver inputReceiver =
                    ((InputReceiverAsIterateUnitsSplitInputReceiver) convertedInputReceiver).
                            getInputReceiver();

            List<IterateUnit<InputAndOriginAsIterateUnitsSplitInput<T>>> convertedIterateUnits =
                    entry.getValue();
            List<IterateUnit<InputAndOrigin<T>>> iterateUnits =
                    new ArrayList<>(convertedIterateUnits.size());
            for (IterateUnit<InputAndOriginAsIterateUnitsSplitInput<T>> convertedIterateUnit :
                    convertedIterateUnits) {

                // Grouping definitions do not depend on the member type, so they are passed to the
                // rebuilt unit as they are.
                Collection<? extends IterateUnitGroupingDefinition> groupingDefinitions =
                        convertedIterateUnit.getGroupingDefinitions();

                List<InputAndOriginAsIterateUnitsSplitInput<T>> convertedMembers =
                        convertedIterateUnit.getMembers();
                List<InputAndOrigin<T>> members = new ArrayList<>(convertedMembers.size());
                // Member order is kept, so a unit whose wrapped members are [a, b] becomes a unit
                // with the InputAndOrigin values of a and b in that order.
                for (InputAndOriginAsIterateUnitsSplitInput<T> convertedMember : convertedMembers) {
                    members.add(convertedMember.getInput());
                }

                // The unit is rebuilt rather than reused because its member type changes from the
                // wrapper to InputAndOrigin.
                IterateUnit<InputAndOrigin<T>> iterateUnit =
                        IterateUnitImpl.fromDefinitions(groupingDefinitions, members);

                iterateUnits.add(iterateUnit);
            }

            result.putFor(inputReceiver, iterateUnits);
        }

        return result;
    }

    /**
     * Splitter-facing view of one InputAndOrigin: shared accessors forward to the wrapped input,
     * and the two subclasses add what the splitter needs for their origin kind plus a way to copy
     * themselves with a new predetermined definition.
     */
    private abstract static class InputAndOriginAsIterateUnitsSplitInput<T> implements IterateUnitsSplitInput {

        private final InputAndOrigin<T> input;

        private final IterateUnitsSplitOriginKey originKey;

        public InputAndOriginAsIterateUnitsSplitInput(InputAndOrigin<T> input) {
            this.input = input;
            // The origin key is wrapped once per input, so the splitter compares origins through
            // the wrapper's equals and hashCode; a null key from the input fails at once in the
            // wrapper constructor.
            this.originKey = new OriginKeyAsIterateUnitsSplitOriginKey(input.getOriginKey());
        }

        public InputAndOrigin<T> getInput() {
            return input;
        }

        /**
         * Reflects the wrapped input's definition, which only changes by building a new wrapper
         * through withPredeterminedIterateUnitDefinition.
         */
        public PredeterminedIterateUnitDefinition getPredeterminedIterateUnitDefinition() {
            return input.getPredeterminedIterateUnitDefinition();
        }

        public IterateUnitsSplitOriginKey getOriginKey() {
            return originKey;
        }

        public String getOriginDescription() {
            return input.getOriginDescription();
        }

        /**
         * Produces a new wrapper around a copy of the input carrying the new definition; this
         * wrapper and its input are left as they are, and the copy keeps the same origin kind.
         */
        public abstract InputAndOriginAsIterateUnitsSplitInput<T> withPredeterminedIterateUnitDefinition(
                PredeterminedIterateUnitDefinition newPredeterminedIterateUnitDefinition);

        public String toString() {
            return input.toString();
        }

        /**
         * Equality and hash forward to the underlying origin key, so two inputs whose origin keys
         * are equal count as the same origin even though each got its own wrapper.
         */
        private static class OriginKeyAsIterateUnitsSplitOriginKey implements IterateUnitsSplitOriginKey {

            private final InputAndOrigin.OriginKey originKey;

            public OriginKeyAsIterateUnitsSplitOriginKey(InputAndOrigin.OriginKey originKey) {
                if (originKey == null) {
                    throw new IllegalArgumentException(
                            "The origin-key cannot be null");
                }
                this.originKey = originKey;
            }

            public int hashCode() {
                return originKey.hashCode();
            }

            public boolean equals(Object obj) {
                // Only another wrapper of this class can be equal; a bare InputAndOrigin.OriginKey
                // never equals its wrapper.
                if (obj instanceof OriginKeyAsIterateUnitsSplitOriginKey) {
                    OriginKeyAsIterateUnitsSplitOriginKey that =
                            (OriginKeyAsIterateUnitsSplitOriginKey) obj;
                    return this.originKey.equals(that.originKey);
                } else {
                    return false;
                }
            }

            public String toString() {
                return originKey.toString();
            }
        }

        /**
         * Picks the subclass by origin kind; the original-input check runs first, so an input that
         * were of both types would take the original-input path.
         */
        public static <T> InputAndOriginAsIterateUnitsSplitInput<T> createFor(
                InputAndOrigin<T> input) {

            if (input instanceof InputAndOriginalInputOrigin) {
                return new InputAndOriginAsOriginalInputSplitInput<>(
                        (InputAndOriginalInputOrigin<T>) input);
            } else if (input instanceof InputAndUpstreamOrigin) {
                return new InputAndUpstreamAsUpstreamSplitInput<>(
                        (InputAndUpstreamOrigin<T>) input);
            } else {
                // Unlike a null check, this rejects any origin kind besides the two handled above,
                // including null input.
                throw new IllegalArgumentException("Unexpected kind of input " + input);
            }
        }

        /**
         * Adds the original input element's name, which the splitter reads through
         * OriginalInputSplitInput.
         */
        private static class InputAndOriginAsOriginalInputSplitInput<T>
                extends InputAndOriginAsIterateUnitsSplitInput<T>
                implements IterateUnitsSplitInput.OriginalInputSplitInput {

            private final InputAndOriginalInputOrigin<T> forOriginalInput;

            public InputAndOriginAsOriginalInputSplitInput(
                    InputAndOriginalInputOrigin<T> forOriginalInput) {

                super(forOriginalInput);

                this.forOriginalInput = forOriginalInput;
            }

            public String getOriginalInputName() {
                return forOriginalInput.getOriginalInputElementName();
            }

            /**
             * Copies the original-input origin with the new definition and wraps the copy, so the
             * name and origin key are read again from the copy.
             */
            public InputAndOriginAsOriginalInputSplitInput<T> withPredeterminedIterateUnitDefinition(
                    PredeterminedIterateUnitDefinition newPredeterminedIterateUnitDefinition) {

                InputAndOriginalInputOrigin<T> newOriginalInput =
                        forOriginalInput.withExplicitIterateUnitDefinition(
                                newPredeterminedIterateUnitDefinition);
                return new InputAndOriginAsOriginalInputSplitInput<>(newOriginalInput);
            }
        }

        /**
         * Adds the set of iterate-unit groupings known from upstream, which the splitter reads
         * through UpstreamSplitInput.
         */
        private static class InputAndUpstreamAsUpstreamSplitInput<T>
                extends InputAndOriginAsIterateUnitsSplitInput<T>
                implements IterateUnitsSplitInput.UpstreamSplitInput {

            private final InputAndUpstreamOrigin<T> forUpstreamInput;

            public InputAndUpstreamAsUpstreamSplitInput(
                    InputAndUpstreamOrigin<T> forUpstreamInput) {

                super(forUpstreamInput);

                this.forUpstreamInput = forUpstreamInput;
            }

            public Set<IterateUnitGroupingDefinition
                    > getAllIterateUnitGroupings() {

                return forUpstreamInput.getAllIterateUnitGroupings();
            }

            /**
             * Declared with the base return type, but the object returned is still an upstream
             * wrapper built around the copied origin.
             */
            public InputAndOriginAsIterateUnitsSplitInput<T> withPredeterminedIterateUnitDefinition(
                    PredeterminedIterateUnitDefinition newPredeterminedIterateUnitDefinition) {

                InputAndUpstreamOrigin<T> newUpstreamInput =
                        forUpstreamInput.withExplicitIterateUnitDefinition(
                                newPredeterminedIterateUnitDefinition);
                return new InputAndUpstreamAsUpstreamSplitInput<>(newUpstreamInput);
            }
        }
    }

    /**
     * Splitter-facing receiver that forwards to the execution InputReceiver; the warning receiver
     * is kept only for computing the channel class key.
     */
    private static class InputReceiverAsIterateUnitsSplitInputReceiver
            implements IterateUnitsSplitInputReceiver {

        private final InputReceiver inputReceiver;

        private final WarningReceiver warningReceiver;

        public InputReceiverAsIterateUnitsSplitInputReceiver(
                InputReceiver inputReceiver,
                WarningReceiver warningReceiver) {

            this.inputReceiver = inputReceiver;
            this.warningReceiver = warningReceiver;
        }

        public InputReceiver getInputReceiver() {
            return inputReceiver;
        }

        /**
         * Not cached: every call recomputes the key through InputReceiverUtils with this wrapper's
         * warning receiver.
         */
        public String getToIterateChannelClassKey() {
            return InputReceiverUtils.getToBeginControlChannelClassKey(
                    inputReceiver, warningReceiver);
        }

        public WorkflowElement getOriginalControlElement() {
            return inputReceiver.getOriginalControlElement();
        }

        public boolean isBackchecking() {
            return inputReceiver.isBackchecking();
        }

        public String toStringForExceptions() {
            return inputReceiver.toStringForExceptions();
        }

        public String toString() {
            return inputReceiver.toString();
        }
    }

    /**
     * Bridges the splitter's environment calls to this instance's algo parameters and Callback;
     * each call on an input unwraps it from wrapper to InputAndOrigin to T before reaching the
     * Callback.
     */
    private class ExecutionIterateUnitsSplitterEnvironment
            implements IterateUnitsSplitterInternalEnvironment<
                InputAndOriginAsIterateUnitsSplitInput<T>
                >
    {

        public AlgoParametersAccessor getAlgoParametersAccessor() {
            return algoParametersAccessor;
        }

        /**
         * Returns a sorted copy so the caller's collection is not reordered; Collections.sort is
         * stable, so inputs of equal priority keep the collection's iteration order.
         */
        public List<InputAndOriginAsIterateUnitsSplitInput<T>> sortByPriorities(
                Collection<InputAndOriginAsIterateUnitsSplitInput<T>> inputs) {

            List<InputAndOriginAsIterateUnitsSplitInput<T>> result =
                    new ArrayList<>(inputs);
            Collections.sort(result, InputAndOriginByPriorityComparator.INSTANCE);
            return result;
        }

        public InputAndOriginAsIterateUnitsSplitInput<T> withPredeterminedIterateUnitDefinition(
                InputAndOriginAsIterateUnitsSplitInput<T> input,
                PredeterminedIterateUnitDefinition newPredeterminedIterateUnitDefinition) {

            // Delegates to the wrapper, which keeps the copy's origin kind.
            return input.withPredeterminedIterateUnitDefinition(
                    newPredeterminedIterateUnitDefinition);
        }

        public String getIterateUnitName(
                InputAndOriginAsIterateUnitsSplitInput<T> input) {

            InputAndOrigin<T> inputAndOrigin = input.getInput();
            T actualInput = inputAndOrigin.getInput();
            return callback.getIterateUnitName(actualInput);
        }

        /**
         * ObjectNameException from the Callback is passed on to the splitter unchanged.
         */
        public String getObjectName(
                InputAndOriginAsIterateUnitsSplitInput<T> input) throws ObjectNameException {

            InputAndOrigin<T> inputAndOrigin = input.getInput();
            T actualInput = inputAndOrigin.getInput();
            return callback.getObjectName(actualInput);
        }

        /**
         * MetadataValueException from the Callback is passed on to the splitter unchanged,
         * together with the source and column the splitter asked for.
         */
        public String getMetadataValue(
                MetadataValueSource metadataValueSource,
                InputAndOriginAsIterateUnitsSplitInput<T> input,
                String column) throws MetadataValueException {

            InputAndOrigin<T> inputAndOrigin = input.getInput();
            T actualInput = inputAndOrigin.getInput();
            return callback.getMetadataValue(metadataValueSource, actualInput, column);
        }
    }

    /**
     * Orders wrappers by the Integer priority of their InputAndOrigin, which may be null; one
     * shared instance is enough because it holds no state.
     */
    private static class InputAndOriginByPriorityComparator
            implements Comparator<InputAndOriginAsIterateUnitsSplitInput<?>> {

        public static final InputAndOriginByPriorityComparator INSTANCE =
                new InputAndOriginByPriorityComparator();

        /**
         * NullComparator with true puts null after any non-null value and compares non-null values
         * by natural order, so priorities 3, null, 1 sort as 1, 3, null.
         */
        private static final Comparator<Integer> NULL_COMPARATOR =
                new NullComparator<>(true);

        public int compare(
                InputAndOriginAsIterateUnitsSplitInput<?> o1,
                InputAndOriginAsIterateUnitsSplitInput<?> o2) {

            Integer p1 = o1.getInput().getPriority();
            Integer p2 = o2.getInput().getPriority();
            return NULL_COMPARATOR.compare(p1, p2);
        }
    }

    /**
     * Supplies the knowledge about T that the environment needs: names, object names and metadata
     * values for one input, and iterate parameters for a begin-control element.
     */
    public static interface Callback<T> {

        public IterateParameters getIterateParameters(WorkflowElement beginControl);

        public String getIterateUnitName(T input);

        public String getObjectName(T input) throws ObjectNameException;

        public String getMetadataValue(
                MetadataValueSource metadataValueSource,
                T input,
                String column) throws MetadataValueException;
    }
}
