package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A position provider for a sequence layout in a view area.
 */
public interface PlanePositionProvider {

    /**
     * This is a shared instance with zero extensions, length 0 and directions off. Its fields are
     * public and non-final, so writing to them changes it for every user of this constant.
     */
    public static final ShapeRenderSettings DEFAULT_SHAPE_RENDER_SETTINGS
            = new ShapeRenderSettings(0, 0, 0, false);

    /**
     * @return The first residue index for the sequence being displayed
     */
    int getFirstResidue();

    /**
     * @return The last residue index for the sequence being displayed.
     * The original sequence is thought of as circular, so this may
     * be less than {@link #getFirstResidue} if the visible selection
     * crosses the origin.
     */
    int getLastResidue();

    /**
     * @return The first sequence position being displayed;
     * this is a 1-based index
     */
    int getFirstPosition();

    /**
     * @return The last sequence position being displayed;
     * this is a 1-based index. In a circular sequence,
     * this may be less {@link #getFirstPosition()}
     */
    int getLastPosition();

    /**
     * @return {@code true} if there is no sequence length displayed
     */
    boolean isEmpty();

    /**
     * Computes the coordinates of a specific sequence position.
     * Computation is often faster if the {@code dest} object
     * points to a {@link Point2D} implementation with
     * setLocation({@code double,double}) 
     * 
     * @param index A 1-based index
     * @param dest The object to set the location on, or {@code null}
     * @return The location after setting position coordinates
     */
    Point2D getResidueCoordinates(int index, Point2D dest);

    Point2D getPositionCoordinates(RenderPosition p, Point2D dest);

    /**
     * Computes a shape of the parts of the requested
     * interval that are visible in the view area.
     * Parts may be offscreen if the sequence is displayed
     * in an horizonal layout and scrolling is active.
     * @param from 1-based start position
     * @param to 1-based end position
     */
    Shape getIntersectionShape(int from, int to, ShapeRenderSettings settings);

    PositionInfo getPosition(double x, double y);

    /**
     * Describes info about a particular position on the plane.
     */
    public static final class PositionInfo {

        /**
         * All fields are final, so an instance cannot change after construction.
         */
        private final int sequencePosition;
        private final boolean isBetweenResidues;
        private final double distance;

        /**
         * The residue argument is what getSequencePosition returns.
         */
        public PositionInfo(int residue, boolean isBetweenResidues, double distance) {
            this.sequencePosition = residue;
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

        @Override
        public String toString() {
            return "PositionInfo[" + sequencePosition + ", " + isBetweenResidues
                    + ", " + distance + "]";
        }

    }

    /**
     * This is a plain holder with public, writable fields and no validation of any value.
     */
    public static final class ShapeRenderSettings {

        public double generalShapeExtension;
        public double sequenceEndExtension;
        public int sequenceLength;
        public boolean useRenderPositionDirections;

        public ShapeRenderSettings(double generalShapeExtension,
                                   double sequenceEndExtension,
                                   int sequenceLength,
                                   boolean useRenderPositionDirections) {
            this.generalShapeExtension = generalShapeExtension;
            this.sequenceEndExtension = sequenceEndExtension;
            this.sequenceLength = sequenceLength;
            this.useRenderPositionDirections = useRenderPositionDirections;
        }

    }
}
