package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionHitValue;

import java.io.ObjectStreamException;

/**
 * A restriction hit represents one hit of a restriction enzyme on a sequence.
 * The hit has a position in the sequence and a strand direction.
 * 
 */
public final class RestrictionHit implements Replaceable,Comparable<RestrictionHit> {

  private int pos;
  private boolean isOnPosStrand;

  // constructors
  public RestrictionHit() {}

  public RestrictionHit(int pos, boolean isOnPosStrand) {
    this.isOnPosStrand = isOnPosStrand;
    this.pos = pos;
  }

  // public methods
  public boolean equals(Object object) {
    if (object == this) return true;
    if (!(object instanceof RestrictionHit)) return false;
    RestrictionHit hit = (RestrictionHit)object;
    return pos == hit.pos && isOnPosStrand == hit.isOnPosStrand;
  }

  public int hashCode() {
    return (pos << 1) + (isOnPosStrand ? 0 : 1);
  }

  public int compareTo(RestrictionHit o) {
    if (pos == o.pos) return 0;
    if (pos < o.pos) return -1;
    return 1;
  }

  public boolean isOnPosStrand() {
    return isOnPosStrand;
  }

  public int getPos() {
    return pos;
  }

  /**
   * The position, prefixed with "-" if the hit is not on the positive strand.
   */
  public String toString() {
    return (isOnPosStrand ? "" : "-" ) + pos;
  }

  // Replaceable implementation
  public Object writeReplace() throws ObjectStreamException {
    RestrictionHitValue v = new RestrictionHitValue();
    v.pos = pos;
    v.isOnPosStrand = isOnPosStrand;
    return v;
  }

  public void restoreState(Object state) throws ObjectStreamException {
    RestrictionHitValue v = (RestrictionHitValue)state;
    pos = v.pos;
    isOnPosStrand = v.isOnPosStrand;
  }

 
}
