/*
 * Provides the menu action that opens the selected objects, and opening starts from execute. init
 * registers a listener that enables the action only while a Navigator with at least one object
 * type is current. execute takes the objects from the event source or the current container, and
 * lets the Navigator veto the launch. It then opens them in the background through openObjectAt,
 * one at a time when there are several. File objects are imported through each suitable import
 * plugin in turn, and if none succeeds the file is handed to an external application through
 * launchExternally, after a confirmation that the user can suppress.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.CorruptClcFileObject;
import com.zalvevio.api.free.datatypes.project.FileObject;
import com.zalvevio.api.free.datatypes.project.UnknownClcFileObject;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

/**
 * This {@link com.zalvevio.api.free.actions.framework.ClcAction} is used to open a {@link com.zalvevio.api.free.datatypes.ClcObject}, which would most likely
 * be an object in a {@link com.zalvevio.api.free.framework.navigation.Navigator}. If {@code OpenAction} doesn't apply to a navigator object, the action is
 * disabled.
 *
 */
@SuppressWarnings({"ProtectedField", "FieldHasSetterButNoGetter", "FieldCanBeLocal"})
public class OpenAction extends ClcAction {

  // Records exceptions from opening several objects in the background and the URL used for
  // external launches.
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, OpenAction.class.getSimpleName());

  private static final long serialVersionUID = 1L;

  // Assigned in init; appliesTo, execute and openObjectAt all dereference it, so init must run
  // before any of them.
  private WorkbenchManager workbenchManager;

  /**
   * This method finds whether this action applies to the given object types.
   *
   * @param objectTypes A set of object types to check if this class applies to.
   * @return True if the current objects container is a {@link com.zalvevio.api.free.framework.navigation.Navigator} and at least one object type is
   *         given, else false.
   */
  public boolean appliesTo(final Class<?>[] objectTypes) {
    // Needs the workbench manager set by init, so it must not be called before init.
    return workbenchManager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Navigator && objectTypes != null && 0 < objectTypes.length;
  }

  // Leaves the action disabled until the first container change; from then on it is enabled only
  // when the new container is a Navigator that reports at least one object type.
  public void init(final WorkbenchManager manager) {
    super.init(manager);
    manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {

      public void currentContainerChanged(final CurrentObjectsContainer oldContainer, final CurrentObjectsContainer newObjectsContainer) {
         if (!(newObjectsContainer instanceof Navigator)) {
           setEnabled(false);
         } else {
            setEnabled(appliesTo(newObjectsContainer.getCurrentObjectTypes()));
         }
      }

    });
    this.putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
    // The menu shortcut mask is the platform's menu modifier, so the accelerator is Ctrl+O or
    // Cmd+O depending on the system; OpenWithAction registers the same keys.
    putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    this.workbenchManager = manager;
    this.setEnabled(false);
    StaticActionGroupDefinitions.FILE_NEW_GROUP.addAction(this);
  }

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
    return 1;
  }

  public String getClassKey() {
    return "openaction";
  }

  /**
   * Opens the objects given as the event source, or else the current objects of the current container. Several objects are opened one at a time
   * behind a progress dialog.
   *
   * @param event The {@link java.awt.event.ActionEvent} that called this {@code OpenAction}.
   */
  protected void execute(final ActionEvent event) {
    // The container is read once here and reused for the Navigator checks below, even when the
    // objects come from the event.
    final CurrentObjectsContainer currentContainer = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager()
        .getCurrentContainer();
    ClcObject[] currentObjects;

    // A caller can pass the objects to open directly as the event source, which skips reading the
    // container's selection.
    if (event.getSource() instanceof ClcObject[]) {
      currentObjects = (ClcObject[]) event.getSource();
    } else {
      // The array is carried out of the Runnable through a holder; if the runnable has not stored
      // anything when get is called, currentObjects stays null and the method returns at the empty
      // check.
      final AtomicReference<ClcObject[]> loaded = new AtomicReference<ClcObject[]>(null);
      BusyDialog.showBusyMessage("Loading data...", getManager().getCurrentMainFrame(), true, new Runnable() {
        public void run() {
          loaded.set(currentContainer.getCurrentObjects());
        }
      }, false);
      currentObjects = loaded.get();
    }

    if (currentObjects == null || (0 == currentObjects.length)) {
      return;
    }

    if (currentContainer instanceof Navigator) {

      // One unknown element stops the whole batch with a single message, so none of the other
      // objects are opened.
      for (int i = 0; i < currentObjects.length; ++i) {
        if (currentObjects[i] instanceof UnknownClcFileObject) {
          ClcMessages.showInformation(workbenchManager.getCurrentMainFrame(), "Cannot open this element. It seems to be created in a newer version or different type of Workbench or through a plugin that is not installed.",
                                      "Cannot Open");
          return;
        }
      }

      JComponent source;
      // canLaunchObjects needs a JComponent, so a fresh JLabel stands in when the source is an
      // object array or another non-component.
      if (event.getSource() instanceof JComponent) {
        source = (JComponent) event.getSource();
      } else {
        source = new JLabel();
      }

      if (!((Navigator) currentContainer).canLaunchObjects(source, currentObjects)) {
        return; // user escape from dialog
      }
    }

    final int n = currentObjects.length;
    // A single object opens behind a simple busy window; two or more get a progress dialog that
    // can be stopped part way.
    if (n == 1) {
      BusyWindow.showLater(getManager().getCurrentMainFrame(), "Initializing view...", new Runnable() {
        public void run() {
          openObjectAt(currentObjects, 0);
        }
      });
    } else {
      final ProgressMeasurer activity = new ProgressMeasurer();
      BusyDialog.showBusyMessageWithProgress("Initializing " + StringTools.getCountStringUsingWord(n, "view") + "...", getManager().getCurrentMainFrame(),
                                             activity, new Runnable() {
        public void run() {
          try {
            for (int i = 0; i < n; i++) {
              // Polled before each object, so a stop request takes effect between opens and never
              // in the middle of one.
              activity.checkStop();
              // Progress is set before each object opens, so with four objects it reads 0, 0.25,
              // 0.5 and 0.75 and never reaches 1 inside the loop.
              activity.setProgress((double) i / (double) currentObjects.length);

              // Null entries are skipped silently, without an activity message or a pause.
              if (currentObjects[i] != null) {
                activity.setCurrentActivity("Opening " + currentObjects[i].getName());
                try {
                  final int index = i;
                  // Each open runs on the Swing event thread, and the loop waits for it to finish,
                  // so the objects open strictly one after another.
                  SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                      openObjectAt(currentObjects, index);
                    }
                  });
                } catch (InvocationTargetException e) {
                  // An exception inside openObjectAt is logged, and the loop continues with the
                  // next object.
                  logger.error("", e);
                }
                Thread.sleep(50); // we need to give the GUI a moment breath!
              }
            }
          } catch (InterruptedException e) {
            // Opening was stopped.
          }
        }
      });
    }
  }

  // Editors that are not files open directly in the workspace, and a null entry does nothing. A
  // file object is first rejected if corrupt, then offered to each suitable import plugin in
  // order; the first plugin that returns a non-empty result wins.
  private void openObjectAt(ClcObject[] currentObjects, int i) {
    if (currentObjects[i] instanceof FileObject) {
      FileObject foundObject = (FileObject) currentObjects[i];
      if (foundObject instanceof CorruptClcFileObject) {
        ClcMessages.showError(getManager().getCurrentMainFrame(), "Corrupt element", "Element " + foundObject.getName() + " is corrupt and cannot be opened!");
        return;
      }

      // Plugins are chosen by the file on disk, so the object's file must be readable here.
      List<ImportPlugin> plugins = workbenchManager.getImportPluginManager().findSuitablePlugins(workbenchManager, new File[] {foundObject.getFile()});
      // With no plugin that can read the file, the only remaining way to show it is an external
      // application.
      if (plugins.isEmpty()) {
        launchExternally(foundObject);
        return;
      }
      boolean success = false;
      for (ImportPlugin plugin : plugins) {
        try {
          ImportPlugin plug = plugin;
          HashMap<String, Object> parameterMap = new HashMap<String, Object>();
          // Plugins receive the file itself under the "file" key, in addition to the stream and
          // the element name.
          parameterMap.put("file", foundObject.getFile());

          ClcObject[] objectsToEdit1 = plug.doImport(new BufferedInputStream(new FileInputStream(foundObject.getFile())),
                                                     foundObject.getName(),
                                                     parameterMap,
                                                     new ProgressMeasurer());
          // A null or empty result counts as a failure of this plugin, and the next one is tried.
          if (objectsToEdit1 == null || objectsToEdit1.length <= 0) continue;
          List<ClcObject> objects = new ArrayList<ClcObject>();
          for (int j = 0; j < objectsToEdit1.length; j++) {
            ClcObject foundObject1 = objectsToEdit1[j];
            // Imported entries that are file objects are replaced by their wrapped object, so the
            // workspace gets the data rather than the file wrapper.
            if (foundObject1 instanceof FileObject) {
              objects.add(foundObject1.getObject());
              continue;
            }
            objects.add(foundObject1);
          }
          ClcObject[] objectsToEdit= objects.toArray(new ClcObject[objects.size()]);
          workbenchManager.getWorkspaceManager().getCurrentWorkspace().editMixedObjects(objectsToEdit);
          success = true;

          break;
        } catch (Exception e) {
          // Any exception from one plugin is logged and the next plugin is tried, so one broken
          // plugin does not block the others.
          logger.warn("Encountered an unexpected exception", e);
        }
      }
      // Reached when every plugin returned nothing or threw, and the file then falls back to an
      // external launch.
      if (!success) {
        launchExternally(foundObject);
      }
    } else if (currentObjects[i] != null) {
      workbenchManager.getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{currentObjects[i]});
    }
  }


  // The answer to the confirmation is stored under key plus ".dolaunch". When the user has ticked
  // never show again, that stored answer is reused instead of asking.
  private void launchExternally(FileObject object) {
    try {
      String key = "open_action_external_launch_key";
      ClcMessages.NeverShowAgainResult neverShowAgainResult = new ClcMessages.NeverShowAgainResult();
      String showAgainKey = key + ".dolaunch";
      int result = -1;
      if (workbenchManager.getUserSettingsManager().shouldDialogShow(key)) {
        result = ClcMessages.showConfirm(workbenchManager.getCurrentMainFrame(), "You are about to open this file using another application, which could potentially damage your computer." + Platform.getLineSeparator() + Platform.getLineSeparator() + "Do you want to proceed?", "Launch External File", JOptionPane.YES_NO_OPTION, neverShowAgainResult);
        // A ticked never show again box turns the dialog off for later calls; otherwise it keeps
        // showing.
        workbenchManager.getUserSettingsManager().setDialogShouldShow(key, !neverShowAgainResult.isSet());
        workbenchManager.getUserSettingsManager().putObject(showAgainKey, new Integer(result));
      } else {
        // Reached only after an earlier call stored an answer and the dialog was turned off, so
        // the earlier choice decides without asking.
        result = Integer.parseInt(workbenchManager.getUserSettingsManager().getObject(showAgainKey).toString());
      }
      // 3 is the confirm dialog's answer to proceed
      if (result == 3) {
        String url = "file://" + object.getFile().getAbsolutePath();
        if (!Platform.isWindows()) {
          url = url.replaceAll(" ", "%20");
        }
        logger.info(url);
        BrowserLauncher.openURL(url);
      }
    } catch (IOException e) {
      String errorMessage = "Could not open file";
      // A launch failure is logged through the persistence logger and also shown to the user with
      // the exception attached.
      ClcLogger.Persistence.error(errorMessage, e);
      ClcMessages.showError(getManager().getCurrentMainFrame(), "Execution Error",
                                          errorMessage, e, BugSubmission.CLC_URL);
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
