/*
 * Checks each atom of a prepared molecule against bonding rules for its element and hybridization;
 * water molecules are skipped. For every atom, its bonds are tallied by type into single,
 * delocalized, double and triple counts plus a total bond order, and the atom is passed to the
 * rule method for its element. Those methods compare the counts, and sometimes the partial charge,
 * with expected patterns and raise "Chemistry" MoleculeIssues through add, which keeps in
 * newIssues only the issues the IssueList accepted. The static check first strips this molecule's
 * stale issues from the provider's list, then runs a fresh instance with limits ignored and hands
 * back what was removed and what was added.
 */
package com.zalvevio.api.structure.base.preparation;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.IssueProvider;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static com.zalvevio.api.structure.base.datatypes.BasicAtomType.HybridizationType.SP1;
import static com.zalvevio.api.structure.base.datatypes.BasicAtomType.HybridizationType.SP2;
import static com.zalvevio.api.structure.base.datatypes.BasicAtomType.HybridizationType.SP3;
import static com.zalvevio.api.structure.base.datatypes.Element.BR;
import static com.zalvevio.api.structure.base.datatypes.Element.C;
import static com.zalvevio.api.structure.base.datatypes.Element.CL;
import static com.zalvevio.api.structure.base.datatypes.Element.I;
import static com.zalvevio.api.structure.base.datatypes.Element.N;
import static com.zalvevio.api.structure.base.datatypes.Element.O;
import static com.zalvevio.api.structure.base.datatypes.Element.P;
import static com.zalvevio.api.structure.base.datatypes.Element.S;

/**
 * Check prepared molecules for violations of chemical rules.
 * For each atom the bonds are counted by type and checked against the patterns
 * expected for its element and hybridization.
 * The issues found are added to the provided IssueList.
 */
public final class ConsistencyChecker {
    /**
     * The category set on the issues raised by this class.
     */
    public static final String UNEXPECTED_CHEMISTRY = "Chemistry";
    /**
     * A partial charge counts as significantly positive only above this value; the checks compare
     * with <=, so an atom at exactly 0.2 still gets a "positive charge" warning.
     */
    private static final double POSITIVE_CHARGE_LIMIT = 0.2;
    /**
     * A partial charge counts as significantly negative only below this value; the checks compare
     * with >=, so an atom at exactly -0.2 still gets a "negative charge" warning.
     */
    private static final double NEGATIVE_CHARGE_LIMIT = -0.2;
    /**
     * Fixed at construction; every bond, neighbour and charge lookup and every raised issue refers
     * to this molecule.
     */
    private final Molecule molecule;
    /**
     * Assigned by check(IssueList) and null before that, so add must not run before check has set
     * it.
     */
    private IssueList issueList;
    
    /**
     * Passed to IssueList.add for every issue; only the static check sets it to true, while direct
     * callers of check(IssueList) keep the default false.
     */
    private boolean ignoreLimits;
    /**
     * Accumulates every issue the list accepted; nothing clears it, so calling check twice on one
     * instance keeps the issues from both runs.
     */
    private List<Issue> newIssues = new ArrayList<>();
    
    /**
     * Create a new instance for a molecule.
     * 
     * @param molecule A molecule that has been prepared.
     */
    public ConsistencyChecker(Molecule molecule) {
        // No checks run here; the issue list is supplied later through check(IssueList).
        this.molecule = molecule;
    }
    
    /**
     * Issues are offered to the list first, and only those it reports as added are recorded, so an
     * issue the list refuses is neither stored nor returned to the caller of the static check.
     */
    private void add(Issue i) {
        if (issueList.add(i, ignoreLimits)) {
            newIssues.add(i);
        }
    }
    
