/*
 * Draws a set of atoms, bonds and rings in the 3D viewer and manages the surface, label and
 * hydrogen-bond objects attached to it. The atoms belong either to one molecule, held in the
 * molecule field, or to a selection from several molecules, held in the atom-to-molecule map;
 * getMoleculeForAtom hides which source is set. Geometry is drawn by a Molecule3DRenderer, and
 * each frame renderImmediateOpenGL picks the style, hydrogen visibility and color scheme it uses.
 * Setters and project or visibility events only set flags or queue sub-objects for deletion.
 * render then rebuilds the hydrogen bonds and frees the queued OpenGL resources, because freeing
 * needs the Context3D that render receives.
 */
package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedListener;
import com.zalvevio.api.structure.base.datatypes.events.ProjectItemChangedEvent;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.Polygon3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.UniformGrid;
import com.zalvevio.api.structure.viewer.editors.ColorScheme;
import com.zalvevio.api.structure.viewer.editors.Context3D;
import com.zalvevio.api.structure.viewer.editors.DefaultDrawingStyles;
import com.zalvevio.api.structure.viewer.editors.DrawingStyle;
import com.zalvevio.api.structure.viewer.editors.PropertyDisplayer;
import com.zalvevio.api.structure.viewer.events.AtomVisibilityChangedLister;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Its listener interfaces let project changes, item changes and atom-visibility changes reach this
 * object, which answers them only by scheduling hydrogen-bond work for the next render.
 */
public class Molecule3D extends AbstractProjectItem3D implements EventListener<ProjectItemChangedEvent>, ProjectChangedListener, ColorSchemeSupport, AtomContainer, Triangulatable, HydrogenBondColorSupport, SurfaceColorSchemeSupport, LabelColorSupport, AtomVisibilityChangedLister {

    // rendering style
    protected boolean showBackbone;
    /**
     * Created lazily by render while labels are shown; setting it to null through deleteLabel is
     * how new label geometry is forced.
     */
    protected Label labelObject;
    /**
     * Color given to each newly created label object; it is kept here because the label itself may
     * not exist yet.
     */
    protected Vector3 labelColor = Vector3.UNIT;
    private String displayName;
    private Molecule3DRenderer renderer;
    private boolean showsLabel;
    /**
     * Built lazily by render while showSurface is on; deleteSurface sets it to null so the next
     * render builds it again with current settings.
     */
    private MolecularSurface surface;
    /**
     * Interactions currently drawn for visible polar atoms; null when hydrogen bonds are off or
     * have just been deleted.
     */
    private Interactions3D hydrogenBonds3D;
    // atoms and bonds
    private List<Atom> atoms;
    private List<Bond> bonds;
    private List<Ring> rings;
    // render settings
    private boolean showSurface;
    private DrawingStyle customStyle;
    /**
     * Style of the latest draw or the one chosen through setState; picking, the shader hint and
     * quick-style states read it, and it is null before the first draw.
     */
    private DrawingStyle lastDrawnStyle;
    // molecular stuff
    private Molecule molecule;
    /**
     * Read only while molecule is null; atoms missing from it are skipped when label and atom
     * lists are built.
     */
    private Map<Atom, Molecule> atomToMoleculeMap;
    private ColorScheme colorScheme;
    private ColorScheme surfaceColorScheme = ColorScheme.ID;
    private float surfaceAlpha = 1f;
    private boolean showAllHydrogens;
    private boolean showPolarHydrogens;
    /**
     * Polar hydrogens of the atom list, refilled in renderImmediateOpenGL when polar hydrogens are
     * shown; it is null until then, yet showAtom and showBond read it whenever showPolarHydrogens
     * is set.
     */
    private Set<Atom> polarAtoms;
    /**
     * Computed from the atom list in each constructor; updateMolecule and setNewGeometry leave it
     * unchanged.
     */
    private BoundingBox boundingBox;
    /**
     * Sub-objects removed since the last frame; render frees their OpenGL resources and then
     * clears the list.
     */
    private List<Object3D> deletedSubobjects = new ArrayList<Object3D>();
    /**
     * When true, createLabels labels the individual atoms instead of the whole molecule.
     */
    private boolean selectionMolecule;
    private Color lastCustomColor;
    /**
     * -1 means not yet assigned; the first render takes the next ID from the context.
     */
    private int colorID = -1;
    /**
     * List of projectItems which atomlist depends on
     */
    private Set<ProjectItem> dependentItems = new HashSet<ProjectItem>();
    private boolean showHydrogenBonds;
    private Vector3 hydrogenBondColor = Interactions3D.DEFAULT_HYDROGEN_BOND_COLOR;
    /**
     * Starts true so the first render runs updateHydrogenBonds, which does nothing unless hydrogen
     * bonds are shown and interactions already exist.
     */
    private boolean doScheduleUpdateHydrogenBonds = true;
    private boolean doScheduleRebuildHydrogenBonds = false;

