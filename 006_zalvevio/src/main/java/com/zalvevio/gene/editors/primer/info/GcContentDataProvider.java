/*
 * Computes the G/C fraction of every primer window of a fixed length in an interval, to be
 * compared against the side panel's minimum and maximum within the fixed 0 to 1 limits.
 * calcDoubleInterval scores the first window in full, then slides one position at a time. At each
 * step it adds the new residue's score and drops the oldest score, which is held in a first-in,
 * first-out list.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides information about the GC content of primer candidates.
 */
public class GcContentDataProvider extends AbstractLimitedDataProvider {

   public GcContentDataProvider(PrimerEditorCommonModel editorModel) {
      super(editorModel);
   }

   public double getMinimumLimit(Sequence sequence) {
      return 0.0;
   }

   public double getMaximumLimit(Sequence sequence) {
      return 1.0;
   }

   public double getMinimum() {
      return editorModel.getPrimerSidePanelModel().getMinGcContent();
   }

   public double getMaximum() {
      return editorModel.getPrimerSidePanelModel().getMaxGcContent();
   }

   public String getName() {
      return "GC content";
   }

   public String getShortName() {
      return "G/C";
   }

   public String getId() {
      return "PrimerGcContentInfoProvider";
   }

   /**
    * Entry i holds the fraction for the window starting at start + i. Windows that would run past
    * end are left as NaN.
    */
   protected double[] calcDoubleInterval(Sequence sequence, int start, int end, int length) {
      List<Double> queue = new ArrayList<>();
      double[] res = new double[end - start];
      Arrays.fill(res, Double.NaN);
      // If the interval is shorter than one primer, every entry stays NaN.
      if (start + length > end)
         return res;
      double sum = 0;
      double gc = 0;
      double lastFirstVal = 0.0;
      for (int i = start; i < start + length; i++) {
         gc = 0.0;
         byte symbol = sequence.getResidueIndexAt(i);
         // Residue indexes 1 and 2 score 1.0, indexes 4 and above score 0.5, and all others score
         // 0. Example: for window scores 1, 0 and 0.5 with length 3, the sum is 1.5, giving 0.5.
         if (symbol == (byte) 1 || symbol == (byte) 2) {
            gc = 1.0;
         } else if (symbol >= 4) {
            gc = 0.5;
         }
         sum += gc;
         queue.add(gc);
      }
      res[0] = sum / length;
      int resIndex = 1;
      for (int i = start + length; i < end; i++) {
         gc = 0.0;
         byte symbol = sequence.getResidueIndexAt(i);
         if (symbol == (byte) 1 || symbol == (byte) 2) {
            gc = 1.0;
         } else if (symbol >= 4) {
            gc = 0.5;
         }

         lastFirstVal = queue.get(0);
         // Keeps a running sum rather than re-adding each window. For the next score 1 after 1, 0,
         // 0.5, the sum becomes 1.5 + 1 - 1 = 1.5.
         sum = sum + gc - lastFirstVal;
         // The oldest score must leave the list so that queue.get(0) is always the first residue
         // of the current window.
         queue.remove(0);
         res[resIndex] = sum / length;
         queue.add(gc);
         resIndex++;
      }
      return res;
   }

   public Shape getShape() {
      return new Ellipse2D.Double(-2.5, -2.5, 5.0, 5.0);
   }
}
