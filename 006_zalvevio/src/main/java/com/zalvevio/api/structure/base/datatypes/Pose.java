package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.PoseValue;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.Arrays;

/**
 * A pose is a molecule in a conformation and position given by coordinates for the atoms,
 * together with an torsion-angle based internal representation (coordinates and angles).
 * <p/>
 * Poses are used to represent a number of similar molecule conformations - poses are identical when they have the same
 * representation (they must therefore all include the same atoms in the same order).
 * <p/>
 * When the representation is modified, the atom positions are recalculated.
 * <p/>
 * The original conformation (coordinates and property values (elements, etc) remains totally unchanged,
 * apart from positional changes from the representation.
 * <p/>
 */
public final class Pose extends Ligand implements Replaceable {

  private static final long serialVersionUID = 1L;

  private transient Ligand originalLigand;
  private transient Representation representation;

  private transient MutableMatrix4[] matrices;
  private transient int stackIndex;

  public Pose() {
  }

  /**
   * The ligand must not itself be a Pose: torsion axes and start coordinates are always read from
   * originalLigand. The default representation has no move, no torsion and index 3 set to 1.0.
   */
  public Pose(Ligand ligand) {
    super(ligand);
    originalLigand = ligand;
    assert !(ligand instanceof Pose);
    setRepresentation(new Representation(ligand.getTorsionTree().getTorsionCount()));
    assert ligand.getTorsionTree().getTorsionCount() + 7 == representation.internal.length;
  }

  /**
   * With a null representation, no build runs, and the atoms keep the ligand's copied positions.
   */
  public Pose(Ligand ligand, Representation representation) {
    super(ligand);
    originalLigand = ligand;
    assert !(ligand instanceof Pose);
    if (representation != null) {
      setRepresentation(representation);
      assert ligand.getTorsionTree().getTorsionCount() + 7 == representation.internal.length;
    }
  }

  public Pose createInstance() {
    return new Pose();
  }


  /**
   * Sets the representation for the pose. This must match the number of torsions in the torsion tree of the original Ligand.
   * @param representation The representation of the pose
   */
  public void setRepresentation(Representation representation) {
    this.representation = representation;
    build();
  }

  /**
   * Builds the pose. (positions and angles are transformed)
   */
  public void build() {
    // The order matters: torsions are applied to the original coordinates first, then the whole
    // molecule is rotated and translated.
    buildTorsionTree();
    rotateAndTranslate();
  }
  private void buildTorsionTree() {
    // The stack holds one matrix per tree level, so the recursion depth must not exceed
    // getMaxDepth. It is cleared afterwards so the pose does not hold it.
    matrices = new MutableMatrix4[getTorsionTree().getMaxDepth()];
    stackIndex = 0;
    buildTorsionTreeOpt(getTorsionTree().getRoot());
    matrices = null;
  }

  public TorsionNode getNodeForAtom(Atom a) {
    return getTorsionTree().getNodeForAtom(a);
  }

  private void buildTorsionTreeOpt(TorsionNode node) {
    MutableMatrix4 m;
    // A parent bonded atom of -1 marks the root, which stays at identity. Each child adds a
    // rotation about the bond through its bonded atom and its parent's bonded atom, using original
    // ligand coordinates.
    if (node.getParentBondedAtom() != -1) {
      m = matrices[stackIndex - 1];
      Vector3 pos1 = originalLigand.atoms.get(node.getBondedAtom()).getPosition();
      Vector3 pos2 = originalLigand.atoms.get(node.getParentBondedAtom()).getPosition();

      // Torsion angles start at index 7, after the 7 rigid-body values.
      double angle = representation.internal[node.getAngleIndex() + 7];

      if (angle != 0.0) {
        MutableMatrix4 transformMatrix = MutableMatrix4.rotationAboutLine(angle, pos1, pos2);
        m = MutableMatrix4.multiply(m, transformMatrix);
      }
    } else {
      m = new MutableMatrix4();
      m.setIdentity();
    }

    for (int i = 0; i < node.getAtomList().length; i++) {
      int atomIndex = node.getAtomList()[i];
      atoms.get(atomIndex).setPosition(MutableMatrix4.multiply(m, ((Atom) originalLigand.getAtoms().get(atomIndex)).getPosition()));
    }

    // Push before visiting the children and pop after, so each child reads its parent's
    // accumulated matrix at stackIndex - 1.
    matrices[stackIndex++] = m;
    for (TorsionNode tn : node.getChildren()) {
      buildTorsionTreeOpt(tn);
    }
    --stackIndex;
  }


