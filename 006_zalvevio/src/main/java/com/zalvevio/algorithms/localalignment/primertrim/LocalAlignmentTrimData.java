/*
 * Collects the trim result for each child of one scattered alignment and builds the realigned
 * alignment from them. setScatteredLocalAlignment must come first: it stores the alignment, clears
 * the empty-trim flag and makes one trimmer slot per child. setTrimInfo then fills slots by child
 * index. getRealignedSla gives null if any child got no trim points, and otherwise hands all slots
 * to Realigner.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmer;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmerWithAnnotations;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realigner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

final class LocalAlignmentTrimData {
      private final FeatureFactory featureFactory;
      private ScatteredLocalAlignment sla;
      private BasicLocalAlignmentTrimmerWithAnnotations[] trimInfos;
      /**
       * One child without trim points marks the whole alignment unusable, so no partial
       * realignment is built.
       */
      private boolean hasEmptyTrim;

      public LocalAlignmentTrimData(FeatureFactory featureFactory) {
          this.featureFactory = featureFactory;
      }

      public void setScatteredLocalAlignment(ScatteredLocalAlignment sla) {
          this.hasEmptyTrim = false;
          this.sla = sla;
          // A fresh array for each alignment keeps old trimmers out. A child never passed to
          // setTrimInfo leaves its slot null.
          trimInfos = new BasicLocalAlignmentTrimmerWithAnnotations[sla.getChildLocalAlignmentCount()];
      }

      public ScatteredLocalAlignment getScatteredLocalAlignment() {
          return sla;
      }

      public void setTrimInfo(int childIndex, LocalCursor localCursor, TrimPointsWithAnnotations trimPointsWithAnnotations) {
          if (trimPointsWithAnnotations == null) {
              hasEmptyTrim = true;
          } else {            
            // The trimmer joins the cursor, the trim points and the child at the same index, so
            // childIndex must be within the child count.
            BasicLocalAlignmentTrimmer trimmer = new BasicLocalAlignmentTrimmer(localCursor, trimPointsWithAnnotations.getTrimPoints(), sla.getChildLocalAlignment(childIndex));
            trimInfos[childIndex] = BasicLocalAlignmentTrimmerWithAnnotations.of(trimmer, trimPointsWithAnnotations.getAnnotations());
          }
      }

      public ScatteredLocalAlignment getRealignedSla() {
          if (hasEmptyTrim){
              return null;
          } else {
            Realigner realigner = new Realigner(sla, trimInfos, featureFactory);
            return realigner.getScatteredLocalAlignment();          
          }
      }
}
