/*
 * Adds a debug-menu action that asks the lazy-reference cache singleton to print its contents,
 * which the tooltip says go to the console. init registers it with the debug cache group. Unlike
 * the other cache actions here, it offers a single getToolTip string rather than HTML paragraphs.
 */
package com.zalvevio.plugins.actions.debugactions.cache;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceCache;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class PrintCacheContentsAction extends ClcAction {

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

	public String getToolTip() {
		return "Print contents of lazy-ref cache to console";
	}

	public String getName() {
		return "Print lazy-ref cache contents";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "print cache contents";
	}

	/**
	 * Opens no dialog and ignores the event; all the work goes to printContents, and any exception
	 * from it propagates because execute declares throws Exception.
	 */
	protected void execute(ActionEvent event) throws Exception {
		LazyReferenceCache.INSTANCE.printContents();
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
