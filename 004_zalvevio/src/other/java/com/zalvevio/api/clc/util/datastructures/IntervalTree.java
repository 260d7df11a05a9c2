package com.zalvevio.api.clc.util.datastructures;

import com.zalvevio.api.base.util.TreeSortedCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stores information about Segments for fast access.
 *
 * The tree structure consist of nodes storing a (half open) range, non-leaf nodes are
 * split on the middle of that range and leaf nodes contain plain lists of segments.
 * If any segment spans the split, it is stored in the two collections <code>crossingSegmentsStartInc</code>
 * and <code>crossingSegmentsEndDec</code> in the current node. This will make it possible to answer
 * whether segments are contained in defined ranges efficiently.
 *
 * Segments are inserted using <code>add(Segment)</code>. Iteration is done by using
 * get methods.
 */
public final class IntervalTree implements SegmentContainer
{
    /**
     * Segments a node keeps in a plain list; the next add after this many builds the crossing
     * trees and child nodes.
     */
    static int plainListThreshold = 80;

    private final Node root;
    private final int start, end;

    /**
     * Constructs and initializes an <code>IntervalTree</code> with the given bounds.
     *
     * @param start start of range.
     * @param end end of range.
     */
    public IntervalTree(int start, int end)
    {
    	this.start = start;
    	this.end = end;

    	if (end < start) throw new IllegalArgumentException("end cannot be smaller than start");
        // end + 1 becomes the exclusive bound of the root node and would overflow at
        // Integer.MAX_VALUE.
        if (end == Integer.MAX_VALUE) throw new IllegalArgumentException("end must be smaller than Integer.MAX_VALUE");

    	// Nodes use half-open ranges, so the inclusive [start, end] becomes [start, end + 1).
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
    	// Segment ends are inclusive, so a segment may end exactly at end.
    	if (segment.getStart() < start || end < segment.getEnd()) throw new IllegalArgumentException("segment '" + segment + "' is out of bounds [" + start + ", " + end + "]");

    	root.add(segment);
    }

    public List<Segment> getSegmentsContaining(int pos)
    {
        // overlaps treats a zero-length segment as a point, so this returns every segment with
        // start <= pos <= end.
        return getSegmentsOverlapping(new Segment(pos, pos));
    }

    public List<Segment> getSegmentsOverlapping(Segment segment)
    {
    	List<Segment> res = new ArrayList<Segment>();

    	root.getSegmentsOverlapping(segment, res);

    	return res;
    }

    /**
     * Internal representation used for fast query but slowish construction.
     */
    private static final class Node
    {
    	// ---------------------------------------------------------------------
    	//  Properties
    	// ---------------------------------------------------------------------
		private final int start, mid, end;
		/**
		 * plainList is non-null only until the plainListThreshold is met, when the two
		 * trees are built and the list added to these.
		 */
		private List<Segment> plainList;
		private TreeSortedCollection<Segment> crossingSegmentsStartInc;
		private TreeSortedCollection<Segment> crossingSegmentsEndDec;
		private Node leftChild, rightChild;

		/**
		 * Ascending start and descending end order let the range scans below stop at the first
		 * element out of range.
		 */
		private static final Comparator<Segment> START_INC =
			(Segment s1, Segment s2) -> s1.getStart() - s2.getStart();
		private static final Comparator<Segment> END_DEC =
			(Segment s1, Segment s2) -> s2.getEnd() - s1.getEnd();

		// ---------------------------------------------------------------------
    	//  Construction
    	// ---------------------------------------------------------------------

    	Node(int start, int end)
		{
    	    this.start = start;
    	    this.end = end;

            /*
             * Must correctly handle ranges crossing 0.
             *
             * When both numbers have the same sign the difference cannot overflow,
             * so it is used. Otherwise the sum cannot overflow.
             *
             * The half open range [-1,2) is handled in the second case,
             * the result is 0.
             */
            if (start >= 0 && end >= 0 || start < 0 && end < 0)
                mid = start + (end - start) / 2;
            else
                mid = (start + end) / 2;

			plainList = new ArrayList<Segment>(plainListThreshold);

    		crossingSegmentsStartInc = null;
    		crossingSegmentsEndDec = null;

    		leftChild = null;
    		rightChild = null;
		}
    	// ---------------------------------------------------------------------
    	//  Adding and getting segments
    	// ---------------------------------------------------------------------

