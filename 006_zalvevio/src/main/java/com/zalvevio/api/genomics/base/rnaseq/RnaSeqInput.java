package com.zalvevio.api.genomics.base.rnaseq;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperProvider;
import com.zalvevio.api.genomics.base.sequencesort.MaxSizeSortableSequenceListsBuilder;
import com.zalvevio.api.genomics.base.sequencesort.SortableSequenceListsBuilderFactory;

/**
 * Defines input to an RNA-Seq run.
 *
 */
public class RnaSeqInput {

	/**
	 * The source to input sequences.
	 */
	private final RnaSeqInputSequenceSource inputSequenceSource;

	/**
	 * Parameters
	 */
	private final RnaSeqParameters parameters;

	/**
	 * Requirements
	 */
	private final RnaSeqRequirements requirements;

	/**
	 * The given read mapper provider, possibly <code>null</code>.
	 */
	private final RnaSeqReadMapperProvider readMapperProvider;


	/**
	 * Barcode strategy to use for grouping
	 */
	private final RnaSeqBarcodeStrategy barcodeStrategyForGrouping;


	/**
	 * Barcode strategy to use for sorting, if needed
	 */
	private final RnaSeqBarcodeStrategy barcodeStrategyForSorting;

	/**
	 * If set, sorted by barcode
	 */
	private final boolean sortedByBarcode;

	/**
	 * If set, sort by barcode
	 */
	private final boolean sortByBarcode;

	/**
	 * Factory for list builder
	 */
	private final SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory;

	/**
	 * The provider of feature Ids
	 */
	private final RnaSeqFeatureIdStrategy featureIdStrategy;


	/**
	 * Create
	 * @param inputSequenceSource Source of input
	 * @param parameters Parameters
	 * @param requirements Requirements
	 * @param readMapperProvider Read mapper provider, possibly <code>null</code>
	 * @param barcodeStrategyForGrouping Barcode strategy to use for grouping
	 * @param barcodeStrategyForSorting Barcode strategy to use for sorting
	 * @param sortedByBarcode If sorted by barcode
	 * @param sortByBarcode If to sort sequences
	 * @param sortableSequenceListsBuilderFactory Factory for sorting builder
	 * @param featureIdStrategy Strategy for feature ids
	 *
	 */
	private RnaSeqInput(final RnaSeqInputSequenceSource inputSequenceSource, final RnaSeqParameters parameters,
			final RnaSeqRequirements requirements, final RnaSeqReadMapperProvider readMapperProvider,
			final RnaSeqBarcodeStrategy barcodeStrategyForGrouping, final RnaSeqBarcodeStrategy barcodeStrategyForSorting,
			final boolean sortedByBarcode, final boolean sortByBarcode,
			final SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory,
			final RnaSeqFeatureIdStrategy featureIdStrategy) {
		super();
		this.inputSequenceSource = inputSequenceSource;
		this.parameters = parameters;
		this.requirements = requirements;
		this.readMapperProvider = readMapperProvider;
		this.barcodeStrategyForGrouping = barcodeStrategyForGrouping;
		this.barcodeStrategyForSorting = barcodeStrategyForSorting;
		this.sortedByBarcode = sortedByBarcode;
		this.sortByBarcode = sortByBarcode;
		this.sortableSequenceListsBuilderFactory = sortableSequenceListsBuilderFactory;
		this.featureIdStrategy = featureIdStrategy;


	}

	/**
	 * Get the source of input sequences.
	 *
	 * @return Input sequences, not <code>null</code>
	 */
	public RnaSeqInputSequenceSource getInputSequenceSource() {
		return inputSequenceSource;
	}

	/**
	 * Get the requirements for the algorithms
	 * @return Requirements
	 */
	public RnaSeqRequirements getRequirements() {
		return this.requirements;
	}

	/**
	 * Get parameters
	 *
	 * @return Parameters, not <code>null</code>
	 */
	public RnaSeqParameters getParameters() {
		return parameters;
	}

	/**
	 * Get the read mapper provider.
	 * @return The provider or <code>null</code>
	 */
	public RnaSeqReadMapperProvider getReadMapperProvider() {
		return readMapperProvider;
	}

	/**
	 * Get barcode strategy to use for grouping.
	 * @return Get barcode strategy
	 */
	public RnaSeqBarcodeStrategy getBarcodeStrategyForGrouping() {
		return barcodeStrategyForGrouping;
	}

	/**
	 * Get barcode strategy to use for sorting.
	 * @return Get barcode strategy
	 */
	public RnaSeqBarcodeStrategy getBarcodeStrategyForSorting() {
		return barcodeStrategyForSorting;
	}

	/**
	 * Is it sorted by barcode?
	 * @return <code>true</code> means sorted by barcode
	 */
	public boolean isSortedByBarcode() {
		return sortedByBarcode;
	}

	/**
	 * Is it to be sorted by barcode?
	 * @return <code>true</code> means sort by barcode
	 */
	public boolean isSortByBarcode() {
		return sortByBarcode;
	}

	/**
	 * Get factory for the builder of sequence lists builder
	 *
	 * @return Factory
	 */
	public SortableSequenceListsBuilderFactory getSortableSequenceListsBuilderFactory() {
		return this.sortableSequenceListsBuilderFactory;
	}

