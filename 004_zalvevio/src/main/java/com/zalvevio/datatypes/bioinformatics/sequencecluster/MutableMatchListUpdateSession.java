/*
 * Holds one list of mutable scattered local alignments, checked out from its lazy reference when
 * the session is built and checked back in by close, so each session must be closed once after its
 * last update. Both update and realign replace an entry through the list's update session, but
 * only when the given alignment is mutable, its index lies within the list and it equals the entry
 * already stored there; anything else is rejected as foreign.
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
 *  Update session on a list of mutable scattered local alignments,
 *    checked out from its lazy reference until closed
 */
final class MutableMatchListUpdateSession implements MatchListUpdateSession {

    MutableMatchListUpdateSession(LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>> lList) {
        listReference = lList;
        // The checkout happens here, so every constructed session holds the list until close is
        // called.
        list = lList.checkOut();
        updateSession = IoListUpdateSession.newInstanceFor(list);
    }

    private final LazyReference<ClcObjectIoList<MutableScatteredLocalAlignment>> listReference;
    private final ClcObjectIoList<MutableScatteredLocalAlignment> list;
    private final IoListUpdateSession<MutableScatteredLocalAlignment> updateSession;

    @Override
    public void update(ScatteredLocalAlignment lSegregation) {
        if ( ( lSegregation instanceof MutableScatteredLocalAlignment ) ) {
            MutableScatteredLocalAlignment lMutableSegregation = (MutableScatteredLocalAlignment)lSegregation;
            int lIndex = lMutableSegregation.getIndex();
            // The range test comes first so that get is never called with an index outside the
            // list; the equals test then ties the object to the entry stored at that index.
            if ( ( ( lIndex >= 0 ) && ( lIndex < list.size() ) ) && lMutableSegregation.equals(updateSession.get(lIndex)) ) {
                updateSession.set(lIndex, lMutableSegregation);
                return;
            }
        }
        throw new IllegalArgumentException("Cannot update foreign match: " + lSegregation );
    }

	@Override
	public void realign(ScatteredLocalAlignment lSegregation, BasicLocalAlignment[] lLocalAlignments) {
		if ( ( lSegregation instanceof MutableScatteredLocalAlignment ) ) {
            MutableScatteredLocalAlignment lMutableSegregation = (MutableScatteredLocalAlignment)lSegregation;
            int lIndex = lMutableSegregation.getIndex();
            if ( ( ( lIndex >= 0 ) && ( lIndex < list.size() ) ) && lMutableSegregation.equals(updateSession.get(lIndex)) ) {
            	// The stored value is the result of withRealigned, not the alignment that was
            	// passed in.
            	updateSession.set(lIndex, lMutableSegregation.withRealigned(lLocalAlignments));
            	return;
            }
        }
        throw new IllegalArgumentException("Cannot realign foreign match: " + lSegregation );
	}

    @Override
    public void close() {
        // The update session ends before the list is returned to its reference.
        updateSession.close();
        listReference.checkIn(list);
    }
}
