/*
 * Computes 2D coordinates for a molecule and packages them with atoms, bond index pairs and ring
 * index arrays into a Depiction2D. Atoms are grouped into subparts from the molecule's cycle
 * array. Each subpart first gets local coordinates: one atom sits at the origin, a simple ring
 * becomes a regular polygon, and other subparts lay themselves out. The subparts are then placed
 * as a tree, starting from the largest one. Each child is moved and rotated onto a direction
 * chosen around its parent atom, favouring directions far from subparts already placed. partition,
 * layoutSubparts and layoutMolecule must run in that order, because each reads arrays the previous
 * one fills.
 */
package com.zalvevio.api.structure.base.depiction2d;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Ring;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a 2d depiction of a molecule
 */
public final class Layout2D {

    public enum Orientation {
        
        /**
         * Orients layout in the horizontal plane
         */
        ALIGN_HORIZONTALLY,
        
        /**
         * Layout is not oriented in a particular way
         */
        NO_ALIGMENT
        
    }
    
    /**
     * Maximum number of atoms in a molecule for which 2D depictions will be generated
     */
    public static final int MAXIMUM_ATOMS_DEPICTED = 2000;

    /**
     * Sorts by descending tree depth, so the atom heading the deepest subtree comes first and gets
     * the best-scored direction in findPositions.
     */
    private static final Comparator<TreeDepthAtom> TREE_DEPTH_ATOM_COMPARATOR = new Comparator<Layout2D.TreeDepthAtom>() {

        @Override
        public int compare(TreeDepthAtom o1, TreeDepthAtom o2) {
            return o2.treeDepth - o1.treeDepth;
        }
    };

    /**
     * Sorts by descending proximity score. Because getProximityScore returns a negated sum, the
     * candidate farthest from the subpart centres already placed comes first.
     */
    private static final Comparator<PossibleDirection> POSSIBLE_DIRECTION_COMPARATOR = new Comparator<PossibleDirection>() {

        @Override
        public int compare(PossibleDirection o1, PossibleDirection o2) {
            return Double.compare(o2.proximityScore, o1.proximityScore);
        }
    };
    /**
     * createDepiction always sets this to true, so the layout itself covers heavy atoms only, and
     * bonds flagged by isHydrogenBond are left out of subpart connections.
     */
    private boolean onlyHeavyAtoms;
    /**
     * Mutated by the constructor through updateImplicitHydrogens before any layout happens.
     */
    private Molecule molecule;
    /**
     * Subpart index for each molecule atom index, taken from molecule.getCycleArray().
     */
    private int[] atomToSubpart;
    private Subpart[] subparts;
    /**
     * Position of each molecule atom inside its own subpart's atom list, so an atom's coordinates
     * are read at subparts[atomToSubpart[i]].getXValues()[atomToSubpartAtomIndex[i]].
     */
    private int[] atomToSubpartAtomIndex;
    /**
     * Final coordinates, one entry per molecule atom in molecule order, skipping non-heavy atoms
     * when onlyHeavyAtoms is set. They are filled at the end of layoutMolecule.
     */
    private float[] xValues;
    private float[] yValues;
    /**
     * Non-null means the layout failed. It is set only by layoutMolecule and checked by hasErrors.
     */
    private String errorMessage;
    private Orientation orientation = Orientation.ALIGN_HORIZONTALLY;
    /**
     * Per-atom text built up by addDebugInfo and handed to the depiction as it is.
     */
    private Map<Atom, String> debugMap = new HashMap<Atom, String>();
    /**
     * Centres of the heavy subparts placed in the current connected component. getProximityScore
     * reads them, and layoutMolecule clears them before each new component.
     */
    private List<float[]> layoutedPositions = new ArrayList<float[]>();

    private Layout2D(Molecule m) {
        molecule = m;

        // Runs before partitioning, so neighbour lists and hybridizations read later reflect the
        // updated implicit hydrogens.
        molecule.updateImplicitHydrogens();
    }

    /**
     * Error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns {@code true} if the layout generation contains errors. The error message can then be retrieved by calling
     * {@link #getErrorMessage()}
     * 
     */
    public boolean hasErrors() {
        return errorMessage != null;
    }

    /**
     * Create 2D depiction using horizontal orientation
     * 
     * @param molecule
     *            Molecule
     * @param onlyHeavyAtoms
     *            {@code true} if only heavy atoms should be used
     */
    public static Depiction2D createDepiction(Molecule molecule, boolean onlyHeavyAtoms) {
        return createDepiction(molecule, onlyHeavyAtoms, Orientation.ALIGN_HORIZONTALLY);
    }
    
