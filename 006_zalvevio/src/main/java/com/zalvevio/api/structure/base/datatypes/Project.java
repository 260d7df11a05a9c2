package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.EventManager;
import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedListener;
import com.zalvevio.api.structure.base.datatypes.value.ProjectValue;
import com.zalvevio.api.structure.base.io.ExportTarget;
import com.zalvevio.api.structure.base.io.ImportTarget;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.preparation.ConsistencyChecker;
import com.zalvevio.api.structure.base.utils.InteractionGridUtils;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.UniformGrid;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.Icon;

/** A Molecule Project. */
public final class Project extends AbstractClcObject implements Replaceable, IssueProvider, ProjectMessageProvider, ImportTarget, ExportTarget {
	/**
	 * Rebuilds a Project from its persisted ProjectValue. A failed restore is rethrown as an
	 * unchecked exception.
	 */
	public static final Replacer<ProjectValue> REPLACER = new AbstractReplacer<ProjectValue>(Project.class, ProjectValue.class) {
		@Override
		public Replaceable getReplacementFor(ProjectValue value) {
			Project p = new Project();
			try {
				p.restoreState(value);
				return p;
			} catch (ObjectStreamException e) {
				throw new PersistenceExceptionUnchecked(e);
			}
		}

		@Override
		public int getTypeVersion() {
			return 1;
		}
	};


	/** Name of the hidden table header used for molecule projects. */
	public static final String MOLECULE_PROJECT = "Molecule project";

	/** Registers the hidden molecule project table header. */
	public static void registerHiddenTableHeader(){
		MoleculeData.addHiddenHeaders(Collections.singletonList(MOLECULE_PROJECT));
	}


	public enum AtomFilter {
		PROJECT_ATOMS,
		BINDING_SITE_ATOMS

	}
	/**
	 * Polarity of an atom for inclusion/exclusion in calculations.
	 */
	public enum Polarity {
		/** Only atoms that are polar. */
		POLAR {
			@Override
			public boolean matches(Atom a) {
				return a.getHydrogenBondType().isPolar();
			}
		},

		/** All atoms. */
		ALL;

		/**
		 * Check if an atom matches this attribute.
		 *
		 * @param a the atom to match.
		 * @return <code>true</code> if the atom matches the attribute, <code>false</code> if
		 * not.
		 */
		public boolean matches(Atom a) {
			return true;
		}
	}

	@SuppressWarnings("javadoc")
	private final static long serialVersionUID = 1L;

	/** The project proteins. */
	private List<Protein> proteins = new ArrayList<Protein>();

	/** The project ligands. */
	private List<Ligand> ligands = new ArrayList<Ligand>();

	/** The project poses of the ligands. */
	private List<Pose> poses = new ArrayList<Pose>();

	/** The project cofactors. */
	private List<Molecule> cofactors = new ArrayList<Molecule>();

	/** The project nucleic acids. */
	private List<NucleicAcid> nucleicAcids = new ArrayList<NucleicAcid>();

	/** The project waters. */
	private List<Molecule> waterMolecules = new ArrayList<Molecule>();

	/** The intermolecular bonds. */
	private List<IntermolecularBond> intermolecularBonds = new ArrayList<IntermolecularBond>();

	/** The working volume. */
	private WorkingVolume workingVolume;

	/** The binding pocket container. */
	private BindingPocketContainer bindingPocketContainer;

	private BindingSiteSetup bindingSiteSetup;

	/** Issues. **/
	private IssueList issueList = new IssueList();

	/** AtomGroups, stored as persistent selections. */
	private List<AtomGroup> atomGroups = new ArrayList<AtomGroup>();

	private UUID visualizationID;

	/** Counter used to accumulate unique visualization IDs used for ProjectItems. */
	private int projectItemVisualizationCounter;

	/** The project changed listeners. */
	private transient List<ProjectChangedListener> listeners = new ArrayList<ProjectChangedListener>();

	/** Flag set for disabling events. */
	private transient boolean suppressEvents;

	private transient EventManager<IssueSelectedEvent> issueEventManager = new EventManager<IssueSelectedEvent>();
	private transient EventManager<MessageFromProjectEvent> messageEventManager = new EventManager<MessageFromProjectEvent>();

	/**
	 * These are built lazily without a lock, so concurrent callers may each build a grid and the
	 * last write wins. Both are dropped on every emitted change and in moleculesModified.
	 */
	private transient volatile UniformGrid<MoleculeAtom> hydrogenBondCache, stericCache;


	public Project() {
		visualizationID = UUID.randomUUID();
		issueList.setOwner(this);
	}


	public UniformGrid<MoleculeAtom> getBindingSiteHydrogenBondCache() {
		if (hydrogenBondCache == null)
			hydrogenBondCache = calculateHydrogenBondCache(AtomFilter.BINDING_SITE_ATOMS);

		return hydrogenBondCache;
	}

	public UniformGrid<MoleculeAtom> calculateHydrogenBondCache(AtomFilter atomFilter) {
		List<MoleculeAtom> atoms = getTargetAtoms(Polarity.POLAR, atomFilter);
		return InteractionGridUtils.calculateGrid(atoms);
	}