    	/**
    	 * Add this segment to the internal structure.
    	 *
    	 * If the size of the plain list reaches the plainListThreshold, the crossing
    	 * trees <code>crossingSegmentsStartInc</code> and <code>crossingSegmentsEndDec</code>
    	 * are set up and the listed segments are added again.
    	 */
    	void add(Segment segment)
    	{
    		// If list not null we haven't initialized the crossing trees yet.
    		if (plainList != null)
			{
				if (plainList.size() < plainListThreshold) plainList.add(segment);
				else
				{
					// plainList is set to null before the segments are added again, so the
					// recursive add calls route through mid instead of landing back in the list.
					List<Segment> segments = plainList;

					plainList = null;

					crossingSegmentsStartInc = new TreeSortedCollection<Segment>(START_INC);
					crossingSegmentsEndDec = new TreeSortedCollection<Segment>(END_DEC);

					for (int i = 0; i < plainListThreshold; i++)
						add(segments.get(i));

					add(segment);
				}

				return;
			}

            // Segment.contains is inclusive, so a segment touching mid stays in this node; any
            // other segment lies wholly left (end < mid) or wholly right (start > mid).
            if (segment.contains(mid))
    		{
    			crossingSegmentsStartInc.add(segment);
    			crossingSegmentsEndDec.add(segment);
    		}
    		else if (segment.getEnd() < mid)
    		{
    			// Children are made on demand; left covers [start, mid) and right [mid, end).
    			// Example: root [0, 11) has mid 5, children [0, 5) and [5, 11).
    			if (leftChild == null) leftChild = new Node(start, mid);
    			leftChild.add(segment);
    		}
    		else
    		{
				if (rightChild == null) rightChild = new Node(mid, end);
    			rightChild.add(segment);
    		}
    	}

		/**
		 * Adds all segments contained in this node overlapping the query segment to the given list.
		 *
		 * @param query
		 * @param res
		 */
    	void getSegmentsOverlapping(Segment query, List<Segment> res)
		{
    		// If list not null we haven't initialized the crossing trees yet.
			if (plainList != null)
    		{
    			int size = plainList.size();

    			for (int i = 0; i < size; i++)
    				if (plainList.get(i).overlaps(query))
    					res.add(plainList.get(i));

    			return;
    		}

			// Search left side if query segment ends before mid. Query the crossing elements.
    		if (query.getEnd() < mid)
    		{
				// Crossing tree elements with start >= query.end are not overlapping.
				// Length zero query segments are special cased.

    			if (leftChild != null) leftChild.getSegmentsOverlapping(query, res);

    			// Every crossing segment holds mid, so it ends after the query and overlaps only
    			// if it starts before the query end. For a point query at p the bound is p + 1, so
    			// a segment starting at p still counts.
    			addCrossingSegmentsStartBeforeElementToList((query.length() > 0) ? query.getEnd() :
						(query.getEnd() + 1), res);
    		}
    		// Query segment inside right half.
			// Crossing tree elements with end <= query.start are not overlapping.
    		// Length zero query segments are special cased.
    		else if (mid < query.getStart())
    		{
				// Crossing segments start at or before mid, below the query start, so only their
				// end matters. For a point query at p the bound is p - 1, so a segment ending at p
				// is kept.
				addCrossingSegmentsEndAfterElementToList((query.length() > 0) ? query.getStart() :
						(query.getStart() - 1), res);

    			if (rightChild != null) rightChild.getSegmentsOverlapping(query, res);
    		}
    		else
    		{
    			// The query covers mid, so both children are searched and the whole crossing set
    			// is added with no bound.
    			if (leftChild != null) leftChild.getSegmentsOverlapping(query, res);
    			res.addAll(crossingSegmentsStartInc);
    			if (rightChild != null) rightChild.getSegmentsOverlapping(query, res);
    		}
		}

		/*
		 * Adds elements from <code>crossingSegmentsStartInc</code> to list, terminating
		 * at the first element with start >= pos.
		 */
		private void addCrossingSegmentsStartBeforeElementToList(int pos, List<Segment> list)
		{
			// Relies on ascending start order: every element after the first with start >= pos
			// also has start >= pos.
			for (Segment s : crossingSegmentsStartInc)
				if (s.getStart() >= pos) break;
				else list.add(s);
		}

		/*
		 * Adds elements from <code>crossingSegmentsEndDec</code> to list, terminating
		 * at the first element with end <= pos.
		 */
		private void addCrossingSegmentsEndAfterElementToList(int pos, List<Segment> list)
		{
			// Relies on descending end order: every element after the first with end <= pos also
			// has end <= pos.
			for (Segment s : crossingSegmentsEndDec)
				if (s.getEnd() <= pos) break;
				else list.add(s);
		}

        void appendToString(int level, StringBuffer sb)
        {
            ensureSpaces(level * 3);

            sb.append(spaces, 0, level * 3).append(this);

            if (leftChild != null)
            {
                sb.append("\n");

                leftChild.appendToString(level + 1, sb);
            }

            if (rightChild != null)
            {
                sb.append("\n");

                rightChild.appendToString(level + 1, sb);
            }
        }

        private static char[] spaces = new char[0];

        private static void ensureSpaces(int max)
        {
            while (max > spaces.length)
            {
                // Grows 0, 1, 3, 7, 15 and so on until the length is at least max; each level is
                // indented three spaces.
                spaces = new char[2 * spaces.length + 1];
                Arrays.fill(spaces, ' ');
            }
        }

        public String toString()
        {
            return "Node[" + start + ", " + end + ", " + (plainList != null ? plainList.toString() : crossingSegmentsStartInc + ", " + crossingSegmentsEndDec) + "]";
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("IntervalTree[");

        root.appendToString(0, sb);

        sb.append("]");

        return sb.toString();
    }
}
