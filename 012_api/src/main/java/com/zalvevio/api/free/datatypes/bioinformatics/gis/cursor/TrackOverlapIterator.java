/*
 * For each item of a main cursor, collects the items of every overlap cursor that overlap it,
 * optionally widened by windowFlankSize on each side, into a TrackOverlapElement. Each overlap
 * track keeps one lookahead item in candidates and a buffer of already-read items that may still
 * overlap later main items. findNext trims each buffer, pulls new candidates and filters the
 * buffer for the current main item. The iterator works one main item ahead, and a track stops
 * being read at the first candidate past the window, so tracks are expected in start order.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import com.zalvevio.api.base.misc.Cleanupable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class TrackOverlapIterator<I> implements Iterator<TrackOverlapElement<I>>, Cleanupable {
	List<TrackCursor<?>> cursors=new ArrayList<>();
	/**
	 * Lookahead for each track, null once that track's cursor is used up.
	 */
	List<TrackItem<?>> candidates=new ArrayList<>();
	final TrackCursor<I> mainCursor;
	TrackItem<I> nextMainItem=null;
	List<Iterator<TrackItem<?>>> nextOverlapping;
	/**
	 * Items of each track that overlapped some main item and have not yet fallen behind the
	 * window.
	 */
	List<List<TrackItem<?>>> overlapping=new ArrayList<>();
	final int noOfParameterTracks;
	final int windowFlankSize;

	public TrackOverlapIterator(final TrackCursor<I> mainCursor, final List<TrackCursor<?>> overlapCursors) {
    this(0, mainCursor, overlapCursors);
	}

  public TrackOverlapIterator(final int windowFlankSize, final TrackCursor<I> mainCursor, final List<TrackCursor<?>> overlapCursors) {
    super();
    this.windowFlankSize = windowFlankSize;
    this.mainCursor=mainCursor;
    this.noOfParameterTracks	=overlapCursors.size();
    for (final TrackCursor<?> cursor : overlapCursors) {
      cursors.add(cursor);
      if(cursor.hasNext()) {
        candidates.add(cursor.next());
      } else {
        candidates.add(null);
      }
      overlapping.add(new ArrayList<TrackItem<?>>());
    }
    findNext();
  }

	public TrackOverlapIterator(final TrackCursor<I> mainCursor, final TrackCursor<?>... overlapCursors) {
    this(0, mainCursor, overlapCursors);
  }

  public TrackOverlapIterator(final int windowFlankSize, final TrackCursor<I> mainCursor, final TrackCursor<?>... overlapCursors) {
		this(windowFlankSize, mainCursor, Arrays.asList(overlapCursors));
	}

	@Override
	public boolean hasNext() {
		return nextMainItem!=null;
	}

	@Override
	public TrackOverlapElement<I> next() {
		if(nextMainItem==null) {
			throw new NoSuchElementException();
		}
		// The element takes the iterators built for this item before findNext replaces them.
		TrackOverlapElement<I> res=new TrackOverlapElement<I>(nextMainItem, nextOverlapping);
		findNext();
		return res;
	}

	public void closeAllCursors() {
		mainCursor.close();
		for (TrackCursor<?> cursor : cursors) {
			cursor.close();
		}
	}

	private void findNext() {
		nextMainItem=null;
		nextOverlapping=null;
		while(mainCursor.hasNext() && nextMainItem==null) {
			nextMainItem=mainCursor.next();
			removeNotOverlapping();
			findNewOverlapping();
			List<Iterator<TrackItem<?>>> filtered=new ArrayList<>(noOfParameterTracks);
			for (int i = 0; i < noOfParameterTracks; i++) {
				Iterator<TrackItem<?>> filterOverlapping = filterOverlapping(i);
				filtered.add(filterOverlapping);
			}
			nextOverlapping=filtered;
		}
	}

	private void findNewOverlapping() {
		for (int i = 0; i < noOfParameterTracks; i++) {
			findNewOverlapping(i);
		}
	}

	private void findNewOverlapping(final int trackNumber) {
		TrackItem<?> nextCandidate=candidates.get(trackNumber);
		while(nextCandidate!=null) {
			if(overlaps(nextMainItem, nextCandidate)) {
				overlapping.get(trackNumber).add(nextCandidate);
			} else if(nextCandidate.getStart()>=nextMainItem.getEnd()+windowFlankSize) {
				return;
			}
			nextCandidate=null;
			if (cursors.get(trackNumber) instanceof TrackCursorMoveToPosition) {
				@SuppressWarnings("unchecked")
				TrackCursorMoveToPosition<?> cursor=(TrackCursorMoveToPosition<?>) cursors.get(trackNumber);
				cursor.moveToPosition(nextMainItem.getStart());
			}
			if(cursors.get(trackNumber).hasNext()) {
				nextCandidate=cursors.get(trackNumber).next();
			}
			candidates.set(trackNumber, nextCandidate);
		}
	}

	private void removeNotOverlapping(final int trackNumber) {
		List<TrackItem<?>> list = overlapping.get(trackNumber);
		List<TrackItem<?>> filteredList=list;
		boolean hasRemoved=false;
		int itemIndex=0;
		for (TrackItem<?> item : list) {
			// Drops items that end more than windowFlankSize before the main start. For example,
			// with flank 0, main start 15 and buffered ends 5, 12 and 30, only the item ending at
			// 30 is kept. The list is copied only at the first removal, so nothing is added to the
			// list being iterated.
			boolean toRemove=nextMainItem.getStart()-windowFlankSize>item.getEnd();
			if(hasRemoved) {
				if(!toRemove) {
					filteredList.add(item);
				}
			} else {
				if(toRemove) {
					filteredList=new ArrayList<>(list.size());
					filteredList.addAll(list.subList(0, itemIndex));
					hasRemoved=true;
				}
			}
			itemIndex++;
		}
		overlapping.set(trackNumber, filteredList);
	}

	private void removeNotOverlapping() {
		for (int i = 0; i < noOfParameterTracks ; i++) {
			removeNotOverlapping(i);
		}
	}

	/**
	 * Tests half-open ranges widened by windowFlankSize, and also accepts a zero-length item
	 * touching either end of the other. Example: with flank 0, [10,20] and [20,20] fail the first
	 * test but pass the second. The widened test gives the same answer with the arguments swapped.
	 */
	private boolean overlaps(TrackItem<?> first, TrackItem<?> second) {
		if (first.getStart() - windowFlankSize < second.getEnd() &&
				second.getStart() < first.getEnd() + windowFlankSize) {
			return true;
		} else if (second.getStart() == second.getEnd() && (second.getStart() == first.getStart() || second.getStart() == first.getEnd())) {
			return true;
		} else if (first.getStart() == first.getEnd() && (second.getStart() == first.getStart() || first.getStart() == second.getEnd())) {
			return true;
		}
		return false;
	}

	/**
	 * The buffer can hold items that overlapped an earlier main item but not this one. For
	 * example, [50,60], read for main [0,100], does not overlap a later main [10,20], yet stays
	 * buffered because it ends after 10.
	 */
	private Iterator<TrackItem<?>> filterOverlapping(int trackNumber) {
		List<TrackItem<?>> list=overlapping.get(trackNumber);
		List<TrackItem<?>> res=new ArrayList<>(list.size());
		for (TrackItem<?> item : list) {
			if(overlaps(item, nextMainItem)) {
				res.add(item);
			}
		}
		return res.iterator();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cleanup() {
		closeAllCursors();
	}
}
