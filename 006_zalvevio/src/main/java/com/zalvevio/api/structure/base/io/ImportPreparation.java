/*
 * Completes the chemistry of an imported project in a fixed order. First, heavy atoms of residues
 * and nucleotides that have a template get hydrogen counts, hybridization, aromaticity, optional
 * charges and template bonds. Next, consecutive residues are joined by peptide or phosphate bonds,
 * and DNA bases are paired. Then each molecule in turn is checked against its templates, given
 * distance-based bonds where its bond count differs from the detector's, has sulfur and lone-ion
 * hydrogens and charges adjusted, and is passed to MoleculePreparation. Most problems become
 * MoleculeIssues in the shared IssueList, and the Project's molecules are edited in place.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.IntermolecularBond;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.NucleotideType;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.preparation.MoleculePreparation;
import com.zalvevio.api.structure.base.utils.CovalentBondDetector;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Prepares the molecules of an imported project: assigns bond information and creates covalent bonds
 * for known residues and nucleotides, creates bonds based on atom distances for the rest, and issues
 * warnings for broken backbones etc.
 * <p>
 * The procedure is spread across several smaller methods. It handles proteins, nucleic acids and
 * other molecules.
 */
public class ImportPreparation {

    /**
     * Squared upper limit in Å² for the phosphate link between nucleotides. 3.24 is 1.8², matching
     * the 1.8 Å printed in the phosphate warning, so the test needs no square root per nucleotide.
     */
    public static final double MAXIMUM_BACKBONE_BONDLENGTH_SQUARED = 3.24;

    /**
     * Slack in Å added to the sum of both covalent radii before an existing bond that the detector
     * did not propose is reported as a long bond.
     */
    private static final double LONG_BOND_THRESHOLD = 1.0d;

    /**
     * Issue categories. Each MoleculeIssue below is created with one of these as its first
     * argument, so editing a string changes the category text of every issue of that kind.
     */
    private static final String MISSING_ATOMS = "Missing atoms";
    private static final String UNEXPECTED_ATOMS = "Unexpected atoms";
    private static final String UNEXPECTED_ATOM_TYPE = "Unexpected atom type";
    private static final String CREATED_BOND_CATEGORY = "Created bond";
    private static final String LONG_BOND = "Long bond";
    private static final String MULTIPLE_CONNECTIONS = "Multiple connections";
    private static final boolean DEBUG_ADDED_BONDS = true;
    private static final String SUSPICIOUS_BOND = "Backbone break";
    /**
     * Receives every warning added here; checkForMissingAtomsInTemplates also appends directly to
     * the list returned by getIssues().
     */
    private final IssueList warnings;
    /**
     * Supplies the proteins, nucleic acids, molecules and intermolecular bonds, all of which are
     * modified in place.
     */
    private final Project project;

    public ImportPreparation(IssueList warnings, Project project) {
        this.warnings = warnings;
        this.project = project;
    }

    /**
     * True when the bond is more than 0.3 Å longer than its estimate, or shorter than half of it.
     * With an estimate of 1.5 Å, a 1.9 Å bond gives diff 0.4 (true), a 0.7 Å bond gives frac 0.53
     * (true), and a 1.0 Å bond gives diff -0.5 and frac 0.33 (false).
     */
    public static boolean isSuspiciousBondLength(Bond b) {
        double diff = b.length() - b.getEstimatedCovalentDistance();
        double frac = -diff / b.getEstimatedCovalentDistance();
        return diff > 0.3 || frac > 0.5;
    }

    /**
     * Runs the full preparation with no progress reporting or cancellation; an
     * InterruptedException is rethrown unchecked as an IllegalStateException without a message.
     */
    public void prepare() {
        try {
            prepare(NullActivity.INSTANCE);
        } catch (InterruptedException ie) {
            throw new IllegalStateException();
        }
    }

