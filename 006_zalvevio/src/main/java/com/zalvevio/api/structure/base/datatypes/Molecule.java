/*
 * Holds a molecular graph as ordered lists of atoms and bonds, plus explicit rings and optional
 * molecule data, and answers structural and geometric queries about it. Atom and bond indices are
 * kept equal to list positions by buildIndices, which the constructors, restoreState and several
 * queries call; every lookup that indexes an array by getIndex depends on that. Neighbour maps,
 * bond maps, the heavy-atom count, cycle colors and the 2D depiction are computed lazily into
 * transient fields and cleared only by invalidate. Callers that edit the lists directly must
 * therefore call invalidate(true) before using cached queries again. For serialization,
 * writeReplace packs the fields into a MoleculeValue and restoreState refills them from one;
 * createDeepCopy relies on that round trip.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedEvent;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeValue;
import com.zalvevio.api.structure.base.depiction2d.Depiction2D;
import com.zalvevio.api.structure.base.depiction2d.Layout2D;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.GeometryUtils;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.AtomUtils;
import com.zalvevio.api.structure.base.utils.CyclicComponentResolver;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Represents a molecule, which is a set of atoms connected by bonds (a graph).
 * The atoms carry 3D positions; bonds and rings always refer to one or more atoms.
 * A molecule may additionally hold molecule data.
 */
public class Molecule extends AbstractProjectItem implements Replaceable, SizeEstimateable, Renameable {

    private static final long serialVersionUID = 1L;
    protected String name = "";
    protected List<Atom> atoms = new ArrayList<Atom>();
    protected List<Bond> bonds = new ArrayList<Bond>();
    /**
     * Transient, so writeReplace does not carry it into a MoleculeValue; it starts as
     * NOT_IN_CATEGORY.
     */
    protected transient Category category = Category.NOT_IN_CATEGORY;
    private List<Ring> rings = new ArrayList<Ring>();
    /**
     * May stay null until setMoleculeData, ensureMoleculeDataExists or a copy assigns it;
     * getPropertyHTML checks for null.
     */
    private MoleculeData moleculeData;
    /**
     * Lazily built by getDepiction and reset to null by invalidate.
     */
    private transient volatile Depiction2D depiction2D;
    /**
     * Maps each atom present when the map was built to its bonded atoms; atoms added later map to
     * null until invalidate clears the map.
     */
    private transient volatile Map<Atom, List<Atom>> neighbours;
    private transient volatile Map<Atom, List<Atom>> heavyNeighbours;
    /**
     * Maps each atom to every bond that touches it, so a bond appears under both of its atoms.
     */
    private transient volatile Map<Atom, List<Bond>> bondsCached;
    /**
     * -1 means the count has not been computed; invalidate puts the sentinel back.
     */
    private transient int heavyAtomsCount = -1;
    /**
     * One component color per atom, indexed by atom index; see calculateCycles.
     */
    private transient volatile int[] cycles;

    public Molecule() {

    }

    /**
     * Uses the given lists themselves rather than copies, then numbers atoms and bonds by their
     * positions.
     */
    public Molecule(List<Atom> a, List<Bond> b) {
        atoms = a;
        bonds = b;
        buildIndices();
    }

    public Molecule(String name) {
        this.name = name;
    }

    /**
     * Copy constructor: copies atoms, bonds, rings and molecule data.
     */
    public Molecule(Molecule m) {
        name = m.name;
        atoms = new ArrayList<Atom>(m.atoms.size());
        int n = m.atoms.size();
        // Each atom is copied, and the source atom's index is reset to its position so the bond
        // and ring loops below can find the matching copy through getIndex.
        for (int i = 0; i < n; i++) {
            atoms.add(new Atom(m.atoms.get(i)));
            m.atoms.get(i).setIndex(i);
        }

        bonds = new ArrayList<Bond>(m.bonds.size());
        for (Bond b : m.bonds) {
            // Each bond copy is attached to the copied atoms at its source atoms' positions, so
            // the new graph shares no atoms with m.
            bonds.add(new Bond(b, atoms.get(b.getAtom1().getIndex()), atoms.get(b.getAtom2().getIndex())));
        }

        rings = new ArrayList<Ring>(m.rings.size());
        for (Ring r : m.rings) {
            Ring copy = new Ring();
            for (Atom a : r.getAtoms()) {
                // Ring atoms are likewise replaced by their copies, found through the indices set
                // in the first loop.
                copy.getAtoms().add(atoms.get(a.getIndex()));
            }
            addRing(copy);
        }

        if (m.getMoleculeData() != null) {
            // Molecule data is deep-copied when present; otherwise it stays null.
            moleculeData = m.getMoleculeData().createDeepCopy();
        }
        buildIndices();
    }

    /**
     * Combines the atoms, bonds and rings of two molecules (not copied).
     */
    public Molecule(Molecule m, Molecule m2) {
        name = m.name + " " + m2.name;
        atoms = new ArrayList<Atom>(m.atoms.size() + m2.atoms.size());
        // Atoms, bonds and rings are the same objects as in m and m2, not copies; the molecule
        // data is not taken from either, so it stays null.
        atoms.addAll(m.atoms);
        atoms.addAll(m2.atoms);
        bonds = new ArrayList<Bond>(m.bonds.size() + m2.bonds.size());
        bonds.addAll(m.bonds);
        bonds.addAll(m2.bonds);
        rings = new ArrayList<Ring>(m.rings.size() + m2.rings.size());
        rings.addAll(m.rings);
        rings.addAll(m2.rings);
        // Renumbers the shared atoms and bonds, so afterwards the atoms of m2 carry their
        // positions in the combined list rather than in m2.
        buildIndices();
    }

