package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.events.NucleicChainAdded;
import com.zalvevio.api.structure.base.datatypes.events.NucleicChainRemoved;
import com.zalvevio.api.structure.base.datatypes.value.NucleicAcidValue;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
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
 * @nooverride
 * @noinstantiate
 */
public final class NucleicAcid extends MacroMolecule implements Replaceable {

  private static final long serialVersionUID = 1L;
  private List<NucleicChain> chains = new ArrayList<NucleicChain>();

  // Cached
  private transient volatile Map<Atom, Nucleotide> atomNucleotideLookup;

  /**
   * Construct a empty NucleicAcid.
   */
  public NucleicAcid() {
    super();
  }

  /**
   * Copies only the atoms of oldChains, in chain order, into this molecule. Bonds are kept only
   * when both ends were copied. Each chain is then rebuilt over the new atoms.
   */
  public NucleicAcid(NucleicAcid m, List<NucleicChain> oldChains) {
    name = m.name;
    category = m.category;

    Map<Atom, Atom> oldToNew = new HashMap<Atom, Atom>();

    for (NucleicChain c : oldChains) {
      for (Atom a : c.getAtomsCached()) {
        Atom newAtom = new Atom(a);
        oldToNew.put(a, newAtom);
        atoms.add(newAtom);
      }
    }

    for (Bond b : m.getBonds()) {
      Atom a1 = b.getAtom1();
      Atom a2 = b.getAtom2();

      // A bond that reaches an atom outside oldChains has no copy to point at, so it is dropped.
      if (oldToNew.containsKey(a1) && oldToNew.containsKey(a2)) {
        Bond newBond = new Bond(b, oldToNew.get(a1), oldToNew.get(a2));
        bonds.add(newBond);
      }
    }

    for (NucleicChain c : oldChains) {
      // The chain copy keeps the source chain's parent, so it is re-pointed at this molecule here.
      NucleicChain nc = new NucleicChain(c, oldToNew);
      nc.setParent(this);

      chains.add(nc);
    }

    // Rebuilds indices and clears chain caches and the atom-to-nucleotide lookup, because all of
    // them were empty or built before the atoms existed.
    invalidate(true);
  }

  @Override
  public NucleicAcid createInstance() {
    return new NucleicAcid();
  }

  @Override
  public void shallowCopyFrom(Molecule m) {
    if (m instanceof NucleicAcid) {
      // Shares the same list instance rather than copying it, so chain additions or removals on
      // either molecule show up on both.
      chains = ((NucleicAcid) m).chains;
    }

    super.shallowCopyFrom(m);
  }

  /**
   * The first nucleotide typed DNA or RNA decides the answer, and nucleotides of any other type
   * are skipped. No chains, or no DNA/RNA nucleotide, gives false.
   */
  public boolean isDNA() {

    for (NucleicChain c : chains) {
      for (Nucleotide n : c.getNucleotides()) {
        if (n.getNucleotideType().getNucleicAcidType() == NucleotideType.NucleicAcidType.DNA) {
          return true;
        } else if (n.getNucleotideType().getNucleicAcidType() == NucleotideType.NucleicAcidType.RNA) {
          return false;
        }
      }

    }

    return false;
  }

  @Override
  protected void addOptionalProperties(PropertyFormatter pf) {

    StringBuilder sb = new StringBuilder();

    for (NucleicChain c : chains) {
      if (sb.length() > 0) {
        sb.append(", ");
      }

      sb.append(c.getName());
    }

    pf.add("Chains", sb.toString());
  }

  @Override
  protected void insertAppendAtomByIndex(AppendHydrogenAtom atom) {
    super.insertAppendAtomByIndex(atom);

    // The existing atom must already map to a nucleotide of this molecule; otherwise nt is null.
    Nucleotide nt = getNucleotideForAtomCached(atom.getExistingAtom());
    nt.addAtom(atom.getNewAtom());
  }

  @Override
  public void addAppendHydrogenAtom(AppendHydrogenAtom atom) {
    super.addAppendHydrogenAtom(atom);

    Nucleotide nt = getNucleotideForAtomCached(atom.getExistingAtom());
    nt.addAtom(atom.getNewAtom());
  }