  /**
   * This variant walks up to the root for every node and left-multiplies each rotation. It gives
   * the same transform as the stack version, with repeated work.
   */
  private void buildTorsionTree(TorsionNode node) {
    // Accumulate the rotations from this node up to the root

    TorsionNode t = node;
    MutableMatrix4 m = new MutableMatrix4();
    m.setIdentity();
    while (t != null && t.getParentBondedAtom() != -1) {
      Vector3 pos1 = originalLigand.atoms.get(t.getBondedAtom()).getPosition();
      Vector3 pos2 = originalLigand.atoms.get(t.getParentBondedAtom()).getPosition();

      double angle = representation.internal[t.getAngleIndex() + 7];

      if (angle != 0.0) {
        MutableMatrix4 transformMatrix = MutableMatrix4.rotationAboutLine(angle, pos1, pos2);
        m = MutableMatrix4.multiply(transformMatrix, m);
      }
      t = t.getParent();
    }

    for (int i = 0; i < node.getAtomList().length; i++) {
      int atomIndex = node.getAtomList()[i];
      atoms.get(atomIndex).setPosition(MutableMatrix4.multiply(m, ((Atom) originalLigand.getAtoms().get(atomIndex)).getPosition()));
    }

    for (TorsionNode tn : node.getChildren()) {
      buildTorsionTree(tn);
    }

  }

  public boolean equalTo(Object o) {
    if (o == this) return true;
    if (o == null || o.getClass() != this.getClass() ) return false;
    final Pose other = (Pose) o;
    return other.equalsMolecule(this);
  }

  public String toString() {
    return "Pose  " + getName() + " (" + atoms.size() + " atom(s), " + bonds.size() + " bonds)";
  }

  public TorsionTree getTorsionTree() {
    if (originalLigand == null) return null;
    return originalLigand.getTorsionTree();
  }

  /**
   * After cleanup, or for a pose made with the default constructor, there is no original ligand,
   * so a torsion tree is built from this pose's own atoms.
   */
  public int getFlexibleBondsCount() {
    TorsionTree tt = getTorsionTree();
    if (tt == null) {
      tt = TorsionTree.create(this, TorsionTree.Grouping.CYCLES_HEAVYTERMINALS_NONSINGLEBONDED);
    }
    final int flexibleBondsCount = tt.getTorsionCount();
    return flexibleBondsCount;
  }

  private void rotateAndTranslate() {
    double[] in = representation.internal;

    // The root atom position is taken after torsions are applied. The rotation pivots about it,
    // and then the translation in[0..2] is added.
    Vector3 rigidRootPosition = atoms.get(getTorsionTree().getRootAtom()).getPosition();

    double cx = rigidRootPosition.getX();
    double cy = rigidRootPosition.getY();
    double cz = rigidRootPosition.getZ();

    // Calculate the transformation matrices
    MutableMatrix4 rotationMatrix = MutableMatrix4.rotation(in[6], in[3], in[4], in[5], true);
    MutableMatrix4 translationMatrix = MutableMatrix4.translation(in[0], in[1], in[2]);

    MutableMatrix4 translationBeforeRotationMatrix = MutableMatrix4.translation(-cx, -cy, -cz);
    MutableMatrix4 translationAfterRotationMatrix = MutableMatrix4.translation(cx, cy, cz);
    // Applied right to left: shift the root to the origin, rotate by in[3..6], shift back, then
    // translate.
    MutableMatrix4 transformMatrix = MutableMatrix4.multiply(translationMatrix, MutableMatrix4.multiply(translationAfterRotationMatrix, MutableMatrix4.multiply(rotationMatrix, translationBeforeRotationMatrix)));

    // Do the transformation for all atoms
    for (int i = 0; i < getAtoms().size(); i++) {
      Vector3 v = MutableMatrix4.multiply(transformMatrix, atoms.get(i).getPosition());
      atoms.get(i).setPosition(v);
    }
  }

  public Representation getRepresentation() {
    return representation;
  }

  public void addTo(Project project) {
    project.addPose(this);
  }

  /**
   * Afterwards getTorsionTree returns null, so build and setRepresentation must not be called on
   * this pose.
   */
  public void cleanup() {
    originalLigand = null;
    representation = null;
    for (Atom a : atoms) {
      a.setSourceType(null);
    }
  }

  public Molecule.Category getCategory() {
    return Molecule.Category.POSE;
  }

  /**
   * Only the Ligand state is stored. The original ligand and representation are transient, so a
   * restored pose has no torsion tree.
   */
  public void restoreState(Object obj) throws ObjectStreamException {
    com.zalvevio.api.structure.base.datatypes.value.PoseValue p =
            (PoseValue) obj;
    super.restoreState(p);

  }

  public Object writeReplace() throws ObjectStreamException {
    PoseValue p = new PoseValue();
    super.writeReplace(p);
    return p;
  }

  /**
   * Layout: [0..2] translation, [3..6] rotation, [7..] one angle per torsion. For example, 5
   * torsions give length 12.
   */
  public static class Representation {
    private final double[] internal;

    public Representation(double[] representation) {
      internal = new double[representation.length];
      System.arraycopy(representation, 0, internal, 0, representation.length);
    }

    public Representation(int flexibleAngles) {
      internal = new double[flexibleAngles + 7];
      internal[3] = 1.0;  // Unit quaternion
    }

    /**
     * This returns the live array. Changes take effect only when build or setRepresentation runs
     * again.
     */
    public double[] getInternal() {
      return internal;
    }

    public String toString() {
      return Arrays.toString(internal);
    }
  }

}
