/*
 * Reads Tripos Mol2 text line by line and turns it into proteins, nucleic acids, ligands,
 * cofactors and waters in the buffer project. parse runs a small state machine over the record
 * headers, so atom, bond and substructure lines for the current MOLECULE block collect in shared
 * maps keyed by atom id or by substructure key. When a new block begins or input ends,
 * createMolecules sorts each substructure group into a molecule kind and then calls
 * createBondsForMolecules, which adds bonds and may merge bonded groups into one ligand;
 * clearParsingState then resets the per-block maps. After the last block, prepareMolecules
 * prepares every buffered molecule and copyToImportTarget passes them on. Issues gather in the
 * inherited warnings list and are later tied to the molecule that owns their atoms.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Mol2SourceType;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.preparation.MoleculePreparation;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Importer for Mol2 files. The parser stores all information about the atoms,
 * bonds and substructures in the file and then creates structure data types
 * accordingly.
 */

public class Mol2Importer extends AbstractImporter {

    /**
     * Issue category for atom, substructure and number fields that could not be read, and for
     * atoms or groups that are dropped while building molecules.
     */
    private static final String PARSE_ERROR = "Parse error";

    /**
     * Category for bond problems; removeBondWarnings matches it with contains, so it decides which
     * warnings disappear when a macromolecule's bonds are discarded.
     */
    private static final String SUSPICIOUS_BOND = "Suspicious bond";
    /**
     * Category for mismatches between the header counts and the parsed records, and for a molecule
     * record that cannot be read or has an unknown type line.
     */
    private static final String HEADER_ERROR = "Header error";

    /**
     * Category of the single warning that parse adds when the maxMoleculesToImport cap has been
     * reached.
     */
    private static final String MAX_MOLECULES_IMPORTED = "Mol2 import";

    /**
     * Value stored in SubstructureInfo.interBonds when the substructure line has no eighth column;
     * createMolecules treats it like a positive count, so a missing column does not stop a group
     * from being read as a residue.
     */
    private static final int INTERBONDS_NOT_SET = -1;

    /**
     * Groups with fewer atoms than this become cofactors rather than ligands, and
     * shouldMoleculesBeCombined refuses to merge when either side is this small; a two-atom group,
     * for example, is made a cofactor.
     */
    private static final int COFACTOR_ATOMS_THRESHOLD = 3;
    /**
     * A protein with more than 150 atoms is never merged into a ligand, even when a file bond
     * links the two.
     */
    private static final int PROTEIN_ATOMS_THRESHOLD = 150;

    private static final boolean COMBINE_LIGAND = true;

    /**
     * Parsed from the type line of the molecule record. SMALL lets ligands and cofactors take the
     * molecule name, PROTEIN and SACCHARIDE send ambiguous residues to a protein, and NUCLEIC_ACID
     * and BIOPOLYMER send them to a nucleic acid.
     */
    enum MoleculeType {
        SMALL, BIOPOLYMER, PROTEIN, NUCLEIC_ACID, SACCHARIDE, UNKNOWN,
    }

    /**
     * createMolecule builds a molecule only for LIGAND, WATER and COFACTOR; protein and nucleic
     * acid groups go through createProteinResidue and createNucleicAcidResidue.
     */
    enum MoleculeCategory {
        LIGAND, COFACTOR, WATER, PROTEIN, NUCLEIC_ACID
    }

    /**
     * Records which kind of macromolecule received the most recent residue in this block, so that
     * later residue-like groups without a known name join the same kind; clearParsingState resets
     * it to NOT_KNOWN.
     */
    enum CurrentlyParsing {
        PROTEIN, NUCLEIC_ACID, SMALL_MOLECULE, NOT_KNOWN
    }

    /**
     * Tells which section the current data lines belong to. A section header is accepted only in
     * the order MOLECULE, ATOM, BOND, SUBSTRUCTURE; a header seen out of that order falls to
     * OTHER_BLOCK, and its data lines are ignored.
     */
    enum State {
        BEGIN, MOLECULE_BLOCK, ATOM_BLOCK, BOND_BLOCK, SUBSTRUCTURE_BLOCK, OTHER_BLOCK
    }

    /**
     * Molecules built from the current block only. clearParsingState empties this list, but the
     * molecules stay in bufferProject; createBondsForMolecules swaps merged parts for their ligand
     * here.
     */
    private final List<Molecule> molecules = new ArrayList<>();

    /**
     * Keyed by molecule name and not reset between blocks, so residues from several blocks that
     * share a name go into one protein; nucleicAcidsInstances works the same way.
     */
    private final Map<String, Protein> proteinInstances = new LinkedHashMap<>();
    private final Map<String, NucleicAcid> nucleicAcidsInstances = new LinkedHashMap<>();
    /**
     * Counts every MOLECULE header, skipped ones included, starting at 1; it is the index compared
     * with the subset range.
     */
    private int moleculesParsed;
    /**
     * Counts proteins, nucleic acids, ligands and cofactors against maxMoleculesToImport; waters
     * are counted separately in watersCreated and do not use up the cap.
     */
    private int moleculesCreated;
    private int watersCreated;

    /**
     * The header fields below describe the current block; parseMolecule fills them in and
     * clearParsingState resets them.
     */
    private String moleculeName;
    private MoleculeType moleculeType;
    /**
     * These header counts are compared with atomsParsed and bondsParsed in createMolecules, which
     * emits HEADER_ERROR warnings on any mismatch.
     */
    private int numberOfAtoms;
    private int numberOfBonds;
    private int numberOfSubstructures;
    private String chargeType;
    private int atomsParsed;
    private int bondsParsed;

    /**
     * Set at end of input, on the first MOLECULE header past the subset range, or by the create
     * methods once the cap is hit; the parse loop stops before reading another line.
     */
    private boolean stopParsing;

    /**
     * Used only in the messages from parseInteger and parseDouble, to name the section whose field
     * was malformed.
     */
    private String currentRecord = "";
    private CurrentlyParsing currentlyParsing = CurrentlyParsing.NOT_KNOWN;
    /**
     * An ATOM header is accepted only after a selected MOLECULE header; molecules skipped by
     * subset selection leave it false, so their atom lines are never parsed.
     */
    private boolean moleculeBlockHasBeenParsed;

    /**
     * Targets of the most recent protein residue and nucleotide; each is reassigned from the
     * instance cache on every residue.
     */
    private Protein currentProtein;
    private NucleicAcid currentNucleicAcid;

    private State currentState;

    /**
     * Maps the Mol2 atom id to its atom for the current block; the first atom with an id wins.
     * Bond records look up their atoms here, and a non-empty map means the block still needs to be
     * built.
     */
    private final Map<Integer, Atom> atomIdToAtom = new HashMap<>();
    /**
     * Owner of each placed atom. createBondsForMolecules reads it to see whether a bond crosses
     * molecules and updates it on merges; createMolecules uses it to attach issues that have atoms
     * but no molecule.
     */
    private final Map<Atom, Molecule> atomToMolecule = new HashMap<>();
    /**
     * Bond warnings grouped by molecule, so they can be moved to a merged ligand or dropped;
     * clearParsingState does not reset it.
     */
    private final Map<Molecule, List<MoleculeIssue>> moleculeWarningsMap = new HashMap<>();
    /**
     * Key is "substId substName", for example "12 ALA12", mapped to that group's atoms in file
     * order; the LinkedHashMap keeps groups in file order, so molecules are also created in file
     * order.
     */
    private final Map<String, List<Atom>> substIdToAtoms = new LinkedHashMap<>();

