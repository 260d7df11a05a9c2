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
import com.zalvevio.api.structure.base.datatypes.ProjectItemGroup;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.io.AbstractImporter;
import com.zalvevio.api.structure.base.io.ImportPreparation;
import com.zalvevio.api.structure.base.io.ImportTarget;
import com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.Existence;
import com.zalvevio.api.structure.base.io.pdb.PdbImporterUtils.StringType;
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

/**
 * This is the PDB importer tasked with reading Protein Data Bank files.
 * <p>
 * Readers should be aware that proper parsing of the PDB format is very complex
 * and actually impossible to get completely right partly because of ambiguities
 * inherent in the format, partly because of incomplete specifications, and
 * partly because some programs that produce PDB files generate files that are
 * simply not following the PDB standard (e.g. using TAB signs or plain content
 * outside of line lengths of 81 characters, which may partly include file header stuff).
 * <p>
 * Therefore, many things that could potentially be ambiguous and is not
 * explicitly allowed by the PDB (as of 3.0) guidelines result in warnings. It
 * may be critical to check the warnings from your own workflow to check the
 * consistency.
 * <p>
 * Throughout this implementation, any known quirks in the handling (sometimes as a safety
 * precaution in cases where it wouldn't be problematic according to the standard)
 * has been delegated to the package <tt>pdb</tt>. This should cover
 * the main interest, leaving this class to a somewhat higher level of the parse.
 * <p>
 * Notable implementation details:
 * <ul>
 *     <li>ANISOU is used in the starndard to report anisotropic B-factors,
 *     however this involves only few atoms, so we skip them.</li>
 * </ul>
 */

public final class PdbImporter extends AbstractImporter {


    /**
     * Determines which version of pdb records are found in the file. This
     * follows a decimal scale for format version numbers (e.g. 220 for
     * version 2.20.
     */
    private int pdbVersion;

    /**
     * Resolution as reported by REMARK 2 RESOLUTION.
     */
    private double resolution = Double.NaN;

    /**
     * R-Value as reported by REMARK 3 R VALUE.
     */
    private double rValue = Double.NaN;

    /**
     * R-Value Free as reported by REMARK 3 FREE R VALUE.
     */
    private double rValueFree = Double.NaN;


    /**
     * Parsed deposition date from cols 51-59 of the HEADER record, e.g. 22-MAR-06.
     */
    private String depositDate;

    /**
     * String flags a particular melecule and organism type. MANDATORY;
     * always 4 characters in length.
     */
    private String idCode = "Noname";


    /**
     * Parsed the REMARK 3 lines to store the resolution and R-Value.
     */
    private static final Pattern VERSION_PATTERN
            = Pattern.compile( ".*COMPLIES WITH FORMAT V\\. (\\d)\\.(\\d+).*" );
    /**
     * Matched against the whole line, e.g. "REMARK   2 RESOLUTION.    2.10 ANGSTROMS." gives group
     * 1 "2.10". A line reading NOT APPLICABLE does not match and leaves resolution as NaN.
     */
    private static final Pattern RESOLUTION_PATTERN
            = Pattern.compile( "REMARK\\s+2\\s+RESOLUTION\\.\\s+(\\d+.\\d+).*" );
    /**
     * Accepts "(WORKING SET)" and "(WORKING + TEST SET)", each with an optional ", NO CUTOFF". For
     * example "REMARK   3   R VALUE            (WORKING SET) : 0.198" gives 0.198.
     */
    private static final Pattern R_VALUE_PATTERN
            = Pattern.compile("REMARK\\s+3\\s+R\\s+VALUE\\s+\\(WORKING\\s*(?:\\+\\s*TEST)?\\s*SET(?:\\s*,\\s*NO\\s+CUTOFF)?\\)\\s+:\\s+(\\d.\\d+).*" );
    private static final Pattern R_VALUE_FREE_PATTERN
            = Pattern.compile( "REMARK\\s+3\\s+FREE\\s+R\\s+VALUE\\s+(?:\\(NO\\s+CUTOFF\\))?\\s+:\\s+(\\d.\\d+).*");


    /**
     * If set to true, we skip parsing atoms, so that we skip creating the
     * molecule data structures. This is used in case too many molecules are
     * encountered, and maxMoleculesToImport is exceeded.
     */
    private boolean skipParsingAtoms;
    private int maxNumberOfModelsToImport = Integer.MAX_VALUE;

    /**
     * Whether a record is read as a single line or as consecutive lines of the same record type.
     */
    private enum Span {
        SINGLE_LINE,
        MULTI_LINE
    }

    /**
     * Helper class with per-model information about atoms. The data is
     * necessary for assignment of bonds from the MODEL information in the CONECT section
     */
    static class ModelInfo {
        /**
         * Map from serial ID (aka index in the PDB file to the AtomInfo data structure)
         */
        Map<Integer, AtomInfo> atomInfos;

        /**
         * One per model, since serials are unique only within a model.
         */
        ModelInfo() {
            atomInfos = new HashMap<Integer, AtomInfo>();
        }

    }

    /**
     * Class containing information about an atom and its molecule.
     */
    static class AtomInfo {
        Atom atom;
        Molecule molecule;

        private AtomInfo( Atom atom, Molecule molecule ) {
            this.atom = atom;
            this.molecule = molecule;
        }

        /**
         * Necessary because molecules can be merged or even deleted in later parsing steps
         * @param newMolecule New molecule
         */
        void updateWithNewMolecule(Molecule newMolecule, boolean updateAtoms) {
            // Atoms are matched by position. buildIndices sets each old atom's index, and the atom
            // at the same index in newMolecule replaces it. newMolecule must therefore hold the
            // atoms in the same order as the old molecule.
            if(updateAtoms) {
                molecule.buildIndices();
                int id = atom.getIndex();
                molecule = newMolecule;
                atom = (Atom) molecule.getAtoms().get(id);
            } else {
                molecule = newMolecule;
            }
        }
    }


    /**
     * The sequence type of the molecule being parsed. A sequence starts with
     * zero not knowing the molecule type. Then it examines the DB-REF lines
     * before starting the atom section.
     */
    enum MoleculeType {

        PROTEIN,
        NUCLEIC_ACID,
        SMALL_MOLECULE,
        NOT_KNOWN
    }

    /**
     * The current sequence type being parsed.
     */
    private MoleculeType currentlyParsing = MoleculeType.NOT_KNOWN;

    /* Model number. -1 means undefined.
    */
    private int currentModel = -1;


    /**
     * In order to keep track of potential many-to-many relationships between
     * chains and molecules, we keep a list of the molecules in the project with
     * a simple String identifier. Hence, if a chain with a particular
     * identifier appears multiple times (exceedingly unlikely but possible),
     * the same identifier (and java String instance) will be shared by the
     * resulting shares.
     */
    private final Map<String, Protein> proteinInstances = new HashMap<String, Protein>();
    private final Map<String, NucleicAcid> nucleicAcidsInstances = new HashMap<String, NucleicAcid>();

    /**
     * This handle parses biological units
     */
    private PdbBiologicalUnitImporter parseBiologicalUnits;

    /**
     * This handles the parsing of COMPOUNDs
     */
    private PdbCompoundImporter parseCompounds;

    /**
     * This handles parsing of the non-TER records (TITLE, AUTHOR etc.
     */
    private PdbMetadataImporter parseMetadata;

    /**
     * This handles the parsing of MoleculeTypes
     */
    private PdbMoleculeTypeImporter parsePdbMoleculeTypes;
    /**
     * Handles the parsing of the secondary structure information.
     */
    private PdbSecondaryStructureImporter parseSecondaryStructure;

    /**
     * Set of chain identifiers which have finished parsing.
     */
    private Set<String> finishedChains = new HashSet<String>();

    /**
     * Maps (global) serial ID to the model information
     */
    private final List<ModelInfo> modelInfos = new ArrayList<ModelInfo>();
    /**
     * Null between ENDMDL and the next model.
     */
    private ModelInfo currentModelInfo;

    /**
     * The current record type of the line being parsed. Note that this is not
     * the complete line since the line length is strictly 80 (+return), and
     * longer lines are violating the standard (and hence plausibly being
     * invalid input) that have to be checked separately.
     * <p>
     * Examples of records are HEADER, DB_REF, ATOM, HETATM.
     */
    private String currentRecord = "";

    /**
     * How many TER lines have been found so far when parsing the atom section.
     */
    private int terFound;

    /**
     * The residue name of the current residue being parsed. This corresponds to
     * the 3-letter code for a residue.
     */
    private String currentResName;

    /**
     * The chain idenifier of the residue being parsed. According to the
     * standard the format should be one letter with optional space as a
     * potential improvement.
     */
    private String currentChainID;