	public UniformGrid<MoleculeAtom> getBindingSiteStericCache() {
		if (stericCache == null)
			stericCache = calculateStericCache(AtomFilter.BINDING_SITE_ATOMS);

		return stericCache;
	}

	public UniformGrid<MoleculeAtom> calculateStericCache(AtomFilter atomFilter) {
		List<MoleculeAtom> atoms = getTargetAtoms(Polarity.ALL, atomFilter);
		return InteractionGridUtils.calculateGrid(atoms);
	}

	/**
	 * With BINDING_SITE_ATOMS and a binding site setup present, the setup chooses the atoms.
	 * Otherwise proteins, cofactors, nucleic acids and waters are always included, ligands only
	 * for PROJECT_ATOMS, and poses never.
	 */
	public List<MoleculeAtom> getTargetAtoms(Polarity polarity, AtomFilter atomFilter) {
		if (atomFilter == AtomFilter.BINDING_SITE_ATOMS && bindingSiteSetup != null)
			return bindingSiteSetup.getTargetAtoms(polarity);

		List<MoleculeAtom> atoms = new ArrayList<MoleculeAtom>();
		for (Molecule p : proteins) {
			for (Atom a : p.getAtoms()) {
				// This is the same test as Polarity.matches: under POLAR, only atoms whose
				// hydrogen-bond type is polar pass.
				if (polarity != Polarity.ALL && !a.getHydrogenBondType().isPolar())
					continue;

				atoms.add(new MoleculeAtom(p, a));
			}
		}
		for (Molecule p : cofactors) {
			for (Atom a : p.getAtoms()) {
				if (polarity != Polarity.ALL && !a.getHydrogenBondType().isPolar())
					continue;

				atoms.add(new MoleculeAtom(p, a));
			}
		}
		for (Molecule p : nucleicAcids) {
			for (Atom a : p.getAtoms()) {
				if (polarity != Polarity.ALL && !a.getHydrogenBondType().isPolar())
					continue;

				atoms.add(new MoleculeAtom(p, a));
			}
		}
		for (Molecule p : waterMolecules) {
			for (Atom a : p.getAtoms()) {
				if (polarity != Polarity.ALL && !a.getHydrogenBondType().isPolar())
					continue;

				atoms.add(new MoleculeAtom(p, a));
			}
		}
		if (atomFilter == AtomFilter.PROJECT_ATOMS) {
			for (Molecule p : ligands) {
				for (Atom a : p.getAtoms()) {
					if (polarity != Polarity.ALL && !a.getHydrogenBondType().isPolar())
						continue;

					atoms.add(new MoleculeAtom(p, a));
				}
			}
		}
		return atoms;
	}

	@Override
	public void setId(String id) {
		String idBefore = getId();
		// The old id is read before super.setId so both the old and the new id can be passed on.
		super.setId(id);
		State.updateId(idBefore, id);
	}

	@Override
	public String getTypeName() {
		return "Molecule Project";
	}

	public void ensureProjectItemVisualizationIDSet(ProjectItem pi) {
		// A visualization ID of 0 means unset; items that already carry an ID keep it.
		if (pi.getVisualizationID() == 0)
			setNewProjectItemVisualizationID(pi);
	}

	public void setNewProjectItemVisualizationID(ProjectItem pi) {
		pi.setVisualizationID(getNextProjectItemVisualizationID());
	}

