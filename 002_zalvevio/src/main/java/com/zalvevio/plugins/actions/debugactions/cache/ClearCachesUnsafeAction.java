/*
 * Adds a debug-menu action that empties the usage cache and the lazy-reference cache outright,
 * without asking first. init registers it with the debug cache group, and execute wraps two
 * evictAll calls between garbage collection runs. Unlike the safe variant in the same group,
 * nothing here checks whether cached objects are in use or dirty, which is why its tooltip warns
 * that the workbench may fail afterwards.
 */
package com.zalvevio.plugins.actions.debugactions.cache;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.util.MemoryUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * Clear both usage cache and lazy reference cache in an unsafe way, meaning that
 * the WB may fail after executing this action.
 */
public class ClearCachesUnsafeAction extends ClcAction {

	private static final long serialVersionUID = 1L;

	public boolean appliesTo(Class<?>[] objectClasses) {
		return true;
	}

	public void init(WorkbenchManager theManager) {
		super.init(theManager);
		StaticActionGroupDefinitions.DEBUG_CACHE_GROUP.addAction(this);
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Clear Caches (unsafe)";
	}

	public String[] getToolTipHtmlParagraphs() {
		return new String[]{
				"Clear usage cache and lazy-reference cache in an \"unsafe\" way, meaning that the WB may fail afterwards.",
				"Both caches are cleared completely.",
				"The usage cache will fail to canonicalize objects fetched from persistence.",
				"The lazy-reference cache will fail to load dirty lazy-referenced children."
		};
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "clear cache unsafe";
	}

	/**
	 * Runs on every menu click with no prompt. The usage cache is cleared before the
	 * lazy-reference cache, and the final runGC reclaims what the two evictions released.
	 */
	protected void execute(ActionEvent e) throws Exception {
		MemoryUtil.runGC();
		UsageCache.getInstance().evictAll();
		LazyReferenceCache.INSTANCE.evictAll();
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
