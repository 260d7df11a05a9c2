/*
 * Delivers the matches for one requested range as a result part that always reports itself
 * complete. getResult locks the session's global alignment, asks the session for the index range
 * of intersecting matches and widens it with roundRange. For non-linear sequences whose request
 * starts before the wrap length, it also fetches the wrapped matches and merges the two ranges
 * when they overlap. The ranges are cut from the session's match list with subList, joined, and
 * returned through upcastUnmodifiableList.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.JoinedCollections;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Collections;
import java.util.List;

class MatchResultPart implements ResultPart<List<ScatteredLocalAlignment>>
{
    final MatchDataTask task;

    MatchResultPart(MatchDataTask task)
    {
        this.task = task;
    }

    public boolean isComplete()
    {
        return true;
    }

    public int getStart()
    {
        return task.start;
    }

    public int getEnd()
    {
        return task.end;
    }

    @Override
    public List<ScatteredLocalAlignment> getResult()
    {
        List<ScatteredLocalAlignment> rangeList, wrappedList;
        DoubleInt range, wrappedRange;

        // Holding this lock serialises the read with any other block synchronised on the same
        // alignment; the stop check inside it makes a stopped activity yield an empty list.
        synchronized (task.session.globalAlignment)
        {
            // Give up early if the activity has been stopped.
            if (task.activity.shouldStop())
                return Collections.emptyList();

            // For circular sequences, matches wrapping around the origin are searched as well.

            range = task.session.findIntersectingMatches(task.start, task.end, task.session.globalAlignment);
            boolean testForWrap;

            // An inverted range is dropped here, so roundRange and subList only see it as absent.
            if (range.n2 < range.n1)
                range = null;

            roundRange(range);

            testForWrap = !task.session.symbolSource.isLinear();

            // Wrapped matches are looked up only for circular sources and requests starting inside
            // the wrap length; otherwise wrappedRange is null.
            if (testForWrap && task.start < task.session.globalAlignment.getWrapLength(true))
            {
                wrappedRange = task.session.globalAlignment.getWrappedMatches(true);
                roundRange(wrappedRange);

                // Merge the two ranges if they overlap.
                if (range != null && wrappedRange != null)
                {
                    if (wrappedRange.n2 < wrappedRange.n1)
                        wrappedRange = null;
                    else if (range.n1 <= wrappedRange.n1 && wrappedRange.n1 <= range.n2)
                    {
                        // Example: range 0..3000 and wrapped 2000..5000 overlap because 2000 lies
                        // in 0..3000, giving 0..5000.
                        range = new DoubleInt(range.n1, Math.max(range.n2, wrappedRange.n2));
                        wrappedRange = null;
                    }
                    else if (wrappedRange.n1 <= range.n1 && range.n1 <= wrappedRange.n2)
                    {
                        // Here the wrapped range starts first: wrapped 0..2000 and range
                        // 1000..4000 merge into 0..4000.
                        range = new DoubleInt(wrappedRange.n1, Math.max(range.n2, wrappedRange.n2));
                        wrappedRange = null;
                    }
                }
            } else
                wrappedRange = null;

            // n2 serves as the exclusive end of subList; roundRange caps it at matches.size().
            rangeList = range != null ? task.session.matches.subList(range.n1, range.n2) : null;
            wrappedList = wrappedRange != null ? task.session.matches.subList(wrappedRange.n1, wrappedRange.n2) : null;

            List<ScatteredLocalAlignment> list;
            if (rangeList != null && wrappedList != null)
                list = JoinedCollections.joinedList(rangeList, wrappedList);
            else if (rangeList != null)
                list = rangeList;
            else if (wrappedList != null)
                list = wrappedList;
            else
                list = Collections.emptyList();

            return CollectionTools.upcastUnmodifiableList(list);
        }
    }

    private void roundRange(DoubleInt range)
    {
        if (range == null)
            return;

        // Widen the range to whole blocks of 1000 matches, capped at the number of matches.

        range.n1 = range.n1 / 1000 * 1000;
        // Example with 5000 matches: n1 1234 becomes 1000; n2 2500 becomes (2501/1000+1)*1000 =
        // 3000; n2 4999 gives 6000, capped to 5000, so index n2 stays inside the exclusive end.
        range.n2 = Math.min(((range.n2 + 1) / 1000 + 1) * 1000, task.session.matches.size());
    }
}
