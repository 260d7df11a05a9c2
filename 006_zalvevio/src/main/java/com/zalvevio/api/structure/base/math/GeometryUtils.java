package com.zalvevio.api.structure.base.math;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A class to hold geometrical helper function that are not methods on a Vector
 * or Atom. These methods should be either static operators or methods to test
 * geometry or alter geometry.
 *
 */
public final class GeometryUtils {

    /**
     * Do not allow construction of this class unless by the GeometryUtils
     * class. Use asserts in the class to ascertain that no class ever calls
     * this. This constructor avoids note about unused constructors on the
     * static members of this class.
     */
    @SuppressWarnings("PMD.UnnecessaryConstructor")
    private GeometryUtils() {
        // Fires only when assertions are enabled.
        assert false;
    }

    private static double sqr(double a) {
        return a * a;
    }

    /**
     * Calculate the reflection of a vector 'point' across the plane defined by
     * a normal 'planeNormal' and a plane offset 'planePoint'.
     *
     * @param planePoint A point on the reflection plane
     * @param planeNormal The normal vector of the reflection plane
     * @param point The point to reflect.
     * @return The reflection point.
     */
    public static Vector3 reflect(Vector3 planePoint, Vector3 planeNormal, Vector3 point) {
        Vector3 pointToPlane = planePoint.subtractBy(point);
        // Computes point + 2(n·(planePoint - point))n, assuming a unit normal. For the plane z=0
        // with n=(0,0,1), point (1,2,3) becomes (1,2,-3).
        return planeNormal.multiplyBy(ReadableVector3.dot(planeNormal, pointToPlane) * 2.0).addBy(point);
    }

    /**
     * Calculate the distance between a line and a point defined by a startPoint
     * and a lineDirection in 3 dimensions, and a point in 3 dimensions.
     *
     * @param startPoint the start of the line
     * @param lineDirection the direction
     * @param point the point we want the distance from.
     * @return the squared distance
     */
    public static double squareDistancePointToLine(Vector3 startPoint, Vector3 lineDirection, Vector3 point) {
        Vector3 plc = startPoint.subtractBy(point);
        double s = ReadableVector3.dot(plc, plc);
        double lp = ReadableVector3.dot(lineDirection, plc);
        double ll = ReadableVector3.dot(lineDirection, lineDirection);
        // Pythagoras: |plc|^2 minus the squared projection onto the line. The division by ll lets
        // the direction have any non-zero length. For start 0, direction (2,0,0) and point
        // (3,4,0): 25 - 36/4 = 16, which is a distance of 4.
        return s - (lp) * (lp) / ll;
    }

    /**
     * Check if a Ray intersects a sphere. The sphere is defined by center and
     * radius, and the ray is defined by a start point and a direction.
     *
     * @param startPoint the start point of the ray
     * @param lineDirection the direction of the ray
     * @param center the center of the sphere
     * @param radius the radius of the sphere
     * @return the distance to the closest intersection. Double.MAX_VALUE if
     * there is no intersection.
     */
    public static double rayIntersectsSphere(Vector3 startPoint, Vector3 lineDirection, Vector3 center, double radius) {
        double a = lineDirection.sqrLength();
        double b = 2.0 * (lineDirection.getX() * (startPoint.getX() - center.getX())
                + lineDirection.getY() * (startPoint.getY() - center.getY())
                + lineDirection.getZ() * (startPoint.getZ() - center.getZ()));
        double c = sqr(center.getX() - startPoint.getX())
                + sqr(center.getY() - startPoint.getY())
                + sqr(center.getZ() - startPoint.getZ())
                - radius * radius;
        // Discriminant of a t^2 + b t + c = 0, where t measures along lineDirection.
        double d = b * b - 4.0 * a * c;
        if (d < 0) {
            return Double.MAX_VALUE;
        }
        // The roots are (-b ± sqrt(d)) / 2a, and the smaller one is returned. It can be negative
        // when the start is inside the sphere or the sphere lies behind it. For start (0,0,-5),
        // direction (0,0,1) and a unit sphere at the origin, the roots are 4 and 6, so 4 is
        // returned.
        return Math.min((b - Math.sqrt(d)) / (-2.0 * a), (b + Math.sqrt(d)) / (-2.0 * a));
    }

