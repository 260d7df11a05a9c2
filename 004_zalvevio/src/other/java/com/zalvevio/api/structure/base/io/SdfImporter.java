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

public class SdfImporter extends AbstractImporter
{
	private static final String CONFORMATION_ERROR = "Conformation error";
	private static final String PARSE_ERROR = "Parse error";
	private static final String SUSPICIOUS_BOND = "Suspicious bond";
	private static final String HEADER_ERROR = "Header error";
	private static final String SDF_IMPORT_ERROR = "SDF import";
	
	/**
	 * Captures a data header name between angle brackets, e.g. "<MW>".
	 */
	private static final Pattern BRACKET_PATTERN = Pattern.compile("<(.*)>");
	private static final Pattern DT_PATTERN = Pattern.compile("DT(\\d*)");
	
    //////////////////////////////////////////////////////////////////////////
    //                                STATE                                 //
    //////////////////////////////////////////////////////////////////////////

    // The current ligand-instance
    private Ligand currentLigand = new Ligand();

    // State variable. Collect atoms per molecule and add to ligand.
    private List<Atom> atoms = new ArrayList<Atom>();

    // State variable. All bonds per molecule.
    private List<Bond> bonds = new ArrayList<Bond>();

    //warnings specific to one molecule
    //release warnings when the molecule is added
    private IssueList currentMoleculeWarnings = new IssueList();

    // State variable. No. of molecules found...
    private int moleculesParsed = 0;

    // State variable. Molecule name.
    private String moleculeName;

    // State variable. 2D/3D
    private String dimension = "";

    // used for naming molecules...
    private int namingIndex = 0;

    // set to stop parsing
    private boolean stopParsing = false;

    // state variables
    enum State
    {
        HEADER_LINE1, HEADER_LINE2, HEADER_LINE3, COUNTS_LINE, ATOM_BLOCK, BOND_BLOCK, CONTINUE_TO_NEXT_MOLECULE, OPTIONAL_DATA_HEADER, STEXT, PROPERTIES, DATA
    };
    private State currentState;

    private String sdfVersion = "";

    // State variable. Number of atom entries for this molecule entry
    private int atomCount;

    // State variable. Number of bonds entries for this molecule entry
    private int bondCount;

    // State variable. Number of STexts entries for this molecule entry
    private int sTexts;

    // State variables. No of atoms, bonds and stext found.
    private int foundAtoms = 0;
    private int foundBonds = 0;
    private int foundsTexts = 0;

    // Extra State variables for extended sdf format
    private String dataHeader;
    private List<String> dataLines = new ArrayList<String>();

    private List<Object> moleculeData = new ArrayList<Object>();
    private List<String> moleculeDataHeader = new ArrayList<String>();
    //headers from the first molecule (disregard the headers of all other molecules)
    private List<String> dataHeadersParsed = new ArrayList<String>();
    /**
     * Counts ligands actually added across the whole file. It drives the header template and the
     * import limit.
     */
    private int moleculesCreated = 0;

    // subset importing if present and greater than zero
    private int subsetSelectionFromIndex;
    private int subsetSelectionToIndex;

    //////////////////////////////////////////////////////////////////////////
    //                            CONSTRUCTOR(S)                            //
    //////////////////////////////////////////////////////////////////////////

    public SdfImporter(ImportTarget receiver)
    {
        super(receiver);
    }

    //////////////////////////////////////////////////////////////////////////
    //                                METHODS                               //
    //////////////////////////////////////////////////////////////////////////

    public void setSubsetSelectionIndices(int from, int to)
    {
        this.subsetSelectionFromIndex = from;
        this.subsetSelectionToIndex = to;
    }

    @Override
	public void readLine()
    {
        super.readLine();
        // A null line ends the file. The parse loop checks stopParsing right after readLine, so
        // parseLine never sees null.
        if (currentLine == null)
        {
            stopParsing = true;
        }
    }

