/*
 * Adds one vertical tab per Navigator and keeps a list of the navigators in the same order as the
 * tabs, so the selected tab index maps straight to a navigator. cleanup calls cleanup on each
 * navigator and then empties the list.
 */
package com.zalvevio.api.free.gui.components.tabs;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.NavigatorSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NavigatorTabs extends VerticalTabs implements Cleanupable, NavigatorSource {

	private static final long serialVersionUID = 6576355760082528155L;

	private List<Navigator> navigatorList;

	public NavigatorTabs() {
		super();
		navigatorList = new ArrayList<Navigator>();
	}

	public final void addNavigator(Navigator navigator) {
		VerticalTab tab = new VerticalTab(navigator.getComponent(), navigator.getIcon(), navigator.getName());
		addTab(tab);
		// Added right after its tab, so list positions match tab indices.
		navigatorList.add(navigator);
	}

	public final Navigator getSelectedNavigator() {
		return navigatorList.get(getSelectedIndex());
	}

	public void cleanup() {
		Iterator<Navigator> iterator = navigatorList.iterator();
		while (iterator.hasNext()) {
			Navigator next = iterator.next();
			next.cleanup();
		}
		navigatorList.clear();
	}

	public final List<Navigator> getNavigators() {
		// A copy, so callers cannot change the internal list.
		return new ArrayList<Navigator>(navigatorList);
	}

	public final Navigator getNavigator(String id) {
		for (Navigator navigatorRepresentation : navigatorList) {
			if (navigatorRepresentation.getClassKey().equals(id)) {
				return navigatorRepresentation;
			}
		}
		// The first navigator whose class key equals id wins; null when none matches.
		return null;
	}
}
