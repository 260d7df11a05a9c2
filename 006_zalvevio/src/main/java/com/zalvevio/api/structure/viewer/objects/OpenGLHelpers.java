/*
 * Issues immediate-mode OpenGL 2 calls to draw viewer geometry: capsules and their caps, the side
 * of a unit cylinder, a red wireframe box, single triangles from Polygon3 data, and rectangular
 * sheet segments collected as QuadStrip objects. The small gl* wrappers narrow Vector3 doubles to
 * floats, and the Vector3-based draw routines reach GL through them. drawCapsule, drawCap,
 * drawWireFrameBox and QuadStrip.draw open and close their own glBegin/glEnd blocks, so they must
 * be called outside one. renderPolygon and renderAlphaPolygon emit bare vertices into a block the
 * caller has opened. createSheetStrip only builds QuadStrip data, which is drawn later through
 * QuadStrip.draw.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.math.Polygon3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;

public final class OpenGLHelpers {
  /**
   * The constructor is private, and when assertions are enabled a reflective call also fails at
   * once.
   */
  private OpenGLHelpers() {
    assert false;
  }

  /**
   * Each double component is narrowed to float: x, y and z become red, green and blue, and alpha
   * passes through unchanged.
   */
  static void glColor4(GL2 gl, Vector3 color, float alpha) {
    gl.glColor4f((float) color.x(), (float) color.y(), (float) color.z(), alpha);
  }

  public static void glColor3(GL2 gl, Vector3 color) {
    gl.glColor3f((float) color.x(), (float) color.y(), (float) color.z());
  }

  public static void glVertex3(GL2 gl, Vector3 pos) {
    gl.glVertex3f((float) pos.x(), (float) pos.y(), (float) pos.z());
  }

  static void glNormal3(GL2 gl, Vector3 pos) {
    gl.glNormal3f((float) pos.x(), (float) pos.y(), (float) pos.z());
  }

  /**
   * Sets the ambient and diffuse reflectance of front and back faces together from one RGBA array
   * read from offset 0.
   */
  static void glMaterial(GL2 gl, Vector3 color, double alpha) {
    gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE,
            new float[]{(float) color.getX(), (float) color.getY(), (float) color.getZ(), (float) alpha}, 0);
  }

  static void glTranslate(GL2 gl, Vector3 pos) {
    gl.glTranslatef((float) pos.x(), (float) pos.y(), (float) pos.z());
  }

  /**
   * Tells how a capsule end is closed: FLAT fills a disc, ROUNDED builds a hemisphere from stacked
   * bands, and NONE (or null) matches neither test, so that end is left open.
   */
  public static enum CapStyle {NONE, FLAT, ROUNDED}

  /**
   * Draws a cylinder of the given radius from from to to, cut into divs wedges around the axis,
   * with an optional cap at each end. dir is the unit axis, and ortho and ortho2 are scaled to
   * radius; ortho2 comes from the cross product of dir and ortho, so it is perpendicular to both.
   * Caps always take the colour of their own end.
   */
  public static void drawCapsule(GL2 gl, Vector3 from, Vector3 to, double radius, int divs, Vector3 color1,
                                 Vector3 color2, float alpha,
                                 OpenGLHelpers.CapStyle capstyleFrom,
                                 OpenGLHelpers.CapStyle capstyleTo,
                                 int roundDivs) {
    Vector3 dir = to.subtractBy(from).normalized();
    Vector3 ortho = dir.createArbitraryOrtho().normalized().multiplyBy(radius);
    Vector3 ortho2 = Vector3.cross(dir, ortho).normalized().multiplyBy(radius);

    Vector3 mid = from.addBy(to).multiplyBy(0.5);

    boolean biColor = !color1.equals(color2);

    for (int i = 0; i < divs; i++) {
      // Wedge i spans angle steps i and i+1 of divs equal steps; with divs 4 and i 1 the angles
      // are pi/2 and pi, so pos is ortho2 and pos2 is -ortho.
      double angle = 2 * Math.PI * i / divs;
      double angle2 = 2 * Math.PI * (i + 1) / divs;

      Vector3 pos = ortho.multiplyBy(Math.cos(angle)).addBy(ortho2.multiplyBy(Math.sin(angle)));
      Vector3 pos2 = ortho.multiplyBy(Math.cos(angle2)).addBy(ortho2.multiplyBy(Math.sin(angle2)));

      // A flat cap is one triangle per wedge, joining the two rim points to the end point, so the
      // divs triangles together form a fan-shaped disc.
      if (capstyleFrom == OpenGLHelpers.CapStyle.FLAT) {
        gl.glBegin(GL2.GL_TRIANGLES);
        glColor4(gl, color1, alpha);
        glNormal3(gl, dir.multiplyBy(-1));
        glVertex3(gl, from.addBy(pos));
        glVertex3(gl, from.addBy(pos2));
        glVertex3(gl, from);
        gl.glEnd();
      } else if (capstyleFrom == OpenGLHelpers.CapStyle.ROUNDED) {
        // The hemisphere is roundDivs bands stacked behind from along -dir; radius1 and radius2
        // give the rim scale at each band edge as a fraction of radius. With radius 2 and
        // roundDivs 2, band 0 scales from 1 to about 0.866 and band 1 from 0.866 to 0, so the last
        // band closes at the pole.
        for (int j = 0; j < roundDivs; j++) {
          double height1 = radius * j / roundDivs;
          double height2 = radius * (j + 1) / roundDivs;
          double radius1 = Math.sqrt(radius * radius - height1 * height1) / radius;
          double radius2 = Math.sqrt(radius * radius - height2 * height2) / radius;
          Vector3 base1 = from.subtractBy(dir.multiplyBy(height1));
          Vector3 base2 = from.subtractBy(dir.multiplyBy(height2));
          Vector3 newPos = ortho.multiplyBy(Math.cos(angle)).addBy(ortho2.multiplyBy(Math.sin(angle)));
          Vector3 newPos2 = ortho.multiplyBy(Math.cos(angle2)).addBy(ortho2.multiplyBy(Math.sin(angle2)));
          gl.glBegin(GL2.GL_QUADS);
          glColor4(gl, color1, alpha);
          Vector3 p = base2.addBy(newPos.multiplyBy(radius2));
          // The normal runs from the hemisphere centre to the vertex, so its length is the radius
          // rather than one.
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          p = base2.addBy(newPos2.multiplyBy(radius2));
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          p = base1.addBy(newPos2.multiplyBy(radius1));
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          p = base1.addBy(newPos.multiplyBy(radius1));
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          gl.glEnd();

        }
      }

      if (capstyleTo == OpenGLHelpers.CapStyle.FLAT) {
        gl.glBegin(GL2.GL_TRIANGLES);
        glColor4(gl, color2, alpha);
        glNormal3(gl, dir.multiplyBy(-1));
        glVertex3(gl, to.addBy(pos));
        glVertex3(gl, to.addBy(pos2));
        glVertex3(gl, to);
        gl.glEnd();
      } else if (capstyleTo == OpenGLHelpers.CapStyle.ROUNDED) {
        for (int j = 0; j < roundDivs; j++) {
          double height1 = radius * j / roundDivs;
          double height2 = radius * (j + 1) / roundDivs;
          double radius1 = Math.sqrt(radius * radius - height1 * height1) / radius;
          double radius2 = Math.sqrt(radius * radius - height2 * height2) / radius;
          Vector3 base1 = to.addBy(dir.multiplyBy(height1));
          Vector3 base2 = to.addBy(dir.multiplyBy(height2));
          Vector3 newPos = ortho.multiplyBy(Math.cos(angle)).addBy(ortho2.multiplyBy(Math.sin(angle)));
          Vector3 newPos2 = ortho.multiplyBy(Math.cos(angle2)).addBy(ortho2.multiplyBy(Math.sin(angle2)));
          gl.glBegin(GL2.GL_QUADS);
          glColor4(gl, color2, alpha);
          Vector3 p = base1.addBy(newPos.multiplyBy(radius1));
          glNormal3(gl, p.subtractBy(to));
          glVertex3(gl, p);
          p = base1.addBy(newPos2.multiplyBy(radius1));
          glNormal3(gl, p.subtractBy(to));
          glVertex3(gl, p);
          p = base2.addBy(newPos2.multiplyBy(radius2));
          glNormal3(gl, p.subtractBy(to));
          glVertex3(gl, p);
          p = base2.addBy(newPos.multiplyBy(radius2));
          glNormal3(gl, p.subtractBy(to));
          glVertex3(gl, p);
          gl.glEnd();

        }

      }
      // Each half of the body stops at mid and is drawn in a single colour, so the colour changes
      // sharply halfway rather than as a gradient.
      if (biColor) {
        gl.glBegin(GL2.GL_QUADS);
        glColor4(gl, color1, alpha);
        glNormal3(gl, pos);
        glVertex3(gl, from.addBy(pos));
        glNormal3(gl, pos2);
        glVertex3(gl, from.addBy(pos2));
        glNormal3(gl, pos2);
        glVertex3(gl, mid.addBy(pos2));
        glNormal3(gl, pos);
        glVertex3(gl, mid.addBy(pos));
        gl.glEnd();
        gl.glBegin(GL2.GL_QUADS);
        glColor4(gl, color2, alpha);
        glNormal3(gl, pos);
        glVertex3(gl, mid.addBy(pos));
        glNormal3(gl, pos2);
        glVertex3(gl, mid.addBy(pos2));
        glNormal3(gl, pos2);
        glVertex3(gl, to.addBy(pos2));
        glNormal3(gl, pos);
        glVertex3(gl, to.addBy(pos));
        gl.glEnd();
      } else {
        // With one colour along the whole length, one quad per wedge suffices; the radial normals
        // pos and pos2 are shared by both ends.
        gl.glBegin(GL2.GL_QUADS);
        glColor4(gl, color1, alpha);
        glNormal3(gl, pos);
        glVertex3(gl, from.addBy(pos));
        glNormal3(gl, pos2);
        glVertex3(gl, from.addBy(pos2));
        glNormal3(gl, pos2);
        glVertex3(gl, to.addBy(pos2));
        glNormal3(gl, pos);
        glVertex3(gl, to.addBy(pos));
        gl.glEnd();
      }
    }
  }


  /**
   * Draws one cap of unit radius at the origin in the current GL colour, since no colour is set
   * here. FLAT gives a disc in the z=0 plane with normal -Z, ROUNDED gives a hemisphere reaching
   * z=-1, and any other style draws nothing.
   */
  public static void drawCap(GL2 gl, int divs, OpenGLHelpers.CapStyle capstyleFrom, int roundDivs) {
    Vector3 from = Vector3.ZERO;
    double radius = 1;
    Vector3 dir = Vector3.Z;
    Vector3 ortho = Vector3.X;
    Vector3 ortho2 = Vector3.Y;

    for (int i = 0; i < divs; i++) {
      double angle = 2 * Math.PI * i / divs;
      double angle2 = 2 * Math.PI * (i + 1) / divs;

      Vector3 pos = ortho.multiplyBy(Math.cos(angle)).addBy(ortho2.multiplyBy(Math.sin(angle)));
      Vector3 pos2 = ortho.multiplyBy(Math.cos(angle2)).addBy(ortho2.multiplyBy(Math.sin(angle2)));

      if (capstyleFrom == OpenGLHelpers.CapStyle.FLAT) {
        gl.glBegin(GL2.GL_TRIANGLES);
        glNormal3(gl, dir.multiplyBy(-1));
        glVertex3(gl, from.addBy(pos));
        glVertex3(gl, from.addBy(pos2));
        glVertex3(gl, from);
        gl.glEnd();
      } else if (capstyleFrom == OpenGLHelpers.CapStyle.ROUNDED) {
        for (int j = 0; j < roundDivs; j++) {
          double height1 = radius * j / roundDivs;
          double height2 = radius * (j + 1) / roundDivs;
          double radius1 = Math.sqrt(radius * radius - height1 * height1) / radius;
          double radius2 = Math.sqrt(radius * radius - height2 * height2) / radius;
          Vector3 base1 = from.subtractBy(dir.multiplyBy(height1));
          Vector3 base2 = from.subtractBy(dir.multiplyBy(height2));
          Vector3 newPos = ortho.multiplyBy(Math.cos(angle)).addBy(ortho2.multiplyBy(Math.sin(angle)));
          Vector3 newPos2 = ortho.multiplyBy(Math.cos(angle2)).addBy(ortho2.multiplyBy(Math.sin(angle2)));
          gl.glBegin(GL2.GL_QUADS);
          Vector3 p = base2.addBy(newPos.multiplyBy(radius2));
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          p = base2.addBy(newPos2.multiplyBy(radius2));
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          p = base1.addBy(newPos2.multiplyBy(radius1));
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          p = base1.addBy(newPos.multiplyBy(radius1));
          glNormal3(gl, p.subtractBy(from));
          glVertex3(gl, p);
          gl.glEnd();

        }
      }
    }
  }


  /**
   * Draws the open side of a cylinder around the Z axis from z=0 to z=1 with rim radius one, in
   * the current colour; the normals equal the rim offsets, so they are unit length.
   */
  public static void drawCapsule(GL2 gl, double radius, int divs) {
    Vector3 ortho = Vector3.X;
    Vector3 ortho2 = Vector3.Y;
    for (int i = 0; i < divs; i++) {
      double angle = 2 * Math.PI * i / divs;
      double angle2 = 2 * Math.PI * (i + 1) / divs;

      Vector3 pos = ortho.multiplyBy(Math.cos(angle)).addBy(ortho2.multiplyBy(Math.sin(angle)));
      Vector3 pos2 = ortho.multiplyBy(Math.cos(angle2)).addBy(ortho2.multiplyBy(Math.sin(angle2)));
      gl.glBegin(GL2.GL_QUADS);
      glNormal3(gl, pos);
      glVertex3(gl, pos);
      glNormal3(gl, pos2);
      glVertex3(gl, pos2);
      glNormal3(gl, pos2);
      glVertex3(gl, Vector3.Z.addBy(pos2));
      glNormal3(gl, pos);
      glVertex3(gl, Vector3.Z.addBy(pos));
      gl.glEnd();
    }
  }

  private static final float[] RED = new float[]{1.0f, 0.0f, 0.0f, 1.0f};


  /**
   * Draws the 12 edges of the axis-aligned box with opposite corners from and to: a loop round the
   * face at from's z, a loop round the face at to's z, then four joining edges. v1 to v7 are the
   * other corners, each mixing coordinates of from and to. The call leaves the colour red and
   * GL_LIGHTING and GL_COLOR_MATERIAL on, whatever their state was before.
   */
  public static void drawWireFrameBox(GL2 gl, Vector3 from, Vector3 to) {
    Vector3 v1 = new Vector3(to.getX(), from.getY(), from.getZ());
    Vector3 v2 = new Vector3(from.getX(), to.getY(), from.getZ());
    Vector3 v3 = new Vector3(to.getX(), to.getY(), from.getZ());
    Vector3 v5 = new Vector3(to.getX(), from.getY(), to.getZ());
    Vector3 v6 = new Vector3(from.getX(), to.getY(), to.getZ());
    Vector3 v7 = new Vector3(from.getX(), from.getY(), to.getZ());
    gl.glColor4fv(RED, 0);

    gl.glBegin(GL2.GL_LINE_LOOP);
    glVertex3(gl, from);
    glVertex3(gl, v1);
    glVertex3(gl, v3);
    glVertex3(gl, v2);
    glVertex3(gl, from);
    gl.glEnd();

    gl.glBegin(GL2.GL_LINE_LOOP);
    glVertex3(gl, to);
    glVertex3(gl, v5);
    glVertex3(gl, v7);
    glVertex3(gl, v6);
    glVertex3(gl, to);
    gl.glEnd();

    // Each vertex pair is one edge joining the same x,y corner on the two faces; v1 and v5, for
    // example, both sit at to.x, from.y.
    gl.glBegin(GL2.GL_LINES);
    glVertex3(gl, v1);
    glVertex3(gl, v5);

    glVertex3(gl, v2);
    glVertex3(gl, v6);

    glVertex3(gl, v3);
    glVertex3(gl, to);

    glVertex3(gl, from);
    glVertex3(gl, v7);
    gl.glEnd();

    gl.glEnable(GL2.GL_LIGHTING);
    gl.glEnable(GL2.GL_COLOR_MATERIAL);
  }

  /**
   * Emits the three vertices of one Polygon3 triangle. Positions sit at value offsets 0, 3 and 6,
   * normals at 9, 12 and 15, and colours are three signed bytes per vertex; vertices are sent last
   * to first, which reverses the stored winding. glColor4b maps 127 to full intensity, so alpha
   * 0.5 gives 127*0.5=63.5, truncated to 63, and any alpha of 1 or more gives 127.
   */
  public static void renderPolygon(GL2 gl, Polygon3 p, float alpha) {
    float[] v = p.getValues();
    byte[] c = p.getColors();
    byte alphaB = (byte) (alpha >= 1.0f ? 127 : 127 * alpha);

    gl.glColor4b(c[6], c[7], c[8], alphaB);
    gl.glNormal3fv(v, 15);
    gl.glVertex3fv(v, 6);

    gl.glColor4b(c[3], c[4], c[5], alphaB);
    gl.glNormal3fv(v, 12);
    gl.glVertex3fv(v, 3);

    gl.glColor4b(c[0], c[1], c[2], alphaB);
    gl.glNormal3fv(v, 9);
    gl.glVertex3fv(v, 0);
  }

  /**
   * Uses the same layout as renderPolygon, but divides the colour bytes by 128, so 64 becomes 0.5.
   * Each vertex takes its own alpha from values 18 to 20, and index 20 belongs to the vertex at
   * offset 6.
   */
  public static void renderAlphaPolygon(GL2 gl, Polygon3 p) {
    float[] v = p.getValues();
    byte[] c = p.getColors();

    gl.glColor4f(c[6] / (float) 128, c[7] / (float) 128, c[8] / (float) 128, v[20]);
    gl.glNormal3fv(v, 15);
    gl.glVertex3fv(v, 6);

    gl.glColor4f(c[3] / (float) 128, c[4] / (float) 128, c[5] / (float) 128, v[19]);
    gl.glNormal3fv(v, 12);
    gl.glVertex3fv(v, 3);

    gl.glColor4f(c[0] / (float) 128, c[1] / (float) 128, c[2] / (float) 128, v[18]);
    gl.glNormal3fv(v, 9);
    gl.glVertex3fv(v, 0);
  }


  /**
   * Appends to sheetStrips a rectangular tube segment between two cross-sections, each given by a
   * centre, a width axis weighted by its arrow size and a height axis used at unit weight. A
   * negative arrowSize also adds a quad closing the first section, with its normal pointing away
   * from center2.
   */
  public static void createSheetStrip(java.util.List<QuadStrip> sheetStrips, Vector3 center1, Vector3 wAxis1,
                                      Vector3 hAxis1,
                                      Vector3 center2, Vector3 wAxis2, Vector3 hAxis2, Vector3 color,
                                      double arrowSize,
                                      double arrowSize2) {
    QuadStrip qs = new QuadStrip();

    if (arrowSize < 0) {
      Vector3 p1 = center1.subtractBy(wAxis1, arrowSize).addBy(hAxis1);
      Vector3 p2 = center1.subtractBy(wAxis1, arrowSize).subtractBy(hAxis1);
      Vector3 p3 = center1.addBy(wAxis1, arrowSize).subtractBy(hAxis1);
      Vector3 p4 = center1.addBy(wAxis1, arrowSize).addBy(hAxis1);
      Vector3 n1 = center1.subtractBy(center2).normalized();
      Vector3 c1 = color;
      QuadStrip qs2 = new QuadStrip();
      qs2.addQuad(p1, n1, c1, p2, n1, c1, p3, n1, c1, p4, n1, c1);
      sheetStrips.add(qs2);
    }

    // Side i runs from corner (c, s) to corner (c2, s2), the signs applying to the width and
    // height axes. Going once round: i=0 is the +height face from +w to -w, i=1 the -width face,
    // i=2 the -height face and i=3 the +width face.
    for (int i = 0; i < 4; i++) {
      double c = 0;
      double s = 0;
      double c2 = 0;
      double s2 = 0;
      if (i == 0) {
        c = 1;
        s = 1;
        c2 = -1;
        s2 = 1;
      } else if (i == 1) {
        c = -1;
        s = 1;
        c2 = -1;
        s2 = -1;
      } else if (i == 2) {
        c = -1;
        s = -1;
        c2 = 1;
        s2 = -1;
      } else {
        c = 1;
        s = -1;
        c2 = 1;
        s2 = 1;
      }
      // The cap test above has already read the sign, so from here on only the magnitudes matter.
      if (arrowSize < 0) arrowSize = -arrowSize;
      if (arrowSize2 < 0) arrowSize2 = -arrowSize2;

      Vector3 p1 = center1.addBy(wAxis1, arrowSize * c).addBy(hAxis1, s);
      Vector3 p2 = center2.addBy(wAxis2, arrowSize2 * c).addBy(hAxis2, s);
      Vector3 n1;
      Vector3 n2;

      // Both corners of a side take that side's own axis as the normal, so each face shades flat
      // and does not round over its edges.
      if (i == 0) {
        n1 = hAxis1.normalized();
        n2 = hAxis2.normalized();
      } else if (i == 1) {
        n1 = wAxis1.normalized().negate();
        n2 = wAxis2.normalized().negate();
      } else if (i == 2) {
        n1 = hAxis1.normalized().negate();
        n2 = hAxis2.normalized().negate();
      } else {
        n1 = wAxis1.normalized();
        n2 = wAxis2.normalized();
      }

      Vector3 p12 = center1.addBy(wAxis1, arrowSize * c2).addBy(hAxis1, s2);
      Vector3 p22 = center2.addBy(wAxis2, arrowSize2 * c2).addBy(hAxis2, s2);
      Vector3 n12;
      Vector3 n22;

      if (i == 0) {
        n12 = hAxis1.normalized();
        n22 = hAxis2.normalized();
      } else if (i == 1) {
        n12 = wAxis1.normalized().negate();
        n22 = wAxis2.normalized().negate();
      } else if (i == 2) {
        n12 = hAxis1.normalized().negate();
        n22 = hAxis2.normalized().negate();
      } else {
        n12 = wAxis1.normalized();
        n22 = wAxis2.normalized();
      }
      // The two width faces are mixed with zero at 0.33, so they shade differently from the height
      // faces.
      Vector3 c1 = color;
      if (i == 1 || i == 3)
        c1 = Vector3.mix(color, Vector3.ZERO, 0.33);
      // The order p1, p12, p22, p2 walks the side round its corners: across section 1, then along
      // to section 2, then back across it.
      qs.addQuad(p1, n1, c1, p12, n12, c1, p22, n22, c1, p2, n2, c1);

    }
    sheetStrips.add(qs);
  }

  /**
   * Holds independent quads in three parallel lists. addQuad is the only caller of add, so the
   * lists always grow together by four entries, and index k in each list describes the same
   * vertex.
   */
  public static class QuadStrip {
    private List<Vector3> coords = new ArrayList<Vector3>();
    private List<Vector3> normals = new ArrayList<Vector3>();
    private List<Vector3> colors = new ArrayList<Vector3>();

    private void add(Vector3 position, Vector3 normal, Vector3 color) {
      coords.add(position);
      normals.add(normal);
      colors.add(color);
    }

    public void addQuad(Vector3 p1, Vector3 n1, Vector3 c1, Vector3 p2, Vector3 n2, Vector3 c2, Vector3 p3, Vector3 n3, Vector3 c3, Vector3 p4, Vector3 n4, Vector3 c4) {
      add(p1, n1, c1);
      add(p2, n2, c2);
      add(p3, n3, c3);
      add(p4, n4, c4);
    }

    /**
     * Draws each complete group of four as its own GL_QUADS block with alpha fixed at 1; the bound
     * size-3 means an empty strip draws nothing.
     */
    public void draw(GL2 gl) {
      for (int j = 0; j < coords.size() - 3; j += 4) {
        gl.glBegin(GL2.GL_QUADS);
        OpenGLHelpers.glColor4(gl, colors.get(j), 1.0f);
        OpenGLHelpers.glNormal3(gl, normals.get(j));
        OpenGLHelpers.glVertex3(gl, coords.get(j));

        OpenGLHelpers.glColor4(gl, colors.get(j + 1), 1.0f);
        OpenGLHelpers.glNormal3(gl, normals.get(j + 1));
        OpenGLHelpers.glVertex3(gl, coords.get(j + 1));

        OpenGLHelpers.glColor4(gl, colors.get(j + 2), 1.0f);
        OpenGLHelpers.glNormal3(gl, normals.get(j + 2));
        OpenGLHelpers.glVertex3(gl, coords.get(j + 2));

        OpenGLHelpers.glColor4(gl, colors.get(j + 3), 1.0f);
        OpenGLHelpers.glNormal3(gl, normals.get(j + 3));
        OpenGLHelpers.glVertex3(gl, coords.get(j + 3));
        gl.glEnd();
      }
    }
  }
}