    /**
     * Re-check a molecule and update the issues in an IssueProvider.
     * Previous issues from this class for the molecule, and issues for the molecule whose
     * atom references are no longer valid, are removed from the list before the new ones are added.
     * 
     * @param molecule The molecule to check.
     * @param issueProvider Contains a reference to the IssueList to be modified.
     * @param removedIssues A list that will contain
     *                      the issues that have been removed from the IssueList.
     *                      The list will be modified by the method.
     * @param newIssues The new issues will be added to this list.
     *                  The list will be modified by this method.
     * @param moleculeHasChanged Passed on when validating the atom references of existing issues.
     */
    public static void check(Molecule molecule, IssueProvider issueProvider,
                             List<Issue> removedIssues,
                             List<Issue> newIssues, boolean moleculeHasChanged) {
        // Remove old issues before adding new ones.
        Iterator<Issue> iter = issueProvider.getIssueList().getIssues().iterator();
        // The size is taken before any removal, so the comparison after the loop can tell whether
        // anything was removed and report the old size.
        int issuesBefore = issueProvider.getIssueList().getIssues().size();
        Logger.time();
        while (iter.hasNext()) {
            Issue i = iter.next();
            // Only molecule issues that reference this molecule are examined; issues of other
            // kinds and for other molecules stay in the list untouched.
            if ((i instanceof MoleculeIssue) && (i.references(molecule))) {
                MoleculeIssue mi = (MoleculeIssue) i;
                // An issue survives only if it belongs to another category and its atom references
                // still hold; every "Chemistry" issue is dropped because the check below rebuilds
                // it. For example, a "Chemistry" issue with valid references is still removed,
                // while another category's issue is removed only when its references have gone
                // invalid.
                if (!mi.getCategory().equals(UNEXPECTED_CHEMISTRY) && mi.areAtomReferencesValid(moleculeHasChanged)) continue;
                // Removing through the iterator keeps the iteration over the list valid while
                // entries are deleted.
                iter.remove();
                removedIssues.add(i);
            }
        }
        // Closes the timing started before the removal loop, labelling it with the removal step.
        Logger.time("Removing old issues");
        // Listeners are notified only when the count actually dropped, and they receive the size
        // from before the removal.
        if (issuesBefore != issueProvider.getIssueList().getIssues().size()) {
            issueProvider.getIssueList().fireListChanged(issuesBefore);
        }
        // A fresh instance starts with an empty newIssues list, so only issues from this run are
        // copied out below.
        ConsistencyChecker cc = new ConsistencyChecker(molecule);
        cc.ignoreLimits = true;
        cc.check(issueProvider.getIssueList());
        // Only issues that IssueList.add accepted reach the caller's list.
        newIssues.addAll(cc.newIssues);
    }
    
    /**
     * Builds a message like "Expected significant negative charge associated with a <element name>
     * with a total bond order of 1.", where the charge word comes from the caller.
     */
    private static String unexpectedChargeWarning(String string, Atom atom,
                                                  int totalBondOrder) {
        return new StringBuilder().append("Expected significant ").append(string).
                append(" charge associated with a ").append(atom.getElement().getName()).
                append(" with a total bond order of ").append(totalBondOrder).
                append(".").toString();
    }
    
    /**
     * Same message as the variant above but with the hybridization's display string inserted; its
     * only caller is the four-bond SP3 nitrogen charge check.
     */
    private static String unexpectedChargeWarning(String string, Atom atom,
                                                  BasicAtomType.HybridizationType hybridization,
                                                  int totalBondOrder) {
        return new StringBuilder().append("Expected significant ").append(string).
                append(" charge associated with an ").append(hybridization.getDisplayString()).
                append(" hybridized ").append(atom.getElement().getName()).
                append(" with a total bond order of ").append(totalBondOrder).
                append(".").toString();
    }
    
    /**
     * The separator is dropped for an empty qualifier, so carbon's exact-count check reads
     * "Expected a total bond order of 4 for an ..." without a doubled space; the hybridization
     * here uses toString, not the display string.
     */
    private static String unexpectedTotalBondOrderWarning(String string, Atom atom,
                                                  int totalBondOrderLimit) {
        String spacing = " ";
        if (string.isEmpty()) spacing = "";
        return new StringBuilder().append("Expected").append(spacing).append(string).
                append(" a total bond order of ").append(totalBondOrderLimit).
                append(" for an ").append(atom.getHybridization().toString()).
                append(" hybridized ").append(atom.getElement().getName()).append(".").
                toString();
    }
    
