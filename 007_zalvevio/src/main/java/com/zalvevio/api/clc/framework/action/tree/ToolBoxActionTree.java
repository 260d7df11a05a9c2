/*
 * Shows the toolbox's top-level action groups and actions as a tree. Double-clicking a selected
 * action or pressing Enter runs it if enabled, and a right-click shows a popup built from a
 * private group holding a "Run..." entry and a custom area group. An enable listener, created in
 * init and attached in getActions to every nested action, repaints the tree whenever an action's
 * enabled state changes.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.usersettings.UserSettingsStateable;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Action Tree for use in the Toolbox. It contains actions that should be
 * available for any toolboxtab.
 * 
 * 
 */
public class ToolBoxActionTree extends ActionTree implements
		UserSettingsStateable {

	private static final long serialVersionUID = 673651694971010225L;

	private ClcAction.EnableListener eListener;

	/**
	 * Matches the id of the custom group registered in the constructor.
	 */
	public static final String TOOLBOX_ACTION_GROUP = "toolbox_custom_action_group";
	private final ActionGroup toolboxActionGroup;

	/**
	 * Create a new ActionTree.
	 * 
	 * @param manager The manager for the actiontree.
	 */
	public ToolBoxActionTree(final WorkbenchManager manager) {
		super(manager);
		setName("toolbox.action.tree");
		// Root of the context-menu groups: a void-type group with no parent, and the two area
		// groups below it as children.
		toolboxActionGroup = new ActionGroup(manager,
				"toolbox_action_group", "Toolbox actions",
				ActionGroup.VOIDTYPE, null);
		ActionGroup executeToolboxActionGroup = new ActionGroup(manager, 
				"toolbox_execute_group", "Toolbox execute action",
				ActionGroup.AREATYPE, toolboxActionGroup);
		ActionGroup customToolboxActionGroup = new ActionGroup(manager,
				"toolbox_custom_action_group",
				"Toolbox custom actions", ActionGroup.AREATYPE,
				toolboxActionGroup);
		// Only the custom group is registered with the action manager; the execute group is
		// reached through the root group alone.
		getManager().getActionManager().registerActionGroup(customToolboxActionGroup);

		ToolBoxExecuteAction toolBoxExecuteAction = new ToolBoxExecuteAction(
				executeToolboxActionGroup);
		// init adds the action to the execute group, which makes "Run..." part of the popup.
		toolBoxExecuteAction.init(getManager());
	}

	@Override
	protected final void init() {
		// getActions attaches this listener, so it must be assigned before any call to getActions,
		// including calls made during the parent's setup.
		eListener = new ClcAction.EnableListener() {
			@Override
			public void enabled(boolean enabled) {
				ToolBoxActionTree.this.repaint();
			}
		};
		super.init();
		addCustomBehaviour();
	}

	private void addCustomBehaviour() {
		super.addMouseListener(new ClcMouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				ToolBoxActionTree toolBoxActionTree = ToolBoxActionTree.this;
				TreePath selectionPath = toolBoxActionTree.getSelectionPath();
				if (selectionPath == null) {
					return;
				}
				Object sel = selectionPath.getLastPathComponent();
				if (sel instanceof ActionTreeNode) {
					// Only a left-button double-click counts, and the action runs only if it is
					// enabled and the clicked location resolves to the selected path.
					if (e.getClickCount() == 2 && e.getButton() == 1) {
						TreePath clickedPath = toolBoxActionTree
								.getClosestPathForLocation(e.getX(), e.getY());
						ClcAction action = ((ActionTreeNode) sel).getAction();
						if (action.isEnabled() && clickedPath == selectionPath) {
							action.actionPerformed(new ActionEvent(
									toolBoxActionTree, 0,
									""));
						}
					}
				}
			}

			@Override
			protected void handlePopup(final MouseEvent e) {
				JPopupMenu popup = ToolBoxActionTree.this.getActionPopup();
				if (popup != null) {
					popup.show(ToolBoxActionTree.this, e.getX(), e.getY());
				}
			}

		});
		super.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				// Enter arrives as the key char newline; a null selected action or a disabled one
				// is ignored.
				if (e.getKeyChar() == '\n') {
					ClcAction action = ToolBoxActionTree.this.getSelectedAction();
					if (action != null && action.isEnabled()) {
						action.actionPerformed(new ActionEvent(
								ToolBoxActionTree.this, 0,
								""));
					}
				}
			}
		});
		super.setDragEnabled(true);
	}

	@Override
	protected List<ActionGroup> getGroups() {
		Collection<ActionGroup> groups = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP
				.getChildGroups();
		List<ActionGroup> cloned = new ArrayList<ActionGroup>();
		for (ActionGroup actionGroup : groups) {
			// The copies are sorted in a new list, so the shared definitions' collection order is
			// untouched.
			ActionGroup copy = new ActionGroup(actionGroup, false);
			cloned.add(copy);
		}
		Collections.sort(cloned);
		return cloned;
	}

	@Override
	protected List<ClcAction> getActions() {
		List<ClcAction> containedActions = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP
				.getContainedActions();
		List<ClcAction> allActions = StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP
				.getContainedActionsDeep();
		// Listeners go on every nested action, while only the top group's direct actions are
		// returned; removing first keeps repeated calls from adding the same listener twice.
		for (ClcAction action : allActions) {
			action.removeEnableListener(eListener);
			action.addEnableListner(eListener);
		}
		Collections.sort(containedActions);
		return containedActions;
	}

	/**
	 * Get popupmenu for the selected node
	 * 
	 * @return The popupmenu
	 */
	private JPopupMenu getActionPopup() {
		// With no selected class key, no popup is shown.
		String selectedClasskey = getSelectedClasskey();
		if (selectedClasskey == null) {
			return null;
		}
		// Each context action gets the selected key and this tree before the popup is built, so
		// its enabled state and execution refer to the current selection.
		for (ClcAction action : toolboxActionGroup.getContainedActionsDeep()) {
			if (action instanceof ActionTreeContextAction) {
				((ActionTreeContextAction) action).setContext(
						selectedClasskey, this);
			}
		}
		return toolboxActionGroup.getPopup();
	}

}
