/*
 * Parses Mol2 text into project molecules with a line-driven state machine. MOLECULE, ATOM, BOND
 * and SUBSTRUCTURE records fill per-record maps keyed by atom id and by a "substId substName"
 * group key. When the next MOLECULE header or the end of input arrives, createMolecules turns each
 * group into a protein residue, a nucleotide, a water, a cofactor or a ligand.
 * createBondsForMolecules then attaches the stored bonds, merging molecules joined across groups
 * when one of them is a ligand. After the loop, prepareMolecules runs structure preparation and
 * the result is copied to the import target. Per-record maps are reset between records, but
 * protein and nucleic-acid instances are kept by name, so records with the same name add to one
 * polymer.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Mol2SourceType;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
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
 * Extends the shared importer, from which readLine, currentLine, lineNumber, inError, warnings,
 * bufferProject, currentFile and maxMoleculesToImport are inherited, because none of them is
 * declared here.
 */
public class Mol2Importer extends AbstractImporter {

    private static final String PARSE_ERROR = "Parse error";
    /**
     * removeBondWarnings finds issues by checking whether the category contains this text, so any
     * category that includes it counts as a bond warning.
     */
    private static final String SUSPICIOUS_BOND = "Suspicious bond";
    private static final String HEADER_ERROR = "Header error";
    private static final String MAX_MOLECULES_IMPORTED = "Mol2 import";
    /**
     * Marks a substructure line with fewer than eight tokens. createMolecules treats this value
     * differently from an explicit 0 or a negative count.
     */
    private static final int INTERBONDS_NOT_SET = -1;
    /**
     * A substructure group with fewer atoms than this becomes a cofactor rather than a ligand. For
     * example, a 2-atom group is a cofactor and a 3-atom group can be a ligand.
     */
    private static final int COFACTOR_ATOMS_THRESHOLD = 3;
    /**
     * A protein with more atoms than this is never merged with a ligand that it shares a bond
     * with. A 120-atom protein can be merged, and a 200-atom protein cannot.
     */
    private static final int PROTEIN_ATOMS_THRESHOLD = 150;
    /**
     * shouldMoleculesBeCombined returns this value once all of its exclusion checks pass.
     */
    private static final boolean COMBINE_LIGAND = true;
    /**
     * The polymer that residues were most recently added to. It is set by createProteinResidue and
     * createNucleicAcidResidue, and clearParsingState does not reset it.
     */
    private Protein currentProtein;
    private NucleicAcid currentNucleicAcid;

    /**
     * Set from the third line of a MOLECULE record. It decides which polymer an ambiguous residue
     * joins and how ligands and cofactors are named.
     */
    enum MoleculeType {
        SMALL, BIOPOLYMER, PROTEIN, NUCLEIC_ACID, SACCHARIDE, UNKNOWN;
    }

    /**
     * createMolecule handles only LIGAND, WATER and COFACTOR. Polymers are built through the
     * residue methods instead.
     */
    enum MoleculeCategory {
        LIGAND, COFACTOR, WATER, PROTEIN, NUCLEIC_ACID
    }

    /**
     * Set once a record has added a residue to a protein or a nucleic acid. Later residues that
     * could belong to either polymer then follow that choice. It is reset to NOT_KNOWN for each
     * record.
     */
    enum CurrentlyParsing {
        PROTEIN, NUCLEIC_ACID, SMALL_MOLECULE, NOT_KNOWN
    }

    /**
     * Tells which section the following data lines belong to. Only ATOM_BLOCK, BOND_BLOCK and
     * SUBSTRUCTURE_BLOCK send lines to a parser. In the other states, data lines are read and
     * dropped.
     */
    enum State {

        BEGIN, MOLECULE_BLOCK, ATOM_BLOCK, BOND_BLOCK, SUBSTRUCTURE_BLOCK, OTHER_BLOCK
    }

    /**
     * Molecules built for the current record only. This is the list that bonding and clash checks
     * walk, and clearParsingState empties it.
     */
    private final List<Molecule> molecules = new ArrayList<Molecule>();
    /**
     * Keyed by record name and never cleared. A later record with the same name gets the existing
     * protein back, and that protein is not added to the new record's molecule list again.
     */
    private final Map<String, Protein> proteinInstances
            = new LinkedHashMap<String, Protein>();
    private final Map<String, NucleicAcid> nucleicAcidsInstances = new LinkedHashMap<String, NucleicAcid>();
    /**
     * Counts every MOLECULE header, including skipped ones, so it can be compared with the 1-based
     * subset indices.
     */
    private int moleculesParsed;
    /**
     * Counts proteins, nucleic acids, ligands and cofactors but not waters, and is compared with
     * maxMoleculesToImport. Waters are counted separately in watersCreated, so they never move the
     * limit closer.
     */
    private int moleculesCreated;
    private int watersCreated;
    private String moleculeName;
    private Mol2Importer.MoleculeType moleculeType;
    /**
     * The three counts come from the second header line. createMolecules compares them with the
     * atoms, bonds and substructures actually parsed.
     */
    private int numberOfAtoms;
    private int numberOfBonds;
    private int numberOfSubstructures;
    private String chargeType;
    /**
     * Incremented for every atom line with at least six tokens, even when the atom is later
     * ignored. This keeps the comparison with the header count honest.
     */
    private int atomsParsed;
    private int bondsParsed;
    /**
     * Set at end of input, when the subset upper bound is passed, or when the molecule limit is
     * hit. The main loop checks it before each line.
     */
    private boolean stopParsing;
    /**
     * The current section tag, shown in number-format warnings so the message names the record
     * that failed.
     */
    private String currentRecord = "";
    private Mol2Importer.CurrentlyParsing currentlyParsing = Mol2Importer.CurrentlyParsing.NOT_KNOWN;
    /**
     * The ATOM section is accepted only after a selected MOLECULE header. Headers skipped by the
     * subset selection leave this false, so their atoms are never read.
     */
    private boolean moleculeBlockHasBeenParsed;
    private State currentState;
    /**
     * Holds the first atom seen for each id within one record. parseAtom rejects later duplicates,
     * and bonds resolve their target ids through this map.
     */
    private final Map<Integer, Atom> atomIdToAtom = new HashMap<Integer, Atom>();
    /**
     * Maps each atom to the molecule that owns it. Bond handling updates it when molecules merge,
     * so later bonds see the merged ligand.
     */
    private final Map<Atom, Molecule> atomToMolecule = new HashMap<>();
    /**
     * Lists issues per molecule so they can be moved to a merged ligand. clearParsingState does
     * not clear it.
     */
    private final Map<Molecule, List<MoleculeIssue>> moleculeWarningsMap = new HashMap<>();
    /**
     * Keyed by "substId substName", for example "1 ALA1". Insertion order is kept so molecules are
     * created in file order, and each list is created holding its first atom, so no list is empty.
     */
    private final Map<String, List<Atom>> substIdToAtoms
            = new LinkedHashMap<String, List<Atom>>();
    /**
     * Uses the same key format as substIdToAtoms. An atom group whose key has no entry here goes
     * through the status-bit path in createMolecules.
     */
    private final Map<String, SubstructureInfo> substIdToSubstructure
            = new LinkedHashMap<String, SubstructureInfo>();
    /**
     * Bonds are kept under their origin atom until molecules exist, because a bond can only be
     * checked and placed once both atoms have an owner.
     */
    private final Map<Atom, List<BondInfo>> atomToBondInfo = new HashMap<Atom, List<BondInfo>>();
    private final Map<Atom, String> atomToStatusbit = new HashMap<Atom, String>();
    private final Map<Atom, String> atomToSubstName = new HashMap<Atom, String>();
    /**
     * Both are 0 by default. A from value of 0 or less turns the selection off.
     */
    private int subsetSelectionFromIndex;
    private int subsetSelectionToIndex;