    /**
     * Smoothen a line defined by a set of points by repeated averaging.
     * <p>
     * If keepEndPoints is set the first and last points are kept. Other points
     * are found using the following algorithm:
     * newP[i] = (p[i-1]+p[i]+p[i+1])/3
     *
     * @param input A list of input Vector3s to smooth
     * @param iterations Number of iterations of smoothing
     * @param keepEndPoints If true then the endpoint is unchanged
     * @param normalize Normalize the vectors before returning them.
     * @return The smoothened list of vectors
     */
    public static List<Vector3> smoothen(List<Vector3> input, int iterations, boolean keepEndPoints, boolean normalize) {

        // Returns the same list instance, unchanged.
        if (input.size() < 3) {
            return input;
        }

        int initialSize = input.size();

        for (int j = 0; j < iterations; j++) {
            List<Vector3> temp = new ArrayList<Vector3>(input.size());

            if (keepEndPoints) {
                temp.add(input.get(0));
            } else {
                // An unkept end weights itself twice plus its neighbour: ends 0 and 3 give 1.
                temp.add(input.get(0).multiplyBy(2.0).addBy(input.get(1)).divideBy(3.0));
            }
            for (int i = 1; i < input.size() - 1; i++) {
                temp.add(input.get(i - 1).addBy(input.get(i)).addBy(input.get(i + 1)).divideBy(3.0));
            }
            if (keepEndPoints) {
                temp.add(input.get(input.size() - 1));
            } else {
                temp.add(input.get(input.size() - 1).multiplyBy(2.0).addBy(input.get(input.size() - 2)).divideBy(3.0));
            }
            // Each pass reads only the previous pass's values.
            input = temp;
        }
        if (initialSize != input.size()) {
            throw new AssertionError("Smoothen changed vector length.");
        }
        if (normalize) {
            for (int i = 0; i < input.size(); i++) {
                // With zero iterations this writes into the caller's own list.
                input.set(i, input.get(i).normalized());
            }
        }
        return input;
    }

    /**
     * Generate a list of vectors interpolating between the fitPoints vectors by
     * normal interpolation.
     *
     * @param fitPoints A list of input vectors to interpolate between
     * @param subDivisions Number of points between each input point
     * @return A list of resulting vectors
     */
    public static List<Vector3> interpolateNormals(List<Vector3> fitPoints, int subDivisions) {
        // Interpolate normals aligning them.
        int outputSize = 1 + (fitPoints.size() - 3) * subDivisions;
        // With fewer than 3 points and subDivisions above 1 the capacity is negative, and
        // ArrayList throws IllegalArgumentException.
        List<Vector3> returnArray = new ArrayList<Vector3>(outputSize);
        // Only the spans from point 1 to point n-2 are produced. The first and last points are
        // never output. Five points with 4 subdivisions give 9 vectors.
        for (int i = 0; i < fitPoints.size() - 3; i++) {
            Vector3 p1 = fitPoints.get(i + 1);
            Vector3 p2 = fitPoints.get(i + 2);
            // Only the last span includes t = 1, so the output ends exactly on its end point
            // without duplicating shared points.
            boolean last = i == fitPoints.size() - 4;

            for (int step = 0; step < subDivisions + (last ? 1 : 0); step++) {
                float t = (float) step / subDivisions;
                Vector3 p = p1.addBy(p2.subtractBy(p1).multiplyBy(t));
                // Linear blend then normalisation. The steps are even in t, not in angle.
                returnArray.add(p.normalized());
            }
        }
        return returnArray;
    }

