package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.NucleicChainValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * @noextend
 * @noinstantiate
 */
public final class NucleicChain extends AbstractProjectItem implements Replaceable {

  private static final long serialVersionUID = 1L;
  private List<Nucleotide> nucleotides = new ArrayList<Nucleotide>();
  private String identifier;
  /**
   * Transient: not serialized, so NucleicAcid.restoreState sets it again.
   */
  private transient NucleicAcid parent;

  // Cached
  private transient volatile List<Atom> atoms;
  /**
   * Both caches are built lazily from nucleotides and cleared only by invalidate().
   */
  private transient volatile List<Bond> bonds;

  /**
   * Constructs an empty chain without parent or identifier.
   */
  public NucleicChain() {
  }

  /**
   * Construct a chain based on the given identifier and parent.
   *
   * @param identifier the chain identifier.
   * @param parent the parent NucleicAcid.
   */
  NucleicChain(String identifier, NucleicAcid parent) {
    this.identifier = identifier;
    this.parent = parent;
  }

  // Clone constructor
  public NucleicChain(NucleicChain c, Map<Atom, Atom> oldToNew) {
    this.identifier = c.identifier;
    // Keeps the source's parent. The NucleicAcid copy constructor re-parents the copy afterwards.
    this.parent = c.parent;

    Map<Nucleotide, Nucleotide> oldNucleotidesToNew = new HashMap<Nucleotide, Nucleotide>();

    for (Nucleotide n : c.nucleotides) {
      Nucleotide newN = new Nucleotide(n, oldToNew);

      oldNucleotidesToNew.put(n, newN);
      newN.setParentNucleicChain(this);
      nucleotides.add(newN);
    }

    // A second pass, because every copied nucleotide must exist before partners can be remapped. A
    // partner outside this chain is not in the map, so the copy's partner becomes null.
    for (Nucleotide n : c.nucleotides) {
      Nucleotide basePartner = n.getBasePartner();

      oldNucleotidesToNew.get(n).setBasePartner(oldNucleotidesToNew.get(basePartner));
    }
  }

  @Override
  public ProjectItem getProjectItemParent() {
    return parent;
  }

  @Override
  public String getDisplayName() {
    return "Nucleic Chain " + identifier;
  }

  /**
   * Returns the chain's identifying mark.
   *
   * @return the chain's identifying mark.
   */
  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  /**
   * Returns all the nucleotides which are a part of the chain. <b>WARNING:</b> The returned nucleotides are in live data.
   *
   * @return a list of nucleotides.
   */
  public List<Nucleotide> getNucleotides() {
    return nucleotides;
  }

  public void invalidate() {
    atoms = null;
    bonds = null;
  }

  /**
   * Returns the NucleicAcid associated with this chain. <b>WARNING:</b> The parent is in live data.
   *
   * @return the parent NucleicAcid.
   */
  public NucleicAcid getParent() {
    return parent;
  }

  /**
   * @param parent the parent to set
   */
  public void setParent(NucleicAcid parent) {
    this.parent = parent;
  }

  /**
   * @return the residues
   */
  public List<Nucleotide> getResidues() {
    // Same live list as getNucleotides().
    return nucleotides;
  }

  /**
   * Create a copy based on the given reference without any contained children or atoms. The returned chain keeps the identifier and the parent of the
   * reference.
   *
   * @param c the reference chain to copy from
   * @return the copy
   */
  public static NucleicChain copyWithoutAtoms(NucleicChain c) {
    // Shares the parent but holds no nucleotides. The parent's chain list is not updated.
    NucleicChain nc = new NucleicChain(c.identifier, c.parent);
    return nc;
  }

  /**
   * Adds a new nucleotide to the chain with the supplied properties. The returned nucleotide can be modified to set additional properties of the nucleotide.
   *
   * <b>WARNING:</b> The nucleotide is not linked directly to the molecular structure and will not invalidate caches when the molecular structure is changed
   * or when the atoms in some way are rearranged.
   *
   * @param resName the residue name
   * @param resSeq the residue sequence number
   * @param insertionCode the insertion code, null for none
   *
   * @return the newly added nucleotide
   */
  public Nucleotide addNucleotide(String resName, int resSeq, String insertionCode) {
    // Appended in call order. Cached atoms and bonds are not cleared, so invalidate() is needed
    // afterwards.
    Nucleotide r = new Nucleotide(resName, resSeq, this, insertionCode);
    nucleotides.add(r);

    return r;
  }

