package com.zalvevio.gene.editors.primer;

import com.zalvevio.gene.editors.primer.info.AbstractLazyDataProvider;
import com.zalvevio.gene.editors.primer.sidepanel.PrimerSidePanelModel;

/**
 * Contract shared by the sequence and alignment primer editor models.
 */
public interface PrimerEditorCommonModel {

   /**
    * Interface used to notify the completion of a calculation for a certain
    * provider.
    */
   public interface PrimerCalculationCompletionListener {
      /**
       * Takes no argument, so a listener cannot tell which provider finished.
       */
      public void calculationCompleted();
   }

   /**
    * Returns the side panel model for this editor tab
    *
    * @return the primer side panel model
    */
   public PrimerSidePanelModel getPrimerSidePanelModel();

   /**
    * Returns the primer engine
    *
    * @return the primer engine
    */
   public AbstractPrimerEngine getPrimerEngine();

   /**
    * Sets whether the editor is starting up or not
    *
    * @param isStartingUp indicates that the editor is starting up
    */
   public void setStartingUp( boolean isStartingUp );

   /**
    * Both implementations start as true until setStartingUp(false) is called.
    */
   public boolean isStartingUp();

   /**
    * sets the listener for calculation completed.
    *
    * @param primerCalculationCompletedListener listener
    */
   public void setPrimerCalculationCompletedListener( PrimerEditorCommonModel.PrimerCalculationCompletionListener primerCalculationCompletedListener );

   /** called when a calculation has completed */
   public void calculationCompleted( AbstractLazyDataProvider info );

}
