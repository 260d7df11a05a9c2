/*
 * Reads the HELIX and then SHEET records of a PDB file into lists of residue-range pairs, and
 * later applies them to the proteins already built in the buffer project. parse() consumes
 * consecutive HELIX lines followed by consecutive SHEET lines from the shared line iterator.
 * assignSecondaryStructure() must run after the proteins and their chains exist. It groups the
 * ranges by chain and indexes each chain's residues by name, chain, number and insertion code. It
 * then adds one secondary structure item for each range whose two ends both resolve, and collects
 * a warning for every range it drops.
 */
package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;
import com.zalvevio.api.structure.base.io.StructureLineIterator;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PdbSecondaryStructureImporter {

	/**
	 * Filled by parse() and read by assignSecondaryStructure(); entries keep file order.
	 */
	private final List<Helix> helices = new ArrayList<Helix>();
	private final List<Sheet> sheets = new ArrayList<Sheet>();
	private final IssueList warnings = new IssueList();

	private final StructureLineIterator pdbImporter;
	/**
	 * Holds the proteins whose residues the ranges are resolved against; those proteins also
	 * receive the resulting items.
	 */
	private final Project bufferProject;
	private String currentRecord = "";
	private int pdbVersion = 0;

	PdbSecondaryStructureImporter(final StructureLineIterator importer, final Project bufferProject, int pdbVersion) {
		pdbImporter = importer;
		this.bufferProject = bufferProject;
		this.pdbVersion = pdbVersion;
	}

	/**
	 * HELIX records must precede SHEET records, because once a non-HELIX line appears, no later
	 * HELIX line is read.
	 */
	void parse() {
		while (parseHelix()) {
		}
		while (parseSheet()) {
		}
	}

	private boolean parseHelix() {
		if (!expect("HELIX", PdbImporterUtils.Existence.OPTIONAL)) {
			return false;
		}
		currentRecord = "HELIX";

		// Name fields are kept untrimmed; ResidueReference upper-cases them, and matching against
		// a residue's three-letter string needs the same form.
		String initResName = parseString("initResName", 16, 18, PdbImporterUtils.StringType.NOT_EMPTY); // For residues between these two references.
		String initChainID = parseString("initChainID", 20, 20, PdbImporterUtils.StringType.NOT_EMPTY);
		// In both record kinds the end sequence number comes from fields 34–37, while the start
		// comes from 22–25 in HELIX and from 23–26 in SHEET.
		int initSeqNum = parseInteger("initSeqNum", 22, 25);
		// A blank insertion code becomes the empty string after trimming, so it can only match a
		// residue whose insertion code is also "".
		String initICode = parseString("initICode", 26, 26, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
		if (initICode.isEmpty()) {
			initICode = "";
		}
		ResidueReference from = new ResidueReference(initResName, initChainID, initSeqNum, initICode);

		String endResName = parseString("endResName", 28, 30, PdbImporterUtils.StringType.NOT_EMPTY);
		String endChainID = parseString("endChainID", 32, 32, PdbImporterUtils.StringType.NOT_EMPTY);
		int endSeqNum = parseInteger("endSeqNum", 34, 37);
		String endICode = parseString("endICode", 38, 38, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
		if (endICode.isEmpty()) {
			endICode = "";
		}
		ResidueReference to = new ResidueReference(endResName, endChainID, endSeqNum, endICode);

		helices.add(new Helix(from, to));

		readLine();
		return true;
	}

	private boolean parseSheet() {
		if (!expect("SHEET", PdbImporterUtils.Existence.OPTIONAL)) {
			return false;
		}
		currentRecord = "SHEET";

		// sheetID is stored on the Sheet but plays no part in matching residues.
		String sheetID = parseString("sheetID", 12, 14, PdbImporterUtils.StringType.ALLOW_EMPTY); // the sheet the residues belong to; may be empty
		String initResName = parseString("initResName", 18, 20, PdbImporterUtils.StringType.NOT_EMPTY); // For residues between these two references.
		String initChainID = parseString("initChainID", 22, 22, PdbImporterUtils.StringType.NOT_EMPTY);
		int initSeqNum = parseInteger("initSeqNum", 23, 26);
		String initICode = parseString("initICode", 27, 27, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
		if (initICode.isEmpty()) {
			initICode = "";
		}
		ResidueReference from = new ResidueReference(initResName, initChainID, initSeqNum, initICode);

		String endResName = parseString("endResName", 29, 31, PdbImporterUtils.StringType.NOT_EMPTY);
		String endChainID = parseString("endChainID", 33, 33, PdbImporterUtils.StringType.NOT_EMPTY);
		int endSeqNum = parseInteger("endSeqNum", 34, 37);
		String endICode = parseString("endICode", 38, 38, PdbImporterUtils.StringType.ALLOW_EMPTY).trim();
		if (endICode.isEmpty()) {
			endICode = "";
		}
		ResidueReference to = new ResidueReference(endResName, endChainID, endSeqNum, endICode);

		sheets.add(new Sheet(from, to, sheetID));

		readLine();
		return true;
	}

	/**
	 * Works in two passes. The first pass buckets ranges by chain ID and drops, with a warning,
	 * any range whose ends name different chains. The second pass builds, for each chain of every
	 * protein, a lookup from ResidueReference to Residue and resolves that chain's bucketed ranges
	 * against it. Chain IDs are compared untrimmed with the chain identifier.
	 */
	void assignSecondaryStructure() {
		Logger.time();
		Map<String, ArrayList<Sheet>> chainToSheets = new HashMap<String, ArrayList<Sheet>>();
		Map<String, ArrayList<Helix>> chainToHelices = new HashMap<String, ArrayList<Helix>>();
		for (Sheet s : sheets) {
			if (!s.from.chainID.equals(s.to.chainID)) {
				final String warning = String.format("Sheet spans different chains: from %s to %s", s.from, s.to);
				addWarning(new Issue("SHEET assignment error", warning));
				continue;
			}
			if (!chainToSheets.containsKey(s.from.chainID)) {
				chainToSheets.put(s.from.chainID, new ArrayList<Sheet>());
			}
			chainToSheets.get(s.from.chainID).add(s);
		}
		for (Helix h : helices) {
			if (!h.from.chainID.equals(h.to.chainID)) {
				final String warning = String.format("Helix spans different chains: from %s to %s", h.from, h.to);
				addWarning(new Issue("HELIX assignment error", warning));
				continue;
			}
			if (!chainToHelices.containsKey(h.from.chainID)) {
				chainToHelices.put(h.from.chainID, new ArrayList<Helix>());
			}
			chainToHelices.get(h.from.chainID).add(h);
		}
		for (Protein p : bufferProject.getProteins()) {
			for (Chain c : p.getChains()) {
				// Built per chain, so references resolve only within that chain; a later residue
				// with an equal reference replaces an earlier one.
				Map<ResidueReference, Residue> map = new HashMap<ResidueReference, Residue>();
				for (Residue r : c.getResidues()) {
					ResidueReference rr = new ResidueReference(r.getThreeLetterString(), c.getIdentifier(), r.getSequenceIdentifier(), r.getInsertionCode());
					map.put(rr, r);
				}
				List<Sheet> ss = chainToSheets.get(c.getIdentifier());
				if (ss != null) {
					for (Sheet s : ss) {
						// Both ends must resolve. A range with either end absent, for example
						// because the file gives a different residue name, is skipped with a
						// warning and adds nothing.
						if (map.containsKey(s.from) && map.containsKey(s.to)) {
							p.addSecondaryStructureItem(new SecondaryStructureItem(map.get(s.from), map.get(s.to), SecondaryStructureItem.SecondaryStructureType.SHEET));
						} else {
							final String warning = String.format("Could not locate %s and %s", s.from, s.to);
							addWarning(new Issue("SHEET error", warning));
						}
					}
				}
				List<Helix> hs = chainToHelices.get(c.getIdentifier());
				if (hs != null) {
					for (Helix h : hs) {
						if (map.containsKey(h.from) && map.containsKey(h.to)) {
							p.addSecondaryStructureItem(new SecondaryStructureItem(map.get(h.from), map.get(h.to), SecondaryStructureItem.SecondaryStructureType.HELIX));
						} else {
							final String warning = String.format("Could not locate %s and %s", h.from, h.to);
							addWarning(new Issue("HELIX error", warning));
							// Only helix misses are also logged; sheet misses go only into the
							// warning list.
							Logger.warn(warning);
						}
					}
				}
			}
			// Runs once per protein after all its chains are processed, even when no item was
			// added.
			p.pruneSecondaryStructure();
		}
		Logger.time("Assign secondary structure");
	}

	private String parseString(String name, int from, int to, PdbImporterUtils.StringType type) {
		return PdbImporterUtils.parseString(pdbImporter, currentRecord, name, from, to, type, pdbVersion);
	}

	private int parseInteger(String name, int from, int to) {
		return PdbImporterUtils.parseInteger(pdbImporter, currentRecord, name, from, to);
	}

	private boolean expect(String recordType, PdbImporterUtils.Existence existence) {
		final boolean ok = PdbImporterUtils.expect(pdbImporter, currentRecord, recordType, existence, warnings);
		if (ok) {
			currentRecord = recordType;
			return true;
		}
		return false;
	}

	private void addWarning(Issue issue) {
		warnings.add(issue);
	}

	private void readLine() {
		pdbImporter.readLine();
	}

	IssueList getWarnings() {
		return warnings;
	}

	private static class Helix {

		ResidueReference from;
		ResidueReference to;

		public Helix(ResidueReference from, ResidueReference to) {
			this.from = from;
			this.to = to;
		}
	}

	private static class Sheet {

		ResidueReference from;
		ResidueReference to;
		String sheetID;

		public Sheet(ResidueReference from, ResidueReference to, String sheetID) {
			this.from = from;
			this.to = to;
			this.sheetID = sheetID;
		}
	}

	/**
	 * Key for matching a record's residue to a Residue. Equality uses all four fields, and the
	 * constructor upper-cases the name, so names differing only in case still match.
	 */
	private static class ResidueReference {

		final String resName;
		final String chainID;
		final int seqNum;
		final String insertionCode;

		public ResidueReference(String resName, String chainID, int seqNum, String insertionCode) {
			this.resName = resName.toUpperCase(Locale.ENGLISH);
			this.chainID = chainID;
			this.seqNum = seqNum;
			this.insertionCode = insertionCode;
		}

		@Override
		public String toString() {
			return String.format("[%s] [%s] [%d] [%s]", resName, chainID, seqNum, insertionCode);
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (o == null || o.getClass() != this.getClass()) {
				return false;
			}
			final ResidueReference other = (ResidueReference) o;
			return (this.resName == null ? other.resName == null : this.resName.equals(other.resName)) && (this.chainID == null ? other.chainID == null : this.chainID.equals(other.chainID)) && this.seqNum == other.seqNum && (this.insertionCode == null ? other.insertionCode == null : this.insertionCode.equals(other.insertionCode));
		}

		@Override
		public int hashCode() {
			// Equal references concatenate to equal strings, so the hash agrees with equals. For
			// example, ("ALA", "A", 12, "") hashes the string "ALAA12"; different references that
			// happen to concatenate alike only collide, and equals still tells them apart.
			return (resName + chainID + Integer.toString(seqNum) + insertionCode).hashCode();
		}

	}

}