    /**
     * Template bonds and backbone links come first because addMissingCovalentBonds only adds bonds
     * that are not yet present, so it fills in just what the templates missed before
     * MoleculePreparation runs. Only the final per-molecule loop reports progress and can be
     * stopped.
     */
    public void prepare(Activity activity) throws InterruptedException {

        Logger.time();
        assignBondsForKnownResidues();
        assignBondsForKnownNucleotides();
        Logger.time("Assign bonds for known residues / nucleotides.");

        Logger.time();
        assignNucleicAcidPhosphateBonds();
        assignPeptideBonds();
        Logger.time("Assign peptide/na bonds.");
        Logger.time();
        pairDNABases();
        Logger.time("Pair DNA");

        // An intermolecular bond between two sulfur atoms leaves both with no implicit hydrogens.
        // Sulfur bridges within one protein are handled later by checkForDisulphideBridges.
        for (IntermolecularBond ib : project.getIntermolecularBonds()) {
            if (ib.getBond().getAtom1().getElement().isS() &&
                    ib.getBond().getAtom2().getElement().isS()
            ) {
                ib.getBond().getAtom1().setImplicitHydrogenCount(0);
                ib.getBond().getAtom2().setImplicitHydrogenCount(0);
            }
        }

        // Progress is counted in heavy atoms. With molecules of 100 and 300 heavy atoms, progress
        // reads 100/400 after the first and 400/400 after the second.
        int atomCount = 0;
        int maximumAtomCount = project.getMolecules().stream().mapToInt(x -> x.getHeavyAtomsCount()).sum();

        for (Molecule m : project.getMolecules()) {
            // Missing-atom issues go straight into the list from getIssues() rather than through
            // warnings.add.
            checkForMissingAtomsInTemplates(m, warnings.getIssues());
            Logger.time();
            addMissingCovalentBonds(m);
            Logger.time("Check covalent bonds:" + m);
            // Runs after the distance pass, so an S–S bond created there counts toward the two
            // heavy neighbours.
            checkForDisulphideBridges(m);
            Logger.time();
            checkKnownIons(m);
            MoleculePreparation smp = new MoleculePreparation();
            smp.prepareFrom(MoleculePreparation.ImportType.PDB, m, warnings);
            Logger.time("Prepared:" + m);
            atomCount += m.getHeavyAtomsCount();
            activity.setCurrentActivity("Processing: " + m.getDisplayName());
            activity.setProgress(atomCount, maximumAtomCount);
            // Cancellation is checked only here, once per molecule after its progress update, so
            // the project-wide steps above always run to completion.
            activity.checkStop();
        }
    }

    /**
     * A protein sulfur bonded to exactly two heavy atoms gets zero implicit hydrogens; every other
     * sulfur keeps the count the template gave it.
     */
    private void checkForDisulphideBridges(Molecule m) {
        if (m instanceof Protein) {
            Protein p = (Protein) m;
            for (Atom a : p.getAtoms()) {
                if (a.getElement().isS() &&
                        p.getHeavyNeighboursCountCached(a) == 2) {
                    a.setImplicitHydrogenCount(0);
                }
            }
        }
    }

    /**
     * Handles molecules of exactly one atom: sets a charge by element and clears implicit
     * hydrogens. A lone oxygen is skipped and keeps its hydrogens. If the molecule already has
     * partial charges they are kept and only the hydrogen count is cleared.
     */
    private void checkKnownIons(Molecule m) {
        if (m.getAtoms().size() != 1) {
            return;
        }

        Atom a = m.getAtoms().get(0);
        if (a.getElement().isO()) {
            return;
        }

        boolean hasCharge = m.hasPartialCharges();
        if (hasCharge) {
            a.setImplicitHydrogenCount(0);
            return;
        }

        // Iron and copper also depend on the molecule name. A name starting with "FE " gives iron
        // 3.0 and any other iron 2.0; "CU " gives copper 2.0 and other copper 1.0. The space in
        // the prefix sends a name like "FE2" to the 2.0 branch.
        if (m.getName().startsWith("FE ")
            &&
            a.getElement().isFe()) {
            a.setPartialCharge(3.0);
        } else if (a.getElement().isFe()) {
            a.setPartialCharge(2.0);
        } else if (m.getName().startsWith("CU ")
                   &&
            a.getElement().isCu()) {
            a.setPartialCharge(2.0);
        }else if (a.getElement().isCu()) {
            a.setPartialCharge(1.0);
        } else if (a.getElement().isCl()) {
            a.setPartialCharge(-1.0);
        } else if (a.getElement().isF() ||
                   a.getElement().isBr() ||
                   a.getElement().isI()) {
            a.setPartialCharge(-1.0);
        } else if (a.getElement().isMg() ||
                   a.getElement().isCa() ||
                   a.getElement().isZn()) {
            a.setPartialCharge(2.0);
        } else if (a.getElement().isLi() ||
                   a.getElement().isNa() ||
                   a.getElement().isK()) {
            a.setPartialCharge(1.0);
        } else {
            // Elements not listed leave the atom untouched, including its implicit hydrogen count.
            return;
        }
        a.setImplicitHydrogenCount(0);
    }

