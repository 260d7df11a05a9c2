package com.zalvevio.main.base.algo.sequence.split.metadata;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetter;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetters;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A bridge between {@link SequenceList SequenceLists} and other representations of metadata.
 */
public class MetadataGenerator {

	/**
	 * Extracts metadata from the {@code input} {@link SequenceList SequenceLists}, and calls the appropriate
	 * {@link MetadataGeneratorCallback} methods.
	 * <p>
	 * The order of the columns and the order of the values in each row is defined by
	 * {@link SequencePropertyGetters#getSequencePropertyGetters(Collection) getSequencePropertyGetters}. The columns
	 * must have a non-{@code null} value in every row, in order to ensure consistency in the output tables of different
	 * implementations of the {@link MetadataGeneratorCallback}.
	 *
	 * @param inputSequenceLists
	 *            SequenceLists to extract metadata from
	 * @param outputSequenceLists
	 *            SequenceLists that can be associated with rows in some (unspecified and implementation-specific)
	 *            table.
	 * @param callback
	 *            the callback that is notified about the metadata that will appear in tables
	 * @param activity
	 *            to display progress and get cancel signals
	 * @throws InterruptedException
	 *             if activity or any thread interruption causes the metadata transfer to stop before it is complete
	 */
	public static void generate(final List<? extends SequenceList> inputSequenceLists,
			final List<? extends SequenceList> outputSequenceLists, final MetadataGeneratorCallback callback,
			final Activity activity) throws InterruptedException {

		// Getters come from the input lists but are applied to the output lists, so a column can
		// only appear if some input list has that property.
		final Collection<? extends SequencePropertyGetter> getters = SequencePropertyGetters
				.getSequencePropertyGetters(inputSequenceLists);
		for (final SequenceList outputSequenceList : outputSequenceLists) {

			// Each output list gets an equal share of progress, e.g. 4 lists give 0.25 each. With
			// no output lists the loop body never runs.
			final Activity subActivity = activity.getChildActivity(1.0 / outputSequenceLists.size());
			subActivity.setCurrentActivity("Gathering metadata for " + outputSequenceList.getName());
			// The map holds only the getters whose value is non-null and identical for every
			// sequence in this list.
			final Map<SequencePropertyGetter, String> getterToUniqueValue = getGetterToUniqueValue(outputSequenceList,
					getters, activity);

			final MetadataGeneratorCallback.MetadataForSequenceListCallback forSequenceList = callback
					.beginForSequenceList(outputSequenceList);
			// Iterating the getters rather than the map keeps the cells in getter order.
			for (final SequencePropertyGetter getter : getters) {

				final String value = getterToUniqueValue.get(getter);
				// A getter without a single shared value gives no cell, so different lists can
				// report different columns.
				if (value != null) {
					forSequenceList.cell(getter.getName(), value);
				}
			}
			forSequenceList.endForSequenceList();
			subActivity.setProgress(1.0);
			subActivity.checkStop();
		}
	}

	/**
	 * Gets a {@link Map} containing a subset of the {@code getters} as keys, where {@link SequencePropertyGetter} has a
	 * non-{@code null} unique value in the return value of {@link SequencePropertyGetter#getValue(SingleSequenceSource)
	 * getValue}.
	 *
	 * @param sequenceList
	 *            obtains {@link SingleSequenceSource} objects from this object; the {@code getters} are applied to
	 *            these objects when generating the returned {@code Map}
	 * @param getters
	 *            the subset of these getters that satisfies the requirements in the description are returned as keys in
	 *            the output
	 * @return a Map containing a subset of getters. The map is empty if no getters satisfy the requirements in the
	 *         description.
	 */
	private static Map<SequencePropertyGetter, String> getGetterToUniqueValue(final SequenceList sequenceList,
			final Collection<? extends SequencePropertyGetter> getters, final Activity activity)
			throws InterruptedException {

		final Map<SequencePropertyGetter, String> getterToUniqueValue = new LinkedHashMap<>();
		// Working copy that shrinks as getters are rejected; LinkedHashSet keeps getter order and
		// supports removal through the iterator.
		final Collection<? extends SequencePropertyGetter> gettersToUse = new LinkedHashSet<>(getters);

		// An empty list never enters the loop and yields an empty map.
		for (int sequenceIndex = 0, sequenceCount = sequenceList.size(); sequenceIndex < sequenceCount; sequenceIndex++) {

			final SingleSequenceSource sss = SingleSequenceSource.of(sequenceList, sequenceIndex);

			for (final Iterator<? extends SequencePropertyGetter> gettersToUseIterator = gettersToUse
					.iterator(); gettersToUseIterator.hasNext();) {

				final SequencePropertyGetter getter = gettersToUseIterator.next();

				final boolean isRemovalCandidate;

				// Only getters still in use are called, so a rejected getter costs nothing for
				// later sequences.
				final String incomingValue = getter.getValue(sss);
				if (incomingValue != null) {

					final String existingValue = getterToUniqueValue.get(getter);
					if (existingValue != null) {
						// It's possible for the getter to produce different values for different sequences inside the
						// same SequenceList -- we reject those getters and remove them from the result
						if (!existingValue.equals(incomingValue)) {
							isRemovalCandidate = true;
						} else {
							isRemovalCandidate = false;
						}
					} else {
						// the incoming value is the first value we see, so we store it
						getterToUniqueValue.put(getter, incomingValue);
						isRemovalCandidate = false;
					}
				} else {
					// the getter returned a null value, so we never want that getter in the result
					isRemovalCandidate = true;
				}
				if (isRemovalCandidate) {
					getterToUniqueValue.remove(getter);
					// Removing through the iterator avoids ConcurrentModificationException while
					// the set is being iterated.
					gettersToUseIterator.remove();
				}
			}
			// No getter is left, so there is no need to look at the remaining sequences
			if (gettersToUse.isEmpty()) {
				return Collections.emptyMap();
			}
			// Progress and cancellation are checked on sequence 0 and every 65535th after it, e.g.
			// 0, 65535, 131070, to keep the cost per sequence low.
			if (sequenceIndex % 65535 == 0) {
				activity.setProgress(sequenceIndex, sequenceCount);
				activity.checkStop();
			}
		}

		return getterToUniqueValue;
	}
}
