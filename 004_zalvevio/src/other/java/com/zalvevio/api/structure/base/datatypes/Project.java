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

/**
 * A project.
 * <p></p>
 * The Project is the single object that contains all data sets for working with molecular structures,
 * for example, of type Molecule, Protein, Ligand, BindingPocketContainer, IntermolecularBond and so on.
 */
public final class Project extends AbstractClcObject implements Replaceable, IssueProvider, ProjectMessageProvider, ImportTarget, ExportTarget {

  private static final long serialVersionUID = 1L;
  /** Used to construct a Replacer that restores a Project when desearialized */
  public static final Replacer<ProjectValue> REPLACER = new AbstractReplacer<ProjectValue>(Project.class, ProjectValue.class) {
    @Override
    public Replaceable getReplacementFor(ProjectValue data) {
      Project p = new Project();
      try {
        p.restoreState(data);
        return p;
      } catch (ObjectStreamException ex) {
        throw new PersistenceExceptionUnchecked(ex);
      }
    }

    @Override
    public int getTypeVersion() {
      return 1;
    }
  };

  /**
   * Table header name for molecule projects.
   */
  public static final String MOLECULE_PROJECT = "Molecule project";

  /**
   * Registers the molecule project header as hidden in molecule tables.
   */
  public static void registerHiddenTableHeader() {
    MoleculeData.addHiddenHeaders(Collections.singletonList(MOLECULE_PROJECT));
  }

  /**
   * Used to more conveniently be able to query the molecules by type
   */
  private List<Protein> proteins = new ArrayList<Protein>();
  private List<Ligand> ligands = new ArrayList<Ligand>();
  private List<Pose> poses = new ArrayList<Pose>();
  private List<Molecule> cofactors = new ArrayList<Molecule>();
  private List<NucleicAcid> nucleicAcids = new ArrayList<NucleicAcid>();
  private List<Molecule> waterMolecules = new ArrayList<Molecule>();
  private List<IntermolecularBond> intermolecularBonds = new ArrayList<IntermolecularBond>();
  private WorkingVolume workingVolume;
  private BindingPocketContainer bindingPocketContainer;
  private BindingSiteSetup bindingSiteSetup;
  private IssueList issueList = new IssueList();
  private List<AtomGroup> atomGroups = new ArrayList<AtomGroup>();
  /**
   * A unique visualization id for this project
   */
  private UUID visualizationID;
  /**
   * A project scope counter for {@link ProjectItem#getVisualizationID()}, to assign numbers for new {@link ProjectItem}.
   */
  private int projectItemVisualizationCounter;
  /** Project change event listeners
   */
  private transient List<ProjectChangedListener> listeners = new ArrayList<ProjectChangedListener>();
  /**
   * Used to not emit events while loading etc.
   */
  private transient boolean suppressEvents;
  /**
   * Issue selection listeners
   */
  private transient EventManager<IssueSelectedEvent> issueEventManager = new EventManager<IssueSelectedEvent>();
  /** Message listeners */
  private transient EventManager<ProjectMessageProvider.MessageFromProjectEvent> messageEventManager = new EventManager<ProjectMessageProvider.MessageFromProjectEvent>();
  /** A cache of hydrogen bonding capable atoms for better performance */
  private transient volatile UniformGrid<MoleculeAtom> hydrogenBondCache;
  /** A cache of all atoms (with van der Waals radii) for better performance */
  private transient volatile UniformGrid<MoleculeAtom> stericCache;

  /**
   * Specifies whether only polar atoms, or all atoms
   */
  public enum Polarity {

    POLAR {

      @Override
      public boolean matches(Atom atom) {
        return atom.getHydrogenBondType().isPolar();
      }
    },
    ALL;

    public boolean matches(Atom atom) {
      return true;
    }
  }

  /**
   * Specifies whether to take the atoms of the whole project, or those of the binding site
   */
  public enum AtomFilter {

    PROJECT_ATOMS,
    BINDING_SITE_ATOMS;
  }

  /**
   * @return a cached grid of the polar atoms of the binding site
   */
  public UniformGrid<MoleculeAtom> getBindingSiteHydrogenBondCache() {
    // The grid is built lazily and without locking, so two threads may both compute it and either
    // result may be kept. emitProjectChanged and moleculesModified drop it.
    if (hydrogenBondCache == null) {
      hydrogenBondCache = calculateHydrogenBondCache(AtomFilter.BINDING_SITE_ATOMS);
    }
    return hydrogenBondCache;
  }

  /**
   * Not cached
   *
   * @param target - which atoms to take; ligands are only included for {@link AtomFilter#PROJECT_ATOMS}
   * @return a grid of the polar atoms in the target
   */
  public UniformGrid<MoleculeAtom> calculateHydrogenBondCache(AtomFilter target) {
    return InteractionGridUtils.calculateGrid(getTargetAtoms(Polarity.POLAR, target));
  }

  /**
   * @return a cached grid of all atoms of the binding site, without any ligands/poses
   */
  public UniformGrid<MoleculeAtom> getBindingSiteStericCache() {
    // Same lazy rule as the hydrogen bond grid; both grids are dropped together.
    if (stericCache == null) {
      stericCache = calculateStericCache(AtomFilter.BINDING_SITE_ATOMS);
    }
    return stericCache;
  }

  /**
   * Not cached
   */
  public UniformGrid<MoleculeAtom> calculateStericCache(AtomFilter target) {
    return InteractionGridUtils.calculateGrid(getTargetAtoms(Polarity.ALL, target));
  }

