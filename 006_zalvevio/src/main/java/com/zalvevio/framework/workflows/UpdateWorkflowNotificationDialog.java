/*
 * Shows a dialog listing workflows that have updates available, with buttons to open the workflow
 * manager or close. The constructor assigns the manager and update checker before calling init;
 * the list built in localInit reads both when it populates. Each button press first applies the
 * skip checkbox through the checker. It then either hides the dialog and forwards the event to the
 * workflow manager action looked up by id, or disposes the dialog.
 */
package com.zalvevio.framework.workflows;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;
import com.zalvevio.api.clc.gui.workflows.WorkflowsListEntry;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowUpdateChecker;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.slf4j.Logger;

public class UpdateWorkflowNotificationDialog extends AbstractTwoToneDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "UpdateWorkflowNotificationDialog");
	private static final String WORKFLOW_MANAGER_ACTION = "com.zalvevio.progene.workflow.WorkflowWorkbenchToolbarAction";
	/**
	 * Matched by equals against the event's action command, so the install button's command is set
	 * from its toString value.
	 */
	private static final Object ACTION_WORKFLOW_MANAGER = "workflow_manager";

	private StyledList list;

	private WorkbenchManager workbenchManager;
	private JCheckBox skipCheckbox;
	private WorkflowUpdateChecker workflowUpdateChecker;

	public UpdateWorkflowNotificationDialog(JFrame owner, WorkbenchManager workbenchManager, WorkflowUpdateChecker workflowUpdateChecker) {
		super(owner);

		this.workbenchManager = workbenchManager;
		this.workflowUpdateChecker = workflowUpdateChecker;

		init();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The skip choice is applied for any button, Close included, before the command is
		// examined.
		if (skipCheckbox.isSelected()) {
			workflowUpdateChecker.skipUpdates();
		}

		// Any other command, such as cancel from the Close button, disposes the dialog.
		if (e.getActionCommand().equals(ACTION_WORKFLOW_MANAGER)) {
			final ClcAction theWorkflowManagerAction = workbenchManager.getActionManager().getAction(WORKFLOW_MANAGER_ACTION);

			if (theWorkflowManagerAction != null) {
				// The dialog is only hidden before the workflow manager action runs; if that
				// action cannot be found the dialog stays open and the miss is logged.
				setVisible(false);
				theWorkflowManagerAction.actionPerformed(e);
			} else {
				LOGGER.error("Could not load workflow manager action - " + WORKFLOW_MANAGER_ACTION);
			}
		} else {
			this.dispose();
		}
	}

	protected void localInit() {
		this.setTopPanelEnabled(true);
		this.setBottomPanelEnabled(true);
		this.setSize(550, 550);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		final JButton installButton = new JButton("Open Workflow Manager");
		installButton.setActionCommand(ACTION_WORKFLOW_MANAGER.toString());
		installButton.addActionListener(this);

		// On Mac OS X Close is added before the install button; on other platforms after it.
		if (Platform.isMacOSX()) {
			addRightButton("Close", "cancel");
			addRightComponent(installButton);
		}
		else {
			addRightComponent(installButton);
			addRightButton("Close", "cancel");
		}

		skipCheckbox = new JCheckBox("Skip these updates");
		skipCheckbox.setOpaque(false);
		skipCheckbox.setToolTipText("<html>Select this checkbox if you do not wish to be notified about these updates again." +
			"<br>When new updates become available at a later time, you will still be notified about these." +
			"<br><br>If you want to install these updates at a later time, you can do so through the Workflow Manager. </html>");
		addLeftComponent(skipCheckbox);

		final JLabel pic = new JLabel(IconLoader.loadIcon("plugindialog/workflows_wfmanager_48_h_p.png"));
		getTopPanel().add(pic, BorderLayout.WEST);

		final JPanel mainPanel = getMainPanel();
		mainPanel.setLayout(new GridBagLayout());
		// Starts at column 1, row 0 with horizontal fill; gridy advances after each row added
		// below.
		final GridBagConstraints c = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 30, 0, 30), 0, 0);

		final JLabel headlineLabel = new JLabel("Updates are available for your workflows.");
		headlineLabel.setOpaque(false);
		headlineLabel.setFont(CLCStyles.FONT_STRONG);
		mainPanel.add(headlineLabel, c);
		c.gridy = 1;

		final JTextArea description = new JTextArea("Open the Workflow Manager to update the workflows listed below.");
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setOpaque(false);
		description.setFont(CLCStyles.FONT_DEFAULT);
		mainPanel.add(description, c);
		c.gridy++;

		// Only the list row gets vertical weight and fills both ways, so it takes the remaining
		// height.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(15, 40, 10, 40);

		list = new UpdatesList();
		mainPanel.add(list, c);

		// Populated at once, so the checker is queried while the dialog is being built.
		list.populate();
	}

	protected String getTitleString() {
		return "Workflow Updates available";
	}

	public void showDialog() {
		this.setVisible(true);
	}

	/**
	 * Inner class using the outer dialog's checker and manager, adding one entry per workflow that
	 * needs an update.
	 */
	private class UpdatesList extends StyledList {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doPopulate() throws Exception {
			// doPopulate declares Exception, so failures from the checker pass on to StyledList.
			final Collection<InstallableWorkflow> workflowsNeedingUpdate = workflowUpdateChecker.getWorkflowsNeedingUpdate();
			for (InstallableWorkflow workflow : workflowsNeedingUpdate) {
				final StyledListEntry entry = WorkflowsListEntry.getListEntry(this, workbenchManager, workflow);
				addEntry(entry);
			}
		}
	}
}
