/*
 * Declares a named, identifiable group of workflow actions that can form a tree. Each group holds
 * child groups and ClcPlugin members, a comparator for ordering those members, open and close
 * icons, a tooltip and a preferred menu location. Members can also be added in the order taken
 * from an existing ActionGroup.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public interface WorkflowActionGroup extends Named, Identifiable
{
	void add( WorkflowActionGroup group );

	void add( ClcPlugin plugin );

	void addAll( List<? extends ClcPlugin> plugins );

	boolean contains( ClcPlugin plugin );

	void addPreserveOrderFromActionGroup( ActionGroup group, List<? extends ClcPlugin> plugins );

    ClcIcon getCloseIcon();

    ClcIcon getOpenIcon();

    List<WorkflowActionGroup> getChildGroups();

    Collection<ClcPlugin> getPlugins();

    Comparator<? super ClcPlugin> getPluginOrderer();

    String getTooltip();

    /**
     * Returns a boolean that reports the outcome of the removal.
     */
    boolean remove( ClcPlugin clcPlugin );

    void setChildOrder( ActionGroup.ChildOrder order );

    void setCloseIcon( ClcIcon icon );

    void setOpenIcon( ClcIcon icon );

    int getPreferredMenuLocation();

    void setPreferredMenuLocation( int preferredMenuLocation );

    void setTooltip( String tooltip );
}