    /**
     * Uses the same key format, built from SUBSTRUCTURE lines; a group of atoms is matched to its
     * description only when both id and name are equal.
     */
    private final Map<String, SubstructureInfo> substIdToSubstructure = new LinkedHashMap<>();

    /**
     * Bond records held against their first atom until the molecules exist and the bonds can be
     * built.
     */
    private final Map<Atom, List<BondInfo>> atomToBondInfo = new HashMap<>();
    /**
     * Tenth atom column; used to find water oxygens in groups that have no substructure record.
     */
    private final Map<Atom, String> atomToStatusbit = new HashMap<>();
    /**
     * Eighth atom column; names a cofactor in groups that have no substructure record.
     */
    private final Map<Atom, String> atomToSubstName = new HashMap<>();

    /**
     * One-based inclusive range of MOLECULE blocks to import; a start index of zero or less turns
     * selection off.
     */
    private int subsetSelectionFromIndex;
    private int subsetSelectionToIndex;

    public Mol2Importer(ImportTarget target) {
        super(target);
    }

    /**
     * Must be set before parsing starts. With (3, 5), blocks 1 and 2 are skipped, blocks 3 to 5
     * are built, and parsing stops on the sixth MOLECULE header.
     */
    public void setSubsetSelectionIndices(int subsetSelectionFromIndex, int subsetSelectionToIndex) {
        this.subsetSelectionFromIndex = subsetSelectionFromIndex;
        this.subsetSelectionToIndex = subsetSelectionToIndex;
    }

    @Override
    public void readLine() {
        // Trimming lets whitespace splitting and header matching work on indented lines; a null
        // line means end of input and ends the parse loop through stopParsing.
        super.readLine();
        if (!inError && currentLine != null)
            currentLine = currentLine.trim();
        if (currentLine == null) {
            stopParsing = true;
        }
    }

    /**
     * Resets only per-block state; the instance caches, moleculeWarningsMap, the created-molecule
     * counters and the subset range carry over to the next block.
     */
    private void clearParsingState() {
        moleculeName = "";
        moleculeType = MoleculeType.UNKNOWN;
        numberOfAtoms = 0;
        numberOfBonds = 0;
        numberOfSubstructures = 0;
        chargeType = "";
        atomsParsed = 0;
        bondsParsed = 0;

        currentRecord = "";

        molecules.clear();
        atomIdToAtom.clear();
        atomToMolecule.clear();
        substIdToAtoms.clear();
        atomToBondInfo.clear();
        atomToStatusbit.clear();
        atomToSubstName.clear();
        substIdToSubstructure.clear();
        moleculeBlockHasBeenParsed = false;
        currentlyParsing = CurrentlyParsing.NOT_KNOWN;
    }

    /**
     * Matching issues are gathered first and removed after the loop, so the list being walked is
     * not changed while it is walked.
     */
    private void removeBondWarnings(Molecule m) {
        List<Issue> warningsToBeRemoved = new ArrayList<>();

        for (Issue w : warnings.getIssues()) {
            if (w instanceof MoleculeIssue && ((MoleculeIssue) w).getMolecule() == m && w.getCategory().contains(SUSPICIOUS_BOND))
                warningsToBeRemoved.add(w);
        }
        for (Issue w : warningsToBeRemoved) {
            warnings.getIssues().remove(w);
        }
    }

    /**
     * Moves the bond warnings of a molecule absorbed by a merge to the merged molecule. A warning
     * stays only if the merged molecule still holds all its atoms; otherwise it is removed from
     * the global list. The entry for the old molecule is removed, so a second call for it does
     * nothing.
     */
    private void updateMoleculeWarnings(Molecule before, Molecule after) {
        if (moleculeWarningsMap.containsKey(before)) {
            List<MoleculeIssue> list = moleculeWarningsMap.get(before);
            moleculeWarningsMap.remove(before);
            for (MoleculeIssue mw : list) {

                if (!after.getAtoms().containsAll(mw.getAtoms())) {
                    Logger.dev("Removed warning since atoms no longer corresponded to the molecule: " + mw);
                    warnings.getIssues().remove(mw);
                    continue;
                }

                mw.setMolecule(after);
                addToMoleculeWarningsMap(after, mw);
            }
        }
    }

    @Override
    protected void parse() {

        currentState = State.BEGIN;
        readLine();

        while (!inError && !stopParsing) {
            if (currentLine.startsWith("#") || currentLine.isEmpty()) {
                // skip line
            } else if (currentLine.startsWith("@<TRIPOS>MOLECULE")) {
                // The counter is incremented before the range checks, so the first molecule in the
                // file has index 1.
                moleculesParsed++;
                boolean skipMolecule = false;
                if (subsetSelectionFromIndex > 0) {
                    if (moleculesParsed < subsetSelectionFromIndex) {
                        skipMolecule = true;
                    }
                    // continue skips the readLine at the bottom; the loop then exits on
                    // stopParsing, and the block already collected is still built after the loop.
                    if (moleculesParsed > subsetSelectionToIndex) {
                        stopParsing = true;
                        continue;
                    }
                }

                if (!skipMolecule) {
                    // Builds the finished previous block and clears its maps before the new header
                    // fields are read.
                    if (!atomIdToAtom.isEmpty()) {
                        // at this point we have parsed another molecule from this multi-molecule file
                        createMolecules();
                        clearParsingState();
                    }
                    currentRecord = "@<TRIPOS>MOLECULE";
                    currentState = State.MOLECULE_BLOCK;
                    moleculeBlockHasBeenParsed = true;
                }
                // Also runs for skipped molecules, to move past their header lines; their name,
                // counts and type still overwrite the fields, but their atom lines are not parsed.
                parseMolecule();

            } else if (currentLine.startsWith("@<TRIPOS>ATOM") && moleculeBlockHasBeenParsed) {
                currentRecord = "@<TRIPOS>ATOM";
                currentState = State.ATOM_BLOCK;
            } else if (currentLine.startsWith("@<TRIPOS>BOND") && currentState == State.ATOM_BLOCK) {
                currentRecord = "@<TRIPOS>BOND";
                currentState = State.BOND_BLOCK;
            } else if (currentLine.startsWith("@<TRIPOS>SUBSTRUCTURE") && currentState == State.BOND_BLOCK) {
                currentRecord = "@<TRIPOS>SUBSTRUCTURE";
                currentState = State.SUBSTRUCTURE_BLOCK;
            } else if (currentLine.startsWith("@<")) {
                // other records that should be skipped
                currentState = State.OTHER_BLOCK;
            } else {
                // could be a line of data belonging to some previously parsed record
                switch (currentState) {
                    // Data lines in MOLECULE_BLOCK, OTHER_BLOCK or BEGIN hit the default branch
                    // and are ignored, including extra lines of the molecule record after the
                    // charge type.
                    case ATOM_BLOCK:
                        parseAtom();
                        break;
                    case BOND_BLOCK:
                        parseBond();
                        break;
                    case SUBSTRUCTURE_BLOCK:
                        parseSubstructure();
                        break;
                    default:
                        break;
                }
            }
            readLine();
        }

        // Builds the last block, which is the only block in a single-molecule file.
        if (!atomIdToAtom.isEmpty()) {
            createMolecules();
        }

        Logger.clcInfo("Finished parsing: " + bufferProject.getContentString());

        // The message total includes waters, although only non-water molecules count toward the
        // cap.
        if (maxMoleculesToImport > 0 && moleculesCreated >= maxMoleculesToImport) {
            String warning = String.format("Max number of molecules limit reached. Imported first %s molecules.", moleculesCreated + watersCreated);
            warnings.add(new Issue(MAX_MOLECULES_IMPORTED, warning), true);
        }

        // Preparation runs on everything buffered; the earlier 5000-molecule flush in
        // createMolecules also calls it.
        prepareMolecules();
        copyToImportTarget();
    }

