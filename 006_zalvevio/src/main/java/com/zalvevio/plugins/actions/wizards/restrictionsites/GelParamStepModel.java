/*
 * Wizard step model that holds which gel lane layout is chosen, as an index into a row of radio
 * buttons in GelParamStepView. The view calls update to copy the selection in, and the run...
 * predicates test indices 0 to 3 for callers. The choice is saved and loaded under one key and
 * reset to 1 by restoreToFactory. The step is always commitable and next returns null.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class GelParamStepModel extends ClcWizardStepModel implements FactoryRestorable
{
	private int selected = 1;

	private final GelParamStepView view;
	private static final String UKEY_GELSELECTED2 = "gel_selected2";


	@Override
  public boolean isCommitable() 
  {
	  
		return true;
  }
	
	public int getSelected()
	{
		return selected;
	}

		@Override
    protected void stepEntered()
    {
			super.stepEntered();
			view.updateUI();
    }

	public GelParamStepModel(WorkbenchManager manager)
	{
		super();
		view = new GelParamStepView(this, manager);
	}

	@Override
  public void loadState(State state)
  {
		// A missing key falls back to 1, the same default as the field. The view is refreshed at
		// once, while the model-changed event is posted to the Swing event queue to fire later.
		selected = (Integer)state.get(UKEY_GELSELECTED2, Integer.class, (1));
	  view.updateUI();
	  SwingUtilities.invokeLater(new Runnable()
	  {	  	
		@Override
    public void run()
    {
    	fireModelChanged();	    	
    }
	  });
  }

	@Override
  public State saveState()
  {
		State state = super.saveState();
		state.put(UKEY_GELSELECTED2, (selected));
		return state;
  }

	void update(JRadioButton[] box)
	{
		// Every button is scanned and the index of the last selected one is kept. For example, if
		// buttons 1 and 3 are both selected, the result is 3. If none is selected, the old value
		// stays.
		for (int i = 0; i < box.length; i++)
		{
			if (box[i].isSelected())
			{
				selected = i;
			}
		}
	}

	/**
	 * Index 0 means one lane for everything. Each predicate matches a single index, so at most one
	 * of them is true.
	 */
	public boolean runAllInOneLane()
	{
		return selected == 0;
	}

	public boolean runAllEnzymesInSeparateLane()
	{
		return selected == 1;
	}

	public boolean runAllSequencesInSeperateLane()
	{
		return selected == 2;
	}

	public boolean runAllInSeparateLaneWithOneCutPerLane()
	{
		return selected == 3;
	}

	public ClcWizardStepModel next()
	{
		return null;
	}

	public String getDescription()
	{
		return "Choose gel parameters";
	}

	@Override
	public String getUniqueStepID()
	{
		return "GelParamStepModel";
	}

	public ClcWizardStepView getView()
	{
		return view;
	}

	public boolean canRestore()
	{
		return true;
	}

	/**
	 * Only the field is reset; unlike loadState, this neither refreshes the view nor fires a model
	 * change.
	 */
	public void restoreToFactory()
	{
		selected = 1;
	}

}