    /**
     * Generate a list of vectors interpolating between the fitPoints vectors by
     * cubic B-spline interpolation.
     * <p>
     * For every 4 points creates the function describing P(t) where t is a
     * normalised measure of the length along the segment between the second and
     * the third point.
     *
     * @param fitPoints A list of input vectors to interpolate between
     * @param subDivisions Number of points between each input point
     * @return The smoothed list of vectors, with one more ate the end.
     */
    @SuppressWarnings("PMD.ConsecutiveLiteralAppends")
    public static List<Vector3> createUniformCubicBSpline4(List<Vector3> fitPoints, int subDivisions) {

        int outputSize = 1 + (fitPoints.size() - 3) * subDivisions;
        List<Vector3> returnArray = new ArrayList<Vector3>(outputSize);
        for (int i = 0; i < fitPoints.size() - 3; i++) {
            Vector3 p0 = fitPoints.get(i);
            Vector3 p1 = fitPoints.get(i + 1);
            Vector3 p2 = fitPoints.get(i + 2);
            Vector3 p3 = fitPoints.get(i + 3);
            boolean last = i == fitPoints.size() - 4;

            for (int step = 0; step < subDivisions + (last ? 1 : 0); step++) {
                float t = (float) step / subDivisions;
                // Uniform cubic B-spline basis in power form. At t = 0 it gives (p0 + 4p1 + p2) /
                // 6, so the curve passes near p1 rather than through it.
                Vector3 p = p1.multiplyBy(3.0).subtractBy(p2, 3.0).addBy(p3).subtractBy(p0).multiplyBy(t * t * t / 6.0)
                        .addBy(p1.multiplyBy(-2.0).addBy(p2).addBy(p0), t * t / 2.0)
                        .addBy(p2.subtractBy(p0), t / 2.0)
                        .addBy(p1.multiplyBy(4.0).addBy(p0).addBy(p2), 1.0 / 6.0);

                returnArray.add(p);
            }
        }

        return returnArray;
    }

    /**
     * Generate a list of vectors interpolating between the fitPoints vectors by
     * cubic Catmull-Rom spline interpolation.
     * <p>
     * For every 4 points creates the function describing P(t) where t is a
     * normalised measure of the length along the segment between the second and
     * the third point.
     *
     * @param fitPoints A list of input vectors to interpolate between
     * @param subDivisions Number of points between each input point
     * @return The interpolated list of vectors.
     */
    @SuppressWarnings("PMD.ConsecutiveAppendsShouldReuse")
    public static List<Vector3> createCatmullRomSpline4(List<Vector3> fitPoints, int subDivisions) {

        // No closing point: t never reaches 1, giving exactly (n - 3) * subDivisions points.
        int outputSize = (fitPoints.size() - 3) * subDivisions;
        List<Vector3> returnArray = new ArrayList<Vector3>(outputSize);
        for (int i = 0; i < fitPoints.size() - 3; i++) {
            Vector3 p0 = fitPoints.get(i);
            Vector3 p1 = fitPoints.get(i + 1);
            Vector3 p2 = fitPoints.get(i + 2);
            Vector3 p3 = fitPoints.get(i + 3);

            for (int step = 0; step < subDivisions; step++) {
                float t = (float) step / subDivisions;
                // At t = 0 this reduces to p1, so unlike the B-spline the curve passes through the
                // inner points.
                Vector3 p = p0.multiplyBy(-t * t * t + 2 * t * t - t)
                        .addBy(p1.multiplyBy(3 * t * t * t - 5 * t * t + 2))
                        .addBy(p2.multiplyBy(-3 * t * t * t + 4 * t * t + t))
                        .addBy(p3.multiplyBy(t * t * t - t * t))
                        .multiplyBy(0.5);

                returnArray.add(p);
            }
        }

        return returnArray;
    }

