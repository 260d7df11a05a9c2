/*
 * Shuts the workbench down and optionally restarts it, with the event ID choosing the mode. Only
 * one execution runs at a time, guarded by an atomic flag. The action first confirms interrupting
 * running processes, then stops the stoppable ones behind a busy message, then saves all dirty
 * objects. The actual exit happens in the save handler's savingIsDone callback, where an
 * ExitVetoException can defer it. Any unexpected exception in the sequence ends the JVM with
 * status 1.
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

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.slf4j.Logger;

/**
 * Closes the workbench, optionally restarting it.
 */
public class ExitAction extends ClcAction {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ExitAction.class.getSimpleName());
	private static final long serialVersionUID = 5005599719618965472L;
	public static final String PLUGIN_GROUP = "free";
	private WorkbenchManager manager;
	/**
	 * Created on each run and hidden when a save fails, when the exit is vetoed, or when
	 * saveAllDirtyObjects returns false.
	 */
	private BusyWindow bwin;

	/**
	 * These values are compared with ActionEvent.getID(). Any other ID, including an ordinary menu
	 * event, means a stoppable exit without restart.
	 */
	public static final int FORCE_EXIT = 1;
	public static final int RESTART = 2;
	public static final int FORCE_RESTART = 3;

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	public String getToolTip() {
		return "Exit the workbench";
	}

	@SuppressWarnings("deprecation")
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Windows gets Alt+F4, and other platforms get the menu shortcut modifier with Q.
		if (Platform.getCurrentPlatform() == Platform.WINDOWS)
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK));
		else {
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, MENU_SHORTCUT_KEY_MASK));
		}
		putValue(MNEMONIC_KEY, Integer.valueOf('X'));
		this.manager = manager;
		StaticActionGroupDefinitions.FILE_EXIT_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/exit_door_2");
	}

	public String getName() {
		return "Exit";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "exit_action";
	}

	/**
	 * Only the caller whose compareAndSet succeeds proceeds, and finally clears the flag when
	 * execute returns. When saving is asynchronous, execute returns, and the flag is cleared,
	 * before savingIsDone runs.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(false);

	@SuppressWarnings("deprecation")
	protected void execute(ActionEvent e) {
        if (!isRunning.compareAndSet(false, true)) {
            LOGGER.warn("Exit action already executing");
            return;
        }
        try {
            // Worked cases: ID 1 gives stoppable false and restart false; ID 2 gives true and
            // true; ID 3 gives false and true; any other ID gives true and false.
            boolean stoppable = e.getID() != FORCE_EXIT && e.getID() != FORCE_RESTART;
            boolean restart = e.getID() == RESTART || e.getID() == FORCE_RESTART;

            boolean runningProcesses = getManager().getProcessManager().isThereAnyRunningProcess();
            if (runningProcesses && stoppable) {
                int ok = ClcMessages.showConfirm(getManager().getCurrentMainFrame(), "You have active processes running. Proceed with shutdown?",
                        "Disrupt Processes", 1);
                // Only an answer of 1 continues; any other answer returns at once, and finally
                // still clears the running flag.
                if (ok != 1) {
                    return;
                }
            }
            // Processes are stopped whenever any are running, in forced modes too, but only those
            // reporting isStoppable receive doStop.
            if (runningProcesses) {
                BusyWindow.showEventBlockingBusyMessage("Stopping running processes", getManager().getCurrentMainFrame(), new Runnable() {
                    public void run() {
                        List<ClcProcess> processes = getManager().getProcessManager().getLocalRunningProcesses();
                        for (ClcProcess cp : processes) {
                            if (cp.isStoppable()) {
                                cp.doStop();
                            }
                        }
                    }
                });
            }
            manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();

            bwin = new BusyWindow("Closing Workbench...", manager.getMainFrame(), true);
            bwin.repaint();

            // The stoppable flag is passed through, so forced modes pass false. The returned value
            // decides how execute ends: true returns and leaves the busy window up for the
            // handler, while false hides it below.
            boolean savingAsync = manager.getWorkspaceManager().saveAllDirtyObjects(true, stoppable, new CanSaveObject.SaveHandler() {

                public void savingIsDone() {
                    super.savingIsDone();
                    Collection<Workspace> workspaces = manager.getWorkspaceManager().getWorkspaceList();
                    for (Workspace workspace : workspaces) {
                        workspace.getWorkspaceView().unZoom();
                    }
                    // prepareExit, saveUserSettings and close run in that order, and a veto from
                    // any of them skips the rest. The exit is abandoned only when the veto prompt
                    // returns 2. Any other answer, or any other exception (which is logged), still
                    // goes on to notifyExit and exit with the restart flag.
                    boolean exitVetoed = false;
                    try {
                        manager.prepareExit();
                        manager.saveUserSettings();
                        manager.close();
                    } catch (ExitVetoException eve) {
                        int vetoAns = ClcMessages.showConfirm(manager.getCurrentMainFrame(), eve.getMessage(), "Exit deferred", 0);
                        exitVetoed = vetoAns == 2;
                    } catch (Exception e) {
                        LOGGER.error("", e);
                    }
                    if (!exitVetoed) {
                        manager.notifyExit();
                        manager.exit(restart);
                    } else {
                        bwin.setVisible(false);
                    }
                }

                public void objectSaved(ClcObject obj) {
                    super.objectSaved(obj);

                }

                // Only hides the busy window; the exit is not attempted from this callback.
                public void savingFailed(ClcObject obj) {
                    super.savingFailed(obj);
                    bwin.setVisible(false);
                }

            });


            if (savingAsync) {
                return;
            }
            bwin.setVisible(false);

        } catch (Exception exception) {
            // This is the fallback: any exception in the shutdown sequence terminates the JVM with
            // status 1, without the handler's exit steps.
            LOGGER.error("Got exception when trying to shut down workbench. Will now exit without trying to terminate processes", exception);
            System.exit(1);
        } finally {
            isRunning.set(false);
        }
	}

	public int getPreferredMenuLocation() {
		return 10;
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
}
