/*
 * Renders each row of an action tree: action-group nodes get a group tooltip and folder or custom
 * icons, and action nodes get a formatted tooltip and a 16-pixel icon that is grayed when the
 * action is disabled. Area-type groups are drawn as plain headers with no selection or icon, and
 * an optional font size set through setFontSize is applied to every row.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.ClcActionFormatter;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.gui.tree.DefaultClcTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.plaf.FontUIResource;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.StringUtils;

/**
 * Tree cell renderer for Action Trees
 *
 */
public class ActionTreeRenderer extends DefaultClcTreeCellRenderer {
	
	private static final long serialVersionUID = 5803485034916837889L;

	/**
	 * A negative value means leave the row font alone; any value of zero or more replaces the font
	 * size on every later render.
	 */
	private float fontSize = -1;
	
	public final static Icon ACTION_ICON = IconLoader.loadIcon("wizard_16_n_g.gif");	
	public final static Icon ACTIONGROUP_ICON_OPEN = new DefaultClcIcon("navigator/folder_open_flat");
	public final static Icon ACTIONGROUP_ICON_CLOSE = new DefaultClcIcon("navigator/folder_closed_flat");	
	public final static Icon ACTIONSTATE_ICON = IconLoader.loadIcon("record_16_n_p.png");

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		
		// This first pass sets the text, colors and default icon; the branches below then override
		// icon, border and tooltip by node type.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;		
		
		if(node instanceof TreeNodeForActionGroup) {
			TreeNodeForActionGroup aNode = (TreeNodeForActionGroup)node;
			String tooltip = aNode.getActionGroup().getToolTip();
			// A blank or null tooltip falls back to the group name.
			if(StringUtils.isBlank(tooltip)) {
				tooltip = aNode.getActionGroup().getName();
			}
			setToolTipText(tooltip);

			if(aNode.getActionGroup().getType().equals(ActionGroup.AREATYPE)) {
				// Area groups are re-rendered as unselected, expanded and unfocused, so they never
				// show selection or focus highlighting.
				super.getTreeCellRendererComponent(tree, value, false, true, leaf, row, false);
				setBorder(BorderFactory.createEmptyBorder(1, 3, 0, 0));
				setVisible(true);
				setIcon(null);
				// These setters store icons on the renderer instance, and the same instance draws
				// every row, so they affect later rows too.
				setLeafIcon(null);
				setClosedIcon(EmptyIcon.getInstance());
				setOpenIcon(EmptyIcon.getInstance());
			}
			else { //default case			
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
				Icon oi = ACTIONGROUP_ICON_OPEN;
				Icon ci = ACTIONGROUP_ICON_CLOSE;
				ClcIcon oic = aNode.getActionGroup().getOpenIcon();
				ClcIcon cic = aNode.getActionGroup().getCloseIcon();
				// Custom icons are used only as a pair; if either is null, both defaults are kept.
				if(oic!=null&&cic!=null) {
					oi=oic;
					ci=cic;
				}
				if (expanded) {
					setIcon(oi);
				} else {
					setIcon(ci);
				}
			}
		}

		if(node instanceof ActionTreeNode) {
			ActionTreeNode actionNode = (ActionTreeNode)node;
			ClcAction action = actionNode.getAction();
			setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
			setToolTipText(ClcActionFormatter.getFormattedToolTip(action));
			// Disabled actions get the disabled icon variant and gray text, but their tooltip is
			// still set.
			if(action.isEnabled()) {
				setIcon(actionNode.getAction().getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
			}
			else { //disabled
				setIcon(actionNode.getAction().getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED));
				setForeground(Color.GRAY);
			}			
		}
				
		Font font = getFont();
		// Example: with fontSize 11 and a 12-point row font, a font derived at 11 is set; an
		// 11-point font is left as is.
		if(fontSize>=0.0 && font.getSize2D()!=fontSize) {
			Font updatedFont = font.deriveFont(fontSize);
			// Swing look-and-feel updates replace component fonts that are UIResource instances,
			// and a plain Font is not one.
			if(updatedFont instanceof FontUIResource) {
				updatedFont = new Font(font.getName(), font.getStyle(), font.getSize());
			}
			setFont(updatedFont);
		}
		
		return this;
	}

	public void setFontSize(float size) {
		fontSize=size;
	}
	
}
