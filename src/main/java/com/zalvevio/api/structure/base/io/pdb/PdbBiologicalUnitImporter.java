package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.structure.base.datatypes.BiologicalUnitTransformation;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.io.StructureLineIterator;
import com.zalvevio.api.structure.base.math.MutableMatrix4;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the REMARK 350 records, which give the transformations that build the biological units of
 * the structure, one line at a time as the importer passes them. Once the chains of bufferProject
 * are built, each unit is added as a group to the chains it applies to.
 * <p>
 * Each "APPLY THE FOLLOWING TO CHAINS" list, with the BIOMT matrices after it, gives one unit; the
 * unit takes the multimeric state of its BIOMOLECULE, the author's if given, else the software's.
 */
class PdbBiologicalUnitImporter {

	private static final Pattern BIOMOLECULE_PATTERN = Pattern.compile("REMARK 350 BIOMOLECULE:\\s*(\\d+).*");
	private static final Pattern AUTHOR_PATTERN = Pattern.compile("REMARK 350 AUTHOR DETERMINED BIOLOGICAL UNIT:\\s*(.*?)\\s*");
	private static final Pattern SOFTWARE_PATTERN = Pattern.compile("REMARK 350 SOFTWARE DETERMINED QUATERNARY STRUCTURE:\\s*(.*?)\\s*");
	private static final Pattern CHAINS_PATTERN = Pattern.compile("REMARK 350 APPLY THE FOLLOWING TO CHAINS:(.*)");
	private static final Pattern AND_CHAINS_PATTERN = Pattern.compile("REMARK 350\\s+AND CHAINS:(.*)");
	private static final Pattern BIOMT_PATTERN = Pattern.compile(
			"REMARK 350\\s+BIOMT([123])\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+).*");

	private final StructureLineIterator pdbImporter;
	private final Project bufferProject;
	private final IssueList warnings = new IssueList();

	private final List<BiologicalUnitTransformation> biologicalUnits = new ArrayList<BiologicalUnitTransformation>();

	// The unit being read.
	private boolean isAuthor;
	private String multimer;
	private List<String> chains;
	private List<MutableMatrix4> matrices;
	private MutableMatrix4 matrix;

	PdbBiologicalUnitImporter(final StructureLineIterator importer, final Project bufferProject) {
		this.pdbImporter = importer;
		this.bufferProject = bufferProject;
	}

	/**
	 * Reads the current line if it is a REMARK 350 record; other lines are left alone. The line is
	 * not consumed.
	 */
	void parseBiologicalUnits() {
		final String line = pdbImporter.getCurrentLine();
		if (line == null || !line.startsWith("REMARK 350")) {
			return;
		}
		Matcher m;
		if ((m = BIOMOLECULE_PATTERN.matcher(line)).matches()) {
			finishUnit();
			isAuthor = false;
			multimer = null;
		} else if ((m = AUTHOR_PATTERN.matcher(line)).matches()) {
			isAuthor = true;
			multimer = m.group(1);
		} else if ((m = SOFTWARE_PATTERN.matcher(line)).matches()) {
			if (!isAuthor) {
				multimer = m.group(1);
			}
		} else if ((m = CHAINS_PATTERN.matcher(line)).matches()) {
			finishUnit();
			chains = new ArrayList<String>();
			matrices = new ArrayList<MutableMatrix4>();
			addChains(m.group(1));
		} else if ((m = AND_CHAINS_PATTERN.matcher(line)).matches()) {
			if (chains != null) {
				addChains(m.group(1));
			}
		} else if ((m = BIOMT_PATTERN.matcher(line)).matches()) {
			if (matrices == null) {
				addWarning("BIOMT record without a chain list: " + line.trim());
				return;
			}
			try {
				final int row = Integer.parseInt(m.group(1)) - 1;
				if (row == 0 || matrix == null) {
					matrix = new MutableMatrix4();
					matrix.setElement(3, 3, 1.0);
					matrices.add(matrix);
				}
				for (int column = 0; column < 4; column++) {
					matrix.setElement(row, column, Double.parseDouble(m.group(3 + column)));
				}
			} catch (NumberFormatException e) {
				addWarning("Could not read BIOMT record: " + line.trim());
			}
		}
	}

	private void addChains(String chainText) {
		for (String chain : chainText.split(",")) {
			chain = chain.trim();
			if (!chain.isEmpty()) {
				chains.add(chain);
			}
		}
	}

	private void finishUnit() {
		if (chains != null && matrices != null && !chains.isEmpty() && !matrices.isEmpty()) {
			biologicalUnits.add(BiologicalUnitTransformation.createBiologicalUnit(isAuthor, multimer, chains, matrices));
		}
		chains = null;
		matrices = null;
		matrix = null;
	}

	/**
	 * Adds each biological unit read to the protein and nucleic acid chains whose identifiers it
	 * lists. A unit naming a chain that the project lacks gives a warning.
	 */
	void assignBiologicalUnits() {
		finishUnit();
		for (BiologicalUnitTransformation unit : biologicalUnits) {
			final Set<String> found = new HashSet<String>();
			for (Protein protein : bufferProject.getProteins()) {
				for (Chain chain : protein.getChains()) {
					addToChain(unit, chain, chain.getIdentifier(), found);
				}
			}
			for (NucleicAcid nucleicAcid : bufferProject.getNucleicAcids()) {
				for (NucleicChain chain : nucleicAcid.getChains()) {
					addToChain(unit, chain, chain.getIdentifier(), found);
				}
			}
			for (String chainId : unit.getChainList()) {
				if (!found.contains(chainId)) {
					addWarning("The biological unit (" + unit.getMultimer() + ") refers to chain " + chainId
							+ ", which is not in the structure.");
				}
			}
		}
	}

	private static void addToChain(BiologicalUnitTransformation unit, ProjectItem chain, String chainId, Set<String> found) {
		if (chainId != null && unit.getChainList().contains(chainId.trim())) {
			chain.addProjectItemGroup(unit);
			found.add(chainId.trim());
		}
	}

	private void addWarning(String warning) {
		warnings.add(new Issue("Biological unit", warning));
	}

	IssueList getWarnings() {
		return warnings;
	}
}