    /**
     * Create 2D depiction with specified orientation
     * 
     * @param molecule
     *            Molecule
     * @param onlyHeavyAtoms
     *            {@code true} if only heavy atoms should be used
     * @param orientation
     *            Orientation
     */
    public static Depiction2D createDepiction(Molecule molecule, boolean onlyHeavyAtoms, Orientation orientation) {
        // Molecules above the limit get an error depiction straight away, without any layout work.
        if (molecule.getAtoms().size() > MAXIMUM_ATOMS_DEPICTED) {
            return Depiction2D.createErrorDepiction("Too many atoms");
        }
        Logger.time();
        Layout2D l = new Layout2D(molecule);
        l.orientation = orientation;
        // The parameter only decides whether hydrogens are added after the layout and whether
        // bonds to non-heavy atoms are kept.
        l.onlyHeavyAtoms = true;// Always create without hydrogen, but hydrogens can still be added in the end 
        boolean addHydrogens = !onlyHeavyAtoms;
        l.partition();
        l.layoutSubparts();
        l.layoutMolecule();

        Logger.time("Created depiction for: " + molecule);
        // Add missing atoms
        float[] xs = l.xValues;
        float[] ys = l.yValues;
        List<Atom> hydrogens = new ArrayList<Atom>();
        if (addHydrogens) {
            for (Atom a : molecule.getAtoms()) {
                if (a.isH()) {
                    hydrogens.add(a);
                }
            }
            // The arrays grow by one zero slot per hydrogen after the heavy-atom coordinates.
            // findHydrogenPositions fills these slots later.
            xs = new float[l.xValues.length + hydrogens.size()];
            System.arraycopy(l.xValues, 0, xs, 0, l.xValues.length);
            ys = new float[l.yValues.length + hydrogens.size()];
            System.arraycopy(l.yValues, 0, ys, 0, l.yValues.length);
        }

        // The error is checked only after the hydrogen arrays are built, so a failed layout still
        // did all of that work before returning the error depiction.
        if (l.hasErrors()) {
            return Depiction2D.createErrorDepiction(l.getErrorMessage());
        } else {
            // Heavy atoms come first, in molecule order, then hydrogens. This matches the order of
            // xs and ys, so list index and coordinate index refer to the same atom.
            List<Atom> atoms = new ArrayList<Atom>();
            for (Atom a : molecule.getAtoms()) {
                if (a.isHeavy()) {
                    atoms.add(a);
                }
            }

            for (Atom a : hydrogens) {
                atoms.add(a);
            }

            // Create reverse lookup map
            Map<Atom, Integer> atomToIndex = new HashMap<>();
            for (int i = 0; i < atoms.size(); i++) {
                atomToIndex.put(atoms.get(i), i);
            }

            if (addHydrogens) {
                l.findHydrogenPositions(hydrogens, atomToIndex, xs, ys);
            }

            Depiction2D depiction2d = new Depiction2D();
            depiction2d.set(xs, ys, atoms);

            // Find included bonds
            List<Bond> bonds = new ArrayList<Bond>();
            for (Bond b : molecule.getBonds()) {
                // When onlyHeavyAtoms is false every bond is kept; otherwise only bonds whose two
                // ends are both heavy.
                if (!onlyHeavyAtoms || (b.getAtom1().isHeavy() && b.getAtom2().isHeavy())) {
                    bonds.add(b);
                }
            }

            // Find bond indexes
            int[] bs = new int[bonds.size() * 2];

            // bs holds two entries per bond, so bonds.get(i) maps to bs[2i] and bs[2i+1]. A bond
            // with an atom missing from the lookup becomes the pair (0, 0), which keeps the array
            // aligned with the bond list.
            for (int i = 0; i < bonds.size(); i++) {
                Bond b = bonds.get(i);
                Integer i1 = atomToIndex.get(b.getAtom1());
                Integer i2 = atomToIndex.get(b.getAtom2());
                if (i1 != null && i2 != null) {
                    bs[i * 2] = i1;
                    bs[i * 2 + 1] = i2;
                } else {
                    bs[i * 2] = 0;
                    bs[i * 2 + 1] = 0;
                }
            }

            depiction2d.setBonds(bs, bonds);

            // Find rings
            List<Ring> rings = molecule.getRings();
            int[][] ringArray = new int[rings.size()][];

            // ringArray stays aligned with molecule.getRings(). A ring containing any atom missing
            // from the lookup is stored as an empty array rather than dropped.
            for (int i = 0; i < rings.size(); i++) {
                int[] r = new int[rings.get(i).getAtoms().size()];

                boolean unknownAtoms = false;
                for (int j = 0; j < rings.get(i).getAtoms().size(); j++) {
                    Integer i1 = atomToIndex.get(rings.get(i).getAtoms().get(j));
                    if (i1 == null) {
                        unknownAtoms = true;
                    } else {
                        r[j] = i1;
                    }
                }

                if (!unknownAtoms) {
                    ringArray[i] = r;
                } else {
                    ringArray[i] = new int[0];
                }
            }

            depiction2d.setRings(ringArray);
            depiction2d.setDebugMap(l.debugMap);
            depiction2d.setIncludesHydrogens(!onlyHeavyAtoms);
            return depiction2d;
        }

    }