    public Mol2Importer(ImportTarget importTarget) {
        super(importTarget);
    }

    /**
     * Setter for only parsing a subset of the TRIPOS molecules. Indices are
     * counted from 1. A value less than or equal to 0 ignores this setting.
     *
     * @param from start index for selection
     * @param to end index for selection
     */
    public void setSubsetSelectionIndices(int from, int to) {
        // When from is positive, molecules numbered below from are skipped and parsing stops at
        // the first header numbered above to. With from 3 and to 4, only the third and fourth
        // molecules are read, and with to below from nothing is read.
        this.subsetSelectionFromIndex = from;
        this.subsetSelectionToIndex = to;
    }

    @Override
    public void readLine() {
        super.readLine();
        if (!inError && currentLine != null) {
            currentLine = currentLine.trim();
        }
        if (currentLine == null) {
            stopParsing = true;
        }
    }

    /**
     * Resets everything that belongs to one MOLECULE record. The polymer instance maps,
     * moleculeWarningsMap, the molecule counters and the subset indices survive, so limits and
     * same-named polymers carry across records.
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
     * Remove registered "suspicious bond"-warnings for a given molecule.
     * @param mol molecule for which to remove warnings
     */
    private void removeBondWarnings(Molecule mol) {
        // Matching issues are collected first and removed afterwards, so the issue list is never
        // changed while it is being iterated.
        List<Issue> removableIssues = new ArrayList<>();
        for (Issue issue : warnings.getIssues()) {
            if (issue instanceof MoleculeIssue) {
                MoleculeIssue moleculeIssue = (MoleculeIssue) issue;
                // Compares by identity, so only issues pointing at this exact molecule object are
                // removed.
                if (moleculeIssue.getMolecule() != mol) {
                    continue;
                }
                if (!moleculeIssue.getCategory().contains(SUSPICIOUS_BOND)) {
                    continue;
                }
                removableIssues.add(issue);
            }
        }
        for (Issue issue : removableIssues) {
            warnings.getIssues().remove(issue);
        }
    }

    /**
     * Moves the issues recorded for oldMolecule over to newMolecule. Any issue whose atoms are not
     * all in the new molecule is dropped from the warnings entirely.
     */
    private void updateMoleculeWarnings(Molecule oldMolecule, Molecule newMolecule) {
        if (moleculeWarningsMap.containsKey(oldMolecule)) {
            List<MoleculeIssue> oldWarnings = moleculeWarningsMap.get(oldMolecule);
            moleculeWarningsMap.remove(oldMolecule);
            for (MoleculeIssue warning : oldWarnings) {
                if (!newMolecule.getAtoms().containsAll(warning.getAtoms())) {
                    Logger.dev("Removed warning since atoms no longer corresponded to the molecule: " + warning);
                    warnings.getIssues().remove(warning);
                    continue;
                }
                warning.setMolecule(newMolecule);
                addToMoleculeWarningsMap(newMolecule, warning);
            }
        }
    }

    @Override
    protected void parse() {
        currentState = State.BEGIN;
        readLine();

        while (!inError && !stopParsing) {
            // Comment lines starting with "#" and blank lines are skipped in every state.
            if (currentLine.startsWith("#") || currentLine.isEmpty()) {
                readLine();
                continue;
            }

            if (currentLine.startsWith("@<TRIPOS>MOLECULE")) {
                moleculesParsed++;
                boolean skipParsingMolecule = false;
                // Trace with from 3 and to 4: headers 1 and 2 are counted but their content is
                // ignored, 3 and 4 are parsed, and header 5 sets stopParsing. The continue at that
                // point skips readLine, and the loop condition then ends parsing.
                if (subsetSelectionFromIndex > 0) {
                    if (moleculesParsed < subsetSelectionFromIndex) {
                        skipParsingMolecule = true;
                    }
                    if (moleculesParsed > subsetSelectionToIndex) {
                        stopParsing = true;
                        continue;
                    }
                }
                if (!skipParsingMolecule) {
                    // The previous record's atoms are turned into molecules before its state is
                    // cleared. Clearing first would lose the record.
                    if (!atomIdToAtom.isEmpty()) {
                        createMolecules();
                        clearParsingState();
                    }
                    currentRecord = "@<TRIPOS>MOLECULE";
                    currentState = State.MOLECULE_BLOCK;
                    moleculeBlockHasBeenParsed = true;
                }
                // Runs for skipped molecules too, so that their header lines are consumed rather
                // than left to be read as data.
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
                currentState = State.OTHER_BLOCK;
            } else {
                switch (currentState) {
                    case ATOM_BLOCK:
                        parseAtom();
                        break;
                    case BOND_BLOCK:
                        parseBond();
                        break;
                    case SUBSTRUCTURE_BLOCK:
                        parseSubstructure();
                        break;
                }
            }
            readLine();
        }

        // Flushes the last record, which no following MOLECULE header would trigger.
        if (!atomIdToAtom.isEmpty()) {
            createMolecules();
        }

        Logger.clcInfo("Finished parsing: " + bufferProject.getContentString());

        // The limit warning reports waters as well, so the imported total can be larger than
        // maxMoleculesToImport.
        if ((maxMoleculesToImport > 0) && (moleculesCreated >= maxMoleculesToImport)) {
            String message = String.format("Max number of molecules limit reached. Imported first %s molecules.",
                    moleculesCreated + watersCreated);
            warnings.add(new Issue(MAX_MOLECULES_IMPORTED, message), true);
        }

        // Preparation runs on the whole buffered project before it is copied to the import target.
        prepareMolecules();

        copyToImportTarget();
    }

    /**
     * Splits the buffered molecules into two groups. Molecules without hydrogens and with more
     * than one atom are prepared together by ImportPreparation, and every other molecule is
     * prepared on its own by MoleculePreparation using the MOL2 rules.
     */
    private void prepareMolecules() {
        Project tmp = new Project();

        for (Molecule m : bufferProject.getMolecules()) {
            boolean isPolymer = m instanceof Protein || m instanceof NucleicAcid;

            // A molecule without hydrogens and with more than one atom goes through
            //  ImportPreparation instead; polymers first lose their bonds
            //  and bond warnings.

            if (!hasHydrogens(m) && m.getAtoms().size() > 1) {
                if (isPolymer) {
                    // A polymer without hydrogens keeps its atoms but loses every file bond. Its
                    // bond warnings are removed with them, so no warning refers to a bond that no
                    // longer exists.
                    m.getBonds().clear();
                    removeBondWarnings(m);
                }
                // Hybridization taken from atom types is reset here, so ImportPreparation works
                // from geometry alone for these molecules.
                for (Atom a : m.getAtoms()) {
                    a.setHybridization(BasicAtomType.HybridizationType.UNDEFINED);
                }
                tmp.addMolecule(m);
                continue;
            }

            new MoleculePreparation().prepareFrom(MoleculePreparation.ImportType.MOL2, m, warnings);

        }

        if (!tmp.isEmpty()) {
            new ImportPreparation(warnings, tmp).prepare();
        }

        Logger.clcInfo("Finished preparing molecules.");
    }

