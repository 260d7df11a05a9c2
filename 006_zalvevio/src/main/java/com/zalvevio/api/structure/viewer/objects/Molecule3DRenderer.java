/*
 * Draws a molecule with fixed-function OpenGL in five styles: two-colour wireframe, plain
 * wireframe, sticks, ball-and-stick and van der Waals spheres. It holds the atom, bond and ring
 * lists plus a derived list of atoms that no bond touches, and recomputes that list on
 * construction and in setNewGeometry. Every render method asks the parent Molecule3D which atoms
 * and bonds to show, colours them through getAtomColor, and stops early once the Context3D reports
 * a GL error. Double, triple and delocalized bonds are split into parallel strokes offset along
 * getTangentPlaneVector. setColorScheme must run before any render, because getAtomColor calls the
 * scheme it stored.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.jogamp.opengl.GL2.*;

public class Molecule3DRenderer {
    /**
     * Radius shared by every stick capsule and by the spheres that stand in for unbonded atoms in
     * stick mode.
     */
    private static final double STICKS_RADIUS = 0.150;
    
    /**
     * RGBA arrays; glColor3fv reads only the first three entries, while glMaterialfv reads all
     * four.
     */
    private static final float green[] = { 0, 1, 0, 1 };
    private static final float red[] = { 1, 0, 0, 1 };
    private static final float white[] = { 1, 1, 1, 1 };

    /**
     * Assigned only at the start of renderBiWireframe and renderStick; biwireframeRender,
     * biwireframeRenderSingle, renderStickPre and renderStickAtom draw through it, so they work
     * only after one of those has run.
     */
    protected GL2 gl;
    private List<Atom> atoms;
    /**
     * Atoms that are neither endpoint of any bond; these get a point or sphere of their own, since
     * no bond line marks them.
     */
    private List<Atom> isolatedAtoms;
    private List<Bond> bonds;
    private List<Ring> rings;
    
    /**
     * Decides visibility (showAtom, showBond), maps bonds and atoms to their Molecule and supplies
     * the colour ID passed to the scheme.
     */
    private final Molecule3D parentMolecule3D; 

    private ColorScheme colorScheme;

    /**
     * Stores the given list objects themselves; if a caller edits them later, isolatedAtoms stays
     * stale until setNewGeometry is called.
     */
    public Molecule3DRenderer( Molecule3D molecule3d, List<Atom> atoms, List<Bond> bonds, List<Ring> rings ) {
        parentMolecule3D = molecule3d;
        this.atoms = atoms;
        this.bonds = bonds;
        this.rings = rings;
        
        findIsolatedAtoms();
        
    }
    
    /**
     * Starts from a set of all atoms and removes both ends of every bond, e.g. atoms A, B, C with
     * bond A-B leaves [C]. The result follows HashSet order, not input order, and duplicate atoms
     * collapse into one.
     */
    private void findIsolatedAtoms() {
        Set<Atom> isolated = new HashSet<Atom>( atoms );
        for( Bond b : bonds ) {
            isolated.remove( b.getAtom1() );
            isolated.remove( b.getAtom2() );
        }
        isolatedAtoms = new ArrayList<Atom>( isolated );
    }
    
    /**
     * Bonds must reference the same Atom objects as the atom list, since isolation is found by set
     * removal using Atom equality.
     */
    public void setNewGeometry( List<Atom> atoms, List<Bond> bonds, List<Ring> rings ) {
        this.atoms = atoms;
        this.bonds = bonds;
        this.rings = rings;
        findIsolatedAtoms();
    }

    /**
     * Sets properties needed for wireframe rendering.
     */
    void biwireframePrerender(GL2 gl) {
        // Lighting and colour material are switched off so vertex colours show unshaded;
        // renderBiWireframe switches both back on at its end.
        gl.glDisable(GL_LIGHTING);

        gl.glDisable(GL_COLOR_MATERIAL);
        // The 4-pixel smooth points are what render the isolated atoms later in renderBiWireframe.
        gl.glPointSize(4.0f);
        gl.glHint(GL_POINT_SMOOTH_HINT, GL_FASTEST);
        gl.glEnable(GL_POINT_SMOOTH);
    }
    
    /**
     * Emits four vertices, two line segments split at the midpoint, first half in color1 and
     * second in color2; e.g. from (0,0,0) to (2,0,0) splits at (1,0,0). It must be called between
     * glBegin(GL_LINES) and glEnd.
     */
    void biwireframeRender( Vector3 color1, Vector3 color2, Vector3 from, Vector3 to ) {
        float xm = (float) (( from.getX() + to.getX() ) / 2.0 );
        float ym = (float) (( from.getY() + to.getY() ) / 2.0 );
        float zm = (float) (( from.getZ() + to.getZ() ) / 2.0 );

        OpenGLHelpers.glColor3(gl, color1 );
        OpenGLHelpers.glVertex3(gl, from );
        gl.glVertex3f(xm, ym, zm);

        OpenGLHelpers.glColor3(gl, color2 );
        gl.glVertex3f(xm, ym, zm);
        OpenGLHelpers.glVertex3(gl, to );
        
    }
    
    /**
     * One segment in one colour, used for the dashes of delocalized bonds; also only valid inside
     * GL_LINES.
     */
    void biwireframeRenderSingle( Vector3 color1, Vector3 from, Vector3 to ) {
        OpenGLHelpers.glColor3(gl, color1 );
        OpenGLHelpers.glVertex3(gl, from );
        OpenGLHelpers.glVertex3(gl, to );
    }

    /**
     * Rings and bonds share one GL_LINES block; isolated atoms follow in a separate GL_POINTS
     * block.
     */
    void renderBiWireframe(Context3D context3D) {
        gl = context3D.getGl();
        biwireframePrerender(gl);

        // Rings and bonds
        gl.glBegin(GL_LINES);
        
        // The finally guarantees glEnd even if a bond throws midway, so the begin/end pair is
        // never left open for later GL calls.
        try {
            
            // Draws an inner outline for each ring from positions mixed between the ring centre
            // and each atom; index (i+1) % size closes the loop, e.g. with six atoms i = 5 joins
            // atom 5 back to atom 0.
            for( Ring r : rings ) {
                Vector3 center = r.getCenter();
                List<Atom> a = r.getAtoms();
                for( int i = 0; i < a.size(); i++ ) {
                    Vector3 a1p = a.get(i).getPosition();
                    a1p = Vector3.mix( center, a1p, 0.8 );
                    Vector3 a2p = a.get(( i+1 ) % a.size() ).getPosition();
                    a2p = Vector3.mix( center, a2p, 0.8 );
                    // Passing null skips the hydrogen branch of getAtomColor, so the outline
                    // colour is whatever the scheme returns for no atom.
                    Vector3 color = getAtomColor(null);
                    biwireframeRender( color, color, a1p, a2p );
                    
                }
            }
            
            
            for( Bond b : bonds ) {
                Atom a1 = b.getAtom1();
                Atom a2 = b.getAtom2();
                
                if( !parentMolecule3D.showBond( a1, a2 ) ) {
                    continue;
                }
                
                Vector3 color1 = getAtomColor(a1);
                Vector3 color2 = getAtomColor(a2);
                
                // Aromatic bonds are drawn exactly like single bonds: one line split in the two
                // atom colours.
                if( b.getBondType() == Bond.BondType.SINGLE || b.getBondType() == Bond.BondType.AROMATIC ) {
                    biwireframeRender( color1, color2, a1.getPosition(), a2.getPosition() );
                } else if( b.getBondType() == Bond.BondType.DOUBLE ) {
                    // Double bond: two lines, each 0.08 along the tangent offset on either side of
                    // the bond axis, none on the axis itself.
                    double wireframeDoubleBondSpacing = 0.08;

                    Vector3 offset = getTangentPlaneVector(b);
                    offset = offset.multiplyBy( wireframeDoubleBondSpacing );
                    biwireframeRender( color1, color2, a1.getPosition().addBy( offset ), a2.getPosition().addBy( offset ) );

                    // Negating the offset mirrors the second line to the opposite side of the
                    // axis.
                    offset = offset.multiplyBy( -1 );
                    biwireframeRender( color1, color2, a1.getPosition().addBy( offset ), a2.getPosition().addBy( offset ) );

                } else if( b.getBondType() == Bond.BondType.DELOCALIZED ) {
                    // One side is dashed at fractions 0 to 0.25, 0.4 to 0.6 and 0.75 to 1 of the
                    // bond vector t, with the colour changing at 0.5; the opposite side is one
                    // solid split line.
                    double wireframeDoubleBondSpacing = 0.08;

                    Vector3 offset = getTangentPlaneVector(b);
                    offset = offset.multiplyBy( wireframeDoubleBondSpacing );
                    Vector3 from = a1.getPosition();
                    Vector3 to = a2.getPosition();
                    Vector3 t = to.subtractBy(from);
                    biwireframeRenderSingle( color1, from.addBy( offset ), from.addBy( t, 0.25 ).addBy( offset ) );
                    biwireframeRenderSingle( color1, from.addBy( t, 0.4 ).addBy( offset ), from.addBy( t, 0.5 ).addBy( offset ) );
                    biwireframeRenderSingle( color2, from.addBy( t, 0.5 ).addBy( offset ), from.addBy( t, 0.6 ).addBy( offset ) );
                    biwireframeRenderSingle( color2, from.addBy( t, 0.75 ).addBy( offset ), to.addBy( offset ) );

                    offset = offset.multiplyBy( -1 );
                    biwireframeRender( color1, color2, a1.getPosition().addBy( offset ), a2.getPosition().addBy( offset ) );

                } else if( b.getBondType() == Bond.BondType.TRIPLE ) {
                    // Smaller spacing than the double bond, with the first line on the axis and
                    // one on each side.
                    double wireframeDoubleBondSpacing = 0.06;

                    Vector3 offset = getTangentPlaneVector(b);
                    offset = offset.multiplyBy( wireframeDoubleBondSpacing );
                    biwireframeRender( color1, color2, a1.getPosition(), a2.getPosition() );

                    biwireframeRender( color1, color2, a1.getPosition().addBy( offset ), a2.getPosition().addBy( offset ) );

                    offset = offset.multiplyBy( -1 );
                    biwireframeRender( color1, color2, a1.getPosition().addBy( offset ), a2.getPosition().addBy( offset ) );
                }
            }
        } finally { 
            gl.glEnd();
        }
        
        // Now, do isolated atoms:
        if( isolatedAtoms.size() > 0 ) {
            gl.glBegin(GL_POINTS);
            try {
                for( Atom a : isolatedAtoms ) {
                    if( !parentMolecule3D.showAtom( a )) {
                        continue;
                    }
                        
                    Vector3 color1 = getAtomColor(a);
                    OpenGLHelpers.glColor3(gl, color1 );
                    OpenGLHelpers.glVertex3(gl, a.getPosition() );
                }
            } finally {
                gl.glEnd();
            }
        }
        
        // Restores the state that biwireframePrerender turned off, so later lit drawing is shaded
        // again.
        gl.glEnable(GL_LIGHTING);
        gl.glEnable(GL_COLOR_MATERIAL);
    }

    /**
     * Picks a direction perpendicular to the bond for offsetting parallel strokes. It uses atom1
     * and its neighbours, or atom2 if atom1 has only one neighbour. Two neighbour directions give
     * a plane normal, and crossing that normal with the bond keeps the offset in that plane. For a
     * C=C atom with neighbours C, H and H, the strokes lie in the plane of those atoms. (1,0,0) is
     * returned when no molecule or neighbour list is found.
     */
    private Vector3 getTangentPlaneVector( Bond b ) {
        // find molecule
        Molecule m = parentMolecule3D.getMoleculeForBond(b);
        if ( m == null ) {
            Logger.clcWarn("Did not find molecule for bond: " + b);
            return new Vector3(1, 0, 0);
        }
        List<Atom> nbs = m.getNeighboursCached(b.getAtom1());

        if ( nbs == null ) {
            return new Vector3(1, 0, 0);
        }

        Vector3 center = b.getAtom1().getPosition();

        // One neighbour means the only neighbour is the bonded partner, which cannot define a
        // plane, so the other end is tried.
        if (nbs.size() == 1) {
            nbs = m.getNeighboursCached(b.getAtom2());
            center = b.getAtom2().getPosition();
        }

        // Both ends are terminal, as in a two-atom molecule, so any vector orthogonal to the bond
        // axis is used.
        if (nbs.size() == 1) {
            return b.getAtom1().getPosition().subtractBy( b.getAtom2().getPosition() ).createArbitraryOrtho();
        }

        Vector3 d1 = (center.subtractBy( nbs.get(0).getPosition()));
        Vector3 d2 = (center.subtractBy( nbs.get(1).getPosition()));
        Vector3 normal = Vector3.cross( d1, d2 );

        // Fall back if the three atoms are close to linear
        if (normal.sqrLength() < 1e-2) {
            return d1.createArbitraryOrtho();
        }

        return Vector3.cross( normal, b.getAtom1().getPosition().subtractBy( b.getAtom2().getPosition() ) ).normalized();
    }

    protected void renderStickPre(int atomCount, int bondCount, boolean biColor, int divs, OpenGLHelpers.CapStyle capstyleFrom, OpenGLHelpers.CapStyle capstyleTo, int roundDivs) {
        // White front-face specular highlight, drawn through the gl field set by renderStick.
        gl.glMaterialfv(GL_FRONT, GL_SPECULAR, white, 0);
    }

    /**
     * Hook run once at the end of renderStick, after bonds and isolated atoms are drawn.
     */
    protected void renderStickPost() {
    }

    /**
     * Each shown bond becomes one capsule with rounded ends, whatever its order. Tessellation
     * drops with size: up to 100 atoms use 15 sides and 5 cap steps, 101 to 1000 use 6 and 4, and
     * more than 1000 use 5 and 4.
     */
    protected void renderStick( Context3D context3D ) {

        gl = context3D.getGl();

        int divs = 15;
        int roundDivs = 5;

        if (atoms.size() > 100) {
            divs = 6;
            roundDivs = 4;
        }

        if (atoms.size() > 1000) {
            divs = 5;
            roundDivs = 4;
        }
        
        for( Bond b : bonds ) {
                Atom a1 = b.getAtom1();
                Atom a2 = b.getAtom2();
                
                if( !parentMolecule3D.showBond( a1, a2 ) ) {
                    continue;
                }

                Vector3 color1 = getAtomColor(a1);
                Vector3 color2 = getAtomColor(a2);
                Vector3 from = a1.getPosition();
                Vector3 to = a2.getPosition();
            
                drawCapsule( context3D, from, to, STICKS_RADIUS, divs, color1, color2, 1.f, OpenGLHelpers.CapStyle.ROUNDED, OpenGLHelpers.CapStyle.ROUNDED, roundDivs );
                // After a GL error the error is kept via keepLastError and the remaining bonds are
                // skipped.
                if( context3D.inError() ) {
                    context3D.keepLastError();
                    break;
                }
        }
        
        // Isolated atoms are handled with sticks radius spheres:
        if( isolatedAtoms.size() > 0 ) {
            for( Atom a : isolatedAtoms ) {
                if( !parentMolecule3D.showAtom( a ) ) {
                    continue;
                }
                    
                Vector3 color1 = getAtomColor(a);
                // Isolated atoms become stick-radius spheres at refinement 3 via renderStickAtom,
                // which always builds geometry directly rather than through display lists.
                renderStickAtom(color1, a.getPosition(), STICKS_RADIUS, 3);
                if( context3D.inError() ) {
                    context3D.keepLastError();
                    break;
                }
            }
        }            

        renderStickPost();
    }

    /**
     * Relies on the gl field, so it works only after renderStick or renderBiWireframe has set it.
     */
    protected void renderStickAtom(Vector3 color, Vector3 pos, double radius, int refinement ) {
        gl.glColor4fv(color.toFloatArray4(), 0);
        Utils3D.createIcoSphere(gl, pos, radius, refinement);
            
    }
    
    
    /**
     * Render ball and sticks model.
     */
    void renderBallAndStick( Context3D context3D ) {
        // Atoms are drawn first as 0.3-radius spheres, then ring outlines as 0.08 tubes, then
        // bonds by order. Up to 100 atoms use 10 sides and 4 cap steps; above 100, 8 and 3; above
        // 1000, 5 sides; above 5000 the sphere resolution drops from 2 to 1. For example, 1200
        // atoms give 5 sides, 3 cap steps and resolution 2.
        context3D.getGl().glMaterialfv(GL_FRONT, GL_SPECULAR, white, 0);
        // Starts a timing span closed by the labelled Logger.time call at the end of the method.
        Logger.time();

        int divs = 10;
        int roundDivs = 4;        
        
        int resolution = 2;
        if (atoms.size() > 100) {
            resolution = 2;
            divs = 8;
            roundDivs = 3;
        }
        if (atoms.size() > 1000) {
            divs = 5;
        }
        if( atoms.size() > 5000 ){
            resolution = 1;
        }

        // atoms:
        for (Atom a : atoms) {
            if( !parentMolecule3D.showAtom(a) ) {
                continue;
            }
            Vector3 color = getAtomColor(a);
            context3D.getGl().glColor4fv(color.toFloatArray4(), 0);
            createIcoSphere(context3D, a.getPosition(), 0.3, resolution );
            if( context3D.inError() ) {
                context3D.keepLastError();
                break;
            }
        }
        
        
        // rings:
        for( Ring r : rings ) {
                Vector3 center = r.getCenter();
                List<Atom> a = r.getAtoms();
                for( int i = 0; i < a.size(); i++ ) {
                    Vector3 a1p = a.get(i).getPosition();
                    // Each segment has a rounded start and an open end, so consecutive segments
                    // join smoothly at shared points.
                    a1p = Vector3.mix( center, a1p, 0.65 );
                    Vector3 a2p = a.get(( i+1 ) % a.size() ).getPosition();
                    a2p = Vector3.mix( center, a2p, 0.65 );
                    Vector3 color = getAtomColor(null);
                    
                    double radius = 0.08;
                    drawCapsule( context3D, a1p, a2p, radius, divs, color, color, 1.f, OpenGLHelpers.CapStyle.ROUNDED, OpenGLHelpers.CapStyle.NONE, roundDivs );
                }
        }        
        
        // Bonds:
        for (Bond b : bonds) {
            Atom a1 = b.getAtom1();
            Atom a2 = b.getAtom2();
            if( !parentMolecule3D.showBond( a1, a2 ) ) {
                continue;
            }
            
            // Unlike the atom loop, the error check runs before each bond is drawn.
            if( context3D.inError() ) {
                context3D.keepLastError();
                break;
            }
            
            Vector3 color1 = getAtomColor(a1);
            Vector3 color2 = getAtomColor(a2);
            Vector3 from = a1.getPosition();
            Vector3 to = a2.getPosition();
            if (b.getBondType() == Bond.BondType.SINGLE || b.getBondType() == Bond.BondType.AROMATIC) {
                // No caps are needed here: the tube ends sit at atom centres, inside the
                // 0.3-radius atom spheres.
                double radius = 0.13;
                drawCapsule( context3D, from, to, radius, divs, color1, color2, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.NONE, roundDivs );
            } else if (b.getBondType() == Bond.BondType.DOUBLE) {
                double radius = 0.1;
                double stickSpacing = 0.12;
                // Two 0.1 tubes, placed 0.12 to either side of the bond axis along the tangent
                // direction.
                Vector3 offset = getTangentPlaneVector(b);
                offset = offset.multiplyBy( stickSpacing );

                OpenGLHelpers.drawCapsule(context3D.getGl(), from.addBy(offset), to.addBy(offset), radius, divs, color1, color2, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.NONE, roundDivs );

                offset = offset.multiplyBy( -1 );

                drawCapsule(context3D, from.addBy( offset), to.addBy( offset), radius, divs, color1, color2, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.NONE, roundDivs );
            } else if (b.getBondType() == Bond.BondType.TRIPLE) {
                double radius = 0.07;
                double stickSpacing = 0.13;
                Vector3 offset = getTangentPlaneVector(b);
                offset = offset.multiplyBy( stickSpacing );

                // The central tube of a triple bond always uses 10 sides, while the two offset
                // tubes use divs.
                drawCapsule(context3D, from, to, radius, 10, color1, color2, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.NONE, roundDivs );

                drawCapsule(context3D, from.addBy( offset), to.addBy( offset), radius, divs, color1, color2, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.NONE, roundDivs );

                offset = offset.multiplyBy( -1 );
                drawCapsule(context3D, from.addBy( offset), to.addBy( offset), radius, divs, color1, color2, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.NONE, roundDivs );
            } else if( b.getBondType() == Bond.BondType.DELOCALIZED ) {
                // The dashed side is three short rounded capsules at 0 to 0.25, 0.4 to 0.6 and
                // 0.75 to 1 of t; only the middle dash blends the two colours. The opposite side
                // is a solid 0.1 tube.
                double stickDoubleBondSpacing = 0.12;
                double delocWidth = 0.08;
                Vector3 offset = getTangentPlaneVector(b);
                offset = offset.multiplyBy( stickDoubleBondSpacing );
                Vector3 t = to.subtractBy(from);

                drawCapsule(context3D, from.addBy( offset), from.addBy( t, 0.25 ).addBy( offset ), delocWidth, divs, color1, color1, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.ROUNDED, roundDivs );
                drawCapsule(context3D, from.addBy( t, 0.4 ).addBy( offset ), from.addBy( t, 0.6 ).addBy( offset ), delocWidth, 10, color1, color2, 1.f, OpenGLHelpers.CapStyle.ROUNDED, OpenGLHelpers.CapStyle.ROUNDED, roundDivs );
                drawCapsule(context3D, from.addBy( t, 0.75 ).addBy( offset ), to.addBy( offset ), delocWidth, divs, color2, color2, 1.f, OpenGLHelpers.CapStyle.ROUNDED, OpenGLHelpers.CapStyle.NONE, roundDivs );

                offset = offset.multiplyBy( -1 );
                drawCapsule(context3D, from.addBy( offset), to.addBy( offset), 0.1, divs, color1, color2, 1.f, OpenGLHelpers.CapStyle.NONE, OpenGLHelpers.CapStyle.NONE, 4 );
            }
        }
        Logger.time("renderBallAndStick: " + atoms.size() + " atoms, " + bonds.size() + " bonds.");
    }

    private void drawCapsule( Context3D context3d, Vector3 from, Vector3 to, double radius, int divs, Vector3 color1, Vector3 color2, float alpha, OpenGLHelpers.CapStyle capStyleFrom, OpenGLHelpers.CapStyle capStyleTo, int roundDivs ) {
        // The display-list path positions shared unit geometry. It translates to from and rotates
        // the Z axis onto the bond direction. It then scales by radius and stretches Z so that one
        // Z unit equals half the bond length. The two cylinder calls, one unit apart, therefore
        // cover the halves in color1 and color2.
        if( context3d.useNestedDisplayLists() ) {
            // Create cylinder with ends along the Z-axis:
            // Rotation / translation:
            Vector3 dir = to.subtractBy( from ).normalized();
            double length = Math.sqrt( Vector3.sqrLength( from, to ) );
            double cosAngle = dir.getZ();
            Vector3 rotationAxis = Vector3.cross( Vector3.Z, dir );
            // glRotatef takes degrees, hence the conversion from the acos result on the next
            // lines.
            double angle = Math.acos( cosAngle );
            // When the Z × dir cross product is nearly zero, no usable axis exists, so the
            // rotation is dropped.
            if( rotationAxis.sqrLength() < 0.0001 ) {
                rotationAxis = Vector3.X;
                angle = 0;
            }
            rotationAxis = rotationAxis.normalized();
            context3d.getGl().glPushMatrix();
            context3d.getGl().glTranslatef( (float)from.getX(), (float)from.getY(), (float)from.getZ() );
            context3d.getGl().glRotatef( (float)( angle * 360 / (Math.PI * 2 ) ), (float)rotationAxis.x(), (float)rotationAxis.y(), (float)rotationAxis.z() );

            OpenGLHelpers.glColor3(context3d.getGl(), color1 );
            context3d.getGl().glScalef( (float)radius, (float)radius, (float)radius );

            if( capStyleFrom != OpenGLHelpers.CapStyle.NONE ) {
                if( capStyleFrom == OpenGLHelpers.CapStyle.ROUNDED ) {
                    context3d.getGl().glCallList( context3d.getRoundedcapList() );
                } else if( capStyleFrom == OpenGLHelpers.CapStyle.FLAT ) {
                    context3d.getGl().glCallList( context3d.getFlatcapList() );
                }
            }

            // Combined with the radius scale, one Z unit becomes length/2. For example, length 1.5
            // and radius 0.15 give 0.15 × 5 = 0.75.
            context3d.getGl().glScalef( 1, 1, (float)( length / ( 2 * radius ) ) );
            context3d.getGl().glCallList( context3d.getCylinderList() );
            context3d.getGl().glTranslatef( 0, 0, 1 );
            OpenGLHelpers.glColor3(context3d.getGl(), color2 );
            context3d.getGl().glCallList( context3d.getCylinderList() );
            context3d.getGl().glTranslatef( 0, 0, 1 );
            // Undoes the Z stretch back to radius scale and negates Z, so the cap list drawn next
            // faces outward from the far end.
            context3d.getGl().glScalef( 1, 1, -(float)( 2 * radius / length ) );

            // The end cap is mirrored, so the winding order is flipped while drawing it
            if( capStyleTo != OpenGLHelpers.CapStyle.NONE ) {
                context3d.getGl().glFrontFace( GL_CW );
                if( capStyleTo == OpenGLHelpers.CapStyle.ROUNDED ) {
                    context3d.getGl().glCallList( context3d.getRoundedcapList() );
                } else if( capStyleTo == OpenGLHelpers.CapStyle.FLAT ) {
                    context3d.getGl().glCallList( context3d.getFlatcapList() );
                }
                context3d.getGl().glFrontFace( GL_CCW );
            }
            
            context3d.getGl().glPopMatrix();
        } else {
            // Without nested lists, the capsule geometry is built on each call, using the given
            // sides, alpha and cap steps.
            OpenGLHelpers.drawCapsule(context3d.getGl(), from, to, radius, divs, color1, color2, alpha, capStyleFrom, capStyleTo, roundDivs );
        }
        
    }
        
        
    /**
     * Unshaded red points for shown atoms and green lines for shown bonds, ignoring the colour
     * scheme and bond order.
     */
    void renderWireframe(Context3D context3D) {
        context3D.getGl().glDisable(GL_LIGHTING);
        context3D.getGl().glDisable(GL_COLOR_MATERIAL);
        context3D.getGl().glBegin(GL_POINTS);
        context3D.getGl().glColor3fv(red, 0);
        for (Atom a : atoms) {
            if( !parentMolecule3D.showAtom(a) ) {
                continue;
            }
            context3D.getGl().glVertex3f((float) a.getPosition().getX(), (float) a.getPosition().getY(), (float) a.getPosition().getZ());
        }
        context3D.getGl().glEnd();

        context3D.getGl().glBegin(GL_LINES);
        for (Bond b : bonds) {
            context3D.getGl().glColor3fv(green, 0);
            Atom a1 = b.getAtom1();
            Atom a2 = b.getAtom2();
            if( !parentMolecule3D.showBond( a1, a2 ) ) {
                continue;
            }
            context3D.getGl().glVertex3f((float) a1.getPosition().getX(), (float) a1.getPosition().getY(), (float) a1.getPosition().getZ());
            context3D.getGl().glVertex3f((float) a2.getPosition().getX(), (float) a2.getPosition().getY(), (float) a2.getPosition().getZ());
            // Leaves the loop on error; glEnd and the lighting restore after the loop still run.
            if( context3D.inError() ) {
                context3D.keepLastError();
                break;
            }
        }

        context3D.getGl().glEnd();
        context3D.getGl().glEnable(GL_LIGHTING);
        context3D.getGl().glEnable(GL_COLOR_MATERIAL);
    }


    /**
     * One sphere per shown atom, scaled to its element's van der Waals radius. Resolution 2 is
     * used up to 1200 atoms, 1 up to 5000 and 0 above that.
     */
    void renderCPK(Context3D context3D) {
        context3D.getGl().glMaterialfv(GL_FRONT, GL_SPECULAR, white, 0);
        // Makes the following glColor calls set ambient and diffuse material on both faces.
        context3D.getGl().glColorMaterial(GL_FRONT_AND_BACK, GL_AMBIENT_AND_DIFFUSE);
        int resolution = 2;
        if (atoms.size() > 400) {
            resolution = 2;
        }
        if (atoms.size() > 1200) {
            resolution = 1;
        }
        if( atoms.size() > 5000 ){
            resolution = 0;
        }
        for (Atom a : atoms) {
            if( !parentMolecule3D.showAtom(a) ) {
                continue;
            }
            Vector3 c = getAtomColor(a);
            context3D.getGl().glColor4fv(c.toFloatArray4(), 0);
            float scale = (float) a.getElement().getVdwRadius();
            createIcoSphere(context3D, a.getPosition(), scale, resolution );
            if( context3D.inError() ) {
                context3D.keepLastError();
                break;
            }
        }
        
    }

    /**
     * With nested lists, a prebuilt unit sphere list is translated and scaled; only resolutions 0,
     * 1 and 2 exist there and any other value throws. Otherwise the resolution goes straight to
     * Utils3D.
     */
    private void createIcoSphere( Context3D context, Vector3 pos, double scale, int resolution ) {
        GL2 gl2 = context.getGl();
        if( context.useNestedDisplayLists() ) {
            gl2.glPushMatrix();
            gl2.glTranslatef((float) pos.getX(), (float) pos.getY(), (float) pos.getZ());
            gl2.glScalef((float) scale, (float) scale, (float) scale);
            switch( resolution ) {
                case 0:
                    gl2.glCallList(context.getIcoDisplayList0());
                    break;
                case 1:
                    gl2.glCallList(context.getIcoDisplayList1());
                    break;
                case 2:
                    gl2.glCallList(context.getIcoDisplayList2());
                    break;
                default: 
                    throw new IllegalArgumentException( "Only resolution 1,2,3 supported." );
            }
            gl2.glPopMatrix();
        } else {
            Utils3D.createIcoSphere(gl2, pos, scale, resolution );
        }
    }

    private Vector3 getAtomColor(Atom a) {
        // With the temperature scheme, hydrogens take the color of their single heavy neighbour
        if ( colorScheme == ColorScheme.TEMPERATURE && a != null && a.isH() ) {
            Molecule m = parentMolecule3D.getMoleculeForAtom(a);
            List<Atom> heavyNeighbours = m.getHeavyNeighboursCached(a);
            // A hydrogen with no heavy neighbour or with several gets Vector3.ZERO instead.
            if ( heavyNeighbours.size() == 1 ) {
                return colorScheme.getColor(heavyNeighbours.get(0), parentMolecule3D.getColorID() );
            } else {
                return Vector3.ZERO;
            }
        } else {
            // All non-hydrogen atoms, every scheme other than TEMPERATURE, and null (used for
            // rings) go straight to the scheme with the parent's colour ID.
            return colorScheme.getColor(a, parentMolecule3D.getColorID() );
        }
    }

    public List<Atom> getAtoms() {
        // Returns the list held by the renderer, not a copy.
        return atoms;
    }

    public void setColorScheme( ColorScheme colorScheme ) {
        if( colorScheme != this.colorScheme ) {
        }
        // Must be set before the first render call; every colour lookup goes through this field.
        this.colorScheme = colorScheme;
    }

}