  public List<MoleculeAtom> getTargetAtoms(Polarity polarity, AtomFilter target) {
    // Binding site atoms come from the setup. Without a setup, the binding site request falls back
    // to project atoms without ligands. Poses are never included, and each call builds a new list.
    if (target == AtomFilter.BINDING_SITE_ATOMS && bindingSiteSetup != null) {
      return bindingSiteSetup.getTargetAtoms(polarity);
    } else {
      List<MoleculeAtom> atoms = new ArrayList<MoleculeAtom>();
      for (Molecule protein : proteins) {
        for (Atom atom : protein.getAtoms()) {
          if (polarity == Polarity.ALL || atom.getHydrogenBondType().isPolar()) {
            atoms.add(new MoleculeAtom(protein, atom));
          }
        }
      }
      for (Molecule molecule : cofactors) {
        for (Atom atom : molecule.getAtoms()) {
          if (polarity == Polarity.ALL || atom.getHydrogenBondType().isPolar()) {
            atoms.add(new MoleculeAtom(molecule, atom));
          }
        }
      }
      for (Molecule molecule : nucleicAcids) {
        for (Atom atom : molecule.getAtoms()) {
          if (polarity == Polarity.ALL || atom.getHydrogenBondType().isPolar()) {
            atoms.add(new MoleculeAtom(molecule, atom));
          }
        }
      }
      for (Molecule molecule : waterMolecules) {
        for (Atom atom : molecule.getAtoms()) {
          if (polarity == Polarity.ALL || atom.getHydrogenBondType().isPolar()) {
            atoms.add(new MoleculeAtom(molecule, atom));
          }
        }
      }
      // add ligand atoms last
      if (target == AtomFilter.PROJECT_ATOMS) {
        for (Molecule ligand : ligands) {
          for (Atom atom : ligand.getAtoms()) {
            if (polarity == Polarity.ALL || atom.getHydrogenBondType().isPolar()) {
              atoms.add(new MoleculeAtom(ligand, atom));
            }
          }
        }
      }
      return atoms;
    }
  }

  /**
   * A new project
   */
  public Project() {
    visualizationID = UUID.randomUUID();
    issueList.setOwner(this);
  }

  /**
   * Set id and update the issue provider state to the new id.
   *
   * @param id unique id of this project.
   */
  @Override
  public void setId(String id) {
    // The old id is read before super.setId so the issue provider state kept under it can be moved
    // to the new id.
    String oldId = getId();
    super.setId(id);
    IssueProvider.State.updateId(oldId, id);
  }

  @Override
  public String getTypeName() {
    return "Molecule Project";
  }

  public void ensureProjectItemVisualizationIDSet(ProjectItem projectItem) {
    // Zero marks an unassigned ID; any other value is kept.
    if (projectItem.getVisualizationID() == 0) {
      setNewProjectItemVisualizationID(projectItem);
    }
  }

  public void setNewProjectItemVisualizationID(ProjectItem projectItem) {
    projectItem.setVisualizationID(getNextProjectItemVisualizationID());
  }

