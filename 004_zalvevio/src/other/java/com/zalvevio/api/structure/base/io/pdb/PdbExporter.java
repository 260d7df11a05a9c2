/*
 * Turns the Project obtained from the export target into PDB text, in the order COMPND, REMARK
 * 350, SEQRES, ATOM/HETATM with TER, CONECT and END. write() fixes this order. Chain identifiers
 * are first made unique across proteins and nucleic acids and recorded in chainToNewChainID, which
 * the COMPND and REMARK 350 writers read. Only then are the chains renamed, so SEQRES and
 * coordinate records read the new identifiers straight from each chain. Coordinate writers share
 * one running serial number and buffer CONECT lines, which are emitted after every coordinate
 * record; the Project's chains may be renamed or removed along the way.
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
	 * Matches a whole molecule name such as "HEM A 201": group 1 is at least two characters, then
	 * one whitespace, a single capital letter taken as chain, one whitespace and a run of digits
	 * taken as residue number.
	 */
	private static final Pattern NAME_CHAIN_RESIDUE_PATTERN = Pattern.compile("(..+)[\\s]([A-Z])[\\s](\\d+)");

	/**
	 * Locale.US symbols keep a dot as decimal separator whatever the default locale; three
	 * decimals for coordinates, two (next line) for occupancy and temperature factor.
	 */
	private static final DecimalFormat FORMAT3DIGITS = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
	private static final DecimalFormat FORMAT2DIGITS = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	/* **************************************************************************
	 *  FIELDS
	 * **************************************************************************
	 */
	private Project project;
	/**
	 * Child of the exporter's activity, or null when none is set, in which case updateProgress
	 * does nothing.
	 */
	private Activity activity;

	/**
	 * Progress denominator: all molecules in the project, while moleculesExported rises by one per
	 * updateProgress call.
	 */
	private int totalMolecules;
	private int moleculesExported;

	/**
	 * Maps each chain group of an exported chain to that chain's one-character identifier, so a
	 * small molecule in exactly one such group is written under the same chain.
	 */
	private Map<ChainGroup, String> chainGroupIdentifiers = new HashMap<>();
	/**
	 * Continuation number shared by every COMPND line of the file; the very first line shows
	 * blanks instead.
	 */
	private int compoundRecordIndex;

	/**
	 * Serial number for the next ATOM, HETATM or TER record, starting at 1; TER records use up a
	 * number too.
	 */
	private int recordIndex = 1;
	/**
	 * Chain identifier plus residue number keys already given to small molecules; only
	 * writeSmallMolecule adds to it, and its chain part there is always one character, so
	 * concatenated keys cannot collide.
	 */
	private final Set<String> chainAndResidueIdsUsed = new HashSet<>();

	/**
	 * Exported identifier of each protein or nucleic chain kept by ensureMacroMoleculesAreUnique;
	 * read by COMPND and REMARK 350 and applied to the chains by setChainIdsToNewIds.
	 */
	private final Map<ProjectItem, String> chainToNewChainID = new HashMap<>();

	/**
	 * Serial of each atom that CONECT lines may refer to.
	 */
	private final Map<Atom, Integer> atomToRecordIndex = new HashMap<>();
	/**
	 * CONECT lines collected during atom output and written only by writeConnections, after all
	 * coordinate and TER records.
	 */
	private final StringBuilder connectRecords = new StringBuilder();

	private static final String EMPTY_STRING = "";
	/**
	 * The 62 single-character chain identifiers, tried in this order when a chain's own identifier
	 * is taken.
	 */
	private static final String CHAIN_IDS_ALLOWED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/* **************************************************************************
	 *  CONSTRUCTORS
	 * **************************************************************************
	 */
	/**
	 * Creates a PdbExport writing the PdbFile into the ExportTarget provided. 
	 */
	public PdbExporter(ExportTarget exportTarget) {
		super(exportTarget);
		// For any target other than a Project, project stays null and write() emits nothing.
		if (exportTarget instanceof Project) {
			project = (Project) ((Project) exportTarget).createObject();
		}
	}

	/* **************************************************************************
	 *  MAIN PUBLIC
	 * **************************************************************************
	 */
	@Override
	protected void write() throws IOException {
		if (getActivity() != null) {
			activity = getActivity().getChildActivity(1.0);
			moleculesExported = 0;
		}
		if (project != null) {
			totalMolecules = project.getMolecules().size();

			// Must come first: it drops chains left without an identifier and fills
			// chainToNewChainID, which the two writers below read.
			ensureMacroMoleculesAreUnique();

			writeCompoundInfo();
			// Runs before setChainIdsToNewIds, so its chain lookups see the chains still carrying
			// their pre-export identifiers.
			writeRemark350();
			
			// From here on chain.getIdentifier() returns the exported identifier, which SEQRES,
			// ATOM/HETATM and TER records read directly.
			setChainIdsToNewIds();

			writeSeqRes();
			
			writeMolecules();
			
			writeConnections();
			
			writeEndRecord();
		}
	}
	
	/**
	 * A chain keeps its identifier unless an earlier chain already used it; otherwise it takes the
	 * first free character of CHAIN_IDS_ALLOWED. Chains A, A, B in that order become A, B, C: the
	 * second A gets B, so the third chain's B is taken and it gets C. When no character is left,
	 * the chain is logged and removed from its molecule, so it is absent from the whole export.
	 */
	private void ensureMacroMoleculesAreUnique() {
		Set<String> chainIdsUsed = new HashSet<>();

		for (Protein protein : project.getProteins()) {
			List<Chain> itemsToRemove = new ArrayList<>();
			for (Chain chain : protein.getChains()) {
				String newChainID = chain.getIdentifier();
                if (chainIdsUsed.contains(newChainID)) {
                    newChainID = getNextUniqueChainId(chainIdsUsed);
                }
                
                if (newChainID.isEmpty()) {
					Logger.clcWarn("More than 62 protein and nucleic acid chains in Molecule Project. "
									+ "Skipping export of chain: " + chain.getIdentifier() + " since no more unique chain id's are available.");
					itemsToRemove.add(chain);
					continue;
				} else {
					chainIdsUsed.add(newChainID);
				}
				chainToNewChainID.put(chain, newChainID);
			}

			// Removal waits until the loop over getChains() has ended, so the list being iterated
			// is not changed mid-iteration.
			for (Chain itemToRemove: itemsToRemove) {
				protein.removeChain(itemToRemove);
			}
		}

		// Shares chainIdsUsed with the protein loop, so nucleic chains avoid every identifier
		// already given to a protein chain.
		for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
			List<NucleicChain> itemsToRemove = new ArrayList<>();
			for (NucleicChain nucleicChain : nucleicAcid.getChains()) {
				String originalChainID = nucleicChain.getIdentifier();
                String newChainID = originalChainID;

				if (chainIdsUsed.contains(newChainID)) {
                    newChainID = getNextUniqueChainId(chainIdsUsed);
                }

				if (newChainID.isEmpty()) {
					Logger.clcWarn("More than 62 protein and nucleic acid chains in Molecule Project. "
									+ "Skipping export of chain: " + nucleicChain.getIdentifier() + " since no more unique chain id's are available.");
					itemsToRemove.add(nucleicChain);
					continue;
				} else {
					chainIdsUsed.add(newChainID);
				}
				
				chainToNewChainID.put(nucleicChain, newChainID);
			}

			for (NucleicChain itemToRemove: itemsToRemove) {
				nucleicAcid.removeChain(itemToRemove);
			}
		}
	}

    /**
     * Returns the first character not yet in chainIdsUsed; the empty string signals that all 62
     * are in use, which both callers treat as exhaustion.
     */
    private String getNextUniqueChainId(Set<String> chainIdsUsed) {
        for (int i = 0; i < CHAIN_IDS_ALLOWED.length(); ++i) {
			String candidate = Character.toString(CHAIN_IDS_ALLOWED.charAt(i));
			if (!chainIdsUsed.contains(candidate)) {
				return candidate;
			}
		}
		return  "";
    }

	/**
	 * MOL_ID values run 1, 2, ... over proteins then nucleic acids, the same order every other
	 * writer uses.
	 */
	private void writeCompoundInfo() throws IOException {
		compoundRecordIndex = 0;
		int moleculeIndex = 1;
		for (Protein protein : project.getProteins()) {
			writeCompoundInfoForMolecule(protein, moleculeIndex);
			moleculeIndex++;
		}

		for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
			writeCompoundInfoForMolecule(nucleicAcid, moleculeIndex);
			moleculeIndex++;
		}
	}

	/**
	 * Emits a MOL_ID line, then the MOLECULE text and the CHAIN list, each word-wrapped over as
	 * many COMPND lines as needed and closed by a semicolon; every line after the file's first
	 * carries the next continuation number right-aligned in three columns.
	 */
	private void writeCompoundInfoForMolecule(Molecule molecule, int moleculeIndex) throws IOException {
		compoundRecordIndex++;
		writer.append("COMPND ");
		if (compoundRecordIndex > 1) {
			writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3) + " ");
		} else {
			writer.append("   ");
		}
		writer.append("MOL_ID: " + String.valueOf(moleculeIndex) + ";");
		writer.newLine();

		// Splitting on whitespace runs turns repeated spaces or tabs in the name into single
		// spaces.
		String[] words = ("MOLECULE: " + molecule.getName()).split("\\s+");
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < words.length; ++i) {
			if (i == 0) {
				buffer.append(words[i]);
			} else {
				// The +1 is the joining space. 68 characters keep a line within 80 columns:
				// "COMPND " (7) + number (3) + space (1) + 68 + ";" (1) = 80. A word that would
				// pass this flushes the buffer as a numbered line and starts a new one.
				if (buffer.length() + words[i].length() + 1 <= 68) {
					buffer.append(" ");
					buffer.append(words[i]);
				} else {
					writer.append("COMPND ");
					compoundRecordIndex++;
					writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
					writer.append(" " + buffer.toString());
					writer.newLine();
					buffer.setLength(0);
					buffer.append(words[i]);
				}
			}
		}
		writer.append("COMPND ");
		compoundRecordIndex++;
		writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
		writer.append(" " + buffer.toString() + ";");
		writer.newLine();

		// Built from chainToNewChainID, so it lists exported identifiers, e.g. "CHAIN: A, B, C".
		String chainIdentifiers = "CHAIN: ";
		if (molecule instanceof Protein) {
			Protein protein = (Protein) molecule;
			for (int i = 0; i < protein.getChains().size(); ++i) {
				Chain chain = protein.getChains().get(i);
				String newChainID = chainToNewChainID.get(chain);
				chainIdentifiers += newChainID;
				if (i < protein.getChains().size()-1) {
					chainIdentifiers += ", ";
				}
			}
		} else if (molecule instanceof NucleicAcid) {
			NucleicAcid nucleicAcid = (NucleicAcid) molecule;
			for (int i = 0; i < nucleicAcid.getChains().size(); ++i) {
				NucleicChain chain = nucleicAcid.getChains().get(i);
				String newChainID = chainToNewChainID.get(chain);
				chainIdentifiers += newChainID;
				if (i < nucleicAcid.getChains().size()-1) {
					chainIdentifiers += ", ";
				}
			}
		}
		// Tokens keep their trailing comma ("A,"), so wrapping only breaks between identifiers.
		words = chainIdentifiers.split("\\s+");
		buffer.setLength(0);
		for (int i = 0; i < words.length; ++i) {
			if (i == 0) {
				buffer.append(words[i]);
			} else {
				if (buffer.length() + words[i].length() + 1 <= 68) {
					buffer.append(" ");
					buffer.append(words[i]);
				} else {
					writer.append("COMPND ");
					compoundRecordIndex++;
					writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
					writer.append(" " + buffer.toString());
					writer.newLine();
					buffer.setLength(0);
					buffer.append(words[i]);
				}
			}
		}
		writer.append("COMPND ");
		compoundRecordIndex++;
		writer.append(TextUtils.padLeft(String.valueOf(compoundRecordIndex), 3));
		writer.append(" " + buffer.toString() + ";");
		writer.newLine();
	}
	
	/**
	 * Keeps only unique biological units whose chains are all present; if none qualify, not even
	 * the description block is written.
	 */
	private void writeRemark350() throws IOException {		
		List<BiologicalUnitTransformation> biologicalUnits = BiologicalUnitTransformationUtils.getUniqueBiologicalUnits(project);

		List<BiologicalUnitTransformation> filteredBiologicalUnits = new ArrayList<>();
		
		for (BiologicalUnitTransformation bioUnit : biologicalUnits) {
			if (BiologicalUnitTransformationUtils.getMissingChains(project, bioUnit).isEmpty()) {
				filteredBiologicalUnits.add(bioUnit);
			}
		}

		if (filteredBiologicalUnits.isEmpty()) {
			return;
		}

		writeRemark350Description();

		// Counts only units actually written, so a unit skipped below does not use up a
		// BIOMOLECULE number.
		int chainTransformationGroup = 0;

		for (BiologicalUnitTransformation biologicalUnit : filteredBiologicalUnits) {
			List<String> newChainIds = getNewChainIdList(biologicalUnit);
			
			// Null means a listed chain had no matching project item; the whole unit is then left
			// out.
			if (newChainIds == null) {
				continue;
			}

			writer.append("REMARK 350                                                                      ");
			writer.newLine();
			chainTransformationGroup++;
			writer.append("REMARK 350 BIOMOLECULE:" + TextUtils.padLeft(String.valueOf(chainTransformationGroup), 2) + "  ");
			writer.newLine();

			// Locale.ENGLISH keeps upper-casing independent of the default locale's case rules.
			String multimer = biologicalUnit.getMultimer().toUpperCase(Locale.ENGLISH);

			// The author line appears only for author-determined units; the software line is
			// written for every unit.
			if (biologicalUnit.isAuthor()) {
				writer.append("REMARK 350 AUTHOR DETERMINED BIOLOGICAL UNIT: " + multimer);
				writer.newLine();
			}
			
			writer.append("REMARK 350 SOFTWARE DETERMINED QUATERNARY STRUCTURE: " + multimer);
			writer.newLine();

			writeBiologicalChainList(newChainIds);

			writeBiologicalMatrices(biologicalUnit.getMutableMatrixList());			
		}
	}

	/**
	 * Maps the unit's chain list, in order, to exported identifiers by finding each entry's
	 * project item and reading chainToNewChainID; returns null at the first entry without a match.
	 */
	private List<String> getNewChainIdList(BiologicalUnitTransformation biologicalUnit) {
		List<String> newChainIds = new ArrayList<>();
		for (String originalChainID : biologicalUnit.getChainList()) {
            ProjectItem chain = BiologicalUnitTransformationUtils.getProjectItemMatchingChainIdAndBiologicalUnit(project, originalChainID, biologicalUnit);
			if (chain == null) {
				return null;
			}
			newChainIds.add(chainToNewChainID.get(chain));
		}
		return newChainIds;
	}

    /**
     * chainsPerLine counts characters written after the label; each identifier but the last is
     * written as "X," right-aligned in three columns, the last in two. With one-character
     * identifiers a line holds nine: after nine the count is 27, and 27 + 1 + 2 = 30 exceeds 28,
     * so the tenth starts an "AND CHAINS:" line whose count then starts at 3.
     */
    private void writeBiologicalChainList(List<String> chainTransformations) throws IOException {
		int writtenChains = 0;
		writer.append("REMARK 350 APPLY THE FOLLOWING TO CHAINS:");
		int chainsPerLine = 0;
		for (String biologicalChainId : chainTransformations) {
			writtenChains++;
			if (chainsPerLine + biologicalChainId.length() + 2 > 28) {
				writer.newLine();
				writer.append("REMARK 350                    AND CHAINS:");
				writer.append(TextUtils.padLeft(String.format("%s,", biologicalChainId), 3));
				chainsPerLine = 3;
			} else if (writtenChains == chainTransformations.size()) {
				writer.append(TextUtils.padLeft(String.format("%s", biologicalChainId), 2));
			} else {
				writer.append(TextUtils.padLeft(String.format("%s,", biologicalChainId), 3));
				chainsPerLine += 3;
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

    private void writeBiologicalMatrices(List<MutableMatrix4> biologicalMatrices) throws IOException {
		int i = 1;
		for (MutableMatrix4 mm : biologicalMatrices) {
			writeBiologicalMatrix(mm, i++);
		}
	}

    /**
     * Writes the top three rows of the 4x4 matrix as BIOMT1-3 lines: three rotation elements in
     * %9.6f fields and the fourth column, the translation, in a %14.5f field; the bottom row is
     * not written.
     */
    private void writeBiologicalMatrix(MutableMatrix4 mm, int index) throws IOException {
		String strFormat = "REMARK 350   BIOMT%d %3d %9.6f %9.6f %9.6f %14.5f";
		for (int i = 0; i < 3; i++) {
			String row = String.format(Locale.US, strFormat, i + 1, index, mm.getElement(i, 0), mm.getElement(i, 1), mm.getElement(i, 2), mm.getElement(i, 3));
			writer.append(row);
			writer.newLine();
		}
	}

	/**
	 * First registers every chain's groups under its current identifier, then renames each chain
	 * whose exported identifier differs and registers its groups again under the new one,
	 * overwriting the earlier entry.
	 */
	private void setChainIdsToNewIds() {
		for (Protein protein : project.getProteins()) {
			for (Chain chain : protein.getChains()) {
				addGroupFor(chain, chain.getIdentifier());
			}
		}
		for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
			for (NucleicChain nucChain : nucleicAcid.getChains()) {
				addGroupFor(nucChain, nucChain.getIdentifier());
			}
		}
	
		for (Map.Entry<ProjectItem, String> entry : chainToNewChainID.entrySet()) {
			ProjectItem projectItem = entry.getKey();
			String newChainID = entry.getValue();
			if (projectItem instanceof Chain) {
				Chain chain = (Chain) projectItem;
				if (!chain.getIdentifier().equals(newChainID)) {
					Logger.dev("Replacing chain identifier from: " + chain.getIdentifier() + " to: " + newChainID);
					chain.setIdentifier(newChainID);
					addGroupFor(projectItem, newChainID);
				}
			} else if (projectItem instanceof NucleicChain) {
				NucleicChain nucleicChain = (NucleicChain) projectItem;
				if (!nucleicChain.getIdentifier().equals(newChainID)) {
					Logger.dev("Replacing chain identifier from: " + nucleicChain.getIdentifier() + " to: " + newChainID);
					nucleicChain.setIdentifier(newChainID);
					addGroupFor(projectItem, newChainID);
				}
			}
		}
	}

	private void addGroupFor(ProjectItem chain, String identifier) {
		// Only one-character identifiers are stored, since the chain column of a coordinate record
		// holds one character.
		if (identifier.length() != 1) {
			return;
		}
		for (ChainGroup chainGroup : ProjectItemGroupUtils.getAllRecords(chain, ChainGroup.class)) {
			chainGroupIdentifiers.put(chainGroup, identifier);
		}
	}

	/**
	 * One SEQRES block per chain, in the same chain order as COMPND and the coordinate records.
	 */
	private void writeSeqRes() throws IOException {
		for (Protein protein : project.getProteins()) {
			for (Chain chain : protein.getChains()) {
				writeSeqResRecordForProteins(chain);
			}
		}

		for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
			for (NucleicChain nucleicChain : nucleicAcid.getChains()) {
				writeSeqResRecordForNucleicAcids(nucleicChain);
			}
		}
	}

	/**
	 * Coordinate order: proteins, nucleic acids, cofactors, ligands, poses, then water; small
	 * molecules report progress inside writeSmallMolecule.
	 */
	private void writeMolecules() throws IOException {
		for (Protein protein : project.getProteins()) {
			writeProtein(protein);
			updateProgress();
		}
		for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
			writeNucleicAcid(nucleicAcid);
			updateProgress();
		}
		writeSmallMolecules();
		writeWaterMolecules();
	}

	/**
	 * Atoms of custom-type residues go out as HETATM, others as ATOM, with a TER record after the
	 * chain's last residue. CONECT lines are built only for custom residues and only after the
	 * whole chain is numbered, so their bonds to any numbered atom of this chain resolve.
	 */
	private void writeProtein(Protein protein) throws IOException {
		for (Chain chain : protein.getChains()) {
			List<Residue> customResidues = new ArrayList<>();
			String chainId = chain.getIdentifier();
			assert !chainId.isEmpty();

			for (Residue residue : chain.getResidues()) {
				String residueId = String.valueOf(residue.getSequenceIdentifier());
				String residueCode = residue.getThreeLetterString().toUpperCase();
				String insertionCode = residue.getInsertionCode();

				// A fresh bit set per residue: hydrogen names are made unique within one residue
				// only.
				BitSet hNames = new BitSet();
				for (Atom atom : residue.getAtoms()) {
					String atomName = atom.getAtomName().trim();
					if (atom.isH()) {
						atomName = getUniqueHydrogenAtomName(atomName, hNames);
					}
					boolean hetAtm = residue.isCustomType();
					writeAtomRecord(atom, residueId, insertionCode, chainId, residueCode, hetAtm, atomName);
				}

				if (residue.isCustomType()) {
					customResidues.add(residue);
				}

				// TER follows the last residue, carries its name and number, and consumes the next
				// serial.
				if (chain.getResidues().lastIndexOf(residue) == (chain.getResidues().size() - 1)) {
					writeTerRecord(residueCode, chainId, residueId);
				}
			}

			for (Residue customResidue : customResidues) {
				createConnectRecords(protein, customResidue.getAtoms());
			}
		}
	}
	
	/**
	 * Same scheme as writeProtein; the one-letter nucleotide symbol is left-padded to the three
	 * characters writeAtomRecord asserts.
	 */
	private void writeNucleicAcid(NucleicAcid nucleicAcid) throws IOException {
		for (NucleicChain nucleicChain : nucleicAcid.getChains()) {
			List<Nucleotide> customNucleotides = new ArrayList<>();
			String chainId = nucleicChain.getIdentifier();
			assert !chainId.isEmpty();
			for (Nucleotide nucleotide : nucleicChain.getNucleotides()) {
				String residueId = String.valueOf(nucleotide.getSequenceIdentifier());
				String residueCode = TextUtils.padLeft(nucleotide.getSymbol().toUpperCase(), 3);
				String insertionCode = nucleotide.getInsertionCode();

				BitSet hNames = new BitSet();
				for (Atom atom : nucleotide.getAtoms()) {
					String atomName = atom.getAtomName().trim();
					if (atom.isH()) {
						atomName = getUniqueHydrogenAtomName(atomName, hNames);
					}
					boolean hetAtm = nucleotide.isCustomType();
					writeAtomRecord(atom, residueId, insertionCode, chainId, residueCode, hetAtm, atomName);
				}

				if (nucleotide.isCustomType()) {
					customNucleotides.add(nucleotide);
				}

				if (nucleicChain.getResidues().lastIndexOf(nucleotide) == (nucleicChain.getNucleotides().size() - 1)) {
					writeTerRecord(residueCode, chainId, residueId);
				}
			}

			for (Nucleotide customNucleotide : customNucleotides) {
				createConnectRecords(nucleicAcid, customNucleotide.getAtoms());
			}
		}
	}

	private void writeSmallMolecules() throws IOException {
		for (Molecule molecule : project.getCofactors()) {
			writeSmallMolecule(molecule);
		}
		for (Molecule molecule : project.getLigands()) {
			writeSmallMolecule(molecule);
		}
		for (Molecule molecule : project.getPoses()) {
			writeSmallMolecule(molecule);
		}
	}

	private void writeWaterMolecules() throws IOException {
		for (Molecule molecule : project.getWaterMolecules()) {
			writeSmallMolecule(molecule);
		}
	}

	/**
	 * For molecules of more than one atom, a name is kept only if it contains a digit and is not
	 * yet taken; otherwise base + 1, base + 2, ... is tried, base being the name without digits.
	 * Atoms C, C, O become C1, C2, O1; C1, C1 become C1, C2. A candidate longer than four
	 * characters falls back to the element symbol: base CAB tries CAB1 to CAB9, then CAB10 is too
	 * long. A single atom keeps its trimmed name.
	 */
	private Map<Atom, String> getUniqueAtomNames(Molecule molecule) {
		Map<Atom, String> uniqueAtomNames = new HashMap<>();
		Set<String> names = new HashSet<>();

		boolean isMultiAtom = molecule.getAtoms().size() > 1;
		for (Atom atom : molecule.getAtoms()) {
			String atomName = atom.getAtomName().trim();

			if (isMultiAtom) {
				String number = atomName.replaceAll("[^0-9]", "");
				String base = atomName.replaceAll("[0-9]", "");

				boolean isOk = !names.contains(atomName) && !number.isEmpty();

				for (int i = 1; !isOk; ++i) {
					String potentialName = base + i;
					if (potentialName.length() > 4) {
						atomName = atom.getElement().getSymbol();
						isOk = true;
					} else if (!names.contains(potentialName)) {
						atomName = potentialName;
						isOk = true;
					}

				}
			}

			names.add(atomName);
			uniqueAtomNames.put(atom, atomName);
		}

		return uniqueAtomNames;
	}

	/**
	 * A name longer than two characters gives its first three as residue name; a shorter one is
	 * left-padded to three. A name like "ZN B 12" matching NAME_CHAIN_RESIDUE_PATTERN yields
	 * residue " ZN", chain B and residue 12, the number kept only if it has one to four digits and
	 * is unused with that chain.
	 */
	private void writeSmallMolecule(Molecule molecule) throws IOException {
		String residueCode;
		if (molecule.getName().length() > 2) {
			residueCode = molecule.getName().substring(0, 3);
		} else {
			residueCode = TextUtils.padLeft(molecule.getName(), 3);
		}

		String chainId = "A";
		String residueId = EMPTY_STRING;
		Matcher matcher = NAME_CHAIN_RESIDUE_PATTERN.matcher(molecule.getName());

		if (matcher.matches()) {
			String residueCode2 = matcher.group(1).trim();

			if (residueCode2.length() > 2) {
				// if we have more than 2 chars, we cannot chop of the rest 
				residueCode = molecule.getName().substring(0, 3);
			} else {
				residueCode = TextUtils.padLeft(residueCode2, 3);
			}

			String chainCode = matcher.group(2);
			String chainResidueCode = matcher.group(3);

			if (chainCode.length() == 1) {
				chainId = chainCode;
			}

			if (chainResidueCode.length() > 0 && chainResidueCode.length() < 5
							&& !chainAndResidueIdsUsed.contains(chainId + chainResidueCode)) {
				residueId = chainResidueCode;
			}
		}

		List<ChainGroup> groups = ProjectItemGroupUtils.getAllRecords(molecule, ChainGroup.class);
		// A chain group identifier overrides the name's chain only when the molecule is in exactly
		// one group registered for an exported chain.
		if (groups.size() == 1 && chainGroupIdentifiers.containsKey(groups.get(0))) {
			chainId = chainGroupIdentifiers.get(groups.get(0));
			Logger.dev("Using chain group identifier '" + chainId + "' for " + molecule.getName());
		}

		// Without a usable number from the name, the smallest positive number free for this chain
		// is taken.
		if (residueId.isEmpty()) {
			residueId = getNextUniqueResidueId(chainId);
		}

		// if a molecule has multiple atoms with the same name, PDB files will fail
		// In such cases, we need to rename the atoms.
		Map<Atom, String> atomNames = getUniqueAtomNames(molecule);

		for (Atom atom : molecule.getAtoms()) {
			String residueCodeForPrint = residueCode;
			// A single atom with a two-letter element gets that symbol as residue name, e.g. Cl
			// gives " CL".
			if (molecule.getAtoms().size() == 1 && atom.getElement().getSymbol().length() == 2) {
				residueCodeForPrint = " " + atom.getElement().getSymbol().toUpperCase();
			}

			String atomName = atomNames.get(atom);
			writeAtomRecord(atom, residueId, EMPTY_STRING, chainId, residueCodeForPrint, true, atomName);
		}

		// Reserves the chain+number key so later small molecules do not reuse this residue number
		// on the chain.
		chainAndResidueIdsUsed.add(chainId + residueId);
		updateProgress();

		// Built after the atoms above received serials; partners not yet numbered are left out of
		// these lines.
		createConnectRecords(molecule, molecule.getAtoms());
	}

	/**
	 * Names with exactly one non-digit character qualify; others, such as HA2, are returned
	 * unchanged. A qualifying name keeps its number if no earlier hydrogen in the residue claimed
	 * it; otherwise, or with no digits, it becomes H plus the lowest free number from 1. Names H1,
	 * H1, H in one residue give H1, H2, H3.
	 */
	private String getUniqueHydrogenAtomName(String name, BitSet hNames) {
		String numberString = name.replaceAll("[^0-9]", "");
		if (name.length() != numberString.length() + 1) {
			return name;
		}
		if (!numberString.isEmpty()) {
			Integer nameIndex = Integer.valueOf(numberString);
			if (!hNames.get(nameIndex)) {
				hNames.set(nameIndex);
				return name;
			}
		}
		Integer nameIndex = hNames.nextClearBit(1);
		hNames.set(nameIndex);
		return "H" + String.valueOf(nameIndex);
	}

	/**
	 * Counts up from 1 to the first number whose chain+number key is unused; with A1 and A2 taken,
	 * chain A gets 3.
	 */
	private String getNextUniqueResidueId(String chainId) {
		boolean isOk = false;
		String incrementedSequenceId = "";
		int id = 0;
		while (!isOk) {
			id++;
			incrementedSequenceId = String.valueOf(id);
			if (!chainAndResidueIdsUsed.contains(chainId + incrementedSequenceId)) {
				isOk = true;
			}
		}
		return incrementedSequenceId;
	}

	/**
	 * Fixed columns: record name 1-6, serial 7-11, atom name 13-16, residue name 18-20, chain 22,
	 * residue number 23-26, insertion code 27, x, y, z in 31-54 (eight each), occupancy 55-60,
	 * temperature factor 61-66, element 77-78; these hold for a one-character chain identifier.
	 */
	private void writeAtomRecord(Atom atom, String residueId, String insertionCode, String chainId, String residueCode, boolean isHetAtom, String atomName) throws IOException {
		assert (residueCode.length() == 3);

		if (isHetAtom) {
			writer.append("HETATM");
			// Every HETATM atom is numbered for CONECT; among ATOM records only N, C, O and P
			// atoms are, so custom residues can reference those atoms they bond to.
			atomToRecordIndex.put(atom, recordIndex);
		} else {
			writer.append("ATOM  ");
			if (atom.isN() || atom.isC() || atom.isO() || atom.getBasicType().element.isP()) {
				atomToRecordIndex.put(atom, recordIndex);
			}
		}
		writer.append(TextUtils.padLeft(String.valueOf(recordIndex), 5));

		// Four-character names and two-letter elements start in column 13, others in column 14:
		// atom CA of carbon becomes "  CA ", while calcium CA becomes " CA  ".
		if (atomName.length() == 4 || atom.getElement().getSymbol().length() == 2) {
			writer.append(" ");
			writer.append(TextUtils.padRight(String.valueOf(atomName), 4));
		} else {
			writer.append("  ");
			writer.append(TextUtils.padRight(String.valueOf(atomName), 3));
		}
		writer.append(" " + residueCode + " ");
		writer.append(chainId);
		writer.append(TextUtils.padLeft(String.valueOf(residueId), 4));

		// Only the first character of an insertion code fits column 27; an empty code leaves a
		// blank.
		if (insertionCode.isEmpty()) {
			writer.append(" ");
		} else {
			writer.append(insertionCode.substring(0, 1));
		}
		writer.append("   ");

		Vector3 position = atom.getPosition();
		writer.append(TextUtils.padLeft(FORMAT3DIGITS.format(position.getX()), 8));
		writer.append(TextUtils.padLeft(FORMAT3DIGITS.format(position.getY()), 8));
		writer.append(TextUtils.padLeft(FORMAT3DIGITS.format(position.getZ()), 8));
		double occupancy = 0;
		// Double.compare treats NaN as equal to NaN, so NaN is skipped; a missing source type or
		// NaN leaves 0.00.
		if (atom.getSourceType() != null && Double.compare(atom.getSourceType().getOccupancy(), Double.NaN) != 0) {
			occupancy = atom.getSourceType().getOccupancy();
		}
		writer.append(TextUtils.padLeft(FORMAT2DIGITS.format(occupancy), 6));

		double temperature = 0;
		if (atom.getSourceType() != null && Double.compare(atom.getSourceType().getTemperature(), Double.NaN) != 0) {
			temperature = atom.getSourceType().getTemperature();
		}

		writer.append(TextUtils.padLeft(FORMAT2DIGITS.format(temperature), 6));
		writer.append("          ");
		writer.append(TextUtils.padLeft(atom.getElement().getSymbol().toUpperCase(), 2));
		writer.newLine();
		recordIndex++;
	}
	
	/**
	 * Up to 13 residue names per SEQRES line; each line repeats chain identifier and total count,
	 * and line numbers restart at 1 per chain. The local recordIndex hides the field, so SEQRES
	 * never advances the atom serial.
	 */
	private void writeSeqResRecordForNucleicAcids(NucleicChain nucleicChain) throws IOException {
		int recordIndex = 1;
		int sequenceIndex = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("SEQRES ");
		sb.append(TextUtils.padLeft(String.valueOf(recordIndex), 3));
		sb.append(" ");
		sb.append(nucleicChain.getIdentifier());
		assert (!nucleicChain.getIdentifier().isEmpty());
		sb.append(" ");
		sb.append(TextUtils.padLeft(String.valueOf(nucleicChain.getNucleotides().size()), 4));
		sb.append(" ");
		for (Nucleotide nucleotide : nucleicChain.getNucleotides()) {
			sb.append(" ");
			sb.append(TextUtils.padLeft(nucleotide.getSymbol().toUpperCase(), 3));
			sequenceIndex++;
			// A new line starts only when more residues follow, so 26 residues give exactly two
			// lines, not a third empty one.
			if (sequenceIndex % 13 == 0 && (nucleicChain.getNucleotides().lastIndexOf(nucleotide) < nucleicChain.getNucleotides().size() - 1)) {
				sb.append(System.lineSeparator());
				recordIndex++;
				sb.append("SEQRES ");
				sb.append(TextUtils.padLeft(String.valueOf(recordIndex), 3));
				sb.append(" ");
				sb.append(nucleicChain.getIdentifier());
				sb.append(" ");
				sb.append(TextUtils.padLeft(String.valueOf(nucleicChain.getNucleotides().size()), 4));
				sb.append(" ");
			}
		}
		sb.append(System.lineSeparator());

		writer.append(sb.toString());
	}

	/**
	 * Same layout as the nucleic version; residue names already have three letters and are not
	 * padded.
	 */
	private void writeSeqResRecordForProteins(Chain chain) throws IOException {
		int recordIndex = 1;
		int sequenceIndex = 0;
		StringBuilder sb = new StringBuilder();
		sb.append("SEQRES ");
		sb.append(TextUtils.padLeft(String.valueOf(recordIndex), 3));
		sb.append(" ");
		sb.append(chain.getIdentifier());
		assert (!chain.getIdentifier().isEmpty());
		sb.append(" ");
		sb.append(TextUtils.padLeft(String.valueOf(chain.getResidues().size()), 4));
		sb.append(" ");
		for (Residue residue : chain.getResidues()) {
			sb.append(" ");
			sb.append(residue.getThreeLetterString().toUpperCase());
			sequenceIndex++;
			if (sequenceIndex % 13 == 0 && (chain.getResidues().lastIndexOf(residue) < chain.getResidues().size() - 1)) {
				sb.append(System.lineSeparator());
				recordIndex++;
				sb.append("SEQRES ");
				sb.append(TextUtils.padLeft(String.valueOf(recordIndex), 3));
				sb.append(" ");
				sb.append(chain.getIdentifier());
				sb.append(" ");
				sb.append(TextUtils.padLeft(String.valueOf(chain.getResidues().size()), 4));
				sb.append(" ");
			}
		}
		sb.append(System.lineSeparator());

		writer.append(sb.toString());
	}

	/**
	 * For each bonded atom, CONECT lines hold its serial and up to four partner serials, a new
	 * line starting after every fourth bond: six bonds give one line of four partners and one of
	 * two. Partners missing from atomToRecordIndex are skipped, so a line may list fewer.
	 */
	private void createConnectRecords(Molecule molecule, List<Atom> atoms) {
		StringBuilder sb = new StringBuilder();
		for (Atom atom : atoms) {
			List<Bond> bonds = molecule.getBondsCached(atom);
			if (bonds.isEmpty()) {
				continue;
			}

			for (int i = 0; i < bonds.size(); ++i) {
				if (i % 4 == 0) {
					if (i > 0) {
						sb.append(System.lineSeparator());
					}
					sb.append("CONECT");
					sb.append(TextUtils.padLeft(String.valueOf(atomToRecordIndex.get(atom)), 5));
				}

				Atom partnerAtom = bonds.get(i).bondedWith(atom);
				if (atomToRecordIndex.containsKey(partnerAtom)) {
					sb.append(TextUtils.padLeft(String.valueOf(atomToRecordIndex.get(partnerAtom)), 5));
				}
			}

			sb.append(System.lineSeparator());
		}

		connectRecords.append(sb.toString());
	}

	private void writeConnections() throws IOException {
		if (connectRecords == null || connectRecords.length() <= 0) {
			return;
		}
		writer.append(connectRecords.toString());
	}

	/**
	 * Serial 7-11, residue name 18-20, chain 22 and residue number 23-26, aligned with the
	 * preceding coordinate record.
	 */
	private void writeTerRecord(String residueCode, String chainId, String residueId) throws IOException {
		assert (residueCode.length() == 3);

		writer.append("TER   ");
		writer.append(TextUtils.padLeft(String.valueOf(recordIndex), 5));
		writer.append("      " + residueCode + " ");
		writer.append(chainId);
		writer.append(TextUtils.padLeft(String.valueOf(residueId), 4));
		writer.newLine();
		recordIndex++;
	}

	private void writeEndRecord() throws IOException {
		writer.append("END");
		writer.newLine();
	}

	/**
	 * Polls for cancellation after each molecule; an InterruptedException from checkStop becomes
	 * an IOException, so cancelling aborts write() through its declared exception.
	 */
	private void updateProgress() throws IOException {
		if (activity == null) {
			return;
		}

		moleculesExported += 1;
		activity.setProgress(moleculesExported, totalMolecules);
		try {
			activity.checkStop();
		} catch (InterruptedException ex) {
			throw new IOException("User cancelled", ex);
		}
	}
}
