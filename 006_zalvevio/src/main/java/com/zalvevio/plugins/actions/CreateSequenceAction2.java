/*
 * Creates a new sequence through a single-step wizard dialog, reached from the file/new submenu or
 * the menu shortcut with N. The wizard's step states are kept in the settings field between runs.
 * Each execute builds a fresh wizard model and loads those states into it, and the model's finish
 * override writes the states back. The same field is read and replaced through the user-state
 * methods.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.wizards.createsequence.CreateSequenceWizardModel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CreateSequenceAction2 extends ClcAction implements UserSettingsStateable{
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 2737966019891883918L;
	private CreateSequenceWizardModel wizardModel;
	/**
	 * Null until a wizard finishes or setUserState supplies a value, and execute passes it to
	 * State.fromSerializable even while it is still null.
	 */
	private Serializable settings=null;

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	public void init(WorkbenchManager manager) {
		this.manager = manager;
		super.init(manager);
		putValue(MNEMONIC_KEY, Integer.valueOf('S'));
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, MENU_SHORTCUT_KEY_MASK));
		StaticActionGroupDefinitions.FILE_NEW_SUB_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/make_new_sequence");
	}

	public String getName() {
		return "Sequence";
	}

	public double getVersion() {
		return 1.0;
	}

	public boolean invokesDialog() {
		return true;
	}

	public String getClassKey() {
		return "createsequence2_action";
	}

	public Serializable getUserState() {
		return settings;
	}

	public void setUserState(Serializable state) {
		this.settings = state;
	}

	@Override
	protected void execute(ActionEvent e) {
		// A new model is built on every run. The finish override reads wizardModel, which by then
		// already refers to this same instance, because the assignment completes before the dialog
		// is shown.
		wizardModel = new CreateSequenceWizardModel(getManager(),
				"CreateSequenceAction")
		{

			@Override
			public void finish() {
				super.finish();
				settings = wizardModel.saveStepStates().asSerializable();
			}

		};

		// Restores the previous run's step states before the dialog is created from the model.
		wizardModel.loadStepStates(State.fromSerializable(settings));

		ClcWizardDialog dialog = new ClcWizardDialog(getManager()
				.getCurrentMainFrame(), wizardModel);
		dialog.setSingleStep(true);
		dialog.setVisible(true);
		wizardModel.cleanup();
	}

	public int getPreferredMenuLocation() {
		return 4;
	}

	public boolean isInToolBar() {
		return false;
	}

	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	@Override
	public String getToolbarDescription() {
		return "New";
	}

	@Override
	public String getToolTip() {
		return "Create new sequence";
	}
}