    /**
     * Places each hydrogen 0.5 units from its heavy atom, half the unit bond length used by the
     * layout. The spread depends on the number of heavy neighbours. With none, hydrogens are
     * spaced evenly around a full circle, so four land at 0, 90, 180 and 270 degrees. With one, a
     * single hydrogen is turned 120 degrees from the bond, and several share a 120-degree arc
     * centred opposite the neighbour. With two, they go opposite the neighbours' summed direction.
     * With more, each is put opposite a heavy neighbour, taking the neighbours in turn.
     */
    private void findHydrogenPositions(List<Atom> hydrogens, Map<Atom, Integer> atomToIndex, float[] xs, float[] ys) {
        for (Atom a : molecule.getAtoms()) {
            if (a.isHeavy()) {
                int i = atomToIndex.get(a);
                List<Atom> hs = molecule.getHydrogenNeighboursCached(a);
                List<Atom> hvs = molecule.getHeavyNeighboursCached(a);
                if (hvs.size() == 0) {
                    // Hydrogen only
                    int c = 0;
                    float span = (float) (Math.PI * 2);
                    float delta = span / hs.size();
                    for (Atom ha : hs) {
                        int hi = atomToIndex.get(ha);
                        float[] r = rotate(new float[] { 0.5f, 0 }, delta * (c++));
                        xs[hi] = r[0] + xs[i];
                        ys[hi] = r[1] + ys[i];
                    }
                } else if (hvs.size() == 1) {
                    int ni = atomToIndex.get(hvs.get(0));
                    // Vector toward the single heavy neighbour, scaled to the hydrogen distance of
                    // 0.5.
                    float[] dir = normalize2D(new float[] { xs[ni] - xs[i], ys[ni] - ys[i] }, 0.5f);
                    if (hs.size() == 1) {
                        int hi = atomToIndex.get(hs.get(0));
                        float[] r = rotate(dir, (float) Math.toRadians(120));
                        xs[hi] = r[0] + xs[i];
                        ys[hi] = r[1] + ys[i];
                    } else {
                        int c = 0;
                        float span = (float) Math.toRadians(120);
                        float delta = span / (hs.size() - 1);
                        for (Atom ha : hs) {
                            int hi = atomToIndex.get(ha);
                            // Adding pi centres the arc opposite the neighbour. For three
                            // hydrogens, delta is 60 degrees, giving turns of 120, 180 and 240
                            // degrees from the bond direction.
                            float[] r = rotate(dir, -span / 2 + (delta * c++) + (float) Math.PI);
                            xs[hi] = r[0] + xs[i];
                            ys[hi] = r[1] + ys[i];
                        }
                    }
                } else if (hvs.size() == 2) {
                    int ni1 = atomToIndex.get(hvs.get(0));
                    int ni2 = atomToIndex.get(hvs.get(1));
                    // The sum of the two neighbour vectors points into the angle between the
                    // bonds. Hydrogens are placed on the negated vector, on the open side.
                    float[] dir = normalize2D(
                            new float[] { xs[ni1] - xs[i] + (xs[ni2] - xs[i]),
                                    ys[ni1] - ys[i] + (ys[ni2] - ys[i]) },
                            0.5f);
                    if (hs.size() == 1) {
                        int hi = atomToIndex.get(hs.get(0));
                        xs[hi] = -dir[0] + xs[i];
                        ys[hi] = -dir[1] + ys[i];
                    } else {
                        int c = 0;
                        float span = (float) Math.toRadians(90);
                        float delta = span / (hs.size() - 1);
                        for (Atom ha : hs) {
                            int hi = atomToIndex.get(ha);
                            // The 90-degree arc is centred on the negated bisector. With two
                            // hydrogens, delta is 90 degrees, so they sit at -45 and +45 degrees.
                            float[] r = rotate(dir, -span / 2 + (delta * c++));
                            xs[hi] = -r[0] + xs[i];
                            ys[hi] = -r[1] + ys[i];
                        }
                    }
                } else {
                    int count = 0;
                    for (Atom ha : hs) {
                        // The modulo cycles through the heavy neighbours. With four hydrogens and
                        // three neighbours, the fourth hydrogen again goes opposite the first
                        // neighbour.
                        int ni = atomToIndex.get(hvs.get((count++) % hvs.size()));
                        float[] dir = normalize2D(new float[] { xs[ni] - xs[i], ys[ni] - ys[i] }, 0.5f);
                        int hi = atomToIndex.get(ha);
                        xs[hi] = xs[i] - dir[0];
                        ys[hi] = ys[i] - dir[1];
                    }
                }
            }
        }
    }

    /**
     * Applies the matrix [[cos, sin], [-sin, cos]], which turns a vector clockwise when y points
     * up. For example, (1, 0) turned by pi/2 gives (0, -1).
     */
    private static float[] rotate(float[] in, float angle) {
        double ca = Math.cos(angle);
        double sa = Math.sin(angle);
        float nx = (float) (ca * in[0] + sa * in[1]);
        float ny = (float) (-sa * in[0] + ca * in[1]);

        return new float[] { nx, ny };
    }

    private void partition() {
        // The number of subparts is taken as the largest id plus one, so ids are expected to run
        // from 0 upward.
        atomToSubpart = molecule.getCycleArray();
        assert atomToSubpart.length == molecule.getAtoms().size();

        int max = 0;
        for (int j = 0; j < atomToSubpart.length; j++) {
            max = Math.max(atomToSubpart[j], max);
        }
        max += 1;
        subparts = new Subpart[max];
        for (int i = 0; i < subparts.length; i++) {
            subparts[i] = new Subpart();
        }
        atomToSubpartAtomIndex = new int[molecule.getAtoms().size()];
        // Atoms are appended in molecule order, so the index recorded here is the atom's position
        // in its subpart's list at the moment it is added.
        for (int i = 0; i < atomToSubpart.length; i++) {
            Subpart sp = subparts[atomToSubpart[i]];
            sp.addAtom(molecule.getAtoms().get(i));
            atomToSubpartAtomIndex[i] = sp.getAtoms().size() - 1;
        }
        // Connections are split in a separate pass because classifying a bond needs the subpart
        // and local index of both its atoms, which only exist once the loop above has finished.
        for (int i = 0; i < subparts.length; i++) {
            Subpart subPart = subparts[i];
            divideExternalAndInternalConnections(i, subPart);
        }
    }

