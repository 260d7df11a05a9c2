package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.AtomGroup;
import com.zalvevio.api.structure.base.datatypes.BindingPocket;
import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;
import com.zalvevio.api.structure.base.datatypes.IntermolecularBond;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.events.EventListener;
import com.zalvevio.api.structure.base.datatypes.events.EventManager;
import com.zalvevio.api.structure.base.datatypes.events.MoleculeChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.NucleicChainAdded;
import com.zalvevio.api.structure.base.datatypes.events.NucleicChainRemoved;
import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedListener;
import com.zalvevio.api.structure.base.datatypes.events.ProjectItemChangedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProjectItemRenamedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProteinChainAddedEvent;
import com.zalvevio.api.structure.base.datatypes.events.ProteinChainRemovedEvent;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.viewer.events.NewProjectChange;
import com.zalvevio.api.structure.viewer.events.ObjectChangedEvent;
import com.zalvevio.api.structure.viewer.events.ObjectChangedEvent.ChangeType;
import com.zalvevio.api.structure.viewer.events.SelectionChangedEvent;
import com.zalvevio.api.structure.viewer.events.ViewChangedEvent;
import com.zalvevio.api.structure.viewer.objects.AbstractMoleculeChain;
import com.zalvevio.api.structure.viewer.objects.AtomGroup3D;
import com.zalvevio.api.structure.viewer.objects.BackboneColorSchemeSupport;
import com.zalvevio.api.structure.viewer.objects.BindingPocket3D;
import com.zalvevio.api.structure.viewer.objects.BindingSiteSetup3D;
import com.zalvevio.api.structure.viewer.objects.Category;
import com.zalvevio.api.structure.viewer.objects.ColorSchemeSupport;
import com.zalvevio.api.structure.viewer.objects.HydrogenBondColorSupport;
import com.zalvevio.api.structure.viewer.objects.Interactions3D;
import com.zalvevio.api.structure.viewer.objects.Interactions3D.HydrogenBondLines;
import com.zalvevio.api.structure.viewer.objects.Interactions3D.NearbyAtoms;
import com.zalvevio.api.structure.viewer.objects.IntermolecularBond3D;
import com.zalvevio.api.structure.viewer.objects.LabelColorSupport;
import com.zalvevio.api.structure.viewer.objects.Molecule3D;
import com.zalvevio.api.structure.viewer.objects.MultiChainMolecule;
import com.zalvevio.api.structure.viewer.objects.NucleicAcidChain;
import com.zalvevio.api.structure.viewer.objects.Object3D;
import com.zalvevio.api.structure.viewer.objects.Object3D.QuickStyle;
import com.zalvevio.api.structure.viewer.objects.Object3D.QuickStyleState;
import com.zalvevio.api.structure.viewer.objects.ProjectItem3D;
import com.zalvevio.api.structure.viewer.objects.ProteinChain3D;
import com.zalvevio.api.structure.viewer.objects.Selection3D;
import com.zalvevio.api.structure.viewer.objects.SurfaceColorSchemeSupport;
import com.zalvevio.api.structure.viewer.objects.World;
import com.zalvevio.api.structure.viewer.objects.World.CategoryName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**  A class that contains functionality to assemble a World from a Project 
*    and keep it updated (e.g. molecule changed).
*/
public class Assembler implements ProjectChangedListener, EventListener<ProjectItemChangedEvent> {
	/** How many small molecules do we allow before a switch will be made to a simplified rendering?
	 */
	private static final int SMALL_MOLECULES_THRESHOLD = 200;



	/** How many macromolecule chains do we allow before a switch will be made to a simplified rendering? */
	public static final int MACRO_MOLECULES_THRESHOLD = 64;
	
	/** How large can a guest molecule be before we switch to wireframe. */
	private static final int GUEST_WIREFRAME_THRESHOLD = 500;
	
	/** Keys are ProjectItems, values are the ProjectItem3D objects representing each ProjectItem. */
	private final Map<ProjectItem, ArrayList<ProjectItem3D>> projectItemLookup = new HashMap<>();
	
	private final EventManager<ViewChangedEvent> eventManager = new EventManager<>();
	
	private final StructureViewer structureViewer;
	
	/**
	 * Stays null until addProjectToWorld runs; the Molecule3D objects and guest interactions are
	 * built with it.
	 */
	private Project project;
	
	Assembler(StructureViewer viewer) {
		this.structureViewer = viewer;
	}
	
	public void addObjectChangedListener(EventListener<? super ViewChangedEvent> l) {
		eventManager.addListener(l);
	}
	
	public void removeObjectChangedListener(EventListener<? super ViewChangedEvent> l) {
		eventManager.removeListener(l);
	}
	
	public void emitObjectChanged(ViewChangedEvent vce) {
		eventManager.emit(vce);
	}

	/**
	 * Molecules must be added before intermolecular bonds, because addIntermolecularBond finds the
	 * bonded molecules' objects in projectItemLookup. When append is false only the lookup is
	 * reset; objects already in the world stay, which is why newProjectLoaded clears the world
	 * first.
	 */
	public void addProjectToWorld(Project p, World world, boolean append) {
		this.project = p;

		if (!append) {
			projectItemLookup.clear();
		}

		// Chain counts are summed over the whole project, so one large protein also simplifies
		// every small one. With the threshold 64, 64 chains are drawn as backbone and 65 as
		// wireframe.
		boolean simplifyProteins = p.getProteinChainCount() > MACRO_MOLECULES_THRESHOLD;
		for (Protein prot: p.getProteins()) {
			addProteinToWorld(prot, world, simplifyProteins);
		}

		boolean simplifyNA = p.getNucleicAcidChainCount() > MACRO_MOLECULES_THRESHOLD;
		for (NucleicAcid na: p.getNucleicAcids()) {
			addNucleicAcidToWorld(na, world, simplifyNA);
		}

		// With the threshold 200, 201 ligands switch all ligands to wireframe. Water and cofactors
		// are never simplified.
		boolean simplifyLigands = p.getLigands().size() > SMALL_MOLECULES_THRESHOLD;
		for (Ligand l: p.getLigands()) {
			addLigandToWorld(l, world, simplifyLigands);
		}

		for (Molecule w: p.getWaterMolecules()) {
			addWaterMoleculeToWorld(w, world);
		}

		for (Molecule c: p.getCofactors()) {
			addCofactorToWorld(c, world);
		}

		if (p.getBindingPocketContainer() != null) {
			for (BindingPocket c: p.getBindingPocketContainer().getBindingPockets()) {
				addBindingPocketToWorld(c, world);
			}
		}

		boolean simplifyPoses = p.getPoses().size() > SMALL_MOLECULES_THRESHOLD;
		for (Pose pose: p.getPoses()) {
			addPoseToWorld(pose, world, simplifyPoses);
		}

		BindingSiteSetup bindingSiteSetup = p.getBindingSiteSetup();
		if (bindingSiteSetup != null) {
			addBindingSiteSetupToWorld(bindingSiteSetup, world);
		}

		for (IntermolecularBond ib: p.getIntermolecularBonds()) {
			addIntermolecularBond(ib, world);
		}
		

		for (AtomGroup s: p.getAtomGroups()) {
			addAtomGroupToWorld(s, world);
		}
	}
	
