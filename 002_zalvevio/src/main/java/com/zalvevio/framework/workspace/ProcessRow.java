/*
 * Holds the Swing components for one process in a process list and keeps them in step with that
 * process. The constructor builds the labels and progress bar and wires an options popup, built on
 * first use, whose items are the process action classes. update copies progress, run state and
 * error state from the process into those components and recurses into child rows until the
 * process is done. The popup's ProcessMenuListener registers with the process manager so Stop,
 * Pause and Resume refresh while the menu is visible, and cleanup unregisters it. Rows are ordered
 * by their processes.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.process.ProcessListener;
import com.zalvevio.api.clc.framework.workspace.toolbox.RepaintableView;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.icon.ClcIconLabel;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.components.SlimProgressBar;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.ToolTipManager;

import org.slf4j.Logger;

public class ProcessRow implements Cleanupable, Comparable<ProcessRow> {
    /**
     * Shared with ShowResultsAction, which logs fetched results through it.
     */
    final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ComponentSet");
    private final JLabel descriptionLabel;
    private JProgressBar progressBar;
    private JLabel percentLabel;
    private JLabel iconLabel;
    private ClcProcess process;
    private JLabel optionsLabel;
    /**
     * Set to true by the first update that sees the process done; after that, update changes
     * nothing, including child rows.
     */
    private boolean finished = false;
    private RepaintableView view; 
    private JPopupMenu optionsMenu;
    private static final Color CANCELLED_COLOR = new Color(166,166,166); 
    
    /**
     * Null until the options popup is first opened; createOptionsMenu sets it, and the Stop, Pause
     * and Resume actions use it.
     */
    ProcessMenuListener menuListener;
    private ArrayList<ProcessRow> children;
    private boolean selected;
    
   
	public void repaint(boolean background){
		view.repaint();
	}
	
	@Override
	public void cleanup() {
		ToolTipManager.sharedInstance().unregisterComponent(descriptionLabel);
		if (menuListener != null) {
			menuListener.unregister();
		}
		
	}
	
	public synchronized void addChild(ProcessRow row) {
		// Sorting after each insert keeps children in process order, so update visits them in that
		// order.
		children.add(row);
		Collections.sort(children);
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later additions.
	 */
	public synchronized List<ProcessRow> getChildren() {
		return children;
	}

	public ProcessRow(final ClcProcess process, RepaintableView view, final WorkbenchManager manager, MouseAdapter adapter) {
		this.process = process;
		this.view = view;
		children  = new ArrayList<ProcessRow>();
		this.selected = false;
		descriptionLabel = new JLabel() {

			private static final long serialVersionUID = -1208149117693577920L;

			// The text is built on each tooltip request, so the description and start time reflect
			// the process at hover time; it is wrapped in HTML for the Swing tooltip.
			public String getToolTipText() {
				String fullDescriptionNonTruncated = process.getFullDescriptionNonTruncated();
				return "<html>&nbsp;" + fullDescriptionNonTruncated + "&nbsp;<BR>&nbsp;"
				+ "Start time: " + new Date(process.getStartTime()) + "&nbsp;" + "</html>";
			}

		};
			// Registration is needed because the label supplies its tooltip through an overridden
			// getToolTipText rather than setToolTipText; cleanup removes it again.
			ToolTipManager.sharedInstance().registerComponent(descriptionLabel);
		iconLabel = new JLabel(process.getIcon()); 
		progressBar = new SlimProgressBar();
		progressBar.setName("progress_bar." + process.getName());
		DefaultClcIcon stopIcon = new DefaultClcIcon("actions/stop_play");
		DefaultClcIcon pauseIcon = new DefaultClcIcon("actions/pause");
		DefaultClcIcon resumeIcon = new DefaultClcIcon("actions/forward_or_next");
		
		// The shared adapter goes on the progress bar, the description label and the percent
		// label, not on the icon or options labels.
		progressBar.addMouseListener(adapter);
		descriptionLabel.addMouseListener(adapter);
		optionsLabel = new ClcIconLabel(new DefaultClcIcon("editors/annotations_popup"));
		optionsLabel.setToolTipText("Process Options..");

		optionsLabel.addMouseListener(new MouseAdapter() {

			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
				// The popup and its listener are built on the first release only, so a row whose
				// menu is never opened registers no process listener.
				if(optionsMenu == null){
					optionsMenu = createOptionsMenu(process, manager, stopIcon, pauseIcon, resumeIcon);
				}
				optionsMenu.show(optionsLabel, e.getX(), e.getY());

			}

		});
		
		percentLabel = new JLabel("0 %");
		percentLabel.addMouseListener(adapter);
	}

/**
 * Only Stop, Pause and Resume go into the actions list that the listener refreshes on ticks. The
 * items after the separator get their state only through their own isEnabled.
 */
