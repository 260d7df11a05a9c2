/*
 * Picks the tree icon for a navigator node from its object and state. A node with no object gets
 * the search icon. Models and containers use their open or closed icon, and containers also get
 * badges for being detached and for being unreadable. When no icon is found, the empty icon is
 * used, and recycled objects other than recycle bins are wrapped in a recycled marker.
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

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Constructs icons for {@link PersistenceNode}s. 
 * Marks {@link PersistenceContainer}s that are not attached or not readable, and recycled objects. 
 */
final class NodeIconFactory {

	static Icon getNodeIcon(PersistenceNode node) {
		Icon icon = null;
		// A node without an object gets the search icon.
		if (node.getObject() == null) {
			icon = IconLoader.loadIcon("search.gif");
		} else if (node.getObject() instanceof PersistenceModel) {
			if (node.isOpen())
				icon = PersistenceModelManager.getInstance().getOpenIcon((PersistenceModel)node.getObject());
			else
				icon = PersistenceModelManager.getInstance().getIcon((PersistenceModel)node.getObject());
		} else if (node.getObject() instanceof PersistenceContainer) {
			if (node.isOpen())
				icon = ((PersistenceContainer)node.getObject()).getOpenIcon();
			else
				icon = node.getObject().getIcon();
			// The two badges are stacked in order, so a container that is both detached and
			// unreadable wraps the detached badge inside the no-access badge.
			if (!node.isAttached()) {
				ImageIcon haengelaas = IconLoader.loadIcon("navigator/haengelaas.png");
				icon = new MixedIcon(icon, haengelaas);
			}
			if (!node.isReadable()) {
				ImageIcon block = IconLoader.loadIcon("navigator/noaccess.png");
				icon = new MixedIcon(icon, block);
			}
			
		} else if (node.getObject() instanceof PersistenceElement) {
			icon = ((PersistenceElement)node.getObject()).getIcon();
		}
		
		// This fallback means the method never returns null, even for unknown object types or a
		// null icon from the model.
		if (icon == null)
			icon = EmptyIcon.getInstance();
		
		// A recycle bin counts as recycled but is drawn without the marker.
		if (PersistenceUtil.isRecycled(node.getObject()) && (!(node.getObject() instanceof RecycleBin)))
			return new RecycledIconOverlay(icon);
		else
			return icon;
	}
}