    /**
     * Molecules that contain hydrogens, or have at most one atom, are prepared one by one with the
     * MOL2 import type and keep their file bonds. All the others go into one project for a single
     * ImportPreparation run.
     */
    private void prepareMolecules() {
        Project needsFullPreparation = new Project();
        for (Molecule m : bufferProject.getMolecules()) {
            boolean macroMolecule = (m instanceof Protein) || (m instanceof NucleicAcid);
            if (hasHydrogens(m) || (m.getAtoms().size() <= 1)) {
                MoleculePreparation mp = new MoleculePreparation();
                mp.prepareFrom(MoleculePreparation.ImportType.MOL2, m, warnings);
            } else {
                if (macroMolecule) {
                    // For hydrogen-less proteins and nucleic acids, the file bonds and their
                    // suspicious-bond warnings are discarded before batch preparation;
                    // hydrogen-less small molecules keep their bonds.
                    m.getBonds().clear();
                    removeBondWarnings(m);
                }

                for (Atom a : m.getAtoms()) {
                    // Clears the hybridization read from the Sybyl types, so batch preparation
                    // does not start from those values.
                    a.setHybridization(BasicAtomType.HybridizationType.UNDEFINED);
                }
                needsFullPreparation.addMolecule(m);
            }
        }

        if (!needsFullPreparation.isEmpty()) {
            ImportPreparation ip = new ImportPreparation(warnings, needsFullPreparation);
            ip.prepare();
        }

        Logger.clcInfo("Finished preparing molecules.");
    }

    /**
     * The first call for a name creates the protein, adds it to bufferProject and to the current
     * molecules list, and counts it as created; later calls return the cached instance without
     * adding it again.
     */
    Protein getProteinInstance(String name) {
        if (proteinInstances.containsKey(name)) {
            return proteinInstances.get(name);
        }

        Protein p = new Protein();
        p.setName(name, false);
        bufferProject.addProtein(p);
        molecules.add(p);
        moleculesCreated++;
        proteinInstances.put(name, p);
        return p;
    }

    private NucleicAcid getNucleicAcidInstance(String name) {
        if (nucleicAcidsInstances.containsKey(name)) {
            return nucleicAcidsInstances.get(name);
        }

        NucleicAcid na = new NucleicAcid();
        na.setName(name, false);
        bufferProject.addNucleicAcid(na);
        molecules.add(na);
        moleculesCreated++;
        nucleicAcidsInstances.put(name, na);

        return na;
    }

    /**
     * Returns early once the cap is reached. Each atom joins the protein and the residue, gets its
     * owner recorded, and becomes a backbone atom when its trimmed name is CA, N, O or C. Any
     * count other than four is only logged; a residue without its O atom gives three, and one with
     * two CA atoms gives five.
     */
    private void createProteinResidue(String name, String chain, int substId, List<Atom> atoms) {
        if (maxMoleculesToImport > 0 && moleculesCreated >= maxMoleculesToImport) {
            stopParsing = true;
            return;
        }

        currentlyParsing = CurrentlyParsing.PROTEIN;
        currentProtein = getProteinInstance(moleculeName);

        // Checked before getOrCreateChain only so that the first use of a chain id can be logged.
        if (currentProtein.getChain(chain) == null) {
            Logger.dev("Creating new protein chain: '" + chain + "'");
        }

        Chain c = currentProtein.getOrCreateChain(chain);
        Residue currentResidue = c.addResidue(name, substId);

        int matchedBackbones = 0;
        for (Atom atom : atoms) {
            currentProtein.getAtoms().add(atom);
            currentResidue.addAtom(atom);
            atomToMolecule.put(atom, currentProtein);
            String atomName = atom.getSourceType().getAtomName().trim();
            if (atomName.equals("CA")) {
                currentResidue.setBackboneCA(atom);
                matchedBackbones++;
            } else if (atomName.equals("N")) {
                currentResidue.setBackboneN(atom);
                matchedBackbones++;
            } else if (atomName.equals("O")) {
                currentResidue.setBackboneO(atom);
                matchedBackbones++;
            } else if (atomName.equals("C")) {
                currentResidue.setBackboneC(atom);
                matchedBackbones++;
            }
        }

        if (matchedBackbones != 4) {
            Logger.dev("Not all backbone atoms matched: #" + matchedBackbones + " for residue: " + name + " id: " + substId);
        }
    }

    /**
     * Works like createProteinResidue, with six sugar-phosphate backbone names; a nucleotide
     * missing its P atom matches five and is logged.
     */
    private void createNucleicAcidResidue(String name, String chain, int substId, List<Atom> atoms) {
        if (maxMoleculesToImport > 0 && moleculesCreated >= maxMoleculesToImport) {
            stopParsing = true;
            return;
        }

        currentlyParsing = CurrentlyParsing.NUCLEIC_ACID;
        currentNucleicAcid = getNucleicAcidInstance(moleculeName);

        if (currentNucleicAcid.getChain(chain) == null) {
            Logger.dev("Creating new DNA/RNA chain: " + chain);
        }

        NucleicChain c = currentNucleicAcid.getOrCreateChain(chain);
        Nucleotide currentNucleotide = c.addNucleotide(name, substId, "");

        int matchedBackbones = 0;
        for (Atom atom : atoms) {
            currentNucleicAcid.getAtoms().add(atom);
            currentNucleotide.addAtom(atom);
            atomToMolecule.put(atom, currentNucleicAcid);

            String atomName = atom.getSourceType().getAtomName().trim();
            if (atomName.equals("O3'")) {
                currentNucleotide.setBackboneO3P(atom);
                matchedBackbones++;
            } else if (atomName.equals("C1'")) {
                currentNucleotide.setBackboneC1P(atom);
                matchedBackbones++;
            } else if (atomName.equals("C3'")) {
                currentNucleotide.setBackboneC3P(atom);
                matchedBackbones++;
            } else if (atomName.equals("C4'")) {
                currentNucleotide.setBackboneC4P(atom);
                matchedBackbones++;
            } else if (atomName.equals("C5'")) {
                currentNucleotide.setBackboneC5P(atom);
                matchedBackbones++;
            } else if (atomName.equals("P")) {
                currentNucleotide.setBackboneP(atom);
                matchedBackbones++;
            }
        }

        if (matchedBackbones != 6) {
            Logger.dev("Not all DNA/RNA backbone atoms matched: #" + matchedBackbones + " for residue: " + name
                    + " id: " + substId);
        }
    }

    /**
     * Header types PROTEIN and SACCHARIDE send residue-like groups to a protein while the block
     * has no macromolecule kind yet.
     */
    private boolean isProteinCategory() {
        return moleculeType == MoleculeType.PROTEIN || moleculeType == MoleculeType.SACCHARIDE;
    }