  @Override
  public void removeAtoms(List<Atom> atoms) {
    super.removeAtoms(atoms);

    // Removes the atoms from every nucleotide too, so chain contents follow the molecule.
    for (NucleicChain nc : chains) {
      for (Nucleotide nt : nc.getNucleotides()) {
        nt.removeAtoms(atoms);
      }
    }
  }

  /**
   * Create a copy based on the given reference without any contained children not even atoms.
   *
   * @param m the reference NucleicAcid to copy from
   * @return the copy
   */
  public static NucleicAcid copyWithoutAtoms(NucleicAcid m) {
    NucleicAcid p = new NucleicAcid();

    // Chains are added without events. Each copy has no nucleotides and still has the source
    // chain's parent, not p. The category is not copied.
    for (NucleicChain c : m.chains) {
      p.addChain(NucleicChain.copyWithoutAtoms(c), false);
    }

    p.name = m.name;

    return p;
  }

  /**
   * Returns the chains in the NucleicAcid. The chains will only contain the polymeric residues of the polymer and not ligands or water.
   *
   * <b>WARNING:</b> The chains are not linked directly to the molecular structure and will not invalidate caches when the molecular structure is changed or
   * when the atoms in some way are rearranged.
   *
   * @return the chains
   */
  public List<NucleicChain> getChains() {
    return chains;
  }

  @Override
  public void invalidate(boolean buildIndices) {
    super.invalidate(buildIndices);

    // Chain atom and bond caches and the lookup map are only dropped here; they are rebuilt lazily
    // on next use.
    for (NucleicChain c : chains) {
      c.invalidate();
    }

    atomNucleotideLookup = null;
  }

  @Override
  public boolean equalTo(Object o) {
    if (o == this) {
      return true;
    }

    if (o == null || o.getClass() != getClass()) {
      return false;
    }

    NucleicAcid other = (NucleicAcid) o;

    // List equality, so chains must match in the same order.
    return other.equalsMolecule(this) && (chains == null ? other.chains == null : chains.equals(other.chains));
  }

  /**
   * Returns the chain matching the given chain identifier.
   *
   * @param identifier the chain identifier
   *
   * @return the matching NucleicChain or {@code null} if no chain matching identifier was found
   */
  public NucleicChain getChain(String identifier) {
    for (NucleicChain c : chains) {
      if (c.getIdentifier().equals(identifier)) {
        return c;
      }
    }

    return null;
  }

  /**
   * Returns the chain matching the given chain identifier, creating a chain if none match the identifier.
   *
   * @param identifier the chain identifier
   *
   * @return the matching or newly created NucleicChain
   */
  public NucleicChain getOrCreateChain(String identifier) {
    NucleicChain c = getChain(identifier);

    if (c == null) {
      return addChain(identifier);
    }

    return c;
  }

  /**
   * Add a new chain.
   *
   * <b>WARNING:</b> The added chain is <b>not</b> directly linked to the structural data and is not included in caches and indices. To ensure the added
   * chain is properly connected to the structural data, you should call {@link #invalidate(boolean) invalidate(boolean)} after all atoms in the chain have
   * been added to the structural data.
   *
   * @param chainID the chain ID
   *
   * @return the newly added chain
   */
  public NucleicChain addChain(String chainID) {
    // Identifiers are not checked for duplicates, and no NucleicChainAdded event is sent, unlike
    // addChain(chain, true).
    NucleicChain c = new NucleicChain(chainID, this);
    chains.add(c);
    return c;
  }

