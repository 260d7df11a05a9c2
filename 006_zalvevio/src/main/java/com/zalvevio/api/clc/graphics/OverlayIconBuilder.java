/*
 * Combines two Swing icons into one ImageIcon. The primary icon is painted at the origin of a
 * transparent image sized to it. The secondary icon is then painted over it, at an offset that
 * pins it to the chosen corner. The two-argument overload places it in the bottom-right corner.
 */
package com.zalvevio.api.clc.graphics;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Tools for building icons that consist of a
 * new icon with another icon overlayed on top of it.
 */
public class OverlayIconBuilder {
    /**
     * The alpha channel keeps pixels that neither icon paints transparent in the result.
     */
    private static final int IMAGE_TYPE = BufferedImage.TYPE_INT_ARGB;

    public static enum SecondaryIconAlignment {

        NORTH_WEST, NORTH_EAST, SOUTH_EAST, SOUTH_WEST
    }

    public static ImageIcon createOverlayIcon(Icon primaryIcon, Icon secondaryIcon) {
        return createOverlayIcon(primaryIcon, secondaryIcon, SecondaryIconAlignment.SOUTH_EAST);
    }

    public static ImageIcon createOverlayIcon(Icon primaryIcon, Icon secondaryIcon, SecondaryIconAlignment secondaryIconAlignment) {

        // Draw primary icon into a BufferedImage
        int primaryIconWidth = primaryIcon.getIconWidth();
        int primaryIconHeight = primaryIcon.getIconHeight();
        // The canvas takes only the primary icon's size, so any part of a larger or offset
        // secondary icon that falls outside it is clipped.
        BufferedImage image = new BufferedImage((int) Math.ceil(primaryIconWidth), (int) Math.ceil(primaryIconHeight), IMAGE_TYPE);
        Graphics2D g = image.createGraphics();
        JComponent component = null;
        primaryIcon.paintIcon(component, g, 0, 0);

        // Draw secondary icon into BufferedImage
        int secondaryIconWidth = secondaryIcon.getIconWidth();
        int secondaryIconHeight = secondaryIcon.getIconHeight();

        int secondaryOffsetX;
        int secondaryOffsetY;

        switch (secondaryIconAlignment) {
            case NORTH_WEST:
                secondaryOffsetX = 0;
                secondaryOffsetY = 0;
                break;
            case NORTH_EAST:
                // This aligns the right edges: a 16-wide primary and a 10-wide secondary give x =
                // 6, and a wider secondary gives a negative offset.
                secondaryOffsetX = primaryIconWidth - secondaryIconWidth;
                secondaryOffsetY = 0;
                break;
            case SOUTH_EAST:
                secondaryOffsetX = primaryIconWidth - secondaryIconWidth;
                secondaryOffsetY = primaryIconHeight - secondaryIconHeight;
                break;
            case SOUTH_WEST:
                secondaryOffsetX = 0;
                secondaryOffsetY = primaryIconHeight - secondaryIconHeight;
                break;
            default:
                throw new IllegalArgumentException("Unexpected alignment");
        }

        // The secondary icon is painted second, so it covers the primary wherever the two overlap.
        secondaryIcon.paintIcon(component, g, secondaryOffsetX, secondaryOffsetY);

        // Return as ImageIcon
        return new ImageIcon(image);
    }
}