    /**
     * The iCode of the residue being parsed. According to the standard this is
     * an amino acid insertion code. TODO explain further
     */
    private String currentIcode = "";

    /**
     * The number of the residue being parsed in resSeq.
     */
    private int currentResSeq = Integer.MAX_VALUE;

    /**
     * The objects that we are currently in the process of modifying.
     */
    private Protein currentProtein;
    private Residue currentResidue;
    private final List<Molecule> molecules = new ArrayList<Molecule>();
    private Molecule currentMolecule;
    private NucleicAcid currentNucleicAcid;
    private Nucleotide currentNucleotide;

    /**
     * The warnings accumulated from the current file, per molecule.
     */
    private final Map<Molecule, List<MoleculeIssue>> moleculeWarningsMap = new HashMap<Molecule, List<MoleculeIssue>>();

    /**
     * All the complete lines read from the file.
     * Used to provide a history entry with the original header to be browsed when needed.
     */
    private final List<String> readLines = new ArrayList<String>();

    private int atomsParsed;
    /**
     * First value above the five-digit serial maximum of 99999.
     */
    private int autoSerial = 100000;

    /**
     * Checked between models, never per atom.
     */
    private final static int MAX_NUMBER_OF_MODEL_ATOMS = 50000;

    /**
     * The default message for when no PDB version info is found
     */
    private final static String NO_PDB_VERSION_INFO_FOUND = "No PDB Version Info Found";

    private static final String ALTERNATE_ATOM = "Alternate positions";

    /**
     * The number of alternate atom positions ignored in the current file.
     */
    private int numberOfAlternateAtomsIgnored;
    private int headerStopsAtLine;

    private int watersCreated = 0;


    public PdbImporter( ImportTarget target ) {
        super( target );
    }


    /**
     * Reads the next line and records it if the end of the file has not been reached.
     */
    @Override
    public void readLine() {
        // Every line read is kept, so the whole file stays in memory for the history header.
        super.readLine();
        if( currentLine != null ) {
            readLines.add( currentLine );
        }
    }


    /**
     * @{inheritDoc}
     */
    @Override
    protected void parse() {
        // Loads the first line before any expect. Header, coordinates and postprocess must run in
        // this order, because atom parsing uses the model count, molecule types and compound names
        // read in the header.
        readLine();
        int modelCount = parsePdbHeader();
        parseCoordinates( modelCount );
        postprocess();
    }

    /**
     * <h1>PDB Header processing</h1>
     * <p/>
     * sections with THROWABLE tag are not implemented yet, taken from the PDB
     * format v.3.0, section v1 - pg 26 plus the most important record types
     * are stored.
     * <p/>
     * <p/>
     * HEADER class 40-49 // deposit date 51-59 // PDB ID Code 63-66
     * <p/>
     * THROWABLE OBSLTE continuation 9-10 repDate 12-20
     * idCodeOld 23-26 idCode 32-35
     * <p/>
     * TITLE continuation 9-10 title 11-80
     * <p/>
     * CAVEAT continuation 9-10 idCode 13-16 comment 20-79 THROWABLE
     * SPLIT continuation 9-10 idCode 12-72
     * <p/>
     * COMPND continuation 9-10 compound 11-70 TODO implement TER finding
     * <p/>
     * SOURCE TODO implement, structured record, skipped for now
     * <p/>
     * KEYWDS continuation 9-10 keywds 11-70 EXPTDTA 1,9-10 technique
     * 11-78 THROWABLE NUMMDL 11-14 modelNumber MDLTYP continuatio 9-10
     * comment 11-70 THROWABLE
     * <p/>
     * AUTHOR continuation 9-10 authorList 11-70
     * <p/>
     * REVDAT class 40-49 THROWABLE modNum 8-10 modDate 14-22 modId
     * 24-28 modType 32 record 40-45 THROWABLE
     * <p/>
     * SPRSDE class 40-49 THROWABLE sprsdeDate 12-20 idCode 22-25
     * idCodeList 32-72 THROWABLE
     * <p/>
     * JRNL class 40-49 THROWABLE DB_REF 0 8-79 THROWABLE
     * <p/>
     * FTNOTE ftnoteNum 8-9 text 11-80 THROWABLE
     * <p/>
     * HET class 11=29 hetType 8-10 continuation 9-10 hetLongName 11-70
     * <p/>
     * HETNAM continuation 9-10 hetID 12-14 text 16-70
     * <p/>
     * HETSYN continuation 9-10 hetID 12-14 w 16 hetSynonyms 17-70 THROWABLE
     * <p/>
     * FORMUL compNum 9-10 hetID 13-15 contNum 16-17 asterisk 19
     * <p/>
     * EPRESIDUE ser 8-10 resName 15-17 chainID 19 seqNum 21-24 icode 26
     * TODO THROWABLE not well known, must check class, skipped for now
     * <p/>
     * HELIX class 40-49 THROWABLE serNum 8-10 helixID 12-14 initResName
     * 16-18 initChainID 20 initSeqNum 22-25 initICode 26 endResName
     * 28-30 endChainID 32 endSeqNum 33-36 endISerial 36 helixClass 38-39
     * length 72-76
     * <p/>
     * TURN 2 THROWABLE
     * <p/>
     * SHEET strand 8-10 sheetID 12-14 numStrands 15-16 initResName 18-20
     * initChainID 22 initSeqNum 23-26 initICode 27 endResName 29-31
     * endChainID 33 endSeqNum 34-37 endICode 38 sense 39-40
     * curAtom 42-45 curResName 47-49 curChainID 51 curResSeq 52-55
     * curICode 56 prevAtom 59-62 prevResName 64-66 prevChainID 68
     * prevResSeq 69-72 prevICode 73
     * <p/>
     * SSBOND serNum 8-10 CYS 12-14 chainID1 16 seqNum1 18-21 icode1
     * 22 CYS 26-28 chainID2 30 seqNum2 32-35 icode2 36 sym1 60-65
     * sym2 67-72 length 74-78
     * <p/>
     * LINK name1 12-15 altLoc1 16 resName1 18-20 chainID1 22 resSeq1
     * 23-26 icode1 27 name2 42-45 altLoc2 46 resName2 48-50 chainID2
     * 52 resSeq2 53-56 icode2 57 sym1 60-65 sym2 67-72 length 74-78
     * <p/>
     * HYDBOND TODO THROWABLE not very much known about this, postponed, skipped
     * ser 8-10 name1 13-16 altLoc1 17 resName1 19-21 // not
     * necessarily 3 chars? chainID1 23 resSeq1 25-28 icode1 29
     * name2 43-46 altLoc2 47 resName2 49-51 chainID2 53 resSeq2 55-58
     * icode2 59 sym1 65-70 sym2 72-77
     * SLTBRG TODO THROWABLE not very much known about CIS, postponed, skipped
     * ser 8-10 name1 13-16 altLoc1 17 resName1 19-21 chainID1 23 resSeq1
     * 25-28 icode1 29 name2 43-46 altLoc2 47 resName2 49-51 chainID2 53
     * resSeq2 55-58 icode2 59 sym1 61-67 sym2 65-70 S TODO THROWABLE not very
     * much known about this, postponed, skipped
     * <p/>
     * CISPEP serNum 8-10 resName1 12-14 chainID1 16 resSeq1 18-21 icode1 22
     * resName2 26-28 chainID2 30 resSeq2 32-35 icode2 33 modelNum 44-46
     * angle 54-59
     * <p/>
     * SITE site 8-10 numRes 12-13 site1n 16 resName11 18-20 chainID11 22
     * resSeq11 23-26 icode11 27 site1n 28 resName12 30-32 chainID12 34
     * resSeq12 35-38 icode12 site2n 39 resName21 41-43 chainID21 45
     * resSeq21 46-49 icode21 site2n 50 resName22 52-54 chainID22 56
     * resSeq22 57-60 icode22
     * <p/>
     * CRYST1 11-19 a 21-28 b 31-38 c 39-46 alpha 48-54 beta 55-61 gamma
     * 62-68 sGroup 69-70 z 71-74
     * <p/>
     * ORIGX n 11-13 Tn 14-23 Tn 24-33 Tn 34-43 resSeq3 54-58
     * <p/>
     * SCALE n 11-13 Tn 14-23 Tn 24-33 Tn 34-43 resSeq3 54-58
     * <p/>
     * MTRIX continued 8-10 serial 11-15 m 13-23 m 24-33 m 34-43 resSeq3 60
     * <p/>
     * TVECT 2,11-20 serial 21-25 text 31-40 THROWABLE
     * <p/>
     * Is styled after the protein data bank format v.3.0.
     *
     * @return the model count from NUMMDL, or -1 if not specified
     */
    @SuppressWarnings( { "PMD.CollapsibleIfStatements" } )
    private int parsePdbHeader() {

        parseHeader();                                        // TODO create protein with idCode
        parseInformation( "OBSLTE", Existence.OPTIONAL, Span.MULTI_LINE ); // TODO implement
        // TODO test

        // Parse the title
        parseMetadata = new PdbMetadataImporter( this, idCode, pdbVersion );
        parseMetadata.parseTitle();

        parseInformation( "SPLIT", Existence.OPTIONAL, Span.MULTI_LINE ); // TODO implement

        parseInformation( "CAVEAT", Existence.OPTIONAL, Span.MULTI_LINE );

        // Parse the compound
        parseCompounds = new PdbCompoundImporter( this, pdbVersion );
        parseCompounds.parse();
        addWarnings( parseCompounds.getWarnings() );



        parseInformation( "KEYWDS", Existence.MANDATORY_BUT_ALLOW_MISSING, Span.MULTI_LINE ); //TODO implement
        parseInformation( "EXPDTA", Existence.MANDATORY_BUT_ALLOW_MISSING, Span.MULTI_LINE );

        final int modelCount = parseNumMdl();

        parseInformation( "MDLTYP", Existence.OPTIONAL, Span.MULTI_LINE );

        parseMetadata.parseAuthor();

        parseInformation( "REVDAT", Existence.MANDATORY_BUT_ALLOW_MISSING, Span.MULTI_LINE );
        parseInformation( "SPRSDE", Existence.OPTIONAL, Span.MULTI_LINE );

        parseMetadata.parseJournal(); // TODO: this is not finished
        addWarnings(parseMetadata.getWarnings());

        // Must exist before the REMARK loop, since parseRemark calls it on every REMARK line.
        parseBiologicalUnits = new PdbBiologicalUnitImporter(this, bufferProject);

        // Each call consumes REMARK lines; the loop ends at the first record that is not REMARK.
        while( parseRemark() ) {
        }

        // The version comes only from a REMARK line, so it is known only from here on; 0 means
        // none was found. postprocess then also drops "PDB format error" issues.
        if(pdbVersion == 0) {
            String warning = String.format("This file does not specify any PDB version number.%n%n" +
                    "Be careful to inspect the structure for import errors, such as wrong element types.");
            warnings.add(new Issue(NO_PDB_VERSION_INFO_FOUND, warning));
        }



        // REMARK 250

        parseInformation( "DBREF", Existence.OPTIONAL, Span.MULTI_LINE );
        parseInformation( "SEQADV", Existence.OPTIONAL, Span.MULTI_LINE );

        // Parse residue types
        parsePdbMoleculeTypes = new PdbMoleculeTypeImporter( this, pdbVersion );
        // Built after the REMARK loop, so it receives the version found there, or 0. The same
        // holds for the secondary-structure importer below.
        parsePdbMoleculeTypes.parse();
        addWarnings(parsePdbMoleculeTypes.getWarnings());

        parseInformation( "FTNOTE", Existence.DEPRECATED, Span.MULTI_LINE );
        // The trailing space makes the multi-line loop compare four characters, so HETNAM and
        // HETSYN lines are not swallowed and parseHetNames and parseSynonyms still see them.
        parseInformation( "HET ", Existence.OPTIONAL, Span.MULTI_LINE );
        parseMetadata.parseHetNames();
        parseMetadata.parseSynonyms();
        parseInformation( "FORMUL", Existence.OPTIONAL, Span.MULTI_LINE );

        // Parse secondary structure
        parseSecondaryStructure = new PdbSecondaryStructureImporter( this, bufferProject, pdbVersion );
        parseSecondaryStructure.parse();

        parseInformation( "TURN", Existence.DEPRECATED, Span.MULTI_LINE );
        parseInformation( "SSBOND", Existence.OPTIONAL, Span.MULTI_LINE );
        parseInformation( "LINK", Existence.OPTIONAL, Span.MULTI_LINE );
        parseInformation( "HYDBND", Existence.DEPRECATED, Span.MULTI_LINE );    // TODO implement if needed
        parseInformation( "SLTBRG", Existence.DEPRECATED, Span.MULTI_LINE );
        parseInformation( "CISPEP", Existence.OPTIONAL, Span.MULTI_LINE );
        parseInformation( "SITE", Existence.OPTIONAL, Span.MULTI_LINE );
        parseInformation( "CRYST", Existence.OPTIONAL, Span.SINGLE_LINE );
        parseInformation( "ORIGX", Existence.OPTIONAL, Span.MULTI_LINE );
        parseInformation( "SCALE", Existence.OPTIONAL, Span.MULTI_LINE );  // TODO implement
        parseInformation( "MTRIX", Existence.OPTIONAL, Span.MULTI_LINE );       // TODO implement
        parseInformation( "TVECT", Existence.DEPRECATED, Span.MULTI_LINE );

        // getHistoryEntryComment copies the recorded lines up to this point as the header.
        headerStopsAtLine = lineNumber;
        return modelCount;
    }


