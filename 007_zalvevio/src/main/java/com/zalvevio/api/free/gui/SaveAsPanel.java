/*
 * Shows a Swing panel with one tab for each registered navigator class that implements
 * CanSaveObject, where the user picks a save location and, for a single object, a name, and then
 * saves objects through the selected tab's navigator. The static doSave methods build the panel,
 * show it as the step of a modal SaveAsDialog, rename a single object, save every object and then
 * always call cleanup, deRegister and cleanNavigators. getWizardLikeSavePanel shows the same
 * dialog but returns the still-registered panel on finish, so the caller saves and cleans up. A
 * shared navigatorListener forwards type changes in any tab to the NodeSelectionListeners, which
 * doSave uses to enable or disable the OK button.
 */
package com.zalvevio.api.free.gui;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ToolbarButton;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorListener;
import com.zalvevio.api.free.framework.navigation.NavigatorObjectLauncher;
import com.zalvevio.api.free.gui.components.MultiSelectPanel;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.components.tabs.NavigatorTabs;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.wizard.stat.SaveAsDialog;
import com.zalvevio.api.free.wizard.stat.SaveAsDialogStep;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * Panel for selecting where to save objects in the workspace This panel uses {@link Navigator}s to provide modabbility
 * for the user
 * 
 */
public class SaveAsPanel extends JPanel implements Cleanupable {
	/**
	 * getSelectedName returns this when the name field is empty.
	 */
	public static final String NO_NAME = "NoName";