public JPopupMenu createOptionsMenu(final ClcProcess process, WorkbenchManager manager, DefaultClcIcon stopIcon, DefaultClcIcon pauseIcon, DefaultClcIcon resumeIcon) {

    final JPopupMenu optionsMenu = new ClcPopupMenu();


    List<ProcessActionMenuItem> actions = new LinkedList<ProcessActionMenuItem>();
    // The listener keeps this same list instance, so the items added below are the ones it
    // refreshes.
    menuListener = new ProcessMenuListener(actions, optionsMenu, manager);
   StopAction stopAction = new StopAction(this, stopIcon, "Stop", process, manager);
    actions.add(stopAction);
    optionsMenu.add(stopAction);

    PauseAction pauseAction = new PauseAction(this, pauseIcon, "Pause", process, manager);
    actions.add(pauseAction);
    optionsMenu.add(pauseAction);

    ResumeAction resumeAction = new ResumeAction(this, resumeIcon, "Resume", process, manager);
    actions.add(resumeAction);
    optionsMenu.add(resumeAction);

	optionsMenu.add(new JSeparator());

    optionsMenu.add(new ShowResultsAction(this, new DefaultClcIcon("actions/open_file_or_folder"), "Show Results", process, manager));
	optionsMenu.add(new FindResultsAction(this, EmptyIcon.getInstance(), "Find Results", process, manager));
	optionsMenu.add(new ShowLogAction(this, EmptyIcon.getInstance(), "Show Log Information", process, manager));
	optionsMenu.add(new ShowMessagesAction(this, EmptyIcon.getInstance(), "Show Messages", process, manager));
	optionsMenu.add(new ErrorWarningsAction(this, EmptyIcon.getInstance(), "Show Errors / Warnings", process, manager));

	return optionsMenu;
}
	
	public JLabel getDescriptionLabel() {
		return descriptionLabel;
	}

	public JLabel getOptionsLabel() {
		return optionsLabel;
	}
	
	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JLabel getPercentLabel() {
		return percentLabel;
	}

	public ClcProcess getProcess() {
		return process;
	}
	
	public JLabel getIconLabel() {
		return iconLabel;
	}

	public void update() {
		
		if (!finished) {

			int progress = process.getProgress();
			String fullDescriptionNonTruncated = process.getFullDescriptionNonTruncated();
			descriptionLabel.setText(fullDescriptionNonTruncated);
			// Red marks either recorded server exceptions or an error termination. The cancelled
			// grey is used only when neither applies.
			if ((process instanceof OutputReference && !((OutputReference)process).getServerExceptions().isEmpty()) || process.getTerminatedReason() == ClcProcess.TerminationReason.ERROR_OCCURRED) {
                progressBar.setForeground(Color.RED);
                descriptionLabel.setForeground(Color.RED);
            } else if (process.getTerminatedReason() == ClcProcess.TerminationReason.CANCELLED) {
                progressBar.setForeground(CANCELLED_COLOR);
            }
			if (process.isDone()) {
				progressBar.setToolTipText("Terminated...");
				// Setting finished here still lets the rest of this call draw the final value and
				// update the children one last time.
				finished = true;
				// A done process that reports 0 shows 1 %, so a finished bar is never drawn empty.
				if (progress == 0) {
					progress = 1;
				}
			} else {
				// A running process that reports 100 shows 99 %, so 100 % appears only once the
				// process is done.
				if (progress == 100) {
					progress = 99;
				}
				if (process.isSuspended()) {
					progressBar.setToolTipText("Paused...");
				} else {
					progressBar.setToolTipText("Running...");
				}
			}

			// A progress of -1 means unknown and gives an indeterminate bar with " - %".
			if (progress != -1) {
				progressBar.setIndeterminate(false);
				progressBar.setValue(progress);
				percentLabel.setText(String.valueOf(progress) + " %");
			} else {
				progressBar.setIndeterminate(true);
				percentLabel.setText(" - %");
			}
			
			// Children are updated only while this row is unfinished.
			for(ProcessRow child : getChildren()) {
				child.update();
			}
		
		} 
	}

	@Override
	public int compareTo(ProcessRow other) {
		// Ordering comes entirely from ClcProcess.compareTo, which the sorting in addChild relies
		// on.
		return this.process.compareTo(other.getProcess());
	}
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	/**
	 * Process-manager listener tied to one options popup. On each tick it re-evaluates its action
	 * items, but only while the popup is showing; its other callbacks do nothing.
	 */
	class ProcessMenuListener implements ProcessListener {


	    private List<ProcessActionMenuItem> actions;
	    private JPopupMenu menu;
	    private WorkbenchManager manager;

	    public ProcessMenuListener(List<ProcessActionMenuItem> actions, JPopupMenu menu, WorkbenchManager manager) {
	        this.actions = actions;
	        this.menu = menu;
	        this.manager = manager;
	        // Registration happens here, so the listener stays registered until unregister is
	        // called, which ProcessRow.cleanup does.
	        manager.getProcessManager().addProcessListener(this);
	    }

	    @Override
	    public void tick() {
	       if (menu.isVisible()) {
	            refreshActions();
	        }
	    }

	    @Override
	    public void processAdded(ClcProcess process) {

	    }

	    @Override
	    public void processRemoved(ClcProcess process) {

	    }

	    @Override
	    public void processSubstituted(ClcProcess previous, ClcProcess current) {
	    }

	    @Override
	    public void currentProcessStateChanged(ClcProcess current) {

	    }

	    public void refreshActions() {
	        for (ProcessActionMenuItem action : actions) {
	            // Each item is checked against the enclosing row's process, the same process every
	            // item in this row was built with.
	            action.setEnabled(action.isApplicable(process));
	        }
	    }

	    public void unregister() {
	        manager.getProcessManager().removeProcessListener(this);
	    }
	}
}
