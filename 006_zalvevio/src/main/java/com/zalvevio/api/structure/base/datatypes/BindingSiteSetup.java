package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.MolecularDockingSetupValue;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains the settings for a setup of a molecular docking.
 * The pool is a list of molecules used in a single docking.
 */
public class BindingSiteSetup extends AbstractProjectItem implements Replaceable {

	private List<ProteinChain> targetProteinChains = new ArrayList<ProteinChain>();
	private List<Molecule> targetCofactors = new ArrayList<Molecule>();
	private List<Molecule> targetWaterMolecules = new ArrayList<Molecule>();
	private List<Molecule> targetNucleicAcids = new ArrayList<Molecule>();
	private WorkingVolume dockingVolume;
	private BindingPocketContainer bindingPocketContainer;

	/**
	 * Creates an empty molecular docking setup.
	 */
	public BindingSiteSetup() {

	}

	/**
	 * All lists are stored by reference, so later changes by the caller show up here.
	 */
	public BindingSiteSetup(
			List<ProteinChain> targetProteinChains,
			List<Molecule> targetCofactors,
			List<Molecule> targetWatermolecules,
			List<Molecule> targetNucleicAcids,
			WorkingVolume dockingVolume,
			BindingPocketContainer bindingPocketContainer) {

		this.targetProteinChains = targetProteinChains;
		this.targetCofactors = targetCofactors;
		this.targetWaterMolecules = targetWatermolecules;
		this.targetNucleicAcids = targetNucleicAcids;
		this.dockingVolume = dockingVolume;
		this.bindingPocketContainer = bindingPocketContainer;
	}

	/**
	 * Shares every list and object with the source, so a change made through either setup is seen
	 * by both.
	 */
	public BindingSiteSetup(BindingSiteSetup mds) {
		this.targetProteinChains = mds.targetProteinChains;
		this.targetCofactors = mds.targetCofactors;
		this.targetWaterMolecules = mds.targetWaterMolecules;
		this.targetNucleicAcids = mds.targetNucleicAcids;
		//TODO investigate if shallow copy is acceptable
		this.dockingVolume = mds.dockingVolume;
		this.bindingPocketContainer = mds.bindingPocketContainer;
	}

	/**
	 * Protein chains, cofactors and waters are the project's own lists. Nucleic acids are copied
	 * into a new list, so later changes to the project's nucleic acids are not seen. Volume and
	 * container start null.
	 */
	public BindingSiteSetup(Project p) {
		this.targetProteinChains = p.getProteinChains();
		this.targetCofactors = p.getCofactors();
		this.targetWaterMolecules = p.getWaterMolecules();
		List<Molecule> ms = new ArrayList<Molecule>();
		for (Molecule na : p.getNucleicAcids()) {
			ms.add(na);
		}
		this.targetNucleicAcids = ms;
		this.dockingVolume = null;
		this.bindingPocketContainer = null;
	}

	/**
	 * Order is protein chains, cofactors, waters, then nucleic acids. Atoms found in more than one
	 * source are not deduplicated.
	 */
	public List<Atom> getTargetAtoms() {
		List<Atom> atoms = new ArrayList<Atom>();
		for (ProteinChain pc : getTargetProteinChains()) {
			atoms.addAll(pc.getChain().getAtomsCached());
		}
		for (Molecule m : getTargetCofactors()) {
			atoms.addAll(m.getAtoms());
		}
		for (Molecule m : getTargetWatermolecules()) {
			atoms.addAll(m.getAtoms());
		}
		for (Molecule m : getTargetNucleicAcids()) {
			atoms.addAll(m.getAtoms());
		}
		return atoms;
	}

	@Override
	public String getDisplayName() {
		return "Binding Site Setup";
	}

	/**
	 * Returns the target as pairs of protein and chain.
	 *
	 * @return List of target protein-chains.
	 * @see BindingSiteSetup#setTargetProteinChains(List)
	 */
	public List<ProteinChain> getTargetProteinChains() {
		return this.targetProteinChains;
	}

	/**
	 * Sets the target as pairs of protein and chain.
	 *
	 * @param targetProteinChains
	 *            The target protein chain pairs.
	 * @see BindingSiteSetup#getTargetProteinChains
	 */
	public void setTargetProteinChains(List<ProteinChain> targetProteinChains) {
		this.targetProteinChains = targetProteinChains;
	}

	/**
	 * Returns the nucleic acids set to be docked against.
	 *
	 * @return Nucleic acid molecules set to be docked against.
	 * @see BindingSiteSetup#setTargetNucleicAcids(List)
	 */
	public List<Molecule> getTargetNucleicAcids() {
		return this.targetNucleicAcids;
	}

	/**
	 * Sets the nucleic acids to be docked against.
	 *
	 * @param nucleicAcids
	 *            The nucleic acids to be docked against.
	 * @see BindingSiteSetup#getTargetNucleicAcids
	 */
	public void setTargetNucleicAcids(List<Molecule> nucleicAcids) {
		this.targetNucleicAcids = nucleicAcids;
	}

