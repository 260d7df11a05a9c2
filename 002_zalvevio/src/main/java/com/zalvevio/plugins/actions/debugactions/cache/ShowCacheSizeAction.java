/*
 * Adds a debug-menu action that reads four figures from the lazy-reference cache singleton and
 * reports them twice, on standard output and in an information dialog over the current main frame.
 * The figures are the dirty estimated size, the calculated size, the number of cached objects and
 * the number of dirty objects in memory. init only registers the action with the debug cache
 * group, and no toolbar component is offered.
 */
package com.zalvevio.plugins.actions.debugactions.cache;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class ShowCacheSizeAction extends ClcAction {

    private static final long serialVersionUID = -1949948325238072593L;

    @Override
    public boolean appliesTo(Class<?>[] objectClasses) {
        return true;
    }

    public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
    }

    @Override
    public void init(WorkbenchManager theManager) {
        super.init(theManager);
        StaticActionGroupDefinitions.DEBUG_CACHE_GROUP.addAction(this);
    }

    @Override
    public String getName() {
        return "Show estimated and real cache size";
    }

    @Override
    public int getPreferredMenuLocation() {
        return 10;
    }
    @Override
    public boolean isInMenu() {
        return true;
    }

    public boolean isInToolBar() {
        return false;
    }


    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "showCacheSize";
    }

    protected void execute(ActionEvent e) {

        // The sizes are held as long and the object counts as int, matching the types their
        // getters return.
        long estimatedCacheSize = LazyReferenceCache.INSTANCE.getDirtyEstimatedSize();
        long calculatedCacheSize = LazyReferenceCache.INSTANCE.getCalculatedSize();
        int cachedObjects = LazyReferenceCache.INSTANCE.getNumberOfCachedObjects();
        int dirtyCachedObjects = LazyReferenceCache.INSTANCE.getDirtyObjectsInMemory();

        // For example, values 1200, 1500, 40 and 3 give "Estimated: 1200 ,  calculated: 1500 ,
        // Cached objects: 40, dirty objects: 3", with a space before the first two commas only.
        String text = "Estimated: "+estimatedCacheSize +" ,  calculated: " + calculatedCacheSize+" ,  Cached objects: "+cachedObjects+", dirty objects: "+dirtyCachedObjects;
        System.out.println(text);
        // The same text goes to a dialog titled Cache Size, parented to whichever main frame is
        // current when the action runs.
        ClcMessages.showInformation(manager.getCurrentMainFrame(),text, "Cache Size");


    }
}