    /**
     * Single-molecule form; createMolecule3D uses it when every selected atom comes from one
     * molecule.
     */
    public Molecule3D(String displayName, Molecule molecule, List<Atom> atoms, List<Bond> bonds, List<Ring> rings) {
        this.displayName = displayName;
        this.molecule = molecule;
        this.atoms = atoms;
        this.bonds = bonds;
        this.rings = rings;
        boundingBox = BoundingBox.createFromAtomList(atoms);
        initRenderer();
    }

    /**
     * Multi-molecule form: molecule stays null and each atom is resolved through the map, so the
     * map must hold every atom that is picked or selected.
     */
    public Molecule3D(String displayName, Map<Atom, Molecule> atomToMoleculeMap, List<Atom> atoms, List<Bond> bonds, List<Ring> rings) {
        this.displayName = displayName;
        this.molecule = null;
        this.selectionMolecule = true;
        setMoleculeMap(atomToMoleculeMap);
        this.atoms = atoms;
        this.bonds = bonds;
        this.rings = rings;
        boundingBox = BoundingBox.createFromAtomList(atoms);
        initRenderer();
    }

    /**
     * Shares the molecule's own atom, bond and ring lists instead of building new ones.
     */
    public Molecule3D(Molecule m, Project p) {
        this.displayName = m.getName();
        this.molecule = m;
        this.atoms = m.getAtoms();
        this.bonds = m.getBonds();
        this.rings = m.getRings();
        boundingBox = BoundingBox.createFromAtomList(atoms);
        initRenderer();
    }

    /**
     * Hydrogen bonds are removed first, with their listeners, so no later event reaches this
     * object through them.
     */
    @Override
    public void delete() {
        deleteInteractions3D(true);
        super.delete();
    }

    public void setSelectionMolecule(boolean value) {
        selectionMolecule = value;
    }

    @Override
    public void displayProperty(PropertyDisplayer propertyDisplayer) {
        if (molecule != null) {
            propertyDisplayer.display(molecule.getDisplayName(), molecule.getPropertyHTML());
        }
    }

    /**
     * Collects the selection's atoms and inner bonds. If they come from exactly one molecule, the
     * result is a molecule-backed selection object; otherwise it is map-backed and colored by
     * element. Rings are always left empty.
     */
    public static Molecule3D createMolecule3D(String name, Set<SelectableAtom> selection) {
        List<Atom> atoms = new ArrayList<Atom>();
        List<Bond> bonds = new ArrayList<Bond>(atoms.size());
        Set<Molecule> moleculeSet = Molecule3D.findAtomAndBondsFromSelection(selection, atoms, bonds);
        if (moleculeSet.size() == 1) {
            Molecule3D m3d = new Molecule3D(name, moleculeSet.iterator().next(), atoms, bonds, new ArrayList<Ring>());
            m3d.setSelectionMolecule(true);
            return m3d;
        } else {
            Map<Atom, Molecule> map = new HashMap<Atom, Molecule>();
            for (SelectableAtom s : selection) {
                map.put(s.getAtom(), s.getMolecule());
            }
            Molecule3D m = new Molecule3D(name, map, atoms, bonds, new ArrayList<Ring>());
            m.setColorScheme(ColorScheme.ELEMENT);
            return m;
        }
    }

    /**
     * Switches between the two molecule sources by the same one-molecule test as createMolecule3D;
     * the atom, bond and ring lists are left unchanged.
     */
    public void updateAtomMap(Set<Molecule> moleculeSet, Set<SelectableAtom> selection) {
        if (moleculeSet.size() == 1) {
            molecule = moleculeSet.iterator().next();
            atomToMoleculeMap = null;
        } else {
            molecule = null;
            Map<Atom, Molecule> map = new HashMap<Atom, Molecule>();
            for (SelectableAtom s : selection) {
                map.put(s.getAtom(), s.getMolecule());
            }
            atomToMoleculeMap = map;
        }
    }

    /**
     * Fills the given atom and bond lists from the selection and returns the distinct molecules
     * involved. A bond is added only on its second sighting, that is, when both of its atoms are
     * selected. Example: selecting atoms A and B of a chain A-B-C sees bond AB from A, then again
     * from B, so AB is added; BC is seen once and left out.
     */
    public static Set<Molecule> findAtomAndBondsFromSelection(Set<SelectableAtom> selection, List<Atom> atoms, List<Bond> bonds) {
        Set<Bond> bondsSet = new HashSet<Bond>();
        Set<Molecule> moleculeSet = new HashSet<Molecule>();
        for (SelectableAtom s : selection) {
            atoms.add(s.getAtom());
            List<Bond> bs = s.getMolecule().getBondsCached(s.getAtom());
            for (Bond b : bs) {
                // The first sighting only records the bond in bondsSet; the second sighting adds
                // it to the output list.
                if (bondsSet.contains(b)) {
                    bonds.add(b);
                }
                bondsSet.add(b);
            }
            moleculeSet.add(s.getMolecule());
        }
        return moleculeSet;
    }