	/** Set the visibility of a Project Item
	 * 
	 * @param pi the Project Item for which to set the visibility
	 * @param visible the new visibility. True means visible False means not visible. 
	 */
	public void setObjectVisible(ProjectItem pi, boolean visible) {
		// Unknown items are only logged, and the viewer is not marked dirty.
		if (!projectItemLookup.containsKey(pi)) {
			Logger.clcWarn("Could not find: " + pi);
		} else {
			for (Object3D o: projectItemLookup.get(pi)) {
				o.setVisible(visible);
				emitObjectChanged(new ObjectChangedEvent(o, ChangeType.CHANGED, false));
			}
			structureViewer.setDirty();
		}
	}

	/** Set the visibility of an Object3D
	 * 
	 * @param o the object for which to set the visibility
	 * @param visible the new visibility. True means visible False means not visible. 
	 */
	public void setObjectVisible(Object3D o, boolean visible) {
		o.setVisible(visible);
		emitObjectChanged(new ObjectChangedEvent(o, ChangeType.CHANGED, false));
		structureViewer.setDirty();
	}

	/** Finds the Object3D corresponding to a particular Atom inside a Molecule.
	 * 
	 * @param molecule the Molecule containing the Atom
	 * @param atom the Atom to be found
	 * @param moleculeObjects a list of Object3D objects to search through for the Atom.
	 * @return the Object3D containing the Atom, or null if none was found
	 */
	private Object3D findObjectForAtom(Molecule molecule, Atom atom, List<ProjectItem3D> moleculeObjects) {
		// When several chain objects match, the last one wins. For any other molecule the first
		// object is used, so the list must not be empty or get(0) throws.
		Object3D obj = null;
		if (molecule instanceof Protein p) {
            Residue residueForAtomCached = p.getResidueForAtomCached(atom);
            // An atom with no residue yields null. The caller then logs a warning and skips the
            // bond.
            if (residueForAtomCached == null) return null;
			Chain c = residueForAtomCached.getParentChain();
			for (Object3D m: moleculeObjects) {
				if (m instanceof ProteinChain3D && ((ProteinChain3D)m).getProteinChain() == c) {
					obj = m;
				}
			}
		} else if (molecule instanceof NucleicAcid na) {
            Nucleotide nucleotideForAtomCached = na.getNucleotideForAtomCached(atom);
            if (nucleotideForAtomCached == null) return null;
            NucleicChain c = nucleotideForAtomCached.getParentNucleicChain();
			for (Object3D m: moleculeObjects) {
				if (m instanceof NucleicAcidChain && ((NucleicAcidChain)m).getNucleicChain() == c) {
					obj = m;
				}
			}
        } else {
            obj = moleculeObjects.get(0);
        }
		return obj;
	}


	/** Adds the graphical representation of a particular IntermolecularBond to a particular World.
	 * 
	 * @param ib the Intermolecular bond that is to be added
	 * @param world the World to which it should be added.
	 * @return the Object3D in which the bond was added
	 */
	private IntermolecularBond3D addIntermolecularBond(IntermolecularBond ib, World world) {
		// Both molecules must already be in the lookup. Otherwise no 3D bond is created and null
		// is returned.
		List<ProjectItem3D> molecule1objects = projectItemLookup.get(ib.getMolecule1());
		List<ProjectItem3D> molecule2objects = projectItemLookup.get(ib.getMolecule2());
		if (molecule1objects == null || molecule2objects == null) {
			Logger.clcWarn("Missing molecule objects in 'addIntermolecularBond'");
			return null;
		}
		
		Object3D m1 = findObjectForAtom(ib.getMolecule1(), ib.getBond().getAtom1(), molecule1objects);
		Object3D m2 = findObjectForAtom(ib.getMolecule2(), ib.getBond().getAtom2(), molecule2objects);

		if (m1 == null || m2 == null) {
			Logger.clcWarn("Could not find Object3D objects in 'addIntermolecularBond'");
			return null;
		}

		IntermolecularBond3D ib3 = new IntermolecularBond3D(ib, m1, m2);
		
		CategoryName cn = CategoryName.OTHER_INTERMOLECULAR_BONDS;
		// Precedence: protein with protein first, then any bond touching a cofactor, and
		// everything else is "other".
		if (ib.getMolecule1().getCategory() == Molecule.Category.PROTEIN && ib.getMolecule2().getCategory() == Molecule.Category.PROTEIN) {
			cn = CategoryName.PROTEIN_PROTEIN_INTERMOLECULAR_BONDS;
		} else if (ib.getMolecule1().getCategory() == Molecule.Category.COFACTOR || ib.getMolecule2().getCategory() == Molecule.Category.COFACTOR) {
			cn = CategoryName.COFACTOR_INTERMOLECULAR_BONDS;
		}		
		world.getCategory(cn, true).addChild(ib3);
		addProjectItem(ib, ib3);
		return ib3;
	}
	
	/** Add a new Project Item and remember that the map between ProjectItems and Object3D has changed.
	 * 
	 * @param pi the ProjectItem that is to be added
	 * @param o the Object3D that represents the same ProjectItem.
	 */
	private void addProjectItem(ProjectItem pi, ProjectItem3D o) {
		// One project item can map to several 3D objects, for example a protein's container plus
		// one object per chain. The color ID is taken from the object's own project item.
		if (!projectItemLookup.containsKey(pi)) {
			projectItemLookup.put(pi, new ArrayList<ProjectItem3D>());
		}
		if (o instanceof Molecule3D) {
			((Molecule3D) o).setColorID(o.getProjectItem().getVisualizationID());
		}
		projectItemLookup.get(pi).add(o);
		pi.addProjectItemChangedListener(this);
	}
	
	/** Adds a BindingPocket to a World
	 * 
	 * @param c the BindingPocket
	 * @param world the World to which it should be added
	 * @return the Object3D that represents the BindingPocket
	 */
	public BindingPocket3D addBindingPocketToWorld(BindingPocket c, World world) {
		BindingPocket3D obj = new BindingPocket3D(c.getName(), c);
		world.getCategory(CategoryName.BINDING_POCKET_CATEGORY, true).addChild(obj);
		addProjectItem(c, obj);
		return obj;
	}
	
	/** Adds a BindingSiteSetup to a world.
	 * 
	 * @param setup the BindingSiteSetup
	 * @param world the World to which it should be added
	 * @return the Object3D that represents the BindingSiteSetup
	 */
	private BindingSiteSetup3D addBindingSiteSetupToWorld(BindingSiteSetup setup, World world) {
		BindingSiteSetup3D obj = new BindingSiteSetup3D(setup);
		world.getProjectCategory().addChild(obj);
		addProjectItem(setup, obj);
		return obj;
	}
	
