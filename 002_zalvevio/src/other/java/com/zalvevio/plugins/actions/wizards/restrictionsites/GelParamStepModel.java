/*
 * Keeps which gel parameter option is selected, as an index that defaults to 1 and is read back
 * through four checks for indices 0 to 3, for a wizard step that can always commit. The view,
 * created in the constructor, writes the index through updateSelection. The view is refreshed on
 * step entry and after loading state, and the index is saved under one key.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class GelParamStepModel extends ClcWizardStepModel implements FactoryRestorable {
    private int selectedIndex=1;
    private final GelParamStepView view;

    @Override
    public boolean isCommitable() {
            return true;
    }

    public int getSelectedIndex() {
            return selectedIndex;
    }
	@Override
	protected void stepEntered() {
		super.stepEntered();
		view.updateUI();
	}
    
	public GelParamStepModel( WorkbenchManager wm ) {
            this.view = new  GelParamStepView(this,wm);
	}
	
	@Override
	public void loadState(State state) {
		// 1 is passed as the fallback, matching the field initialiser and restoreToFactory.
		selectedIndex=state.get("gel_selected2", Integer.class, 1);
		
		view.updateUI();
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				GelParamStepModel.this.fireModelChanged();
			}
		});

	}
	@Override
	public State saveState() {
		State s= super.saveState();
		s.put("gel_selected2", selectedIndex);
		return s;
	}


	/**
	 * Takes the index of the selected button. If several are selected, the last one wins: buttons
	 * 0 and 2 selected gives 2. If none is selected, the previous index stays.
	 */
	void updateSelection(JRadioButton[] buttons) {
		for (int i= 0; i < buttons.length; i++) {
			if( buttons[i].isSelected() ) {
				this.selectedIndex=i;
			}
		}
	}

	public boolean isFirstOption() {
		return selectedIndex==0;
	}

	public boolean isSecondOption() {
		return selectedIndex==1;
	} 
	public boolean isThirdOption() {
		return selectedIndex==2;
	}
	public boolean isFourthOption() {
		return selectedIndex==3;
	}


	public String getDescription() {
		return "Choose gel parameters";
	}

	@Override
	public String getUniqueStepID() {
		return "GelParamStepModel";
	}
	@Override
	public ClcWizardStepView getView() {
		return view;
	}


	public ClcWizardStepModel next() {
		return null;

	}
	public boolean canRestore() {
		return true;
	}
	/**
	 * Unlike loadState, this neither refreshes the view nor fires a change event.
	 */
	public void restoreToFactory() {
		this.selectedIndex=1;
	}
}