    /**
     * Applies the stored color before keeping the interactions. For a guest object, the
     * interactions' own molecule object gets this object's owner, so picks on it report the same
     * owner.
     */
    public void setHydrogenBonds3D(Interactions3D h3d) {
        if (hydrogenBondColor != null) {
            h3d.setHydrogenBondColor(hydrogenBondColor);
        }
        hydrogenBonds3D = h3d;        
        if (isGuestObject()) {
            h3d.getMolecule3D().setOwner(this.getOwner());
        }
    }

    private void initRenderer() {
        renderer = new Molecule3DRenderer(this, atoms, bonds, rings);
    }

    /**
     * Re-reads the lists from the molecule, passes them to the renderer and schedules a
     * hydrogen-bond rebuild. For a map-backed selection only the dirty flag is set.
     */
    public void updateMolecule(boolean onlyHydrogensChanged) {
        dirty = true;
        if (molecule != null) {
            this.atoms = molecule.getAtoms();
            this.bonds = molecule.getBonds();
            this.rings = molecule.getRings();
            renderer.setNewGeometry(atoms, bonds, rings);
            scheduleHydrogenInteractionsRebuild();
        }
    }

    /**
     * Replaces the lists, rebuilds the renderer over them and schedules a hydrogen-bond rebuild
     * for the next render.
     */
    public final void setNewGeometry(List<Atom> atoms, List<Bond> bonds, List<Ring> rings) {
        this.atoms = atoms;
        this.bonds = bonds;
        this.rings = rings;
        renderer.setNewGeometry(atoms, bonds, rings);
        initRenderer();
        scheduleHydrogenInteractionsRebuild();
    }

    /**
     * Also records the scheme's custom color, if it has one, as the last custom color.
     */
    public void setColorScheme(ColorScheme cs) {
        colorScheme = cs;
        updateLastCustomColor(cs);
        setDirty();
    }

    /**
     * A scheme without a custom color leaves the previous last custom color in place.
     */
    protected void updateLastCustomColor(ColorScheme cs) {
        Vector3 c = cs.getCustomColor();
        if (c != null) {
            lastCustomColor = Vector3.toColor(c);
        }
    }

    /**
     * The surface is discarded so that the next render builds it with the new scheme.
     */
    @Override
    public void setSurfaceColorScheme(ColorScheme cs) {
        surfaceColorScheme = cs;
        updateLastCustomColor(cs);
        deleteSurface();
    }

    /**
     * The value is kept even without a surface and applied when realizeSurfaces builds one.
     */
    @Override
    public void setSurfaceAlpha(float alpha) {
        surfaceAlpha = alpha;
        if (surface != null) {
            surface.setSurfaceAlpha(surfaceAlpha);
            surface.setDirty();
            setDirty();
        }
    }

    @Override
    public float getSurfaceAlpha() {
        return surfaceAlpha;
    }

    /**
     * Reports the built surface's scheme, so it is null before the first surface exists even after
     * a scheme has been set.
     */
    @Override
    public ColorScheme getSurfaceColorScheme() {
        if (surface != null) {
            return surface.getSurfaceColorScheme();
        }
        return null;
    }

    /**
     * The color is stored for labels created later and also applied at once to an existing label.
     */
    @Override
    public void setLabelColor(Vector3 cs) {
        labelColor = cs;
        lastCustomColor = Vector3.toColor(cs);
        if (labelObject != null) {
            labelObject.setLabelColor(cs);
            labelObject.setDirty();
        }
    }

    @Override
    public Vector3 getLabelColor() {
        if (labelObject == null) {
            return null;
        } else {
            return labelObject.getLabelColor();
        }
    }

    /**
     * Heavy atoms are always shown. Hydrogens are shown when all hydrogens are on, or when polar
     * hydrogens are on and the atom is in polarAtoms.
     */
    public boolean showAtom(Atom a) {
        if (a.isHeavy() || showAllHydrogens) {
            return true;
        }
        if (showPolarHydrogens && isPolarAtom(a)) {
            return true;
        }
        return false;
    }

    /**
     * Only objects that are visible now are added: the label, and the surface only if it is
     * transparent and shown.
     */
    @Override
    public void addToTransparentObjects(List<Object3D> transparentObjects) {
        if (labelObject != null && isVisible()) {
            labelObject.addToTransparentObjects(transparentObjects);
        }
        if (surface != null) {
            if (surface.isTransparent() && showSurface && isVisible()) {
                transparentObjects.add(surface);
            }
        }
    }

