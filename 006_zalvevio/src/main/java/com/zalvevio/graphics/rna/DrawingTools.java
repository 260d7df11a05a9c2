package com.zalvevio.graphics.rna;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * Static class with various tools to draw strings and such.
 */

class DrawingTools  {

    /**
     * The mid point.
     */
    private static int centerx;
    /**
     * Static, so every drawer shares these. init must run before drawing, and each draw call
     * resets them.
     */
    private static int centery;

    /**
     * Initialize the midpoint.
     * @param centerx - mid_x
     * @param centery - mid_y
     */
    static void init(int centerx, int centery) {
        DrawingTools.centerx = centerx;
        DrawingTools.centery = centery;
    }

    /**
     * Draws a base.
     * @param gp - graphics
     * @param b - base
     * @param x1 - x position of the letter
     * @param y1 - y position of that letter
     * @param drawit - actually draw (or only store the position)
     * @param sub - data necessary to draw stuff
     */
    static void drawstring(Graphics2D gp, Base b, double x1, double y1, boolean drawit, SubStructure sub) {
        Font font = new Font("Dialog",Font.BOLD,12);
        FontMetrics fm = gp.getFontMetrics(font);
        char ch = b.getChar();
        double h = fm.getHeight();
        double w = fm.stringWidth(""+ch);
        RnaDrawer rnaDrawer = sub.getRnaDrawer();
		// Disc diameter comes from the font height, e.g. height 15 at scale 1 gives 12.5.
		double size = h/1.2*sub.getScale();
        gp.setColor(rnaDrawer.getBackColor());
        x1 += sub.getPosition().x;
        y1 += sub.getPosition().y;
        // The stored position includes the substructure offset but not the screen center, and it
        // is kept even on a dry run.
        b.setPos(x1, y1);
        if (drawit) {
            // A background-colored disc is painted first, so lines already drawn under the letter
            // are covered.
            gp.fillOval((int) (x1+centerx-size/2+1), (int) (centery-y1-size/2), (int) size, (int) size);
        }
        if (b.paired()) {
            gp.setColor(rnaDrawer.pairedColor);
        } else {
            gp.setColor(rnaDrawer.unpairedColor);
        }
        gp.setFont(font);
        if ((!sub.isLoop() || !b.paired()) && drawit) {
            gp.drawString(""+ch, (int) (x1+centerx-w/4), (int) (centery-y1+h/4));
        }
    }

    /**
     * Draws a line in the rna.
     * @param gp - graphics
     * @param x1 - start x
     * @param y1 - start y
     * @param x2 - end x
     * @param y2 - end y
     * @param sub - necessary data
     */
    static void drawline(Graphics2D gp, double x1, double y1, double x2, double y2, SubStructure sub) {
        x1 += sub.getPosition().x;
        x2 += sub.getPosition().x;
        y1 += sub.getPosition().y;
        y2 += sub.getPosition().y;
        // Screen y grows downward, so y is subtracted from the center to flip the axis.
        gp.drawLine((int) (x1 + centerx), (int) (centery - y1), (int) (x2 + centerx), (int) (centery - y2));
    }

    /**
     * Draws a circle in rna.
     * @param gp - graphics
     * @param x - center of circle
     * @param y - center of circle
     * @param rad - radius
     * @param sub - necessary data
     */
    static void drawcircle(Graphics2D gp, double x, double y, double rad, SubStructure sub) {
        x += sub.getPosition().x;
        y += sub.getPosition().y;
        // The cast binds before the doubling: a radius of 4.7 gives a width of 8.
        gp.drawArc((int) (centerx + x - rad), (int) (centery - y - rad), (int) rad * 2, (int) rad * 2, 0, 360);
    }
}
