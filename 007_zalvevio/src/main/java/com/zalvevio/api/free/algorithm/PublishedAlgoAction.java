/*
 * Deprecated AlgoAction subclass that adds public methods, each forwarding to an inherited one
 * without changing arguments or results. Through these methods, callers can reach the help
 * property ID, execute, the save wizard step model and the log history entry.
 */
package com.zalvevio.api.free.algorithm;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.awt.event.ActionEvent;

@Deprecated
public abstract class PublishedAlgoAction extends AlgoAction {
   private static final long serialVersionUID = 6644369143935907153L;

   public String getPublishedHelpPropertyID() {
      return this.getHelpPropertyID();
   }

   /**
    * Any exception that execute throws passes straight to the caller.
    */
   public void publicExecute(ActionEvent event) throws Exception {
      this.execute(event);
   }

   public AlgoSaveWizardStepModel getSaveWizardStepModel(AlgoParameters parameters) {
      return this.getAlgoSaveWizardStepModel(parameters);
   }

   public HistoryEntry getLogHistory(AlgoLog log, Algo algo) {
      return super.getLogHistoryEntry(log, algo);
   }
}
