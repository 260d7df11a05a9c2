/*
 * Immutable parameters for one sort request: the sequence sources and their type, the comparator,
 * sortedness and merge flags, the pairedness mode, the builder factory that splits the output, and
 * an activity. Instances come only from the nested Builder, reached through begin or
 * beginForNucleotideSequences. Its chained setters fill fields, and finish checks that the sources
 * and comparator were set before passing every value to the private constructor. Unset options
 * keep defaults: not sorted, no merge, DONT_PRESERVE, the default max-size factory, and
 * NullActivity.INSTANCE.
 */
package com.zalvevio.api.genomics.base.sequencesort;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;

import java.util.Comparator;

public class SequenceSorterInput<S extends SequenceSource> {

	private final Class<S> sequenceSourceClass;

	private final Iterable<? extends S> inputSequenceSources;

	private final Comparator<? super BasicSequence> comparator;

	private final boolean sequenceSourcesSorted;

	private final boolean mergeSortedSequenceSources;

	private final PreservePairednessMode preservePairednessMode;
	
	private final SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory;
	
	private final Activity activity;

	private SequenceSorterInput(Class<S> sequenceSourceClass,
			Iterable<? extends S> inputSequenceSources,
			Comparator<? super BasicSequence> comparator,
			boolean individualSequenceSourcesSorted,
			boolean mergeSortedSequenceSources,
			PreservePairednessMode preservePairednessMode,
			SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory,
			Activity activity) {
		this.sequenceSourceClass = sequenceSourceClass;
		// Stores the Iterable reference as given, so the sources are read at sort time, not here.
		this.inputSequenceSources = inputSequenceSources;
		this.comparator = comparator;
		this.sequenceSourcesSorted = individualSequenceSourcesSorted;
		this.mergeSortedSequenceSources = mergeSortedSequenceSources;
		this.preservePairednessMode = preservePairednessMode;
		this.sortableSequenceListsBuilderFactory = sortableSequenceListsBuilderFactory;
		this.activity = activity;
	}

	public Class<S> getSequenceSourceClass() {
		return this.sequenceSourceClass;
	}

	public Iterable<? extends S> getInputSequenceSources() {
		return inputSequenceSources;
	}

	public Comparator<? super BasicSequence> getComparator() {
		return comparator;
	}

	public boolean isSequenceSourcesSorted() {
		return sequenceSourcesSorted;
	}

	public boolean isMergeSortedSequenceSources() {
		return mergeSortedSequenceSources;
	}

	public PreservePairednessMode getPreservePairednessMode() {
		return preservePairednessMode;
	}
	
	public SortableSequenceListsBuilderFactory getSortableSequenceListsBuilderFactory() {
		return sortableSequenceListsBuilderFactory;
	}
	
	public Activity getActivity() {
		return activity;
	}

	/**
	 * The class token fixes S and is kept for getSequenceSourceClass.
	 */
	public static <S extends SequenceSource> Builder<S> begin(
			Class<S> sequenceSourceClass) {
		return new Builder<S>(sequenceSourceClass);
	}
	
	/**
	 * Shortcut for begin with NucleotideSequenceSource.class.
	 */
	public static Builder<NucleotideSequenceSource> beginForNucleotideSequences() {
		return begin(NucleotideSequenceSource.class);
	}

	public static class Builder<S extends SequenceSource> {

		private final Class<S> sequenceSourceClass;

		private Iterable<? extends S> inputSequenceSources;

		private Comparator<? super BasicSequence> comparator;

		private boolean sequenceSourcesSorted = false;

		private boolean mergeSortedSequenceSources = false;

		private PreservePairednessMode preservePairednessMode = PreservePairednessMode.DONT_PRESERVE;

		/**
		 * By default each output list, whether built for merging or for sorting, holds up to
		 * Integer.MAX_VALUE - 1 sequences.
		 */
		private SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory = MaxSizeSortableSequenceListsBuilder.DEFAULT_FACTORY;
		
		private Activity activity = NullActivity.INSTANCE;

		private Builder(Class<S> sequenceSourceClass) {
			this.sequenceSourceClass = sequenceSourceClass;
		}

		public Builder<S> inputSequenceSources(
				Iterable<? extends S> inputSequenceSources) {
			this.inputSequenceSources = inputSequenceSources;
			return this;
		}

		public Builder<S> comparator(
				Comparator<? super BasicSequence> comparator) {
			this.comparator = comparator;
			return this;
		}

		public Builder<S> sequenceSourcesSorted(
				boolean individualSequenceSourcesSorted) {
			this.sequenceSourcesSorted = individualSequenceSourcesSorted;
			return this;
		}

		public Builder<S> mergeSequenceSources(boolean mergeSequenceSources) {
			this.mergeSortedSequenceSources = mergeSequenceSources;
			return this;
		}

		public Builder<S> preservePairednessMode(
				PreservePairednessMode preservePairnessMode) {
			// The hook runs on every call, before the new mode is stored.
			SequenceSorterAsserts
					.assertPreservePairnednessRequiresUniquePairedness();
			this.preservePairednessMode = preservePairnessMode;
			return this;
		}

		
		public Builder<S> sortableSequenceListsBuilderFactory(
				SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory) {
			this.sortableSequenceListsBuilderFactory = sortableSequenceListsBuilderFactory;
			return this;
		}
		
		public Builder<S> activity(Activity activity) {
			this.activity = activity;
			return this;
		}
		
		/**
		 * Throws IllegalStateException when the sources or comparator are missing. Other fields
		 * have defaults and are null only if a setter was given null. Each call builds a new input
		 * from the builder's current values, so the builder can be changed and reused.
		 */
		public SequenceSorterInput<S> finish() {
			if (this.inputSequenceSources == null) {
				throw new IllegalStateException(
						"Input sequence sources must be set");
			}
			if (this.comparator == null) {
				throw new IllegalStateException("Comparator must be set");
			}
			return new SequenceSorterInput<S>(this.sequenceSourceClass,
					this.inputSequenceSources, this.comparator,
					this.sequenceSourcesSorted, this.mergeSortedSequenceSources,
					this.preservePairednessMode, this.sortableSequenceListsBuilderFactory,
					this.activity);
		}

	}

	public enum PreservePairednessMode {

		DONT_PRESERVE,

		PRESERVE_TYPE,

		PRESERVE_EXACT;

		static {
			// Runs once, when the enum class is initialized.
			SequenceSorterAsserts
					.assertPreservePairnednessRequiresUniquePairedness();
		}

	}
}
