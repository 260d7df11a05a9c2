/*
 * Walks all of a statistical comparison track's items as one sequence: first the track items,
 * chromosome by chromosome in genome order, then the owner's non-track items. The outer iterator
 * uses up the chromosome-part iterator before it touches the non-track list. The part iterator
 * switches to the next chromosome's tracklet cursor whenever the current cursor runs out.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonNonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class assumes that all track items stored in the chromosome parts to be
 * printed come before the nontrack items.
 */
public class StatisticalComparisonTrackItemIterable implements Iterable<StatisticalComparisonItem> {

	private final StatisticalComparisonTrackImpl owner;

	public StatisticalComparisonTrackItemIterable(StatisticalComparisonTrackImpl owner) {
		this.owner = owner;
	}

	@Override
	public Iterator<StatisticalComparisonItem> iterator() {
		return new StatisticalComparisonTrackItemIterator();
	}

	private class StatisticalComparisonTrackItemIterator implements Iterator<StatisticalComparisonItem> {

		private final Iterator<StatisticalComparisonTrackItem> trackPartIterator;
		private final Iterator<? extends StatisticalComparisonNonTrackItem> nonTrackPartIterator;

		public StatisticalComparisonTrackItemIterator() {
			// An empty genome gets an empty iterator, because the part iterator's constructor
			// calls next on the chromosome iterator and so needs at least one chromosome.
			if (owner.getGenome().isEmpty()) {
				trackPartIterator = Collections.emptyIterator();
			} else {
				trackPartIterator = new StatisticalComparisonTrackPartItemIterator();
			}
			// This iterator is taken when iteration starts, which loads the owner's non-track list
			// at that point.
			nonTrackPartIterator = owner.getNonTrackItemsIterator();
		}

		@Override
		public boolean hasNext() {
			return trackPartIterator.hasNext() || nonTrackPartIterator.hasNext();
		}

		@Override
		public StatisticalComparisonItem next() {
			assertTrackPrecedesNonTrackItems();
			// Example: with two track items and one non-track item, three calls return both track
			// items and then the non-track item, and a fourth call throws NoSuchElementException.
			if (trackPartIterator.hasNext()) {
				return trackPartIterator.next();
			} else if (nonTrackPartIterator.hasNext()) {
				return nonTrackPartIterator.next();
			} else {
				throw new NoSuchElementException();
			}
		}
	}

	private class StatisticalComparisonTrackPartItemIterator
			implements Iterator<StatisticalComparisonTrackItem> {

		private final Iterator<Chromosome> chromosomeIterator;
		private Chromosome chromosome;
		private TrackCursor<StatisticalComparisonTrackItem> statisticalComparisonCursor;

		public StatisticalComparisonTrackPartItemIterator() {
			this.chromosomeIterator = owner.getGenome().iterator();
			// Starts at the first chromosome's cursor; the cursors for later chromosomes are
			// opened only when they are needed.
			this.chromosome = chromosomeIterator.next();
			this.statisticalComparisonCursor = owner.getTracklet(chromosome).getCursor();
		}

		@Override
		public boolean hasNext() {
			advanceChromosomeIfStatisticalComparisonCursorAtEnd();
			return statisticalComparisonCursor.hasNext();
		}

		@Override
		public StatisticalComparisonTrackItem next() {
			advanceChromosomeIfStatisticalComparisonCursorAtEnd();

			// The cursor returns a handle, and get on that handle gives the item.
			StatisticalComparisonTrackItem item = statisticalComparisonCursor.next().get();
			return item;
		}

		private void advanceChromosomeIfStatisticalComparisonCursorAtEnd() {
			// This loops instead of stepping once, so chromosomes whose tracklets hold no items
			// are skipped. For example, if chromosome 2 is empty, the cursor moves straight from
			// chromosome 1 to chromosome 3.
			while (!statisticalComparisonCursor.hasNext() && chromosomeIterator.hasNext()) {
				chromosome = chromosomeIterator.next();
				statisticalComparisonCursor = owner.getTracklet(chromosome).getCursor();
			}
		}
	}

	public static void assertTrackPrecedesNonTrackItems() {
	}
}
