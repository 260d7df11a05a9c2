package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.math.Polygon3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the triangles of a smooth surface around a list of atoms. Every atom adds a Gaussian of
 * its van der Waals radius to a density sampled on a regular grid; the Gaussian is 1 at the radius,
 * so a lone atom gives its van der Waals sphere and neighbouring atoms blend into one surface. The
 * surface is where the density is 1, found by marching tetrahedra. Normals follow the density
 * gradient outwards, and each vertex takes the colour of the atom that adds most to the density at
 * the nearest grid point inside the surface.
 */
final class MolecularSurfaceBuilder {

    /** How fast an atom's contribution falls off beyond its radius. */
    private static final double SHARPNESS = 1.5;

    /** Contributions are added up to this multiple of the atom's radius. */
    private static final double CUTOFF_FACTOR = 2.5;

    private static final double DEFAULT_RADIUS = 1.5;

    private static final double GRID_SPACING = 0.7;

    /** The spacing grows for large molecules so that the grid stays below this many points. */
    private static final long MAX_GRID_POINTS = 4000000L;

    private static final float ISO_LEVEL = 1.0f;

    /** The six tetrahedra of a grid cell, all sharing the diagonal from corner 0 to corner 7. */
    private static final int[][] TETRAHEDRA = {
            {0, 1, 3, 7}, {0, 2, 3, 7}, {0, 2, 6, 7}, {0, 4, 6, 7}, {0, 4, 5, 7}, {0, 1, 5, 7}
    };

    private final List<Polygon3> polygons = new ArrayList<Polygon3>();

    private final List<Atom> atoms;
    private final int colorID;
    private final ColorScheme colorScheme;
    private final Map<Integer, Vector3> atomColors = new HashMap<Integer, Vector3>();

    private double originX, originY, originZ, spacing;
    private int nx, ny, nz;
    private float[] density;
    private int[] owner;

    MolecularSurfaceBuilder(List<Atom> atoms, int colorID, ColorScheme colorScheme) {
        this.atoms = atoms;
        this.colorID = colorID;
        this.colorScheme = colorScheme;
        if (atoms == null || atoms.isEmpty()) {
            return;
        }
        fillGrid();
        triangulate();
    }

    /**
     * Returns the triangles of the surface; the list is empty when there are no atoms.
     */
    List<Polygon3> getPolygons() {
        return polygons;
    }

    private static double radius(Atom atom) {
        double r = atom.getElement() == null ? 0 : atom.getElement().getVdwRadius();
        return r > 0 ? r : DEFAULT_RADIUS;
    }

    private int index(int x, int y, int z) {
        return (z * ny + y) * nx + x;
    }

    private void fillGrid() {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        double maxCutoff = 0;
        for (Atom atom : atoms) {
            Vector3 p = atom.getPosition();
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
            maxCutoff = Math.max(maxCutoff, radius(atom) * CUTOFF_FACTOR);
        }
        // One spacing more on each side, so the outermost grid points are outside the surface.
        spacing = GRID_SPACING;
        while (true) {
            originX = minX - maxCutoff - spacing;
            originY = minY - maxCutoff - spacing;
            originZ = minZ - maxCutoff - spacing;
            nx = (int) Math.ceil((maxX + maxCutoff + spacing - originX) / spacing) + 1;
            ny = (int) Math.ceil((maxY + maxCutoff + spacing - originY) / spacing) + 1;
            nz = (int) Math.ceil((maxZ + maxCutoff + spacing - originZ) / spacing) + 1;
            if ((long) nx * ny * nz <= MAX_GRID_POINTS) {
                break;
            }
            spacing *= 1.25;
        }

        density = new float[nx * ny * nz];
        owner = new int[nx * ny * nz];
        float[] best = new float[nx * ny * nz];
        for (int i = 0; i < atoms.size(); i++) {
            Atom atom = atoms.get(i);
            Vector3 p = atom.getPosition();
            double r = radius(atom);
            double cutoff = r * CUTOFF_FACTOR;
            double invR2 = 1.0 / (r * r);
            int x0 = Math.max(0, (int) Math.floor((p.getX() - cutoff - originX) / spacing));
            int x1 = Math.min(nx - 1, (int) Math.ceil((p.getX() + cutoff - originX) / spacing));
            int y0 = Math.max(0, (int) Math.floor((p.getY() - cutoff - originY) / spacing));
            int y1 = Math.min(ny - 1, (int) Math.ceil((p.getY() + cutoff - originY) / spacing));
            int z0 = Math.max(0, (int) Math.floor((p.getZ() - cutoff - originZ) / spacing));
            int z1 = Math.min(nz - 1, (int) Math.ceil((p.getZ() + cutoff - originZ) / spacing));
            double cutoff2 = cutoff * cutoff;
            for (int z = z0; z <= z1; z++) {
                double dz = originZ + z * spacing - p.getZ();
                for (int y = y0; y <= y1; y++) {
                    double dy = originY + y * spacing - p.getY();
                    for (int x = x0; x <= x1; x++) {
                        double dx = originX + x * spacing - p.getX();
                        double d2 = dx * dx + dy * dy + dz * dz;
                        if (d2 > cutoff2) {
                            continue;
                        }
                        float v = (float) Math.exp(-SHARPNESS * (d2 * invR2 - 1.0));
                        int idx = index(x, y, z);
                        density[idx] += v;
                        if (v > best[idx]) {
                            best[idx] = v;
                            owner[idx] = i;
                        }
                    }
                }
            }
        }
    }

