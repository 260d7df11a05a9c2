/*
 * Stores integer segments within a fixed closed range and finds those that contain a point or
 * overlap a query segment. Each node keeps a plain list of up to 80 segments. When the 81st
 * arrives, the node re-sorts its segments around its midpoint. Segments containing the midpoint go
 * into two sorted collections, one by ascending start and one by descending end. Other segments go
 * to child nodes that are created on demand. Queries read a plain list linearly; otherwise they
 * descend only to the sides of the midpoint that the query reaches.
 */
package com.zalvevio.api.clc.util.datastructures;

import com.zalvevio.api.base.util.SortedCollection;
import com.zalvevio.api.base.util.TreeSortedCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class IntervalTree implements SegmentContainer
{
    private final Node root;
    private final int start, end;

    public IntervalTree(final int start, final int end)
    {
        this.start = start;
        this.end = end;
        if (end < start)
            throw new IllegalArgumentException("end cannot be smaller than start");
        if (end == Integer.MAX_VALUE)
            throw new IllegalArgumentException("end must be smaller than Integer.MAX_VALUE");
        // The root spans end+1 so the last valid position lies inside it; this is why end must be
        // below Integer.MAX_VALUE, since end+1 would overflow.
        root = new Node(start,end+1);
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public void add(final Segment segment)
    {
        // Both bounds are inclusive, so a segment may start at start and end at end.
        if (start <=  segment.getStart()  &&  segment.getEnd() <= end )
            root.add(segment);
        else
            throw new IllegalArgumentException("segment '" + segment + "' is out of bounds [" + start + ", " + end + "]");
    }

    public List<Segment> getSegmentsContaining(final int pos)
    {
        // A zero-length segment is a single point, and Segment.overlaps treats it as point
        // containment.
        final Segment singleton = new Segment(pos, pos);
        return getSegmentsOverlapping(singleton);
    }

    public List<Segment> getSegmentsOverlapping(final Segment segment)
    {
        final List<Segment> segments = new ArrayList<Segment>();
        root.getSegmentsOverlapping(segment, segments);
        return segments;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("IntervalTree[");
        root.appendToString(0, sb);
        sb.append("]");
        return sb.toString();
    }

    private static final class Node
    {
        private static final Comparator<Segment> START_INC = new Comparator<Segment>() {public int compare(Segment x, Segment y)
        {
            // Orders crossing segments by start, smallest first, as the key for the left-hand
            // query.
            return x.getStart() - y.getStart();
        }};
        private static final Comparator<Segment> END_DEC = new Comparator<Segment>() {public int compare(Segment x, Segment y)
        {
            // Orders crossing segments by end, largest first, as the key for the right-hand query.
            return y.getEnd() - x.getEnd();
        }};

        private final int start, mid, end; //intervals are closed: [start, end] (i.e. end is included)
        private List<Segment> plainList; //if currently a small node, it keeps a simple list that is .. simple.
        /**
         * Both crossing collections stay null until the plain list overflows, and both hold the
         * same segments.
         */
        private SortedCollection<Segment> crossingSegmentsStartInc;
        private SortedCollection<Segment> crossingSegmentsEndDec;
        private Node leftChild, rightChild;

        Node(int start, int end)
        {
            this.start = start;
            this.end = end;
            // When both ends have the same sign, start + (end-start)/2 cannot overflow; when the
            // signs differ, the plain sum cannot overflow either. For example, start 0 and end 101
            // give mid 50.
            if (start >= 0 && end >= 0  ||  start < 0 && end < 0)
                this.mid = start + (end - start) / 2;
            else
                this.mid = (start+end)/2;
            this.plainList = new ArrayList<Segment>(80);
            this.crossingSegmentsStartInc = null;
            this.crossingSegmentsEndDec = null;
            this.leftChild = null;
            this.rightChild = null;
        }

        void add(Segment segment)
        {
            if (plainList != null)
            {
                if (plainList.size() < 80)
                    plainList.add(segment);
                else
                {
                    final List<Segment> list = plainList;
                    // Clearing plainList first makes the recursive add calls below take the tree
                    // branch instead of appending again.
                    plainList = null;
                    crossingSegmentsStartInc = new TreeSortedCollection<Segment>(START_INC);
                    crossingSegmentsEndDec = new TreeSortedCollection<Segment>(END_DEC);
                    // Re-adds the 80 stored segments and then the new one, so each lands in the
                    // crossing collections or in a child.
                    for (int i=0;  i < 80;  i++)
                        add(list.get(i));
                    add(segment);
                }
                return;
            }
            // A segment that covers mid stays at this node. One that ends before mid goes to a
            // left child spanning [start, mid]. Anything else goes to a right child spanning [mid,
            // end].
            if (segment.contains(mid))
            {
                crossingSegmentsStartInc.add(segment);
                crossingSegmentsEndDec.add(segment);
            }
            else if (segment.getEnd() < mid)
            {
                if (leftChild == null)
                    leftChild = new Node(start,mid);
                leftChild.add(segment);
            }
            else
            {
                if (rightChild == null)
                    rightChild = new Node(mid,end);
                rightChild.add(segment);
            }
        }

        void getSegmentsOverlapping(Segment segment, List<Segment> segments)
        {
            if (plainList != null)
            {
                for (int i=0, n=plainList.size(); i < n; i++)
                    if (plainList.get(i).overlaps(segment))
                        segments.add(plainList.get(i));
                return;
            }
            // When the query lies wholly before mid, no segment in the right subtree can overlap
            // it, so only the left child and this node's crossing segments are searched.
            if (segment.getEnd() < mid)
            {
                if (leftChild != null)
                    leftChild.getSegmentsOverlapping(segment, segments);
                //now for this node crossingSegmentsStartInc.selectAll(s->s.getStart() <= segment.getEnd())
                Segment headQuery = segment.length() > 0 ? new Segment(segment.getEnd(),segment.getEnd()) : new Segment(segment.getEnd()+1, segment.getEnd()+1);
                segments.addAll(crossingSegmentsStartInc.headCollection(headQuery));
            }
            else if (mid < segment.getStart())
            {
                //now for this node crossingSegmentsEndDec.selectAll(s->s.getEnd() >= segment.getStart())
                Segment headQuery = segment.length() > 0 ? new Segment(segment.getStart(),segment.getStart()) : new Segment(segment.getStart()-1, segment.getStart()-1);
                segments.addAll(crossingSegmentsEndDec.headCollection(headQuery));
                if (rightChild != null)
                    rightChild.getSegmentsOverlapping(segment, segments);
            }
            else
            {
                if (leftChild != null)
                    leftChild.getSegmentsOverlapping(segment, segments);
                // When the query covers mid, every crossing segment is added without filtering,
                // along with the matches from both children.
                segments.addAll(crossingSegmentsStartInc);
                if (rightChild != null)
                    rightChild.getSegmentsOverlapping(segment, segments);
            }
        }

        void appendToString(int indentLevel, StringBuffer sb)
        {
            // Indents three spaces per depth level, with each child on its own line below its
            // parent.
            ensureSpaces(indentLevel * 3);
            sb.append(spaces,0,indentLevel*3).append(this);
            if (leftChild != null)
            {
                sb.append("\n");
                leftChild.appendToString(indentLevel + 1, sb);
            }
            if (rightChild != null)
            {
                sb.append("\n");
                rightChild.appendToString(indentLevel + 1, sb);
            }
        }

        /**
         * One buffer of spaces is shared by all nodes and only grows: each pass of ensureSpaces
         * replaces it with one of length 2n+1 filled with spaces, until it reaches the needed
         * length.
         */
        private static char[] spaces = new char[0];
        private static void ensureSpaces(int n)
        {
            while (n > spaces.length)
            {
                spaces = new char[spaces.length*2 + 1];
                Arrays.fill(spaces, ' ');
            }
        }

        public String toString()
        {
            return "Node[" + start + ", " + end + ", " + (plainList != null ? plainList.toString() : crossingSegmentsStartInc + ", " + crossingSegmentsEndDec)+  "]";
        }
    }


}
