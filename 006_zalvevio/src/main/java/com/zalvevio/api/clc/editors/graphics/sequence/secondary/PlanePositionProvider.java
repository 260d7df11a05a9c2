package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 *	This class is responsible for providing the information necessary to draw the sequence when drawing
 *	the sequence on a plane.<br>
 *	The PlanePositionProvider maps locations in the sequence (positions of residues) to locations on the plane.
 */

public interface PlanePositionProvider {


	/**
	 * All extensions 0, length 0, render directions ignored. The fields are public and not final,
	 * so changing them affects every caller that uses this shared default.
	 */
	public static ShapeRenderSettings DEFAULT_SHAPE_RENDER_SETTINGS = new ShapeRenderSettings( 0, 0, 0, false );

	/**
	 *	Return first residue that matches an actual residue in the sequence, not a gap between residues, for instance
	*/

	public int getFirstResidue();

	/**
	 *	The last residue that matches an actual residue in the sequence, not a gap between residues, for instance
	*/

	public int getLastResidue();

	public int getFirstPosition();

	public int getLastPosition();

	public boolean isEmpty();

	/**
	 *	Return the position on the plane to which the provided residue position in the sequence maps.
	 *	@param residuePos the position in the sequence
	 *	@param ret optionally return parameter for the method. Use if you don't want a new coordinate class.
	*/

	public Point2D getResidueCoordinates( final int residuePos, final Point2D ret );

	/**
	 * Same optional ret convention as getResidueCoordinates, for a RenderPosition instead of a
	 * residue index.
	 */
	public Point2D getPositionCoordinates( final RenderPosition position, final Point2D ret );

	/**
	   Return the plane shape covering the residues from the first to the last residue coordinate,
		 rendered according to the provided settings.
		 @param fromPos the first residue coordinate
		 @param toPos the last residue coordinate
	*/

	public Shape getIntersectionShape( final int fromPos, final int toPos, final ShapeRenderSettings settings );

	/**
	 *	Return the sequence position closest to the provided coordinate
	 */

	public PositionInfo getPosition( final double planeX, final double planeY );


	/**
	 *	Wrapper for info to be returned by the method getPosition(double,double)
	*/


	public static final class PositionInfo {

		/**
		 * All fields final, so an instance cannot change after construction.
		 */
		private final int sequencePosition;
		private final boolean isBetweenResidues;
		private final double distance;

		public PositionInfo( final int sequencePosition, final boolean isBetweenResidues, final double distance ) {
			this.sequencePosition = sequencePosition;
			this.isBetweenResidues = isBetweenResidues;
			this.distance = distance;
		}

		public int getSequencePosition() {
			return sequencePosition;
		}

		public double getDistance() {
			return distance;
		}

		public boolean isBetweenResidues() {
			return isBetweenResidues;
		}

		public String toString() {
			return "PositionInfo["+sequencePosition+", "+isBetweenResidues+", "+distance+"]";
		}

	}

	/**
	 *	Helper class for the getIntersectionShape method.
	*/

	public static final class ShapeRenderSettings {

		/**
		 * Arguments map in order to generalShapeExtension, sequenceEndExtension, sequenceLength
		 * and useRenderPositionDirections.
		 */
		public ShapeRenderSettings( double gen, double fenc, int lenc, boolean useRenderInfo ) {
			generalShapeExtension = gen;
			sequenceEndExtension = fenc;
			sequenceLength = lenc;
			useRenderPositionDirections = useRenderInfo;
		}

		/**
		   How much the shape should be extended.
		 */

		public double generalShapeExtension;

		/**
		   How much the shape should be extended at the ends of the sequence.
		 */

		public double sequenceEndExtension;

		/**
		   The sequence length.
		 */

		public int sequenceLength;

		/**
		   Whether or not the directions of the render positions will be taken into account in the geometrical representation.
		 */

		public boolean useRenderPositionDirections;

	}

}