	/** Add an AtomGroup to a World
	 * 
	 * @param selection the AtomGroup that is to be added
	 * @param world the World to which it should be added
	 * @return the Object3D that represents the AtomGroup.
	 */
	private AtomGroup3D addAtomGroupToWorld(AtomGroup selection, World world) {
		AtomGroup3D obj = new AtomGroup3D(selection);
		world.getCategory(CategoryName.SELECTION_CATEGORY, true).addChild(obj);
		addProjectItem(selection, obj);
		// The quick style is set after the object is placed in its category.
		obj.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
		return obj;
	}
	
	private static List<Object3D> singletonObject3DList(Object3D o) {
		List<Object3D> objects = new ArrayList<>();
		objects.add(o);
		return objects;
	}
	
	/** Adds a ProteinChain to a World (actually a MultiChainMolecule)
	 * 
	 * @param mcm the MultiChainMolecule representing the Protein to which the chain belongs
	 * @param c the Chain that is to be added
	 * @param p the Protein to which the Chain belongs
	 * @param simpleModel whether the model should be shown as wireframe or not
	 * @return the Object3D representing the Chain within the MultiChainMolecule
	 *
	 */
	private Object3D addProteinChainToWorld(MultiChainMolecule mcm, Chain c, Protein p, boolean simpleModel) {
		ProteinChain3D obj = new ProteinChain3D(String.format("Chain %s", c.getIdentifier()), p, c);
		obj.setBackboneColorScheme(ColorScheme.RESIDUE_NUMBER);
		if (simpleModel) {
			obj.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
		} else {
			obj.setState(QuickStyle.BACKBONE, QuickStyleState.ON);
			obj.setState(QuickStyle.WIREFRAME, QuickStyleState.OFF);
		}
		
		
		mcm.addChild(obj);
		// Chains are registered under the protein, not the chain. removeProjectItem and
		// setObjectVisible on the protein therefore act on the container and all chains together.
		addProjectItem(p, obj);
		return obj;
	}
	
	/** Adds a NucleicChain to a World (actually a MultiChainMolecule)
	 * 
	 * @param mcm the MultiChainMolecule representing the Nucleic Acid to which the chain belongs
	 * @param nc the NucleicChain that is to be added
	 * @param na the NucleicAcid to which the chain belongs
	 * @param simpleModel whether the model should be shown as wireframe or not
	 * @return the Object3D representing the NucleicChain within the MultiChainMolecule
	 *
	 */
	private Object3D addNucleicChainToWorld(MultiChainMolecule mcm, NucleicChain nc, NucleicAcid na, boolean simpleModel) {
		NucleicAcidChain obj = new NucleicAcidChain("Chain " + nc.getName(), na, nc, nc.getAtomsCached(), nc.getBondsCached());
		obj.setBackboneColorScheme(ColorScheme.SECONDARY_STRUCTURE_OR_TYPE);
		if (simpleModel) {
			obj.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
		} else {
			obj.setState(QuickStyle.BACKBONE, QuickStyleState.ON);
			obj.setState(QuickStyle.WIREFRAME, QuickStyleState.OFF);
		}
		
		mcm.addChild(obj);
		addProjectItem(na, obj);
		return obj;
	}
	
	/**
	 * Adds a Protein to a world
	 * @param p the Protein to be added
	 * @param world the world where it should be added
	 * @param simpleModel whether the model is shown as wireframe or not
	 * @return the Object3D representing the Protein
	 *
	 */
	private List<Object3D> addProteinToWorld(Protein p, World world, boolean simpleModel) {
		List<Object3D> objects = new ArrayList<>();
		MultiChainMolecule mcm = new MultiChainMolecule(p);
		world.getCategory(CategoryName.PROTEIN_CATEGORY, true).addChild(mcm);
		objects.add(mcm);
		// The container is registered before its chains, so it comes first in the lookup list. Its
		// quick styles are set after the chains are added.
		addProjectItem(p, mcm);
		for (Chain c : p.getChains()) {
			Object3D o = addProteinChainToWorld(mcm, c, p, simpleModel);
			objects.add(o);
		}
		if (simpleModel) {
			mcm.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
		} else {
			mcm.setState(QuickStyle.BACKBONE, QuickStyleState.ON);
			mcm.setState(QuickStyle.WIREFRAME, QuickStyleState.OFF);
		}
		return objects;
	}
	
	/** Add a NucleicAcid to a World
	 * 
	 * @param na the NucleicAcid to be added
	 * @param world the World to which it should be added
	 * @param simpleModel whether the model should be shown as wireframe or not
	 * @return the Object3D representing the NucleicAcid
	 *
	 */
	private List<Object3D> addNucleicAcidToWorld(NucleicAcid na, World world, boolean simpleModel) {
		List<Object3D> objects = new ArrayList<>();
		MultiChainMolecule mcm = new MultiChainMolecule(na);
		world.getCategory(CategoryName.NUCLEIC_ACID_CATEGORY, true).addChild(mcm);
		objects.add(mcm);
		addProjectItem(na, mcm);
		for (NucleicChain nc : na.getChains()) {
			Object3D o = addNucleicChainToWorld(mcm, nc, na, simpleModel);
			objects.add(o);
		}
		if (simpleModel) {
			mcm.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
		} else {
			mcm.setState(QuickStyle.BACKBONE, QuickStyleState.ON);
			mcm.setState(QuickStyle.WIREFRAME, QuickStyleState.OFF);
		}
		return objects;
	}
	
	/** Add a Ligand to a world
	 * 
	 * @param l the Ligand to be added
	 * @param world the World where it is to be added
	 * @param simpleModel whether the model should be shown as wireframe or not
	 * @return the Object3D representing the Ligand
	 *
	 */
	private List<Object3D> addLigandToWorld(Ligand l, World world, boolean simpleModel) {
		// Simplification only turns wireframe on; otherwise the Molecule3D keeps its own default
		// style.
		Molecule3D obj = new Molecule3D(l, this.project);						
		if (simpleModel) {
			obj.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
		}
		world.getCategory(CategoryName.LIGAND_CATEGORY, true).addChild(obj);
		addProjectItem(l, obj);


		return singletonObject3DList(obj);
	}


	/** Add a Pose to a world
	 * 
	 * @param p the Pose to be added
	 * @param world the World to which it should be added
	 * @param simpleModel whether the model should be shown as wireframe or not
	 * @return the Object3D representing the Pose
	 *
	 */
	private List<Object3D> addPoseToWorld(Pose p, World world, boolean simpleModel) {
		Molecule3D obj = new Molecule3D(p, this.project);
		if (simpleModel) {
			obj.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
		}
		world.getCategory(CategoryName.POSE_CATEGORY, true).addChild(obj);
		addProjectItem(p, obj);
		return singletonObject3DList(obj);
	}
	
