/*
 * Holds a named selection of atoms as a project item, grouped by owning molecule, plus free-form
 * annotations. Atoms come in through addMoleculeAtomList. It files each atom under a MoleculeAtoms
 * entry for its molecule and creates entries in first-seen order, and the list readers flatten
 * those entries back out. For storage, writeReplace flattens the group into a SelectionValue with
 * parallel atom and molecule lists and parallel annotation key and value lists. restoreState pairs
 * them again by index and feeds them through the same add path, and dependency checks read the
 * same per-molecule entries.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.events.ProjectChangedEvent;
import com.zalvevio.api.structure.base.datatypes.value.SelectionValue;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AtomGroup extends AbstractProjectItem implements Replaceable, Renameable{

        /**
         * One entry per distinct molecule, in the order that molecule was first added; each entry
         * keeps its atoms in insertion order.
         */
        private List<MoleculeAtoms> moleculeAtoms = new ArrayList<>();
        private String name;
        /**
         * LinkedHashMap keeps insertion order, so the key list and value list built for storage
         * line up index by index.
         */
        private Map<Object, Object> annotations = new LinkedHashMap<>();

        public AtomGroup(List<MoleculeAtom> moleculeAtoms, String name) {
            this.addMoleculeAtomList(moleculeAtoms);
            this.name = name;
        }

        public AtomGroup() {

        }

        /**
         * A repeated key overwrites the earlier value but keeps its original position in the map.
         */
        public void addAnnotation(String key, String value) {
            annotations.put(key, value);
        }
        
        public void addAnnotationProperties(PropertyFormatter propertyFormatter) {
            for (Map.Entry<Object, Object> seg : annotations.entrySet()) {
                propertyFormatter.add(seg.getKey().toString(), seg.getValue());
            }
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Averages atom positions across all molecules, counting hydrogens only when
         * includeHydrogens is true. Two kept atoms at (0,0,0) and (2,0,0) give (1,0,0). With no
         * kept atoms the count stays 0, and the zero vector is returned instead of dividing.
         */
        public Vector3 getCenter(boolean includeHydrogens) {
            MutableVector3 center = new MutableVector3(0, 0, 0);
            
            int count = 0;
            for (MoleculeAtoms atoms : moleculeAtoms) {
                for (Atom atom : atoms.atoms) {
                    if (atom.getElement().isH() && !includeHydrogens)
                        continue;
                    center.add(atom.getPosition());
                    count++;
                }
            }
            if (count > 0)
                return center.divideBy(count);
            else
                return center.toVector3();
        }

        @Override
        public void setName(String newName, boolean emitEvent) {
            // Renaming to the current name returns early, so no rename event is emitted.
            if (name.equals(newName))
                return;
            name = newName;
            if (emitEvent)
                this.emitProjectItemRenamed();
        }

        /**
         * Atoms come out grouped by molecule, not in the order they were added: adding (M1,a),
         * (M2,b), (M1,c) yields (M1,a), (M1,c), (M2,b).
         */
        public List<MoleculeAtom> getMoleculeAtomList() {
            List<MoleculeAtom> atoms = new ArrayList<>();
            for (MoleculeAtoms entry: moleculeAtoms){
                for (Atom atom : entry.atoms){
                    atoms.add(new MoleculeAtom(entry.molecule, atom));
                }
            }
            return atoms;
        }

        public List<Atom> getAtomList() {
            List<Atom> atoms = new ArrayList<>();
            for (MoleculeAtoms entry: moleculeAtoms){
                for (Atom atom : entry.atoms){
                    atoms.add(atom);
                }
            }
            return atoms;
        }

        /**
         * Each atom goes into the entry for its molecule. An unseen molecule gets a new entry
         * appended, and the lookup map is rebuilt so the following get finds it. The same atom
         * added twice is stored twice.
         */
        public void addMoleculeAtomList(List<MoleculeAtom> moleculeAtomList){
            Map<Molecule,MoleculeAtoms> map = getMoleculeAtomsMap();
            for (MoleculeAtom moleculeAtom : moleculeAtomList){
                if (!map.containsKey(moleculeAtom.getMolecule())) {
                    moleculeAtoms.add(new MoleculeAtoms(moleculeAtom.getMolecule()));
                    map = getMoleculeAtomsMap();
                }
                map.get(moleculeAtom.getMolecule()).atoms.add(moleculeAtom.getAtom());
            }
        }

        /**
         * Built fresh on each call as a lookup view; the MoleculeAtoms objects it holds are the
         * same ones in the list, so adding to their atoms changes the group.
         */
        private Map<Molecule,MoleculeAtoms> getMoleculeAtomsMap(){
            Map<Molecule, MoleculeAtoms> result = new HashMap<>();
            for (MoleculeAtoms entry: moleculeAtoms){
                result.put(entry.molecule, entry);
            }
            return result;
        }

        @Override
        public Object writeReplace() throws ObjectStreamException {
            SelectionValue value = new SelectionValue();
            value.atoms = new ArrayList<>();
            value.molecules = new ArrayList<>();
            // Both lists get one element per atom, so index i of atoms belongs with index i of
            // molecules; restoreState relies on this pairing.
            for (MoleculeAtom moleculeAtom : getMoleculeAtomList()) {
                value.atoms.add(moleculeAtom.getAtom());
                value.molecules.add(moleculeAtom.getMolecule());
            }
            value.name = name;
            value.visualizationID = getVisualizationID();
            List<Object> keys = getAnnotationKeys();
            List<Object> values = getAnnotationValues();
            value.annotationKeys = keys;
            value.annotationValues = values;
            super.writeReplace(value);
            return value;
        }

        private List<Object> getAnnotationValues() {
            List<Object> values = new ArrayList<Object>();
            for (Map.Entry<Object, Object> segment : this.annotations.entrySet()) {
                values.add(segment.getValue());
            }
            return values;
        }

        private List<Object> getAnnotationKeys() {
            List<Object> keys = new ArrayList<Object>();
            for (Map.Entry<Object, Object> segment : this.annotations.entrySet()) {
                keys.add(segment.getKey());
            }
            return keys;
        }


        /**
         * Rebuilds the group from a SelectionValue by pairing atoms and molecules index by index
         * and passing them through addMoleculeAtomList, which regroups them per molecule. Name and
         * visualization ID are set first, and the superclass state is restored last.
         */
        @Override
        public void restoreState(Object state) throws ObjectStreamException {
            SelectionValue value = (SelectionValue) state;
            name = value.name;

            assert value.atoms.size() == value.molecules.size();

            List<MoleculeAtom> moleculeAtoms = new ArrayList<>();
            for (int i = 0; i < value.atoms.size(); i++){
                moleculeAtoms.add(new MoleculeAtom((Molecule) value.molecules.get(i), (Atom) value.atoms.get(i)));
            }

            this.setVisualizationID(value.visualizationID);
            this.addMoleculeAtomList(moleculeAtoms);

            createAnnotations(value.annotationKeys, value.annotationValues);

            super.restoreState(value);
        }

        /**
         * Always starts from an empty map; null lists or lists of different lengths leave the
         * group with no annotations rather than failing.
         */
        private void createAnnotations(List<Object> keys,
                List<Object> values) {
            this.annotations = new LinkedHashMap<>();
            if (keys==null || values==null || keys.size()!=values.size()) {
                return;
            }
            for (int i = 0; i < keys.size(); i++) {
                this.annotations.put(keys.get(i), values.get(i));
            }
        }

        @Override
        public void removeFrom(Project project) {
            project.getAtomGroups().remove(this);
            project.emitProjectChanged(new ProjectChangedEvent(project, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, this));
        }

        @Override
        public void addTo(Project project) {
            project.addAtomGroup(this, true);
        }

        @Override
        public boolean canCopy() {
            return false;
        }

        @Override
        public String getDisplayName() {
            return this.name;
        }

        @Override
        public boolean warnBeforeIndirectDeletion() {
            return true;
        }

        @Override
        public ProjectItem getProjectItemParent() {
            return null;
        }

        /**
         * Molecules are matched by reference, not by equals.
         */
        @Override
        public boolean dependsOn(ProjectItem projectItem){
            for (MoleculeAtoms entry: moleculeAtoms){
                if (entry.molecule == projectItem){
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean dependsOn(List<Atom> atoms){
            for (MoleculeAtoms entry: moleculeAtoms){
                for (Atom atom : entry.atoms) {
                    if (atoms.contains(atom))
                        return true;
                }
            }
            return false;
        }

        /**
         * Bucket of the atoms that belong to one molecule.
         */
        private static class MoleculeAtoms {
            Molecule molecule;
            List<Atom> atoms;

            public MoleculeAtoms(Molecule molecule){
                this.molecule = molecule;
                atoms = new ArrayList<>();
            }
        }

    }
