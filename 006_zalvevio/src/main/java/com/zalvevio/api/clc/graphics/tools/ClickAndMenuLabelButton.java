/*
 * A Swing label that acts as a flat button with an icon. A left-button release calls the
 * subclass's buttonClicked. An optional popup menu, attached once through installPopup, opens
 * after a 300 ms left-button hold or on the platform's popup trigger, and is placed centred above
 * the label. paintComponent draws a grey background while the label is highlighted or under the
 * mouse, and a dark corner triangle once a popup is installed.
 */
package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

/**
 * An alternative button which can be active, but not selected.
 * 
 * Can show a {@link JPopupMenu} with options. The button can contain an icon
 * and will respond to regular mouseclicks as well.
 */
public abstract class ClickAndMenuLabelButton extends JLabel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fill colour for the corner triangle that shows a popup menu is available.
	 */
	private static final Color POPUP_OVERLAY_COLOR = new Color(85, 85, 85);
	private static final Color HIGHLIGHT_BACKGROUND_COLOR = new Color(190, 190, 190);
	private static final Color MOUSEOVER_BACKGROUND_COLOR = new Color(210, 210, 210);

	private JPopupMenu popup;
	private boolean isHighlighted;
	private boolean isMouseOver;

	public ClickAndMenuLabelButton()
	{
		this(EmptyIcon.getInstance());
	}

	public ClickAndMenuLabelButton(ClcIcon icon)
	{
		// Builds the normal and disabled images from the same icon at size 16.
		setIcon(icon, ClcIconSize.size16);
		addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(java.awt.event.MouseEvent e)
			{
				isMouseOver = true;
				repaint();
			};

			public void mouseExited(java.awt.event.MouseEvent e)
			{
				isMouseOver = false;
				repaint();
			};

			public void mouseReleased(MouseEvent e)
			{
				// Only a left-button release counts as a click.
				if (e.getButton() == MouseEvent.BUTTON1)
					buttonClicked();
			}
		});
	}

	protected void setHighlighted(boolean isHighlighted)
	{
		// Repaints only when the flag actually changes.
		if (this.isHighlighted != isHighlighted)
		{
			this.isHighlighted = isHighlighted;
			repaint();
		}
	}

	protected boolean isHighlighted()
	{
		return isHighlighted;
	}

	final void setIcon(ClcIcon icon, ClcIconSize size)
	{
		setIcon(icon.deriveIconVariant(size, ClcIconType.NORMAL));
		setDisabledIcon(icon.deriveIconVariant(size, ClcIconType.DISABLED));
	}

	final void installPopup(JPopupMenu popup)
	{
		// A popup can be installed only once; later calls fail.
		if (this.popup != null)
			throw new IllegalStateException("Cannot reset popup");

		Null.check(popup);
		this.popup = popup;
		MouseListener popupListener = new MouseAdapter()
		{
			// A left press starts this one-shot 300 ms timer, so holding the button opens the
			// menu.
			final Timer popupTimer = new Timer(300, new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					popup();
				}
			});

			{
				popupTimer.setRepeats(false);
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
					popupTimer.start();
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				// Releasing before 300 ms stops the timer, so the menu does not open.
				popupTimer.stop();
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e)
			{
				// The platform popup trigger (for example a right click) opens the menu at once,
				// on press or on release.
				if (e.isPopupTrigger())
				{
					popupTimer.stop();
					popup();
				}
			}

			private void popup()
			{
				if (popup != null && isShowing())
				{
					// Centres the menu above the label. For example, a 100 px menu over a 40 px
					// label gives relX = -30, and relY is minus the menu height.
					int relX = (int) (-(popup.getWidth() - getWidth()) / 2.0);
					int relY = -popup.getHeight();
					popup.show(ClickAndMenuLabelButton.this, relX, relY);
				}
			}
		};

		if (popup != null)
		{
			for (Component component : popup.getComponents())
			{
				if (component instanceof JMenuItem)
				{
					JMenuItem menuItem = (JMenuItem) component;
					menuItem.setIconTextGap(0);
					menuItem.setMargin(new Insets(0, 0, 0, 0));
					menuItem.setBorder(BorderFactory.createMatteBorder(0, 3, 0, 0, new Color(0, 0, 0, 0)));
				}
			}
			// Shows and hides the menu once so it has a laid-out size before popup() reads its
			// width and height.
			popup.setVisible(true);
			popup.setVisible(false);
		}

		addMouseListener(popupListener);
	}

	protected abstract void buttonClicked();

	@Override
	protected final void paintComponent(Graphics g)
	{
		int width = getWidth();
		int height = getHeight();

		if (isHighlighted || isMouseOver)
		{
			// The mouse-over colour takes priority over the highlight colour.
			g.setColor(isMouseOver ? MOUSEOVER_BACKGROUND_COLOR : HIGHLIGHT_BACKGROUND_COLOR);
			g.fillRect(0, 0, width, height);
		}

		super.paintComponent(g);

		if (popup != null)
		{
			g.setColor(POPUP_OVERLAY_COLOR);
			// The triangle's side is a fifth of the width, so a 40 px label gets an 8 px triangle
			// in its top-right corner.
			int overlaySize = width / 5;
			g.fillPolygon(new int[]
			{
				width - overlaySize, width, width
			}, new int[]
			{
				0,0, overlaySize
			}, 3);
		}
	}
}
