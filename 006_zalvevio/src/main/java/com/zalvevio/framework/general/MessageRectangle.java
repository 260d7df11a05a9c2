/*
 * Paints a rounded, translucent message box with a title (and an icon if one is set), a divider
 * line and the message wrapped to the component's width. The transparency value sets the alpha of
 * the fill, the border, and the icon and title. setMessage must be called before painting, because
 * paintComponent reads both the message length and the attributed string that setMessage builds.
 * The LocX and LocY accessors expose the x and y position as separate properties.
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

public class MessageRectangle extends JComponent {

            /**
             * Ranges from 0 for invisible to 1 for opaque. It is used as a float alpha, or
             * multiplied by 255 when a custom colour is set.
             */
            private float transparency = 0f;
            private String title;
            private String message;
            private AttributedString attString;
            private Icon icon;

    private Color customBackgroundColor;

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setCustomBackgroundColor(Color customBackgroundColor) {
        this.customBackgroundColor = customBackgroundColor;
    }

    public float getTransparency() {
                return transparency;
            }

            public void setTransparency(float transparency) {
                this.transparency = transparency;
            }
    public int getLocX() {
		return getX();
	}

	public void setLocX(int locX) {
		setLocation(locX, getY());
	}

	public int getLocY() {
		return getY();
	}

	public void setLocY(int locY) {
		setLocation(getX(), locY);
	}

    @Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		MessageRectangle msgRectangle = this;
		int locX = 0;
		int locY = 0;
		
			if (msgRectangle != null) {
                Font font = g.getFont();
                Color oc = g.getColor();
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                if (customBackgroundColor != null) {
                    // The custom colour keeps its RGB, and its alpha is transparency times 255,
                    // truncated. For example, 0.5 gives (int) 127.5 = 127.
                    g.setColor(new Color(customBackgroundColor.getRed(), customBackgroundColor.getGreen(), customBackgroundColor.getBlue(), (int) (msgRectangle.getTransparency() * 255f)));
                } else {
                    g.setColor(new Color(Color.darkGray.getRed() / 255, Color.darkGray.getGreen() / 255, Color.darkGray.getBlue() / 255, msgRectangle.getTransparency()));
                }
                // The box is drawn 10 px narrower and shorter than the component, with 20 px
                // corner arcs, which leaves a margin on the right and bottom.
                g.fillRoundRect(locX, locY, msgRectangle.getWidth() - 10, msgRectangle.getHeight() - 10, 20, 20);

				// The int arguments widen to Color's float constructor. For white, 255/255 is 1,
				// so the border is white with the transparency as its alpha.
				g.setColor(new Color(Color.white.getRed()/255,Color.white.getGreen()/255,Color.white.getBlue()/255,msgRectangle.getTransparency()));
				g.drawRoundRect(locX, locY, msgRectangle.getWidth()-10, msgRectangle.getHeight()-10, 20, 20);
				// The title uses a bold, 14-point version of the current Graphics font.
				Font newFont = font.deriveFont(Font.BOLD);
				newFont = newFont.deriveFont(14f);
				g.setFont(newFont);

                if (icon==null) {
                    g.drawString(getTitle(), locX + 10, locY + 24);
                } else {
                    // The composite is saved and restored so that only the icon and the title get
                    // the transparency alpha. The title then starts at x 30 to leave room for the
                    // icon.
                    Composite c = ((Graphics2D)g).getComposite();
                    ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, msgRectangle.getTransparency()));
                    icon.paintIcon(this, g, locX + 10, locY + 11);
                    g.drawString(getTitle(), locX + 30, locY + 24);
                    ((Graphics2D)g).setComposite(c);
                }

				// The divider runs at y 32, from x 10 to 20 px short of the component's width.
				g.drawLine(locX + 10, locY + 32, msgRectangle.getWidth() + locX- 20, locY + 32);

				newFont = font.deriveFont(11f);
				g.setFont(newFont);

                // Sets the 11-point font on the whole attributed string on every paint, so the
                // line breaker measures text in the font it is drawn with.
                getAttString().addAttribute(TextAttribute.FONT, newFont);

                AttributedCharacterIterator styledText = getAttString().getIterator();
                LineBreakMeasurer measurer = new LineBreakMeasurer(styledText, ((Graphics2D)g).getFontRenderContext());
                int y=0;
                // Stops when the measurer's position reaches the message length. This relies on
                // the attributed string being as long as the message, which setMessage ensures.
                while (measurer.getPosition() < getMessage().length()) {

                    // Lines wrap 20 px inside the component's width, with a minimum of 1 so that a
                    // very narrow component still gets a positive width. Lines sit 16 px apart
                    // from a baseline at y 55, so the third line lands at 55 + 2 × 16 = 87.
                    int wrappingWidth = Math.max(1, msgRectangle.getWidth()-20);
                    TextLayout layout = measurer.nextLayout(wrappingWidth);

                    layout.draw((Graphics2D)g, locX + 10, locY + 55 + y*16);


                    y++;
                }

                // Restores the caller's colour and font. Antialiasing is switched off rather than
                // set back to its earlier value.
                g.setColor(oc);
                g.setFont(font);
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);


            }


	}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public AttributedString getAttString() {
        return attString;
    }

    public void setAttString(AttributedString attString) {
        this.attString = attString;
    }

    public void setMessage(String message) {
        // A null or empty message becomes a single space, so the attributed string is never empty;
        // adding a font attribute to an empty AttributedString throws IllegalArgumentException.
        if(message==null || message.equals(""))message=" ";
        this.message = message;
        attString  = new AttributedString(message);

    }
    public void paintImmediately() {
        // Repaints the whole component at once, instead of queueing a repaint for later.
        paintImmediately(0, 0, getWidth(), getHeight());
    }
}
