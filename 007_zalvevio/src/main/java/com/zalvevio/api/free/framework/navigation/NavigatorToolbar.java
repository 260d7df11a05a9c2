/*
 * Lays out toolbar items in one horizontal GridBagLayout row, left to right in the order they are
 * added. Actions become NavigatorToolbarButtons, action groups become labels that open the group's
 * popup, other components are added as given, and a filler takes up spare width. Buttons and group
 * icon notifiers are remembered so cleanup can detach them.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.focus.ClcFocusLabel;
import com.zalvevio.api.free.gui.focus.ClcFocusPanel;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class NavigatorToolbar extends ClcFocusPanel implements Cleanupable{

	/**
	 * Every add reuses this one instance with gridy fixed at 0. Each add must increment gridx
	 * afterwards, or the next item lands in the same cell.
	 */
	private final GridBagConstraints constraints;

	private final List<NavigatorToolbarButton> navButtons = new ArrayList<NavigatorToolbarButton>();
	private static final long serialVersionUID = -8765522365497653471L;
	private final List<Pair<ActionGroup, Runnable>> iconNotifiers = new ArrayList<Pair<ActionGroup,Runnable>>();
	
	public NavigatorToolbar(){
		setLayout(new GridBagLayout());
		setName("navigator.toolbar");

		constraints = new GridBagConstraints(0, 0, 1, 1,
				0.0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE,
				new Insets(2,3,2,3), 0,0);
	}

	public JComponent addAction(final ClcAction action){

		NavigatorToolbarButton label = new NavigatorToolbarButton(action);
		navButtons.add(label);
		add(label, constraints);
		constraints.gridx++;
		
		return label;
	}

	/**
	 * Detaches buttons from their actions and notifiers from their groups, then empties both
	 * lists. The Swing children stay in the panel.
	 */
	public void cleanup(){
		for (NavigatorToolbarButton navButton : navButtons) {
			navButton.cleanup();
		}
		for (Pair<ActionGroup, Runnable> pair : iconNotifiers) {
			pair.left().removeIconNotifier(pair.right());
		}
		navButtons.clear();
		iconNotifiers.clear();
	}

	public void addComponent(JComponent component) {
		add(component, constraints);
		constraints.gridx++;
	}

	public void addActionGroup(final ActionGroup group) {
		final ClcFocusLabel label = new ClcFocusLabel();
		label.setToolTipText(group.getName());
		label.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL)); 
		label.setToolTipText(group.getToolTip());
		
		label.setEnabled(group.isEnabled());
		// Enablement is read once, here. A label for a disabled group gets no listener, so it
		// never opens the popup or shows the hot icon.
		if (group.isEnabled()) {
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					group.getPopup().show(label, e.getX(), e.getY());
					label.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
				}
				@Override
				public void mouseEntered(MouseEvent e) {
					label.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT));
				}
				@Override
				public void mouseExited(MouseEvent e) {
					label.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
				}
				
			});
		}
		add(label, constraints);
		
		// Keeps the label in step with later icon or tooltip changes on the group. It is stored
		// with its group so cleanup can unregister it.
		Runnable runnable = new Runnable() {
			public void run() {
				label.setIcon(group.getIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
				label.setToolTipText(group.getToolTip());
			} 
		};
		group.addIconNotifier(runnable);
		iconNotifiers.add(Pair.of(group, runnable));
		constraints.gridx++;
	}

	public void addFiller() {
		JLabel lab = new ClcFocusLabel();
		// Weight 1 and horizontal fill let this empty label absorb spare width, which pushes later
		// items to the right. Both are reset afterwards so later items keep their natural size.
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(lab, constraints);
		constraints.gridx++;
		constraints.weightx = 0;
		constraints.fill = GridBagConstraints.NONE;

	}

}
