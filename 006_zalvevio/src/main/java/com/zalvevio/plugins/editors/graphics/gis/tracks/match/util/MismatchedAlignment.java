/*
 * Immutable holder for an alignment wrapper, the position of its first mismatch and the residue
 * byte found there.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match.util;

import com.zalvevio.plugins.editors.graphics.gis.tracks.match.LocalAlignmentWrapper;

public class MismatchedAlignment {

    private LocalAlignmentWrapper wrapper;
    /**
     * Position of the first mismatch; its coordinate system is set by the caller.
     */
    private int firstMismatchPosition;
    private byte mismatchedResidue;

    public MismatchedAlignment(LocalAlignmentWrapper wrapper, int firstMismatchPosition, byte mismatchedResidue) {
        this.wrapper = wrapper;
        this.firstMismatchPosition = firstMismatchPosition;
        this.mismatchedResidue = mismatchedResidue;
    }

    public LocalAlignmentWrapper getWrapper() {
        return wrapper;
    }

    public int getFirstMismatchPosition() {
        return firstMismatchPosition;
    }

    public byte getMismatchedResidue() {
        return mismatchedResidue;
    }
}
