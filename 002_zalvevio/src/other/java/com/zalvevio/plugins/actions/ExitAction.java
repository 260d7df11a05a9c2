/*
 * Shuts down or restarts the workbench. init sets a platform-specific accelerator and joins the
 * file exit group. execute runs once at a time behind an AtomicBoolean. The event ID decides
 * whether the user is asked and whether the workbench restarts. It then stops running processes,
 * shows a busy window and saves dirty objects through a SaveHandler. The handler's savingIsDone
 * calls prepareExit, saveUserSettings, close and finally exit. The flag is cleared in finally, so
 * when saving is deferred it resets as soon as execute returns, even if the handler has not yet
 * run.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.navigation.CanSaveObject;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.ExitVetoException;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

public class ExitAction extends ClcAction {

	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, "ExitAction");
	private static final long serialVersionUID = 5005599719618965472L;
	public static final String PLUGIN_GROUP = "free";
	private WorkbenchManager workbenchManager;
	/**
	 * Created anew in each execute and shared with the SaveHandler callbacks, which hide it when
	 * exit is vetoed or saving fails.
	 */
	private BusyWindow busyWindow;
	/**
	 * These IDs are compared with ActionEvent.getID() in execute; CLOSE and QUIT skip the
	 * questions to the user, while RESTART and QUIT restart.
	 */
	public static final int CLOSE_EVENT_ID = 1;
	public static final int RESTART_EVENT_ID = 2;
	public static final int QUIT_EVENT_ID = 3;
	/**
	 * Guards execute against a second concurrent or nested run; compareAndSet lets only one caller
	 * through until the finally block resets it.
	 */
	private AtomicBoolean executing = new AtomicBoolean(false);

	@Override
	public boolean appliesTo(Class<?>[] context) {
		return true;
	}

	@Override
	public String getToolTip() {
		return "Exit the workbench";
	}

	@Override
	public void init(WorkbenchManager workbenchManager) {
		super.init(workbenchManager);
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
		// Windows uses Alt+F4; every other platform uses Q with the toolkit's menu shortcut
		// modifier.
		if (Platform.getCurrentPlatform() == Platform.WINDOWS) {
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));
		} else {
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
		this.workbenchManager = workbenchManager;
		StaticActionGroupDefinitions.FILE_EXIT_GROUP.addAction(this);
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/exit_door_2");
	}

	public String getName() {
		return "Exit";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "exit_action";
	}

	@Override
	protected void execute(ActionEvent e) {
		/*
		 * The execution of the exit action is not reentrant.. if it is called while already executing it will be ignored
		 */
		if(!executing.compareAndSet(false, true)) {
			logger.warn("Exit action already executing");
			return;
		}

		try {
			// Events other than CLOSE_EVENT_ID and QUIT_EVENT_ID ask the user before disrupting processes
			boolean interactive = e.getID() != CLOSE_EVENT_ID && e.getID() != QUIT_EVENT_ID;
			// Example: ID 3 (QUIT) gives interactive false and restart true, ID 2 (RESTART) gives
			// true and true, ID 1 (CLOSE) gives false and false, and any other ID gives true and
			// false.
			boolean restart = e.getID() == RESTART_EVENT_ID || e.getID() == QUIT_EVENT_ID;

			/*
			 * First possibly disrupt processes needed.
			 */
			boolean disruptionNeeded = getManager().getProcessManager().isThereAnyRunningProcess();
			if(disruptionNeeded && interactive) {
				// Any answer other than 1 cancels the shutdown; the finally block still clears the
				// executing flag.
				int answer = ClcMessages.showConfirm(getManager().getCurrentMainFrame(), "You have active processes running. Proceed with shutdown?", "Disrupt Processes", 1);
				if(answer != 1) {
					return;
				}
			}
			if(disruptionNeeded) {
				// Without interactive mode, processes are stopped without asking. Only processes
				// reporting isStoppable receive doStop; the others are left running.
				BusyWindow.showEventBlockingBusyMessage("Stopping running processes", getManager().getCurrentMainFrame(), new Runnable() {
					@Override
					public void run() {
						for(ClcProcess proc : (List<ClcProcess>) getManager().getProcessManager().getLocalRunningProcesses()) {
							if(proc.isStoppable()) {
								proc.doStop();
							}
						}
					}
				});
			}

			/* Progress Bar */
			workbenchManager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
			busyWindow = new BusyWindow("Closing Workbench...", workbenchManager.getMainFrame(), true);
			busyWindow.repaint();

			/* Save workspace */
			boolean deferred = workbenchManager.getWorkspaceManager().saveAllDirtyObjects(true, interactive, new CanSaveObject.SaveHandler() {
				@Override
				public void savingIsDone() {
					super.savingIsDone();
					for(Workspace workspace : (Collection<Workspace>) workbenchManager.getWorkspaceManager().getWorkspaceList()) {
						workspace.getWorkspaceView().unZoom();
					}
					boolean exitIsDeferred = false;
					try {
						workbenchManager.prepareExit();
						workbenchManager.saveUserSettings();
						workbenchManager.close();
					} catch (ExitVetoException e) {
						// A veto lets the user choose: answer 2 keeps the workbench running and
						// hides the busy window, and any other answer goes on to exit.
						int option = ClcMessages.showConfirm(workbenchManager.getCurrentMainFrame(), e.getMessage(), "Exit deferred", 0);
						exitIsDeferred = option == 2;
					} catch (Exception e) {
						logger.error("", e);
					}
					if (!exitIsDeferred) {
						workbenchManager.notifyExit();
						// Exits through the shared WorkbenchManager instance and passes the
						// restart flag computed from the event ID.
						WorkbenchManager.getSharedInstance().exit(restart); 
					} else {
						busyWindow.setVisible(false);
					}
				}
				
				
				@Override
				public void objectSaved(final ClcObject object) {
					super.objectSaved(object);
				}
				

				@Override
				public void savingFailed(ClcObject clcObject) {
					super.savingFailed(clcObject);
					// A failed save hides the busy window and does not exit from this callback.
					busyWindow.setVisible(false);
				}
			});
			if (deferred) {
				return;
			}
			// Reached only when saving was not deferred; the window is hidden after
			// saveAllDirtyObjects returns.
			busyWindow.setVisible(false);
		} catch(Exception ex) {
			// Any exception in the shutdown steps above ends the JVM with status 1 without
			// stopping further processes.
			logger.error("Got exception when trying to shut down workbench. Will now exit without trying to terminate processes", ex);
			System.exit(1);
		} finally {
			// Runs on every path, including the early returns, so a later exit request can
			// proceed.
			executing.set(false);
		}

	}

	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}

	@Override
	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	@Override
	public JComponent getToolbarComponent() {
		return null;
	}

}
