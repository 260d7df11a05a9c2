/*
 * Keeps a set of selected atoms and draws them two ways. Their positions are stored as a list of
 * centers, which feed the selection count, a lazily built bounding box and the highlighted points.
 * A wrapped Molecule3D, built from the selection plus each atom's neighbourhood, draws the styled
 * form. setSelection replaces both and queues the old Molecule3D so render can release its OpenGL
 * resources. updateMolecule reacts to structure events and sets rebuildSelection, which render
 * applies through updateGeometry before drawing. Most styling, surface and picking calls go to the
 * Molecule3D when there is one, and setState makes this a standalone styled object that is no
 * longer the current selection.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.BondOrderChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.HybridizationChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.HydrogenAddedEvent;
import com.zalvevio.api.structure.base.datatypes.events.HydrogenDeletedEvent;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.zalvevio.api.structure.viewer.editors.PropertyDisplayer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A selection of atoms.
 * 
 * <p>
 * Updating a selection happens through setSelection and updateGeometry.
 * 
 * <p>
 * The selected atoms are rendered as points; a Molecule3D holding the
 * selection (possibly expanded with neighbouring atoms) handles the styled
 * representation.
 */
public class Selection3D extends AbstractObject3D implements AtomContainer, ColorSchemeSupport, SurfaceColorSchemeSupport, LabelColorSupport {
    /**
     * Selections with fewer atoms than this get their neighbourhood atoms added in
     * createExpandedSet, so 2999 atoms are expanded and 3000 are used as given.
     */
    private final static int SHOW_CONTEXT_ATOM_THRESHOLD = 3000;

    /**
     * Positions of the selected atoms, taken in updateCenters; null until a selection is set,
     * which makes the count zero and the bounding box null.
     */
    protected List<Vector3> centers;
    protected Molecule3D molecule3D;
    /**
     * True while this object is the live selection: it controls point drawing, the display name,
     * which atoms getAtoms reports and whether updateGeometry expands the set.
     */
    protected boolean isCurrentSelection = true;
    private Set<SelectableAtom> selection;
    private BoundingBox boundingBox;

    private ColorScheme colorScheme = ColorScheme.ELEMENT;
    private String customName;
    /**
     * Molecule3D objects replaced by setSelection, held until the next render call can release
     * their OpenGL resources with a Context3D at hand.
     */
    private List<Object3D> deletedSubobjects = new ArrayList<Object3D>();
    /**
     * Set by updateMolecule on hydrogen events and cleared by render after it rebuilds the
     * geometry.
     */
    private boolean rebuildSelection;
    private Color lastCustomColor;



    public Selection3D() {
        alpha = 0.5f;
    }

    /**
     * Get list of selected atoms. If context atoms are present, then include
     * them if parameter:{@code includeContext} is set to {@code true}.
     * 
     * @param includeContext
     *            to include context atoms in the result
     * @return list of moleculeAtoms.
     */
    public List<MoleculeAtom> getMoleculeAtoms(boolean includeContext) {

        List<MoleculeAtom> as = new ArrayList<MoleculeAtom>();
        // With context, the atoms come from the wrapped molecule's selectable atoms, so they
        // include neighbourhood atoms; otherwise only the selected set is used. A new MoleculeAtom
        // is made for each entry on every call.
        if (includeContext && molecule3D != null) {
            for (SelectableAtom sa : molecule3D.getSelectableAtoms(true)) {
                as.add(new MoleculeAtom(sa.getMolecule(), sa.getAtom()));
            }
        } else {
            for (SelectableAtom sa : selection) {
                as.add(new MoleculeAtom(sa.getMolecule(), sa.getAtom()));
            }
        }
        return as;
    }



    public List<Atom> getAtoms() {
        List<Atom> atoms = new ArrayList<Atom>();
        for (SelectableAtom a : selection) {
            atoms.add(a.getAtom());
        }
        return atoms;
    }

    /**
     * Get the number of selection atoms.
     * 
     * @return count.
     */
    public int getSelectionCount() {
        // Counts centers rather than the selection set, so the result only changes after
        // updateCenters runs.
        if (centers == null) {
            return 0;
        }
        return centers.size();
    }

    /**
     * Get the number of selection atoms including any context atoms.
     * 
     * @return count.
     */
    public int getExpandedSelectionCount() {
        // The Molecule3D's atom list includes context atoms; without it the plain count is the
        // only answer.
        if (molecule3D == null) {
            return getSelectionCount();
        }
        return molecule3D.getAtoms().size();

    }