    /**
     * Creates a protein the first time a name is seen and registers it in the buffered project and
     * the current molecule list. That first creation counts toward the molecule limit. Later calls
     * with the same name return the same object.
     */
    Protein getProteinInstance(String name) {
        if (proteinInstances.containsKey(name)) {
            return proteinInstances.get(name);
        }

        Protein protein = new Protein();
        protein.setName(name, false);
        bufferProject.addProtein(protein);
        molecules.add(protein);
        moleculesCreated++;
        proteinInstances.put(name, protein);
        return protein;
    }

    /**
     * Works the same way as getProteinInstance, but for nucleic acids, which are kept in their own
     * name map.
     */
    private NucleicAcid getNucleicAcidInstance(String name) {
        if (nucleicAcidsInstances.containsKey(name)) {
            return nucleicAcidsInstances.get(name);
        }

        NucleicAcid nucleicAcid = new NucleicAcid();
        nucleicAcid.setName(name, false);
        bufferProject.addNucleicAcid(nucleicAcid);
        molecules.add(nucleicAcid);
        moleculesCreated++;
        nucleicAcidsInstances.put(name, nucleicAcid);
        return nucleicAcid;
    }

    /**
     * Adds one substructure group as a residue of the protein named after the record. Atoms with
     * the trimmed names CA, N, O and C become the backbone. A group that matches fewer than four
     * of these is still added and is only logged.
     */
    private void createProteinResidue(String residueName, String chain, int substId, List<Atom> atoms) {
        final int numberOfBackboneAtoms = 4;

        // The limit is checked even when the protein already exists, so after the limit no further
        // residues are added and the whole parse stops.
        if ((maxMoleculesToImport > 0) && (moleculesCreated >= maxMoleculesToImport)) {
            stopParsing = true;
            return;
        }

        currentlyParsing = CurrentlyParsing.PROTEIN;
        currentProtein = getProteinInstance(moleculeName);
        if (currentProtein.getChain(chain) == null) {
            Logger.dev("Creating new protein chain: '" + chain + "'");
        }
        // The residue goes into the chain with this id, and that chain is created on first use.
        Residue residue = currentProtein.getOrCreateChain(chain).addResidue(residueName, substId);
        int atomCount = 0;
        for (Atom a : atoms) {
            currentProtein.getAtoms().add(a);
            residue.addAtom(a);
            atomToMolecule.put(a, currentProtein);
            String name = a.getSourceType().getAtomName().trim();
            // Names are compared after trimming and are case-sensitive, so "CA" sets the alpha
            // carbon but "ca" matches nothing.
            if (name.equals("CA")) {
                residue.setBackboneCA(a);
                atomCount++;
            } else if (name.equals("N")) {
                residue.setBackboneN(a);
                atomCount++;
            } else if (name.equals("O")) {
                residue.setBackboneO(a);
                atomCount++;
            } else if (name.equals("C")) {
                residue.setBackboneC(a);
                atomCount++;
            }
        }

        if (atomCount != numberOfBackboneAtoms) {
            Logger.dev("Not all backbone atoms matched: #" + atomCount + " for residue: " + residueName + " id: " + substId);
        }
    }

    /**
     * Adds one substructure group as a nucleotide of the nucleic acid named after the record. The
     * six sugar-phosphate names O3', C1', C3', C4', C5' and P are the backbone atoms, and fewer
     * than six matches is only logged.
     */
    private void createNucleicAcidResidue(String residueName, String chain, int substId, List<Atom> atoms) {
        final int numberOfBackboneAtoms = 6;

        if ((maxMoleculesToImport > 0) && (moleculesCreated >= maxMoleculesToImport)) {
            stopParsing = true;
            return;
        }

        currentlyParsing = CurrentlyParsing.NUCLEIC_ACID;
        currentNucleicAcid = getNucleicAcidInstance(moleculeName);
        if (currentNucleicAcid.getChain(chain) == null) {
            Logger.dev("Creating new DNA/RNA chain: " + chain);
        }
        Nucleotide nuc = currentNucleicAcid.getOrCreateChain(chain).addNucleotide(residueName, substId, "");
        int atomCount = 0;
        for (Atom a : atoms) {
            currentNucleicAcid.getAtoms().add(a);
            nuc.addAtom(a);
            atomToMolecule.put(a, currentNucleicAcid);
            String name = a.getSourceType().getAtomName().trim();
            if (name.equals("O3'")) {
                nuc.setBackboneO3P(a);
                atomCount++;
            } else if (name.equals("C1'")) {
                nuc.setBackboneC1P(a);
                atomCount++;
            } else if (name.equals("C3'")) {
                nuc.setBackboneC3P(a);
                atomCount++;
            } else if (name.equals("C4'")) {
                nuc.setBackboneC4P(a);
                atomCount++;
            } else if (name.equals("C5'")) {
                nuc.setBackboneC5P(a);
                atomCount++;
            } else if (name.equals("P")) {
                nuc.setBackboneP(a);
                atomCount++;
            }
        }

        if (atomCount != numberOfBackboneAtoms) {
            Logger.dev("Not all DNA/RNA backbone atoms matched: #" + atomCount + " for residue: " + residueName + " id: " + substId);
        }
    }

    /**
     * A SACCHARIDE record is sent along the protein path when its residues are ambiguous.
     */
    private boolean isProteinCategory() {
        return moleculeType == MoleculeType.PROTEIN
                || moleculeType == MoleculeType.SACCHARIDE;
    }

    /**
     * A BIOPOLYMER record is sent along the nucleic-acid path when its residues are ambiguous.
     */
    private boolean isNucleicAcidCategory() {
        return moleculeType == MoleculeType.NUCLEIC_ACID
                || moleculeType == MoleculeType.BIOPOLYMER;
    }

    /**
     * Counts matching atoms, not distinct names. Two "C" atoms and two "O" atoms reach 4 and pass,
     * while a group with only N, CA and C gives 3 and fails.
     */
    private boolean isPotentialProteinResidue(List<Atom> atoms) {
        final int numberOfBackboneAtoms = 4;

        int atomCount = 0;
        for (Atom a : atoms) {
            String name = a.getSourceType().getAtomName().trim();
            if (name.equals("CA")) {
                atomCount++;
            } else if (name.equals("N")) {
                atomCount++;
            } else if (name.equals("O")) {
                atomCount++;
            } else if (name.equals("C")) {
                atomCount++;
            }
        }
        return atomCount >= numberOfBackboneAtoms;
    }

    /**
     * Needs five of the six backbone names. A terminal nucleotide without P still gives 5 and
     * passes, and a group matching four names fails.
     */
    private boolean isPotentialNucleicAcidResidue(List<Atom> atoms) {
        final int numberOfCommonProperties = 5;

        int atomCount = 0;
        for (Atom a : atoms) {
            String name = a.getSourceType().getAtomName().trim();
            if (name.equals("O3'")) {
                atomCount++;
            } else if (name.equals("C1'")) {
                atomCount++;
            } else if (name.equals("C3'")) {
                atomCount++;
            } else if (name.equals("C4'")) {
                atomCount++;
            } else if (name.equals("C5'")) {
                atomCount++;
            } else if (name.equals("P")) {
                atomCount++;
            }
        }
        return atomCount >= numberOfCommonProperties;
    }

