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
 * Class that represents a molecule, i.e. a list of atom and bond object, in
 * itself also a project item. This class saves the data using MoleculeValue.
 * <p/>
 *
 */
public class Molecule extends AbstractProjectItem implements Replaceable,
        SizeEstimateable, Renameable {

    public static final String RIGHT_ARROW = "\u2192";

    private static final long serialVersionUID = 1L;

    /**
     * Name of molecule
     * <p/>
     */
    protected String name = "";

    /**
     * List of atoms in molecule
     * <p/>
     */
    protected List<Atom> atoms = new ArrayList<Atom>();

    /**
     * List of bonds in molecule
     * <p/>
     */
    protected List<Bond> bonds = new ArrayList<Bond>();

    /**
     * The category of the molecule.
     */
    protected transient Category category = Category.NOT_IN_CATEGORY;

    /**
     * This is information about the molecule that we are storing.
     */
    private MoleculeData moleculeData;

    /**
     * Private stored depiction
     * <p/>
     */
    private transient volatile Depiction2D depiction2D;

    /**
     * The categories for a molecule.
     */
    public enum Category {

        /**
         * Water.
         */
        WATER,
        /**
         * Cofactor for a protein.
         */
        COFACTOR,
        /**
         * Protein.
         */
        PROTEIN,
        /**
         * Ligand.
         */
        LIGAND,
        /**
         * Docking pose.
         */
        POSE,
        /**
         * Nucleic acid.
         */
        NUCLEIC_ACID,
        /**
         * No category.
         */
        NOT_IN_CATEGORY;

        @Override
        public String toString() {
            switch (this) {
                case COFACTOR:
                    return "Cofactor";
                case LIGAND:
                    return "Ligand";
                case NOT_IN_CATEGORY:
                    return "N/A";
                case NUCLEIC_ACID:
                    return "Nucleic acid";
                case POSE:
                    return "Docking result";
                case PROTEIN:
                    return "Protein";
                case WATER:
                    return "Water";
            }

            // Java requires a return after a switch over an enum. Every current constant returns
            // inside the switch.
            return "N/A";
        }

    }

    // transient data
    private transient volatile Map<Atom, List<Atom>> neighbours;

    private transient volatile Map<Atom, List<Atom>> heavyNeighbours;

    // Saves the mapping by atoms to bonds.

    private transient volatile Map<Atom, List<Bond>> bondsCached;

    /**
     * -1 means not yet computed. getHeavyAtomsCount fills it and invalidate resets it.
     */
    private transient int heavyAtomsCount = -1;

    private List<Ring> rings = new ArrayList<Ring>();

    /**
     * Cycle colour per atom index, built by getCycleArray and cleared by invalidate.
     */
    private transient volatile int[] cycles;

    /**
     * Create empty molecule.
     */
    public Molecule() {

    }

    /**
     * Create a molecule and store it directly into atom and bond lists. This
     * constructor can't be used to insert the molecule into a project.
     * <p>
     *
     * @param atoms list of atoms
     * @param bonds list of bonds
     */
    public Molecule(final List<Atom> atoms, final List<Bond> bonds) {
        // The given lists are stored as they are, not copied. buildIndices renumbers the caller's
        // atoms and bonds.
        this.atoms = atoms;
        this.bonds = bonds;
        buildIndices();
    }

    /**
     * Create an empty molecule with name. The
     * {@link #Molecule() empty molecule} is created and the name is set.
     * <p>
     *
     * @param name name of the molecule
     */
    public Molecule(final String name) {
        this.name = name;
    }

    /**
     * Copy constructor that creates a deep copy of original molecule where data
     * does not reference old molecule.
     * <p>
     *
     * @param that original molecule to copy
     */
    public Molecule(final Molecule that) {
        this.name = that.name;
        atoms = new ArrayList<Atom>(that.atoms.size());

        for (int i = 0, end = that.atoms.size(); i < end; i++) {
            atoms.add(new Atom(that.atoms.get(i)));
            // The bond loop below looks atoms up by the index of the original atoms. So the
            // original's indices are set to their list positions here, and this mutates the source
            // molecule.
            that.atoms.get(i).setIndex(i);
        }
        bonds = new ArrayList<Bond>(that.bonds.size());

        for (final Bond bond : that.bonds) {
            // Each new bond is rewired to the copied atoms at the same positions, so no bond
            // refers to an atom of the source molecule.
            bonds.add(new Bond(bond, atoms.get(bond.getAtom1().getIndex()), atoms
                    .get(bond.getAtom2().getIndex())));
        }
        rings = new ArrayList<Ring>(that.rings.size());

        for (final Ring ring : that.rings) {
            final Ring newRing = new Ring();

            for (final Atom atom : ring.getAtoms()) {
                newRing.getAtoms().add(atoms.get(atom.getIndex()));
            }
            addRing(newRing);
        }
        // Category is not copied, so the copy keeps NOT_IN_CATEGORY.
        if (that.getMoleculeData() != null) {
            moleculeData = that.getMoleculeData().createDeepCopy();
        }

        buildIndices();
    }

    /**
     * Create a molecule that is a merge of given two molecules. The new
     * molecule takes the name of the first molecule, a space and the name of
     * the second molecule.
     *
     * @param a first molecule for merge
     * @param b second molecule for merge
     */
    public Molecule(final Molecule a, final Molecule b) {
        name = a.name + " " + b.name;

        // The atom, bond and ring instances are shared with a and b, not copied. buildIndices
        // below renumbers them in place, so b's atoms now carry indices offset by a's atom count.
        this.atoms = new ArrayList<Atom>(a.atoms.size() + b.atoms.size());
        this.atoms.addAll(a.atoms);
        this.atoms.addAll(b.atoms);

        this.bonds = new ArrayList<Bond>(a.bonds.size() + b.bonds.size());
        this.bonds.addAll(a.bonds);
        this.bonds.addAll(b.bonds);

        this.rings = new ArrayList<Ring>(a.rings.size() + b.rings.size());
        this.rings.addAll(a.rings);
        this.rings.addAll(b.rings);

        buildIndices();
    }

    /**
     * Create a new molecule from a subset of atoms in the original
     * molecule. The new molecule will be a deep copy and connectivity between
     * atoms will be used to create new structure.
     * <p/>
     * NOTE! The mapping from old to new atom indices will be stored in the
     * mapping list (which must be empty and non-null on entry). Atoms not in
     * the new mapping are mapped to -1.
     *
     * @param that     original molecule from which this is extracted
     * @param atomsSet set of atoms in this new molecule
     * @param oldToNew return list of indices from old to new atoms (-1 if
     *                 removed)
     */
    public Molecule(final Molecule that, final List<Integer> atomsSet,
                    final List<Integer> oldToNew) {
        assert oldToNew.size() == 0 : "Return list of atom mappings should be empty and non-null";
        this.name = that.name;
        atoms = new ArrayList<Atom>(atomsSet.size());

        // Indexed by each original atom's getIndex(), so the source's indices must match list
        // positions. atomsSet holds positions in that.getAtoms(). If an index repeats, that atom
        // is copied twice and the map keeps the last copy.
        final int[] oldToNewArr = new int[that.getAtoms().size()];
        Arrays.fill(oldToNewArr, -1);

        for (int i = 0, end = atomsSet.size(); i < end; i++) {
            final Atom atom = that.getAtoms().get(atomsSet.get(i));
            final Atom newAtom = new Atom(atom);
            atoms.add(newAtom);
            newAtom.setIndex(i);
            oldToNewArr[atom.getIndex()] = i;
        }
        bonds = new ArrayList<Bond>();

        for (final Bond bond : that.bonds) {
            final int atomIndex1 = oldToNewArr[bond.getAtom1().getIndex()];
            final int atomIndex2 = oldToNewArr[bond.getAtom2().getIndex()];

            // A bond is kept only when both of its atoms were selected.
            if ((atomIndex1 == -1) || (atomIndex2 == -1)) {
                continue;
            }
            bonds.add(new Bond(bond, atoms.get(atomIndex1), atoms.get(atomIndex2)));
        }
        rings = new ArrayList<Ring>();

        for (final Ring ring : that.rings) {
            boolean skip = false;

            // A ring is kept only when all of its atoms were selected. A ring that is only partly
            // selected is dropped.
            for (final Atom atom : ring.getAtoms()) {
                if (oldToNewArr[atom.getIndex()] == -1) {
                    skip = true;

                    break;
                }
            }
            if (skip) {
                continue;
            }
            final Ring newRing = new Ring();

            for (final Atom atom : ring.getAtoms()) {
                final int newIndex = oldToNewArr[atom.getIndex()];
                newRing.getAtoms().add(atoms.get(newIndex));
            }
            addRing(newRing);
        }
        // One entry is added per original atom. For example, with 4 atoms and atomsSet [2, 0],
        // oldToNew becomes [1, -1, 0, -1].
        for (final int i : oldToNewArr) {
            oldToNew.add(i);
        }
        buildIndices();
    }

    /**
     * Get atoms with in a list.
     *
     * @param indexList indices of atoms to use
     * @return atoms with given indices
     */
    public List<Atom> getAtomsFromList(final List<Integer> indexList) {
        final List<Atom> answer = new ArrayList<Atom>(indexList.size());

        for (final int idx : indexList) {
            answer.add(atoms.get(idx));
        }
        return answer;
    }

    /**
     * Create a new empty instance.
     *
     * @return an empty molecule
     */
    public Molecule createInstance() {
        return new Molecule();
    }

    /**
     * Make a shallow copy of all the objects from the provided group.
     *
     * @param other group from which to copy.
     */
    public void shallowCopyFrom(final Molecule other) {
        // The lists are shared, not copied, so structural changes through either molecule affect
        // both. This molecule's caches are not cleared here.
        this.name = other.name;
        this.atoms = other.atoms;
        this.bonds = other.bonds;
        this.rings = other.rings;
        moleculeData = other.moleculeData;
        // Guarantees moleculeData is non-null even if other had none.
        ensureMoleculeDataExists();
    }

    /**
     * Make a deep copy of this molecule
     * <p>
     *
     * @return Complete deep copy of molecule
     */
    public Molecule createDeepCopy() {
        try {
            // use this trick to ensure identical copy of molecule.
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final ObjectOutputStream objectOutput = new ObjectOutputStream(output);
            objectOutput.writeObject(this);
            final ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
            final ObjectInputStream objectInput = new ObjectInputStream(input);
            return (Molecule) objectInput.readObject();
        } catch (final IOException e) {
            throw new IllegalStateException("Could not create deep copy of molecule.", e);
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException("Could not create deep copy of molecule.", e);
        }
    }

    /**
     * Append a given molecule to this molecule. The rings, bonds, and atoms are
     * merged into this molecule. Note that this method makes a shallow copy
     * of molecule so same atom and bond instances may exist both in current
     * molecule and given molecule.
     * <p>
     *
     * @param that this is the molecule that will be inserted in this molecule
     */
    public void addMolecule(final Molecule that) {
        this.atoms.addAll(that.atoms);
        this.bonds.addAll(that.bonds);
        this.rings.addAll(that.rings);
        invalidate(true);
    }

    /**
     * Check if this molecule has calculated partial charges. If all charges are
     * zero despite that partial charges are calculated this method will fail to
     * notice these.
     * <p>
     *
     * @return true if molecule has partial charges
     */
    public boolean hasPartialCharges() {
        for (final Atom atom : atoms) {
            if (atom.getPartialCharge() != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    protected boolean equalsMolecule(final Molecule other) {
        // Rings and moleculeData are not compared. Lists are compared element by element with
        // equals.
        if (!name.equals(other.name)) {
            return false;
        }
        if (atoms != null) {
            if (!atoms.equals(other.atoms)) {
                return false;
            }
        } else {
            if (other.atoms != null) {
                return false;
            }
        }
        if (bonds != null) {
            if (!bonds.equals(other.bonds)) {
                return false;
            }
        } else {
            if (other.bonds != null) {
                return false;
            }
        }
        return category == other.category;

    }

    /**
     * Sets the category of the molecule.
     *
     * @param category the category to set.
     */
    public void setCategory(final Category category) {
        this.category = category;
    }

    /**
     * @return the category of the molecule.
     */
    public Category getCategory() {
        return category;
    }

    public boolean equalTo(final Object obj) {
        if (obj == this) {
            return true;
        } else if ((obj == null) || (obj.getClass() != getClass())) {
            return false;
        } else {
            return equalsMolecule((Molecule) obj);
        }
    }

    public void getLocationPropertyHTML(final PropertyFormatter propertyFormatter,
                                        final Atom atom) {
        propertyFormatter.add("Molecule", TextUtils.ellipsis(this.getDisplayName(), 22));
        propertyFormatter.add("Residue", "");
    }

    /**
     * Get the atoms for the molecule.
     *
     * @return atoms for the molecule
     */
    public List<Atom> getAtoms() {
        return atoms;
    }

    /**
     * Get bond for the molecule
     *
     * @return bonds for the molecule
     */
    public List<Bond> getBonds() {
        return bonds;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name, final boolean emitEvent) {
        // An unchanged name returns before any rename event is emitted.
        if (this.name.equals(name)) {
            return;
        }

        this.name = name;

        if (emitEvent) {
            emitProjectItemRenamed();
        }
    }

    public void emitMoleculeChanged(final MoleculeChangedEvent.ChangeType type) {
        emitProjectItemChanged(new MoleculeChangedEvent(this, type));
    }

    @Override
    public String toString() {
        return "Molecule  " + getName() + " (" + atoms.size() + " atom(s), " + bonds.size() + " bonds )";
    }

    /**
     * Add a bond to molecule. If you use this method you must call
     * {@link #invalidate(boolean)}
     * <p>
     *
     * @param bond bond to add
     * @see #buildIndices()
     */
    public void addBond(final Bond bond) {
        // The index equals the position only when appending. Removals elsewhere require
        // buildIndices.
        bond.setIndex(bonds.size());

        assert bond.getAtom1() != null;
        assert bond.getAtom2() != null;

        bonds.add(bond);
    }

    /**
     * Add a bond to molecule. If you use this method you must call
     * {@link #invalidate(boolean)}.
     * <p>
     *
     * @param pos  position to insert the bond at
     * @param bond bond to add
     * @see #buildIndices()
     */
    public void addBond(final int pos, final Bond bond) {
        // Bonds at pos and after shift up by one but keep their old indices until buildIndices
        // runs.
        bond.setIndex(pos);

        assert bond.getAtom1() != null;
        assert bond.getAtom2() != null;

        bonds.add(pos, bond);
    }

    /**
     * Add a list of bonds.  If you use this method you must call
     * {@link #invalidate(boolean)}.
     * <p>
     *
     * @param bondsList - You should be able to add Multiple bonds in the call
     */
    public void addBonds(final List<Bond> bondsList) {
        for (final Bond bond : bondsList) {
            addBond(bond);
        }
    }

    /**
     * Adds an atom to the molecule and sets its index.
     * <p>
     *
     * @param atom the atom that should be added
     */
    public void addAtom(final Atom atom) {
        // Set before adding, so the index equals the new position.
        atom.setIndex(atoms.size());
        atoms.add(atom);
    }

    /**
     * Add a list of atoms.  If you use this method you must call
     * {@link #invalidate(boolean)}.
     * <p>
     *
     * @param atomsList - You should be able to add multiple atoms in the call
     */
    public void addAtoms(final List<Atom> atomsList) {
        for (final Atom atom : atomsList) {
            addAtom(atom);
        }
    }

    /**
     * Add a list of AppendHydrogenAtom objects.  If you use this method you must call
     * {@link #invalidate(boolean)}.
     * <p>
     *
     * @param hydrogens - You should be able to add multiple hydrogen atoms in the call
     */
    public void addAppendHydrogenAtoms(final List<AppendHydrogenAtom> hydrogens) {
        for (final AppendHydrogenAtom hydrogen : hydrogens) {
            addAppendHydrogenAtom(hydrogen);
        }
    }

    /**
     * Add an AppendHydrogenAtom - an composite storage of new atom and bond to an existing atom.
     * If you use this method you must call {@link #invalidate(boolean)}.
     *
     * @param hydrogen - Append atom object that should be added to molecule.
     */
    public void addAppendHydrogenAtom(final AppendHydrogenAtom hydrogen) {
        addAtom(hydrogen.newAtom);
        addBond(hydrogen.bond);
    }

    /**
     * Add a list of AppendAtom objects by index. To ensure that the indices
     * are correctly maintained the list is sorted before adding.
     * <p>
     * you must call {@link #invalidate(boolean)}.
     *
     * @param appendAtoms - The list of append atoms to insert.
     */
    public void insertAppendHydrogenAtomsByIndex(final List<AppendHydrogenAtom> appendAtoms) {
        // Inserting in ascending order of final index places every atom at its intended position.
        // For example, [A,B,C] with H1 at 1 and H2 at 3 gives [A,H1,B,C] and then [A,H1,B,H2,C].
        // Each index must be no larger than the list size at that moment. Atoms are inserted
        // before bonds, and the bonds are sorted the same way.
        appendAtoms.stream().sorted(Comparator.comparingInt(appendAtom -> appendAtom.newAtom.getIndex()))
                .forEachOrdered(appendHydrogenAtom -> insertAppendAtomByIndex(appendHydrogenAtom));
        appendAtoms.stream().sorted(Comparator.comparingInt(appendAtom -> appendAtom.bond.getIndex()))
                .forEachOrdered(appendHydrogenAtom -> this.addBond(appendHydrogenAtom.bond.getIndex(), appendHydrogenAtom.bond));
        // addBond(pos, bond) stamps pos on the inserted bond only. Later bonds shift without being
        // renumbered, so all indices are rebuilt here. The caches are still left for the caller to
        // invalidate.
        buildIndices();
    }

    /**
     * Insert an Append atom object into the atoms list by index.
     *
     * @param hydrogen - the append atom to insert.
     */
    protected void insertAppendAtomByIndex(final AppendHydrogenAtom hydrogen) {
        atoms.add(hydrogen.newAtom.getIndex(), hydrogen.newAtom);
    }

    /**
     * Remove list of objects from list.
     * <p>
     *
     * @param list       original list
     * @param removeList elements to remove
     * @return new list without the removed elements
     */
    private static <T> List<T> hashRemove(final List<T> list, final List<T> removeList) {
        // Matching uses equals and hashCode. Every occurrence of a listed element is removed, and
        // elements that are not present are ignored. The capacity is only a sizing hint.
        Set<T> removeSet = new HashSet<T>(removeList); //used for elements we must remove
        List<T> answer = new ArrayList<T>(list.size() / 2); //List to return
        for (T element : list) {
            if (!removeSet.contains(element)) {
                answer.add(element);
            }
        }
        return answer;
    }

    /**
     * Remove atoms and bonds starting and ending with this atoms from this
     * molecule.  If you use this method you must call {@link #invalidate(boolean)}.
     * <p>
     * To remove a single atom use
     * <p>
     * removeAtomsAndBonds(Collections.singletonList(atom))
     *
     * @param atomsList list to remove
     */
    public void removeAtomsAndBonds(final List<Atom> atomsList) {
        // The bonds are collected from the bond cache before anything is removed. The cache must
        // therefore describe the current molecule, and every listed atom must be in it.
        final List<Bond> removeList = getBondsForAtoms(atomsList);
        removeBonds(removeList);
        removeAtoms(atomsList);
        // Any ring that touches a removed atom is dropped entirely. atomsList.contains is linear,
        // so the cost grows with ring atoms times removed atoms.
        for (final Iterator<Ring> itr = rings.iterator(); itr.hasNext(); ) {
            final Ring ring = itr.next();

            for (final Atom atom : ring.getAtoms()) {
                if (atomsList.contains(atom)) {
                    itr.remove();

                    break;
                }
            }
        }
    }

    /**
     * Remove atoms.  If your use this method you must call {@link #invalidate(boolean)}.
     * <p>
     *
     * @param atomsList list of atoms to remove.
     */
    public void removeAtoms(final List<Atom> atomsList) {
        // The field is replaced by a new list. A list obtained earlier from getAtoms() no longer
        // reflects the molecule.
        this.atoms = hashRemove(atoms, atomsList);
    }

    /**
     * Remove bonds starting and ending with this atoms from this molecule.  If you use this
     * method you must call {@link #invalidate(boolean)}.
     * <p>
     *
     * @param bondsList list of bonds to remove
     */
    public void removeBonds(final List<Bond> bondsList) {
        // The field is replaced by a new list, so a list obtained earlier from getBonds() goes
        // stale.
        this.bonds = hashRemove(bonds, bondsList);
    }

    /**
     * Add a ring.
     *
     * @param ring - ring to add
     */
    public void addRing(final Ring ring) {
        rings.add(ring);
    }

    /**
     * Returns all rings in molecule.
     *
     * @return list of all rings in molecule
     */
    public List<Ring> getRings() {
        return rings;
    }

    /**
     * Checks if this atom is in atoms in a ring.
     *
     * @param atom atom to check.
     * @return true if atom in in a ring, false otherwise.
     */
    public boolean isInRing(final Atom atom) {
        for (final Ring ring : rings) {
            if (ring.getAtoms().contains(atom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns center of molecule. This method uses AtomUtils.getCenter.<p>
     *
     * @param ignoreHydrogens true if hydrogens are to be ignored
     * @return the center of the molecule;
     */
    public Vector3 getCenter(final boolean ignoreHydrogens) {
        return AtomUtils.getCenter(atoms, ignoreHydrogens);
    }

    /**
     * Get the a bounding box for this molecule. If molecule is empty method
     * will return null.
     * <p>
     *
     * @return bounding box for molecule.
     */
    public BoundingBox getBoundingBox() {
        // Null, not an empty box, is returned when there are no atoms.
        if (atoms.size() == 0) {
            return null;
        }
        final BoundingBox boundingBox = new BoundingBox();

        for (final Atom atom : atoms) {
            boundingBox.expandBoundingBox(atom.getPosition());
        }
        return boundingBox;
    }

    /**
     * Build indices for molecule. Indices on atoms and bonds directly control
     * many objects. If you add data to molecule and do not call this beware.
     * <p>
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
     * Locate the start atom for the connectivity search, i.e. the first atom
     * of the molecule (empty list if the molecule has no atoms).
     * <p>
     */
    List<Atom> getAtomFromEachChain() {
        final List<Atom> answer = new ArrayList<Atom>();

        // An empty molecule yields no start atom, so colorConnected colours nothing.
        if (atoms.size() == 0) {
            return answer;
        }
        answer.add(atoms.get(0));
        return answer;
    }

    /**
     * Checks if molecule is connected which is determined by searching all
     * atoms starting at given atom and following bonds. If a atom is not
     * reached the the molecule is not connected.
     * <p>
     *
     * @return true if molecule is connected
     * @see #colorConnected()
     */
    public boolean isConnected() {
        final int[] mol = colorConnected();

        for (int i = 0; i < mol.length; i++) {
            // Any atom coloured 2 or higher lies in a second component. An empty molecule counts
            // as connected.
            if (mol[i] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used to order a molecule into connected subcomponents. Starting from
     * first atom in model find all atoms connected to this atom. These are
     * assigned the value 1. When this is complete locate the next atom in the
     * molecule with the value -1 and find all connected atoms. These are
     * assigned the value 2 etc.
     * <p>
     *
     * @return list of mapping decoding connected color
     */
    public int[] colorConnected() {
        final int[] colors = new int[atoms.size()];

        {
            for (int i = 0; i < colors.length; i++) {
                colors[i] = -1;
            }
        }
        // Indices must match positions because colours are stored by atom index.
        buildIndices();
        int colorCount = 1;
        final Stack<Atom> queue = new Stack<Atom>();
        // Only the first atom is seeded. Further components are found by the scan below.
        queue.addAll(getAtomFromEachChain());
        boolean found = false;

        // Depth-first search on a stack. Each pass floods one connected component, then seeds the
        // next uncoloured atom. An atom can be pushed more than once, but it always receives the
        // same colour.
        while (!found) {
            found = true;

            while (!queue.isEmpty()) {
                final Atom atom = queue.pop();
                colors[atom.getIndex()] = colorCount;

                // getNeighbours scans every bond, so a full colouring costs about atoms times
                // bonds.
                for (final Atom neighbour : getNeighbours(atom)) {
                    if ((colors[neighbour.getIndex()] == -1)) {
                        queue.push(neighbour);
                    }
                }
            }
            for (final Atom atom : atoms) {
                if (colors[atom.getIndex()] == -1) {
                    found = false;
                    // The value stored here is only a placeholder that keeps the atom off the -1
                    // list. The atom is pushed and popped at once, and the pop overwrites it with
                    // the new colour. For two unbonded atoms the result is [1, 2]. For an empty
                    // molecule the loop runs once and returns an empty array.
                    colors[atom.getIndex()] = colorCount++;
                    queue.add(atom);

                    break;
                }
            }
        }
        return colors;
    }

    /**
     * Locate a list of neighbours around an atom by looking through all bonds.
     * This method is expensive when called repeatedly since it searches through
     * all bonds in a complete list.
     * <p>
     *
     * @param atom atom for which neighbours are located.
     * @return list of neighbours of atom (could be empty).
     */
    public List<Atom> getNeighbours(final Atom atom) {
        final List<Atom> answer = new ArrayList<Atom>();

        for (final Bond bond : bonds) {
            // Comparison is by identity. Duplicate bonds yield duplicate neighbours.
            if (atom == bond.getAtom1()) {
                answer.add(bond.getAtom2());
            }
            if (atom == bond.getAtom2()) {
                answer.add(bond.getAtom1());
            }
        }
        return answer;
    }

    /**
     * Called to invalidate all neighbours information and cached data. You must
     * call method every time you change the molecule after neighbours have been
     * built.
     *
     * @param neighboursAndIndices true if indices should be rebuilt
     * @see #buildIndices()
     */
    public void invalidate(final boolean neighboursAndIndices) {
        // Every lazily built structure is cleared here, including ring data. Call this after any
        // change to atoms, bonds or positions, or the cached answers describe the old molecule.
        neighbours = null;
        heavyNeighbours = null;
        bondsCached = null;

        // -1 marks the count as not yet computed.
        heavyAtomsCount = -1;
        depiction2D = null;
        cycles = null;
        for (final Ring ring : rings) {
            ring.invalidate();
        }

        if (neighboursAndIndices) {
            buildIndices();
        }
    }

    /**
     * Locate a list of neighbours around an atom by looking in cached value.
     * The cache is calculated on first use.
     * <p>
     *
     * @param atom atom for which neighbours are located.
     * @return neighbours of atom.
     */
    public List<Atom> getNeighboursCached(final Atom atom) {
        if (neighbours == null) {
            neighbours = calculateNeighboursCached();
        }
        // Returns null for an atom that is not in this molecule. containsAtomCached and
        // hasBondBetween rely on that.
        return neighbours.get(atom);
    }

    /**
     * Calculates the list of neighbors
     *
     * @return neighbours list
     */
    private Map<Atom, List<Atom>> calculateNeighboursCached() {
        // Every bond endpoint must be in the atom list. Otherwise get returns null and add throws
        // NullPointerException.
        final Map<Atom, List<Atom>> neighboursTemp = new HashMap<Atom, List<Atom>>(atoms.size());

        for (final Atom atom : atoms) {
            neighboursTemp.put(atom, new ArrayList<Atom>());
        }
        for (final Bond bond : bonds) {
            neighboursTemp.get(bond.getAtom1()).add(bond.getAtom2());
            neighboursTemp.get(bond.getAtom2()).add(bond.getAtom1());
        }
        return neighboursTemp;
    }

    /**
     * This method checks if the atom exists in the cached neighbour map.
     *
     * @see #containsAtom(Atom)
     */
    public boolean containsAtomCached(final Atom atom) {
        return getNeighboursCached(atom) != null;
    }

    /**
     * Checks if molecule contains atom. This method uses .equals on atoms
     * to check for equality.
     *
     * @param atomToCheck atom to lookup
     * @return true if atom is found
     * @see Object#equals(Object)
     */
    public boolean containsAtom(final Atom atomToCheck) {
        for (final Atom atom : this.atoms) {
            if (atomToCheck.equals(atom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all neighbours that are heavy atom, i.e. not hydrogen.
     *
     * @param atom atom to find neighbours on
     * @return list of heavy neighbours
     */
    public List<Atom> getHeavyNeighboursCached(final Atom atom) {
        if (heavyNeighbours == null) {
            heavyNeighbours = calculateHeavyNeighboursCached();
        }
        return heavyNeighbours.get(atom);
    }

    /**
     * Get map from atoms to neighbours that are heavy atoms
     *
     * @return cached map of heavy neighbours
     */
    private Map<Atom, List<Atom>> calculateHeavyNeighboursCached() {
        final Map<Atom, List<Atom>> cached = new HashMap<Atom, List<Atom>>();

        for (final Atom atom : atoms) {
            cached.put(atom, new ArrayList<Atom>());
        }
        // An atom is added to its partner's list only when that atom itself is heavy. The key atom
        // may be of any kind.
        for (final Bond bond : bonds) {
            if (bond.getAtom1().isHeavy()) {
                cached.get(bond.getAtom2()).add(bond.getAtom1());
            }
            if (bond.getAtom2().isHeavy()) {
                cached.get(bond.getAtom1()).add(bond.getAtom2());
            }
        }
        return cached;
    }

    /**
     * Get count of heavy neighbours
     *
     * @param atom atom to locate neighbours on
     * @return number of heavy neighbours
     */
    public int getHeavyNeighboursCountCached(final Atom atom) {
        return getHeavyNeighboursCached(atom).size();
    }

    /**
     * Get count of hydrogen neighbours
     *
     * @param atom atom to locate neighbours on
     * @return number of hydrogen neighbours
     */
    public int getHydrogenNeighboursCountCached(final Atom atom) {
        // Every neighbour that is not heavy is counted here as a hydrogen.
        return getNeighboursCached(atom).size()
                - getHeavyNeighboursCached(atom).size();
    }

    /**
     * Get all neighbours that are hydrogen.
     *
     * @param atom atom of interest
     * @return list of hydrogen neighbours
     */
    public List<Atom> getHydrogenNeighboursCached(final Atom atom) {
        final List<Atom> hydrogenNeighbours = new ArrayList<Atom>();

        for (final Atom neighbour : getNeighboursCached(atom)) {
            if (neighbour.isH()) {
                hydrogenNeighbours.add(neighbour);
            }
        }
        return hydrogenNeighbours;
    }

    /**
     * Check if hydrogen is polar, i.e. bonded to a single heavy atom that is
     * not carbon.
     *
     * @param atom hydrogen to check
     * @return true if hydrogen is polar
     */
    public boolean isPolarHydrogenCached(final Atom atom) {
        // Only the heavy neighbours are checked. The atom itself is not checked to be a hydrogen.
        final List<Atom> neighbours = getHeavyNeighboursCached(atom);

        if (neighbours.size() != 1) {
            return false;
        }

        if (neighbours.get(0).getElement().isC()) {
            return false;
        }
        return true;
    }

    /**
     * Get all cached bonds cached.
     *
     * @param atom atom of interest
     * @return list of bonds bonds cached
     */
    public List<Bond> getBondsCached(final Atom atom) {
        if (bondsCached == null) {
            bondsCached = calculateBondsCached();
        }
        return bondsCached.get(atom);
    }

    /**
     * Builds a map with a list of bonds for each atom.
     *
     * @return map with atoms as keys and list of bonds as value
     */
    private Map<Atom, List<Bond>> calculateBondsCached() {
        final Map<Atom, List<Bond>> calculateBondsCachedTemp = new HashMap<Atom, List<Bond>>(atoms.size());

        for (final Atom atom : atoms) {
            calculateBondsCachedTemp.put(atom, new ArrayList<Bond>());
        }
        for (final Bond bond : bonds) {
            calculateBondsCachedTemp.get(bond.getAtom1()).add(bond);
            calculateBondsCachedTemp.get(bond.getAtom2()).add(bond);
        }
        return calculateBondsCachedTemp;
    }

    /**
     * Get sum of bond orders for cached bonds.
     *
     * @param atom atom of interest
     * @return sum of bond orders for bonds
     */
    public double getBondOrderSumCached(final Atom atom) {
        double sum = 0.0f;

        for (final Bond bond : getBondsCached(atom)) {
            sum += bond.getBondOrder();
        }
        return sum;
    }

    /**
     * Get sum of pure bond orders for cached bonds.
     *
     * @param atom atom of interest
     * @return sum of pure bond orders for bonds
     */
    public int getPureBondOrderSumCached(final Atom atom) {
        int sum = 0;

        for (final Bond bond : getBondsCached(atom)) {
            sum += bond.getPureBondOrder();
        }
        return sum;
    }

    /**
     * Check if atom has delocalized bonds.
     *
     * @param atom atom to check
     * @return true if atom has delocalized bonds
     */
    public boolean hasDelocalizedBondsCached(final Atom atom) {
        for (final Bond bond : getBondsCached(atom)) {
            if ((bond.getBondType() == Bond.BondType.DELOCALIZED)
                    || (bond.getBondType() == Bond.BondType.AROMATIC)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get sum of all heavy bond orders of an atom
     *
     * @param atom to check
     * @return sum of bond orders to heavy atoms
     */
    public double getHeavyBondOrderSumCached(final Atom atom) {
        final List<Bond> bonds = getBondsCached(atom);

        double answer = 0;

        for (final Bond bond : bonds) {
            if (!bond.getAtom1().isH() && !bond.getAtom2().isH()) {
                answer += bond.getBondOrder();
            }
        }
        return answer;
    }

    /**
     * Locate indices of heavy neighbours. The index is the position of the
     * neighbour in the atom list of the molecule.
     * <p>
     *
     * @param centarlAtom atom of interest
     * @return list of heavy neighbour atom indices
     */
    public List<Integer> getHeavyNeighboursIndices(final Atom centarlAtom) {
        // Indices are rebuilt so the returned values match list positions even if the caller
        // skipped buildIndices.
        buildIndices();
        final List<Integer> answer = new ArrayList<Integer>();

        for (final Bond bond : bonds) {
            if ((centarlAtom == bond.getAtom1())
                    && bond.getAtom2().getElement().isHeavy()) {
                answer.add(bond.getAtom2().getIndex());
            }
            if ((centarlAtom == bond.getAtom2())
                    && bond.getAtom1().getElement().isHeavy()) {
                answer.add(bond.getAtom1().getIndex());
            }
        }
        return answer;
    }

    /**
     * Check if molecule has bond between atoms.
     *
     * @param a1 first atom
     * @param a2 second atom
     * @return true if molecule has bond between atoms
     */
    public boolean hasBondBetween(final Atom a1, final Atom a2) {
        final List<Atom> neighb = getNeighboursCached(a1);

        if (neighb == null) {
            return false;
        }
        return neighb.contains(a2);
    }

    /**
     * Locate bond between atoms a1 and a2
     * <p>
     *
     * @param a1 first atom
     * @param a2 second atom
     * @return bond between atoms or null
     */
    public Bond getBondBetween(final Atom a1, final Atom a2) {
        // Null means a1 is not in the molecule.
        final List<Bond> neighb = getBondsCached(a1);

        if (neighb == null) {
            return null;
        }
        for (final Bond bond : neighb) {
            // The bond is matched in both orientations, by identity.
            if ((a1 == bond.getAtom1()) && (a2 == bond.getAtom2())) {
                return bond;
            }
            if ((a1 == bond.getAtom2()) && (a2 == bond.getAtom1())) {
                return bond;
            }
        }
        return null;
    }

    /**
     * Get bond between atoms
     *
     * @param ix1 index of first atom
     * @param ix2 index of second atom
     * @return bond between atoms
     */
    public Bond getBondBetween(final int ix1, final int ix2) {
        return getBondBetween(atoms.get(ix1), atoms.get(ix2));
    }

    /**
     * Sets the bonds in molecule.
     */
    public void setBonds(final List<Bond> bonds) {
        this.bonds = bonds;
    }

    /**
     * Sets the atoms in molecule.
     */
    public void setAtoms(final List<Atom> atoms) {
        this.atoms = atoms;
    }

    /**
     * Get the number of heavy atoms in the molecule, i.e. atoms heavier than
     * hydrogen.
     * <p>
     *
     * @return number of heavy atoms in molecule
     */
    public int getHeavyAtomsCount() {
        if (heavyAtomsCount == -1) {
            heavyAtomsCount = calculateHeavyAtomsCount();
        }
        return heavyAtomsCount;
    }

    private int calculateHeavyAtomsCount() {
        int answer = 0;

        for (final Atom atom : atoms) {
            if (atom.getElement().isHeavy()) {
                answer += 1;
            }
        }
        return answer;
    }

    /**
     * Get the number of hydrogens in molecule. Note the molecule must have
     * explicit hydrogens.
     * <p>
     *
     * @return number of hydrogens.
     */
    public int getHydrogenCount() {
        int answer = 0;

        for (final Atom atom : atoms) {
            if (atom.getElement().isH()) {
                answer += 1;
            }
        }
        return answer;
    }

    /**
     * Get delocalized plane for atoms. Only "heavy" bonds are used for
     * locating.
     * <p>
     *
     * @param atom to get plain
     * @return vector in plane without translation.
     */
    public Vector3 getDelocalizedPlaneCached(final Atom atom) {
        final List<Atom> neighbors1 = getHeavyNeighboursCached(atom);

        if (neighbors1.size() == 0) {
            return new Vector3(1.0, 0.0, 0.0);
        }
        if (neighbors1.size() == 1) {
            final List<Atom> neighbors2 = getHeavyNeighboursCached(neighbors1.get(0));

            // The neighbour is bonded only to this atom among heavy atoms, so no plane is defined.
            // Any vector orthogonal to the bond is returned.
            if (neighbors2.size() == 1) {
                return atom.getPosition()
                        .subtractBy(neighbors1.get(0).getPosition()).createArbitraryOrtho();
            }
            // The cross product of the two bond vectors from the neighbour gives the normal of the
            // plane around that neighbour.
            final Vector3 deltaVector = Vector3.cross(
                    neighbors2.get(0).getPosition()
                            .subtractBy(neighbors1.get(0).getPosition()),
                    neighbors2.get(1).getPosition()
                            .subtractBy(neighbors1.get(0).getPosition()));

            // The vectors are not normalized, so this threshold depends on bond length. For two
            // bonds of length 1.5, |a x b|^2 = 5.06 sin^2(angle), so below 0.01 means the bonds
            // are within about 2.5 degrees of collinear. The fallback is then an arbitrary vector
            // orthogonal to the bond.
            if (deltaVector.sqrLength() < 0.01) {
                return neighbors2.get(0).getPosition()
                        .subtractBy(neighbors1.get(0).getPosition()).createArbitraryOrtho();
            }
            // The normal is made orthogonal to the bond from the atom to its neighbour, then
            // scaled to unit length.
            return deltaVector.projectOrthogonalTo(
                    neighbors1.get(0).getPosition().subtractBy(atom.getPosition())).normalized();
        }
        // With two or more heavy neighbours, only the first two define the plane normal.
        final Vector3 deltaVector = Vector3.cross(neighbors1.get(0).getPosition()
                .subtractBy(atom.getPosition()), neighbors1.get(1).getPosition().subtractBy(atom.getPosition()));

        if (deltaVector.sqrLength() < 0.01) {
            return neighbors1.get(0).getPosition()
                    .subtractBy(atom.getPosition()).createArbitraryOrtho();
        }
        return deltaVector.normalized();
    }

    /**
     * Get molecule data
     *
     * @return molecule data (may be null)
     */
    public MoleculeData getMoleculeData() {
        return moleculeData;
    }

    /**
     * Set molecule data
     *
     * @param moleculeData new molecule data for molecule group
     */
    public void setMoleculeData(final MoleculeData moleculeData) {
        this.moleculeData = moleculeData;
    }

    /**
     * Ensure that molecule data is not null.
     */
    public void ensureMoleculeDataExists() {
        if (moleculeData == null) {
            moleculeData = new MoleculeData(new ArrayList<Object>(),
                    DataHeader.EMPTY_HEADER);
        }
    }

    /**
     * Add a hydrogen atom and a single bond to the given atom.
     *
     * @param explicitAtom atom that hydrogen is bond to
     * @param hydrogenAtom the created hydrogen atom itself
     */
    public void addHydrogenAtom(final Atom explicitAtom, final Atom hydrogenAtom) {
        // No index is set on the atom or the bond. Call invalidate(true) afterwards.
        atoms.add(hydrogenAtom);
        final Bond bond = new Bond(explicitAtom, hydrogenAtom, Bond.BondType.SINGLE);

        if (Logger.isEnabledDebugData()) {
            Logger.addDebugData(bond, "Hydrogen added from addHydrogenAtom");
        }
        bonds.add(bond);
    }

    public String getDisplayString(final Atom a) {
        return String.format("%s %s %s", a.getDisplayString(), RIGHT_ARROW, this.getName());
    }

    public List<Atom> getAtomNeighborhood(final Atom a) {
        return this.atoms;
    }

    /**
     * Obtain instance of molecule base on value.
     * <p>
     *
     * @param object value (has type MoleculeValue) to get data from
     * @throws ObjectStreamException if stream is not valid object
     */
    @Override
    public void restoreState(final Object object) throws ObjectStreamException {
        final MoleculeValue value = (MoleculeValue) object;

        atoms = value.atoms;
        name = value.name;
        bonds = value.bonds;
        rings = value.rings;
        moleculeData = value.moleculeData;

        this.setVisualizationID(value.visualizationID);

        // ensure the rings list exists
        if (rings == null) {
            rings = new ArrayList<Ring>();
        }

        // rebuild atom and bond indices
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).setIndex(i);
        }
        for (int i = 0; i < bonds.size(); i++) {
            bonds.get(i).setIndex(i);
        }
        // Called last, after this class's fields are in place.
        super.restoreState(value);
    }

    public boolean isPlanar(final Atom atom) {
        return checkPlanarity(atom, getNeighboursCached(atom));
    }

    public boolean isHeavyPlanar(final Atom atom) {
        return checkPlanarity(atom, getHeavyNeighboursCached(atom));
    }

    private boolean checkPlanarity(final Atom atom, final List<Atom> neighbours) {
        // More than three neighbours is never planar. Zero to two neighbours always count as
        // planar.
        if (neighbours.size() > 3) {
            return false;
        }
        if (neighbours.size() == 3) {
            final Vector3 a = atom.getPosition().subtractBy(neighbours.get(0).getPosition());
            final Vector3 b = atom.getPosition().subtractBy(neighbours.get(1).getPosition());
            final Vector3 c = atom.getPosition().subtractBy(neighbours.get(2).getPosition());

            // a and b point from neighbours to the atom. The dot product of their unit normal with
            // c is the cosine of c's angle to that normal.
            final double cosAngle = ReadableVector3.dot(Vector3.cross(a, b).normalized(), c.normalized());

            if (Logger.isEnabledDebugData()) {
                Logger.addDebugData(atom,
                        "CosAngle Planarity: " + cosAngle + " : "
                                + GeometryUtils.radiansToDegrees(Math.acos(cosAngle)));
            }
            // |cos| < 0.4 means the angle to the normal is above about 66.4 degrees, so c lies
            // within about 23.6 degrees of the a-b plane.
            return Math.abs(cosAngle) < 0.4;
        }
        return true;
    }

    public boolean hasPlanarNeighbors(final Atom atom) {
        for (final Atom neighbour : getNeighboursCached(atom)) {
            if (neighbour.isH()) {
                continue;
            }
            if (isPlanar(neighbour)) {
                return true;
            }
        }
        return false;
    }

    public EnumSet<BasicAtomType.HybridizationType> getHybridizationOfNeighbors(final Atom atom) {
        final EnumSet<BasicAtomType.HybridizationType> answer =
                EnumSet.noneOf(BasicAtomType.HybridizationType.class);

        for (final Atom neighbour : getNeighboursCached(atom)) {
            if (neighbour.isH()) {
                continue;
            }
            answer.add(neighbour.getHybridization());
        }
        return answer;
    }

    /**
     * Atoms are sp only if there are no more than 2 neighbours and the angle
     * between two neighbours is close to 180.
     *
     * @param atom Atom The atom to check.
     * @return boolean Returns the result.
     */
    public boolean isSP1Possible(final Atom atom) {
        final int size = getNeighboursCached(atom).size();

        if (size > 2) {
            return false;
        }

        // fewer than two neighbours are always accepted
        if (size < 2) {
            return true;
        }
        // Accept all within 20 degrees.
        final List<Atom> neighbours = getNeighboursCached(atom);
        final double cosAngle = ReadableVector3.dot(neighbours.get(0).getPosition()
                        .subtractBy(atom.getPosition()).normalized(),
                neighbours.get(1).getPosition().subtractBy(atom.getPosition()).normalized());

        // 0.93969262078 is cos(20 degrees). Because of abs, angles within 20 degrees of 0 are
        // accepted as well as those within 20 degrees of 180.
        return Math.abs(cosAngle) > 0.93969262078;
    }

    /**
     * Check if atom is in the same cycle(or rings) as another atom. If atom is
     * not in cycle false is returned. This method is computationally expensive
     * and all atoms are located. Thereafter queries are cheap.
     * <p>
     *
     * @param atom1 first atom
     * @param atom2 second atom
     * @return true is atoms are in same cycle
     */
    public boolean isInSameCycle(final Atom atom1, final Atom atom2) {
        final int[] cycles = getCycleArray();

        // An atom always counts as being in the same cycle as itself. Two distinct atoms outside
        // any cycle never match, because calculateCycles gives each of them a unique colour.
        return cycles[atom1.getIndex()] == cycles[atom2.getIndex()];
    }

    /**
     * Check if atom is in cycle. If atom is not in cycle false is returned.
     * This method is computationally expensive and all atoms are located.
     * Thereafter queries are cheap.
     * <p>
     *
     * @param atom first atom
     * @return true if atom is in a cycle
     */
    public boolean isInCycle(final Atom atom) {
        final int[] cycles = getCycleArray();
        final int color = cycles[atom.getIndex()];
        int count = 0;

        // The atom itself is counted, so a second atom with the same colour is needed before the
        // atom counts as being in a cycle.
        for (int i = 0; i < cycles.length; i++) {
            if (cycles[i] == color) {
                count++;

                if (count > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public int[] getCycleArray() {
        if (cycles == null) {
            cycles = calculateCycles();
        }
        return cycles;
    }

    private int[] calculateCycles() {
        buildIndices();
        final CyclicComponentResolver resolver = new CyclicComponentResolver(this);
        resolver.resolveCyclicComponents();
        final int[] answer = resolver.getColors();
        int colorCount = -1;

        for (int i = 0; i < answer.length; i++) {
            colorCount = Math.max(colorCount, answer[i]);
        }
        // Atoms the resolver left at -1 each get their own colour above the highest one used. So
        // two acyclic atoms never share a colour. If the resolver's maximum is 3, the unassigned
        // atoms become 4, 5 and so on. If every atom is -1, colorCount starts at -1 and they
        // become 0, 1, 2, and so on.
        for (int i = 0; i < answer.length; i++) {
            if (answer[i] == -1) {
                answer[i] = ++colorCount;
            }
        }
        return answer;
    }

    @Override
    public void removeFrom(final Project project) {
        project.removeMolecule(this);
    }

    @Override
    public void addTo(final Project project) {
        // Only cofactor and water molecules have a project list here. Any other category fails the
        // assertion.
        switch (getCategory()) {
            case COFACTOR:
                project.getCofactors().add(this);
                break;
            case WATER:
                project.getWaterMolecules().add(this);
                break;
            default:
                assert false;
        }
        project.emitProjectChanged(new ProjectChangedEvent(
                project, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, this));
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    public double getMolecularWeight() {
        double answer = 0;

        for (final Atom atom : getAtoms()) {
            answer += atom.getElement().getAtomicWeight();
        }
        return answer;
    }

    public boolean inside(final Vector3 position, final double radius) {
        // Squared distances avoid a square root. The test is strict, so an atom exactly at radius
        // is outside.
        final double sqrRadius = radius * radius;

        for (final Atom atom : atoms) {
            final double sqrLength = Vector3.sqrLength(position, atom.getPosition());

            if (sqrLength < sqrRadius) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getEstimatedSizeInBytes() {
        // A fixed base plus a per-atom amount. For example, 100 atoms give 6000 + 7000 = 13000.
        int sizeEstimated = 6000;

        sizeEstimated += atoms.size() * 70;
        return sizeEstimated;
    }

    /**
     * Get bonds for given atom list.
     *
     * @param atomList atoms of interest
     * @return all bonds with at least one atom in atom list
     */
    public List<Bond> getBondsForAtoms(final List<Atom> atomList) {
        // The set removes duplicates of a bond whose two atoms are both listed. The order of the
        // returned list follows the HashSet, not the bond order.
        final Set<Bond> selectedBonds = new HashSet<Bond>();

        for (final Atom atom : atomList) {
            selectedBonds.addAll(getBondsCached(atom));
        }
        return new ArrayList<Bond>(selectedBonds);
    }

    /**
     * Get name of location
     *
     * @param atom atoms of interest
     * @return name of location
     */
    public String getLocationName(final List<Atom> atom) {
        return TextUtils.ellipsis(getName(), 20);
    }

    public String getPropertyHTML() {
        final PropertyFormatter propertyFormatter =
                new PropertyFormatter(140, 4, true);
        propertyFormatter.add("Atoms", String.format("%s", atoms.size()));
        propertyFormatter.add("Weight", String.format("%.2f", getMolecularWeight()));
        addOptionalProperties(propertyFormatter);

        if (moleculeData != null) {
            final DataHeader dataHeader = moleculeData.getHeader();
            final List<Object> data = moleculeData.getData();

            // Header position i pairs with data position i, so the data must hold at least count()
            // entries. Hidden keys are skipped.
            for (int i = 0; i < dataHeader.count(); i++) {
                final String key = dataHeader.getHeader(i);

                if (MoleculeData.isHidden(key)) {
                    continue;
                }
                final Object value = data.get(i);

                if (value == null) {
                    propertyFormatter.add(key, "");
                } else if (value instanceof Double) {
                    // Double values are shown with two decimals, and null values as an empty
                    // string.
                    propertyFormatter.add(key, String.format("%.2f", (Double) value));
                } else {
                    propertyFormatter.add(key, value.toString());
                }
            }
        }
        return propertyFormatter.getHtml();
    }

    protected void addOptionalProperties(final PropertyFormatter propertyFormatter) {
    }

    public static class AppendHydrogenAtom {
        private Atom existingAtom;
        private Atom newAtom;
        private Bond bond;


        private AppendHydrogenAtom(Atom existingAtom, Atom newAtom, Bond bond) {
            // Checked only when assertions are enabled.
            assert (newAtom.getElement() == Element.H);
            this.existingAtom = existingAtom;
            this.newAtom = newAtom;
            this.bond = bond;
        }

        public static AppendHydrogenAtom createAppendAtomWithExistingBond(final Atom existingAtom, final Atom newAtom, final Bond bond) {
            return new AppendHydrogenAtom(existingAtom, newAtom, bond);
        }


        public static AppendHydrogenAtom createAppendAtomWithoutExistingBond(final Atom existingAtom, final Atom newAtom) {
            // Creates a new single bond from the existing atom to the new hydrogen. Its index is
            // set only when it is added to a molecule.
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

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final MoleculeValue value = new MoleculeValue();
        writeReplace(value);
        return value;
    }

    public void writeReplace(final MoleculeValue value) throws ObjectStreamException {
        // The live lists are handed over, not copied. The category and transient caches are not
        // written.
        value.atoms = atoms;
        value.name = name;
        value.bonds = bonds;
        value.rings = rings;
        value.moleculeData = moleculeData;
        value.visualizationID = getVisualizationID();
        super.writeReplace(value);
    }

    /**
     * Used to filter the list of atoms for the consistency checker.
     * The default implementation returns a reference to the internal atom list but some subclasses may need
     * to override this.
     *
     * @param results Contains consistency checker results
     * @return A list of atoms to check
     */
    public List<Atom> getAtomsForConsistencyChecker(final List<Issue> results) {
        return atoms;
    }

    public Depiction2D getDepiction() {
        if (depiction2D == null) {
            // Built lazily and cleared by invalidate. Concurrent first calls may each build one,
            // and the last write wins.
            depiction2D = Layout2D.createDepiction(this, true);
        }

        return depiction2D;
    }

    public void updateImplicitHydrogens() {
        // Counts are reset before counting, so repeated calls do not accumulate. Indices are
        // rebuilt in the same pass.
        for (int i = 0; i < atoms.size(); i++) {
            atoms.get(i).setImplicitHydrogenCount(0);
            atoms.get(i).setIndex(i);
        }
        for (final Bond bond : bonds) {
            // A hydrogen-hydrogen bond raises the count on both atoms.
            if (bond.getAtom1().isH()) {
                bond.getAtom2().setImplicitHydrogenCount(bond.getAtom2().getImplicitHydrogenCount() + 1);
            }
            if (bond.getAtom2().isH()) {
                bond.getAtom1().setImplicitHydrogenCount(bond.getAtom1().getImplicitHydrogenCount() + 1);
            }
        }
    }


}