	/** Add a Cofactor to a world
	 * 
	 * @param m the Cofactor to be added
	 * @param world the World to which it should be added
	 * @return the Object3D representing the Cofactor
	 *
	 */
	private List<Object3D> addCofactorToWorld(Molecule m, World world) {
		Molecule3D obj = new Molecule3D(m, this.project);
		world.getCategory(CategoryName.COFACTOR_CATEGORY, true).addChild(obj);
		addProjectItem(m, obj);
		return singletonObject3DList(obj);
	}
	
	/** Add a water molecule to a world
	 * 
	 * @param m the water Molecule to be added
	 * @param world the World to which it should be added
	 * @return the Object3D representing the water Molecule
	 *
	 */
	private List<Object3D> addWaterMoleculeToWorld(Molecule m, World world) {
		Molecule3D obj = new Molecule3D(m, this.project);
		world.getCategory(CategoryName.WATER_MOLECULE_CATEGORY, true).addChild(obj);
		addProjectItem(m, obj);
		return singletonObject3DList(obj);
	}

	/**
	 * Items added one at a time always get the non-simplified styles, whatever the project counts.
	 * Pose is tested before Ligand, so an object that is both is handled as a pose. A molecule
	 * that is neither cofactor nor water reaches the assert, and with assertions disabled null is
	 * returned.
	 */
	public List<Object3D> addProjectItemToWorld(ProjectItem m, World w) {
		if (m instanceof Protein) {
			return addProteinToWorld((Protein)m, w, false);
		} else if (m instanceof NucleicAcid) {
			return addNucleicAcidToWorld((NucleicAcid)m, w, false);
		} else if (m instanceof Pose) {
			return addPoseToWorld((Pose)m, w, false);
		} else if (m instanceof Ligand) {
			return addLigandToWorld((Ligand)m, w, false);
		} else if (m instanceof Molecule mm) {
            if (mm.getCategory() == Molecule.Category.COFACTOR) {
				return addCofactorToWorld(mm, w);
			}
			if (mm.getCategory() == Molecule.Category.WATER) {
				return addWaterMoleculeToWorld(mm, w);
			}
			assert false;
		} else if (m instanceof IntermolecularBond ib) {
            return singletonObject3DList(addIntermolecularBond(ib, w));
		} else if (m instanceof BindingPocket c) {
            return singletonObject3DList(addBindingPocketToWorld(c, w));
		} else if (m instanceof BindingSiteSetup b) {
            return singletonObject3DList(addBindingSiteSetupToWorld(b, w));
		} else if (m instanceof AtomGroup s) {
            return singletonObject3DList(addAtomGroupToWorld(s, w));
		} else {
			assert false : "Unknown Project Item type";			
		}
		return null;
	}
	
	/**
	 * Get the Object 3D items corresponding to a Molecule
	 * @param m the Molecule whose representation should be returned
	 * @return the Object3D items corresponding to the parameter m
	 */
	public List<ProjectItem3D> getProjectItem3DsforMolecule(Molecule m) {
		// Unknown molecules give null here, while getProjectItem3D gives an empty list. Both
		// return the lookup's own list, so changes made by the caller change the lookup.
		if (!projectItemLookup.containsKey(m)) {
			return null;
		} else {
			return projectItemLookup.get(m);
		}
	}
	
	/**
	 * Get the Object3D items corresponding to a ProjectItem
	 * @param m the ProjectItem whose representation should be returned
	 * @return the Object3D items corresponding to the parameter m
	 */
	public List<ProjectItem3D> getProjectItem3D(ProjectItem m) {
		if (!projectItemLookup.containsKey(m)) {
			return Collections.emptyList();
		} else {
			return projectItemLookup.get(m);
		}
	}

	/** Update a Molecule that has already been added to a World.
	 * 
     * @param m the Molecule to be updated
	 * @param w the World in which it is contained
	 * @param includeContext whether the context for the Molecule (its local
     * surroundings) should be included in the update
	 */
	public void updateMolecule(Molecule m, World w, boolean includeContext) {
		// Visibility caches are cleared before the objects are rebuilt. With includeContext, the
		// surface, backbone and labels are refreshed before updateMolecule(true). Only
		// MAJOR_PARTS_CHANGED passes true.
		if (!projectItemLookup.containsKey(m)) {
			Logger.clcWarn("Molecule not found in cache - we don't know this molecule!");
			assert false;
		} else {
			w.getAtomVisibilityManager().clearCaches();
			List<ProjectItem3D> l = projectItemLookup.get(m);
			for (ProjectItem3D o: l) {
				if (o instanceof Molecule3D mol) {
                    if (includeContext) {
						mol.updateMolecularSurface();
						if (mol instanceof AbstractMoleculeChain) {
							((AbstractMoleculeChain)mol).updateBackbone();
						}
                        
                        mol.updateLabels();
					}
					mol.updateMolecule(true);
					o.setDirty();					
				} else {
					o.setDirty();
				}
			}			
		}
	}
	
	/** Updates the selections in a World once a Molecule has been changed.
	 * 
	 * @param m the Molecule that has been changed
	 * @param w the World where it is situated
	 * @param mce the MoleculeChangedEvent that described the change
	 */
	public void updateSelections(Molecule m, World w, MoleculeChangedEvent mce) {
        // Two groups are checked: the current selections and the AtomGroup objects in
        // SELECTION_CATEGORY. A selection is deleted when its update reports that it should be
        // removed.
        if (w.getSelectionsCategory() == null) return;
        for (Object3D o: w.getSelectionsCategory()) {
			updateSelectionAfterMoleculeChange(mce, o);
		}
		Category c = w.getCategory(CategoryName.SELECTION_CATEGORY, false);
		if (c != null) {
			for (Object3D o: c) {
				updateSelectionAfterMoleculeChange(mce, o);
			}
		}

	}

	private void updateSelectionAfterMoleculeChange(MoleculeChangedEvent mce, Object3D o) {
		if (o instanceof Selection3D s3d) {
			boolean remove = s3d.updateMolecule(mce);			
			if (remove) {
				o.delete();
				emitObjectChanged(new ObjectChangedEvent(o, ChangeType.REMOVED, false));					
			}
		}
		// This marks the viewer dirty for every object visited, not only for selections.
		structureViewer.setDirty();					
	}
	
	/** Remove a ProjectItem from a particular World
	 * 
	 * @param pi the ProjectItem to be removed
	 * @param w the World from which to remove it
	 * @return the Object3D representations of the ProjectItem that were removed.
	 */
	