    /**
     * Detects covalent bonds in the Molecule based on atom distances and adds those that are missing.
     * Warns about multiple connections between two atoms and about existing bonds that are much longer
     * than the covalent radii suggest.
     * <p>
     * If the molecule already had bonds, a warning is created for each bond that is added.
     *
     * @param m         The Molecule to add bonds to.
     */
    private void addMissingCovalentBonds(Molecule m) {
        // A molecule with zero or one atom has nothing to bond.
        if (m.getAtoms().size() < 2) {
            return;
        }
        m.invalidate(true);
        // The detector proposes bonds from atom positions alone, regardless of the bonds already
        // in the molecule.
        CovalentBondDetector cbd = new CovalentBondDetector(m.getAtoms());
        List<Bond> bonds = cbd.getBonds();
        boolean hadBondsInitially = !m.getBonds().isEmpty();

        // The repair is skipped whenever the existing and detected bond counts are equal, even if
        // the two sets differ bond by bond. For example, 10 existing against 12 detected triggers
        // it, but 12 against 12 does not.
        if (m.getBonds().size() != bonds.size()) {
            // First, check for multiple connections
            for (Atom a : m.getAtoms()) {
                List<Atom> nbs = m.getNeighboursCached(a);
                if (nbs == null)
                    continue;
                for (int i = 0; i < nbs.size(); i++) {
                    for (int j = i + 1; j < nbs.size(); j++) {
                        // A neighbour listed twice means two bonds join the same pair. The pair is
                        // reported only from the atom with the higher index, so a double
                        // connection between atoms 3 and 7 is reported while visiting atom 7.
                        if (nbs.get(i) == nbs.get(j)) {
                            if (a.getIndex() > nbs.get(i).getIndex()) {
                                warnings.add(new MoleculeIssue(MULTIPLE_CONNECTIONS,
                                        "Multiple connections between two atoms.")
                                        .addAtom(a).addAtom(nbs.get(i))
                                        .setMolecule(m));
                            }
                        }
                    }
                }
            }


            // A temporary molecule holding the detected bonds over the same atoms lets
            // hasBondBetween be asked about the detector's result.
            Molecule m2 = new Molecule();
            m2.setBonds(bonds);
            m2.setAtoms(m.getAtoms());

            // This code is strictly not necessary - only for giving warnings
            for (Bond b : m.getBonds()) {
                if (!m2.hasBondBetween(b.getAtom1(), b.getAtom2())) {
                    double aRadius = b.getAtom1().getElement().getCovalentRadius();
                    double bRadius = b.getAtom2().getElement().getCovalentRadius();
                    double dist = b.getAtom1().getPosition().subtractBy(b.getAtom2().getPosition()).length();
                    // With covalent radii of 0.7 and 0.8 Å the limit is 0.7 + 0.8 + 1.0 = 2.5 Å.
                    // An existing 2.6 Å bond that the detector did not propose is reported but not
                    // removed.
                    if (dist > aRadius + bRadius + LONG_BOND_THRESHOLD) {
                        warnings.add(new MoleculeIssue(LONG_BOND,
                                String.format("Long bond between atoms: %.2f\u00c5", dist))
                                .addAtom(b.getAtom1()).addAtom(b.getAtom2()).setMolecule(m));
                    }
                }
            }

            boolean addedBond = false;
            for (Bond b : bonds) {
                // Only detected bonds that are missing from the molecule are added, each with type
                // UNDEFINED.
                if (!m.hasBondBetween(b.getAtom1(), b.getAtom2())) {
                    // Sum of the covalent radii, used only in the debug text below.
                    double c = b.getAtom1().getElement().getCovalentRadius() +
                            b.getAtom2().getElement().getCovalentRadius();
                    Bond bond = new Bond(b.getAtom1(), b.getAtom2(), Bond.BondType.UNDEFINED);
                    m.addBond(bond);
                    addedBond = true;
                    // A molecule that started with no bonds gets all of its bonds without
                    // warnings; warnings appear only when distance bonds supplement existing ones.
                    if (hadBondsInitially) {
                        warnings.add(new MoleculeIssue(CREATED_BOND_CATEGORY, "Created bond based on atom distance")
                                .addAtom(b.getAtom1()).addAtom(b.getAtom2()).setMolecule(m));
                    }
                    if (Logger.isEnabledDebugData())
                    {
                        String warning = String.format("Created bond based on proximity  (%.2f\u00c5 - CvR:%.2f\u00c5 - D:%.2f\u00c5)",
                                b.length(), c, c - b.length());
                        Logger.addDebugData(bond, warning);
                    }

                }
            }
            // Invalidated once after all additions rather than after each bond.
            if (addedBond) {
                m.invalidate(false);
            }
        }
    }

