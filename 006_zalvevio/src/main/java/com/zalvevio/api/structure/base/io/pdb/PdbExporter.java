/*
 * Writes a molecule project as PDB text through the inherited writer: COMPND records, an optional
 * REMARK 350 block, SEQRES records, ATOM/HETATM and TER records, then buffered CONECT records and
 * END. write() runs the steps in a fixed order. Polymer chains first get unique chain IDs and any
 * chain left without one is dropped. Those IDs are then applied to the chains before SEQRES and
 * coordinates are written, and small molecules reuse IDs recorded for their chain groups. The
 * serial counter recordIndex is shared by ATOM, HETATM and TER records, and atomToRecordIndex lets
 * CONECT lines refer to atoms already written.
 */
package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BiologicalUnitTransformation;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.ChainGroup;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.io.AbstractExporter;
import com.zalvevio.api.structure.base.io.ExportTarget;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.BiologicalUnitTransformationUtils;
import com.zalvevio.api.structure.base.utils.Logger;
import com.zalvevio.api.structure.base.utils.ProjectItemGroupUtils;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdbExporter extends AbstractExporter {

  /**
   * Matches a molecule name of at least two characters, a whitespace, one uppercase letter, a
   * whitespace and digits; for example "HEM A 501" yields name "HEM", chain "A" and residue "501",
   * which writeSmallMolecule reuses.
   */
  private static final Pattern NAME_CHAIN_RESIDUE_PATTERN = Pattern.compile("(..+)[\\s]([A-Z])[\\s](\\d+)");

  /**
   * US symbols keep a dot as decimal separator whatever the default locale; three decimals are
   * used for coordinates and two (next line) for occupancy and temperature factor.
   */
  private static final DecimalFormat FORMAT3DIGITS = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
  private static final DecimalFormat FORMAT2DIGITS = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
  private static final String EMPTY_STRING = "";
  /**
   * The pool of 62 single-character chain IDs, tried in this order when a chain's own ID is
   * already taken.
   */
  private static final String CHAIN_IDS_ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  /**
   * Set only when the export target is a Project; write() emits nothing otherwise.
   */
  private Project project;
  /**
   * Null when the exporter has no activity, which makes updateProgress a no-op.
   */
  private Activity activity;
  private int moleculesExported;
  private int totalMolecules;
  /**
   * Continuation number shared by all COMPND lines of the file; writeCompoundInfo resets it to 0.
   */
  private int compoundRecordIndex;
  /**
   * Chain group to single-character chain ID, filled by setChainIdsToNewIds and read by
   * writeSmallMolecule so grouped small molecules get their chain's ID.
   */
  private Map<ChainGroup, String> chainGroupIdentifiers = new HashMap<>();
  /**
   * Shared by ATOM, HETATM and TER records; every one of them takes the current value and
   * increments it.
   */
  private int recordIndex = 1;  //Index numbering starts at 1 according to PDB specifications
  /**
   * Keys are chain ID plus residue ID, for example "A501", for residue numbers already given to
   * small molecules.
   */
  private final Set<String> chainAndResidueIdsUsed = new HashSet<>();
  /**
   * Polymer chain to the ID it is exported with; filled by ensureMacroMoleculesAreUnique and read
   * by the COMPND, REMARK 350 and renaming steps.
   */
  private final Map<ProjectItem, String> chainToNewChainID = new HashMap<>();
  /**
   * Only atoms present here can appear in CONECT lines; writeAtomRecord decides which atoms are
   * added.
   */
  private final Map<Atom, Integer> atomToRecordIndex = new HashMap<>(); //map between an atom and its record index in the PDB file
  private final StringBuilder connectRecords = new StringBuilder(); //CONECT records collected while writing, appended at the end of the file

  public PdbExporter(ExportTarget target) {
    super(target);
    // For any other target, project stays null.
    if (target instanceof Project) {
      project = (Project) ((Project) target).createObject();
    }
  }

  @Override
  protected void write() throws IOException {
    if (getActivity() != null) {
      // The child activity gets the whole (1.0) share of the parent's progress, and the counter
      // restarts at zero.
      activity = getActivity().getChildActivity(1.0);
      moleculesExported = 0;
    }
    if (project != null) {
      // Counted before any chain is removed; it covers small molecules and waters too, since
      // writeSmallMolecule also reports progress.
      totalMolecules = project.getMolecules().size();
      ensureMacroMoleculesAreUnique();
      writeCompoundInfo();
      writeRemark350();
      setChainIdsToNewIds();
      writeSeqRes();
      writeMolecules();
      writeConnections();
      writeEndRecord();
    }
  }

  /**
   * Checks that all polymer chains, i.e. chains of proteins and nucleic acids, in the project get a unique chain ID.
   * The chosen ID of every chain is stored in chainToNewChainID. Chains for which no unique ID is left are removed
   * from their molecule.
   */
  private void ensureMacroMoleculesAreUnique() {
    // One set serves proteins and nucleic acids, so IDs are unique across the project. A chain
    // keeps its ID while no earlier chain used it; otherwise it takes the first free pool
    // character. For example, two proteins each with chain "A": the first keeps "A", the second
    // gets "B" if "B" is unused.
    Set<String> chainIdsUsed = new HashSet<>();
    for (Protein p : project.getProteins()) {
      // Removal waits until after the loop so the chain list is not changed while it is being
      // iterated.
      List<Chain> chainsToRemove = new ArrayList<>();
      for (Chain c : p.getChains()) {
        String chainId = c.getIdentifier();
        if (chainIdsUsed.contains(chainId)) {
          chainId = getNextUniqueChainId(chainIdsUsed);
        }
        // An empty ID here is getNextUniqueChainId's signal that all pool characters are used.
        if (chainId.isEmpty()) {//we have used all unique chain ids, ignore this chain
          String warning = "More than 62 protein and nucleic acid chains in Molecule Project. Skipping export of chain: " + c.getIdentifier() + " since no more unique chain id's are available.";
          Logger.clcWarn(warning);
          chainsToRemove.add(c);
        } else {
          chainIdsUsed.add(chainId);
          chainToNewChainID.put(c, chainId);
        }
      }
      for (Chain c : chainsToRemove) {
        p.removeChain(c);
      }
    }
    // Same procedure for nucleic acid chains, continuing with the same set, so they pick from what
    // the protein chains left.
    for (NucleicAcid na : project.getNucleicAcids()) {
      List<NucleicChain> chainsToRemove = new ArrayList<>();
      for (NucleicChain chain : na.getChains()) {
        String chainId = chain.getIdentifier();
        if (chainIdsUsed.contains(chainId)) {
          chainId = getNextUniqueChainId(chainIdsUsed);
        }
        if (chainId.isEmpty()) {//we have used all unique chain ids, ignore this chain
          String warning = "More than 62 protein and nucleic acid chains in Molecule Project. Skipping export of chain: " + chain.getIdentifier() + " since no more unique chain id's are available.";
          Logger.clcWarn(warning);
          chainsToRemove.add(chain);
        } else {
          chainIdsUsed.add(chainId);
          chainToNewChainID.put(chain, chainId);
        }
      }
      for (NucleicChain nc : chainsToRemove) {
        na.removeChain(nc);
      }
    }
  }

  /**
   * Linear scan returning the first pool character absent from the set, or EMPTY_STRING once all
   * 62 are used.
   */
  private String getNextUniqueChainId(Set<String> chainIdsUsed) {
    for (int i = 0; i < CHAIN_IDS_ALLOWED.length(); i++) {
      String chainId = Character.toString(CHAIN_IDS_ALLOWED.charAt(i));
      if (!chainIdsUsed.contains(chainId)) {
        return chainId;
      }
    }
    return EMPTY_STRING;
  }

  /**
   * MOL_ID numbers run 1..n over proteins first, then nucleic acids, the same order used by SEQRES
   * and the coordinate records.
   */
  private void writeCompoundInfo() throws IOException {
    int moleculeId = 1;
    compoundRecordIndex = 0;
    for (Protein p : project.getProteins()) {
      writeCompoundInfoForMolecule(p, moleculeId);
      moleculeId++;
    }
    for (NucleicAcid na : project.getNucleicAcids()) {
      writeCompoundInfoForMolecule(na, moleculeId);
      moleculeId++;
    }
  }

  /**
   * Writes one MOL_ID block: the MOL_ID line, the molecule name and the chain list, with name and
   * chain list word-wrapped to lines of at most 68 text characters. Each line after the file's
   * first COMPND line carries the next compoundRecordIndex.
   */
  private void writeCompoundInfoForMolecule(Molecule m, int moleculeId) throws IOException {
    compoundRecordIndex++;
    writer.append("COMPND ");
    // Only the file's very first COMPND line has a blank continuation field. For example, with no
    // wrapping the first molecule uses 1 (blank), 2 and 3, and the second molecule's MOL_ID line
    // is written with "  4 ".
    if (compoundRecordIndex > 1) {
      writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3) + " ");
    } else {
      writer.append("   ");
    }
    writer.append("MOL_ID: " + String.valueOf(moleculeId) + ";");
    writer.newLine();
    String moleculeName = "MOLECULE: " + m.getName();
    // Greedy wrap on whitespace: a word joins the current line while the length plus one space
    // plus the word stays within 68; otherwise the full line is flushed under its own continuation
    // number.
    String[] subnames = moleculeName.split("\\s+");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < subnames.length; i++) {
      if (i == 0) {
        sb.append(subnames[i]);
      } else if (sb.length() + subnames[i].length() + 1 <= 68) {
        sb.append(" ");
        sb.append(subnames[i]);
      } else {
        writer.append("COMPND ");
        compoundRecordIndex++;
        writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
        writer.append(" " + sb.toString());
        writer.newLine();
        sb.setLength(0);
        sb.append(subnames[i]);
      }
    }
    // The last partial line is always flushed and closed with a semicolon.
    writer.append("COMPND ");
    compoundRecordIndex++;
    writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
    writer.append(" " + sb.toString() + ";");
    writer.newLine();
    // Built from the exported IDs, separated by ", ", for example "CHAIN: A, B".
    String chainRecord = "CHAIN: ";
    if (m instanceof Protein) {
      Protein p = (Protein) m;
      for (int i = 0; i < p.getChains().size(); i++) {
        Chain c = p.getChains().get(i);
        String chainId = chainToNewChainID.get(c);
        chainRecord += chainId;
        if (i < p.getChains().size() - 1) {
          chainRecord += ", ";
        }
      }
    } else if (m instanceof NucleicAcid) {
      NucleicAcid na = (NucleicAcid) m;
      for (int i = 0; i < na.getChains().size(); i++) {
        NucleicChain nc = na.getChains().get(i);
        String chainId = chainToNewChainID.get(nc);
        chainRecord += chainId;
        if (i < na.getChains().size() - 1) {
          chainRecord += ", ";
        }
      }
    }
    // Wrapped with the same 68-character rule as the name.
    String[] subchains = chainRecord.split("\\s+");
    sb.setLength(0);
    for (int i = 0; i < subchains.length; i++) {
      if (i == 0) {
        sb.append(subchains[i]);
      } else if (sb.length() + subchains[i].length() + 1 <= 68) {
        sb.append(" ");
        sb.append(subchains[i]);
      } else {
        writer.append("COMPND ");
        compoundRecordIndex++;
        writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
        writer.append(" " + sb.toString());
        writer.newLine();
        sb.setLength(0);
        sb.append(subchains[i]);
      }
    }
    writer.append("COMPND ");
    compoundRecordIndex++;
    writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
    writer.append(" " + sb.toString() + ";");
    writer.newLine();
  }


  private void writeRemark350() throws IOException {
    // Only biological units with no chains missing from the project are kept.
    List<BiologicalUnitTransformation> biomoleculesUnfiltered = BiologicalUnitTransformationUtils.getUniqueBiologicalUnits(project);
    List<BiologicalUnitTransformation> biomolecules = new ArrayList<>();
    for (BiologicalUnitTransformation but : biomoleculesUnfiltered) {
      if (BiologicalUnitTransformationUtils.getMissingChains(project, but).isEmpty()) {
        biomolecules.add(but);
      }
    }

    // No REMARK 350 block is written when no unit qualifies.
    if (biomolecules.isEmpty()) {
      return;
    }
    writeRemark350Description();

    // Advances only for units actually written, so BIOMOLECULE numbers stay consecutive when a
    // unit is skipped.
    int biomoleculeCounter = 0;
    for (BiologicalUnitTransformation but : biomolecules) {
      List<String> newChainIdList = getNewChainIdList(but);
      if (newChainIdList == null) {
        continue;
      }

      writer.append("REMARK 350                                                                      ");
      writer.newLine();
      biomoleculeCounter++;
      writer.append("REMARK 350 BIOMOLECULE:" + TextUtils.padLeft(String.valueOf(biomoleculeCounter), 2) + "  ");
      writer.newLine();
      // English locale rules keep the uppercasing independent of the default locale.
      String multimer = but.getMultimer().toUpperCase(Locale.ENGLISH);
      if (but.isAuthor()) {
        writer.append("REMARK 350 AUTHOR DETERMINED BIOLOGICAL UNIT: " + multimer);
        writer.newLine();
      }
      writer.append("REMARK 350 SOFTWARE DETERMINED QUATERNARY STRUCTURE: " + multimer);
      writer.newLine();
      writeBiologicalChainList(newChainIdList);
      writeBiologicalMatrices(but.getMutableMatrixList());
    }
  }

  /**
   * Maps the unit's chain IDs to exported IDs. It returns null as soon as one chain has no
   * matching project item, and the caller then skips the whole unit.
   */
  private List<String> getNewChainIdList(BiologicalUnitTransformation but) {
    List<String> newChainIdList = new ArrayList<>();
    for (String s : but.getChainList()) {
      ProjectItem chain = BiologicalUnitTransformationUtils.getProjectItemMatchingChainIdAndBiologicalUnit(project, s, but);
      if (chain == null) {
        return null; //if no mapping exists we return null
      }
      String newChainId = chainToNewChainID.get(chain);
      newChainIdList.add(newChainId);
    }
    return newChainIdList;
  }

  /**
   * A single-character ID is written padded to three characters with a comma, and adds 3 to
   * lineLength. An entry stays on the current line while lineLength + length + 2 <= 28, so the
   * ninth entry still fits (24 + 1 + 2 = 27). The tenth (27 + 1 + 2 = 30) starts an AND CHAINS:
   * line, where lineLength restarts at 3.
   */
  private void writeBiologicalChainList(List<String> chainList) throws IOException {
    int counter = 0;
    writer.append("REMARK 350 APPLY THE FOLLOWING TO CHAINS:");
    int lineLength = 0;
    for (String subname : chainList) {
      counter++;
      if (lineLength + subname.length() + 2 <= 28) {
        if (counter == chainList.size()) {
          writer.append(TextUtils.padLeft(String.format("%s", subname), 2));
        } else {
          writer.append(TextUtils.padLeft(String.format("%s,", subname), 3));
          lineLength += 3;
        }
      } else {
        writer.newLine();
        writer.append("REMARK 350                    AND CHAINS:");
        writer.append(TextUtils.padLeft(String.format("%s,", subname), 3));
        lineLength = 3;
      }
    }
    writer.newLine();
  }

  private void writeRemark350Description() throws IOException {
    writer.append("REMARK 350                                                                      ");
    writer.newLine();
    writer.append("REMARK 350 COORDINATES FOR A COMPLETE MULTIMER REPRESENTING THE KNOWN           ");
    writer.newLine();
    writer.append("REMARK 350 BIOLOGICALLY SIGNIFICANT OLIGOMERIZATION STATE OF THE                ");
    writer.newLine();
    writer.append("REMARK 350 MOLECULE CAN BE GENERATED BY APPLYING BIOMT TRANSFORMATIONS          ");
    writer.newLine();
    writer.append("REMARK 350 GIVEN BELOW.  BOTH NON-CRYSTALLOGRAPHIC AND                          ");
    writer.newLine();
    writer.append("REMARK 350 CRYSTALLOGRAPHIC OPERATIONS ARE GIVEN.                               ");
    writer.newLine();
  }

  private void writeBiologicalMatrices(List<MutableMatrix4> matrixList) throws IOException {
    int matrixCount = 1;
    for (MutableMatrix4 mm4 : matrixList) {
      writeBiologicalMatrix(mm4, matrixCount);
      matrixCount++;
    }
  }

  /**
   * Emits rows 0 to 2 of the 4x4 matrix as BIOMT1..BIOMT3, with column 3 as the translation; the
   * fourth row is not written.
   */
  private void writeBiologicalMatrix(MutableMatrix4 mm4, int matrixCount) throws IOException {
    for (int row = 0; row < 3; row++) {
      String matrixRow = String.format(Locale.US, "REMARK 350   BIOMT%d %3d %9.6f %9.6f %9.6f %14.5f",
                                       (row + 1), matrixCount,
                                       mm4.getElement(row, 0),
                                       mm4.getElement(row, 1),
                                       mm4.getElement(row, 2),
                                       mm4.getElement(row, 3));
      writer.append(matrixRow);
      writer.newLine();
    }
  }


  /**
   * Replaces the old chain ids with the new ones stored in chainToNewChainID, so that the rest of the writing
   * can use the chain identifiers directly. The map only contains protein and nucleic acid chains.
   */
  private void setChainIdsToNewIds() {
    //First, add all chains from proteins to chainGroupIdentifiers...
    for (Protein p : project.getProteins()) {
      // Groups are first recorded under each chain's current ID.
      for (Chain c : p.getChains()) {
        addGroupFor(c, c.getIdentifier());
      }
    }
    //.. then we do the same for nucleic acids.
    for (NucleicAcid na : project.getNucleicAcids()) {
      for (NucleicChain c : na.getChains()) {
        addGroupFor(c, c.getIdentifier());
      }
    }
    //Then finally, rename the chains whose id changed
    for (Map.Entry<ProjectItem, String> entry : chainToNewChainID.entrySet()) {
      ProjectItem pi = entry.getKey();
      String newId = entry.getValue();
      if (pi instanceof Chain) {
        Chain c = (Chain) pi;
        if (!c.getIdentifier().equals(newId)) {
          Logger.dev("Replacing chain identifier from: " + c.getIdentifier() + " to: " + newId);
          c.setIdentifier(newId);
          addGroupFor(pi, newId);
        }
      } else if (pi instanceof NucleicChain) {
        NucleicChain nc = (NucleicChain) pi;
        if (!nc.getIdentifier().equals(newId)) {
          Logger.dev("Replacing chain identifier from: " + nc.getIdentifier() + " to: " + newId);
          nc.setIdentifier(newId);
          addGroupFor(nc, newId);
        }
      }
    }
  }


  /**
   * Maps every ChainGroup containing the item to id, replacing any earlier entry for that group.
   * IDs that are not exactly one character are ignored, since the PDB chain field holds one
   * character.
   */
  private void addGroupFor(ProjectItem pi, String id) {
    if (id.length() != 1) {
      return;
    }
    for (ChainGroup cg : ProjectItemGroupUtils.getAllRecords(pi, ChainGroup.class)) {
      chainGroupIdentifiers.put(cg, id);
    }
  }


  /**
   * Protein chains come before nucleic acid chains, the same order as the COMPND MOL_IDs.
   */
  private void writeSeqRes() throws IOException {
    for (Protein p : project.getProteins()) {
      for (Chain c : p.getChains()) {
        writeSeqResRecordForProteins(c);
      }
    }
    for (NucleicAcid na : project.getNucleicAcids()) {
      for (NucleicChain nc : na.getChains()) {
        writeSeqResRecordForNucleicAcids(nc);
      }
    }
  }

  /**
   * Proteins, then nucleic acids, then cofactors, ligands, poses and waters; progress is reported
   * once per molecule.
   */
  private void writeMolecules() throws IOException {
    for (Protein p : project.getProteins()) {
      writeProtein(p);
      updateProgress();
    }
    for (NucleicAcid na : project.getNucleicAcids()) {
      writeNucleicAcid(na);
      updateProgress();
    }
    writeSmallMolecules();
    writeWaterMolecules();
  }

  private void writeProtein(Protein p) throws IOException {
    for (Chain c : p.getChains()) {
      // Custom residues are written as HETATM, which registers all their atoms for CONECT. Their
      // bonds are processed only after the whole chain is written.
      List<Residue> customResidues = new ArrayList<>();
      String chainId = c.getIdentifier();
      assert !chainId.isEmpty(); // This has been checked before.
      for (Residue r : c.getResidues()) {
        String residueId = String.valueOf(r.getSequenceIdentifier());
        String name = r.getThreeLetterString().toUpperCase();
        String insertionCode = r.getInsertionCode();
        // Created per residue, so hydrogen renumbering restarts in every residue.
        BitSet hydrogenIndices = new BitSet();
        for (Atom a : r.getAtoms()) {
          String atomName = a.getAtomName().trim();
          if (a.isH()) {
            atomName = getUniqueHydrogenAtomName(atomName, hydrogenIndices);
          }
          writeAtomRecord(a, residueId, insertionCode, chainId, name, r.isCustomType(), atomName);
        }
        if (r.isCustomType()) {
          customResidues.add(r);
        }
        // True only for the chain's last residue, so a TER record follows it.
        if (c.getResidues().lastIndexOf(r) == c.getResidues().size() - 1) {// last residue, end chain with ter record
          writeTerRecord(name, chainId, residueId);
        }
      }
      // Running after the whole chain is written means bond partners anywhere in this chain
      // already have serials.
      for (Residue cr : customResidues) {
        createConnectRecords(p, cr.getAtoms());
      }
    }
  }

  /**
   * Works like writeProtein, but the residue name is the nucleotide symbol left-padded to three
   * characters, for example "A" becomes "  A".
   */
  private void writeNucleicAcid(NucleicAcid na) throws IOException {
    for (NucleicChain nc : na.getChains()) {
      List<Nucleotide> customResidues = new ArrayList<>();
      String chainId = nc.getIdentifier();
      assert !chainId.isEmpty(); // This has been checked before.
      for (Nucleotide n : nc.getNucleotides()) {
        String residueId = String.valueOf(n.getSequenceIdentifier());
        String name = TextUtils.padLeft(n.getSymbol().toUpperCase(), 3); //3-letter code expected also for nucleic acids
        String insertionCode = n.getInsertionCode();
        BitSet hydrogenIndices = new BitSet();
        for (Atom a : n.getAtoms()) {
          String atomName = a.getAtomName().trim();
          if (a.isH()) {
            atomName = getUniqueHydrogenAtomName(atomName, hydrogenIndices);
          }
          writeAtomRecord(a, residueId, insertionCode, chainId, name, n.isCustomType(), atomName);
        }
        if (n.isCustomType()) {
          customResidues.add(n);
        }
        if (nc.getResidues().lastIndexOf(n) == nc.getNucleotides().size() - 1) {// last residue, end chain with ter record
          writeTerRecord(name, chainId, residueId);
        }
      }

      for (Nucleotide cr : customResidues) {
        createConnectRecords(na, cr.getAtoms());
      }
    }
  }

  /**
   * Cofactors, ligands and poses all go through writeSmallMolecule as HETATM records.
   */
  private void writeSmallMolecules() throws IOException {
    for (Molecule m : project.getCofactors()) {
      writeSmallMolecule(m);
    }
    for (Molecule m : project.getLigands()) {
      writeSmallMolecule(m);
    }
    for (Molecule m : project.getPoses()) {
      writeSmallMolecule(m);
    }
  }

  /**
   * Waters are written with the same small-molecule logic.
   */
  private void writeWaterMolecules() throws IOException {
    for (Molecule m : project.getWaterMolecules()) {
      writeSmallMolecule(m);
    }
  }

  /**
   * Returns an atom name for every atom in this molecule. Each atom name is unique within the molecule.
   *
   * @param m
   * @return A map between each atom in the molecule and its corrected atom name
   */
  private Map<Atom, String> getUniqueAtomNames(Molecule m) {
    Map<Atom, String> atomToAtomName = new HashMap<>();
    Set<String> atomNamesTaken = new HashSet<>();
    // A molecule with a single atom keeps its trimmed name unchanged.
    boolean moreThanOneAtom = m.getAtoms().size() > 1;
    for (Atom a : m.getAtoms()) {
      String atomName = a.getAtomName().trim();
      if (moreThanOneAtom) {//names that are taken or have no index get the base name with the first free index
        // Digits are stripped wherever they occur, for example "C1A" yields index "1" and base
        // "CA".
        String atomNameIndex = atomName.replaceAll("[^0-9]", "");
        String atomNameBase = atomName.replaceAll("[0-9]", "");
        // A name is kept only when it is unused and contains a digit. Otherwise the base gets the
        // smallest free index from 1 upward. For example, a second "C1" becomes "C2" when "C2" is
        // free, and "O" becomes "O1".
        boolean uniqueNameFound = !atomNamesTaken.contains(atomName) && !atomNameIndex.isEmpty();
        int indexCounter = 1;
        while (!uniqueNameFound) {
          String name = atomNameBase + indexCounter;
          // For example, base "CAB" with index 10 gives "CAB10", longer than four characters, so
          // the element symbol is used instead.
          if (name.length() > 4) {//name too long, fall back to the element symbol
            atomName = a.getElement().getSymbol(); //now the atom name is just the atom element...
            uniqueNameFound = true;
          } else if (!atomNamesTaken.contains(name)) {//we found a new unique atom name
            atomName = name;
            uniqueNameFound = true;
          }
          indexCounter++;
        }
      }
      atomNamesTaken.add(atomName);
      atomToAtomName.put(a, atomName);
    }
    return atomToAtomName;
  }

  /**
   * Takes chain "A", no residue number and a three-character residue name from the molecule name.
   * A name matching the pattern can supply chain and residue number, and a single recorded chain
   * group overrides the chain. If no residue number was chosen, a free one is allocated.
   */
  private void writeSmallMolecule(Molecule m) throws IOException {
    String residueId = EMPTY_STRING;
    String chainId = "A";
    String name;
    // Names of three or more characters are cut to three, and shorter ones are left-padded; for
    // example "ZN" becomes " ZN".
    if (m.getName().length() > 2) {
      name = m.getName().substring(0, 3);
    } else {
      name = TextUtils.padLeft(m.getName(), 3);
    }
    Matcher matcher = NAME_CHAIN_RESIDUE_PATTERN.matcher(m.getName());
    if (matcher.matches()) {
      name = matcher.group(1).trim();
      if (name.length() > 2) {
        name = m.getName().substring(0, 3);
      } else {
        name = TextUtils.padLeft(name, 3);
      }

      String chainIdMatch = matcher.group(2);
      String residueIdMatch = matcher.group(3);
      if (chainIdMatch.length() == 1) {
        chainId = chainIdMatch;
      }
      // The embedded number is used only with 1 to 4 digits and only when the chain+number key is
      // unused; for example "HEM A 501" gives residue 501 when "A501" is free.
      if (residueIdMatch.length() > 0 && residueIdMatch.length() < 5 && !chainAndResidueIdsUsed.contains(chainId + residueIdMatch)) {
        residueId = residueIdMatch;
      }
    }
    List<ChainGroup> ar = ProjectItemGroupUtils.getAllRecords(m, ChainGroup.class);
    // Applies only when the molecule belongs to exactly one chain group that has a recorded ID.
    if (ar.size() == 1 && chainGroupIdentifiers.containsKey(ar.get(0))) {
      chainId = chainGroupIdentifiers.get(ar.get(0));
      Logger.dev("Using chain group identifier '" + chainId + "' for " + m.getName());
    }
    if (residueId.isEmpty()) {
      residueId = getNextUniqueResidueId(chainId);
    }
    Map<Atom, String> atomToAtomName = getUniqueAtomNames(m); //This ensures that atom names are correct
    for (Atom a : m.getAtoms()) {
      // A single atom with a two-letter element symbol gets that symbol uppercased as residue
      // name, for example Zn gives " ZN".
      if (m.getAtoms().size() == 1 && a.getElement().getSymbol().length() == 2) {
        name = " " + a.getElement().getSymbol().toUpperCase();
      }
      String atomName = atomToAtomName.get(a);
      // Always a HETATM record with no insertion code, so every atom is registered for CONECT.
      writeAtomRecord(a, residueId, EMPTY_STRING, chainId, name, true, atomName);
    }

    // Recorded after writing, so later molecules on the same chain pick other residue numbers.
    chainAndResidueIdsUsed.add(chainId + residueId);
    updateProgress();
    createConnectRecords(m, m.getAtoms());
  }

  /**
   * Renames hydrogens within one residue using the BitSet of indices already used. A name that is
   * not exactly one letter followed by digits, such as "HB2", is returned unchanged. "H5" is kept
   * while bit 5 is clear. A repeated "H5" or a plain "H" becomes "H" plus the lowest clear index
   * from 1, for example "H2" when 1 and 5 are set.
   */
  private String getUniqueHydrogenAtomName(String atomName, BitSet hydrogenIndices) {
    String atomNameIndex = atomName.replaceAll("[^0-9]", "");
    if (atomName.length() != atomNameIndex.length() + 1) { //The name is not a single letter followed by digits, keep it
      return atomName;
    }
    if (!atomNameIndex.isEmpty()) {
      Integer hydrogenIndex = Integer.valueOf(atomNameIndex);
      if (!hydrogenIndices.get(hydrogenIndex)) {
        hydrogenIndices.set(hydrogenIndex);
        return atomName;
      }
    }
    //the name is taken or has no index, hence we return H + the lowest unused index
    Integer uniqueIndex = hydrogenIndices.nextClearBit(1);
    hydrogenIndices.set(uniqueIndex);
    String newAtomName = "H" + uniqueIndex;
    return newAtomName;
  }

  /**
   * Tries 1, 2, 3 and so on and returns the first number whose chain+number key is unused; for
   * example, with "A1" and "A2" used, chain "A" gets "3".
   */
  private String getNextUniqueResidueId(String chainId) {
    boolean foundId = false;
    int idCounter = 0;
    String uniqueId = EMPTY_STRING;
    while (!foundId) {
      idCounter++;
      uniqueId = String.valueOf(idCounter);
      if (!chainAndResidueIdsUsed.contains(chainId + uniqueId)) {
        foundId = true;
      }
    }
    return uniqueId;
  }

  /**
   * Writes an ATOM or HETATM record for the atom. Atom names of 4 characters or with a two letter element
   * start in column 13, other names in column 14.
   *
   * @throws IOException
   */
  private void writeAtomRecord(Atom a, String residueId, String insertionCode, String chainId, String name, boolean isHetatom, String atomName) throws IOException {
    assert name.length() == 3;
    // HETATM atoms are always registered for CONECT; ATOM atoms only when they are N, C, O or P.
    if (isHetatom) {
      writer.append("HETATM");
      atomToRecordIndex.put(a, recordIndex);
    } else {
      writer.append("ATOM  ");
      // add atoms that an CONECT record can be attached to as ATOM and HETATM records to the map
      if (a.isN() || a.isC() || a.isO() || a.getBasicType().element.isP()) {
        atomToRecordIndex.put(a, recordIndex);
      }
    }
    writer.append(TextUtils.padLeft(String.valueOf(recordIndex), 5));
    // For example, a carbon named "CA" is written after two spaces as "CA ", while a calcium named
    // "CA" is written after one space as "CA  ".
    if (atomName.length() == 4 || a.getElement().getSymbol().length() == 2) {
      writer.append(" ");
      writer.append(TextUtils.padRight(String.valueOf(atomName), 4));
    } else {
      writer.append("  ");
      writer.append(TextUtils.padRight(String.valueOf(atomName), 3));
    }
    writer.append(" " + name + " ");
    writer.append(chainId);
    // The residue number is right-aligned in four columns, followed by the first character of the
    // insertion code or a space.
    writer.append(TextUtils.padLeft(String.valueOf(residueId), 4));
    if (!insertionCode.isEmpty()) {
      writer.append(insertionCode.substring(0, 1));
    } else {
      writer.append(" ");
    }
    writer.append("   ");
    Vector3 position = a.getPosition();
    writer.append(TextUtils.padLeft(FORMAT3DIGITS.format(position.getX()), 8));
    writer.append(TextUtils.padLeft(FORMAT3DIGITS.format(position.getY()), 8));
    writer.append(TextUtils.padLeft(FORMAT3DIGITS.format(position.getZ()), 8));
    // Double.compare treats NaN as equal only to NaN, so any real value is used; otherwise
    // occupancy (and the temperature factor below) falls back to 0.0.
    double occupancy = 0.0;
    if (a.getSourceType() != null && Double.compare(a.getSourceType().getOccupancy(), Double.NaN) != 0) {
      occupancy = a.getSourceType().getOccupancy();
    }
    writer.append(TextUtils.padLeft(FORMAT2DIGITS.format(occupancy), 6));
    double temperature = 0.0;
    if (a.getSourceType() != null && Double.compare(a.getSourceType().getTemperature(), Double.NaN) != 0) {
      temperature = a.getSourceType().getTemperature();
    }
    writer.append(TextUtils.padLeft(FORMAT2DIGITS.format(temperature), 6));
    writer.append("          ");
    writer.append(TextUtils.padLeft(a.getElement().getSymbol().toUpperCase(), 2));
    writer.newLine();
    // Incremented after every record, so serials follow writing order.
    recordIndex++;
  }

  /**
   * Lists the chain's nucleotides in SEQRES lines of 13 residues, each repeating line number,
   * chain ID and total residue count. The whole block is built in memory and appended at once.
   */
  private void writeSeqResRecordForNucleicAcids(NucleicChain nc) throws IOException {
    int index = 1;
    int residueCount = 0;
    StringBuilder sb = new StringBuilder();
    sb.append("SEQRES ");
    sb.append(TextUtils.padLeft(String.valueOf(index), 3));
    sb.append(" ");
    sb.append(nc.getIdentifier());
    assert !nc.getIdentifier().isEmpty(); //PDB requires a chain ID
    sb.append(" ");
    sb.append(TextUtils.padLeft(String.valueOf(nc.getNucleotides().size()), 4));
    sb.append(" ");

    for (Nucleotide n : nc.getNucleotides()) {
      sb.append(" ");
      sb.append(TextUtils.padLeft(n.getSymbol().toUpperCase(), 3));
      residueCount++;
      // The last-residue check keeps a residue count that is a multiple of 13 from opening an
      // empty line, so 26 residues give two lines and 27 give three.
      if (residueCount % 13 == 0 && nc.getNucleotides().lastIndexOf(n) != nc.getNucleotides().size() - 1) {
        sb.append(System.lineSeparator());
        index++;
        sb.append("SEQRES ");
        sb.append(TextUtils.padLeft(String.valueOf(index), 3));
        sb.append(" ");
        sb.append(nc.getIdentifier());
        sb.append(" ");
        sb.append(TextUtils.padLeft(String.valueOf(nc.getNucleotides().size()), 4));
        sb.append(" ");
      }
    }
    sb.append(System.lineSeparator());
    writer.append(sb.toString());
  }

  /**
   * Same layout as for nucleic acids, but three-letter residue codes are appended uppercased
   * without padding.
   */
  private void writeSeqResRecordForProteins(Chain c) throws IOException {
    int index = 1;
    int residueCount = 0;
    StringBuilder sb = new StringBuilder();
    sb.append("SEQRES ");
    sb.append(TextUtils.padLeft(String.valueOf(index), 3));
    sb.append(" ");
    sb.append(c.getIdentifier());
    assert !c.getIdentifier().isEmpty(); //PDB requires a chain ID
    sb.append(" ");
    sb.append(TextUtils.padLeft(String.valueOf(c.getResidues().size()), 4));
    sb.append(" ");
    for (Residue r : c.getResidues()) {
      sb.append(" ");
      sb.append(r.getThreeLetterString().toUpperCase());
      residueCount++;
      if (residueCount % 13 == 0 && c.getResidues().lastIndexOf(r) != c.getResidues().size() - 1) {
        sb.append(System.lineSeparator());
        index++;
        sb.append("SEQRES ");
        sb.append(TextUtils.padLeft(String.valueOf(index), 3));
        sb.append(" ");
        sb.append(c.getIdentifier());
        sb.append(" ");
        sb.append(TextUtils.padLeft(String.valueOf(c.getResidues().size()), 4));
        sb.append(" ");
      }
    }
    sb.append(System.lineSeparator());
    writer.append(sb.toString());
  }

  /**
   * Generates CONECT records for all bonds of the given atoms, using the record indices stored in atomToRecordIndex.
   * CONECT records are written at the end of the PDB file
   *
   * @param m     Used to access the bonds
   * @param atoms The atoms of molecule m to create records for
   */
  private void createConnectRecords(Molecule m, List<Atom> atoms) {
    // For each atom with bonds, a CONECT line starts at every fourth bond and begins with the
    // atom's serial. For example, six bonds give lines with four and two partners. Partners
    // without a recorded serial are left out, so a line can list fewer than four.
    StringBuilder sb = new StringBuilder();
    for (Atom a : atoms) {
      List<Bond> bonds = m.getBondsCached(a);
      if (bonds.isEmpty()) {
        continue;
      }
      for (int i = 0; i < bonds.size(); i++) {
        if (i % 4 == 0) {
          if (i > 0) {
            sb.append(System.lineSeparator());
          }
          sb.append("CONECT");
          sb.append(TextUtils.padLeft(String.valueOf(atomToRecordIndex.get(a)), 5));
        }
        Bond b = bonds.get(i);
        Atom other = b.bondedWith(a);
        if (atomToRecordIndex.containsKey(other)) {
          sb.append(TextUtils.padLeft(String.valueOf(atomToRecordIndex.get(other)), 5));
        }
      }
      sb.append(System.lineSeparator());
    }
    connectRecords.append(sb.toString());
  }

  private void writeConnections() throws IOException {
    // Emitted after all coordinate and TER records, just before END.
    if (connectRecords != null && connectRecords.length() > 0) {
      this.writer.append(connectRecords.toString());
    }
  }


  /**
   * TER   recordIndex     CYS A24
   */
  private void writeTerRecord(String name, String chainId, String residueId) throws IOException {
    // TER consumes a serial, so for example a chain ending at atom 120 gets TER 121 and the next
    // atom is 122.
    assert name.length() == 3;
    writer.append("TER   ");
    writer.append(TextUtils.padLeft(String.valueOf(recordIndex), 5));
    writer.append("      " + name + " ");
    writer.append(chainId);
    writer.append(TextUtils.padLeft(String.valueOf(residueId), 4));
    writer.newLine();
    recordIndex++;

  }

  /**
   * END
   */
  private void writeEndRecord() throws IOException {
    writer.append("END");
    writer.newLine();
  }

  /**
   * Called once per molecule and does nothing without an activity.
   */
  private void updateProgress() throws IOException {
    if (activity == null) {
      return;
    }
    moleculesExported++;
    activity.setProgress(moleculesExported, totalMolecules);
    // A stop request arrives as InterruptedException and is rethrown as IOException, which write()
    // declares, ending the export.
    try {
      activity.checkStop();
    } catch (InterruptedException e) {
      throw new IOException("User cancelled", e);
    }
  }
}