    public void setMolecule3D(Molecule3D representation) {
        this.molecule3D = representation;
    }

    public Molecule3D getMolecule3D() {
        return molecule3D;
    }

    public void setName(String name) {
        customName = name;
    }


    /**
     * Handle molecular structure events.
     * 
     * @param mce
     *            the event
     * @return {@code true} if updating the structure can commence.
     */
    public boolean updateMolecule(MoleculeChangedEvent mce) {

        // The first selected atom in the event's molecule decides the result. Other hydrogen
        // events set the rebuild flag and keep scanning, and false means no selected atom belongs
        // to the event's molecule or only the rebuild flag was set.
        Iterator<SelectableAtom> iterator = selection.iterator();
        while (iterator.hasNext()) {
            SelectableAtom sa = iterator.next();

            if (sa.getMolecule() == mce.getMolecule()) {

                
                if (mce instanceof BondOrderChangedEvent) {
                    // A bond order change only needs a redraw of the molecule, so the caller is
                    // told not to go on.
                    setDirty(); // update the molecule3d
                    return false;
                    
                } else if (mce instanceof HybridizationChangedEvent) {
                    setDirty();
                    return false; // molecule3d must be updated, but not the bounding box or anything like that
                    
                } else if (mce instanceof HydrogenAddedEvent) {
                    HydrogenAddedEvent hde = (HydrogenAddedEvent) mce;
                    
                    if (sa.getAtom() == hde.getHeavyParent()) {
                        // Returning right after the add keeps the iterator from being advanced
                        // once the set has changed outside it.
                        selection.add(new SelectableAtom(hde.getNewHydrogen(),hde.getMolecule()));
                        rebuildSelection = true;
                        setDirty();
                        return false;
                    } else {
                        rebuildSelection = true;
                        setDirty();
                    }
                    
                } else if (mce instanceof HydrogenDeletedEvent) {

                    HydrogenDeletedEvent hdd = (HydrogenDeletedEvent) mce;
                    
                    if (sa.getAtom() == hdd.getDeletedHydrogen()) {
                        // Removing through the iterator is the only way the loop can drop the
                        // deleted hydrogen without breaking iteration.
                        iterator.remove();
                        rebuildSelection = true;
                        setDirty();
                        return false;
                    } else {
                        rebuildSelection = true;
                        setDirty();
                    }
                    
                } else  {
                    // Any other event type that touches a selected atom's molecule returns true,
                    // so the caller may go on with its structural update.
                    return true;
                }
            }
        }

        return false;
    }
    
 
 
    
    @Override
    public String toString() {
        // The identity hash tells apart selections that share a display name.
        return "Selection3D:" + getDisplayName() + " " + System.identityHashCode(this);

    }

    @Override
    public void releaseOpenGLResources(Context3D context3D) {
        super.releaseOpenGLResources(context3D);
        if (molecule3D != null) {
            molecule3D.releaseOpenGLResources(context3D);
        }
    }

    @Override
    public void addToTransparentObjects(List<Object3D> transparentObjects) {
        if (isVisible()) {

            // The wrapped molecule goes into the list before the selection itself, and nothing is
            // added while hidden.
            if (molecule3D != null) {
                molecule3D.addToTransparentObjects(transparentObjects);
            }
            transparentObjects.add(this);
        }
    }

    @Override
    public void setColorScheme(ColorScheme cs) {
        this.colorScheme = cs;
        Vector3 c = cs.getCustomColor();
        // The custom colour is remembered only when the scheme has one; otherwise the earlier
        // colour is kept.
        if (c != null) {
            this.lastCustomColor = Vector3.toColor(c);
        }
        if (molecule3D != null) {
            molecule3D.setColorScheme(cs);
        }
    }

    @Override
    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    @Override
    public void hydrogenViewChanged() {
        if (molecule3D != null) {
            molecule3D.hydrogenViewChanged();
            // The dirty flag is set only when there is a wrapped molecule to update.
            dirty = true;
        }
    }

    @Override
    public void setSurfaceColorScheme(ColorScheme cs) {
        if (molecule3D != null) {
            molecule3D.setSurfaceColorScheme(cs);
        }
    }

    @Override
    public void setSurfaceAlpha(float alpha) {
        if (molecule3D != null) {
            molecule3D.setSurfaceAlpha(alpha);
        }
    }

    @Override
    public float getSurfaceAlpha() {
        if (molecule3D != null) {
            return molecule3D.getSurfaceAlpha();
        }
        // Without a wrapped molecule the surface counts as fully opaque, and the scheme and label
        // colour below are null.
        return 1.0f;
    }

