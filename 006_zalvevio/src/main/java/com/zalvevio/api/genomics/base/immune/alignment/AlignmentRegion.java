/*
 * Region tests built on abstract start and end positions: within requires this region to lie
 * inside the other, and after holds when this region starts at or past the other's end.
 */
package com.zalvevio.api.genomics.base.immune.alignment;

public abstract class AlignmentRegion {

    public abstract int getStart();
    public abstract int getEnd();

    public boolean within(AlignmentRegion pos) {
        return getStart() >= pos.getStart() && getEnd() <= pos.getEnd();
    }

    public boolean after(AlignmentRegion pos) {
        return getStart() >= pos.getEnd();
    }
}
