/*
 * Groups atoms, possibly from several molecules, under a name so they can be kept as one project
 * item, averaged into a centre and annotated. Atoms are held per molecule in `moleculeAtoms`, one
 * bucket per molecule in order of first appearance. `addMoleculeAtomList` fills the buckets from
 * flat (molecule, atom) pairs, and `getMoleculeAtomList` and `getAtomList` flatten them back. For
 * serialization, `writeReplace` turns the buckets into parallel atom and molecule lists inside a
 * `SelectionValue`, and `restoreState` regroups them through the same add path.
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

/**
 * An <code>AtomGroup</code> consists of atoms from one or more molecules. It can be added to a
 * <code>Project</code> and can be used to collect a set of atoms together to get the combined center etc.
 * An <code>AtomGroup</code> has a name.
 */
public class AtomGroup extends AbstractProjectItem implements Replaceable, Renameable {
    
    /**
     * Each bucket pairs a molecule with its atoms in insertion order; no two buckets share a
     * molecule, because `addMoleculeAtomList` checks before creating one.
     */
    private List<MoleculeAtoms> moleculeAtoms = new ArrayList<>();
    private String name;
    /**
     * A `LinkedHashMap` keeps annotations in insertion order, which `writeReplace` relies on to
     * emit matching key and value lists.
     */
    private Map<Object,Object> annotations = new LinkedHashMap<>();


    /**
     * A list holding atoms of several molecules is split into one bucket per molecule.
     */
    public AtomGroup( List<MoleculeAtom> as, String name ) {
        addMoleculeAtomList( as );
        this.name = name;
    }

    public AtomGroup() {
    }

    public void addAnnotation( String key, String value ) {
        annotations.put(key,value);
    }

    public void addAnnotationProperties( PropertyFormatter pf ) {
        for( Map.Entry<Object, Object> e : annotations.entrySet() ) {
            pf.add( e.getKey().toString(), e.getValue() );
        }
    }


    public String getName() {
        return name;
    }

    /**
     * Returns the mean position of the chosen atoms, or the zero vector if none count. Example:
     * atoms at (0,0,0) and (2,4,0) plus a hydrogen at (10,0,0), with `includeHydrogens` false,
     * give (2,4,0)/2 = (1,2,0).
     */
    public Vector3 getCenter( boolean includeHydrogens ) {
        MutableVector3 center = new MutableVector3( 0, 0, 0 );
        int atomsCount = 0;
        for( MoleculeAtoms ma : moleculeAtoms ) {
            for( Atom a : ma.atoms ) {
                if( a.getElement().isH() && !includeHydrogens ) {
                    continue;
                }
                center.add( a.getPosition() );
                atomsCount++;
            }
        }
        if( atomsCount > 0 ) {
            return center.divideBy( atomsCount );
        }
        return center.toVector3();
    }

    @Override
    public void setName( String name, boolean emitSignals ) {
        // An unchanged name returns early, so no rename signal is emitted.
        if( this.name.equals( name ) ) {
            return;
        }
        this.name = name;
        if( emitSignals ) {
            emitProjectItemRenamed();
        }
    }

    /**
     * New `MoleculeAtom` wrappers are built on each call, ordered bucket by bucket rather than in
     * the order the atoms were added.
     */
    public List<MoleculeAtom> getMoleculeAtomList() {
        List<MoleculeAtom> mas = new ArrayList<>();
        for( MoleculeAtoms ma : moleculeAtoms ) {
            for( Atom a : ma.atoms ) {
                mas.add( new MoleculeAtom(ma.molecule, a ) );
            }
        }
        return mas;
    }

    public List<Atom> getAtomList() {
        List<Atom> as = new ArrayList<>();
        for( MoleculeAtoms ma : moleculeAtoms ) {
            for( Atom a : ma.atoms ) {
                as.add( a );
            }
        }
        return as;
    }

    /**
     * Atoms are not checked for duplicates, so adding the same pair twice lists that atom twice.
     */
    public void addMoleculeAtomList( List<MoleculeAtom> list ) {
        Map<Molecule, MoleculeAtoms> map = getMoleculeAtomsMap();
        for ( MoleculeAtom ma : list ) {
            if( !map.containsKey( ma.getMolecule() ) ) {
                moleculeAtoms.add( new MoleculeAtoms( ma.getMolecule() ) );
                // The lookup map is a snapshot, so it is rebuilt after a bucket is appended;
                // otherwise the `get` below would not find the new molecule.
                map = getMoleculeAtomsMap();
            }
            map.get(ma.getMolecule()).atoms.add( ma.getAtom() );
        }
    }