  public boolean equalTo(Object o) {
    if (o == this) {
      return true;
    }

    if (o == null || o.getClass() != getClass()) {
      return false;
    }

    NucleicChain other = (NucleicChain) o;

    // Parent is not compared, and nucleotide order matters.
    return (nucleotides == null ? other.nucleotides == null : nucleotides.equals(other.nucleotides))
           && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
  }

  /**
   * Returns the code of each nucleotide in the DNA/RNA chain, with 'X' for custom types.
   *
   * @return the nucleotide codes in order of the nucleotides in the DNA/RNA chain.
   */
  public String getSequenceString() {
    StringBuilder sb = new StringBuilder();
    for (Nucleotide n : nucleotides) {
      if (n.isCustomType()) {
        // Custom types become 'X', so A, custom, G gives "AXG".
        sb.append('X');
      } else {
        sb.append(n.getCommonSymbol());
      }
    }

    return sb.toString();
  }

  @Override
  public String toString() {
    int atoms = 0;

    for (Nucleotide r : nucleotides) {
      // Counts directly from nucleotides, not from the atom cache, so it is never stale.
      atoms += r.getAtoms().size();
    }

    return "Chain " + identifier + " (nucleotides: " + nucleotides.size() + ", atoms: " + atoms + ")";
  }

  public String logDebug() {
    StringBuilder sb = new StringBuilder();

    // Every symbol is followed by "-", including the last.
    sb.append("NucleicChain " + identifier + " (" + nucleotides.size() + "): ");

    for (Nucleotide r : nucleotides) {
      sb.append(r.getSymbol());
      sb.append("-");
    }

    return sb.toString();
  }

  /**
   * Get the cached list of atoms for a NucleicChain.
   *
   * @return list of atoms for the NucleicChain.
   */
  public List<Atom> getAtomsCached() {
    if (atoms == null) {
      atoms = calculateAtomsCached();
    }

    return atoms;
  }

  private List<Atom> calculateAtomsCached() {
    List<Atom> as = new ArrayList<Atom>();

    // Atom order follows nucleotide order and each nucleotide's own atom order.
    for (Nucleotide nt : nucleotides) {
      as.addAll(nt.getAtoms());
    }

    return as;
  }

  /**
   * Get the cached list of bonds for the NucleicChain: every bond of the parent with at least one atom in this chain.
   *
   * @return list of bonds for the NucleicChain.
   */
  public List<Bond> getBondsCached() {
    if (bonds == null) {
      bonds = calculateBondsCached();
    }

    return bonds;
  }

  private List<Bond> calculateBondsCached() {
    // A set makes each membership test constant-time.
    Set<Atom> as = new HashSet<Atom>(getAtomsCached());
    List<Bond> bs = new ArrayList<Bond>();

    // Requires a parent. Bonds with only one end in this chain, such as inter-chain bonds, are
    // included.
    for (Bond b : parent.getBonds()) {
      if (!(as.contains(b.getAtom1()) || as.contains(b.getAtom2()))) {
        continue;
      }

      bs.add(b);
    }

    return bs;
  }

  public String getName() {
    // Same value as getIdentifier().
    return identifier;
  }

  @Override
  public void removeFrom(Project project) {
    project.removeNucleicChain(this);
  }

  @Override
  public void addTo(Project project) {
    project.addNucleicChainWithAtomCopy(this);
  }

  @Override
  public boolean canCopy() {
    return true;
  }

  @Override
  public void restoreState(Object obj) throws ObjectStreamException {
    NucleicChainValue c = (NucleicChainValue) obj;

    this.identifier = c.identifier;
    this.nucleotides = (List) c.nucleotides;

    // Nucleotide back-links are reset to this chain after deserialization.
    for (Nucleotide nt : nucleotides) {
      nt.setParentNucleicChain(this);
    }

    setVisualizationID(c.visualizationID);

    super.restoreState(c);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    NucleicChainValue c = new NucleicChainValue();

    c.identifier = identifier;
    // Shares the live list with the value object rather than copying it.
    c.nucleotides = nucleotides;
    c.visualizationID = getVisualizationID();

    super.writeReplace(c);

    return c;
  }

}
