/*
 * Adapts workflow inputs to the iterate-unit splitter in the iterateunit package and converts its
 * results back. split first wraps every input receiver in a SplitInputReceiver and every input
 * wrapper in a SplitInput, then hands the map to the underlying splitter together with the
 * SplitCallbacks. It then unwraps the returned units into units of the original wrappers, keyed by
 * the original receivers. The callbacks give the underlying splitter this object's parameters
 * accessor and value resolver, sort inputs by index, and restrict inputs to a definition. The log
 * handler is shared by the maps and receivers built here.
 */
package com.zalvevio.progene.base.workflow.control;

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
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitNameException;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitOperations;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMapImpl;
import com.zalvevio.progene.base.workflow.metadata.MetadataBuildException;
import com.zalvevio.progene.base.workflow.metadata.MetadataSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataSourceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.comparators.NullComparator;

/**
 * Splits inputs into iterate units according to their grouping and parameter definitions.
 * <p>
 * Inputs handed to the splitter are sorted according to
 * {@link IterateUnitWrapper#getIndex()}.
 */
class IterateUnitSplitter<T> {
    /**
     * Initialised at its declaration, which runs before the constructor body, so it is already
     * non-null when the constructor passes it to the underlying splitter.
     */
    private final IterateUnitOperations<SplitInput<T>> splitCallbacks = new SplitCallbacks();
    /**
     * Underlying splitter with the same simple name from the iterateunit package, hence the fully
     * qualified type; it receives the wrapped inputs and returns units of them.
     */
    private final com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitSplitter<SplitInput<T>> splitter;
    private final IterateValueResolver<T> valueResolver;
    private final AlgoParametersAccessor parametersAccessor;
    /**
     * Log handler passed to the underlying splitter, to both result maps and to each
     * SplitInputReceiver.
     */
    private final LogHandler context;

    /**
     * Creates a new unit-splitter.
     *
     * @param metadataSourceLoader
     *            the {@link MetadataSourceLoader} passed on to the underlying splitter.
     * @param valueResolver
     *            the {@link IterateValueResolver} used to describe values.
     * @param parametersAccessor
     *            the parameters accessor provided to the underlying splitter.
     * @param context
     *            the log handler
     */
    public IterateUnitSplitter(MetadataSourceLoader<? extends MetadataSource> metadataSourceLoader,
        IterateUnitSplitter.IterateValueResolver<T> valueResolver,
        AlgoParametersAccessor parametersAccessor, LogHandler context)
    {
        // The metadata source loader goes only to the underlying splitter; this class keeps no
        // reference to it.
        this.splitter = new com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitSplitter<SplitInput<T>>(metadataSourceLoader, splitCallbacks, context);
        this.valueResolver = valueResolver;
        this.parametersAccessor = parametersAccessor;
        this.context = context;
    }
    
    /**
     * Groups groupable inputs and then splits into iterate element units depending on the
     * iterate definitions involved.
     *
     * @param inputs
     *            the inputs to split
     * @return the resulting iterate units provided for each source element receiver.
     * @throws WorkflowControlException
     *            if splitting fails
     */
    public SourceValueMap<List<IterateUnit<IterateUnitWrapper<T>>>> split(SourceValueMap<List<IterateUnitWrapper<T>>> inputs) throws WorkflowControlException {
        // Wrapping happens before the try block, so an unexpected input kind surfaces as
        // IllegalArgumentException from SplitInput.create rather than as WorkflowControlException.
        IterateUnitsSplitInputReceiverMap<List<SplitInput<T>>> mapped = toReceiverMap(inputs);
        IterateUnitsSplitInputReceiverMap<List<IterateUnit<SplitInput<T>>>> result;
        try {
            result = splitter.splitInputs(mapped);
        } catch (IterateUnitsSplitterException e) {
            // Only IterateUnitsSplitterException is translated, keeping its message and cause;
            // other runtime exceptions pass through unchanged.
            throw new WorkflowControlException(e.getMessage(), e);
        }
        return toIterateUnits(result);
    }