    /**
     * A bond is drawn when both atoms are heavy or all hydrogens are shown; with polar hydrogens
     * only, it is drawn when either end is a polar hydrogen.
     */
    public boolean showBond(Atom a1, Atom a2) {
        if ((a1.isHeavy() && a2.isHeavy()) || showAllHydrogens) {
            return true;
        }
        if (showPolarHydrogens) {
            if (a1.isH() && polarAtoms.contains(a1)) {
                return true;
            }
            if (a2.isH() && polarAtoms.contains(a2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only hydrogens are tested, each against its own molecule's cached polarity, so the set holds
     * polar hydrogens alone.
     */
    private void updatePolarAtoms() {
        polarAtoms = new HashSet<Atom>();
        for (Atom a : atoms) {
            if (!a.isH()) {
                continue;
            }
            Molecule m = getMoleculeForAtom(a);
            if (m.isPolarHydrogenCached(a)) {
                polarAtoms.add(a);
            }
        }
    }

    private boolean isPolarAtom(Atom a) {
        return polarAtoms.contains(a);
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public List<Atom> getAtoms() {
        return renderer.getAtoms();
    }

    @Override
    public String toString() {
        return "Molecule3D: " + ((molecule != null) ? molecule.toString() : "No molecule");
    }

    public Molecule getMolecule() {
        return molecule;
    }

    public void setMolecule(Molecule m) {
        this.molecule = m;
    }

    public final void setMoleculeMap(Map<Atom, Molecule> map) {
        this.atomToMoleculeMap = map;
        this.molecule = null;
    }

    /**
     * In map mode, an atom that is not in the map gives null.
     */
    public Molecule getMoleculeForAtom(Atom atom) {
        if( molecule != null )
            return molecule;
        return atomToMoleculeMap.get(atom);
    }

    /**
     * Tries the first atom, then returns the second atom's entry, which is null if neither atom is
     * mapped.
     */
    public Molecule getMoleculeForBond(Bond bond) {
        if( molecule != null )
            return molecule;
        if( atomToMoleculeMap.containsKey(bond.getAtom1())) {
            return atomToMoleculeMap.get(bond.getAtom1());
        }
        return atomToMoleculeMap.get(bond.getAtom2()); // Assume the answer is here.
    }

    public MolecularSurface getMolecularSurface() {
        return surface;
    }

    /**
     * Installing a surface also turns surface display on.
     */
    public void setMolecularSurface(MolecularSurface molecularSurface) {
        this.surface = molecularSurface;
        showSurface = true;
    }

    /**
     * Only drops the surface; the next render rebuilds it if showSurface is set.
     */
    public void updateMolecularSurface() {
        deleteSurface();
    }

    public void setCustomStyle(DrawingStyle style) {
        this.customStyle = style;
        dirty = true;
    }

    public DrawingStyle getCustomStyle() {
        return customStyle;
    }

    /**
     * Marks the geometry dirty, forwards the change to the hydrogen-bond interactions and drops
     * the label so it is regenerated against the new hydrogen set.
     */
    @Override
    public void hydrogenViewChanged() {
        dirty = true;
        if (hydrogenBonds3D != null) {
            hydrogenBonds3D.hydrogenViewChanged();
        }
        if (labelObject != null) {
            // simpler to just regenerate the labels using the new geometry.
            deleteLabel();
        }
    }

    public void updateLabels() {
        if (labelObject != null) {
            deleteLabel();
        }
    }

    /**
     * With an empty atom list no surface is built, and render then logs a warning and turns
     * surface display off.
     */
    public void realizeSurfaces() {
        String name = "multiple molecules";
        if (this.molecule != null) {
            name = this.molecule.getName();
        }
        if (atoms.size() > 0) {
            Logger.clcInfo("Creating new molecular surface:" + name);
            surface = MolecularSurface.create(name, this, surfaceColorScheme);
            surface.setAlpha(surfaceAlpha);
        }
    }

    /**
     * A whole molecule that is not a selection gets one molecule label; otherwise each atom is
     * labeled, with atoms missing from the map skipped in map mode.
     */
    public void createLabels(Context3D context3D) {
        if (this.molecule != null && !selectionMolecule) {
            labelObject = new Label(context3D, molecule);
        } else {
            List<MoleculeAtom> l = new ArrayList<MoleculeAtom>();
            if (molecule == null) {
                for (Atom a : getAtoms()) {
                    if (atomToMoleculeMap.containsKey(a)) {
                        l.add(new MoleculeAtom(atomToMoleculeMap.get(a), a));
                    }
                }
            } else {
                for (Atom a : getAtoms()) {
                    l.add(new MoleculeAtom(molecule, a));
                }
            }
            labelObject = new Label(l);
        }
        labelObject.setLabelColor(labelColor);
    }

    /**
     * Steps run in a fixed order: scheduled hydrogen-bond work, then freeing of deleted
     * sub-objects, then the visibility check. This way queued resources are released even while
     * the object is hidden.
     */
    @Override
    public void render(Context3D context3D, AlphaType alphaType) {
        // The ID is assigned once and kept, unless setColorID changes it.
        if (colorID == -1) {
            colorID = context3D.getNextID();
        }
        // A rebuild runs before an update, so when both are pending the update replaces the
        // freshly rebuilt visible interactions once more.
        if (doScheduleRebuildHydrogenBonds) {
            rebuildHydrogenBonds(showHydrogenBonds);
            doScheduleRebuildHydrogenBonds = false;
        }
        if (doScheduleUpdateHydrogenBonds) {
            updateHydrogenBonds();
            doScheduleUpdateHydrogenBonds = false;
        }

        for (Object3D o : deletedSubobjects) {
            o.releaseOpenGLResources(context3D);
        }
        deletedSubobjects.clear();

        if (!isVisible()) {
            return;
        }
        // The hint comes from the previous frame's style, because the current style is only chosen
        // during renderImmediateOpenGL.
        if (lastDrawnStyle != null && lastDrawnStyle.getStyle() == DrawingStyle.Style.WIREFRAME) {
            context3D.setShaderHint(ShaderType.NONE);
        } else {
            context3D.setShaderHint(ShaderType.PHONG);
        }
        super.render(context3D, alphaType);
        if (showSurface) {
            if (surface == null) {
                realizeSurfaces();
            }
            if (surface == null) {
                Logger.clcWarn("Unable to create molecular surface for: " + molecule);
                showSurface = false; // avoid retrying an invalid surface build request on every frame
            } else {
                if (context3D.doDebugMeshes()) {
                    // draw front and back faces as lines
                    context3D.getGl().glPolygonMode(1032, 6913);
                }
                surface.render(context3D, alphaType);
            }
        }
        if (hydrogenBonds3D != null) {
            hydrogenBonds3D.render(context3D, alphaType);
        }
        // Labels are created only when requested, missing and with at least one atom; the
        // visibility of an existing label follows showsLabel every frame.
        if (showsLabel && labelObject == null && atoms.size() > 0) {
            createLabels(context3D);
        }
        if (labelObject != null) {
            labelObject.setVisible(showsLabel);
        }
    }

    @Override
    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    /**
     * The custom style wins over the molecule's default style. A missing color scheme is filled
     * once from the settings, and the hydrogen visibility settings are read again on every call.
     */
    @Override
    public void renderImmediateOpenGL(Context3D context3D) {
        DrawingStyle style = this.customStyle;
        if (style == null) {
            style = DefaultDrawingStyles.getStyle(molecule);
        }
        if (getColorScheme() == null) {
            // set the default color if that has not been explicitly set
            setColorScheme(context3D.getSettings().getDefaultColorScheme().getColorScheme(molecule));
        }
        lastDrawnStyle = style;
        renderer.setColorScheme(getColorScheme());
        // calculate whether we should show hydrogen and store (calculated once per frame)
        showAllHydrogens = context3D.getSettings().isShowAllHydrogens();
        showPolarHydrogens = context3D.getSettings().isShowPolarHydrogens();
        // polarAtoms is rebuilt only while polar hydrogens are shown, so the set can be stale or
        // null once that setting is off.
        if (showPolarHydrogens) {
            updatePolarAtoms();
        }
        // Styles not listed here, such as NONE, draw nothing, but lastDrawnStyle is still
        // recorded.
        if (style != null) {
            if (style.getStyle() == DrawingStyle.Style.WIREFRAME) {
                renderer.renderBiWireframe(context3D);
            } else if (style.getStyle() == DrawingStyle.Style.CPK) {
                renderer.renderCPK(context3D);
            } else if (style.getStyle() == DrawingStyle.Style.SIMPLE_WIREFRAME) {
                renderer.renderWireframe(context3D);
            } else if (style.getStyle() == DrawingStyle.Style.STICK) {
                renderer.renderStick(context3D);
            } else if (style.getStyle() == DrawingStyle.Style.BALL_AND_STICK) {
                renderer.renderBallAndStick(context3D);
            }
        }
    }

    /**
     * Returns null when the object is hidden and only visible objects count, or when there is no
     * single molecule, so map-backed selections give no box. Otherwise the box computed at
     * construction is returned, or the molecule's own box if none was computed.
     */
    @Override
    public BoundingBox getBoundingBox(boolean onlyVisibleObjects) {
        if ((onlyVisibleObjects && !isVisible()) || molecule == null) {
            return null;
        }
        if (boundingBox != null) {
            return boundingBox;
        }
        return molecule.getBoundingBox();
    }

    /**
     * Hydrogen-bond interactions are tested even when the molecule style is NONE; atoms are tested
     * only if they were drawn.
     */
    @Override
    public void getIntersection(IntersectionInfo info) {
        if (!isVisible()) {
            return;
        }
        if (hydrogenBonds3D != null) {
            hydrogenBonds3D.getIntersection(info);
        }

        // only editable if visible
        if (lastDrawnStyle == null || (lastDrawnStyle.getStyle() == DrawingStyle.Style.NONE)) {
            return;
        }
        // Each shown atom is compared with the ray by squared distance. An atom under the
        // threshold replaces the current focus only if it is closer than the best hit so far, so
        // the nearest atom across all tested objects wins.
        for (Atom a : atoms) {
            if (!showAtom(a)) {
                continue;
            }

            double atomRadius = 0.8;
            double dist = GeometryUtils.squareDistancePointToLine(info.getFrom(), info.getDirection(), a.getPosition());
            // intersection with range
            if (dist < atomRadius) {
                // hit. See if we're the closest. If so, return focusable object
                if (dist < info.getClosestDistance()) {
                    info.setClosestDistance(dist);
                    info.setFocusablePosition(a.getPosition());
                    info.setFocusable(new SelectableAtom(a, getMoleculeForAtom(a), getOwner()));
                }
            }

        }
    }

    public DrawingStyle getLastDrawnStyle() {
        return lastDrawnStyle;
    }

    public void toggleSurface() {
        showSurface = !showSurface;
        dirty = true;
    }

    public boolean showsSurface() {
        return showSurface;
    }

    private DrawingStyle.Style getLastStyle() {
        if (lastDrawnStyle == null) {
            return null;
        }
        return lastDrawnStyle.getStyle();
    }

    /**
     * Each drawing-style state is read from the last drawn style, so it reflects defaults as well
     * as choices made through setState. Backbone is always disabled.
     */
    @Override
    public QuickStyleState getState(QuickStyle style) {
        switch (style) {
            case SPACE_FILLING:
                return getLastStyle() == DrawingStyle.Style.CPK ? QuickStyleState.ON : QuickStyleState.OFF;
            case BALL_AND_STICK:
                return getLastStyle() == DrawingStyle.Style.BALL_AND_STICK ? QuickStyleState.ON : QuickStyleState.OFF;
            case BACKBONE:
                return QuickStyleState.DISABLED;
            case STICK:
                return getLastStyle() == DrawingStyle.Style.STICK ? QuickStyleState.ON : QuickStyleState.OFF;
            case SURFACE:
                return showsSurface() ? QuickStyleState.ON : QuickStyleState.OFF;
            case WIREFRAME:
                return getLastStyle() == DrawingStyle.Style.WIREFRAME ? QuickStyleState.ON : QuickStyleState.OFF;
            case LABEL:
                return showsLabel ? QuickStyleState.ON : QuickStyleState.OFF;
            // Guest objects cannot toggle hydrogen bonds, so the state is reported as disabled.
            case HYDROGEN_BONDS:
                if(isGuestObject()) {
                    return QuickStyleState.DISABLED;
                }
                return showHydrogenBonds ? QuickStyleState.ON : QuickStyleState.OFF;
            default:
                return QuickStyleState.DISABLED;
        }
    }

    @Override
    public void viewRotated() {
        if (labelObject != null) {
            labelObject.viewRotated();
        }
        if (surface != null) {
            surface.viewRotated();
        }
    }

    /**
     * A null style yields NONE here, while render falls back to PHONG when no style has been drawn
     * yet.
     */
    @Override
    public ShaderType getShaderHint() {
        if (lastDrawnStyle == null || lastDrawnStyle.getStyle() == DrawingStyle.Style.WIREFRAME) {
            return ShaderType.NONE;
        }
        return ShaderType.PHONG;
    }

    /**
     * Frees this object's resources and those of any surface, label and hydrogen-bond object still
     * attached; objects already queued for deletion are handled by render.
     */
    @Override
    public void releaseOpenGLResources(Context3D context3D) {
        super.releaseOpenGLResources(context3D);
        if (surface != null) {
            surface.releaseOpenGLResources(context3D);
        }
        if (labelObject != null) {
            labelObject.releaseOpenGLResources(context3D);
        }

        if (hydrogenBonds3D != null) {
            hydrogenBonds3D.releaseOpenGLResources(context3D);
        }
    }

    /**
     * Turns off every drawing style, the label and the surface. The deleted sub-objects are queued
     * for release on the next render.
     */
    @Override
    public void clearQuickStyleStates() {
        customStyle = new DrawingStyle(DrawingStyle.Style.NONE);
        lastDrawnStyle = this.customStyle;
        deleteLabel();
        deleteSurface();
        showsLabel = false;
        showSurface = false;
    }

    /**
     * The surface is queued instead of freed here, because freeing needs a Context3D.
     */
    private void deleteSurface() {
        if (surface != null) {
            deletedSubobjects.add(surface);
        }
        surface = null;
    }

    /**
     * Only ON and OFF are accepted. Surface and label only set flags; hydrogen bonds are rebuilt
     * at once. Any other style replaces customStyle, and turning a style off sets it to NONE
     * instead of going back to the default.
     */
    @Override
    public void setState(QuickStyle style, QuickStyleState state) {
        assert state == QuickStyleState.OFF || state == QuickStyleState.ON;
        boolean enabled = state == QuickStyleState.ON;
        if (style == QuickStyle.BACKBONE) {
            assert false;
        } else if (style == QuickStyle.SURFACE) {
            showSurface = enabled;
        } else if (style == QuickStyle.LABEL) {
            showsLabel = enabled;
            if (!enabled && labelObject != null) {
                deleteLabel();
            }
        } else if (style == QuickStyle.HYDROGEN_BONDS) {
            // Rebuilds only on a real change, which avoids re-registering listeners for a repeated
            // request.
            if (showHydrogenBonds != enabled) {
                // changed
                rebuildHydrogenBonds(enabled);
            }
        } else {
            if (state == QuickStyleState.OFF) {
                customStyle = new DrawingStyle(DrawingStyle.Style.NONE);
                lastDrawnStyle = this.customStyle;
            } else {
                switch (style) {
                    case SPACE_FILLING:
                        customStyle = new DrawingStyle(DrawingStyle.Style.CPK);
                        break;
                    case BALL_AND_STICK:
                        customStyle = new DrawingStyle(DrawingStyle.Style.BALL_AND_STICK);
                        break;
                    case STICK:
                        customStyle = new DrawingStyle(DrawingStyle.Style.STICK);
                        break;
                    case WIREFRAME:
                        customStyle = new DrawingStyle(DrawingStyle.Style.WIREFRAME);
                        break;
                    default:
                        assert false;
                        break;
                }
                // lastDrawnStyle is updated at once so that getState shows the new choice before
                // the next draw.
                lastDrawnStyle = this.customStyle;
            }
        }
        dirty = true;
    }

    private void deleteLabel() {
        if (labelObject != null) {
            deletedSubobjects.add(labelObject);
        }
        labelObject = null;
    }

    /**
     * Compares squared distances to avoid square roots. Example: with radius 2, rSqr is 4, so an
     * atom 1.5 away (2.25) is added and one 2.1 away (4.41) is not.
     */
    @Override
    public void addToSelection(Vector3 center, double radius, Set<SelectableAtom> selection) {
        if (!isVisible()) {
            return;
        }
        if (lastDrawnStyle == null || lastDrawnStyle.getStyle() == DrawingStyle.Style.NONE) {
            // only editable if visible
            return;
        }
        double rSqr = radius * radius;
        for (Atom a : atoms) {
            if (showAtom(a)) {
                if (a.getPosition().subtractBy(center).sqrLength() < rSqr) {
                    selection.add(new SelectableAtom(a, getMoleculeForAtom(a), getOwner()));
                }
            }
        }
    }

   /**
    * With ignoreHydrogenVisibility set, hidden hydrogens are included as well.
    */
   public List<SelectableAtom> getSelectableAtoms(boolean ignoreHydrogenVisibility) {
       List<SelectableAtom> sa = new ArrayList<SelectableAtom>();
       for(Atom a : atoms ) {
           if (!ignoreHydrogenVisibility && !showAtom(a)) {
               continue;
           }
           sa.add(new SelectableAtom(a, getMoleculeForAtom(a), getOwner()));
       }
       return sa;
   }

    /**
     * Needs a single backing molecule; in map mode molecule is null.
     */
    @Override
    public void updateName() {
        displayName = molecule.getName();
    }

    @Override
    public ProjectItem getProjectItem() {
        return molecule;
    }

    @Override
    public Color getLastCustomColor() {
        return lastCustomColor;
    }

    public int getColorID() {
        return colorID;
    }

    public void setColorID(int val) {
        colorID = val;
    }

    /**
     * Walks up to the root ancestor. The result is used directly by its callers, so hydrogen-bond
     * work requires this object to have a parent and a World at the root.
     */
    private World getWorld() {
        Object3D parent = getParent();
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        if (parent instanceof World) {
            return (World) parent;
        } else {
            return null;
        }
    }        

    /**
     * Replaces only the visible interactions and keeps the listeners and dependent items from the
     * last rebuild.
     */
    private void updateHydrogenBonds() {
        if (!showHydrogenBonds) {
            return;
        }

        if (hydrogenBonds3D == null) {
            return;
        }

        deleteInteractions3D(false);        
        UniformGrid<MoleculeAtom> grid = getWorld().getAtomVisibilityManager().getVisiblePolarAtomsGrid();        
        Interactions3D i3d = Interactions3D.createHydrogenBondInteractions(this, grid, new HashSet<ProjectItem>(), new HashSet<Atom>(), hydrogenBondColor);
        setHydrogenBonds3D(i3d);
    }

    /**
     * Drops the old interactions and listeners, then, if visible, builds over all polar atoms only
     * to fill dependentItems and watchedAtoms. It listens to those items, builds the displayed
     * interactions from the visible-atom grid, and registers for visibility changes of the watched
     * atoms.
     */
    private void rebuildHydrogenBonds(boolean visible) {
        deleteInteractions3D(true);
        if (!visible) {
            showHydrogenBonds = false;
            return;
        } else {
            showHydrogenBonds = true;
        }
        UniformGrid<MoleculeAtom> grid = getWorld().getAtomVisibilityManager().getAllPolarAtomsGrid();
        Set<Atom> watchedAtoms = new HashSet<Atom>();
        // The returned interactions are discarded; this call only fills the two sets passed in.
        Interactions3D.createHydrogenBondInteractions(this, grid, dependentItems, watchedAtoms, hydrogenBondColor);
        dependentItems.forEach(pi -> pi.addProjectItemChangedListener(this));

        // build initial hydrogen bond interactions
        UniformGrid<MoleculeAtom> visibleGrid = getWorld().getAtomVisibilityManager().getVisiblePolarAtomsGrid();
        Interactions3D i3d = Interactions3D.createHydrogenBondInteractions(this, visibleGrid, new HashSet<ProjectItem>(), new HashSet<Atom>(), hydrogenBondColor);
        setHydrogenBonds3D(i3d);
        getWorld().getAtomVisibilityManager().addAtomVisibilityChangedListener(this, watchedAtoms);
    }

    /**
     * Ignores changes to items the hydrogen bonds do not depend on, other than this object's own
     * molecule.
     */
    @Override
    public void projectChanged(ProjectChangedEvent pce){
        ProjectItem i = pce.getAffectedProjectItem();
        if (!dependentItems.contains(i) && i != molecule) {
            return;
        }
        scheduleHydrogenInteractionsRebuild();
    }

    /**
     * Matching item changes only schedule a rebuild, which keeps the rebuild on the render path.
     */
    @Override
    public void eventReceived(ProjectItemChangedEvent event) {
        if (isMarkedForDelete()) {
            // this object has already been deleted but is still registered as a listener
            Logger.warn("Event received on a deleted object:" + getDisplayName());
            return;
        }
        ProjectItem i = event.getProjectItem();
        if (dependentItems.contains(i) || i == molecule) {
            scheduleHydrogenInteractionsRebuild();
        }
    }

    void scheduleHydrogenInteractionsUpdate() {
        // as a Molecule3D object may change elsewhere due to update events
        // from a project, we should change the instance field in the next
        // rendering round.
        doScheduleUpdateHydrogenBonds = true;
    }

    void scheduleHydrogenInteractionsRebuild() {
        doScheduleRebuildHydrogenBonds = true;
    }

    /**
     * A visibility change needs only an update of the visible interactions, not new listeners.
     */
    @Override
    public void atomVisibilityChanged(Set<Atom> visibleWatchedAtoms) {
        scheduleHydrogenInteractionsUpdate();
    }
    
    /**
     * Only sets the flag; nothing is built or removed until a rebuild or update runs.
     */
    public void showHydrogenInteractions(boolean showHydrogenInteractions) {
        this.showHydrogenBonds = showHydrogenInteractions;
    }

    public boolean isShowingHydrogenInteraction() {
        return this.showHydrogenBonds;
    }


    /**
     * The new color takes effect when the next render runs the scheduled update.
     */
    @Override
    public void setHydrogenBondColor(Vector3 color) {
        hydrogenBondColor = color;
        doScheduleUpdateHydrogenBonds = true;
    }

    @Override
    public Vector3 getHydrogenBondColor() {
        return hydrogenBondColor;
    }

    /**
     * With removeListener false, only the drawn interactions are queued for release; with true,
     * the visibility and project-item listeners are removed and the dependent items are forgotten.
     */
    private void deleteInteractions3D(boolean removeListener) {
        if(hydrogenBonds3D != null) {
            deletedSubobjects.add(hydrogenBonds3D);
            hydrogenBonds3D = null;
            if (removeListener) {
                getWorld().getAtomVisibilityManager().removeAtomVisibilityChangedListener(this);
            }
        }
        if (removeListener) {
            for (ProjectItem pi : dependentItems) {
                pi.removeProjectItemChangedListener(this);
            }
            dependentItems.clear();
        }
    }

    /**
     * Pairs each renderer atom with its molecule. A hidden object gives an empty list for
     * ONLY_VISIBLE, and in map mode atoms missing from the map are skipped.
     */
    @Override
    public List<MoleculeAtom> getAtoms(com.zalvevio.api.structure.viewer.objects.AtomContainer.Visibility visibility) {

        if (visibility == Visibility.ONLY_VISIBLE && !isVisible()) {
            return Collections.emptyList();
        }

        List<MoleculeAtom> l = new ArrayList<MoleculeAtom>();
        if (molecule == null) {
            for (Atom a : getAtoms()) {
                if (atomToMoleculeMap.containsKey(a)) {
                    l.add(new MoleculeAtom(atomToMoleculeMap.get(a), a));
                }
            }
        } else {
            for (Atom a : getAtoms()) {
                l.add(new MoleculeAtom(molecule, a));
            }
        }
        return l;
    }

    @Override
    public boolean isSurfaceVisible() {
        return showSurface;
    }

    /**
     * Without a built surface the list is empty, even while surface display is on.
     */
    @Override
    public List<Polygon3> getTriangles() {
        if (surface != null) {
            return surface.getTriangles();
        } else {
            return Collections.emptyList();
        }
    }
}
