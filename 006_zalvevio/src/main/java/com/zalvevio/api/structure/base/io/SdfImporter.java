/*
 * Reads SDF/Mol text line by line through a state machine and turns each record into a Ligand in
 * the buffer project. parse drives the loop. readLine fills currentLine, parseLine moves
 * currentState through the header, counts, atom, bond, stext, property and data sections, and a
 * "$$$$" line calls createLigand. createLigand checks the collected atoms, bonds and data, adds
 * the ligand and resets the per-record fields. Those fields are shared instance state, so records
 * must be handled strictly in order. Buffered molecules are prepared and copied to the import
 * target once 5000 are buffered and again after the last line.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BasicAtomType;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.Element;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeData;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.MoleculeTableModelHelper;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.preparation.MoleculePreparation;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.StringJoiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdfImporter extends AbstractImporter {

    private static final String CONFORMATION_ERROR = "Conformation error";
    private static final String PARSE_ERROR = "Parse error";
    private static final String SUSPICIOUS_BOND = "Suspicious bond";
    private static final String HEADER_ERROR = "Header error";
    private static final String SDF_IMPORT_ERROR = "SDF import";

    private static final Pattern BRACKET_PATTERN = Pattern.compile("<(.*)>");
    private static final Pattern DT_PATTERN = Pattern.compile("DT(\\d*)");

    /**
     * Sections of one record, roughly in file order: three header lines, the counts line, atoms,
     * bonds, stext lines, property lines up to "M  END", then optional data blocks until "$$$$".
     * CONTINUE_TO_NEXT_MOLECULE also skips records outside the subset.
     */
    enum State {

        HEADER_LINE1, HEADER_LINE2, HEADER_LINE3,
        COUNTS_LINE, ATOM_BLOCK, BOND_BLOCK,
        CONTINUE_TO_NEXT_MOLECULE, OPTIONAL_DATA_HEADER,
        STEXT, PROPERTIES, DATA
    }
    /**
     * Ligand being filled for the current record. MoleculeIssue warnings point at it before it is
     * added, and resetState replaces it.
     */
    private Ligand currentLigand = new Ligand();
    /**
     * Only the atoms that were kept. Bond indices from the file are resolved against this list by
     * position.
     */
    private List<Atom> atoms = new ArrayList<>();
    private List<Bond> bonds = new ArrayList<>();
    /**
     * Warnings for the current record only. createLigand moves them into warnings when a ligand is
     * created, and resetState clears them either way.
     */
    private IssueList currentMoleculeWarnings = new IssueList();
    /**
     * 1-based count of every record whose first header line was reached, including skipped ones.
     * The subset range is compared against it.
     */
    private int moleculesParsed;
    private String moleculeName;
    private String dimension = "";
    private int namingIndex;
    /**
     * Set by end of input, subset end, an unparseable or V3000 counts line, or the import limit.
     * It ends the loop in parse.
     */
    private boolean stopParsing;
    private State currentState;
    /**
     * Not cleared by resetState, so a counts line shorter than 39 characters keeps the previous
     * record's value.
     */
    private String sdfVersion = "";
    /**
     * Counts declared on the counts line. The found counters compare against them to know when a
     * block ends.
     */
    private int atomCount;
    private int bondCount;
    private int sTexts;
    /**
     * Lines consumed in each block, counted whether or not the line produced an atom or bond.
     */
    private int foundAtoms;
    private int foundBonds;
    private int foundsTexts;
    private String dataHeader;
    /**
     * Raw lines of the data block being read. They are cleared when a new data header starts.
     */
    private List<String> dataLines = new ArrayList<>();
    /**
     * Parallel to moleculeDataHeader. Each finished data block appends one value here and one name
     * there, keeping the indices aligned.
     */
    private List<Object> moleculeData = new ArrayList<>();
    private List<String> moleculeDataHeader = new ArrayList<>();
    /**
     * Column names of the first created molecule. Later molecules' data is reordered and padded to
     * match them.
     */
    private List<String> dataHeadersParsed = new ArrayList<>();
    private int moleculesCreated = 0;
    /**
     * 1-based inclusive record range, active only when the start index is above zero. Example: 3
     * and 5 skip records 1 and 2, parse 3 to 5, and stop on reaching record 6.
     */
    private int subsetSelectionFromIndex;
    private int subsetSelectionToIndex;

    public SdfImporter(ImportTarget target) {
        super(target);
    }

    public void setSubsetSelectionIndices(int subsetSelectionFromIndex, int subsetSelectionToIndex) {
        this.subsetSelectionFromIndex = subsetSelectionFromIndex;
        this.subsetSelectionToIndex = subsetSelectionToIndex;
    }

    @Override
    public void readLine() {
        // A null line means the input is exhausted; stopParsing ends the loop in parse after the
        // current iteration.
        super.readLine();
        if (currentLine == null) { // We have reached the end of the input.
            stopParsing = true;
        }
    }

    private void prepareMolecules() {
        // Each molecule in the buffer gets its own MoleculePreparation run as SDF, with problems
        // reported into the shared warnings list.
        for (Molecule m : bufferProject.getMolecules()) {
            MoleculePreparation mp = new MoleculePreparation();
            mp.prepareFrom(MoleculePreparation.ImportType.SDF, m, warnings);
        }
    }

    @Override
    protected void parse() {
        // The first line read is treated as a record's name line. Each iteration parses the line
        // already read and only then reads the next.
        currentState = State.HEADER_LINE1;
        readLine();
        while (!inError && !stopParsing) {
            parseLine();
            readLine();
        }
        // Add last molecule
        createLigand();
        prepareMolecules();

        copyToImportTarget();
    }

    private void parseLine() {
        // A "$$$$" met in any state other than the two that expect it jumps to the next record's
        // header without calling createLigand.
        if (currentLine.startsWith("$$$$")
                && currentState != State.CONTINUE_TO_NEXT_MOLECULE && currentState != State.OPTIONAL_DATA_HEADER) {
            Logger.dev("Unexpected end of record ($$$$) found in line " + lineNumber + ". Skipping entry.");
            currentState = State.HEADER_LINE1;
            return;
        }
        switch (currentState) {
            case HEADER_LINE1:
                moleculesParsed++;
                // moleculesParsed is incremented first, so record numbers are 1-based. Skipped
                // records still pass through the states down to "$$$$", which keeps the count
                // right.
                if (subsetSelectionFromIndex > 0) {
                    if (moleculesParsed < subsetSelectionFromIndex) {
                        currentState = State.CONTINUE_TO_NEXT_MOLECULE;
                        break;
                    }
                    if (moleculesParsed > subsetSelectionToIndex) {
                        stopParsing = true;
                        break;
                    }
                }
                moleculeName = currentLine.trim();
                currentState = State.HEADER_LINE2;
                break;
            case HEADER_LINE2:
                // Columns 20 to 22 of the program line hold the dimension code, for example "2D".
                // createLigand rejects a record whose code reads 2D.
                if (currentLine.length() >= 22) {
                    dimension = currentLine.substring(20, 22).trim();
                }
                currentState = State.HEADER_LINE3;
                break;
            case HEADER_LINE3:
                currentState = State.COUNTS_LINE;
                break;
            case COUNTS_LINE:
                // Molecule atom/bond/stexts counts
                atomCount = parseInteger(0, 3, "Atom Count");
                bondCount = parseInteger(3, 3, "Bond Count");
                sTexts = parseInteger(15, 3, "STexts Count");

                // An unreadable atom count comes back as 0 from parseInteger. This sets
                // stopParsing, which ends the whole parse loop, not just this record.
                if (atomCount == 0) {
                    String warning = "Error in Counts Line. Ignoring compound since number of atoms cannot be parsed.";
                    warnings.add(new Issue(HEADER_ERROR, warning).setLocation(getLocation()));
                    stopParsing = true;
                    break;
                }

                // Columns 34 to 39 hold the version tag.
                if (currentLine.length() >= 39) {
                    sdfVersion = currentLine.substring(34, 39);
                }

                if (sdfVersion.equalsIgnoreCase("v3000")) {
                    String warning = String.format("SDF version: %s not supported. Cannot parse file.", sdfVersion);
                    warnings.add(new Issue(HEADER_ERROR, warning).setLocation(getLocation()));
                    Logger.dev(warning);
                    stopParsing = true;
                    break; // we can't parse this file type
                }

                currentState = State.ATOM_BLOCK;

                break;
            case ATOM_BLOCK:
                if (atomCount != 0) {
                    // The counter advances before the type checks, so skipped atom lines still
                    // count toward atomCount. The state switches while the last atom line is still
                    // being handled.
                    foundAtoms++;
                    if (foundAtoms == atomCount) {
                        if (bondCount == 0) {
                            currentState = State.STEXT;
                        } else {
                            currentState = State.BOND_BLOCK;
                        }
                    }

                    // First check that the atom type is valid
                    String atomType = parseString(31, 3, currentLine);
                    // Matches any case, so "LP" or "Lp" in the symbol column is also skipped.
                    if (atomType.toLowerCase().contains("lp")) {
                        String warning = "Ignoring lone pair atom (lp)";
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, warning)
                                .setLocation(getLocation()));
                        Logger.dev(warning);
                        break;
                    }
                    if (atomType.equalsIgnoreCase("L")
                            || atomType.equalsIgnoreCase("A")
                            || atomType.equalsIgnoreCase("Q")) {
                        String warning = "Ignoring specific SDF/Mol atom type: " + atomType;
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, warning)
                                .setLocation(getLocation()));
                        Logger.dev(warning);

                        break;
                    }
                    if (atomType.contains("*")) {
                        String warning = "Ignoring 'dummy' atom (*)";
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, warning)
                                .setLocation(getLocation()));
                        Logger.dev(warning);

                        break;
                    }

                    // Atom type is valid at this point -> parse rest of atom data
                    double x = parseDouble(0, 10, "Atom X Coord");
                    double y = parseDouble(10, 10, "Atom Y Coord");
                    double z = parseDouble(20, 10, "Atom Z Coord");
                    Atom a = new Atom(new Vector3(x, y, z));
                    // Only atoms whose symbol maps to a known Element are kept. They get a
                    // BasicAtomType with only the element set and everything else undefined.
                    Element e = Element.fromString(atomType);
                    if (e != Element.UNKNOWN) {
                        BasicAtomType basicType = BasicAtomType.getInstance(e, BasicAtomType.HybridizationType.UNDEFINED,
                                BasicAtomType.Aromaticity.UNDEFINED, 0.0, BasicAtomType.HydrogenBondType.UNDEFINED);
                        a.setBasicType(basicType);
                        atoms.add(a);
                    } else {
                        String warning = "Ignoring unknown atom with atom type: " + atomType;
                        if (atomType.trim().isEmpty()) {
                            warning = "Ignoring atom with no atom type specified";
                        }
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, warning).setLocation(getLocation()));
                        Logger.dev(warning);
                    }
                    break;
                }
                /*
                 * The Atom Block (atomCount > 0)  or Bond Block (bondCount > 0) cannot be empty
                 * If this is false, just drop through to the next block 
                 */
            case BOND_BLOCK:
                if (bondCount != 0) {
                    // As with atoms, the counter advances before the bond is checked, so rejected
                    // bond lines still complete the block.
                    foundBonds++;
                    if (foundBonds == bondCount) {
                        currentState = State.STEXT;
                    }
                    // D.70:<Bond Block>     ::= null | {<Bond Record>}
                    // D.72:<Bond Record>    ::= <From Integer> <To Integer> <Integer Flag> <Bond Stereo Integer Flag> {<Blank Space>}
                    int from = parseInteger(0, 3, "Bond 'from'-index");
                    int to = parseInteger(3, 3, "Bond 'to'-index");
                    int order = parseInteger(6, 3, "Bond 'type'");
                    // from and to are 1-based positions in atoms. Zero (also the result of an
                    // unreadable field) or a value past the list size drops the bond with a
                    // warning.
                    if (from > atoms.size() || from == 0
                            || to > atoms.size() || to == 0) {
                        String fromIndex = safeSubString(currentLine, 0, 3);
                        String toIndex = safeSubString(currentLine, 3, 6);
                        String warning = "Did not find atom entries for bond: " + fromIndex + " to " + toIndex;
                        currentMoleculeWarnings.add(new Issue(SUSPICIOUS_BOND, warning).setLocation(getLocation()));
                        break;
                    }
                    Bond.BondType type = Bond.BondType.UNDEFINED;
                    // Orders 1 to 4 map to single, double, triple and delocalized. Any other value
                    // is kept as a single bond with a warning.
                    if (order == 1) {
                        type = Bond.BondType.SINGLE;
                    } else if (order == 2) {
                        type = Bond.BondType.DOUBLE;
                    } else if (order == 3) {
                        type = Bond.BondType.TRIPLE;
                    } else if (order == 4) {
                        type = Bond.BondType.DELOCALIZED;
                    } else {
                        String bondOrder = safeSubString(currentLine, 6, 9);
                        String warning = "Bond type not supported (type: " + bondOrder
                                + " from: " + from + " to " + to + ")."
                                + " Setting bond order to Single.";
                        currentMoleculeWarnings.add(new Issue(SUSPICIOUS_BOND, warning).setLocation(getLocation()));
                        Logger.dev(warning);
                        type = Bond.BondType.SINGLE;
                    }
                    Bond b = new Bond(atoms.get(from - 1), atoms.get(to - 1), type);

                    // Bonds of 4 or longer, in coordinate units, are dropped. Shorter ones are
                    // always kept, and a suspicious length only adds a warning naming both atoms.
                    if (b.length() < 4) {
                        if (ImportPreparation.isSuspiciousBondLength(b)) {
                            String warning = String.format("Suspicious bond length. Length: %.2f. Expected: %.2f.",
                                    b.length(),
                                    b.getEstimatedCovalentDistance());
                            currentMoleculeWarnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warning)
                                    .addAtom(atoms.get(from - 1))
                                    .addAtom(atoms.get(to - 1))
                                    .setLocation("[" + currentFile + ":" + lineNumber + "]")
                                    .setMolecule(currentLigand));

                            if (Logger.isEnabledDebugData()) {
                                Logger.addDebugData(b, "SDF/Mol bond (Suspicious) [" + lineNumber + "]");
                            }
                        } else if (Logger.isEnabledDebugData()) {
                            Logger.addDebugData(b, "SDF/Mol bond [" + lineNumber + "]");
                        }
                        bonds.add(b);
                    } else {
                        String warning = "Ignoring bond with unrealistic bond length: " + b.length();
                        currentMoleculeWarnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warning)
                                .setLocation("[" + currentFile + ":" + lineNumber + "]")
                                .addAtom(atoms.get(from - 1))
                                .addAtom(atoms.get(to - 1))
                                .setMolecule(currentLigand));
                    }
                    break;
                }
                /*
                 * The STEXT Block (sTexts > 0) cannot be empty
                 * If this is false, just drop through to the next block 
                 */
            case STEXT:
                // Runs once on the first line after the atom or bond block, before the limit is
                // checked. With sTexts at 0, that line is not consumed here; it falls through and
                // is read as a property line. With sTexts at 2, two lines are consumed and the
                // state then moves to PROPERTIES.
                foundsTexts++;
                if (foundsTexts >= sTexts) {
                    currentState = State.PROPERTIES;
                }
                if (sTexts != 0) {
                    break;
                }
                // Drop through!
            case PROPERTIES:
                // Property lines other than "M  END" fall through. A ">" line still starts a data
                // block, and other lines are ignored until "M  END" is found.
                if (currentLine.trim().toUpperCase(Locale.ENGLISH).startsWith("M  END")) {
                    currentState = State.OPTIONAL_DATA_HEADER;
                    break;
                }
                // Drop through!
            case OPTIONAL_DATA_HEADER:
                // Look for an optional data header
                // If no optional data header can be found, the record has ended
                if (currentLine.startsWith(">")) { // We are now seeing a data header
                    dataHeader = currentLine;

                    // Do as much as possible to extract a valid data header
                    Matcher bracketMatcher = BRACKET_PATTERN.matcher(dataHeader);
                    if (bracketMatcher.find()) {
                        // Remove brackets (both open and closing)
                        dataHeader = dataHeader.substring(bracketMatcher.start() + 1, bracketMatcher.end() - 1);
                    } else {
                        Matcher dtMatcher = DT_PATTERN.matcher(dataHeader);
                        if (dtMatcher.find()) {
                            dataHeader = dtMatcher.group();
                        } else {
                            dataHeader = dataHeader.replace(">", "");
                        }
                    }
                    dataHeader = dataHeader.trim();
                    dataLines.clear();
                    currentState = State.DATA;
                    break;
                }

                // Drop through to look for the end of the entry
            case CONTINUE_TO_NEXT_MOLECULE:
                // Also reached for skipped subset records. There atoms is empty and foundAtoms is
                // 0, so createLigand only resets the fields.
                if (currentLine.startsWith("$$$$")) { // We reached the end of the entry                    
                    createLigand();
                    currentState = State.HEADER_LINE1;
                }
                break;
            case DATA:
                // A blank line closes the block. The name and value are appended together, so the
                // two data lists stay the same length.
                if (currentLine.trim().isEmpty()) { // We reached the end of the data block
                    // A single line of data may be numeric; multiple lines are joined as text
                    currentState = State.OPTIONAL_DATA_HEADER;

                    Object numericalValue = null;
                    boolean numeric = true;
                    // Only a single-line value can become a number: "12" becomes an Integer and
                    // "1.5" a Double. Double.parseDouble tolerates surrounding spaces, so " 12"
                    // becomes the Double 12.0. Anything else, or more than one line, stays text.
                    if (dataLines.size() == 1) {
                        try {
                            numericalValue = Integer.parseInt(dataLines.get(0));
                        } catch (NumberFormatException nfe) {
                            try {
                                numericalValue = Double.parseDouble(dataLines.get(0));
                            } catch (NumberFormatException nfe2) {
                                numeric = false;
                            }
                        }
                    } else {
                        numeric = false;
                    }
                    String headerName = dataHeader.trim();
                    moleculeDataHeader.add(headerName);

                    if (numeric) {
                        moleculeData.add(numericalValue);
                    } else {
                        // Multi-line values are combined with a single space separator, for
                        // example lines "a" and "b" give "a b".
                        StringJoiner sj = new StringJoiner(" ");
                        for (String s : dataLines) {
                            sj.append(s);
                        }
                        moleculeData.add(sj.toString());
                    }
                } else { // Append data
                    dataLines.add(currentLine);
                }
                break;
            default:
                Logger.dev("Unknown record. We should not reach here...");
        }
    }

    private void resetState() {
        // Fresh lists are created rather than cleared, because atoms, bonds and moleculeData were
        // handed to the ligand that was just built. Counters and names that span records are left
        // untouched.
        currentLigand = new Ligand();
        atoms = new ArrayList<Atom>();
        bonds = new ArrayList<Bond>();
        moleculeData = new ArrayList<Object>();
        moleculeDataHeader = new ArrayList<String>();
        atomCount = 0;
        bondCount = 0;
        sTexts = 0;
        foundAtoms = 0;
        foundBonds = 0;
        foundsTexts = 0;
        moleculeName = "";
        dimension = "";
        currentMoleculeWarnings.getIssues().clear();
    }

    private void createLigand() {
        // Parsing done, now create ligand
        if (atoms.isEmpty()) {
            // An empty atom list with foundAtoms above 0 means every atom line was rejected, which
            // is worth a warning. A skipped or empty record resets silently, and its per-record
            // warnings are discarded.
            if (foundAtoms > 0) {
                String warning = "Ignoring molecule with invalid or non-supported atom elements";
                warnings.add(new Issue(CONFORMATION_ERROR, warning).setLocation(getLocation()));
            }
            resetState();
            return;
        }
        // Rejected when the header says 2D, or when the bonds indicate a flat conformation. The
        // bond check is skipped for bond-free molecules.
        if (dimension.equalsIgnoreCase("2D") || (!bonds.isEmpty() && isMoleculeConformation2d(bonds))) {
            String warning = "Ignoring 2D molecule";
            warnings.add(new Issue(CONFORMATION_ERROR, warning).setLocation(getLocation()));
            resetState();
            return;
        }
        if (moleculeName.isEmpty()) {
            // Pre-increment, so the first unnamed record becomes "Ligand 1". The counter only
            // advances for records that reach this point.
            moleculeName = "Ligand " + ++namingIndex;
        }
        currentLigand.setName(moleculeName, false);
        currentLigand.setAtoms(atoms);
        if (!bonds.isEmpty()) {
            currentLigand.setBonds(bonds);
        }

        // Must run before moleculesCreated is incremented, because a count of 0 is how the first
        // molecule's columns become the reference. It may also add a mismatch warning that the
        // transfer loop below then moves to warnings.
        MoleculeData md = createValidMoleculeData();

        currentLigand.setMoleculeData(md);

        bufferProject.addLigand(currentLigand);
        moleculesCreated++;

        // Transfer warnings to the official issue list
        for (Issue w : currentMoleculeWarnings.getIssues()) {
            warnings.add(w);
        }
        checkForClashingAtoms(currentLigand);
        resetState();
        // Flushes in batches so that buffered molecules are prepared and handed over during long
        // files instead of only at the end.
        if (bufferProject.getMolecules().size() >= 5000) {
            prepareMolecules();
            copyToImportTarget();
        }
        // This limit is applied after bad molecules are skipped
        if (maxMoleculesToImport > 0 && moleculesCreated >= maxMoleculesToImport) {
            String warning = String.format("Max number of molecules limit reached. Imported first %s molecules.", moleculesCreated);
            warnings.add(new Issue(SDF_IMPORT_ERROR, warning), true);
            stopParsing = true;
        }
    }

    private MoleculeData createValidMoleculeData() {

        // Create a valid moleculedata object:
        // Unique columnnames an no reserved names
        Set<String> namesUsed = new LinkedHashSet<>();

        // Renames reserved and repeated names with a shared numeric suffix. Example: "ID", "ID",
        // "ID" becomes "ID", "ID-1", "ID-2". Each header adds exactly one new name, so the result
        // stays aligned with moleculeData.
        for (String columnName : moleculeDataHeader) {
            int index = 1;
            String baseName = columnName;
            while (MoleculeTableModelHelper.RESERVED_COLUMN_NAMES.contains(columnName)) {
                columnName = baseName + "-" + index++;
            }
            while (namesUsed.contains(columnName)) {
                columnName = baseName + "-" + index++;
            }
            namesUsed.add(columnName);
        }

        List<String> dataHeader = new ArrayList<>(namesUsed);

        // The first created molecule fixes the column list for the whole import.
        if (moleculesCreated == 0) {
            dataHeadersParsed = dataHeader;
            return new MoleculeData(moleculeData, new DataHeader(dataHeader));
        }

        // The comparison is order-sensitive. The same names in a different order also take this
        // path; the values are reordered, and a warning is added with no counts appended.
        if (!dataHeader.equals(dataHeadersParsed)) {
            // The current molecule does not have the same data entries as the previous molecules
            // Adjust by padding with missing metadata
            Map<String, Object> headerToMetaData = new HashMap<>();
            for (int i = 0; i < dataHeader.size(); i++) {
                headerToMetaData.put(dataHeader.get(i), moleculeData.get(i));
            }

            // Follows the first molecule's column order, using null for columns this record lacks.
            // Columns not in that list are dropped.
            List<Object> metaDataPadded = new ArrayList<>();
            int paddedEntries = 0;
            for (String s : dataHeadersParsed) {
                if (headerToMetaData.containsKey(s)) {
                    metaDataPadded.add(headerToMetaData.get(s));
                } else {
                    metaDataPadded.add(null);
                    ++paddedEntries;
                }
            }
            
            String warning = "SDF data headers did not match the first molecule entry in the file.";
            if(paddedEntries > 0) {
                warning += " " + paddedEntries + " " 
                        + StringTools.getCountedForm(paddedEntries, "header") 
                        + " missing compared to first molecule entry.";
            }
            // Example: first columns A, B, C and current B, D pad A and C (2) and give |3 - 2 - 2|
            // = 1 ignored, namely D. If the first molecule had no data, every later column is
            // ignored.
            int ignoredEntries = Math.abs(dataHeadersParsed.size() - moleculeDataHeader.size() - paddedEntries);
            if(ignoredEntries > 0) {
                warning += " Ignored " + ignoredEntries + " data " + StringTools.getCountedForm(ignoredEntries, "header") + " not part of first molecule entry.";
            }
            currentMoleculeWarnings.add(new MoleculeIssue(SDF_IMPORT_ERROR, warning).setLocation(getLocation()).setMolecule(currentLigand));
            return new MoleculeData(metaDataPadded, new DataHeader(dataHeadersParsed));
        } else {
            return new MoleculeData(moleculeData, new DataHeader(dataHeader));
        }
    }

    /**
     * Parses an int from a SDF String.
     *
     * @param begin The begin index of the substring.
     * @param length The length of the substring.
     * @param record A description of the parsed substring (for example "Atom
     * Count"). Only used if a parse error occurs.
     *
     * @return The parsed integer (or zero if a parse error occured).
     */
    int parseInteger(int begin, int length, String record) {
        // Fixed-width field read from currentLine. A line too short for the range leaves s empty
        // in the warning, and any failure returns 0, which callers treat as missing.
        int i = 0;
        String s = "";
        try {
            s = currentLine.substring(begin, begin + length).trim();
            i = Integer.parseInt(s);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            String warning = String.format("In %s record: expected integer record "
                            + "at pos %d-%d, found '%s'",
                    record,
                    begin,
                    begin + length,
                    s
            );
            // Added straight to warnings, not to the per-record list, so it is kept even if the
            // record is later rejected.
            warnings.add(new Issue(PARSE_ERROR, warning)
                    .setLocation(getLocation()));
        }
        return i;
    }

    double parseDouble(int begin, int length, String record) {
        // Same contract as parseInteger, returning 0.0 on failure; coordinates that cannot be read
        // therefore land at 0.
        double d = 0;
        String s = "";
        try {
            s = currentLine.substring(begin, begin + length).trim();
            d = Double.parseDouble(s);
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            String warning = String.format("In %s record: expected double record "
                            + "at pos %d-%d, found '%s'",
                    record,
                    begin,
                    begin + length,
                    s
            );
            warnings.add(new Issue(PARSE_ERROR, warning)
                    .setLocation(getLocation()));
        }
        return d;
    }

    String parseString(int begin, int length, String record) {
        // Unlike the numeric parsers, this reads from the string passed in. A range past its end
        // returns an empty string and adds a warning quoting that whole string.
        String s = "";
        try {
            s = record.substring(begin, begin + length).trim();
        } catch (StringIndexOutOfBoundsException e) {
            String warning = String.format("In %s record: expected a string value, "
                            + "found '%s'",
                    record,
                    s
            );
            warnings.add(new Issue(PARSE_ERROR, warning)
                    .setLocation(getLocation()));
        }
        return s;
    }
}
