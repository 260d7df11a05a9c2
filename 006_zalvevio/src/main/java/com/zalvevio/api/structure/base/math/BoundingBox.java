package com.zalvevio.api.structure.base.math;

import com.zalvevio.api.structure.base.datatypes.Atom;

import java.util.List;

/**
 * A axis-aligned 3 dimensional bounding box given by a minimum and a maximum 
 * vector.
 */
public final class BoundingBox {

    /**
     * The start point of the bounding box. All components are less-or-equal to
     * the corresponding components in to.
     */
    private Vector3 from;
    /**
     * The end point of the bounding box.
     */
    private Vector3 to;

    /**
     * Construct a bounding box with the given min and max values.
     * @param from start point
     * @param to  end point
     */
    public BoundingBox(Vector3 from, Vector3 to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Copy constructor. The values of bb are copied into this bounding box. The
     * bounding box is not copied.
     * @param bb bounding box to copy the values of
     */
    public BoundingBox(BoundingBox bb) {
        // Shares the same Vector3 instances. Every method here assigns new vectors to from and to
        // rather than changing them.
        this.from = bb.from;
        this.to = bb.to;
    }
    
    /**
     * Create an empty bounding box starting with max value and ending with min
     * value. This is useful if you are about to expand bounding box to contain
     * an arbitrary number of atom positions.
     */
    public BoundingBox() {
        // Inverted sentinel box: the first expandBoundingBox call takes the point itself as both
        // from and to. isValid() recognises this untouched state by reference.
        this.from = Vector3.MAX_VALUE;
        this.to = Vector3.NEGATIVE_MAX_VALUE;
    }

    /**
     * Return the extent of the bounding box.
     * @return the extent
     */
    public Vector3 getExtent() {
        // Negative on every axis for the empty sentinel box.
        return to.subtractBy(from);
    }
    
    /**
     * Return the start of the bounding box.
     * @return a Vector3
     */
    public Vector3 getFrom() {
        return from;
    }
    
    /**
     * Return the end of the bounding box.
     * @return a Vector3
     */
    public Vector3 getTo() {
        return to;
    }

    /**
     * Get the center of this bounding box.
     * @return the center as a vector
     */
    public Vector3 getCenter() {
        // From (0,0,0) to (4,2,6) the center is (2,1,3).
        return to.addBy(from).divideBy(2.0);
    }

    /**
     * Return the largest distance from the center to the end of the bounding
     * box along any single axis.
     * @return radius as a double
     */
    public double getMaxRadius() {
        Vector3 center = getCenter();
        // For the box above, the half-extents are 2, 1 and 3, so the result is 3.
        double radius = to.getX() - center.getX();
        if (to.getY() - center.getY() > radius) {
            radius = to.getY() - center.getY();
        }
        if (to.getZ() - center.getZ() > radius) {
            radius = to.getZ() - center.getZ();
        }
        return radius;
    }

    /**
     * Expand the bounding box so that from and to lie on a resolution grid of
     * the provided cellSize.
     * @param cellSize resolution
     * @return this bounding box
     */
    public BoundingBox quantize(double cellSize) {
        // The ceiling for to and the floor for from mean the box only grows. With cellSize 2, to.x
        // 3.1 becomes 4 and from.x -0.5 becomes -2.
        double toX = Math.ceil(to.getX() / cellSize) * cellSize;
        double toY = Math.ceil(to.getY() / cellSize) * cellSize;
        double toZ = Math.ceil(to.getZ() / cellSize) * cellSize;
        to = new Vector3(toX, toY, toZ);

        double fromX = Math.floor(from.getX() / cellSize) * cellSize;
        double fromY = Math.floor(from.getY() / cellSize) * cellSize;
        double fromZ = Math.floor(from.getZ() / cellSize) * cellSize;
        from = new Vector3(fromX, fromY, fromZ);

        return this;
    }

    /**
     * Expand the bounding box to contain the provided bounding box. After this
     * call the bounding box contained either the original bounding box plus the
     * new bounding box.
     * @param other another bounding box
     */
    public void expandBoundingBox(BoundingBox other) {
        if(other == null) {
            // We quietly fail to avoid errors from atoms without coord.
            return;
        }
        from = Vector3.minimum(from, other.from);
        to = Vector3.maximum(to, other.to);
    }
    
    /**
     * Expand the bounding box to contain the given point.
     * @param v a point.
     */
    public void expandBoundingBox(Vector3 v) {
        if(v == null) {
            // We quietly fail to avoid errors from atoms without coord.
            return;
        }
        from = Vector3.minimum(from, v);
        to = Vector3.maximum(to, v);
    }

    /**
     * Create a bounding box from a given center and a length.
     * @param center the center of the box
     * @param radius half the side length of the box
     * @return the bounding box
     */
    public static BoundingBox create(Vector3 center, double radius) {
        return new BoundingBox( new Vector3(center.getX() - radius, center.getY() - radius, center.getZ() - radius),
                                new Vector3(center.getX() + radius, center.getY() + radius, center.getZ() + radius));
    }
    
    /**
     * Create a bounding box to contain the entire list of provided Vector3
     * objects.
     * @param centers the points to contain
     * @return BoundingBox, or null if the list is empty
     */
    public static BoundingBox createFromList(List<Vector3> centers) {
        if(centers.size() == 0) {
            return null;
        }
        // Seeded with the first point, so the result never keeps the sentinel values. Expanding by
        // that point again changes nothing.
        BoundingBox bb = new BoundingBox(centers.get(0), centers.get(0));
        for (Vector3 c : centers) {
            bb.expandBoundingBox(c);
        }
        return bb;
    }

    /**
     * Create a bounding box to contain the entire list of provided atoms.
     * @param atoms the atoms to contain
     * @return BoundingBox, or null if the list is empty
     */
    public static BoundingBox createFromAtomList(List<Atom> atoms) {

        if(atoms.size() == 0) {
            // no box can contain no atoms.
            return null;
        }
        BoundingBox bb = new BoundingBox(atoms.get(0).getPosition(), atoms.get(0).getPosition());
        for (Atom a : atoms) {
            // Atoms whose position is not valid do not widen the box.
            if(! a.getPosition().isValid()) {
                // If the atom position is not valid, we skip it
                continue;
            }
            bb.expandBoundingBox(a.getPosition());
        }
        return bb;
    }

    /**
     * Creates a new instance of the BoundingBox with the same from and to
     * vectors.
     * @return A copy of the BoundingBox
     */
    public BoundingBox deepCopy() {
        // The new box shares the same from and to instances.
        return new BoundingBox(from, to);
    }

    /**
     * Does this bounding box contain a connected point.
     *
     * @param pos the point to be tested
     * @return true if it is inside the bounding box.
     */
    public boolean contains(Vector3 pos) {
        // Inclusive on every face, so points on the surface count as inside.
        return pos.getX() <= to.getX() && pos.getY() <= to.getY() && pos.getZ() <= to.getZ()
                && pos.getX() >= from.getX() && pos.getY() >= from.getY() && pos.getZ() >= from.getZ();
    }

    /**
     * Does this BoundingBox completely contain the provided BoundingBox?
     *
     * @param bb the bounding box in question.
     * @return true if it is completely contained in this BoundingBox.
     */
    public boolean contains(BoundingBox bb) {
        // Both boxes are axis-aligned, so containing both corners contains every point between
        // them.
        return contains(bb.getFrom()) && contains(bb.getTo());
    }

    @Override
    public String toString() {
        return "{BoundingBox: " + from + " -> " + to + "}";
    }

    /**
     * Increase the extent of the bounding box by d along each axis if d is
     * negative the size of the bounding box will be decreased.
     * @param d a positive or negative amount of change.
     */
    public void pad(double d) {
        // Each axis grows by 2d in total, e.g. pad(1) turns (0,0,0)-(2,2,2) into
        // (-1,-1,-1)-(3,3,3).
        from = from.subtractBy(new Vector3(d));
        to = to.addBy(new Vector3(d));
    }

    /**
     * Get the number of cells in each axis given a certain cellSize.
     * @param cellSize the size of each cell in Angstrom
     * @return a vector with the number of cells in each axis.
     */
    public Vector3i getCellCount(double cellSize) {
        Vector3 e = to.subtractBy(from);
        // Partial cells round up: an extent of 5 with cellSize 2 gives 3 cells.
        return new Vector3i((int) Math.ceil(e.getX() / cellSize),
                            (int) Math.ceil(e.getY() / cellSize),
                            (int) Math.ceil(e.getZ() / cellSize));
    }

    /**
     * Get the minimum cell size necessary to ensure that no more than a certain
     * number of cells are contained in the BoundingBox.
     *
     * @param maxCells Maximum number of cells in the BoundingBox.
     * @return Minimum cellsize in Angstrom.
     */
    public double getMinimumCellSize(long maxCells) {
        Vector3 e = to.subtractBy(from);
        // Cube root of volume / maxCells. For a volume of 1000 and maxCells 8 this gives 5, and
        // 5^3 * 8 = 1000. A zero-volume box gives 0.
        return 1 / Math.pow(maxCells / (e.getX() * e.getY() * e.getZ()),
                (double) 1 / 3);
    }
    
    /**
     * Is the position inside the ellipsoid inscribed in the bounding box?
     *
     * @param positionOfIndex the position to check if inside the ellipsoid
     * @return If the position is inside the ellipsoid
     */
    public boolean insideEllipsoid(Vector3 positionOfIndex) {
        Vector3 v = positionOfIndex.subtractBy(getCenter());
        Vector3 e = getExtent();
        // Dividing by the half-extent maps the ellipsoid onto the unit sphere. The strict <
        // excludes its surface. An axis with zero extent divides by zero.
        Vector3 normed = new Vector3((2*v.getX())/e.getX(), (2*v.getY())/e.getY(), (2*v.getZ())/e.getZ());
        return normed.sqrLength() < 1.0;
    }

    /**
     * Get an array with the 8 corners of the BoundingBox
     *
     * @return Array of corner vectors
     */
    public Vector3[] getCorners() {
        // Order: from, then +x, +y and +z, then +xz, +yz, +xy, then to.
        Vector3[] c = new Vector3[8];
        Vector3 d = to.subtractBy(from);
        c[0] = from;
        c[1] = new Vector3(from.getX() + d.getX(), from.getY(), from.getZ());
        c[2] = new Vector3(from.getX(), from.getY() + d.getY(), from.getZ());
        c[3] = new Vector3(from.getX(), from.getY(), from.getZ() + d.getZ());
        c[4] = new Vector3(from.getX() + d.getX(), from.getY(), from.getZ() + d.getZ());
        c[5] = new Vector3(from.getX(), from.getY() + d.getY(), from.getZ() + d.getZ());
        c[6] = new Vector3(from.getX() + d.getX(), from.getY() + d.getY(), from.getZ());
        c[7] = to;
        return c;
    }
    
    /**
     * Get if this bounding box is valid, i.e. it is not the empty initial box
     * and both from and to are valid vectors.
     *
     * @return Validity of this bounding box
     */
    public boolean isValid() {
        // Reference comparison only catches the untouched sentinels from the no-argument
        // constructor.
        return this.from != Vector3.MAX_VALUE && this.to != Vector3.NEGATIVE_MAX_VALUE
                && this.from.isValid() && this.to.isValid();
    }

    /**
     * Scale the length of this bounding box by f. The length is measured from
     * the center of the bounding box.
     * @param f the scale factor
     */
    public void scale(float f) {
        Vector3 center = getCenter();
        from = from.move(center, Vector3.length(center, from) * f);
        to = to.move(center, Vector3.length(center, to) * f);
    }
}