    /**
     * Keyed by the molecule's `equals`/`hashCode`, giving each call an up-to-date view of the
     * buckets.
     */
    private Map<Molecule, MoleculeAtoms> getMoleculeAtomsMap() {
        Map<Molecule, MoleculeAtoms> m = new HashMap<>();
        for( MoleculeAtoms ma : moleculeAtoms ) {
            m.put( ma.molecule, ma );
        }
        return m;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        SelectionValue sv = new SelectionValue();
        sv.atoms = new ArrayList<>();
        sv.molecules = new ArrayList<>();
        // Atoms and molecules go into two parallel lists where index i of each forms one pair,
        // which `restoreState` depends on.
        for( MoleculeAtom ma : getMoleculeAtomList() ){
            sv.atoms.add( ma.getAtom() );
            sv.molecules.add( ma.getMolecule() );
        }
        sv.name = name;
        sv.visualizationID = this.getVisualizationID();
        List<Object> annotationKeys = getAnnotationKeys();
        List<Object> annotationValues = getAnnotationValues();
        sv.annotationKeys = annotationKeys;
        sv.annotationValues = annotationValues;
        super.writeReplace( sv );
        return sv;
    }

    private List<Object> getAnnotationValues() {
        List<Object> values = new ArrayList<>();
        for( Map.Entry<Object,Object> e : annotations.entrySet() ) {
            values.add( e.getValue() );
        }
        return values;
    }

    private List<Object> getAnnotationKeys() {
        List<Object> keys = new ArrayList<>();
        for( Map.Entry<Object,Object> e : annotations.entrySet() ) {
            keys.add( e.getKey() );
        }
        return keys;
    }

    @Override
    public void restoreState( Object value ) throws ObjectStreamException {
        // Rebuilds the pairs from the parallel lists, then groups them again per molecule through
        // `addMoleculeAtomList`.
        SelectionValue sv = (SelectionValue) value;
        this.name = sv.name;
        assert sv.atoms.size() == sv.molecules.size();
        List<MoleculeAtom> ma = new ArrayList<>();
        for( int i = 0; i < sv.atoms.size(); i++ ){
            ma.add( new MoleculeAtom( (Molecule) sv.molecules.get( i ), (Atom) sv.atoms.get( i ) ) );
        }
        this.setVisualizationID( sv.visualizationID );
        this.addMoleculeAtomList( ma );
        createAnnotations( sv.annotationKeys, sv.annotationValues );
        super.restoreState( sv );
    }

    /**
     * Replaces any existing annotations. If either list is null or their lengths differ, the group
     * ends up with no annotations at all.
     */
    private void createAnnotations( List<Object> keys, List<Object> values ) {
        annotations = new LinkedHashMap<>();
        if( keys == null || values == null || keys.size() != values.size() ) {
            return;
        }
        for( int i  = 0; i < keys.size(); i++ ) {
            this.annotations.put( keys.get(i), values.get( i ) );
        }
    }

    @Override
    public void removeFrom( Project project ) {
        project.getAtomGroups().remove( this );
        project.emitProjectChanged( new ProjectChangedEvent( project, ProjectChangedEvent.ChangeType.PROJECT_ITEM_REMOVED, this ) );
    }

    @Override
    public void addTo( Project project ) {
        project.addAtomGroup( this, true );
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return name;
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
     * Compared by identity: only the same molecule object counts as a dependency.
     */
    @Override
    public boolean dependsOn( ProjectItem pi ) {
        for( MoleculeAtoms ma : moleculeAtoms ) {
            if( ma.molecule == pi ) {
                return true;
            }
        }
        return false;
    }

    /**
     * `Atom` defines no `equals` override, so `contains` matches atoms by identity, not by
     * `equalTo`.
     */
    @Override
    public boolean dependsOn( List<Atom> atoms ) {
        for( MoleculeAtoms ma : moleculeAtoms ) {
            for( Atom a : ma.atoms ) {
                if( atoms.contains( a ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static class MoleculeAtoms {
        Molecule molecule;
        List<Atom> atoms;

        public MoleculeAtoms( Molecule molecule ) {
            this.molecule = molecule;
            this.atoms = new ArrayList<>();
        }
    }
}
