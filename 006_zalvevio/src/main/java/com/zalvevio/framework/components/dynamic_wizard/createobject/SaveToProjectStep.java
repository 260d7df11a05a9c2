package com.zalvevio.framework.components.dynamic_wizard.createobject;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import javax.swing.JComponent;

/**
 * Last step of a wizard (next() returns null), where the user picks a folder and a name.
 */
public class SaveToProjectStep extends ClcWizardStepModel {

	private ClcWizardStepView view = null;
	private SaveAsPanel savePanel = null;
	/**
	 * This becomes true once the panel reports a node with non-null types.
	 */
	private boolean commitable = false; 


	/**
	 * Always false here; it is passed to the SaveAsPanel.
	 */
	private final boolean saveOption;
	private String saveString;


	/**
	 * Default constructor
	 */
	public SaveToProjectStep() {
		this.saveOption=false;
		saveString = "Unnamed";
	}

	@Override
	public void cleanup(){

		super.cleanup();
		if (this.savePanel!=null){
			savePanel.cleanNavigators();
			savePanel.cleanup();
		}
	}

	@Override
	public boolean isCommitable() {
		return commitable; 
	}

	/**
	 * Sets the default name of the save pane
	 * 
	 * @param name The default name to set
	 */
	public void setDefaultName(String name) {
		// This only takes effect if it is called before getUI() first builds the panel, which
		// reads saveString.
		saveString = name;
	}

	@Override
	public String getDescription() {
		return "Save in folder";
	}

	@Override
	public ClcWizardStepModel next() {
		return null;
	}

	@Override
	public String getUniqueStepID() {
		return "save_to_project_step";
	}

	/**
	 * Gets the name entered in the Save Panel
	 * 
	 * @return String of name
	 */
	public String getSaveName() {
		// Returns "NA" until the view has built the panel.
		if(savePanel != null) {
			return savePanel.getSelectedName();
		}

		return "NA";
	}
	
	/**
	 * Add this object under selected node
	 * 
	 * @param obj
	 */
	public void addObjectToSelectedNode(ClcObject obj) {
		if(savePanel != null) {			
			savePanel.addObjectToSelectedNode(obj, null);			
		}
	}

	/**
	 * Get the ClcObjects selected in the save panel
	 * @return array of objects
	 */
	public ClcObject[] getSelectedObjects() {
		if(savePanel != null) {	
			return savePanel.getSelectedObjects();
		}
		// Returns null, not an empty array, before the panel exists.
		return null;
	}

	/**
	 * Create and configure the actual SaveAsPanel with listener on the nodeSelected() method
	 * @param saveOption
	 * @return the SaveAsPanel and the set option
	 */
	private SaveAsPanel getSaveAsPanel(boolean saveOption) {
		return new SaveAsPanel(this.getModel().getManager(), saveOption, saveString) {
			private static final long serialVersionUID = -242745647224670106L;

			@Override
			protected void nodeSelected(Class<?>[] types) {
				super.nodeSelected(types);

				// Null types mean no usable node is selected. The step fires a model change so the
				// wizard re-checks whether it can commit.
				commitable = types != null;
				SaveToProjectStep.this.fireModelChanged();
			}
		};
	}

	@Override
	protected void stepEntered() {
		super.stepEntered();
		// The panel is built lazily, so it can still be null on entry and is then not registered.
		if(savePanel != null)
		{
			savePanel.register();
		}
	}

	@Override
	protected void stepExited() {
		super.stepExited();
		if(savePanel != null)
			savePanel.deRegister();
	}

	@Override
	public ClcWizardStepView getView() {
		if(view == null) {
			view = new ClcWizardStepView(this) {
				public boolean commit() {
					return true;
				}

				@Override
				public void updateUI() {
				}

				@Override
				public JComponent getUI() {
					// The panel is built on first request and reused afterwards.
					if (savePanel == null)
						savePanel = getSaveAsPanel(saveOption);						

					return savePanel;
				}
			};
		}
		return view;
	}
}