    /**
     * Walks each chain in order and bonds the previous residue's backbone C to the current
     * backbone N with a DELOCALIZED bond, recording gaps as MISSING_RESIDUES secondary-structure
     * items. Afterwards it re-sorts each protein's secondary structure by residue position.
     */
    private void assignPeptideBonds() {
        for (Protein p : project.getProteins()) {
            for (Chain c : p.getChains()) {
                Atom prevC = null;
                boolean prevNonstandard = false;
                Residue prevResidue = null;
                for (Residue r : c.getResidues()) {
                    boolean nonstandard = r.isCustomType();
                    Atom n = r.getBackboneN();
                    if (prevC != null && n != null) {
                        double distSqr = prevC.getPosition().subtractBy(n.getPosition()).sqrLength();
                        // 3.24 Å² is (1.8 Å)². A C–N distance of 1.33 Å (1.77 squared) is bonded,
                        // while 1.9 Å (3.61 squared) is recorded as a gap.
                        if (distSqr > 3.24) {
                            p.addSecondaryStructureItem(new SecondaryStructureItem(prevResidue, r, SecondaryStructureItem.SecondaryStructureType.MISSING_RESIDUES));
                        } else {
                            // If either residue is nonstandard, no bond is made here and no gap is
                            // recorded; any link is left to the distance-based pass.
                            if (!nonstandard && !prevNonstandard) {
                                if (!p.hasBondBetween(n, prevC)) {
                                    Bond bond = new Bond(n, prevC, Bond.BondType.DELOCALIZED);
                                    p.addBond(bond);
                                    if (Logger.isEnabledDebugData())
                                        Logger.addDebugData(bond, "Added peptide bond");
                                }

                            }
                        }
                    } else if (prevResidue != null) {
                        // A missing backbone atom on either side also counts as a gap, but only
                        // once a previous residue exists, so the first residue of a chain never
                        // opens one.
                        p.addSecondaryStructureItem(new SecondaryStructureItem(prevResidue, r, SecondaryStructureItem.SecondaryStructureType.MISSING_RESIDUES));
                    }
                    // Carried to the next residue. prevC becomes null when this residue has no
                    // backbone C, which turns the next step into a gap.
                    prevNonstandard = nonstandard;
                    prevC = r.getBackboneC();
                    prevResidue = r;
                }
            }

            // At the end, sort the secondary structure items properly
            final Map<Residue, Integer> residueOrder = new HashMap<>();

            {
                int order = 0;
                for (Chain c : p.getChains()) {
                    for (Residue r : c.getResidues()) {
                        residueOrder.put(r, order++);
                    }
                }
            }


            // Orders items by the position of their starting residue. Items that compare as 0 keep
            // their current relative order, because Collections.sort is stable.
            Collections.sort(p.getSecondaryStructure(), new Comparator<SecondaryStructureItem>() {
                @Override
                public int compare(SecondaryStructureItem a, SecondaryStructureItem b) {

                    Residue r = a.getFrom();
                    Residue r2 = b.getFrom();

                    if (residueOrder.containsKey(r) && residueOrder.containsKey(r2)) {
                        return residueOrder.get(r) - residueOrder.get(r2);
                    }

                    // A starting residue missing from the map makes the pair compare as equal.
                    return 0;
                }
            });

        }
    }