    /**
     * Produces local coordinates for each subpart independently. layoutMolecule later moves and
     * rotates them into place.
     */
    private void layoutSubparts() {
        for (int i = 0; i < subparts.length; i++) {
            Subpart subpart = subparts[i];
            if (subpart.getAtoms().size() == 1) {
                subpart.setCoordinates(new float[] { 0 }, new float[] { 0 });
            } else if (subpart.isSimple()) {
                layoutSimpleSubPart(subpart);
            } else {
                subpart.layoutComplexSubPart();
            }
        }
    }

    /**
     * Lays out one connected component per loop pass, because layoutSubpart marks every subpart it
     * reaches through external connections. Each component is centred horizontally on the previous
     * one and stacked below it with a gap of 2. Finally the coordinates are flattened into xValues
     * and yValues.
     */
    private void layoutMolecule() {
        int startSubpart;

        float[] previousBounds = new float[] { 0, 0, 0, 0 };
        while ((startSubpart = getNextUnlayoutedSubpart()) != -1) {
            layoutedPositions.clear();

            Subpart sp = subparts[startSubpart];
            // Tree depths are computed from this start subpart. The sorts in layoutSubpart and
            // findPositions depend on them.
            sp.getDepths(subparts);
            // A null parent and connecting index -1 keep the start subpart's local coordinates as
            // they are.
            layoutSubpart(sp, null, -1, 0, 0);
            if (orientation == Orientation.ALIGN_HORIZONTALLY) {
                sp.orientateForHorizontalLayout(subparts);
            }
            float[] bounds = new float[] { Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE };
            sp.expandBounds(bounds, true, subparts);
            // Flags a failure when a start subpart with more than one atom ends up with the
            // largest x and largest y of its bounds both below 0.0001.
            if (sp.getXValues().length > 1 && bounds[2] < 0.0001 && bounds[3] < 0.0001) {
                errorMessage = "Layout failed";
            }
            // Gives very small components, such as a single atom, a footprint of at least 2 by 2,
            // so the gap to the next component stays readable.
            ensureMinimumSizeForBound(bounds, 2f);

            float previousWidth = previousBounds[2] - previousBounds[0];
            float width = bounds[2] - bounds[0];
            // The x shift moves this component's centre onto the previous bounds' centre. The y
            // shift puts its top edge 2 units past the previous bottom edge. For the first
            // component, previousBounds is all zeros, so its centre lands at x 0 and its top at y
            // 2.
            float[] translate = new float[] { previousWidth / 2 - width / 2 + previousBounds[0] - bounds[0],
                    2 + previousBounds[3] - bounds[1] };

            sp.translate(translate, true, subparts);
            sp.expandBounds(bounds, true, subparts);
            previousBounds = bounds;
        }
        // The loop above stops only when no unlayouted subpart remains, apart from lone hydrogens
        // under onlyHeavyAtoms. So every heavy atom read here has a layouted subpart.
        int n = onlyHeavyAtoms ? molecule.getHeavyAtomsCount() : molecule.getAtoms().size();

        xValues = new float[n];
        yValues = new float[n];
        int count = 0;
        for (Atom a : molecule.getAtoms()) {
            if (onlyHeavyAtoms && !a.isHeavy()) {
                continue;
            }
            float[] cs = getLayoutedCoordinates(a);
            xValues[count] = cs[0];
            yValues[count] = cs[1];

            count += 1;
        }

    }

    /**
     * Widens the bounds in place about their centre when a side is shorter than d. For example, x
     * bounds of 0 to 0.5 with d = 2 have centre 0.25 and become -0.75 to 1.25.
     */
    private void ensureMinimumSizeForBound(float[] bounds, double d) {
        float w = bounds[2] - bounds[0];
        float h = bounds[3] - bounds[1];
        if (w < d) {
            float cx = (bounds[2] + bounds[0]) / 2;
            bounds[0] = (float) (cx - d / 2);
            bounds[2] = (float) (cx + d / 2);
        }
        if (h < d) {
            float cy = (bounds[3] + bounds[1]) / 2;
            bounds[1] = (float) (cy - d / 2);
            bounds[3] = (float) (cy + d / 2);
        }

    }

    private int getNextUnlayoutedSubpart() {
        return findStartSubpartMostAtoms();
    }

    /**
     * Uses a strict greater-than, so among equally large subparts the lowest index wins. Returns
     * -1 when none is left. Single-hydrogen subparts are skipped under onlyHeavyAtoms.
     */
    private int findStartSubpartMostAtoms() {
        int largestSubpart = -1;
        int mostAtoms = -1;
        for (int i = 0; i < subparts.length; i++) {
            if (!subparts[i].isLayouted()
                    && !(subparts[i].getAtoms().size() == 1
                            && subparts[i].getAtoms().get(0).isH()
                            && onlyHeavyAtoms) && subparts[i].getAtoms().size() > mostAtoms) {
                largestSubpart = i;
                mostAtoms = subparts[i].getAtoms().size();
            }

        }
        return largestSubpart;
    }

