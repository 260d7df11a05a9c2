package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.icon.IconLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A panel with labels consisting of individual characters.
 * Between the labels sliders can be moved horizontally
 * to increase/decrease the total combined length of the labels.
 *
 */
public final class SlidingLabelsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private static final int ICON_WIDTH = 20;
	private static final Icon MIN_KNOB_ICON = 
		IconLoader.loadIcon("buttons/drag_handle_right.png");
	private static final Icon KNOB_ICON = 
		IconLoader.loadIcon("buttons/drag_handle_both.png");
	private static final Icon MAX_KNOB_ICON = 
		IconLoader.loadIcon("buttons/drag_handle_left.png");
	
	/**
	 * Vertically mirrors an icon.
	 */
	private static final class MirrorXIcon implements Icon {
		private final Icon icon;
		MirrorXIcon(Icon icon) { this.icon = icon; }
		public int getIconHeight() { return icon.getIconHeight(); }
		public int getIconWidth() { return icon.getIconWidth(); }
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D)g;
			AffineTransform tx = g2d.getTransform();
			// Flips the icon top to bottom.
			g2d.scale(1, -1);
			g2d.translate(0, -icon.getIconHeight());
			icon.paintIcon(c, g, x, y);
			// The saved transform is restored so later painting on the shared Graphics is not
			// flipped.
			g2d.setTransform(tx);
		}
	}
	
	private final SlidingTextModel model;
	private final boolean knobsAboveLabels;
	private final JLabel[] texts;
	private final JLabel[] knobs;
	private int charWidth;
	private int charHeight;
	
	/**
	 * Creates an instance.
	 *
	 * @param model  the model that determines ranges of
	 *               strings and positions of sliders
	 * @param knobsAboveLabels  whether to place the sliders
	 *                          above or below the labels
	 */
	public SlidingLabelsPanel(SlidingTextModel model,
			                  boolean knobsAboveLabels)
	{
		this.model = model;
		this.knobsAboveLabels = knobsAboveLabels;
		final Cursor defaultCursor = getCursor();
		final Cursor dragCursor = new Cursor(Cursor.W_RESIZE_CURSOR);
		
		// No layout manager; reflectModel sets every bound by hand.
		setLayout(null);
		
		// One label more than sliders. Knob i sits on the boundary between labels i and i+1.
		texts = new JLabel[model.getSliderCount()+1];
		knobs = new JLabel[model.getSliderCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = new JLabel();
			if (i > 0) {
				knobs[i-1] = new JLabel();
				knobs[i-1].setCursor(dragCursor);
				add(knobs[i-1]);
			}
			add(texts[i]);
		}
		
		// Called after the labels exist so that they get the font and charWidth is measured. Until
		// then charWidth is 0.
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 20));
		model.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				reflectModel();
			}
		});
		reflectModel();
		
		MouseInputListener mouseListener = new MouseInputAdapter() {
			private int knobIndex, dragAnchor, oldSliderPos;
			public void mousePressed(MouseEvent e) {
				dragAnchor = e.getX();
				for (int i = 0; i < knobs.length; i++) {
					if (knobs[i].getBounds().contains(e.getPoint())) {
						knobIndex = i;
						break;
					}
				}
				// If the press hits no knob, the index from the previous press is kept, starting
				// at 0. Knob bounds are in panel coordinates like the event point.
				oldSliderPos = model.getCurSliderPosition(knobIndex);
			}
			public void mouseDragged(MouseEvent e) {
				setCursor(dragCursor);
				int delta = e.getX() - dragAnchor;
				// Rounds toward positive infinity. With charWidth 12, a delta of 13 gives 2
				// positions and -13 gives -1.
				int positions = (int)Math.ceil((double)delta / charWidth);
				model.setCurSliderPosition(knobIndex, oldSliderPos+positions);
			};
			public void mouseReleased(MouseEvent e) {
				setCursor(defaultCursor);
			};
		};
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
	}
	
	/**
	 * Update the UI based on the model.
	 */
	private void reflectModel() {
		// Assumes a monospaced font, so each label is as wide as its
		// character count times the character width.
		int x = getInsets().left;
		for (int i = 0; i < texts.length; i++) {
			String text = model.getString(i);
			texts[i].setText(text);
			int width = text.length() * charWidth;
			texts[i].setBounds(x,  knobsAboveLabels ? ICON_WIDTH : 0, texts[i].getPreferredSize().width, charHeight);
			x += width;
		}
		int y = knobsAboveLabels ? 0 : charHeight;
		for (int i = 0; i < knobs.length; i++) {
			// A slider that cannot move is hidden by giving it empty bounds.
			if (model.getMinSliderPosition(i) == model.getMaxSliderPosition(i)) {
				knobs[i].setIcon(null);
				knobs[i].setBounds(0, 0, 0, 0);
			} else if (model.getCurSliderPosition(i) == model.getMinSliderPosition(i)) {
				// At the minimum the knob lies just right of the boundary; at the maximum just
				// left; otherwise it is centred on it.
				knobs[i].setBounds(texts[i].getX()+texts[i].getWidth(), y, ICON_WIDTH, ICON_WIDTH);
				knobs[i].setIcon(knobsAboveLabels ? MIN_KNOB_ICON : new MirrorXIcon(MIN_KNOB_ICON));
			} else if (model.getCurSliderPosition(i) == model.getMaxSliderPosition(i)) {
				knobs[i].setBounds(texts[i].getX()+texts[i].getWidth()-ICON_WIDTH, y, ICON_WIDTH, ICON_WIDTH);
				knobs[i].setIcon(knobsAboveLabels ? MAX_KNOB_ICON : new MirrorXIcon(MAX_KNOB_ICON));
			} else {
				knobs[i].setBounds(texts[i].getX()+texts[i].getWidth()-ICON_WIDTH/2, y, ICON_WIDTH, ICON_WIDTH);
				knobs[i].setIcon(knobsAboveLabels ? KNOB_ICON : new MirrorXIcon(KNOB_ICON));
			}
		}
		// The panel is fixed to the labels' total width plus one knob row of height.
		Dimension d = new Dimension(x, ICON_WIDTH+charHeight);
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
		revalidate();
		repaint();
	}
	
	/**
	 * Sets the color of the individual label.
	 *
	 * @param index  the index of the text
	 * @param color  the color to set
	 */
	public void setColor(final int index, final Color color) {
		texts[index].setForeground(color);
		repaint();
	}
	
	/**
	 * Sets the font for the labels.
	 *
	 * @param font  the font to use for the labels
	 */
	public void setFont(Font font) {
		super.setFont(font);
		// The JPanel constructor calls setFont before the label arrays exist.
		if (texts == null) return;
		// Must be called also by the super class constructor
		for (int i = 0; i < texts.length; i++)
			texts[i].setFont(font);
		FontRenderContext frc = new FontRenderContext(null, false, false);
		Rectangle2D bounds = font.getStringBounds("X", frc);
		// Widths are truncated to whole pixels. Labels are advanced by character count times this
		// width.
		charWidth = (int)bounds.getWidth();
		charHeight = (int)bounds.getHeight();
		reflectModel();
	}
}
