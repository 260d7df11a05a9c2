/*
 * Reads consecutive CONECT records from a PDB line iterator into atom-serial pairs and then turns
 * them into bonds on the molecules of every model. Each pair is stored with the smaller serial
 * first, and a pair already seen is dropped. setModelInfos must supply the per-model
 * serial-to-atom maps before either assign method runs. assignIntramolecularBondsFromPDB adds
 * single bonds inside one molecule and checks their lengths. assignIntermolecularBondsFromPDB
 * links different molecules and may fold two ligands into one, then carries the merge into
 * intermolecular bonds, atom infos and the shared per-molecule warning map.
 */
package com.zalvevio.api.structure.base.io.pdb;

import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.IntermolecularBond;
import com.zalvevio.api.structure.base.datatypes.Issue;
import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeIssue;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.io.AbstractImporter;
import com.zalvevio.api.structure.base.io.ImportPreparation;
import com.zalvevio.api.structure.base.io.StructureLineIterator;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the CONECT records of a pdb file.
 */
class PdbBondsImporter {

	/**
	 * Maps the smaller serial to the larger serials already recorded, so "CONECT 5 7" and "CONECT
	 * 7 5" give only one bond.
	 */
	private final Map<Integer, Set<Integer>> connectRecordsCreated = new HashMap<>();
	/**
	 * Normalised pairs in order of first appearance; both assign passes walk this list.
	 */
	private final List<BondInfo> bonds = new ArrayList<>();

	/**
	 * Always true, so the merge branch is taken whenever both molecules are ligands and neither
	 * has a single atom.
	 */
	private static final boolean COMBINE_LIGAND = true;
	private static final String SUSPICIOUS_BOND = "Suspicious bond";
	private static final String UNKNOWN_ATOM_ENTRY = "Invalid atom reference";

	private final IssueList warnings;
	private final StructureLineIterator pdbImporter;
	private final Project bufferProject;
	/**
	 * Unresolved serials are reported only when this is zero.
	 */
	private final int numberOfAlternateAtomsIgnored;
	/**
	 * Shared with the caller; when ligands merge, its entries are rekeyed to the new molecule.
	 */
	private final Map<Molecule, List<MoleculeIssue>> moleculeWarningsMap;


	/**
	 * Each assign method and updateMoleculeReferences iterate this list, so it must be set before
	 * any of them runs.
	 */
	private List<PdbImporter.ModelInfo> modelInfos;

	/**
	 * Holds the name of the last record that expect matched, and is passed to PdbImporterUtils on
	 * each parse and expect call.
	 */
	private String currentRecord = "";

	PdbBondsImporter(StructureLineIterator pdbImporter, Project bufferProject, int numberOfAlternateAtomsIgnored, IssueList warnings, Map<Molecule, List<MoleculeIssue>> moleculeWarningsMap) {
		this.pdbImporter = pdbImporter;
		this.bufferProject = bufferProject;
		this.numberOfAlternateAtomsIgnored = numberOfAlternateAtomsIgnored;
		this.warnings = warnings;
		this.moleculeWarningsMap = moleculeWarningsMap;
	}

	/**
	 * Each successful call consumes one CONECT line, so the loop stops at the first line that is
	 * not CONECT.
	 */
	void parse() {
		while (parseConect());
	}

	void setModelInfos(List<PdbImporter.ModelInfo> modelInfos) {
		this.modelInfos = modelInfos;
	}

	private boolean parseConect() {
		// CONECT is optional here, so a non-matching line ends parsing without being consumed.
		if (!expect("CONECT", PdbImporterUtils.Existence.OPTIONAL)) {
			return false;
		}

		// parseInteger takes one-based inclusive columns, so the origin serial sits in columns 7
		// to 11. The partner fields below pass startPos + 1 for the same reason.
		int from = parseInteger("serial", 7, 11);
		int startPos = 11;
		while (true) {
			int endPos = startPos + 5;
			// Partner serials are read in 5-character fields from index 11 until a field is blank.
			// For "CONECT    1    2    3", the fields read 2 and then 3, and the empty field after
			// them ends the loop.
			String str = AbstractImporter.safeSubString(pdbImporter.getCurrentLine(), startPos, endPos).trim();
			if (str.isEmpty()) {
				break;
			}
			int toNumber = parseInteger("serial", startPos + 1, endPos);
			int from2, to2;

			// Puts the smaller serial first: origin 7 with partner 5 is stored as (5, 7), so
			// duplicate checks work in either order.
			if (toNumber < from) {
				from2 = toNumber;
				to2 = from;
			} else {
				from2 = from;
				to2 = toNumber;
			}

			boolean exit = false;
			if (connectRecordsCreated.containsKey(from2) && connectRecordsCreated.get(from2).contains(to2)) {
				exit = true;
			}
			if (!exit) {
				if (connectRecordsCreated.containsKey(from2)) {
					connectRecordsCreated.get(from2).add(to2);
				} else {
					Set<Integer> s = new HashSet<>();
					s.add(to2);
					connectRecordsCreated.put(from2, s);
				}

				// Keeps the integer that follows the first six characters of the iterator's
				// location, for use in debug labels.
				BondInfo bondInfo = new BondInfo(from2, to2, Integer.parseInt(pdbImporter.getLocation().substring(6)));
				bonds.add(bondInfo);
			}
			startPos += 5;
		}
		// The iterator moves to the next line only after all partner fields of this record are
		// read.
		pdbImporter.readLine();
		return true;
	}