    /**
     * Places a subpart and then its unplaced neighbours, depth first. For a child, the connecting
     * atom is moved to the point (x, y) the parent chose. The subpart is then rotated about that
     * point so the bond toward parentSubpartAtom points at the parent's coordinates.
     */
    private void layoutSubpart(Subpart sp, Atom parentSubpartAtom, int connectingAtom, float x, float y) {

        // Marked before recursing, so a subpart reached again through another connection is
        // skipped rather than placed twice.
        sp.setIsLayouted(true);

        // Groups external connections by the local atom that owns them. LinkedHashMap keeps the
        // order in which atoms first appear in the connection list.
        Map<Atom, List<SubpartConnection>> map = new LinkedHashMap<Atom, List<SubpartConnection>>();
        for (SubpartConnection spc : sp.getExternalConnections()) {
            int internalAtom = spc.getSubpartIndex1();
            Atom parentAtom = sp.getAtoms().get(internalAtom);
            if (!map.containsKey(parentAtom)) {
                map.put(parentAtom, new ArrayList<SubpartConnection>());
            }
            map.get(parentAtom).add(spc);
            if (!subparts[spc.getExternalSubpart()].isLayouted()) {
                spc.setIsConnectionToChild(true);
            }
        }

        List<ExternalConnection> connectingAtomconnections = null;
        Atom cAtom = null;
        if (connectingAtom != -1) {
            if (sp.getAtoms().size() != 1) {
                cAtom = sp.getAtoms().get(connectingAtom);

                // Shifts every atom by the same offset, which puts the connecting atom exactly on
                // (x, y) while keeping the subpart's shape.
                float oldX = sp.getXValues()[connectingAtom];
                float oldY = sp.getYValues()[connectingAtom];
                for (int i = 0; i < sp.getAtoms().size(); i++) {
                    sp.getXValues()[i] += x - oldX;
                    sp.getYValues()[i] += y - oldY;
                }
                // With ignoreLayouted set, the already placed parent counts as a free neighbour,
                // so it gets one of the candidate directions. The rotation below turns that
                // direction onto the real bond.
                connectingAtomconnections = findPositions(cAtom, map.get(cAtom), true);
                boolean found = false;
                float[] dir = null;
                float[] wantedDir = null;
                float[] newPos = new float[] { x, y };
                for (ExternalConnection ec : connectingAtomconnections) {
                    assert ec.parentAtom == cAtom;
                    Atom atom = ec.subpart.getAtoms().get(ec.subpartAtomIndex);
                    if (atom == parentSubpartAtom) {
                        found = true;
                        float[] parentCoords = getLayoutedCoordinates(parentSubpartAtom);
                        dir = new float[] { ec.x - newPos[0], ec.y - newPos[1] };
                        dir = normalize2D(dir);
                        wantedDir = new float[] { parentCoords[0] - newPos[0], parentCoords[1] - newPos[1] };
                        wantedDir = normalize2D(wantedDir);

                        sp.rotateAll(dir, wantedDir, newPos);
                        break;
                    }
                }
                assert found;
                // The candidate points for the other neighbours were computed before rotating, so
                // they get the same rotation about newPos to stay attached to the turned subpart.
                for (ExternalConnection ec : connectingAtomconnections) {
                    float[] in = new float[] { ec.x, ec.y };
                    Subpart.rotate(in, dir, wantedDir, newPos);
                    ec.x = in[0];
                    ec.y = in[1];
                }
            } else {
                // Subpart with single atom
                if (sp.getAtoms().get(0).isH()) {
                    float[] parentCoords = getLayoutedCoordinates(parentSubpartAtom);
                    sp.getXValues()[0] = (x + parentCoords[0]) / 2;
                    sp.getYValues()[0] = (y + parentCoords[1]) / 2;
                } else {
                    sp.getXValues()[0] = x;
                    sp.getYValues()[0] = y;
                }
            }
        }

        // Only subparts starting with a heavy atom add their centre, so lone hydrogens do not push
        // later placements away.
        if (sp.getAtoms().size() > 0 && sp.getAtoms().get(0).isHeavy()) {
            layoutedPositions.add(sp.getCenter());
        }

        List<Atom> atoms = new ArrayList<Atom>(map.keySet());
        // Orders connecting atoms by the deepest subtree hanging off them, shallowest first, so
        // shallower branches are placed before deeper ones.
        Collections.sort(atoms, new Comparator<Atom>() {

            int getDepth(Atom a) {
                List<SubpartConnection> list = map.get(a);
                int depth = 0;
                for (SubpartConnection sc : list) {
                    depth = Math.max(depth, subparts[sc.getExternalSubpart()].getTreeDepth());
                }
                return depth;
            }

            @Override
            public int compare(Atom o1, Atom o2) {
                return getDepth(o1) - getDepth(o2);
            }
        });

        for (Atom atom : atoms) {
            List<SubpartConnection> externalAtomConnections = map.get(atom);
            List<ExternalConnection> connections;

            // For the connecting atom, the rotated candidate points from above are reused instead
            // of being computed again.
            if (atom == cAtom && connectingAtomconnections != null) {
                connections = connectingAtomconnections;
            } else {
                connections = findPositions(atom, externalAtomConnections, false);
            }

            for (ExternalConnection ec : connections) {
                if (ec.subpart.isLayouted()) {
                    continue;
                }
                Subpart childSubpart = ec.subpart;
                layoutSubpart(childSubpart, ec.parentAtom, ec.subpartAtomIndex, ec.x, ec.y);
            }
        }

    }