    private void prepareMolecules() {
        for (Molecule mol : bufferProject.getMolecules()) {
            new MoleculePreparation().prepareFrom(MoleculePreparation.ImportType.SDF, mol, warnings);
        }
    }

    @Override
    protected void parse()
    {
        currentState = State.HEADER_LINE1;
        readLine();

        while (!inError && !stopParsing)
        {
        	parseLine();
            readLine();
        }

        // Builds the last record when the file does not end with "$$$$". After a trailing "$$$$"
        // the atom list is already empty.
        createLigand();
        
        // Preparation runs before the hand-over, on every molecule still in the buffer.
        prepareMolecules();
        
        copyToImportTarget();
    }

    private void parseLine()
    {
        if (currentLine.startsWith("$$$$"))
        {
            // Only these two states expect the end-of-record marker. Any other state jumps back to
            // the header without calling createLigand.
            if (currentState == State.CONTINUE_TO_NEXT_MOLECULE || currentState == State.OPTIONAL_DATA_HEADER)
            {
                //handled in the switch below
            }
            else
            {
                // End of record found before the molecule entry was complete.
                Logger.dev("Unexpected end of record ($$$$) found in line " + lineNumber + ". Skipping entry.");
                currentState = State.HEADER_LINE1;
                return;
            }
        }

        switch (currentState)
        {
            case HEADER_LINE1:
            {
                moleculesParsed++;

                // Check for subset importing...
                if ((subsetSelectionFromIndex > 0))
                {
                    if (moleculesParsed < subsetSelectionFromIndex)
                    {
                        // Skipped records wait for "$$$$". createLigand then finds no atoms and
                        // foundAtoms at 0, so it resets without a warning.
                        currentState = State.CONTINUE_TO_NEXT_MOLECULE;
                        return;
                    }

                    if (moleculesParsed > subsetSelectionToIndex)
                    {
                        stopParsing = true;
                        return;
                    }
                }

                moleculeName = currentLine.trim();
                currentState = State.HEADER_LINE2;
                break;
            }
            case HEADER_LINE2:
            {
                // Columns 20-21 of the program line hold the dimension code such as "3D". A
                // shorter line leaves dimension as reset to "".
                if (currentLine.length() >= 22)
                {
                    dimension = currentLine.substring(20, 22).trim();
                }
                currentState = State.HEADER_LINE3;
                break;
            }
            case HEADER_LINE3:
            {
                currentState = State.COUNTS_LINE;
                break;
            }
            case COUNTS_LINE:
            {
                // Fixed-width fields: atoms in columns 0-2, bonds in 3-5, STEXT lines in 15-17.
                atomCount = parseInteger(0, 3, "Atom Count");
                bondCount = parseInteger(3, 3, "Bond Count");
                sTexts = parseInteger(15, 3, "STexts Count");

                // parseInteger yields 0 for a missing or unreadable field. This sets stopParsing,
                // so no later record in the file is read either.
                if (atomCount == 0)
                {
                    String warnMsg = "Error in Counts Line. Ignoring compound since number of atoms cannot be parsed.";
                    warnings.add(new Issue(HEADER_ERROR, warnMsg).setLocation(getLocation()));
                    stopParsing = true;
                    return;
                }
                
                // The counts line keeps the version in columns 34-38, e.g. "V2000". sdfVersion is
                // not reset per molecule, so a short counts line keeps the previous value.
                if (currentLine.length() >= 39) { 
                    sdfVersion = currentLine.substring(34,39);
                }
                
                if (sdfVersion.equalsIgnoreCase("v3000")) {
                    String warnMsg = String.format("SDF version: %s not supported. Cannot parse file.", sdfVersion);
                    warnings.add(new Issue(HEADER_ERROR, warnMsg).setLocation(getLocation()));
                    Logger.dev(warnMsg);
                    stopParsing = true;
                    return;
                }

                currentState = State.ATOM_BLOCK;
                break;
            }
            case ATOM_BLOCK:
            {
                if (atomCount == 0)
                {
                    // no need to break; fall into the next case
                }
                else
                {
                    // The count advances before the filters below, so rejected atom lines still
                    // use up the atom block and the state moves on after exactly atomCount lines.
                    foundAtoms++;
                    if (foundAtoms == atomCount)
                    {
                        if (bondCount == 0)
                        {
                            currentState = State.STEXT;
                        }
                        else
                        {
                            currentState = State.BOND_BLOCK;
                        }
                    }

                    // The atom symbol sits in columns 31-33. A short line gives "", which ends up
                    // as an unknown element below.
                    String at = parseString(31, 3, currentLine);
                    
                    // check for lone pair entry
                    if(at.toLowerCase().contains("lp")) {
                        String msg = "Ignoring lone pair atom (lp)";
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, msg).setLocation(getLocation()));
                        Logger.dev(msg);
                        return;
                    }
                    
                    //check for markush or unknown atom types and ignore them
                    if (at.equalsIgnoreCase("L") || at.equalsIgnoreCase("A") || at.equalsIgnoreCase("Q")) {
                        String msg = "Ignoring specific SDF/Mol atom type: " + at;
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, msg).setLocation(getLocation()));
                        Logger.dev(msg);
                        return;
                    }

