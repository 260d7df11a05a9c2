/*
 * Builds a sequence-to-structure database from a directory tree of PDB files, which may be plain
 * or gzipped. Only the first model of each file is imported. Each distinct chain sequence with at
 * least 40 residues, and not made only of unknown residues, becomes one FASTA record. For every
 * file that contributes a sequence, the header data, ligands, cofactors and ligand-contacting
 * residues go into a SequenceToStructureDatabase, which can first be seeded with DrugBank entries
 * keyed by het id. calculate drives everything in a fixed order: it imports DrugBank, counts the
 * files, then parses them while appending to the shared FASTA writer and the counter fields. It
 * then serializes the database, runs makeblastdb, writes a log, tars the results and writes a YAML
 * file with the archive size and MD5 checksum.
 */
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
import com.zalvevio.plugins.blast.makeblastdb.MakeBlastDb;
import com.zalvevio.structure.base.algorithms.biomolecule.BiomoleculeGenerator;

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
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

/**
 * All the counters, lists and the FASTA writer below are plain instance fields, which the helper
 * methods change one file at a time from within calculate.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class CreateSequenceToStructureDatabaseAlgo extends Algo implements NoInputAlgo {

  /**
   * Chains with fewer residues than this are skipped and counted; a chain with exactly 40 residues
   * is kept.
   */
  private static final int MIN_RESIDUES_THRESHOLD = 40; //Ignore peptides/small proteins
  /**
   * Distance in angstroms. It serves as the grid search radius and, squared (25.0), as the exact
   * contact cutoff in calculateInteractingResiduesForChain.
   */
  private static final double STERIC_INTERACTION_THRESHOLD = 5.0; //Interaction distance threshold

  public static long algoVersionUID = 649703863684L;

  /**
   * Set at the start of calculate so that later helpers can post status messages; it is null
   * before calculate runs.
   */
  private OutputHandler handler;

  /**
   * Assigned in calculate inside the output directory and written only by createLog after parsing
   * ends.
   */
  private File logOutput;
  /**
   * Opened in calculate before parsing, appended to by addSequencesToFastaFile once per PDB file,
   * and closed before the BLAST database is built from the file.
   */
  private BufferedWriter fastaWriter;
  /**
   * Created at the start of calculate and filled first by the DrugBank import and then by
   * addMetaData, before serializeMetaData writes it out.
   */
  private SequenceToStructureDatabase curatedDatabase;

  /**
   * Set by countPDBfiles and used only as the progress total; it also counts files that
   * parsePDBfiles later skips by name.
   */
  private int totalNumberOfPdbFiles;
  private int numberOfSequencesExtracted;
  private int numberOfPdbFilesParsed;
  /**
   * Counts chains dropped because an earlier chain of the same file had the same masked sequence.
   */
  private int numberOfIdenticalChainsIgnored;
  /**
   * Holds PDB keys of files that produced no FASTA record, so their metadata is never stored.
   */
  private List<String> ignoredPdbEntries = new ArrayList<>();
  /**
   * Holds one four-character code per skipped chain, so a file with three short chains appears
   * three times.
   */
  private List<String> entriesWithTooSmallProteins = new ArrayList<>();
  private List<String> entriesWithUnknownResiduesOnly = new ArrayList<>();
  /**
   * Counts every ligand molecule across all files, so a het id present twice in one file adds 2.
   */
  private Map<String, Integer> ligandIdOccurrences = new HashMap<>();
  /**
   * Merged from each file's map with putAll, so a later file's text replaces an earlier one for
   * the same het id.
   */
  private Map<String, String> globalHetIdToSynonyms = new HashMap<>();
  private Map<String, String> globalHetIdToHetNames = new HashMap<>();

  //Names of PDB files that are skipped
  private static final List<String> IGNORED_PDBS = Collections.unmodifiableList(Arrays.asList(new String[] {"pdb3jay"}));

  /**
   * Running suffix for FASTA identifiers. It starts at 1 and increases once per written record, so
   * identifiers stay distinct across the whole run, not only within one file.
   */
  private long renamingIndex = 1L;

  public CreateSequenceToStructureDatabaseAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
  }

  @Override
  public void calculate(final OutputHandler handler, CallableExecutor objectModificationExecutor)
          throws AlgoException, InterruptedException {

    // Kept in a field because createBlastDatabase, createYamlDownloadInfo and
    // calculateInteractingResiduesForChain post through it.
    this.handler = handler;

    // Set logging level to OFF for Structure API logger
    Logger api_structure_logger = (Logger) com.zalvevio.api.structure.base.utils.Logger.STRUCTURE_LOGGER;
    // Silences the structure API logger for the many importer calls below; no method in this class
    // sets the level again.
    api_structure_logger.setLevel(Level.OFF);

    // Fetch the current parameters
    CreateSequenceToStructureDatabaseParameters params
            = new CreateSequenceToStructureDatabaseParameters(getParameters());

    int version = params.databaseVersion.get();
    Date creationDate = Calendar.getInstance().getTime();

    // Must exist before the DrugBank import, because importDrugBankPropertiesFromXML adds entries
    // to it.
    curatedDatabase = new SequenceToStructureDatabase(creationDate, version);

    // Replace this by a temporary folder?
    File outputPath = params.outputLocation.getFile();

    File drugBankFile;
    File fastaOutput;

    // Importing and curating PDB files
    try {

      // A null file means no DrugBank file was given, and the database then has no DrugBank
      // entries.
      drugBankFile = params.drugBankFile.getFile();
      if (drugBankFile != null) {
        importDrugBankPropertiesFromXML(drugBankFile);
      }

      logOutput = new File(outputPath,"log.txt");
      handler.postStatus("Log file will be saved to: " + logOutput.getPath(),this);

      // Set up the fasta file for writing
      fastaOutput = new File(outputPath, "ProteinStructureSequences.faa");
      // Without this flag the file is only removed when the JVM exits, so it remains available to
      // makeblastdb during this run.
      boolean keepFastaFile = params.saveFastaFile.get();
      if (!keepFastaFile) {
        // Delete the fasta file when the JVM exits
        fastaOutput.deleteOnExit();
      } else {
        String status = "Extracted sequences will be saved to: "  + fastaOutput.getPath();
        handler.postStatus(status,this );
      }
      // FileWriter truncates any existing FASTA file of the same name in the output directory.
      fastaWriter = new BufferedWriter(new FileWriter(fastaOutput));

      File pdbLocation = params.pdbLocation.getFile();

      // Handles compressed (gz), uncompressed, and nested files
      countPDBfiles(pdbLocation);

      // Counting first gives importFromPdb a total for its progress reports; parsing then walks
      // the same tree a second time.
      handler.postStatus("Number of PDB files to parse: " + totalNumberOfPdbFiles, this);
      parsePDBfiles(pdbLocation);

      // Close file stream
      fastaWriter.close();

    } catch (IOException e) {
      // Any I/O failure during the DrugBank import, counting or parsing stops the run as a
      // warning, and the later steps do not run.
      throw new AlgoWarningException(e.getMessage());
    }

    // An empty FASTA file means that not a single chain passed the filters in
    // addSequencesToFastaFile.
    if (fastaOutput.length() == 0) {
      String warning ="Cannot create database since no valid PDB files were found. Please check settings for PDB location.";
      throw new AlgoWarningException(warning);
    }

    // The serialized metadata and the BLAST files must both exist in the output directory before
    // archiveDatabase runs, because it collects files by their ProteinStructureSequences prefix.
    serializeMetaData();
    createBlastDatabase(fastaOutput);
    createLog();

    // The archive is written into the same output directory it reads from; its own name lacks the
    // prefix, so it never archives itself.
    File archive = archiveDatabase(outputPath.getPath(), "sequence_to_structure_db.tgz");
    long filesize = archive.length();
    String checksum = createMd5Checksum(archive);
    // The size and checksum are taken from the finished archive, so they must be computed after
    // archiveDatabase returns.
    createYamlDownloadInfo(outputPath, version, curatedDatabase.getFormattedDate(), filesize, checksum);

    String message = "Created database with version number " + version +
            " containing " + numberOfSequencesExtracted + " sequences extracted from " +
            numberOfPdbFilesParsed + " PDB files";
    handler.postMessage(message, this);
  }

  /**
   * Recursively count number of PDB files in directories within pdbLocation
   * @param directory the directory to search
   */
  private void countPDBfiles(File directory) throws IOException {

    // listFiles returns null when the path is not a readable directory, and the loop then throws a
    // NullPointerException.
    File []files=directory.listFiles();

    for (File file : files) {

      // There should be both files and directories
      // Files can be one of: xxxx.pdb, xxxx.ent, xxxx.pdb.gz, xxxx.ent.gz (case insensitive)
      if (file.isFile()) {
        String name = file.getName().toLowerCase();
        // The name is lowercased first, so "1ABC.PDB.GZ" counts too; any other file in the tree is
        // ignored.
        if (name.endsWith(".pdb") || name.endsWith(".ent") || name.endsWith(".pdb.gz") || name.endsWith(".ent.gz")) {
          totalNumberOfPdbFiles++;

          // Writes a developer log line every 20th counted file, for example at 20, 40 and 60.
          if (totalNumberOfPdbFiles % 20 == 0) {
            com.zalvevio.api.structure.base.utils.Logger.dev("Counting PDBs: " + totalNumberOfPdbFiles);
          }
        }
      } else {
        // Anything that is not a regular file is treated as a directory and searched recursively.
        countPDBfiles(file);
      }
    }
  }

  private void parsePDBfiles(File directory) throws IOException, InterruptedException {

    // Walks the tree in the same way as countPDBfiles, so both see the same files.
    File []files=directory.listFiles();

    for (File file : files) {

      // There should be both files and directories
      // Files can be one of: xxxx.pdb, xxxx.ent, xxxx.pdb.gz, xxxx.ent.gz (case insensitive)
      if (file.isFile()) {
        String name = file.getName();
        com.zalvevio.api.structure.base.utils.Logger.dev("Processing PDB: " + name);

        // Skip ignored PDB files
        if (IGNORED_PDBS.stream().anyMatch((s) -> name.contains(s)) ) {
          continue;
        }

        // Uncompressed files are read directly, and .gz files are decompressed on the fly in
        // importFromPdb.
        if (name.toLowerCase().endsWith(".pdb") || name.toLowerCase().endsWith(".ent")) {
          importFromPdb(file, false);

        } else if (name.toLowerCase().endsWith(".pdb.gz") || name.toLowerCase().endsWith(".ent.gz")) {
          importFromPdb(file, true);
        }
      } else {
        parsePDBfiles(file);
      }
    }
  }

  private void importFromPdb(File file, boolean zipped) throws IOException, InterruptedException {

    checkStop();

    // The counter is advanced before the import, so a file whose import throws still counted
    // toward progress.
    numberOfPdbFilesParsed++;
    getActivity().setProgress(numberOfPdbFilesParsed, totalNumberOfPdbFiles);

    Project target = new Project();

    // Strips ".gz" so that the project name is the plain file name, for example "pdb1abc.ent.gz"
    // becomes "pdb1abc.ent".
    target.setName(file.getName().replace(".gz", ""));

    // Import the PDB file - only the first model
    PdbImporter importer = new PdbImporter(target);
    // Only the first model is imported, so multi-model files add chains from one model only.
    importer.setMaxNumberOfModelsToImport(1);

    if (!zipped) {
      importer.readFromFile(file);
    } else {
      InputStream fileStream = new FileInputStream(file);
      InputStream gzipStream = new GZIPInputStream(fileStream);

      // The stream is given the name without ".gz", which matches the name used for the project.
      importer.readFromStream(gzipStream, file.getName().replace(".gz", ""));
    }
    // The entry title is appended to every FASTA header written for this file.
    String description = importer.getTitle();

    // Metadata is stored only when this file wrote at least one FASTA record; otherwise only its
    // PDB key is logged as ignored.
    if (addSequencesToFastaFile(target, description)) {
      // It there was any valid sequence in the file, add it to the structure database
      addMetaData(target, importer);
    } else {
      ignoredPdbEntries.add(importer.getPdbKey());
    }
  }

  /**
   * Returns true for an empty string, and because of the case conversion, lowercase 'x' also
   * counts; for example "XxX" gives true and "XAX" gives false.
   */
  private boolean hasOnlyUnknownResidues(String sequence) {
    for (int i = 0; i <sequence.length(); i++) {
      if (sequence.toUpperCase().charAt(i) != 'X') {
        return false;
      }
    }
    return true;
  }

  private boolean addSequencesToFastaFile(final Project project, String description) throws IOException {

    // The set is local to one file, so identical sequences from different files are all written.
    Set<String> sequencesAdded = new HashSet<>();

    for (Protein p : project.getProteins()) {
      for (Chain c : p.getChains()) {

        // A chain is measured by its residue list, before any masking; 39 residues are skipped and
        // 40 are kept.
        if (c.getResidues().size() < MIN_RESIDUES_THRESHOLD) {
          // The first four characters of the protein name are used as the entry code, so this
          // assumes names of at least four characters.
          entriesWithTooSmallProteins.add(p.getName().substring(0, 4));
          com.zalvevio.api.structure.base.utils.Logger.dev(
                  "Ignoring chain: " + c.getDisplayName()
                          + " [only " + c.getResidues().size() + " residues], PDB: " + p.getName().substring(0, 4));
          continue;
        }

        // Mask residues that do not have a valid peptide backbone
        String paddedSequence = getSequenceWithValidBackboneOnly(c);

        // The check compares masked sequences, so two chains that differ only in residues masked
        // to X count as identical. It also runs before the unknown-only check, so a repeated all-X
        // chain is counted here instead.
        if (sequencesAdded.contains(paddedSequence)) {
          // Do not add the same sequence twice
          numberOfIdenticalChainsIgnored++;
          continue;
        }

        if (hasOnlyUnknownResidues(paddedSequence)) {
          entriesWithUnknownResiduesOnly.add(p.getName().substring(0, 4));
          com.zalvevio.api.structure.base.utils.Logger.dev(
                  "Ignoring chain: " + c.getDisplayName()
                          + " [only unknown residues], PDB: " + p.getName().substring(0, 4));
          continue;
        }

        sequencesAdded.add(paddedSequence);
        // Writes a header of the form ">lcl|…ID7 1ABC|A title" when renamingIndex is 7, the code
        // is 1ABC and the chain is A. makeblastdb later parses the lcl identifier from this
        // header.
        fastaWriter.write(">lcl|CLC_BLAST_ID" + renamingIndex + " " + p.getName().substring(0, 4) + "|" + c.getIdentifier() + " " + description);
        ++renamingIndex;
        fastaWriter.newLine();
        fastaWriter.write(paddedSequence);
        fastaWriter.newLine();
        numberOfSequencesExtracted++;
      }
    }
    // Flushing once per file keeps the FASTA file on disk complete up to the last parsed file.
    fastaWriter.flush();

    // Return true if any valid sequences were written
    return !sequencesAdded.isEmpty();
  }

  /**
   * Replace sequence characters with X for residues that do not have
   * exactly four backbone atoms.
   *
   * @param chain the chain to read the sequence from
   * @return the sequence with invalid residues masked
   */
  private String getSequenceWithValidBackboneOnly(Chain chain) {
    // Assumes the sequence string has one character per residue, in the same order as getResidues,
    // because index i in the string is masked for residue i.
    StringBuilder sb = new StringBuilder(chain.getSequenceString());
    int residueIndex = 0;

    for (Residue r : chain.getResidues()) {
      // For example, residues with 4, 3 and 4 backbone atoms over "MKV" give "MXV"; a residue with
      // 5 backbone atoms is also masked.
      if (r.getBackboneAtoms().size() != 4) {
        sb.setCharAt(residueIndex, 'X');
      }
      residueIndex++;
    }
    return sb.toString();
  }

  private void addMetaData(Project project, PdbImporter importer) {

    Set<String> ligandIds = new HashSet<>();

    // Ligand HetIds to ligand synonyms.
    Map <String, String> hetIdToSynonyms = new HashMap<>();

    // Ligand HetIds to ligand full name (from "HETNAM" tags in PDB file).
    Map <String, String> hetIdToHetNames = new HashMap<>();

    for (Molecule m : project.getLigands()) {
      // The het id is the text before the first space of the molecule name. A name without a space
      // makes indexOf return -1, and substring then throws.
      String hetId = m.getName().substring(0, m.getName().indexOf(" "));
      ligandIds.add(hetId);

      // Counts occurrences across the whole run, so each ligand copy in every file adds one.
      if (ligandIdOccurrences.containsKey(hetId)) {
        int currentCount = ligandIdOccurrences.get(hetId);
        ligandIdOccurrences.put(hetId, currentCount+1);
      } else {
        ligandIdOccurrences.put(hetId, 1);
      }

      // Names and synonyms are taken only for het ids that the importer parsed from the file
      // header; others stay unmapped and appear as "na" in the log.
      if (importer.getHetNamesMapping().containsKey(hetId)) {
        hetIdToHetNames.put(hetId, importer.getHetNamesMapping().get(hetId));
      }

      if (importer.getSynonymsMapping().containsKey(hetId)) {
        hetIdToSynonyms.put(hetId, importer.getSynonymsMapping().get(hetId));
      }
    }

    // The ids are joined with ", " in HashSet order, so their order in the stored string is not
    // stable between runs.
    StringBuilder ligands = new StringBuilder();
    for (String ln : ligandIds) {
      if (ligands.length() != 0) {
        ligands.append(", ");
      }
      ligands.append(ln);
    }

    // Cofactors are only listed by het id; they get no ligand entry and no contact calculation.
    Set<String> cofactorNames = new HashSet<>();
    for (Molecule m : project.getCofactors()) {
      String name = m.getName().substring(0, m.getName().indexOf(" "));
      cofactorNames.add(name);
    }

    StringBuilder cofactors  = new StringBuilder();
    for (String cn : cofactorNames) {
      if (cofactors.length() != 0) {
        cofactors.append(", ");
      }
      cofactors.append(cn);
    }

    List<LigandEntry> ligandEntries = new ArrayList<>();
    for (String hetId : ligandIds) {
      // hetname and the synonym may be null when the importer had no mapping for this het id.
      String hetname = hetIdToHetNames.get(hetId);
      String netsynonym = hetIdToSynonyms.get(hetId);
      LigandEntry ligandEntry = new LigandEntry(hetId, hetname, netsynonym);
      ligandEntries.add(ligandEntry);
    }

    // Contacts are computed only when the file has ligands, and they are added to the LigandEntry
    // objects before those go into the database entry.
    if (!project.getLigands().isEmpty()) {
      calculateInteractingResidues(project, ligandEntries);
    }

    SequenceToStructureDatabaseEntry entry = new SequenceToStructureDatabaseEntry(importer.getDepositDate(),
            importer.getResolution(), ligands.toString(), cofactors.toString(), importer.getOrganismMapping(),
            importer.getRvalue(), importer.getRvalueFree(), ligandEntries);

    // Entries are keyed by the PDB key, not the file name, and are stored only after the contact
    // data is attached.
    curatedDatabase.addEntry(importer.getPdbKey(),entry);

    // Add to global list of statistics
    globalHetIdToHetNames.putAll(hetIdToHetNames);
    globalHetIdToSynonyms.putAll(hetIdToSynonyms);
  }

  /**
   * Store interacting residues in the curated database.
   * @param project The full body structure of the pdb file.
   * @param ligandEntries Ligand in the pdb file
   */
  private void calculateInteractingResidues(Project project, List<LigandEntry> ligandEntries) {

    // Gives a lookup from het id to entry, so that contact results computed per het id can be
    // attached to the matching LigandEntry.
    Map <String, LigandEntry> hetIdToLigandEntry = new HashMap<>();
    for (LigandEntry le : ligandEntries) {
      hetIdToLigandEntry.put(le.getHetId(), le);
    }

    // Caches each generated biological unit, so chains that share the same best unit build it only
    // once.
    Map<BiologicalUnitTransformation, Project> projectForBiologicalUnit = new HashMap<>();

    // Map from query chain's (the one for which contacts are calculated) unique id to project containing the chain (with or without biological units)
    Map<String, Project> projectForQueryChain = new HashMap<>();

    // When the project already contains only the biological unit, every chain is queried against
    // the project itself and nothing is generated.
    boolean useExistingProject = BiologicalUnitTransformationUtils.projectContainsOnlyBiologicalUnit(project);

    // Build up the biomolecules
    for (Protein p : project.getProteins()) {
      for (Chain c : p.getChains()) {

        if (useExistingProject) {
          projectForQueryChain.put(c.getIdentifier(), project);
          continue;
        }

        // A null result means no biological unit applies, and the chain falls back to the original
        // project below.
        BiologicalUnitTransformation but = BiologicalUnitTransformationUtils.getBestBiologicalUnit(c);

        if (but != null) {
          if (!projectForBiologicalUnit.containsKey(but)) {
            Project biomoleculeProject = new BiomoleculeGenerator(project, but).generate();
            projectForBiologicalUnit.put(but, biomoleculeProject);
          }
          projectForQueryChain.put(c.getIdentifier(), projectForBiologicalUnit.get(but));
          continue;
        }

        // Otherwise use the original project
        projectForQueryChain.put(c.getIdentifier(), project);
      }
    }

    // Maps het id to chain id to a BitSet of residue indices in that chain. It is shared by every
    // chain's pass, so results from all chains accumulate in it.
    Map<String, Map<String, BitSet>> hetIdToResidueInteractions = new HashMap<>();

    // The keys are chain identifiers, so chains with the same identifier in different proteins
    // collapse into one query.
    for (String queryChainId : projectForQueryChain.keySet()) {
      calculateInteractingResiduesForChain(queryChainId, projectForQueryChain.get(queryChainId), hetIdToResidueInteractions);
    }

    for (String hetId : hetIdToResidueInteractions.keySet()) {
      LigandEntry ligandEntry = hetIdToLigandEntry.get(hetId);
      for (String chainId : hetIdToResidueInteractions.get(hetId).keySet()) {
        // One LigandChainInfo is created per contacted chain, holding the set bits as residue
        // indices within that chain.
        LigandChainInfo lci = new LigandChainInfo(chainId, hetIdToResidueInteractions.get(hetId).get(chainId));
        ligandEntry.addLigandChainInfo(lci);
      }
    }
  }

  private void calculateInteractingResiduesForChain(String queryChainId, final Project project, Map<String, Map<String, BitSet>> hetIdToResidueInteractions) {
    // Collects only heavy atoms of the query chain. Each atom keeps its residue's position in the
    // chain's residue list, which becomes the bit index.
    List<ResidueAtom> targetAtoms = new ArrayList<>();

    for (Protein p : project.getProteins()) {
      for (Chain c : p.getChains()) {
        if (c.getIdentifier().equals(queryChainId)) {
          for (int i = 0; i < c.getResidues().size(); i++) {
            Residue r = c.getResidues().get(i);
            for (Atom a : r.getAtoms()) {
              if (a.isHeavy()) {
                targetAtoms.add(new ResidueAtom(r, i, a));
              }
            }
          }
        }
      }
    }

    // The box covers only the query chain's atoms, so ligand atoms outside it find no grid
    // neighbours.
    BoundingBox bb = new BoundingBox();
    for (ResidueAtom ra : targetAtoms) {
      bb.expandBoundingBox(ra.getAtom().getPosition());
    }

    // Fail safe to prevent calculation of huge (memory) grids
    if (bb.getMaxRadius() > 1000) {
      handler.postStatus("Skipping large bounding box:" + project.getName(), this);
      return;
    }

    // Build up the grid with outer box
    UniformGrid<ResidueAtom> stericGrid = new UniformGrid<>(bb, 3.0);
    for (ResidueAtom ra : targetAtoms) {
      stericGrid.add(ra, ra.getAtom().getPosition());
    }

    // Record interacting residues for each ligand
    for (Ligand l : project.getLigands()) {

      String hetId = l.getName().substring(0, l.getName().indexOf(" "));

      // The per-het-id map is created lazily and reused by later chains and by other ligands with
      // the same het id.
      Map<String, BitSet> chainIdToResidueInteractions = hetIdToResidueInteractions.get(hetId);

      if (chainIdToResidueInteractions == null) {
        chainIdToResidueInteractions = new HashMap<>();
        hetIdToResidueInteractions.put(hetId, chainIdToResidueInteractions);
      }

      List<Atom> ligandAtoms = l.getAtoms();
      for (Atom a : ligandAtoms) {

        // Hydrogens on the ligand side are skipped, just as the residue side holds heavy atoms
        // only.
        if (a.isH()) {
          // Only contacts with heavy atoms of the ligand
          continue;
        }

        // The grid returns candidate atoms near the position; the exact distance test below
        // decides which ones count.
        List<ResidueAtom> stericList = stericGrid.get(a.getPosition(), STERIC_INTERACTION_THRESHOLD);

        for (ResidueAtom ra : stericList) {
          Residue r = ra.getResidue();
          int residueIndex = ra.getResidueIndex();

          String chainId = r.getParentChain().getIdentifier();

          // Only record interaction within 5 A
          if (Vector3.sqrLength(ra.getAtom().getPosition(), a.getPosition()) < STERIC_INTERACTION_THRESHOLD*STERIC_INTERACTION_THRESHOLD) {
            if (chainIdToResidueInteractions.containsKey(chainId)) {
              BitSet bs = chainIdToResidueInteractions.get(chainId);
              bs.set(residueIndex);
            } else {
              // The residue count is only an initial size hint, because BitSet grows as needed.
              BitSet bs = new BitSet(r.getParentChain().getResidues().size());
              bs.set(residueIndex);
              chainIdToResidueInteractions.put(chainId, bs);
            }
          }
        }
      }
    }
  }