	public List<ProjectItem3D> removeProjectItem(ProjectItem pi, World w) {
		if (!projectItemLookup.containsKey(pi)) {
			Logger.clcWarn("Project Item not found in cache - we don't know this project item: " + pi);
			assert false;
			return new ArrayList<>();
		} else {
			List<ProjectItem3D> l = projectItemLookup.get(pi);
			// The entry leaves the lookup before the objects are deleted, so listeners reacting to
			// REMOVED no longer find it.
			projectItemLookup.remove(pi);
			for (ProjectItem3D o: l) {
				o.delete();
				emitObjectChanged(new ObjectChangedEvent(o, ChangeType.REMOVED, false));					
			}
						
			pi.removeProjectItemChangedListener(this);			
			return l;
		}
	}
	
	/** Remove a NucleicChain from a NucleicAcid
	 * 
	 * @param na the NucleicAcid from which to remove the NucleicChain
	 * @param nc the NucleicChain to remove
	 */
	public void removeNucleicAcidChain(NucleicAcid na, NucleicChain nc) {
		// na must already be in the lookup. Matches are collected first and removed after the
		// loop, because removing during a for-each over the same list would throw.
		List<ProjectItem3D> l = projectItemLookup.get(na);
		List<ProjectItem3D> found = new ArrayList<>();
		for (ProjectItem3D o: l) {
			if (o instanceof NucleicAcidChain nac) {
                if (nac.getNucleicChain() == nc) {
					o.delete();
					found.add(o);
				}
			}
		}
		for (Object3D o: found) {
			l.remove(o);
		}
					
	}
	
	/** Add a NucleicChain to a NucleicAcid
	 * 
	 * @param na the NucleicAcid to which to add the NucleicChain
	 * @param nc the NucleicChain to add
	 * @return the Object3D representations changed
	 */
	public List<ProjectItem3D> addNucleicAcidChain(NucleicAcid na, NucleicChain nc) {
		List<ProjectItem3D> l = projectItemLookup.get(na);
		List<ProjectItem3D> found = new ArrayList<>();
		for (ProjectItem3D o: l) {
			if (o instanceof MultiChainMolecule mcm) {
                // Only the first MultiChainMolecule found receives the chain.
                // addNucleicChainToWorld registers the new chain object in the lookup.
                Object3D o3d = addNucleicChainToWorld(mcm, nc, na, false);
				emitObjectChanged(new ObjectChangedEvent(o3d, ChangeType.ADDED, false));
				break;
			}
		}
		return found;
	}
	
	/** Add a Chain to a Protein
	 * 
	 * @param p the Protein to which it should be added
	 * @param c the Chain to add
	 * @return the Object3D representations changed
	 */
	public List<Object3D> addProteinChain(Protein p, Chain c) {		
		List<ProjectItem3D> l = projectItemLookup.get(p);
		List<Object3D> found = new ArrayList<>();
		for (Object3D o: l) {
			if (o instanceof MultiChainMolecule mcm) {
                Object3D o3d = addProteinChainToWorld(mcm, c, p, false);
				emitObjectChanged(new ObjectChangedEvent(o3d, ChangeType.ADDED, false));
				break;
			}
		}
		return found;
	}
	
	/** Remove a Chain from a Protein
	 * 
	 * @param p the Protein from which to remove the Chain
	 * @param c the Chain to remove
	 */
	public void removeProteinChain(Protein p, Chain c) {
		List<ProjectItem3D> l = projectItemLookup.get(p);
		List<Object3D> found = new ArrayList<>();
		for (Object3D o: l) {
			if (o instanceof ProteinChain3D pc) {
                if (pc.getProteinChain() == c) {
					o.delete();
					found.add(o);
				}
			}
		}
		for (Object3D o: found) {
			l.remove(o);
		}
					
	}
	
	@Override
	public void eventReceived(ProjectItemChangedEvent pice) {
		// A null world means the viewer has been closed, so the event is dropped.
		if (structureViewer.getWorld() == null) {
			Logger.dev("Ignoring event. This viewer has been closed down.");
		} else {
			structureViewer.getWorld().getAtomVisibilityManager().clearCaches();
			if (pice instanceof MoleculeChangedEvent mce) {
                // Chain add and remove events are matched before the generic change types. They
                // update without context and leave selections alone. Other change types only mark
                // the viewer dirty.
                if (mce instanceof NucleicChainRemoved nucleicChainRemoved) {
                    removeNucleicAcidChain(nucleicChainRemoved.getNucleicAcid(), nucleicChainRemoved.getNucleicChain());
					updateMolecule(mce.getMolecule(), structureViewer.getWorld(), false);
				} else if (mce instanceof ProteinChainRemovedEvent proteinChainRemoved) {
                    removeProteinChain(proteinChainRemoved.getProtein(), proteinChainRemoved.getChain());
					updateMolecule(mce.getMolecule(), structureViewer.getWorld(), false);
				} else if (mce instanceof NucleicChainAdded nucleicChainAdded) {
                    addNucleicAcidChain(nucleicChainAdded.getNucleicAcid(), nucleicChainAdded.getNucleicChain());
					updateMolecule(mce.getMolecule(), structureViewer.getWorld(), false);
				} else if (mce instanceof ProteinChainAddedEvent proteinChainAdded) {
                    addProteinChain(proteinChainAdded.getProtein(), proteinChainAdded.getChain());
					updateMolecule(mce.getMolecule(), structureViewer.getWorld(), false);
				} else if (mce.getChangeType() == MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED) {
					updateMolecule(mce.getMolecule(), structureViewer.getWorld(), false);
					updateSelections(mce.getMolecule(), structureViewer.getWorld(), mce);
				} else if (mce.getChangeType() == MoleculeChangedEvent.ChangeType.MAJOR_PARTS_CHANGED) {
					updateMolecule(mce.getMolecule(), structureViewer.getWorld(), true);
					updateSelections(mce.getMolecule(), structureViewer.getWorld(), mce);
				}
			} else if (pice instanceof ProjectItemRenamedEvent pire) {
                // The renamed item must be in the lookup, or iterating over l throws.
                List<ProjectItem3D> l = projectItemLookup.get(pire.getProjectItem());
				for (ProjectItem3D o: l) {
					o.updateName();
					emitObjectChanged(new ObjectChangedEvent(o, ChangeType.CHANGED, false));
				}
			}
			
			structureViewer.setDirty();
		}
	}
	
	/**
	 * Adds an object to the Project category and the world
	 * @param obj the object to be added
	 */
	public void addObjectToProjectCategory(Object3D obj) {
		structureViewer.getWorld().getProjectCategory().addChild(obj);
		
		emitObjectChanged(new ObjectChangedEvent(obj, ChangeType.ADDED, false));
	}

	public void newProjectLoaded(Project p) {
		// The world is cleared before the project is added, so append=false starts from an empty
		// world. The pivot moves only when a bounding box exists, which may not be the case for an
		// empty project.
		structureViewer.clearWorld();
		addProjectToWorld(p, structureViewer.getWorld(), false);
		emitObjectChanged(new NewProjectChange(p));
		structureViewer.clearSelection(true);
		BoundingBox boundingBox = structureViewer.getWorld().getBoundingBox(false);
        if (boundingBox != null) structureViewer.setPivot(boundingBox.getCenter());
		structureViewer.setTranslation(Vector3.ZERO);
		structureViewer.getWorld().setName(p.getName());
	}
	
