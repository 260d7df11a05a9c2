/*
 * Holds the state of a drag on a local alignment's start or end handle. The range at drag start is
 * kept unchanged while the current range is replaced as the drag proceeds, so the caller can
 * compare the two or revert. isStart picks which end is moved and sets the tooltip wording. The
 * status text is whatever the caller last set.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.plugins.editors.graphics.alignment.AbstractEndpointMouseHandler;
import com.zalvevio.plugins.editors.graphics.sequence.SequenceRange;

import java.awt.Cursor;

final class LocalAlignmentEndDrag extends AbstractEndpointMouseHandler.DefaultHighlightTarget {
   /**
    * Set once in the constructor. At first it is the same object as currentRange.
    */
   private final DoubleInt originalRange;
   private final boolean isStart;
   private DoubleInt currentRange;
   private String statusText;

   LocalAlignmentEndDrag(double position, SequenceRange location, Cursor cursor, boolean isStart, DoubleInt thisRange) {
      super(position, location, cursor);
      this.isStart = isStart;
      this.originalRange = thisRange;
      this.currentRange = thisRange;
   }

   public boolean isStart() {
      return this.isStart;
   }

   public DoubleInt getOriginalRange() {
      return this.originalRange;
   }

   public DoubleInt getCurrentRange() {
      return this.currentRange;
   }

   public void setCurrentRange(DoubleInt currentRange) {
      this.currentRange = currentRange;
   }

   public SequencePart getSequencePart() {
      // Reaches the sequence part through the location passed to the base constructor.
      return ((AbstractEndpointMouseHandler.DefaultHighlightTarget)this).getLocation().sequenceLine.getSequencePart();
   }

   @Override
   public String getTooltip() {
      return "Drag left or right to change local alignment " + (this.isStart ? "start" : "end") + " position";
   }

   @Override
   public String getStatusText() {
      return this.statusText;
   }

   public void setStatusText(String statusText) {
      this.statusText = statusText;
   }
}
