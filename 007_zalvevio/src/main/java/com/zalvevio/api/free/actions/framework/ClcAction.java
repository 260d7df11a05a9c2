package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.base.license.LicensablePlugin;
import com.zalvevio.api.base.license.LicenseFailureReason;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.actions.framework.execution.ExecutionLocal;
import com.zalvevio.api.free.actions.framework.execution.ExecutionLocalHandle;
import com.zalvevio.api.free.algorithm.NetworkLicenseProblemDisplay;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.ClcWorkbenchPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.license.wizard.LicenseErrorCause;
import com.zalvevio.framework.license.wizard.LicenseWizardFactory;

import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

import org.slf4j.Logger;

/** Base class for implementing actions in OSGI plugin.
 *
 */
public abstract class ClcAction extends AbstractAction implements Comparable<ClcAction>, ClcWorkbenchPlugin {

    /** Listener that gets notified when an action is enabled or disabled.
     */
    public interface EnableListener {
        /** Called after an app was enabled or disabled.
         *  @param enabled true if the app was enabled, false otherwise
         */
        void enabled(boolean enabled);
    }

    /** Interface for listeners that are notified when an icon is changed by a call to an ClcAction method. */
    public interface IconListener {

        /** Called after an  icon was changed. */
        void iconChanged();
    }


    /** Interface for listeners that are notified when a badge is changed by a call to an ClcAction method. */
    public interface BadgeListener {

        /** Called after a badge was changed. */
        void badgeChanged();
    }

    /**
     * Used only when no manager with an action manager is available, so failures in that path are
     * logged here and no dialog is shown.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "ClcAction");

    private static final long serialVersionUID = 5998417351644672038L;

    /** Shortcut key that should be pressed when selecting a menu item. */
    public static final int MENU_SHORTCUT_KEY_MASK = getMenuShortcutKeyMask();

    public static final int MENU_POSITION_INCREMENT = 10;


    /** Returns menu location of preferred placement in menus */
    public abstract int getPreferredMenuLocation();

    /** Returns true if the action is in toolbar, false otherwise.
     @return True if the action is in toolbar
     */
    public abstract boolean isInToolBar();

    /** Returns true if the action also is in menu, false otherwise
     @return True if the action also is in menu
     */
    public abstract boolean isInMenu();

    /** Returns true if the action also should appear as an icon on the desktop, false otherwise
     @return true if icon should appear on desktop
     */
    public boolean isInDesktop() {return false;}

    /** Return the icon that should be used on the desktop when hovering over the icon. Only relevant
     if the isInDesktop() methods returns true
     @return hot icon
     */
    public Icon getHotDesktopIcon() {return null;}

    /** Return the icon that should be used on the desktop when not hovering over the icon. Only relevant
     if the isInDesktop() methods returns true
     @return normal icon
     */
    public Icon getNormalDesktopIcon() {return null;}
    
    /** Returns relative position relative to the other actions when showing icon on desktop
     @return relative position on desktop
     */
    public int getDesktopIndex() {return 0;}

    /** Orders actions by preferred menu location, then by name. */

    @Override
    public final int compareTo(ClcAction o) {
         // Actions are ordered by location, then by name. Two distinct actions with the same
         // location and equal names compare as 0, so a sorted set keeps only one of them.
         if (this == o) return 0;
         else if (this.getPreferredMenuLocation() < o.getPreferredMenuLocation())
              return -1;
          else if (this.getPreferredMenuLocation() == o.getPreferredMenuLocation())
              return this.getName().compareTo(o.getName());
          else
              return 1;
    }

    /** Method that should be implemented if the action is to appear in the toolbar. This
     is only applicable if the isInToolBarMethod returns true.
     @return JComponent
     */
    public JComponent getToolbarComponent() {
        return null;
    }

    /**
     * Returns the application icon, taken from getIcon() on first use.
     * @return Current icon.
     */
    public final ClcIcon getApplicationIcon() {
        // Cached on top of the icon cached by getIcon(). Clearing it in resetApplicationIcon()
        // does not call createIcon() again.
        if (applicationIcon == null) applicationIcon = getIcon();
        return applicationIcon;
    }

    /**  Sets badge text to show on top of icon in toolbar/menu.
     @param text Badge text
     */

    public final void setBadgeText(String text) {
        // Listeners are notified on every call, even when the text is unchanged. Null is accepted.
        badgeText = text;
        fireBadgeChanged();
    }

    /** Returns, possibly null, badge text. */
    public final String getBadgeText() {return badgeText;}