    /**
     * Parses the "Atom-Lines" as supported by PDB format v.3.0, section 8.
     *
     */
    private void parseCoordinates(final int modelCount ) {
        Logger.time();

        currentlyParsing = MoleculeType.NOT_KNOWN;
        // Created here so that files without MODEL records also have one ModelInfo. Inside the
        // loop each later model gets a fresh one, because ENDMDL processing sets this field to
        // null.
        currentModelInfo = new ModelInfo();
        modelInfos.add(currentModelInfo);
        currentModel = -1;
        numberOfAlternateAtomsIgnored = 0; // New file - reset counter

        int num = modelCount;
        if ( modelCount == -1 && expect( "MODEL", Existence.OPTIONAL) ) {
            // With a MODEL record but no usable NUMMDL, up to 1000 models are attempted;
            // maxNumberOfModelsToImport still bounds the loop.
            num = 1000; // MODEL but no NUMMDL specified, so setting number of models large
        }

        if ( num != -1 ) {

            for ( int i = 0; i < num && i < maxNumberOfModelsToImport ; i++ ) {

                // Checked before each model, so a model is never cut midway and the first model is
                // always read in full. The count covers all models so far; with 30000-atom models,
                // atomsParsed is 60000 after model 2 and model 3 is skipped.
                if ( atomsParsed > MAX_NUMBER_OF_MODEL_ATOMS ) {
                    Issue mw = new Issue( "PDB import", "Skipped remaining models, since atom count exceeded " + MAX_NUMBER_OF_MODEL_ATOMS );
                    warnings.add( mw );
                    break;
                }
                // 1-based model number, used in names as " [Model n]". Without MODEL records it
                // stays -1 and names get no tag.
                currentModel = i + 1;

                if (currentModelInfo == null) {
                    currentModelInfo = new ModelInfo();
                    modelInfos.add(currentModelInfo);
                }
                parseInformation( "MODEL", Existence.MANDATORY, Span.SINGLE_LINE );

                // Per-model reset so the model's first atom starts a new residue and goes through
                // molecule detection.
                terFound = 0;
                currentResName = "";
                currentChainID = "";
                currentResSeq = Integer.MAX_VALUE;
                currentIcode = "";
                currentlyParsing = MoleculeType.NOT_KNOWN;

                // A fresh set per model keeps chains finished in one model from affecting the
                // next. setChainGroupOfMolecules later reads only the set left by the last model.
                finishedChains = new HashSet<String>();

                parseAtomLines();
                parseInformation( "ENDMDL", Existence.MANDATORY, Span.SINGLE_LINE );
                currentModelInfo = null;
            }
        } else {
            parseAtomLines();
        }

        Logger.time("Finished parsing lines");
    }

