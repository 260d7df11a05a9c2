/*
 * Chooses the tree icon for a navigator node from the kind of object it holds. A node with no
 * object gets the search icon. Models and containers use their open icon when expanded, and
 * containers also get overlays when cached write or read permission is missing. If no icon is
 * found, an empty icon is used. Recycled objects other than the recycle bin itself are wrapped in
 * a recycled-element icon.
 */
package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.icon.MixedIcon;
import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.gui.icon.RecycledElementIcon;

import javax.swing.Icon;

final class TreeIconResolver {
	private TreeIconResolver() {
		
	}

	static Icon getIcon(PersistenceStructureNode  node) {
		Icon icon = null;
		if (node.get()==null) {
			icon = IconLoader.loadIcon("search.gif");
		}
		else if (node.get() instanceof PersistenceModel) {
			if (node.isExpanded()) {
				icon = PersistenceModelManager.getInstance().getOpenIcon((PersistenceModel)node.get());
			}
			else {
				icon = PersistenceModelManager.getInstance().getIcon((PersistenceModel)node.get());
			}
		}
		else if (node.get() instanceof PersistenceContainer) {
			if (node.isExpanded()) {
				icon = ((PersistenceContainer)node.get()).getOpenIcon();
			}
			else {
				icon = node.get().getIcon();
			}
			// The overlays stack: a container with neither write nor read permission is wrapped
			// twice, with the no-access overlay outermost.
			if (!node.getCachedWritePermission()) {
				Icon overlay = IconLoader.loadIcon("navigator/haengelaas.png");
				icon = new MixedIcon(icon, overlay);
			}
			if (!node.getCachedReadPermission()) {
				Icon overlay = IconLoader.loadIcon("navigator/noaccess.png");
				icon = new MixedIcon(icon, overlay);				
			}
		}
		else if (node.get() instanceof PersistenceElement) {
			icon = ((PersistenceElement)node.get()).getIcon();
		}
		// Guarantees a non-null icon before the recycled wrapping.
		if (icon == null) {
			icon = EmptyIcon.getInstance();
		}
		// The recycle bin keeps its plain icon even though it counts as recycled.
		if (PersistenceUtil.isRecycled(node.get()) && !(node.get() instanceof RecycleBin)) {
			return new RecycledElementIcon(icon);
		}
		return icon;
	}
}