    /**
     * Builds one receiver-map entry per source entry, in the order sourceEntries yields them; an
     * empty input list stays as an empty list entry instead of being dropped.
     */
    private IterateUnitsSplitInputReceiverMap<List<SplitInput<T>>> toReceiverMap(SourceValueMap<List<IterateUnitWrapper<T>>> inClassification) {
        IterateUnitsSplitInputReceiverMap<List<SplitInput<T>>> result = new IterateUnitsSplitInputReceiverMapImpl<List<SplitInput<T>>>(context);
        for(SourceValueEntry<List<IterateUnitWrapper<T>>> entry : inClassification.sourceEntries()) {
            InputReceiver source = entry.sourceKey();
            // A fresh SplitInputReceiver is created per entry; toIterateUnits later reads the
            // original receiver back from it via getElement.
            SplitInputReceiver elem = new SplitInputReceiver(source, context);
            List<IterateUnitWrapper<T>> in = entry.getValue();
            List<SplitInput<T>> inputs = new ArrayList<SplitInput<T>>(in.size());
            for(IterateUnitWrapper<T> unit : in) {
                // create picks OriginalSplit or UpstreamSplit from the wrapper's runtime type, and
                // throws for any other kind.
                inputs.add(SplitInput.create(unit));
            }
            result.putFor(elem, inputs);
        }
        return result;
    }

    
    /**
     * Reverses the wrapping done in toReceiverMap: e.g. a unit of two SplitInputs for receiver R
     * becomes a unit of their two IterateUnitWrappers, with the same grouping definitions, under
     * R's original InputReceiver.
     */
    private SourceValueMap<List<IterateUnit<IterateUnitWrapper<T>>>> toIterateUnits(
        IterateUnitsSplitInputReceiverMap<List<IterateUnit<SplitInput<T>>>> fromResult)
    {
        SourceValueMap<List<IterateUnit<IterateUnitWrapper<T>>>> result = new SourceValueMap<List<IterateUnit<IterateUnitWrapper<T>>>>(context);
        for (IterateUnitsSplitInputReceiverMap.Entry<List<IterateUnit<SplitInput<T>>>> content : fromResult.getEntrySet()) {
            // This cast needs every receiver in the result to be one of the SplitInputReceiver
            // objects created in toReceiverMap; any other type fails with ClassCastException.
            SplitInputReceiver from = (SplitInputReceiver) content.getInputReceiver();
            InputReceiver to = from.getElement();
            List<IterateUnit<SplitInput<T>>> inUnits = content.getValue();
            List<IterateUnit<IterateUnitWrapper<T>>> toUnits = new ArrayList<IterateUnit<IterateUnitWrapper<T>>>(inUnits.size());
            for (IterateUnit<SplitInput<T>> inUnit : inUnits)  {
                Collection<IterateUnitGroupingDefinition> groupings = inUnit.getGroupingDefinitions();
                List<SplitInput<T>> members = inUnit.getMembers();
                List<IterateUnitWrapper<T>> outValues = new ArrayList<IterateUnitWrapper<T>>(members.size());
                for (SplitInput<T> member : members) {
                    // Members are unwrapped in the order the unit lists them, so the rebuilt unit
                    // keeps the splitter's member order.
                    outValues.add(member.getInput());
                }
                IterateUnit<IterateUnitWrapper<T>> outUnit = IterateUnitImpl.ofCollection(groupings, outValues);
                toUnits.add(outUnit);
            }
            result.putFor(to, toUnits);
        }
        return result;
    }

    /**
     * Wraps one IterateUnitWrapper for the underlying splitter, forwarding its definition, origin
     * description and string form to the wrapper.
     */
    private abstract static class SplitInput<T> implements IterateUnitsSplitInput {
        private final IterateUnitWrapper<T> input;
        private final IterateUnitsSplitOriginKey originKey;