	void assignIntramolecularBondsFromPDB() {
		Logger.time();
		Bond bond;
		for (BondInfo bi : bonds) {
			for (PdbImporter.ModelInfo mi : modelInfos) {
				// Each pair is tried in every model, so serials present in several models give one
				// bond per model.
				PdbImporter.AtomInfo ai1 = mi.atomInfos.get(bi.from);
				PdbImporter.AtomInfo ai2 = mi.atomInfos.get(bi.to);
				if (ai1 != null && ai2 != null) {
					// Assign intra-molecule bonds
					if (ai1.molecule == ai2.molecule) {

						// Bonds inside a single non-custom residue or nucleotide are skipped
						if ((ai1.molecule instanceof Protein) && (ai2.molecule instanceof Protein)) {
							Protein p1 = (Protein) ai1.molecule;
							Residue res1 = p1.getResidueForAtomCached(ai1.atom);
							Protein p2 = (Protein) ai2.molecule;
							Residue res2 = p2.getResidueForAtomCached(ai2.atom);
							// A bond inside one standard residue is skipped. Bonds between
							// residues, or inside a custom-type residue, go on to be added.
							if (res1 == res2 && !res1.isCustomType()) {
								continue;
							}
						} else if ((ai1.molecule instanceof NucleicAcid) && (ai2.molecule instanceof NucleicAcid)) {
							NucleicAcid n1 = (NucleicAcid) ai1.molecule;
							Nucleotide nucleotide1 = n1.getNucleotideForAtomCached(ai1.atom);
							NucleicAcid n2 = (NucleicAcid) ai2.molecule;
							Nucleotide nucleotide2 = n2.getNucleotideForAtomCached(ai2.atom);

							if (nucleotide1 == nucleotide2 && !nucleotide1.isCustomType()) {
								continue;
							}
						}

						// CONECT records carry no bond order, so every bond is created as single.
						bond = new Bond(ai1.atom, ai2.atom, Bond.BondType.SINGLE);
						// A bond longer than 5 is reported and dropped; it is never added to the
						// molecule.
						if (bond.length() > 5) {
							String shortDescription = SUSPICIOUS_BOND;
							String description = String.format("Suspicious bond ignored. Length: %.2f Expected: %.2f.", bond.length(), bond.getEstimatedCovalentDistance());
							MoleculeIssue issue = new MoleculeIssue(shortDescription, description)
									.addAtom(ai1.atom).addAtom(ai2.atom)
									.setLocation(pdbImporter.getLocation()).setMolecule(ai1.molecule);
							warnings.add(issue);
							addToMoleculeWarningsMap(ai1.molecule, issue);
							continue;
						}

						// A length flagged by ImportPreparation is still added, but it carries a
						// warning.
						if (ImportPreparation.isSuspiciousBondLength(bond)) {
							String shortDescription = SUSPICIOUS_BOND;
							String description = String.format("Suspicious bond length. Length: %.2f Expected: %.2f.", bond.length(), bond.getEstimatedCovalentDistance());
							MoleculeIssue issue = new MoleculeIssue(shortDescription, description)
									.addAtom(ai1.atom).addAtom(ai2.atom)
									.setLocation(pdbImporter.getLocation()).setMolecule(ai1.molecule);
							warnings.add(issue);
							addToMoleculeWarningsMap(ai1.molecule, issue);
							if (Logger.isEnabledDebugData()) {
								Logger.addDebugData(bond, "PDBBond (Suspicious) [" + bi.line + "] ");
							}
						} else {
							if (Logger.isEnabledDebugData()) {
								Logger.addDebugData(bond, "PDBBond [" + bi.line + "] ");
							}
						}

						ai1.molecule.addBond(bond);
					}
				} else if (numberOfAlternateAtomsIgnored == 0) {
					String shortDescription = UNKNOWN_ATOM_ENTRY;
					String description = "Did not find atom entries for bond: " + bi.from + " to " + bi.to;
					warnings.add(new Issue(shortDescription, description));
				}
			}
		}
		Logger.time("Assigned bonds from PDB: " + bonds.size());
	}

