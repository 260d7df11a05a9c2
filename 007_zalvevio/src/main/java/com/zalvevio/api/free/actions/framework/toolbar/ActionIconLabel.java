/*
 * Label that shows a ClcAction's application icon as a clickable toolbar button and keeps itself
 * in step with the action. The constructor stores the action, registers icon and enable listeners
 * on it, sizes the label from the icon and installs a mouse listener. On hover that listener swaps
 * in a raised border and the HOT icon variant, and a press followed by a release fires the action
 * while it is enabled. cleanup must be called when the label is discarded to detach both listeners
 * from the action.
 */
package com.zalvevio.api.free.actions.framework.toolbar;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ActionModeComponent;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public final class ActionIconLabel extends JLabel implements ActionModeComponent, Cleanupable{
   private static final long serialVersionUID = -8142874040322192761L;

   public static final ClcIconSize DEFAULT_SIZE = ClcIconSize.size24;

	private Border origBorder = null;
	private ClcIcon iconDefault;
	private ClcIconSize size;
	private ClcIconType type = ClcIconType.NORMAL;

	private ClcAction.IconListener iconListener;
	private ClcAction.EnableListener enableListener;
	
	
	private ClcAction action;
	

	/**
	 * Always derives the NORMAL variant and pads the preferred size by 8 pixels per axis, e.g. a
	 * 24-pixel icon gives a 32x32 label; iconDefault must already be set.
	 */
	public final void setSize(ClcIconSize size) {
		this.size = size;
		Icon ic = iconDefault.deriveIconVariant(size, ClcIconType.NORMAL);
		setIcon(ic);
		setPreferredSize(new Dimension(ic.getIconWidth()+8, ic.getIconHeight()+8));
	}

	/**
	 * Keeps the current size and records the type so a later updateIcon reuses it.
	 */
	private void setType (ClcIconType type) {
		this.type = type;
		Icon ic = iconDefault.deriveIconVariant(size, type);
		setIcon(ic);
	}
	
	/**
	 * Re-derives from both the current size and type, so an icon change during hover keeps the HOT
	 * look.
	 */
	private void updateIcon(){
		setIcon(iconDefault.deriveIconVariant(size, type));
		paintComponent(getGraphics()); 
	}
	
	
	private boolean selected = false;

	

    @Override
	public final void setSelectedMode(boolean selected) {
    	this.selected = selected;

    	if (selected) {
    		setBorder(BorderFactory.createLoweredBevelBorder());
    		origBorder = getBorder();
    	}	else {
    		setBorder(BorderFactory.createEmptyBorder());
    		origBorder = getBorder();
    	}
    }

    @Override
	public final boolean getSelectedMode() {
        return selected;
    }

    @Override
    public Icon getDisabledIcon(){
    	return iconDefault.deriveIconVariant(size, ClcIconType.DISABLED);
    }

	public ActionIconLabel(final ClcAction action) {
		this(action,DEFAULT_SIZE); 
	}

	public ActionIconLabel(final ClcAction action, ClcIconSize size) {
		super();

		this.action = action;
		
		// Deferred so a tooltip set by the caller after construction wins; the action name is used
		// only when the tooltip is null or empty.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The tooltiptext will probably be modified outside of creation, but ensure it is not overwritten with old:
				String toolTipText = getToolTipText();
				if (null == toolTipText || getToolTipText().equals("")) {
					setToolTipText((String) action.getValue(Action.NAME));
				}
			}
		});
		
		// Replaces iconDefault so later size and hover derivations use the new icon.
		iconListener = new ClcAction.IconListener() {
			@Override
			public void iconChanged() {
				iconDefault = action.getApplicationIcon();
				updateIcon();
			}
		};
		action.addIconListener(iconListener);

		// Enable mode suppported on ClcAction only:
		{
			// Must come before setSize, which derives the icon from iconDefault.
			iconDefault = action.getApplicationIcon();
			setSize(size);
			setBorder(BorderFactory.createEmptyBorder());
			setVerticalAlignment(SwingConstants.CENTER);
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.CENTER);

			addMouseListener(new MouseAdapter() {
				// Set only by a press while enabled and cleared on enter, exit and firing, so only
				// a press followed by a release on this label fires the action.
				private boolean isArmed;
				
				@Override
				public void mousePressed(MouseEvent e) {
					if (action.isEnabled()) {
						setBorder(BorderFactory.createLoweredBevelBorder());
							isArmed = true;
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (action.isEnabled()) {
						setBorder(BorderFactory.createRaisedBevelBorder());
						if (isArmed) {
							action.actionPerformed(new ActionEvent(e.getSource(), 0, "Click", e.getModifiersEx()));
							isArmed = false;
						}
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					if (action.isEnabled()) {
						// Saves the current border so mouseExited can restore it after the hover
						// border.
						origBorder = getBorder();
						setBorder(BorderFactory.createRaisedBevelBorder());
						setType(ClcIconType.HOT);
						isArmed = false;
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					// Runs even when the action is disabled, restoring the saved border and the
					// NORMAL icon.
					setBorder(origBorder);
					setType(ClcIconType.NORMAL);
					isArmed = false;
				}
			});
			// Sets the starting state; later changes arrive through enableListener.
			setEnabled(action.isEnabled());
			
			if (action instanceof ClcAction) {
				enableListener = new ClcAction.EnableListener() {
					
					@Override
					public void enabled(boolean enabled) {
						ActionIconLabel.this.setEnabled(enabled);
					}
				};
				action.addEnableListner(enableListener);
			}
		}
	}

	@Override
	public void cleanup() {
		action.removeIconListener(iconListener);
		action.removeEnableListener(enableListener);
	}
}