    /**
     * Fixed order: bonds parsed, trailer records consumed, molecules categorised, bonds assigned,
     * secondary structure, chain groups, biological units, preparation, copy.
     */
    private void postprocess() {

        // Created, and parse() run, before MASTER and END are consumed, while the current line is
        // just past the coordinate section.
        final PdbBondsImporter parsePdbBonds = new PdbBondsImporter(this, bufferProject, numberOfAlternateAtomsIgnored, warnings, moleculeWarningsMap);
        parsePdbBonds.parse();

        parseInformation( "MASTER", Existence.MANDATORY, Span.SINGLE_LINE );
        parseInformation( "END", Existence.MANDATORY, Span.SINGLE_LINE );

        // TODO implement exceptions list

        // Add issue for alternate atoms, if there were any
        if ( numberOfAlternateAtomsIgnored > 0 ) {
            final String warning = String.format( "PDB file contained %s alternate atom positions. These were ignored.",
                    numberOfAlternateAtomsIgnored );
            final Issue mw =
                    new Issue( ALTERNATE_ATOM, String.format( warning ) ).setLocation(getLocation());
            warnings.add( mw );
        }

        // Without version info, "PDB format error" issues raised during parsing are removed.
        if(pdbVersion == 0) {
            removeFormatWarnings();
        }

        // Now separate out the molecules we treat as cofactors, ligands, water etc.
        putMoleculeIntoCategories();

        // Assign bonds
        parsePdbBonds.setModelInfos(modelInfos);
        // Bonds are assigned only after putMoleculeIntoCategories, since that step swaps molecules
        // for ligands in the model infos the bond importer reads.
        parsePdbBonds.assignIntramolecularBondsFromPDB();
        parsePdbBonds.assignIntermolecularBondsFromPDB();

        // Assign secondary structure elements
        parseSecondaryStructure.assignSecondaryStructure();
        addWarnings(parseSecondaryStructure.getWarnings());

        // Runs after categorisation, since it walks the project's ligands, cofactors and waters.
        setChainGroupOfMolecules();

        if (parseBiologicalUnits != null) {
            parseBiologicalUnits.assignBiologicalUnits();
            addWarnings(parseBiologicalUnits.getWarnings());
        }

        Logger.clcInfo( "Finished parsing: " + bufferProject.getContentString() );

        // Prepare/clean up solvent, cofactors, ligands etc.
        ImportPreparation ip = new ImportPreparation( warnings, bufferProject );
        ip.prepare();
        Logger.clcInfo( "Finished preparing molecules." );
        // Copies only after ImportPreparation, so the target receives the prepared molecules.
        copyToImportTarget();

    }

    /**
     * Necessary since we can't always parsing the PDB version number when parsing atoms (since it's written in the REMARK block of the file)
     * so we may get a warnings that doesn't make sense.
     */
    private void removeFormatWarnings() {
        final List<Issue> warningsToBeRemoved = new ArrayList<Issue>();
        for(Issue w : warnings.getIssues()) {
            // Exact, case-sensitive match on the category text.
            if(w.getCategory().equals("PDB format error")) {
                warningsToBeRemoved.add(w);
            }
        }
        warnings.getIssues().removeAll(warningsToBeRemoved);
    }

    // ===============================================
    /*
     * Implementation
     * ===============================================
     */

