/*
 * Overrides each incremental transform method of Batik's SVGGraphics2D so that it copies the
 * current transform, applies the change to the copy with the matching AffineTransform method, and
 * installs the result through setTransform. None of these overrides calls the superclass method it
 * replaces. The constructors pass their arguments straight to the superclass.
 */
package com.zalvevio.api.clc.graphics;

import java.awt.geom.AffineTransform;

import org.apache.batik.svggen.ExtensionHandler;
import org.apache.batik.svggen.ImageHandler;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * This SVGGraphics2D reimplements all of the transform methods to work
 * around a Batik bug.
 *
 * IMPORTANT: Remember to update the workaround if Batik is upgraded!
 */
public class BatikBugWorkaroundGraphics2D extends SVGGraphics2D {

    public BatikBugWorkaroundGraphics2D(Document domFactory, ImageHandler imageHandler, ExtensionHandler extensionHandler, boolean textAsShapes) {
        super(domFactory, imageHandler, extensionHandler, textAsShapes);
    }

    public BatikBugWorkaroundGraphics2D(Document domFactory) {
        super(domFactory);
    }

    public BatikBugWorkaroundGraphics2D(SVGGeneratorContext generatorCtx, boolean textAsShapes) {
        super(generatorCtx, textAsShapes);
    }

    public BatikBugWorkaroundGraphics2D(SVGGraphics2D g) {
        super(g);
    }

    @Override
    public void translate(int x, int y) {
        // The change is made on a fresh copy and takes effect only at setTransform, so the object
        // returned by getTransform is never modified.
        AffineTransform t = new AffineTransform(getTransform());
        // Translation is in user space, so with a current scale of 2, translate(5, 0) moves the
        // device origin by 10 units.
        t.translate(x, y);
        setTransform(t);
    }

    @Override
    public void translate(double tx, double ty) {
        AffineTransform t = new AffineTransform(getTransform());
        t.translate(tx, ty);
        setTransform(t);
    }

    @Override
    public void rotate(double theta) {
        AffineTransform t = new AffineTransform(getTransform());
        t.rotate(theta);
        setTransform(t);
    }

    @Override
    public void rotate(double theta, double x, double y) {
        AffineTransform t = new AffineTransform(getTransform());
        // This equals translating to (x, y), rotating by theta and translating back, so the point
        // (x, y) stays fixed.
        t.rotate(theta, x, y);
        setTransform(t);
    }

    @Override
    public void scale(double sx, double sy) {
        AffineTransform t = new AffineTransform(getTransform());
        t.scale(sx, sy);
        setTransform(t);
    }

    @Override
    public void shear(double shx, double shy) {
        AffineTransform t = new AffineTransform(getTransform());
        t.shear(shx, shy);
        setTransform(t);
    }

    @Override
    public void transform(AffineTransform tx) {
        AffineTransform t = new AffineTransform(getTransform());
        // concatenate produces current × tx, so tx acts on user coordinates before the existing
        // transform does.
        t.concatenate(tx);
        setTransform(t);
    }
}
