/*
 * Paints a rounded speech bubble whose fill, border, title, icon and wrapped body all follow one
 * opacity value, which callers change between repaints to fade it. setBody must be called before
 * painting, because it builds both the plain body and the attributed copy that paintComponent
 * wraps into lines. The posX and posY accessors move the component along one axis only.
 */
package com.zalvevio.framework.general;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * <p>
 * A small component that resembles a speech bubble
 * with a title, body and icon, drawn with an adjustable opacity.
 * </p>
 */
public class MessageBubble extends JComponent {

	private float opacity = 0;
	private String title;
	private String body;
	private AttributedString attributedBody;
	private Icon icon;
	private Color color;

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public float getOpacity() {
		return opacity;
	}

	/**
	 * Expected in 0..1, since the Color constructors throw outside it: a custom colour's alpha is
	 * 255 times this, e.g. 0.5 gives 127, while other drawing uses it directly.
	 */
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public int getPosX() {
		return getX();
	}

	public void setPosX(int x) {
		setLocation(x, getY());
	}

	public int getPosY() {
		return getY();
	}

	public void setPosY(int y) {
		setLocation(getX(), y);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		MessageBubble bubble = this;
		if (bubble == null) {
			return;
		}
		int offsetX = 0;
		int offsetY = 0;
		Font before = g.getFont();
		Color colorBefore = g.getColor();
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		                                  RenderingHints.VALUE_ANTIALIAS_ON);
		if (color != null) {
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (255 * bubble.getOpacity())));
		} else {
			g.setColor(new Color(Color.darkGray.getRed() / 255f, Color.darkGray.getGreen() / 255f, Color.darkGray.getBlue() / 255f, bubble.getOpacity()));
		}
		// Leaves a 10-pixel margin on the right and bottom: a 300x120 component gets a 290x110
		// bubble with 20-pixel corner arcs.
		g.fillRoundRect(offsetX, offsetY, bubble.getWidth() - 10, bubble.getHeight() - 10, 20, 20);
		g.setColor(new Color(Color.white.getRed() / 255, Color.white.getGreen() / 255, Color.white.getBlue() / 255, bubble.getOpacity()));
		g.drawRoundRect(offsetX, offsetY, bubble.getWidth() - 10, bubble.getHeight() - 10, 20, 20);
		Font titleFont = before.deriveFont(Font.BOLD).deriveFont(14f);
		g.setFont(titleFont);
		// Without an icon the title starts at x 10; with one it shifts 20 pixels right, clear of
		// the icon drawn at (10, 11).
		if (icon == null) {
			g.drawString(getTitle(), offsetX + 10, offsetY + 24);
		} else {
			// An icon carries no colour to fade, so an alpha composite applies the opacity; the
			// previous composite is restored afterwards.
			Composite cOrig = ((Graphics2D) g).getComposite();
			((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, bubble.getOpacity()));
			icon.paintIcon(this, g, offsetX + 10, offsetY + 11);
			g.drawString(getTitle(), offsetX + 10 + 20, offsetY + 24);
			((Graphics2D) g).setComposite(cOrig);
		}
		g.drawLine(offsetX + 10, offsetY + 32, (offsetX + bubble.getWidth()) - 20, offsetY + 32);
		Font bodyFont = before.deriveFont(11f);
		g.setFont(bodyFont);
		getAttributedBody().addAttribute(TextAttribute.FONT, bodyFont);
		AttributedCharacterIterator iterator = getAttributedBody().getIterator();
		LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(iterator, ((Graphics2D) g).getFontRenderContext());
		int line = 0;
		while (lineMeasurer.getPosition() < getBody().length()) {
			TextLayout fitLayout = lineMeasurer.nextLayout(Math.max(1, bubble.getWidth() - 20));
			fitLayout.draw(((Graphics2D) g), offsetX + 10, offsetY + 55 + (line * 16));
			line++;
		}
		g.setColor(colorBefore);
		g.setFont(before);
		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		                                  RenderingHints.VALUE_ANTIALIAS_OFF);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public AttributedString getAttributedBody() {
		return attributedBody;
	}

	public void setAttributedBody(AttributedString attributedBody) {
		this.attributedBody = attributedBody;
	}

	/**
	 * Null or empty text becomes a single space, and any attributed body set earlier is replaced.
	 */
	public void setBody(String body) {
		if (body == null || body.equals("")) {
			body = " ";
		}
		this.body = body;
		this.attributedBody = new AttributedString(body);
	}

	/**
	 * Paints synchronously instead of queueing a repaint, so each fade step shows at once.
	 */
	public void repaintNow() {
		paintImmediately(0, 0, getWidth(), getHeight());
	}
}
