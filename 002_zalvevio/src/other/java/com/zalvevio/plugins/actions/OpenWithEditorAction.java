/*
 * Provides a menu action bound to one editor, which opens objects in a new instance of that
 * editor's class. The objects are either a fixed array given at construction or, when none was
 * given, the object of the current editor or the current container's selection. It opens them
 * normally or, when built for a bottom split, shows only the first object in the split. appliesTo
 * and isInMenu ask the bound editor, and cleanup drops both the editor and the fixed objects.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.icon.IconFetcher;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.gui.dialog.BusyWindow;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class OpenWithEditorAction extends ClcAction implements Cleanupable {

  // todo: Fix the use of logger. (Use Slf4J directly)

  private static final long serialVersionUID = -5638078442421527062L;

  @SuppressWarnings({"FieldCanBeLocal"})
  private Logger log = Logger.getLogger(OpenWithEditorAction.class.getName());


  /**
   * Set only in init, and execute depends on it.
   */
  private WorkbenchManager workbenchManager;
  /**
   * Serves as a template: execute builds a new instance of its class for each open. Set to null by
   * cleanup.
   */
  private Editor editor;
  /**
   * When non-null, these objects replace whatever execute reads from the current container.
   */
  private ClcObject[] objects = null;

  private boolean bottomSplit = false;
  /**
   * Copied at construction so that getClassKey still works after cleanup has cleared the editor.
   */
  private String editorKey;
  private final int preferredLocation;

  public OpenWithEditorAction(Editor editor) {
    this.editor = editor;
    editorKey = editor.getClassKey();
    preferredLocation = editor.getPreferredLocation();
  }

  /**
   * The array is cloned, so later changes to the caller's array do not change what is opened; the
   * elements themselves are shared.
   */
  public OpenWithEditorAction(Editor editor, ClcObject[] objects, boolean bottomSplit) {
    this.objects = objects.clone();
    this.editorKey = editor.getClassKey();
    this.editor = editor;
    this.preferredLocation = editor.getPreferredLocation();
    this.bottomSplit = bottomSplit;
  }

  /**
   * Afterwards appliesTo and isInMenu both return false, and execute uses the container's
   * selection again because the fixed objects are gone.
   */
  public void cleanup() {
    objects = null;
    editor = null;
  }

  @SuppressWarnings({"SimplifiableIfStatement"})
  public boolean appliesTo(Class<?>[] objectTypes) {
    if (editor == null) return false;
    return editor.canEdit(objectTypes);
  }


  public void init(WorkbenchManager manager) {
    super.init(manager);
    this.workbenchManager = manager;
    // Starts disabled; appliesTo, which needs a bound editor, decides applicability.
    setEnabled(false);
  }

  /**
   * Prefers the editor's own menu icon and otherwise looks one up by the editor's class key.
   */
  public ClcIcon createIcon() {
    ClcIcon icon = editor.getMenuIcon();
    if (icon != null) return icon;
    return new DefaultClcIcon(IconFetcher.fetchIcon(editor.getClassKey()));
  }

  @Override
  public String getName() {
    return editor.getName();
  }

  @Override
  public double getVersion() {
    return 1;
  }


  public String getClassKey() {
    // One action class serves many editors, so the editor key is appended to give each bound
    // action its own key.
    return OpenWithEditorAction.class.getName() + "-" + editorKey;
  }

  protected void execute(ActionEvent event) {
    BusyWindow.showBusyMessage("Loading...", getManager().getCurrentMainFrame(), new Runnable() {
      public void run() {
        CurrentObjectsContainer currentContainer = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().getCurrentContainer();
        ClcObject[] objects = null;
        // Inside an editor the open uses just that editor's object, not a selection.
        if (currentContainer instanceof Editor) { // the container is an editor: take only the object in the editor.
          objects = new ClcObject[] {((Editor) currentContainer).getObject()};
        } else {
          try {
            objects = currentContainer.getCurrentObjects();
          } catch (Exception e) {
            // A failure to read the selection goes to the handler registered for that exception
            // type, and objects stays null.
            workbenchManager.getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
          }
        }

        // The fixed objects win even though the container was already read above.
        if (OpenWithEditorAction.this.objects != null) {
          objects = OpenWithEditorAction.this.objects;
        }

        if (objects == null) {
          return;
        }

        // A single null element cancels the whole open, without a message.
        for (int i = 0; i < objects.length; i++) {
          ClcObject object = objects[i];
          if (object == null) {
            return;
          }
        }

        try {
            // Uses the no-argument constructor of the editor's class, so each open gets its own
            // editor and the bound one is never shown. A class that cannot be built this way ends
            // in the error dialog below.
            Editor tempEditor = (Editor) editor.getClass().newInstance();

            if (tempEditor == null || !(tempEditor instanceof Editor)) {
              return;
            }

            if (!bottomSplit) {
              workbenchManager.getWorkspaceManager().getCurrentWorkspace().edit(objects, (Editor) tempEditor);
            } else {
              // Only the first object is shown in the bottom split; the rest are ignored.
              workbenchManager.getWorkspaceManager().getCurrentWorkspace().doBottomSplit(objects[0], (Editor) tempEditor);
            }
        } catch (Exception e) {
          String msg = "Couldn't create Editor";
          log.log(Level.SEVERE, msg, e);
          // The handler found for the exception type is cast to a GUI handler, so it can show a
          // failure dialog over the main frame.
          GuiExceptionHandler exceptionHandler = (GuiExceptionHandler) workbenchManager.getExceptionHandlerRegister().getHandler(e.getClass());
          exceptionHandler.showOperationFailedDialog(workbenchManager.getCurrentMainFrame(), e, "Failed to open editor", msg);
        }
      }
    });
  }

  public int getPreferredMenuLocation() {
    return this.preferredLocation;
  }

  public boolean isInToolBar() {
    return false;
  }

  public boolean isInMenu() {
    return (editor != null && editor.showInEditorList());
  }

  public JComponent getToolbarComponent() {
    return null;
  }

  public void setEnabled(boolean newValue) {
    super.setEnabled(newValue);

  }

}