    /**
     * Header types NUCLEIC_ACID and BIOPOLYMER send residue-like groups to a nucleic acid while
     * the block has no macromolecule kind yet.
     */
    private boolean isNucleicAcidCategory() {
        return moleculeType == MoleculeType.NUCLEIC_ACID || moleculeType == MoleculeType.BIOPOLYMER;
    }

    /**
     * Counts atoms, not distinct names, whose trimmed name is CA, N, O or C; four or more pass, so
     * a group with two N atoms, one CA and one C also qualifies.
     */
    private boolean isPotentialProteinResidue(List<Atom> atoms) {
        int proteinBackoneAtoms = 0;
        for (Atom a : atoms) {
            String atomName = a.getSourceType().getAtomName().trim();
            if (atomName.equals("CA")) {
                proteinBackoneAtoms++;
            } else if (atomName.equals("N")) {
                proteinBackoneAtoms++;
            } else if (atomName.equals("O")) {
                proteinBackoneAtoms++;
            } else if (atomName.equals("C")) {
                proteinBackoneAtoms++;
            }
        }
        return proteinBackoneAtoms >= 4;
    }

    /**
     * Needs at least five of the six backbone names, so a terminal nucleotide that lacks P still
     * qualifies.
     */
    private boolean isPotentialNucleicAcidResidue(List<Atom> atoms) {
        int nucleicAcidBackboneAtoms = 0;
        for (Atom a : atoms) {
            String atomName = a.getSourceType().getAtomName().trim();
            if (atomName.equals("O3'")) {
                nucleicAcidBackboneAtoms++;
            } else if (atomName.equals("C1'")) {
                nucleicAcidBackboneAtoms++;
            } else if (atomName.equals("C3'")) {
                nucleicAcidBackboneAtoms++;
            } else if (atomName.equals("C4'")) {
                nucleicAcidBackboneAtoms++;
            } else if (atomName.equals("C5'")) {
                nucleicAcidBackboneAtoms++;
            } else if (atomName.equals("P")) {
                nucleicAcidBackboneAtoms++;
            }
        }
        return nucleicAcidBackboneAtoms >= 5;
    }

    /**
     * Returns early once the cap is reached; this also blocks waters even though they do not raise
     * moleculesCreated. The given atom list becomes the molecule's atoms, and each atom is mapped
     * to the new molecule.
     */
    private void createMolecule(String name, List<Atom> atoms, MoleculeCategory category) {
        if (maxMoleculesToImport > 0 && moleculesCreated >= maxMoleculesToImport) {
            stopParsing = true;
            return;
        }

        Molecule m = null;
        if (category == MoleculeCategory.LIGAND) {
            m = new Ligand();
            bufferProject.addLigand((Ligand) m);
            moleculesCreated++;
        } else if (category == MoleculeCategory.WATER) {
            m = new Molecule();
            bufferProject.addWaterMolecule(m);
            watersCreated++;
        } else if (category == MoleculeCategory.COFACTOR) {
            m = new Molecule();
            bufferProject.addCofactor(m);
            moleculesCreated++;
        }
        assert m != null;

        m.setName(name, false);

        m.setAtoms(atoms);
        for (Atom a : atoms)
            atomToMolecule.put(a, m);

        molecules.add(m);
    }

