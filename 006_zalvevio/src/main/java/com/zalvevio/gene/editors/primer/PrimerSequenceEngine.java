/*
 * Keeps the sequence for the primer engine, registers providers with the given editor model at
 * construction, and supplies the plain primer side panel model.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.sidepanel.PrimerSidePanelModel;

/**
 * Primer engine working on a single sequence.
 */
public class PrimerSequenceEngine extends AbstractPrimerEngine {

   private Sequence sequence;

   public PrimerSequenceEngine( PrimerEditorCommonModel model, Sequence sequence ) {
      this.sequence = sequence;
      // The sequence is assigned first so it is already set while initProviders runs.
      initProviders( model );
   }

   public Sequence getSequence() {
      return sequence;
   }

   protected PrimerSidePanelModel getNewSidePanelModel() {
      return new PrimerSidePanelModel();
   }

   public void cleanup() {
      sequence = null;
   }
}