	private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "SaveAsPanel");
	private static final long serialVersionUID = -3740591181781617354L;
	/**
	 * Holds one navigator for each CanSaveObject navigator class that the constructor
	 * instantiated.
	 */
	private final NavigatorTabs navigatorTabs;
	/**
	 * A single instance added to every navigator and removed again in cleanup.
	 */
	private final transient NavigatorListener navigatorListener;
	private final JTextField nameField;
	/**
	 * Controls whether the name field is shown (fixed at construction) and whether the name-aware
	 * addObjectToSelectedNode renames the model.
	 */
	private boolean useNameOption;
	/**
	 * Also passed by doSave as the "old name" for the rename check.
	 */
	private final String defaultName;
	private final transient WorkbenchManager manager;
	/**
	 * Collects the buttons made on every tab change so that cleanup can release them.
	 */
	private final List<ToolbarButton> toolbarButtons = new ArrayList<>();
	private final List<NodeSelectionListener> nodeSelectionListeners = new ArrayList<>();
	/**
	 * Passed unchanged to every saveObject call made by this panel.
	 */
	private final CanSaveObject.SaveObjectSettings saveObjectSettings;

	public SaveAsPanel(WorkbenchManager manager, boolean useNameOption) {
		this(manager, useNameOption, "");
	}

	/**
	 * Applies the restrictor to every navigator created by the constructor, not only the selected
	 * one.
	 */
	public void setTypeRestrictor(TypeRestrictor typeRestrictor) {
		List<Navigator> navs = navigatorTabs.getNavigators();
		navs.forEach(nav -> nav.setTypeRestrictor(typeRestrictor));
	}

	public SaveAsPanel(WorkbenchManager manager, boolean useNameOption, String defaultName) {
		this(manager, useNameOption, defaultName, CanSaveObject.SaveObjectSettings.create());
	}

	public SaveAsPanel(WorkbenchManager manager, boolean useNameOption, String defaultName,
			CanSaveObject.SaveObjectSettings saveObjectSettings) {
		this(manager, useNameOption, defaultName, saveObjectSettings, true);
	}

	/**
	 * applyNavigatorUserState is false only when getWizardLikeSavePanel has a preselected
	 * destination container, so stored navigator state is not restored over that preselection.
	 */
	private SaveAsPanel(WorkbenchManager manager, boolean useNameOption, String defaultName,
			CanSaveObject.SaveObjectSettings saveObjectSettings, boolean applyNavigatorUserState) {
		this.useNameOption = useNameOption;
		this.defaultName = defaultName;
		this.manager = manager;
		this.saveObjectSettings = saveObjectSettings;
		setLayout(new BorderLayout());
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());

		// Object changes are ignored; only type changes reach nodeSelected and from there the
		// registered listeners.
		navigatorListener = new NavigatorListener() {

			@Override
			public void currentObjectsChanged(ClcObject[] oldValue, ClcObject[] newValue) {
			}

			@Override
			public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
				nodeSelected(newTypes);
			}
		};

		navigatorTabs = new NavigatorTabs() {

			private static final long serialVersionUID = -2426418662555347087L;

			// Rebuilds the top toolbar from the context actions of the newly selected navigator;
			// the cast holds because only CanSaveObject classes are added as tabs.
			@Override
			protected void tabChanged() {
				super.tabChanged();
				topPanel.removeAll();
				ClcAction[] contextActions = ((CanSaveObject) getSelectedNavigator()).getContextActions();
				if (contextActions != null) {
					// gridx is incremented for each button, so the buttons sit in one row from the
					// left; the trailing empty label with weightx 1.0 takes up the remaining
					// width.
					GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(3, 2, 8, 0), 0, 0);
					for (ClcAction contextAction : contextActions) {
						ToolbarButton but = new ToolbarButton(contextAction, ClcIconSize.size16);
						toolbarButtons.add(but);
						topPanel.add(but, gc);
						gc.gridx++;
					}
					gc.fill = GridBagConstraints.HORIZONTAL;
					gc.weightx = 1.0;
					topPanel.add(new JLabel(), gc);
				}
				topPanel.revalidate();
				topPanel.repaint();
			}

		};

		Collection<Class<? extends Navigator>> nCol = manager.getNavigationManager().getNavigatorClasses();
		for (Class<? extends Navigator> navClass : nCol) {
			// Navigator classes that cannot save are skipped, so they get no tab.
			if (CanSaveObject.class.isAssignableFrom(navClass)) {
				try {
					Navigator nav = navClass.getDeclaredConstructor().newInstance();
					nav.init(manager);
					// Launching does nothing and containers cannot be launched, so opening items
					// inside the dialog has no effect.
					nav.setObjectLauncher(new NavigatorObjectLauncher() {

						@Override
						public void launchObjects(ClcObject[] objects) {
						}

						@Override
						public boolean canLaunchContainers() {
							return false;
						}
					});
					nav.setDialogContext(true);
					nav.setSaveContext(true);
					navigatorTabs.addNavigator(nav);

					if (applyNavigatorUserState) {

						// Restored state comes first from MultiSelectPanel's stored state for this
						// class key, otherwise from the current workspace's navigator of the same
						// key; if neither gives a value, the navigator keeps its initial state.
						String classKey = nav.getClassKey();
						Serializable userState = null;
						if (MultiSelectPanel.containsNavigatorUserState(classKey)) {
							userState = MultiSelectPanel.getNavigatorUserState(classKey);
						} else {
							Navigator wsNavigator = manager.getWorkspaceManager().getCurrentWorkspace()
									.getNavigator(classKey);
							if (wsNavigator != null) {
								userState = wsNavigator.getUserState();
							}
						}
						if (userState != null) {
							nav.setUserState(userState);
						}
					}

					nav.addNavigatorListener(navigatorListener);

				} catch (ReflectiveOperationException e) {
					LOGGER.warn("", e);
				}
			}
		}

		// Selects the first tab, which assumes that at least one saving navigator was created.
		navigatorTabs.select(0);
		add(topPanel, BorderLayout.NORTH);
		add(navigatorTabs, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());
		nameField = new JTextField();
		// Deferred to the event queue, so until that task runs the field's text, and therefore
		// getSelectedName, is still empty.
		SwingUtilities.invokeLater(() -> nameField.setText(defaultName));
		GridBagConstraints gc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(2, 2, 2, 0), 0, 0);
		gc.anchor = GridBagConstraints.EAST;
		bottomPanel.add(new JLabel("Name:"), gc);
		gc.gridx++;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		bottomPanel.add(nameField, gc);
		// The bottom panel is always built but only added here; a later setUseNameOption call does
		// not add or remove it.
		if (useNameOption) {
			add(bottomPanel, BorderLayout.SOUTH);
		}

	}

	/**
	 * A null result means saving is possible in the selected navigator;
	 * enableFinishButtonAccordingToState depends on that.
	 */
	public String canSaveAtCurrentState() {
		return ((CanSaveObject) navigatorTabs.getSelectedNavigator()).canSaveInCurrentState();
	}

	@Override
	public void cleanup() {
		// Navigators themselves are not disposed here; cleanNavigators does that separately.
		List<Navigator> navs = navigatorTabs.getNavigators();
		navs.forEach(nav -> nav.removeNavigatorListener(navigatorListener));
		toolbarButtons.forEach(ToolbarButton::cleanup);
		nodeSelectionListeners.clear();
	}

	public void cleanNavigators() {
		navigatorTabs.cleanup();
	}

	public void register() {
		// Makes the tabs a temporary navigator source of the current workspace; each register must
		// be matched by a deRegister.
		manager.getWorkspaceManager().getCurrentWorkspace().registerTemporaryNavigatorSource(navigatorTabs);
	}

	public void deRegister() {
		manager.getWorkspaceManager().getCurrentWorkspace().deRegisterTemporaryNavigatorSource();
	}

	protected void nodeSelected(Class<?>[] types) {
		nodeSelectionListeners.forEach(nsl -> nsl.nodeSelected(types));
	}

	public final ClcObject[] getSelectedObjects() {
		return navigatorTabs.getSelectedNavigator().getCurrentObjects();
	}

	public final PersistenceStructure[] getCurrentPersistenceStructures() {
		return navigatorTabs.getSelectedNavigator().getCurrentPersistenceStructures();
	}

	final void setSelectedStructure(PersistenceStructure selectedStructure) {
		navigatorTabs.getSelectedNavigator().setSelectedStructure(selectedStructure);
	}

	public final String getSelectedName() {
		String tmpName = nameField.getText();
		// For example, an empty field gives "NoName", while "Contig 1" is returned unchanged.
		if (tmpName == null || tmpName.length() <= 0) {
			return NO_NAME;
		} else {
			return tmpName;
		}
	}

	public final boolean addObjectToSelectedNode(ClcObject model, CanSaveObject.SaveHandler saveHandler) {
		return addObjectToSelectedNode(model, saveHandler, NullActivity.INSTANCE);
	}

	public final boolean addObjectToSelectedNode(ClcObject model, CanSaveObject.SaveHandler saveHandler,
			Activity activity) {
		// Saves into whatever node the selected navigator currently points to and returns that
		// navigator's success flag.
		return ((CanSaveObject) navigatorTabs.getSelectedNavigator()).saveObject(model, saveHandler, saveObjectSettings,
				activity);
	}

	public final void addObjectsToSelectedNode(ClcObject[] models) {
		addObjectsToSelectedNode(models, NullActivity.INSTANCE);
	}

	public final void addObjectsToSelectedNode(ClcObject[] models, Activity activity) {
		// Each object gets an equal share of the activity, for example 0.25 each for four objects,
		// and is saved without a save handler; an empty array saves nothing.
		for (ClcObject model : models) {
			Activity objectActivity = activity.getChildActivity(1.0 / (models.length));
			addObjectToSelectedNode(model, (CanSaveObject.SaveHandler) null, objectActivity);
		}
	}

	public final void addObjectToSelectedNode(ClcObject model, String name, CanSaveObject.SaveHandler saveHandler) {
		addObjectToSelectedNode(model, name, saveHandler, NullActivity.INSTANCE);
	}

	public final void addObjectToSelectedNode(ClcObject model, String name, CanSaveObject.SaveHandler saveHandler,
			Activity activity) {
		// A rename happens only if the name option is on and the field differs from the given
		// name, and setName is applied only to models without a parent; the history entry records
		// the new name and, when known, the old one.
		if (useNameOption) {
			if (!getSelectedName().equals(name)) {
				model.startNoUndoBlock();
				if (model.getParent() == null) {
					model.setName(getSelectedName());
					HistoryEntry hisEntry = new HistoryEntry("Name changed");
					hisEntry.addParameterEntry("New name", getSelectedName());
					if (name != null) {
						hisEntry.addParameterEntry("Old name", name);
					}
					model.addHistory(hisEntry);
					model.endNoUndoBlock();
				}
			}
		}
		addObjectToSelectedNode(model, saveHandler, activity);
	}

	public static boolean doSave(JFrame owner, ClcObject object, WorkbenchManager manager,
			CanSaveObject.SaveHandler saveHandler) {
		return doSave(owner, object, manager, saveHandler, NullActivity.INSTANCE);
	}

	public static boolean doSave(JFrame owner, ClcObject object, WorkbenchManager manager,
			CanSaveObject.SaveHandler saveHandler, Activity activity) {
		return doSave(owner, new ClcObject[] { object }, manager, saveHandler, activity);
	}

	private static void enableFinishButtonAccordingToState(SaveAsDialog wizard, SaveAsPanel savePanel) {
		// OK is enabled only while the selected navigator reports no reason against saving.
		wizard.getOkButton().setEnabled(savePanel.canSaveAtCurrentState() == null);
	}

	public static boolean doSave(JFrame owner, ClcObject[] objects, WorkbenchManager manager,
			CanSaveObject.SaveHandler saveHandler) {
		return doSave(owner, objects, manager, saveHandler, NullActivity.INSTANCE);
	}

	public static boolean doSave(JFrame owner, ClcObject[] objects, WorkbenchManager manager,
			CanSaveObject.SaveHandler saveHandler, Activity activity) {
		SaveAsInput saveAsInput = SaveAsInput.create().owner(owner).objects(objects).manager(manager)
				.saveHandler(saveHandler).activity(activity);
		return doSave(saveAsInput);
	}

	public static boolean doSave(SaveAsInput saveAsInput) {
		ClcObject[] objects = saveAsInput.getObjects();
		// A null or empty array returns false without showing a dialog.
		if (Null.isEmpty(objects)) {
			return false;
		}
		WorkbenchManager manager = saveAsInput.getManager();
		// Only a single object gets the name field, its current name as default and the step text
		// about name and location.
		boolean useNameOption = objects.length == 1;
		String defaultName = "";
		String stepDesc = "Select location for elements";
		if (objects.length == 1) {
			ClcObject object = objects[0];
			defaultName = object.getName();
			stepDesc = "Select name and location for element";
		}
		CanSaveObject.SaveObjectSettings saveObjectSettings = saveAsInput.getSaveObjectSettings();
		final SaveAsPanel panel = new SaveAsPanel(manager, useNameOption, defaultName, saveObjectSettings);

		SaveAsDialogStep step = panel.createWizardStep(stepDesc);
		final SaveAsDialog wizard = new SaveAsDialog(step, saveAsInput.getTitle(), manager.getHelpBroker(), "SaveAs");
		// Every type change in the selected navigator re-checks whether OK may be enabled.
		panel.addNodeSelectionListener(new NodeSelectionListener() {
			@Override
			public void nodeSelected(Class<?>[] types) {
				enableFinishButtonAccordingToState(wizard, panel);
			}
		});
		try {
			final JFrame owner = saveAsInput.getOwner();
			final CanSaveObject.SaveHandler saveHandler = saveAsInput.getSaveHandler();
			final JDialog dialog = SaveAsDialog.createDialog(owner, wizard);
			// Any close disposes the dialog; a cancel with a handler reports savingFailed once for
			// each object.
			SaveAsDialog.DoneListener listener = finishOrCancel -> {
				dialog.dispose();
				if (!finishOrCancel && saveHandler != null) {
					// report the cancel as a failed save for every object
					for (ClcObject failedObject : objects) {
						saveHandler.savingFailed(failedObject);
					}
				}
			};

			wizard.addDoneListener(listener);
			dialog.setSize(640, 480);
			dialog.setLocationRelativeTo(owner);
			// Being modal, setVisible blocks until the dialog is disposed, so everything after it
			// runs once the dialog has closed.
			dialog.setModal(true);
			panel.register();
			dialog.setVisible(true);
			wizard.removeDoneListener(listener);

			// A cancel returns false, and the finally block still releases the panel.
			if (!wizard.isFinished()) {
				return false;
			}

			if (objects.length == 1) {
				// HTML tags are removed from the chosen name; with a handler, a sub-handler
				// renames the object through its parent after saving if the saved name differs,
				// and without a handler the object is renamed at once only if it has a parent.
				final String newName = StringTools.removeHtmlTag(panel.getSelectedName());
				if (saveHandler != null) {
					saveHandler.addSubHandler(new CanSaveObject.SaveHandler() {
						@Override
						public void objectSaved(ClcObject obj) {
							super.objectSaved(obj);
							if (!newName.equals(obj.getName())) {
								obj.getParent().renameChild(obj, newName);
							}
						}
					});
				} else {
					ClcObject object = objects[0];
					if (object.getParent() != null) {
						String text = StringTools.removeHtmlTag(panel.getSelectedName());
						object.getParent().renameChild(object, text);
					}
				}
			}

			Activity activity = saveAsInput.getActivity();
			for (ClcObject object : objects) {
				// panel.defaultName serves as the old name, so a parentless object is renamed only
				// if the user edited the field; for example, default "Seq1" changed to "Seq2"
				// calls setName("Seq2") and adds a history entry.
				panel.addObjectToSelectedNode(object, panel.defaultName, saveHandler,
						activity.getChildActivity(1.0 / (objects.length)));
			}
		} finally {
			// Always runs, releasing listeners and buttons, removing the temporary navigator
			// source and disposing the navigators.
			panel.cleanup();
			panel.deRegister();
			panel.cleanNavigators();
		}
		return true;
	}

	private SaveAsDialogStep createWizardStep(String stepTitle) {
		return new SaveStep(stepTitle);
	}

	/**
	 * The wizard step whose details component is the enclosing panel itself.
	 */
	private class SaveStep implements SaveAsDialogStep {

		private String stepTitle;

		public SaveStep(String stepTitle) {
			this.stepTitle = stepTitle;
		}

		@Override
		public JComponent getDetailsComponent() {
			return SaveAsPanel.this;
		}

		@Override
		public String getTitle() {
			return stepTitle;
		}

		@Override
		public void stepExit() {
		}

		@Override
		public void stepEntered() {
			// Deferred to the event queue so that, once the step is shown, the whole name text is
			// selected and the field has focus, ready to be typed over.
			SwingUtilities.invokeLater(() -> {
				nameField.setSelectionStart(0);
				nameField.setSelectionEnd(nameField.getText().length());
				nameField.requestFocus();
			});
		}

	}

	/**
	 * Called with the new types whenever the selected navigator's current object types change.
	 */
	public static interface NodeSelectionListener {
		void nodeSelected(Class<?>[] types);
	}

	public static SaveAsPanel getWizardLikeSavePanel(JFrame owner, ClcObject[] objects, WorkbenchManager manager,
			String title, boolean useNameOption, String defaultName) {
		// objects is only checked for emptiness; null or empty returns null without showing a
		// dialog.
		if (Null.isEmpty(objects)) {
			return null;
		}
		return getWizardLikeSavePanel(manager, title, useNameOption, defaultName, Optional.empty(), Optional.empty());

	}

	/**
	 * On finish, the returned panel is still registered with live navigators, so the caller must
	 * save through it and then call deRegister, cleanNavigators and cleanup; on cancel, this
	 * method does that itself and returns null.
	 */
	public static SaveAsPanel getWizardLikeSavePanel(WorkbenchManager manager, String title, boolean useNameOption,
			String defaultName, Optional<TypeRestrictor> typeRestrictor,
			Optional<PersistenceStructure> preselectedDestinationContainer) {
		boolean applyNavigatorUserState = preselectedDestinationContainer.isEmpty();
		final SaveAsPanel panel = new SaveAsPanel(manager, useNameOption, defaultName,
				CanSaveObject.SaveObjectSettings.create(), applyNavigatorUserState);
		if (typeRestrictor.isPresent()) {
			panel.setTypeRestrictor(typeRestrictor.get());
		}
		panel.register();
		SaveAsDialogStep step = panel.createWizardStep(title);
		final SaveAsDialog wizard = new SaveAsDialog(step, "Save", manager.getHelpBroker(), "SaveAs");

		final JDialog dialog = SaveAsDialog.createDialog(manager.getCurrentMainFrame(), wizard);
		SaveAsDialog.DoneListener listener = finishOrCancel -> dialog.dispose();

		if (preselectedDestinationContainer.isPresent()) {
			// Deferred to the event queue, so the preselection runs while the modal dialog is
			// already showing.
			SwingUtilities.invokeLater(() -> panel.setSelectedStructure(preselectedDestinationContainer.get()));

		}

		wizard.addDoneListener(listener);
		dialog.setSize(640, 480);
		dialog.setLocationRelativeTo(manager.getCurrentMainFrame());
		dialog.setModal(true);

		dialog.setVisible(true);
		wizard.removeDoneListener(listener);

		if (wizard.isFinished()) {
			return panel;
		} else {
			panel.deRegister();
			panel.cleanNavigators();
			panel.cleanup();
			return null;
		}
	}

	/**
	 * Changes only the rename behaviour of addObjectToSelectedNode, not whether the name field is
	 * visible.
	 */
	public final void setUseNameOption(boolean useNameOption) {
		this.useNameOption = useNameOption;
	}

	public void addNodeSelectionListener(NodeSelectionListener l) {
		nodeSelectionListeners.add(l);
	}

	public void removeNodeSelectionListener(NodeSelectionListener l) {
		nodeSelectionListeners.remove(l);
	}

	/**
	 * Fluent input for doSave; activity defaults to NullActivity, title to "Save As", and each
	 * instance has its own settings object.
	 */
	public static class SaveAsInput {

		private JFrame owner;

		private ClcObject[] objects;

		private WorkbenchManager manager;

		private CanSaveObject.SaveHandler saveHandler;

		private Activity activity = NullActivity.INSTANCE;

		private String title = "Save As";

		private final CanSaveObject.SaveObjectSettings saveObjectSettings = CanSaveObject.SaveObjectSettings.create();

		public SaveAsInput owner(JFrame owner) {
			this.owner = owner;
			return this;
		}

		public SaveAsInput objects(ClcObject[] objects) {
			this.objects = objects;
			return this;
		}

		public SaveAsInput object(ClcObject object) {
			// Wraps a single object in a one-element array, replacing any earlier objects.
			return objects(new ClcObject[] { object });
		}

		public SaveAsInput manager(WorkbenchManager manager) {
			this.manager = manager;
			return this;
		}

		public SaveAsInput saveHandler(CanSaveObject.SaveHandler saveHandler) {
			this.saveHandler = saveHandler;
			return this;
		}

		public SaveAsInput activity(Activity activity) {
			this.activity = activity;
			return this;
		}

		public SaveAsInput title(String title) {
			this.title = title;
			return this;
		}

		public SaveAsInput synchronous() {
			// Changes the settings object in place; doSave passes that same object to the panel.
			saveObjectSettings.synchronous();
			return this;
		}

		public JFrame getOwner() {
			return owner;
		}

		public ClcObject[] getObjects() {
			return objects;
		}

		public WorkbenchManager getManager() {
			return manager;
		}

		public CanSaveObject.SaveHandler getSaveHandler() {
			return saveHandler;
		}

		public Activity getActivity() {
			return activity;
		}

		public String getTitle() {
			return title;
		}

		public CanSaveObject.SaveObjectSettings getSaveObjectSettings() {
			return saveObjectSettings;
		}

		public static SaveAsInput create() {
			return new SaveAsInput();
		}

	}

}