	@Override
	public void projectChanged(ProjectChangedEvent pce) {
		World w = structureViewer.getWorld();
		assert w != null : String.format("World is null in projectChanged(%s) for %s in %s", pce, project, structureViewer);
		w.getAtomVisibilityManager().clearCaches();
		switch (pce.getChangeType()) {
			case PROJECT_LOADED -> {
                newProjectLoaded(pce.getProject());
            }
			case PROJECT_ITEM_ADDED -> {
                List<Object3D> mols = addProjectItemToWorld(pce.getAffectedProjectItem(), w);
                for (Object3D o: mols) {
                    if(o instanceof Molecule3D){
                        ((Molecule3D) o).setColorID (((Molecule3D) o).getProjectItem().getVisualizationID());
                    }
                    // addIntermolecularBond can return null, which arrives here as a one-element
                    // list holding null. The instanceof test above is false for null, so only the
                    // emit needs this guard.
                    if (o == null) continue;
                    emitObjectChanged(new ObjectChangedEvent(o, ChangeType.ADDED, false));
                }
            }
			case PROJECT_ITEM_REMOVED -> {
                removeProjectItem(pce.getAffectedProjectItem(), w);
				// Removing a molecule prunes selections by replaying it as an atoms-or-bonds
				// change.
				if (pce.getAffectedProjectItem() instanceof Molecule) {
					Molecule m = (Molecule)pce.getAffectedProjectItem();
					updateSelections(m, structureViewer.getWorld(), 
							new MoleculeChangedEvent(m, MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED));
				}
			}
			default -> {
				assert false;
			}
		}
		structureViewer.setDirty();
	}
	
	/**
	 * Registers this assembler as a listener for changes to the given Project.
	 */
	public void setProject(Project p) {
		// This only registers the listener. The project field is set by addProjectToWorld.
		p.addProjectChangedListener(this);		
	}	

    public Project getProject() {
		return project;
	}
	
    /** Informs the assembler that the selection model has changed.
	 * 
	 */
    public void selectionChanged() {
		World w = structureViewer.getWorld();
        // An empty selection deletes any existing Selection3D. A Selection3D already marked for
        // delete is treated as absent, and a fresh one is created. For a live selection, CHANGED
        // is emitted before its contents are replaced below.
        Selection3D s = w.getCurrentSelection3D(false);
        if (s != null) {
            if (structureViewer.getCurrentSelection().isEmpty()) {
                w.clearCurrentSelection3D();                
                s.delete();
                structureViewer.setDirty();
                s = null;
            } else {
				if (!s.isMarkedForDelete()) {
					emitObjectChanged(new ObjectChangedEvent(s, ChangeType.CHANGED, true));
				} else {
                    s = null;                    
                }
            }
            
        }
        if (s == null) {
            // With no selection at all, the event source is the assembler itself, not a
            // Selection3D.
            if (structureViewer.getCurrentSelection().isEmpty()) {
                emitObjectChanged(new SelectionChangedEvent(this));
            } else {
                w.clearCurrentSelection3D();
                s = w.getCurrentSelection3D(true);
                s.setSelection(structureViewer.getCurrentSelection());
                emitObjectChanged(new ObjectChangedEvent(s, ChangeType.ADDED, true));
				
                 
            }
        } else {
            s.setSelection(structureViewer.getCurrentSelection());
        }
        if (s != null) {
            s.setVisible(true);
			emitObjectChanged(new SelectionChangedEvent(s));
		}
		
                
    }
	
	/** Add a Molecule to the Guest category in the World.
	 * 
	 * @param owner The parent object of the molecule, may be null. 
	 * @param m the Molecule to be added
	 * @param name the name of the category to which the Molecule should be added
	 * @param showHydrogenBonds whether H-bonds should be shown between the added molecule
	 *  and the molecules in the Project
     * @param showNearbyAtoms If true, show steric neighbours rather than only hydrogen bond neighbours.
	 * @return the Object3D representing the Molecule
	 *
	 */
	public List<Object3D> addMoleculeToGuestCategory(ClcObject owner, Molecule m, String name, boolean showHydrogenBonds, boolean showNearbyAtoms) {
		World world = structureViewer.getWorld();
		Molecule3D obj = new Molecule3D(m, this.project);
        obj.setOwner(owner);
        // Interaction lines are built only when H-bonds or nearby atoms are requested. Both use
        // the project's binding-site caches.
        if (showHydrogenBonds || showNearbyAtoms) {
            Interactions3D i3d = Interactions3D.create(obj,
                    project.getBindingSiteHydrogenBondCache(),
                    project.getBindingSiteStericCache(),
                    showHydrogenBonds ? HydrogenBondLines.INCLUDE : HydrogenBondLines.EXCLUDE,
                    showNearbyAtoms ? NearbyAtoms.STERIC_NEIGHBORS : NearbyAtoms.HYDROGEN_NEIGHBORS,
                    null);
            obj.setHydrogenBonds3D(i3d);
        }
		// With the threshold 500, a guest with 501 atoms is drawn as wireframe and one with 500 as
		// ball-and-stick.
		if (m.getAtoms().size() > GUEST_WIREFRAME_THRESHOLD) {
            obj.setState(QuickStyle.WIREFRAME, QuickStyleState.ON);
        } else {
            obj.setState(Object3D.QuickStyle.BALL_AND_STICK, Object3D.QuickStyleState.ON);
        }
        world.getGuestCategory(name, true).addChild(obj);

		addProjectItem(m, obj);
        // This runs after addProjectItem so that the table row replaces the color ID set there.
        if (owner instanceof DockingResultsTable drt) {
            obj.setColorID(drt.getRowForMolecule(m));
        }
		emitObjectChanged(new ObjectChangedEvent(obj, ChangeType.ADDED, true));	
		obj.setVisible(true);
		structureViewer.setDirty();
		
		return singletonObject3DList(obj);
	}
	
	/** Remove a Molecule from the Guest category in the World.
	 * 	
	 * @param m the Molecule to be removed
	 * @param name the name of the category from which the Molecule should be removed
	 *
	 */
	public void removeMoleculeFromGuestCategory(Molecule m, String name) {
		World world = structureViewer.getWorld();
		// This removes every 3D object of m, not only the one in the named guest category.
		removeProjectItem(m, world);
		updateSelections(m, structureViewer.getWorld(), 
				new MoleculeChangedEvent(m, MoleculeChangedEvent.ChangeType.ATOMS_OR_BONDS_CHANGED));
	}
	
	/** Select all Molecules in the Guest category in the World.
	 * 
	 * @param name the name of the category to select
	 *
	 */
	public void selectGuestCategory(String name) {
		World world = structureViewer.getWorld();
		Category guestCategory = world.getGuestCategory(name, false);
		if (guestCategory != null) {
			emitObjectChanged(new ObjectChangedEvent(guestCategory, ChangeType.NEW_SELECTION,true));			
		}
	}
	