        public SplitInput(IterateUnitWrapper<T> input) {
            this.input = input;
            // The origin key is built eagerly, so a wrapper whose identityKey is null is rejected
            // here with IllegalArgumentException from OriginKey.
            originKey = new OriginKey(input.identityKey());
        }

        public IterateUnitWrapper<T> getInput() {
            return input;
        }

        @Override
        public PredeterminedIterateUnitDefinition getPredeterminedIterateUnitDefinition() {
            // Delegates on each call; the definition is not cached in the SplitInput.
            return input.resolveDefinition();
        }

        @Override
        public IterateUnitsSplitOriginKey getOriginKey() {
            return originKey;
        }

        @Override
        public String getOriginDescription() {
            return input.getDisplayName();
        }

        /**
         * Returns a copy of this input restricted to the specified definition.
         *
         * @param definition the definition to convert to
         * @return copy with the same properties except for the iterate parameter restriction.
         */
        public abstract SplitInput<T> withDefinition(PredeterminedIterateUnitDefinition definition);

        @Override
        public String toString() {
            return input.toString();
        }

        /**
         * Equality and hash code come from the wrapped identity key only, so two SplitInputs whose
         * wrappers return equal identity keys are treated as the same origin.
         */
        private static class OriginKey implements IterateUnitsSplitOriginKey {
            private final IterateUnitWrapper.IdentityKey origin;

            public OriginKey(IterateUnitWrapper.IdentityKey origin) {
                if (origin == null) throw new IllegalArgumentException("The origin-key cannot be null");
                this.origin = origin;
            }

            @Override
            public int hashCode() {
                return origin.hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                if (obj instanceof OriginKey) {
                    OriginKey other = (OriginKey) obj;
                    return origin.equals(other.origin);
                }
                return false;
            }

            @Override
            public String toString() {
                return origin.toString();
            }
        }

        public static <T> SplitInput<T> create(IterateUnitWrapper<T> in) {
			// The OriginalInputWrapper test comes first, so a wrapper that is both kinds would
			// become an OriginalSplit.
			if (in instanceof OriginalInputWrapper<?>) {
				return new OriginalSplit<T>((OriginalInputWrapper<T>) in);
			}
			if (in instanceof GroupedInputWrapper<?>) {
				return new UpstreamSplit<T>((GroupedInputWrapper<T>) in);
			}
			throw new IllegalArgumentException("Unexpected kind of input " + in);
		}

        private static class OriginalSplit<T> extends SplitInput<T> implements IterateUnitsSplitInput.OriginalInputSplitInput {
            private final OriginalInputWrapper<T> original;

            public OriginalSplit(OriginalInputWrapper<T> input) {
                super(input);
                this.original = input;
            }

            @Override
            public String getOriginalInputName() {
                return original.getElementName();
            }

            @Override
            public OriginalSplit<T> withDefinition(PredeterminedIterateUnitDefinition definition) {
                // Restriction goes through the wrapper, and the result is re-wrapped so the copy
                // stays an OriginalSplit.
                OriginalInputWrapper<T> mapped = original.withDefinition(definition);
                return new OriginalSplit<T>(mapped);
            }
        }

        private static class UpstreamSplit<T> extends SplitInput<T> implements IterateUnitsSplitInput.UpstreamSplitInput {
            private final GroupedInputWrapper<T> upstream;

            public UpstreamSplit(GroupedInputWrapper<T> input) {
                super(input);
                this.upstream = input;
            }

            @Override
            public Set<IterateUnitGroupingDefinition> getAllIterateUnitGroupings() {
                return upstream.getGroups();
            }

            @Override
            public SplitInput<T> withDefinition(PredeterminedIterateUnitDefinition definition) {
                // As in OriginalSplit, the grouped wrapper is restricted and re-wrapped, keeping
                // the copy an UpstreamSplit whose groups come from the restricted wrapper.
                GroupedInputWrapper<T> mapped = upstream.withDefinition(definition);
                return new UpstreamSplit<T>(mapped);
            }
        }
    }