    /**
     * Mirrors assignPeptideBonds for nucleic acids: the previous nucleotide's getBackboneO3P atom
     * is joined to the current getBackboneCP atom by a SINGLE bond. A link that is too long gives
     * a Backbone break warning instead of a secondary-structure item, and a missing atom on either
     * side is passed over without any issue.
     */
    private void assignNucleicAcidPhosphateBonds() {
        // Appears only in the warning text; the actual test uses
        // MAXIMUM_BACKBONE_BONDLENGTH_SQUARED, which is its square.
        double maximumBondLength = 1.8d;

        for (NucleicAcid na : project.getNucleicAcids()) {
            for (NucleicChain c : na.getChains()) {
                Atom prevO3P = null;
                Nucleotide lastNucleotide = null;
                for (Nucleotide r : c.getResidues()) {
                    Atom p = r.getBackboneCP();
                    if (prevO3P != null && p != null) {
                        double distSqr = prevO3P.getPosition().subtractBy(p.getPosition()).sqrLength();
                        // A distance of 2.0 Å gives 4.0 > 3.24, so a warning showing length 2.00
                        // is added and no bond is made.
                        if (distSqr > MAXIMUM_BACKBONE_BONDLENGTH_SQUARED) {
                            String warning = String.format("Nucleic Acid phosphate bond with length > %.2f\u00c5 (Length: %.2f)", maximumBondLength, Math.sqrt(distSqr));
                            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warning)
                                    .addAtom(prevO3P)
                                    .addAtom(p)
                                    .setMolecule(na));
                        } else if (!r.isCustomType() && (lastNucleotide == null || !lastNucleotide.isCustomType())) {
                            if (!na.hasBondBetween(p, prevO3P)) {
                                Bond bond = new Bond(p, prevO3P, Bond.BondType.SINGLE);
                                na.addBond(bond);
                                if (Logger.isEnabledDebugData())
                                    Logger.addDebugData(bond, "Added NA phosphate bond");
                            }
                        }
                    }
                    // A nucleotide without this atom leaves prevO3P null, so no link is tried from
                    // it to the next one.
                    prevO3P = r.getBackboneO3P();
                    lastNucleotide = r;
                }
            }
        }
    }

    /**
     * Given a list of atoms, a ResidueInfo object for these atoms, and a parent Molecule,
     * assign certain properties to the atoms in the list related to bond orders, hybridization, and certain other
     * properties. These properties would for example include hydrogen count, partial charge, and aromaticity. The
     * atoms are matched with the BondInfos from the ResidueInfo, based on names.
     * <p>
     * Using these properties, also assign bonds to the heavy atom backbone where applicable.
     * <p>
     * Finally, bond each hydrogen atom to its closest heavy atom in the residue.
     *
     * @param list      A list of atoms belonging to a residue.
     * @param ri        A ResidueInfo for determining properties of the atoms in the previous parameter.
     * @param p         The parent Molecule, which the list of atoms belongs to. Used for creating bonds.
     */
    private void assignResidueInfo(List<Atom> list, ResidueInfo ri, Molecule p, boolean customType, boolean overwriteCharges) {

        // Holds only heavy atoms, keyed by trimmed name, so template bonds that name hydrogens
        // find no atom and are skipped. If two heavy atoms share a name, the later one wins.
        Map<String, Atom> nameToAtom = new HashMap<>();

        // Set when a heavy atom named OXT is not listed in the template; this turns on the
        // carboxylate handling below.
        boolean oxtTerminal = false;

        // First, assign properties from the template: hybridization, hydrogens, aromaticity, and charges
        for (Atom a : list) {
            if (a.getElement() == Element.H) {
                continue;
            }
            String atomName = a.getAtomName().trim();
            nameToAtom.put(atomName, a);

            ResidueInfo.AtomInfo ai = ri.getAtomInfo(atomName);
            if (ai != null) {
                // Template charges are written only when the molecule had no partial charges on
                // import.
                if (overwriteCharges) {
                    a.setPartialCharge(ai.charge);
                }
                a.setImplicitHydrogenCount(ai.hydrogens);

                // The template encodes hybridization as 2 or 3. Any other value leaves the atom's
                // hybridization unchanged and fails the assertion only when assertions are
                // enabled.
                if (ai.hybridization == 2) {
                    a.setHybridization(BasicAtomType.HybridizationType.SP2);
                } else if (ai.hybridization == 3) {
                    a.setHybridization(BasicAtomType.HybridizationType.SP3);
                } else {
                    assert false : "Unknown hybridization: " + ai + " for " + a + " " + ri;
                }
                a.setAromaticity(ai.getAromaticity());
            } else if (atomName.trim().equals("OXT")) {
                a.setImplicitHydrogenCount(0);
                a.setHybridization(BasicAtomType.HybridizationType.SP2);
                if (overwriteCharges) {
                    a.setPartialCharge(-0.5);
                }
                oxtTerminal = true;
            } else if (!customType) {
                String warning = "Could not find atom type in template: " + atomName;
                warnings.add(new MoleculeIssue(UNEXPECTED_ATOM_TYPE, warning)
                        .addAtom(a).setMolecule(p));
            }
        }

        Atom oxtPartner = null;
        if (oxtTerminal) {
            // The partner is the atom named O whose source type is non-null; if several match, the
            // last one in the list is used.
            for (Atom a : list) {
                if (a.getSourceType() != null && a.getAtomName().trim().equals("O")) {
                    oxtPartner = a;
                    if (overwriteCharges) {
                        a.setPartialCharge(-0.5);
                    }
                }
            }
        }

        // Then, assign bonds
        for (ResidueInfo.BondInfo bi : ri.getBondInfos()) {
            Atom from = nameToAtom.get(bi.getFromAtom());
            Atom to = nameToAtom.get(bi.getToAtom());
            if (from != null && to != null) {
                Bond.BondType bt = bi.getAsBondType();
                if (oxtTerminal) {
                    // Every template bond touching the O partner becomes DELOCALIZED, matching the
                    // DELOCALIZED C–OXT bond made in assignBondsForKnownResidues.
                    if (from == oxtPartner || to == oxtPartner) {
                        bt = Bond.BondType.DELOCALIZED;
                    }
                }
                // An existing bond between the pair is never replaced or retyped.
                if (!p.hasBondBetween(from, to)) {
                    Bond b = new Bond(from, to, bt);
                    if (Logger.isEnabledDebugData())
                        Logger.addDebugData(b, "Bond from assignResidueInfo");
                    p.addBond(b);
                }
            }
        }

        // Finally, add bonds to hydrogen atoms where they don't already have them
        for (Atom a : list) {
            // Each hydrogen is bonded to the nearest heavy atom of its own residue within 1.5 Å,
            // compared as 2.25 Å². A hydrogen 1.6 Å from its nearest heavy atom, or in a residue
            // with no heavy atoms, is reported as a free hydrogen instead.
            if (a.getElement().isH()) {
                double closestSqr = Double.MAX_VALUE;
                Atom closest = null;
                for (Atom b : list) {
                    if (a != b) {
                        if (b.getElement().isH()) {
                            continue;
                        }

                        double distanceSqr = a.getPosition().subtractBy(b.getPosition()).sqrLength();
                        if (distanceSqr < closestSqr) {
                            closestSqr = distanceSqr;
                            closest = b;
                        }
                    }
                }
                if (closest != null && closestSqr <= 1.5 * 1.5) {
                    if (!p.hasBondBetween(a, closest)) {
                        Bond b = new Bond(a, closest, Bond.BondType.SINGLE);
                        if (Logger.isEnabledDebugData())
                            Logger.addDebugData(b, "Hydrogen bonded in assignResidueInfo");
                        p.addBond(b);
                    }
                } else {
                    String warning = "Could not find a suitable heavy atom for the hydrogen atom.";
                    warnings.add(new MoleculeIssue("Free hydrogen atom", warning)
                            .addAtom(a).setMolecule(p));
                }
            }
        }
    }

    /**
     * Builds at most two issues for one residue without changing it: one naming template atoms
     * missing from the residue, and one naming residue atoms the template lacks. The name sets are
     * computed only when the heavy-atom count differs from the template's atom count, so one
     * missing atom offset by one unexpected atom goes unreported. Each issue carries all atoms of
     * the residue.
     */
    private static List<Issue> checkForMissingAtoms(List<Atom> list, ResidueInfo residueInfo, Molecule molecule) {
        List<Issue> missingAtomIssues = new ArrayList<>();
        int heavyAtoms = 0;
        for (Atom a : list) {
            if (a.isHeavy()) {
                heavyAtoms++;
            }
        }

        int residueInfoAtoms = residueInfo.getAtomInfos().size();

        if (residueInfoAtoms != heavyAtoms) {
            {
                Set<String> missingAtoms = residueInfo.getAtomsNotInResidue(list);
                if (missingAtoms.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Each name is followed by a space, giving text such as "CB CG ".
                    for (String s : missingAtoms) {
                        sb.append(s);
                        sb.append(" ");
                    }
                    String warning = "Missing atoms in residue: " + sb.toString();
                    missingAtomIssues.add(new MoleculeIssue(MISSING_ATOMS, warning).addAtoms(list).setMolecule(molecule));
                }
            }
            {
                Set<String> extraAtoms = residueInfo.getAtomsNotInTemplate(list);
                if (extraAtoms.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String s : extraAtoms) {
                        sb.append(s);
                        sb.append(" ");
                    }
                    String warning = "Unexpected atoms in residue: " + sb.toString();
                    missingAtomIssues.add(new MoleculeIssue(UNEXPECTED_ATOMS, warning).addAtoms(list).setMolecule(molecule));
                }
            }
        }
        return missingAtomIssues;
    }

    private void assignBondsForKnownNucleotides() {
        for (NucleicAcid na : project.getNucleicAcids()) {
            // Decided once per nucleic acid: template charges are written only if the molecule had
            // no partial charges at all.
            boolean overwriteCharges = !na.hasPartialCharges();
            na.invalidate(false);
            for (NucleicChain nc : na.getChains()) {
                for (Nucleotide nt : nc.getResidues()) {
                    // The RNA flag selects the RNA or the DNA template for the same symbol.
                    boolean rna = nt.getNucleotideType().getNucleicAcidType() == NucleotideType.NucleicAcidType.RNA;
                    ResidueInfo ri = ResidueInfo.get(nt.getCommonSymbol().toUpperCase(Locale.ENGLISH), rna);
                    // A standard nucleotide without a template throws AssertionError, which aborts
                    // prepare. A custom nucleotide only gets a warning and receives no template
                    // bonds or properties, even if a template exists.
                    if (!nt.isCustomType() && ri == null) {
                        throw new AssertionError("Couldn't find nucleotide info for standard nucleotide:" + nt.toString() + " " + na.getName());
                    } else if (nt.isCustomType()) {
                        String warning = "Nonstandard nucleic acid: " + nt.getCustomType();
                        warnings.add(new MoleculeIssue("Nonstandard nucleic acid", warning).addAtoms(nt.getAtoms()).setMolecule(na));
                    } else {
                        assignResidueInfo(nt.getAtoms(), ri, na, nt.isCustomType(), overwriteCharges);
                    }
                }
            }
        }
    }

    /**
     * Returns every atom of each standard residue or nucleotide whose template names atoms it
     * lacks, so such residues are listed whole. Custom residues are left out, as are protein
     * residues without a template; any other molecule type gives an immutable empty list.
     */
    public static List<Atom> getAtomsWhichShouldNotBeChecked(Molecule m) {
        if (m instanceof Protein) {
            List<Atom> atoms = new ArrayList<>();
            Protein p = (Protein) m;
            for (Chain c : p.getChains()) {
                for (Residue r : c.getResidues()) {
                    if (r.isCustomType()) {
                        continue;
                    }

                    ResidueInfo ri = ResidueInfo.getResidueInfos().get(r.getThreeLetterString().toUpperCase(Locale.ENGLISH));
                    if (ri == null) {
                        continue;
                    }

                    Set<String> missingAtoms = ri.getAtomsNotInResidue(r.getAtoms());
                    if (missingAtoms.size() != 0) {
                        atoms.addAll(r.getAtoms());
                    }
                }
            }
            return atoms;
        } else if (m instanceof NucleicAcid) {
            List<Atom> atoms = new ArrayList<>();
            NucleicAcid na = (NucleicAcid) m;
            for (NucleicChain nc : na.getChains()) {
                for (Nucleotide nt : nc.getResidues()) {
                    if (nt.isCustomType()) {
                        continue;
                    }

                    boolean rna = nt.getNucleotideType().getNucleicAcidType() == NucleotideType.NucleicAcidType.RNA;
                    ResidueInfo ri = ResidueInfo.get(nt.getCommonSymbol().toUpperCase(Locale.ENGLISH), rna);

                    Set<String> missingAtoms = ri.getAtomsNotInResidue(nt.getAtoms());
                    if (missingAtoms.size() != 0) {
                        atoms.addAll(nt.getAtoms());
                    }
                }
            }
            return atoms;
        }

        return Collections.emptyList();
    }

    /**
     * Checks for missing atoms in templates
     *
     * @param m The molecule to check. Only proteins and nucleic acids are checked.
     */
    public static void checkForMissingAtomsInTemplates(Molecule m, List<Issue> issueList) {
        // Uses the same residue selection as getAtomsWhichShouldNotBeChecked, but appends the
        // Missing atoms and Unexpected atoms issues from checkForMissingAtoms to the given list
        // instead of collecting atoms.
        if (m instanceof Protein) {
            Protein p = (Protein) m;
            for (Chain c : p.getChains()) {
                for (Residue r : c.getResidues()) {
                    if (r.isCustomType()) {
                        continue;
                    }

                    ResidueInfo ri = ResidueInfo.getResidueInfos().get(r.getThreeLetterString().toUpperCase(Locale.ENGLISH));
                    if (ri == null) {
                        continue;
                    }

                    List<Issue> issues = checkForMissingAtoms(r.getAtoms(), ri, p);

                    issueList.addAll(issues);
                }
            }
        } else if (m instanceof NucleicAcid) {
            NucleicAcid na = (NucleicAcid) m;
            for (NucleicChain nc : na.getChains()) {
                for (Nucleotide nt : nc.getResidues()) {
                    if (nt.isCustomType()) {
                        continue;
                    }

                    boolean rna = nt.getNucleotideType().getNucleicAcidType() == NucleotideType.NucleicAcidType.RNA;
                    ResidueInfo ri = ResidueInfo.get(nt.getCommonSymbol().toUpperCase(Locale.ENGLISH), rna);

                    List<Issue> issues = checkForMissingAtoms(nt.getAtoms(), ri, na);

                    issueList.addAll(issues);
                }
            }
        }
    }

    /**
     * Unlike the nucleotide case, a custom residue that has a template is still processed, with
     * customType passed as false, so its unknown atoms are warned about. Only residues without a
     * template are skipped with a Nonstandard amino acid warning, and a standard residue without
     * one throws AssertionError.
     */
    private void assignBondsForKnownResidues() {
        for (Protein p : project.getProteins()) {
            p.invalidate(false);
            boolean overwriteCharges = !p.hasPartialCharges();
            for (Chain c : p.getChains()) {
                for (Residue r : c.getResidues()) {
                    ResidueInfo ri = ResidueInfo.getResidueInfos().get(r.getThreeLetterString().toUpperCase(Locale.ENGLISH));
                    if (!r.isCustomType() && ri == null) {
                        throw new AssertionError("Couldn't find ResidueInfo for standard amino acid:" + r.getThreeLetterString());
                    } else if (ri == null) {
                        String warning = "Nonstandard amino acid: " + r.getThreeLetterString();
                        warnings.add(new MoleculeIssue("Nonstandard amino acid", warning).addAtoms(r.getAtoms()).setMolecule(p));
                    } else {
                        assignResidueInfo(r.getAtoms(), ri, p, false, overwriteCharges);

                        // Every atom named OXT is bonded to the residue's backbone C with a
                        // DELOCALIZED bond; nothing is added when the residue has no backbone C.
                        for (Atom a : r.getAtoms()) {
                            String atomName = a.getAtomName();
                            if (atomName.trim().equals("OXT")) {
                                Atom backboneC = r.getBackboneC();
                                if (backboneC != null) {
                                    if (!p.hasBondBetween(backboneC, a)) {
                                        Bond b = new Bond(backboneC, a, Bond.BondType.DELOCALIZED);
                                        p.addBond(b);
                                        if (Logger.isEnabledDebugData())
                                            Logger.addDebugData(b, "Special OXT bond");
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairing is delegated to each NucleicAcid; it runs after the phosphate bonds exist and before
     * the per-molecule checks in prepare.
     */
    private void pairDNABases() {
        for (NucleicAcid na : project.getNucleicAcids()) {
            na.pairDNABases();
        }
    }

}