  public void addProtein(Protein protein) {
    ensureProjectItemVisualizationIDSet(protein);
    proteins.add(protein);
    protein.setCategory(Molecule.Category.PROTEIN);
    for (Chain chain : protein.getChains()) {
      ensureProjectItemVisualizationIDSet(chain);
    }
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, protein));
  }

  public void addNucleicAcid(NucleicAcid nucleicAcid) {
    ensureProjectItemVisualizationIDSet(nucleicAcid);
    nucleicAcids.add(nucleicAcid);
    nucleicAcid.setCategory(Molecule.Category.NUCLEIC_ACID);
    for (NucleicChain nucleicChain : nucleicAcid.getChains()) {
      ensureProjectItemVisualizationIDSet(nucleicChain);
    }
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, nucleicAcid));
  }

  public void addLigand(Ligand ligand) {
    ensureProjectItemVisualizationIDSet(ligand);
    this.ligands.add(ligand);
    // For ligands, poses and water the event fires before the category is set, so listeners see
    // the previous category. Proteins, nucleic acids and cofactors get their category first.
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, ligand));
    ligand.setCategory(Molecule.Category.LIGAND);
  }

  public void addPose(Pose pose) {
    ensureProjectItemVisualizationIDSet(pose);
    this.poses.add(pose);
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, pose));
    pose.setCategory(Molecule.Category.POSE);
  }

  public void addWaterMolecule(Molecule waterMolecule) {
    ensureProjectItemVisualizationIDSet(waterMolecule);
    waterMolecules.add(waterMolecule);
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, waterMolecule));
    waterMolecule.setCategory(Molecule.Category.WATER);
  }

  public void addCofactor(Molecule cofactor) {
    ensureProjectItemVisualizationIDSet(cofactor);
    cofactors.add(cofactor);
    cofactor.setCategory(Molecule.Category.COFACTOR);
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, cofactor));
  }

  /**
   * Remove a projectItem from the project
   *
   * @param projectItem projectItem to remove from the project
   */
  public void remove(ProjectItem projectItem) {
    // The item removes itself, choosing the list and the event to emit.
    projectItem.removeFrom(this);
  }

  /**
   * Add a projectItem to the project
   *
   * @param projectItem projectItem to add to the project
   */
  public void add(ProjectItem projectItem) {
    // The ID is assigned before the item adds itself, so listeners of the add event see a set ID.
    ensureProjectItemVisualizationIDSet(projectItem);
    projectItem.addTo(this);
  }

  public void removeMolecule(Molecule molecule) {
    // The list is found from the molecule's category. A molecule whose category does not match the
    // list holding it is not removed, but the event still fires.
    getMoleculesInCategory(molecule.getCategory()).remove(molecule);
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, molecule));
  }

  private List<? extends Molecule> getMoleculesInCategory(Molecule.Category category) {
    switch (category) {
      case PROTEIN:
        return proteins;
      case LIGAND:
        return ligands;
      case POSE:
        return poses;
      case COFACTOR:
        return cofactors;
      case NUCLEIC_ACID:
        return nucleicAcids;
      case WATER:
        return waterMolecules;
      default:
        // Any other category fails the assertion; with assertions off, null is returned.
        assert false;
    }
    return null;
  }

  /**
   * Get the name for a molecule, ensuring that it is unique in its category
   *
   * @param molecule molecule
   * @return a name for the molecule based on its current name and category, ensuring it is unique. The returned name is not changed on the molecule itself
   */
  public String getUniqueName(Molecule molecule) {
    return getUniqueMoleculeName(molecule, molecule.getName());
  }

  /**
   * Get a molecule name, ensuring that it is unique in its category
   *
   * @param molecule molecule the molecule (used for category)
   * @param name name to test for uniqueness
   * @return a name for the molecule based on its current name and category, ensuring it is unique. The returned name is not changed on the molecule itself
   */
  public String getUniqueMoleculeName(Molecule molecule, String name) {
    List<? extends Molecule> molecules = getMoleculesInCategory(molecule.getCategory());
    boolean unique = true;
    for (Molecule other : molecules) {
      // The molecule itself is skipped, so keeping its own name counts as unique. The comparison
      // is case sensitive.
      if (other.getName().equals(name) && other != molecule) {
        unique = false;
        break;
      }
    }
    if (unique) {
      return name;
    }
    // we have a name collision, find a new one
    return getNameWithUniqueIndex(name, molecules);
  }

  /**
   * Find a name of the form name-2, or name-3 etc. that is not the name of any other molecule
   */
  private String getNameWithUniqueIndex(String name, List<? extends Molecule> molecules) {
    // keep a part of the name without a possible -suffix to append a new suffix
    String baseName = name;
    // The base name drops a trailing numeric suffix, so "Spot-1" becomes "Spot", while "a-b" and
    // "name-" stay whole. If other molecules are named "Spot", "Spot-1" and "Spot-3", the result
    // is "Spot-4". Gaps such as a free "Spot-2" are not reused.
    if (name.contains("-")) {
      String[] split = name.split("-");
      try {
        // Spot-1 should have base name Spot, and numbers should create spot-2, spot-3 etc.
        Integer.parseInt(split[split.length - 1]);
        baseName = name.substring(0, name.length() - (split[split.length - 1].length() + 1));
      } catch (NumberFormatException ex) {
        // the suffix is not a number, keep the full name as base name
      }
    }
    // Starting at zero makes the first generated suffix at least 1. With only "Spot" present,
    // getBaseNameID returns -1 for it, so the result is "Spot-1".
    int maxIndex = 0;
    for (Molecule other : molecules) {
      int index = getBaseNameID(baseName, other.getName());
      maxIndex = Math.max(index, maxIndex);
    }
    return String.format("%s-%s", baseName, maxIndex + 1);
  }

  private int getBaseNameID(String baseName, String otherName) {
    // Only names of the exact form base-integer count. "Spot-2a", "Spot-" and plain "Spot" give
    // -1, which never raises the maximum.
    if (otherName.startsWith(baseName + "-")) {
      String suffix = otherName.substring(baseName.length() + 1, otherName.length());
      try {
        return Integer.parseInt(suffix);
      } catch (NumberFormatException ex) {
        // the otherName is of the form {baseName}-something
      }
    }
    return -1;
  }

  public void removeIntermoleculeBond(IntermolecularBond bond) {
    intermolecularBonds.remove(bond);
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, bond));
  }

  public void addIntermoleculeBond(IntermolecularBond bond) {
    ensureProjectItemVisualizationIDSet(bond);
    intermolecularBonds.add(bond);
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, bond));
  }

  /**
   * Assigns the bindingPocketContainer to the model. Null can be used to remove the bindingPocketContainer.
   *
   * @param bindingPocketContainer bindingPocketContainer
   */
  public void setBindingPocketContainer(BindingPocketContainer bindingPocketContainer) {
    if (this.bindingPocketContainer == bindingPocketContainer) {
      return;
    }
    // Removes are emitted while the old container is still assigned, so listeners can still reach
    // it through the project. Visualization IDs are ensured only for the new pockets.
    if (this.bindingPocketContainer != null) {
      // need to emit removes if there is a previous
      for (BindingPocket BindingPocket : this.bindingPocketContainer.getBindingPockets()) {
        emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, BindingPocket));
      }
    }
    this.bindingPocketContainer = bindingPocketContainer;
    if (this.bindingPocketContainer != null) {
      // emit adds for the new pockets
      for (BindingPocket BindingPocket : this.bindingPocketContainer.getBindingPockets()) {
        ensureProjectItemVisualizationIDSet(BindingPocket);
        emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, BindingPocket));
      }
    }
  }

  public boolean hasBindingPockets() {
    return getBindingPocketCount() != 0;
  }

  public int getBindingPocketCount() {
    if (bindingPocketContainer == null) {
      return 0;
    } else {
      return bindingPocketContainer.getBindingPockets().size();
    }
  }

  public BindingPocketContainer getBindingPocketContainer() {
    return bindingPocketContainer;
  }

  public void removeBindingPocket(BindingPocket BindingPocket) {
    bindingPocketContainer.removeBindingPocket(BindingPocket);
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, BindingPocket));
  }

  public void addProjectChangedListener(ProjectChangedListener listener) {
    // A listener is registered at most once.
    if (listeners.contains(listener)) {
      return;
    }
    listeners.add(listener);
  }

  public void removeProjectChangedListener(ProjectChangedListener listener) {
    listeners.remove(listener);
  }

  public void emitProjectChanged(ProjectChangedEvent event) {
    // While events are suppressed this returns before anything else. The cached grids then stay as
    // they are and the project is not marked dirty.
    if (suppressEvents) {
      return;
    }
    for (ProjectChangedListener listener : listeners) {
      listener.projectChanged(event);
    }
    // Listeners run before the grids are dropped, so a listener reading the cached grids during
    // this event can still get grids built before the change.
    hydrogenBondCache = null;
    stericCache = null;
    if (event.makeDirty()) {
      setDirty(true);
    }
  }

  /**
   * Assigns the BindingSiteSetup to the model. Null can be used to remove the setup.
   *
   * @param bindingSiteSetup bindingSiteSetup
   */
  public void setBindingSiteSetup(BindingSiteSetup bindingSiteSetup) {
    if (bindingSiteSetup == this.bindingSiteSetup) {
      return;
    }
    if (this.bindingSiteSetup != null) {
      // need to emit removes if there is a previous
      BindingSiteSetup toRemove = this.bindingSiteSetup;
      // The new setup is put in place before the remove event. Listeners handling the removal
      // already see the replacement, or null, from getBindingSiteSetup.
      this.bindingSiteSetup = bindingSiteSetup;
      emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, toRemove));
    }
    this.bindingSiteSetup = bindingSiteSetup;
    // Passing null after a previous setup emits only the remove event.
    if (this.bindingSiteSetup != null) {
      emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, this.bindingSiteSetup));
    }
  }

  public BindingSiteSetup getBindingSiteSetup() {
    return bindingSiteSetup;
  }

  public boolean hasBindingSiteSetup() {
    if (bindingSiteSetup == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The getters return the live lists. Adding to them directly skips ID assignment, category
   * setting and events.
   */
  public List<Protein> getProteins() {
    return proteins;
  }

  public List<ProteinChain> getProteinChains() {
    List<ProteinChain> chains = new ArrayList<ProteinChain>();
    for (Protein protein : proteins) {
      for (Chain chain : protein.getChains()) {
        chains.add(new ProteinChain(protein, chain));
      }
    }
    return chains;
  }

  public List<Ligand> getLigands() {
    return ligands;
  }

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

  public boolean hasProtein() {
    return proteins.size() == 0 ? false : true;
  }

  @Override
  public boolean isEmpty() {
    if (proteins.size() > 0) {
      return false;
    }
    if (nucleicAcids.size() > 0) {
      return false;
    }
    if (ligands.size() > 0) {
      return false;
    }
    if (poses.size() > 0) {
      return false;
    }
    if (waterMolecules.size() > 0) {
      return false;
    }
    if (cofactors.size() > 0) {
      return false;
    }
    // Bonds, atom groups and the binding site setup do not count. A pocket container counts even
    // when it holds no pockets.
    if (bindingPocketContainer != null) {
      return false;
    }
    return true;
  }

  /**
   * Returns a bounding box containing all the proteins.
   *
   * @return a bounding box containing all the proteins.
   */
  public BoundingBox getProteinsBoundingBox() {
    // Returns null when there are no proteins.
    if (proteins.size() == 0) {
      return null;
    }
    BoundingBox bb = proteins.get(0).getBoundingBox();
    for (int i = 1; i < proteins.size(); i++) {
      bb.expandBoundingBox(proteins.get(i).getBoundingBox());
    }
    return bb;
  }

  /**
   * Add the molecules and intermolecular bonds from another project to this one.
   *
   * @param addProject the project whose content is added
   * @param rebuild - whether to emit a project rebuild event when the project has been added.
   */
  public void add(Project addProject, boolean rebuild) {
    // Only the molecule and bond lists are merged. The items get no new IDs or categories here and
    // also remain in the lists of addProject. With rebuild false, no event is emitted.
    proteins.addAll(addProject.proteins);
    poses.addAll(addProject.poses);
    cofactors.addAll(addProject.cofactors);
    ligands.addAll(addProject.ligands);
    nucleicAcids.addAll(addProject.nucleicAcids);
    waterMolecules.addAll(addProject.waterMolecules);
    intermolecularBonds.addAll(addProject.getIntermolecularBonds());
    if (rebuild) {
      this.emitProjectRebuild();
    }
  }

  /**
   * Enables/disables emitting ProjectChangedEvents with the result of emitProjectChanged
   */
  public void setSuppressEvents(boolean suppressEvents) {
    this.suppressEvents = suppressEvents;
  }

  public void emitProjectRebuild() {
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_LOADED, null));
  }

  public void emitMoleculeRemoved(Molecule molecule) {
    emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, molecule));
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
   * @return the IntermolecularBonds of this Project
   */
  public List<IntermolecularBond> getIntermolecularBonds() {
    return intermolecularBonds;
  }

  /**
   * Unlike addIntermoleculeBond, this emits no event, so the grids are not dropped and the project
   * is not marked dirty.
   */
  public void addIntermolecularBonds(IntermolecularBond bond) {
    intermolecularBonds.add(bond);
    ensureProjectItemVisualizationIDSet(bond);
  }

  /**
   * @return a summary of the number of molecules of each type in this project
   */
  public String getContentString() {
    return String.format("Proteins: %s, Ligands: %s, Poses: %s, Cofactors: %s, NucleicAcids: %s, Water: %s",
            proteins.size(), ligands.size(), poses.size(), cofactors.size(), nucleicAcids.size(), waterMolecules.size());
  }

  /**
   * Adds a Chain that belongs to a Protein also in this project. Adds atoms/bonds to the protein.
   *
   * @param chain
   */
  public void addChainWithAtomCopy(Chain chain) {
    Protein protein = chain.getParent();
    // The assertions check these preconditions only when enabled. Atoms and bonds go into the
    // protein before the chain is attached, and no project event is emitted.
    assert protein != null : "Set Chain parent before adding.";
    assert chain.getAtomsCached().size() != 0 : "Cache atoms before adding.";
    assert chain.getBondsCached().size() != 0 : "Cache bonds before adding.";
    protein.addAtoms(chain.getAtomsCached());
    protein.addBonds(chain.getBondsCached());
    protein.addChain(chain, true);
    protein.invalidate(true);
    ensureProjectItemVisualizationIDSet(chain);
  }

  /**
   * Adds a Chain that belongs to a NucleicAcid also in this project. Adds atoms/bonds to the nucleic acid.
   *
   * @param nucleicChain
   */
  public void addNucleicChainWithAtomCopy(NucleicChain nucleicChain) {
    NucleicAcid nucleicAcid = nucleicChain.getParent();
    // Same preconditions and order as for protein chains; no project event is emitted.
    assert nucleicAcid != null : "Set Chain parent before adding.";
    assert nucleicChain.getAtomsCached().size() != 0 : "Cache atoms before adding.";
    assert nucleicChain.getBondsCached().size() != 0 : "Cache bonds before adding.";
    nucleicAcid.addAtoms(nucleicChain.getAtomsCached());
    nucleicAcid.addBonds(nucleicChain.getBondsCached());
    nucleicAcid.addChain(nucleicChain, true);
    nucleicAcid.invalidate(true);
    ensureProjectItemVisualizationIDSet(nucleicChain);
  }

  /**
   * Removes a Chain that belongs to a Protein also in this project from its protein.
   *
   * @param chain
   */
  public void removeChain(Chain chain) {
    Protein protein = chain.getParent();
    assert protein != null : "Set Chain parent before removing.";
    protein.removeChain(chain);
    protein.invalidate(true);
  }

  /**
   * removes a Chain that belongs to a NucleicAcid also in this project. Removes atoms/bonds from the nucleicAcid.
   *
   * @param nucleicChain
   */
  public void removeNucleicChain(NucleicChain nucleicChain) {
    NucleicAcid nucleicAcid = nucleicChain.getParent();
    assert nucleicAcid != null : "Set Chain parent before removing.";
    // These reads come before removeChain, so the atom and bond lists used below are read while
    // the chain is still part of the nucleic acid.
    nucleicChain.getAtomsCached();
    nucleicChain.getBondsCached();
    nucleicAcid.removeChain(nucleicChain);
    nucleicAcid.removeAtoms(nucleicChain.getAtomsCached());
    nucleicAcid.removeBonds(nucleicChain.getBondsCached());
    nucleicAcid.invalidate(true);
  }

  /**
   * Return a list of project items including the passed items, followed by all items in this Project that depend on the items passed,
   * for example the IntermolecularBonds, Issues and AtomGroups of a selected molecule or chain, and the binding site setup.
   * <p/>Note that the dependencies are not followed recursively.
   *
   * @param items selected items.
   * @param skipNonWarnItems - if true, dependent items that do not warn before indirect deletion are left out.
   * @return items plus all items that are indirectly deleted when deleting the passed items.
   */
  public List<ProjectItem> expandWithDependentItems(List<? extends ProjectItem> items, boolean skipNonWarnItems) {
    List<ProjectItem> expandedItems = new ArrayList<ProjectItem>(items);
    List<ProjectItem> dependentItems = getDependentItems(items, skipNonWarnItems);
    expandedItems.addAll(dependentItems);
    return expandedItems;
  }

  /**
   * Get items in this Project that depend on the items passed, for example the IntermolecularBonds, Issues and AtomGroups of a
   * selected molecule or chain, and the binding site setup.
   *
   * @param items items.
   * @param skipNonWarnItems - if true, dependent items that do not warn before indirect deletion are left out.
   * @return the items, not among the passed items, that are indirectly deleted when deleting the passed items.
   */
  public List<ProjectItem> getDependentItems(List<? extends ProjectItem> items, boolean skipNonWarnItems) {
    // The set drops dependents found through several passed items, and passed items are never
    // returned as dependents. The order of the result is not defined.
    Set<ProjectItem> existingItems = new HashSet<ProjectItem>(items);
    Set<ProjectItem> dependentItems = new HashSet<ProjectItem>();
    for (ProjectItem item : items) {
      Molecule molecule = null;
      Chain chain = null;
      NucleicChain nucleicChain = null;
      if (item instanceof Molecule) {
        molecule = (Molecule) item;
      } else if (item instanceof Chain) {
        chain = (Chain) item;
        molecule = chain.getParent();
      } else if (item instanceof NucleicChain) {
        nucleicChain = (NucleicChain) item;
        molecule = nucleicChain.getParent();
      }
      // if removing a specific molecule, check if there are intermolecular bonds, issues and atom groups depending on it
      if (molecule != null) {
        for (IntermolecularBond bond : intermolecularBonds) {
          if (isDependentOn(bond, molecule, chain, nucleicChain)) {
            // check if the bond was already there, and if it should be included
            if (!existingItems.contains(bond) && (!skipNonWarnItems || bond.warnBeforeIndirectDeletion())) {
              dependentItems.add(bond);
            }
          }
        }
        for (Issue issue : issueList.getIssues()) {
          if (isDependentOn(issue, molecule, chain, nucleicChain)) {
            // check if the issue was already there, and if it should be included
            if (!existingItems.contains(issue) && (!skipNonWarnItems || issue.warnBeforeIndirectDeletion())) {
              dependentItems.add(issue);
            }
          }
        }
        for (AtomGroup group : atomGroups) {
          if (isDependentOn(group, molecule, chain, nucleicChain)) {
            // check if the group was already there, and if it should be included
            if (!existingItems.contains(group) && (!skipNonWarnItems || group.warnBeforeIndirectDeletion())) {
              dependentItems.add(group);
            }
          }
        }
      }
      // The setup is tested against every passed item, not only molecules and chains.
      if (bindingSiteSetup != null) {
        if (bindingSiteSetup.dependsOn(item)) {
          if (!existingItems.contains(bindingSiteSetup) && (!skipNonWarnItems || bindingSiteSetup.warnBeforeIndirectDeletion())) {
            dependentItems.add(bindingSiteSetup);
          }
        }
      }
    }
    return new ArrayList<ProjectItem>(dependentItems);
  }

  /**
   * Handles a parent for when item is a child of a chain, so it will correctly recognize dependencies from the parent molecule, or the chain of the item.
   */
  private boolean isDependentOn(ProjectItem item, Molecule parent, Chain chain, NucleicChain nucleicChain) {
    // For a chain, the item must depend on both the parent molecule and the chain's atoms, so
    // items tied to the molecule but not to this chain's atoms are left out.
    if (!item.dependsOn(parent)) {
      return false;
    }
    // the parent is included in the deletion; now check for child dependencies.
    if (chain != null) {
      if (!item.dependsOn(chain.getAtomsCached())) {
        return false;
      }
    }
    if (nucleicChain != null) {
      if (!item.dependsOn(nucleicChain.getAtomsCached())) {
        return false;
      }
    }
    return true;
  }

  public int getProteinChainCount() {
    int count = 0;
    for (Protein protein : proteins) {
      count += protein.getChainCount();
    }
    return count;
  }

  public int getNucleicAcidChainCount() {
    int count = 0;
    for (NucleicAcid nucleicAcid : nucleicAcids) {
      count += nucleicAcid.getChainCount();
    }
    return count;
  }

  // <editor-fold defaultstate="collapsed" desc="Message events">
  /**
   * Send a message to listeners
   *
   * @param category category of the message.
   *
   * @param message message to send.
   */
  @Override
  public void sendMessageEvent(String category, String message) {
    messageEventManager.emit(new ProjectMessageProvider.MessageFromProjectEvent(category, message));
  }

  /**
   * Add a listener for MessageFromProjectEvent
   *
   * @param listener EventListener for MessageFromProjectEvent
   */
  @Override
  public void addMessageListener(EventListener<? super ProjectMessageProvider.MessageFromProjectEvent> listener) {
    messageEventManager.addListener(listener);
  }

  /**
   * Remove a listener for MessageFromProjectEvent
   *
   * @param listener EventListener for MessageFromProjectEvent
   */
  public void removeMessageListener(EventListener<? super ProjectMessageProvider.MessageFromProjectEvent> listener) {
    messageEventManager.removeListener(listener);
  }
  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="IssueProvider api">

  /**
   * Get the issue list of the provider
   *
   * @return Issue list
   */
  @Override
  public IssueList getIssueList() {
    return issueList;
  }

  /**
   * Set the issue list of the provider
   *
   * @param issueList the list that becomes the providers list
   */
  @Override
  public void setIssueList(IssueList issueList) {
    // The old size is 0 when there was no previous list.
    int oldSize = 0;
    if (this.issueList != null) {
      oldSize = this.issueList.getIssues().size();
    }
    this.issueList = issueList;
    fireEvent(new IssueList.IssueListChanged(this, oldSize));
  }

  /**
   * Remove issues without ownership consideration and enforcement.
   */
  @Override
  public void removeIssues(List<Issue> issues) {
    int oldSize = issueList.getIssues().size();
    this.issueList.getIssues().removeAll(issues);
    fireEvent(new IssueList.IssueListChanged(this, oldSize));
  }

  @Override
  public void safeRemoveIssues(List<Issue> issues, ApplicationContext ac, PermissionController pc) throws ProjectFacade.PermissionException {
    // The size is read before deletion so the event carries the old count. If the facade throws a
    // permission exception, no event fires.
    int numIssues = issueList.getIssues().size();
    ProjectFacade facade = new ProjectFacade(this, ac, pc);
    facade.deleteItems(issues);
    fireEvent(new IssueList.IssueListChanged(this, numIssues));
  }

  @Override
  public void addIssues(List<Issue> issues) {
    int oldSize = issueList.getIssues().size();
    this.issueList.getIssues().addAll(issues);
    fireEvent(new IssueList.IssueListChanged(this, oldSize));
  }

  @Override
  public void addIssueListener(EventListener<? super IssueProvider.IssueSelectedEvent> listener) {
    issueEventManager.addListener(listener);
  }

  @Override
  public void removeIssueListener(EventListener<? super IssueProvider.IssueSelectedEvent> listener) {
    issueEventManager.removeListener(listener);
  }

  @Override
  public void sendIssueSelectedEvent(List<Issue> issues, boolean doubleClick) {
    issueEventManager.emit(new IssueProvider.IssueSelectedEvent(issues, doubleClick));
  }
  //</editor-fold>

  @Override
  public void importParts(Project importedProject) {
    // Imported items are renumbered from this project's counter before merging, so their IDs
    // cannot clash with IDs already used here.
    for (ProjectItem item : importedProject.getVisualizationProjectItems()) {
      item.setVisualizationID(this.getNextProjectItemVisualizationID());
    }
    this.add(importedProject, true);
    for (Issue issue : importedProject.getIssueList().getIssues()) {
      this.issueList.add(issue);
    }
  }

  @Override
  public void clear() {
    // Fresh lists replace the old ones, so lists handed out earlier by the getters keep the old
    // content. No event is emitted. Atom groups, the ID counter and the cached grids are left as
    // they are.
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
   * @return all molecules in the project.
   */
  public List<Molecule> getMolecules() {
    List<Molecule> molecules = new ArrayList<Molecule>();
    molecules.addAll(proteins);
    molecules.addAll(ligands);
    molecules.addAll(poses);
    molecules.addAll(cofactors);
    molecules.addAll(nucleicAcids);
    molecules.addAll(waterMolecules);
    return molecules;
  }

  /**
   * Adds a molecule to the project.
   */
  public void addMolecule(Molecule molecule) {
    // As in add, the ID is set before the molecule places itself in its category list.
    ensureProjectItemVisualizationIDSet(molecule);
    molecule.addTo(this);
  }

  /**
   * adds molecules to the project
   */
  public void addMolecules(List<Molecule> molecules) {
    for (Molecule molecule : molecules) {
      addMolecule(molecule);
    }
  }

  public List<AtomGroup> getAtomGroups() {
    return atomGroups;
  }

  @Override
  public Issue.ReferenceUpdater getReferenceUpdater() {
    return null;
  }

  /**
   * Runs the consistency check on the modified molecules and resets the atom caches.
   *
   * @param molecules the modified molecules
   * @param added
   * @param removed
   */
  public void moleculesModified(Collection<Molecule> molecules, List<Issue> added, List<Issue> removed) {
    // The grids are dropped without an event, so listeners are not told and the project is not
    // marked dirty here.
    for (Molecule molecule : molecules) {
      ConsistencyChecker.check(molecule, this, added, removed, true);
    }
    // reset caches which might be wrong now
    hydrogenBondCache = null;
    stericCache = null;
  }

  public void addAtomGroup(AtomGroup group, boolean emitEvent) {
    atomGroups.add(group);
    ensureProjectItemVisualizationIDSet(group);
    if (emitEvent) {
      emitProjectChanged(new ProjectChangedEvent(this, ProjectChangedEvent.ChangeType.PROJECT_ITEM_ADDED, group));
    }
  }

  /**
   * @return the visualization UUID of this project.
   */
  public UUID getVisualizationID() {
    return visualizationID;
  }

  /**
   * @return All project items that are visualized and therefore require an ID.
   */
  public List<ProjectItem> getVisualizationProjectItems() {
    // The order is proteins with their chains, then ligands, poses, cofactors, nucleic acids with
    // their chains, water, pockets, atom groups, the setup and bonds. assignProjectItemIDs keeps
    // the first holder of a repeated ID in this order.
    List<ProjectItem> visualizationProjectItems = new ArrayList<ProjectItem>();
    // proteins
    visualizationProjectItems.addAll(proteins);
    for (Protein protein : proteins) {
      visualizationProjectItems.addAll(protein.getChains());
    }
    // ligands
    visualizationProjectItems.addAll(ligands);
    // poses
    visualizationProjectItems.addAll(poses);
    // cofactors
    visualizationProjectItems.addAll(cofactors);
    // nucleicAcids
    visualizationProjectItems.addAll(nucleicAcids);
    for (NucleicAcid nucleicAcid : nucleicAcids) {
      visualizationProjectItems.addAll(nucleicAcid.getChains());
    }
    // waterMolecules
    visualizationProjectItems.addAll(waterMolecules);
    // bindingCavities
    if (hasBindingPockets()) {
      visualizationProjectItems.addAll(bindingPocketContainer.getBindingPockets());
    }
    // selections
    visualizationProjectItems.addAll(atomGroups);
    // molecularDockingSetup
    if (bindingSiteSetup != null) {
      visualizationProjectItems.add(bindingSiteSetup);
    }
    // intermolecularBonds
    visualizationProjectItems.addAll(intermolecularBonds);
    return visualizationProjectItems;
  }

  /**
   * Check that all project items are consistent with their visualization ids. New IDs are assigned when needed.
   */
  private void assignProjectItemIDs() {
    // IDs above zero are kept unless already taken, and zero means unassigned. The counter is
    // raised to the highest ID seen so later IDs stay above it. With the counter at 3 and items
    // with IDs 2, 5 and 0 in that order, 2 and 5 are kept, the counter becomes 5 and the third
    // item gets 6.
    Set<Integer> usedIDs = new HashSet<Integer>();
    for (ProjectItem projectItem : getVisualizationProjectItems()) {
      int id = projectItem.getVisualizationID();
      if (id > 0) {
        // A repeated ID stays with the first item that holds it; later holders get a fresh number
        // from the counter.
        if (usedIDs.contains(id)) {
          // this is unexpected, give project item a new id
          Logger.clcWarn("Found ProjectItem with reused VisualizationID: " + projectItem + " : " + id);
          setNewProjectItemVisualizationID(projectItem);
          id = projectItem.getVisualizationID();
        } else {
          usedIDs.add(id);
        }
      }
      if (id == 0) {
        projectItem.setVisualizationID(getNextProjectItemVisualizationID());
      } else {
        if (projectItemVisualizationCounter < id) {
          Logger.clcWarn(String.format("For item %s, found a id (%s) higher than the project counter (%s)", projectItem, id, projectItemVisualizationCounter));
          this.projectItemVisualizationCounter = id;
        }
      }
    }
  }

  private int getNextProjectItemVisualizationID() {
    // The pre-increment makes 1 the first ID, leaving 0 free to mean unassigned.
    return ++projectItemVisualizationCounter;
  }

  /**
   * Clears and reassigns all project item ids of this project.
   */
  public void resetVisualizationProjectItemIDs() {
    // The counter is not reset, so new IDs continue above the old ones. With the counter at 10 and
    // three items, they get 11, 12 and 13.
    clearVisualizationProjectItemIDs();
    for (ProjectItem item : getVisualizationProjectItems()) {
      ensureProjectItemVisualizationIDSet(item);
    }
  }

  /**
   * clear all project item ids of this project.
   */
  public void clearVisualizationProjectItemIDs() {
    for (ProjectItem item : getVisualizationProjectItems()) {
      item.setVisualizationID(0);
    }
  }

  @Override
  public void restoreState(Object data) throws ObjectStreamException {
    ProjectValue value = (ProjectValue) data;
    // The counter is restored first so that assignProjectItemIDs at the end numbers new items
    // above the saved value.
    projectItemVisualizationCounter = value.projectItemVisualizationCounter;
    proteins = (List) value.proteins;
    ligands = (List) value.ligands;
    poses = (List) value.poses;
    cofactors = (List) value.cofactors;
    nucleicAcids = (List) value.nucleicAcids;
    waterMolecules = (List) value.waterMolecules;
    workingVolume = (WorkingVolume) value.workingVolume;
    bindingPocketContainer = (BindingPocketContainer) value.cavityContainer;
    intermolecularBonds = (List) value.intermolecularBonds;
    bindingSiteSetup = (BindingSiteSetup) value.molecularDockingSetup;
    // Bonds, issues and atom groups may be absent in the saved value and fall back to empty. The
    // six molecule lists are iterated below without such a check, so they must be present.
    if (intermolecularBonds == null){
      intermolecularBonds = new ArrayList<IntermolecularBond>();
    }
    issueList = (IssueList) value.issueList;
    if (issueList == null) {
      issueList = new IssueList();
    }
    issueList.setOwner(this);
    atomGroups = (List) value.selections;
    if (atomGroups == null) {
      atomGroups = new ArrayList<AtomGroup>();
    }
    // <editor-fold defaultstate="collapsed">
    // assign category to all molecules based on their types
    for (Protein protein : proteins){
      // The category decides which list removeMolecule and getUniqueMoleculeName search. Each
      // molecule therefore takes the category of the list it was loaded into.
      protein.setCategory(Molecule.Category.PROTEIN);
    }
    for (Ligand ligand : ligands){
      ligand.setCategory(Molecule.Category.LIGAND);
    }
    for (Pose pose : poses){
      pose.setCategory(Molecule.Category.POSE);
    }
    for (Molecule cofactor : cofactors){
      cofactor.setCategory(Molecule.Category.COFACTOR);
    }
    for (NucleicAcid nucleicAcid : nucleicAcids){
      nucleicAcid.setCategory(Molecule.Category.NUCLEIC_ACID);
    }
    for (Molecule waterMolecule : waterMolecules){
      waterMolecule.setCategory(Molecule.Category.WATER);
    }
//</editor-fold>
    try {
      // An id that fails to parse is logged, and the id already held stays. A project built by
      // REPLACER already holds a random one from the constructor.
      if (value.visualizationID != null) {
        visualizationID = UUID.fromString(value.visualizationID);
      }
    } catch (IllegalArgumentException ex) {
      Logger.clcWarn("Failed to deserialize(" + value.visualizationID + ") during import, for " + this);
    }
    if (visualizationID == null) {
      visualizationID = UUID.randomUUID();
    }

    super.restoreStateClcObject(value);
    Logger.dev("Restored Molecule Project: " + this);
    // This runs last, once every list is in place, since it walks all visualized items.
    assignProjectItemIDs();
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    ProjectValue value = new ProjectValue();
    // The value refers to the live lists and containers of this project.
    value.proteins = proteins;
    value.ligands = ligands;
    value.poses = poses;
    value.cofactors = cofactors;
    value.nucleicAcids = nucleicAcids;
    value.waterMolecules = waterMolecules;
    value.workingVolume = workingVolume;
    value.cavityContainer = bindingPocketContainer;
    value.intermolecularBonds = intermolecularBonds;
    value.molecularDockingSetup = bindingSiteSetup;
    value.issueList = issueList;
    value.selections = atomGroups;
    value.projectItemVisualizationCounter = projectItemVisualizationCounter;
    if (visualizationID != null) {
      value.visualizationID = visualizationID.toString();
    }

    super.writeReplaceClcObject(value);
    return value;
  }
}
