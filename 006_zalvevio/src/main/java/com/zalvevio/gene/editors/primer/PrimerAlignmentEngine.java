/*
 * Primer engine bound to an alignment that supplies the alignment variant of the primer side panel
 * model.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.gene.editors.primer.sidepanel.PrimerAlignmentSidePanelModel;
import com.zalvevio.gene.editors.primer.sidepanel.PrimerSidePanelModel;

public class PrimerAlignmentEngine extends AbstractPrimerEngine {

   private Alignment alignment;

   public PrimerAlignmentEngine( Alignment alignment ) {
      this.alignment = alignment;
   }

   public Alignment getAlignment() {
      return alignment;
   }


   protected PrimerSidePanelModel getNewSidePanelModel() {
      return new PrimerAlignmentSidePanelModel();
   }

   public void cleanup() {
      // Drops the alignment reference, so getAlignment returns null afterwards.
      alignment = null;
   }
}