    @Override
    public ColorScheme getSurfaceColorScheme() {
        if (molecule3D != null) {
            return molecule3D.getSurfaceColorScheme();
        }
        return null;
    }

    @Override
    public void setLabelColor(Vector3 color) {
        if (molecule3D != null) {
            molecule3D.setLabelColor(color);
        }

    }

    @Override
    public Vector3 getLabelColor() {
        if (molecule3D != null) {
            return molecule3D.getLabelColor();
        }
        return null;
    }

    @Override
    public void displayProperty(PropertyDisplayer propertyDisplayer) {

        if (selection == null) {
            return;
        }

        // Sizes one to four show atom details, distance, angle or dihedral; an empty selection
        // matches no branch and displays nothing.
        if (selection.size() == 1) {
            SelectableAtom first = selection.iterator().next();
            propertyDisplayer.display("<b>Atom selection (1 atom)</b>", first.getAtom().toPropertyHTML(first.getMolecule()));
        } else if (selection.size() == 2) {
            // Copying gives indexed access. The order is the set's iteration order, so which atom
            // comes first is not fixed.
            List<SelectableAtom> l = new ArrayList<SelectableAtom>(selection);
            Atom a1 = l.get(0).getAtom();
            Atom a2 = l.get(1).getAtom();

            // The distance is the root of the squared length; positions (0,0,0) and (1.5,0,0) show
            // "Distance: 1.500 Å".
            double dist = Math.sqrt(Vector3.sqrLength(a1.getPosition(), a2.getPosition()));

            Molecule m = l.get(0).getMolecule();
            // The bond is looked up in the first atom's molecule only.
            Bond b = m.getBondBetween(a1, a2);

            if (b != null) {
                propertyDisplayer.display("<b>Atom selection (" + b.getBondType().getDisplayString() + " bond)</b>", String.format("Distance: %.3f \u00c5", dist));
            } else {
                propertyDisplayer.display("<b>Atom selection (2 atoms)</b>", String.format("Distance: %.3f \u00c5", dist));
            }
        } else if (selection.size() == 3) {
            List<Atom> l = new ArrayList<Atom>(3);
            for (SelectableAtom sa : selection) {
                l.add(sa.getAtom());
            }
            // The atoms are passed as second, first, third in iteration order.
            String s = AtomUtils.getAngleDegreesAsPropertyString(l.get(1), l.get(0), l.get(2));
            propertyDisplayer.display("<b>Atom selection (3 atoms)</b>", String.format("%s", s));
        } else if (selection.size() == 4) {
            List<Atom> l = new ArrayList<Atom>(4);
            for (SelectableAtom sa : selection) {
                l.add(sa.getAtom());
            }
            String s = AtomUtils.getTorsionAngleDegreesAsPropertyString(l.get(0), l.get(1), l.get(2), l.get(3));
            propertyDisplayer.display("<b>Atom selection (4 atoms)</b>", s);
        } else if (selection.size() > 1) {

            propertyDisplayer.display(String.format("<b>Atom selection (%s atoms)</b>", selection.size()), "Select one atom for details.<br>Select two atoms for distance.<br>Select three atoms for angle.<br>Select four atoms for dihedral angle.");
        }
    }

    @Override
    public String getDisplayName() {
        if (customName != null) {
            return customName;
        }

        // The count starts at the wrapped molecule's atoms, including context, and for the current
        // selection is replaced by the number of centers. Two selected atoms give a pluralized "2
        // atom" name wrapped as "Current (...)".
        int count = 0;
        if (molecule3D != null) {
            count = molecule3D.getAtoms().size();
        }

        if (isCurrentSelection() && centers != null) {
            count = centers.size();
        }

        String name = TextUtils.pluralize("%s atom(s)", count);
        return isCurrentSelection() ? String.format("Current (%s)", name) : name;
    }

    public void setSelection(Set<SelectableAtom> set) {
        this.selection = set;
        // Centers are refreshed before the molecule is rebuilt, so the count and bounding box
        // match the new set.
        updateCenters(set);

        if (molecule3D != null) {
            // The old molecule is queued rather than released here, because releasing needs the
            // Context3D that only render provides.
            deletedSubobjects.add(molecule3D);
            molecule3D = null;
        }
        this.molecule3D = Molecule3D.createMolecule3D("", createExpandedSet(set));
        // The new representation starts in wireframe and has this selection as its parent.
        molecule3D.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
        molecule3D.setParent(this);
        setDirty();
    }

