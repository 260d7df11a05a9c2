/*
 * Post-processes the molecules of a Project after import. Bonds, charges, hydrogens and
 * hybridization come from residue and nucleotide templates first, then consecutive residues are
 * linked by distance-checked peptide and phosphate bonds, and DNA bases are paired. Each molecule
 * is then checked against its templates, gets bonds from atom distances where they are missing,
 * has sulfur and single-atom ion hydrogens and charges fixed, and is handed to
 * MoleculePreparation. All findings go to the IssueList given at construction. The order inside
 * prepare matters: template and backbone bonds must exist before the distance-based pass compares
 * against them.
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
 * Post-processing of imported structures happens here.
 */
public class ImportPreparation {

    /**
     * Squared backbone bond limit, 1.8 Å squared (1.8 × 1.8 = 3.24), so squared distances can be
     * compared without a square root. Both the peptide and the phosphate linking passes use it.
     */
    public static final double MAXIMUM_BACKBONE_BONDLENGTH_SQUARED = 3.24;

    /**
     * Slack in Å added to the sum of the two covalent radii before an existing bond counts as
     * long; with radii summing to 1.5 Å, a bond is flagged beyond 2.5 Å.
     */
    private static final double LONG_BOND_THRESHOLD = 1.0;
    /**
     * Issue category labels; each MoleculeIssue below is filed under one of these strings.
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
     * Shared sink for every issue raised here; checkForMissingAtomsInTemplates writes straight
     * into its getIssues() list.
     */
    private final IssueList warnings;
    /**
     * Source of the proteins, nucleic acids, molecules and intermolecular bonds that each pass
     * walks.
     */
    private final Project project;
        
	
    /**
     * Create a post-processing pass for importing
     *
     * @param warnings - warnings list
     * @param project - the project
     */
    public ImportPreparation(IssueList warnings, Project project) {
        this.warnings = warnings;
        this.project = project;
    }
    /**
	 * Checks whether a bond is much longer or much shorter than its estimated covalent distance.
	 * 
	 * @param b bond to test
	 * @return true if the bond is suspicious, false otherwise
	 *
	 */
	public static boolean isSuspiciousBondLength(Bond b) {
		// Positive when the bond is longer than estimated; e.g. length 1.9 and estimate 1.5 give
		// 0.4, above 0.3, so the bond is suspicious.
		double veryShort = b.length()-b.getEstimatedCovalentDistance();
		// Shortfall as a fraction of the estimate; e.g. length 0.7 and estimate 1.5 give -0.8, so
		// this is 0.8/1.5 ≈ 0.53, above 0.5, so the bond is suspicious.
		double velativelyShort = -veryShort/b.getEstimatedCovalentDistance();
		if (veryShort>0.3) return true;
		if (velativelyShort>0.5) return true;
		return false;
	}