    /**
     * Checks the header counts, sorts each atom group into a molecule kind in file order, then
     * builds bonds, checks clashes, attaches orphan issues, and flushes the buffer once it holds
     * 5000 molecules.
     */
    private void createMolecules() {

        // check the file intergrity
        if (numberOfSubstructures != substIdToSubstructure.size()) {
            String warning = "Substructure count in header (" + numberOfSubstructures
                    + ") does not match number of substructures parsed (" + substIdToSubstructure.size() + ")";
            warnings.add(new Issue(HEADER_ERROR, warning).setLocation(getLocation()));
        }

        // atomsParsed also counts lone pairs, dummy carbons and unknown-element atoms that were
        // dropped, so those do not set off this warning.
        if (numberOfAtoms != atomsParsed) {
            String warning = "Atom count in header (" + numberOfAtoms + ") does not match number of atoms parsed ("
                    + atomsParsed + ")";
            warnings.add(new Issue(HEADER_ERROR, warning).setLocation(getLocation()));
        }

        if (numberOfBonds != bondsParsed) {
            String warning = "Bond count in header (" + numberOfBonds + ") does not match number of bonds parsed ("
                    + bondsParsed + ")";
            warnings.add(new Issue(HEADER_ERROR, warning).setLocation(getLocation()));
        }

        // Groups with a substructure record are named and classified from it; groups without one
        // are classified from status bits and size in the else branch further down.
        for (String key : substIdToAtoms.keySet()) {

            // if the substructure has been described in the file we can make use of that data.
            // reading the chain information from the substructure block for nucleic acids and proteins.
            if (substIdToSubstructure.containsKey(key)) {

                String subType = substIdToSubstructure.get(key).subType;
                String substName = substIdToSubstructure.get(key).substName;
                int interBonds = substIdToSubstructure.get(key).interBonds;
                String substType = substIdToSubstructure.get(key).substType;
                // Worked example: subType "ser15" becomes "SER15", is cut to "SER", and has no
                // digits to strip; "DA5" stays three characters and becomes "DA", unless
                // isCofactor accepts "DA5", which keeps the digits.
                String potentialResidueName = subType.toUpperCase(Locale.ENGLISH).replaceAll(" ", "");

                if (potentialResidueName.length() > 3) {
                    potentialResidueName = potentialResidueName.substring(0, 3);
                }

                if (!isCofactor(potentialResidueName))
                    potentialResidueName = potentialResidueName.replaceAll("[0-9]", "");

                // sometimes the subtype is not filled but instead it is described in the substname
                // collumn. e.g. XT"1036"
                if (potentialResidueName.isEmpty() || subType.equals("****")) {
                    // Falls back to the substructure name when the subtype column was missing or
                    // empty; for example, substName "gly23" gives "GLY".
                    potentialResidueName = substName.toUpperCase(Locale.ENGLISH).replaceAll(" ", "");

                    if (potentialResidueName.length() > 3) {
                        potentialResidueName = potentialResidueName.substring(0, 3);
                    }

                    if (!isCofactor(potentialResidueName))
                        potentialResidueName = potentialResidueName.replaceAll("[0-9]", "");
                }

                String chain = substIdToSubstructure.get(key).chain;
                int substId = substIdToSubstructure.get(key).substId;
                // Display name example: substName "GLY23", chain "A" and substId 23 give "GLY23 A
                // 23"; an empty substName starts from the molecule name.
                String name = moleculeName;

                if (!substName.isEmpty()) {
                    name = substName;
                }
                if (!chain.isEmpty()) {
                    name += " " + chain;
                }

                name += " " + substId;

                // A name that ResidueType recognises makes a protein residue whatever the header
                // type says, and sets the block's kind to PROTEIN.
                boolean knownResidue = ResidueType.fromString(potentialResidueName) != ResidueType.CUSTOM;

                if (knownResidue) {
                    createProteinResidue(potentialResidueName, chain, substId, substIdToAtoms.get(key));
                } else {

                    boolean knownNucleicResidue = isNucleicAcidName(potentialResidueName);
                    if (knownNucleicResidue) {
                        createNucleicAcidResidue(potentialResidueName, chain, substId, substIdToAtoms.get(key));
                        continue;
                    }
                    // A group is accepted as water only with exactly one oxygen, at most two
                    // hydrogens and no other atoms: O, H, H becomes water, while O, H, H, H falls
                    // through to the ligand or cofactor rules.
                    if (potentialResidueName.equals("HOH")) {

                        int oxygens = 0;
                        int hydrogens = 0;

                        for (Atom a : substIdToAtoms.get(key)) {
                            if (a.getElement() == Element.O) {
                                oxygens++;
                            } else if (a.getElement() == Element.H) {
                                hydrogens++;
                            }
                        }

                        if (oxygens == 1 && hydrogens < 3 && substIdToAtoms.get(key).size() == oxygens + hydrogens) {
                            createMolecule(name, substIdToAtoms.get(key), MoleculeCategory.WATER);
                            continue;
                        }
                        // an incorrect water -> not an actual water
                        // we will treat it as other molecules
                    }
                    // Unnamed residue-like groups: inter-bonds unset or positive, a substType
                    // containing RESIDUE, and enough backbone names. The block's current kind wins
                    // over the header type, so once protein residues exist later ones join the
                    // protein; if the kind is unknown and the header is SMALL or UNKNOWN, neither
                    // branch applies.
                    if ((interBonds == INTERBONDS_NOT_SET || interBonds > 0)
                            && substType.toUpperCase(Locale.ENGLISH).contains("RESIDUE")
                            && (isPotentialNucleicAcidResidue(substIdToAtoms.get(key))
                                    || isPotentialProteinResidue(substIdToAtoms.get(key)))) {

                        if (currentlyParsing == CurrentlyParsing.PROTEIN
                                || (currentlyParsing == CurrentlyParsing.NOT_KNOWN && isProteinCategory())) {
                            createProteinResidue(potentialResidueName, chain, substId, substIdToAtoms.get(key));
                            continue;
                        }
                        if (currentlyParsing == CurrentlyParsing.NUCLEIC_ACID
                                || (currentlyParsing == CurrentlyParsing.NOT_KNOWN && isNucleicAcidCategory())) {
                            createNucleicAcidResidue(potentialResidueName, chain, substId, substIdToAtoms.get(key));
                            continue;
                        }
                    }
                    // Three or more atoms and a name that isCofactor rejects make a ligand;
                    // anything else is a cofactor. For a SMALL header with a non-empty molecule
                    // name, that name replaces the per-group name.
                    if ((substIdToAtoms.get(key).size() >= COFACTOR_ATOMS_THRESHOLD)
                            && !isCofactor(potentialResidueName)) {
                        String ligandName = name;
                        if (!moleculeName.isEmpty() && moleculeType == MoleculeType.SMALL)
                            ligandName = moleculeName;
                        createMolecule(ligandName, substIdToAtoms.get(key), MoleculeCategory.LIGAND);
                    } else {
                        String cofactorName = name;
                        if (!moleculeName.isEmpty() && moleculeType == MoleculeType.SMALL)
                            cofactorName = moleculeName;
                        createMolecule(cofactorName, substIdToAtoms.get(key), MoleculeCategory.COFACTOR);
                    }
                }
            }

            // if it has not been described we have to figure it out on our own
            else {
                // This local flag hides the field of the same name; it only records whether this
                // group produced at least one water.
                boolean watersCreated = false;
                int otherAtoms = 0;
                for (Atom a : substIdToAtoms.get(key)) {
                    String statusBit = "";
                    if (atomToStatusbit.containsKey(a)) {
                        statusBit = atomToStatusbit.get(a);
                    }

                    // Each oxygen whose status bit contains WATER becomes its own one-atom water
                    // named HOH; other atoms are only counted, and if any water was made they are
                    // dropped with a single warning.
                    if (statusBit.toUpperCase(Locale.ENGLISH).contains("WATER") && a.getElement() == Element.O) {
                        List<Atom> atoms = new ArrayList<>();
                        atoms.add(a);

                        createMolecule("HOH", atoms, MoleculeCategory.WATER);
                        watersCreated = true;
                    } else {
                        otherAtoms++;
                    }
                }
                if (watersCreated) {
                    if (otherAtoms > 0) {
                        String warning = "Ignoring " + otherAtoms + " non-oxygen water atoms with unknown substructure group: " + key;
                        warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
                    }
                } else {
                    // For any header type other than SMALL, a group whose key contains "<" is
                    // dropped with a warning; other groups fall through to the size rule.
                    if (moleculeType != MoleculeType.SMALL && key.contains("<")) {
                        String warning = "Ignoring atoms with unknown substructure group: " + key
                                + " for specified molecule type: " + moleculeType;
                        warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
                    } else {
                        String cofactorName = "";
                        // The name comes from the substName of the group's first atom; an empty
                        // substName was never stored, which leaves the name empty.
                        if (atomToSubstName.containsKey(substIdToAtoms.get(key).get(0))) {
                            cofactorName = atomToSubstName.get(substIdToAtoms.get(key).get(0));
                        }
                        if ((substIdToAtoms.get(key).size() >= COFACTOR_ATOMS_THRESHOLD)
                                && !isCofactor(cofactorName)) {
                            createMolecule(moleculeName, substIdToAtoms.get(key), MoleculeCategory.LIGAND);
                        } else {
                            String name = moleculeName;
                            // The cofactor takes its substName as name only when
                            // Element.fromString recognises it; otherwise it takes the molecule
                            // name.
                            if (Element.fromString(cofactorName) != Element.UNKNOWN) {
                                name = cofactorName;
                            }

                            createMolecule(name, substIdToAtoms.get(key), MoleculeCategory.COFACTOR);
                        }
                    }
                }
            }
        }
        // Runs only after every group has an owner, because bond handling needs atomToMolecule for
        // both ends of a bond.
        createBondsForMolecules();

        for (Molecule m : molecules)
            checkForClashingAtoms(m);

        // post process warning data - this needs to happen after creating all atoms
        List<Issue> warningsToBeRemoved = new ArrayList<>();

        // Issues from parseBond carry atoms but no molecule; each gets the owner of its first
        // atom, and is removed when that atom ended up in no molecule, for example when its group
        // was dropped.
        for (Issue w : warnings.getIssues()) {
            if (w instanceof MoleculeIssue && ((MoleculeIssue) w).getMolecule() == null
                    && !((MoleculeIssue) w).getAtoms().isEmpty()) {
                if (atomToMolecule.containsKey(((MoleculeIssue) w).getAtoms().get(0))) {
                    ((MoleculeIssue) w).setMolecule(atomToMolecule.get(((MoleculeIssue) w).getAtoms().get(0)));
                } else {
                    warningsToBeRemoved.add(w);
                }
            }
        }
        for (Issue w : warningsToBeRemoved) {
            warnings.getIssues().remove(w);
        }

        // Large inputs are prepared and handed to the import target in batches, once the buffer
        // holds 5000 molecules, instead of only at the end of parsing.
        if (bufferProject.getMolecules().size() >= 5000) {
            prepareMolecules();
            copyToImportTarget();
        }
    }

    /**
     * Creates the list for a molecule on first use.
     */
    private void addToMoleculeWarningsMap(Molecule molecule, MoleculeIssue mw) {
        if (!moleculeWarningsMap.containsKey(molecule))
            moleculeWarningsMap.put(molecule, new ArrayList<>());

        moleculeWarningsMap.get(molecule).add(mw);
    }