	/**
	 * Handles only pairs whose atoms lie in different molecules; pairs within one molecule are
	 * left to the intramolecular pass.
	 */
	void assignIntermolecularBondsFromPDB() {
		Logger.time();
		Map<Molecule, Molecule> mergeMap = new HashMap<>();
		for (BondInfo bi : bonds) {
			for (PdbImporter.ModelInfo mi : modelInfos) {
				PdbImporter.AtomInfo ai1 = mi.atomInfos.get(bi.from);
				PdbImporter.AtomInfo ai2 = mi.atomInfos.get(bi.to);
				if (ai1 != null && ai2 != null) {
					if (ai1.molecule != ai2.molecule) {
						if (ai1.molecule.containsAtom(ai1.atom) && ai2.molecule.containsAtom(ai2.atom)) {
							// When either side has a single atom, the molecules stay separate and
							// are joined by an intermolecular bond.
							if (ai1.molecule.getAtoms().size() == 1 || ai2.molecule.getAtoms().size() == 1) {
								IntermolecularBond ibond = IntermolecularBond.createIntermolecularBond(ai1.molecule, ai1.atom, ai2.molecule, ai2.atom);
								bufferProject.addIntermolecularBonds(ibond);
							} else if (COMBINE_LIGAND && bufferProject.getLigands().contains(ai1.molecule) && bufferProject.getLigands().contains(ai2.molecule)) {
								// These indices must be read before the merge. index2 is offset by
								// the first molecule's atom count: if ai1's molecule has 10 atoms
								// and ai2's atom has index 3, the merged index is 13.
								int index1 = ai1.atom.getIndex();
								int index2 = ai2.atom.getIndex() + ai1.molecule.getAtoms().size();

								bufferProject.getLigands().remove(ai1.molecule);
								bufferProject.getLigands().remove(ai2.molecule);
								Ligand merge = new Ligand(ai1.molecule, ai2.molecule);
								bufferProject.addLigand(merge);

								// Names are captured here so the log line can show the molecules
								// being merged.
								String oldName1 = ai1.molecule.getName().toString();
								String oldName2 = ai2.molecule.getName().toString();

								// Records old-to-merged molecules for the rewrite of
								// intermolecular bonds and atom infos after the loop.
								mergeMap.put(ai1.molecule, merge);
								mergeMap.put(ai2.molecule, merge);

								// Repoints this pass's atom infos and moves warnings to the merged
								// ligand, so later pairs see the merged molecule.
								updateMoleculeReferences(ai1.molecule, merge, false);
								updateMoleculeReferences(ai2.molecule, merge, false);

								// Links the two atoms in the merged ligand that correspond to the
								// CONECT pair.
								Bond bond = new Bond(merge.getAtoms().get(index1), merge.getAtoms().get(index2), Bond.BondType.SINGLE);
								if (Logger.isEnabledDebugData()) {
									Logger.addDebugData(bond, "Bond from merging molecules");
								}
								merge.addBond(bond);
								Logger.clcInfo(String.format("PDBImporter merged molecules: %s, %s -> %s", oldName1, oldName2, merge.getName()));
								// Marks the merged ligand as changed after the new bond is added.
								merge.invalidate(true);
							} else {
								IntermolecularBond ibond = IntermolecularBond.createIntermolecularBond(ai1.molecule, ai1.atom, ai2.molecule, ai2.atom);
								bufferProject.addIntermolecularBonds(ibond);
							}
						} else {
							StringBuilder msg = new StringBuilder();
							msg.append("Intermolecular bond error between ").append(ai1.atom.getDisplayString()).append("(").append(ai1.molecule.getName()).append(") and ")
									.append(ai2.atom.getDisplayString()).append("(").append(ai2.molecule.getName()).append(")");
							warnings.add(new Issue("Parse error", msg.toString()));
							Logger.clcWarn(msg.toString());
							if (!ai1.molecule.containsAtom(ai1.atom)) {
								Logger.clcWarn("Molecule 1 does not contain Atom 1" + ai1.atom.getDisplayString());
							}
							if (!ai2.molecule.containsAtom(ai2.atom)) {
								Logger.clcWarn("Molecule 2 does not contain Atom 2" + ai2.atom.getDisplayString());
							}
						}
					}
				} else if (numberOfAlternateAtomsIgnored == 0) {
					String shortDescription = UNKNOWN_ATOM_ENTRY;
					String description = "Did not find atom entries for bond: " + bi.from + " to " + bi.to;
					warnings.add(new Issue(shortDescription, description));
				}
			}
		}
		// Update intermolecular bonds. Needed if molecules have been merged.
		List<IntermolecularBond> iBonds = bufferProject.getIntermolecularBonds();
		// Rewrites every existing intermolecular bond that still refers to a molecule that was
		// merged away.
		for (Map.Entry<Molecule, Molecule> entry : mergeMap.entrySet()) {
			for (IntermolecularBond ibond : iBonds) {
				ibond.updateMolecule(entry.getKey(), entry.getValue());
			}
		}

		// Update merged molecules in model infos.
		for (BondInfo bi : bonds) {
			for (PdbImporter.ModelInfo mi : modelInfos) {
				PdbImporter.AtomInfo ai1 = mi.atomInfos.get(bi.from);
				PdbImporter.AtomInfo ai2 = mi.atomInfos.get(bi.to);
				if (ai1 != null && ai2 != null) {
					// Repoints any atom info that still refers to a molecule that was merged away.
					if (mergeMap.containsKey(ai1.molecule)) {
						ai1.updateWithNewMolecule(mergeMap.get(ai1.molecule), false);
					}
					if (mergeMap.containsKey(ai2.molecule)) {
						ai2.updateWithNewMolecule(mergeMap.get(ai2.molecule), false);
					}
				}
			}
		}

		Logger.time("Assigned bonds from PDB: " + bonds.size());
	}

