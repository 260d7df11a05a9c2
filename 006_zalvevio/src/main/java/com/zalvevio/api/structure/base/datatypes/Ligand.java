package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.LigandValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Ligand is a molecule based on the {@link Molecule} class.
 * The class caches a torsion tree and information on which bonds are flexible.
 */
public class Ligand extends Molecule implements Replaceable {
    private static final long serialVersionUID = 1L;
    /**
     * A lazily built cache. volatile makes a built tree visible to other threads. Concurrent first
     * calls may each build a tree, and the last one written is kept.
     */
    private volatile TorsionTree torsionTree;

    public Ligand() {}

    public Ligand(Molecule m) {
        super(m);
    }

    public Ligand(Molecule l1, Molecule l2) {
        super(l1, l2);
    }

    public Ligand(Ligand ligand, List<Integer> atoms, List<Integer> originalToNew) {
        super(ligand, atoms, originalToNew);
    }

    @Override
    public Ligand createInstance() {
        return new Ligand();
    }

    @Override
    public void shallowCopyFrom(Molecule m) {
        super.shallowCopyFrom(m);
    }

    @Override
    public void invalidate(boolean buildIndices) {
        // Both caches depend on atoms and bonds, and the flexible-bond flags are derived from the
        // torsion tree, so both are cleared before the superclass invalidates.
        torsionTree = null;
        flexibleBond = null;
        super.invalidate(buildIndices);
    }

    @Override
    public boolean equalTo(Object o) {
        if (o == this) return true;
        // Requires the exact same class, so a Ligand never equals a plain Molecule with the same
        // content.
        if (o == null || o.getClass() != this.getClass()) return false;

        Ligand other = (Ligand)o;

        return other.equalsMolecule(this);
    }

    @Override
    public String toString() {
        return "Ligand  " + getName() + " ("+ atoms.size() + " atom(s), " + bonds.size() + " bonds)";
    }


    public void buildRigidTorsionTree() {
        // Replaces the cached tree with a rigid grouping. getTorsionTree returns that tree until
        // invalidate clears it.
        torsionTree = TorsionTree.create(this, TorsionTree.Grouping.RIGID);
    }

    public TorsionTree getTorsionTree() {
        if (torsionTree == null) {
            torsionTree = TorsionTree.create(this, TorsionTree.Grouping.CYCLES_HEAVYTERMINALS_NONSINGLEBONDED);
        }
        return torsionTree;
    }

    /**
     * Returns the angle between the normals of the planes through atoms 1-2-3 and 2-3-4.
     */
    public double getTorsionAngle(int atomIndex1, int atomIndex2, int atomIndex3, int atomIndex4) {
        Vector3 v1 = atoms.get(atomIndex2).getPosition().subtractBy(atoms.get(atomIndex1).getPosition());
        Vector3 v2 = atoms.get(atomIndex3).getPosition().subtractBy(atoms.get(atomIndex2).getPosition());
        Vector3 v3 = atoms.get(atomIndex4).getPosition().subtractBy(atoms.get(atomIndex3).getPosition());

        Vector3 n1 = Vector3.cross(v1, v2);
        Vector3 n2 = Vector3.cross(v2, v3);
        double angle = Vector3.angle(n1, n2);
        return angle;
    }


    //
    // Serialization
    //

    @Override
    public void restoreState(Object obj) throws ObjectStreamException {
        LigandValue value = (LigandValue) obj;
        // The torsion tree is serialized, but the flexible-bond flags are transient and are
        // recomputed on first use.
        this.torsionTree = (TorsionTree) value.torsionTree;
        super.restoreState(value);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        LigandValue value = new LigandValue();
        value.torsionTree = torsionTree;
        super.writeReplace(value);
        return value;
    }

    /// Information on flexible bonds
    private transient volatile boolean[] flexibleBond;

    /** Find out if the ligand can flex around a bond.
     * The information is cached here, since it can be expensive to calculate.
     *
     * @param index index of bond on this ligand
     * @return If the ligand can flex around the index bond or not.
     */
    public boolean isBondFlexible(int index) {
        if(flexibleBond == null) {
            flexibleBond = calculateFlexibleBonds();
        }
        // index must lie in 0 to bonds.size()-1, because the flag array is sized to the bond count
        // when it is built.
        return flexibleBond[index];
    }

    private boolean[] calculateFlexibleBonds() {
        List<Bond> flexibleBonds = getTorsionTree().getFlexibleBonds(this);
        boolean[] fb = new boolean[bonds.size()];
        for(Bond b : flexibleBonds) {
            fb[b.getIndex()] = true;
        }
        return fb;
    }

    /** Get a list of the bonds that are flexible.
     *
     * @return A list of flexible bonds
     */
    public List<Bond> getFlexibleBonds() {
        List<Bond> flexibleBonds = new ArrayList<>();
        for(Bond b : bonds) {
            if(isBondFlexible(b.getIndex())) {
                flexibleBonds.add(b);
            }
        }
        return flexibleBonds;
    }

    /** Get the number of flexible bonds in this ligand.
     *
     * @return the number of flexible bonds.
     */
    public int getFlexibleBondsCount() {
        // The count comes from the torsion tree's torsion count, not from counting flags with
        // isBondFlexible.
        int flexibleBondsCount = getTorsionTree().getTorsionCount();
        return flexibleBondsCount;
    }

    public void addTo(Project project) {
        project.addLigand(this);
    }

    @Override
    public Molecule.Category getCategory() {
        return Category.LIGAND;
    }
}