    private void updateCenters(Set<SelectableAtom> set) {
        centers = new ArrayList<Vector3>();
        // Clearing the box makes getBoundingBox rebuild it from the new centers.
        boundingBox = null;
        for (SelectableAtom s : set) {
            centers.add(s.getPosition());
        }
    }

    /**
     * The wrapped molecule is updated in place, so it must already exist, as after setSelection or
     * setState. render passes isCurrentSelection as expand.
     */
    public void updateGeometry(Set<SelectableAtom> set, boolean expand) {
        this.selection = set;
        updateCenters(set);

        Set<SelectableAtom> expandedSet = createExpandedSet(set);
        if (expand) {
            expandedSet = createExpandedSet(set);
        } else {
            expandedSet = set;
        }

        List<Atom> atoms = new ArrayList<Atom>();
        List<Bond> bonds = new ArrayList<Bond>(atoms.size());
        // The atom and bond lists are filled by the call, and the returned molecules are used to
        // rebuild the atom map.
        Set<Molecule> molecules = Molecule3D.findAtomAndBondsFromSelection(expandedSet, atoms, bonds);

        molecule3D.setNewGeometry(atoms, bonds, Collections.emptyList());
        molecule3D.updateAtomMap(molecules, expandedSet);
    }

    private Set<SelectableAtom> createExpandedSet(Set<SelectableAtom> set) {
        Set<SelectableAtom> expandedSet;
        // Below the threshold, each selected atom's neighbourhood from its own molecule is added,
        // keeping its owner; a null neighbourhood adds nothing. Above it, the same set instance is
        // returned.
        if (set.size() < SHOW_CONTEXT_ATOM_THRESHOLD) {
            expandedSet = new HashSet<SelectableAtom>();
            for (SelectableAtom s : set) {
                List<Atom> as = s.getMolecule().getAtomNeighborhood(s.getAtom());
                if (as != null) {
                    for (Atom a : as) {
                        expandedSet.add(new SelectableAtom(a, s.getMolecule(), s.getOwner()));
                    }
                }
            }
        } else {
            expandedSet = set;
        }
        return expandedSet;
    }