    /**
     * The message gives only hybridization and element, not the counts that failed, so every
     * pattern rule in this class produces the same text for a given atom.
     */
    private static String unexpectedBondPatternWarning(Atom atom) {
        String message = "Unexpected bonding pattern for " + atom.
                getHybridization().toString() + " hybridized " + atom.getElement().getName() + ".";
        return message;
    }
    
    /**
     * Perform the actual checks and add the identified issues to the provided list.
     * @param warnings The list the issues are added to.
     */
    public void check(IssueList warnings) {
        // Assigned before the water test, so the list is set even when that test returns early.
        this.issueList = warnings;
        
        // Water molecules are not checked.
        if (molecule.getCategory() == Molecule.Category.WATER) {
            // The return comes before any atom is examined, so water molecules never produce
            // issues from this class.
            return;
        }
        
        for (Atom atom : molecule.getAtomsForConsistencyChecker(null)) {
            // Evaluated only when assertions are enabled; it fails with the molecule's name as the
            // message.
            assert atom.getIndex() != -1 : molecule.getName();
            
            // The counters are reset for every atom, so the tallies never carry over between
            // atoms.
            int totalBondOrder = 0;
            int singleBonds = 0, delocalizedBonds = 0, doubleBonds = 0, tripleBonds = 0;
            for (Bond b : molecule.getBondsCached(atom)) {
                switch (b.getBondType()) {
                    // AROMATIC and DELOCALIZED are counted together, each adding 1 to the order.
                    // For example, a carbon with two aromatic bonds and one single bond gets
                    // totalBondOrder 3 and delocalizedBonds 2, which the SP2 carbon rule accepts.
                    case AROMATIC:
                        delocalizedBonds++;
                        totalBondOrder++;
                        break;
                    case DELOCALIZED:
                        delocalizedBonds++;
                        totalBondOrder++;
                        break;
                    case DOUBLE:
                        doubleBonds++;
                        totalBondOrder += 2;
                        break;
                    case POTENTIAL_DOUBLE:
                        // With assertions disabled, POTENTIAL_DOUBLE and UNDEFINED bonds are
                        // skipped without counting, so they add nothing to the total bond order.
                        assert false : "These should only be found during preparation";
                        break;
                    case SINGLE:
                        singleBonds++;
                        totalBondOrder++;
                        break;
                    case TRIPLE:
                        tripleBonds++;
                        totalBondOrder += 3;
                        break;
                    case UNDEFINED:
                        assert false : "These should not be present in prepared molecules";
                        break;
                }
            }
            
            // Atoms of elements not named in this chain get no per-element rules, and the planar
            // test below applies only to carbon, so such atoms never raise issues here.
            if (atom.getElement() == C) {
                consistencyCheckingCarbon(atom, totalBondOrder, singleBonds, delocalizedBonds, doubleBonds, tripleBonds);
            
            } else if (atom.getElement() == N) {
                consistencyCheckingNitrogen(atom, totalBondOrder, singleBonds, delocalizedBonds, doubleBonds, tripleBonds);
            
            } else if (atom.getElement() == O) {
                // Oxygen receives no triple-bond count; a triple bond still adds 3 to the total,
                // so it can only surface through the total-order limits.
                consistencyCheckingOxygen(atom, totalBondOrder, singleBonds, delocalizedBonds, doubleBonds);
            
            } else if (atom.getElement() == P) {
                consistencyCheckingPhosphor(atom, totalBondOrder, singleBonds, delocalizedBonds, doubleBonds, tripleBonds);
            
            } else if (atom.getElement() == S) {
                consistencyCheckingSulfur(atom, totalBondOrder, singleBonds, delocalizedBonds, doubleBonds, tripleBonds);
            
            } else if (atom.getElement() == Element.F || atom.getElement() == CL ||
                       atom.getElement() == BR || atom.getElement() == I) {
                // Halogens are judged only on total order, single-bond count and charge.
                consistencyCheckingHalogens(atom, totalBondOrder, singleBonds);
            }
            
            // Runs after and independently of the element rules, so one SP3 ligand carbon can
            // raise both a pattern issue and this planarity issue; it requires exactly three heavy
            // neighbours lying in a plane.
            if (molecule.getCategory() == Molecule.Category.LIGAND &&
                    atom.getHybridization() == SP3 &&
                    atom.getElement() == C &&
                    molecule.getHeavyNeighboursCountCached(atom) == 3 &&
                    molecule.isHeavyPlanar(atom)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY,
                        "SP3 hybridized atom has an unexpected planar conformation.", molecule, atom));
            }
        }
    }
    
    /**
     * Halogens must be SP3 with a total bond order of 0 or 1. Order 1 must come from one single
     * bond, and order 0 needs a significantly negative charge; for example, an unbonded chlorine
     * with charge -0.1 fails because -0.1 >= -0.2. Any other hybridization is flagged directly.
     */
    private void consistencyCheckingHalogens(Atom atom, int totalBondOrder,
                                             int singleBonds) {
        if (atom.getHybridization() == SP3) {
            final int totalBondOrderUpperLimit = 1;
            if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
            } else if (totalBondOrder == 0 && atom.getPartialCharge() >= NEGATIVE_CHARGE_LIMIT) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedChargeWarning("negative", atom, totalBondOrder), molecule, atom));
            } else if (totalBondOrder == 1 && singleBonds != 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        } else {
            add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, "Expected SP3 hybridization for " + atom.getElement().getName(), molecule, atom));
        }
    }
    
    /**
     * Sulfur accepts SP3 and SP2, both with total bond order 1 to 6 but with separate pattern
     * rules; any other hybridization is flagged directly.
     */
    private void consistencyCheckingSulfur(Atom atom, int totalBondOrder,
                                           int singleBonds, int delocalizedBonds,
                                           int doubleBonds, int tripleBonds) {
        if (atom.getHybridization() == SP3) {
            
            final int totalBondOrderLowerLimit = 1;
            final int totalBondOrderUpperLimit = 6;
            
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
                
            } else if (totalBondOrder == 1) {
                // Order 1 runs two independent tests, so a non-single bond without significant
                // negative charge raises two issues.
                if (singleBonds != 1) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
                if (atom.getPartialCharge() >= NEGATIVE_CHARGE_LIMIT) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedChargeWarning("negative", atom, totalBondOrder), molecule, atom));
                }
            } else if (totalBondOrder == 2) {
                if (singleBonds != 2) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
            } else if (totalBondOrder == 3) {
                if (singleBonds != 3) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
            } else if (totalBondOrder == 4 && delocalizedBonds == 0 && doubleBonds == 0) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 4 && delocalizedBonds > 0 && (doubleBonds > 0 || tripleBonds > 0)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 5 && (delocalizedBonds == 0 || doubleBonds == 0)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                
            } else if (totalBondOrder == 6 && (doubleBonds != 2 || singleBonds != 2)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                
            }
            
        } else if (atom.getHybridization() == SP2) {
            final int totalBondOrderLowerLimit = 1;
            final int totalBondOrderUpperLimit = 6;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
            } else if (totalBondOrder == 1 && delocalizedBonds != 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 2 && (delocalizedBonds != 2 && doubleBonds != 1)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 3 && (delocalizedBonds < 2 || delocalizedBonds > 3)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 4 && doubleBonds == 0) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 6 && doubleBonds != 3) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
            
        } else {
            add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, "Expected SP2 or SP3 hybridization for " + atom.getElement().getName(), molecule, atom));
        }
    }
    
    /**
     * Phosphorus must be SP3 with total bond order 3 to 5; any other hybridization is flagged
     * directly.
     */
    private void consistencyCheckingPhosphor(Atom atom, int totalBondOrder,
                                             int singleBonds, int delocalizedBonds,
                                             int doubleBonds, int tripleBonds) {
        if (atom.getHybridization() == SP3) {
            final int totalBondOrderLowerLimit = 3;
            final int totalBondOrderUpperLimit = 5;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
            } else if (totalBondOrder == 3) {
                // At order 3, any double or triple bond is flagged, so only single and delocalized
                // bonds are accepted.
                if (doubleBonds > 0 || tripleBonds > 0) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
            } else if (totalBondOrder == 4) {
                // With 4 single bonds a positive charge is expected.
                if (singleBonds == 4 && atom.getPartialCharge() <= POSITIVE_CHARGE_LIMIT) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedChargeWarning("positive", atom, totalBondOrder), molecule, atom));
                } else if (singleBonds != 4 && (delocalizedBonds == 0 ||
                                                doubleBonds > 0 || tripleBonds > 0)) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
            } else if (totalBondOrder == 5 && (doubleBonds != 1 && singleBonds != 3)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        } else {
            add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, "Expected SP3 hybridization for " + atom.getElement().getName(), molecule, atom));
        }
    }
    
    /**
     * Oxygen allows SP3 with order 1 or 2 and SP2 with order 1 to 3; SP1 is flagged, and any other
     * hybridization raises nothing.
     */
    private void consistencyCheckingOxygen(Atom atom, int totalBondOrder,
                                           int singleBonds, int delocalizedBonds,
                                           int doubleBonds) {
        if (atom.getHybridization() == SP3) {
            final int totalBondOrderLowerLimit = 1;
            final int totalBondOrderUpperLimit = 2;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
            } else if (totalBondOrder == 1) {
                // Both order-1 tests run independently, so one atom can raise a pattern issue and
                // a charge issue.
                if (singleBonds != 1) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
                if (atom.getPartialCharge() >= NEGATIVE_CHARGE_LIMIT) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedChargeWarning("negative", atom, totalBondOrder), molecule, atom));
                }
            } else if (totalBondOrder == 2 && singleBonds != 2) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        } else if (atom.getHybridization() == SP2) {
            final int totalBondOrderLowerLimit = 1;
            final int totalBondOrderUpperLimit = 3;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
            } else if (totalBondOrder == 1 && delocalizedBonds != 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 2 && doubleBonds != 1 && delocalizedBonds == 0) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 3) {
                // Order 3 must be exactly one double plus one single; the positive-charge test
                // below runs even when this pattern check fails.
                if (doubleBonds != 1 || singleBonds != 1) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
                if (atom.getPartialCharge() <= POSITIVE_CHARGE_LIMIT) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedChargeWarning("positive", atom, totalBondOrder), molecule, atom));
                }
            }
        } else if (atom.getHybridization() == SP1) {
            add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, "Expected SP2 or SP3 hybridization for Oxygen", molecule, atom));
        }
    }
    
    /**
     * Nitrogen allows SP3 and SP2 with total order 2 to 4 and SP1 with order 3 to 4; any other
     * hybridization raises nothing. The SP1 branch uses separate if statements rather than an
     * else-if chain, but an order outside 3 to 4 still meets only the limit warning, because its
     * pattern tests require exactly 3 or 4.
     */
    private void consistencyCheckingNitrogen(Atom atom, int totalBondOrder,
                                             int singleBonds, int delocalizedBonds,
                                             int doubleBonds, int tripleBonds) {
        if (atom.getHybridization() == SP3) {
            final int totalBondOrderLowerLimit = 2;
            final int totalBondOrderUpperLimit = 4;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
                
            } else if (totalBondOrder == 2) {
                // Order 2 for SP3 needs two single bonds and a significantly negative charge; both
                // tests run even if the first one fails.
                if (singleBonds != 2) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
                if (atom.getPartialCharge() >= NEGATIVE_CHARGE_LIMIT) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedChargeWarning("negative", atom, totalBondOrder), molecule, atom));
                }
            } else if (totalBondOrder == 3 && singleBonds != 3) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 4) {
                if (singleBonds != 4) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
                // The positive charge may be spread over the neighbourhood.
                double totalCharge = getNeigbourhoodCharge(atom);
                // The warning needs both the atom's own charge and its neighbourhood sum at or
                // below 0.2. For example, an atom at 0.1 whose neighbourhood sums to 0.5 passes.
                if (totalCharge <= POSITIVE_CHARGE_LIMIT && atom.getPartialCharge() <= POSITIVE_CHARGE_LIMIT) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedChargeWarning("positive", atom, atom.getHybridization(), totalBondOrder), molecule, atom));
                }
            }
            
        } else if (atom.getHybridization() == SP2) {
            final int totalBondOrderLowerLimit = 2;
            final int totalBondOrderUpperLimit = 4;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
                
            } else if (totalBondOrder == 2) {
                // Order 2 needs a double or a delocalized bond; two single bonds are flagged.
                if (delocalizedBonds == 0 && doubleBonds == 0) {
                    add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
                }
            } else if (totalBondOrder == 3 && tripleBonds == 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 4 && doubleBonds != 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        } else if (atom.getHybridization() == SP1) {
            final int totalBondOrderLowerLimit = 3;
            final int totalBondOrderUpperLimit = 4;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
                
            }
            // Order 3 for SP1 must contain a triple bond, so the only accepted form is a single
            // triple bond.
            if (totalBondOrder == 3 && tripleBonds != 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
            // Order 4 passes with two double bonds or with one triple bond; one double plus two
            // singles is flagged because 1 != 2 and 0 != 1.
            if (totalBondOrder == 4 && doubleBonds != 2 && tripleBonds != 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        }
    }
    
    /**
     * Carbon is checked per hybridization: SP3 needs exactly order 4 from four single bonds, SP2
     * order 3 or 4, and SP1 exactly order 4. Any other hybridization raises nothing.
     */
    private void consistencyCheckingCarbon(Atom atom, int totalBondOrder,
                                           int singleBonds, int delocalizedBonds,
                                           int doubleBonds, int tripleBonds) {
        if (atom.getHybridization() == SP3) {
            final int totalBondOrderExpected = 4;
            if (totalBondOrder != totalBondOrderExpected) {
                // The empty qualifier makes the message state the exact order expected instead of
                // a bound.
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("", atom, totalBondOrderExpected), molecule, atom));
            } else if (singleBonds != 4) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        } else if (atom.getHybridization() == SP2) {
            final int totalBondOrderLowerLimit = 3;
            final int totalBondOrderUpperLimit = 4;
            if (totalBondOrder < totalBondOrderLowerLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at least", atom, totalBondOrderLowerLimit), molecule, atom));
            } else if (totalBondOrder > totalBondOrderUpperLimit) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("at most", atom, totalBondOrderUpperLimit), molecule, atom));
            } else if (totalBondOrder == 3 && (delocalizedBonds == 0 ||
                                               doubleBonds > 0 || tripleBonds > 0)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            } else if (totalBondOrder == 4 && doubleBonds != 1) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        } else if (atom.getHybridization() == SP1) {
            final int totalBondOrderExpected = 4;
            if (totalBondOrder != totalBondOrderExpected) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedTotalBondOrderWarning("", atom, totalBondOrderExpected), molecule, atom));
            } else if (doubleBonds != 2 && (tripleBonds != 1 || singleBonds != 1)) {
                add(new MoleculeIssue(UNEXPECTED_CHEMISTRY, unexpectedBondPatternWarning(atom), molecule, atom));
            }
        }
    }
    
    /**
     * Sums the extended charge of the atom and of each heavy neighbour, so the result covers those
     * atoms and the hydrogens on each. For example, an atom at 0.05 with two hydrogens at 0.1,
     * plus one heavy neighbour at 0.0 with one hydrogen at 0.05, gives 0.25 + 0.05 = 0.30.
     */
    private double getNeigbourhoodCharge(Atom atom) {
        List<Atom> neighboursCached = molecule.getHeavyNeighboursCached(atom);
        double totalCharge = getExtendedCharge(atom);
        for (Atom a : neighboursCached) {
            totalCharge += getExtendedCharge(a);
        }
        return totalCharge;
    }
    
    /**
     * Adds the partial charge of each hydrogen neighbour to the atom's own charge; with no
     * hydrogens the result is the atom's own charge.
     */
    private double getExtendedCharge(Atom atom) {
        List<Atom> neighboursCached = molecule.getHydrogenNeighboursCached(atom);
        double totalCharge = atom.getPartialCharge();
        for (Atom a : neighboursCached) {
            totalCharge += a.getPartialCharge();
        }
        return totalCharge;
    }
    
}
