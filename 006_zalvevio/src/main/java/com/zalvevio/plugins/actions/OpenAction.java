/*
 * Opens the objects selected in the current navigator, each in an editor view. A container
 * listener enables the action only while the current container is a Navigator whose selected types
 * are non-empty. execute takes the objects from the event source when the source is a ClcObject
 * array; otherwise it loads them from the current container while showing a busy dialog. It then
 * cancels the whole open if any object is an unknown file object, and asks the navigator whether
 * launching is allowed. One object opens under a busy window, while several open in a loop with a
 * progress dialog. Each edit runs on the Swing event thread.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionKeys;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

public class OpenAction extends ClcAction {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "OpenAction");

  private static final long serialVersionUID = 1L;
  /**
   * The action's own reference to the manager, assigned in init; appliesTo, execute and openObject
   * all read it.
   */
  private WorkbenchManager manager;

  @Override
  public boolean appliesTo(Class<?>[] types) {
    return manager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Navigator
        && types != null && 0 < types.length;
  }

  @Override
  public void init(WorkbenchManager manager) {
    super.init(manager);
    // Recomputes the enabled state on every container switch, not only once at init.
    manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {
      @Override
      public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer newContainer) {
        if (!(newContainer instanceof Navigator)) {
          setEnabled(false);
        } else {
          setEnabled(appliesTo(newContainer.getCurrentObjectTypes()));
        }
      }
    });
    putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, MENU_SHORTCUT_KEY_MASK));
    this.manager = manager;

    // The action starts disabled and is enabled only by a later container change.
    setEnabled(false);

    StaticActionGroupDefinitions.FILE_NEW_GROUP.addAction(this);
  }

  @Override
  public ClcIcon createIcon() {
    return new DefaultClcIcon("actions/open_file_or_folder");
  }

  @Override
  public String getName() {
    return "Show";
  }

  @Override
  public String getToolTip() {
    return "Open the selected element in a new view";
  }

  @Override
  public double getVersion() {
    return 1.0;
  }

  @Override
  public String getClassKey() {
    return PublicActionKeys.OPEN_ACTION;
  }

  @Override
  protected void execute(ActionEvent e) {
    final CurrentObjectsContainer currentContainer =
        manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
    final ClcObject[] currentObjects;
    // A caller can pass the objects directly as the event source, which skips loading them from
    // the container.
    if (e.getSource() instanceof ClcObject[]) {
      currentObjects = (ClcObject[]) e.getSource();
    } else {
      // The loading happens inside the dialog's Runnable, so its result is passed back through
      // this reference and read right after the call.
      final AtomicReference<ClcObject[]> loaded = new AtomicReference<>(null);
      BusyDialog.showBusyMessage("Loading data...", getManager().getCurrentMainFrame(), true, new Runnable() {
        @Override
        public void run() {
          loaded.set(currentContainer.getCurrentObjects());
        }
      }, false);
      currentObjects = loaded.get();
    }
    // If nothing is selected or the load returned null, the action does nothing.
    if (currentObjects == null || currentObjects.length == 0)
      return;
    // Validation code
    if (currentContainer instanceof Navigator) {
      for (int i = 0; i < currentObjects.length; i++) {
        ClcObject currentObject = currentObjects[i];
        // A single UnknownClcFileObject anywhere in the selection cancels the open for every
        // object, including valid ones.
        if (currentObject instanceof UnknownClcFileObject) {
          ClcMessages.showInformation(manager.getCurrentMainFrame(),
              "Cannot open this element. It seems to be created in a newer version or different type of Workbench or through a plugin that is not installed.",
              "Cannot Open");
          return;
        }
      }

      final JComponent source;
      if (e.getSource() instanceof JComponent) {
        source = (JComponent) e.getSource();
      } else {
        // canLaunchObjects needs a component, so a new JLabel is passed when the event did not
        // come from one.
        source = new JLabel();
      }

      // The navigator can veto the launch, in which case no view is opened.
      if (!((Navigator) currentContainer).canLaunchObjects(source, currentObjects)) {
        return;
      }
    }

    final int n = currentObjects.length;
    if (n == 1) {
      BusyWindow.showLater(getManager().getCurrentMainFrame(), "Initializing view...", new Runnable() {
        @Override
        public void run() {
          openObject(currentObjects, 0);
        }
      });
    } else {
      // The ProgressMeasurer lets the loop report progress and receive stop requests from the
      // dialog.
      final Activity activity = new ProgressMeasurer();
      String message = "Initializing " + StringTools.getCountStringUsingWord(n, "view") + "...";
      BusyDialog.showBusyMessageWithProgress(message, getManager().getCurrentMainFrame(), activity, new Runnable() {
        @Override
        public void run() {
          // An interrupt during the wait or the pause ends the whole loop, and objects not yet
          // opened stay closed.
          try {
            for (int i = 0; i < n; i++) {
              activity.checkStop();
              // Progress is reported before item i opens. For example, with 4 objects it reports
              // 0, 0.25, 0.5 and 0.75.
              activity.setProgress(((double) i) / currentObjects.length);
              // Null entries are skipped with no pause.
              if (currentObjects[i] != null) {
                activity.setCurrentActivity("Opening " + currentObjects[i].getName());
                final int index = i;
                try {
                  // invokeAndWait runs the edit on the event thread and blocks until it finishes,
                  // so views open one at a time. An exception thrown by an edit is logged and the
                  // loop continues with the next object.
                  SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                      openObject(currentObjects, index);
                    }
                  });
                } catch (InvocationTargetException e) {
                  LOGGER.error("", e);
                }
                Thread.sleep(50); // time between consecutive open actions
              }
            }
          } catch (InterruptedException e) {
            // stop opening the remaining objects
          }
        }
      });
    }
  }

  /**
   * Opens one object by passing a one-element array to the workspace's edit; a null entry is
   * ignored.
   */
  private void openObject(final ClcObject[] currentObjects, int index) {
    ClcObject currentObject;
    currentObject = currentObjects[index];
    if (currentObject != null) {
      manager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[] { currentObject });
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
