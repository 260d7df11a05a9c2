/*
 * Checks two molecules against each other and records every difference as an issue in a
 * caller-supplied IssueList. Heavy atoms are paired by their order in each molecule's atom
 * iteration, so the nth heavy atom of one is matched with the nth of the other. If the heavy-atom
 * counts differ, one issue is added and nothing else is checked. Each atom pair is checked for
 * element, hybridization, implicit hydrogen count, partial charge and bond count. Each bond of the
 * first molecule is then mapped through the same pairing to the second molecule and checked for
 * presence and bond type. Mismatch issues point at the second molecule and its atoms.
 */
package com.zalvevio.api.structure.viewer.regressiontest;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>MoleculeComparator</code> compares two molecules, which are assumed to be identical.
 */
public final class MoleculeComparator {

    private MoleculeComparator() {
    }

    /**
     * Nothing is returned; differences only show up as issues added to list, so a list that stays
     * unchanged means no difference was found.
     */
    public static void compare( Molecule m1, Molecule m2, IssueList list ) {
        if( m1.getHeavyAtomsCount() != m2.getHeavyAtomsCount() ) {
            list.add( new Issue( "Preparation Test Warnings", "The number of heavy atoms does not match. Test can not be performed for: " + m1.getName() ) );
            return;
        }

        List<Atom> atoms1 = new ArrayList<Atom>( m1.getHeavyAtomsCount() );
        List<Atom> atoms2 = new ArrayList<Atom>( m1.getHeavyAtomsCount() );
        // Maps each heavy atom of m1 to its zero-based rank among heavy atoms, so atoms [H, C, O]
        // give C→0 and O→1. That rank selects the counterpart in atoms2.
        Map<Atom, Integer> index = new HashMap<Atom, Integer>();

        int t = 0;
        for( Atom atom : m1.getAtoms() ) {
            if( atom.isHeavy() ) {
                atoms1.add( atom );
                index.put( atom, t++ );
            }
        }
        for( Atom atom : m2.getAtoms() ) {
            if( atom.isHeavy() ) {
                atoms2.add( atom );
            }
        }

        // Pairing is purely positional, so the same atoms listed in a different order are reported
        // as mismatches.
        for( int i = 0; i < m1.getHeavyAtomsCount(); i++ ) {
            compareAtoms( m1, atoms1.get( i ), m2, atoms2.get( i ), list );
        }

        for( Bond core : m1.getBonds() ) {

            Atom atom1 = core.getAtom1();
            Atom atom2 = core.getAtom2();
            // Bonds that touch a non-heavy atom have no index entry and are not checked.
            if( !index.containsKey( atom1 ) || !index.containsKey( atom2 ) ) {
                continue;
            }

            // For a C(0)–O(1) bond in m1, this takes atoms2 entries 0 and 1 and asks m2 for a bond
            // between them.
            Atom a1 = atoms2.get( index.get( atom1 ) );
            Atom a2 = atoms2.get( index.get( atom2 ) );
            Bond bond = m2.getBondBetween( a1, a2 );

            // A missing bond is reported with both m2 atoms, and the type check is skipped for it.
            if( bond == null ) {
                MoleculeIssue issue = new MoleculeIssue( "Bond Failure", "Did not find bond between atoms" );
                issue.addAtom( a1 );
                issue.addAtom( a2 );
                issue.setMolecule( m2 );
                list.add( issue );
                continue;
            }

            if( core.getBondType() != bond.getBondType() ) {
                // The message holds the string forms of both bonds, m1's first.
                MoleculeIssue issue = new MoleculeIssue( "Bond Failure", "Bond type mismatch: " + core + "\n" + bond );
                issue.setMolecule( m2 );
                issue.addAtom( a1 );
                issue.addAtom( a2 );
                list.add( issue );
            }

        }

    }

    /**
     * Builds the one-line atom summary used in atom-mismatch messages.
     */
    private static String getAtomInfo( Atom atom ) {
        return String.format( "%s Hyb:%s Implicit H's:%s Charge:%s", atom.getDisplayString(), atom.getHybridization(), atom.getImplicitHydrogenCount(), atom.getPartialCharge() );
    }

    /**
     * One atom pair can add up to two issues: one naming only the first property that differs,
     * checked in the order below, and a separate one for a bond-count difference.
     */
    private static void compareAtoms( Molecule m1, Atom atom1, Molecule m2, Atom atom2, IssueList list ) {
        if( atom1.getElement() != atom2.getElement()
            || atom1.getHybridization() != atom2.getHybridization()
            || atom1.getImplicitHydrogenCount() != atom2.getImplicitHydrogenCount()
            || atom1.getPartialCharge() != atom2.getPartialCharge() ) {

            String issue = "";
            if( atom1.getElement() != atom2.getElement() ) {
                issue = "Element";
            } else if( atom1.getHybridization() != atom2.getHybridization() ) {
                issue = "Hybridization";
            } else if( atom1.getImplicitHydrogenCount() != atom2.getImplicitHydrogenCount() ) {
                issue = "Implicit Hydrogen Count";
            } else if( atom1.getPartialCharge() != atom2.getPartialCharge() ) {
                issue = "Partial Charge";
            }

            MoleculeIssue i = new MoleculeIssue( "Atom Mismatch", issue + ":\n" + getAtomInfo( atom1 )
                                                                  + "\n" + getAtomInfo( atom2 ) );
            i.setMolecule( m2 );
            i.addAtom( atom2 );
            list.add( i );
        }

        // Only the number of bonds per atom is compared here; which atoms they join is checked by
        // the bond loop in compare.
        int a1 = m1.getBondsCached( atom1 ).size();
        int a2 = m2.getBondsCached( atom2 ).size();

        if( a1 != a2) {
            MoleculeIssue issue1 = new MoleculeIssue( "Atom Mismatch", "Number of bonds for atoms did not match: " + atom1.toString() + "\n" + atom2.toString() );
            issue1.setMolecule( m2 );
            issue1.addAtom( atom2 );
            list.add( issue1 );
        }
    }
}
