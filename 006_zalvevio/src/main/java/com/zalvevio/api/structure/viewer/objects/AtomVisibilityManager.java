package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.utils.InteractionGridUtils;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.UniformGrid;
import com.zalvevio.api.structure.viewer.editors.SelectionTools;
import com.zalvevio.api.structure.viewer.events.AtomVisibilityChangedLister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains a cache of polar visible and all polar atoms (grid based) of current world.<br>
 * The class allow adding listeners and receive callback if the visibility of a particular atom changes.
 * <p>
 * Currently the visibility of a particular atom is determined by the visibility of their AtomContainer (a molecule for instance).<br>
 */
public class AtomVisibilityManager {

    private static final boolean DEBUG = false;
    
    private final World world;
    private List<Listener> listeners = new ArrayList<>();
    private Set<Atom> visibleAtoms = new HashSet<>();
    /**
     * Stays null until the first check. A HashSet never equals null, so the first
     * checkForAtomVisibilityChanges always recomputes and notifies; clearCaches relies on this.
     */
    private Set<AtomContainer> previousVisibleAtomContainers;

    private UniformGrid<MoleculeAtom> visiblePolarAtomsGrid;
    private UniformGrid<MoleculeAtom> allPolarAtomsGrid;

    public AtomVisibilityManager(World world) {
        this.world = world;
    }

    /**
     * Built on first request and dropped whenever the set of visible containers changes.
     * clearCaches alone does not drop it.
     */
    public UniformGrid<MoleculeAtom> getVisiblePolarAtomsGrid() {
        if (visiblePolarAtomsGrid == null) {
            List<MoleculeAtom> visiblePolarAtoms = SelectionTools.findAtoms(this.world, Project.Polarity.POLAR, AtomContainer.Visibility.ONLY_VISIBLE);
            visiblePolarAtomsGrid = InteractionGridUtils.calculateGrid(visiblePolarAtoms);
        }
        return visiblePolarAtomsGrid;
    }

    /**
     * Holds polar atoms whatever their visibility, but is still rebuilt after every detected
     * change of visible containers.
     */
    public UniformGrid<MoleculeAtom> getAllPolarAtomsGrid() {
        if (allPolarAtomsGrid == null) {
            List<MoleculeAtom> visiblePolarAtoms = SelectionTools.findAtoms(this.world, Project.Polarity.POLAR, AtomContainer.Visibility.ALL);
            allPolarAtomsGrid = InteractionGridUtils.calculateGrid(visiblePolarAtoms);
        }
        return allPolarAtomsGrid;
    }

    /**
     * Adds a listener performing a callback specified in AtomVisibilityChangedListener.<br>
     * <p>
     * The callback informs about changes on a set of watched atoms that may come from
     * external sources. <br>
     * <p>
     * The AtomVisibilityChanged callback will be reported using the AtomContainer visibility.<br>
     *
     * @param watchedAtoms atoms to notify about visibility changes on
     */
    public void addAtomVisibilityChangedListener(AtomVisibilityChangedLister listener, Set<Atom> watchedAtoms) {
        // The initial state is taken from the visible atoms of the last check. Before any check
        // that set is empty, so every watched atom starts as invisible and the first check reports
        // the visible ones.
        listeners.add(new Listener(listener, watchedAtoms));
    }

    /**
     * Removes listener for given callback
     */
    public void removeAtomVisibilityChangedListener(AtomVisibilityChangedLister listener) {
        // Compares by identity and removes every registration of this listener.
        listeners.removeIf(l -> l.listener == listener);
    }

    /**
     * Find atoms by iterating through world objects and call emit callbacks to listeners if atoms changed visibility.<br>
     */
    public void checkForAtomVisibilityChanges() {
        // Only the set of visible containers is compared. Atom visibility changes inside a
        // container that stays visible do not lead to recomputation here.
        Set<AtomContainer> acs = findVisibleAtomContainers();
        if (acs.equals(previousVisibleAtomContainers)) {
            return;
        }
        visiblePolarAtomsGrid = null;
        allPolarAtomsGrid = null;
        // Must run before checkListeners, because listeners compare against isVisible, which reads
        // the set built here.
        findVisibleAtoms(acs);
        checkListeners();
        // Stored last, so an exception thrown from a listener leaves the old set and the next
        // check retries.
        previousVisibleAtomContainers = acs;
    }
    
