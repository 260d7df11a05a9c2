package com.zalvevio.api.free.actions.framework.toolbar;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.workbench.MainFrame;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Class to store functionality used both in toolbar and menu for all clipboard
 * actions. The class assumes that all buttons should be present at all times,
 * but disabled, if the clipboard actions aren't valid.
 * 
 * 
 */
public abstract class ClipBoardAction extends ClcAction {

   private static final long serialVersionUID = -8747666653792279524L;

   /**
    * An action, set in the disabled cases: Action map put and action map get methods will
    * interpret the DISABLED_ACTION as a null action.
    */
   public final static Action DISABLED_ACTION = new AbstractAction() {
      private static final long serialVersionUID = 6138789184065535793L;

      @Override
      public void actionPerformed(ActionEvent e) {
      }
   };

   /**
    * The workbench manager is needed to get access to the main frame, which contains information on the current container,
    * etc.
    */
   private WorkbenchManager manager;

   /**
    * Swing transfer action names, the keys Swing components use in their action maps, so a lookup
    * finds the component's own cut, copy or paste.
    */
   public static final String KEYID_COPY = (String) TransferHandler.getCopyAction().getValue(Action.NAME);
   public static final String KEYID_CUT = (String) TransferHandler.getCutAction().getValue(Action.NAME);
   public static final String KEYID_PASTE = (String) TransferHandler.getPasteAction().getValue(Action.NAME);
   /**
    * Delete has no TransferHandler action, so it uses its own key.
    */
   public static final String KEYID_DELETE = "zalvevio.deletekey";

   @Override
   public boolean appliesTo(Class<?>[] typeList) {
      // Ignores the type list and mirrors the current enabled state.
      return isEnabled();
   }

   @Override
   public boolean isInToolBar() {
      return false;
   }

   @Override
   public boolean isInMenu() {
      return true;
   }

   /*
    * Constant configuration
    */

   public abstract int getShortCutKey();

   public abstract int getMnemonicKey();

   protected int getShortCutModifier() {
      return MENU_SHORTCUT_KEY_MASK;
   }

   /**
    * Important: Workbench manager is needed to get main frame etc.
    */
   @Override
   public final void init(WorkbenchManager manager) {
      super.init(manager);
      // Mnemonic and accelerator come from the subclass methods, which must return valid key codes
      // by the time init runs.
      putValue(MNEMONIC_KEY, getMnemonicKey());
      putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(getShortCutKey(), getShortCutModifier()));
      this.manager = manager;

      // Each init call adds this action to the group and adds two new listeners; those listeners
      // are never removed.
      StaticActionGroupDefinitions.EDIT_COPY_PASTE_GROUP.addAction(this);

      // Listen for focus changes and for changes of the current container.
      KeyboardFocusManager kmanager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      // Focus moves change which component is the subject, so enabled state is recomputed on each
      // permanent focus change.
      kmanager.addPropertyChangeListener("permanentFocusOwner", new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt) {
            updateEnabled(null);
         }
      });

      manager.getWorkspaceManager().addCurrentContainerListener(new CurrentContainerListener() {

         @Override
         public void currentContainerChanged(CurrentObjectsContainer oldContainer, CurrentObjectsContainer newContainer) {
            updateEnabled(null);
         }
      });
   }

   /**
    * Updates the general (not component-specific state of the action. 
    */
   public final void updateEnabled(Object ignored) {
      // The argument is unused; the state depends only on the current subject.
      this.setEnabled(isSubjectApplicable());
   }

   /**
    * The subclass should defined from which key in the action map the clip-action
    * should be gotten (e.g. TransferHandler.getCopyAction())
    */
   protected abstract String getActionKey();

   /**
    * @return Action map action given superclass key, {@code null} if not found.
    */
   private Action getActionFromMap(JComponent focusComp) {
      ActionMap actionMap = focusComp.getActionMap();
      // Null if the component has no action under this key.
      Action action = actionMap.get(getActionKey());

      // Miscellaneous precautions:
      if (action == DISABLED_ACTION)
         action = null;
         
      return action;
   }

   @Override
   protected void execute(ActionEvent e) {
      if (!isEnabled())
         return; 

      JComponent subject = getSubject();
      if (subject != null) {
         Action action = getActionFromMap(subject);
         if (action != null) {
            // The focused component is the event source, so the Swing transfer action works on it
            // and not on the menu item.
            action.actionPerformed(new ActionEvent(subject, ActionEvent.ACTION_FIRST, null));
         }
      }
   }

   /**
    * @return The current focus component, or {@code null} if not available.
    */
   protected final JComponent getSubject() {
      MainFrame mf = manager.getMainFrame();
      if (mf == null)
         return null;

      // Uses the latest focus owner in the current container, not the global focus owner, so
      // opening the menu still targets the last focused view component.
      return mf.getLatestFocusOwnerInCurrentObjectsContainer();
   }

   /**
    * True if a subject is present and the action map can be found. False in all other cases.
    */
   protected boolean isSubjectApplicable() {
      JComponent subject = getSubject();
      if (null == subject){
         return false;
      }else if (subject instanceof ClipComponent){ 
                  // A ClipComponent decides for itself, and its action map is not consulted.
                  return ((ClipComponent)subject).canDoClipOperation(getActionKey());      
      } else {
         return getActionFromMap(subject) != null;
      }
   }

   @Override
   public final JComponent getToolbarComponent() {
      // Null, consistent with isInToolBar() returning false.
      return null;
   }
}
