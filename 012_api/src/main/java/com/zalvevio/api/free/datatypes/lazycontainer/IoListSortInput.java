package com.zalvevio.api.free.datatypes.lazycontainer;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;

import java.util.Comparator;

/**
 * The IoListSortInput is a builder/parameter object for IoList sorting.
 */
public class IoListSortInput<E> {

	/**
	 * The comparator for the sorting.
	 */
	private final Comparator<? super E> comparator;

	/**
	 * The sorting visitor.
	 */
	private final IoList.SortingVisitor<? super E> sortingVisitor;

	/**
	 * The activity to use.
	 */
	private final Activity activity;

	/**
	 * Whether the sort must be stable or not.
	 */
	private final boolean mustBeStable;

	/**
	 * Constructs the sort input.
	 */
	public IoListSortInput(final Comparator<? super E> comparator, final IoList.SortingVisitor<? super E> sortingVisitor, final Activity activity, final boolean mustBeStable) {
		// Values are stored as given, with no null checks. Only the builder supplies a default
		// activity.
		this.comparator = comparator;
		this.sortingVisitor = sortingVisitor;
		this.activity = activity;
		this.mustBeStable = mustBeStable;
	}

	/**
	 * The comparator for the sorting.
	 */
	public Comparator<? super E> getComparator() {
		return comparator;
	}

	/**
	 * The sorting visitor.
	 */
	public IoList.SortingVisitor<? super E> getSortingVisitor() {
		return sortingVisitor;
	}

	/**
	 * The activity to use.
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Whether the sort must be stable or not.
	 */
	public boolean isMustBeStable() {
		return mustBeStable;
	}

	/**
	 * Starts a builder; any setting left unset keeps the Builder's default.
	 */
	public static <E> Builder<E> begin() {
		return new Builder<E>();
	}


	/**
	 * The builder for IoListSortInput.
	 */
	public static class Builder<E> {

		/**
		 * The comparator for the sorting.
		 */
		private Comparator<? super E> comparator;

		/**
		 * The sorting visitor.
		 */
		private IoList.SortingVisitor<? super E> sortingVisitor;

		/**
		 * The activity to use.
		 */
		private Activity activity = NullActivity.INSTANCE;

		/**
		 * Whether the sort must be stable or not.
		 */
		private boolean mustBeStable;

		public Builder<E> comparator(final Comparator<? super E> comparator) {
			this.comparator = comparator;
			return this;
		}

		public Builder<E> sortingVisitor(final IoList.SortingVisitor<? super E> sortingVisitor) {
			this.sortingVisitor = sortingVisitor;
			return this;
		}

		public Builder<E> activity(final Activity activity) {
			this.activity = activity;
			return this;
		}

		/**
		 * Stability can only be switched on; a builder cannot turn it off again.
		 */
		public Builder<E> mustBeStable() {
			this.mustBeStable = true;
			return this;
		}

		/**
		 * An unset comparator or sortingVisitor is passed as null. activity stays
		 * NullActivity.INSTANCE unless activity(...) was called, possibly with null.
		 */
		public IoListSortInput<E> finish() {
			return new IoListSortInput<E>(comparator, sortingVisitor, activity, mustBeStable);
		}

	}
}