    /**
     * Clears the cache of AtomContainers.<br>
     * The next check for visibility changes will then always recompute the visible atoms and notify listeners of changes.<br>
     */
    public void clearCaches() {
        // Grids are kept; they are only reset once a check detects a change.
        previousVisibleAtomContainers = null;
    }    
    
    private Set<AtomContainer> findVisibleAtomContainers() {
        Set<AtomContainer> visibleAtomContainers = new HashSet<>();
        Iterator<Object3D> it = world.iterator();
        while (it.hasNext()) {
            Object3D o = it.next();
            // Objects marked for delete, hidden objects and guest objects never count, and only
            // AtomContainers are collected.
            if (!o.isMarkedForDelete() && o.isVisible() && !o.isGuestObject()) {
                if (o instanceof AtomContainer) {
                    visibleAtomContainers.add((AtomContainer) o);
                }
            }
        }
        return visibleAtomContainers;
    }

    private void findVisibleAtoms(Set<AtomContainer> atomContainers) {
        // A new set is built and swapped in, so isVisible never sees a half-filled set.
        Set<Atom> visibleAtoms = new HashSet<>();
        atomContainers.forEach((ac) -> {
            ac.getAtoms(AtomContainer.Visibility.ONLY_VISIBLE).forEach((a) -> visibleAtoms.add(a.getAtom()));
        });
        this.visibleAtoms = visibleAtoms;
    }    

    private boolean isConsistent(Set<AtomContainer> atomContainers) {
        Logger.dev("AtomVisibilityManager: Checking consistency (this is a temporary check - and will slowdown large complexes)");
        atomContainers.forEach((ac) -> {
            Logger.dev("Checking: " + ac + " " + ac.getClass() + " " + System.identityHashCode(ac));
        });

        boolean hasInconsistentItems = false;
        for (AtomContainer ac : atomContainers) {
            for (MoleculeAtom ma : ac.getAtoms(AtomContainer.Visibility.ONLY_VISIBLE)) {
                if (!ma.getMolecule().containsAtom(ma.getAtom())) {

                    Logger.dev("AtomContainer: " + ac + " " + ac.getClass() + " " + System.identityHashCode(ac));
                    Logger.dev("-- has inconsistency for: " + ma.getMolecule() + " atom: " + ma.getAtom());

                    hasInconsistentItems = true;
                }
            }
        }
        return !hasInconsistentItems;
    }    

    private void checkListeners() {
        listeners.forEach(Listener::notifyIfChanged);
    }

    /**
     * @param a atom to determine state
     * @return true if given atom is visible
     */
    private boolean isVisible(Atom a) {
        return visibleAtoms.contains(a);
    }

    private class Listener {

        private AtomVisibilityChangedLister listener;
        private HashMap<Atom, Boolean> watchedAtomsWithState = new HashMap<>();

        /**
         * Takes a snapshot per watched atom. Duplicates collapse into one key.
         */
        public Listener(AtomVisibilityChangedLister listener, Set<Atom> watchedAtoms) {
            this.listener = listener;
            watchedAtoms.forEach((a) -> watchedAtomsWithState.put(a, isVisible(a)));
        }

        private void notifyIfChanged() {
            if (hasChanges()) {
                emitAtomVisibilityChanged();
            }
        }

        /**
         * Loops through watched atoms and determines if visibility has changed
         * since last visit.<br>
         * <p>
         * At first change the loop ends - and returns true. Loops through all
         * atoms if no change is determined.<br>
         *
         * @return true if visibility changed
         */
        private boolean hasChanges() {
            // Iteration order does not matter; any single mismatch is enough.
            for (Map.Entry<Atom, Boolean> cursor : watchedAtomsWithState.entrySet()) {
                Atom a = cursor.getKey();
                boolean visible = cursor.getValue();
                if (isVisible(a) != visible) {
                    return true;
                }
            }
            return false;
        }

        private void emitAtomVisibilityChanged() {
            Set<Atom> visibleAtoms = new HashSet<>();

            // put on an existing key is not a structural change, so updating during entrySet
            // iteration is allowed.
            for (Map.Entry<Atom, Boolean> cursor : watchedAtomsWithState.entrySet()) {
                Atom a = cursor.getKey();
                boolean visible = isVisible(a);
                if (visible) {
                    visibleAtoms.add(a);
                }
                //Cache state for later checks..
                watchedAtomsWithState.put(a, visible);
            }
            // The set holds only the watched atoms that are visible now, and is passed after all
            // cached states are updated.
            listener.atomVisibilityChanged(visibleAtoms);
        }
    }
}