    /**
     * Builds a ligand, water or cofactor from one atom group, registers it in the buffered project
     * and maps its atoms to it. Waters are blocked once the limit is reached even though they do
     * not count toward it.
     */
    private void createMolecule(String name, List<Atom> atoms, MoleculeCategory category) {
        if ((maxMoleculesToImport > 0) && (moleculesCreated >= maxMoleculesToImport)) {
            stopParsing = true;
            return;
        }

        Molecule molecule = null;

        if (category == MoleculeCategory.LIGAND) {
            molecule = new Ligand();
            bufferProject.addLigand((Ligand) molecule);
            moleculesCreated++;
        } else if (category == MoleculeCategory.WATER) {
            molecule = new Molecule();
            bufferProject.addWaterMolecule(molecule);
            watersCreated++;
        } else if (category == MoleculeCategory.COFACTOR) {
            molecule = new Molecule();
            bufferProject.addCofactor(molecule);
            moleculesCreated++;
        }
        assert molecule != null;

        molecule.setName(name, false);
        molecule.setAtoms(atoms);
        for (Atom a : atoms) {
            atomToMolecule.put(a, molecule);
        }
        molecules.add(molecule);
    }

    private void createMolecules() {
        // Header mismatches are reported as warnings only, and the record is still turned into
        // molecules.
        if (numberOfSubstructures != substIdToSubstructure.size()) {
            String message = "Substructure count in header (" + numberOfSubstructures
                    + ") does not match number of substructures parsed (" + substIdToSubstructure.size() + ")";
            warnings.add(new Issue(HEADER_ERROR, message).setLocation(getLocation()));

        }
        if (numberOfAtoms != atomsParsed) {
            String message = "Atom count in header (" + numberOfAtoms
                    + ") does not match number of atoms parsed (" + atomsParsed + ")";
            warnings.add(new Issue(HEADER_ERROR, message).setLocation(getLocation()));
        }
        if (numberOfBonds != bondsParsed) {
            String message = "Bond count in header (" + numberOfBonds
                    + ") does not match number of bonds parsed (" + bondsParsed + ")";
            warnings.add(new Issue(HEADER_ERROR, message).setLocation(getLocation()));
        }
        // Each atom group is classified in order. A known residue type goes to a protein, a
        // nucleic-acid name goes to a nucleotide, a valid water goes to water, and everything else
        // becomes a ligand, a cofactor or a residue, chosen by substructure type, inter-bond count
        // and backbone atoms.
        for (String substId : substIdToAtoms.keySet()) {
            if (substIdToSubstructure.containsKey(substId)) {
                // The local name is read from the sub_type column, and the local moleculeName
                // below holds the substructure name. That local shadows the record-name field,
                // which is written as this.moleculeName.
                String name = substIdToSubstructure.get(substId).subType;
                String moleculeName = substIdToSubstructure.get(substId).substName;
                int interBonds = substIdToSubstructure.get(substId).interBonds;
                String substType = substIdToSubstructure.get(substId).substType;
                // Example: sub_type "ala12" becomes "ALA12", is cut to "ALA", and then any digits
                // are removed. A name that isCofactor accepts keeps its digits.
                String residueName = name.toUpperCase(Locale.ENGLISH).replaceAll(" ", "");
                final int residueNameLength = 3;
                if (residueName.length() > residueNameLength) {
                    residueName = residueName.substring(0, residueNameLength);
                }
                if (!isCofactor(residueName)) {
                    residueName = residueName.replaceAll("[0-9]", "");
                }
                // When sub_type yields nothing, the substructure name is normalised the same way.
                // For example, "GLY5" gives "GLY".
                if (residueName.isEmpty() || name.equals("****")) {
                    residueName = moleculeName.toUpperCase(Locale.ENGLISH).replaceAll(" ", "");
                    if (residueName.length() > residueNameLength) {
                        residueName = residueName.substring(0, residueNameLength);
                    }
                    if (!isCofactor(residueName)) {
                        residueName = residueName.replaceAll("[0-9]", "");
                    }
                }
                String chain = substIdToSubstructure.get(substId).chain;
                int substStartId = substIdToSubstructure.get(substId).substId;
                // Builds the default molecule name. With substructure name "LIG1", chain "A" and
                // id 7 it is "LIG1 A 7". An empty substructure name falls back to the record name.
                String molName = this.moleculeName;
                if (!moleculeName.isEmpty()) {
                    molName = moleculeName;
                }
                if (!chain.isEmpty()) {
                    molName += " " + chain;
                }
                molName += " " + substStartId;

                // Any group whose name is a known residue type becomes a protein residue, whatever
                // its substructure type or the record type.
                if (ResidueType.fromString(residueName) != ResidueType.CUSTOM) {
                    createProteinResidue(residueName, chain, substStartId, substIdToAtoms.get(substId));
                    // Protein chain is created
                    continue;
                }
                if (isNucleicAcidName(residueName)) {
                    createNucleicAcidResidue(residueName, chain, substStartId, substIdToAtoms.get(substId));
                    continue;
                }
                // A water must have exactly one oxygen, fewer than three hydrogens and no other
                // atoms. O with two H passes, while O with three H falls through to the ligand and
                // cofactor rules.
                if (residueName.equals("HOH")) {
                    int countO = 0;
                    int countH = 0;
                    for (Atom a : substIdToAtoms.get(substId)) {
                        if (a.getElement() == Element.O) {
                            countO++;
                        } else if (a.getElement() == Element.H) {
                            countH++;
                        }
                    }
                    if (countO == 1 && countH < 3 && (substIdToAtoms.get(substId)).size() == countO + countH) {
                        createMolecule(molName, substIdToAtoms.get(substId), MoleculeCategory.WATER);
                        continue;
                    }
                }
                // A group is treated as a non-residue when its inter-bond count is explicitly 0 or
                // less, or when its substructure type does not contain "RESIDUE". A "RESIDUE" line
                // with no inter-bond column (-1) goes to the residue branch instead.
                if ((interBonds <= 0 && interBonds != INTERBONDS_NOT_SET) || !substType.toUpperCase(Locale.ENGLISH).contains("RESIDUE")) {
                    // Separate ligands, cofactors
                    if (substIdToAtoms.get(substId).size() < COFACTOR_ATOMS_THRESHOLD || isCofactor(residueName)) {
                        String name2 = molName;
                        // In a SMALL record that has a name, the record name replaces the built
                        // "name chain id" form.
                        if (!this.moleculeName.isEmpty() && this.moleculeType == MoleculeType.SMALL) {
                            name2 = this.moleculeName;
                        }
                        createMolecule(name2, substIdToAtoms.get(substId), MoleculeCategory.COFACTOR);
                    } else {
                        String ligandName = molName;
                        if (!this.moleculeName.isEmpty() && this.moleculeType == MoleculeType.SMALL) {
                            ligandName = this.moleculeName;
                        }
                        createMolecule(ligandName, substIdToAtoms.get(substId), MoleculeCategory.LIGAND);
                    }
                } else {
                    // A residue substructure joins a protein or nucleic acid when its backbone
                    // atoms and the type of molecule being parsed allow it.
                    if (isPotentialNucleicAcidResidue(substIdToAtoms.get(substId))
                            || isPotentialProteinResidue(substIdToAtoms.get(substId))) {
                        // Because && binds tighter than ||, this reads as PROTEIN, or NOT_KNOWN
                        // together with a protein-type record. Once a record has started a
                        // protein, later ambiguous residues join that protein. A SMALL or UNKNOWN
                        // record with nothing started yet falls through to the ligand and cofactor
                        // rules.
                        if (currentlyParsing == CurrentlyParsing.PROTEIN
                                || (currentlyParsing == CurrentlyParsing.NOT_KNOWN)
                                && isProteinCategory()) {
                            createProteinResidue(residueName, chain, substStartId, substIdToAtoms.get(substId));
                            continue;
                        } else if (currentlyParsing == CurrentlyParsing.NUCLEIC_ACID
                                || (currentlyParsing == CurrentlyParsing.NOT_KNOWN)
                                && isNucleicAcidCategory()) {
                            createNucleicAcidResidue(residueName, chain, substStartId, substIdToAtoms.get(substId));
                            continue;
                        }
                    }
                    // Separate ligands, cofactors
                    if (substIdToAtoms.get(substId).size() < COFACTOR_ATOMS_THRESHOLD || isCofactor(residueName)) {
                        String cofactorName = molName;
                        if (!this.moleculeName.isEmpty() && this.moleculeType == MoleculeType.SMALL) {
                            cofactorName = this.moleculeName;
                        }
                        createMolecule(cofactorName, substIdToAtoms.get(substId), MoleculeCategory.COFACTOR);
                    } else {
                        String ligandName = molName;
                        if (!this.moleculeName.isEmpty() && this.moleculeType == MoleculeType.SMALL) {
                            ligandName = this.moleculeName;
                        }
                        createMolecule(ligandName, substIdToAtoms.get(substId), MoleculeCategory.LIGAND);
                    }
                }
            } else {
                // This group has no SUBSTRUCTURE entry. An oxygen whose status bit contains
                // "WATER" becomes its own one-atom water named "HOH", and every other atom is
                // counted.
                boolean foundWaters = false;
                int nonOxygenWaterAtoms = 0;

                for (Atom atom : substIdToAtoms.get(substId)) {
                    String statusbit = "";
                    if (atomToStatusbit.containsKey(atom)) {
                        statusbit = atomToStatusbit.get(atom);
                    }
                    if (statusbit.toUpperCase(Locale.ENGLISH).contains("WATER") && atom.getElement() == Element.O) {
                        List<Atom> waterAtom = new ArrayList<Atom>();
                        waterAtom.add(atom);
                        createMolecule("HOH", waterAtom, MoleculeCategory.WATER);
                        foundWaters = true;
                    } else {
                        nonOxygenWaterAtoms++;
                    }
                }
                // If any water was found, the rest of the group is dropped with a warning rather
                // than becoming a molecule.
                if (foundWaters) {
                    if (nonOxygenWaterAtoms > 0) {
                        String message = "Ignoring " + nonOxygenWaterAtoms + " non-oxygen water atoms"
                                + " with unknown substructure group: " + substId;
                        warnings.add(new Issue(PARSE_ERROR, message).setLocation(getLocation()));
                    }
                } else if (moleculeType != MoleculeType.SMALL && substId.contains("<")) {
                    String message = "Ignoring atoms" + " with unknown substructure group: " + substId
                            + " for specified molecule type: " + moleculeType;
                    warnings.add(new Issue(PARSE_ERROR, message).setLocation(getLocation()));
                } else {
                    String name2 = "";
                    // The first atom's substructure name is used, and index 0 always exists
                    // because every group list is created with one atom.
                    if (atomToSubstName.containsKey(substIdToAtoms.get(substId).get(0))) {
                        name2 = atomToSubstName.get(substIdToAtoms.get(substId).get(0));
                    }
                    if (substIdToAtoms.get(substId).size() < COFACTOR_ATOMS_THRESHOLD || isCofactor(name2)) {
                        String molName = this.moleculeName;
                        // When the substructure name is recognised as an element, the cofactor
                        // takes that name instead of the record name.
                        if (Element.fromString(name2) != Element.UNKNOWN) {
                            molName = name2;
                        }
                        createMolecule(molName, substIdToAtoms.get(substId), MoleculeCategory.COFACTOR);
                    } else {
                        createMolecule(this.moleculeName, substIdToAtoms.get(substId), MoleculeCategory.LIGAND);
                    }
                }
            }
        }

        // Bonds can only be placed after every group has an owner in atomToMolecule, which is why
        // this call comes after the classification loop.
        createBondsForMolecules();

        for (Molecule m : molecules) {
            checkForClashingAtoms(m);
        }

        // Add warning with molecule to find location in project
        List<Issue> removableIssues = new ArrayList<>();
        for (Issue issue : warnings.getIssues()) {
            if (issue instanceof MoleculeIssue) {
                MoleculeIssue moleculeIssue = (MoleculeIssue) issue;
                // Issues that already name a molecule, or that carry no atoms, are left alone. Any
                // other issue, such as a bond-type warning from parseBond, takes the molecule of
                // its first atom.
                if (moleculeIssue.getMolecule() != null || moleculeIssue.getAtoms().isEmpty()) {
                    continue;
                }
                if (atomToMolecule.containsKey(moleculeIssue.getAtoms().get(0))) {
                    moleculeIssue.setMolecule(this.atomToMolecule.get(moleculeIssue.getAtoms().get(0)));
                } else {
                    removableIssues.add(issue);
                }
            }
        }
        // Remove warning about atoms that cannot be conceived to be bonded to
        // any molecule added to the project.
        for (Issue issue : removableIssues) {
            warnings.getIssues().remove(issue);
        }
        // Once the buffered project holds 5,000 or more molecules, it is prepared and copied
        // before the next record, so large files are handed on in batches.
        if (bufferProject.getMolecules().size() >= 5_000) {
            prepareMolecules();
            copyToImportTarget();
        }
    }

