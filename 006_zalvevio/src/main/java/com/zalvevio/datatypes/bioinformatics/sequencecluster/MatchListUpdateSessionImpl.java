/*
 * Replaces match elements of a sequence cluster's match list in place, by index. The constructor
 * checks the list out of its lazy reference and opens an IoListUpdateSession on it; update and
 * realign write through that session; close closes the session and then checks the same list back
 * in. The list therefore stays checked out for the session's whole life, so each session must be
 * closed exactly once after its last update or realign.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MatchListUpdateSession;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListUpdateSession;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;

/**
 * Simple implementation of a session for updating the {@link ClcObjectIoList} of {@link MutableScatteredLocalAlignment}
 * stored as sequence cluster match elements.
 */
final class MatchListUpdateSessionImpl implements MatchListUpdateSession {

    private final LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>> matchesReference;
    /**
     * The list instance taken from matchesReference at construction; close hands this same
     * instance back through checkIn.
     */
    private final ClcObjectIoList<MutableScatteredLocalAlignment> matches;
    private final IoListUpdateSession<MutableScatteredLocalAlignment> session;

    MatchListUpdateSessionImpl(LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>> matchesReference) {
        this.matchesReference = matchesReference;
        matches = matchesReference.checkOut();
        session = IoListUpdateSession.newInstanceFor(matches);
    }

    @Override
    public void update(ScatteredLocalAlignment match) {
        // A match is accepted only if it is a MutableScatteredLocalAlignment whose own index lies
        // in 0..size-1 and equals the element the session holds there. With 10 matches, an index
        // of -1 or 10 fails the range test, and any other type falls through to the exception
        // below.
        if (match instanceof MutableScatteredLocalAlignment) {
            MutableScatteredLocalAlignment msla = (MutableScatteredLocalAlignment) match;
            int index = msla.getIndex();
            if (0 <= index && index < matches.size() && msla.equals(session.get(index))) {
                session.set(index, msla);
                return;
            }
        }
        throw new IllegalArgumentException("Cannot update foreign match: " + match);
    }

    @Override
    public void realign(ScatteredLocalAlignment match, BasicLocalAlignment[] newChildren) {
        if (match instanceof MutableScatteredLocalAlignment) {
            MutableScatteredLocalAlignment msla = (MutableScatteredLocalAlignment) match;
            int index = msla.getIndex();
            if (0 <= index && index < matches.size() && msla.equals(session.get(index))) {
                // The realigned copy from withRealigned replaces the old match at the same index,
                // so the list size and the positions of other matches stay unchanged.
                session.set(index, msla.withRealigned(newChildren));
                return;
            }
        }
        throw new IllegalArgumentException("Cannot realign foreign match: " + match);
    }

    @Override
    public void close() {
        // The update session is closed before the list is handed back to its reference, matching
        // the checkout-then-open order of the constructor.
        session.close();
        matchesReference.checkIn(matches);
    }
}