    /**
     * @param recordType of the information in the PDB format
     * @return boolean: 'true' if information found
     */
    private boolean expect( final String recordType, final Existence existence) {
        // On success currentRecord becomes recordType, which addToPDBInformationMultiline uses as
        // its prefix. On failure currentRecord is left unchanged.
        if ( PdbImporterUtils.expect( this, currentRecord, recordType, existence, warnings ) ) {
            currentRecord = recordType;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Skips sth like multiline info: JRNL, SITE TODO Handle END OF FILE in a smarter way
     *
     */
    private void addToPDBInformationMultiline() {
        final String entry = currentRecord;
        // Prefix match over the record name's length, so "ORIGX" consumes ORIGX1, ORIGX2 and
        // ORIGX3 lines; "SCALE" and "MTRIX" work the same way.
        String nextEntry = safeSubString( currentLine, 0, entry.length() );
        while ( entry.equals( nextEntry ) ) {
            readLine();
            nextEntry = safeSubString( currentLine, 0, entry.length() );
        }

    }

    /**
     * Skips the record of the given type if it is the current one.
     *
     * @param entry the record type
     */
    private void parseInformation( final String entry, final Existence existence, final Span span ) {

        if ( !expect( entry, existence ) ) { // TODO add check if entry is allowed
            return;
        }

        // Multi-line consumes every consecutive line starting with the record name; single-line
        // consumes exactly one.
        if ( span == Span.MULTI_LINE ) {
            addToPDBInformationMultiline();
        } else {
            readLine();
        }
    }

    /**
     * Returns a parsed integer from the given columns of the current line.
     *
     * @param name
     * @param from
     * @param to
     * @return
     */
    private int parseInteger( final String name, final int from, final int to ) {
        return PdbImporterUtils.parseInteger( this, currentRecord, name, from, to );
    }

    /**
     * Returns a parsed Float from a String.
     *
     * @param name Name of the value to display in warning if that occurs.
     * @param from starting column position inclusive
     * @param to   ending column position inclusive
     * @return the parsed float, or 0 if not possible to parse.
     */
    private float parseFloat( final String name, final int from, final int to ) {

        float f = 0;
        String sub = "";
        try {
            // Columns are 1-based and inclusive, so x at 31-38 is substring(30, 38). A blank or
            // malformed field gives 0 plus a "Parse error" issue that shows the start as from - 1.
            sub = safeSubString( currentLine, from - 1, to ).trim();
            f = Float.parseFloat( sub );
        } catch ( final NumberFormatException e ) {
            final String warning =
                    String.format("PDB parser couldn't parse %s record: expected a float '%s' at pos %d-%d, found %s",
                            currentRecord, name, from - 1, to, sub);
            warnings.add(new Issue("Parse error", warning).setLocation(getLocation()));
        }
        return f;
    }

    private String parseString( final String name, final int from, final int to, final StringType type ) {
        return PdbImporterUtils.parseString( this, currentLine, name, from, to, type, pdbVersion );
    }

    /**
     * Parsing the Header contains of only one line TODO Add authThouldBe check
     *
     * @return 'true' on success
     */
    private boolean parseHeader() {
        if ( !expect( "HEADER", Existence.MANDATORY ) ) {
            return false;
        }
        depositDate = parseString( "depDate", 51, 59, StringType.ALLOW_EMPTY );
        // Columns 63-66. Without a HEADER record idCode stays "Noname", the value getNameForChain
        // checks for.
        idCode = parseString( "idCode", 63, 66, StringType.NOT_EMPTY );
        readLine();
        return true;
    }

    /**
     * Determines if this is a model where the coordinate section should be
     * interpreted in multiple times.
     *
     * @return the model count, or -1 if not specified or invalid.
     */
    private int parseNumMdl() {
        int modelCount = -1;
        if ( expect("NUMMDL", Existence.OPTIONAL) ) {
            modelCount = parseInteger("modelNumber", 11, 14);
            // A count of 0 or 1 is treated as absent. A file with NUMMDL 1 and MODEL records
            // therefore takes the 1000-model path in parseCoordinates.
            if (modelCount <= 1) {
                // Note: this may happen if there are no atoms
                warnings.add(new Issue("Parse error", "Could not parse NUMMDL. Invalid model count: " + modelCount) .setLocation(getLocation()));
                modelCount = -1;
            }
            readLine();
        }
        return modelCount;
    }


    /**
     * Parses the remark records.
     * <p>
     * This information all belong to a section of remarks of records in the
     * pdb. We are sampling the Resolution and r-values as this (if available)
     * may constitute useful information.
     *
     * @return 'true' if some info was found at all.
     */
    @SuppressWarnings( { "PMD.CollapsibleIfStatements" } )
    private boolean parseRemark() {
        if ( !expect( "REMARK", Existence.OPTIONAL ) ) {
            return false;
        }

        // Parse resolution and R-value lines
        Matcher resolutionMatcher = RESOLUTION_PATTERN.matcher( currentLine );
        if ( resolutionMatcher.matches() ) {
            // Unlike the R values there is no unset guard here, so the last matching RESOLUTION
            // line wins.
            resolution = Double.parseDouble(resolutionMatcher.group(1));
        }
        Matcher rValueMatcher = R_VALUE_PATTERN.matcher( currentLine );
        // Double.compare treats two NaNs as equal, so this holds only while rValue is still unset.
        // The first matching R VALUE line wins and later ones are ignored; a plain == against NaN
        // would never be true.
        if ( Double.compare( rValue, Double.NaN ) == 0 && rValueMatcher.matches() ) {
            rValue = Double.parseDouble( rValueMatcher.group( 1 ) );
        }
        Matcher rValueFreeMatcher = R_VALUE_FREE_PATTERN.matcher( currentLine );
        // Same first-match rule as rValue: only the first FREE R VALUE line is kept.
        if ( Double.compare( rValueFree, Double.NaN ) == 0 && rValueFreeMatcher.matches() ) {
            rValueFree = Double.parseDouble( rValueFreeMatcher.group( 1 ) );

        }

        Matcher matcher = VERSION_PATTERN.matcher(currentLine);
        if( matcher.matches() ) {
            final int major = Integer.parseInt(matcher.group(1));
            final int minor = Integer.parseInt(matcher.group(2));
            // Minor digits are taken as written. "V. 3.30" gives 330, while "V. 2.3" gives 203,
            // not 230. The 220 thresholds in addAtom compare against this number.
            pdbVersion = major * 100 + minor;
            Logger.clcInfo("Found pdb version info: " + pdbVersion);
        }

        parseBiologicalUnits.parseBiologicalUnits();

        // Consumes the line if the biological-unit parser left it on a REMARK.
        if (expect("REMARK", Existence.OPTIONAL)) {   // Finished jumping out
            readLine();
        }
        return true;
    }

    private void addToMoleculeWarningsMap(final Molecule molecule, final MoleculeIssue mw) {
        PdbImporterUtils.addToMoleculeWarningsMap(moleculeWarningsMap, molecule, mw);
    }

    /**
     * Project molecules plus small molecules not yet categorised; excludeWaters subtracts the
     * waters counted at creation.
     */
    private int getMoleculesCreatedCount( final boolean excludeWaters ) {
        int count = bufferProject.getMolecules().size() + molecules.size();
        if ( excludeWaters ) {
            count -= watersCreated;
        }
        return count;
    }

    /**
     * This parses any number of atoms/hetatm that follow the current line.
     */
    private void parseAtomLines() {
        // Readahead skips any lines, including unparsed records, until ATOM, HETATM or TER; at end
        // of file nothing is parsed. The |= operators do not short-circuit, so all three expect
        // calls run on each pass.
        boolean atomFound = false;

        // Readahead to first atom/termination line
        while(!atomFound && currentLine != null) {
            atomFound |= expect("ATOM", Existence.OPTIONAL);
            atomFound |= expect("HETATM", Existence.OPTIONAL);
            atomFound |= expect("TER", Existence.OPTIONAL);
            if(!atomFound && currentLine != null)
                readLine();
        }

        // Parse until terminated
        if (currentLine == null)
            return;
        // Each pass tries the record types in a fixed order, each consuming at most one line. The
        // loop stops at the first line none accepts, such as ENDMDL, CONECT or MASTER.
        atomFound = true;
        while (atomFound) {
            atomFound = false;
            atomFound |= parseAtom(false);
            atomFound |= parseAnisou();
            atomFound |= parseTer();
            atomFound |= parseAtom(true);
            atomFound |= parseSigatm();
            atomFound |= parseSiguij();
        }
    }

    /**
     * ANISOU lines are consumed and dropped.
     */
    private boolean parseAnisou()  {
        if (!expect("ANISOU", Existence.OPTIONAL)) {
            return false;
        }

        readLine();   // We ignore this
        return true;
    }

    /**
     * Parses TER instance
     *
     * @return 'true' if a TER line was found.
     */
    private boolean parseTer() {
        if (!expect("TER", Existence.OPTIONAL)) {
            return false;
        }


        // A TER seen while in small-molecule state is reported and consumed without counting, so
        // it cannot advance terFound.
        if(currentlyParsing == MoleculeType.PROTEIN || currentlyParsing == MoleculeType.NUCLEIC_ACID || currentlyParsing == MoleculeType.NOT_KNOWN) {
           terFound++;
        } else {
            final String warning = "TER record found outside of protein or nucleic acid section.";
            warnings.add(new Issue("Parse error", warning).setLocation(getLocation()));
            readLine();
            return true;
        }
        // currentChainID is kept, so the next atom's chain comparison in addAtom still sees the
        // chain just closed. Resetting name and sequence number makes that next atom start a new
        // residue.
        finishedChains.add(currentChainID);
        currentResName = "";
        currentResSeq = Integer.MAX_VALUE;

        // Once the TER count reaches the chain count from parsePdbMoleculeTypes, polymer parsing
        // is over and the following atoms go to small molecules; with two chains the second TER
        // switches state. If the count is 0, terFound (at least 1 here) never equals it, so each
        // TER returns the state to NOT_KNOWN.
        if( terFound == parsePdbMoleculeTypes.getSeqResChainCount() ) {

            currentProtein = null;
            currentNucleicAcid = null;
            currentlyParsing = MoleculeType.SMALL_MOLECULE;
        } else {
            currentlyParsing = MoleculeType.NOT_KNOWN;
        }
        readLine();
        return true;
    }

    /**
     * SIGATM lines are consumed and dropped.
     */
    private boolean parseSigatm() {
        if (!expect("SIGATM", Existence.DEPRECATED)) {
            return false;
        }
        readLine();
        return true;
    }

    /**
     * SIGUIJ lines are consumed and dropped.
     */
    private boolean parseSiguij() {
        if (!expect("SIGUIJ", Existence.DEPRECATED)) {
            return false;
        }
        readLine();
        return true;
    }


    /**
     * Parses atom instance.
     *
     * @return 'true' if an atom line was found and parsed.
     */
    @SuppressWarnings( { "PMD.CyclomaticComplexity" })
    private boolean parseAtom(boolean isHetAtm) {

        if (!expect(isHetAtm ? "HETATM" : "ATOM", Existence.OPTIONAL)) {
            return false;
        } else {
            // maxMoleculesToImport of 0 or less means no limit. Waters are left out of the limit
            // check but included in the reported number. Once set, skipParsingAtoms stays true for
            // the rest of the file, including later models, and lines are still consumed.
            if ( !skipParsingAtoms && maxMoleculesToImport > 0 && getMoleculesCreatedCount( true ) >= maxMoleculesToImport ) {
                skipParsingAtoms = true;
                String warning =
                        String.format( "Max number of molecules limit reached. Imported first %s molecules.", getMoleculesCreatedCount( false ) );
                warnings.add( new Issue( "PDB import", warning), true );
            }
            if ( skipParsingAtoms ) {
                readLine();
                return true;
            }

            int serial = -1;
            String sub = safeSubString( currentLine, 6, 1 );

            if ( sub.equals( "*****" ) ) {
                // Five columns hold at most 99999, so overflowed serials ("*****") are numbered
                // from 100000 upward and stay distinct keys in atomInfos.
                serial = autoSerial++;
            } else {
                serial = parseInteger( "serial", 7, 11 );
            }

            // Construct atom from data
            final String name = parseString("name", 13, 16, StringType.NOT_EMPTY);
            final String altLoc = parseString("altLoc", 17, 17, StringType.ALLOW_EMPTY).trim();
            final String resName = parseString("resName", 18, 20, StringType.NOT_EMPTY).trim();
            final String chainID = parseString("chainID", 22, 22, StringType.NOT_EMPTY).trim();
            final int resSeq = parseInteger("resSeq", 23, 26);
            String iCode = parseString("iCode", 27, 27, StringType.ALLOW_EMPTY).trim();
            if(iCode.isEmpty()) {
                iCode = "";
            }
            final float x = parseFloat("x", 31, 38);
            final float y = parseFloat("y", 39, 46);
            final float z = parseFloat("z", 47, 54);

            final float occupancy = parseFloat("occupancy", 55, 60);
            final float tempFactor = parseFloat("tempFactor", 61, 66);

            // Element from columns 77-78. If it is blank or unknown, a guess from atom and residue
            // name replaces it, but only when the guess is a known element.
            final String elementFromColumn = parseString("element", 77, 78, StringType.ALLOW_EMPTY).trim();
            String element = elementFromColumn;
            boolean inferredElement = false;
            if (Element.fromString(element) == Element.UNKNOWN) {
                String elementGuess = guessElementTypeFromName(name, resName);
                if (Element.fromString(elementGuess) != Element.UNKNOWN) {
                    element = elementGuess;
                    inferredElement = true;
                }
            }
            final String charge = parseString("charge", 79, 80, StringType.ALLOW_EMPTY);
            // The atom is built before the altLoc filter below, so dropped alternate positions
            // still count toward atomsParsed and the 50000-atom model limit.
            Atom atom = constructAtom(serial, name, x, y, z, occupancy, tempFactor, element, charge);

            // Now add the entries about the atom to the different data stuctures.
            if (altLoc.isEmpty() || altLoc.equals("A") || altLoc.equals("1")) {
                Molecule molecule = addAtom(atom, resName, chainID, resSeq, iCode); // Assign parsed atom to a molecule (or alternatively protein/dna so it will be created as a ligand later)
                if (serial == -1) {
                    final String warning = String.format("Invalid atom serial number: '%s'.", sub);
                    final MoleculeIssue mw =
                            new MoleculeIssue("Element error", warning).addAtom(atom).setLocation(getLocation())
                                    .setMolecule(molecule);
                    warnings.add(mw);
                    addToMoleculeWarningsMap(molecule, mw);
                }


                // Files without version info get no warning for an inferred element, but the
                // inferred element is still used.
                if (inferredElement && pdbVersion != 0) {
                    final String warning =
                            String.format("No valid element type for atom. Inferred type '%s' from PDB name '%s'.",
                                    element, name.trim());
                    final MoleculeIssue mw =
                            new MoleculeIssue("Element error", warning).addAtom(atom).setLocation(getLocation())
                                    .setMolecule(molecule);
                    warnings.add(mw);
                    addToMoleculeWarningsMap(molecule, mw);
                } else if (Element.fromString(element) == Element.UNKNOWN) {
                    String elementType = name.trim();
                    // The message names the element column when it has content, otherwise the atom
                    // name.
                    if(!elementFromColumn.isEmpty()) {
                        elementType = elementFromColumn.trim();
                    }
                    final MoleculeIssue mw =
                            new MoleculeIssue("Element error", "Unknown element type: '"
                                    + elementType + "'").addAtom(atom).setMolecule(molecule)
                                    .setLocation(getLocation());

                    warnings.add(mw);
                    addToMoleculeWarningsMap(molecule, mw);
                }

            } else {

                // TODO handle case of existing altLoc 'A' and non existing 'B'
                // but existing 'C'. Actually there exists a existing altLoc > A
                // and non-existing altLoc = A but this case is messing up our
                // algorithm _momentarily_, since we may be in a molecule other
                // than protein/dna
                //
                // act like it's not there:

                //If sequence is Protein, DNA or RNA remember this so that we don't start parsing non-standard residues in a cofactor molecule (which we do if this happens to be HETATM)
                currentlyParsing = MoleculeType.NOT_KNOWN;
                // Positions other than blank, "A" or "1" are dropped, and the count feeds the
                // warning added in postprocess. NOT_KNOWN makes the next kept atom go through
                // molecule detection again.
                currentChainID = chainID;
                numberOfAlternateAtomsIgnored ++;
            }
        }
        readLine();
        return true;
    }

    private Atom constructAtom(final int serial, final String name, final float x, final float y,
                               final float z, final float occupancy, final float tempFactor, final String element, String charge) {
        Atom a = new Atom( new Vector3( x, y, z ) );
        // Every constructed atom counts toward the model-atom limit.
        atomsParsed++;
        // Set element
        Element e = Element.fromString(element.trim());
        BasicAtomType basicType = BasicAtomType.getInstance(e, BasicAtomType.HybridizationType.UNDEFINED, BasicAtomType.Aromaticity.UNDEFINED, 0.0, BasicAtomType.HydrogenBondType.UNDEFINED);
        a.setBasicType( basicType );

        // Add PDB details (the index is not asymmetric here), i.e. setIndex not
        // yet called
        final PdbSourceType type = new PdbSourceType(name, serial, lineNumber, tempFactor, occupancy);
        // Keeps PDB name, serial, source line, B-factor and occupancy; addAtom reads the serial
        // back as the atomInfos key.
        a.setSourceType( type );

        return a;
    }

    /**
     * Returns current molecule if they exist, or null if no molecule exists.
     * Doesn't create new molecules.
     * @return Molecule if exists (protein, nucleicacid or normal molecule), null otherwise.
     */
    private Molecule getCurrentMolecule() {
        // Null in NOT_KNOWN state.
        switch( currentlyParsing ) {
            case PROTEIN:
                return currentProtein;

            case NUCLEIC_ACID:
                return currentNucleicAcid;
            case SMALL_MOLECULE:
                return currentMolecule;
            default:
                return null;
        }
    }

    /**
     * Assigns a parsed atom to a molecule.
     *
     * @param atom    The atom to add.
     * @param resName The PDB residue name of the residue.
     * @param resSeq  The parsed numeric value which is the sequence number of
     *                the residue.
     * @param iCode   The insertion code.
     * @return the molecule fetched into the new atom has been added.
     */
    private Molecule addAtom( final Atom atom, final String resName, final String chainID, final int resSeq, final String iCode ) {

        // Leaving a chain marks it finished. Returning to a finished chain forces detection again,
        // which then classifies it as a small molecule, so HETATMs of chain A listed after chain B
        // never join chain A's polymer.
        if(currentChainID != null && ! currentChainID.equals(chainID)) {
            if( ! finishedChains.contains(currentChainID) )
                finishedChains.add(currentChainID);
            if(finishedChains.contains(chainID)) {
                currentlyParsing = MoleculeType.NOT_KNOWN;
            }
        }

        // For version 220 and below, including files with no version (0), every chain change, and
        // any residue-name change outside a polymer, forces detection again.
        if(pdbVersion <= 220)  {
            if(! chainID.equals(currentChainID)) { // or ChainResSeq??? new for pdb before version 3.0
                currentlyParsing = MoleculeType.NOT_KNOWN;
            }
            if(!resName.equals(currentResName) && currentlyParsing != MoleculeType.PROTEIN && currentlyParsing != MoleculeType.NUCLEIC_ACID) {
                currentlyParsing = MoleculeType.NOT_KNOWN;
            }
        }

        // " [Model 3]" in multi-model files, empty otherwise.
        final String modelName = currentModel > 0 ? " [Model " + Integer.toString( currentModel ) + "]" : "";

        // Determine which standard residue this is from the residue names;
        if(currentlyParsing == MoleculeType.NOT_KNOWN || pdbVersion > 220 && currentlyParsing == MoleculeType.SMALL_MOLECULE) {

            // Determine if this is a sequence match

            final MoleculeType moleculeCategory = parsePdbMoleculeTypes.getMoleculeType(chainID, resName);

            // Detection runs in NOT_KNOWN state and, above version 220, also in small-molecule
            // state, so after small molecules each atom can start a polymer again. A two-letter
            // element equal to the residue name, such as element CL in residue CL, is a
            // one-residue small molecule.
            if(atom.getElement().getSymbol().length() == 2 && atom.getElement().getSymbol().equalsIgnoreCase( resName ) ) {

             currentlyParsing = MoleculeType.SMALL_MOLECULE;

            } else if(!chainID.isEmpty() && moleculeCategory != MoleculeType.NOT_KNOWN || !resName.equalsIgnoreCase("HOH")) {


                // Reached for any non-water residue, and for water only when its chain ID is
                // non-blank and its molecule type is known; && binds before ||. A chain already
                // finished, or (above version 220, with a non-zero chain count) all counted chains
                // terminated by TER, makes this a small molecule. Example: with two chains
                // counted, every residue after the second TER lands here.
                if(finishedChains.contains(chainID) || pdbVersion > 220 && parsePdbMoleculeTypes.getSeqResChainCount() != 0 && terFound == parsePdbMoleculeTypes.getSeqResChainCount()) {


                    currentlyParsing = MoleculeType.SMALL_MOLECULE;

                } else {


                    if(moleculeCategory == MoleculeType.NUCLEIC_ACID) {

                        currentlyParsing = MoleculeType.NUCLEIC_ACID;
                        final String bioName = getNameForChain(chainID, modelName);
                        currentNucleicAcid = getNucleicAcidInstance(bioName, chainID);
                    } else if(moleculeCategory == MoleculeType.PROTEIN) {

                        currentlyParsing = MoleculeType.PROTEIN;
                        final String bioName = getNameForChain(chainID, modelName);
                        currentProtein = getProteinInstance(bioName, chainID);
                    } else {

                        currentlyParsing = MoleculeType.SMALL_MOLECULE;
                    }
                }

            } else {
                currentlyParsing = MoleculeType.SMALL_MOLECULE;
            }
        }


        // Case of a (next) new residue exists, start a new residue
        if ((currentResName == null || currentChainID == null || resSeq == Integer.MAX_VALUE) ||
            (!resName.equals(currentResName) ||
            (!chainID.equals(currentChainID)) ||
            (!iCode.equals(currentIcode)) ||
            (currentResSeq != resSeq))) {

            // Build Residue/molecule, i.e. call new Residue
            if(currentlyParsing == MoleculeType.PROTEIN) {
                // A new residue starts when resName, chainID, iCode or resSeq differ from the
                // previous atom, or after a reset. Outside polymers each new residue becomes its
                // own Molecule.
                final Chain c = currentProtein.getOrCreateChain(chainID);
                currentResidue = c.addResidue(resName, resSeq, iCode);                // Added on top
            } else if (currentlyParsing == MoleculeType.NUCLEIC_ACID) {
                // Build Nucleotide/molecule
                final NucleicChain c = currentNucleicAcid.getOrCreateChain(chainID);
                currentNucleotide = c.addNucleotide(resName, resSeq, iCode);
            } else {
                // Small molecules are named "resName chainID resSeq", e.g. "HEM A 201", with "
                // [Model 2]" appended in multi-model files. setSmallMoleculeChainIdentifier reads
                // the chain back as the second whitespace token, and waters are recognised by
                // "HOH" anywhere in the name, so this format must stay in step with both.
                final String name = resName + " " + chainID + " " + resSeq;
                currentMolecule = new Molecule(name+modelName);
                // getMoleculesCreatedCount subtracts this count when waters are excluded.
                if(name.contains("HOH")) {
                    watersCreated++;
                }
                molecules.add(currentMolecule);

            }

            currentResName = resName;
            currentChainID = chainID;
            currentResSeq = resSeq;
            currentIcode = iCode;
        }

        // Add atom to molecule wrapper
        Molecule atomAddedTo;
        // Polymer atoms go into both the molecule's atom list and their residue or nucleotide;
        // backbone slots are set by atom name.
        if(currentlyParsing == MoleculeType.PROTEIN) {
            currentProtein.getAtoms().add(atom);
            currentResidue.addAtom(atom);
            atomAddedTo = currentProtein;
            // Set the backbone atoms explicitly
            setResidueBackbone(currentResidue, atom);
       } else if (currentlyParsing == MoleculeType.NUCLEIC_ACID) {
            currentNucleicAcid.getAtoms().add(atom);
           currentNucleotide.addAtom(atom);
           atomAddedTo = currentNucleicAcid;
            // Set the backbone atoms explicitly
            setNucleotideBackbone(currentNucleotide, atom);
        } else {
            currentMolecule.getAtoms().add(atom);
            atomAddedTo = currentMolecule;
       }
        final Molecule m = getCurrentMolecule();
        // getCurrentMolecule resolves from the same state as atomAddedTo, so m is the molecule the
        // atom was just added to.
        assert m != null : "No molecule when adding: " + atom;
        // Register (which molecule) current atom, by id, is assigned to
        int serial = (( PdbSourceType ) atom.getSourceType()).getPdbIndex();
        // Keyed per model, so the same serial in different models does not clash. Within a model
        // the first atom with a serial keeps the entry.
        if(currentModelInfo.atomInfos.containsKey(serial)) {
            if(serial != -1 ) {
                new MoleculeIssue("Parse error", " Atom with serial " + serial + " already added: " + atom.toString()).addAtom( atom ).setLocation( getLocation() ).setMolecule( m );
            }

            // Don't override, since if there are duplicate serial numbers we have no reliable way to determine which of them contains the true id
       } else {
            currentModelInfo.atomInfos.put(serial, new AtomInfo( atom, m) );
        }


        return atomAddedTo;

    }
    private void setResidueBackbone(final Residue residue,final Atom atom) {
        // Names are compared trimmed, so a padded " CA " matches.
        if(atom.getAtomName().trim().equals("CA")) {
            residue.setBackboneCA(atom);
        } else if(atom.getAtomName().trim().equals("N")) {
            residue.setBackboneN(atom);

        } else if(atom.getAtomName().trim().equals("O")) {
            residue.setBackboneO(atom);

        } else if(atom.getAtomName().trim().equals("C")) {
            residue.setBackboneC(atom);

        }
    }

    private void setNucleotideBackbone(final Nucleotide nucleotide,final Atom atom) {
        if(atom.getAtomName().trim().equals("O3'")) {
            nucleotide.setBackboneO3P(atom);
        } else if(atom.getAtomName().trim().equals("C1'")) {
            nucleotide.setBackboneC1P(atom);
        } else if(atom.getAtomName().trim().equals("C3'")) {
            nucleotide.setBackboneC3P(atom);
        } else if(atom.getAtomName().trim().equals("C4'")) {
            nucleotide.setBackboneC4P(atom);
        } else if(atom.getAtomName().trim().equals("C5'")) {
            nucleotide.setBackboneC5P(atom);
        } else if(atom.getAtomName().trim().equals("P")) {
            nucleotide.setBackboneP(atom);

        }
    }

    /**
     * Often atom names are non-standard (i.e. not simple element names).
     * Examples found in the wild are 'T', '1HB', 'CG*', 'CAT', 'CBT'; all of
     * them must be heurically intepreted in some way in order to be used.
     * <p>
     * TODO: describe the actual criteria used for intepreting element types here.
     * <p/>
     * <p>
     * See here a list of atom names that have been observed in various pdb
     * files:
     * <p/>
     * H1 H2, H3 HN HN1, HN2, HN3 H2B1, H2B2, H3B1, H3B2 HA HA1A, HA1B, HA1C,
     * HA2A, HA2B, HA2C HA2 HB HB1, HB2, HB3 HB# HD12, HD22, HD32 HA HA3, HA2
     * HNC HNA HAA1, HAA2, HAA3, HOC5 HAC HBA H11C, H12C, H1C*, H8A*, H8B*,
     * H2B1, H2B2, HIOA, HIOB HO1 HM21, HM22, HM23 HD1#, HD2#, HD3# HAD1, HAD2,
     * HBD1, HBD2 HD1#, HD2#, HD3# HD21, HD22, HD23 HD1#, HD2#, HD3# HA1 1HA,
     * 2HA HN2 HNH HB2 HBL HN# HNC HA2 HLA HB1 HBX, HBY NH1 1NH1 NH2 2NH1 NH2
     * 2NH2 C 1C 2C 3C CYM CYG CYM CGR HS H5O12* CD3* CA 1CA BUT CA NBT CB 1CB
     * BUT CB MOH H2 2H OH H1 1H MOH H3 3H OH CL* CLT CLT CMT CLT H12* H1T H4T
     * THT SG* SGT SGT SGT SGT OD* OXT OXT AA1 96T CA3
     *
     * @param n the name of the atom as supplied by pdb
     * @param residueName
     * @return the extracted element name
     */
    private String guessElementTypeFromName( final String n, final String residueName ) {

        // Precondition: n must keep a non-blank character after one leading digit is dropped,
        // since substring(0, 1) throws StringIndexOutOfBoundsException on an empty string.
        // Example: "1HB" becomes "HB".
        String trim = n.trim();

        // Heuristically intepret:
        if ( trim.substring( 0, 1 ).matches( "\\d" ) ) { // remove leading digit
            trim = trim.substring( 1, trim.length() );
        }
        // "POT" is returned as K before any residue check.
        if ( trim.equals( "POT" ) ) {
            return "K";
        }

        final boolean knownResidue = ResidueType.fromString(residueName.toUpperCase(Locale.ENGLISH)) != ResidueType.CUSTOM;

        // Standard residues use the first letter only, so "CA" there is carbon and "HB" is
        // hydrogen.
        if ( knownResidue ) {
            // Stick to the first char
            return trim.substring( 0, 1 );
        } else {

            final String s = trim.substring( 0, 1 );
            if ( "HCNOPS".contains( s ) ) {

                // On the basis of the name and residues found? TODO
                final String res = residueName.trim().toLowerCase();
                // In other residues, a leading H, C, N, O, P or S gives that element. The
                // exception is a residue named CA, CL, NA or SE, where the two-letter element is
                // returned: atom "CA" in residue "CA" gives "CA".
                if(res.equals("ca")) {
                    return "CA";
                } else if (res.equals("cl")) {
                    return "CL";
                } else if(res.equals("na")) {
                    return "NA";
                } else if(res.equals("se")) {
                    return "SE";
                }
                return s;
            }
            // Attempt to read as a long symbol as C1,N1
            if ( trim.length() >= 2 ) {

                // Always give preference to the first two chars
                if ( Element.fromString( trim.substring( 0, 2 ) ) != Element.UNKNOWN ) {
                    // The remaining names try the first two letters, then the second letter alone,
                    // as element symbols. For example "FE1" in a non-standard residue gives "FE"
                    // when Element recognises it.
                    return trim.substring( 0, 2 );
                } else if ( Element.fromString( trim.substring( 1, 2 ) ) != Element.UNKNOWN ) {
                    return trim.substring( 1, 2 );
                }
            }

            return s;
        }
    }

    private Protein getProteinInstance(String bioName, final String chainID) {

        if(bioName == null) {
            bioName = idCode;
            // if bioname was not found in COMPOUND section we use the PDB id code
        }
        // A blank chain ID always makes a new Protein and replaces the map entry; otherwise chains
        // with the same name share one Protein. Names carry the model tag, so each model gets its
        // own proteins. The exception is a missing compound name: bioName is then idCode alone,
        // and such chains of all models share one Protein.
        if(!proteinInstances.containsKey(bioName)
                || chainID.isEmpty()) {
            final Protein p = new Protein();
            p.setName(bioName, false);
            bufferProject.addProtein(p);
            proteinInstances.put(bioName, p);
            return p;
        } else {
            return proteinInstances.get(bioName);
        }
    }

    private NucleicAcid getNucleicAcidInstance(String bioName, final String chainID) {

        if(bioName == null) {
            bioName = idCode;
        }
        // Same sharing rules as getProteinInstance.
        if(!nucleicAcidsInstances.containsKey(bioName) || chainID.isEmpty()) {
            final NucleicAcid n = new NucleicAcid();
            n.setName(bioName, false);
            bufferProject.addNucleicAcid(n);
            nucleicAcidsInstances.put(bioName, n);
            return n;
        } else {
            return nucleicAcidsInstances.get(bioName);
        }
    }

    /**
     * This extract a string from the compoundProteinMap, which knows what the id (MOL_ID)
     * and what the compound name is for each chain id.
     * There must well be a better way to do this (some mapping from molecule number to some
     * representation of what chain number it is belonging to) but we just always reference
     * to the same java string instance, when we retrieved a chainID previously.
     *
     * @param chainID
     * @return
     */
    private String getNameForChain( final String chainID, final String modelName) {
        String bioName = parseCompounds.getCompoundNameForChain( chainID );
        if ( bioName != null ) {
            // Prepend file/accession if available
            if ( !idCode.equals( "Noname" ) ) {
                // Example: "1ABC [Model 2] - LYSOZYME". With idCode still "Noname" this is "
                // [Model 2] - LYSOZYME", or the bare compound name in a single-model file. Returns
                // null when no compound name exists for the chain.
                bioName = idCode + modelName + " - " + bioName;
            } else if ( !modelName.isEmpty() ) {
                bioName = modelName + " - " + bioName;
            }
        }
        return bioName;
    }

    private void putMoleculeIntoCategories() {
        Map<Molecule, Molecule> map = new HashMap<Molecule, Molecule>();
        for(Molecule m : molecules) {
            // Waters are recognised by the same "HOH" name test. Other molecules with at least 3
            // heavy atoms that isCofactor does not match become Ligands; the rest, including
            // single ions, are cofactors.
            if(m.getName().contains("HOH")) {
                bufferProject.addWaterMolecule(m);
            } else if(m.getHeavyAtomsCount() >= 3 && !isCofactor(m.getName())) {
                Ligand l = new Ligand(m);
                bufferProject.addLigand(l);
                map.put(m, l);
                updateLigandWarnings(m, l);
            } else {
                bufferProject.addCofactor(m);
            }
            // TODO: make it easy to keep track of molecules (e.g. wet instances (water molecules), exclusion of cofactors etc.
            // TODO: allow conversion in between categories once there is a log of some sort, e.g. that produced by atom exclusion actions.
        }

        // Fix model info if any ligands were created
        if(map.size() > 0) {
            // Runs after all ligands exist. It makes the AtomInfo entries of every model point to
            // the Ligand and its atoms, because bond assignment in postprocess reads these
            // entries.
            for(ModelInfo mi : modelInfos) {
                for(Map.Entry<Integer, AtomInfo> entry : mi.atomInfos.entrySet()) {
                    if(map.containsKey(entry.getValue().molecule)) {
                        entry.getValue().updateWithNewMolecule(map.get(entry.getValue().molecule), true);
                    }
                }
            }
        }
    }

    /**
     * We need to update the molecule object since we have now created a ligand based on an existing molecule object
     * and we need both the warning and the atom to refer to the atom of the new ligand (otherwise we get genarl bugs if ont)
     * @param before Molecule before ligand creation
     * @param after Ligand molecule
     */
    private void updateLigandWarnings(Molecule before, Molecule after) {
        if(moleculeWarningsMap.containsKey(before)) {
            List<MoleculeIssue> list = moleculeWarningsMap.get(before);
            moleculeWarningsMap.remove(before);
            for(MoleculeIssue mw : list) {
                final List<Atom> atomsAfter = new ArrayList<Atom>();
                for( Atom atomBefore : mw.getAtoms()) {
                    // Same positional mapping as AtomInfo.updateWithNewMolecule: the ligand's atom
                    // list must keep the order of the molecule it was built from.
                    atomsAfter.add((Atom) after.getAtoms().get(atomBefore.getIndex()));
                }
                mw.setAtoms(atomsAfter);
                mw.setMolecule(after);
                addToMoleculeWarningsMap(after, mw);
            }
        }
    }
    private void setChainGroupOfMolecules() {
        // Distribute the chain groups to the proteins and nucleic acids chain
        final Map<String, ChainGroup> chainToGroup = new HashMap<String, ChainGroup>();
        // One ChainGroup per finished chain ID, shared by protein chains, nucleic-acid chains and
        // small molecules with that ID. Chains never marked finished get none.
        for(String s : finishedChains) {
            chainToGroup.put(s, ChainGroup.createChainGroup(s));
        }
        for(Protein p : bufferProject.getProteins()) {
            for(Chain c : p.getChains()) {
                if(chainToGroup.containsKey(c.getIdentifier())) { // check since we don't do chain belonging for all proteins for Unknwon chain id
                    ProjectItemGroup pig = chainToGroup.get(c.getIdentifier());
                    c.addProjectItemGroup(pig);
                }
            }
        }
        for(NucleicAcid na : bufferProject.getNucleicAcids()) {
            for(NucleicChain c : na.getChains()) {
                if(chainToGroup.containsKey(c.getIdentifier())) { // check since we don't do chain belonging for all proteins for Unknwon chain id
                    ProjectItemGroup pig = chainToGroup.get(c.getIdentifier());
                    c.addProjectItemGroup(pig);
                }
            }
        }

        // Small molecules get a chain group assigned from the name if possible (ligands, cofactors and water molecules)
        for(Molecule m : bufferProject.getLigands()) {
            setSmallMoleculeChainIdentifier(chainToGroup, m);
        }
        for(Molecule m : bufferProject.getCofactors()) {
            setSmallMoleculeChainIdentifier(chainToGroup, m);
        }
        for(Molecule m : bufferProject.getWaterMolecules()) {
            setSmallMoleculeChainIdentifier(chainToGroup, m);
        }
    }

    private void setSmallMoleculeChainIdentifier(final Map<String, ChainGroup> chainToGroup, final Molecule m) {
        final String[] name = m.getDisplayName().split("\\s+");
        String parsedChain = null;
        // Needs at least three tokens. "HOH A 5" yields chain "A", but a blank chain ID gives "HOH
        // 5", which splits into two tokens and gets no chain group.
        if(name.length > 2) {
            parsedChain = name[1].trim();
            if(chainToGroup.containsKey(parsedChain)) {
                ProjectItemGroup pig = chainToGroup.get(parsedChain);
                m.addProjectItemGroup(pig);
            }
        }
    }

    /**
     * Add all the warnings from ths source to this destination.
     *
     * @param issues The warnings from another parser that will be merged.
     */
    private void addWarnings(final IssueList issues) {
        for(Issue issue : issues.getIssues()) {
            warnings.add(issue);
        }
    }

    /**
     * Returns the line currently being parsed.
     */
    @Override
    public String getCurrentLine() {
        return currentLine;
    }

    @Override
    public String getLocation() {
        // For example "file:120".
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
     * parseMetadata and parseCompounds are only created during parse, so this and the following
     * getters need parse to have run.
     */
    public String getTitle() {
        return parseMetadata.getTitle();
    }



    public String getCitation () {
        return parseMetadata.getCitation();
    }


    public Map<String,String> getSynonymsMapping() {
        return parseMetadata.getSynonyms();
    }

    public Map<String,String> getHetNamesMapping() {
        return parseMetadata.getHetNames();
    }


    public Map<String,String> getOrganismMapping() {
        return parseCompounds.getOrganismMapping();
    }



    public String getDepositDate() {
        return depositDate;
    }

    public String getPdbKey() {
        return this.idCode;
    }


    /**
     * Call before parse. It applies only to files with MODEL or NUMMDL records, and 0 or less
     * imports no models from them.
     */
    public void setMaxNumberOfModelsToImport( int maxNumberOfModelsToImport ) {
        this.maxNumberOfModelsToImport = maxNumberOfModelsToImport;
    }

    // Gives the actual PDB header ~ the lines read before we jumped out of the
    // PDB header; might include some non-PDB records if the file has something
    // before the PDB records start.
    public String getHistoryEntryComment() {
        final StringBuilder header = new StringBuilder();
        // At most headerStopsAtLine - 1 lines, bounded by readLines.size().
        for( int i = 0; i < headerStopsAtLine - 1 && i < readLines.size(); i++ ) {
            header.append(readLines.get(i)).append("\n");
        }
        return getCitation() + "\n"
                + "\n"
                + "PDB Header" + "\n"
                + header.toString();
    }

    /**
     * Assigns the name, etc.
     *
     * @param p       project
     * @param name    the title supplied with the reader
     * @param context the application context
     */
    public void setNameDescriptionAndHistory( final Project p, final String name, final ApplicationContext context ) {
        p.setName( name );
        p.setDescription( "Structures imported from PDB" );
        final HistoryEntry he = new HistoryEntry( "Imported PDB " + idCode, context );
        he.setComment( getHistoryEntryComment() );  // TODO this is far too long, prune
        p.addHistory( he );
    }

}
