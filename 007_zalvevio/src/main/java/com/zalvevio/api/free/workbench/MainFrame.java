package com.zalvevio.api.free.workbench;

import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;

import java.awt.HeadlessException;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.MenuSelectionManager;
import javax.swing.ToolTipManager;

/**
 * Base class for the main frame of the application.
 */
public abstract class MainFrame extends JFrame implements UserSettingsSupport {

    /**
     * JFrame is Serializable. Changing this value makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 495282311524042242L;
    /**
     * A plain Object with no equals override, so it only ever matches itself.
     */
    public static final Object NULLINFORMATIONOWNER = new Object();


    /**
     * Constructs a MainFrame.
     *
     * @throws HeadlessException
     */
    public MainFrame(String title) throws HeadlessException {
        // The JFrame constructor throws HeadlessException when the graphics environment is
        // headless, so a MainFrame cannot be built there.
        super(title);
        this.plainTitle = title;
    }

    /**
     * The title as last set, without the extra text.
     */
    private String plainTitle;

    /**
     * Text shown after the title, such as the state of the license; null for none.
     */
    private String titleExtra;

    /**
     * Sets the title; the extra text set with setTitleExtra stays after it.
     */
    @Override
    public void setTitle(String title) {
        this.plainTitle = title;
        super.setTitle(composeTitle());
    }

    /**
     * Sets a text shown after the title until it is set again; null or empty removes it.
     */
    public void setTitleExtra(String titleExtra) {
        this.titleExtra = titleExtra;
        super.setTitle(composeTitle());
    }

    /**
     * Editors show no tooltips of their own while a menu or popup menu is open.
     */
    public boolean isTooltipSuppressed() {
        return MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
    }

    /**
     * Editors show their tooltips without delay when Swing's tooltips are set to have none.
     */
    public boolean isShowTooltipImmediately() {
        return ToolTipManager.sharedInstance().getInitialDelay() <= 0;
    }

    private String composeTitle() {
        String title = plainTitle == null ? "" : plainTitle;
        if (titleExtra == null || titleExtra.isEmpty()) {
            return title;
        }
        return title + " - " + titleExtra;
    }



    /**
     * Contract for components contributed to the status panel. Plugins are passed to
     * addStatusPanelPlugin.
     */
    public static interface StatusPanelPlugin {
        /**
         * Builds the component that the plugin contributes.
         */
        JComponent createPluginJComponent();
        /**
         * Placement hint. How it is ranked against other plugins is left to the implementation.
         */
        int getPreferredLocation();
    }


    /**
     * Overload without an owner argument. The sticky and timeout parameters carry the meaning
     * documented on the four-argument form.
     */
    public abstract void postInformation(String message, boolean sticky, int timeout);

    /**
     * Display a string in the status message panel of the main frame.
     *
     * @param information the string to display, or null.
     * @param sticky      true, if the infomation should stay. The information string
     *                    can be removed by calling clearPostedInformation().
     * @param timeout     the number of milliseconds the identifier is invisible
     *                    before appearing again.
     * @param owner       the owner of (responsible for) the information.
     */
    public abstract void postInformation(String information, boolean sticky, int timeout, Object owner);

    /**
     * Display a string in the status message panel of the main frame.
     * With no owner set.
     *
     * @param string the string to display.
     */
    public abstract void postInformation(String string);

    /**
     * Display a string in the status message panel of the main frame.
     *
     * @param information the string to display.
     * @param owner       the owner of (responsible for) the information.
     */
    public abstract void postInformation(String information, Object owner);

    /**
     * Get the owner of the currently displayed information.
     * Returns null if no information is currently posted.
     */
    public abstract Object getPostedInformationOwner();

    /**
     * Prevent messages from being posted.
     */
    public abstract void mutePostInformation();

    /**
     * Allow messages to be posted.
     */
    public abstract void unmutePostInformation();

    /**
     * Clear any currently posted inforation.
     *
     * @param owner of (responsible for) the information to be cleared.
     */
    public abstract void clearPostedInformation(Object owner);

    /*
     * Reset the status panel to allow new different progress posts (i.e. remove progress information from the status bar).
     */
    public abstract void resetStatusPanel();

    /**
     * Set the progressbar to reflect the progress of a runner.
     *
     * @param progress 0-100
     * @param message  the string to display; null, if no message shall be displayed.
     */
    public abstract void setProgress(int progress, String message);


    /**
     * If a component with a registered CurrentObjectsContainer currently is referred to by focus, this focus owner is returned. Otherwise a compoment will be chosen from recent focus owners.
     *
     * @return the component of a registered CurrentObjectsContainer referred to by focus, or a component from recent focus owners.
     */
    public abstract JComponent getLatestFocusOwnerInCurrentObjectsContainer();

    /**
     * Register a component with its corresponding CurrentObjectsContainer, so that this container can be used for dertermining which objects that are current in the context of a focus or their usage in algorithms.
     *
     * @param componentHavingFocus      the comonent to be used for focus checks
     * @param currentObjectsContainer the container holding the current objects
     */
    public abstract void registerCurrentObjectsContainer(JComponent componentHavingFocus, CurrentObjectsContainer currentObjectsContainer);

    /**
     * De-register any CurrentObjectsContainer associated with a particular focus owner component
     *
     * @param focusOwnerComponent the component whose CurrentObjectsContainer to remove
     */
    public abstract void deRegisterCurrentObjectsContainer(JComponent focusOwnerComponent);

    /**
     * De-register any CurrentObjectsContainer entires for the specified CurrentObjectsContainer; can
     * be used in cases where the exact focus-owner components are no-longer known, such as for a disposed JDialog.
     *
     * @param cocRemoveTarget the target for including as a cleanup of corresponding entries in Collection 'componentContainerRegistrants'.
     */
    public abstract void deRegisterCurrentObjectsContainer(CurrentObjectsContainer cocRemoveTarget);

    /**
     * Clean up the registered containers in cases where automatic detection of broken out containers isn't sufficient.
     */
    public abstract void cleanContainerRegistrants();

    /**
     * Resolve a component (focus owner) to a currentObjectsContainer.
     *
     * @param focusOwner the component having focus, which may directly or indirectly resolve to a container.
     */
    public abstract CurrentObjectsContainer resolveCurrentObjectsContainer(JComponent focusOwner);

    /**
     * Open a frame for message display.
     *
     * @param title   the title.
     * @param message the textual information for the body of the message box.
     * @param x       the x-coordinate of the top-left corner of the message panel.
     * @param y       the y-coordinate of the top-left corner of the message panel.
     * @param width   the width of the message panel.
     * @param height  the height of the message panel.
     */
    public abstract void postMessageFrame(String title, String message, int x, int y, int width, int height);

    /**
     * Separate abstract accessor for the menu bar, independent of JFrame's own getJMenuBar.
     */
    public abstract JMenuBar getMenu();

    public abstract void addStatusPanelPlugin(StatusPanelPlugin p);
}
