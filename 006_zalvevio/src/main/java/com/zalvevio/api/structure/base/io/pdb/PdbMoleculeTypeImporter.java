/*
 * Classifies each chain of a PDB file as protein, nucleic acid or small molecule from its SEQRES
 * and MODRES records. parse() reads from the shared line iterator at its current position. It
 * consumes the consecutive SEQRES lines, collecting residue names per chain, then the MODRES
 * lines, building a map from modified to parent residue names. It then votes a type for every
 * chain. getMoleculeType() answers later lookups from that vote, falling back to residue-name
 * tests when no SEQRES data was read.
 */
package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.ResidueType;
import com.zalvevio.api.structure.base.io.AbstractImporter;
import com.zalvevio.api.structure.base.io.StructureLineIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PdbMoleculeTypeImporter {

	private final IssueList warnings = new IssueList();

	private final StructureLineIterator pdbImporter;
	private String currentRecord = "";
	private int pdbVersion = 0;
	/**
	 * Filled from MODRES, mapping a modified residue name to the name of the residue it was
	 * derived from; a repeated name keeps the last record's mapping.
	 */
	private final Map<String, String> residueNameToModifiedName = new HashMap<String, String>();
	private final Map<String, PdbImporter.MoleculeType> chainIdToMoleculeType = new HashMap<String, PdbImporter.MoleculeType>();
	/**
	 * Residue names per trimmed chain ID in SEQRES order; a list is created only when a name is
	 * added to it, so no list is ever empty.
	 */
	private final Map<String, List<String>> chainIdToSeqResidues = new HashMap<String, List<String>>();

	/**
	 * Incremented once per SEQRES line read, not once per distinct chain.
	 */
	private int seqResChainCount;

	PdbMoleculeTypeImporter(final StructureLineIterator importer, int pdbVersion) {
		pdbImporter = importer;
		this.pdbVersion = pdbVersion;
	}

	/**
	 * Each loop runs until the current line stops matching its record type, so all SEQRES lines
	 * must come before the MODRES lines for both to be read; the classification needs both maps
	 * filled.
	 */
	void parse() {
		while (parseSeqRes()) {
		}
		while (parseModRes()) {
		}
		createMappingFromChainIdToMoleculeType();
	}

	private boolean parseSeqRes() {
		if (!expect("SEQRES", PdbImporterUtils.Existence.OPTIONAL)) {
			return false;
		}
		String chainID = parseString("chainID", 12, 12, PdbImporterUtils.StringType.ALLOW_EMPTY);
		seqResChainCount++;
		boolean found = true;
		// Residue names are read in four-column steps (fields 20–22, 24–26, 28–30 and so on), and
		// the first blank field ends the line.
		int pos = 19;
		while (found) {
			found = false;
			String resName = parseString("ResidueName", pos + 1, pos + 3, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
			pos = pos + 4;
			if (!resName.isEmpty()) {
				found = true;
				String chainId = chainID.trim();
				if (!chainIdToSeqResidues.containsKey(chainId)) {
					List<String> entry = new ArrayList<String>();
					chainIdToSeqResidues.put(chainId, entry);
				}
				chainIdToSeqResidues.get(chainId).add(resName.trim());
			}
		}
		// The iterator advances only after the whole line is consumed, so the next expect sees the
		// following record.
		readLine();
		return true;
	}
	
	private boolean parseModRes() {
		if (!expect("MODRES", PdbImporterUtils.Existence.OPTIONAL)) {
			return false;
		}
		String initResName = parseString("initResName", 13, 15, PdbImporterUtils.StringType.NOT_EMPTY).trim(); // For the residue this modified record describes
		String initICode = parseString("initICode", 23, 23, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
		if (initICode.isEmpty()) {
			initICode = "";
		}
		String unmodifiedResName = parseString("unmodifiedResName", 25, 27, PdbImporterUtils.StringType.NOT_EMPTY); // Mapping for this residue.
		residueNameToModifiedName.put(initResName, unmodifiedResName);
		readLine();
		return true;
	}
	
	private void createMappingFromChainIdToMoleculeType() {
		for (String chainId : chainIdToSeqResidues.keySet()) {
			List<String> residues = chainIdToSeqResidues.get(chainId);
			int aminoAcids = 0;
			int nucleicAcids = 0;
			int unknownResidues = 0;
			for (final String residue : residues) {
				// UNK counts toward protein and N toward nucleic acid even if the name tests
				// reject them.
				if (isAminoAcidName(residue) || residue.toUpperCase().equals("UNK")) {
					aminoAcids++;
				} else if (isNucleicAcidName(residue) || residue.toUpperCase().equals("N")) { // Some times nucleic acids are just "N"
					nucleicAcids++;
				} else {
					if (residueNameToModifiedName.containsKey(residue)) {
						final String unmodifiedResidue = residueNameToModifiedName.get(residue);
						// a modified residue counts by the residue it was derived from
						ResidueType type = ResidueType.fromString(unmodifiedResidue.toUpperCase(Locale.ENGLISH));
						// Any parent type other than CUSTOM counts as an amino acid; a CUSTOM
						// parent can still count as a nucleic acid by its name.
						if (type != ResidueType.CUSTOM) {
							aminoAcids++;
						} else if (isNucleicAcidName(unmodifiedResidue)) {
							nucleicAcids++;
						} else {
							unknownResidues++;
						}
					} else {
						unknownResidues++;
					}
				}
			}
			// Ties resolve in the order protein, nucleic acid, small molecule: 3 amino acids, 3
			// nucleotides and 1 unknown give PROTEIN, while counts of 0, 2 and 2 give
			// NUCLEIC_ACID.
			final int max = Math.max(Math.max(aminoAcids, nucleicAcids), unknownResidues);
			if (aminoAcids == max) {
				chainIdToMoleculeType.put(chainId, PdbImporter.MoleculeType.PROTEIN);
			} else if (nucleicAcids == max) {
				chainIdToMoleculeType.put(chainId, PdbImporter.MoleculeType.NUCLEIC_ACID);
			} else {
				chainIdToMoleculeType.put(chainId, PdbImporter.MoleculeType.SMALL_MOLECULE);
			}
		}
	}

	/**
	 * Chains seen in SEQRES return their voted type. Only when no chain was classified at all does
	 * it guess from the single residue name, either directly or through its MODRES parent. A
	 * missing chain gives NOT_KNOWN whenever other chains were classified.
	 */
	PdbImporter.MoleculeType getMoleculeType(String chainId, String residueName) {
		if (chainIdToMoleculeType.containsKey(chainId)) {
			return chainIdToMoleculeType.get(chainId);
		} else if (chainIdToMoleculeType.isEmpty()) {
			if (isAminoAcidName(residueName) || residueNameToModifiedName.containsKey(residueName) && isAminoAcidName(residueNameToModifiedName.get(residueName))) {
				return PdbImporter.MoleculeType.PROTEIN;
			} else if (isNucleicAcidName(residueName) || residueNameToModifiedName.containsKey(residueName) && isNucleicAcidName(residueNameToModifiedName.get(residueName))) {
				return PdbImporter.MoleculeType.NUCLEIC_ACID;
			}
		}
		return PdbImporter.MoleculeType.NOT_KNOWN;
	}

	private boolean isAminoAcidName(String residueName) {
		return AbstractImporter.isAminoAcidName(residueName);
	}

	private boolean isNucleicAcidName(String residueName) {
		return AbstractImporter.isNucleicAcidName(residueName);
	}

	private String parseString(String name, int from, int to, PdbImporterUtils.StringType type) {
		return PdbImporterUtils.parseString(pdbImporter, currentRecord, name, from, to, type, pdbVersion);
	}

	/**
	 * On a match it records the record type so parseString reports against it; warnings from
	 * expect collect in this object's list.
	 */
	private boolean expect(String recordType, PdbImporterUtils.Existence existence) {
		final boolean ok = PdbImporterUtils.expect(pdbImporter, currentRecord, recordType, existence, warnings);
		if (ok) {
			currentRecord = recordType;
			return true;
		}
		return false;
	}

	private void readLine() {
		pdbImporter.readLine();
	}

	IssueList getWarnings() {
		return warnings;
	}

	int getSeqResChainCount() {
		return seqResChainCount;
	}

}