    /**
     * Checks if two molecules should be combined to a ligand.
     * 
     * @param m1 one molecule.
     * @param m2 other molecule.
     * @return true if the molecules should be combined to a ligand, otherwise
     *         false.
     */
    private boolean shouldMoleculesBeCombined(Molecule m1, Molecule m2) {
        // don't combine ligands if at least one molecule is a nucleic acid
        if ((m1 instanceof Ligand || m2 instanceof Ligand)
                && !(m1 instanceof NucleicAcid || m2 instanceof NucleicAcid)) {
            // Example: a 10-atom ligand bonded to a 120-atom protein is merged; bonded to a
            // 151-atom protein it is not, and the bond is dropped with a warning instead.
            if (m1.getAtoms().size() >= COFACTOR_ATOMS_THRESHOLD
                        && m2.getAtoms().size() >= COFACTOR_ATOMS_THRESHOLD) {
                if ((m1 instanceof Protein && m1.getAtoms().size() > PROTEIN_ATOMS_THRESHOLD)
                        || (m2 instanceof Protein && m2.getAtoms().size() > PROTEIN_ATOMS_THRESHOLD)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one Bond per stored record for each atom of each molecule in this block. Bonds inside
     * one molecule are kept unless too long, bonds that may merge two molecules create a new
     * ligand, and other cross-molecule bonds are dropped. changedMolecules maps each replaced
     * molecule to the ligand that now holds it, and mergedMolecules keeps only the newest ligands.
     */
    private void createBondsForMolecules() {
        Map<Molecule, Molecule> changedMolecules = new HashMap<>();
        List<Ligand> mergedMolecules = new ArrayList<>();
        for (Molecule m : molecules) {

            for (Atom from : m.getAtoms()) {
                if (!atomToBondInfo.containsKey(from)) {
                    continue;
                }
                for (BondInfo bi : atomToBondInfo.get(from)) {
                    // If the target id was never stored, to is null, the HashMap lookup below
                    // returns null, and the owner check skips the bond.
                    Atom to = atomIdToAtom.get(bi.to);
                    Bond.BondType type = bi.type;

                    Bond b = new Bond(from, to, type);

                    Molecule fromMolecule = atomToMolecule.get(from);
                    Molecule toMolecule = atomToMolecule.get(to);

                    // only if both atoms belong to a molecule
                    if (fromMolecule != null && toMolecule != null) {

                        if (fromMolecule != toMolecule) {

                            // we should combine the molecules if certain criteria are met
                            if (shouldMoleculesBeCombined(fromMolecule, toMolecule)) {

                                // A fresh ligand is built from both parts each time, so a chain of
                                // merges A+B, then AB+C, creates a new ligand at every step.
                                Ligand l = new Ligand(fromMolecule, toMolecule);
                                l.invalidate(true);

                                Logger.clcInfo(String.format("Mol2Importer merged molecules: %s, %s -> %s",
                                        fromMolecule.getName(), toMolecule.getName(), l.getName()));

                                // When both parts share a name, the merged ligand keeps that name.
                                if (fromMolecule.getName().equals(toMolecule.getName()))
                                    l.setName(fromMolecule.getName(), false);

                                // Repointing the owners means a second bond between the same two
                                // parts now finds one molecule and takes the same-molecule branch.
                                for (Atom a : l.getAtoms())
                                    atomToMolecule.put(a, l);

                                l.addBond(b);

                                changedMolecules.put(toMolecule, l);
                                changedMolecules.put(fromMolecule, l);

                                updateMoleculeWarnings(toMolecule, l);
                                updateMoleculeWarnings(fromMolecule, l);

                                // Earlier replaced molecules that pointed at either part now point
                                // at the new ligand, so after AB merges with C, A and B also map
                                // to ABC. Putting to an existing key does not change the map's
                                // structure, so the keySet loop can continue.
                                for (Molecule c : changedMolecules.keySet()) {
                                    if (!((Object) changedMolecules.get(c)).equals(toMolecule)
                                            && !((Object) changedMolecules.get(c)).equals(fromMolecule))
                                        continue;
                                    changedMolecules.put(c, l);
                                    updateMoleculeWarnings(c, l);
                                }

                                // Removes intermediate ligands, so only the final merged ligand is
                                // added to the project below.
                                mergedMolecules.remove(toMolecule);
                                mergedMolecules.remove(fromMolecule);

                                mergedMolecules.add(l);

                                if (Logger.isEnabledDebugData()) {
                                    Logger.addDebugData(b, "Bond from merging molecules");
                                }
                            } else {
                                // otherwise get rid of this bond
                                Molecule reference = m;
                                if (changedMolecules.containsKey(m)) {
                                    reference = changedMolecules.get(m);
                                }

                                String warning = "Ignoring bond between two different molecules";
                                MoleculeIssue mw = new MoleculeIssue(SUSPICIOUS_BOND, warning).addAtom(from)
                                        .setLocation("[" + currentFile
                                                + ":" + bi.line + "]")
                                        .setMolecule(reference);

                                warnings.add(mw);
                            }
                        } else {
                            // Bonds of length 4.0 or more, in coordinate units, are dropped with a
                            // warning that is also tracked per molecule.
                            if (b.length() >= 4.0) {
                                String warning = "Ignoring bond with unrealistic bond length: " + b.length();

                                MoleculeIssue mw = new MoleculeIssue(SUSPICIOUS_BOND, warning)
                                        .setLocation("[" + currentFile + ":" + bi.line + "]")
                                        .addAtom(from)
                                        .addAtom(to)
                                        .setMolecule(m);
                                warnings.add(mw);
                                addToMoleculeWarningsMap(m, mw);
                            } else {
                                // Suspicious but shorter bonds are kept; they get a warning that
                                // shows the measured length and the estimated covalent distance.
                                if (ImportPreparation.isSuspiciousBondLength(b)) {
                                    String warning = String.format("Suspicious bond length. " +
                                                    "Length: %.2f Expected: %.2f.",
                                            b.length(), b.getEstimatedCovalentDistance());

                                    MoleculeIssue mw = new MoleculeIssue(SUSPICIOUS_BOND, warning)
                                            .addAtom(from)
                                            .addAtom(to)
                                            .setLocation("[" + currentFile + ":" + bi.line + "]")
                                            .setMolecule(m);
                                    warnings.add(mw);
                                    addToMoleculeWarningsMap(m, mw);

                                    if (Logger.isEnabledDebugData()) {
                                        Logger.addDebugData(b, "Mol2 bond (Suspicious) [" + bi.line + "]");
                                    }
                                } else if (Logger.isEnabledDebugData()) {
                                    Logger.addDebugData(b, "Mol2 bond [" + bi.line + "]");
                                }

                                // After a merge, m still names the old molecule, so the bond goes
                                // to the ligand that replaced it.
                                if (changedMolecules.containsKey(m)) {
                                    changedMolecules.get(m).addBond(b);
                                } else {
                                    m.addBond(b);
                                }
                            }
                        }
                    }
                }
            }
        }

        // clean up now delete trash/merged molecules
        for (Molecule m : changedMolecules.keySet()) {
            // Replaced molecules leave both the block list and the buffer project; the final
            // ligands are then added straight to the project's ligand list.
            molecules.remove(m);
            bufferProject.removeMolecule(m);
        }

        for (Ligand m : mergedMolecules) {
            // update list of molecules to be post processed
            molecules.add(m);
            // update buffer project
            bufferProject.getLigands().add(m);
        }
    }

    /**
     * Reads exactly four lines: name, counts, type and charge type. A counts line "25 26 1" gives
     * 25 atoms, 26 bonds and 1 substructure; a missing column leaves its field unchanged.
     */
    private void parseMolecule() {
        readLine();
        moleculeName = currentLine;
        readLine();

        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < 1) {
            String warning = "Could not parse molecule record. Not all required data fields were available";
            warnings.add(new Issue(HEADER_ERROR, warning).setLocation(getLocation()));
            return;
        }

        numberOfAtoms = parseInteger(tokens[0]);

        if (tokens.length > 1) {
            numberOfBonds = parseInteger(tokens[1]);
        }
        if (tokens.length > 2) {
            numberOfSubstructures = parseInteger(tokens[2]);
        }

        // get the molecule type
        readLine();
        // The type line is matched case-insensitively; any other text gives UNKNOWN plus a header
        // warning.
        if (currentLine.equalsIgnoreCase("SMALL")) {
            moleculeType = MoleculeType.SMALL;
        } else if (currentLine.equalsIgnoreCase("PROTEIN")) {
            moleculeType = MoleculeType.PROTEIN;
        } else if (currentLine.equalsIgnoreCase("NUCLEIC_ACID")) {
            moleculeType = MoleculeType.NUCLEIC_ACID;
        } else if (currentLine.equalsIgnoreCase("BIOPOLYMER")) {
            moleculeType = MoleculeType.BIOPOLYMER;
        } else if (currentLine.equalsIgnoreCase("SACCHARIDE")) {
            moleculeType = MoleculeType.SACCHARIDE;
        } else {
            moleculeType = MoleculeType.UNKNOWN;
            String warning = "Unknown molecule type: " + currentLine;
            warnings.add(new Issue(HEADER_ERROR, warning).setLocation(getLocation()));
        }

        // get the charge type
        readLine();
        // NO_CHARGES makes parseAtom ignore the charge column, so every atom charge stays 0.
        chargeType = currentLine.trim();
    }

    /**
     * Maps the suffix of the lowercased Sybyl type, testing the SP3 suffixes first: "C.3", "N.4",
     * "S.o2" and "S.o" give SP3; "N.ar", "C.cat", "N.am", "N.pl3" and "O.co2" give SP2; "C.1"
     * gives SP1; a type without a dot, such as "Cl", gives UNDEFINED.
     */
    private BasicAtomType.HybridizationType getHybridization(String sybylType, Atom atom, Element element) {

        String type = sybylType.toLowerCase();

        if (type.endsWith(".3") || type.endsWith(".4") || type.endsWith(".o2") || type.endsWith(".o")) {
            return BasicAtomType.HybridizationType.SP3;
        } else if (type.endsWith(".2") || type.endsWith(".ar") || type.endsWith(".cat") || type.endsWith(".am")
                || type.endsWith(".pl3") || type.endsWith(".co2")) {
            return BasicAtomType.HybridizationType.SP2;
        } else if (type.endsWith(".1")) {
            return BasicAtomType.HybridizationType.SP1;
        }

        return BasicAtomType.HybridizationType.UNDEFINED;
    }

    /**
     * Builds the basic type from the element and hybridization, with aromaticity and hydrogen-bond
     * type left undefined; the source type keeps the file id, name, Sybyl type and the atom line's
     * number.
     */
    private Atom createAtom(int id, String name, double x, double y, double z, String element, String sybylType, double charge) {
        Atom a = new Atom(new Vector3(x, y, z));
        Element e = Element.fromString(element.trim());

        BasicAtomType basicType = BasicAtomType.getInstance(e, getHybridization(sybylType, a, e),
                BasicAtomType.Aromaticity.UNDEFINED, 0.0, BasicAtomType.HydrogenBondType.UNDEFINED);
        a.setBasicType(basicType);
        a.setSourceType(new Mol2SourceType(id, name, sybylType, lineNumber));
        a.setPartialCharge(charge);

        return a;
    }

    /**
     * True for anything Integer.parseInt accepts, signed values such as "-1" included; false for
     * an empty string.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * A dotted Sybyl type gives its prefix, so "C.ar" gives "C". A plain type gives its first two
     * characters when it has exactly two, so "Cl" gives "Cl"; otherwise it gives its first
     * character. The generic types any, hal, het, hev and du take the element from the atom name
     * instead.
     */
    String guessElementTypeFromName(String atomName, String sybylType) {
        if (sybylType.contains(".")) {
            return sybylType.substring(0, sybylType.indexOf("."));
        }

        // catch the special cases
        if (sybylType.equalsIgnoreCase("any") || sybylType.equalsIgnoreCase("hal")
                || sybylType.equalsIgnoreCase("het") || sybylType.equalsIgnoreCase("hev")
                || sybylType.equalsIgnoreCase("du")) {
            // for these generic Sybyl types the element is taken from the atom name column
            // instead of the Sybyl type.

            if (sybylType.equalsIgnoreCase("du") && atomName.length() > 2 && !isInteger(atomName.substring(2, 3))) {
                // For du with a name longer than two characters whose third character is not a
                // digit, the one-letter prefix is tried before the two-letter one; names such as
                // "CA" or "CL1" take the other branch, which tries the two-letter prefix first.
                if (Element.fromString(atomName.substring(0, 1)) != Element.UNKNOWN) {
                    return atomName.substring(0, 1);
                } else if (atomName.length() > 1 && Element.fromString(atomName.substring(0, 2)) != Element.UNKNOWN) {
                    return atomName.substring(0, 2);
                }
            } else {
                if (atomName.length() > 1 && Element.fromString(atomName.substring(0, 2)) != Element.UNKNOWN) {
                    return atomName.substring(0, 2);
                } else if (Element.fromString(atomName.substring(0, 1)) != Element.UNKNOWN) {
                    return atomName.substring(0, 1);
                }
            }
        } else {
            if (sybylType.length() == 2) {
                return sybylType.substring(0, 2);
            } else {
                return sybylType.substring(0, 1);
            }
        }

        // Returned when no prefix is recognised, so that parseAtom rejects the atom with a
        // warning.
        return Element.UNKNOWN.getName();
    }

    /**
     * Columns are id, name, x, y, z and Sybyl type, then optional substructure id, substructure
     * name, charge and status bit. For "3 CA 1.0 2.0 3.0 C.3 1 ALA1 0.05", atom 3 joins group "1
     * ALA1" with charge 0.05.
     */
    private void parseAtom() {
        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < 6) {
            String warning = "Could not parse atom record. Not all required data fields were available";
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
            return;
        }
        int id = parseInteger(tokens[0]);
        String name = tokens[1];

        double x = parseDouble(tokens[2]);
        double y = parseDouble(tokens[3]);
        double z = parseDouble(tokens[4]);

        String sybylType = tokens[5];
        // Counted before the filters below, so dropped lone pairs, dummy carbons and unknown
        // elements still count toward the header check.
        atomsParsed++;

        if (sybylType.equalsIgnoreCase("lp")) {
            String warning = "Ignoring lone pair atom";
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
            return;
        }
        if (sybylType.equalsIgnoreCase("du.c")) {
            String warning = "Ignoring 'dummy' carbon atom";
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
            return;
        }

        String element = guessElementTypeFromName(name, sybylType);
        if (Element.fromString(element) == Element.UNKNOWN) {
            String warning = "Ignoring unknown atom with atom name: " + name + " and Sybyl type: " + sybylType;
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
            return;
        }

        // the optional entries - entery 7 is particularly important ...
        int substId = 0;
        // Without this column the substructure id stays 0, so all such atoms that share a
        // substructure name share one group.
        if (tokens.length > 6) {
            substId = parseInteger(tokens[6]);
        }

        String substName = "";
        if (tokens.length > 7) {
            substName = tokens[7];
        }

        double charge = 0;
        if (tokens.length > 8 && !chargeType.equalsIgnoreCase("NO_CHARGES")) {
            charge = parseDouble(tokens[8]);
        }

        String statusBit = "";
        if (tokens.length > 9) {
            statusBit = tokens[9];
        }

        Atom atom = createAtom(id, name, x, y, z, element, sybylType, charge);

        if (!statusBit.isEmpty()) {
            atomToStatusbit.put(atom, statusBit);
        }
        if (!substName.isEmpty()) {
            atomToSubstName.put(atom, substName);
        }

        // A repeated id keeps the first atom; later atoms with that id are dropped from the groups
        // with a warning.
        if (!atomIdToAtom.containsKey(id)) {
            atomIdToAtom.put(id, atom);
            String key = substId + " " + substName;
            if (!substIdToAtoms.containsKey(key)) {
                List<Atom> atoms = new ArrayList<>();
                atoms.add(atom);
                substIdToAtoms.put(key, atoms);
            } else {
                substIdToAtoms.get(key).add(atom);
            }
        } else {
            String warning = "Ignoring atom with non-unique id: " + id;
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
        }
    }

    /**
     * Columns are id, from-atom id, to-atom id and order. bondsParsed counts every complete line,
     * even when the bond is later ignored.
     */
    void parseBond() {
        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < 4) {
            String warning = "Could not parse bond record. Not all required data fields were available";
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
            return;
        }

        // don't include optional data for bonds since it isn't used anywhere.
        bondsParsed++;

        String bondId = tokens[0];
        int from = parseInteger(tokens[1]);
        int to = parseInteger(tokens[2]);
        String order = tokens[3].toLowerCase();

        // The ids are compared with the number of stored atoms. With atoms numbered 1 to 10, a
        // bond to 12 gives this warning but is still recorded; createBondsForMolecules then finds
        // no atom 12 and skips it.
        if (from < 1 || from > atomIdToAtom.size() || to < 1 || to > atomIdToAtom.size()) {
            String warning = "Did not find atom entries for bond: " + from + " to " + to;
            warnings.add(new Issue(SUSPICIOUS_BOND, warning).setLocation(getLocation()));
        }

        Atom fromAtom = atomIdToAtom.get(from);

        // "1", "2" and "3" give single, double and triple; "am" and "ar" give delocalized. "un",
        // "du", "nc" and any other order are dropped with an issue on the first atom, which
        // createMolecules later ties to that atom's molecule.
        Bond.BondType type = Bond.BondType.UNDEFINED;
        if (order.equals("1")) {
            type = Bond.BondType.SINGLE;

        } else if (order.equals("2")) {
            type = Bond.BondType.DOUBLE;

        } else if (order.equals("3")) {
            type = Bond.BondType.TRIPLE;

        } else if (order.equals("am")) {
            type = Bond.BondType.DELOCALIZED;

        } else if (order.equals("ar")) {
            type = Bond.BondType.DELOCALIZED;

        } else if (order.equals("un")) {
            String warning = "Ignoring unknown bond type 'un' found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warning).setLocation(getLocation()).addAtom(fromAtom));
            return;
        } else if (order.equals("du")) {
            String warning = "Ignoring dummy bond type 'du' found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warning).setLocation(getLocation()).addAtom(fromAtom));
            return;
        } else if (order.equals("nc")) {
            String warning = "Ignoring non-connected bond type 'nc' found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warning).setLocation(getLocation()).addAtom(fromAtom));
            return;
        } else {
            String warning = "Unknown bond type: " + order + " found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warning).setLocation(getLocation()).addAtom(fromAtom));
            return;
        }
        // The record is stored under its first atom and keeps the line number for later warning
        // locations.
        BondInfo bi = new BondInfo(to, type, lineNumber);

        if (atomToBondInfo.containsKey(fromAtom)) {
            atomToBondInfo.get(fromAtom).add(bi);
        } else {
            List<BondInfo> bia = new ArrayList<>();
            bia.add(bi);
            atomToBondInfo.put(fromAtom, bia);
        }
    }

    /**
     * Columns are id, name, root atom, type, dictionary type, chain, subtype and inter-bond count;
     * "****" in the chain or subtype column counts as empty. "1 ALA1 5 RESIDUE 4 A ALA 2" gives
     * key "1 ALA1", chain A, subtype ALA and 2 inter-bonds.
     */
    void parseSubstructure() {
        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < 3) {
            String warning = "Could not parse substructure record. Not all required data fields were available";
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
            return;
        }

        int substId = parseInteger(tokens[0]);
        String substName = tokens[1];

        String substType = "";
        if (tokens.length > 3) {
            substType = tokens[3];
        }

        String chain = "";
        if (tokens.length > 5 && !tokens[5].equals("****")) {
            chain = tokens[5];
        }

        String subType = "";
        if (tokens.length > 6 && !tokens[6].equals("****")) {
            subType = tokens[6];
        }

        // -1 is the same value as INTERBONDS_NOT_SET, used when the column is missing.
        int interBonds = -1;
        if (tokens.length > 7) {
            interBonds = parseInteger(tokens[7]);
        }

        // Uses the same "substId substName" key as parseAtom, so the record matches its atom
        // group.
        String key = substId + " " + substName;
        if (!substIdToSubstructure.containsKey(key)) {

            substIdToSubstructure.put(key,
                    new SubstructureInfo(substId, substName, substType, chain, subType, interBonds, lineNumber));
        } else {
            String warning = "Ignoring substructure with non-unique id: " + substId + " and name: " + substName;
            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));

        }
    }

    /**
     * Returns 0 after a warning, so callers cannot tell a bad field from a real zero; "1.5" gives
     * a warning and 0.
     */
    int parseInteger(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            String warning = String.format(
                    "Mol2 parser could not parse %s record: expected an integer value, found %s",
                    currentRecord, s);

            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
        }
        return i;
    }

    /**
     * Returns 0.0 after a warning, so a malformed coordinate or charge is read as zero.
     */
    double parseDouble(String s) {
        double d = 0;
        try {
            d = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            String warning = String.format(
                    "Mol2 parser could not parse %s record: expected a double value, found %s",
                    currentRecord, s);

            warnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
        }
        return d;
    }

    /**
     * The target is kept as its file id and looked up in atomIdToAtom when bonds are built; the
     * line number is used in warning locations.
     */
    private static class BondInfo {
        int to;
        Bond.BondType type;
        int line;

        public BondInfo(int to, Bond.BondType type, int lineNumber) {
            this.to = to;
            this.type = type;
            this.line = lineNumber;
        }
    }

    /**
     * Holds one SUBSTRUCTURE line under its "substId substName" key; createMolecules reads the
     * name, type, chain, subtype and inter-bond count from it.
     */
    private static class SubstructureInfo {
        int substId;
        String substName;
        String substType;
        String chain;
        String subType;
        int interBonds;

        public SubstructureInfo(int substId, String substName, String substType, String chain,
                String subType, int interBonds, int lineNumber) {
            this.substId = substId;
            this.substName = substName;
            this.substType = substType;
            this.chain = chain;
            this.subType = subType;
            this.interBonds = interBonds;
        }
    }

}
