/*
 * Wraps an ActionGroup so it can be used as a ClcAction, passing name, class key, toolbar
 * membership, icon and toolbar description through to the group. When executed, it either forwards
 * the event to the group's one contained action or shows a popup menu built from the group,
 * anchored to the component that fired the event.
 */
package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Is a wrapper adapting an ActionGroup to a ClcAction, so that it can be
 * displayed in a dropdown menu etc.
 */
public final class ClcActionGroupAdapter extends ClcAction {

    private static final long serialVersionUID = 5788753092652472846L;
    
    public ClcActionGroupAdapter(ActionGroup actionGroup, boolean removeDisabledActions) {
        super();
        group = actionGroup;
        this.removeDisabledActions = removeDisabledActions;
        // Group must be assigned before this call, because init reads getName() and, through
        // getIcon(), createIcon(), both of which go to the group.
        init(WorkbenchManager.getSharedInstance());
    }

    @Override
    public boolean appliesTo(Class<?>[] typelist) {
        return true;
    }
    
    @Override
    public String getName() {
        return group.getName();
    }
    
    public double getVersion() {
        return 1;
    }
    
    @Override
    public String getClassKey() {
        return group.getClassKey();
    }
    
    @Override
    public int getPreferredMenuLocation() {
        return 0;
    }
    
    @Override
    public boolean isInToolBar() {
        return group.isInToolBar();
    }
    
    @Override
    public boolean isInMenu() {
        return true;
    }
    
    @Override
    public JComponent getToolbarComponent() {
        return null;
    }
    
    @Override
    public ClcIcon createIcon() {
        return group.getIcon();
    }

    /**
     * Disabled items are hidden rather than removed, so the item count and indices stay fixed
     * while the loop runs.
     */
    private void removeDisabledStuff(JMenu menu) {
        for (int i = 0 ; i < menu.getItemCount() ; i++) {
            JMenuItem item = menu.getItem(i);
            item.setVisible(item.isEnabled());
        }
    }

    @Override
    protected void execute(ActionEvent e) {
        // A single contained action is run directly, otherwise the group is shown as a popup menu
        if (group.getChildGroups().size() == 0 && group.getContainedActions().size() == 1) {
            ((ClcAction) group.getContainedActions().get(0)).actionPerformed(e);
        } else {
            Object source = e.getSource();
            // A source that is not a Component gives no anchor for the popup, so nothing is shown.
            if (source instanceof Component) {
                Component comp = (Component) source;
                JMenu popup = group.getMenuFromGroup(null, true, true);
                if (removeDisabledActions) removeDisabledStuff(popup);
                // The popup opens at the component's left edge, just under its bottom edge: for a
                // 24-pixel-tall button, its top sits at y = 24 in the button's coordinates.
                popup.getPopupMenu().show(comp, 0, comp.getHeight());
            }
        }
    }

    @Override
    public String getToolbarDescription() {
        return group.getToolBarDescription();
    }

    private ActionGroup group;
    private boolean removeDisabledActions;
    
}