/**
 * Import DrugBank entries that refer to a PDB het id into the curated database.
 * @param drugBankFile the DrugBank XML file
 * @throws com.zalvevio.api.base.algorithm.AlgoWarningException
 */
  void importDrugBankPropertiesFromXML(File drugBankFile) throws AlgoWarningException {

    com.zalvevio.api.structure.base.utils.Logger.dev("Importing DrugBank XML file: " + drugBankFile.getName());

    // An empty string marks a value not yet seen for the current drug element; all four are reset
    // when that element ends.
    String drugBankId = "";
    String genericName = "";
    String brandName = "";
    String hetId = "";

    boolean pdbResourceFound = false;
    boolean brandNameStartTagFound = false;

    XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
    // With external entities switched off, entity references in the DrugBank file are not resolved
    // from outside it.
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

    int entriesParsed = 0;
    int hetIdEntriesFound = 0;

    try (InputStream stream = new FileInputStream(drugBankFile)) {

      XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(stream, "UTF-8");

      while (reader.hasNext()) {
        int eventType = reader.next();
        eventType = reader.getEventType();

        if (eventType == XMLStreamReader.START_ELEMENT) {
          String element = reader.getLocalName();

          // Only the first drugbank-id inside a drug is kept, and each one taken counts as one
          // parsed entry.
          if (element.equals("drugbank-id") && drugBankId.isEmpty()) {
            // Get first nested drugbank id, e.g. <drugbank-id primary="true">DB01167</drugbank-id>
            drugBankId = reader.getElementText();
            entriesParsed++;
            continue;
          }

          // The first name after the id is taken as the generic name; later names are read as the
          // brand only once an international-brand element has been seen.
          if (element.equals("name")) {
            if (genericName.isEmpty() && !drugBankId.isEmpty()) {
              // We are certain to find generic name first as it is global to entry
              genericName = reader.getElementText();
            } else if (brandName.isEmpty() && brandNameStartTagFound) {
              // And then the first international-brand (create complete list at some point?)
              brandName = reader.getElementText();
            }
            continue;
          }
          if (element.equals("international-brand")) {
            brandNameStartTagFound = true;
            continue;
          }
          // A resource whose text is "PDB", in any case, arms the flag so that the next identifier
          // element is read as the het id.
          if (element.equals("resource")) {
            String elementText = reader.getElementText();
            if (elementText.equalsIgnoreCase("PDB")) {
              pdbResourceFound = true;
            }
            continue;
          }
          // If a drug lists several PDB resources, the last identifier wins, but each one adds to
          // hetIdEntriesFound.
          if (element.equals("identifier") && pdbResourceFound) {
            hetId = reader.getElementText();
            hetIdEntriesFound++;
            pdbResourceFound = false;
          }
        }

        if (eventType == XMLStreamReader.END_ELEMENT) {
          String element = reader.getLocalName();
          // Only at the end of a drug element are the collected values stored, and only when a het
          // id was found.
          if (element.equals("drug")) {
            if (!hetId.isEmpty()) {
              // A het id seen before keeps its first generic and brand names and only gains the
              // extra DrugBank id.
              if (!curatedDatabase.getDrugBankEntries().containsKey(hetId)) {
                List<String> ids = new ArrayList<>();
                ids.add(drugBankId);
                curatedDatabase.addDrugBankEntry(hetId, new DrugBankEntry(ids, genericName, brandName));
              } else {

                // Add the drug bank id to the existing entry, skipping duplicates
                List<String> existingIds = curatedDatabase.getDrugBankEntries().get(hetId).getDrugBankIds();
                if (!existingIds.contains(drugBankId)) {
                  // Add if not already in the list
                  curatedDatabase.getDrugBankEntry(hetId).addDrugBankId(drugBankId);
                }
              }
            }
            // Resets the per-drug state so that values cannot carry over into the next drug
            // element.
            drugBankId = "";
            genericName = "";
            brandName = "";
            hetId = "";
            pdbResourceFound = false;
          }
        }
      }
    } catch (XMLStreamException e) {
      throw new AlgoWarningException("Unable to read DrugBank XML stream: " + e.toString());
    } catch (IOException e) {
      throw new AlgoWarningException(e);
    }

    com.zalvevio.api.structure.base.utils.Logger.dev("Total drugbank entries: " + entriesParsed);
    // Gives a percentage, so 50 het ids in 200 entries gives 25.0; with no entries parsed, 0/0 in
    // double arithmetic gives NaN.
    double coverage = ((double)hetIdEntriesFound/(double)entriesParsed)*100;
    com.zalvevio.api.structure.base.utils.Logger.dev("Entries with Het id's: " + hetIdEntriesFound + " coverage: " + coverage);
    com.zalvevio.api.structure.base.utils.Logger.dev("HetId entries stored in database: " + curatedDatabase.getDrugBankEntries().size());
  }

  /**
   * Save the curated database as an object that can be read into Workbench
   * @throws com.zalvevio.api.base.algorithm.AlgoWarningException
   */
  private void serializeMetaData() throws AlgoWarningException {

    // Reads the output location again from the parameters instead of taking it from calculate.
    CreateSequenceToStructureDatabaseParameters params
            = new CreateSequenceToStructureDatabaseParameters(getParameters());
    File outputPath = params.outputLocation.getFile();
    try {
      String filename = new File(outputPath, "ProteinStructureSequences.ser").getCanonicalPath();
      // Uses Java serialization of the whole database object graph, so every stored type must be
      // Serializable.
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename));

      out.writeObject(curatedDatabase);
      out.close();
    } catch (IOException e) {
      throw new AlgoWarningException(e);
    }
  }

  private void createBlastDatabase(File fastaOutput) throws AlgoException {

    handler.postStatus("Creating database from " + numberOfSequencesExtracted + " protein sequences", this);

    // Replace by temp folder?
    CreateSequenceToStructureDatabaseParameters params
            = new CreateSequenceToStructureDatabaseParameters(getParameters());
    File outputPath = params.outputLocation.getFile();

    String title = "Curated protein sequences from PDB";
    // Flags a protein database for makeblastdb.
    Boolean isProtein = true;

    // IDs are already parsed from fasta file with default identifier prefix lcl
    boolean parseSequenceIdsFromFasta = true;

    try {
      // The base name ProteinStructureSequences gives the BLAST files the prefix that
      // archiveDatabase selects.
      MakeBlastDb.makeBlastDb(getApplicationContext(),
              fastaOutput,
              outputPath,
              isProtein,
              "ProteinStructureSequences",
              title,
              parseSequenceIdsFromFasta);
    } catch (IOException | InterruptedException e) {
      throw new AlgoWarningException(e);
    }
  }

  private void createYamlDownloadInfo(File outputPath, int version, String date, long filesize, String checksum) throws AlgoWarningException {

    File yamlFile = new File(outputPath, "sequence_to_structure.yaml");

    handler.postStatus("Creating YAML file: " + yamlFile.getPath(), this);

    try {

      // FileWriter overwrites any earlier YAML file with the same name.
      BufferedWriter bw = new BufferedWriter(new FileWriter(yamlFile));
      bw.append("version: " + version);
      bw.newLine();

      // The date is quoted in the YAML output, while the version, size and checksum are written
      // unquoted.
      bw.append("date: \"" + date + "\"");
      bw.newLine();

      bw.append("link: \"" + "https://plugins.example/sequence_to_structure/sequence_to_structure_db.tgz"+ "\"");
      bw.newLine();

      bw.append("size: " + filesize);
      bw.newLine();

      bw.append("checksum: " + checksum);
      bw.newLine();

      bw.close();

    } catch (IOException e) {
      throw new AlgoWarningException(e);
    }

  }

  private String createMd5Checksum(File file) throws AlgoWarningException {
    String checksum = "";

    try (FileInputStream fis = new FileInputStream(file)) {

      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[8192];
      // Reads 8192-byte blocks until read returns -1 at the end of the file, updating the digest
      // with each block.
      for (int bread; (bread = fis.read(buffer))>0;) {
	      md.update(buffer, 0, bread);
      }
      // Signum 1 makes the digest a non-negative number, so no minus sign appears in the hex form.
      BigInteger bi = new BigInteger(1,md.digest());
      // Leading zero digits are dropped, so a digest starting with byte 0x0a gives fewer than 32
      // hex characters.
      checksum = bi.toString(16);

    } catch (IOException | NoSuchAlgorithmException e) {
      throw new AlgoWarningException(e);
    }

    return checksum;
  }

  private void createLog() throws AlgoWarningException {

    CreateSequenceToStructureDatabaseParameters params = new CreateSequenceToStructureDatabaseParameters(getParameters());
    int version = params.databaseVersion.get();
    // The log records the parameters' URL form rather than the file paths used for reading.
    String pdbLocation = params.pdbLocation.get().getUrl();
    String outputLocation = params.outputLocation.get().getUrl();

      try {
        // Runs after parsing and BLAST creation, so every counter and list is final here.
        BufferedWriter logWriter = new BufferedWriter(new FileWriter(logOutput));

        logWriter.append("Parsing PDB files from: " + pdbLocation);
        logWriter.newLine();

        logWriter.append("Saving curated database to: " + outputLocation);
        logWriter.newLine();

        logWriter.append("Created database with version: " + version + ", date: " + curatedDatabase.getFormattedDate());
        logWriter.newLine();

        logWriter.append("Number of PDB entries parsed: " + numberOfPdbFilesParsed);
        logWriter.newLine();

        logWriter.append("Number of ignored PDB entries: " + ignoredPdbEntries.size());
        logWriter.newLine();

        logWriter.append("Number of sequences extracted: " + numberOfSequencesExtracted);
        logWriter.newLine();

        logWriter.append("Number of identical sequences ignored: " + numberOfIdenticalChainsIgnored);
        logWriter.newLine();

        logWriter.append("Number of sequences with less than " + MIN_RESIDUES_THRESHOLD + " residues: " + entriesWithTooSmallProteins.size());
        logWriter.newLine();

        logWriter.append("Number of sequences with unknown resides only: " + entriesWithUnknownResiduesOnly.size());
        logWriter.newLine();

        logWriter.append("Ignored entries:");
        logWriter.newLine();
        // Prints the lists as "[a, b, c]"; codes appear once per skipped chain, so repeats are
        // possible.
        logWriter.append(Arrays.toString(ignoredPdbEntries.toArray()));
        logWriter.newLine();

        logWriter.append("Ignored entries with less than " + MIN_RESIDUES_THRESHOLD + " residues:");
        logWriter.newLine();
        logWriter.append(Arrays.toString(entriesWithTooSmallProteins.toArray()));
        logWriter.newLine();

        logWriter.append("Ignored entries with unknown residues only:");
        logWriter.newLine();
        logWriter.append(Arrays.toString(entriesWithUnknownResiduesOnly.toArray()));
        logWriter.newLine();

        logWriter.append("Ligand name (HET) occurrences:");
        logWriter.append("HET Id\tChemical Name\tSynonyms Name\tCount");
        logWriter.newLine();
        // Writes one tab-separated row per het id seen, with "na" for a missing name or synonym;
        // the rows follow HashMap order.
        for (String hetid : ligandIdOccurrences.keySet()) {
          logWriter.append(hetid);

          if (globalHetIdToHetNames.containsKey(hetid)) {
            logWriter.append("\t" + globalHetIdToHetNames.get(hetid));
          } else {
            logWriter.append("\tna");
          }

          if (globalHetIdToSynonyms.containsKey(hetid)) {
            logWriter.append("\t" + globalHetIdToSynonyms.get(hetid));
          } else {
            logWriter.append("\tna");
          }

          logWriter.append("\t" + ligandIdOccurrences.get(hetid));
          logWriter.newLine();
        }

        logWriter.close();
      } catch (IOException e) {
        throw new AlgoWarningException(e);
    }
  }

  private File archiveDatabase(String outputPath, String filename) throws AlgoWarningException {

    File tarFile = new File(outputPath, filename);

    // The archive is a tar stream wrapped in gzip, so closing the outer stream finishes both
    // layers.
    try (TarArchiveOutputStream tarOutput = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tarFile)))) {
      File dir = new File(outputPath);
      File[] files = dir.listFiles();
      for (File file : files) {
        // Selects the serialized metadata and the BLAST files by prefix. The FASTA file, log.txt,
        // the YAML file and the archive itself are left out.
        if (file.isFile() && file.getName().startsWith("ProteinStructureSequences") && !file.getName().toLowerCase().endsWith(".faa")) {
          // Entries carry only the file name, so the archive is flat with no directory part.
          TarArchiveEntry entry = new TarArchiveEntry(file.getName());
          // The tar header needs the size before any content is written, so it is set from the
          // file length first.
          entry.setSize(file.length());
          tarOutput.putArchiveEntry(entry);
          IOUtils.copy(new FileInputStream(file), tarOutput);
          tarOutput.closeArchiveEntry();
        }
      }
    } catch(IOException e) {
      throw new AlgoWarningException(e);
    }

    return tarFile;
  }

  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);

    CreateSequenceToStructureDatabaseParameters params = new CreateSequenceToStructureDatabaseParameters(getParameters());
    File pdbLocation = params.pdbLocation.getFile();

    // Reports a problem only when the PDB directory cannot be read; whether it is a directory at
    // all is not checked here.
    if (!pdbLocation.canRead()) {
      problems.put("Cannot read from provided PDB directory: " + pdbLocation.getPath() + ". Please check file permissions.");
    }

    File drugBankLocation = params.drugBankFile.getFile();

    // The DrugBank file is optional, so a null file raises no problem.
    if (drugBankLocation != null && !drugBankLocation.canRead()) {
      problems.put("Cannot read provided DrugBank XML file: " + drugBankLocation.getPath());
    }

    File outputLocation = params.outputLocation.getFile();
    if (!outputLocation.canWrite()) {
      problems.put("Cannot write to provided output directory: " + outputLocation.getPath() + ". Please check file permissions.");
    }
  }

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

  @Override
  public AlgoParameters createNewDefaultParameterObject() {
    AlgoParameters result = super.createNewDefaultParameterObject();
    // Fills the new parameter object with this algorithm's default values before returning it.
    new CreateSequenceToStructureDatabaseParameters(result).setToDefault();
    return result;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return new CreateSequenceToStructureDatabaseParameters(parameters);
  }

  /**
   * Pairs a heavy atom with its residue and that residue's index in the chain, so that a grid hit
   * maps straight to the BitSet bit to set.
   */
  class ResidueAtom {
    private Residue residue;
    private Atom atom;
    private int residueIndex;

    public ResidueAtom(Residue residue, int residueIndex, Atom atom) {
      this.residue = residue;
      this.residueIndex = residueIndex;
      this.atom = atom;
    }

    public Residue getResidue() {
      return residue;
    }

    /**
     * Holds the position in the chain's residue list at collection time, not a residue number read
     * from the file.
     */
    public int getResidueIndex() {
      return residueIndex;
    }

    public Atom getAtom() {
      return atom;
    }
  }
}
