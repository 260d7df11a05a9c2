/*
 * Finds atoms near a query (a set of atoms, binding pocket points, or polar atoms) using spatial
 * grids, and stores chosen atoms as project atom groups. The getNearby methods ask a UniformGrid
 * for candidates within a radius, keep those that pass an exact squared-distance test or a
 * hydrogen-bond test, then widen the hits according to AtomContext. findAtoms builds query lists
 * from the objects in a World. The two interaction methods also write into collections the caller
 * passes in: bond lines in an Interactions3D, dependent project items and bonded atoms. Both
 * addAtomGroup methods add an AtomGroup through ProjectFacade, or show a dialog and return null.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.AtomGroup;
import com.zalvevio.api.structure.base.datatypes.BindingPocket;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.SelectableAtom;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.HydrogenBondUtils;
import com.zalvevio.api.structure.base.utils.UniformGrid;
import com.zalvevio.api.structure.viewer.objects.AtomContainer;
import com.zalvevio.api.structure.viewer.objects.BindingPocket3D;
import com.zalvevio.api.structure.viewer.objects.Interactions3D;
import com.zalvevio.api.structure.viewer.objects.Molecule3D;
import com.zalvevio.api.structure.viewer.objects.Object3D;
import com.zalvevio.api.structure.viewer.objects.Selection3D;
import com.zalvevio.api.structure.viewer.objects.World;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SelectionTools {
    /**
     * Used both as the grid query radius and as the exact cutoff. The cutoff compares squared
     * distances, so the test is against 25.0 and needs no square root.
     */
    private static final double STERIC_INTERACTION_THRESHOLD = 5.0;
    /**
     * Same value as the steric threshold, but applied to distances from pocket points rather than
     * from atoms.
     */
    private static final double BINDING_SITE_INTERACTION_THRESHOLD = 5.0;

    /**
     * Chooses the widening step of the getNearby methods: RESIDUES replaces each hit with its atom
     * neighborhood (extractLocalContext), while NONE keeps the hits and adds their hydrogens
     * (createHydrogenExpandedSet).
     */
    public enum AtomContext {NONE, RESIDUES}

    /**
     * Creates an atom group from the current selection.
     *
     * @param title        the title of the group
     * @param project      the project
     * @param selection    the selection
     * @param selectResidues specify whether the whole residues should be added
     * @return the atom group if successful, otherwise null
     */
    public static AtomGroup addAtomGroupFromCurrentSelection(String title, Project project, Selection3D selection, boolean selectResidues) {
        // Checked before anything is built. The rejection returns null with nothing added to the
        // project, so callers must handle null.
        if (selection.containsGuestAtoms()) {
            ClcMessages.showWarning(WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                    "Not possible to create custom atom group, since the selection contains atoms from a molecule not in the current project.",
                    "Could not create atom group");
            return null;
        }

        // selectResidues is passed straight to the selection, which decides how far to widen the
        // atoms.
        List<MoleculeAtom> as = selection.getMoleculeAtoms(selectResidues);
        AtomGroup atomGroup = new AtomGroup(as, title);

        ProjectFacade facade = new ProjectFacade(project, WorkbenchManager.getSharedInstance());
        try {
            // The cast makes singletonList produce a List<ProjectItem> for addItems. A
            // PermissionException is turned into a dialog and a null return, so the group is
            // returned only if the add succeeded.
            facade.addItems(Collections.singletonList((ProjectItem)atomGroup));
            return atomGroup;
        } catch (ProjectFacade.PermissionException e) {
            Warnings.showPermissionExceptionDialog(e);
            return null;
        }
    }

    /**
     * An empty set shows a "No nearby atoms found" dialog and returns null without touching the
     * project. Otherwise each SelectableAtom becomes a MoleculeAtom pairing of molecule and atom,
     * in the iteration order of the given set.
     */
    static AtomGroup addAtomGroup(Project project, Set<SelectableAtom> atoms, String title) {
        if(atoms.size() == 0) {
            Warnings.showContinueDialog(WorkbenchManager.getSharedInstance().getCurrentMainFrame(),
                    "No nearby atoms found", "Show Nearby Atoms");
            return null;
        }

        List<MoleculeAtom> as = new ArrayList<MoleculeAtom>();
        for(SelectableAtom a : atoms) {
            as.add(new MoleculeAtom(a.getMolecule(), a.getAtom()));
        }

        AtomGroup atomGroup = new AtomGroup(as, title);

        ProjectFacade facade = new ProjectFacade(project, WorkbenchManager.getSharedInstance());
        try {
            facade.addItems(Collections.singletonList((ProjectItem)atomGroup));
            return atomGroup;
        } catch (ProjectFacade.PermissionException e) {
            Warnings.showPermissionExceptionDialog(e);
            return null;
        }
    }

    /**
     * For each query atom, asks the grid for candidates, drops atoms that belong to the query
     * itself, and keeps those strictly inside the threshold. Hits found from several query atoms
     * collapse only as far as SelectableAtom's equality allows.
     */
    static Set<SelectableAtom> getNearbyAtoms(Set<Atom> atoms, UniformGrid<MoleculeAtom> grid, AtomContext context) {
        Set<SelectableAtom> nbs = new HashSet<SelectableAtom>();
        for (Atom a : atoms) {
            List<MoleculeAtom> stericList = grid.get(a.getPosition(), STERIC_INTERACTION_THRESHOLD);
            for (MoleculeAtom ma : stericList) {
                if (atoms.contains(ma.getAtom())) {
                    continue;
                }

                // The grid result is rechecked exactly. A candidate 4.9 away gives 24.01 < 25 and
                // is kept; one exactly 5.0 away gives 25, which is not < 25, so it is excluded.
                if (Vector3.sqrLength(ma.getAtom().getPosition(), a.getPosition()) < STERIC_INTERACTION_THRESHOLD * STERIC_INTERACTION_THRESHOLD) {
                    nbs.add(new SelectableAtom(ma.getAtom(), ma.getMolecule()));
                }
            }
        }

        return context == AtomContext.RESIDUES ? extractLocalContext(nbs) : createHydrogenExpandedSet(nbs);
    }

    /**
     * Same as the atom version, but each pocket point is a query centre. No self-exclusion is
     * needed because the points are not atoms.
     */
    static Set<SelectableAtom> getNearbyAtoms(BindingPocket3D c3d, UniformGrid<MoleculeAtom> grid, AtomContext context) {
        Set<SelectableAtom> nbs = new HashSet<SelectableAtom>();

        BindingPocket c = c3d.getProjectItem();

        for (Vector3 p : c.getPoints()) {
            List<MoleculeAtom> stericList = grid.get(p, BINDING_SITE_INTERACTION_THRESHOLD);
            for (MoleculeAtom ma : stericList) {
                if (Vector3.sqrLength(ma.getAtom().getPosition(), p) < BINDING_SITE_INTERACTION_THRESHOLD * BINDING_SITE_INTERACTION_THRESHOLD) {
                    nbs.add(new SelectableAtom(ma.getAtom(), ma.getMolecule()));
                }
            }
        }

        return context == AtomContext.RESIDUES ? extractLocalContext(nbs) : createHydrogenExpandedSet(nbs);
    }

    /**
     * Searches a fixed radius of 3.4 around each query atom. There is no distance recheck:
     * acceptance rests entirely on isDirectedHydrogenBondPossible, called with the grid atom first
     * and the query atom second.
     */
    static Set<SelectableAtom> getNearbyHydrogenBondingAtoms(Set<MoleculeAtom> atoms, UniformGrid<MoleculeAtom> grid, AtomContext context) {
        Set<SelectableAtom> nbs = new HashSet<SelectableAtom>();
        // Compares by Atom rather than MoleculeAtom, so any grid entry wrapping a query atom is
        // skipped.
        Set<Atom> queryAtoms = atoms.stream().map(ma -> ma.getAtom()).collect(Collectors.toSet());

        for (MoleculeAtom a : atoms) {
            List<MoleculeAtom> targetAtoms = grid.get(a.getAtom().getPosition(), 3.4);
            for (MoleculeAtom ma : targetAtoms) {
                if (queryAtoms.contains(ma.getAtom())) {
                    continue;
                }
                if (HydrogenBondUtils.isDirectedHydrogenBondPossible(ma, a)) {
                    nbs.add(new SelectableAtom(ma.getAtom(), ma.getMolecule()));
                }
            }
        }

        return context == AtomContext.RESIDUES ? extractLocalContext(nbs) : createHydrogenExpandedSet(nbs);
    }

    /**
     * The result holds only what getAtomNeighborhood returns for each hit. The hits are not copied
     * in directly, unlike createHydrogenExpandedSet.
     */
    private static Set<SelectableAtom> extractLocalContext(Set<SelectableAtom> nbs) {
        Set<SelectableAtom> atoms = new HashSet<SelectableAtom>();
        for (SelectableAtom sa : nbs) {
            List<Atom> nb = sa.getMolecule().getAtomNeighborhood(sa.getAtom());
            for (Atom a : nb) {
                atoms.add(new SelectableAtom(a, sa.getMolecule()));
            }
        }

        return atoms;
    }

    /**
     * Starts from a copy of all hits, then adds the cached hydrogen neighbours of each hit, paired
     * with the hit's molecule.
     */
    private static Set<SelectableAtom> createHydrogenExpandedSet(Set<SelectableAtom> nbs) {
        Set<SelectableAtom> atoms = new HashSet<SelectableAtom>(nbs);

        for (SelectableAtom sa : nbs) {
            List<Atom> nb = sa.getMolecule().getHydrogenNeighboursCached(sa.getAtom());
            for (Atom a : nb) {
                atoms.add(new SelectableAtom(a, sa.getMolecule()));
            }
        }

        return atoms;
    }

    /**
     * Walks every object in the World. It skips objects marked for deletion, guest objects,
     * non-AtomContainers and the current selection, and collects atoms that match both polarity
     * and visibility. foundAtoms removes duplicates by Atom, so an atom held by two containers is
     * listed once, under the first MoleculeAtom met in World iteration order.
     */
    public static List<MoleculeAtom> findAtoms(World w, Project.Polarity polarity, AtomContainer.Visibility visibility) {
        Set<Atom> foundAtoms = new HashSet<Atom>();
        List<MoleculeAtom> moleculeAtoms = new ArrayList<MoleculeAtom>();

        for (Object3D o : w) {
            if (o.isMarkedForDelete()) {
                continue;
            }

            if (o.isGuestObject()) {
                continue;
            }

            if (!(o instanceof AtomContainer)) {
                continue;
            }

            // The live selection object is never a source of atoms, so its contents are not
            // collected through it.
            if (o instanceof Selection3D && ((Selection3D) o).isCurrentSelection()) {
                continue;
            }

            AtomContainer ac = (AtomContainer) o;

            List<MoleculeAtom> as = ac.getAtoms(visibility);
            for (MoleculeAtom a : as) {
                if (polarity.matches(a.getAtom()) && !foundAtoms.contains(a.getAtom())) {
                    foundAtoms.add(a.getAtom());
                    moleculeAtoms.add(a);
                }
            }
        }

        return moleculeAtoms;
    }

    /**
     * For each polar query atom, every grid partner within 3.4 that can form a directed bond
     * triggers four steps: a bond line is added to foundInteractions, the partner's molecule goes
     * into dependentItems, the partner atom goes into hydrogenBondedAtoms, and the neighborhoods
     * of both atoms go into the returned set. None of the three output collections is
     * null-checked, so all must be non-null once a bond is found.
     */
    public static Set<SelectableAtom> getHydrogenInteractions(List<MoleculeAtom> atoms,
                                                              UniformGrid<MoleculeAtom> hydrogenGrid,
                                                              Interactions3D foundInteractions,
                                                              Set<ProjectItem> dependentItems,
                                                              Set<Atom> hydrogenBondedAtoms) {

        Set<SelectableAtom> context = new HashSet<SelectableAtom>();
        // A set gives constant-time membership checks when excluding query atoms from partners.
        Set<Atom> queryAtoms = new HashSet<Atom>(MoleculeAtom.toAtomList(atoms));

        for (MoleculeAtom a : atoms) {
            // Non-polar query atoms never get a grid lookup.
            if (!a.getAtom().getHydrogenBondType().isPolar()) {
                continue;
            }

            List<MoleculeAtom> hydrogenList = hydrogenGrid.get(a.getAtom().getPosition(), 3.4);
            for (MoleculeAtom ma : hydrogenList) {
                if (queryAtoms.contains(ma.getAtom())) {
                    continue;
                }

                if (HydrogenBondUtils.isDirectedHydrogenBondPossible(ma, a)) {

                    // Create hydrogen bond.
                    foundInteractions.addHydrogenBond(ma.getAtom().getPosition(), a.getAtom().getPosition());

                    // Remember molecule dependence.
                    dependentItems.add(ma.getMolecule());

                    // Remember the hydrogen-bonded atom.
                    hydrogenBondedAtoms.add(ma.getAtom());

                    // Always extract full residues for hydrogen bonding selection.
                    List<Atom> nbs = ma.getMolecule().getAtomNeighborhood(ma.getAtom());
                    for (Atom sa : nbs) {
                        context.add(new SelectableAtom(sa, ma.getMolecule()));
                    }

                    List<Atom> nbs2 = a.getMolecule().getAtomNeighborhood(a.getAtom());
                    for (Atom sa : nbs2) {
                        context.add(new SelectableAtom(sa, a.getMolecule()));
                    }
                }
            }
        }

        return context;
    }

    /**
     * nearbyAtoms chooses what feeds the returned context. STERIC_NEIGHBORS uses atoms within the
     * threshold from molecules other than molecule3D's. HYDROGEN_NEIGHBORS uses hydrogen-bond
     * partners plus both atoms' neighborhoods. bondOptions INCLUDE draws bond lines into
     * foundInteractions, independently of nearbyAtoms. molecule3D, foundInteractions and
     * dependentItems may each be null.
     */
    public static Set<SelectableAtom> getNearbyAtomAndHydrogenBonds(Molecule3D molecule3D,
                                                                    List<MoleculeAtom> atoms,
                                                                    UniformGrid<MoleculeAtom> hydrogenGrid,
                                                                    UniformGrid<MoleculeAtom> stericGrid,
                                                                    Interactions3D.HydrogenBondLines bondOptions,
                                                                    Interactions3D.NearbyAtoms nearbyAtoms,
                                                                    Interactions3D foundInteractions,
                                                                    boolean showPotentialHydrogenBonds,
                                                                    Set<ProjectItem> dependentItems) {


        Set<SelectableAtom> context = new HashSet<SelectableAtom>();
        Set<SelectableAtom> stericContacts = new HashSet<SelectableAtom>();

        // When molecule3D is null, m stays null, and the reference test below excludes only atoms
        // whose molecule is null.
        Molecule m = null;
        if (molecule3D != null) {
            m = molecule3D.getMolecule();
        }

        Set<Atom> queryAtoms = new HashSet<Atom>(MoleculeAtom.toAtomList(atoms));

        for (MoleculeAtom a : atoms) {

            // Extract steric contacts.
            if (nearbyAtoms == Interactions3D.NearbyAtoms.STERIC_NEIGHBORS) {
                List<MoleculeAtom> stericList = stericGrid.get(a.getAtom().getPosition(), STERIC_INTERACTION_THRESHOLD);
                for (MoleculeAtom ma : stericList) {
                    // Steric filtering excludes by molecule identity, not by queryAtoms, so every
                    // atom of molecule3D's molecule is skipped, even atoms not in the query.
                    if (ma.getMolecule() == m) {
                        continue;
                    }

                    if (Vector3.sqrLength(ma.getAtom().getPosition(), a.getAtom().getPosition()) < STERIC_INTERACTION_THRESHOLD * STERIC_INTERACTION_THRESHOLD) {
                        if (dependentItems != null) {
                            dependentItems.add(ma.getMolecule());
                        }

                        stericContacts.add(new SelectableAtom(ma.getAtom(), ma.getMolecule()));
                    }
                }
            }

            // Extract hydrogen bonds.
            if (!a.getAtom().getHydrogenBondType().isPolar()) {
                // The steric step has already run, so non-polar query atoms still contribute
                // steric contacts; only the hydrogen search is skipped for them.
                continue;
            }

            // The hydrogen search is skipped unless its partners are wanted for the context or its
            // lines are wanted for drawing.
            if (nearbyAtoms != Interactions3D.NearbyAtoms.HYDROGEN_NEIGHBORS &&
                    bondOptions != Interactions3D.HydrogenBondLines.INCLUDE) {
                continue;
            }

            List<MoleculeAtom> hydrogenList = hydrogenGrid.get(a.getAtom().getPosition(), 3.4);
            for (MoleculeAtom ma : hydrogenList) {
                if (queryAtoms.contains(ma.getAtom())) {
                    continue;
                }

                if (HydrogenBondUtils.isDirectedHydrogenBondPossible(ma, a)) {
                    // Lines are drawn only when requested and when there is a target. Context and
                    // dependency updates are decided separately below.
                    if (bondOptions == Interactions3D.HydrogenBondLines.INCLUDE && foundInteractions != null) {
                        // Create hydrogen bond.
                        foundInteractions.addHydrogenBond(ma.getAtom().getPosition(), a.getAtom().getPosition());
                    }

                    if (nearbyAtoms == Interactions3D.NearbyAtoms.HYDROGEN_NEIGHBORS) {
                        // Remember molecule dependence.
                        if (dependentItems != null) {
                            dependentItems.add(ma.getMolecule());
                        }

                        // Always extract full residues for hydrogen bonding selection.
                        List<Atom> nbs = ma.getMolecule().getAtomNeighborhood(ma.getAtom());
                        for (Atom sa : nbs) {
                            context.add(new SelectableAtom(sa, ma.getMolecule()));
                        }

                        List<Atom> nbs2 = a.getMolecule().getAtomNeighborhood(a.getAtom());
                        for (Atom sa : nbs2) {
                            context.add(new SelectableAtom(sa, a.getMolecule()));
                        }
                    }
                } else if (showPotentialHydrogenBonds) {
                    if (HydrogenBondUtils.isPotentialHydrogenBondPossible(a.getAtom(), ma.getAtom())) {
                        if (bondOptions == Interactions3D.HydrogenBondLines.INCLUDE && foundInteractions != null) {
                            // Create potential hydrogen bond.
                            foundInteractions.addPotentialHydrogenBond(ma.getAtom().getPosition(), a.getAtom().getPosition());
                        }

                        // For a potential bond, only the partner's neighborhood is added; the
                        // query atom's neighborhood is not added on this path.
                        if (nearbyAtoms == Interactions3D.NearbyAtoms.HYDROGEN_NEIGHBORS) {
                            // Remember molecule dependence.
                            if (dependentItems != null) {
                                dependentItems.add(ma.getMolecule());
                            }

                            // Always extract full residues for hydrogen bonding selection.
                            List<Atom> nbs = ma.getMolecule().getAtomNeighborhood(ma.getAtom());
                            for (Atom sa : nbs) {
                                context.add(new SelectableAtom(sa, ma.getMolecule()));
                            }
                        }
                    }
                }
            }
        }

        // Expand steric selection to whole residues.
        for (SelectableAtom sa : stericContacts) {
            // Runs after all query atoms are processed. stericContacts is a set, so each contact
            // is widened to its neighborhood only once.
            List<Atom> nbs = sa.getMolecule().getAtomNeighborhood(sa.getAtom());
            for (Atom nb : nbs) {
                context.add(new SelectableAtom(nb, sa.getMolecule()));
            }
        }

        // The returned set is empty when nearbyAtoms selects neither neighbor kind, even though
        // bond lines may still have been drawn.
        return context;
    }
}
