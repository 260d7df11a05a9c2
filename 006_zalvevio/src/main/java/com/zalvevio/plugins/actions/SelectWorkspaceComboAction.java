/*
 * Supplies a toolbar-only component: a labelled combo box of workspaces that switches the current
 * workspace when the user picks an entry. init builds the panel and registers a workspace listener
 * that rebuilds the combo model on every change, addition or removal. The combo's ActionListener
 * forwards to this action's actionPerformed, which leads to execute. The isUpdating flag, shared
 * by updateCombo and that listener, keeps the selection events fired while the model is refilled
 * from switching workspaces.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.framework.workspace.WorkspaceManagerListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.workspace.WorkspaceImpl;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Action for quick selection of the current workspace.
 * <p>
 * This action has a combo in the top toolbar and the accompanying code.
 *
 */
public class SelectWorkspaceComboAction extends ClcAction {

	private static final long serialVersionUID = 4120625957774509547L;
	/**
	 * Both the combo and its model are created in init and are null before it runs.
	 */
	private JComboBox<Workspace> comboBox = null;
	private JLabel comboLabel = new JLabel("Workspace:");
	private JPanel comboPanel = new JPanel();
	private DefaultComboBoxModel<Workspace> comboModel = null;
	/**
	 * This class keeps its own manager reference, set in init and used by updateCombo and execute.
	 */
	private WorkbenchManager manager;

	public SelectWorkspaceComboAction() {
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#appliesTo(java.lang.Class[])
	 */
	public boolean appliesTo(Class<?>[] types) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#init(com.zalvevio.api.free.workbench.WorkbenchManager)
	 */
	public void init(WorkbenchManager manager) {
		super.init(manager);
		this.manager = manager;

		comboBox = new JComboBox<Workspace>();
		// Up to 10 workspaces show before the drop-down list scrolls.
		comboBox.setMaximumRowCount(10);
		comboModel = new DefaultComboBoxModel<Workspace>();
		// updateCombo is only called from this listener, so the combo stays empty until the first
		// workspace event.
		manager.getWorkspaceManager().addWorkspaceListener(new WorkspaceManagerListener() {

			public void workspaceChanged(Workspace oldWorkspace, Workspace newWorkspace) {
				updateCombo();
			}

			public void workspaceAdded(Workspace workspace) {
				updateCombo();
			}


			public void workspaceRemoved(Workspace workspace) {
				updateCombo();
			}
		});

		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Skips the events fired while updateCombo refills and reselects the model.
				if (!isUpdating) {
					SelectWorkspaceComboAction.this.actionPerformed(e);
				}
			}
		});

		comboPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		comboPanel.add(comboLabel);
		comboPanel.add(comboBox);
		comboPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		// Registered in the help top group, placing the combo in that group's toolbar position.
		StaticActionGroupDefinitions.HELP_TOP_GROUP.addAction(this);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#createIcon()
	 */
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	private boolean isUpdating = false;
	/**
	 * Rebuilds the model from the workspace list in iteration order, installs it and selects the
	 * current workspace. The flag is reset after the block whether or not the block ran.
	 */
	private void updateCombo() {
		if (!isUpdating) {
			isUpdating = true;
			comboModel.removeAllElements();
			Collection<Workspace> workspaces = manager.getWorkspaceManager().getWorkspaceList();
			for (Iterator<Workspace> iterator = workspaces.iterator(); iterator.hasNext();) {
				comboModel.addElement(iterator.next());
			}
			comboBox.setModel(comboModel);
			// Setting the selection fires an action event on the combo, which the isUpdating check
			// in its listener drops.
			comboModel.setSelectedItem(manager.getWorkspaceManager().getCurrentWorkspace());
		}
		isUpdating = false;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getName()
	 */
	public String getName() {
		return "Select Workspace";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getVersion()
	 */
	public double getVersion() {
		return 1.0;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getClassKey()
	 */
	public String getClassKey() {
		return "selectworkspacecombo_action";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getPreferredMenuLocation()
	 */
	public int getPreferredMenuLocation() {
		return 0;
	}

	public boolean isInToolBar() {
		return true;
	}

	public boolean isInMenu() {
		return false;
	}

	public JComponent getToolbarComponent() {
		// This panel, not a button, is what appears in the toolbar.
		return comboPanel;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#execute(java.awt.event.ActionEvent)
	 */
	protected void execute(ActionEvent e) {
		// With an empty model the selection is null and nothing changes.
		Object ws = comboModel.getSelectedItem();
		// Only WorkspaceImpl items switch the workspace, and the switch is made by workspace name.
		if (ws != null && ws instanceof WorkspaceImpl) {
			manager.getWorkspaceManager().setCurrentWorkspace(((Workspace) ws).getName());
		}
	}

}