    /** The density gradient at a grid point, by central differences (one-sided at the border). */
    private Vector3 gradient(int x, int y, int z) {
        double gx = (density[index(Math.min(x + 1, nx - 1), y, z)] - density[index(Math.max(x - 1, 0), y, z)]);
        double gy = (density[index(x, Math.min(y + 1, ny - 1), z)] - density[index(x, Math.max(y - 1, 0), z)]);
        double gz = (density[index(x, y, Math.min(z + 1, nz - 1))] - density[index(x, y, Math.max(z - 1, 0))]);
        return new Vector3(gx, gy, gz);
    }

    private Vector3 colorOfAtom(int atomIndex) {
        Vector3 color = atomColors.get(atomIndex);
        if (color == null) {
            color = colorScheme == null ? ColorScheme.COLOR_WHITE : colorScheme.getColor(atoms.get(atomIndex), colorID);
            atomColors.put(atomIndex, color);
        }
        return color;
    }

    private void triangulate() {
        int[] cx = new int[8], cy = new int[8], cz = new int[8];
        for (int z = 0; z < nz - 1; z++) {
            for (int y = 0; y < ny - 1; y++) {
                for (int x = 0; x < nx - 1; x++) {
                    boolean anyInside = false, anyOutside = false;
                    for (int c = 0; c < 8; c++) {
                        cx[c] = x + (c & 1);
                        cy[c] = y + ((c >> 1) & 1);
                        cz[c] = z + ((c >> 2) & 1);
                        if (density[index(cx[c], cy[c], cz[c])] >= ISO_LEVEL) {
                            anyInside = true;
                        } else {
                            anyOutside = true;
                        }
                    }
                    if (!anyInside || !anyOutside) {
                        continue;
                    }
                    for (int[] tetrahedron : TETRAHEDRA) {
                        polygonizeTetrahedron(tetrahedron, cx, cy, cz);
                    }
                }
            }
        }
    }

    private void polygonizeTetrahedron(int[] corners, int[] cx, int[] cy, int[] cz) {
        int[] inside = new int[4];
        int[] outside = new int[4];
        int insideCount = 0, outsideCount = 0;
        for (int corner : corners) {
            int idx = index(cx[corner], cy[corner], cz[corner]);
            if (density[idx] >= ISO_LEVEL) {
                inside[insideCount++] = idx;
            } else {
                outside[outsideCount++] = idx;
            }
        }
        if (insideCount == 1) {
            addTriangle(new SurfaceVertex(inside[0], outside[0]), new SurfaceVertex(inside[0], outside[1]), new SurfaceVertex(inside[0], outside[2]));
        } else if (insideCount == 3) {
            addTriangle(new SurfaceVertex(inside[0], outside[0]), new SurfaceVertex(inside[1], outside[0]), new SurfaceVertex(inside[2], outside[0]));
        } else if (insideCount == 2) {
            SurfaceVertex a = new SurfaceVertex(inside[0], outside[0]);
            SurfaceVertex b = new SurfaceVertex(inside[0], outside[1]);
            SurfaceVertex c = new SurfaceVertex(inside[1], outside[1]);
            SurfaceVertex d = new SurfaceVertex(inside[1], outside[0]);
            addTriangle(a, b, c);
            addTriangle(a, c, d);
        }
    }

    private void addTriangle(SurfaceVertex a, SurfaceVertex b, SurfaceVertex c) {
        Polygon3 polygon = new Polygon3(a.position, b.position, c.position, a.normal, b.normal, c.normal, a.color, b.color, c.color);
        polygon.setAlpha1(1.0f);
        polygon.setAlpha2(1.0f);
        polygon.setAlpha3(1.0f);
        polygons.add(polygon);
    }

    /**
     * The point where the surface crosses the grid edge from an inside point to an outside point.
     */
    private final class SurfaceVertex {
        final Vector3 position;
        final Vector3 normal;
        final Vector3 color;

        SurfaceVertex(int insideIndex, int outsideIndex) {
            float vIn = density[insideIndex];
            float vOut = density[outsideIndex];
            double t = (vIn - ISO_LEVEL) / (double) (vIn - vOut);
            Vector3 pIn = gridPoint(insideIndex);
            Vector3 pOut = gridPoint(outsideIndex);
            position = Vector3.mix(pIn, pOut, t);
            Vector3 gradient = Vector3.mix(gradientAt(insideIndex), gradientAt(outsideIndex), t);
            // The density falls outwards, so the outward normal is against the gradient.
            normal = gradient.sqrLength() > 0 ? gradient.negate().normalized() : pOut.subtractBy(pIn).normalized();
            color = colorOfAtom(owner[insideIndex]);
        }

        private Vector3 gridPoint(int idx) {
            int x = idx % nx;
            int y = (idx / nx) % ny;
            int z = idx / (nx * ny);
            return new Vector3(originX + x * spacing, originY + y * spacing, originZ + z * spacing);
        }

        private Vector3 gradientAt(int idx) {
            return gradient(idx % nx, (idx / nx) % ny, idx / (nx * ny));
        }
    }
}