    /**
     * The list for a molecule is created the first time an issue is added for it.
     */
    private void addToMoleculeWarningsMap(Molecule mol, MoleculeIssue issue) {
        if (!moleculeWarningsMap.containsKey(mol)) {
            moleculeWarningsMap.put(mol, new ArrayList<>());
        }
        moleculeWarningsMap.get(mol).add(issue);
    }

    /**
     * The checks run in order. At least one molecule must be a ligand, neither may be a nucleic
     * acid, both need three or more atoms, and no protein may exceed 150 atoms. A 10-atom ligand
     * with a 120-atom protein passes, and two cofactors never pass.
     */
    private boolean shouldMoleculesBeCombined(Molecule m1, Molecule m2) {
        // Only merge when at least one of the molecules is a ligand
        if (!(m1 instanceof Ligand) && !(m2 instanceof Ligand)) {
            return false;
        }
        // Nor should a nucleic acid be merged with any other molecule.
        if (m1 instanceof NucleicAcid || m2 instanceof NucleicAcid) {
            return false;
        }
        // Molecules with fewer than three atoms are not merged
        if (m1.getAtoms().size() < 3 || m2.getAtoms().size() < 3) {
            return false;
        }
        // Big protein molecules should not be combined; it might
        // just be bonds that are erroneously specified
        if ((m1 instanceof Protein && m1.getAtoms().size() > PROTEIN_ATOMS_THRESHOLD)
                || (m2 instanceof Protein) && m2.getAtoms().size() > PROTEIN_ATOMS_THRESHOLD) {
            return false;
        }
        return COMBINE_LIGAND;
    }