    /**
     * Adapts an InputReceiver to the receiver interface of the underlying splitter, delegating
     * element, backcheck flag and descriptions to it.
     */
    private static class SplitInputReceiver implements IterateUnitsSplitInputReceiver {
        private final InputReceiver element;
        private final LogHandler context;

        public SplitInputReceiver(InputReceiver element, LogHandler context) {
            this.element = element;
            this.context = context;
        }

        public InputReceiver getElement() {
            return element;
        }

        @Override
        public String getToIterateChannelClassKey() {
            // The channel class key is computed on each call from the receiver's input location,
            // using the shared log handler.
            return InputLocationResolver.getInputLocation(element, context);
        }

        @Override
        public WorkflowElement getOriginalControlElement() {
            return element.getElement();
        }

        @Override
        public boolean isBackchecking() {
            return element.isBackcheck();
        }

        @Override
        public String toStringForExceptions() {
            return element.getDescription();
        }

        @Override
        public String toString() {
            return element.toString();
        }
    }

	/**
	 * Non-static so it can read the enclosing splitter's parameters accessor and value resolver;
	 * the underlying splitter receives it at construction.
	 */
	private class SplitCallbacks implements IterateUnitOperations<SplitInput<T>> {
		@Override
		public AlgoParametersAccessor getParametersAccessor() {
			return parametersAccessor;
		}

		@Override
		public List<SplitInput<T>> sortInputs(Collection<SplitInput<T>> inputs) {
			// Sorting a copy leaves the collection passed in untouched, and Collections.sort is
			// stable, so inputs with equal indices keep their incoming order.
			List<SplitInput<T>> sorted = new ArrayList<SplitInput<T>>(inputs);
			Collections.sort(sorted, UnitOrderComparator.instance);
			return sorted;
		}

		@Override
		public SplitInput<T> withDefinition(SplitInput<T> input, PredeterminedIterateUnitDefinition definition) {
			return input.withDefinition(definition);
		}

		@Override
		public String describeInput(SplitInput<T> input) throws IterateUnitNameException {
			// Both describe callbacks unwrap the raw value from the input wrapper and delegate to
			// the value resolver, whose checked exceptions propagate unchanged.
			T value = input.getInput().getValue();
			return valueResolver.describeValue(value);
		}

		@Override
		public String describeInputFor(MetadataSource metadata, SplitInput<T> input, String column)
				throws MetadataBuildException {
			T value = input.getInput().getValue();
			return valueResolver.describeValueFor(metadata, value, column);
		}
	}

	/**
	 * Orders SplitInputs by their wrapper index.
	 */
	private static class UnitOrderComparator implements Comparator<SplitInput<?>> {
		public static final UnitOrderComparator instance = new UnitOrderComparator();
		/**
		 * NullComparator constructed with true treats null as higher than any value, so with
		 * indices 2, null, 1 the ascending sort gives 1, 2, null; two nulls compare equal.
		 */
		private static final Comparator<Integer> nullsFirstComparator = new NullComparator<Integer>(true);
		
		@Override
		public int compare(SplitInput<?> unit1, SplitInput<?> unit2) {
			Integer index1 = unit1.getInput().getIndex();
			Integer index2 = unit2.getInput().getIndex();
			return nullsFirstComparator.compare(index1, index2);
		}
	}

    /**
     * Callbacks that resolve iterate parameters and describe values.
     *
     * @param <T> the type of the values.
     */
    public interface IterateValueResolver<T> {
        IterateParameters resolveParameters(WorkflowElement elem);
        /**
         * describeValue and describeValueFor back the SplitCallbacks describe methods, receiving
         * the value unwrapped from each input's wrapper.
         */
        String describeValue(T value) throws IterateUnitNameException;
        String describeValueFor(MetadataSource metadata, T value, String column) throws MetadataBuildException;
    }
}
