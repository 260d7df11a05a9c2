/*
 * Draws dashed lines for hydrogen bonds and potential hydrogen bonds, together with a context
 * molecule of surrounding atoms, and hides itself when a related object is hidden. Each static
 * factory creates the instance first and then gathers a set of context atoms, either through
 * SelectionTools, which receives the new instance, or from two atoms' neighbourhoods. It wraps
 * that set in a wireframe Molecule3D and attaches both through setContextMolecule. Bond lines are
 * stored in bonds, and rendering and bounds use only those lines. Visibility combines the
 * inherited flag with the last known visibility of dependence.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.UniformGrid;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.zalvevio.api.structure.viewer.editors.SelectionTools;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Interactions3D extends Selection3D implements EventListener<AbstractObject3D.VisibilityChangedEvent>
{
    public static final Vector3 DEFAULT_HYDROGEN_BOND_COLOR = new Vector3(0.3,0.4,1.0);
    private static final Vector3 POTENTIAL_HYDROGEN_BOND_COLOR = new Vector3(1.0, 0.9, 0.2);
    private static final QuickStyle DEFAULT_CONTEXT_VISUALIZATION_STYLE = QuickStyle.WIREFRAME;

    /**
     * Read when each bond is added, so changing it later leaves existing lines in their old
     * colour.
     */
    private Vector3 hydrogenBondColor = DEFAULT_HYDROGEN_BOND_COLOR;

    private Object3D dependence; // Related object that these interactions are associated with; may be null

    public enum HydrogenBondLines {
        INCLUDE,
        EXCLUDE
    }

    public enum NearbyAtoms {
        HYDROGEN_NEIGHBORS,
        STERIC_NEIGHBORS,
        NO_NEIGHBORS
    }

    /**
     * Reset to true by setVisible and refreshed from dependence on every visibility event.
     */
    private boolean dependenciesVisibleState = true;
    private List<StippledLine> bonds = new ArrayList<>();

    public Interactions3D(Object3D dependence) {
        this.dependence = dependence;
        alpha = 1.0f;
    }

    public void setHydrogenBondColor(Vector3 color) {
        this.hydrogenBondColor = color;
    }

    /**
     * Sets the context molecule and the context atoms it was generated from.
     */
    public void setContextMolecule(Molecule3D molecule, Set<SelectableAtom> context) {
        // Selection and context molecule are both built from the same atom set.
        setSelection(context);
        setMolecule3D(molecule);
    }

    public static Interactions3D createHydrogenBondInteractions(Molecule3D m3d, UniformGrid<MoleculeAtom> hydrogenGrid, Set<ProjectItem> dependentItems, Set<Atom>  watchedAtoms, Vector3 color) {
        Interactions3D h3d = new Interactions3D(m3d);
        // Set before the lookup that receives h3d, so any line it adds through addHydrogenBond
        // gets this colour.
        h3d.setHydrogenBondColor(color);
        Set<SelectableAtom> context = SelectionTools.getHydrogenInteractions(m3d.getAtoms(AtomContainer.Visibility.ALL), hydrogenGrid, h3d, dependentItems, watchedAtoms);
        Molecule3D context3D = Molecule3D.createMolecule3D("HydrogenBond3D context molecule", context);
        // Shows the context atoms in wireframe.
        context3D.setState(DEFAULT_CONTEXT_VISUALIZATION_STYLE, QuickStyleState.ON);
        h3d.setContextMolecule(context3D, context);
        return h3d;
    }

    public static Interactions3D create(Molecule3D m3d, UniformGrid<MoleculeAtom> hydrogenGrid, UniformGrid<MoleculeAtom> stericGrid, HydrogenBondLines bondOptions, NearbyAtoms nearbyAtoms, Set<ProjectItem> dependentItems) {
        Interactions3D h3d = new Interactions3D(m3d);
        // Fixes the potential-bond flag to false; the list-based overload lets the caller choose
        // it.
        Set<SelectableAtom> context = SelectionTools.getNearbyAtomAndHydrogenBonds(m3d, m3d.getAtoms(AtomContainer.Visibility.ALL), hydrogenGrid, stericGrid, bondOptions, nearbyAtoms, h3d, false, dependentItems);
        Molecule3D context3D = Molecule3D.createMolecule3D("HydrogenBond3D context molecule", context);
        context3D.setState(DEFAULT_CONTEXT_VISUALIZATION_STYLE, QuickStyleState.ON);
        h3d.setContextMolecule(context3D, context);
        return h3d;
    }

    /**
     * Create an Interactions3D object that contains nearby atoms and hydrogen bonds (according to the supplied options)
     * @param atoms                         A list with the atoms to center
     * @param showPotentialHydrogenBonds    Whether potential hydrogen bonds should also be drawn
     * @return                              Interactions3D object
     */
    public static Interactions3D create(List<MoleculeAtom> atoms, UniformGrid<MoleculeAtom> hydrogenGrid, UniformGrid<MoleculeAtom> stericGrid, HydrogenBondLines bondOptions, NearbyAtoms nearbyAtoms, boolean showPotentialHydrogenBonds) {
        // With no dependence the display name stays "Interactions", and visibility events leave
        // dependenciesVisibleState unchanged.
        Interactions3D h3d = new Interactions3D(null);
        Set<SelectableAtom> context = SelectionTools.getNearbyAtomAndHydrogenBonds(null, atoms, hydrogenGrid, stericGrid, bondOptions, nearbyAtoms, h3d, showPotentialHydrogenBonds, null);
        Molecule3D context3D = Molecule3D.createMolecule3D("HydrogenBond3D context molecule", context);
        context3D.setState(DEFAULT_CONTEXT_VISUALIZATION_STYLE, QuickStyleState.ON);
        h3d.setContextMolecule(context3D, context);
        return h3d;
    }

    public static Interactions3D createForIntermolecularBond(Molecule molecule1, Atom atom1, Molecule molecule2, Atom atom2) {
        Interactions3D h3d = new Interactions3D(null);
        // A HashSet, so atoms found in both neighbourhoods collapse according to SelectableAtom
        // equality. No bond lines are added here.
        Set<SelectableAtom> context = new HashSet<>();
        List<Atom> nbs1 = molecule1.getAtomNeighborhood(atom1);
        for (Atom ca : nbs1) {
            context.add(new SelectableAtom(ca, molecule1));
        }
        List<Atom> nbs2 = molecule2.getAtomNeighborhood(atom2);
        for (Atom ca : nbs2) {
            context.add(new SelectableAtom(ca, molecule2));
        }
        Molecule3D context3D = Molecule3D.createMolecule3D("Intermolecular Bond Context Molecule", context);
        context3D.setState(DEFAULT_CONTEXT_VISUALIZATION_STYLE, QuickStyleState.ON);
        h3d.setContextMolecule(context3D, context);
        return h3d;
    }

    public void addHydrogenBond(Vector3 from, Vector3 to) {
        bonds.add(new StippledLine(from, to, hydrogenBondColor));
    }

    public void addPotentialHydrogenBond(Vector3 from, Vector3 to) {
        bonds.add(new StippledLine(from, to, POTENTIAL_HYDROGEN_BOND_COLOR));
    }

    @Override
    public String getDisplayName() {
        if (dependence == null) {
            return "Interactions";
        } else {
            // For example, a dependence displayed as "Ligand" gives "Bonds for Ligand".
            return String.format("Bonds for %s", dependence.getDisplayName());
        }
    }

    public String toString() {
        return getDisplayName();
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        GL2 gl = context3D.getGl();
        // Lighting and colour material are turned off so each line shows its flat colour. Both are
        // switched back on afterwards regardless of their prior state.
        gl.glDisable(GL2.GL_LIGHTING);
        gl.glDisable(GL2.GL_COLOR_MATERIAL);

        for (StippledLine l : bonds) {
            OpenGLHelpers.glColor4(context3D.getGl(), l.getColor(), 1.0f);
            l.draw(gl);
        }

        gl.glEnable(GL2.GL_LIGHTING);
        gl.glEnable(GL2.GL_COLOR_MATERIAL);
    }

    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        if (onlyVisibleObjects && !isVisible()) {
            return null;
        }
        // With no bonds the box is returned as constructed, with no points added.
        BoundingBox bb = new BoundingBox();
        for (StippledLine l : bonds) {
            bb.expandBoundingBox(l.getFrom());
            bb.expandBoundingBox(l.getTo());
        }
        return bb;
    }

    @Override
    public boolean isVisible() {
        // Hidden when either the inherited flag is off or the dependence was last reported hidden.
        return super.isVisible() && dependenciesVisibleState;
    }

    @Override
    public void setVisible(boolean state) {
        // An explicit call overrides a hidden dependence until the next visibility event arrives.
        dependenciesVisibleState = true;
        super.setVisible(state);
    }

    @Override
    public void eventReceived(VisibilityChangedEvent event) {
        // The event's contents are not read; the dependence is queried directly.
        if (dependence != null) {
            dependenciesVisibleState = dependence.isVisible();
        }

    }

    private static class StippledLine {
        private Vector3 from;
        private Vector3 to;
        private Vector3 color;

        private StippledLine(Vector3 from, Vector3 to, Vector3 color) {
            this.from = from;
            this.to = to;
            this.color = color;
        }

        public Vector3 getColor() {
            return color;
        }

        private Vector3 getFrom() {
            return from;
        }

        private Vector3 getTo() {
            return to;
        }



        /**
         * GL_LINES joins vertices in pairs, giving dashes at fractions 0–0.25, 0.4–0.5, 0.5–0.6
         * and 0.75–1 of the span. For a 4-unit line that is dashes of 1, 0.8 (two touching pieces)
         * and 1, separated by gaps of 0.6.
         */
        private void draw(GL2 gl) {

            Vector3 t = to.subtractBy(from);
            gl.glBegin(GL2.GL_LINES);

            OpenGLHelpers.glVertex3(gl, from);
            OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.25));
            OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.4));
            OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.5));
            OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.5));
            OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.6));
            OpenGLHelpers.glVertex3(gl, from.addBy(t, 0.75));
            OpenGLHelpers.glVertex3(gl, to);
            gl.glEnd();
        }
    }
}