                    // check for dummy atom entries
                    if (at.contains("*")) {
                        String msg = "Ignoring 'dummy' atom (*)";
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, msg).setLocation(getLocation()));
                        Logger.dev(msg);
                        return;
                    }

                    // Three coordinates of 10 characters each

                    double x = parseDouble(0, 10, "Atom X Coord");
                    double y = parseDouble(10, 10, "Atom Y Coord");
                    double z = parseDouble(20, 10, "Atom Z Coord");

                    Atom a = new Atom(new Vector3(x, y, z));
                    final Element element = Element.fromString(at);
                    
                    if (element == Element.UNKNOWN) {
                        String msg = "Ignoring unknown atom with atom type: " + at;
                        
                        //an empty atom type is reported as unknown element as well
                        if (at.trim().isEmpty()) {
                            msg = "Ignoring atom with no atom type specified";
                        }
                        
                        currentMoleculeWarnings.add(new Issue(PARSE_ERROR, msg).setLocation(getLocation()));
                        Logger.dev(msg);
                        return;
                    } else {
                        BasicAtomType basicAtomType = BasicAtomType.getInstance(element,
                                BasicAtomType.HybridizationType.UNDEFINED, BasicAtomType.Aromaticity.UNDEFINED,
                                0.0, BasicAtomType.HydrogenBondType.UNDEFINED);
                                a.setBasicType(basicAtomType);
                    }
                    
                    atoms.add(a);
                    break;
                }
            }
            case BOND_BLOCK:
            {
                if (bondCount == 0)
                {
                    // no need to break. Fall into the next case
                }
                else
                {
                    foundBonds++;
                    if (foundBonds == bondCount)
                    {
                        currentState = State.STEXT;
                    }

                    int f = parseInteger(0, 3, "Bond 'from'-index");
                    int t = parseInteger(3, 3, "Bond 'to'-index");
                    int bt = parseInteger(6, 3, "Bond 'type'");

                    // Atom indices are 1-based positions in atoms. 0 is also what parseInteger
                    // returns for an unreadable field, so it is rejected here before atoms.get(f -
                    // 1).
                    if (f > atoms.size() || f == 0 || t > atoms.size() || t == 0)
                    {
                        String fromStr = safeSubString(currentLine, 0, 3);
                        String toStr = safeSubString(currentLine, 3, 6);
                        String warnMsg = "Did not find atom entries for bond: " + fromStr + " to " + toStr;
                        currentMoleculeWarnings.add(new Issue(SUSPICIOUS_BOND, warnMsg).setLocation(getLocation()));
                        break;
                    }

                    // Bond types 1-4 are mapped directly. Any other value, including an unreadable
                    // 0, becomes SINGLE with a warning.
                    Bond.BondType bondType = Bond.BondType.UNDEFINED;
                    if (bt == 1)
                    {
                        bondType = Bond.BondType.SINGLE;
                    }
                    else if (bt == 2)
                    {
                        bondType = Bond.BondType.DOUBLE;
                    }
                    else if (bt == 3)
                    {
                        bondType = Bond.BondType.TRIPLE;
                    }
                    else if (bt == 4)
                    {
                        bondType = Bond.BondType.DELOCALIZED;
                    }
                    else
                    {
                        // add warning + log about unsupported type
                        String bondTypeStr = safeSubString(currentLine, 6, 9);
                        String warnMsg = "Bond type not supported (type: " + bondTypeStr + " from: " + f + " to " + t + "). Setting bond order to Single.";
                        currentMoleculeWarnings.add(new Issue(SUSPICIOUS_BOND, warnMsg).setLocation(getLocation()));
                        Logger.dev(warnMsg);
                        bondType = Bond.BondType.SINGLE;
                    }

                    Bond b = new Bond(atoms.get(f - 1), atoms.get(t - 1), bondType);

                    // Checking for unrealistic bond length and ignoring these.
                    if (b.length() >= 4) {
                        String warnMsg = "Ignoring bond with unrealistic bond length: " + String.valueOf(b.length());
                        currentMoleculeWarnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warnMsg).setLocation("[" + currentFile + ":" + lineNumber + "]").addAtom(atoms.get(f - 1)).addAtom(atoms.get(t - 1)).setMolecule(currentLigand));
                        return;
                    } else {
                        // Testing for suspicious bond length.
                        boolean suspiciousBond = ImportPreparation.isSuspiciousBondLength(b);
                        if (suspiciousBond)
                        {
                            // Adding bond length to message.
                            String warnMsg = String.format("Suspicious bond length. Length: %.2f. Expected: %.2f.", b.length(), b.getEstimatedCovalentDistance());
                            try
                            {
                                currentMoleculeWarnings.add(new MoleculeIssue(SUSPICIOUS_BOND, warnMsg).addAtom(atoms.get(f - 1)).addAtom(atoms.get(t - 1)).setLocation("[" + currentFile + ":" + lineNumber + "]").setMolecule(currentLigand));
                                if (Logger.isEnabledDebugData()) { Logger.addDebugData(b, "SDF/Mol bond (Suspicious)" + " [" + lineNumber + "]"); }
                            }
                            catch (Exception e) { throw e; }
                        }
                        else
                        {
                            try
                            {
                                // Adding Debug info
                                // Check if debug data is needed/enabled.
                                if (Logger.isEnabledDebugData()) { Logger.addDebugData(b, "SDF/Mol bond" + " [" + lineNumber + "]"); }
                            }
                            catch (Exception e) { throw e; }
                        }
                    }

                    bonds.add(b);
                    //bond is not added to molecule at this point. its done in createLigand()
                    break;
                }
            }
            case STEXT:
            {
                // Each line reaching here counts as one STEXT line. With sTexts of 2, two lines
                // are consumed. With sTexts of 0, the state switches at once and the same line
                // falls through to the properties check.
                foundsTexts++;
                if (foundsTexts >= sTexts)
                {
                    currentState = State.PROPERTIES;
                }
                if (sTexts != 0)
                {
                    break;
                }
                // no need to break - fall into next case
            }
            case PROPERTIES:
            {
                // we should find the "M  END" line somewhere here..
                // should not automatically take this as the line we are
                // looking for since this could be a comment in some case.

                // Now at this point we can expect additional data to be added
                // in a series of blocks starting with: ">"
                if (currentLine.trim().toUpperCase(Locale.ENGLISH).startsWith("M  END"))
                {
                    currentState = State.OPTIONAL_DATA_HEADER;
                    break;
                }

                // no need to break here, fall into next case
            }
            case OPTIONAL_DATA_HEADER:
            {
                if (currentLine.startsWith(">"))
                {
                    // New data block covering the optional data block.

                    // Get header for block (in case this is a extended sdf).
                    // example of header line: >  <second xa property>

                    dataHeader = currentLine; // removing lead > is done effectively with this sub reg.exp

                    // Some Data headers contain <data header>
                    // while others only have a DT + num.
                    // Get DT + num if present first then replace otherwise
                    Matcher matcher = BRACKET_PATTERN.matcher(dataHeader);
                    // The match is greedy from the first '<' to the last '>', so ">  <MW>" gives
                    // "MW" but "> <a> <b>" gives "a> <b".
                    if (matcher.find())
                    {
                        dataHeader = dataHeader.substring(matcher.start() + 1, matcher.end() - 1);
                    }
                    else
                    {

                        Matcher dtMatcher = DT_PATTERN.matcher(dataHeader);
                        if (dtMatcher.find())
                        {
                            // Used when there are no angle brackets, e.g. ">  DT12" gives "DT12".
                            dataHeader = dtMatcher.group();// get a DT + num  - if it exists
                        }
                        else
                        {
                            // Replace the > character
                            dataHeader = dataHeader.replace(">", "");
                        }
                    }

                    // remove surrounding whitespace
                    dataHeader = dataHeader.trim();

                    // clear data buffer
                    dataLines.clear();

                    // Get the next lines until we find an empty one
                    currentState = State.DATA;
                    break;
                }
                // no need to break here, fall into next case
            }
            // Lines other than "$$$$" and data headers are ignored here until the record ends.
            case CONTINUE_TO_NEXT_MOLECULE:
            {
                // end of record: build the molecule and start on the next one
                if (currentLine.startsWith("$$$$"))
                {
                    createLigand();
                    currentState = State.HEADER_LINE1;
                }
                break;
            }
            case DATA:
            {
                // an empty line ends the data block
                if (currentLine.trim().isEmpty())
                {
                    currentState = State.OPTIONAL_DATA_HEADER;

                    //Try to parse data as number; if not possible -> use the data as it is.
                    //Now almost ready for end-of-data block. Build up the molecule
                    //data compilations again.
                    boolean parsed = false;
                    Number val = null;
                    // Only a single-line value is tried as a number. "42" becomes Integer 42. "
                    // 42" fails parseInt but Double.parseDouble trims it to 42.0. "1e3" becomes
                    // 1000.0.
                    if (dataLines.size() == 1) {
                        try {
                            val = Integer.parseInt(dataLines.get(0));
                            parsed = true;
                        } catch (NumberFormatException ex) {
                            try {
                                val = Double.parseDouble(dataLines.get(0));
                                parsed = true;
                            } catch (NumberFormatException ex2) {
                                //keep the data as text
                            }
                        }
                    }

                    //remove any useless whitespace from the header
                    dataHeader = dataHeader.trim();
                    // The header and its value are appended together, keeping the two lists
                    // parallel.
                    moleculeDataHeader.add(dataHeader);

                    if (parsed) {
                        moleculeData.add(val);
                    } else {
                        // A multi-line value is joined with single spaces and stored as text.
                        StringJoiner joiner = new StringJoiner(" ");
                        for (String s : dataLines) {
                            joiner.append(s);
                        }
                        moleculeData.add(joiner.toString());
                    }
                }
                else
                {
                    dataLines.add(currentLine);
                }
                break;
            }
            default:
            {
                Logger.dev("Unknown record. We should not reach here...");
                break;
            }
        }
    }

    /**
     * Clears everything collected for one record. sdfVersion, dataHeader and dataLines are left
     * alone. dataLines is cleared at each data header.
     */
    private void resetState()
    {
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
        // Cleared in place after createLigand has copied the issues to warnings. Dropped records
        // lose their per-molecule warnings here.
        currentMoleculeWarnings.getIssues().clear();
    }

    private void createLigand()
    {
        // With no atoms kept but atom lines seen, every atom line was rejected. With foundAtoms at
        // 0 nothing was read, e.g. a skipped subset record or the call after a final "$$$$".
        if (atoms.isEmpty())
        {
            if (foundAtoms > 0)
            {
                String warnMsg = "Ignoring molecule with invalid or non-supported atom elements";
                warnings.add(new Issue(CONFORMATION_ERROR, warnMsg).setLocation(getLocation()));
            }

            resetState();
            return;
        }

        // Check for 2D conformation and ignore such molecules.
        if (dimension.equalsIgnoreCase("2D") || (!bonds.isEmpty() && isMoleculeConformation2d(bonds))) {
            // Ignoring 2D compounds.
            warnings.add(new Issue(CONFORMATION_ERROR, "Ignoring 2D molecule").setLocation(getLocation()));
            resetState();
            return;
        }

        if (moleculeName.isEmpty())
        {
            // Only unnamed molecules use namingIndex, giving "Ligand 1", "Ligand 2" and so on.
            moleculeName = "Ligand " + (++namingIndex);
        }

        currentLigand.setName(moleculeName, false);
        currentLigand.setAtoms(atoms);
        if (!bonds.isEmpty()) {
            currentLigand.setBonds(bonds);
        }
        
        // This must run before moleculesCreated is incremented, because a count of 0 is what marks
        // the first molecule whose headers become the template.
        MoleculeData data = createValidMoleculeData();
        currentLigand.setMoleculeData(data);
        bufferProject.addLigand(currentLigand);
        moleculesCreated++;

        // Copied after createValidMoleculeData because a header-mismatch issue may have been added
        // to currentMoleculeWarnings there.
        for (Issue i : currentMoleculeWarnings.getIssues()) {
            warnings.add(i);

        }
        
        // Check molecule for clashing atoms.
        checkForClashingAtoms(currentLigand);
        
        resetState();

        // The buffer is prepared and handed over every time it holds 5000 molecules, not only at
        // the end of the file.
        if (bufferProject.getMolecules().size() >= 5000) {
            prepareMolecules();
            copyToImportTarget();
        }
        
        // Check created molecule count does not exceed max molecules to import.
        if (maxMoleculesToImport > 0 && moleculesCreated >= maxMoleculesToImport) {
            String msg = String.format(
                    "Max number of molecules limit reached. Imported first %s molecules.", moleculesCreated);
            warnings.add(new Issue(SDF_IMPORT_ERROR, msg), true);
            stopParsing = true;
        }
    }
    
    private MoleculeData createValidMoleculeData() {
        // Set to ensure uniqueness while keeping the header order
        Set<String> uniqueDataHeaders = new LinkedHashSet<>();
        // Each header yields exactly one new set entry, so dataHeaders index i still pairs with
        // moleculeData index i.
        for (String header : moleculeDataHeader) {
            String newHeader = header;
            int num = 1;
            
            boolean isReserved = true;
            while(isReserved) {
                if (MoleculeTableModelHelper.RESERVED_COLUMN_NAMES.contains(newHeader)) {
                    // A reserved column name gets a numeric suffix, e.g. a reserved "Name" becomes
                    // "Name-1", or "Name-2" if "Name-1" is reserved too.
                    newHeader = header + "-" + num++;
                } else {
                    isReserved = false;
                }
            }

            // Ensure header names are unique.
            while (uniqueDataHeaders.contains(newHeader)) {
                newHeader = header + "-" + num++;
            }
            
            uniqueDataHeaders.add(newHeader);
        }
        
        List<String> dataHeaders = new ArrayList<>(uniqueDataHeaders);
        // The first molecule actually added fixes the header layout for the whole file, even
        // across 5000-molecule flushes; records skipped as empty or 2D never set it.
        if (moleculesCreated == 0) {
            dataHeadersParsed = dataHeaders;
            return new MoleculeData(moleculeData, new DataHeader(dataHeaders));
        }
        
        // Check if all molecules have same data headers.
        boolean dataHeadersMatch = dataHeaders.equals(dataHeadersParsed);
        // Later molecules are reordered into the first molecule's header order: absent headers get
        // null and extra headers are dropped.
        if (!dataHeadersMatch) {
            // Initialize map with all data
            Map<String, Object> moleculesDataMap = new HashMap<>();
            for (int i = 0; i < dataHeaders.size(); i++) {
                moleculesDataMap.put(dataHeaders.get(i), moleculeData.get(i));
            }
            
            List<Object> data = new ArrayList<>();
            int missingData = 0;
            for (String parsedHeader : dataHeadersParsed) {
                // dataHeadersParsed are unique
                if (moleculesDataMap.containsKey(parsedHeader)) {
                    // Get data for corresponding header
                    Object value = moleculesDataMap.get(parsedHeader);
                    data.add(value);
                } else { // If current molecules does not have the parsed header value, instead set to null. 
                    data.add(null);
                    missingData += 1;
                }
            }
            
            // Add issue to notify user
            String msg = "SDF data headers did not match the first molecule entry in the file.";
            
            if (missingData > 0) {
                msg += " " + missingData + " " + StringTools.getCountedForm(missingData, "header") + " missing compared to first molecule entry.";
            }
            
            // Checking for extra data that will be ignored.
            int skippedParsedData = Math.abs(dataHeadersParsed.size()-moleculeDataHeader.size()-missingData);
            if (skippedParsedData > 0) {
                msg += " Ignored " + skippedParsedData + " data " + StringTools.getCountedForm(skippedParsedData, "header") + " not part of first molecule entry.";
            }
            
            currentMoleculeWarnings.add(new MoleculeIssue(SDF_IMPORT_ERROR, msg).setLocation(getLocation()).setMolecule(currentLigand));
            return new MoleculeData(data, new DataHeader(dataHeadersParsed));
        }
        
        return new MoleculeData(moleculeData, new DataHeader(dataHeaders));
    }

    /**
     * Reads the fixed-width field at start..start+length-1. A short line or non-numeric text adds
     * a parse warning and returns 0.
     */
    int parseInteger(int start, int length, String description)
    {
        int retVal = 0;
        String text = "";
        try
        {
            text = currentLine.substring(start, start + length).trim();
            retVal = Integer.parseInt(text);
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException e)
        {
            String msg = String.format("In %s record: expected integer record at pos %d-%d, found '%s'", description, start, start + length, text);
            warnings.add(new Issue(PARSE_ERROR, msg).setLocation(getLocation()));
        }

        return retVal;
    }

    /**
     * Returns 0.0 with a parse warning when the field is missing or not a number, so an unreadable
     * coordinate becomes 0.0.
     */
    double parseDouble(int start, int length, String description)
    {
        double retVal = 0;
        String text = "";
        try
        {
            text = currentLine.substring(start, start + length).trim();
            retVal = Double.parseDouble(text);
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException e)
        {
            String msg = String.format("In %s record: expected double record at pos %d-%d, found '%s'", description, start, start + length, text);
            warnings.add(new Issue(PARSE_ERROR, msg).setLocation(getLocation()));
        }

        return retVal;
    }

    /**
     * Returns "" when input is too short for the field.
     */
    String parseString(int start, int length, String input)
    {
        String retVal = "";
        try
        {
            retVal = input.substring(start, start + length).trim();
        }
        catch (StringIndexOutOfBoundsException e)
        {
            String msg = String.format("In %s record: expected a string value, found '%s'", input, retVal);
            warnings.add(new Issue(PARSE_ERROR, msg).setLocation(getLocation()));
        }
        
        return retVal;
    }

}
