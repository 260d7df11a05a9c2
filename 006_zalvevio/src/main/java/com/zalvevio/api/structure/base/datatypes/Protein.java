/*
 * Models a protein as a molecule whose atoms and bonds are also grouped into chains of residues,
 * plus a list of secondary-structure items that refer to residues. addChainCopies builds a copy by
 * creating atoms first, then bonds, chains and secondary structure, routing each through
 * old-to-new maps so every reference points into the copy. The hydrogen-adding, display and
 * location methods share a lazily built atom-to-residue map, and invalidate drops it along with
 * the per-chain caches. Persistence swaps the object for a ProteinValue that carries the chain and
 * secondary-structure lists.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.events.ProteinChainAddedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProteinChainRemovedEvent;
import com.zalvevio.api.structure.base.datatypes.events.SideChainChangedEvent;
import com.zalvevio.api.structure.base.datatypes.value.ProteinValue;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.TextUtils;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Protein consists of {@link Chain chains}, which again consist of {@link Residue residues}.
 * 
 */
public final class Protein extends MacroMolecule implements Replaceable {
	private static final long serialVersionUID = 1L;

	// ----------------------------------------------------------------------
	// state that needs to be persisted and/or cloned manually for proteins
	private List<Chain> chains = new ArrayList<Chain>();
	/**
	 * Each item names a from and a to residue; addChainCopies and pruneSecondaryStructure look
	 * those residues up in maps keyed by residue, and items whose ends are not found are dropped
	 * or skipped.
	 */
	private List<SecondaryStructureItem> secondaryStructure = new ArrayList<SecondaryStructureItem>();

	// ----------------------------------------------------------------------
	// cached info
	private transient volatile Map<Atom, Residue> atomResidueLookup;

	/**
	 * Copy constructor
	 */
	public Protein(final Protein p, final List<Chain> oldChains) {
		name = p.name;
		category = p.category;
		// Only oldChains are copied, so the copy can hold a subset of p's chains.
		addChainCopies(p, oldChains);
		getNeighboursCached(null); // establish cached info
	}

	/**
	 * Order matters: atoms are copied first so bonds and chains can be remapped through oldToNew,
	 * and building the chains fills oldToNewResidues before secondary structure is remapped with
	 * it.
	 */
	public void addChainCopies(final Protein p, final List<Chain> oldChains) {
		final Map<Atom, Atom> oldToNew = new HashMap<Atom, Atom>();
		for (final Chain c : oldChains) {
			for (final Atom a : c.getAtomsCached()) {
				final Atom newAtom = new Atom(a);
				oldToNew.put(a, newAtom);
				atoms.add(newAtom);
			}
		}

		final List<Bond> oldBonds = new ArrayList<Bond>(p.getBonds());
		for (final Bond b : oldBonds) {
			final Atom a1 = b.getAtom1();
			final Atom a2 = b.getAtom2();
			// A bond is kept only when both of its atoms were copied; for example, a bond from a
			// copied chain to a chain left out is dropped.
			if (oldToNew.containsKey(a1) && oldToNew.containsKey(a2)) {
				final Bond newBond = new Bond(b, oldToNew.get(a1), oldToNew.get(a2));
				bonds.add(newBond);
			}
		}

		final Map<Residue, Residue> oldToNewResidues = new HashMap<Residue, Residue>();
		for (final Chain c : oldChains) {
			final Chain newChain = new Chain(c, oldToNew, oldToNewResidues);
			newChain.setParent(this);
			chains.add(newChain);
		}

		// Rebuilds the molecule indices and clears each chain's state and the atom-to-residue map,
		// now that atoms, bonds and chains have been added.
		invalidate(true);
		{// Copy the secondary structure.
			final List<SecondaryStructureItem> oldSecondaryStructureItems = new ArrayList<SecondaryStructureItem>(p.secondaryStructure);
			for (final SecondaryStructureItem ssi : oldSecondaryStructureItems) {
				// An item survives only if both its start and end residues belong to the copied
				// chains.
				if (oldToNewResidues.containsKey(ssi.getFrom()) && oldToNewResidues.containsKey(ssi.getTo())) {
					secondaryStructure.add(new SecondaryStructureItem(ssi, oldToNewResidues));
				}
			}
		}
	}