	/**
	 * Selects default styles for the project items in the current project, and set those styles.
	 */
	public void setDefaultProjectItemStates() {
        // Default states start visible. Molecules use the per-type defaults, selections use
        // wireframe and element coloring, and other objects get no quick styles.
        Map<Integer, ProjectItem3D> projectItems = getProjectItemsMap();
        List<ProjectItemState> states = new ArrayList<>();
		DefaultColorSchemes dcs = new DefaultColorSchemes();

		boolean simplifyLigands = project.getLigands().size() > SMALL_MOLECULES_THRESHOLD;
		boolean simplifyPoses = project.getPoses().size() > SMALL_MOLECULES_THRESHOLD;
		boolean simplifyProteins = project.getProteinChainCount() > MACRO_MOLECULES_THRESHOLD;
		boolean simplifyNA = project.getNucleicAcidChainCount() > MACRO_MOLECULES_THRESHOLD;
        for (Map.Entry<Integer, ProjectItem3D> g: projectItems.entrySet()) {
            ProjectItem3D pi3d = g.getValue();
            ProjectItem pi = pi3d.getProjectItem();
			
			Set<QuickStyle> enabledQuickStyles = EnumSet.noneOf(QuickStyle.class);
            pi3d.setDirty();
			
			ColorScheme cs = ColorScheme.ELEMENT;
			if (pi3d instanceof Molecule3D) {
                Molecule3D m3d = (Molecule3D)pi3d;
                Molecule m = m3d.getMolecule();
				cs = getDefaultStyle(dcs, simplifyLigands, simplifyPoses, simplifyProteins, simplifyNA, enabledQuickStyles, cs, m);
			} else if (pi3d instanceof Selection3D) {
				
				enabledQuickStyles.add(QuickStyle.WIREFRAME);
			}
			ProjectItemState ps = new ProjectItemState(pi.getVisualizationID(), true, enabledQuickStyles);
			ps.setAtomColor(cs);
			states.add(ps);
		}
		setProjectItemStates(states);
	}

	/**
	 * This fills enabledQuickStyles in place and returns the color scheme. When m is null, cs
	 * comes back unchanged and BALL_AND_STICK is enabled. For proteins and nucleic acids the
	 * earlier choice is cleared and replaced. The thresholds are strict: 200 ligands keep
	 * ball-and-stick and 201 switch to wireframe; 64 protein chains keep backbone and 65 switch to
	 * wireframe.
	 */
	public static ColorScheme getDefaultStyle(DefaultColorSchemes dcs, boolean simplifyLigands, boolean simplifyPoses, boolean simplifyProteins, boolean simplifyNA, Set<QuickStyle> enabledQuickStyles, ColorScheme cs, Molecule m) {
		if (m instanceof Ligand && simplifyLigands) {
			enabledQuickStyles.add(QuickStyle.WIREFRAME);
		} else if (m instanceof Pose && simplifyPoses) {
			enabledQuickStyles.add(QuickStyle.WIREFRAME);
		} else {
			enabledQuickStyles.add(QuickStyle.BALL_AND_STICK);
		}
		if (m != null) {
			cs = dcs.getColorScheme(m);
			if (m instanceof Protein) {
				enabledQuickStyles.clear();
				if (simplifyProteins) {
					enabledQuickStyles.add(QuickStyle.WIREFRAME);
				} else {
					enabledQuickStyles.add(QuickStyle.BACKBONE);
				}
			} else if (m instanceof NucleicAcid) {
				enabledQuickStyles.clear();
				if (simplifyNA) {
					enabledQuickStyles.add(QuickStyle.WIREFRAME);
				} else {
					enabledQuickStyles.add(QuickStyle.BACKBONE);
				}
			}
		}
		return cs;
	}
	
	/** Gets the default project item states
	 * 
	 * @param project the project to be examined
	 * @return the default states for the visualization project items of the project
	 */
	public static List<ProjectItemState> getDefaultProjectItemStates(Project project) {
		return getDefaultProjectItemStates(project, project.getVisualizationProjectItems());
	}