    /**
     * Returns a target point, one unit from the atom, for each neighbour in a subpart not yet
     * placed. Bonds inside the subpart and placed external neighbours fix a mean direction.
     * Candidate directions are spaced evenly around it, scored against the centres already placed,
     * and the best ones go to the deepest subtrees.
     */
    private List<ExternalConnection> findPositions(Atom atom, List<SubpartConnection> externalAtomConnections,
            boolean ignoreLayouted) {
        List<ExternalConnection> returnedConnections = new ArrayList<ExternalConnection>();

        // Atoms already attached to it
        List<Atom> layoutedAtoms = new ArrayList<Atom>();
        List<TreeDepthAtom> notLayoutedAtoms = new ArrayList<TreeDepthAtom>();

        int subpart = atomToSubpart[atom.getIndex()];
        int subpartAtomIndex = atomToSubpartAtomIndex[atom.getIndex()];

        List<SubpartConnection> internalAtomConnections = new ArrayList<SubpartConnection>();

        for (SubpartConnection spc : subparts[subpart].getInternalConnections()) {
            if (spc.getSubpartIndex1() == subpartAtomIndex) {
                internalAtomConnections.add(spc);
            } else if (spc.getSubpartIndex2() == subpartAtomIndex) {
                internalAtomConnections.add(spc);
            }
        }
        for (SubpartConnection sc : internalAtomConnections) {
            if (sc.getSubpartIndex1() == subpartAtomIndex) {
                layoutedAtoms.add(subparts[subpart].getAtoms().get(sc.getSubpartIndex2()));
            } else if (sc.getSubpartIndex2() == subpartAtomIndex) {
                layoutedAtoms.add(subparts[subpart].getAtoms().get(sc.getSubpartIndex1()));
            } else {
                assert false;
            }
        }

        // Set when the atom is SP1 and has at least one external connection. It reduces the
        // candidates to two opposite directions.
        boolean linearBond = false;
        for (SubpartConnection sc : externalAtomConnections) {
            Subpart externalPart = subparts[sc.getExternalSubpart()];

            if (externalPart.isLayouted()) {
                if (ignoreLayouted) {
                    notLayoutedAtoms.add(new TreeDepthAtom(externalPart.getAtoms().get(sc.getSubpartIndex2()),
                            externalPart.getTreeDepth()));
                } else {
                    layoutedAtoms.add(externalPart.getAtoms().get(sc.getSubpartIndex2()));
                }
            } else {
                notLayoutedAtoms.add(new TreeDepthAtom(externalPart.getAtoms().get(sc.getSubpartIndex2()),
                        externalPart.getTreeDepth()));
            }

            if (atom.getHybridization() == BasicAtomType.HybridizationType.SP1) {
                linearBond = true;
            }
        }

        // Calculate from center of neighbours
        float[] atomCoords = getLayoutedCoordinates(atom);

        float dx = 0f;
        float dy = 0f;
        for (Atom a : layoutedAtoms) {
            float[] neighborCoord = getLayoutedCoordinates(a);
            dx += neighborCoord[0] - atomCoords[0];
            dy += neighborCoord[1] - atomCoords[1];
        }
        if (layoutedAtoms.size() > 0) {
            dx /= layoutedAtoms.size();
            dy /= layoutedAtoms.size();
        }
        // No direction given by the neighbours, use an arbitrary one
        if (dx == 0f && dy == 0f) {
            dx = 1;
        }
        int connections = internalAtomConnections.size() + externalAtomConnections.size();
        // At least three divisions, so an atom with one or two bonds still gets directions spaced
        // 120 degrees apart.
        int divisions = connections > 2 ? connections : 3;
        if (linearBond) {
            divisions = 2;
        }
        double angle = Math.PI * 2 / divisions;

        // There are always at least as many candidates as free neighbours, so each free neighbour
        // below has a matching entry in dirs.
        int max = Math.max(divisions - 1, notLayoutedAtoms.size());

        float[] dir;
        // With two or more fixed neighbours, candidates are centred on the side facing away from
        // their mean. With one free slot, angle 0 makes every candidate the away direction itself.
        // Otherwise the start is turned back 1.5 steps, so the first turn lands half a step off
        // centre. With four connections and two free, for example, that gives -45 and +45 degrees
        // from the away direction.
        if (layoutedAtoms.size() > 1) {
            if (notLayoutedAtoms.size() == 1) {
                angle = 0;
                dir = normalize2D(new float[] { -dx, -dy });
            } else {
                max = notLayoutedAtoms.size();
                // normalize and rotate
                double angle2 = -1.5 * angle;
                dir = normalize2D(new float[] { -dx, -dy });
                double ca = Math.cos(angle2);
                double sa = Math.sin(angle2);
                double rX = dir[0] * ca + dir[1] * sa;
                double rY = -dir[0] * sa + dir[1] * ca;
                dir = new float[] { (float) rX, (float) rY };
            }
        } else {
            // With at most one fixed neighbour, dir points toward it and candidates start one step
            // away from it. For one fixed neighbour and three connections, they fall at 120 and
            // 240 degrees.
            dir = normalize2D(new float[] { dx, dy });
        }

        // Do actual calculation
        List<PossibleDirection> dirs = new ArrayList<Layout2D.PossibleDirection>();

        // With two connections and one fixed neighbour, divisions is 3. The angle then works out
        // to 414 / 3 = 138 degrees, and both the +138 and -138 degree turns are scored.
        if (connections == 2 && max == 2 && layoutedAtoms.size() == 1) {
            // Only two possible directions
            // Divide in equal angles
            angle = Math.PI / 180 * 414 / divisions;
            double ca = Math.cos(angle);
            double sa = Math.sin(angle);
            double rX = dir[0] * ca + dir[1] * sa;
            double rY = -dir[0] * sa + dir[1] * ca;
            double proximityScore = getProximityScore(atomCoords[0] + rX, atomCoords[1] + rY);
            dirs.add(new PossibleDirection(rX, rY, proximityScore));

            ca = Math.cos(-angle);
            sa = Math.sin(-angle);
            rX = dir[0] * ca + dir[1] * sa;
            rY = -dir[0] * sa + dir[1] * ca;
            proximityScore = getProximityScore(atomCoords[0] + rX, atomCoords[1] + rY);
            dirs.add(new PossibleDirection(rX, rY, proximityScore));

        } else {
            for (int i = 0; i < max; i++) {
                double ca = Math.cos(angle * (i + 1));
                double sa = Math.sin(angle * (i + 1));
                double rX = dir[0] * ca + dir[1] * sa;
                double rY = -dir[0] * sa + dir[1] * ca;
                double proximityScore = getProximityScore(atomCoords[0] + rX, atomCoords[1] + rY);
                dirs.add(new PossibleDirection(rX, rY, proximityScore));

            }
        }

        Collections.sort(dirs, POSSIBLE_DIRECTION_COMPARATOR);

        // Deepest subtrees first
        Collections.sort(notLayoutedAtoms, TREE_DEPTH_ATOM_COMPARATOR);
        // After sorting deepest first, four free neighbours are reordered to depth ranks 1, 3, 2,
        // 4 before being matched to directions in score order.
        if (notLayoutedAtoms.size() == 4) {
            // Swap the two middle atoms
            TreeDepthAtom a = notLayoutedAtoms.get(1);
            notLayoutedAtoms.set(1, notLayoutedAtoms.get(2));
            notLayoutedAtoms.set(2, a);
        }
        for (int i = 0; i < notLayoutedAtoms.size(); i++) {
            Atom a = notLayoutedAtoms.get(i).getAtom();
            double dirX = dirs.get(i).getX();
            double dirY = dirs.get(i).getY();
            returnedConnections.add(new ExternalConnection(subparts[atomToSubpart[a.getIndex()]], atom,
                    atomToSubpartAtomIndex[a.getIndex()], atomCoords[0] + (float) dirX, atomCoords[1] + (float) dirY));
        }

        return returnedConnections;
    }

