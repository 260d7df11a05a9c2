package com.zalvevio.api.free.actions.framework.toolbar;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ClcAction;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel holding actions and components in the order added. Subclasses that register listeners need
 * to release them in cleanup().
 */
public abstract class ClcToolbar extends JPanel implements Cleanupable {
    private static final long serialVersionUID = -3469429994908300288L;
    public abstract void add(ClcAction action);
    public abstract void add(JComponent c);
    public abstract void addSeparator();
    /**
     * Adds a fill element to the toolbar, so the elements before and after are placed
     * at opposite ends of the toolbar.
     */
    public abstract void addFiller();

	/**
	 * Nothing to release at this level.
	 */
	@Override
    public void cleanup() {
	}
}