    /**
     * Walks every atom of every current molecule and turns its stored bonds into Bond objects. A
     * bond inside one molecule is added after length checks. A bond across molecules either merges
     * them into a new ligand or is dropped with a warning. Replacements are applied to the lists
     * only after the walk ends.
     */
    private void createBondsForMolecules() {
        Map<Molecule, Molecule> mergedLigands = new HashMap<>();
        List<Ligand> newLigands = new ArrayList<>();
        for (Molecule molecule : molecules) {
            for (Atom atom : molecule.getAtoms()) {
                if (atomToBondInfo.containsKey(atom)) {
                    for (BondInfo bondInfo : atomToBondInfo.get(atom)) {
                        // A target id with no atom gives null here. atomToMolecule then yields
                        // null for it and the bond is skipped below.
                        Atom atomTo = atomIdToAtom.get(bondInfo.to);
                        Bond.BondType type = bondInfo.type;
                        Bond bond = new Bond(atom, atomTo, type);
                        Molecule mol1 = atomToMolecule.get(atom);
                        Molecule mol2 = atomToMolecule.get(atomTo);
                        // Atoms that belong to no molecule, such as dropped waters or groups cut
                        // off by the limit, have no owner, so their bonds are skipped silently.
                        if (mol1 == null || mol2 == null) {
                            continue;
                        }
                        if (mol1 != mol2) {
                            if (shouldMoleculesBeCombined(mol1, mol2)) {
                                // The merged ligand holds the atoms of both molecules, and every
                                // one of those atoms is pointed at it, so later bonds from either
                                // side resolve to the merged ligand.
                                Ligand tempLigand = new Ligand(mol1, mol2);
                                tempLigand.invalidate(true);
                                Logger.clcInfo(String.format("Mol2Importer merged molecules: %s, %s -> %s", mol1.getName(), mol2.getName(), tempLigand.getName()));
                                // When both parts share a name, that name is kept for the merged
                                // ligand instead of whatever name the new ligand took by default.
                                if (mol1.getName().equals(mol2.getName())) {
                                    tempLigand.setName(mol1.getName(), false);
                                }
                                for (Atom a : tempLigand.getAtoms()) {
                                    atomToMolecule.put(a, tempLigand);
                                }
                                tempLigand.addBond(bond);
                                // Cannot just replace molecules in the list, as other
                                // molecules may still refer to the replaced ligands.
                                mergedLigands.put(mol2, tempLigand);
                                mergedLigands.put(mol1, tempLigand);

                                updateMoleculeWarnings(mol2, tempLigand);
                                updateMoleculeWarnings(mol1, tempLigand);

                                // Molecules merged earlier into one of these now point to the new ligand
                                for (Molecule tmp : mergedLigands.keySet()) {
                                    if (mergedLigands.get(tmp).equals(mol2)
                                            || mergedLigands.get(tmp).equals(mol1)) {
                                        mergedLigands.put(tmp, tempLigand);

                                        updateMoleculeWarnings(tmp, tempLigand);
                                    }
                                }
                                // Only the latest merge result stays in newLigands. Intermediate
                                // ligands such as L1 are never added to the project.
                                newLigands.remove(mol2);
                                newLigands.remove(mol1);
                                newLigands.add(tempLigand);

                                if (Logger.isEnabledDebugData()) {
                                    Logger.addDebugData(bond, "Bond from merging molecules");
                                }
                            } else {
                                // A dropped cross-molecule bond is reported against the merged
                                // ligand if this molecule was already merged. It is not added to
                                // moleculeWarningsMap.
                                Molecule issueMolecule = molecule;
                                if (mergedLigands.containsKey(molecule)) {
                                    issueMolecule = mergedLigands.get(molecule);
                                }
                                MoleculeIssue issue = new MoleculeIssue(SUSPICIOUS_BOND,
                                        "Ignoring bond between two different molecules")
                                        .addAtom(atom)
                                        .setLocation("[" + currentFile + ":" + bondInfo.line + "]")
                                        .setMolecule(issueMolecule);
                                warnings.add(issue);
                            }
                        } else {
                            // A bond length of 4.0 or more, in the file's coordinate units, is
                            // dropped. For example, 4.2 is ignored with a warning, and its warning
                            // is tracked so that it moves with the molecule if the molecule is
                            // merged.
                            if (bond.length() >= 4.0) {
                                String message = "Ignoring bond with unrealistic bond length: "
                                        + bond.length();
                                MoleculeIssue issue = new MoleculeIssue(SUSPICIOUS_BOND, message)
                                        .setLocation("[" + currentFile + ":" + bondInfo.line + "]")
                                        .addAtom(atom)
                                        .addAtom(atomTo)
                                        .setMolecule(molecule);
                                warnings.add(issue);
                                addToMoleculeWarningsMap(molecule, issue);
                                continue;
                            }

                            // A suspicious but shorter bond is kept, and a warning is added with
                            // the measured and estimated lengths.
                            if (ImportPreparation.isSuspiciousBondLength(bond)) {
                                String message = String.format("Suspicious bond length. Length: %.2f Expected: %.2f.",
                                        bond.length(),
                                        bond.getEstimatedCovalentDistance());
                                MoleculeIssue issue = new MoleculeIssue(SUSPICIOUS_BOND, message)
                                        .addAtom(atom)
                                        .addAtom(atomTo)
                                        .setLocation("[" + currentFile + ":" + bondInfo.line + "]")
                                        .setMolecule(molecule);
                                warnings.add(issue);
                                addToMoleculeWarningsMap(molecule, issue);
                                if (Logger.isEnabledDebugData()) {
                                    Logger.addDebugData(bond, "Mol2 bond (Suspicious) [" + bondInfo.line + "]");
                                }
                            } else if (Logger.isEnabledDebugData()) {
                                Logger.addDebugData(bond, "Mol2 bond [" + bondInfo.line + "]");
                            }

                            // The loop variable is still the original molecule from the list, so
                            // bonds of a molecule that has since been merged are sent to its final
                            // ligand.
                            if (mergedLigands.containsKey(molecule)) {
                                // Add this bond to the ligand which has been merged with this molecule
                                mergedLigands.get(molecule).addBond(bond);
                            } else {
                                molecule.addBond(bond);
                            }
                        }
                    }
                }
            }
        }
        // Originals are removed and merged ligands are added only after the loop, because the
        // molecule list is being iterated during the loop.
        for (Molecule m : mergedLigands.keySet()) {
            molecules.remove(m);
            bufferProject.removeMolecule(m);
        }

        for (Ligand l : newLigands) {
            molecules.add(l);
            bufferProject.getLigands().add(l);
        }
    }

