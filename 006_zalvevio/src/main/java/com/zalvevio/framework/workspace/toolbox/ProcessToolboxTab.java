/*
 * Keeps a TreeMap from each process to a ComponentSet of display widgets and lays those sets out
 * on a GridBagLayout panel inside a scroll pane. Child processes go in a foldable section under
 * their parent. Add, remove and substitute events change the map on the event dispatch thread,
 * while progress ticks update the existing sets in place on the caller's thread. The map-changing
 * methods and the state-change check synchronize on the tab. The view stored by delayedInit is
 * handed to every set created after it.
 */
package com.zalvevio.framework.workspace.toolbox;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.HasChildProcesses;
import com.zalvevio.api.base.process.ProcessListener;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.framework.workspace.toolbox.ClcToolboxTab;
import com.zalvevio.api.clc.framework.workspace.toolbox.RepaintableView;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.workspace.toolbox.processes.ComponentSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This tab displays a list of processes. The list is kept updated
 * through a ProcessListener registered with the WorkbenchManager's process manager.
 * After processes are added, removed or substituted, the panel is rebuilt
 * through a short non-repeating delay timer.
 */
public class ProcessToolboxTab implements ClcToolboxTab {

	/**
	 * Bottom inset in pixels that separates one process block from the next.
	 */
	private static final int PROCESSDISTANCE = 12;

	/**
	 * Created and registered in getTabComponent. Kept so cleanup can unregister the same instance.
	 */
	private ProcessListener processListener;

	/**
	 * Shared with every ComponentSet and with the panel itself. It must exist before createProcess
	 * runs, which is why getTabComponent creates it first.
	 */
	private MouseAdapter removeListener;

	private final WorkbenchManager manager;
	private RepaintableView repaintableView;

	private JPanel processPanel;

	/**
	 * With no comparator, the TreeMap orders keys by ClcProcess's natural ordering, and the panel
	 * lists processes in that order. A key that is not Comparable would throw on put.
	 */
	private final TreeMap<ClcProcess, ComponentSet> progressComponents = new TreeMap<ClcProcess, ComponentSet>();

	/**
	 * Always the last grid cell. Its vertical weight of 1 takes up spare height so the blocks stay
	 * at the top, and its text shows "No Processes" when the map is empty.
	 */
	private final JLabel filler = new JLabel();

	private final Timer buildProcessPanelDelayTimer;

	/**
	 * Creates the tab and the timer that rebuilds the process panel once, 200 ms after its last restart.
	 */
	public ProcessToolboxTab(WorkbenchManager manager) {
		this.manager = manager;
		
		// Because the timer does not repeat, each restart pushes the single rebuild back. A burst
		// of events 50 ms apart therefore triggers one rebuild, 200 ms after the last event.
		buildProcessPanelDelayTimer = new Timer(200, e -> SwingUtilities.invokeLater(() -> buildProcessPanel()));
		buildProcessPanelDelayTimer.setRepeats(false);
		
	}

	@Override
	public Serializable getUserState() {
		// Returns a newly built State rather than any tab data, and setUserState ignores what it
		// is given, so nothing about this tab is restored.
		return new State().asSerializable();
	}


	@Override
	public void setUserState(Serializable state) {
	}

	@Override
	public void cleanup() {
		manager.getProcessManager().removeProcessListener(processListener);
		progressComponents.clear();
		// Stopping the timer drops any rebuild that is still pending after the listener has been
		// removed.
		buildProcessPanelDelayTimer.stop();
	}
	
	@Override
	public void delayedInit(RepaintableView repaintableView) {
		// createProcess and substituteProcess hand this view to each new ComponentSet, so sets
		// created before this call get whatever value the field held then.
		this.repaintableView = repaintableView;
	}

	@Override
	public String getTabTitle() {
		return "Processes";
	}

	@Override
	public String getTabSettingsKey() {
		return "process_toolbox_tab";
	}

