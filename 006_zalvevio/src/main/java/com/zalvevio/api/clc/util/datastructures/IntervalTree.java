package com.zalvevio.api.clc.util.datastructures;

import com.zalvevio.api.base.util.TreeSortedCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An IntervalTree for segments.
 */
public final class IntervalTree implements SegmentContainer
{
	/**
	 * threshold on number of segments in a plain list before
	 * an interval tree is created
	 */
	static int plainListThreshold = 80;

	private final Node root;
	private final int start;
	private final int end;

	public IntervalTree(int start, int end)
	{
		this.start = start;
		this.end = end;

		if (end < start)
		{
			throw new IllegalArgumentException("end cannot be smaller than start");
		}
		// Rejected because the root node stores end + 1, which would overflow.
		if (end == Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("end must be smaller than Integer.MAX_VALUE");
		}
		// Nodes use an exclusive end, so the inclusive end is shifted by one.
		root = new Node(start, end + 1);
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public void add(Segment segment)
	{
		if (segment.getStart() < start || end < segment.getEnd())
		{
			throw new IllegalArgumentException("segment '" + segment + "' is out of bounds [" + start + ", " + end + "]");
		}
		root.add(segment);
	}

	public List<Segment> getSegmentsContaining(int position)
	{
		// A point query is a zero-length segment, which overlaps every segment containing
		// position, endpoints included.
		return getSegmentsOverlapping(new Segment(position, position));
	}

	public List<Segment> getSegmentsOverlapping(Segment segment)
	{
		List<Segment> segments = new ArrayList<Segment>();
		root.getSegmentsOverlapping(segment, segments, false);
		return segments;
	}

	public boolean hasSegmentsOverlapping(Segment segment)
	{
		List<Segment> segments = new ArrayList<Segment>();
		root.getSegmentsOverlapping(segment, segments, true);
		return !segments.isEmpty();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("IntervalTree[");
		root.appendToString(0, sb);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * An interval tree node.
	 * 
	 * Keeps its segments in a plain list while there are fewer than a threshold of them. After that,
	 * segments crossing mid are kept in this node, sorted by start and by end, and segments completely
	 * left or right of mid are passed on to the left or right child.
	 */
	private static final class Node
	{
		private static final Comparator<Segment> START_INC = (segment1, segment2) -> segment1.getStart()
				- segment2.getStart();
		private static final Comparator<Segment> END_DEC = (segment1, segment2) -> segment2.getEnd() - segment1.getEnd();

		// Segments start (inclusive) .. end (exclusive)
		private final int start;
		private final int mid;
		private final int end;

		// list is consistently used as
		// if (plainList != null) plainLIst may be used
		// if (plainList == null) {crossingSegment*} may be used
		private List<Segment> plainList;

		private TreeSortedCollection<Segment> crossingSegmentsStartInc;
		private TreeSortedCollection<Segment> crossingSegmentsEndDec;

		private Node leftChild;
		private Node rightChild;

		Node(int start, int end)
		{
			this.start = start;
			this.end = end;
			// Subtracting only when the signs match, and adding only when they differ, keeps the
			// intermediate value inside int range. Start 10 and end 20 give mid 15; start -3 and
			// end 4 give 1 / 2 = 0.
			if ((start >= 0 && end >= 0) || (start < 0 && end < 0))
			{
				mid = start + (end - start) / 2; // center of start,end
			} else
			{
				mid = (start + end) / 2;
			}
			plainList = new ArrayList<Segment>(plainListThreshold);
			crossingSegmentsStartInc = null;
			crossingSegmentsEndDec = null;
			leftChild = null;
			rightChild = null;
		}

		void add(Segment segment)
		{
			if (plainList != null)
			{
				if (plainList.size() < plainListThreshold)
				{
					plainList.add(segment);
				} else
				{
					// move the contents of plain list to trees and handle it as a tree request
					final List<Segment> tmp = plainList;
					// Cleared before the re-adds so the recursive calls take the tree path instead
					// of refilling the list. With the default threshold, the 81st segment triggers
					// this.
					plainList = null;
					crossingSegmentsStartInc = new TreeSortedCollection<Segment>(START_INC);
					crossingSegmentsEndDec = new TreeSortedCollection<Segment>(END_DEC);
					for (int i = 0; i < plainListThreshold; i++)
						add(tmp.get(i));
					add(segment);
				}
				return;
			}
			// use trees from now on
			if (segment.contains(mid))
			{
				crossingSegmentsStartInc.add(segment);
				crossingSegmentsEndDec.add(segment);
			} else if (segment.getEnd() < mid)
			{
				if (leftChild == null)
					leftChild = new Node(start, mid);
				leftChild.add(segment);
			} else
			{
				if (rightChild == null)
					rightChild = new Node(mid, end);
				rightChild.add(segment);
			}
		}

		void getSegmentsOverlapping(Segment segment, List<Segment> overlappingSegments,
				boolean stopAfterFirstOverlap)
		{
			if (plainList != null)
			{
				for (int n = plainList.size(), i = 0; i < n; i++)
				{
					if (plainList.get(i).overlaps(segment))
					{
						overlappingSegments.add(plainList.get(i));
						if (stopAfterFirstOverlap)
							return;
					}
				}
			} else if (segment.getEnd() < mid)
			{
				// completely left of mid - only begins are conclusive
				if (leftChild != null)
				{
					leftChild.getSegmentsOverlapping(segment, overlappingSegments, stopAfterFirstOverlap);
					if (stopAfterFirstOverlap && !overlappingSegments.isEmpty())
						return;
				}
				// Every crossing segment reaches past this query, so only its start decides
				// overlap, and the scan by increasing start stops at the first one starting too
				// late. A zero-length query at p also matches a segment starting at p, hence p +
				// 1.
				int queryPosition = segment.length() > 0 ? segment.getEnd() : segment.getEnd() + 1;
				addCrossingSegmentsStartBeforeElementToList(queryPosition, overlappingSegments,
						stopAfterFirstOverlap);
			} else if (mid < segment.getStart())
			{
				// completely right of center - only ends are conclusive
				int queryPosition = segment.length() > 0 ? segment.getStart() : segment.getStart() - 1;
				addCrossingSegmentsEndAfterElementToList(queryPosition, overlappingSegments, stopAfterFirstOverlap);
				if (stopAfterFirstOverlap && !overlappingSegments.isEmpty())
					return;
				if (rightChild != null)
					rightChild.getSegmentsOverlapping(segment, overlappingSegments, stopAfterFirstOverlap);
			} else
			{
				// here, we have
				// mid >= segment.start && segment.end >= mid
				// need to check all values, and left and right child
				if (leftChild != null)
				{
					leftChild.getSegmentsOverlapping(segment, overlappingSegments, stopAfterFirstOverlap);
					if (stopAfterFirstOverlap && !overlappingSegments.isEmpty())
						return;
				}
				// The query spans mid, so every crossing segment is tested directly.
				for (Segment crossingSegment : crossingSegmentsStartInc)
					if (crossingSegment.overlaps(segment))
					{
						overlappingSegments.add(crossingSegment);
						if (stopAfterFirstOverlap)
							return;
					}
				if (rightChild != null)
					rightChild.getSegmentsOverlapping(segment, overlappingSegments, stopAfterFirstOverlap);
			}
		}

		private void addCrossingSegmentsStartBeforeElementToList(int position, List<Segment> overlappingSegments,
				boolean stopAfterFirstOverlap)
		{
			Iterator<Segment> ascendingIterator = crossingSegmentsStartInc.iterator();
			Segment s;
			while (ascendingIterator.hasNext())
			{
				s = ascendingIterator.next();
				if (s.getStart() >= position)
					break;
				overlappingSegments.add(s);
				if (stopAfterFirstOverlap)
					return;
			}
		}

		private void addCrossingSegmentsEndAfterElementToList(int position, List<Segment> overlappingSegments,
				boolean stopAfterFirstOverlap)
		{
			Iterator<Segment> ascendingIterator = crossingSegmentsEndDec.iterator();
			Segment s;
			while (ascendingIterator.hasNext())
			{
				s = ascendingIterator.next();
				if (s.getEnd() <= position)
					break;
				overlappingSegments.add(s);
				if (stopAfterFirstOverlap)
					return;
			}
		}

		void appendToString(int indent, StringBuffer sb)
		{
			ensureSpaces(indent * 3);
			sb.append(spaces, 0, indent * 3).append(this);
			if (leftChild != null)
			{
				sb.append("\n");
				leftChild.appendToString(indent + 1, sb);
			}
			if (rightChild != null)
			{
				sb.append("\n");
				rightChild.appendToString(indent + 1, sb);
			}
		}

		private static char[] spaces = new char[0];

		private static void ensureSpaces(int length)
		{
			// Capacity grows 0, 1, 3, 7, ... until it covers length. The array is shared by all
			// nodes.
			while (length > spaces.length)
			{
				spaces = new char[2 * spaces.length + 1];
				Arrays.fill(spaces, ' ');
			}
		}

		public String toString()
		{
			return "Node[" + start + ", " + end + ", "
					+ (plainList != null ? plainList.toString() : crossingSegmentsStartInc + ", "
							+ crossingSegmentsEndDec)
					+ "]";
		}
	}
}
