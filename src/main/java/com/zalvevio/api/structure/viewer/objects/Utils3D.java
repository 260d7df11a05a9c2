package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.Vector3;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws spheres in immediate mode, with a normal per vertex. The current colour or material is
 * used.
 */
public final class Utils3D {

  /** The golden ratio, which places the twelve corners of an icosahedron. */
  private static final double PHI = (1.0 + Math.sqrt(5.0)) / 2.0;

  private static final double[][] ICOSAHEDRON_VERTICES = {
      {-1, PHI, 0}, {1, PHI, 0}, {-1, -PHI, 0}, {1, -PHI, 0},
      {0, -1, PHI}, {0, 1, PHI}, {0, -1, -PHI}, {0, 1, -PHI},
      {PHI, 0, -1}, {PHI, 0, 1}, {-PHI, 0, -1}, {-PHI, 0, 1}};

  /** Counter-clockwise seen from outside. */
  private static final int[][] ICOSAHEDRON_FACES = {
      {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
      {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
      {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
      {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};

  /** Unit icospheres by refinement, built once. */
  private static final Map<Integer, IcoMesh> ICO_MESHES = new HashMap<Integer, IcoMesh>();

  private Utils3D() {
  }

  /**
   * Draws a sphere of latitude bands and longitude slices.
   *
   * @param resolution the number of bands; the number of slices is twice this
   */
  public static void createSphere(GL2 gl, Vector3 center, double radius, int resolution) {
    final int stacks = Math.max(2, resolution);
    final int slices = 2 * stacks;
    for (int i = 0; i < stacks; i++) {
      double theta0 = Math.PI * i / stacks;
      double theta1 = Math.PI * (i + 1) / stacks;
      gl.glBegin(GL2.GL_QUAD_STRIP);
      for (int j = 0; j <= slices; j++) {
        double phi = 2.0 * Math.PI * j / slices;
        sphereVertex(gl, center, radius, theta0, phi);
        sphereVertex(gl, center, radius, theta1, phi);
      }
      gl.glEnd();
    }
  }

  private static void sphereVertex(GL2 gl, Vector3 center, double radius, double theta, double phi) {
    double nx = Math.sin(theta) * Math.cos(phi);
    double ny = Math.cos(theta);
    double nz = Math.sin(theta) * Math.sin(phi);
    gl.glNormal3d(nx, ny, nz);
    gl.glVertex3d(center.x() + radius * nx, center.y() + radius * ny, center.z() + radius * nz);
  }

  /**
   * Draws a solid sphere made from an icosahedron.
   *
   * @param refinement how often each triangle is split into four; 0 gives the icosahedron itself
   */
  public static void createIcoSphere(GL2 gl, Vector3 center, double radius, int refinement) {
    createIcoSphere(gl, center, radius, refinement, true);
  }

  /**
   * Draws a sphere made from an icosahedron.
   *
   * @param refinement how often each triangle is split into four; 0 gives the icosahedron itself
   * @param solid true for filled triangles, false for the outline of each triangle
   */
  public static void createIcoSphere(GL2 gl, Vector3 center, double radius, int refinement, boolean solid) {
    IcoMesh mesh = getIcoMesh(Math.max(0, refinement));
    if (solid) {
      gl.glBegin(GL2.GL_TRIANGLES);
      for (int[] face : mesh.faces) {
        for (int index : face) {
          icoVertex(gl, center, radius, mesh.vertices.get(index));
        }
      }
      gl.glEnd();
    } else {
      for (int[] face : mesh.faces) {
        gl.glBegin(GL2.GL_LINE_LOOP);
        for (int index : face) {
          icoVertex(gl, center, radius, mesh.vertices.get(index));
        }
        gl.glEnd();
      }
    }
  }

  private static void icoVertex(GL2 gl, Vector3 center, double radius, double[] unit) {
    gl.glNormal3d(unit[0], unit[1], unit[2]);
    gl.glVertex3d(center.x() + radius * unit[0], center.y() + radius * unit[1], center.z() + radius * unit[2]);
  }

  private static synchronized IcoMesh getIcoMesh(int refinement) {
    IcoMesh mesh = ICO_MESHES.get(refinement);
    if (mesh == null) {
      mesh = refinement == 0 ? IcoMesh.icosahedron() : getIcoMesh(refinement - 1).refined();
      ICO_MESHES.put(refinement, mesh);
    }
    return mesh;
  }

  /**
   * Vertices on the unit sphere and the triangles between them.
   */
  private static final class IcoMesh {
    private final List<double[]> vertices;
    private final List<int[]> faces;

    private IcoMesh(List<double[]> vertices, List<int[]> faces) {
      this.vertices = vertices;
      this.faces = faces;
    }

    static IcoMesh icosahedron() {
      List<double[]> vertices = new ArrayList<double[]>();
      for (double[] v : ICOSAHEDRON_VERTICES) {
        vertices.add(normalized(v[0], v[1], v[2]));
      }
      List<int[]> faces = new ArrayList<int[]>();
      for (int[] f : ICOSAHEDRON_FACES) {
        faces.add(f.clone());
      }
      return new IcoMesh(vertices, faces);
    }

    /**
     * Splits each triangle into four at the midpoints of its edges, moved out onto the sphere.
     * Neighbouring triangles share their midpoints.
     */
    IcoMesh refined() {
      List<double[]> newVertices = new ArrayList<double[]>(vertices);
      List<int[]> newFaces = new ArrayList<int[]>(faces.size() * 4);
      Map<Long, Integer> midpoints = new HashMap<Long, Integer>();
      for (int[] f : faces) {
        int a = midpoint(f[0], f[1], newVertices, midpoints);
        int b = midpoint(f[1], f[2], newVertices, midpoints);
        int c = midpoint(f[2], f[0], newVertices, midpoints);
        newFaces.add(new int[] {f[0], a, c});
        newFaces.add(new int[] {f[1], b, a});
        newFaces.add(new int[] {f[2], c, b});
        newFaces.add(new int[] {a, b, c});
      }
      return new IcoMesh(newVertices, newFaces);
    }

    private static int midpoint(int i, int j, List<double[]> vertices, Map<Long, Integer> midpoints) {
      long key = ((long) Math.min(i, j) << 32) | Math.max(i, j);
      Integer index = midpoints.get(key);
      if (index == null) {
        double[] p = vertices.get(i);
        double[] q = vertices.get(j);
        vertices.add(normalized((p[0] + q[0]) / 2.0, (p[1] + q[1]) / 2.0, (p[2] + q[2]) / 2.0));
        index = vertices.size() - 1;
        midpoints.put(key, index);
      }
      return index;
    }

    private static double[] normalized(double x, double y, double z) {
      double length = Math.sqrt(x * x + y * y + z * z);
      return new double[] {x / length, y / length, z / length};
    }
  }
}
