package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * An abstract PlanePositionProvider that has transforms that other implementations
 * can use to do their calculations. Provides getResidueCoordinatesNoTransform()
 * and getPositionCoordinatesNoTransform() methods and transform() and inverseTransform()
 * (combining all transforms) methods for use in subclasses.
 */
public abstract class AbstractTransformablePlanePositionProvider extends AbstractPlanePositionProvider implements TransformablePlanePositionProvider {

	/**
	 * An empty array makes transform and inverseTransform leave points unchanged. Null entries are
	 * skipped at every index.
	 */
	private AffineTransform[] transforms = new AffineTransform[0];

	/**
	 * @see AbstractPlanePositionProvider#AbstractPlanePositionProvider
	 * @param firstResidue See AbstractPlanePositionProvider#AbstractPlanePositionProvider.
	 * @param startsAtResidue See AbstractPlanePositionProvider#AbstractPlanePositionProvider.
	 * @param lastResidue See AbstractPlanePositionProvider#AbstractPlanePositionProvider.
	 * @param endsAtResidue See AbstractPlanePositionProvider#AbstractPlanePositionProvider.
	 */
	public AbstractTransformablePlanePositionProvider(final int firstResidue, final boolean startsAtResidue, final int lastResidue, final boolean endsAtResidue) {
		super(firstResidue, startsAtResidue, lastResidue, endsAtResidue);
	}

	@Override
	public final AffineTransform[] getTransforms() {
		return transforms;
	}

	@Override
	public final void setTransforms(final AffineTransform[] transforms) {
		// The array itself is stored and returned, not a copy. Later changes to its elements
		// change this provider's mapping.
		this.transforms = transforms;
	}

	/**
	 * Returns coordinates for the center of the residue with all transforms undone.
	 * @param residue The residue to get the coordinates for.
	 * Must be from getFirstResidue() to getLastResidue().
	 * @param point The point to set the coordinates in, and return it, or null to create a new one.
	 * @return point filled with the coordinates, or a new point with the coordinates.
	 */
	@Override
	public final Point2D getResidueCoordinatesNoTransform(final int residue, final Point2D point) {
		// Subclass coordinate methods apply the transforms, so undoing them gives the layout's own
		// frame. This relies on getResidueCoordinates returning a point that inverseTransform may
		// modify.
		Point2D p = getResidueCoordinates(residue, point);
		return inverseTransform(p);
	}

	/**
	 * Returns coordinates for a particular position with all transforms undone.
	 * @param position The position to get the coordinates for.
	 * Must be from getFirstPosition() to getLastPosition().
	 * @param point The point to set the coordinates in, and return it, or null to create a new one.
	 * @return point filled with the coordinates, or a new point with the coordinates.
	 */
	@Override
	public final Point2D getPositionCoordinatesNoTransform(final RenderPosition position, final Point2D point) {
		Point2D p = getPositionCoordinates(position, point);
		return inverseTransform(p);
	}

	/**
	 * Takes a point after transforms, and creates one without transforms.
	 * @param point The point to start from. Is modified.
	 * @return The point parameter.
	 */
	protected final Point2D inverseTransform(Point2D point) {
		try {
			// The transforms are undone in reverse order. With [scale, translate], transform
			// scales and then translates, so the inverse first untranslates and then unscales.
			for(int i = transforms.length - 1; i >= 0; i--) {
				if(transforms[i] != null) {
					// Source and destination are the same object, so the point is rewritten in
					// place.
					transforms[i].inverseTransform(point, point);
				}
			}
		} catch(NoninvertibleTransformException e) {
			// A non-invertible transform, such as a zero scale, is reported as an unchecked error,
			// so callers need no checked handling.
			throw new AssertionError(e);
		}
		return point;
	}

	/**
	 * Takes a point without transforms to after transforms.
	 * @param point The point to start from. Is modified.
	 * @return The point parameter.
	 */
	protected final Point2D transform(Point2D point) {
		// Array order is the order in which the transforms are applied.
		for(int i = 0; i < transforms.length; i++) {
			if(transforms[i] != null) {
				transforms[i].transform(point, point);
			}
		}
		return point;
	}

	/**
	 * Takes a shape without transforms to after transforms.
	 * @param path The path to apply all transforms to. Is modified.
	 */
	protected final void transform(GeneralPath path) {
		for(int i = 0; i < transforms.length; i++) {
			if(transforms[i] != null) {
				path.transform(transforms[i]);
			}
		}
	}

}
