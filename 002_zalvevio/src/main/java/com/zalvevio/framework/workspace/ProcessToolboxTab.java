package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.HasChildProcesses;
import com.zalvevio.api.base.process.ProcessListener;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab;
import com.zalvevio.api.clc.framework.workspace.toolbox.RepaintableView;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/*
 * Toolbox tab showing the processes of the process manager with their progress.
 */
public class ProcessToolboxTab implements ClcToolboxTab {

	// listeners set during getTabComponent; the process listener is removed
	// in cleanup.
	private ProcessListener processListener;
	/**
	 * This listener is shared by the panel and by every ProcessRow. It must exist before any row
	 * is created.
	 */
	private MouseAdapter popupListener;

	private final WorkbenchManager workbenchManager;

	private RepaintableView view;
	private JPanel processPanel;
	private final ArrayList<ProcessRow> processComponents = new ArrayList<ProcessRow>();
	private final ClcProcess currentProcess = null;
	/**
	 * A single label is reused across rebuilds. It is removed by removeAll and added back last
	 * each time.
	 */
	private final JLabel emptyLabel = new JLabel();

	public ProcessToolboxTab(final WorkbenchManager workbenchManager) {
		this.workbenchManager = workbenchManager;
	}

	// user state returns just a State object.
	public Serializable getUserState() {
		return new State().asSerializable();
	}

	public void setUserState(final Serializable _us) {

	}

	public void cleanup() {
		// clean up all listeners
		workbenchManager.getProcessManager().removeProcessListener(processListener);
		processComponents.clear();
	}

	public void delayedInit(final RepaintableView _view) {
		view = _view;
	}

	public String getTabTitle() {
		return "Processes";
	}

	public String getTabSettingsKey() {
		return "process_toolbox_tab";
	}

	/*
	 * The tab component is returned as a scroll pane with a panel inside. The
	 * panel has a gridbaglayout where a fixed amount of components are added
	 * for each process and its children
	 * 
	 * @see com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab#
	 * getTabComponent()
	 */
	public JComponent getTabComponent() {
		// This is created before addProcesses below because every ProcessRow built there receives
		// this listener.
		popupListener = new MouseAdapter() {

			// Depending on the platform, the popup trigger is reported on press or on release, so
			// both handlers check it.
			public void mousePressed(MouseEvent event) {

				if (event.isPopupTrigger())
					showPopup(event);
			}

			public void mouseReleased(MouseEvent event) {

				if (event.isPopupTrigger())
					showPopup(event);

			}

			private void showPopup(MouseEvent event) {
				// A fresh group is built for every popup. If the clear-terminated action is not
				// registered, the popup has no actions.
				final ActionGroup actionGroup = new ActionGroup(workbenchManager, "+", "+", ActionGroup.SUBMENUTYPE, null);
				final ClcAction clearTerminatedAction = workbenchManager.getActionManager().getAction("clearterminated_action");

				if (clearTerminatedAction != null)
					actionGroup.addAction(clearTerminatedAction);

				final JPopupMenu popup = actionGroup.getPopup();

				// The event source is the component that was clicked, either the panel or one of
				// the row labels.
				popup.show((Component) event.getSource(), event.getX(), event.getY());
			}
		};

		processPanel = new JPanel() {
			private static final long serialVersionUID = -2267105320426410689L;

			// fool the scroll pane into believing that the default width of the
			// panel is 40. It will expand automatically when in a scroll pane.
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.width = 40;
				return d;
			}
		};

		processPanel.setLayout(new GridBagLayout());
		processPanel.addMouseListener(popupListener);

		final JScrollPane scroller = new JScrollPane();
		// One page scroll moves 50 pixels and one arrow scroll moves 16.
		scroller.getVerticalScrollBar().setBlockIncrement(50);
		scroller.getVerticalScrollBar().setUnitIncrement(16);
		// add the panel to the scrollpanel
		scroller.setViewportView(processPanel);

		// add processes
		final Collection processes = workbenchManager.getProcessManager().getProcesses();

		addProcesses(processes);

		if (processes.isEmpty())
			rebuildPanel();