	/**
	 * Chains take the defaults of their parent molecule. The simplification flags are computed
	 * from the whole project, not from projectItems.
	 */
	public static List<ProjectItemState> getDefaultProjectItemStates(Project project, List<? extends ProjectItem> projectItems) {
		List<ProjectItemState> states = new ArrayList<>();
		DefaultColorSchemes dcs = new DefaultColorSchemes();

		boolean simplifyLigands = project.getLigands().size() > SMALL_MOLECULES_THRESHOLD;
		boolean simplifyPoses = project.getPoses().size() > SMALL_MOLECULES_THRESHOLD;
		boolean simplifyProteins = project.getProteinChainCount() > MACRO_MOLECULES_THRESHOLD;
		boolean simplifyNA = project.getNucleicAcidChainCount() > MACRO_MOLECULES_THRESHOLD;
        for (ProjectItem pi: projectItems) {

			Set<QuickStyle> enabledQuickStyles = EnumSet.noneOf(QuickStyle.class);

			ColorScheme cs = ColorScheme.ELEMENT;
			if (pi instanceof Molecule) {
				Molecule m = (Molecule) pi;
				cs = getDefaultStyle(dcs, simplifyLigands, simplifyPoses, simplifyProteins, simplifyNA, enabledQuickStyles, cs, m);
			} else if (pi instanceof Chain) {
				Molecule m = ((Chain)pi).getParent();
				cs = getDefaultStyle(dcs, simplifyLigands, simplifyPoses, simplifyProteins, simplifyNA, enabledQuickStyles, cs, m);
			} else if (pi instanceof NucleicChain) {
				Molecule m = ((NucleicChain)pi).getParent();
				cs = getDefaultStyle(dcs, simplifyLigands, simplifyPoses, simplifyProteins, simplifyNA, enabledQuickStyles, cs, m);
			} else if (pi instanceof AtomGroup) {
				enabledQuickStyles.add(QuickStyle.WIREFRAME);
			}
			ProjectItemState ps = new ProjectItemState(pi.getVisualizationID(), true, enabledQuickStyles);
			ps.setAtomColor(cs);
			states.add(ps);
		}
		return states;
	}
	
	
	/** Gets the states for the current ProjectItem in the 3D view.
	 * 
	 * @return the states
	 */
	public List<ProjectItemState> getProjectItemStates() {
		Map<Integer, ProjectItem3D> projectItems = getProjectItemsMap();
        List<ProjectItemState> states = new ArrayList<>();    
        for (Map.Entry<Integer, ProjectItem3D> g: projectItems.entrySet()) {
            ProjectItem3D pi3d = g.getValue();
            ProjectItem pi = pi3d.getProjectItem();
			Set<QuickStyle> enabledQuickStyles = pi3d.getEnabledQuickStyles();
			
			ColorScheme cs = null;
			if (pi3d instanceof ColorSchemeSupport) {
				cs = ((ColorSchemeSupport)pi3d).getColorScheme();
			}
			
			ColorScheme bc = null;
			if (pi3d instanceof BackboneColorSchemeSupport) {
				bc = ((BackboneColorSchemeSupport)pi3d).getBackboneColorScheme();
			}
			
			ColorScheme scs = null;
			if (pi3d instanceof SurfaceColorSchemeSupport) {
				scs = ((SurfaceColorSchemeSupport)pi3d).getSurfaceColorScheme();
			}
			
			ColorScheme lcs = null;
			if (pi3d instanceof LabelColorSupport) {
				Vector3 c = ((LabelColorSupport)pi3d).getLabelColor();
				if (c != null) {
					// The label color is wrapped as a custom scheme. On the way back only
					// getCustomColor is read, so only custom colors round-trip.
					lcs = ColorScheme.createCustom(Vector3.toColor(c));
				}
			}
			
			
			ColorScheme hc = null;
			if (pi3d instanceof HydrogenBondColorSupport) {
				Vector3 c = ((HydrogenBondColorSupport)pi3d).getHydrogenBondColor();
				if (c != null) {
					hc = ColorScheme.createCustom(Vector3.toColor(c));
				}
			}

			
			
			
			// A null scheme marks a capability the object does not support. setProjectItemStates
			// ignores null schemes, so reading states and writing them back leaves those parts
			// unchanged.
			ProjectItemState ps = new ProjectItemState(pi.getVisualizationID(), pi3d.isVisible(), enabledQuickStyles);
			ps.setAtomColor(cs).setBackboneColor(bc).setSurfaceColor(scs).setLabelColor(lcs).setHydrogenBondColor(hc);
			
			if (pi3d instanceof SurfaceColorSchemeSupport) {
				ps.setSurfaceAlpha(((SurfaceColorSchemeSupport) pi3d).getSurfaceAlpha()); 
			}
			
			// The map skips key ID 0, but in the multi-object case the key is the object's own
			// item ID, so 0 can still reach this point. It is only logged, and the state is still
			// added.
			if (pi.getVisualizationID() == 0) {
				Logger.clcWarn("Unset visualization ID: "+pi);
			}
			states.add(ps);
		}
		return states;
	}
	
	
	/** Set the states for the current ProjectItem in the 3D view.
	 */
	public void setProjectItemStates(List<ProjectItemState> pss) {
		Map<Integer, ProjectItem3D> visualizationIDLookup = getProjectItemsMap();
		
		Set<Integer> foundItems = new HashSet<>();

		for (ProjectItemState s : pss) {
			int id = s.getVisualizationID();
			if (visualizationIDLookup.containsKey(id)) {
				ProjectItem3D pi = visualizationIDLookup.get(id);
				foundItems.add(id);
				// The ID is recorded in foundItems before this skip, so the sweep at the end does
				// not hide the container.
				if (pi instanceof MultiChainMolecule) {
					// For MultiChainMolecule the chains carry the states.
					continue;
				}
				// Quick styles are cleared first, so a state replaces the item's styles rather
				// than merging with them. A state whose quick styles are null leaves the item with
				// none enabled.
				pi.clearQuickStyleStates();
				pi.setVisible(s.isVisible());
				if (s.getScheme() != null && pi instanceof ColorSchemeSupport) {
					((ColorSchemeSupport) pi).setColorScheme(s.getScheme());
				}
				if (s.getBackboneColorScheme() != null && pi instanceof BackboneColorSchemeSupport) {
					((BackboneColorSchemeSupport) pi).setBackboneColorScheme(s.getBackboneColorScheme());
				}
				if (s.getSurfaceColorScheme() != null && pi instanceof SurfaceColorSchemeSupport) {
					((SurfaceColorSchemeSupport) pi).setSurfaceColorScheme(s.getSurfaceColorScheme());
					// Alpha is only applied together with a non-null surface scheme. It is
					// narrowed to float.
					double alpha = s.getSurfaceAlpha();
					((SurfaceColorSchemeSupport) pi).setSurfaceAlpha((float)alpha);
				}
				if (s.getLabelColorScheme() != null && pi instanceof LabelColorSupport) {
					Vector3 customColor = s.getLabelColorScheme().getCustomColor();
					if (customColor != null) {
						((LabelColorSupport) pi).setLabelColor(customColor);
					}
				}
				if (s.getHydrogenBondColorScheme() != null && pi instanceof HydrogenBondColorSupport) {
					Vector3 customColor = s.getHydrogenBondColorScheme().getCustomColor();
					if (customColor != null) {
						((HydrogenBondColorSupport) pi).setHydrogenBondColor(customColor);
					}
				}
				if (s.getQuickStyles() != null) {
					for (QuickStyle qs: s.getQuickStyles()) {
						pi.setState(qs, Object3D.QuickStyleState.ON);
					}
				}
			} else {
				Logger.dev("Could not apply style for " + id);
			}
		}
		// Any mapped item whose ID appears in no state is hidden. An empty list therefore hides
		// every item in the map.
		for (Entry<Integer, ProjectItem3D> e : visualizationIDLookup.entrySet()) {
			if (!foundItems.contains(e.getKey())) {
				e.getValue().setVisible(false);
			}
		}
		structureViewer.setDirty();
	}

	private Map<Integer, ProjectItem3D> getProjectItemsMap() {
		// The result maps visualization ID to one 3D object, so items with several objects keep at
		// most one entry per ID.
		Iterator<Entry<ProjectItem, ArrayList<ProjectItem3D>>> it = projectItemLookup.entrySet().iterator();
		Map<Integer, ProjectItem3D> visualizationIDLookup = new HashMap<>();
		while (it.hasNext()) {					
			Entry<ProjectItem, ArrayList<ProjectItem3D>> e = it.next();
			int visualizationID = e.getKey().getVisualizationID();
			// Because ID 0 entries are left out, setProjectItemStates can neither restyle them nor
			// hide them.
			if (visualizationID == 0) {
				continue; // items without a visualization ID are skipped
			}
			ArrayList<ProjectItem3D> items = e.getValue();
			
			// Items with a single 3D object are keyed by the map key's ID. Items with several
			// objects, such as a protein's container and chains, are keyed by each object's own
			// project item ID. When two objects share an ID, the later one in the list overwrites
			// the earlier. Guest objects never enter this map, so their styles are neither read
			// nor applied, and setProjectItemStates never hides them.
			if (items.size() == 1) {			
				if (!items.get(0).isGuestObject()) {
					visualizationIDLookup.put(visualizationID, items.get(0));	
				}
			} else {
				for (ProjectItem3D p3d: items) {
					if (!p3d.isGuestObject()) {
						visualizationIDLookup.put(p3d.getProjectItem().getVisualizationID(), p3d);
					}
				}
			}
		}
		return visualizationIDLookup;
	}

	
}