	@Override
	public JComponent getTabComponent() {
		removeListener = new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent event) {
				// Both press and release are checked because Swing platforms differ on which of
				// the two reports the popup trigger.
				if (event.isPopupTrigger()) {
					popup(event);
				}
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					popup(event);
				}
			}

			private void popup(MouseEvent event) {
				// The menu holds only the clearterminated_action, when the action manager returns
				// it. Otherwise the menu is shown empty.
				ActionGroup g = new ActionGroup(manager, "+", "+", ActionGroup.SUBMENUTYPE, null);
				ClcAction action = manager.getActionManager().getAction("clearterminated_action");
				if (action != null) {
					g.addAction(action);
				}
				g.getPopup().show((Component) event.getSource(), event.getX(), event.getY());
			}
		};

		processPanel = new JPanel() {

			private static final long serialVersionUID = -2267105320426410689L;

			@Override
			public Dimension getPreferredSize() {
				Dimension preferredSize = super.getPreferredSize();
				// Fixes the preferred width at 40 while keeping the computed height, so long
				// descriptions do not widen the tab. Height still grows with the content and
				// scrolls.
				preferredSize.width = 40;
				return preferredSize;
			}
		};
		processPanel.setLayout(new GridBagLayout());
		processPanel.addMouseListener(removeListener);

		JScrollPane scroller = new JScrollPane();
		ScrollPaneTools.speedUpVerticalScrolling(scroller);
		scroller.setViewportView(processPanel);
		// Builds sets for the processes present now, and the panel, before the listener is
		// registered.
		Collection<ClcProcess> processList = manager.getProcessManager().getProcesses();
		addProcesses(processList);
		if (processList.isEmpty()) {
			buildProcessPanel();
		}

		processListener = new ProcessListener() {

			@Override
			public void processRemoved(final ClcProcess process) {
				// Listener calls can come from any thread, so map changes are queued to the event
				// dispatch thread and followed by a timer restart instead of an immediate rebuild.
				SwingUtilities.invokeLater(() -> {
					removeProcess(process);
					buildProcessPanelDelayTimer.restart();
				});
				
			}

			@Override
			public void processAdded(final ClcProcess process) {
				SwingUtilities.invokeLater(() -> {
					addProcess(process);
					buildProcessPanelDelayTimer.restart();
				});
			}

			@Override
			public void tick() {
				// Runs on the caller's thread without a rebuild. It only asks each existing set to
				// refresh its progress.
				notifyProgress();
			}

			@Override
			public void currentProcessStateChanged(final ClcProcess process) {
				// Locks the same monitor as the synchronized methods, so the map lookup does not
				// race with additions or removals.
				synchronized (ProcessToolboxTab.this) {
					ComponentSet component = progressComponents.get(process);
					// Replaces a set only when its child count no longer matches the process. For
					// example, a set built with 2 children whose process now reports 3 is rebuilt
					// through substituteProcess(process, process), which keeps its fold state.
					if (component != null
						&& (process instanceof HasChildProcesses)
						&& component.getChildren().size() != ((HasChildProcesses) process).getChildProcesses().size()) {
						SwingUtilities.invokeLater(() -> {
							substituteProcess(process, process);
							buildProcessPanelDelayTimer.restart();
						});
					}
				}
			}

			@Override
			public void processSubstituted(final ClcProcess oldProcess, final ClcProcess newProcess) {
				SwingUtilities.invokeLater(() -> {
					substituteProcess(oldProcess, newProcess);
					buildProcessPanelDelayTimer.restart();
				});
			}

		};
		manager.getProcessManager().addProcessListener(processListener);

		return scroller;
	}

	private synchronized void removeProcess(ClcProcess process) {
		ComponentSet componentSet = progressComponents.remove(process);
		if (componentSet != null) {
			componentSet.cleanup();
		}
	}

	private synchronized void notifyProgress() {
		for (ComponentSet componentSet : progressComponents.values()) {
			componentSet.notifyProgress();
		}
	}

	private synchronized void addProcesses(Collection<ClcProcess> processes) {
		for (ClcProcess process : processes) {
			progressComponents.put(process, createProcess(process));
		}
		buildProcessPanel();
	}

	private synchronized void addProcess(ClcProcess process) {
		progressComponents.put(process, createProcess(process));
	}

	/**
	 * Builds the set for a process and one child set for each child it reports at this moment.
	 * Later changes in the child count are picked up in currentProcessStateChanged.
	 */
	private ComponentSet createProcess(ClcProcess process) {
		ComponentSet parentProcess = new ComponentSet(process, repaintableView, manager, removeListener);
		if (process instanceof HasChildProcesses) {
			List<? extends ClcProcess> childProcesses = ((HasChildProcesses) process).getChildProcesses();
			for (ClcProcess childProcess : childProcesses) {
				ComponentSet child = new ComponentSet(childProcess, repaintableView, manager, removeListener);
				parentProcess.addChildProcess(child);
			}
		}
		return parentProcess;
	}

	private synchronized void substituteProcess(ClcProcess oldProcess, ClcProcess newProcess) {
		ComponentSet componentSet = progressComponents.remove(oldProcess);
		if (componentSet != null) { // Might have been removed between event firing and handling
			// The fold state is carried over so a replaced process keeps its sub-process section
			// open or closed.
			final boolean oldComponentSetHadUnfoldedChildren = componentSet.isChildrenVisible();
			ComponentSet newComponentSet = new ComponentSet(newProcess, repaintableView, manager, removeListener);
			newComponentSet.setChildrenVisible(oldComponentSetHadUnfoldedChildren);
			if (newProcess instanceof HasChildProcesses) {
				List<? extends ClcProcess> childProcesses = ((HasChildProcesses) newProcess).getChildProcesses();
				for (ClcProcess childProcess : childProcesses) {
					ComponentSet child = new ComponentSet(childProcess, repaintableView, manager, removeListener);
					newComponentSet.addChildProcess(child);
				}
			}
			// The old set is cleaned up only after the new one is fully built, and the new one is
			// stored under newProcess, which may be the same key that was just removed.
			componentSet.cleanup();
			progressComponents.put(newProcess, newComponentSet);
		}
	}

	@SuppressWarnings("checkstyle:MagicNumber")
	private synchronized void buildProcessPanel() {
		// Touches Swing components, so it must run on the event dispatch thread, which
		// Edt.assertOn checks.
		Edt.assertOn();
		processPanel.removeAll();
		int offset = 0;
		for (final ComponentSet processComponent : progressComponents.values()) {
			// Each block uses five grid rows: four for the labels and one for the progress bar. A
			// process with children gets padding only from the fold section below it, so its own
			// bar gets none.
			boolean hasChildren = processComponent.getChildren().size() > 0;
			addProcessToList(processComponent, processPanel, offset, !hasChildren);
			offset += 5;
			if (hasChildren) {
				JPanel subPanel = new JPanel();
				subPanel.setLayout(new GridBagLayout());
				subPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				int suboffset = 0;
				for (int j = 0; j < processComponent.getChildren().size(); j++) {
					ComponentSet child = processComponent.getChildren().get(j);
					// Every child except the last gets bottom padding. With 3 children, j = 0 and
					// 1 are padded and j = 2 is not, because the fold section supplies the outer
					// gap.
					addProcessToList(child, subPanel, suboffset, processComponent.getChildren().size() - 1 > j);
					suboffset += 5;
				}
				FlippingTitleComponent ftc = new FlippingTitleComponent("Hide sub processes", "Show sub processes", subPanel, 0, true, true, false, true);
				ftc.setOpen(processComponent.isChildrenVisible());
				// Writes the fold state back into the set, so later rebuilds and substitutions
				// reopen the section the way the user left it.
				ftc.addPropertyChangeListener("open", new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						processComponent.setChildrenVisible((Boolean) evt.getNewValue());
					}
				});
				// Example layout: a first process with children fills rows 0 to 4, its fold
				// section starts at row 5, and the next process starts at row 10.
				processPanel.add(ftc, new GridBagConstraints(1, offset, 3, 4, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, PROCESSDISTANCE, 0), 0, 0));
				offset += 5;
			}
		}

		if (progressComponents.size() == 0) {
			filler.setText("No Processes");
		} else {
			filler.setText("");
		}
		processPanel.add(filler, new GridBagConstraints(0, offset, 1, 4, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(3, 3, 0, 0), 0, 0));

		// After removeAll and the re-adds, the panel must be laid out again and repainted for the
		// new grid to show.
		processPanel.revalidate();
		processPanel.repaint();
	}

	/**
	 * Places icon, description, progress text and control in four columns across rows offset to
	 * offset+3, and the progress bar at row offset+4 under the description and progress columns.
	 * The description column alone takes horizontal weight, so it absorbs extra width.
	 */
	private void addProcessToList(ComponentSet process, JPanel panel, int offset, boolean bottomPadding) {
		panel.add(process.getIconLabel(), new GridBagConstraints(0, offset, 1, 4, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
		panel.add(process.getDescLabel(), new GridBagConstraints(1, offset, 1, 4, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 0), 0, 0));
		panel.add(process.getProgressLabel(), new GridBagConstraints(2, offset, 1, 4, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
		panel.add(process.getProcessControlLabel(), new GridBagConstraints(3, offset, 1, 4, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 5), 0, 0));
		panel.add(process.getProgressBar(), new GridBagConstraints(1, offset + 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, bottomPadding ? PROCESSDISTANCE : 0, 0), 0, 0));
	}
}