	/**
	 * Empty constructor
	 */
	public Protein() {

	}

	@Override
	public Protein createInstance() {
		return new Protein();
	}

	@Override
	public void shallowCopyFrom(final Molecule m) {
		// For a Protein source the chains list reference itself is taken, so both objects then
		// share one list; other sources leave chains as they are.
		if (m instanceof Protein) {
			chains = ((Protein) m).chains;
		}
		super.shallowCopyFrom(m);
	}

	@Override
	protected void addOptionalProperties(final PropertyFormatter pf) {
		final StringBuilder sb = new StringBuilder();
		for (final Chain c : chains) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(c.getIdentifier());
		}
		pf.add("Chains", sb.toString());
	}

	@Override
	protected void insertAppendAtomByIndex(final AppendHydrogenAtom atom) {
		super.insertAppendAtomByIndex(atom);
		// The new hydrogen joins the residue of the atom it is attached to. That atom must be in
		// the lookup, because r is used without a null check.
		final Residue r = getResidueForAtomCached(atom.getExistingAtom());
		r.addAtom(atom.getNewAtom());
	}

	@Override
	public void addAppendHydrogenAtom(final AppendHydrogenAtom atom) {
		super.addAppendHydrogenAtom(atom);
		final Residue r = getResidueForAtomCached(atom.getExistingAtom());
		r.addAtom(atom.getNewAtom());
	}

	public List<Chain> getChains() {
		return chains;
	}

	@Override
	public boolean equalTo(final Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		final Protein other = (Protein) o;
		// Equal when the molecule parts match and the chain lists hold equal chains in the same
		// order.
		return other.equalsMolecule(this) && (chains == null ? other.chains == null : chains.equals(other.chains));
	}

	/**
	 * Linear scan that returns the first chain with a matching identifier, or null if none
	 * matches.
	 */
	public Chain getChain(final String identifier) {
		for (final Chain c : chains) {
			if (c.getIdentifier().equals(identifier)) {
				return c;
			}
		}
		return null;
	}

	public Chain getOrCreateChain(final String identifier) {
		{
			final Chain c = getChain(identifier);
			if (c != null) {
				return c;
			}
		}
		return addChain(identifier);
	}

	public Chain addChain(final String chainID) {
		final Chain c = new Chain(chainID, this);
		chains.add(c);
		return c;
	}

	/**
	 * Unlike addChain(String), this does not set the chain's parent, and it emits the added event
	 * only when sendEvent is true.
	 */
	public void addChain(final Chain chain, final boolean sendEvent) {
		chains.add(chain);
		if (sendEvent) {
			emitProjectItemChanged(new ProteinChainAddedEvent(this, chain));
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (final Chain c : chains) {
			sb.append(c.toString());
			sb.append(' ');
		}
		return "Protein " + getName() + " (" + atoms.size() + " atom(s)). Chains: " + sb.toString();
	}

	public int getChainCount() {
		return chains.size();
	}

	@Override
	List<Atom> getAtomFromEachChain() {
		final List<Atom> al = new ArrayList<Atom>();
		for (final Chain c : chains) {
			// Requires every chain to have at least one atom, since element 0 of each chain's atom
			// list is taken.
			al.add(c.getAtomsCached().get(0));
		}
		return al;
	}

	public void addSecondaryStructureItem(final SecondaryStructureItem item) {
		secondaryStructure.add(item);
	}

	public List<SecondaryStructureItem> getSecondaryStructure() {
		return secondaryStructure;
	}

	/**
	 * For each chain, drops any secondary-structure item that overlaps an earlier kept item in
	 * that chain. A kept item from..to marks its start, its end and every residue in between. A
	 * later item is removed if its start is an earlier start or interior residue, if its end is an
	 * earlier end or interior residue, or if any residue strictly inside it is marked. Example:
	 * with 2..5 kept, 5..8 survives because 5 was only an end, while 4..9 is removed because 4 is
	 * inside 2..5.
	 */
	public void pruneSecondaryStructure() {
		for (final Chain c : chains) {
			final Map<Residue, Integer> map = new HashMap<Residue, Integer>();
			for (int i = 0; i < c.getResidues().size(); i++) {

				map.put(c.getResidues().get(i), i);

			}
			final BitSet aminoCovered = new BitSet(c.getResidues().size());
			final BitSet carboxylCovered = new BitSet(c.getResidues().size());
			final List<SecondaryStructureItem> deleteItems = new ArrayList<SecondaryStructureItem>();

			// The whole list is scanned for every chain. Items with an end outside this chain are
			// skipped here, and list order decides which of two overlapping items is kept.
			for (final SecondaryStructureItem ssi : secondaryStructure) {
				final Integer from = map.get(ssi.getFrom());
				final Integer to = map.get(ssi.getTo());
				if (from == null || to == null) {
					continue;
				}
				boolean covered = false;
				if (carboxylCovered.get(from)) {
					covered = true;

				}

				if (aminoCovered.get(to)) {
					covered = true;
				}
				if (!covered) {
					for (int i = from + 1; i < to; i++) {
						if (aminoCovered.get(i) || carboxylCovered.get(i)) {
							covered = true;
							break;
						}
					}
				}

				if (covered) {
					deleteItems.add(ssi);
					Logger.clcInfo("Removed secondary structure because of overlap: " + ssi + " from " + from + " to " + to);
				} else {
					carboxylCovered.set(from, true);
					aminoCovered.set(to, true);
					for (int i = from + 1; i < to; i++) {
						carboxylCovered.set(i, true);
						aminoCovered.set(i, true);
					}
				}

			}
			// Items are removed after the scan, so the list is not changed while it is being
			// iterated.
			for (final SecondaryStructureItem ssi : deleteItems) {
				secondaryStructure.remove(ssi);
			}

		}

	}

	public void removeChain(final Chain c) {
		// The chain's atoms and bonds are read first so they can be removed from the molecule
		// after the chain is taken out of the list.
		final List<Atom> atomsCached = c.getAtomsCached();
		final List<Bond> bondsCached = c.getBondsCached();

		if (chains.remove(c)) {
			// Calls super.removeAtoms rather than this class's override, so the residues of the
			// remaining chains are not walked.
			super.removeAtoms(atomsCached);
			removeBonds(bondsCached);

			emitProjectItemChanged(new ProteinChainRemovedEvent(this, c));
			c.emitProjectItemChanged(new SideChainChangedEvent(this, c));

		} else {
			assert false : "Failed to remove chain:" + c; // should not happen
		}
	}

	@Override
	public void invalidate(final boolean buildIndices) {

		super.invalidate(buildIndices);
		for (final Chain c : chains) {
			c.invalidate();
		}

		// Cleared so the next getResidueForAtomCached call rebuilds the map from the current
		// chains.
		atomResidueLookup = null;// force recalc
	}

	public Residue getResidueForAtomCached(final Atom atom) {
		// build the lookup lazily; invalidate() clears it
		if (atomResidueLookup == null) {
			// Built lazily on first use and reused until the next invalidate. Atoms not found in
			// any residue map to null.
			atomResidueLookup = calculateResidueForAtomCached();
		}

		final Residue r = atomResidueLookup.get(atom);
		return r;
	}

	/**
	 * Walks chains, then residues, then atoms; an atom listed in more than one residue ends up
	 * mapped to the last one visited.
	 */
	private Map<Atom, Residue> calculateResidueForAtomCached() {
		final Map<Atom, Residue> map = new HashMap<Atom, Residue>();
		for (final Chain c : chains) {
			for (final Residue r : c.getResidues()) {
				for (final Atom a : r.getAtoms()) {
					map.put(a, r);
				}
			}
		}
		return map;
	}

	@Override
	public void addHydrogenAtom(final Atom heavyAtom, final Atom newHydrogenAtom) {
		super.addHydrogenAtom(heavyAtom, newHydrogenAtom);
		final Residue r = getResidueForAtomCached(heavyAtom);
		r.addAtom(newHydrogenAtom);
	}

	@Override
	public String getDisplayString(final Atom atom) {
		// Builds text of the form atom → residue → chain → protein from the atom's display string,
		// the residue's display name, the chain identifier and the protein name. An atom without a
		// residue yields an empty string.
		final Residue residue = getResidueForAtomCached(atom);
		if (residue == null) {
			Logger.clcWarn("Could not find Residue for: " + atom);
			assert false; // should not happen
			return "";
		}
		final String chain = residue.getParentChain().getIdentifier();
		final StringBuilder sb = new StringBuilder();
		sb.append(atom.getDisplayString());
		sb.append(' ');
		sb.append('\u2192');
		sb.append(' ');
		sb.append(residue.getDisplayName());
		sb.append(' ');
		sb.append('\u2192');
		sb.append(' ');
		sb.append(chain);
		sb.append(' ');
		sb.append('\u2192');
		sb.append(' ');
		sb.append(getName());

		final String requested = sb.toString();

		return requested;
	}

	@Override
	public void getLocationPropertyHTML(final PropertyFormatter pf, final Atom atom) {
		// Adds molecule and residue rows only when the atom has both a residue and a parent chain;
		// otherwise the superclass output is used.
		final Residue residue = getResidueForAtomCached(atom);
		if (residue != null) {
			final Chain c = residue.getParentChain();
			if (c != null) {
				pf.add("Molecule", TextUtils.ellipsis(getDisplayName(), 22));
				pf.add("Residue", residue.getDisplayName() + " (" + c.getIdentifier() + ")");
				return;
			}
		}
		super.getLocationPropertyHTML(pf, atom);
	}

	@Override
	public List<Atom> getAtomNeighborhood(final Atom atom) {
		final Residue r = getResidueForAtomCached(atom);
		if (r == null) {
			Logger.dev("Null for: " + atom);
			// Returns null for an atom that is in no residue, so callers must handle a null
			// neighbourhood.
			return null;
		}
		return r.getAtoms();
	}

	@Override
	public void addTo(final Project project) {
		project.addProtein(this);
	}

	@Override
	public Category getCategory() {
		return Category.PROTEIN;
	}

	/**
	 * This method besides removing atoms from the molecule's list of atoms, also removes the atoms from the residues of its chains.
	 */
	@Override
	public void removeAtoms(final List<Atom> atoms) {
		// Besides the molecule-level removal, every residue of every chain is asked to drop the
		// atoms.
		super.removeAtoms(atoms);
		for (final Chain c : chains) {
			for (final Residue r : c.getResidues()) {
				r.removeAtoms(atoms);
			}
		}
	}

	@Override
	public List<? extends ProjectItem> getProjectItemChildren() {
		return chains;
	}

	@Override
	public String getLocationName(final List<Atom> atoms) {
		// A null or empty list gets the superclass location name.
		if (atoms == null || atoms.isEmpty()) {
			return super.getLocationName(atoms);
		}
		final Set<Residue> residues = new HashSet<Residue>();
		final Set<Chain> chains = new HashSet<Chain>();
		for (final Atom a : atoms) {
			final Residue r = getResidueForAtomCached(a);
			if (r == null) {
				continue;
			}
			residues.add(r);
			chains.add(r.getParentChain());
		}

		// The name is cut to 20 characters, and atoms without a residue are ignored. Example:
		// atoms all from one residue in chain A give name, A, residue; atoms from two chains give
		// only the name.
		String name = TextUtils.ellipsis(getName(), 20);
		if (chains.size() == 1) {
			name += ", " + chains.iterator().next().getIdentifier();
		}

		if (residues.size() == 1) {
			name += ", " + residues.iterator().next().getDisplayName();
		}

		return name;
	}

	// ######################################################################
	// Persistence
	// ######################################################################

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void restoreState(final Object obj) throws ObjectStreamException {
		// Takes the value's lists as this protein's own and points each chain's parent back here
		// before the molecule part is restored.
		final ProteinValue p = (ProteinValue) obj;
		// translate value to replacable
		chains = (List) p.chains;
		secondaryStructure = (List) p.secondaryStructure;

		for (final Chain c : chains) {
			c.setParent(this);
		}

		super.restoreState(p);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final ProteinValue p = new ProteinValue();
		super.writeReplace(p);
		// The value receives the protein's own chain and secondary-structure lists, not copies of
		// them.
		p.chains = chains;
		p.secondaryStructure = secondaryStructure;

		return p;
	}

}
