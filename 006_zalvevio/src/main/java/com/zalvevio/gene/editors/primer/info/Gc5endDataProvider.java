/*
 * Marks, for each primer start in an interval, whether the first lgt bases of the primer meet the
 * side panel's 5' G/C clamp bounds, with ClampTools.hasGcendClamp judging the symbols against min
 * and max. While the option is switched off, every start that fits is marked true.
 */
package com.zalvevio.gene.editors.primer.info;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.PrimerEditorCommonModel;

/**
 * This class provides information about which positions are covered by a GC clamp within the option
 * parameters specified in the side panel.
 */
public class Gc5endDataProvider extends AbstractBinaryLazyDataProvider implements DisableAbleBinaryLazyDataProvider {
   public Gc5endDataProvider(PrimerEditorCommonModel editorModel) {
      super(editorModel);
   }

   public String getName() {
      return "5' end G/C";
   }

   public String getShortName() {
      return "5'G/C";
   }

   public String getId() {
      return "Gc5endDataProvider";
   }

   public boolean isEnabled() {
      return editorModel.getPrimerSidePanelModel().useGc5end();
   }

   protected boolean[] calcBooleanInterval(Sequence sequence, int start, int end, int length) throws PersistenceException {
      int lgt = editorModel.getPrimerSidePanelModel().getGc5endLgt();
      int min = editorModel.getPrimerSidePanelModel().getGc5endMin();
      int max = editorModel.getPrimerSidePanelModel().getGc5endMax();
      boolean[] res = new boolean[end - start];
      // Starts beyond res.length - length are skipped and stay false. Example: 20 entries with
      // length 5 sets indexes 0 to 15.
      int stop = res.length - length;
      for (int i = 0; i <= stop; i++) {
         if (!isEnabled())
            res[i] = true;
         else {
            int pos = start + i;
            // Takes the lgt symbols that begin at the primer start, so pos 10 with lgt 3 reads
            // from 10 up to 13 (exclusive), whatever the primer length.
            byte[] syms = sequence.getSymbols(pos, pos + lgt);
            res[i] = ClampTools.hasGcendClamp(min, max, syms);
         }
      }
      return res;
   }
}
