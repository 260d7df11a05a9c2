/*
 * Supplies a wizard step where the user picks a folder, and optionally a name, for saving objects
 * through a SaveAsPanel. The panel is built lazily the first time the step's view asks for its UI,
 * and the accessors that forward to it fall back to a default while it is absent. Entering the
 * step applies the current type restrictor and registers the panel; leaving it deregisters the
 * panel, so enter and exit calls pair up. Selecting a node notifies model listeners so
 * commitability can be re-evaluated.
 */
package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.navigation.TypeRestrictors;
import com.zalvevio.api.free.gui.SaveAsPanel;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.util.function.Supplier;

import javax.swing.JComponent;

/**
 * Wizard step for saving objects in a particular folder
 */
public class SaveInFolderStep extends ClcWizardStepModel {

	private ClcWizardStepView view = null;
	private SaveAsPanel savePanel = null;

	private boolean useNameOption = false;
	private String defaultName = "";

	/**
	 * Evaluated anew on every stepEntered, so a supplier can yield a different restrictor each
	 * time; defaults to TypeRestrictors.ALL.
	 */
	private Supplier<TypeRestrictor> typeRestrictorSupplier;
	{
		typeRestrictorSupplier = () -> TypeRestrictors.ALL;
	}

	public SaveInFolderStep() {
		super();
	}

	public SaveInFolderStep(boolean useNameOption, String defaultName) {
		super();
		this.useNameOption = useNameOption;
		this.defaultName = defaultName;
	}

	public void setTypeRestrictorSupplier(Supplier<TypeRestrictor> typeRestrictorSupplier) {
		this.typeRestrictorSupplier = typeRestrictorSupplier;
	}

	/**
	 * Wraps a fixed restrictor in a supplier, replacing any supplier set earlier.
	 */
	public void setTypeRestrictor(TypeRestrictor restrictor) {
		setTypeRestrictorSupplier(() -> restrictor);
	}

	@Override
	public boolean isCommitable() {
		// A null result from the panel means nothing blocks saving; the panel must already exist,
		// which holds once the view's getUI has run.
		return savePanel.canSaveAtCurrentState() == null;
	}

	@Override
	public String getDescription() {
		return "Save in folder";
	}

	@Override
	public final ClcWizardStepModel next() {
		return null;
	}

	@Override
	public final String getUniqueStepID() {
		return "save_in_folder_step";
	}

	public final String getSaveName() {
		// Before the panel exists this yields the placeholder "NA" rather than null.
		return null != savePanel ? savePanel.getSelectedName() : "NA";
	}

	public final ClcObject[] getSelectedObjects() {
		return null != savePanel ? savePanel.getSelectedObjects() : null;
	}

	public final PersistenceStructure[] getCurrentPersistenceStructures() {
		return null != savePanel ? savePanel.getCurrentPersistenceStructures() : null;
	}

	public final void addObjectToSelectedNode(ClcObject obj) {
		if (null != savePanel) {
			savePanel.addObjectToSelectedNode(obj, null);
		}
	}

	public final void addObjectToSelectedNode(ClcObject obj, CanSaveObject.SaveHandler saveHandler) {
		if (null != savePanel) {
			savePanel.addObjectToSelectedNode(obj, saveHandler);
		}
	}

	public final void addObjectsToSelectedNode(ClcObject[] objs) {
		if (null != savePanel) {
			savePanel.addObjectsToSelectedNode(objs);
		}
	}

	@Override
	public final ClcWizardStepView getView() {
		if (view == null) {
			view = new ClcWizardStepView(this) {
				@Override
				public final boolean commit() {
					return true;
				}

				@Override
				public final void updateUI() {
				}

				@Override
				public final JComponent getUI() {
					if (savePanel == null) {
						savePanel = new SaveAsPanel(this.getModel().getModel().getManager(), useNameOption, defaultName) {
							private static final long serialVersionUID = -1952008870929150303L;

							@Override
							protected void nodeSelected(Class<?>[] types) {
								super.nodeSelected(types);
								// Notifying listeners after each node selection lets them re-query
								// isCommitable for the newly selected folder.
								SaveInFolderStep.this.fireModelChanged();
							}
						};
					}
					return savePanel;
				}
			};
		}
		return view;
	}

	@Override
	public final void cleanup() {
		super.cleanup();
		if (savePanel != null) {
			savePanel.cleanup();
		}

	}

	public final void cleanNavigators() {
		if (savePanel != null) {
			savePanel.cleanNavigators();
		}
	}

	@Override
	protected void stepEntered() {
		super.stepEntered();
		// Like isCommitable, this needs the panel built by getUI before the step is entered.
		final TypeRestrictor typeRestrictor = typeRestrictorSupplier.get();
		savePanel.setTypeRestrictor(typeRestrictor);
		savePanel.register();
	}

	@Override
	protected void stepExited() {
		super.stepExited();
		// Undoes the register call made in stepEntered.
		savePanel.deRegister();
	}
}