    /**
     * Pushes the icon from getIcon() back into SMALL_ICON so Swing components pick it up. Icon
     * listeners are not notified here.
     */
    public final void resetApplicationIcon() {
        applicationIcon = null;
        putValue(Action.SMALL_ICON, getCurrentIcon());
    }

    /**
     * Gives the 16-pixel normal variant used for SMALL_ICON, or null when there is no icon.
     */
    private Icon getCurrentIcon() {
        ClcIcon icn = getApplicationIcon();
        if (icn == null) {
            return null;
        }
        return icn.deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);
    }

    /** Returns the icon of the action.
     */
    public final ClcIcon getIcon() {

        // createIcon() runs once per action. If it returns null, it is called again on every call.
        if (icon == null) {
            icon = createIcon();
        }
        return icon;
    }

    /** Subclasses should override this and create an icon. <code>getIcon()</code> will call this method if an icon
     * has not previously been created.
     * @return Icon that represents the action
     */
    protected ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }
    
    /** Implementers should return a tool bar description here. */
    public String getToolbarDescription() {return getName();}
    
    /**  Return the tooltip for the action. If the action is shown in the tool bar the value returned by this
     method will be shown as the tooltip for the action.
     @return tooltip for action
     */
    public String getToolTip() {return getName();}
    
    /** Returns the tool tip as HTML paragraphs. */
    public String[] getToolTipHtmlParagraphs() {
        // The whole tooltip becomes a single paragraph.
        String[] res = {getToolTip()};
        return res;
    }
    
    /** Returns false if this action should NOT be added to the action tree. The default implementation returns true. */
    public boolean isInActionTree() {return true;}
    
    /**
     * Should return <code>true</code> if this action shows a dialog.
     * @return true if invocation of the action will produce a dialog
     */
    public boolean invokesDialog() {
        return false;
    }

    public boolean invokesPopup() {
        return false;
    }
    
    /** Returns true if the action applies to objects of specified type. This method should be overridden by all descendants.
     
     @param typeList = list of class objects to indicate the type of objects to check
     @return true if action applies, false otherwise.
     */
    public abstract boolean appliesTo(Class<?>[] typeList);

    /**
     * Stores the manager and sets NAME and SMALL_ICON so menus and buttons built from this Action
     * show them. Overrides should call super.
     */
    public void init(WorkbenchManager manager) {
        this.manager = manager;
        putValue(Action.NAME, getName());
        putValue(Action.SMALL_ICON, getCurrentIcon());
    }
    
    @Override
    public final WorkbenchManager getManager() {
        return manager;
    }

    @Override
    public abstract String getName();

    @Override
    public String toString() {
        return getClassKey();
    }
    
    /**
     * Notifies the action performed listeners and runs execute(), through the
     * shared action memory handler when a manager with an action manager is available.
     *
     * @param e The event that occured
     */

    @Override
    public final void actionPerformed(final ActionEvent e) {
        // If init() was never called, the shared workbench manager is used instead.
        WorkbenchManager manager;
        if (this.manager == null) {
            manager = WorkbenchManager.getSharedInstance();
        } else {
            manager = this.manager;
        }
        // Both the manager and its action manager are needed for the logged, handler-driven path.
        // Otherwise execute() runs directly on the calling thread.
        if (manager != null && manager.getActionManager() != null) {
            
            // Logs the NAME value set by init() or by a subclass constructor, not getName()
            // itself.
            if (getName()!= null ) manager.getActionManager().logAction("Executing Action: " + this.getValue(NAME));

            // Listeners are notified on the calling thread before execute() is handed off. They
            // are notified even if execute() later fails.
            fireActionPerformed(e);

        // The shared memory handler decides when the Runnable runs. begin/end bracket each run so
        // execution locals are scoped to one invocation.
        manager.getActionManager().getSharedActionMemoryHandler().handle(new Runnable() {

            @Override
            public void run() {
                beginExecution();
                try {
                    execute(e);
                }
                catch (Exception ex) {
                    // The failure is logged by class name and shown as a dialog over the current
                    // main frame. It is not rethrown to the caller.
                    manager.getActionManager().logAction("Action failed with "+ex.getClass().getName());
                    GuiExceptionHandler gui_handler =
                            (GuiExceptionHandler) manager.getExceptionHandlerRegister().getHandler(ex.getClass());
                    gui_handler.showOperationFailedDialog(
                            manager.getCurrentMainFrame(),
                            ex, "Action failed",
                            "An error occurred while performing the operation.");
                }
                finally {
                    // In finally, so the execution context is closed even when execute() throws.
                    endExecution();
                }
            }
        });

        } else {
            // No manager available: execute directly
            beginExecution();
            // Without a manager there is no frame to show a dialog on, so failures are only
            // logged.
            try {
                execute(e);
            }
            catch (Exception ex) {
                LOGGER.error("Action failed", ex);
            }
            finally {
                endExecution();
            }
        }
    }

    /**
     * This method is called at the beginning of execution, by the actionPerformed method. Derived classes may override
     * this method to establish the execution context.
     */

    protected void beginExecution() {
        // Overrides should call super, otherwise the handle shared by all ExecutionLocals of this
        // action is never begun.
        executionLocalHandle.begin();
    }
    
    /**
     * This method is called at the end of execution, by the actionPerformed method. Derived classes may override
     * this method to end the execution context.
     */

    protected void endExecution() {
        // Overrides should call super so each begin() is matched by an end().
        executionLocalHandle.end();
    }


    /**
     * This method is called by the actionPerformed method. It is this method
     * that should be overridden to implement the desired action of the action.
     * Hence any exception may be thrown.
     *
     * @param e The event that occured
     * @throws Exception
     */

    protected abstract void execute(ActionEvent e) throws Exception;

    /**
     * The local is bound to this action's handle, so its lifetime follows beginExecution() and
     * endExecution().
     */
    protected final <T> ExecutionLocal<T> createExecutionLocal() {
        return new ExecutionLocal<>(executionLocalHandle);
    }

    protected final <T> ExecutionLocal<T> createExecutionLocal(ExecutionLocal.InitialSource<T> initialSource) {
        return new ExecutionLocal<>(executionLocalHandle,initialSource);
    }
    
    /** Sets the enabled state and notifies the enable listeners. */
    
    @Override
    public void setEnabled(boolean b) {
        // Enable listeners are called on every call, even when the state does not change. This
        // differs from the property change, which AbstractAction fires only on an actual change.
        super.setEnabled(b);
        for (EnableListener l: enableListeners) {
            l.enabled(b);
        }
    }

    /** Assigns a listener that gets notified when the app is enabled or disabled.
     *  @param al the listener to add
     */

    public final void addEnableListner(EnableListener al) {
        // Duplicates are allowed and are notified once per registration.
        enableListeners.add(al);
    }

    /** Removes a listener that was previously added with addEnableListner().
     *  @param al the listener to remove
     */
    public final void removeEnableListener(EnableListener al) {
        enableListeners.remove(al);
    }

    /** Adds <code>listener</code> as a listener to clcActionPerformed events.
     * @param listener listener to add
     */
    public final void addActionPerformedListener(ClcActionPerformListener listener) {
        actionPerformedListeners.add(listener);
    }

    /**  Removes <code>listener</code> from the list of listeners.
     @param listener listener to remove
     */

    public final void removeActionPerformedListener(ClcActionPerformListener listener) {
        actionPerformedListeners.remove(listener);
    }
    

    /** Adds <code>listener</code> to the list of IconListeners. These gets notified when the icon is updated.
     * @param iconListener listener to add
     */
    public final void addIconListener(IconListener iconListener) {
        iconListeners.add(iconListener);
    }

    /** Removes the argument listener from the list of IconListeners.
     * @param iconListener listener to remove
     */
    public final void removeIconListener(IconListener iconListener) {
        iconListeners.remove(iconListener);
    }

    /** Fires the iconChanged() method for all registered iconListeners. */

    protected void fireIconChanged() {
        for (IconListener l: iconListeners) {
            l.iconChanged();
        }
    }
    
    /** Adds <code>listener</code> to the list of BadgeListeners. These gets notified when the badge text is updated.
     * @param badgeListener listener to add
     */
    public final void addBadgeListener(BadgeListener badgeListener) {
        badgeListeners.add(badgeListener);
    }

    /** Removes the argument listener from the list of BadgeListener.
     * @param badgeListener listener to remove
     */
    public final void removeBadgeListener(BadgeListener badgeListener) {
        badgeListeners.remove(badgeListener);
    }

    /** Fires the badgeChanged() method for all registered badgeListeners. */
    protected void fireBadgeChanged() {
        for (BadgeListener l: badgeListeners) {
            l.badgeChanged();
        }
    }

    private void fireActionPerformed(ActionEvent e) {
        for (ClcActionPerformListener l: actionPerformedListeners) {
            l.clcActionPerformed(this, e);
        }
    }

    /**
     * Null until init() is called.
     */
    protected WorkbenchManager manager = null;
    
    /**
     * Copy-on-write lists let a listener add or remove listeners while a notification loop is
     * running, without a ConcurrentModificationException.
     */
    private final List<EnableListener> enableListeners = new CopyOnWriteArrayList<EnableListener>();
    private final List<ClcActionPerformListener> actionPerformedListeners = new CopyOnWriteArrayList<ClcActionPerformListener>();
    private final List<IconListener> iconListeners = new CopyOnWriteArrayList<IconListener>();
    private final List<BadgeListener> badgeListeners = new CopyOnWriteArrayList<BadgeListener>();
    
    /** Appended to the icon caption when the app opens a dialog. */
    public static final String CAPTION_SUFFIX_WHEN_INVOKES_DIALOG = "...";
    
    /**
     * icon caches createIcon(). applicationIcon caches getIcon() and is the only one that
     * resetApplicationIcon() clears.
     */
    private ClcIcon icon;
    private ClcIcon applicationIcon;
    private String badgeText = null;
    
    /**
     * One handle per action instance, shared by every ExecutionLocal created from it.
     */
    protected final transient ExecutionLocalHandle executionLocalHandle = new ExecutionLocalHandle();
    
    // The licensing system

    /**
     * True if this plugin is licensed. You can override this in the subclasses
     * and the method checkLicense() will then request a license check out.
     * Default implementation here is false.
     *
     * @return true if license check is necessary
     */
    protected boolean isLicensed() {
        // With the default false, checkLicense() always returns null and never contacts the
        // license system.
        return false;
    }

    /**
     * Checks this action out of the license system and returns the license
     * controller, through which you should check your licenses back in.
     *
     * @return the license controller or null if this plugin is not licensed
     * @throws LicenseOperationException
     */
    public PluginLicenseController checkLicense() throws LicenseOperationException {
        // Null is returned when the action is not licensed, is not a plugin, or already holds a
        // valid license (which is renewed). A non-null controller means a fresh check-out
        // succeeded, and the caller must check it back in.
        if (!isLicensed()) {
            return null;
        }
        PluginLicenseController plc = new PluginLicenseController(this);
        if (!plc.isPlugin()) {
            return null;
        }
        LicenseManager.FeatureStatus status = plc.checkStatus();
        if (status.equals(LicenseManager.FeatureStatus.OK)) {
            plc.renewLicense();
            return null;
        } else {
            plc.checkOut();
            // If the status is still not OK after check-out, a REJECTED exception is thrown.
            if (!plc.checkStatus().equals(LicenseManager.FeatureStatus.OK)) {
                throw new LicenseOperationException(
                        "Could not fetch license for plugin: "
                        + plc.getPluginName(),
                        "",
                        LicenseFailureReason.REJECTED);
            }
        }
        return plc;
    }

    /**
     * Displays an error dialog based on the license exception caught.
     *
     * @param ex license exception caught
     */
    protected void displayLicenseErrorDialog(LicenseOperationException ex) {
        // Requires init() to have been called, because getManager() supplies the parent frame.
        // NONE_AVAILABLE and UNMATCHED_VERSION get dedicated dialogs, and every other reason gets
        // the generic license wizard.
        ClcLogger.Plugin.info("License for feature " + getName() + " not found.", ex);
        NetworkLicenseProblemDisplay dialog;
        PluginLicenseController lic = new PluginLicenseController(this);
        if (ex.getReason().equals(LicenseFailureReason.NONE_AVAILABLE)) {
            dialog = new NetworkLicenseProblemDisplay(getManager().getCurrentMainFrame());
            dialog.setText("All the licenses for " + lic.getPluginName()
                    + " are currently in use. Please try again later.");
            dialog.init();
            dialog.setVisible(true);
        } else if (ex.getReason().equals(LicenseFailureReason.UNMATCHED_VERSION)) {
            final Frame f = getManager().getCurrentMainFrame();
            LicensablePlugin plugin = lic.getDescriptor();
            LicenseWizardFactory inst = LicenseWizardFactory.INSTANCE;
            inst.createLicenseDialog(f, plugin, true, LicenseErrorCause.INVALID_VERSION).showWizard();
        } else {
            final Frame f = getManager().getCurrentMainFrame();
            LicensablePlugin plugin = lic.getDescriptor();
            LicenseWizardFactory.INSTANCE.createLicenseDialog(f, plugin, true).showWizard();
        }

    }

    /**
     * Evaluated once, when the class is loaded. In a headless environment the toolkit throws, so
     * Ctrl is used as the fallback.
     */
    private static int getMenuShortcutKeyMask() {
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        }
        catch (HeadlessException ie) {
            return KeyEvent.CTRL_DOWN_MASK;
        }
    }

}
