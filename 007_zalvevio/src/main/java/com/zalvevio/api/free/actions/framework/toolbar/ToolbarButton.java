package com.zalvevio.api.free.actions.framework.toolbar;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.actions.framework.ActionModeComponent;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.ClcModeAction;
import com.zalvevio.api.free.gui.ClcComponentRenderer;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** 
 * Toolbar button
 */
public final class ToolbarButton extends JPanel implements ActionModeComponent, Cleanupable {

	/** Automatically generated serial version UID */
	private static final long serialVersionUID = 6654857690954160350L;

	/**
	 * Diameter in pixels of the badge circle, and its inset from the button's right edge in
	 * paintBadge.
	 */
	private final int badgeSize = 17;
	/**
	 * Holds the most recent one-shot timer; each click on a non-mode action creates a new one.
	 */
	private Timer timer; 

	/** Current default icon */
	private ClcIcon iconDefault;

	/**
	 * Null means no badge is painted; only the first two characters are ever drawn.
	 */
	private String badgeText = null;

	/** Icon size */
	private ClcIconSize size;

	/** Icon type */
	private ClcIconType type = ClcIconType.NORMAL;

	/**
	 * Icon label
	 */
	private JLabel iconLabel;

	/**
	 * Title label
	 */
	private JLabel titleLabel;

	/** Action associated with this toolbar button */
	private ClcAction action;

	/** Renderer of button */
	private ClcComponentRenderer renderer;

	/**
	 * Mode flag reported by getSelectedMode. It is set only through setSelectedMode, so the hover
	 * and press states the mouse listener sets do not change it.
	 */
	private boolean selected = false;

	/**
	 * White title on the selected background, black otherwise. paintImmediately repaints
	 * synchronously, so the new state is visible before the calling handler returns.
	 */
	private void updateAppearance() {
		if (renderer.getCurrentState() == ClcComponentRenderer.SELECTEDSTATE) {
			titleLabel.setForeground(Color.white);
		} else {
			titleLabel.setForeground(Color.black);
		}
		Rectangle r = new Rectangle(getSize());
		paintImmediately(r);
	}

	/**
	 * {@inheritDoc}
	 * @see com.zalvevio.api.free.actions.framework.ActionModeComponent#getSelectedMode()
	 * TODO - may need to take action enabled state into account.
	 */
	public boolean getSelectedMode() {
		return selected;
	}

	/**
	 * {@inheritDoc}
	 * @see com.zalvevio.api.free.actions.framework.ActionModeComponent#setSelectedMode(boolean)
	 */
	public void setSelectedMode(boolean selected) {
		if (selected) {
			renderer.setCurrentState(ClcComponentRenderer.SELECTEDSTATE);
		} else {
			renderer.setCurrentState(ClcComponentRenderer.ORIGINAL_STATE);
		}

		// The field is written after the repaint, so getSelectedMode still returns the old value
		// while updateAppearance runs.
		updateAppearance();
		this.selected = selected;
	}

	/**
	 * Sets the size of the icon
	 *
	 * @param size    size 
	 */
	public void setSize(ClcIconSize size) {
		this.size = size;
		// Needs iconDefault to be set, which is why the constructor assigns it first. The label
		// gets 4 pixels of padding per side: a 24 by 24 icon gives a 32 by 32 preferred size.
		Icon ic = iconDefault.deriveIconVariant(size, type);
		iconLabel.setIcon(ic);
		iconLabel.setPreferredSize(new Dimension(ic.getIconWidth() + 8, ic.getIconHeight() + 8));
	}

	/**
	 * Sets the type of the icon
	 *
	 * @param type   icon type
	 */
	public void setType(ClcIconType type) {
		this.type = type;
		// Only the variant changes here, so the preferred size set by setSize is kept.
		Icon ic = iconDefault.deriveIconVariant(size, type);
		iconLabel.setIcon(ic);
	}

	private void updateIcon() {
		this.iconLabel.setIcon(iconDefault.deriveIconVariant(size, type));
		paintComponent(getGraphics());
	}

	private void updateBadge() {
		paintComponent(getGraphics());
	}

	public Icon getDisabledIcon() {
		return iconDefault.deriveIconVariant(size, ClcIconType.DISABLED);
	}

	/**
	 * Sets the tool tip text for the given components icon and title.
	 * @param text tool tip text
	 */
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// The labels are null until the constructor creates them; before that, only the panel
		// itself receives the text.
		if (this.titleLabel != null && this.iconLabel != null) {
			iconLabel.setToolTipText(text);
			titleLabel.setToolTipText(text);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The renderer draws after the panel's own background and before the child labels.
		renderer.render(g);
	}
	