    /**
     * Create a orthogonal system given a tube driven by the rough points
     * (skeleton) and the current tubeNormals of the tube. This is used for
     * solid ribbon generation where the normal will twist around the path so we
     * need a big flat surface stretching out from the path.
     *
     * @param points the points describing the path which will function as the
     * baseline of the solid ribbon
     * @param tubeNormals the normal vector to the plane the solid ribbon will
     * lie in.
     * @param tubeNormals2 On exit this Vector will hold a copy of the tube
     * normals orthogonal to tubeNormals.
     */
    public static void createOrthogonalSystem(List<Vector3> points, List<Vector3> tubeNormals, List<Vector3> tubeNormals2) {
        // Needs at least two points.
        Vector3 tubeDir = points.get(1).subtractBy(points.get(0));
        Vector3 orto;

        // (0,-z,y) is perpendicular to the direction and is non-zero unless the direction lies
        // along x. The else branch handles that case, where x is not near zero.
        if (Math.abs(tubeDir.getX()) < 0.01) {
            orto = new Vector3(0.0, -tubeDir.getZ(), tubeDir.getY());
        } else {
            orto = new Vector3(tubeDir.getY(), -tubeDir.getX(), 0.0);
        }
        orto = orto.normalized();
        tubeNormals.add(orto);

        for (int i = 1; i < points.size() - 1; i++) {
            tubeDir = points.get(i + 1).subtractBy(points.get(i));
            // Each normal is the previous one with its component along the new segment removed.
            // The frame turns gradually instead of being recomputed and flipping.
            orto = orto.projectOrthogonalTo(tubeDir).normalized();
            tubeNormals.add(orto);
        }
        // The last point has no following segment, so it reuses the previous normal.
        tubeNormals.add(orto); // Last point taken twice

        tubeDir = points.get(1).subtractBy(points.get(0)).normalized();
        // The cross of the segment direction and the normal gives the second axis, which is
        // perpendicular to both.
        tubeNormals2.add(Vector3.cross(tubeDir, tubeNormals.get(0)).normalized());
        for (int i = 1; i < points.size() - 1; i++) {
            tubeDir = points.get(i + 1).subtractBy(points.get(i)).normalized();
            tubeNormals2.add(Vector3.cross(tubeDir, tubeNormals.get(i)).normalized());
        }
        tubeNormals2.add(tubeNormals2.get(tubeNormals2.size() - 1));

        assert (tubeNormals.size() == points.size());
        assert (tubeNormals2.size() == points.size());
    }

    /**
     * Generate a list of points where the beginning is padded with size copies
     * of the first point and the end with size copies of the last point. I.e.
     * if size==4 then 4 points are padded to the beginning and 4 points are
     * padded to the end.
     *
     * @param vector A list of vectors to pad
     * @param size The size of the padding.
     * @return An augmented List of vectors
     */
    public static List<Vector3> pad(List<Vector3> vector, int size) {
        // The capacity is only a hint. The list still grows to size * 2 + vector.size().
        List<Vector3> points = new ArrayList<Vector3>(vector.size() + 2);
        // prolong the chain for smoother polynomial
        for (int i = 0; i < size; i++) {
            points.add(vector.get(0));  // padding
        }
        for (Vector3 v : vector) {
            points.add(v);
        }
        for (int i = 0; i < size; i++) {
            points.add(vector.get(vector.size() - 1));
        }
        return points;
    }