	/**
	 * Updates molecule references in modelInfos and warning list.
	 *
	 * @param oldMolecule    Old molecule reference
	 * @param newMolecule    New molecule reference
	 * @param updateWarnings Passed on to the atom infos when they are updated.
	 */
	private void updateMoleculeReferences(Molecule oldMolecule, Molecule newMolecule, boolean updateWarnings) {
		// Repoints each atom info in every model whose molecule is the old one.
		for (PdbImporter.ModelInfo mi : modelInfos) {
			for (Map.Entry<Integer, PdbImporter.AtomInfo> entry : mi.atomInfos.entrySet()) {
				if (entry.getValue().molecule == oldMolecule) {
					entry.getValue().updateWithNewMolecule(newMolecule, updateWarnings);
				}
			}
		}
		if (moleculeWarningsMap.containsKey(oldMolecule)) {
			List<MoleculeIssue> oldMolecueWarnings = moleculeWarningsMap.get(oldMolecule);
			moleculeWarningsMap.remove(oldMolecule);
			for (MoleculeIssue issue : oldMolecueWarnings) {
				// A warning is kept and moved only if all of its atoms are in the new molecule.
				// Otherwise it is removed from the global issue list.
				if (!newMolecule.getAtoms().containsAll(issue.getAtoms())) {
					Logger.dev("Removed warning since atoms no longer corresponded to the molecule. Molecule might have been split:" + issue);
					warnings.getIssues().remove(issue);
				} else {
					issue.setMolecule(newMolecule);
					addToMoleculeWarningsMap(newMolecule, issue);
				}
			}
		}
	}

	private void addToMoleculeWarningsMap(Molecule molecule, MoleculeIssue issue) {
		PdbImporterUtils.addToMoleculeWarningsMap(moleculeWarningsMap, molecule, issue);
	}

	private int parseInteger(String what, int from, int to) {
		return PdbImporterUtils.parseInteger(pdbImporter, currentRecord, what, from, to);
	}

	private boolean expect(String recordName, PdbImporterUtils.Existence existence) {
		// currentRecord changes only when the expected record is found.
		if (PdbImporterUtils.expect(pdbImporter, currentRecord, recordName, existence, warnings)) {
			currentRecord = recordName;
			return true;
		}
		return false;
	}

	/*
	 * Private classes
	 */

	private static class BondInfo {
		private final int from;
		private final int to;
		private final int line;

		private BondInfo(int fromNumber, int toNumber, int line) {
			from = fromNumber;
			to = toNumber;
			this.line = line;
		}
	}
}
