package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * <p>
 * This subclass of {@link AbstractPlanePositionProvider} handles
 * transformations <code> {@link TransformablePlanePositionProvider#getTransforms}
 * </code> and their combination with implementation of methods {@link #getResidueCoordinates(int, Point2D)}
 * and {@link #getPositionCoordinates(RenderPosition, Point2D)}.
 * </p>
 * <p>
 * The transforms considered are those actually returned from <code>
 * 	{@link TransformablePlanePositionProvider#getTransforms()}</code>.
 * </p>
 *
 */
public abstract class AbstractTransformablePlanePositionProvider extends
		AbstractPlanePositionProvider implements TransformablePlanePositionProvider {

	/**
	 * Defaults to no transforms. Null entries are allowed and skipped.
	 */
	private AffineTransform[] transforms = new AffineTransform[0];

	/**
	 * Create a new <code>AbstractTransformablePlanePositionProvider</code>
	 * instance.
	 */
	public AbstractTransformablePlanePositionProvider(int start, boolean startsAtResidue, int end, boolean endsAtResidue) {
		super(start, startsAtResidue, end, endsAtResidue);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.TransformablePlanePositionProvider#getTransforms()
	 */
	@Override
	public final AffineTransform[] getTransforms() {
		return transforms;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.TransformablePlanePositionProvider#setTransforms(java.awt.geom.AffineTransform[])
	 */
	@Override
	public final void setTransforms(AffineTransform[] transforms) {
		// The array is kept as given, not copied, so later edits to it change this provider's
		// output.
		this.transforms = transforms;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.TransformablePlanePositionProvider#getResidueCoordinatesNoTransform(int, java.awt.geom.Point2D)
	 */
	@Override
	public final Point2D getResidueCoordinatesNoTransform(int r, Point2D p) {
		// getResidueCoordinates applies the transforms, and undoing them yields the untransformed
		// layout point. A supplied point is overwritten.
		return inverseTransform(getResidueCoordinates(r, p));
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.TransformablePlanePositionProvider#getPositionCoordinatesNoTransform(RenderPosition, java.awt.geom.Point2D)
	 */
	@Override
	public final Point2D getPositionCoordinatesNoTransform(RenderPosition n, Point2D p) {
		return inverseTransform(getPositionCoordinates(n, p));
	}

	/**
	 * Move the point back.
	 */
	protected final Point2D inverseTransform(final Point2D point) {
		try {
			// Inverses run in reverse order so this exactly undoes transform(), which applies
			// index 0 first. The point is changed in place.
			for (int i = transforms.length - 1; i >= 0; i--) {
				if (transforms[i] != null) {
					transforms[i].inverseTransform(point, point);
				}
			}
		} catch (NoninvertibleTransformException ex) {
			// A non-invertible transform is treated as a programming error, not a recoverable
			// failure.
			throw new AssertionError(ex);
		}
		return point;
	}

	/**
	 * Transform the point.
	 */
	protected final Point2D transform(final Point2D point){
		for(int i=0; i<transforms.length; i++) {
			if(transforms[i] != null) {
				transforms[i].transform(point, point);
			}
		}
		return point;
	}

	/**
	 * Transform the shape.
	 */
	protected final void transform(final GeneralPath path) {
		for(int i=0; i<transforms.length; i++) {
			if(transforms[i] != null) {
				path.transform(transforms[i]);
			}
		}
	}
}
