/*
 * Adds a debug-menu action that asks three yes/no questions and then shrinks the usage cache and
 * the lazy-reference cache only as far as the answers allow. init registers the action with the
 * debug cache group. execute asks all three questions before touching any cache, runs garbage
 * collection, applies only the chosen evictions, then collects again. The other methods return
 * fixed menu metadata: an empty icon, menu-only placement and slot 10.
 */
package com.zalvevio.plugins.actions.debugactions.cache;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

public class ClearCachesSafeAction extends ClcAction {

	private static final long serialVersionUID = 1L;

	public boolean appliesTo(Class<?>[] objectClasses) {
		return true;
	}

	public void init(WorkbenchManager theManager) {
		super.init(theManager);
		// Registration happens in init, so the action joins the debug cache group only once the
		// framework initialises it with a manager.
		StaticActionGroupDefinitions.DEBUG_CACHE_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String[]getToolTipHtmlParagraphs(){
		return new String[]{
				"Clear usage cache and lazy-reference cache in a \"safe\" way, meaning that the WB may continue execution afterwards.",
				"Only objects not in use are removed from the usage cache.",
				"Non-dirty objects are evicted from the lazy-reference cache, while dirty objects are written to disk."
		};
	}

	public String getName() {
		return "Clear Caches (safe)";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "clearcache safe";
	}


	protected void execute(ActionEvent e) throws Exception {
		JFrame mainFrame = manager.getCurrentMainFrame();
		// An answer counts as yes only when showConfirm returns 3. All three dialogs run before
		// any eviction, so every choice is known up front.
		boolean evictUsage = ClcMessages.showConfirm(mainFrame, "Clear usage cache?", "Confirm clear", 0) == 3;
		boolean evictNonDirtyLazyRef = ClcMessages.showConfirm(mainFrame, "Evict non-dirty lazy-ref'd objects?", "Confirm clear", 0) == 3;
		boolean evictDirtyLazyRef = ClcMessages.showConfirm(mainFrame, "Evict dirty lazy-ref'd objects?", "Confirm clear", 0) == 3;
		// Garbage collection brackets the evictions, and the second runGC reclaims whatever the
		// evictions themselves released.
		MemoryUtil.runGC();
		if(evictUsage) {
			UsageCache.getInstance().evictUnused();
		}
		// Dirty lazy-ref children are written to disk before non-dirty objects are evicted, the
		// reverse of the order in which the questions were asked.
		if(evictDirtyLazyRef) {
			LazyReferenceCache.INSTANCE.evictAllDirtyChildrenToDisk();
		}
		if(evictNonDirtyLazyRef) {
			LazyReferenceCache.INSTANCE.evictAllNonDirty();
		}
		MemoryUtil.runGC();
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