    /**
     * Get the bounding box for the selection.
     * 
     * <p>
     * This may not take emphasized or de-emphasized atoms in contexts into
     * account.
     * 
     * @param onlyVisibleObjects
     *            whether or not to only apply the visible objects when
     *            calculating the bounding box .
     * @return the enclosing box.
     */
    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        // The box is built once from the centers and cached until updateCenters clears it; it
        // stays null before any selection, whatever the argument.
        if (boundingBox == null & centers != null) {
            boundingBox = BoundingBox.createFromList(centers);
        }
        return boundingBox;
    }

    public boolean isCurrentSelection() {
        return isCurrentSelection;
    }

    @Override
    public ShaderType getShaderHint() {
        return ShaderType.NONE;
    }

    @Override
    public void render(Context3D context3D, AlphaType alphaType) {

        // Geometry is rebuilt before anything is drawn so the frame shows the current hydrogens.
        if (rebuildSelection) {
            if (molecule3D != null) {
                molecule3D.setDirty();

            }

            updateGeometry(selection, isCurrentSelection());
            rebuildSelection = false;
        }

        // Replaced molecules are released here on every frame, after which the queue is emptied.
        for (Object3D o : deletedSubobjects) {
            o.releaseOpenGLResources(context3D);
        }

        deletedSubobjects.clear();

        // In the opaque-only pass there is nothing to draw without a wrapped molecule.
        if (molecule3D == null && alphaType == AlphaType.ONLY_OPAQUE) {
            return;
        }
        if (!isVisible()) {
            return;
        }
        if (molecule3D != null) {
            molecule3D.render(context3D, alphaType);
        }
        super.render(context3D, alphaType);

    }

    @Override
    public void viewRotated() {
        if (molecule3D != null) {
            molecule3D.viewRotated();
        } else {
            super.viewRotated();
        }
    }

    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        // Only the current selection draws highlight points.
        if (!isCurrentSelection) {
            return;
        }
        context3D.getGl().glDisable(2896); // GL_LIGHTING
        context3D.getGl().glDisable(2903); // GL_COLOR_MATERIAL
        // Points are 13 pixels wide, smoothed and blended. With depth writes off, they hide
        // neither each other nor later transparent objects.
        context3D.getGl().glPointSize(13.0f);

        context3D.getGl().glHint(3153, 4353); // GL_POINT_SMOOTH_HINT, GL_NICEST
        context3D.getGl().glEnable(2832); // GL_POINT_SMOOTH
        context3D.getGl().glEnable(3042); // GL_BLEND
        context3D.getGl().glEnable(2929); // GL_DEPTH_TEST
        context3D.getGl().glDepthFunc(513); // GL_LESS
        context3D.getGl().glDepthMask(false);
        context3D.getGl().glBegin(0); // GL_POINTS
        // The first pass draws the unhidden parts of each point in solid orange with the less-than
        // depth test.
        context3D.getGl().glColor4f(0.8f, 0.6f, 0.0f, 1.0f);
        for (Vector3 v : centers) {
            context3D.getGl().glVertex3f((float) v.getX(), (float) v.getY(), (float) v.getZ());
        }
        context3D.getGl().glEnd();

        // draw the hidden parts of the points faintly
        context3D.getGl().glDepthFunc(516); // GL_GREATER
        context3D.getGl().glBegin(0); // GL_POINTS
        // Black at 0.2 alpha against the greater-than depth test makes points behind other
        // geometry show as faint shadows.
        context3D.getGl().glColor4f(0.0f, 0.0f, 0.0f, 1.0f * 0.2f);
        for (Vector3 v : centers) {
            context3D.getGl().glVertex3f((float) v.getX(), (float) v.getY(), (float) v.getZ());
        }
        context3D.getGl().glEnd();

        // Depth function, lighting, colour material, blending and depth mask are set back so later
        // drawing is not affected.
        context3D.getGl().glDepthFunc(513); // GL_LESS

        context3D.getGl().glEnable(2896); // GL_LIGHTING
        context3D.getGl().glEnable(2903); // GL_COLOR_MATERIAL

        context3D.getGl().glDisable(3042); // GL_BLEND
        context3D.getGl().glDepthMask(true);
        context3D.getGl().glEnable(2929); // GL_DEPTH_TEST

    }

    @Override
    public void getIntersection(IntersectionInfo ii) {
        if (molecule3D != null) {
            molecule3D.getIntersection(ii);
        }
    }

    @Override
    public void addToSelection(Vector3 center, double radius, Set<SelectableAtom> selection) {
        if (molecule3D != null) {
            molecule3D.addToSelection(center, radius, selection);
        }
    }

    @Override
    public QuickStyleState getState(QuickStyle style) {
        // The selection itself always reports DISABLED; styles live on the wrapped molecule.
        return QuickStyleState.DISABLED;
    }

    @Override
    public void clearQuickStyleStates() {
        if (molecule3D != null) {
            molecule3D.clearQuickStyleStates();
        }
    }

    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        // With no molecule yet, one is built from the plain selection with wireframe off. This
        // detaches it from being the current selection, so points stop being drawn and getAtoms
        // reports the molecule's atoms.
        if (molecule3D == null) {
            this.molecule3D = Molecule3D.createMolecule3D("", this.selection);
            molecule3D.setColorScheme(colorScheme);
            molecule3D.setState(QuickStyle.WIREFRAME, QuickStyleState.OFF);
            molecule3D.setParent(this);
            isCurrentSelection = false;
        }

        molecule3D.setState(style, state);

        setDirty();
        molecule3D.setDirty();
    }

    public boolean containsGuestAtoms() {
        if (selection == null) {
            return false;
        }

        for (SelectableAtom s : selection) {
            if (s.isGuestSelection()) {
                return true;
            }
        }

        return false;

    }

    public void setCurrentSelection(boolean value) {
        this.isCurrentSelection = value;

    }

    public boolean isEmpty() {
        return selection == null || selection.isEmpty();
    }

    @Override
    public Color getLastCustomColor() {
        return lastCustomColor;
    }

    @Override
    public List<MoleculeAtom> getAtoms(Visibility visibility) {
        // A hidden selection yields nothing when only visible atoms are asked for.
        if (!isVisible() && visibility == Visibility.ONLY_VISIBLE) {
            return Collections.emptyList();
        }

        // The current selection reports its selected atoms without context, whatever the
        // visibility.
        if (isCurrentSelection()) {
            return getMoleculeAtoms(false);
        }
        if (molecule3D == null) {
            return Collections.emptyList();
        }

        return molecule3D.getAtoms(visibility);
    }

    @Override
    public boolean isSurfaceVisible() {
        if (molecule3D != null) {
            return molecule3D.isSurfaceVisible();
        }

        return false;
    }
}