	/**
	 * Returns the target cofactor set.
	 * The contained molecules, has to be cofactor molecule in the project-
	 *
	 * @return Cofactor molecules set to be docked against.
	 * @see BindingSiteSetup#setTargetCofactors(List)
	 */
	public List<Molecule> getTargetCofactors() {
		return this.targetCofactors;
	}

	/**
	 * Sets the cofactors that should be part of the simulation target, if the
	 * docking setup should be applied against the cofactors.
	 *
	 * @param targetCofactors
	 *            The cofactor set.
	 * @see BindingSiteSetup#getTargetCofactors
	 */
	public void setTargetCofactors(List<Molecule> targetCofactors) {
		this.targetCofactors = targetCofactors;
	}

	/**
	 * Returns the water molecules set to be docked against.
	 *
	 * @return List of water molecules to be docked against.
	 * @see BindingSiteSetup#setTargetWatermolecules(List)
	 */
	public List<Molecule> getTargetWatermolecules() {
		return this.targetWaterMolecules;
	}

	/**
	 * @param targetWatermolecules the targetWatermolecules to set
	 */
	public void setTargetWatermolecules(List<Molecule> targetWatermolecules) {
		this.targetWaterMolecules = targetWatermolecules;
	}

	/**
	 * Returns the enabled binding pocket count.
	 * 
	 * @return Number of enabled cavities.
	 */
	public int getEnabledBindingPocketCount() {
		// With no container the count is 0.
		if (this.bindingPocketContainer != null) {
			int enabled = 0;
			for (BindingPocket c : this.bindingPocketContainer
					.getBindingPockets()) {
				if (c.isEnabled()) {
					enabled++;
				}
			}
			return enabled;
		} else {
			return 0;
		}

	}

	/**
	 * @return the dockingVolume
	 */
	public WorkingVolume getDockingVolume() {
		return dockingVolume;
	}

	/**
	 * Set the docking volume for this setup.
	 * 
	 * @param dockingVolume
	 *            The docking volume.
	 */
	public void setDockingVolume(WorkingVolume dockingVolume) {
		this.dockingVolume = dockingVolume;
	}

	/**
	 * Getting the cavity container that defines the regions that can generate
	 * results.
	 *
	 * @return Cavity container to be used for the docking.
	 * @see BindingSiteSetup#setBindingPocketContainer(BindingPocketContainer)
	 */
	public BindingPocketContainer getBindingPocketContainer() {
		return this.bindingPocketContainer;
	}

	/**
	 * Sets the cavity container, to define the regions that can generate
	 * results.
	 * 
	 * @param bindingPocketContainer
	 *            The cavity container.
	 * @see BindingSiteSetup#getBindingPocketContainer
	 */
	public void setBindingPocketContainer(BindingPocketContainer bindingPocketContainer) {
		this.bindingPocketContainer = bindingPocketContainer;
	}

	@Override
	public void removeFrom(Project project) {
		project.setBindingSiteSetup(null);
	}

	@Override
	public void addTo(Project project) {
		project.setBindingSiteSetup(this);
	}

	@Override
	public String toString() {
		// Each list shows at most its first 10 elements; null lists print as null.
		int maxLen = 10;
		return String
				.format("BindingSiteSetup [targetProteinChains=%s, targetCofactors=%s, targetWaterMolecules=%s, targetNucleicAcids=%s, dockingVolume=%s, bindingPocketContainer=%s]",
						targetProteinChains != null ? targetProteinChains
								.subList(0, Math.min(
										targetProteinChains.size(), maxLen))
								: null,
						targetCofactors != null ? targetCofactors
								.subList(0, Math.min(targetCofactors.size(),
										maxLen)) : null,
						targetWaterMolecules != null ? targetWaterMolecules
								.subList(0, Math.min(
										targetWaterMolecules.size(), maxLen))
								: null,
						targetNucleicAcids != null ? targetNucleicAcids
								.subList(0, Math.min(targetNucleicAcids.size(),
										maxLen)) : null, dockingVolume,
						bindingPocketContainer);
	}

	public boolean containsProteinChain(ProteinChain proteinChain) {
		return this.targetProteinChains.contains(proteinChain);
	}

	public boolean containsWaterMolecule(Molecule m) {
		return this.targetWaterMolecules.contains(m);
	}

	public boolean containsCofactor(Molecule m) {
		return this.targetCofactors.contains(m);
	}

