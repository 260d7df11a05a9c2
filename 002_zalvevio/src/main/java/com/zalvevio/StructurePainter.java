/*
 * Static drawing helpers that take a HelixLoop owner and convert points relative to its centre
 * into screen points. Each helper adds the owner's centre, then adds offsetX to x and subtracts y
 * from offsetY, so positive y is drawn upward. setOffset must be called before drawing;
 * PopupMenuStyler.paint does so before each pass.
 */
package com.zalvevio;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

class StructurePainter {
    private static int offsetX;
    private static int offsetY;

    static void setOffset(int x, int y) {
        StructurePainter.offsetX = x;
        StructurePainter.offsetY = y;
    }

    /**
     * Stores the nucleotide's absolute coordinates even when paint is false, so a measuring pass
     * still fills them in; the disc diameter is font height / 1.2 times scale, e.g. 15 at scale 2
     * gives 25, and the letter is skipped for paired nucleotides of a loop element.
     */
    static void drawNucleotide(Graphics2D pGraphics, Nucleotide2 nint, double pX, double pY, boolean paint, HelixLoop owner) {
        Font letterFont = new Font("Dialog", Font.BOLD, 12);
        FontMetrics metrics = pGraphics.getFontMetrics(letterFont);
        char nintChar = nint.getSymbol();
        double chH = metrics.getHeight();
        double chW = metrics.stringWidth(nintChar + "");
        PopupMenuStyler msStyler = owner.getOwner();
        double r = chH / 1.2 * owner.getScale();
        pGraphics.setColor(msStyler.getBackgroundColor());
        pX = pX + owner.getCenter().x;
        pY = pY + owner.getCenter().y;
        nint.setCoordinates(pX, pY);
        if (paint) {
            pGraphics.fillOval((int)(pX + offsetX - r / 2 + 1), (int)(offsetY - pY - r / 2), (int)r, (int)r);
        }
        if (nint.isPaired()) {
            pGraphics.setColor(msStyler.pairedColor);
        } else {
            pGraphics.setColor(msStyler.unpairedColor);
        }

        pGraphics.setFont(letterFont);
        if (!owner.isLoop() || !nint.isPaired()) {
            if (paint) {
                pGraphics.drawString(nintChar + "", (int)(pX + offsetX - chW / 4), (int)(offsetY - pY + chH / 4));
            }
        }

    }

    static void drawBond(Graphics2D pGraphics, double bx0, double by0, double bx1, double by1, HelixLoop owner) {
        bx0 = bx0 + owner.getCenter().x;
        bx1 = bx1 + owner.getCenter().x;
        by0 = by0 + owner.getCenter().y;
        by1 = by1 + owner.getCenter().y;
        pGraphics.drawLine((int)(bx0 + offsetX), (int)(offsetY - by0), (int)(bx1 + offsetX), (int)(offsetY - by1));

    }

    /**
     * pR is cast to int before doubling, so a radius of 7.6 draws a 14 pixel square's circle.
     */
    static void drawCircle(Graphics2D pGraphics, double pX1, double pY1, double pR, HelixLoop owner) {
        pX1 = pX1 + owner.getCenter().x;
        pY1 = pY1 + owner.getCenter().y;
        pGraphics.drawArc((int)(offsetX + pX1 - pR), (int)(offsetY - pY1 - pR), (int)pR * 2, (int)pR * 2, 0, 360);

    }

}
