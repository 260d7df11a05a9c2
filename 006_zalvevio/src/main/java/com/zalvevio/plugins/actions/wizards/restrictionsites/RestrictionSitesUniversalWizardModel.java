/*
 * Shared wizard model for restriction-site wizards. The caller supplies the first step, the
 * caption, the help id and the sequence editor, and the model exposes them. Whether the wizard can
 * finish depends on the caption text: three captions get special rules based on the current step's
 * type, ID and commitable state. Any other caption can finish as soon as the current step is
 * commitable.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.RestrictionSitesAlgorithmStep1;

public class RestrictionSitesUniversalWizardModel extends ClcWizardModel{
	
  private ClcWizardStepModel firstWizardStep = null;
  private String wizardCaption = null;
  private SequenceTypeEditor editor = null;

  public RestrictionSitesUniversalWizardModel(WorkbenchManager manager, SequenceTypeEditor ed, ClcWizardStepModel firstStep, String wizardHeadLine, String helpPropertyID) {
	  
	super(manager, helpPropertyID);
	firstWizardStep = firstStep;
	wizardCaption = wizardHeadLine;
	editor = ed;
  }
  
  public SequenceTypeEditor getEditor(){
	  
	return editor;
  }
  
  public String getDescription() {
	
    return wizardCaption;
  }

  protected ClcWizardStepModel getFirstStep() {
	
    return firstWizardStep;
  }
  
  public boolean isFinishable(ClcStack<ClcWizardStepModel> stepHistory) 
  {
	  
	  // Captions are compared as exact strings, so a caption that differs in case or wording falls
	  // through to the last branch. A null caption makes this throw.
	  if(wizardCaption.equals("Add Enzymes Cutting Inside/Outside Selection"))
	  { 
		 return getCurrentStep().getUniqueStepID().equals("InsideOutsideSelectionStep") && getCurrentStep().isCommitable();
	  }else if(wizardCaption.equals("Manage enzymes"))
	  {
		 // In this wizard, any step that is not a RestrictionSitesAlgorithmStep1 or a subclass of
		 // it can finish regardless of its state.
		 if(RestrictionSitesAlgorithmStep1.class.isAssignableFrom(getCurrentStep().getClass()))
			{
				// On the algorithm step, finishing is allowed only when saving the enzyme list is
				// off and the step is commitable.
				return !((RestrictionSitesAlgorithmStep1)getCurrentStep()).isSaveEnzymeList() && getCurrentStep().isCommitable();
			}else
			{
				return true;
			}
	  }else if(wizardCaption.equals("Show Enzymes Cutting Inside/Outside Selection"))
	  {
			if(RestrictionSitesAlgorithmStep1.class.isAssignableFrom(getCurrentStep().getClass()))
			{
				// Here the algorithm step can never finish the wizard; only other steps can, once
				// they are commitable.
				return false;
			}else
			{
				return getCurrentStep().isCommitable();
			}
	  }else
	  { 	 return getCurrentStep().isCommitable();
	  }  
  }
  
  
  
}
