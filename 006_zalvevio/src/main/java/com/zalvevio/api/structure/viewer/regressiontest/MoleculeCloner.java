/*
 * Builds copies of a molecule that keep only its heavy atoms. Each copied atom is moved by one
 * unit along every axis, and its implicit hydrogen count, hybridization, partial charge and
 * aromaticity are reset. The prepared variant takes that stripped copy, puts it in a new Project
 * of its own, and runs ImportPreparation over it.
 */
package com.zalvevio.api.structure.viewer.regressiontest;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.io.ImportPreparation;
import com.zalvevio.api.structure.base.math.Vector3;

/**
 * The <code>MoleculeCloner</code> class
 */
public final class MoleculeCloner {

    private MoleculeCloner() {
    }

    /**
     * Creates a stripped copy (see createStrippedClone) and runs import preparation on it
     */
    public static Molecule createStrippedAndPreparedCopy( Molecule original ) {
        Molecule m = createStrippedClone( original );
        // The copy is the only molecule in this new Project, and the IssueList is not kept, so any
        // preparation issues are dropped.
        Project project = new Project();
        project.addMolecule( m );
        new ImportPreparation( new IssueList(), project ).prepare();
        return m;
    }

    /**
     * Creates a copy of the heavy atoms with the data such as the hybridization and implicit hydrogens stripped out
     */
    public static Molecule createStrippedClone( Molecule original ) {
        Molecule copy = new Molecule();
        copy.setName( "Copy of " + original.getName(), false );
        // Only atoms are copied here; this loop adds no bonds to the copy.
        for( Atom atom : original.getAtoms() ) {
            if( !atom.isHeavy() ) {
                continue;
            }
            Atom newAtom = new Atom( atom );
            // The new position is the source position plus (1,1,1), so an atom at (2,0,-1) lands
            // at (3,1,0).
            newAtom.setPosition( atom.getPosition().addBy( new Vector3( 1, 1, 1 ) ) );
            // This -1 and the resets below clear the values that the prepared variant's import
            // preparation runs on.
            newAtom.setImplicitHydrogenCount( -1 );
            newAtom.setHybridization( BasicAtomType.HybridizationType.UNDEFINED );
            newAtom.setPartialCharge( 0 );
            newAtom.setAromaticity( BasicAtomType.Aromaticity.UNDEFINED );
            copy.addAtom( newAtom );
        }

        // A Ligand source gets the copy wrapped in a new Ligand with category LIGAND, while any
        // other source's category is carried over as is.
        if( original instanceof Ligand ) {
            copy = new Ligand( copy );
            copy.setCategory( Molecule.Category.LIGAND );
        } else {
            copy.setCategory( original.getCategory() );
        }

        return copy;
    }
}