  public void addChain(NucleicChain chain, boolean sendEvents) {
    chains.add(chain);

    if (sendEvents) {
      emitProjectItemChanged(new NucleicChainAdded(this, chain));
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    for (NucleicChain c : chains) {
      sb.append(c.toString());
      sb.append(" ");
    }

    return "NucleicAcid " + getName() + " (" + atoms.size() + " atom(s)). Chains: " + sb.toString();
  }

  /**
   * Returns the number of chains in the structural data.
   *
   * @return the number of chains.
   */
  public int getChainCount() {
    return chains.size();
  }

  @Override
  List<Atom> getAtomFromEachChain() {
    List<Atom> al = new ArrayList<Atom>();

    for (NucleicChain c : chains) {
      // Each chain must hold at least one atom, or get(0) throws.
      al.add(c.getAtomsCached().get(0));
    }

    return al;
  }

  /**
   * Removes the specified chain.
   *
   * @param c the chain to remove
   */
  public void removeChain(NucleicChain c) {
    // An event is sent only when the chain was actually in the list.
    if (chains.remove(c)) {
      emitProjectItemChanged(new NucleicChainRemoved(this, c));
    }
  }

  /**
   * Sets up nitrogenous base pairing for later detection.
   *
   */
  public void pairDNABases() {
    // Quick algo: Assume chain not sparse DNA so first find new partner in local chain, if
    // not found look at every base from every chain checking for possible match.

    NucleicChain lastChain = null;
    // lastChain/lastResidue record where the most recent full-scan partner was found. The next
    // nucleotide first tries the neighbours of that position, since consecutive bases tend to pair
    // with consecutive residues on the partner strand.
    int lastResidue = -1;

    for (NucleicChain nc : getChains()) {
      for (Nucleotide nt : nc.getResidues()) {

        // Nucleotides already paired, for example by an earlier neighbour match, are skipped.
        if (nt.getBasePartner() != null) {
          continue;
        }

        if (lastChain != null) {
          // Bounds check: index lastResidue - 1 must be at least 0.
          if (lastResidue > 0) {

            Nucleotide nt2 = lastChain.getResidues().get(lastResidue - 1);

            if (dnaBaseMatch(nt, nt2)) {
              lastResidue--;
              nt.setBasePartner(nt2);
              nt2.setBasePartner(nt);
              continue;
            }

          }

          if (lastResidue < lastChain.getResidues().size() - 1) {
            Nucleotide nt2 = lastChain.getResidues().get(lastResidue + 1);

            if (dnaBaseMatch(nt, nt2)) {
              lastResidue++;
              nt.setBasePartner(nt2);
              nt2.setBasePartner(nt);
              continue;
            }

          }

        } // Find other

        // Fallback: scans every other chain, considering only unpaired nucleotides, and records
        // the match position for the next neighbour shortcut.
        for (NucleicChain nc2 : getChains()) {

          if (nc2 == nc) {
            continue;
          }

          List<Nucleotide> residues = nc2.getResidues();

          for (int i = 0; i < residues.size(); i++) {

            Nucleotide nt2 = residues.get(i);

            if (nt2.getBasePartner() == null && dnaBaseMatch(nt, nt2)) {

              lastResidue = i;
              lastChain = nc2;

              nt.setBasePartner(nt2);
              nt2.setBasePartner(nt);
            }
          }

        }
      }
    }
  }

  private boolean dnaBaseMatch(Nucleotide nt, Nucleotide nt2) {
    if (nt == nt2) {
      return false;
    }

    // Compared against squared distance so no square root is needed. Connectors 3.0 apart give 9.0
    // < 16.0, a match; exactly 4.0 apart gives 16.0, no match.
    double distanceThreshold = 4.0 * 4.0;

    NucleotideType t = nt.getNucleotideType();
    NucleotideType t2 = nt2.getNucleotideType();

    // The types must pair by reference via getPairedType, and both nucleotides need a base-pair
    // connector atom.
    if (t.getPairedType() == t2 && nt.getBasePairConnector() != null && nt2.getBasePairConnector() != null) {
      Vector3 p1 = nt.getBasePairConnector().getPosition();
      Vector3 p2 = nt2.getBasePairConnector().getPosition();

      if (p1.subtractBy(p2).sqrLength() < distanceThreshold) {
        return true;
      }
    }
    return false;
  }

  /**
   * Retrieve the nucleotide matching the given atom.
   *
   * @param atom the atom to find a nucleotide for
   *
   * @return the nucleotide, null if no nucleotide matched
   */
  public Nucleotide getNucleotideForAtomCached(Atom atom) {
    // Built lazily. Concurrent callers may each build a map, which is harmless since the results
    // are equivalent. The map goes stale after atom changes until invalidate.
    if (atomNucleotideLookup == null) {
      atomNucleotideLookup = calculateNucleotideForAtomCached();
    }

    // Null for atoms not in any nucleotide, such as ligands or water.
    return atomNucleotideLookup.get(atom);
  }

  private Map<Atom, Nucleotide> calculateNucleotideForAtomCached() {
    Map<Atom, Nucleotide> map = new HashMap<Atom, Nucleotide>();

    for (NucleicChain c : chains) {
      for (Nucleotide r : c.getResidues()) {
        for (Atom a : r.getAtoms()) {
          // An atom listed in several nucleotides maps to the last one visited.
          map.put(a, r);
        }
      }
    }

    return map;
  }

  @Override
  public void addHydrogenAtom(Atom heavyAtom, Atom newHydrogenAtom) {
    super.addHydrogenAtom(heavyAtom, newHydrogenAtom);

    // The heavy atom must belong to a nucleotide here, or r is null.
    Nucleotide r = getNucleotideForAtomCached(heavyAtom);
    r.addAtom(newHydrogenAtom);
  }

  @Override
  public String getDisplayString(Atom atom) {
    Nucleotide residue = getNucleotideForAtomCached(atom);
    String chain = "N/A";

    if (residue != null) {
      NucleicChain nc = residue.getParentNucleicChain();

      if (nc != null) {
        chain = nc.getName();
      }

      // Example output: "atom → residue → chain → molecule". Without a residue, only "atom →
      // molecule" is shown.
      return String.format("%s %s %s %s %s %s %s", atom.getDisplayString(), "\u2192", residue.getDisplayName(), "\u2192", chain, "\u2192", getName());
    }

    return String.format("%s %s %s", atom.getDisplayString(), "\u2192", getName());
  }

  @Override
  public void getLocationPropertyHTML(PropertyFormatter pf, Atom atom) {
    Nucleotide residue = getNucleotideForAtomCached(atom);

    if (residue != null) {
      NucleicChain nc = residue.getParentNucleicChain();

      if (nc != null) {
        pf.add("Molecule", TextUtils.ellipsis(getDisplayName(), 22));
        pf.add("Residue", residue.getDisplayName() + " (" + nc.getName() + ")");
        return;
      }
    }

    super.getLocationPropertyHTML(pf, atom);
  }

  @Override
  public List<Atom> getAtomNeighborhood(Atom atom) {
    // The neighbourhood is the atom's whole nucleotide, so the atom must belong to one.
    Nucleotide r = getNucleotideForAtomCached(atom);
    return r.getAtoms();
  }

  @Override
  public void addTo(Project project) {
    project.addNucleicAcid(this);
  }

  @Override
  public List<? extends ProjectItem> getProjectItemChildren() {
    return chains;
  }

  @Override
  public Category getCategory() {
    return Category.NUCLEIC_ACID;
  }

  @Override
  public String getLocationName(List<Atom> atoms) {
    if (atoms == null || atoms.isEmpty()) {
      return super.getLocationName(atoms);
    }

    Set<Nucleotide> nucleotides = new HashSet<Nucleotide>();
    // This local set shadows the chains field.
    Set<NucleicChain> chains = new HashSet<NucleicChain>();

    for (Atom a : atoms) {
      Nucleotide r = getNucleotideForAtomCached(a);

      nucleotides.add(r);
      // Every atom must map to a nucleotide, or r is null.
      chains.add(r.getParentNucleicChain());
    }

    String name = TextUtils.ellipsis(getName(), 20);

    // The chain name is added only if all atoms share one chain, and the nucleotide only if they
    // share one nucleotide. Two nucleotides in chain A give "name, A".
    if (chains.size() == 1) {
      name += ", " + chains.iterator().next().getName();
    }

    if (nucleotides.size() == 1) {
      name += ", " + nucleotides.iterator().next().getDisplayName();
    }

    return name;
  }

  @Override
  public void restoreState(Object obj) throws ObjectStreamException {
    NucleicAcidValue a = (NucleicAcidValue) obj;

    chains = (List) a.chains;

    // NucleicChain.parent is transient, so the back-links are restored here before the superclass
    // state.
    for (NucleicChain c : chains) {
      c.setParent(this);
    }

    super.restoreState(a);
    // Base partners are recomputed after all state has been restored.
    pairDNABases();
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    NucleicAcidValue a = new NucleicAcidValue();

    // Shares the live list with the value object rather than copying it.
    a.chains = chains;

    super.writeReplace(a);

    return a;
  }
}
