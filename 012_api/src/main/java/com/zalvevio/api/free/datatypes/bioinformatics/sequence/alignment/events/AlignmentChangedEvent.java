/*
 * Describes an alignment edit by a start, an end and a signed column difference. join never
 * merges; joinForRegionAdjustment merges a zero-difference change with a deletion or insertion it
 * encloses, else returns null.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public final class AlignmentChangedEvent extends AlignmentEvent {
  
  private int changeStart;
  private int changeEnd;
  private int columnDiff;
  
  public AlignmentChangedEvent(Alignment alignment, int changeStart, int changeEnd, int columnDiff) {
    super(alignment);
    this.changeStart = changeStart; this.changeEnd = changeEnd; this.columnDiff = columnDiff;
  }
  
  public int getChangeStart() {return this.changeStart;}
  public int getChangeEnd() {return this.changeEnd;}
  public int getColumnDiff() {return this.columnDiff;}
  
  public boolean join(ObjectEvent l) {
    return false;
  }
  
  public static AlignmentChangedEvent joinForRegionAdjustment(AlignmentChangedEvent e1, AlignmentChangedEvent e2) {
    if (e1.getAlignment() != e2.getAlignment()) return null;
    // A zero-difference change that encloses a deletion keeps its range and takes the deletion's
    // difference. For example, (2,10,0) then (5,7,-2) gives (2,10,-2).
    if (e1.columnDiff == 0 && e2.isDeletion() && e1.changeStart <= e2.changeStart && e2.changeEnd <= e1.changeEnd) 
      return new AlignmentChangedEvent(e1.getAlignment(), e1.changeStart, e1.changeEnd, e2.columnDiff);
    // An insertion (4,4,3) then an enclosing change (2,12,0) gives (2,9,3): the end drops by the
    // inserted count.
    if (e1.isInsertion() && e2.columnDiff == 0 && e2.changeStart <= e1.changeStart && e1.changeStart + e1.columnDiff <= e2.changeEnd)
      return new AlignmentChangedEvent(e1.getAlignment(), e2.changeStart, e2.changeEnd - e1.columnDiff, e1.columnDiff);
    return null;
  }
  
  private boolean isInsertion() {
    return columnDiff > 0 && changeStart == changeEnd;
  }
  
  private boolean isDeletion() {
    // The end minus the removed count must equal the start, e.g. (5,7,-2).
    return columnDiff < 0 && changeStart == changeEnd + columnDiff;
  }
  
  public String toString() {
    return "AlignmentChangedEvent[" + changeStart + ", " + changeEnd + ", " + columnDiff + "]";
  }
  
}
