/*
 * A label that acts as a toolbar button for one ClcAction. It shows the action's size16 icon and
 * tooltip, follows the action's enabled state through an EnableListener, and runs the action on
 * mouse release. While the action is enabled, hovering shows the hot icon. cleanup unregisters the
 * listener from the action.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class NavigatorToolbarButton extends ClcFocusLabel implements Cleanupable {
	private static final long serialVersionUID = -2742087236894822346L;
	private final ClcAction.EnableListener enableListener;
	private final ClcAction action;

	public NavigatorToolbarButton(final ClcAction action){
		this.action = action;
		setName(action.getClassKey());
		setToolTipText(action.getToolTip());
		
		setIcon(action.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));

		
		// Whenever the action reports a change, switches between the normal and disabled icon,
		// refreshes the tooltip and repaints.
		enableListener = new ClcAction.EnableListener(){

			@Override
			public void enabled(boolean enabled) {
				if(enabled){
					NavigatorToolbarButton.this.setIcon(action.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
				}else{
					NavigatorToolbarButton.this.setIcon(action.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED));
				}
				NavigatorToolbarButton.this.setToolTipText(action.getToolTip());
				NavigatorToolbarButton.this.repaint();
			}};

		action.addEnableListner(enableListener);
		// The action runs on release, not on click. Afterwards the icon is derived again, because
		// running the action may have changed its enabled state.
		addMouseListener(new MouseAdapter() {	
			public void mouseReleased(MouseEvent e) {
				if(action.isEnabled()){
					action.actionPerformed(new ActionEvent(NavigatorToolbarButton.this, 0, ""));
					setIcon(action.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, action.isEnabled()? ClcIconType.NORMAL : ClcIconType.DISABLED));
				}
			}
			public void mouseEntered(MouseEvent e) {
				if(action.isEnabled()){
					setIcon(action.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT));
				}
			}
			public void mouseExited(MouseEvent e) {
				if(action.isEnabled()){
					setIcon(action.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
				}
			}
		});

	}

	public void cleanup(){
		action.removeEnableListener(enableListener);
	}

	
}