    /**
     * Prepare the structures
     */
    public void prepare() {
        try {
            // NullActivity is used for progress and stop checks, so no interruption is expected;
            // the checked exception is turned into an unchecked one so callers need not handle it.
            prepare(NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            throw new IllegalStateException(); // should never happen
        }
    }

    /**
     * Prepare the structures
     *
     * @param activity to be used
     * @throws InterruptedException if stopped
     */
    public void prepare(Activity activity) throws InterruptedException {
        // Paired with the labelled Logger.time call below to time this phase.
        Logger.time();
		// -- Bond-assignments for easy cases.
        assignBondsForKnownResidues();
        // Both template passes run before backbone linking, so hasBondBetween in the linking
        // passes sees the template bonds.
        assignBondsForKnownNucleotides();
        Logger.time("Assign bonds for known residues / nucleotides.");

        // Phosphate and peptide linking only connect neighbours within a chain, never across
        // chains.
        Logger.time();
		// Mark broken bonds between chains etc.
        assignNucleicAcidPhosphateBonds();

		// Mark broken bonds between chains etc.
        assignPeptideBonds();

		Logger.time("Assign peptide/na bonds.");

        Logger.time();
		// -- Try to pair DNA bases.
        pairDNABases();
        Logger.time("Pair DNA");

		// -- Inter molecular disulphide bonds have no hydrogens
        for (IntermolecularBond bond : project.getIntermolecularBonds()) {
            // Both ends must be sulfur; both then lose their implicit hydrogens before
            // MoleculePreparation runs on their molecules.
            if (bond.getBond().getAtom1().getElement().isS() && bond.getBond().getAtom2().getElement().isS()) {
                bond.getBond().getAtom1().setImplicitHydrogenCount(0);
                bond.getBond().getAtom2().setImplicitHydrogenCount(0);
            }
        }

		// -- Prepare the molecules
        int processed = 0;
        // Progress denominator: heavy atoms over all molecules, so processed reaches total after
        // the last molecule.
        int total = project.getMolecules().stream().mapToInt(m -> m.getHeavyAtomsCount()).sum();
        for (Molecule molecule : project.getMolecules()) {

			// -- Report missing/unexpected atoms in residue templates
            checkForMissingAtomsInTemplates(molecule, warnings.getIssues());

			// -- Checking for missing bonds, after bond-assignment for known residues
            Logger.time();
            // Runs after the template pass so only bonds the templates did not supply are created
            // from distances.
            addMissingCovalentBonds(molecule);
            Logger.time("Check covalent bonds:"+molecule);

			// -- Marking disulfide brides
            checkForDisulphideBridges(molecule);
            // Starts timing the ion check and preparation, closed by the labelled call after
            // prepareFrom.
            Logger.time();

			// -- Special logic for ion molecules.
            checkKnownIons(molecule);

            // A fresh MoleculePreparation per molecule, run in PDB mode after all the hydrogen and
            // charge fixes above.
            new MoleculePreparation().prepareFrom(MoleculePreparation.ImportType.PDB, molecule, warnings);
            Logger.time("Prepared:"+molecule);

            processed += molecule.getHeavyAtomsCount();
            activity.setCurrentActivity("Processing: "+molecule.getDisplayName());
            activity.setProgress(processed, total);
            // Checked once per molecule; a stop throws InterruptedException, leaving earlier
            // molecules prepared and later ones untouched.
            activity.checkStop();
        }
    }

    /**
     * Runs after addMissingCovalentBonds, so S–S bonds created from distances count. Any protein
     * sulfur with exactly two heavy neighbours loses its implicit hydrogens; a sulfur with one
     * heavy neighbour keeps what its template gave it. Other molecule types are left alone.
     */
    private void checkForDisulphideBridges(Molecule molecule) {
        if (molecule instanceof Protein) {
            Protein protein = (Protein) molecule;
            for (Atom a : protein.getAtoms()) {
                if (!a.getElement().isS()) continue;
                // check for cysteine pattern:
                int heavyNeighbours = protein.getHeavyNeighboursCountCached(a);
                if (heavyNeighbours==2) {
                    // potential disulfide bridge
                    a.setImplicitHydrogenCount(0);
                }
            }
        }
    }

	/**
	 * Checks if molecule is a lone halogen or ion and fixes the partial charge.
	 *
	 * @param molecule
	 */
    private void checkKnownIons(Molecule molecule) {
        // Only single-atom molecules are treated as ions; larger molecules pass through unchanged.
        if (molecule.getAtoms().size()==1) {
            Atom atom = molecule.getAtoms().get(0);
            if (atom.getElement().isO()) return; // we cannot tell a water O from an ion...
            // Charges supplied by the file are kept; only the implicit hydrogens are cleared.
            if (molecule.hasPartialCharges()) {
                atom.setImplicitHydrogenCount(0);
                return;
            }
            // The name-based checks must come before the plain element checks, since the else-if
            // chain stops at the first match: iron in a molecule whose name starts with "FE " gets
            // +3 and any other iron +2; copper likewise gets +2 or +1.
            if (molecule.getName().startsWith("FE ") && atom.getElement().isFe()) {
                atom.setPartialCharge(3);
            } else if (atom.getElement().isFe()) {
                atom.setPartialCharge(2);
            } else if (molecule.getName().startsWith("CU ") && atom.getElement().isCu()) {
                atom.setPartialCharge(2);
            } else if (atom.getElement().isCu()) {
                atom.setPartialCharge(1);
            } else if (atom.getElement().isCl()) {
                atom.setPartialCharge(-1);
            } else if (atom.getElement().isF()) {
                atom.setPartialCharge(-1);
            } else if (atom.getElement().isBr()) {
                atom.setPartialCharge(-1);
            } else if (atom.getElement().isI()) {
                atom.setPartialCharge(-1);
            } else if (atom.getElement().isMg()) {
                atom.setPartialCharge(2);
            } else if (atom.getElement().isCa()) {
                atom.setPartialCharge(2);
            } else if (atom.getElement().isZn()) {
                atom.setPartialCharge(2);
            } else if (atom.getElement().isLi()) {
                atom.setPartialCharge(1);
            } else if (atom.getElement().isNa()) {
                atom.setPartialCharge(1);
            } else if (atom.getElement().isK()) {
                atom.setPartialCharge(1);
            } else {
                // Unlisted elements keep both their charge and their implicit hydrogens.
                return;
            }
            // Every ion that received a charge above also gets zero implicit hydrogens.
            atom.setImplicitHydrogenCount(0);
        }
    }

	/**
	 * Looks for missing atoms and inserts missing bonds (warning on long bonds which may indicate a file error)
	 * @param molecule
	 */
    private void addMissingCovalentBonds(Molecule molecule) {
        // Single atoms cannot form bonds, so ions skip the whole pass.
        if (molecule.getAtoms().size()<2) return;
        // -- Note: we need this call here since bonds are accessed before calling invalidate()
        // in the code below.
        molecule.invalidate(true);
        // Candidate bonds derived purely from distances between all atoms of the molecule.
        List<Bond> bonds = new CovalentBondDetector(molecule.getAtoms()).getBonds();

		// ignore missing bonds if this structure has no bond information
		boolean hadBondInformation = !molecule.getBonds().isEmpty();
		// Equal counts end the pass early, without comparing which atom pairs the two lists hold;
		// hadBondInformation is read before any bond is added.
		if (molecule.getBonds().size()==bonds.size()) return;

        // -- Multiple bonds sometimes appear as separate bond records. We need to clean those up.
        for (Atom a : molecule.getAtoms()) {
            // An atom listed twice among an atom's neighbours means two bond records for one pair;
            // the index test reports the pair only from its higher-index atom.
            List<Atom> neighbours = molecule.getNeighboursCached(a);
            if (neighbours!=null) {
                for (int i=0; i<neighbours.size(); i++) {
                    for (int j=i+1; j<neighbours.size(); j++) {
                        if (neighbours.get(i)==neighbours.get(j) && a.getIndex()>neighbours.get(i).getIndex()) {
                            warnings.add(new MoleculeIssue(MULTIPLE_CONNECTIONS, "Multiple connections between two atoms.").addAtom(a).addAtom(neighbours.get(i)).setMolecule(molecule));
                        }
                    }
                }
            }
        }

		// use newly created bonds as the basis for covalency
		Molecule m = new Molecule();
		// Temporary molecule that shares the real atom list but holds only the detected bonds, so
		// hasBondBetween can be asked of the distance-based set.
		m.setBonds(bonds);
		m.setAtoms(molecule.getAtoms());

        // Potential problem bonds (too long)
        for (Bond b : molecule.getBonds()) {
            // If we can not find this bond, check if we can find something close
            if (!m.hasBondBetween(b.getAtom1(), b.getAtom2())) {
                // File bonds the detector did not find are measured; e.g. with radii summing to
                // 1.5 Å, a bond longer than 2.5 Å gets a long-bond warning. The bond is kept
                // either way.
                double cvr1 = b.getAtom1().getElement().getCovalentRadius();
                double cvr2 = b.getAtom2().getElement().getCovalentRadius();
                double d = b.getAtom1().getPosition().subtractBy(b.getAtom2().getPosition()).length();
                // marking bonds that are significantly longer than expected.
                if (d > cvr1 + cvr2 + LONG_BOND_THRESHOLD) {
                    String msg = String.format("Long bond between atoms: %.2f\u00C5", d);
                    warnings.add(new MoleculeIssue(LONG_BOND, msg).addAtom(b.getAtom1()).addAtom(b.getAtom2()).setMolecule(molecule));
                } 
            }
        }

		// -- Add missing bonds
		boolean addedBonds = false;
		// Each detected bond absent from the molecule is added with UNDEFINED type, leaving the
		// type to later preparation.
		for (Bond b : bonds) {
			if (!molecule.hasBondBetween(b.getAtom1(), b.getAtom2())) {
				double cvr1 = b.getAtom1().getElement().getCovalentRadius();
				double cvr2 = b.getAtom2().getElement().getCovalentRadius();
				Bond newBond = new Bond(b.getAtom1(), b.getAtom2(), Bond.BondType.UNDEFINED);
				molecule.addBond(newBond);
				addedBonds = true;
				// Files with no bonds at all get bonds silently; only files that had bonds get a
				// warning for each bond created.
				if (hadBondInformation) {
					warnings.add(new MoleculeIssue(CREATED_BOND_CATEGORY, "Created bond based on atom distance").addAtom(b.getAtom1()).addAtom(b.getAtom2()).setMolecule(molecule));
				}
				if (Logger.isEnabledDebugData()) {
					// Debug text shows the bond length, the radii sum and the slack between them.
					String msg = String.format("Created bond based on proximity  (%.2f\u00C5 - CvR:%.2f\u00C5 - D:%.2f\u00C5)", b.length(), (cvr1+cvr2), ((cvr1+cvr2)-b.length()));
					Logger.addDebugData(newBond, msg);
				}
			}
		}
		// Invalidated once after the loop and only when something was added.
		if (addedBonds) {
			molecule.invalidate(false);
		}
    }

    /**
	 * Assigns bonds between residues based on atom distance
	 * The information is also put into "SecondaryStructureItem" for the model to read bond-information from
	 */
    private void assignPeptideBonds() {
        // Each chain is walked in residue order, linking the previous residue's backbone C to the
        // current residue's backbone N.
        for (Protein protein : project.getProteins()) {
            // Just check for atom distance between consecutive residues
            for (Chain chain : protein.getChains()) {
                // Reset per chain so no peptide bond or gap item spans two chains.
                Atom prevC = null;
                boolean prevCustom = false;
                Residue prevResidue = null;
                for (Residue r : chain.getResidues()) {
                    final boolean custom = r.isCustomType();
                    Atom n = r.getBackboneN();
                    // Needs both atoms; otherwise the else branch records a gap.
                    if (prevC!=null && n!=null) {
                        double d2 = prevC.getPosition().subtractBy(n.getPosition()).sqrLength();
						// mark missing residues between atoms
                        if (d2 > MAXIMUM_BACKBONE_BONDLENGTH_SQUARED)   {
                            protein.addSecondaryStructureItem(new SecondaryStructureItem(prevResidue, r, SecondaryStructureItem.SecondaryStructureType.MISSING_RESIDUES));
                        } else if (!custom && !prevCustom && !protein.hasBondBetween(n, prevC)) {
                            // -- we add one-way pointing bonds.
                            Bond missingPeptideBond = new Bond(n, prevC, Bond.BondType.DELOCALIZED);
                            protein.addBond( missingPeptideBond);
                            if (Logger.isEnabledDebugData()) Logger.addDebugData(missingPeptideBond, "Added peptide bond");
                        }
                    } else {
                        // backbone atoms are missing. Add a secondary structure item to remember this fact.
                        if (prevResidue!=null) {
                            protein.addSecondaryStructureItem(new SecondaryStructureItem(prevResidue, r, SecondaryStructureItem.SecondaryStructureType.MISSING_RESIDUES));
                        }
                    }
                    prevCustom = custom;
                    // Updated even when null, so a residue without backbone C makes the next
                    // residue record a gap.
                    prevC = r.getBackboneC();
                    prevResidue = r;
                }
            }

            //sort secondary structure items
            final Map<Residue, Integer> residueOrder = new HashMap<Residue, Integer>();
            int order = 0;
            for (Chain chain : protein.getChains()) {
                for (Residue residue : chain.getResidues()) {
                    residueOrder.put(residue, order++);
                }
            }

            // Sorting after the loop places the newly added gap items among any items already
            // present, ordered by their From residue.
            Collections.sort(protein.getSecondaryStructure(), new Comparator<SecondaryStructureItem>() {
                @Override
                public int compare(SecondaryStructureItem o1, SecondaryStructureItem o2) {
                    Residue a=o1.getFrom();
                    Residue b=o2.getFrom();
                    // If the items do not have a residue the order cannot be changed
                    if (!residueOrder.containsKey(a) || !residueOrder.containsKey(b)) return 0;
                    // Indices are non-negative and bounded by the residue count, so the
                    // subtraction cannot overflow.
                    return residueOrder.get(a)-residueOrder.get(b);
                }
            });
        }
    }
	/**
	 * Assigns bonds between residues based on atom distance
	 * NucleicAcid with NA-phosphodi-ester-bonds (Based on distance)
	 */
    private void assignNucleicAcidPhosphateBonds() {
        // Used only in the warning text; the test itself uses the squared constant, and 1.8
        // squared is 3.24.
        double maxDist = 1.8;
        for (NucleicAcid na : project.getNucleicAcids()) {
            for (NucleicChain chain : na.getChains()) {
                Atom previousO3p = null;
                Nucleotide previousNucleotide = null;
                for (Nucleotide nucleotide : chain.getResidues()) {
                    // Atom linked to the previous nucleotide's O3P atom, in the same role the
                    // backbone N plays for proteins.
                    Atom custom = nucleotide.getBackboneCP();
                    if (previousO3p!=null && custom!=null) {
                        double d2 = previousO3p.getPosition().subtractBy(custom.getPosition()).sqrLength();
						// warn about backbone breaks
                        if (d2 > MAXIMUM_BACKBONE_BONDLENGTH_SQUARED) {
                            String msg = String.format("Nucleic Acid phosphate bond with length > %.2f\u00C5 (Length: %.2f)", maxDist, Math.sqrt(d2));
                            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, msg).addAtom(previousO3p).addAtom(custom).setMolecule(na));
                        } else if (!nucleotide.isCustomType() && (previousNucleotide==null || !previousNucleotide.isCustomType()) && !na.hasBondBetween(custom, previousO3p)) {
                            Bond missingBond = new Bond(custom, previousO3p, Bond.BondType.SINGLE);
                            na.addBond(missingBond);
                            if (Logger.isEnabledDebugData()) Logger.addDebugData(missingBond, "Added NA phosphate bond");
                        }
                    }
                    // Taken even when null, so a nucleotide without O3P stops linking to the next
                    // one.
                    previousO3p = nucleotide.getBackboneO3P();
                    previousNucleotide = nucleotide;
                }
            }
        }
    }

    /**
     * Applies one template to one residue's atoms: per-atom charge, hydrogens, hybridization and
     * aromaticity by atom name, then template bonds, then hydrogen bonds by proximity. Both
     * callers here pass hasTemplate false, so each heavy atom whose name is neither in the
     * template nor OXT is reported.
     */
    private void assignResidueInfo(List<Atom> atoms, ResidueInfo res, Molecule molecule, boolean hasTemplate, boolean assignCharges) {
        Map<String, Atom> atomNames = new HashMap<String, Atom>();
        boolean hasOXT = false;
        for (Atom a : atoms) {
            if (a.getElement()==Element.H) continue;
			// we also trim here in case atom-names are malformed
            String atomName = a.getAtomName().trim();
            // With duplicate names, the later atom replaces the earlier one, so template bonds
            // attach to the last atom read.
            atomNames.put(atomName, a);

            ResidueInfo.AtomInfo field = res.getAtomInfo(atomName);
            if (field!=null) {
                // Charges follow assignCharges, but hydrogens, hybridization and aromaticity
                // always come from the template.
                if (assignCharges) a.setPartialCharge(field.charge);
                a.setImplicitHydrogenCount(field.hydrogens);
                // Only 2 and 3 are mapped; any other value fails the assertion when assertions are
                // on and otherwise leaves hybridization unchanged.
                if (field.hybridization==2) {
                    a.setHybridization(BasicAtomType.HybridizationType.SP2);
                } else if (field.hybridization==3) {
                    a.setHybridization(BasicAtomType.HybridizationType.SP3);
                } else {
                    assert false : "Unknown hybridization: "+field+" for "+a+" "+res;
                }
                a.setAromaticity(field.getAromaticity());
                continue;
            }
            // Reached only when the template has no OXT entry; the atom becomes a carboxyl oxygen
            // with charge -0.5.
            if (atomName.trim().equals("OXT")) {
                a.setImplicitHydrogenCount(0);
                a.setHybridization(BasicAtomType.HybridizationType.SP2); // treat it as a carboxyl
                if (assignCharges) {
                    a.setPartialCharge(-0.5);
                }
                hasOXT = true;
                continue;
            }
            if (!hasTemplate) {
                String msg =  "Could not find atom type in template: "+atomName;
                warnings.add(new MoleculeIssue(UNEXPECTED_ATOM_TYPE, msg).addAtom(a).setMolecule(molecule));
            }
        }
        Atom o = null;
        // With OXT present, the atom named O also gets -0.5, so the two carboxyl oxygens share -1;
        // atoms with no source type are skipped.
        if (hasOXT) {
            for (Atom a : atoms) {
                if (a.getSourceType()==null) continue;
                if (a.getAtomName().trim().equals("O")) {
                    o = a;
                    if (assignCharges) {
                        a.setPartialCharge(-0.5);
                    }
                }
            }
        }

        // Template bonds are looked up by trimmed atom name; a pair with either atom absent is
        // skipped, so residues with missing atoms get partial bonding.
        for (ResidueInfo.BondInfo b : res.getBondInfos()) {
            Atom from = atomNames.get(b.getFromAtom());
            Atom to = atomNames.get(b.getToAtom());

            // allow for missing atoms from residues
            if (from==null || to==null) continue;
            Bond.BondType type = b.getAsBondType();
            // special OXT bond.
            if (hasOXT && (from==o || to==o)) {
                type = Bond.BondType.DELOCALIZED;
            }
            // An existing bond keeps its type; only absent bonds are created.
            if (!molecule.hasBondBetween(from, to)) {
                Bond newBond = new Bond(from, to, type);
                if (Logger.isEnabledDebugData()) {
                    Logger.addDebugData(newBond, "Bond from assignResidueInfo");
                }
                molecule.addBond(newBond);
            }
        }

        // Each hydrogen is bonded to its nearest non-hydrogen atom in the same residue if within
        // 1.5 Å (squared 2.25); e.g. at 1.09 Å the squared 1.19 qualifies. Otherwise a
        // free-hydrogen issue is raised. This is quadratic in residue size.
        for (Atom atom : atoms) {
            if (atom.getElement().isH()) {
                Atom closest = null;
                double bestDist = Double.MAX_VALUE;

                for (Atom a : atoms) {
                    if (atom==a || a.getElement().isH()) continue;
                    double sqrDist = atom.getPosition().subtractBy(a.getPosition()).sqrLength();
                    if (sqrDist < bestDist) {
                        bestDist = sqrDist;
                        closest = a;
                    }
                }
                if (closest==null || bestDist> 1.5*1.5) {
                    warnings.add(new MoleculeIssue("Free hydrogen atom", "Could not find a suitable heavy atom for the hydrogen atom.").addAtom(atom).setMolecule(molecule));
                } else if (!molecule.hasBondBetween(atom, closest)) {
                    Bond newBond = new Bond(atom, closest, Bond.BondType.SINGLE);
                    if (Logger.isEnabledDebugData()) {
                        Logger.addDebugData(newBond, "Hydrogen bonded in assignResidueInfo");
                    }
                    molecule.addBond(newBond);
                }
            }
        }
    }

    /**
     * Returns issues only when the heavy-atom count differs from the template's atom count, so
     * equal counts yield an empty list even if one atom is missing and another is extra. Each
     * issue carries all of the residue's atoms, and names are joined with trailing spaces.
     */
    private static List<Issue> checkForMissingAtoms(List<Atom> atoms, ResidueInfo res, Molecule molecule) {
        List<Issue> issues = new ArrayList<Issue>();
        // only compare when the heavy atom count differs from the template
        int heavy = 0;
        for (Atom a : atoms) {
            if (a.isHeavy()) heavy++;
        }
        if (res.getAtomInfos().size() != heavy) {
            Set<String> missing = res.getAtomsNotInResidue(atoms);
            if (missing.size()>0) {
                StringBuilder sb = new StringBuilder();
                for (String name : missing) {
                    sb.append(name);
                    sb.append(" ");
                }
                String msg = "Missing atoms in residue: "+sb.toString();
                issues.add(new MoleculeIssue(MISSING_ATOMS, msg).addAtoms(atoms).setMolecule(molecule));
            }
            Set<String> unexpected = res.getAtomsNotInTemplate(atoms);
            if (unexpected.size()>0) {
                StringBuilder sb = new StringBuilder();
                for (String name : unexpected) {
                    sb.append(name);
                    sb.append(" ");
                }
                String msg = "Unexpected atoms in residue: "+sb.toString();
                issues.add(new MoleculeIssue(UNEXPECTED_ATOMS, msg).addAtoms(atoms).setMolecule(molecule));
            }
        }
        return issues;
    }

	/**
	 * Assigns charge and hydrogens for unmodified nucleotides as well as bonds if they're missing.
	 */
    private void assignBondsForKnownNucleotides() {
        // Charges are assigned only when the nucleic acid has none from the file.
        for (NucleicAcid na : project.getNucleicAcids()) {
            final boolean needsCharges = !na.hasPartialCharges();
            na.invalidate(false);

            for (NucleicChain chain : na.getChains()) {
                for (Nucleotide nucleotide : chain.getResidues()) {
                    final boolean isRna = nucleotide.getNucleotideType().getNucleicAcidType()==NucleotideType.NucleicAcidType.RNA;
                    // The template is chosen by upper-cased symbol plus the RNA flag, so the same
                    // symbol can map to different DNA and RNA templates.
                    ResidueInfo res = ResidueInfo.get(nucleotide.getCommonSymbol().toUpperCase(Locale.ENGLISH), isRna);
                    // A standard nucleotide without a template is a hard error, thrown directly
                    // rather than through assert.
                    if (!nucleotide.isCustomType() && res==null) {
                        throw new AssertionError("Couldn't find nucleotide info for standard nucleotide:"+nucleotide.toString()+" "+na.getName());
                    }
                    // Custom nucleotides get only a warning; no template data or bonds are
                    // applied.
                    if (nucleotide.isCustomType()) {
                        String msg = "Nonstandard nucleic acid: "+nucleotide.getCustomType();
                        warnings.add(new MoleculeIssue("Nonstandard nucleic acid", msg).addAtoms(nucleotide.getAtoms()).setMolecule(na));
                    } else {
                        assignResidueInfo(nucleotide.getAtoms(), res, na, nucleotide.isCustomType(), needsCharges);
                    }
                }
            }
        }
    }

    /**
     * Collects every atom of each standard residue or nucleotide whose template lists atoms it
     * lacks, so callers can skip incomplete residues as a whole. Other molecule types yield an
     * immutable empty list.
     */
    public static List<Atom> getAtomsWhichShouldNotBeChecked(Molecule molecule) {
        if (molecule instanceof Protein) {
            Protein protein = (Protein) molecule;
            List<Atom> result = new ArrayList<Atom>();
            for (Chain ch : protein.getChains()) {
                for (Residue residue : ch.getResidues()) {
                    if (residue.isCustomType()) continue;
                    // Residues whose code has no template are skipped rather than reported.
                    ResidueInfo res = ResidueInfo.getResidueInfos().get(residue.getThreeLetterString().toUpperCase(Locale.ENGLISH));
                    if (res == null) continue;

                    Set<String> missing = res.getAtomsNotInResidue(residue.getAtoms());
                    if (missing.size() != 0) {
                        result.addAll(residue.getAtoms());
                    }
                }
            }
            return result;
        } else if (molecule instanceof NucleicAcid) {
            NucleicAcid na = (NucleicAcid) molecule;
            List<Atom> result = new ArrayList<Atom>();
            for (NucleicChain chain : na.getChains()) {
                for (Nucleotide nucleotide : chain.getResidues()) {
                    if (nucleotide.isCustomType()) continue;
                    ResidueInfo res = ResidueInfo.get(nucleotide.getCommonSymbol().toUpperCase(Locale.ENGLISH), nucleotide.getNucleotideType().getNucleicAcidType()== NucleotideType.NucleicAcidType.RNA);
                    Set<String> missing = res.getAtomsNotInResidue(nucleotide.getAtoms());
                    if (missing.size() != 0) {
                        result.addAll(nucleotide.getAtoms());
                    }
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Appends template-mismatch issues for each standard residue or nucleotide to the given list;
     * custom ones are skipped, as are protein residues without a template.
     */
    public static void checkForMissingAtomsInTemplates(Molecule molecule, List<Issue> issueList) {
        if (molecule instanceof Protein) {
            Protein protein = (Protein) molecule;
            for (Chain chain : protein.getChains()) {
                for (Residue residue : chain.getResidues()) {
                    if (residue.isCustomType()) continue;
                    ResidueInfo res = ResidueInfo.getResidueInfos().get(residue.getThreeLetterString().toUpperCase(Locale.ENGLISH));
                    if (res==null) continue;
                    issueList.addAll(checkForMissingAtoms(residue.getAtoms(), res, protein));
                }
            }
        } else if (molecule instanceof NucleicAcid) {
            NucleicAcid na = (NucleicAcid) molecule;
            for (NucleicChain chain : na.getChains()) {
                for (Nucleotide nucleotide : chain.getResidues()) {
                    if (nucleotide.isCustomType()) continue;
                    boolean isRna = nucleotide.getNucleotideType().getNucleicAcidType() == NucleotideType.NucleicAcidType.RNA;
                    ResidueInfo res = ResidueInfo.get(nucleotide.getCommonSymbol().toUpperCase(Locale.ENGLISH), isRna);
                    issueList.addAll(checkForMissingAtoms(nucleotide.getAtoms(), res, na));
                }
            }
        }
    }

    /**
     * Assigns charge and hydrogens for unmodified amino acids as well as bonds if they're missing.
     */
    private void assignBondsForKnownResidues() {
        // Residues are matched to templates by upper-cased three-letter code.
        for (Protein protein : project.getProteins()) {
            protein.invalidate(false);
			// assume all atoms in structure file have (or none have) charges
            boolean hasCharges = protein.hasPartialCharges();
            for (Chain ch : protein.getChains()) {
                for (Residue residue : ch.getResidues()) {
                    ResidueInfo res = ResidueInfo.getResidueInfos().get(residue.getThreeLetterString().toUpperCase(Locale.ENGLISH));
                    // Only standard residues must have a template; a custom residue whose code has
                    // one still receives the template treatment below.
                    if (!residue.isCustomType() && res==null) {
                        throw new AssertionError("Couldn't find ResidueInfo for standard amino acid:"+residue.getThreeLetterString());
                    }
                    // A null template here can only mean a custom residue, since the standard case
                    // already threw.
                    if (res==null) {
                        String msg = "Nonstandard amino acid: "+residue.getThreeLetterString();
                        warnings.add(new MoleculeIssue("Nonstandard amino acid", msg).addAtoms(residue.getAtoms()).setMolecule(protein));
                    } else {
                        // Charges are assigned only if the file supplied none for the protein.
                        assignResidueInfo(residue.getAtoms(), res, protein, false, !hasCharges);
                        for (Atom atom : residue.getAtoms()) {
                            // The C bonded here is this residue's own backbone carbon, making a
                            // DELOCALIZED C–OXT bond that matches the C–O bond typed in
                            // assignResidueInfo.
                            if (atom.getAtomName().trim().equals("OXT")) {
                                final Atom prevC = residue.getBackboneC();
                                if (prevC!=null && !protein.hasBondBetween(prevC, atom)) {
                                    final Bond definedBond = new Bond(prevC, atom, Bond.BondType.DELOCALIZED);
                                    protein.addBond(definedBond);
                                    if (Logger.isEnabledDebugData()) {
                                        Logger.addDebugData(definedBond, "Special OXT bond");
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
     * Delegates base pairing to each nucleic acid, after the phosphate backbone bonds exist.
     */
    private void pairDNABases() {
        for (NucleicAcid na : project.getNucleicAcids()) {
            na.pairDNABases();
        }
    }
}
