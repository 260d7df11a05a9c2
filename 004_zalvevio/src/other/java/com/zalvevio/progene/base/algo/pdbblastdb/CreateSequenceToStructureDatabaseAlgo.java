package com.zalvevio.progene.base.algo.pdbblastdb;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BiologicalUnitTransformation;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.io.pdb.PdbImporter;
import com.zalvevio.api.structure.base.math.BoundingBox;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.BiologicalUnitTransformationUtils;
import com.zalvevio.api.structure.base.utils.UniformGrid;
import com.zalvevio.plugins.blast.BlastDbFactory;
import com.zalvevio.structure.base.algorithms.BiomoleculeBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * Algorithm for creating the protein structure sequence database used in the
 * Find Structure algorithm. The algorithm reads the coordinate files from the PDB
 * (.pdb or .ent format, optionally gzipped), doing various checks and extracting
 * the sequences to create a Fasta formatted file, from which a BLAST database is created.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class CreateSequenceToStructureDatabaseAlgo extends Algo implements NoInputAlgo {

    private OutputHandler outputHandler;
    private File logFile;
    private BufferedWriter sequenceWriter;
    private SequenceToStructureDatabase database;
    private int pdbFileCount;
    private int sequenceCount;
    private int pdbEntryCount;
    /**
     * Counts chains skipped because an identical sequence had already been written from the same
     * file.
     */
    private int identicalSequenceCount;
    /**
     * Ids of entries from which no chain sequence was written.
     */
    private List<String> ignoredEntries = new ArrayList<>();
    private List<String> shortChainEntries = new ArrayList<>();
    private List<String> unknownResidueEntries = new ArrayList<>();
    //mapping from ligand id to ligand count for statistics
    private Map<String, Integer> ligandCounts = new HashMap<>();
    private Map<String, String> synonymsMapping = new HashMap<>();
    private Map<String, String> hetNamesMapping = new HashMap<>();

    //PDB entries that are not stored in the database
    private static final List<String> ignoredPdbIds = Collections.unmodifiableList(Arrays.asList("pdb3jay"));

    //creates algorithm instance from application context
    public CreateSequenceToStructureDatabaseAlgo(ApplicationContext ctx) {
        super(ctx);
    }

    @Override
    public void calculate(OutputHandler out, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {

        outputHandler = out;
        //dont flood the log file with warnings coming from the structure loading classes
        Logger structureLogger = (Logger) com.zalvevio.api.structure.base.utils.Logger.STRUCTURE_LOGGER;
        // This sets the shared structure logger to OFF, and it stays OFF after this algorithm
        // returns.
        structureLogger.setLevel(Level.OFF);
        CreateSequenceToStructureDatabaseParameters params = new CreateSequenceToStructureDatabaseParameters(getParameters());
        int version = params.databaseVersion.get();
        Date d = Calendar.getInstance().getTime();
        // The database is stamped with the run's start time. The log and YAML file both use this
        // same date.
        this.database = new SequenceToStructureDatabase(d, version);
        File dbFolder = params.outputLocation.getFile();
        File pdbFolder;
        File sequenceFile;

        try {

            //parse and load the DrugBank XML file
            File drugBankFile = params.drugBankFile.getFile();

            if (drugBankFile != null) {
                importDrugBankXml(drugBankFile);
            }

            //used to write out statistics
            this.logFile = new File(dbFolder, "log.txt");
            out.postStatus("Log file will be saved to: " + logFile.getPath(), this);

            //kept after the run only if requested by user
            sequenceFile = new File(dbFolder, "ProteinStructureSequences.faa");

            //if not saved make sure it is deleted on jvm exit
            if (!params.saveFastaFile.get()) {
                // The file is still needed during the run by makeblastdb. It is deleted only when
                // the JVM exits.
                sequenceFile.deleteOnExit();
            } else {
                out.postStatus("Extracted sequences will be saved to: " + sequenceFile.getPath(), this);
            }

            //needed for storing sequences in fasta format for database
            sequenceWriter = new BufferedWriter(new FileWriter(sequenceFile));
            pdbFolder = params.pdbLocation.getFile();

            //count first to report progress
            countPdbFiles(pdbFolder);
            out.postStatus("Number of PDB files to parse: " + pdbFileCount, this);
            //creates a fasta file containing protein sequences for the pdb files in provided folder
            processPdbFiles(pdbFolder);
            //close the writer used for writing sequences
            sequenceWriter.close();

        } catch (IOException ex) {
            throw new AlgoWarningException(ex.getMessage());
        }

        //be sure that some sequences was created (in case of no IOExceptions)
        if (sequenceFile.length() <= 0) {
            throw new AlgoWarningException("Cannot create database since no valid PDB files were found. Please check settings for PDB location.");
        }

        //save the serialized database
        saveSerializedDatabase();

        //creates needed files for makeblastdb algorithm
        createBlastDatabase(sequenceFile);

        writeLogFile();

        //create a tar archive with db files
        File archive = createTarArchive(dbFolder.getPath(), "sequence_to_structure_db.tgz");

        //write information about current date and version
        long archiveSize = archive.length();
        String md5checksum = computeMd5Checksum(archive);
        writeYamlFile(dbFolder, version, database.getFormattedDate(), archiveSize, md5checksum);
        out.postMessage("Created database with version number " + version + " containing " + sequenceCount + " sequences extracted from " + pdbEntryCount + " PDB files", this);

    }

    //recursively count number of pdb files in folder
    private void countPdbFiles(File folder) throws IOException {

        //for each pdb file in the folder (recursive)
        for (File file : folder.listFiles()) {
            if (file.isFile()) {

                String fname = file.getName().toLowerCase();

                // These extensions must match the ones accepted in processPdbFiles, or the
                // progress total will not match the files parsed.
                if (fname.endsWith(".pdb") || fname.endsWith(".ent") || fname.endsWith(".pdb.gz") || fname.endsWith(".ent.gz")) {
                    pdbFileCount++;

                    //some status info
                    if (pdbFileCount % 20 == 0) {
                        com.zalvevio.api.structure.base.utils.Logger.dev("Counting PDBs: " + pdbFileCount);
                    }

                }

            } else {
                // it's a directory, let's recurse
                countPdbFiles(file);
            }
        }
    }

    //recursively process pdb files in folder
    private void processPdbFiles(File folder) throws IOException, InterruptedException {

        //for each pdb file in the folder (recursive)
        for (File file : folder.listFiles()) {
            if (file.isFile()) {

                String fname = file.getName();

                com.zalvevio.api.structure.base.utils.Logger.dev("Processing PDB: " + fname);

                // Any file whose name contains a listed id is skipped before parsing. For example,
                // "pdb3jay.ent.gz" is skipped. countPdbFiles still counted it, so progress can
                // stop short of the total.
                if (ignoredPdbIds.stream().anyMatch((s) -> (fname.contains(s)))) {
                    continue;
                }

                //check if file is a pdb file
                if (fname.toLowerCase().endsWith(".pdb") || fname.toLowerCase().endsWith(".ent")) {
                    readPdbFile(file, false);

                } else if (fname.toLowerCase().endsWith(".pdb.gz") || fname.toLowerCase().endsWith(".ent.gz")) {
                    readPdbFile(file, true);
                }

            } else {
                // it's a directory, let's recurse
                processPdbFiles(file);
            }
        }
    }

    //parse a single pdb file
    private void readPdbFile(File file, boolean isProvidedAsGzipped) throws IOException, InterruptedException {

        checkStop();

        // This counts every file that reaches parsing, including ones later ignored. It is also
        // the current progress step.
        pdbEntryCount++;

        //update progress
        getActivity().setProgress(pdbEntryCount, pdbFileCount);

        //the project that will be used to hold the structure
        Project project = new Project();
        //name the project after the input file
        project.setName(file.getName().replace(".gz", ""));
        //structure parser
        PdbImporter importer = new PdbImporter(project);
        //only read first model (there usually is only one model for x-ray structures)
        importer.setMaxNumberOfModelsToImport(1);

        //checks if the PDB file is provided as compressed gzip file, by user
        //and opens it decompressed at the same time.
        if (!isProvidedAsGzipped) {
            importer.readFromFile(file);
        } else { //assume the provided file is gzipped, open the filestream
            FileInputStream fis = new FileInputStream(file);
            //parses the decompressed file
            //pass the file name for better error messages on decompression error
            String originalFileName = file.getName().replace(".gz", "");
            // The file name without ".gz" is passed so parse errors name the PDB file, not the
            // archive.
            importer.readFromStream(new GZIPInputStream(fis), originalFileName);
        }

        //get the fasta sequences title for nice fasta file
        String title = importer.getTitle();

        //write each chain as sequence string
        //the entry passes only if at least one chain sequence was written
        boolean pass = writeChainSequences(project, title);

        //collect all the information from these files
        //collect the ligand entry details
        if (pass) {
            recordEntry(project, importer);
        } else {
            //add the file to the ignored entries list
            ignoredEntries.add(importer.getPdbKey());
        }

    }

    //check if the protein sequence is all unknown residues
    private boolean isAllUnknown(String s) {
        // An empty string returns true. Chains reaching this point have at least 40 residues,
        // though.
        for (int i = 0; i < s.length(); i++) {
            char c = s.toUpperCase().charAt(i);

            if (c != 'X') {
                return false;
            }

        }

        return true;
    }

    //get all protein chains in pdb file and write
    //sequence to database.
    //return true if any useful sequences where added from this pdb file
    private boolean writeChainSequences(Project project, String title) throws IOException {

        Set<String> sequences = new HashSet<>();

        //for each protein
        for (Protein protein : project.getProteins()) {

            //write each chain
            for (Chain chain : protein.getChains()) {

                //ignore non-typical chains
                if (chain.getResidues().size() < 40) {
                    //chain not to be included in database!
                    shortChainEntries.add(protein.getName().substring(0, 4));
                    com.zalvevio.api.structure.base.utils.Logger.dev("Ignoring chain: " + chain.getDisplayName() + " [only " + chain.getResidues().size() + " residues], PDB: " + protein.getName().substring(0, 4));
                    continue;
                }

                String sequence = buildChainSequence(chain);
                //ignore identical sequences
                if (sequences.contains(sequence)) {
                    identicalSequenceCount++;
                    continue;
                }

                //ignore all-unknown
                if (isAllUnknown(sequence)) {
                    //chain not to be included in database!
                    unknownResidueEntries.add(protein.getName().substring(0, 4));
                    com.zalvevio.api.structure.base.utils.Logger.dev("Ignoring chain: " + chain.getDisplayName() + " [only unknown residues], PDB: " + protein.getName().substring(0, 4));
                    continue;
                }

                sequences.add(sequence);

                //write the sequence stored using the writer instance to file
                //in .faa format
                sequenceWriter.write(">pdb|" + protein.getName().substring(0, 4) + "|" + chain.getIdentifier() + " " + title);
                sequenceWriter.newLine();
                sequenceWriter.write(sequence);
                sequenceWriter.newLine();

                //increment number of sequences extracted to get some statistics at the end
                sequenceCount++;

            }

        }

        //flush everything from BufferedWriter to FileWriter
        //both intermediate and last sequences are flushed
        try {
            sequenceWriter.flush();
        } catch (IOException ex) {
            throw (ex);
        }

        // The entry passes only if at least one chain was written. Otherwise readPdbFile records
        // it as ignored and adds no database entry.
        return !sequences.isEmpty();

    }

    //returns a single amino acid code sequence string for a single chain
    //all non-protein or non-backbone residues are set to X
    private String buildChainSequence(Chain chain) {
        StringBuilder sb = new StringBuilder(chain.getSequenceString());
        //we will need to walk the chain and monitor the position
        int position = 0;

        for (Residue residue : chain.getResidues()) {

            //set to X if the residue  does not have all the backbone atoms
            if (residue.getBackboneAtoms().size() != 4) {
                sb.setCharAt(position, 'X');
            }

            position++;

        }

        return sb.toString();
    }

    //collects the ligand and cofactor details of a parsed pdb file
    //and adds them as a new entry to the database
    private void recordEntry(Project project, PdbImporter pdbParser) {

        //in this loop we collect each ligand found in the pdb
        Set<String> ligandIds = new HashSet<>();
        //save the synonyms to the synonyms map
        Map<String, String> synonymsParsed = new HashMap<>();
        //save the hetnames to the hetnames map
        Map<String, String> hetNamesParsed = new HashMap<>();

        for (Molecule molecule : project.getLigands()) {

            //ligand property holding the HET id (chemical component id)
            String hetId = molecule.getName().substring(0, molecule.getName().indexOf(" "));
            ligandIds.add(hetId);

            //update the ligand count
            if (ligandCounts.containsKey(hetId)) {
                int count = ligandCounts.get(hetId);
                ligandCounts.put(hetId, count + 1);

            } else {
                ligandCounts.put(hetId, 1);
            }

            //update the hetname instance

            if (pdbParser.getHetNamesMapping().containsKey(hetId)) {
                hetNamesParsed.put(hetId, pdbParser.getHetNamesMapping().get(hetId));
            }

            //update the synonym instance
            if (pdbParser.getSynonymsMapping().containsKey(hetId)) {
                synonymsParsed.put(hetId, pdbParser.getSynonymsMapping().get(hetId));
            }

        }
        //the hetids separated by comma
        StringBuilder entryLigandIds = new StringBuilder();

        // The ids come from a HashSet, so their order in the comma list is not fixed. Each id
        // appears once per entry even if the ligand occurs many times.
        for (String id : ligandIds) {
            if (entryLigandIds.length() != 0) {
                entryLigandIds.append(", ");
            }
            entryLigandIds.append(id);
        }

        //collect all "co-factors" (cofactors in project)
        Set<String> cofactorIds = new HashSet<>();

        for (Molecule molecule : project.getCofactors()) {

            //cofactor property holding the HET id (chemical component id)
            String hetId = molecule.getName().substring(0, molecule.getName().indexOf(" "));
            cofactorIds.add(hetId);

        }
        //separate cofactors by comma
        StringBuilder entryCofactorIds = new StringBuilder();

        for (String id : cofactorIds) {
            if (entryCofactorIds.length() != 0) {
                entryCofactorIds.append(", ");
            }
            entryCofactorIds.append(id);
        }

        //create a list of LigandEntry instances for the database entry
        List<LigandEntry> ligEntries = new ArrayList<>();

        for (String ligId : ligandIds) {
            //retrieve hetName (if there is one)
            String ligHetName = hetNamesParsed.get(ligId);
            //get the possible synonym
            String ligSynonyms = synonymsParsed.get(ligId);

            //create the LigandEntry instance
            LigandEntry ligEntry = new LigandEntry(ligId, ligHetName, ligSynonyms);
            //add it to the list
            ligEntries.add(ligEntry);

        }

        // if the Project contains any ligands with coordinates, collect info about which chains contact these ligands
        if (!project.getLigands().isEmpty()) {
            collectLigandChains(project, ligEntries);
        }

        //create a new SequenceToStructureDatabaseEntry instance
        //with all collected information about this entry
        SequenceToStructureDatabaseEntry entry = new SequenceToStructureDatabaseEntry(pdbParser.getDepositDate(), pdbParser.getResolution(), entryLigandIds.toString(), entryCofactorIds.toString(), pdbParser.getOrganismMapping(), pdbParser.getRvalue(), pdbParser.getRvalueFree(), ligEntries);

        //add a new entry
        database.addEntry(pdbParser.getPdbKey(), entry);

        //update the ligand mappings
        hetNamesMapping.putAll(hetNamesParsed);
        synonymsMapping.putAll(synonymsParsed);

    }

    //adds information on the chains that make up the binding site of each ligand to Ligand Entry
    private void collectLigandChains(Project project, List<LigandEntry> ligEntries) {

        // when searching for contacts, we consider the biological unit where available, so collect these for the entry
        Map<String, LigandEntry> hetIdEntriesMap = new HashMap<>();
        //used when constructing the entry
        for (LigandEntry entry : ligEntries) {
            hetIdEntriesMap.put(entry.getHetId(), entry);
        }

        Map<BiologicalUnitTransformation, Project> bioUnits = new HashMap<>();
        //transformed projects for each chain
        Map<String, Project> transformedById = new HashMap<>();
        // When the project already holds only the biological unit, its coordinates are already
        // transformed. Every chain then uses the project as it is and no biomolecule is built.
        boolean onlyBioUnitTransform = BiologicalUnitTransformationUtils.projectContainsOnlyBiologicalUnit(project);

        //for each protein
        for (Protein prot : project.getProteins()) {

            //for each chain
            for (Chain chain : prot.getChains()) {

                if (onlyBioUnitTransform) {
                    //set chain to original project since the
                    //coordinates in the input project is already transformed
                    transformedById.put(chain.getIdentifier(), project);
                    continue;
                }

                //populate list of biounitTransforms to use to get bioUnits
                BiologicalUnitTransformation bestBioUnit = BiologicalUnitTransformationUtils.getBestBiologicalUnit(chain);

                if (bestBioUnit != null) {

                    //if not created before, do it now
                    if (!bioUnits.containsKey(bestBioUnit)) {
                        //the transformed project (biomolecule)
                        Project biomolecule = new BiomoleculeBuilder(project, bestBioUnit).build();
                        //add to map of all created
                        bioUnits.put(bestBioUnit, biomolecule);
                    }

                    //add the transformed biomolcule to chain map
                    transformedById.put(chain.getIdentifier(), bioUnits.get(bestBioUnit));

                } else {
                    //set chain to original project if no transform found
                    transformedById.put(chain.getIdentifier(), project);
                }

            }

        }

        //contact for each chain and the ligand
        //the inner map keys are chain id; the BitSet (value) is used to indicate which residue(s) are in contact
        Map<String, Map<String, BitSet>> ligChainMap = new HashMap<>();

        // Contacts are searched per chain id inside that chain's own (possibly transformed)
        // project. Results for the same het id from different chains are merged into one map.
        for (String chainId : transformedById.keySet()) {
            findLigandContacts(chainId, transformedById.get(chainId), ligChainMap);
        }

        //add transformed chain info to LigandChainInfo and LigandEntry instances
        for (String hetId : ligChainMap.keySet()) {
            LigandEntry ligEntry = hetIdEntriesMap.get(hetId);

            // Each chain with at least one contact becomes one LigandChainInfo, holding the set of
            // contacting residue indices.
            for (String chainId : ligChainMap.get(hetId).keySet()) {
                ligEntry.addLigandChainInfo(new LigandChainInfo(chainId, ligChainMap.get(hetId).get(chainId)));
            }

        }

    }

    //given a chain identifier, find all ligands in contact with
    //residues of that chain, and record the contacting residues in the map
    private void findLigandContacts(String chainId, Project project, Map<String, Map<String, BitSet>> ligChainMap) {

        //all protein atoms are considered in the lookup grid
        List<ResidueAtomRef> proteinAtoms = new ArrayList<>();

        //collecting all heavy protein atoms for the chain
        for (Protein prot : project.getProteins()) {

            for (Chain chain : prot.getChains()) {

                if (chain.getIdentifier().equals(chainId)) {

                    for (int i = 0; i < chain.getResidues().size(); i++) {
                        Residue residue = chain.getResidues().get(i);

                        for (Atom atom : residue.getAtoms()) {
                            if (atom.isHeavy()) {
                                // The index i is the residue's position in its chain's residue
                                // list. Later it becomes the bit number in the contact BitSet, so
                                // bit 12 means the chain's 13th residue.
                                proteinAtoms.add(new ResidueAtomRef(residue, i, atom));
                            }
                        }

                    }

                }

            }

        }

        //collect which protein chains make up the binding site of ligands
        //find protein atoms within a radius of each ligand atom
        //create a small uniform look up grid to approximate the lookups
        BoundingBox boundingBox = new BoundingBox();

        //create look up grid
        for (ResidueAtomRef referenceAtom : proteinAtoms) {
            boundingBox.expandBoundingBox(referenceAtom.getAtom().getPosition());
        }

        //this can kill the jvm memory (if the structure contains ligands)
        //so skip for very large bounding boxes
        if (boundingBox.getMaxRadius() > 1000) {
            outputHandler.postStatus("Skipping large bounding box:" + project.getName(), this);
            return;
        }

        // The grid cell size is 3. The lookup below asks for a 5.0 radius around each ligand atom,
        // so it scans neighbouring cells, not just one.
        UniformGrid<ResidueAtomRef> proteinAtomsLookup = new UniformGrid<>(boundingBox, 3.);

        //many spatial checks so spatial data structure 
        //is worth the effort 
        for (ResidueAtomRef referenceAtom : proteinAtoms) {
            proteinAtomsLookup.add(referenceAtom, referenceAtom.getAtom().getPosition());
        }

        //find contacts and record
        for (Ligand ligand : project.getLigands()) {
            //the het id of the ligand the we are computing contacts for
            String hetId = ligand.getName().substring(0, ligand.getName().indexOf(" "));
            //all contacting chains for this ligand
            Map<String, BitSet> ligContacts = ligChainMap.get(hetId);

            // An entry is created for every ligand het id, even one with no contacts. Such a
            // ligand ends up with an empty chain map, and so with no LigandChainInfo.
            if (ligContacts == null) {
                ligContacts = new HashMap<>();
                ligChainMap.put(hetId, ligContacts);
            }

            for (Atom ligAtom : ligand.getAtoms()) {

                //only heavy atoms
                if (ligAtom.isH()) {
                    continue;
                }

                //find all protein atoms in this ligAtom's contact radius 5A
                List<ResidueAtomRef> contactProAtoms = proteinAtomsLookup.get(ligAtom.getPosition(), 5.0);

                //this should be ok with densely nested for-loops
                for (ResidueAtomRef link : contactProAtoms) {

                    Residue residue = link.getResidue();
                    int residueIndex = link.getIndex();
                    // The chain key comes from the residue's own parent chain. In a built
                    // biomolecule this can be any chain whose identifier equals chainId.
                    String chainKey = residue.getParentChain().getIdentifier();
                    //if the square distance is small enough, we record a contact
                    if (Vector3.sqrLength(link.getAtom().getPosition(), ligAtom.getPosition()) < 25) {

                        if (ligContacts.containsKey(chainKey)) {

                            ligContacts.get(chainKey).set(residueIndex);

                        } else {
                            BitSet bitSet = new BitSet(residue.getParentChain().getResidues().size());
                            bitSet.set(residueIndex);
                            ligContacts.put(chainKey, bitSet);
                        }

                    }

                }

            }

        }

    }

    //handles the DrugBank xml structure; parse drugbank xml provided by user (if provided)
    //records Het_Id if entries has Het id, which can mean multiple Drugbank entries map to the same Het db entry
    void importDrugBankXml(File drugBankFile) throws AlgoWarningException {
        com.zalvevio.api.structure.base.utils.Logger.dev("Importing DrugBank XML file: " + drugBankFile.getName());

        //used for database
        String dbid = "";
        String name = "";
        String brandName = "";
        String hetId = "";
        boolean pdbDrugBank = false;
        boolean namesAdded = false;

        int totalDrugbankEntries = 0;
        int drugBankWithHetId = 0;

        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        //do not resolve external entities from the user provided file
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlStreamReader;

        try (InputStream input = new FileInputStream(drugBankFile)) {

            xmlStreamReader = xmlInputFactory.createXMLStreamReader(input, "UTF-8");
            while (xmlStreamReader.hasNext()) {
                xmlStreamReader.next();
                if (xmlStreamReader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                    String startElement = xmlStreamReader.getLocalName();

                    if (startElement.equals("drugbank-id")) {

                        // dbid is reset only at the end of a drug element, so only the first
                        // drugbank-id inside each drug is kept and counted.
                        if (dbid.isEmpty()) {
                            // getElementText moves the reader to the matching end element, so the
                            // loop continues after this element.
                            dbid = xmlStreamReader.getElementText();
                            totalDrugbankEntries++;
                        }

                    } else if (startElement.equals("name")) {

                        // The first name seen after the id is the drug name. A later name is used
                        // as the brand name only after an international-brand element has been
                        // seen.
                        if (name.isEmpty() && !dbid.isEmpty()) {
                            name = xmlStreamReader.getElementText();

                        } else if (brandName.isEmpty() && namesAdded) {
                            brandName = xmlStreamReader.getElementText();
                        }

                    } else if (startElement.equals("international-brand")) {
                        namesAdded = true;
                    } else if (startElement.equals("resource")) {

                        // A "PDB" resource marks the next identifier element as the HET id. The
                        // flag is cleared once it is used and again at the end of each drug.
                        if (xmlStreamReader.getElementText().equalsIgnoreCase("PDB")) {
                            pdbDrugBank = true;
                        }

                    } else if (startElement.equals("identifier") && pdbDrugBank) {
                        hetId = xmlStreamReader.getElementText();
                        drugBankWithHetId++;
                        pdbDrugBank = false;
                    }

                } else if (xmlStreamReader.getEventType() == XMLStreamConstants.END_ELEMENT) {
                    String endElement = xmlStreamReader.getLocalName();

                    // A drug is stored only if it had a PDB HET id. Later drugs with the same HET
                    // id add only their DrugBank id, and the name and brand stay those of the
                    // first drug.
                    if (endElement.equals("drug")) {
                        if (!hetId.isEmpty()) {
                            if (!database.getDrugBankEntries().containsKey(hetId)) {
                                List<String> bankId = new ArrayList<>();
                                bankId.add(dbid);
                                //first DrugBank id for this het id
                                DrugBankEntry e = new DrugBankEntry(bankId, name, brandName);
                                database.addDrugBankEntry(hetId, e);
                            } else {
                                //add this db id if missing
                                List<String> ids = database.getDrugBankEntries().get(hetId).getDrugBankIds();
                                if (!ids.contains(dbid)) {
                                    database.getDrugBankEntry(hetId).addDrugBankId(dbid);
                                }
                            }

                        }

                        //reset the db values
                        dbid = "";
                        name = "";
                        brandName = "";
                        hetId = "";
                        pdbDrugBank = false;
                    }

                }

            }

        } catch (XMLStreamException ex) {
            throw new AlgoWarningException("Unable to read DrugBank XML stream: " + ex.toString());
        } catch (IOException ex) {
            throw new AlgoWarningException(ex);
        }

        com.zalvevio.api.structure.base.utils.Logger.dev("Total drugbank entries: " + totalDrugbankEntries);
        // The coverage is a percentage, for example 300 of 1200 gives 25.0. When no entries were
        // read, 0.0/0 gives NaN.
        com.zalvevio.api.structure.base.utils.Logger.dev("Entries with Het id's: " + drugBankWithHetId + " coverage: " + (double) drugBankWithHetId / totalDrugbankEntries * 100);
        com.zalvevio.api.structure.base.utils.Logger.dev("HetId entries stored in database: " + database.getDrugBankEntries().size());

    }

    private void saveSerializedDatabase() throws AlgoWarningException {

        CreateSequenceToStructureDatabaseParameters params = new CreateSequenceToStructureDatabaseParameters(getParameters());
        File outputFolder = params.outputLocation.getFile();

        try {
            //the database file name
            String outputFile = new File(outputFolder, "ProteinStructureSequences.ser").getCanonicalPath();
            //create output stream and objectoutputstream instance
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(outputFile));
            //writes the database to target
            out.writeObject(database);
            //close stream
            out.close();

        } catch (IOException ex) {
            throw new AlgoWarningException(ex);
        }

    }

    private void createBlastDatabase(File sequenceFile) throws AlgoException {

        outputHandler.postStatus("Creating database from " + sequenceCount + " protein sequences", this);
        //the parameters needed

        CreateSequenceToStructureDatabaseParameters params = new CreateSequenceToStructureDatabaseParameters(getParameters());
        File outputFolder = params.outputLocation.getFile();
        String dbTitle = "Curated protein sequences from PDB";

        try {
            BlastDbFactory.makeBlastDb(getApplicationContext(), sequenceFile, outputFolder, true, "ProteinStructureSequences", dbTitle, true);
        } catch (IOException | InterruptedException ex) {
            throw new AlgoWarningException(ex);
        }
    }

    //write an yaml file with details on the offline database created
    private void writeYamlFile(File outputFolder, int version, String formattedDate, long fileSize, String checksum) throws AlgoWarningException {
        File yamlFile = new File(outputFolder, "sequence_to_structure.yaml");
        outputHandler.postStatus("Creating YAML file: " + yamlFile.getPath(), this);

        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(yamlFile));
            //write version number
            bw.append("version: " + version);
            bw.newLine();
            //write date information
            bw.append("date: " + "\"" + formattedDate + "\"");
            bw.newLine();
            //write link to compressed archive
            bw.append("link: " + "\"" + "http://plugins.example/sequence_to_structure/sequence_to_structure_db.tgz" + "\"");
            bw.newLine();
            //write size of compressed archive
            bw.append("size: " + fileSize);
            bw.newLine();
            //write the md5 checksum
            bw.append("checksum: " + checksum);
            bw.newLine();

            bw.close();

        } catch (IOException ex) {
            throw new AlgoWarningException(ex);
        }

    }

    //create MD5 checksum for tar file comprising the database
    private String computeMd5Checksum(File file) throws AlgoWarningException {
        String value = "";

        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");

            int nread = 0;
            byte[] dataBytes = new byte[8192];

            // read returns -1 at end of file. With a non-empty buffer it only returns 0 at the
            // end, so the loop covers the whole file.
            while ((nread = fis.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, nread);
            }

            byte[] mdBytes = md.digest();

            // The sign value 1 makes the digest read as a positive number before it is printed as
            // hex.
            BigInteger bigInt = new BigInteger(1, mdBytes);
            value = bigInt.toString(16);

        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new AlgoWarningException(ex);
        }

        return value;
    }

    //make log file with statistics and write to dbFolder
    private void writeLogFile() throws AlgoWarningException {

        CreateSequenceToStructureDatabaseParameters params = new CreateSequenceToStructureDatabaseParameters(getParameters());
        int databaseVersion = params.databaseVersion.get();

        String pdbFolder = params.pdbLocation.get().getUrl();
        String dbFolder = params.outputLocation.get().getUrl();

        try {

            BufferedWriter logWriter = new BufferedWriter(new FileWriter(logFile));
            logWriter.append("Parsing PDB files from: " + pdbFolder);
            logWriter.newLine();
            logWriter.append("Saving curated database to: " + dbFolder);
            logWriter.newLine();

            logWriter.append("Created database with version: " + databaseVersion+", date: "+database.getFormattedDate());
            logWriter.newLine();

            logWriter.append("Number of PDB entries parsed: " + pdbEntryCount);
            logWriter.newLine();
            logWriter.append("Number of ignored PDB entries: " + ignoredEntries.size());
            logWriter.newLine();
            logWriter.append("Number of sequences extracted: " + sequenceCount);
            logWriter.newLine();
            logWriter.append("Number of identical sequences ignored: " + identicalSequenceCount);
            logWriter.newLine();

            logWriter.append("Number of sequences with less than 40 residues: " + shortChainEntries.size());
            logWriter.newLine();
            logWriter.append("Number of sequences with unknown resides only: " + unknownResidueEntries.size());
            logWriter.newLine();
            logWriter.append("Ignored entries:");
            logWriter.newLine();
            logWriter.append(Arrays.toString(ignoredEntries.toArray()));
            logWriter.newLine();
            logWriter.append("Ignored entries with less than 40 residues:");
            logWriter.newLine();
            logWriter.append(Arrays.toString(shortChainEntries.toArray()));
            logWriter.newLine();
            logWriter.append("Ignored entries with unknown residues only:");
            logWriter.newLine();
            logWriter.append(Arrays.toString(unknownResidueEntries.toArray()));
            logWriter.newLine();

            logWriter.append("Ligand name (HET) occurrences:");
            logWriter.append("HET Id\tChemical Name\tSynonyms Name\tCount");
            logWriter.newLine();

            for (String ligandId : ligandCounts.keySet()) {
                logWriter.append(ligandId);

                if (hetNamesMapping.containsKey(ligandId)) {
                    logWriter.append("\t" + hetNamesMapping.get(ligandId));
                } else {
                    logWriter.append("\t" + "na");
                }

                if (synonymsMapping.containsKey(ligandId)) {
                    logWriter.append("\t" + synonymsMapping.get(ligandId));
                } else {
                    logWriter.append("\t" + "na");
                }

                logWriter.append("\t" + ligandCounts.get(ligandId));
                logWriter.newLine();

            }

            logWriter.close();

        } catch (IOException ex) {
            throw new AlgoWarningException(ex);
        }

    }

    //packs the database into a tgz archive for distribution/decompression in plugin directory
    private File createTarArchive(String outputFolder, String tarName) throws AlgoWarningException {

        //the archive file
        File ouputFile = new File(outputFolder, tarName);

        // Closing the tar stream also finishes the gzip trailer. The archive is complete only
        // after this block.
        try (TarArchiveOutputStream tarOs = new TarArchiveOutputStream(
                new GZIPOutputStream(new FileOutputStream(ouputFile)))) {

            //the database files in the output folder (except the fasta file) get added to tgz archive
            for (File file : new File(outputFolder).listFiles()) {

                // Only files named "ProteinStructureSequences*" go in, and the FASTA file is left
                // out. log.txt, the YAML file and the archive itself fail the prefix test.
                if (file.isFile() && file.getName().startsWith("ProteinStructureSequences") && !file.getName().toLowerCase().endsWith(".faa")) {
                    TarArchiveEntry tarEntry = new TarArchiveEntry(file.getName());
                    //add file into archive entry
                    tarEntry.setSize(file.length());
                    tarOs.putArchiveEntry(tarEntry);
                    IOUtils.copy(new FileInputStream(file), tarOs);
                    tarOs.closeArchiveEntry();
                }

            }

        } catch (IOException ex) {
            throw new AlgoWarningException(ex);
        }

        return ouputFile;

    }

    //check whether parameters and input is ok; report error messages if not
    @Override
    public void checkParametersAndInput(Target<String> errors) {
        super.checkParametersAndInput(errors);

        //check that files can be read and written
        CreateSequenceToStructureDatabaseParameters params = new CreateSequenceToStructureDatabaseParameters(this.getParameters());

        //check for PDB files location
        File pdbFile = params.pdbLocation.getFile();

        if (!pdbFile.canRead()) {
            errors.put("Cannot read from provided PDB directory: " + pdbFile.getPath() + ". Please check file permissions.");
        }

        //check for DrugBank xml file location
        File drugBankFile = params.drugBankFile.getFile();

        if (!drugBankFile.canRead()) {
            errors.put("Cannot read provided DrugBank XML file: " + drugBankFile.getPath());
        }

        //check for output folder
        File dbFolder = params.outputLocation.getFile();

        if (!dbFolder.canWrite()) {
            errors.put("Cannot write to provided output directory: " + dbFolder.getPath() + ". Please check file permissions.");
        }

    }

    // Identification information
    @Override
    public String getName() {
        return "Create Find Structure Database";
    }

    @Override
    public String getClassKey() {
        return "create_sequence_to_structure_db";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    // Everything related to link between algorithm and parameters
    @Override
    public AlgoParameters createNewDefaultParameterObject() {
        final AlgoParameters params = super.createNewDefaultParameterObject();
        new CreateSequenceToStructureDatabaseParameters(params).setToDefault();
        return params;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new CreateSequenceToStructureDatabaseParameters(params);
    }

    //class for keeping references between PDB protein residue and its atoms
    class ResidueAtomRef {

        /**
         * The index is the residue's position in its chain's residue list, and it is used as the
         * contact bit number.
         */
        public ResidueAtomRef(Residue residue, int index, Atom atom) {
            this.residue = residue;
            this.index = index;
            this.atom = atom;
        }

        /**
         * @return the residue
         */
        public Residue getResidue() {
            return residue;
        }

        /**
         * @return the index
         */
        public int getIndex() {
            return index;
        }

        /**
         * @return the atom
         */
        public Atom getAtom() {
            return atom;
        }

        private Residue residue;
        private Atom atom;
        private int index;

    }

}
