/*
 * Reads a PDB-format text file into bufferProject in three stages: header records in the order the
 * format lays them out, coordinate records for one or more models, and then the trailer records
 * followed by postprocessing. Each step asks expect whether the current line starts with the next
 * record name and consumes it if so. The delegate importers get this importer and read from the
 * same line cursor, so the order of calls decides which lines each one sees. While ATOM and HETATM
 * lines are read, the mutable "current" fields (chain, residue, molecule type) decide whether an
 * atom joins the open protein, the open nucleic acid or a new small molecule. Each model's atoms
 * are also indexed by serial for later bond assignment. Postprocessing sorts small molecules into
 * waters, cofactors and ligands, assigns bonds, secondary structure, chain groups and biological
 * units, and then copies the result to the import target.
 */
package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.ChainGroup;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.PdbSourceType;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.io.AbstractImporter;
import com.zalvevio.api.structure.base.io.ImportPreparation;
import com.zalvevio.api.structure.base.io.ImportTarget;
import com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.Existence;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PdbImporter extends AbstractImporter {
    /**
     * Issues whose category equals this string are removed by removeFormatWarnings when no version
     * line was found.
     */
    private static final String PDB_FORMAT_ERROR = "PDB format error";
    /**
     * Compared against atomsParsed, which adds up across all models. Once more than this many
     * atoms have been built, the models not yet started are skipped with a warning; the model in
     * progress is finished first.
     */
    private static final int MAX_NUMBER_OF_MODEL_ATOMS = 50_000;
    private static final String NO_PDB_VERSION_INFO_FOUND = "No PDB Version Info Found";
    /**
     * When true, parseAtom skips the "Inferred type" warning branch and continues to the
     * unknown-element check.
     */
    private static final boolean DEBUG_ELEMENT_GUESS = false;
    private static final String ELEMENT_ERROR = "Element error";
    private static final String ALTERNATE_ATOM = "Alternate positions";
    private static final String GENERAL_PDB_IMPORT = "PDB import";
    /**
     * Matches a REMARK line containing "COMPLIES WITH FORMAT V. m.nn". parseRemark packs the match
     * as 100 * major + minor; for example "V. 3.30" becomes 330, which addAtom compares against
     * 220.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(".*COMPLIES WITH FORMAT V\\. (\\d)\\.(\\d+).*");
    private static final Pattern RESOLUTION_PATTERN = Pattern.compile("REMARK\\s+2\\s+RESOLUTION\\.\\s+(\\d+.\\d+).*");
    /**
     * Accepts the R value line with an optional "+ TEST" and an optional ", NO CUTOFF" inside the
     * parentheses. Only the first matching REMARK 3 line is stored.
     */
    private static final Pattern R_VALUE_PATTERN = Pattern.compile("REMARK\\s+3\\s+R\\s+VALUE\\s+\\(WORKING\\s*(?:\\+\\s*TEST)?\\s*SET(?:\\s*,\\s*NO\\s+CUTOFF)?\\)\\s+:\\s+(\\d.\\d+).*");
    private static final Pattern R_VALUE_FREE_PATTERN = Pattern.compile("REMARK\\s+3\\s+FREE\\s+R\\s+VALUE\\s+(?:\\(NO\\s+CUTOFF\\))?\\s+:\\s+(\\d.\\d+).*");
    /**
     * Set once when the molecule limit is reached and never cleared during the import. From then
     * on, ATOM and HETATM lines are consumed without building atoms.
     */
    private boolean skipParsingAtoms;

    /**
     * Caps the MODEL loop in parseCoordinates. It has no effect on files parsed without a model
     * count or MODEL record.
     */
    private int maxNumberOfModelsToImport = Integer.MAX_VALUE;
    /**
     * Zero means no version line has been seen. Delegates constructed before the remark loop
     * (metadata, compounds) receive the value as it was at construction, which is still 0.
     */
    private int pdbVersion;

    /**
     * SINGLE_LINE consumes only the matched line. MULTI_LINE consumes every consecutive line that
     * starts with the record name.
     */
    private enum Span {
        SINGLE_LINE, MULTI_LINE
    };

    ;

    /**
     * Decides where the next atom goes. NOT_KNOWN makes addAtom classify the atom again from the
     * SEQRES-derived type.
     */
    enum MoleculeType {
        PROTEIN, NUCLEIC_ACID, SMALL_MOLECULE, NOT_KNOWN
    }

    ;

    public PdbImporter(ImportTarget target) {
        super(target);
    }

    /**
     * Stays -1 until the MODEL loop starts. A positive value appends " [Model n]" to the names of
     * created molecules.
     */
    private int currentModel = -1;
    /**
     * Keyed by molecule name, so several chains with the same compound name end up as chains of a
     * single Protein.
     */
    private final Map<String, Protein> proteinInstances = new HashMap<>();
    private final Map<String, NucleicAcid> nucleicAcidsInstances = new HashMap<>();

    private PdbBiologicalUnitImporter parseBiologicalUnits;
    private PdbCompoundImporter parseCompounds;
    private PdbMetadataImporter parseMetadata;
    private PdbMoleculeTypeImporter parsePdbMoleculeTypes;
    private PdbSecondaryStructureImporter parseSecondaryStructure;

    /**
     * Chain IDs closed either by TER or by a switch to another chain ID. The set is replaced for
     * each model, so at postprocess time it holds the set of the last model parsed, which
     * setChainGroupOfMolecules turns into ChainGroups.
     */
    private Set<String> finishedChains = new HashSet<>(); // used to detect chain ID reuse

    /**
     * One entry per model. The entry created at the start of parseCoordinates is reused by the
     * first model, and each later model appends a new one.
     */
    private final List<ModelInfo> modelInfos = new ArrayList<>();
    private ModelInfo currentModelInfo;

    /**
     * Name of the last record accepted by expect. It is used in parse error messages and as the
     * prefix that addToPDBInformationMultiline keeps consuming.
     */
    private String currentRecord = "";

    /**
     * Number of TER records counted in the current model while parsing a polymer or an unknown
     * type. When it equals the SEQRES chain count, later atoms become small molecules.
     */
    private int terFound;
    private String currentResName;
    private String currentChainID;
    private String currentIcode = "";
    /**
     * Integer.MAX_VALUE acts as "no residue yet" and forces addAtom to start a new residue or
     * molecule on the next atom.
     */
    private int currentResSeq = Integer.MAX_VALUE;

    private MoleculeType currentlyParsing = MoleculeType.NOT_KNOWN;
    private Protein currentProtein;
    private Residue currentResidue;
    private NucleicAcid currentNucleicAcid;
    private Nucleotide currentNucleotide;
    private Molecule currentMolecule;
    private final List<Molecule> molecules = new ArrayList<>();
    /**
     * getNameForChain compares against this default to decide whether to prefix compound names
     * with the ID code.
     */
    private String idCode = "Noname";
    private String depositDate;
    /**
     * NaN means no matching REMARK line was found. The same holds for rValue and rValueFree.
     */
    private double resolution = Double.NaN;
    private double rValue = Double.NaN;
    private double rValueFree = Double.NaN;

    /**
     * Every line read so far, kept so that getHistoryEntryComment can reproduce the header text.
     */
    private final List<String> readLines = new ArrayList<>();
    private int atomsParsed;
    /**
     * Source of synthetic serials for atoms whose serial field is starred. It starts at 100000 and
     * is incremented on each use.
     */
    private int autoSerial = 100000;
    private int numberOfAlternateAtomsIgnored;
    private int headerStopsAtLine;

    /**
     * Counts small molecules whose name contains HOH, so that getMoleculesCreatedCount can leave
     * waters out of the molecule limit.
     */
    private int watersCreated = 0;

    /**
     * Issues tied to the molecule they concern. The map is rekeyed to the Ligand wrapper when a
     * molecule is promoted, and it is handed to the bonds importer.
     */
    private final Map<Molecule, List<MoleculeIssue>> moleculeWarningsMap = new HashMap<>();

    @Override
    public void readLine() {
        // After the base class advances, a null currentLine marks the end of input; only real
        // lines are recorded.
        super.readLine();
        if (currentLine != null) {
            readLines.add(currentLine);
        }
    }

    @Override
    protected void parse() {
        // Primes the cursor, because every expect check inspects currentLine. The three stages
        // below must run in this order, since each one resumes where the previous one left the
        // cursor.
        readLine();
        final int readModels = parsePdbHeader();

        parseCoordinates(readModels);

        postprocess();
    }

    /**
     * Walks the header records in the fixed order of the PDB layout. Each parseInformation call
     * consumes its record only if the current line matches, so a record found out of order is not
     * revisited here. Returns the NUMMDL model count, or -1.
     */
    private int parsePdbHeader() {
        // Parsing the first part of the pdb file
        parseHeader();
        parseInformation("OBSLTE", Existence.OPTIONAL, Span.MULTI_LINE);
        // Title section
        parseMetadata = new PdbMetadataImporter(this, idCode, pdbVersion);
        parseMetadata.parseTitle();

        parseInformation("SPLIT", Existence.OPTIONAL, Span.MULTI_LINE);
        parseInformation("CAVEAT", Existence.OPTIONAL, Span.MULTI_LINE);

        // Compound section
        parseCompounds = new PdbCompoundImporter(this, pdbVersion);
        parseCompounds.parse();
        addWarnings(parseCompounds.getWarnings());

        // Parse a few multi-line lines in the header part
        parseInformation("KEYWDS", Existence.MANDATORY_BUT_ALLOW_MISSING, Span.MULTI_LINE);
        parseInformation("EXPDTA", Existence.MANDATORY_BUT_ALLOW_MISSING, Span.MULTI_LINE);
        final int modelCount = parseNumMdl();
        parseInformation("MDLTYP", Existence.OPTIONAL, Span.MULTI_LINE);

        // Author section
        parseMetadata.parseAuthor();
        parseInformation("REVDAT", Existence.MANDATORY_BUT_ALLOW_MISSING, Span.MULTI_LINE);
        parseInformation("SPRSDE", Existence.OPTIONAL, Span.MULTI_LINE);

        // Journal section
        parseMetadata.parseJournal();
        addWarnings(parseMetadata.getWarnings());

        // remark section
        parseBiologicalUnits = new PdbBiologicalUnitImporter(this, bufferProject);
        // parseRemark returns true for each REMARK consumed, so this empty loop runs until the
        // current line is no longer a REMARK.
        while (parseRemark()) {
        }
        // pdbVersion is only set inside the REMARK loop, so this check has to come after it.
        if (pdbVersion == 0) { // signals missing version info
            final String s = String.format("This file does not specify any PDB version number.%n%n" +
                    "Be careful to inspect the structure for import errors, such as wrong element types.");
            warnings.add(new Issue(NO_PDB_VERSION_INFO_FOUND, s));
        }

        // Additional database references, and undocumented PDB features
        parseInformation("DBREF", Existence.OPTIONAL, Span.MULTI_LINE);
        parseInformation("SEQADV", Existence.OPTIONAL, Span.MULTI_LINE);

        // Parsing sequence section
        parsePdbMoleculeTypes = new PdbMoleculeTypeImporter(this, pdbVersion); // this reads the sequences
        // Reads the sequence section. Its SEQRES chain count and getMoleculeType drive TER
        // handling and classification in addAtom, so it must run before coordinates are parsed.
        parsePdbMoleculeTypes.parse();
        addWarnings(parsePdbMoleculeTypes.getWarnings());

        // Ligand section
        parseInformation("FTNOTE", Existence.DEPRECATED, Span.MULTI_LINE);
        // The trailing space keeps the prefix match from swallowing HETNAM and HETSYN lines.
        // "HETNAM" starts with "HETN", which differs from "HET ".
        parseInformation("HET ", Existence.OPTIONAL, Span.MULTI_LINE);
        parseMetadata.parseHetNames();
        parseMetadata.parseSynonyms();
        parseInformation("FORMUL", Existence.OPTIONAL, Span.MULTI_LINE);

        // Secondary structure section
        parseSecondaryStructure = new PdbSecondaryStructureImporter(this, bufferProject, pdbVersion);
        // Only the records are read now; assignSecondaryStructure is deferred to postprocess, once
        // molecules and residues exist.
        parseSecondaryStructure.parse();
        parseInformation("TURN", Existence.DEPRECATED, Span.MULTI_LINE);

        // Connectivity annotation
        parseInformation("SSBOND", Existence.OPTIONAL, Span.MULTI_LINE);
        parseInformation("LINK", Existence.OPTIONAL, Span.MULTI_LINE);
        parseInformation("HYDBND", Existence.DEPRECATED, Span.MULTI_LINE);
        parseInformation("SLTBRG", Existence.DEPRECATED, Span.MULTI_LINE);
        parseInformation("CISPEP", Existence.OPTIONAL, Span.MULTI_LINE);

        // Miscellaneous
        parseInformation("SITE", Existence.OPTIONAL, Span.MULTI_LINE);

        // Crystallographic and coordinate transformation section
        parseInformation("CRYST", Existence.OPTIONAL, Span.SINGLE_LINE);
        parseInformation("ORIGX", Existence.OPTIONAL, Span.MULTI_LINE);
        parseInformation("SCALE", Existence.OPTIONAL, Span.MULTI_LINE);
        parseInformation("MTRIX", Existence.OPTIONAL, Span.MULTI_LINE);
        parseInformation("TVECT", Existence.DEPRECATED, Span.MULTI_LINE);

        //Header section is finished
        headerStopsAtLine = lineNumber;
        return modelCount;
    }

    /**
     * Works in one of two modes. With a count of -1, a single block of atom lines is parsed with
     * no MODEL wrapper. Otherwise, MODEL, atom lines and ENDMDL are repeated for each model.
     */
    private void parseCoordinates(int modelCount) {
        Logger.time();
        currentlyParsing = MoleculeType.NOT_KNOWN;
        currentModelInfo = new ModelInfo();
        modelInfos.add(currentModelInfo);
        currentModel = -1; // indicates no model has been read yet

        numberOfAlternateAtomsIgnored = 0;

        // expect only tests the line and sets currentRecord; the MODEL line itself is consumed
        // inside the loop. The value 1000 serves only as an upper bound on iterations.
        if (modelCount == -1 && expect("MODEL", Existence.OPTIONAL)) { // if we didn't find the NUMMDL record, but we do
            // find MODEL record, then assume many models
            modelCount = 1000;
        }

        if (modelCount == -1) {
            parseAtomLines();
        } else {
            for (int modeli = 0; modeli < modelCount && modeli < maxNumberOfModelsToImport; modeli++) {
                // atomsParsed also counts skipped alternate positions, because constructAtom runs
                // before the altLoc check.
                if (atomsParsed > MAX_NUMBER_OF_MODEL_ATOMS) {
                    final Issue issue = new Issue(GENERAL_PDB_IMPORT, "Skipped remaining models, since atom count exceeded " + MAX_NUMBER_OF_MODEL_ATOMS);
                    warnings.add(issue);
                    break;
                }
                currentModel = modeli + 1;
                // The first iteration reuses the ModelInfo created above. Because it is set to
                // null at the end of each model, later models get a fresh one.
                if (currentModelInfo == null) {
                    currentModelInfo = new ModelInfo();
                    modelInfos.add(currentModelInfo);
                }

                parseInformation("MODEL", Existence.MANDATORY, Span.SINGLE_LINE);

                // Resets the per-model state so that residue and chain comparisons in addAtom and
                // TER counting do not carry over from the previous model.
                terFound = 0;
                currentResName = "";
                currentChainID = "";
                currentResSeq = Integer.MAX_VALUE;
                currentIcode = "";
                currentlyParsing = MoleculeType.NOT_KNOWN;

                finishedChains = new HashSet<>(); // used to detect chain ID reuse

                parseAtomLines();
                parseInformation("ENDMDL", Existence.MANDATORY, Span.SINGLE_LINE);

                // Forces the next iteration to allocate its own ModelInfo.
                currentModelInfo = null;
            }
        }

        Logger.time("Finished parsing lines");
    }

    private void postprocess() {
        // The bonds importer parses its records while the cursor sits past the coordinates, before
        // MASTER and END are consumed.
        final PdbBondsImporter importer = new PdbBondsImporter(this, bufferProject, numberOfAlternateAtomsIgnored, warnings, moleculeWarningsMap);
        importer.parse();
        // Parsing the last part of the pdb file
        parseInformation("MASTER", Existence.MANDATORY, Span.SINGLE_LINE);
        parseInformation("END", Existence.MANDATORY, Span.SINGLE_LINE);

        if (numberOfAlternateAtomsIgnored > 0) {
            // Example: 12 skipped atoms give "PDB file contained 12 alternate atom positions.
            // These were ignored."
            String message = String.format("PDB file contained %s alternate atom positions. These were ignored.", numberOfAlternateAtomsIgnored);
            message = String.format(message);
            final Issue issue = new Issue(ALTERNATE_ATOM, message).setLocation(getLocation());
            warnings.add(issue);
        }

        // Runs only when no version line was found; the generic no-version warning from
        // parsePdbHeader remains.
        if (pdbVersion == 0) {
            removeFormatWarnings();
        }

        // Postprocessing
        putMoleculeIntoCategories();
        importer.setModelInfos(modelInfos);
        importer.assignIntramolecularBondsFromPDB(); // bonds within residues
        importer.assignIntermolecularBondsFromPDB(); // bonds between residues, between ions, and between ions and
        // residues
        parseSecondaryStructure.assignSecondaryStructure();
        addWarnings(parseSecondaryStructure.getWarnings());
        // Runs after categorization, because it walks the ligand, cofactor and water lists that
        // putMoleculeIntoCategories fills.
        setChainGroupOfMolecules();
        // Guarded in case the header stage never created the biological unit importer.
        if (parseBiologicalUnits != null) {
            parseBiologicalUnits.assignBiologicalUnits();
            addWarnings(parseBiologicalUnits.getWarnings());
        }

        Logger.clcInfo("Finished parsing: " + bufferProject.getContentString());
        new ImportPreparation(warnings, bufferProject).prepare();
        Logger.clcInfo("Finished preparing molecules.");
        copyToImportTarget();

    }

    // Drops all PDB format error warnings; used for files without version info
    private void removeFormatWarnings() {
        // Matches are collected first and removed afterwards, so the list is not changed while it
        // is being iterated.
        final List<Issue> elementWarnings = new ArrayList<>();
        for (final Issue issue : warnings.getIssues()) {
            if (issue.getCategory().equals(PDB_FORMAT_ERROR)) {
                elementWarnings.add(issue);
            }
        }
        warnings.getIssues().removeAll(elementWarnings);
    }


    // Syntax sugar to make reading the parsing code in this file easier:
    private boolean expect(String record, Existence severity) {
        // On a match, currentRecord takes the new name; on a miss it keeps the old one. The
        // severity is passed along with the warning list.
        if (PdbImporterUtils.expect(this, currentRecord, record, severity, warnings)) {
            currentRecord = record;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes lines while their first record.length characters equal the record. Example: for
     * "SCALE", the lines SCALE1, SCALE2 and SCALE3 are all consumed, and the loop stops at the
     * first line with another prefix or at end of input.
     */
    private void addToPDBInformationMultiline() {
        final String record = currentRecord;
        String r = safeSubString(currentLine, 0, record.length());
        while (record.equals(r)) {
            readLine();
            r = safeSubString(currentLine, 0, record.length());
        }
    }

    /**
     * Does nothing if the record is absent. Otherwise it consumes either the matched line or the
     * whole run of lines with that prefix.
     */
    private void parseInformation(String record, Existence existence, Span span) {
        if (!expect(record, existence)) {
            return;
        }
        if (span == Span.MULTI_LINE) {
            addToPDBInformationMultiline();
            return;
        }
        readLine();
    }

    private int parseInteger(String name, int start, int end) {
        return PdbImporterUtils.parseInteger(this, currentRecord, name, start, end);
    }

    /**
     * Takes 1-based inclusive PDB columns. Only start is decremented and end is passed unchanged;
     * for x at columns 31 to 38, the call receives 30 and 38. On a NumberFormatException it
     * returns 0 and records a Parse error issue.
     */
    private float parseFloat(String name, int start, int end) {
        // PDB uses 1-base indexing
        --start;
        float value = 0;
        String s = "";
        try {
            s = safeSubString(currentLine, start, end).trim();
            value = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            final String message = String.format("PDB parser couldn't parse %s record: expected a float '%s' at pos %d-%d, found %s", currentRecord, name, start, end, s);
            warnings.add(new Issue("Parse error", message).setLocation(getLocation()));
        }
        return value;
    }

    private String parseString(String name, int start, int end, PdbImporterUtils.StringType stringType) {
        return PdbImporterUtils.parseString(this, currentLine, name, start, end, stringType, pdbVersion);
    }

    // Header section:
    private boolean parseHeader() {
        if (!expect("HEADER", Existence.MANDATORY)) {
            return false;
        }
        depositDate = parseString("depDate", 50 + 1, 59, PdbImporterUtils.StringType.ALLOW_EMPTY);
        idCode = parseString("idCode", 62 + 1, 66, PdbImporterUtils.StringType.NOT_EMPTY); // we already consumed the
        // HEADER string
        readLine();
        return true;
    }

    // Header section:
    private int parseNumMdl() {
        // This optional field is followed by the total number of models
        // when there is more than one model in a PDB-format file.
        int modelCount = -1;
        if (expect("NUMMDL", Existence.OPTIONAL)) {
            modelCount = parseInteger("modelNumber", 10 + 1, 14);
            if (modelCount <= 1) {
                warnings.add(new Issue("Parse error", "Could not parse NUMMDL. Invalid model count: " + modelCount).setLocation(getLocation()));
                modelCount = -1;
            }
            readLine();
        }
        return modelCount;
    }

    /**
     * Handles one REMARK line: it checks all four patterns and then lets the biological unit
     * importer look at the cursor, which it may advance. Returns true whenever a REMARK was
     * present on entry.
     */
    private boolean parseRemark() {
        if (!expect("REMARK", Existence.OPTIONAL)) {
            return false;
        }

        // Resolution line
        {
            final Matcher matcher = RESOLUTION_PATTERN.matcher(currentLine);
            if (matcher.matches()) {
                // Resolution has no guard, so the last matching line wins.
                resolution = Double.parseDouble(matcher.group(1));
            }
        }

        // R value line
        {
            final Matcher matcher = R_VALUE_PATTERN.matcher(currentLine);
            // Double.compare treats NaN as equal to NaN, so this is 0 only while rValue is still
            // unset; the first matching line therefore wins.
            if (Double.compare(rValue, Double.NaN) == 0 && matcher.matches()) {
                rValue = Double.parseDouble(matcher.group(1));
            }
        }

        // free r value line
        {
            final Matcher matcher = R_VALUE_FREE_PATTERN.matcher(currentLine);
            if (Double.compare(rValueFree, Double.NaN) == 0 && matcher.matches()) {
                rValueFree = Double.parseDouble(matcher.group(1));
            }
        }

        // version line;
        {
            final Matcher matcher = VERSION_PATTERN.matcher(currentLine);
            if (matcher.matches()) {
                final int majorVersion = Integer.parseInt(matcher.group(1));
                final int minorVersion = Integer.parseInt(matcher.group(2));
                // Example: "V. 3.30" gives 330, while "V. 2.2" gives 202, because the minor part
                // is added as parsed.
                pdbVersion = 100 * majorVersion + minorVersion;
                Logger.clcInfo("Found pdb version info: " + pdbVersion);
            }
        }

        // parse biological unit(REMARK 350)
        parseBiologicalUnits.parseBiologicalUnits();

        // Checked again because the biological unit importer may have moved the cursor off the
        // REMARK line.
        if (expect("REMARK", Existence.OPTIONAL)) {
            readLine();
        }
        return true;
    }

    private void addToMoleculeWarningsMap(final Molecule molecule, final MoleculeIssue issue) {
        PdbImporterUtils.addToMoleculeWarningsMap(moleculeWarningsMap, molecule, issue);
    }

    /**
     * Adds the size of bufferProject.getMolecules() to the small molecules held in molecules, and
     * subtracts waters on request. Example: 3 plus 10, with 4 waters, gives 9 when ignoreWaters is
     * true.
     */
    private int getMoleculesCreatedCount(boolean ignoreWaters) {
        int count = bufferProject.getMolecules().size() + molecules.size();
        if (ignoreWaters) {
            count -= watersCreated;
        }
        return count;
    }

    // Coordinate section
    private void parseAtomLines() {
        boolean foundMolecule = false;
        while (!foundMolecule && currentLine != null) {
            foundMolecule |= expect("ATOM", Existence.OPTIONAL) | expect("HETATM", Existence.OPTIONAL) | expect("TER", Existence.OPTIONAL);
            if (!foundMolecule) {
                if (currentLine != null) {
                    readLine();
                }
            }
        }

        if (currentLine == null) {
            // Reached at end of input when no coordinate record was found. In the MODEL loop this
            // leaves ENDMDL unmatched.
            return; // no atoms found
        }

        boolean parsing = true;
        while (parsing) {
            parsing = parseAtom(false) | parseAnisou() | parseTer() | parseAtom(true) | parseSigatm() | parseSiguij();
        }
    }

    /**
     * Anisotropic records are consumed and discarded.
     */
    private boolean parseAnisou() {
        if (!expect("ANISOU", Existence.OPTIONAL)) {
            return false;
        }
        readLine();
        return true;
    }

    /**
     * TER is counted only while a polymer or an unknown type is open. Example: with 2 SEQRES
     * chains, the second TER closes both polymers and switches to SMALL_MOLECULE. With no SEQRES
     * chains the count never matches, so the state returns to NOT_KNOWN. In either case the TER
     * line is consumed.
     */
    private boolean parseTer() {
        if (!expect("TER", Existence.OPTIONAL)) {
            return false;
        }
        if (currentlyParsing == MoleculeType.PROTEIN || currentlyParsing == MoleculeType.NUCLEIC_ACID || currentlyParsing == MoleculeType.NOT_KNOWN) {
            ++terFound;
            finishedChains.add(currentChainID);
            currentResName = "";
            currentResSeq = Integer.MAX_VALUE;

            // Stop parsing peptide if all seqRes chains have
            // a corresponding ter.

            if (terFound == parsePdbMoleculeTypes.getSeqResChainCount()) {
                currentProtein = null;
                currentNucleicAcid = null;
                currentlyParsing = MoleculeType.SMALL_MOLECULE;
            } else {
                currentlyParsing = MoleculeType.NOT_KNOWN;
            }
        } else {
            warnings.add(new Issue("Parse error", "TER record found outside of protein or nucleic acid section.").setLocation(getLocation()));
        }
        readLine();
        return true;
    }

    /**
     * SIGATM and SIGUIJ lines are consumed and discarded, with DEPRECATED severity.
     */
    private boolean parseSigatm() {
        if (!expect("SIGATM", Existence.DEPRECATED)) {
            return false;
        }
        readLine();
        return true;
    }

    private boolean parseSiguij() {
        if (!expect("SIGUIJ", Existence.DEPRECATED)) {
            return false;
        }
        readLine();
        return true;
    }

    /**
     * Handles ATOM when loop is false and HETATM when it is true. Fixed-column fields are read, an
     * atom is built and then either dropped as an alternate position or attached through addAtom,
     * with warnings for bad serials and unknown or guessed elements.
     */
    private boolean parseAtom(boolean loop) {
        if (!expect(loop ? "HETATM" : "ATOM", Existence.OPTIONAL)) {
            return false;
        }
        // A limit of 0 or less disables the check. Waters do not count towards the limit, but the
        // message reports the total including waters. The warning is added once, because the flag
        // is set here.
        if (!skipParsingAtoms && maxMoleculesToImport > 0 && getMoleculesCreatedCount(true) >= maxMoleculesToImport) {
            skipParsingAtoms = true;
            final String limitMessage = String.format("Max number of molecules limit reached. Imported first %s molecules.", getMoleculesCreatedCount(false));
            warnings.add(new Issue(GENERAL_PDB_IMPORT, limitMessage), true);
        }
        if (skipParsingAtoms) {
            readLine();
            return true; // avoid creating millions of atoms
        }

        String atomName, resName, currentRegion, chainID, element, charge;
        float x, y, z, occupancy, temp;

        int serial;

        final String serialString = safeSubString(currentLine, 6, 1);
        // A starred serial field gets a synthetic serial from autoSerial, for example 100000 and
        // then 100001.
        if (serialString.equals("*****")) {
            serial = autoSerial++;
        } else {
            serial = parseInteger("serial", 7, 11);
        }
        // Fixed PDB columns, 1-based: name 13 to 16, altLoc 17, resName 18 to 20, chainID 22,
        // resSeq 23 to 26, iCode 27.
        atomName = parseString("name", 13, 16, PdbImporterUtils.StringType.NOT_EMPTY);
        // altLoc, alternate location indicator
        currentRegion = parseString("altLoc", 17, 17, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();

        resName = parseString("resName", 18, 20, PdbImporterUtils.StringType.NOT_EMPTY).trim();

        // chainID
        chainID = parseString("chainID", 22, 22, PdbImporterUtils.StringType.NOT_EMPTY).trim();

        final int residue = parseInteger("resSeq", 23, 26);
        // The trimmed insertion code is part of the residue change test in addAtom, so a blank
        // column compares equal to the initial currentIcode of "".
        String insCode = parseString("iCode", 27, 27, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
        if (insCode.isEmpty()) {
            insCode = "";
        }
        // Note these are space-separated fields: no akward spaces are lacking
        // here!
        x = parseFloat("x", 31, 38);
        y = parseFloat("y", 39, 46);
        z = parseFloat("z", 47, 54);
        occupancy = parseFloat("occupancy", 55, 60);

        temp = // temperature factor
                parseFloat("tempFactor", 61, 66);

        // segID. Last digit, ignored(historically "segment
        // identifier").
        element = parseString("element", 77, 78, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
        String guessedElement = element;
        boolean guessedElementUsed = false;
        // The element column wins if it names a known element. Otherwise the name-based guess is
        // used only if it is known; if not, guessedElement keeps the raw column text.
        if (Element.fromString(guessedElement) == Element.UNKNOWN) {
            final String elementGuess = guessElementTypeFromName(atomName, resName);
            if (Element.fromString(elementGuess) != Element.UNKNOWN) {
                guessedElement = elementGuess;
                guessedElementUsed = true;
            }
        }
        // charge, is optional
        charge = parseString("charge", 79, 80, PdbImporterUtils.StringType.ALLOW_EMPTY);

        // The atom is built before the altLoc check, so skipped alternates still raise
        // atomsParsed.
        final Atom atom = constructAtom(serial, atomName, x, y, z, occupancy, temp, guessedElement, charge);

        // Check if we should import this atom, depending on alternative locations
        if (!(currentRegion.isEmpty() || currentRegion.equals("A") || currentRegion.equals("1"))) {
            // We are only interested in the first alternative location.
            readLine();
            currentlyParsing = MoleculeType.NOT_KNOWN;
            currentChainID = chainID;
            ++numberOfAlternateAtomsIgnored;
            return true;
        }

        final Molecule molecule = addAtom(atom, resName, chainID, residue, insCode);


        // serial == -1: When serial number is not an integer and
        // we must skip it.
        if (serial == -1) {
            final String message = String.format("Invalid atom serial number: '%s'.", serialString);
            // Recorded both in warnings and in the molecule map, so the issue can follow the
            // molecule if it is later wrapped as a Ligand.
            final MoleculeIssue issue = new MoleculeIssue(ELEMENT_ERROR, message).addAtom(atom).setLocation(getLocation()).setMolecule(molecule);
            warnings.add(issue);
            addToMoleculeWarningsMap(molecule, issue);
        }

        // Guess warnings are reported only for files that declare a version. The early return
        // skips the unknown check, which could not apply here because the guess was a known
        // element.
        if (guessedElementUsed && !(pdbVersion == 0) && !DEBUG_ELEMENT_GUESS) { // only report warnings if version is given
            final String message = String.format("No valid element type for atom. Inferred type '%s' from PDB name '%s'.", guessedElement, atomName.trim());
            final MoleculeIssue issue = new MoleculeIssue(ELEMENT_ERROR, message).addAtom(atom).setLocation(getLocation()).setMolecule(molecule);
            warnings.add(issue);
            addToMoleculeWarningsMap(molecule, issue);
            readLine();
            return true;
        }

        // Reached when neither the column nor the guess gave a known element. The message prefers
        // the element column text; for example element "XX" gives "Unknown element type: 'XX'".
        if (Element.fromString(guessedElement) == Element.UNKNOWN) {
            String unknownType = atomName.trim();
            if (!element.isEmpty()) {
                unknownType = element.trim(); // Better than including guessing characters
            }
            final MoleculeIssue issue = new MoleculeIssue(ELEMENT_ERROR, "Unknown element type: '" + unknownType + "'").addAtom(atom).setMolecule(molecule).setLocation(getLocation());
            warnings.add(issue);
            addToMoleculeWarningsMap(molecule, issue);
        }
        readLine();
        return true;
    }

    /**
     * The basic type is built from the element alone, with hybridization, aromaticity and hydrogen
     * bond type left undefined. PdbSourceType keeps the serial that addAtom later reads back
     * through getPdbIndex.
     */
    private Atom constructAtom(int serial, String atomName, float x, float y, float z, float occupancy, float temp, String element, String charge) {
        final Atom newAtom = new Atom(new Vector3(x, y, z));

        ++atomsParsed;
        // TODO: parse hybridization and aromaticity from HETATM lines
        final BasicAtomType basicType = BasicAtomType.getInstance(Element.fromString(element.trim()), BasicAtomType.HybridizationType.UNDEFINED, BasicAtomType.Aromaticity.UNDEFINED, 0, BasicAtomType.HydrogenBondType.UNDEFINED); // TODO: aromatics
        newAtom.setBasicType(basicType);
        newAtom.setSourceType(new PdbSourceType(atomName, serial, lineNumber, temp, occupancy));

        return newAtom;
    }

    /**
     * Maps the parse state to the open molecule. NOT_KNOWN yields null, which the assertion in
     * addAtom reports when assertions are enabled.
     */
    private Molecule getCurrentMolecule() {
        switch (currentlyParsing) {
            case PROTEIN:
                return currentProtein;
            case NUCLEIC_ACID:
                return currentNucleicAcid;
            case SMALL_MOLECULE:
                return currentMolecule;
            case NOT_KNOWN:
            default:
                return null;
        }
    }

    /**
     * Runs in four phases: chain bookkeeping, classification, creation of a residue or small
     * molecule, and attachment together with serial registration in the current ModelInfo. It
     * depends on the current* fields left by the previous atom.
     */
    private Molecule addAtom(Atom atom, String resName, String chainID, int resSeq, String insCode) throws AssertionError {

        // Next molecule, if chain id changes.
        // This is not true anymore with pdb 3.2. we set a flag at TER.
        if (currentChainID != null && !currentChainID.equals(chainID)) {
            if (!finishedChains.contains(currentChainID)) {
                finishedChains.add(currentChainID);
            }

            if (finishedChains.contains(chainID)) {
                currentlyParsing = MoleculeType.NOT_KNOWN;
            }
        }

        // Older PDB versions: a changed chain or residue name starts a new molecule
        if (pdbVersion <= 220) {
            if (!chainID.equals(currentChainID)) {
                currentlyParsing = MoleculeType.NOT_KNOWN;
            }
            if (!resName.equals(currentResName) && currentlyParsing != MoleculeType.PROTEIN && currentlyParsing != MoleculeType.NUCLEIC_ACID) {
                currentlyParsing = MoleculeType.NOT_KNOWN;
            }
        }

        // Example: model 2 gives " [Model 2]".
        final String nameSuffix = currentModel > 0 ? (" [Model " + Integer.toString(currentModel) + "]") : "";

        // Moleculetype depends on version.
        if (currentlyParsing == MoleculeType.NOT_KNOWN || pdbVersion > 220 && currentlyParsing == MoleculeType.SMALL_MOLECULE) {
            final MoleculeType type = parsePdbMoleculeTypes.getMoleculeType(chainID, resName);

            // An element with a two-letter symbol that equals the residue name, for example ZN in
            // residue ZN, is taken as a small molecule.
            if (atom.getElement().getSymbol().length() == 2 && atom.getElement().getSymbol().equalsIgnoreCase(resName)) {
                currentlyParsing = MoleculeType.SMALL_MOLECULE;
            }
            // this is for example for HOH
            else if ((chainID.isEmpty() || type == MoleculeType.NOT_KNOWN) && resName.equalsIgnoreCase("HOH")) {
                currentlyParsing = MoleculeType.SMALL_MOLECULE;
            }
            // seqRes record may exist w empty chain, remark350 record may
            // exist w empty sequence - careful not to miss these
            // We should not parse molecules with chainIdentifiers that have
            // already been verified to be non protein and non-nucleic

            // never parse more atoms than indicated by number of ter lines.
            else if (!finishedChains.contains(chainID) && !(pdbVersion > 220 && parsePdbMoleculeTypes.getSeqResChainCount() != 0 && terFound == parsePdbMoleculeTypes.getSeqResChainCount())) {
                if (type == MoleculeType.NUCLEIC_ACID) {
                    currentlyParsing = MoleculeType.NUCLEIC_ACID;
                    // getNameForChain returns null when no compound name exists; the instance
                    // getter then falls back to idCode.
                    currentNucleicAcid = getNucleicAcidInstance(getNameForChain(chainID, nameSuffix), chainID);
                } else if (type == MoleculeType.PROTEIN) {
                    // Residues we know the classification of
                    currentlyParsing = MoleculeType.PROTEIN;
                    currentProtein = getProteinInstance(getNameForChain(chainID, nameSuffix), chainID);
                } else {
                    currentlyParsing = MoleculeType.SMALL_MOLECULE;
                }
            } else {
                currentlyParsing = MoleculeType.SMALL_MOLECULE;
            }
        }

        // Next residue Residue created when resName changes
        // Note: XmaxLength.pdb: longest possible chainID which is atypical:
        //(AAAAAA98AAA)

        if (currentResName == null || currentChainID == null || resSeq == Integer.MAX_VALUE
                || !resName.equals(currentResName) || !chainID.equals(currentChainID) || !insCode.equals(currentIcode) || resSeq != currentResSeq) {
            if (currentlyParsing == MoleculeType.PROTEIN) {
                currentResidue = currentProtein.getOrCreateChain(chainID).addResidue(resName, resSeq, insCode);
            } else if (currentlyParsing == MoleculeType.NUCLEIC_ACID) {
                currentNucleotide = currentNucleicAcid.getOrCreateChain(chainID).addNucleotide(resName, resSeq, insCode);
            } // small molecules are also added through (resName.equals
            // (currentResName)
            else {
                // The name follows the pattern resName chainID resSeq, for example "HEM A 201".
                // putMoleculeIntoCategories and setSmallMoleculeChainIdentifier rely on this
                // layout.
                final String name = (resName + " " + chainID) + " " + resSeq;
                currentMolecule = new Molecule(name + nameSuffix);

                // Waters are excluded from the molecule limit count
                if (name.contains("HOH")) {
                    ++watersCreated;
                }
                molecules.add(currentMolecule);
            }
            currentResName = resName;
            currentChainID = chainID;
            currentResSeq = resSeq;
            currentIcode = insCode;
        }

        Molecule molecule;
        // Polymer atoms also go into their residue or nucleotide and may fill a backbone slot.
        if (currentlyParsing == MoleculeType.PROTEIN) {
            currentProtein.getAtoms().add(atom);
            currentResidue.addAtom(atom);
            molecule = currentProtein;
            setResidueBackbone(currentResidue, atom);
        } else if (currentlyParsing == MoleculeType.NUCLEIC_ACID) {
            currentNucleicAcid.getAtoms().add(atom);
            currentNucleotide.addAtom(atom);
            molecule = currentNucleicAcid;
            setNucleotideBackbone(currentNucleotide, atom);

        } else { // small molecule
            currentMolecule.getAtoms().add(atom);
            molecule = currentMolecule;
        }

        final Molecule currentMolecule = getCurrentMolecule();
        assert currentMolecule != null : "No molecule when adding: " + atom;
        // The serial is read back from the source type set in constructAtom.
        final int serial = ((PdbSourceType) atom.getSourceType()).getPdbIndex();

        // Serials are unique per model. For a duplicate, the first atom stays registered and this
        // atom stays in its molecule without a map entry. Invalid serials all share the key -1,
        // and only the first of them is registered.
        if (currentModelInfo.atomInfos.containsKey(serial)) {
            if (serial == -1) {
                return molecule;
            }

            new MoleculeIssue("Parse error",
                    " Atom with serial " + serial + " already added: " + atom.toString()).addAtom(atom).setLocation(getLocation()).setMolecule(currentMolecule);
            return molecule; // Add dummy? It would be nice to have warnings
            // that generalizes to atom referencing
        }
        currentModelInfo.atomInfos.put(serial, new AtomInfo(atom, currentMolecule));

        return molecule;
    }

    /**
     * Matches by trimmed atom name; names other than CA, N, O and C leave the backbone untouched.
     */
    private void setResidueBackbone(Residue residue, Atom atom) {
        if (atom.getAtomName().trim().equals("CA")) {
            residue.setBackboneCA(atom);
        } else if (atom.getAtomName().trim().equals("N")) {
            residue.setBackboneN(atom);
        } else if (atom.getAtomName().trim().equals("O")) {
            residue.setBackboneO(atom);
        } else if (atom.getAtomName().trim().equals("C")) {
            residue.setBackboneC(atom);
        }

    }

    /**
     * Primed sugar names select the nucleotide backbone slots.
     */
    private void setNucleotideBackbone(Nucleotide nucleotide, Atom atom) {
        if (atom.getAtomName().trim().equals("O3'")) {
            nucleotide.setBackboneO3P(atom);
        } else if (atom.getAtomName().trim().equals("C1'")) {
            nucleotide.setBackboneC1P(atom);
        } else if (atom.getAtomName().trim().equals("C3'")) {
            nucleotide.setBackboneC3P(atom);
        } else if (atom.getAtomName().trim().equals("C4'")) {
            nucleotide.setBackboneC4P(atom);
        } else if (atom.getAtomName().trim().equals("C5'")) {
            nucleotide.setBackboneC5P(atom);
        } else if (atom.getAtomName().trim().equals("P")) {
            nucleotide.setBackboneP(atom);
        }
    }

    // From the atom name, guess the element type. Return the string with the
    // element to use. Complicated for older PDB versions
    private String guessElementTypeFromName(String s, String resName) {
        s = s.trim();
        // Naively remove any number prefixes. This *seems* right in all
        // cases, but does not seem to be mentioned anywhere explicitly
        if (s.substring(0, 1).matches("\\d")) {
            s = s.substring(1, s.length());
        }

        // Custom hacks related to specific, non-standard (non IUPAC PDB)
        // atom names or combinations
        if (s.equals("POT")) {
            return "K";
        }

        // Standard means ResidueType recognizes the upper-cased residue name, that is, it is not
        // CUSTOM.
        final boolean isStandardResidueName = ResidueType.fromString(resName.toUpperCase(Locale.ENGLISH)) != ResidueType.CUSTOM;

        // Assume atoms in standard residues are named according to IUPAC PDB
        // standard
        if (isStandardResidueName) {
            return s.substring(0, 1);
        } else { // custom residues
            // Look for potentially important, non-standard atom names. This
            // is really hacky :-| Can hopefully be drastically improved with
            // richer data sources
            final String elementGuess = s.substring(0, 1);
            // For a first letter in HCNOPS, the residue names ca, cl, na and se override it; for
            // example atom CA in residue CA returns "CA". Any other residue returns the single
            // letter.
            if ("HCNOPS".contains(elementGuess)) {
                final String lowerTrimmedName = resName.trim().toLowerCase();
                if (lowerTrimmedName.equals("ca")) {
                    return "CA";
                }
                if (lowerTrimmedName.equals("cl")) {
                    return "CL";
                }
                if (lowerTrimmedName.equals("na")) {
                    return "NA";
                }
                if (lowerTrimmedName.equals("se")) {
                    return "SE";
                }
                return elementGuess;
            }

            if (s.length() < 2) {
                return elementGuess;
            }
            // Tries the first two letters as a symbol, then the second letter alone, and finally
            // falls back to the first letter.
            if (Element.fromString(s.substring(0, 2)) != Element.UNKNOWN) {
                return s.substring(0, 2);
            }
            if (Element.fromString(s.substring(1, 2)) != Element.UNKNOWN) {
                return s.substring(1, 2);
            }
            return elementGuess;
        }
    }

    /**
     * Reuses a Protein by name only for non-empty chain IDs. An empty chain ID always creates a
     * new Protein and replaces the map entry. A null name falls back to idCode.
     */
    private Protein getProteinInstance(String molecName, String chainId) {
        if (molecName == null) {
            molecName = idCode;
        }
        Protein instance;
        if (proteinInstances.containsKey(molecName) && !chainId.isEmpty()) {
            instance = proteinInstances.get(molecName);
        } else {
            instance = new Protein();
            instance.setName(molecName, false);
            bufferProject.addProtein(instance);
            proteinInstances.put(molecName, instance);
        }
        return instance;
    }

    /**
     * Works like getProteinInstance, but for NucleicAcid and its own map.
     */
    private NucleicAcid getNucleicAcidInstance(String molecName, String chainId) {

        if (molecName == null) {
            molecName = idCode;
        }
        NucleicAcid instance;
        if (nucleicAcidsInstances.containsKey(molecName) && !chainId.isEmpty()) {
            instance = nucleicAcidsInstances.get(molecName);
        } else {
            instance = new NucleicAcid();
            instance.setName(molecName, false);
            bufferProject.addNucleicAcid(instance);
            nucleicAcidsInstances.put(molecName, instance);
        }
        return instance;
    }

    /**
     * Passes null through when the chain has no compound name. Example: idCode "1ABC", model 2 and
     * compound "LYSOZYME" give "1ABC [Model 2] - LYSOZYME". Without an ID code but with a suffix,
     * the result is " [Model 2] - LYSOZYME".
     */
    private String getNameForChain(String chainIdentifier, String mSuffix) {
        String name = parseCompounds.getCompoundNameForChain(chainIdentifier);
        if (name == null) {
            return name;
        }
        if (!idCode.equals("Noname")) {
            name = idCode + mSuffix + " - " + name;
        } else if (!mSuffix.isEmpty()) {
            name = mSuffix + " - " + name;
        }
        return name;
    }

    /**
     * Names containing HOH go to waters. Molecules with fewer than 3 heavy atoms, or names
     * accepted by isCofactor, go to cofactors. All others are wrapped as a Ligand, and the
     * old-to-new pairs are kept in counterparts.
     */
    private void putMoleculeIntoCategories() {
        final Map<Molecule, Molecule> counterparts = new HashMap<>();
        for (final Molecule m : molecules) {
            if (m.getName().contains("HOH")) {
                bufferProject.addWaterMolecule(m);
            } else if (m.getHeavyAtomsCount() < 3 || isCofactor(m.getName())) {
                bufferProject.addCofactor(m);
            } else {
                final Ligand l = new Ligand(m);
                bufferProject.addLigand(l);
                counterparts.put(m, l);
                updateLigandWarnings(m, l);
            }
        }

        // This ensures that atom positions are correctly mapped to new atoms
        for (final ModelInfo modelInfo : modelInfos) {
            for (final Map.Entry<Integer, AtomInfo> entry : modelInfo.atomInfos.entrySet()) {
                if (counterparts.containsKey(entry.getValue().molecule)) {
                    entry.getValue().updateWithNewMolecule(counterparts.get(entry.getValue().molecule), true);
                }
            }
        }
    }

    /**
     * Moves a molecule's issues to its Ligand, replacing each atom with the ligand atom at the
     * same index.
     */
    private void updateLigandWarnings(Molecule oldMolecule, Molecule ligand) {
        if (moleculeWarningsMap.containsKey(oldMolecule)) {
            final List<MoleculeIssue> issues = moleculeWarningsMap.get(oldMolecule);
            moleculeWarningsMap.remove(oldMolecule);
            for (final MoleculeIssue issue : issues) {
                final List<Atom> newAtoms = new ArrayList<>();
                for (final Atom atom : issue.getAtoms()) {
                    final Atom correspondingAtom = ligand.getAtoms().get(atom.getIndex());
                    newAtoms.add(correspondingAtom);
                }
                issue.setAtoms(newAtoms);
                issue.setMolecule(ligand);
                addToMoleculeWarningsMap(ligand, issue);
            }

        }
    }

    /**
     * Creates one ChainGroup per finished chain ID. Polymer chains are matched by identifier;
     * small molecules are matched through their display name.
     */
    private void setChainGroupOfMolecules() {
        final Map<String, ChainGroup> chainGroupMap = new HashMap<>();
        for (final String s : finishedChains) {
            final ChainGroup g = ChainGroup.createChainGroup(s);
            chainGroupMap.put(s, g);
        }
        for (final Protein p : bufferProject.getProteins()) {
            for (final Chain c : p.getChains()) {
                if (chainGroupMap.containsKey(c.getIdentifier())) {
                    final ChainGroup g = chainGroupMap.get(c.getIdentifier());
                    c.addProjectItemGroup(g);
                }
            }
        }
        for (final NucleicAcid n : bufferProject.getNucleicAcids()) {
            for (final NucleicChain c : n.getChains()) {
                if (chainGroupMap.containsKey(c.getIdentifier())) {
                    final ChainGroup g = chainGroupMap.get(c.getIdentifier());
                    c.addProjectItemGroup(g);
                }
            }
        }
        for (final Molecule l : bufferProject.getLigands()) {
            setSmallMoleculeChainIdentifier(chainGroupMap, l);
        }
        for (final Molecule c : bufferProject.getCofactors()) {
            setSmallMoleculeChainIdentifier(chainGroupMap, c);
        }

        for (final Molecule w : bufferProject.getWaterMolecules()) {
            setSmallMoleculeChainIdentifier(chainGroupMap, w);
        }
    }

    private void setSmallMoleculeChainIdentifier(final Map<String, ChainGroup> chainGroupMap, final Molecule molecule) {
        // For a name built in addAtom, such as "HEM A 201 [Model 1]", tokens[1] is "A". With an
        // empty chain ID, "HOH  5" splits into two tokens and no group is added.
        final String[] tokens = molecule.getDisplayName().split("\\s+");
        String chainId = null;
        if (tokens.length > 2) {
            chainId = tokens[1].trim();
            if (chainGroupMap.containsKey(chainId)) {
                molecule.addProjectItemGroup(chainGroupMap.get(chainId));
            }
        }
    }

    /**
     * Copies a delegate's issues into this importer's list so they are reported together.
     */
    private void addWarnings(IssueList issues) {
        for (final Issue issue : issues.getIssues()) {
            warnings.add(issue);
        }
    }

    @Override
    public String getCurrentLine() {
        return currentLine;
    }

    @Override
    public String getLocation() {
        // Example: "file:120".
        return String.format("file:%s", lineNumber);
    }

    public double getResolution() {
        return resolution;
    }

    public double getRvalue() {
        return rValue;
    }

    public double getRvalueFree() {
        return rValueFree;
    }

    /**
     * This and the other delegating getters need a completed parse, because the delegates are
     * created during parse.
     */
    public String getTitle() {
        return parseMetadata.getTitle();
    }

    public String getCitation() {
        return parseMetadata.getCitation();
    }

    public Map<String, String> getSynonymsMapping() {
        return parseMetadata.getSynonyms();
    }

    public Map<String, String> getHetNamesMapping() {
        return parseMetadata.getHetNames();
    }

    public Map<String, String> getOrganismMapping() {
        return parseCompounds.getOrganismMapping();
    }

    public String getDepositDate() {
        return depositDate;
    }

    public String getPdbKey() {
        return idCode;
    }

    /**
     * Must be set before parse, and it only limits the MODEL loop.
     */
    public void setMaxNumberOfModelsToImport(int max) {
        this.maxNumberOfModelsToImport = max;
    }

    public String getHistoryEntryComment() {
        final StringBuilder s = new StringBuilder();
        // Copies at most headerStopsAtLine - 1 recorded lines; for example, a value of 120 gives
        // indices 0 to 118. The loop is also bounded by the number of lines actually read.
        for (int i = 0; (i < headerStopsAtLine - 1) && i < readLines.size(); ++i) {
            s.append(readLines.get(i)).append("\n");
        }
        return getCitation() + "\n\nPDB Header\n" +
                s.toString();
    }

    public void setNameDescriptionAndHistory(Project project, String name, ApplicationContext applicationContext) {
        project.setName(name);
        project.setDescription("Structures imported from PDB");
        // The history entry is labelled with the ID code, and its comment holds the citation
        // followed by the header text.
        final HistoryEntry entry = new HistoryEntry("Imported PDB " + idCode, applicationContext);
        entry.setComment(getHistoryEntryComment());
        project.addHistory(entry);
    }

    /**
     * Serial-to-AtomInfo map for one model, handed to the bonds importer through setModelInfos.
     */
    static class ModelInfo {
        Map<Integer, AtomInfo> atomInfos = new HashMap<>();
    }

    /**
     * Pairs an atom with its owning molecule, so bonds can be resolved after a molecule is
     * replaced by its Ligand.
     */
    static class AtomInfo {
        Atom atom;
        Molecule molecule;

        private AtomInfo(Atom atom, Molecule molecule) {
            this.atom = atom;
            this.molecule = molecule;
        }

        /**
         * With buildIndices, the index of the atom in the old molecule selects the atom at the
         * same position in the new molecule, which requires both molecules to keep the same atom
         * order. Without it, only the molecule is swapped and the atom is kept.
         */
        void updateWithNewMolecule(Molecule newMolecule, boolean buildIndices) {
            if (buildIndices) {
                molecule.buildIndices();
                final int index = atom.getIndex();
                molecule = newMolecule;
                atom = molecule.getAtoms().get(index);
            } else {
                molecule = newMolecule;
            }
        }
    }
}