    /**
     * Translate an angle in degress to an angle in radians.
     *
     * @param degrees the angle in degrees.
     * @return the angle in radians.
     */
    public static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180.0D;
    }

    /**
     * Translate an angle in radians to an angle in degrees.
     * @param radians the angle in radians.
     * @return the angle in degrees.
     */
    public static double radiansToDegrees(double radians) {
        return radians * 180.0D / Math.PI;
    }

    /**
     * Get the cosine of the angle between three vectors in 3D, with v2 at the
     * vertex. Especially useful for angle of three neighbouring atoms.
     * <p>
     * A .. v2 <br>
     * / . / <br>
     * V1 / . <br>
     * . <br>
     * V3
     *
     * @param v1 The first vector basis for the angle
     * @param v2 The vector index for the angle
     * @param v3 The third vector basis for the angle
     * @return The cosine of the angle
     */
    public static double getAngle(Vector3 v1, Vector3 v2, Vector3 v3) {
        // Returns the cosine, not the angle: a right angle gives 0 and a straight line gives -1.
        return ReadableVector3.dot(
                v1.subtractBy(v2).normalized(),
                v3.subtractBy(v2).normalized());
    }

    /**
     * Returns a list of good distributed directions, nSqrt^2 in length.
     *
     * @param nSqrt The root of the number of directions to return
     * @return The distributed directions
     */
    public static List<Vector3> getUniformDirections(int nSqrt) {
        List<Vector3> vs = new ArrayList<Vector3>();
        final int seed = 0;
        // Fixed seed, so every call with the same nSqrt returns the same directions.
        Random r = new Random(seed);

        double dN = nSqrt;
        for (int x = 0; x < nSqrt; x++) {
            for (int y = 0; y < nSqrt; y++) {
                // random uniform
                double dx = (x + r.nextDouble()) / (dN) * 2 * Math.PI;
                // One jittered sample per grid cell. A uniform z combined with radius sqrt(1 -
                // z^2) spreads points evenly by area, over the z >= 0 hemisphere only. nSqrt 4
                // gives 16 directions.
                double dy = (y + r.nextDouble()) / (dN);
                // Generate Random 3DPoints 
                double oneminus = Math.sqrt(1 - dy * dy);
                vs.add(new Vector3(Math.cos(dx) * oneminus, Math.sin(dx) * oneminus, dy));
            }
        }
        return vs;
    }

    /**
     * Find how planar a list of consecutive vectors are.
     * <p>
     * Report the smallest dot product of the normal of plane1 with the normal
     * of plane2.
     *
     * @param centers A list of vectors to find the planar for.
     * @return Number between 0 and 1 describing planarity
     */
    public static double getPlanarity(List<Vector3> centers) {
        // Up to three points always lie in one plane.
        if (centers.size() < 4) {
            return 1;
        }

        List<Vector3> list = new ArrayList<Vector3>();
        // One normal per three consecutive points.
        for (int i = 0; i < centers.size() - 2; i++) {
            list.add(Vector3.cross(
                    centers.get(i).subtractBy(centers.get(i + 1)),
                    centers.get(i + 1).subtractBy(centers.get(i + 2)))
                    .normalized());
        }
        double min = 1;
        for (int i = 1; i < list.size(); i++) {
            double d = ReadableVector3.dot(list.get(0), list.get(i));
            // A turn in the opposite direction flips the normal, so only the orientation of the
            // plane is compared.
            if (d < 0) {
                d = ReadableVector3.dot(list.get(0), list.get(i).negate());
            }
            // Every plane is compared against the first one only. 1 means all are parallel.
            min = Math.min(min, d);
        }
        return min;
    }

    /**
     * Calculate the matrix that aligns the vector from f1 to f2 with the vector
     * from t1 to t2.
     *
     * @param f1 The first point in the from vector
     * @param f2 The last point in the from vector
     * @param t1 The first point in the destination vector
     * @param t2 The last point in the destination vector
     * @return A matrix that aligns from with t
     */
    public static MutableMatrix4 alignVectors(Vector3 f1, Vector3 f2, Vector3 t1, Vector3 t2) {
        Vector3 f = f2.subtractBy(f1).normalized();
        Vector3 t = t2.subtractBy(t1).normalized();
        MutableMatrix4 rotation;
        double d = ReadableVector3.dot(f, t);
        // Near parallel, acos and the cross product become unstable. The antiparallel case uses a
        // half turn about any perpendicular axis.
        if (Math.abs(d) > 0.999) {
            if (d < 0) {
                Vector3 o = f.createArbitraryOrtho();
                rotation = MutableMatrix4.rotation(Math.PI, o);
            } else {
                rotation = MutableMatrix4.createIdentity();
            }
        } else {
            double angle = Math.acos(d);
            Vector3 cross = Vector3.cross(f, t).normalized();
            rotation = MutableMatrix4.rotation(-angle, cross);
        }
        MutableMatrix4 translationBefore = MutableMatrix4.translation(f1.negate());
        MutableMatrix4 translationAfter = MutableMatrix4.translation(t1);
        // The translation by -f1 is the rightmost factor and the translation to t1 the leftmost.
        return translationAfter.multiplyBy(rotation).multiplyBy(translationBefore);
    }
}