    /**
     * Reads the four lines after the MOLECULE tag: the name, the counts, the molecule type and the
     * charge type. Later header lines, such as status bits, fall into MOLECULE_BLOCK and are
     * ignored.
     */
    private void parseMolecule() {
        readLine();
        moleculeName = currentLine;
        readLine();
        final int mandatoryNumberOfTokens = 1;
        final int optionalNumberOfTokens = 2;
        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < mandatoryNumberOfTokens) {
            String message = "Could not parse molecule record. Not all required data fields were available";
            warnings.add(new Issue(HEADER_ERROR, message).setLocation(getLocation()));
            return;
        }
        // For the counts line "25 26 1" this gives 25 atoms, 26 bonds and 1 substructure. Missing
        // columns keep the 0 set by clearParsingState.
        numberOfAtoms = parseInteger(tokens[0]);
        if (tokens.length > optionalNumberOfTokens - 1) {
            numberOfBonds = parseInteger(tokens[1]);
        }
        if (tokens.length > optionalNumberOfTokens) {
            numberOfSubstructures = parseInteger(tokens[2]);
        }
        readLine();
        // Matching ignores case. Any other text sets UNKNOWN and adds a header warning.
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
            String message = "Unknown molecule type: " + currentLine;
            warnings.add(new Issue(HEADER_ERROR, message).setLocation(getLocation()));
        }
        readLine();
        // parseAtom reads this value, and NO_CHARGES there leaves every partial charge at 0.0.
        chargeType = currentLine.trim();
    }

    /**
     * Maps the suffix of the atom type to a hybridization. "C.3", "N.4" and "S.o2" give SP3, while
     * "C.ar", "N.pl3", "N.am" and "O.co2" give SP2. "C.1" gives SP1, and a type without a known
     * suffix, such as "Cl", gives UNDEFINED.
     */
    private BasicAtomType.HybridizationType getHybridization(String atomType, Atom atom, Element element) {
        String substring = atomType.toLowerCase();
        if (substring.endsWith(".3") || substring.endsWith(".4") || substring.endsWith(".o2") || substring.endsWith(".o")) {
            return BasicAtomType.HybridizationType.SP3;
        } else if (substring.endsWith(".2") || substring.endsWith(".ar") || substring.endsWith(".cat")
                || substring.endsWith(".am") || substring.endsWith(".pl3") || substring.endsWith(".co2")) {
            return BasicAtomType.HybridizationType.SP2;
        } else if (substring.endsWith(".1")) {
            return BasicAtomType.HybridizationType.SP1;
        } else {
            return BasicAtomType.HybridizationType.UNDEFINED;
        }
    }

    /**
     * Builds the atom at the given position, with a basic type made only from its element and
     * hybridization. The source type keeps the file id, the name, the atom type and the line
     * number for later lookups and warnings.
     */
    private Atom createAtom(int atomId, String atomName, double x, double y, double z, String elementName,
            String atomType, double charge) {
        Atom atom = new Atom(new Vector3(x, y, z));
        Element element = Element.fromString(elementName.trim());
        atom.setBasicType(BasicAtomType.getInstance(element, getHybridization(atomType, atom, element),
                BasicAtomType.Aromaticity.UNDEFINED, 0.0, BasicAtomType.HydrogenBondType.UNDEFINED));
        atom.setSourceType(new Mol2SourceType(atomId, atomName, atomType, lineNumber));
        atom.setPartialCharge(charge);
        return atom;
    }

    /**
     * Used by guessElementTypeFromName to test whether one character of an atom name is a digit.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Takes the element from the atom type when it can. "C.ar" gives "C", and a two-character type
     * such as "Br" is kept whole. Generic types (any, hal, het, hev, du) fall back to the atom
     * name, trying one or two leading letters and keeping whichever Element recognises.
     */
    String guessElementTypeFromName(String atomName, String sybylType) {
        if (sybylType.contains(".")) {
            return sybylType.substring(0, sybylType.indexOf("."));
        }
        if (!sybylType.equalsIgnoreCase("any") && !sybylType.equalsIgnoreCase("hal")
                && !sybylType.equalsIgnoreCase("het") && !sybylType.equalsIgnoreCase("hev")
                && !sybylType.equalsIgnoreCase("du")) {
            if (sybylType.length() == 2) {
                return sybylType.substring(0, 2);
            }
            return sybylType.substring(0, 1);
        }
        // Generic Sybyl type: guess the element from the atom name
        if (sybylType.equalsIgnoreCase("du") && atomName.length() > 2 && !isInteger(atomName.substring(2, 3))) {
            // Dummy atom whose name has no digit at the third position: prefer a one-letter element
            if (Element.fromString(atomName.substring(0, 1)) != Element.UNKNOWN) {
                return atomName.substring(0, 1);
            }
            if (atomName.length() > 1 && Element.fromString(atomName.substring(0, 2)) != Element.UNKNOWN) {
                return atomName.substring(0, 2);
            }
        } else {
            if (atomName.length() > 1 && Element.fromString(atomName.substring(0, 2)) != Element.UNKNOWN) {
                return atomName.substring(0, 2);
            }
            if (Element.fromString(atomName.substring(0, 1)) != Element.UNKNOWN) {
                return atomName.substring(0, 1);
            }
        }
        return Element.UNKNOWN.getName();
    }

    /**
     * Fields are id, name, x, y, z and type, followed by the optional substructure id,
     * substructure name, charge and status bit. Lone pairs, "du.c" atoms and atoms whose element
     * cannot be found are counted but not kept.
     */
    private void parseAtom() {
        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < 6) {
            warnings.add(new Issue(PARSE_ERROR,
                    "Could not parse atom record. Not all required data fields were available")
                    .setLocation(getLocation()));
            return;
        }
        int atomId = parseInteger(tokens[0]);
        String atomName = tokens[1];
        double x = parseDouble(tokens[2]);
        double y = parseDouble(tokens[3]);
        double z = parseDouble(tokens[4]);
        String atomType = tokens[5];
        atomsParsed++;
        // These checks come after atomsParsed is incremented, so ignored atoms still match the
        // header count.
        if (atomType.equalsIgnoreCase("lp")) {
            warnings.add(new Issue(PARSE_ERROR, "Ignoring lone pair atom").setLocation(getLocation()));
            return;
        }
        if (atomType.equalsIgnoreCase("du.c")) {
            warnings.add(new Issue(PARSE_ERROR, "Ignoring 'dummy' carbon atom").setLocation(getLocation()));
            return;
        }
        String elementName = guessElementTypeFromName(atomName, atomType);
        if (Element.fromString(elementName) == Element.UNKNOWN) {
            String message = "Ignoring unknown atom with atom name: " + atomName + " and Sybyl type: " + atomType;
            warnings.add(new Issue(PARSE_ERROR, message).setLocation(getLocation()));
            return;
        }
        int substId = 0;
        if (tokens.length > 6) {
            substId = parseInteger(tokens[6]);
        }
        String substName = "";
        if (tokens.length > 7) {
            substName = tokens[7];
        }
        double charge = 0.0;
        if (tokens.length > 8 && !chargeType.equalsIgnoreCase("NO_CHARGES")) {
            charge = parseDouble(tokens[8]);
        }
        String statusBit = "";
        if (tokens.length > 9) {
            statusBit = tokens[9];
        }
        // The atom is built before the duplicate check. A later line that reuses an id is
        // discarded with a warning, and the first atom with that id is kept.
        Atom atom = createAtom(atomId, atomName, x, y, z, elementName, atomType, charge);
        if (!statusBit.isEmpty()) {
            atomToStatusbit.put(atom, statusBit);
        }
        if (!substName.isEmpty()) {
            atomToSubstName.put(atom, substName);
        }
        if (!atomIdToAtom.containsKey(atomId)) {
            atomIdToAtom.put(atomId, atom);
            // For substructure id 1 and name "ALA1" the key is "1 ALA1". The same id with a
            // different name forms a separate group, and missing columns give "0 ".
            String substKey = substId + " " + substName;
            if (!substIdToAtoms.containsKey(substKey)) {
                List<Atom> substAtoms = new ArrayList<Atom>();
                substAtoms.add(atom);
                substIdToAtoms.put(substKey, substAtoms);
            } else {
                substIdToAtoms.get(substKey).add(atom);
            }
            return;
        }
        String message = "Ignoring atom with non-unique id: " + atomId;
        warnings.add(new Issue(PARSE_ERROR, message).setLocation(getLocation()));
    }

    /**
     * Fields are bond id, origin id, target id and type. Each bond is stored once under its origin
     * atom and is turned into a Bond later by createBondsForMolecules.
     */
    void parseBond() {
        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < 4) {
            warnings.add(new Issue(PARSE_ERROR,
                    "Could not parse bond record. Not all required data fields were available")
                    .setLocation(getLocation()));
            return;
        }
        // Counted before the type check, so dropped bond types still match the header bond count.
        bondsParsed++;
        String bondId = tokens[0];
        int originId = parseInteger(tokens[1]);
        int targetId = parseInteger(tokens[2]);
        String bondType = tokens[3].toLowerCase();
        // The range check assumes atom ids run from 1 to the number of stored atoms. An id outside
        // that range only adds a warning, and the bond is then skipped later because that id has
        // no atom.
        if (originId < 1 || originId > atomIdToAtom.size() || targetId < 1 || targetId > atomIdToAtom.size()) {
            String message = "Did not find atom entries for bond: " + originId + " to " + targetId;
            warnings.add(new Issue(SUSPICIOUS_BOND, message).setLocation(getLocation()));
        }
        Atom atom = atomIdToAtom.get(originId);
        Bond.BondType type = Bond.BondType.UNDEFINED;
        // "am" and "ar" both become DELOCALIZED. The types un, du and nc, and any unlisted type,
        // are dropped with an issue carrying the origin atom, and createMolecules later attaches
        // the molecule to that issue.
        if (bondType.equals("1")) {
            type = Bond.BondType.SINGLE;
        } else if (bondType.equals("2")) {
            type = Bond.BondType.DOUBLE;
        } else if (bondType.equals("3")) {
            type = Bond.BondType.TRIPLE;
        } else if (bondType.equals("am")) {
            type = Bond.BondType.DELOCALIZED;
        } else if (bondType.equals("ar")) {
            type = Bond.BondType.DELOCALIZED;
        } else if (bondType.equals("un")) {
            String message = "Ignoring unknown bond type 'un' found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, message).setLocation(getLocation()).addAtom(atom));
            return;
        } else if (bondType.equals("du")) {
            String message = "Ignoring dummy bond type 'du' found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, message).setLocation(getLocation()).addAtom(atom));
            return;
        } else if (bondType.equals("nc")) {
            String message = "Ignoring non-connected bond type 'nc' found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, message).setLocation(getLocation()).addAtom(atom));
            return;
        } else {
            String message = "Unknown bond type: " + bondType + " found for bond id: " + bondId;
            warnings.add(new MoleculeIssue(SUSPICIOUS_BOND, message).setLocation(getLocation()).addAtom(atom));
            return;
        }
        BondInfo bondInfo = new BondInfo(targetId, type, lineNumber);
        if (atomToBondInfo.containsKey(atom)) {
            atomToBondInfo.get(atom).add(bondInfo);
            return;
        }
        List<BondInfo> bondInfos = new ArrayList<BondInfo>();
        bondInfos.add(bondInfo);
        atomToBondInfo.put(atom, bondInfos);
    }

    /**
     * Reads the standard columns: id, name, root atom, type, dictionary type, chain, sub_type and
     * inter-bond count. Only the root atom and dictionary type are skipped. A "****" placeholder
     * in the chain or sub_type column is read as empty.
     */
    void parseSubstructure() {
        String[] tokens = currentLine.split("\\s+");
        if (tokens.length < 3) {
            warnings.add(new Issue(PARSE_ERROR,
                    "Could not parse substructure record. Not all required data fields were available")
                    .setLocation(getLocation()));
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
        int interBonds = INTERBONDS_NOT_SET;
        if (tokens.length > 7) {
            interBonds = parseInteger(tokens[7]);
        }
        // The key must equal the atom key "substId substName" for the group to be matched. A
        // repeated key keeps the first line and adds a warning.
        String substKey = substId + " " + substName;
        if (!substIdToSubstructure.containsKey(substKey)) {
            substIdToSubstructure.put(substKey,
                    new SubstructureInfo(substId, substName, substType, chain, subType, interBonds, lineNumber));
            return;
        }
        String message = "Ignoring substructure with non-unique id: " + substId + " and name: " + substName;
        warnings.add(new Issue(PARSE_ERROR, message).setLocation(getLocation()));
    }

    /**
     * Returns 0 for text that is not an integer, such as "1.5", and adds a warning naming the
     * current record tag. Callers therefore always receive a number.
     */
    int parseInteger(String s) {
        int value = 0;
        try {
            value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            String message = String.format("Mol2 parser could not parse %s record: expected an integer value, found %s",
                    currentRecord, s);
            warnings.add(new Issue(PARSE_ERROR, message).setLocation(getLocation()));
        }
        return value;
    }

    /**
     * Returns 0.0 for text that is not a number, such as "n/a", and adds a warning naming the
     * current record tag.
     */
    double parseDouble(String s) {
        double value = 0.0;
        try {
            value = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            String message = String.format("Mol2 parser could not parse %s record: expected a double value, found %s",
                    currentRecord, s);
            warnings.add(new Issue(PARSE_ERROR, message).setLocation(getLocation()));
        }
        return value;
    }

    /**
     * Holds the target atom id, the bond type and the source line of one bond, so that later
     * warnings can point back to that line.
     */
    private static class BondInfo {
        int to;
        Bond.BondType type;
        int line;

        public BondInfo(int to, Bond.BondType type, int line) {
            this.to = to;
            this.type = type;
            this.line = line;
        }
    }

    /**
     * Holds the parsed columns of one SUBSTRUCTURE line. createMolecules reads them to name and
     * classify the matching atom group.
     */
    private static class SubstructureInfo {
        int substId;
        String substName;
        String substType;
        String chain;
        String subType;
        int interBonds;

        public SubstructureInfo(int substId, String substName, String substType, String chain, String subType,
                int interBonds, int line) {
            this.substId = substId;
            this.substName = substName;
            this.substType = substType;
            this.chain = chain;
            this.subType = subType;
            this.interBonds = interBonds;
        }
    }
}