	public void addProtein(Protein p) {
		ensureProjectItemVisualizationIDSet(p);
		proteins.add(p);
		p.setCategory(Molecule.Category.PROTEIN);
		// Chains are not kept in a project list, but they still get visualization IDs here.
		for (Chain c : p.getChains())
			ensureProjectItemVisualizationIDSet(c);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, p));
	}

	public void addNucleicAcid(NucleicAcid na) {
		ensureProjectItemVisualizationIDSet(na);
		nucleicAcids.add(na);
		na.setCategory(Molecule.Category.NUCLEIC_ACID);
		for (NucleicChain c : na.getChains())
			ensureProjectItemVisualizationIDSet(c);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, na));
	}

	public void addLigand(Ligand l) {
		ensureProjectItemVisualizationIDSet(l);
		ligands.add(l);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, l));
		// The category is set after listeners are notified, so during the event the ligand still
		// has the category it had before.
		l.setCategory(Molecule.Category.LIGAND);
	}

	public void addPose(Pose p) {
		ensureProjectItemVisualizationIDSet(p);
		poses.add(p);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, p));
		// As in addLigand, listeners see the pose before its category is set.
		p.setCategory(Molecule.Category.POSE);
	}

	public void addWaterMolecule(Molecule w) {
		ensureProjectItemVisualizationIDSet(w);
		waterMolecules.add(w);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, w));
		w.setCategory(Molecule.Category.WATER);
	}

	public void addCofactor(Molecule c) {
		ensureProjectItemVisualizationIDSet(c);
		cofactors.add(c);
		c.setCategory(Molecule.Category.COFACTOR);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, c));
	}

	public void remove(ProjectItem m){
		m.removeFrom(this);
	}
	
	public void add(ProjectItem m){
		ensureProjectItemVisualizationIDSet(m);
		m.addTo(this);
	}
	
	/**
	 * Removes a molecule from the project.
	 *
	 * @param m the molecule to remove
	 */
	public void removeMolecule(Molecule m) {
		// This relies on the molecule's category matching the list it sits in. The REMOVED event
		// is sent even when the list did not contain the molecule.
		getMoleculesInCategory(m.getCategory()).remove(m);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, m));
	}

	/**
	 * Only these six categories map to a list; any other yields null. Callers must pass a molecule
	 * whose category is one of them.
	 */
	private List<? extends Molecule> getMoleculesInCategory(Molecule.Category c) {
		switch (c) {
		case COFACTOR:
			return cofactors;
			
		case LIGAND:
			return ligands;
			
		case NUCLEIC_ACID:
			return nucleicAcids;
			
		case POSE:
			return poses;
			
		case PROTEIN:
			return proteins;
			
		case WATER:
			return waterMolecules;
			
		default:
			assert false;
			return null;
		}
	}

	/**
	 * Get a unique name for a molecule. The uniqueness is ensured by appending an index to the name if neccessary.
	 *
	 * @param m the molecule to make a unique name for.
	 *
	 * @return the unique name.
	 */
	public String getUniqueName(Molecule m) {
		return getUniqueMoleculeName(m, m.getName());
	}

	/**
	 * Gets a molecules unique, based on the equality of newName to the molecules name.
	 *
	 * @param molecule the molecule to make unique name for
	 * @param newName the new name to be used
	 *
	 * @return the unique name
	 */
	public String getUniqueMoleculeName(Molecule molecule, String newName) {
		List<? extends Molecule> molecules = getMoleculesInCategory(molecule.getCategory());
		boolean exists = false;
		// Check if name already exists in other molecules:
		for (Molecule ms : molecules) {
			// Comparing by identity rather than equals excludes the molecule itself, so keeping
			// its own name is not a clash. Only molecules of the same category are compared, and
			// the name match is case-sensitive.
			if (ms.getName().equals(newName) && ms != molecule) {
				exists = true;
				break;
			}
		}
		if (!exists)
			return newName;
		return getNameWithUniqueIndex(newName, molecules);
	}

	private String getNameWithUniqueIndex(String name, List<? extends Molecule> molecules) {
		// Split name into base name and integer tail index, if present
		String nameBase = name;
		// For example, "Ligand-2" gives the base "Ligand"; with "Ligand-2" and "Ligand-5" in the
		// category, the result is "Ligand-6". A name with no integer tail keeps the whole name as
		// its base, so "Water" becomes "Water-1" when no "Water-n" exists.
		if (name.contains("-")) {
			String[] splits = name.split("-");
			try {
				String last = splits[splits.length - 1];
				Integer.parseInt(last);
				nameBase = name.substring(0, name.length() - (last.length() + 1));
			} catch (NumberFormatException e) {
				// No integer tail
			}
		}
		// Now loop through all other molecules and find the highest tail index for the same base name
		int highest = 0;
		for (Molecule ms : molecules) {
			// Names without an integer tail after the base give -1 and never raise the maximum.
			// The molecule being renamed is counted too.
			int id = getBaseNameID(nameBase, ms.getName());
			highest = Math.max(id, highest);
		}
		return String.format("%s-%s", nameBase, highest + 1);
	}

	private int getBaseNameID(String baseName, String name) {
		if (name.startsWith(baseName + "-")) {
			String remainder = name.substring(baseName.length()+1, name.length());
			try {
				// parseInt takes the whole remainder, so "Ligand-007" gives 7 and "Ligand-2b"
				// gives -1.
				return Integer.parseInt(remainder);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Removes an intermolecule bond from the project.
	 *
	 * @param ib the intermolecular bond.
	 */
	public void removeIntermoleculeBond(IntermolecularBond ib) {
		intermolecularBonds.remove(ib);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, ib));
	}

	/**
	 * Add an intermolecular bond to the project.
	 */
	public void addIntermoleculeBond(IntermolecularBond ib) {
		ensureProjectItemVisualizationIDSet(ib);
		intermolecularBonds.add(ib);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, ib));
	}

	/** Gets the binding pocket container. */
	public BindingPocketContainer getBindingPocketContainer() {
		return bindingPocketContainer;
	}

	/**
	 * Sets the binding pocket container.
	 *
	 * @param container the binding pocket container to be assigned to this project
	 */
	public void setBindingPocketContainer(BindingPocketContainer container) {
		if (bindingPocketContainer == container)
			return;
		// The REMOVED events for the old pockets go out while the old container is still set.
		// Because of the identity check above, setting the same container again sends nothing.
		if (bindingPocketContainer != null) {
			for (BindingPocket c : bindingPocketContainer.getBindingPockets())
				emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, c));
		}
		bindingPocketContainer = container;
		if (bindingPocketContainer != null) {
			for (BindingPocket c : bindingPocketContainer.getBindingPockets()) {
				ensureProjectItemVisualizationIDSet(c);
				emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, c));
			}
		}
	}

	/**
	 * Return whether this project has binding pockets, i.e. getBindingPocketCount != 0.
	 *
	 * @return true if the number of binding pockets is non-zero.
	 */
	public boolean hasBindingPockets() {
		return getBindingPocketCount() != 0;
	}

	/** Returns the number of binding pockets. */
	public int getBindingPocketCount() {
		if (bindingPocketContainer == null)
			return 0;
		return bindingPocketContainer.getBindingPockets().size();
	}

	/**
	 * Removes a binding pocket from the project.
	 *
	 * @param bindingPocket the binding pocket to be removed
	 */
	public void removeBindingPocket(BindingPocket bindingPocket) {
		// A container must be set. The event is sent whether or not the pocket was in it.
		bindingPocketContainer.removeBindingPocket(bindingPocket);
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, bindingPocket));
	}

	/** Add a project changed listener. */
	public void addProjectChangedListener(ProjectChangedListener listener) {
		// A listener already present, by equals, is not added twice.
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
	}

	/** Remove a project changed listener. */
	public void removeProjectChangedListener(ProjectChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Inform listeners that the project has changed.
	 *
	 * @param event the event to inform about
	 */
	public void emitProjectChanged(ProjectChangedEvent event) {
		// While events are suppressed this returns before anything else. The interaction caches
		// are then kept and the dirty flag is not set.
		if (suppressEvents)
			return;
		for (ProjectChangedListener pcl : listeners)
			pcl.projectChanged(event);
		// The caches are dropped only after the listeners run. A listener that asks for a binding
		// site cache during the event gets the grid built before this change.
		hydrogenBondCache = null;
		stericCache = null;
		if (event.makeDirty())
			setDirty(true);
	}

	public void setBindingSiteSetup(BindingSiteSetup bindingSiteSetup) {
		if (bindingSiteSetup == this.bindingSiteSetup)
			return;
		if (this.bindingSiteSetup != null) {
			BindingSiteSetup old = this.bindingSiteSetup;
			// The field is switched before the REMOVED event, so listeners already see the new
			// setup, or null, when told the old one is gone. A second event then announces the new
			// one.
			this.bindingSiteSetup = bindingSiteSetup;
			emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, old));
		}
		this.bindingSiteSetup = bindingSiteSetup;
		if (this.bindingSiteSetup != null) {
			emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, this.bindingSiteSetup));
		}
	}

	public BindingSiteSetup getBindingSiteSetup() {
		return bindingSiteSetup;
	}

	public boolean hasBindingSiteSetup() {
		if (bindingSiteSetup == null)
			return false;
		return true;
	}

	/**
	 * Get the proteins.
	 *
	 * @return the proteins.
	 */
	public List<Protein> getProteins() {
		return proteins;
	}

	/**
	 * Gets protein chains by wrapping proteins and chains in a ProteinChain object
	 *
	 * @return the protein chain list
	 */
	public List<ProteinChain> getProteinChains() {
		List<ProteinChain> chains = new ArrayList<ProteinChain>();
		for (Protein p : proteins) {
			for (Chain c : p.getChains()) {
				chains.add(new ProteinChain(p, c));
			}
		}
		return chains;
	}
	
	/**
	 * Get the ligands.
	 *
	 * @return the ligands.
	 */
	public List<Ligand> getLigands() {
		return ligands;
	}

	/**
	 * Get the poses.
	 *
	 * @return the poses.
	 */
	public List<Pose> getPoses() {
		return poses;
	}

	public List<Molecule> getCofactors() {
		return cofactors;
	}

	public List<Molecule> getWaterMolecules() {
		return waterMolecules;
	}

	public List<NucleicAcid> getNucleicAcids() {
		return nucleicAcids;
	}

	/**
	 * Checks if the proteins list in the current project is empty.
	 *
	 * @return true if the proteins list is not empty, false otherwise
	 */
	public boolean hasProtein() {
		return proteins.size() != 0;
	}

	public boolean isEmpty() {
		if (proteins.size() > 0)
			return false;
		if (nucleicAcids.size() > 0)
			return false;
		if (ligands.size() > 0)
			return false;
		if (poses.size() > 0)
			return false;
		if (waterMolecules.size() > 0)
			return false;
		if (cofactors.size() > 0)
			return false;
		// A binding pocket container counts as content even when it holds no pockets.
		// Intermolecular bonds, atom groups and issues are not counted.
		if (bindingPocketContainer != null)
			return false;

		return true;
	}

    public BoundingBox getProteinsBoundingBox() {
        // Returns null for a project without proteins.
        if (proteins.size() == 0)
            return null;
        BoundingBox box = proteins.get(0).getBoundingBox();
        for (int i = 1; i < proteins.size(); i++) {
			box.expandBoundingBox(proteins.get(i).getBoundingBox());
        }
        return box;
    }

	/**
	 * Adds the molecules from the given project to the current project.
	 *
	 * @param p the project to add the molecules from
	 * @param emitRebuildEvent <code>true</code> if a <code>ProjectChangedEvent</code> should be send.
	 */
	public void add(Project p, boolean emitRebuildEvent) {
		// Only the six molecule lists and the intermolecular bonds are copied, as references. No
		// visualization IDs or categories are set, and no per-item events are sent; the only event
		// is the optional rebuild event.
		proteins.addAll(p.proteins);
		poses.addAll(p.poses);
		cofactors.addAll(p.cofactors);
		ligands.addAll(p.ligands);
		nucleicAcids.addAll(p.nucleicAcids);
		waterMolecules.addAll(p.waterMolecules);
		intermolecularBonds.addAll(p.getIntermolecularBonds());

		if (emitRebuildEvent)
			emitProjectRebuild();
	}

	/**
	 * Set a flag for suppressing or unsuppressing events.
	 * @param suppressEvents
	 */
	public void setSuppressEvents(boolean suppressEvents) {
		this.suppressEvents = suppressEvents;
	}

	/**
	 * Send notice that the project has been rebuild.
	 *
	 * Do this after adding or removing large number of chains in order to increase responsiveness.
	 */
	public void emitProjectRebuild() {
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_LOADED, null));
	}

	/**
	 * Send event telling that a molecule has been removed.
	 */
	public void emitMoleculeRemoved(Molecule m) {
		emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, m));
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.structure.base.datatypes.Project";
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("clcobjects/molecule_project_16_n_p.png");
	}

	/**
	 * Return a list of the intermolecular bonds.
	 *
	 * @return the intermolecular bonds
	 */
	public List<IntermolecularBond> getIntermolecularBonds() {
        return intermolecularBonds;
    }

	/**
	 * Add a intermolecular bond.
	 */
	public void addIntermolecularBonds(IntermolecularBond intermolecularBond) {
		// Unlike addIntermoleculeBond, this sends no event.
		intermolecularBonds.add(intermolecularBond);
		ensureProjectItemVisualizationIDSet(intermolecularBond);
	}

	/**
	 * Get a description of the project content.
	 *
	 * @return a string describing the content.
	 */
	public String getContentString() {
		return String.format("Proteins: %s, Ligands: %s, Poses: %s, Cofactors: %s, NucleicAcids: %s, Water: %s",
				proteins.size(), ligands.size(), poses.size(), cofactors.size(), nucleicAcids.size(), waterMolecules.size());
	}

	public void addChainWithAtomCopy(Chain c) {
		Protein p = c.getParent();
        assert p != null : "Set Chain parent before adding.";
        // Preconditions: the chain has a parent, and its atom and bond caches are non-empty. Atoms
        // and bonds go into the protein before the chain does, and the protein is invalidated once
        // all three are in.
        assert c.getAtomsCached().size() != 0 : "Cache atoms before adding.";
        assert c.getBondsCached().size() != 0 : "Cache bonds before adding.";
		p.addAtoms(c.getAtomsCached());
		p.addBonds(c.getBondsCached());
		p.addChain(c, true);
		p.invalidate(true);
        ensureProjectItemVisualizationIDSet(c);

	}


	public void addNucleicChainWithAtomCopy(NucleicChain nc) {
		NucleicAcid na = nc.getParent();
        assert na != null : "Set Chain parent before adding.";
        assert nc.getAtomsCached().size() != 0 : "Cache atoms before adding.";
        assert nc.getBondsCached().size() != 0 : "Cache bonds before adding.";
		na.addAtoms(nc.getAtomsCached());
		na.addBonds(nc.getBondsCached());
		na.addChain(nc, true);
		na.invalidate(true);
        ensureProjectItemVisualizationIDSet(nc);
	}

	public void removeChain(Chain c) {
		Protein p = c.getParent();
		assert p != null : "Set Chain parent before removing.";
		p.removeChain(c);
		p.invalidate(true);
	}


    public void removeNucleicChain(NucleicChain nc) {
        NucleicAcid na = nc.getParent();
        assert na != null : "Set Chain parent before removing.";
        // The atom and bond caches are read while nc still belongs to na, before removeChain
        // detaches it. The atoms and bonds are removed below from these cached lists.
        nc.getAtomsCached();
        nc.getBondsCached();
        na.removeChain(nc);
        na.removeAtoms(nc.getAtomsCached());
        na.removeBonds(nc.getBondsCached());
        na.invalidate(true);
    }


    /**
     * Expands a list of items with list of all dependents to one item in the original list.
     *
     * @param items the project items to be expanded
     * @param onlyItemsThatWarnOnIndirectDeletion
     * @return the original list plus all items that depend on one of the original items
     */
    public List<ProjectItem> expandWithDependentItems(List<? extends ProjectItem> items, boolean onlyItemsThatWarnOnIndirectDeletion) {
        List<ProjectItem> deps = new ArrayList<ProjectItem>(items);
        deps.addAll(getDependentItems(items, onlyItemsThatWarnOnIndirectDeletion));
        return deps;
    }

    /**
     * Gets the items depending upon a list of project items.
     *
     * @param items the project items to find dependent items for
     * @param onlyItemsThatWarnOnIndirectDeletion
     * @return the list of items depending upon one item in the original list
     */
    public List<ProjectItem> getDependentItems(List<? extends ProjectItem> items, boolean onlyItemsThatWarnOnIndirectDeletion) {
        // Items in the input are never reported as their own dependents. The set removes
        // duplicates, so the order of the returned list is not defined.
        Set<ProjectItem> original = new HashSet<ProjectItem>(items);
        Set<ProjectItem> deps = new HashSet<ProjectItem>();
        for (ProjectItem pi : items) {
            Molecule molecule = null;
            Chain chain = null;
            NucleicChain nucleicChain = null;
            if (pi instanceof Molecule)
            	molecule = (Molecule) pi;
            else if (pi instanceof Chain) {
            	// For a chain, an item counts as dependent only when it depends on the parent
            	// molecule and also on the chain's own atoms.
            	chain = (Chain) pi;
            	molecule = chain.getParent();
            } else if (pi instanceof NucleicChain) {
            	nucleicChain = (NucleicChain) pi;
            	molecule = nucleicChain.getParent();
            }
            if (molecule != null){
                for (IntermolecularBond ib : intermolecularBonds) {
                    if (isDependentOn(ib, molecule, chain, nucleicChain)) {
                        // With onlyItemsThatWarnOnIndirectDeletion set, only dependents that ask
                        // for a warning are kept.
                        if (!original.contains(ib) && (!onlyItemsThatWarnOnIndirectDeletion || ib.warnBeforeIndirectDeletion()))
                            deps.add(ib);
                    }
                }
                for (Issue i : issueList.getIssues()) {
                    if (isDependentOn(i, molecule, chain, nucleicChain)) {
                        if (!original.contains(i) && (!onlyItemsThatWarnOnIndirectDeletion || i.warnBeforeIndirectDeletion()))
                            deps.add(i);
                    }
                }
                // Object on molecule:
                for (AtomGroup si : atomGroups) {
                    if (isDependentOn(si, molecule, chain, nucleicChain)) {
                        if (!original.contains(si) && (!onlyItemsThatWarnOnIndirectDeletion || si.warnBeforeIndirectDeletion()))
                            deps.add(si);
                    }
                }

            }
            // This check runs for every input item, molecule or not, by asking the setup directly.
            if (bindingSiteSetup != null) {
            	if (bindingSiteSetup.dependsOn(pi))
            		if (!original.contains(bindingSiteSetup) && (!onlyItemsThatWarnOnIndirectDeletion || bindingSiteSetup.warnBeforeIndirectDeletion()))
            			deps.add(bindingSiteSetup);
            }
        }
        return new ArrayList<ProjectItem>(deps);
    }

    private boolean isDependentOn(ProjectItem item, Molecule molecule, Chain chain, NucleicChain nucleicChain) {
        if (!item.dependsOn(molecule)) {
            return false;
        }
        if (chain != null) {
            return item.dependsOn(chain.getAtomsCached()); // TODO: Can be optimised by checking only chains
        }
        if (nucleicChain != null) {
            return item.dependsOn(nucleicChain.getAtomsCached()); // TODO: Can be optimised by checking only chains
        }
        return true;
    }

    public int getProteinChainCount() {
        int count = 0;
        for (Protein p : proteins) {
			count += p.getChainCount();
        }
        return count;
    }

    public int getNucleicAcidChainCount() {
        int count = 0;
        for (NucleicAcid na : nucleicAcids) {
            count += na.getChainCount();
        }
        return count;
    }

	@Override
	public void sendMessageEvent(String caption, String message) {
		messageEventManager.emit(new MessageFromProjectEvent(caption, message));
	}

	/**
	 * Add a message listener.
	 *
	 * @param listener the listener to add
	 */
	@Override
    public void addMessageListener(EventListener<? super MessageFromProjectEvent> listener) {
		messageEventManager.addListener(listener);
	}

	/**
	 * Remove a message listener.
	 *
	 * @param listener the listener to remove
	 */
	public void removeMessageListener(EventListener<? super MessageFromProjectEvent> listener) {
		messageEventManager.removeListener(listener);
	}

	@Override
	public IssueList getIssueList() {
		return issueList;
	}

	@Override
	public void setIssueList(IssueList list) {
		// The event carries the size of the replaced list, or 0 if there was none.
		int issuesBefore = 0;
		if (issueList != null)
			issuesBefore = issueList.getIssues().size();
		issueList = list;
		fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
	}

	/**
	 * Removes the given issues without checking against depend items
	 * @param issues
	 */
	@Override
	public void removeIssues(List<Issue> issues) {
		int issuesBefore = issueList.getIssues().size();
		issueList.getIssues().removeAll(issues);
		fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
	}

    @Override
    public void safeRemoveIssues(List<Issue> issues, ApplicationContext applicationContext, PermissionController permissionController) throws ProjectFacade.PermissionException {
        // The issues are counted before deletion so the event can report the earlier size.
        int issuesBefore = issueList.getIssues().size();
        ProjectFacade pf = new ProjectFacade(this, applicationContext, permissionController);
        pf.deleteItems(issues);
        fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
    }

	@Override
	public void addIssues(List<Issue> issues) {
		int issuesBefore = issueList.getIssues().size();
		issueList.getIssues().addAll(issues);
		fireEvent(new IssueList.IssueListChanged(this, issuesBefore));
	}

	/**
	 * Add a issue listener.
	 *
	 * @param listener the listener to add
	 */
	@Override
	public void addIssueListener(EventListener<? super IssueProvider.IssueSelectedEvent> listener) {
		issueEventManager.addListener(listener);
	}

	/**
	 * Remove a issue listener.
	 *
	 * @param listener the listener to remove
	 */
	@Override
	public void removeIssueListener(EventListener<? super IssueProvider.IssueSelectedEvent> listener) {
		issueEventManager.removeListener(listener);
	}

	@Override
	public void sendIssueSelectedEvent(List<Issue> issues, boolean autoZoom) {
		issueEventManager.emit(new IssueSelectedEvent(issues, autoZoom));
	}

	/**
	 * Adds items from a project. The issue list will also be taken into consideration.
	 *
	 * @param bufferProject the project with items to be added
	 */
    @Override
	public void importParts(Project bufferProject) {
		// Ensure that IDs are overwritten to not possible be reused:
		for (ProjectItem pi : bufferProject.getVisualizationProjectItems())
			pi.setVisualizationID(getNextProjectItemVisualizationID());
		// The buffer items got fresh counter values above, even those with non-zero IDs, so they
		// cannot clash with items already here. add copies only the molecule lists and the
		// intermolecular bonds; issues are copied next.
		add(bufferProject, true);
		for (Issue issue : bufferProject.getIssueList().getIssues()) {
			issueList.add(issue);
		}
	}

	public void clear() {
		// No event is sent. The visualization counter is kept, so IDs handed out later do not
		// repeat earlier ones.
		proteins = new ArrayList<Protein>();
		ligands = new ArrayList<Ligand>();
		poses = new ArrayList<Pose>();
		cofactors = new ArrayList<Molecule>();
		nucleicAcids = new ArrayList<NucleicAcid>();
		waterMolecules = new ArrayList<Molecule>();
		intermolecularBonds = new ArrayList<IntermolecularBond>();
		workingVolume = null;
		bindingPocketContainer = null;
		issueList = new IssueList();
		issueList.setOwner(this);
		bindingSiteSetup = null;
	}

	/**
	 * Returns the molecules in the project.
	 *
	 * @return the molecules in the project.
	 */
	public List<Molecule> getMolecules() {
        List<Molecule> ms = new ArrayList<Molecule>();
        ms.addAll(proteins);
        ms.addAll(ligands);
        ms.addAll(poses);
        ms.addAll(cofactors);
        ms.addAll(nucleicAcids);
        ms.addAll(waterMolecules);
        return ms;
    }

	/**
	 * Add a molecule to the project.
	 *
	 * @param m the molecule to add
	 */
	public void addMolecule(Molecule m) {
		ensureProjectItemVisualizationIDSet(m);
		m.addTo(this);
    }

    /**
     * Add molecules to the project.
     *
     * @param molecules the molecules to add
     */
    public void addMolecules(List<Molecule> molecules) {
        for (Molecule m : molecules)
            addMolecule(m);
    }

    /** Returns the atom groups of the project. */
    public List<AtomGroup> getAtomGroups() {
        return atomGroups;
    }


    @Override
    public Issue.ReferenceUpdater getReferenceUpdater() {
        return null;
    }

    /**
     * Should be called after the atoms/bonds of a molecule have been changed
     *
     * @param molecules the molecules affected
     * @param removedIssues the previous set of issues on the molecules
     * @param newIssues the new set of issues on the molecules
     */
	public void moleculesModified(Collection<Molecule> molecules, List<Issue> removedIssues, List<Issue> newIssues) {
		for (Molecule m : molecules)
			ConsistencyChecker.check(m, this, removedIssues, newIssues, true);
		// The caches are cleared here directly, not through emitProjectChanged, so this happens
		// even while events are suppressed.
		hydrogenBondCache = null;
		stericCache = null;
	}

	public void addAtomGroup(AtomGroup atomGroup, boolean sendEvent) {
		atomGroups.add(atomGroup);
		ensureProjectItemVisualizationIDSet(atomGroup);
		// When sendEvent is false, no event is sent and the caches are not cleared.
		if (sendEvent)
			emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, atomGroup));
	}

	public UUID getVisualizationID() {
		return visualizationID;
	}

	/**
	 * Order matters here. assignProjectItemIDs walks this list, so on a duplicate ID the earlier
	 * item keeps it. Protein chains follow all proteins, and nucleic-acid chains follow all
	 * nucleic acids.
	 */
	public List<ProjectItem> getVisualizationProjectItems() {
		List<ProjectItem> pItems = new ArrayList<ProjectItem>();
		pItems.addAll(proteins);
		// add chains for proteins.
		for (Protein p : proteins)
			pItems.addAll(p.getChains());
		pItems.addAll(ligands);
        pItems.addAll(poses);
		pItems.addAll(cofactors);
		pItems.addAll(nucleicAcids);
		// add chains for nucleic acids.
		for (NucleicAcid na : nucleicAcids)
			pItems.addAll(na.getChains());
		pItems.addAll(waterMolecules);
		if (hasBindingPockets())
			pItems.addAll(bindingPocketContainer.getBindingPockets());
		pItems.addAll(atomGroups);
		if (bindingSiteSetup != null)
			pItems.add(bindingSiteSetup);
		pItems.addAll(intermolecularBonds);
		return pItems;
	}

	/**
	 * Assigns Visualization IDs to ProjectItems.
	 */
	private void assignProjectItemIDs() {
		Set<Integer> usedIDs = new HashSet<Integer>();
		for (ProjectItem pi : getVisualizationProjectItems()) {
			int id = pi.getVisualizationID();
			// Only positive IDs are recorded as used. The first item holding an ID, in the order
			// of getVisualizationProjectItems, keeps it.
			if (id > 0) {
				if (usedIDs.contains(id)) {
					Logger.clcWarn("Found ProjectItem with reused VisualizationID: "+pi+" : "+id);
					ensureProjectItemVisualizationIDSet(pi);
					id = pi.getVisualizationID();
				} else
					usedIDs.add(id);
			}
			if (id == 0)
				pi.setVisualizationID(getNextProjectItemVisualizationID());
			else if (projectItemVisualizationCounter < id) {
				Logger.clcWarn(String.format("For item %s, found a id (%s) higher than the project counter (%s)", pi, id, projectItemVisualizationCounter));
				projectItemVisualizationCounter = id;
			}
		}
	}

	private int getNextProjectItemVisualizationID() {
		// This is a pre-increment, so the first ID handed out is 1 and 0 stays free to mean
		// "unset".
		return ++projectItemVisualizationCounter;
	}

	/**
	 * Resets ids of project items and keep track of the highest number for future
	 * project items.
	 */
	public void resetVisualizationProjectItemIDs() {
		// All IDs are set to 0 first so the loop below hands out fresh ones from the counter. The
		// counter itself is not reset, so the new IDs continue above the old highest.
		clearVisualizationProjectItemIDs();
		for (ProjectItem pi : getVisualizationProjectItems())
			ensureProjectItemVisualizationIDSet(pi);
	}

	/**
	 * Clear all ids of project items.
	 */
	public void clearVisualizationProjectItemIDs() {
		for (ProjectItem pi : getVisualizationProjectItems())
			pi.setVisualizationID(0);
	}

	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		ProjectValue p = (ProjectValue) obj;

		// The counter is restored before assignProjectItemIDs runs at the end. Items that come
		// back with ID 0 therefore get numbers above the stored counter instead of starting again
		// at 1.
		projectItemVisualizationCounter = p.projectItemVisualizationCounter;

		// The molecule lists are used from the value as they are and must be non-null, since the
		// category loops below iterate them. Only the bond, issue and atom group lists fall back
		// to empty lists. Each molecule's category is then reset from the list it sits in, because
		// removeMolecule and unique naming find a molecule's list by its category.
		proteins = (List) p.proteins;
		ligands = (List) p.ligands;
		poses = (List) p.poses;
		cofactors = (List) p.cofactors;
		nucleicAcids = (List) p.nucleicAcids;
		waterMolecules = (List) p.waterMolecules;
		workingVolume = (WorkingVolume) p.workingVolume;
		bindingPocketContainer = (BindingPocketContainer) p.cavityContainer;
		intermolecularBonds = (List) p.intermolecularBonds;
		bindingSiteSetup = (BindingSiteSetup) p.molecularDockingSetup;
        if (intermolecularBonds == null)
            intermolecularBonds = new ArrayList<IntermolecularBond>();

		issueList = (IssueList) p.issueList;
		if (issueList == null)
			issueList = new IssueList();

		issueList.setOwner(this);

		atomGroups = (List) p.selections;
		if (atomGroups == null)
			atomGroups = new ArrayList<AtomGroup>();

		// restore molecule categories
        for (Protein pr : proteins)
        	pr.setCategory(Molecule.Category.PROTEIN);
        for (Ligand l : ligands)
        	l.setCategory(Molecule.Category.LIGAND);
        for (Pose po : poses)
        	po.setCategory(Molecule.Category.POSE);
        for (Molecule c : cofactors)
        	c.setCategory(Molecule.Category.COFACTOR);
        for (NucleicAcid na : nucleicAcids)
        	na.setCategory(Molecule.Category.NUCLEIC_ACID);
        for (Molecule w : waterMolecules)
        	w.setCategory(Molecule.Category.WATER);

        if (p.visualizationID != null) {

        	try {
				visualizationID = UUID.fromString(p.visualizationID);
			} catch (IllegalArgumentException iae) {
				Logger.clcWarn("Failed to deserialize("+p.visualizationID+") during import, for "+this);
			}
        }

        if (visualizationID == null) {
        	// this visualizationID will be stored on next save.
        	visualizationID = UUID.randomUUID();
        }

		super.restoreStateClcObject(p);

		Logger.dev("Restored Molecule Project: "+this);

		// This runs last, once every collection is in place, because it walks all visualization
		// items and may raise the counter.
		assignProjectItemIDs();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Fields are written into the value as references. The UUID is stored as its string and
		// left unset when null. writeReplace and restoreState must keep the same field pairs,
		// including cavityContainer, molecularDockingSetup and selections.
		ProjectValue p = new ProjectValue();
		p.proteins = proteins;
		p.ligands = ligands;
		p.poses = poses;
		p.cofactors = cofactors;
		p.nucleicAcids = nucleicAcids;
		p.waterMolecules = waterMolecules;
		p.workingVolume = workingVolume;
		p.cavityContainer = bindingPocketContainer;
		p.intermolecularBonds = intermolecularBonds;
		p.molecularDockingSetup = bindingSiteSetup;
		p.issueList = issueList;
		p.selections = atomGroups;

		p.projectItemVisualizationCounter = projectItemVisualizationCounter;

		if (visualizationID != null)
			p.visualizationID = visualizationID.toString();

		super.writeReplaceClcObject(p);
		return p;
	}

}