    /**
     * Creates a copy of a subset of the atoms of m, with the bonds and rings
     * fully contained in the subset. The mapping from original atom index to
     * new index (-1 if not included) is added to originalToNew.
     */
    public Molecule(Molecule m, List<Integer> atomsSubset, List<Integer> originalToNew) {
        assert originalToNew.size() == 0 : "Return list of atom mappings should be empty and non-null";
        name = m.name;
        atoms = new ArrayList<Atom>(atomsSubset.size());
        // oldToNew maps each atom position of m to its position in the subset, or -1 when the atom
        // is left out.
        int[] oldToNew = new int[m.getAtoms().size()];
        Arrays.fill(oldToNew, -1);
        int n = atomsSubset.size();
        for (int i = 0; i < n; i++) {
            // Subset entries are positions in m's atom list; their order sets the order of the new
            // atoms.
            Atom a = m.getAtoms().get(atomsSubset.get(i));
            Atom newAtom = new Atom(a);
            atoms.add(newAtom);
            newAtom.setIndex(i);
            // Keyed by the source atom's getIndex, so m's indices must match its list positions
            // for the mapping to line up.
            oldToNew[a.getIndex()] = i;
        }

        bonds = new ArrayList<Bond>();
        for (Bond b : m.bonds) {
            int index1 = oldToNew[b.getAtom1().getIndex()];
            int index2 = oldToNew[b.getAtom2().getIndex()];
            // A bond is kept only when both of its atoms are in the subset.
            if (index1 != -1 && index2 != -1) {
                bonds.add(new Bond(b, atoms.get(index1), atoms.get(index2)));
            }
        }

        rings = new ArrayList<Ring>();
        for (Ring r : m.rings) {
            boolean notUsed = false;
            for (Atom a : r.getAtoms()) {
                // A ring is copied only when every one of its atoms is in the subset; a single
                // missing atom drops the whole ring.
                if (oldToNew[a.getIndex()] == -1) {
                    notUsed = true;
                    break;
                }
            }
            if (!notUsed) {
                Ring copy = new Ring();
                for (Atom a : r.getAtoms()) {
                    int index = oldToNew[a.getIndex()];
                    copy.getAtoms().add(atoms.get(index));
                }
                addRing(copy);
            }
        }

        // One entry is written per atom of m. Example: m has 4 atoms and the subset is [2, 0]; the
        // result is [1, -1, 0, -1].
        for (int i : oldToNew) {
            originalToNew.add(i);
        }
        buildIndices();
    }

    /**
     * Resolves each integer as a position in the atom list, keeping the order of the input.
     */
    public List<Atom> getAtomsFromList(List<Integer> list) {
        List<Atom> l = new ArrayList<Atom>(list.size());
        for (Integer integer : list) {
            int i = integer;
            l.add(atoms.get(i));
        }
        return l;
    }

    /**
     * Returns an empty plain Molecule, carrying none of this molecule's content.
     */
    public Molecule createInstance() {
        return new Molecule();
    }

    /**
     * Shares m's lists and data rather than copying them, so edits made through either molecule's
     * lists show in both. If m had no molecule data, empty data is created here.
     */
    public void shallowCopyFrom(Molecule m) {
        name = m.name;
        atoms = m.atoms;
        bonds = m.bonds;
        rings = m.rings;
        moleculeData = m.moleculeData;
        ensureMoleculeDataExists();
    }

    /**
     * Creates a deep copy by serializing and deserializing this molecule.
     */
    public Molecule createDeepCopy() {
        // The stream passes through writeReplace, which substitutes a MoleculeValue, so the object
        // read back must resolve to a Molecule for the cast to succeed. Transient caches are not
        // carried over and are rebuilt on demand in the copy.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            Molecule clone = (Molecule) ois.readObject();
            return clone;
        } catch (IOException e) {
            throw new IllegalStateException("Could not create deep copy of molecule.", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not create deep copy of molecule.", e);
        }
    }

    public void addMolecule(Molecule m) {
        // Takes in m's atom, bond and ring objects themselves, then clears all caches and
        // renumbers, which also changes the indices m's atoms report.
        atoms.addAll(m.atoms);
        bonds.addAll(m.bonds);
        rings.addAll(m.rings);
        invalidate(true);
    }

