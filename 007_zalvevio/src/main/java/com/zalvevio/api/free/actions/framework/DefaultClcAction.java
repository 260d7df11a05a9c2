package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** This is a basic implementation of the ClcAction. Simple, none dialog based actions, should extend this class. This class should also be extended if
 more complex actions are to be implemented.
 
 */
public abstract class DefaultClcAction extends ClcAction implements PreferredLocationSettableAction {

    private static final long serialVersionUID = -4750871276464598952L;
    static final String DEFAULT_CLASS_KEY = "";

    static final double DEFAULT_VERSION = 1.0;

    static final boolean DEFAULT_IS_IN_TOOLBAR = false;

    static final boolean DEFAULT_IS_IN_MENU = true;

    /** Determines the behavior of getPrefferedMenuLocation.  */
    private int menuLoc = 0;

    /** Returns whether the action is enabled; most actions need to override this. */
    @Override
    public boolean appliesTo(Class<?>[] typeList) {
        // typeList is ignored. The result follows the enabled state.
        return isEnabled();
    }

    /** May be overridden.
     * @return DEFAULT_CLASS_KEY
     */
    @Override
    public String getClassKey() {
        return DEFAULT_CLASS_KEY;
    }

    /** May be overridden.
     * @return always DEFAULT_VERSION
     */
    public double getVersion() {
        return DEFAULT_VERSION;
    }

    /** DEFAULT 0
     * @return 0 by default
     */
    @Override
    public int getPreferredMenuLocation() {
        // Defaults to 0.
        return menuLoc;
    }
    /** Used to set the menu location.
     * @param l
     */
    public void setMenuLoc(int l) {
        // Both setters write this field. A sorted collection that already holds the action is not
        // reordered when it changes.
        this.menuLoc = l;
    }

    /**
     * @param preferredMenuLocation
     * @see com.zalvevio.api.free.actions.framework.PreferredLocationSettableAction#setPreferredMenuLocation(int)
     */
    @Override
    public void setPreferredMenuLocation(int preferredMenuLocation) {
        setMenuLoc(preferredMenuLocation);
    }

    /** DEFAULT false
     
     @return DEFAULT_IS_IN_TOOLBAR
     */
    @Override
    public boolean isInToolBar() {
        return DEFAULT_IS_IN_TOOLBAR;
    }

    /** DEFAULT true
     
     @return DEFAULT_IS_IN_MENU
     */
    @Override
    public boolean isInMenu() {
        return DEFAULT_IS_IN_MENU;
    }

    /** The DefaultClcAction does not have a special component and therefore just returns null.
     @return null
     */
    @Override
    public JComponent getToolbarComponent() {
        return null;
    }

    @Override
    public ClcIcon createIcon() {
        return EmptyIcon.getInstance();
    }

    /** This class provides the action.putValue(Action.NAME, getName()) out of the box; may be overridden.
     */
    public DefaultClcAction() {
        super();
        // Deferred to the event thread because getName() is abstract. Called from this constructor
        // it would run before subclass fields are initialized. Until it runs, NAME is unset unless
        // init() sets it first.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                putValue(Action.NAME, getName());
            }
        });
    }

}
