/*
 * Marks, for each primer start in an interval, whether the last lgt bases of a primer of the given
 * length meet the side panel's 3' G/C clamp bounds, with ClampTools.hasGcendClamp judging the
 * symbols against min and max. While the option is switched off, every start that fits is marked
 * true.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

/**
 * This class provides information about which positions are covered by a GC clamp within the option
 * parameters specified in the side panel.
 */
public class Gc3endDataProvider extends AbstractBinaryLazyDataProvider implements DisableAbleBinaryLazyDataProvider {
   public Gc3endDataProvider(PrimerEditorCommonModel editorModel) {
      super(editorModel);
   }

   public String getName() {
      return "3' end G/C";
   }

   public String getShortName() {
      return "3'G/C";
   }

   public String getId() {
      return "Gc3endDataProvider";
   }

   public boolean isEnabled() {
      return editorModel.getPrimerSidePanelModel().useGc3end();
   }

   protected boolean[] calcBooleanInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
      int lgt = editorModel.getPrimerSidePanelModel().getGc3endLgt();
      int min = editorModel.getPrimerSidePanelModel().getGc3endMin();
      int max = editorModel.getPrimerSidePanelModel().getGc3endMax();
      boolean[] res = new boolean[end - start];
      // Only starts whose primer fits inside the interval are set, so the last length-1 entries
      // stay false. Example: start 10, end 30, length 5 gives 20 entries, with indexes 0 to 15
      // set.
      int stop = res.length - length;
      for (int i = 0; i <= stop; i++) {
         // The flag is read once per position, so a disabled filter passes every fitting start.
         if (!isEnabled())
            res[i] = true;
         else {
            int pos = start + i;
            // Reads the lgt symbols that end at the primer's 3' end. With pos 10, length 5 and lgt
            // 3, this reads from 12 up to 15 (exclusive).
            byte[] syms = sequence.getSymbols(pos + length - lgt, pos + length);
            res[i] = ClampTools.hasGcendClamp(min, max, syms);
         }
      }
      return res;
   }
}