		/*
		 * Listen to state changes in processes. Create a new component for the
		 * process and insert into the list. Then rebuild the GUI.
		 */
		processListener = new ProcessListener() {
			public void processRemoved(final ClcProcess p) {

				// Adding and removing rebuild Swing components, so these events are moved onto the
				// EDT.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						removeProcess(p);
					}

				});
			}

			public void processAdded(final ClcProcess p) {

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						addProcess(p);
					}

				});
			}

			// call refresh which will update the labels and progressbars of
			// each process
			public void tick() {
				// This runs on the notifying thread. It is synchronized with the list edits.
				refreshComponents();
			}

			// This runs on the notifying thread. A rebuild happens only when the child count
			// differs from the row's children; all other state changes are left to tick.
			public void currentProcessStateChanged(final ClcProcess p) {

				// rebuild the component of the process if the number of its
				// child processes has changed
				Iterator it = processComponents.iterator();
				while (it.hasNext()) {
					ProcessRow pc = (ProcessRow) it.next();
					if (pc.getProcess() == p) {

						// replaceProcess(p, p) builds a new row with a fresh set of child rows and
						// keeps the row's selection.
						if (p instanceof HasChildProcesses)
							if (pc.getChildren().size() != ((HasChildProcesses) p).getChildProcesses().size())
								replaceProcess(p, p);

						// Stop at the first row whose process is identical to p.
						break;
					}
				}

			}

			public void processSubstituted(final ClcProcess oldProcess, final ClcProcess newProcess) {
				// The new process takes over the old row's selection state. This is not deferred
				// to the EDT.
				replaceProcess(oldProcess, newProcess);
			}
		};

		// add the listener to the process manager
		workbenchManager.getProcessManager().addProcessListener(processListener);

		return scroller;
	}

	/**
	 * Only a row whose process is identical to the argument is marked. Passing null unmarks every
	 * row.
	 */
	private synchronized void updateSelection(ClcProcess process) {
		// set the current component to selected
		for (int idx = 0; idx < processComponents.size(); idx++) {
			ProcessRow pc = (ProcessRow) processComponents.get(idx);
			if (pc.getProcess() == process) {
				pc.repaint(true);
			} else {
				pc.repaint(false);
			}

		}

	}

	private synchronized void removeProcess(final ClcProcess p) {
		// remove a process from the list and rebuild the gui
		// this method must be called on the EDT

		Iterator it = processComponents.iterator();
		while (it.hasNext()) {
			ProcessRow pc = (ProcessRow) it.next();
			// Rows are matched by identity, not by equals.
			if (pc.getProcess() == p) {
				pc.cleanup();
				it.remove();
				Collections.sort(processComponents);
				rebuildPanel();
				if (p == currentProcess)
					updateSelection(null);
				break;
			}

		}

	}

	private synchronized void refreshComponents() {
		// refresh all components

		final Iterator i = processComponents.iterator();
		while (i.hasNext()) {
			final ProcessRow pc = (ProcessRow) i.next();
			pc.update();

		}

	}

	private synchronized void addProcesses(final Collection processes) {
		// add all processes initially upon initialization

		final Iterator i = processes.iterator();
		while (i.hasNext()) {
			final ClcProcess p = (ClcProcess) i.next();
			final ProcessRow pc = createComponent(p);
			processComponents.add(pc);

		}

		// ProcessRow's natural ordering decides the display order. The list is re-sorted after
		// every change.
		Collections.sort(processComponents);

		rebuildPanel();
	}

	private synchronized void addProcess(final ClcProcess p) {
		// a process has been added, a new component has to be made

		final ProcessRow pc = createComponent(p);
		processComponents.add(pc);

		Collections.sort(processComponents);

		rebuildPanel();
	}

	private ProcessRow createComponent(final ClcProcess p) {
		// return the component

		final ProcessRow pc = new ProcessRow(p, view, workbenchManager, popupListener);

		// Child rows reflect the children present at this moment. A later change in their count is
		// handled through replaceProcess.
		if (p instanceof HasChildProcesses)
			for (final ClcProcess c : ((HasChildProcesses) p).getChildProcesses()) {
				pc.addChild(new ProcessRow(c, view, workbenchManager, popupListener));

			}

		return pc;
	}

	private synchronized void replaceProcess(final ClcProcess oldP, final ClcProcess newP) {
		// replace a component in the process component list (interrupted,
		// swapped etc.)

		boolean selected = false;
		// If no row matches oldP, idx ends equal to size, and the check below turns the call into
		// a no-op.
		int idx = 0;
		final Iterator<ProcessRow> i = processComponents.iterator();
		while (i.hasNext()) {
			ProcessRow pc = (ProcessRow) i.next();
			if (pc.getProcess() == oldP) {
				selected = pc.isSelected();
				break;
			}

			idx++;
		}

		if (idx < processComponents.size()) {
			final ProcessRow newPC = new ProcessRow(newP, view, workbenchManager, popupListener);
			// Selection drives whether the sub-process panel is open, so a replaced row keeps it
			// open or closed.
			newPC.setSelected(selected);

			if (newP instanceof HasChildProcesses)
				for (final ClcProcess c : ((HasChildProcesses) newP).getChildProcesses()) {
					newPC.addChild(new ProcessRow(c, view, workbenchManager, popupListener));

				}

			// The old row is cleaned up before it leaves the list.
			processComponents.get(idx).cleanup();
			processComponents.remove(idx);

			// The new row is inserted at the same index, but the sort below may still move it.
			processComponents.add(idx, newPC);
			Collections.sort(processComponents);

			rebuildPanel();
		}
	}

	private synchronized void rebuildPanel() {
		// rebuilds the list from scratch

		// clean up the gui
		processPanel.removeAll(); // remove all components

		// Each row takes 5 grid rows: 4 for the labels and 1 for the progress bar. A child panel
		// takes another 5. For example, a row with children followed by one without places them at
		// 0, then 5 for the children, then 10.
		int gridy = 0;
		for (int i = 0; i < processComponents.size(); i++) {
			final ProcessRow pc = (ProcessRow) processComponents.get(i);
			final boolean hasChildren = pc.getChildren().size() > 0;

			// Rows without children get the 12-pixel bottom gap under their bar. A row with
			// children instead gets that gap from the sub-process panel's inset.
			layoutComponent(pc, processPanel, gridy, !hasChildren);
			gridy += 5;

			if (hasChildren) {
				final JPanel childPanel = new JPanel();
				childPanel.setLayout(new GridBagLayout());
				childPanel.setAlignmentX(0);

				int gridy2 = 0;
				for (int j = 0; j < pc.getChildren().size(); j++) {
					// This is true for every child except the final one, so all child bars except
					// the last get the 12-pixel bottom gap.
					layoutComponent((ProcessRow) pc.getChildren().get(j), childPanel, gridy2, (pc.getChildren().size() - 1 > j));

					gridy2 += 5;
				}

				final FlippingTitleComponent f = new FlippingTitleComponent("Hide sub processes", "Show sub processes", childPanel, 0, true, true, false, true);
				// The sub-process panel opens when the row is selected. Toggling it writes back
				// through ProcessPropertyListener.
				f.setOpen(pc.isSelected());
				f.addPropertyChangeListener("open", new ProcessPropertyListener(this, pc));

				// The panel spans columns 1 to 3, under the description, percent and options
				// labels.
				processPanel.add(f, new GridBagConstraints(1, gridy, 3, 4, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 12, 0), 0, 0));

				gridy += 5;
			}
		}

		if (!(processComponents.size() == 0))
			emptyLabel.setText("");
		else
			emptyLabel.setText("No Processes");

		// Added last with weighty 1, the label takes up the spare vertical space and keeps the
		// rows at the top.
		processPanel.add(emptyLabel, new GridBagConstraints(0, gridy, 1, 4, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(3, 3, 0, 0), 0, 0));

		// refresh process panel
		processPanel.revalidate();
		processPanel.repaint();
	}

	private void layoutComponent(final ProcessRow pc, final JPanel layoutPanel, final int gridY, final boolean isLast) {

		layoutPanel.add(pc.getIconLabel(), new GridBagConstraints(0, gridY, 1, 4, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
		layoutPanel.add(pc.getDescriptionLabel(), new GridBagConstraints(1, gridY, 1, 4, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 0), 0, 0));
		layoutPanel.add(pc.getPercentLabel(), new GridBagConstraints(2, gridY, 1, 4, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
		layoutPanel.add(pc.getOptionsLabel(), new GridBagConstraints(3, gridY, 1, 4, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 5), 0, 0));
		// The bar sits on the fifth grid row of its block and spans the description and percent
		// columns.
		layoutPanel.add(pc.getProgressBar(), new GridBagConstraints(1, gridY + 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, (isLast ? 12 : 0), 0), 0, 0));
	}

}