	@Override
	public boolean dependsOn(ProjectItem m) {
		for (ProteinChain pc : targetProteinChains) {
			// Matches by identity against both the protein and the chain of each pair.
			if (pc.getProtein() == m || pc.getChain() == m) {
				return true;
			}
		}
		// Only molecules are looked up in the other lists, by equals.
		if (m instanceof Molecule) {
			if (this.targetWaterMolecules.contains(m)) {
				return true;
			}
			if (this.targetCofactors.contains(m)) {
				return true;
			}
			if (this.targetNucleicAcids.contains(m)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean dependsOn(List<Atom> atoms) {
		// The docking volume must be set whenever atoms is non-empty.
		for (Atom a : atoms) {
			double distance = a.getPosition()
					.subtractBy(this.dockingVolume.getCenter()).length();
			// With radius 10, only atoms closer than 16.2 to the center are considered.
			if (distance < dockingVolume.getRadius() + 6.2) {
				// The cheap distance test runs first because the full target atom list is rebuilt
				// for each atom that passes it.
				if (getTargetAtoms().contains(a)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Any polarity other than ALL keeps only atoms whose hydrogen bond type is polar. Protein
	 * atoms are collected residue by residue and tagged with the protein, not the chain. Nucleic
	 * acids come before waters here, unlike in getTargetAtoms().
	 */
	public List<MoleculeAtom> getTargetAtoms(Project.Polarity polarity) {
		List<MoleculeAtom> atoms = new ArrayList<MoleculeAtom>();
		for (ProteinChain pc : this.targetProteinChains) {
			for (Residue r : pc.getChain().getResidues()) {
				for (Atom a : r.getAtoms()) {
					if (polarity != Project.Polarity.ALL
							&& !a.getHydrogenBondType().isPolar()) {
						continue;
					}
					atoms.add(new MoleculeAtom(pc.getProtein(), a));
				}
			}
		}
		for (Molecule p : this.targetCofactors) {
			for (Atom a : p.getAtoms()) {
				if (polarity != Project.Polarity.ALL
						&& !a.getHydrogenBondType().isPolar()) {
					continue;
				}
				atoms.add(new MoleculeAtom(p, a));
			}
		}
		for (Molecule p : this.targetNucleicAcids) {
			for (Atom a : p.getAtoms()) {
				if (polarity != Project.Polarity.ALL
						&& !a.getHydrogenBondType().isPolar()) {
					continue;
				}
				atoms.add(new MoleculeAtom(p, a));
			}
		}
		for (Molecule p : this.targetWaterMolecules) {
			for (Atom a : p.getAtoms()) {
				if (polarity != Project.Polarity.ALL
						&& !a.getHydrogenBondType().isPolar()) {
					continue;
				}
				atoms.add(new MoleculeAtom(p, a));
			}
		}
		return atoms;
	}

	@Override
	public void restoreState(Object obj) throws ObjectStreamException {

		MolecularDockingSetupValue m = (MolecularDockingSetupValue)obj;

		// Proteins and chains are parallel lists written by writeReplace. Entry i of each forms
		// one pair, so the chain list must be at least as long as the protein list.
		List<Protein> targetProteins = (List)m.targetProteins;
		List<Chain> targetChains = (List)m.targetChains;

		this.targetProteinChains = new ArrayList<ProteinChain>();
		for (int i = 0; i < targetProteins.size(); i++) {
			this.targetProteinChains.add(new ProteinChain(targetProteins.get(i), targetChains.get(i)));
		}

		this.targetCofactors = (List)m.targetCofactors;
		this.targetWaterMolecules = (List)m.targetWatermolecules;
		this.targetNucleicAcids = (List)m.targetNucleicAcids;
		this.dockingVolume = (WorkingVolume)m.dockingVolume;
		// Raw casts: the stored lists are adopted without copying or element checks.
		this.bindingPocketContainer = (BindingPocketContainer)m.cavityContainer;

		// Reassign the categories of the restored cofactors and waters
		for (Molecule c : this.targetCofactors) {
			c.setCategory(Molecule.Category.COFACTOR);
		}
		for (Molecule w : this.targetWaterMolecules) {
			w.setCategory(Molecule.Category.WATER);
		}

		this.setVisualizationID(m.visualizationID);

		// Base state is restored after this class's fields.
		super.restoreState(m);
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {

		MolecularDockingSetupValue m = new MolecularDockingSetupValue();

		m.targetCofactors = this.targetCofactors;

		// Splits each pair into two lists in the same order, which restoreState zips back together
		// by index.
		List<Protein> targetProteins = new ArrayList<Protein>();
		List<Chain> targetChains = new ArrayList<Chain>();
		for (ProteinChain pc : this.targetProteinChains) {
			targetProteins.add(pc.getProtein());
			targetChains.add(pc.getChain());
		}

		m.targetProteins = targetProteins;
		m.targetChains = targetChains;
		m.targetNucleicAcids = this.targetNucleicAcids;
		m.targetWatermolecules = this.targetWaterMolecules;
		m.dockingVolume = this.dockingVolume;
		m.cavityContainer = this.bindingPocketContainer;
		m.visualizationID = this.getVisualizationID();

		super.writeReplace(m);

		return m;
	}
}