	@Override
	public void paint(Graphics g) {	
		super.paint(g);
		// The badge is drawn after super.paint so it lies on top of the icon and title labels.
		paintBadge(g);
	}
	
	/**
	 * Paints badge element of the button.
	 *
	 * @param g graphics
	 */
	
	public void paintBadge(Graphics g) {
		
		// Anchors the badge to the top-right of the preferred width, clamped at 0. A width of 40
		// gives x = 23; any width of 17 or less gives 0.
		int badgeX = getPreferredSize().width - badgeSize > 0 ? getPreferredSize().width - badgeSize: 0;
		int badgeY = 0;
		int badgeRim = 1;
		int symOffset = 1;

		Color outerRimColor = new Color(43,128,203);
		Color badgeColor = new Color(110,151,241);
		Color textColor = Color.WHITE;		
		
				
		if (badgeText != null) {

			String text = badgeText.length() >= 2 ? badgeText.substring(0,2): badgeText;
			Graphics2D g2 = (Graphics2D)g;
			// Hints, font and colour are saved because this Graphics is shared with later
			// painting; all three are restored at the end.
			RenderingHints oldRenderingHints = g2.getRenderingHints();

			Font oldFont = g.getFont();
			Color oldColor = g.getColor();

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);        

			g.setColor(outerRimColor);           
			g.fillOval(badgeX, badgeY, badgeSize, badgeSize);
						
			g.setColor(badgeColor);
			// Inset by the rim on each side, leaving a 1-pixel outer ring: a 15-pixel circle at
			// offset 1 inside the 17-pixel one.
			g.fillOval(badgeX + badgeRim, badgeY + badgeRim, badgeSize - 2 * badgeRim, badgeSize - 2 * badgeRim);
			
			g.setColor(textColor);
			g.setFont(this.titleLabel.getFont());
			FontMetrics metrics = g.getFontMetrics(g.getFont());
			// Centres the text horizontally and then shifts it by symOffset. The baseline is top +
			// (17 - text height) / 2 + ascent, which centres the text vertically.
			int x = badgeX + (badgeSize - metrics.stringWidth(text)) / 2 + symOffset;
			int y = badgeY + (badgeSize - metrics.getHeight()) / 2 + metrics.getAscent();			 
			g.drawString(text, x, y);			

			//Restore graphic properties
			g.setFont(oldFont);
			g.setColor(oldColor);
			g2.setRenderingHints(oldRenderingHints);
		}

	}
	/**
	 * Creates a toolbar button for the given action, using the default size.
	 *
	 * @param action   action associated with button
	 */
	public ToolbarButton(ClcAction action) {
		this(action, ClcIconSize.size24);
	}

	/**
	 * Creates toolbar button
	 * 
	 * @param action  action associated with button
	 * @param size    size of button
	 */
	public ToolbarButton(final ClcAction action, ClcIconSize size) {
		this.renderer = new ClcComponentRenderer(this, ClcComponentRenderer.HORIZONTAL, 5);
		// Deferred to the event queue so a tooltip the caller sets right after construction is
		// kept. The action's "Name" value is used only when no tooltip is set or it is empty.
		SwingUtilities.invokeLater(new Runnable () {
			public void run() {
				String toolTipText = getToolTipText();
				if (StringTools.isEmptyOrNull(toolTipText)) {
					setToolTipText((String)action.getValue("Name"));
				} else {
					setToolTipText(toolTipText);
				}
			}

		});
		this.action = action;
		// Listeners are kept in fields so cleanup can remove the same instances.
		this.badgeListener = new ClcAction.BadgeListener() {
			public void badgeChanged() {
				badgeText = action.getBadgeText();
				updateBadge();
			}

		};
		this.iconListener = new ClcAction.IconListener() {
			public void iconChanged() {
				iconDefault = action.getApplicationIcon();
				updateIcon();
			}
		};
		action.addIconListener(this.iconListener);
		action.addBadgeListener(this.badgeListener);

		setLayout(new GridBagLayout());

		//Create icon label.
		iconLabel = new JLabel() {
			/**
			 * Automatically generated serial version UID
			 */
			private static final long serialVersionUID = -7188652809978038036L;

			public Icon getDisabledIcon() {
				return ToolbarButton.this.getDisabledIcon();
			}

		};



		titleLabel = new JLabel(action.getToolbarDescription(), SwingConstants.CENTER);
		// The title uses the default menu-item font scaled to 9 points.
		titleLabel.setFont(new JMenuItem("KJH").getFont().deriveFont(9f));




		//Add icon label
		add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		//Add title label
		int offCenterPadding = 1; 
		// Sizes the title row at 17 + 1 = 18 pixels whatever the font height. For example, a
		// 12-pixel label gets an ipady of 6. A label taller than 18 pixels gives a negative value.
		int titlePaddingY = 17 + offCenterPadding - (int)titleLabel.getPreferredSize().getHeight();
		add(titleLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 2, 4), 0, titlePaddingY));

		//Set icon to default icon
		iconDefault = action.getApplicationIcon();

		//Set size to given size
		setSize(size);

		iconLabel.setVerticalAlignment(SwingConstants.CENTER);
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		iconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		iconLabel.setVerticalTextPosition(SwingConstants.CENTER);


		// Added to both labels and the panel, so presses and hovers over any of them are handled.
		MouseAdapter listener = new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				// A release counts as a click only while the action is enabled and the point is
				// inside the button. Dragging off the button and releasing does nothing.
				if (action.isEnabled() && ToolbarButton.this.contains(e.getPoint())) {
					//Set original border state no matter what state of the action
					renderer.setCurrentState(ClcComponentRenderer.ORIGINAL_STATE);

					// Non-mode actions briefly show the pressed state after a click.
					if (!(action instanceof ClcModeAction)) {
						// The pressed look lasts 500 ms, then a non-repeating timer restores the
						// original state.
						renderer.setCurrentState(ClcComponentRenderer.PRESSED_STATE);
						updateAppearance();
						timer = new Timer(500, new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								renderer.setCurrentState(ClcComponentRenderer.ORIGINAL_STATE);
								updateAppearance();
							}
						});
						timer.setRepeats(false);
						timer.start();
					} 

					//handy debug info in debugmode
					if (ApplicationContext.DEBUGMODE && 
							(e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0) {
						action.actionPerformed(new ActionEvent(ToolbarButton.this, 0, "ShiftClick"));
					} else {
						action.actionPerformed(new ActionEvent(ToolbarButton.this, 0, "Click"));
					}
				}
			}

			public void mouseEntered(MouseEvent e) {
				// Hover highlight applies only to enabled non-mode actions, so a mode action's
				// selected look is not overwritten.
				if (action.isEnabled() && !(action instanceof ClcModeAction)) {
					renderer.setCurrentState(ClcComponentRenderer.HOT_STATE);
					setType(ClcIconType.HOT);
					updateAppearance();
				}
			}

			public void mouseExited(MouseEvent e) {
				// Resets even when the action is disabled, which clears a highlight set before it
				// was disabled.
				if (!(action instanceof ClcModeAction)) {
					renderer.setCurrentState(ClcComponentRenderer.ORIGINAL_STATE);
					setType(ClcIconType.NORMAL);
					updateAppearance();
				}
			}
		};

		iconLabel.addMouseListener(listener);
		titleLabel.addMouseListener(listener);

		iconLabel.setName("toolbarbutton.iconlabel." + action.getName());
		titleLabel.setName("toolbarbutton.titlelabel." + action.getName());

		this.addMouseListener(listener);

		this.enableListener = new ClcAction.EnableListener() {

			public void enabled(boolean enabled) {
				// Only the labels are updated. Calling this.setEnabled would push the state back
				// into the action.
				iconLabel.setEnabled(enabled);
				titleLabel.setEnabled(enabled);
			}
		};
		action.addEnableListner(enableListener);

		//Set enabled state to the state of the action. 
		this.setEnabled(action.isEnabled());

	}

	private ClcAction.IconListener iconListener;
	private ClcAction.BadgeListener badgeListener;
	private ClcAction.EnableListener enableListener;

	/**
	 * Removes the listeners this button registered on its action.
	 */
	public void cleanup() {
		// Removes the three action listeners so the action stops calling back into this button.
		// The mouse listeners stay attached to the button's own components.
		action.removeIconListener(this.iconListener);
		action.removeEnableListener(this.enableListener);
		action.removeBadgeListener(this.badgeListener);
	}


	/**
	 * Makes the title visible/hidden
	 * 
	 * @param visible  if true, title is made visible
	 */
	public void setTitleVisibility(boolean visible) {
		titleLabel.setVisible(visible);
	}


	/**
	 * Sets the enable state of the button and of its action.
	 * The enable state of the button and the action should reflect each other.
	 *
	 * @param enabled    true if button is to be enabled
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Forwards to the action; its enable listener then updates both labels.
		action.setEnabled(enabled);
	}

	/**
	 * Makes the icon visible/hidden
	 * 
	 * @param visible  if true, icon is made visible
	 */
	public void setIconVisiblity(boolean visible) {
		iconLabel.setVisible(visible);
	}
}
