/*
 * Abstract marker that Depiction2D paints at an atom's view position before its label.
 * createSphere returns a filled circle with a grey outline whose pixel diameter is size divided by
 * the model-units-per-pixel factor.
 */
package com.zalvevio.api.structure.base.depiction2d;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

public abstract class Depiction2DOverlay {

    public abstract void draw(Graphics2D g, float cx, float cy, float scaleFactor);

    public static Depiction2DOverlay createSphere(final Color c, final double size) {

        return new Depiction2DOverlay() {

            @Override
            public void draw(Graphics2D g, float cx, float cy, float scaleFactor) {
                g.setPaint(c);
                float s = (float) (size / scaleFactor);
                Ellipse2D circle = new Ellipse2D.Double(cx - s / 2.0, cy - s / 2.0, s, s);
                g.fill(circle);
                g.setColor(Color.gray);
                g.draw(circle);
            }
        };
    }
}