	/**
	 * Get the feature Id strategy
	 * @return The strategy
	 */
	public RnaSeqFeatureIdStrategy getFeatureIdStrategy() {
		return this.featureIdStrategy;
	}

	/**
	 * Only the input source and the parameters are mandatory; every other field has a default in
	 * the builder.
	 */
	public static Builder begin() {
		return new Builder();
	}

	/**
	 * Each setter returns the builder for chaining, and a later call overwrites an earlier one.
	 * The builder stays usable after finish(), and each finish() creates a new input from the
	 * current values.
	 */
	public static class Builder {
		private RnaSeqInputSequenceSource inputSequenceSource;
		private RnaSeqParameters parameters;
		private RnaSeqRequirements requirements = RnaSeqRequirements.DEFAULT;
		/**
		 * null means no read mapper provider; RnaSeqInput passes it through unchanged and
		 * getReadMapperProvider returns null.
		 */
		private RnaSeqReadMapperProvider readMapperProvider = null;
		/**
		 * Grouping and sorting both default to the same shared strategy. Set them separately when
		 * the two need different barcodes.
		 */
		private RnaSeqBarcodeStrategy barcodeStrategyForGrouping = DefaultRnaSeqBarcodeStrategy.DEFAULT;
		private RnaSeqBarcodeStrategy barcodeStrategyForSorting = DefaultRnaSeqBarcodeStrategy.DEFAULT;
		/**
		 * sortedByBarcode states that the input already is sorted, while sortByBarcode asks for
		 * sorting. The builder does not check how the two are combined.
		 */
		private boolean sortedByBarcode = false;
		private boolean sortByBarcode = false;
		private SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory = MaxSizeSortableSequenceListsBuilder.DEFAULT_FACTORY;
		private RnaSeqFeatureIdStrategy featureIdStrategy = DefaultRnaSeqFeatureIdStrategy.DEFAULT;


		public Builder inputSequenceSource(final RnaSeqInputSequenceSource inputSequenceSource) {
			this.inputSequenceSource = inputSequenceSource;
			return this;
		}

		/**
		 * Wraps the iterable in a GivenRnaSeqInputSequenceSource. This replaces any source set
		 * earlier by inputSequenceSource, and the reverse also holds.
		 */
		public Builder inputSequences(final Iterable<? extends NucleotideSequenceSource> inputSequences) {
			this.inputSequenceSource = RnaSeqInputSequenceSource.of(inputSequences);
			return this;
		}

		public Builder parameters(final RnaSeqParameters parameters) {
			this.parameters = parameters;
			return this;
		}
		public Builder requirements(final RnaSeqRequirements requirements) {
			this.requirements = requirements;
			return this;
		}
		public Builder readMapperProvider(final RnaSeqReadMapperProvider readMapperProvider) {
			this.readMapperProvider = readMapperProvider;
			return this;
		}
		public Builder barcodeStrategyForGrouping(final RnaSeqBarcodeStrategy barcodeStrategyForGrouping) {
			this.barcodeStrategyForGrouping = barcodeStrategyForGrouping;
			return this;
		}
		public Builder barcodeStrategyForSorting(final RnaSeqBarcodeStrategy barcodeStrategyForSorting) {
			this.barcodeStrategyForSorting = barcodeStrategyForSorting;
			return this;
		}
		/**
		 * Sets the same strategy for grouping and sorting. A later call to
		 * barcodeStrategyForGrouping or barcodeStrategyForSorting overrides only that one.
		 */
		public Builder barcodeStrategy(final RnaSeqBarcodeStrategy barcodeStrategy) {
			this.barcodeStrategyForGrouping(barcodeStrategy);
			this.barcodeStrategyForSorting(barcodeStrategy);
			return this;
		}

		public Builder sortedByBarcode(final boolean sortedByBarcode) {
			this.sortedByBarcode = sortedByBarcode;
			return this;
		}

		public Builder sortByBarcode(final boolean sortByBarcode) {
			this.sortByBarcode = sortByBarcode;
			return this;
		}

		public Builder sortableSequenceListsBuilderFactory(
				final SortableSequenceListsBuilderFactory sortableSequenceListsBuilderFactory) {
			this.sortableSequenceListsBuilderFactory = sortableSequenceListsBuilderFactory;
			return this;
		}

		public Builder featureIdStrategy(final RnaSeqFeatureIdStrategy featureIdStrategy) {
			this.featureIdStrategy = featureIdStrategy;
			return this;
		}

		public RnaSeqInput finish() {
			// Only the source and the parameters are checked. Other fields set to null by a setter
			// are passed on as null.
			if (inputSequenceSource == null) {
				throw new IllegalStateException("Input sequence source must be set");
			}
			if (this.parameters == null) {
				throw new IllegalStateException("Parameters must be set");
			}
			return new RnaSeqInput(inputSequenceSource, parameters, requirements, readMapperProvider, barcodeStrategyForGrouping,
					barcodeStrategyForSorting, sortedByBarcode, sortByBarcode, sortableSequenceListsBuilderFactory, featureIdStrategy);
		}
	}
}