    /**
     * Appends to any text already stored for the atom instead of replacing it.
     */
    private void addDebugInfo(Atom atom, String s) {
        if (!debugMap.containsKey(atom)) {
            debugMap.put(atom, "");
        }
        debugMap.put(atom, debugMap.get(atom) + s);
    }

    /**
     * Returns the negated sum of inverse distances to every placed centre, so a higher score means
     * farther from crowding. An empty list scores 0, and a point exactly on a centre scores
     * negative infinity and sorts last.
     */
    private double getProximityScore(double x, double y) {
        double score = 0;
        for (float[] center : layoutedPositions) {
            score += 1 / Math.sqrt(sqr(x - center[0]) + sqr(y - center[1]));
        }
        return -score;
    }

    private double sqr(double x) {
        return x * x;
    }

    /**
     * Callers pass non-zero vectors; a zero vector would give NaN components.
     */
    private float[] normalize2D(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
        return new float[] { v[0] / l, v[1] / l };
    }

    private float[] normalize2D(float[] v, float newLength) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1]);
        return new float[] { newLength * v[0] / l, newLength * v[1] / l };
    }

    /**
     * Reads an atom's current coordinates through its subpart, so the result reflects any
     * translation or rotation applied so far.
     */
    private float[] getLayoutedCoordinates(Atom atom) {
        int sp = atomToSubpart[atom.getIndex()];
        int spai = atomToSubpartAtomIndex[atom.getIndex()];
        assert subparts[sp].isLayouted() : "Subpart " + sp + " is not layouted";
        return new float[] { subparts[sp].getXValues()[spai], subparts[sp].getYValues()[spai] };
    }

    /**
     * Splits the bonds touching a subpart's atoms into bonds inside the subpart and bonds leaving
     * it. An external connection stores this subpart's local atom index first, the far atom's
     * local index second, and the far subpart's index.
     */
    private void divideExternalAndInternalConnections(int i, Subpart subPart) {
        List<Bond> bonds = molecule.getBondsForAtoms(subPart.getAtoms());

        // Sorting fixes the order of the connection lists. That order decides the insertion order
        // of the map in layoutSubpart, and with it the placement order.
        Collections.sort(bonds, Bond.PREDICTABLE_BOND_ORDER_COMPARATOR);

        List<SubpartConnection> internal = new ArrayList<SubpartConnection>();
        List<SubpartConnection> external = new ArrayList<SubpartConnection>();

        for (Bond b : bonds) {
            if (onlyHeavyAtoms && b.isHydrogenBond()) {
                continue;
            }
            int subPartIndex1 = atomToSubpartAtomIndex[b.getAtom1().getIndex()];
            int subPartIndex2 = atomToSubpartAtomIndex[b.getAtom2().getIndex()];

            boolean atom1InPart = atomToSubpart[b.getAtom1().getIndex()] == i;
            boolean atom2InPart = atomToSubpart[b.getAtom2().getIndex()] == i;
            if (atom1InPart && atom2InPart) {
                // Internal connection
                internal.add(new SubpartConnection(subPartIndex1, subPartIndex2, b));
            } else if (atom1InPart) {
                external.add(
                        new SubpartConnection(subPartIndex1, subPartIndex2, b, atomToSubpart[b.getAtom2().getIndex()]));
            } else if (atom2InPart) {
                external.add(
                        new SubpartConnection(subPartIndex2, subPartIndex1, b, atomToSubpart[b.getAtom1().getIndex()]));
            } else {
                assert false : "Bond not related to subgroup";
            }
        }

        subPart.setExternalConnections(external);
        subPart.setInternalConnections(internal);

    }

    /**
     * Orders the ring atoms so consecutive entries are bonded. It starts at the first atom and
     * each time moves to a neighbour not yet visited. When a single atom remains it is appended
     * last, closing the cycle.
     */
    private List<Atom> sortSimpleRing(List<Atom> atoms) {
        Set<Atom> atomSet = new HashSet<Atom>(atoms);
        List<Atom> sortedList = new ArrayList<Atom>(atoms.size());
        Atom a = atoms.get(0);
        while (atomSet.size() > 1) {
            sortedList.add(a);
            atomSet.remove(a);
            List<Atom> nbs = onlyHeavyAtoms ? molecule.getHeavyNeighboursCached(a) : molecule.getNeighboursCached(a);

            for (Atom na : nbs) {
                if (atomSet.contains(na)) {
                    a = na;
                    break;
                }
            }
        }
        sortedList.add(atomSet.iterator().next());
        atoms = sortedList;
        return atoms;
    }

    /**
     * Places the atoms of a simple ring on a regular polygon with unit sides. angSteps is the
     * exterior angle 2*pi/n, and the radius is 0.5 / sin(pi/n). For a six-membered ring this gives
     * pi/3 and radius 1.
     */
    private void layoutSimpleSubPart(Subpart subPart) {
        // Circle layout
        // a = ka, a = \pi-\pi(n-2)/n
        double n = subPart.getAtoms().size();
        double angSteps = Math.PI - Math.PI * (n - 2) / n;
        double radius = 0.5 / Math.sin(angSteps / 2);

        double angle = Math.PI * 2 / n;

        // Walking the ring order keeps bonded atoms on neighbouring polygon corners.
        List<Atom> sortedAtoms = sortSimpleRing(subPart.getAtoms());

        float[] xs = new float[subPart.getAtoms().size()];
        float[] ys = new float[subPart.getAtoms().size()];

        for (int i = 0; i < sortedAtoms.size(); i++) {
            float x = (float) (Math.cos(angle * i) * radius);
            float y = (float) (Math.sin(angle * i) * radius);
            int index = atomToSubpartAtomIndex[sortedAtoms.get(i).getIndex()];
            // Results are written at each atom's local index, not its walk position, because
            // subpart coordinates are indexed by local atom index.
            xs[index] = x;
            ys[index] = y;
        }

        subPart.setCoordinates(xs, ys);
        // Centres the polygon's coordinates; a single-atom subpart is instead placed at (0, 0)
        // directly in layoutSubparts.
        subPart.centerCoordinates();

    }

    /**
     * Holds the target point (x, y) for a neighbour subpart's connecting atom. It also keeps the
     * parent atom it hangs from and that atom's local index inside the neighbour subpart.
     */
    private static class ExternalConnection {
        private Subpart subpart;
        private Atom parentAtom;
        private int subpartAtomIndex;
        private float x, y;

        public ExternalConnection(Subpart subpart, Atom parentAtom, int subpartAtomIndex, float x, float y) {
            super();
            this.subpart = subpart;
            this.parentAtom = parentAtom;
            this.subpartAtomIndex = subpartAtomIndex;
            this.x = x;
            this.y = y;
        }

    }

    /**
     * A candidate offset of unit length from an atom, with its proximity score. The constructor's
     * third argument is stored as the score.
     */
    private static final class PossibleDirection {
        private double x;
        private double y;
        private double proximityScore;

        public PossibleDirection(double x, double y, double distanceFromAwayFrom) {
            super();
            this.x = x;
            this.y = y;
            this.proximityScore = distanceFromAwayFrom;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        @Override
        public String toString() {
            return "PossibleDirection [x=" + x + ", y=" + y + ", proximityScore=" + proximityScore
                    + "]";
        }
    }

    /**
     * Pairs a free neighbour atom with the tree depth of its subpart, for ordering in
     * findPositions.
     */
    private static final class TreeDepthAtom {
        private int treeDepth;
        private Atom atom;

        public TreeDepthAtom(Atom atom, int treeDepth) {
            super();
            this.treeDepth = treeDepth;
            this.atom = atom;
        }

        public Atom getAtom() {
            return atom;
        }
    }

}