    /**
     * Returns true as soon as one atom has a partial charge other than exactly 0.0; an empty
     * molecule gives false.
     */
    public boolean hasPartialCharges() {
        for (Atom a : atoms) {
            if (a.getPartialCharge() != 0.0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Compares the name, the atom and bond lists element by element, and the category. Rings and
     * molecule data are not compared.
     */
    protected boolean equalsMolecule(Molecule other) {
        return name.equals(other.name)
                && (atoms == null ? other.atoms == null : atoms.equals(other.atoms))
                && (bonds == null ? other.bonds == null : bonds.equals(other.bonds))
                && category == other.category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * The classes must match exactly, so a subclass instance never equals a plain Molecule even
     * when the contents match.
     */
    public boolean equalTo(Object obj) {
        if (obj == this) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        Molecule mol = (Molecule) obj;
        return equalsMolecule(mol);
    }

    /**
     * Adds the molecule name, cut to 22 characters, and an empty Residue row; the atom argument is
     * not used.
     */
    public void getLocationPropertyHTML(PropertyFormatter pf, Atom atom) {
        pf.add("Molecule", TextUtils.ellipsis(getDisplayName(), 22));
        pf.add("Residue", "");
    }

    public List<Atom> getAtoms() {
        return atoms;
    }

    public List<Bond> getBonds() {
        return bonds;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name, boolean emitSignals) {
        // An unchanged name returns early, so no rename signal is emitted for it.
        if (this.name.equals(name)) {
            return;
        }
        this.name = name;
        if (emitSignals) {
            emitProjectItemRenamed();
        }
    }

    public void emitMoleculeChanged(MoleculeChangedEvent.ChangeType type) {
        emitProjectItemChanged(new MoleculeChangedEvent(this, type));
    }

    /**
     * Get string presentation of the molecule, which is the name and counts of its elements
     * 
     */
    @Override
    public String toString() {
        return "Molecule  " + getName() + " (" + atoms.size() + " atom(s), " + bonds.size() + " bonds )";
    }

    public void addBond(Bond b) {
        // The index is set to the current size before appending, so it equals the bond's new
        // position.
        b.setIndex(bonds.size());
        assert b.getAtom1() != null && b.getAtom2() != null;
        bonds.add(b);
    }

    public void addBond(int pos, Bond b) {
        // The inserted bond gets index pos, but bonds after it keep their old indices until
        // buildIndices runs.
        b.setIndex(pos);
        assert b.getAtom1() != null && b.getAtom2() != null;
        bonds.add(pos, b);
    }

    public void addBonds(List<Bond> l) {
        for (Bond b : l) {
            addBond(b);
        }
    }

    public void addAtom(Atom a) {
        a.setIndex(atoms.size());
        atoms.add(a);
    }

    public void addAtoms(List<Atom> l) {
        for (Atom a : l) {
            addAtom(a);
        }
    }

    /**
     * Append given H atoms to this molecule.
     * 
     * @param atomList a list of AppendHydrogenAtom
     */
    public void addAppendHydrogenAtoms(List<AppendHydrogenAtom> atomList) {
        for (AppendHydrogenAtom a : atomList) {
            // Each entry goes through addAppendHydrogenAtom, so the atom and bond are appended in
            // list order.
            addAppendHydrogenAtom(a);
        }
    }

    /**
     * Append a hydrogen atom to the end of this molecule.
     * 
     * @param atom H atom to add.
     */
    public void addAppendHydrogenAtom(AppendHydrogenAtom atom) {
        // The atom is added before its bond, so the bond's endpoint already sits in the atom list
        // when the bond is appended.
        addAtom(atom.newAtom);
        addBond(atom.bond);
    }

    /**
     * Insert given append atoms into this molecule, based on the index of the
     * new atom. For instance, an append atom at index 50 (0-based) will be
     * inserted at position 50 in the list of atoms of the molecule. Note: New
     * atoms and bonds are inserted separately, each sorted by its own index.
     * 
     * @param listAtoms
     */
    public void insertAppendHydrogenAtomsByIndex(List<AppendHydrogenAtom> listAtoms) {
        // Atoms are inserted in ascending order of their target index, so each insertion lands at
        // its final slot once the lower ones are filled. Example: [A, B, C] with hydrogens for
        // slots 1 and 3 gives [A, H1, B, C] and then [A, H1, B, H3, C]. Every target index must be
        // no larger than the list size at its turn.
        listAtoms.stream().sorted(Comparator.comparingInt(a -> a.newAtom.getIndex()))
                .forEachOrdered(a -> insertAppendAtomByIndex(a));
        // Bonds are then inserted the same way, at their own index.
        listAtoms.stream().sorted(Comparator.comparingInt(a -> a.bond.getIndex()))
        .forEachOrdered(a ->  addBond(a.bond.getIndex(), a.bond));
        // Renumbers everything, because the insertions shifted the positions of the atoms and
        // bonds that came after them.
        buildIndices();
    }

    protected void insertAppendAtomByIndex(AppendHydrogenAtom a) {
        // Inserts at the atom's stored index without renumbering; the caller renumbers afterwards.
        atoms.add(a.newAtom.getIndex(), a.newAtom);
       
    }

    /**
     * Builds a new list without any element equal to one in removeThese, using a hash set for
     * membership, so every occurrence is removed and the remaining order is kept.
     */
    private static <T> List<T> hashRemove(List<T> original, List<T> removeThese) {
        final Set<T> remove = new HashSet<T>(removeThese);
        final List<T> filteredList = new ArrayList<T>(original.size() / 2);
        for (final T t : original) {
            if (!remove.contains(t)) {
                filteredList.add(t);
            }
        }
        return filteredList;
    }

    /**
     * Removes the given atoms, their bonds, and every ring that contains any of them. The bonds
     * are looked up through the bond cache before the atoms go, so each atom in the list must be
     * known to that cache. Indices and caches are left as they are.
     */
    public void removeAtomsAndBonds(List<Atom> l) {
        removeBonds(getBondsForAtoms(l));
        removeAtoms(l);

        Iterator<Ring> ri = rings.iterator();
        while (ri.hasNext()) {
            Ring r = ri.next();

            Iterator<Atom> ai = r.getAtoms().iterator();
            while (ai.hasNext()) {
                Atom a = ai.next();
                if (l.contains(a)) {
                    // The whole ring is dropped at the first removed atom found in it; the inner
                    // loop then stops.
                    ri.remove();
                    break;
                }
            }
        }

    }

    public void removeAtoms(List<Atom> atomsToRemove) {
        // Replaces the list with a new one, so other holders of the old list, for example a
        // shallow copy, no longer see this molecule's atoms.
        atoms = hashRemove(atoms, atomsToRemove);
    }

    public void removeBonds(List<Bond> bondsToRemove) {
        bonds = hashRemove(bonds, bondsToRemove);
    }

    public void addRing(Ring ring) {
        rings.add(ring);
    }

    public List<Ring> getRings() {
        return rings;
    }

    /**
     * Checks if the given atom is part of any of the rings
     */
    public boolean isInRing(Atom a) {
        // Checks only the explicitly stored rings, unlike isInCycle, which derives cycles from the
        // bond graph.
        for (Ring r : rings) {
            if (r.getAtoms().contains(a)) {
                return true;
            }
        }

        return false;
    }

    public Vector3 getCenter(boolean includeHydrogens) {
        return AtomUtils.getCenter(atoms, includeHydrogens);
    }

    /**
     * @return the bounding box of all atom positions, or null if there are no atoms
     */
    public BoundingBox getBoundingBox() {
        // Null is returned for an empty molecule, so callers must check for it.
        if (atoms.size() == 0) {
            return null;
        }

        BoundingBox b = new BoundingBox();
        for (Atom a : atoms) {
            b.expandBoundingBox(a.getPosition());
        }
        return b;
    }

    /**
     * Final so subclasses cannot change how positions become indices, which the copy, subset and
     * cycle code rely on.
     */
    public final void buildIndices() {
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).setIndex(i);
        }

        for (int i = 0; i < bonds.size(); i++) {
            bonds.get(i).setIndex(i);
        }
    }

    /**
     * Returns only the first atom, or an empty list when there are no atoms; colorConnected seeds
     * its first component from it.
     */
    List<Atom> getAtomFromEachChain() {
        List<Atom> al = new ArrayList<Atom>();
        if (atoms.size() == 0) {
            return al;
        }
        al.add(atoms.get(0));
        return al;
    }

    /**
     * Find out, if this molecule is connected as a network or has unlinked
     * parts.
     */
    public boolean isConnected() {
        // Every atom must carry color 1. An empty molecule has no colors and counts as connected.
        int[] colors = colorConnected();

        for (int i = 0; i < colors.length; i++) {
            if (colors[i] != 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a component number per atom index, starting at 1. Example: A–B bonded and C alone
     * gives [1, 1, 2].
     */
    public int[] colorConnected() {
        int[] colors = new int[atoms.size()];

        for (int i = 0; i < colors.length; i++) {
            colors[i] = -1;
        }

        // Renumbers first, because the color array is indexed by getIndex.
        buildIndices();
        boolean allColored = false;

        int color = 1;

        Stack<Atom> as = new Stack<Atom>();
        as.addAll(getAtomFromEachChain());

        while (!allColored) {
            while (!as.isEmpty()) {
                Atom a = as.pop();
                // An atom can be pushed more than once before it is popped; a repeat pop only
                // writes the same color again.
                colors[a.getIndex()] = color;

                List<Atom> nbs = getNeighbours(a);

                for (Atom b : nbs) {
                    if (colors[b.getIndex()] == -1) {
                        as.push(b);
                    }
                }
            }

            allColored = true;

            for (Atom a : atoms) {
                if (colors[a.getIndex()] == -1) {
                    allColored = false;
                    // The seed gets the old color, but color++ has already moved on, so when the
                    // seed is popped next it is recolored with the new number, giving each further
                    // component its own color.
                    colors[a.getIndex()] = color++;
                    as.add(a);
                    break;
                }
            }
        }

        return colors;
    }

    /**
     * Scans every bond on each call and compares atoms by identity, so it sees edits without
     * needing invalidate, at the cost of a full pass.
     */
    public List<Atom> getNeighbours(Atom a) {
        List<Atom> atoms = new ArrayList<Atom>();

        for (Bond b : bonds) {
            if (a == b.getAtom1()) {
                atoms.add(b.getAtom2());
            }
            if (a == b.getAtom2()) {
                atoms.add(b.getAtom1());
            }
        }

        return atoms;
    }

    /**
     * Invalidates any cached data Be sure to construct indices if the molecule
     * structure has changed
     *
     * @param constructIndices
     */
    public void invalidate(boolean constructIndices) {
        // Clears every cached result so the next query rebuilds it from the current lists.
        neighbours = null;
        heavyNeighbours = null;
        bondsCached = null;
        heavyAtomsCount = -1;
        depiction2D = null;
        cycles = null;

        // Rings hold cached data of their own, which must also be reset when the structure
        // changes.
        for (Ring r : rings) {
            r.invalidate();
        }

        if (constructIndices) {
            buildIndices();
        }
    }

    /**
     * Returns null for an atom that was not in the atom list when the map was built.
     */
    public List<Atom> getNeighboursCached(Atom a) {
        if (neighbours == null) {
            neighbours = calculateNeighboursCached();
        }

        return neighbours.get(a);
    }

    private Map<Atom, List<Atom>> calculateNeighboursCached() {
        Map<Atom, List<Atom>> nbs = new HashMap<Atom, List<Atom>>(atoms.size());

        for (Atom atom : atoms) {
            nbs.put(atom, new ArrayList<Atom>());
        }

        for (Bond b : bonds) {
            // Each bond adds each of its atoms to the other's list, so neighbour lists are
            // symmetric.
            nbs.get(b.getAtom1()).add(b.getAtom2());
            nbs.get(b.getAtom2()).add(b.getAtom1());
        }

        return nbs;
    }

    public boolean containsAtomCached(Atom a) {
        // Depends on the cached map, so atoms added after it was built are not reported until
        // invalidate.
        return getNeighboursCached(a) != null;
    }

    public boolean containsAtom(Atom a) {
        for (Atom ma : atoms) {
            // Uses equals through a linear scan, whereas containsAtomCached uses a hash lookup.
            if (((Object) a).equals(ma)) {
                return true;
            }
        }

        return false;
    }

    public List<Atom> getHeavyNeighboursCached(Atom a) {
        if (heavyNeighbours == null) {
            heavyNeighbours = calculateHeavyNeighboursCached();
        }

        return heavyNeighbours.get(a);
    }

    private Map<Atom, List<Atom>> calculateHeavyNeighboursCached() {
        Map<Atom, List<Atom>> hnbs = new HashMap<Atom, List<Atom>>();

        for (Atom atom : atoms) {
            hnbs.put(atom, new ArrayList<Atom>());
        }

        for (Bond b : bonds) {
            // An atom is listed as a neighbour only if it is itself heavy; the atom whose list it
            // is may be of any kind.
            if (b.getAtom1().isHeavy()) {
                hnbs.get(b.getAtom2()).add(b.getAtom1());
            }

            if (b.getAtom2().isHeavy()) {
                hnbs.get(b.getAtom1()).add(b.getAtom2());
            }
        }

        return hnbs;
    }

    public int getHeavyNeighboursCountCached(Atom a) {
        return getHeavyNeighboursCached(a).size();
    }

    /**
     * Counts every neighbour that is not heavy. Example: four neighbours with one heavy gives 3.
     */
    public int getHydrogenNeighboursCountCached(Atom a) {
        int nc = getNeighboursCached(a).size();
        int hnc = getHeavyNeighboursCached(a).size();

        return nc - hnc;
    }

    public List<Atom> getHydrogenNeighboursCached(Atom a) {
        List<Atom> atoms = new ArrayList<Atom>();

        for (Atom na: getNeighboursCached(a)) {
            if (na.isH()) {
                atoms.add(na);
            }
        }

        return atoms;
    }

    /**
     * True when the atom has exactly one heavy neighbour and that neighbour is not carbon; for
     * example, an H on O gives true and an H on C gives false.
     */
    public boolean isPolarHydrogenCached(Atom a) {
        List<Atom> nbs = getHeavyNeighboursCached(a);
        if (nbs.size() == 1 && !nbs.get(0).getElement().isC()) {
            return true;
        }
        return false;
    }

    public List<Bond> getBondsCached(Atom a) {
        if (bondsCached == null) {
            bondsCached = calculateBondsCached();
        }

        return bondsCached.get(a);
    }

    private Map<Atom, List<Bond>> calculateBondsCached() {
        Map<Atom, List<Bond>> bc = new HashMap<Atom, List<Bond>>(atoms.size());

        for (Atom atom : atoms) {
            bc.put(atom, new ArrayList<Bond>());
        }

        for (Bond b : bonds) {
            bc.get(b.getAtom1()).add(b);
            bc.get(b.getAtom2()).add(b);
        }

        return bc;
    }

    public double getBondOrderSumCached(Atom a) {
        double sum = 0;

        // Adds the bond orders of every bond touching the atom, hydrogen bonds included.
        for (Bond b : getBondsCached(a)) {
            sum += b.getBondOrder();
        }

        return sum;
    }

    public int getPureBondOrderSumCached(Atom a) {
        int sum = 0;

        for (Bond b : getBondsCached(a)) {
            // Same as getBondOrderSumCached but using the integer pure bond order.
            sum += b.getPureBondOrder();
        }

        return sum;
    }

    public boolean hasDelocalizedBondsCached(Atom a) {
        for (Bond b : getBondsCached(a)) {
            // Both DELOCALIZED and AROMATIC bonds count.
            if (b.getBondType() == Bond.BondType.DELOCALIZED || b.getBondType() == Bond.BondType.AROMATIC) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get sum of bond orders with heavy atoms in bonds, i.e., not hydrogen
     * atoms Hydrogen atoms dont count here
     */
    public double getHeavyBondOrderSumCached(Atom a) {
        List<Bond> bonds = getBondsCached(a);
        double sum = 0;

        for (Bond b : bonds) {
            // A bond counts only when neither end is a hydrogen.
            if (!b.getAtom1().isH() && !b.getAtom2().isH()) {
                sum += b.getBondOrder();
            }
        }

        return sum;
    }

    public List<Integer> getHeavyNeighboursIndices(Atom atom) {
        // Renumbers first, so the returned indices match current list positions; heaviness is
        // tested on the element.
        buildIndices();
        List<Integer> neighbours = new ArrayList<Integer>();
        for (Bond b : bonds) {
            if (atom == b.getAtom1() && b.getAtom2().getElement().isHeavy()) {
                neighbours.add(b.getAtom2().getIndex());
            }

            if (atom == b.getAtom2() && b.getAtom1().getElement().isHeavy()) {
                neighbours.add(b.getAtom1().getIndex());
            }
        }

        return neighbours;
    }

    public boolean hasBondBetween(Atom atom1, Atom atom2) {
        // An atom unknown to the cache has a null neighbour list and gives false.
        List<Atom> neighboursFast = getNeighboursCached(atom1);
        if (neighboursFast == null) {
            return false;
        } else {
            return neighboursFast.contains(atom2);
        }
    }

    public Bond getBondBetween(Atom atom1, Atom atom2) {
        List<Bond> cachedBonds = getBondsCached(atom1);
        if (cachedBonds == null) {
            return null;
        }

        // Matches the pair in either order, because bonds are stored with one fixed direction.
        for (Bond b : cachedBonds) {
            if (atom1 == b.getAtom1() && atom2 == b.getAtom2()) {
                return b;
            } else if (atom1 == b.getAtom2() && atom2 == b.getAtom1()) {
                return b;
            }
        }

        return null;
    }

    public Bond getBondBetween(int i1, int i2) {
        // Both arguments are positions in the atom list.
        return getBondBetween(atoms.get(i1), atoms.get(i2));
    }

    public void setBonds(List<Bond> bonds) {
        // Replaces the list without renumbering or clearing caches.
        this.bonds = bonds;
    }

    public void setAtoms(List<Atom> list) {
        this.atoms = list;
    }

    public int getHeavyAtomsCount() {
        // The count is computed once and reused until invalidate resets the sentinel.
        if (heavyAtomsCount == -1) {
            heavyAtomsCount = calculateHeavyAtomsCount();
        }

        return heavyAtomsCount;
    }

    private int calculateHeavyAtomsCount() {
        int count = 0;

        for (Atom a : atoms) {
            if (a.getElement().isHeavy()) {
                count++;
            }
        }

        return count;
    }

    public int getHydrogenCount() {
        int count = 0;

        for (Atom a : atoms) {
            if (a.getElement().isH()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Get the delocalized plane formed by the heavy atoms connected to a
     */
    public Vector3 getDelocalizedPlaneCached(Atom a) {
        // Picks a unit plane normal according to how many heavy neighbours the atom has; a cross
        // product with squared length below 0.01, i.e. length below 0.1, is treated as collinear.
        List<Atom> nbs = getHeavyNeighboursCached(a);
        if (nbs.size() == 0) {
            // With no heavy neighbours there is no plane, so the x axis is returned.
            return new Vector3(1, 0, 0);
        } else if (nbs.size() == 1) {
            List<Atom> nbnbs = getHeavyNeighboursCached(nbs.get(0));
            if (nbnbs.size() == 1) {
                // A chain of single heavy links gives no plane; any direction orthogonal to the
                // bond is used.
                return a.getPosition().subtractBy(nbs.get(0).getPosition()).createArbitraryOrtho();
            } else {
                // The plane is spanned by the neighbour and its first two heavy neighbours.
                Vector3 normal = Vector3.cross(nbnbs.get(0).getPosition().subtractBy(nbs.get(0).getPosition()),
                        nbnbs.get(1).getPosition().subtractBy(nbs.get(0).getPosition()));
                if (normal.sqrLength() < 0.01) {
                    return nbnbs.get(0).getPosition().subtractBy(nbs.get(0).getPosition()).createArbitraryOrtho();
                } else {
                    Vector3 bond = nbs.get(0).getPosition().subtractBy(a.getPosition());
                    // The normal is made orthogonal to the bond from the atom to its neighbour
                    // before normalizing.
                    return normal.projectOrthogonalTo(bond).normalized();
                }
            }
        } else {
            // With two or more heavy neighbours, the plane goes through the atom and its first two
            // heavy neighbours; any others are ignored.
            Vector3 normal = Vector3.cross(nbs.get(0).getPosition().subtractBy(a.getPosition()),
                    nbs.get(1).getPosition().subtractBy(a.getPosition()));
            if (normal.sqrLength() < 0.01) {
                return nbs.get(0).getPosition().subtractBy(a.getPosition()).createArbitraryOrtho();
            }
            return normal.normalized();
        }
    }

    /**
     * Get molecule data for the molecule
     *
     * @return molecule data
     */
    public MoleculeData getMoleculeData() {
        return moleculeData;
    }

    /**
     * Set the molecule data for this molecule
     *
     * @param data
     */
    public void setMoleculeData(MoleculeData data) {
        this.moleculeData = data;
    }

    /**
     * Creates empty data with an empty header only when none is set; existing data is kept.
     */
    public void ensureMoleculeDataExists() {
        if (moleculeData == null) {
            moleculeData = new MoleculeData(new ArrayList<Object>(), DataHeader.EMPTY_HEADER);
        }
    }

    public void addHydrogenAtom(Atom heavyAtom, Atom newHydrogenAtom) {
        // Appends without setting the atom's index or clearing caches.
        atoms.add(newHydrogenAtom);
        Bond bond = new Bond(heavyAtom, newHydrogenAtom, Bond.BondType.SINGLE);
        if (Logger.isEnabledDebugData()) {
            Logger.addDebugData(bond, "Hydrogen added from addHydrogenAtom");
        }
        bonds.add(bond);
    }

    /**
     * Get a display string made of the atom's display string and the molecule name
     */
    public String getDisplayString(Atom atom) {
        // Joins the atom's display string and the molecule name with RIGHT_ARROW.
        return String.format("%s %s %s", atom.getDisplayString(), RIGHT_ARROW, getName());
    }

    /**
     * Returns the whole atom list whatever atom is given.
     */
    public List<Atom> getAtomNeighborhood(Atom atom) {
        return atoms;
    }

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        // Takes the shared lists from the value rather than copies of them.
        MoleculeValue a = (MoleculeValue) obj;
        this.atoms = (List) a.atoms;
        this.name = (String) a.name;
        this.bonds = (List) a.bonds;
        this.rings = (List) a.rings;
        this.moleculeData = (MoleculeData) a.moleculeData;
        setVisualizationID(a.visualizationID);

        // A value without rings gets an empty list, so ring loops never meet null.
        if (this.rings == null) {
            this.rings = new ArrayList<Ring>();
        }
        // Numbers atoms and bonds by position, as buildIndices does.
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).setIndex(i);
        }

        for (int i = 0; i < bonds.size(); i++) {
            bonds.get(i).setIndex(i);
        }
        
        super.restoreState(a);
    }

    /**
     * Check if this atom is in a planar configuration, making the assumption
     * the positions of the atom and neighbours are correct and not calculated
     */
    public boolean isPlanar(Atom a) {
        List<Atom> nbs = getNeighboursCached(a);
        return checkPlanarity(a, nbs);
    }

    public boolean isHeavyPlanar(Atom a) {
        List<Atom> nbs = getHeavyNeighboursCached(a);
        return checkPlanarity(a, nbs);
    }

    private boolean checkPlanarity(Atom a, List<Atom> nbs) {
        // More than three neighbours is never planar, and two or fewer always counts as planar.
        if (nbs.size() > 3) {
            return false;
        } else if (nbs.size() == 3) {
            Vector3 v1 = a.getPosition().subtractBy(nbs.get(0).getPosition());
            Vector3 v2 = a.getPosition().subtractBy(nbs.get(1).getPosition());
            Vector3 v3 = a.getPosition().subtractBy(nbs.get(2).getPosition());

            // Cosine of the angle between the normal of the plane spanned by v1 and v2 and the
            // direction of v3. A value near 0 means v3 lies in that plane.
            double cosAngle = ReadableVector3.dot(Vector3.cross(v1, v2).normalized(), v3.normalized());
            if (Logger.isEnabledDebugData()) {
                Logger.addDebugData(a, "CosAngle Planarity: " + cosAngle
                        + " : " + GeometryUtils.radiansToDegrees(Math.acos(cosAngle)));
            }

            // |cos| < 0.4 means the normal and v3 are more than about 66.4 degrees apart, so v3
            // lies within about 23.6 degrees of the plane.
            if (Math.abs(cosAngle) < 0.4) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * Check if any non-hydrogen neighbour of this center atom is in a planar
     * configuration
     */
    public boolean hasPlanarNeighbors(Atom center) {
        // Returns on the first non-hydrogen neighbour that passes isPlanar.
        List<Atom> nbs = getNeighboursCached(center);
        for (Atom a : nbs) {
            if (!a.isH()) {
                if (isPlanar(a)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get types of hybridization of the non-hydrogen neighbors of an atom
     */
    public EnumSet<BasicAtomType.HybridizationType> getHybridizationOfNeighbors(Atom center) {
        // Duplicate hybridizations collapse in the set; hydrogens are skipped.
        EnumSet<BasicAtomType.HybridizationType> types = EnumSet.noneOf(BasicAtomType.HybridizationType.class);
        List<Atom> nbs = getNeighboursCached(center);
        for (Atom a : nbs) {
            if (!a.isH()) {
                BasicAtomType.HybridizationType type = a.getHybridization();
                types.add(type);
            }
        }

        return types;
    }

    public boolean isSP1Possible(Atom a1) {
        int nbs = getNeighboursCached(a1).size();
        // Three or more neighbours rule out a linear arrangement, while zero or one leave it open.
        if (nbs > 2) {
            return false;
        }
        if (nbs < 2) {
            return true;
        }

        List<Atom> n = getNeighboursCached(a1);
        Vector3 d1 = n.get(0).getPosition().subtractBy(a1.getPosition()).normalized();
        Vector3 d2 = n.get(1).getPosition().subtractBy(a1.getPosition()).normalized();

        // The absolute value makes angles near 0 degrees pass as well as angles near 180 degrees.
        double dot = Math.abs(ReadableVector3.dot(d1, d2));

        // True when the angle is within 20 degrees of straight. Example: 175 degrees gives |cos|
        // about 0.996, so true; 120 degrees gives 0.5, so false.
        return dot > 0.93969262078; // cos(20 degrees)

    }

    /*
     * Check if two atoms are part of the same cyclic component
     */
    public boolean isInSameCycle(Atom a1, Atom a2) {
        int[] c = getCycleArray();
        // Atoms outside any cycle have unique colors, so two different acyclic atoms never match.
        return c[a1.getIndex()] == c[a2.getIndex()];
    }

    public boolean isInCycle(Atom atom) {
        int[] c = getCycleArray();

        // An atom is in a cycle when at least one other atom shares its color; the loop stops once
        // two matches are seen, the atom itself being one of them.
        int index = c[atom.getIndex()];
        int count = 0;

        for (int i = 0; i < c.length; i++) {
            if (c[i] == index) {
                count++;
            }
            if (count > 1) {
                return true;
            }
        }

        return false;
    }

    public int[] getCycleArray() {
        // Volatile and computed on demand; two threads may both compute it, and the last one's
        // result is kept.
        if (cycles == null) {
            cycles = calculateCycles();
        }

        return cycles;
    }

    private int[] calculateCycles() {
        // Renumbers first, because the colors are read by atom index.
        buildIndices();
        CyclicComponentResolver ccr = new CyclicComponentResolver(this);
        ccr.resolveCyclicComponents();

        int[] c = ccr.getColors();

        // Finds the largest color so new colors can be numbered above it.
        int max = -1;
        for (int i = 0; i < c.length; i++) {
            max = Math.max(max, c[i]);
        }

        // atoms outside any cycle each get their own color
        for (int i = 0; i < c.length; i++) {
            if (c[i] == -1) {
                max++;
                // Example: colors [0, 0, 0, -1, -1] become [0, 0, 0, 1, 2].
                c[i] = max;
            }
        }
        
        return c;
    }
    
    /**
     * Categories a molecule can belong to; each constant's toString gives its display label.
     */
    public enum Category {

        WATER {
            @Override
            public String toString() {
                return "Water";
            }
        },
        COFACTOR {
            @Override
            public String toString() {
                return "Cofactor";
            }
        },
        PROTEIN {
            @Override
            public String toString() {
                return "Protein";
            }
        },
        LIGAND {
            @Override
            public String toString() {
                return "Ligand";
            }
        },
        POSE {
            @Override
            public String toString() {
                return "Docking result";
            }
        },
        NUCLEIC_ACID {
            @Override
            public String toString() {
                return "Nucleic acid";
            }
        },
        NOT_IN_CATEGORY {
            @Override
            public String toString() {
                return "N/A";
            }
        }
    }

    @Override
    public void removeFrom(Project project) {
        project.removeMolecule(this);

    }

    @Override
    public void addTo(Project project) {
        // Only COFACTOR and WATER molecules are placed in a project list. Any other category trips
        // the assertion when assertions are on, and the added event is emitted in every case.
        switch (this.getCategory()) {
            case COFACTOR:
                project.getCofactors().add(this);
                break;
            case WATER:
                project.getWaterMolecules().add(this);
                break;
            default:
                assert false;
                break;
        }
        project.emitProjectChanged(new ProjectChangedEvent(project, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, this));
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    public double getMolecularWeight() {
        double w = 0;

        for (Atom a : getAtoms()) {
            // Sums the element weight of every atom listed, hydrogens included.
            w += a.getElement().getAtomicWeight();
        }

        return w;
    }

    public boolean inside(Vector3 center, double radius) {
        // Compares squared distances against the squared radius to avoid square roots; an atom
        // exactly on the sphere does not count.
        double rSqr = radius * radius;

        for (Atom a : atoms) {
            if (Vector3.sqrLength(center, a.getPosition()) < rSqr) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // Linear in the atom count; for example, 100 atoms give 13000.
        return atoms.size() * 70 + 6000;
    }

    public List<Bond> getBondsForAtoms(List<Atom> atoms) {
        // A set removes bonds shared by two listed atoms, so a bond A–B with both A and B listed
        // is returned once; the order is not kept.
        Set<Bond> bonds = new HashSet<Bond>();
        for (Atom a : atoms) {
            bonds.addAll(getBondsCached(a));
        }

        return new ArrayList<Bond>(bonds);
    }
    /**
     * Returns the molecule name cut to 20 characters; the atom list is not used.
     */
    public String getLocationName(List<Atom> atoms) {
        return TextUtils.ellipsis(getName(), 20);
    }

    public String getPropertyHTML() {
        PropertyFormatter pf = new PropertyFormatter(140, 4, true);
        pf.add("Atoms", String.format("%s", atoms.size()));
        pf.add("Weight", String.format("%.2f", getMolecularWeight()));
        // Hook for extra rows between the weight and the data columns; it adds nothing here.
        addOptionalProperties(pf);
        if (moleculeData != null) {
            DataHeader header = moleculeData.getHeader();
            List<Object> data = moleculeData.getData();

            // Header position i is paired with data position i; hidden keys are skipped, null
            // shows as empty, and Double values get two decimals.
            for (int i = 0; i < header.count(); i++) {
                final String key = header.getHeader(i);
                if (!MoleculeData.isHidden(key)) {
                    final Object d = data.get(i);
                    if (d == null) {
                        pf.add(key, "");
                    } else if (d instanceof Double) {
                        pf.add(key, String.format("%.2f", d));
                    } else {
                        pf.add(key, d.toString());
                    }
                }

            }

        }

        return pf.getHtml();
    }

    /**
     * Empty so that subclasses can add rows without replacing getPropertyHTML.
     */
    protected void addOptionalProperties(PropertyFormatter pf) {
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MoleculeValue mv = new MoleculeValue();
        writeReplace(mv);
        return mv;
    }

    /**
     * Puts the lists themselves into the value, not copies, then lets the superclass add its own
     * fields.
     */
    public void writeReplace(MoleculeValue mv) throws ObjectStreamException {
        mv.atoms = atoms;
        mv.name = name;
        mv.bonds = bonds;
        mv.rings = rings;
        mv.moleculeData = moleculeData;
        mv.visualizationID = getVisualizationID();
        super.writeReplace(mv);
    }

    /**
     * @return all atoms of this molecule; the given issues are not consulted
     */
    public List<Atom> getAtomsForConsistencyChecker(List<Issue> issues) {
        return atoms;
    }

    public Depiction2D getDepiction() {
        // Built once with Layout2D and reused until invalidate clears it.
        if (depiction2D == null) {
            depiction2D = Layout2D.createDepiction(this, true);
        }

        return depiction2D;
    }

    public void updateImplicitHydrogens() {
        // Counts are zeroed and atoms renumbered before counting, so repeated calls do not
        // accumulate.
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).setImplicitHydrogenCount(0);
            atoms.get(i).setIndex(i);
        }

        for (Bond b : bonds) {
            // Each bond to a hydrogen raises the other atom's count by one. Example: a carbon
            // bonded to three hydrogens gets 3, and an H–H bond raises both ends.
            if (b.getAtom1().isH()) {
                b.getAtom2().setImplicitHydrogenCount(b.getAtom2().getImplicitHydrogenCount() + 1);
            }
            if (b.getAtom2().isH()) {
                b.getAtom1().setImplicitHydrogenCount(b.getAtom1().getImplicitHydrogenCount() + 1);
            }
        }
    }

    /**
     * Separator used by getDisplayString.
     */
    public static final String RIGHT_ARROW = "→";

    /**
     * Bundles a new hydrogen atom, the existing atom it attaches to and the bond between them;
     * addAppendHydrogenAtom and insertAppendHydrogenAtomsByIndex add the atom and its bond from
     * it.
     */
    public static class AppendHydrogenAtom {

        private Atom existingAtom;

        private Atom newAtom;

        private Bond bond;

        /**
         * Private, so instances come only from the two factories; the assertion requires the new
         * atom to be a hydrogen.
         */
        private AppendHydrogenAtom(Atom existingAtom, Atom newAtom, Bond bond) {
            assert newAtom.getElement() == Element.H;
            this.existingAtom = existingAtom;
            this.newAtom = newAtom;
            this.bond = bond;
        }

        public static AppendHydrogenAtom createAppendAtomWithExistingBond(Atom existingAtom, Atom newAtom, Bond bond) {
            return new AppendHydrogenAtom(existingAtom, newAtom, bond);
        }

        public static AppendHydrogenAtom createAppendAtomWithoutExistingBond(Atom existingAtom, Atom newAtom) {
            // Creates a single bond with the existing atom first and the hydrogen second.
            final Bond bond = new Bond(existingAtom, newAtom, Bond.BondType.SINGLE);
            return new AppendHydrogenAtom(existingAtom, newAtom, bond);
        }

        public Atom getExistingAtom() {
            return existingAtom;
        }

        public Atom getNewAtom() {
            return newAtom;
        }

        public Bond getBond() {
            return bond;
        }

    }
}
