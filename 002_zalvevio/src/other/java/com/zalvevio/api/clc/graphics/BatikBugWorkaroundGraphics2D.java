/*
 * Each intercepted call copies the current matrix, applies the single operation to the copy, and
 * installs the combined result through setTransform. The generator therefore receives whole
 * matrices rather than incremental changes. The constructors pass their arguments straight to the
 * matching SVGGraphics2D constructors and add no state.
 */
package com.zalvevio.api.clc.graphics;

import java.awt.geom.AffineTransform;

import org.apache.batik.svggen.ExtensionHandler;
import org.apache.batik.svggen.ImageHandler;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * A workaround for Batik problems with transformations. This class is a
 * SVGGraphics2D that applies every change of the transformation
 * (translate, rotate, scale, shear and transform) by computing the
 * resulting matrix and setting it with <code>setTransform</code>.
 */
public class BatikBugWorkaroundGraphics2D extends SVGGraphics2D {
	// Copy of constructors

	public BatikBugWorkaroundGraphics2D(Document domFactory,
										ImageHandler imageHandler,
										ExtensionHandler extensionHandler,
										boolean textAsShapes) {
		super(domFactory, imageHandler, extensionHandler, textAsShapes);
	}

	public BatikBugWorkaroundGraphics2D(Document domFactory) {
		super(domFactory);
	}

	public BatikBugWorkaroundGraphics2D(SVGGeneratorContext generatorContext,
										boolean textAsShapes) {
		super(generatorContext, textAsShapes);
	}

	public BatikBugWorkaroundGraphics2D(SVGGraphics2D g) {
		super(g);
	}

	// Intercepted methods

	@Override
	public void translate(int x, int y) {
		// The operation is applied after the current matrix, as Graphics2D requires, so it acts in
		// user space. For example, with a current scale of 2, translate(10, 5) moves later drawing
		// at (0, 0) to device (20, 10).
		AffineTransform transform = new AffineTransform(getTransform());
		transform.translate(x, y);
		setTransform(transform);
	}

	@Override
	public void translate(double tx, double ty){
		AffineTransform transform = new AffineTransform(getTransform());
		transform.translate(tx, ty);
		setTransform(transform);
	}

	@Override
	public void rotate(double theta) {
		AffineTransform transform = new AffineTransform(getTransform());
		transform.rotate(theta);
		setTransform(transform);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		// Rotating about (x, y) equals translating to the point, rotating, and translating back,
		// all composed into the one matrix before it is set.
		AffineTransform transform = new AffineTransform(getTransform());
		transform.rotate(theta, x, y);
		setTransform(transform);
	}

	@Override
	public void scale(double sx, double sy) {
		AffineTransform transform = new AffineTransform(getTransform());
		transform.scale(sx, sy);
		setTransform(transform);
	}

	@Override
	public void shear(double shx, double shy) {
		AffineTransform transform = new AffineTransform(getTransform());
		transform.shear(shx, shy);
		setTransform(transform);
	}

	@Override
	public void transform(AffineTransform transform) {
		// concatenate multiplies the current matrix by the argument on the right, matching
		// Graphics2D.transform. The argument is therefore applied to coordinates before the
		// existing transform.
		AffineTransform transform1 = new AffineTransform(getTransform());
		transform1.concatenate(transform);
		setTransform(transform1);
	}

}
