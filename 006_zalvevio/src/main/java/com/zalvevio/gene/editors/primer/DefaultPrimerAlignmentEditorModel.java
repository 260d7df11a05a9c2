/*
 * Editor model for an alignment that adds a primer alignment engine on top of the standard
 * alignment editing state. The engine is created during editor model initialization and released
 * during cleanup, so the engine and its side panel model are available only between those calls.
 * Completion events from lazy data providers are passed to one optional listener. A starting-up
 * flag, true at construction, is kept for callers to set and read.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.DefaultAlignmentEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.gene.editors.primer.info.AbstractLazyDataProvider;
import com.zalvevio.gene.editors.primer.sidepanel.PrimerSidePanelModel;

public class DefaultPrimerAlignmentEditorModel extends DefaultAlignmentEditorModel implements PrimerAlignmentEditorModel {

   private PrimerAlignmentEngine primerEngine;

   private PrimerEditorCommonModel.PrimerCalculationCompletionListener primerCalculationCompletionListener;

   /**
    * indicates that the editor is starting up.
    */
   private boolean startingUp = true;

   public DefaultPrimerAlignmentEditorModel(Alignment alignment) {
      super( alignment );
   }


   /**
    * Builds the engine before the superclass initializes, so anything reached during that
    * initialization already sees a non-null engine.
    */
   @Override
   protected void initEditorModelInstance( CanvasRendererGuiProvider provider ) {
      primerEngine = new PrimerAlignmentEngine( getAlignment() );
      super.initEditorModelInstance( provider );
   }

   @Override
   protected void cleanupInner() {
      if( primerEngine != null ) {
         primerEngine.cleanup();
      }
      super.cleanupInner();
   }


   public void setPrimerCalculationCompletedListener( PrimerEditorCommonModel.PrimerCalculationCompletionListener listener ) {
      this.primerCalculationCompletionListener = listener;
   }


   public PrimerSidePanelModel getPrimerSidePanelModel() {
      // Throws NullPointerException if called before initEditorModelInstance has created the
      // engine.
      return primerEngine.getPrimerModel();
   }


   public PrimerAlignmentEngine getPrimerEngine() {
      return primerEngine;
   }


   public void setStartingUp( boolean startingUp ) {
      this.startingUp = startingUp;
   }


   public boolean isStartingUp() {
      return startingUp;
   }


   public void calculationCompleted( AbstractLazyDataProvider provider ) {
      if( primerCalculationCompletionListener != null ) {
         primerCalculationCompletionListener.calculationCompleted();
      }

   }

}
