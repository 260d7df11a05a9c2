/*
 * Writes a Project or a MoleculeTable as Tripos Mol2 text: a '#' header, then for each molecule a
 * MOLECULE, ATOM, BOND and SUBSTRUCTURE section. writeMoleculeBlock clears the two shared maps.
 * writeAtomBlock then numbers atoms from 1, records each Atom's number in atomToMol2AtomIndex and
 * fills idToSubStructure. writeBondBlock translates bond endpoints through that map, and
 * writeSubstructureBlock prints the substructure map. This is why writeMolecule must keep that
 * order. For a Project, water atoms and bonds are appended to the molecule being written while
 * includeWaters is set.
 */
package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.Bond;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.MoleculeTable;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.datatypes.Residue;
import com.zalvevio.api.structure.base.datatypes.TriposAtomType;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.TextUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Emits one Mol2 record set per molecule, reusing instance fields as per-molecule scratch state,
 * so one instance must not write two targets at once.
 */
public class Mol2Exporter extends AbstractExporter {

    /**
     * Coordinates and charges use three decimals, and US symbols keep the separator a '.' whatever
     * the default locale is.
     */
    private final DecimalFormat df = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));

    /**
     * Maps each atom to its 1-based Mol2 atom number in the current molecule; bond lines look
     * endpoints up here.
     */
    private Map<Atom, Integer> atomToMol2AtomIndex = new HashMap<>();
    /**
     * Child of the exporter's activity; stays null when there is none, and then progress reporting
     * is skipped.
     */
    private Activity activity;
    private int progressCounter;
    /**
     * Denominator for progress; for a Project it is the size of getMolecules(), not the sum of the
     * loops below.
     */
    private int totalMolecules;
    /**
     * Tripos types of the current molecule, looked up by Atom.getIndex() in both the atom and bond
     * sections.
     */
    private List<TriposAtomType> triposAtomTypes;

    /**
     * Kind written in the subst_type column: RESIDUE rows carry chain, sub type and inter-bond
     * fields, GROUP rows do not.
     */
    private enum SubstructureType {
        RESIDUE, GROUP;

        @Override
        public String toString() {
            if (this == RESIDUE) return "RESIDUE";
            if (this == GROUP) return "GROUP";
            return "?";
        }
    }

    /**
     * Substructure rows of the current molecule; writeSubstructureBlock sorts the ids before
     * printing.
     */
    private Map<Integer, Substructure> idToSubStructure = new HashMap<>(); //key = substructure id
    /**
     * While true, each molecule written also gets the project waters appended to its atom, bond
     * and substructure sections and counts.
     */
    private boolean includeWaters;
    private List<Molecule> waters;

    public Mol2Exporter(ExportTarget target) {
        super(target);
    }

    /**
     * Takes the whole parent activity range (1.0) for this export and restarts the counter before
     * writing.
     */
    @Override
    protected void write() throws IOException {
        if (getActivity() != null) {
            activity = getActivity().getChildActivity(1.0);
            progressCounter = 0;
        }
        writeMolecules();
    }

    /**
     * Advances progress by one molecule and polls for cancellation; the InterruptedException is
     * rethrown as an IOException so it fits write's signature and stops the export.
     */
    private void updateProgress() throws IOException {
        if (activity == null) return;
        progressCounter++;
        activity.setProgress(progressCounter, totalMolecules);
        try {
            activity.checkStop();
        } catch (InterruptedException e) {
            throw new IOException("User cancelled", e);
        }
    }

    /**
     * Writes the header once, then every molecule followed by two blank lines. Project order:
     * proteins, nucleic acids, ligands, poses, cofactors, then the waters as their own molecules
     * if includeWaters is still set.
     */
    private void writeMolecules() throws IOException {
        writeComments();

        if (target instanceof Project) {
            Project project = (Project) target;
            // Waters are only merged in when the project has any; includeWaters is cleared once a
            // protein or nucleic acid has been written.
            includeWaters = !project.getWaterMolecules().isEmpty();
            waters = project.getWaterMolecules();
            totalMolecules = project.getMolecules().size();
            for (Molecule p : project.getProteins()) {
                writeMolecule(p);
                writer.newLine();
                writer.newLine();
                includeWaters = false; //only include waters in first protein
                updateProgress();
            }
            for (Molecule n : project.getNucleicAcids()) {
                writeMolecule(n);
                writer.newLine();
                writer.newLine();
                includeWaters = false; //only include waters in first nucleicacid
                updateProgress();
            }
            for (Molecule m : project.getLigands()) {
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }
            for (Molecule m : project.getPoses()) {
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }
            for (Molecule m : project.getCofactors()) {
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }
            // Reached with includeWaters true only when no protein or nucleic acid was written, so
            // the waters have not yet been merged into one of them.
            if (includeWaters) {
                for (Molecule w : project.getWaterMolecules()) {
                    writeMolecule(w);
                    writer.newLine();
                    writer.newLine();
                    updateProgress();
                }
            }
        } else if (target instanceof MoleculeTable) {
            MoleculeTable moleculeTable = (MoleculeTable) target;
            totalMolecules = moleculeTable.getMoleculeCount();
            for (Molecule molecule : moleculeTable.getMolecules()) {
                writeMolecule(molecule);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }
        }
    }

    /**
     * Lines starting with '#' are Mol2 comments; the creation time uses Calendar's default time
     * zone and Date.toString format.
     */
    private void writeComments() throws IOException {
        writer.append("#\tMol2 created by: " + ProgramInfo.getProductName() + " " + ProgramInfo.getVersionString());
        writer.newLine();
        writer.append("#\tCreation time: " + Calendar.getInstance().getTime().toString());
        writer.newLine();
        writer.newLine();
    }

    /**
     * writeMoleculeBlock resets the maps, writeAtomBlock fills them, and the bond and substructure
     * sections read them, so this order must stay.
     */
    private void writeMolecule(Molecule molecule) throws IOException {
        writeMoleculeBlock(molecule);
        writeAtomBlock(molecule);
        writeBondBlock(molecule);
        writeSubstructureBlock();
    }

    private void writeSubstructureBlock() throws IOException {
        writer.append("@<TRIPOS>SUBSTRUCTURE");
        writer.newLine();
        // The TreeSet sorts the ids ascending, so rows come out as 1, 2, 3 regardless of HashMap
        // order.
        Set<Integer> treeSet = new TreeSet<>(idToSubStructure.keySet());
        for (int id : treeSet) {
            Substructure sub = idToSubStructure.get(id);
            writer.append(TextUtils.padLeft(String.valueOf(id), 7));
            writer.append(" ");
            writer.append(TextUtils.padRight(String.valueOf(sub.name), 10));
            writer.append(" ");
            writer.append(TextUtils.padLeft(String.valueOf(sub.rootAtomIndex), 7));
            writer.append(" ");
            writer.append(TextUtils.padRight(String.valueOf(sub.type), 7));
            // Constant 1 fills the dictionary-type column that follows subst_type.
            writer.append(" 1");
            // Only residue substructures have chain, sub type and inter-bond values; GROUP rows
            // built by the three-argument constructor would print null or 0.
            if (sub.type == SubstructureType.RESIDUE) {
                writer.append(" ");
                writer.append(TextUtils.padRight(String.valueOf(sub.chainId), 4));
                writer.append(" ");
                writer.append(TextUtils.padRight(String.valueOf(sub.subType), 4));
                writer.append(" ");
                writer.append(TextUtils.padRight(String.valueOf(sub.interBonds), 3));
            }
            writer.newLine();
        }
    }

    /**
     * Writes one bond line: bond number, the two Mol2 atom numbers, and the Tripos bond type code.
     * Both endpoints need numbers from writeAtomBlock.
     */
    private void writeBondEntry(Molecule m, Bond b, int index) throws IOException {
        writer.append(TextUtils.padLeft(String.valueOf(index), 7));
        writer.append(" ");
        if (!(atomToMol2AtomIndex.containsKey(b.getAtom1()) && atomToMol2AtomIndex.containsKey(b.getAtom2())))
            return;
        int ai1 = atomToMol2AtomIndex.get(b.getAtom1());
        int ai2 = atomToMol2AtomIndex.get(b.getAtom2());
        writer.append(TextUtils.padLeft(String.valueOf(ai1), 4));
        writer.append(" ");
        writer.append(TextUtils.padLeft(String.valueOf(ai2), 4));
        writer.append(" ");
        Bond.BondType bt = b.getBondType();
        // Plain types map straight to 1, 2, 3 or ar; DELOCALIZED is resolved from the neighbouring
        // atom types below, and anything else becomes "un".
        if (bt == Bond.BondType.SINGLE) writer.append("1");
        else if (bt == Bond.BondType.DOUBLE) writer.append("2");
        else if (bt == Bond.BondType.TRIPLE) writer.append("3");
        else if (bt == Bond.BondType.AROMATIC) writer.append("ar");
        else if (bt == Bond.BondType.DELOCALIZED) {
        	// If either end is an amide nitrogen (NAM), the bond is an amide bond unless the
        	// nitrogen's carbon looks like a thioamide carbon.
        	if (triposAtomTypes.get(b.getAtom1().getIndex()) == TriposAtomType.NAM || triposAtomTypes.get(b.getAtom2().getIndex()) == TriposAtomType.NAM) {
        		// amide nitrogen side of the bond
        		Atom nitrogenAtom = triposAtomTypes.get(b.getAtom1().getIndex()) == TriposAtomType.NAM ? b.getAtom1() : b.getAtom2();
        		// Becomes true when some carbon neighbour of the nitrogen has exactly three
        		// neighbours and a DELOCALIZED bond to sulfur. Example: N–C(–S)(–R) with that C–S
        		// bond delocalized gives code 1 instead of am.
        		boolean direct = false;
        		for (Atom connected : m.getNeighboursCached(nitrogenAtom)) {
        			if (!direct && connected.getElement().isC()) {
        				List<Atom> depthOne = m.getNeighboursCached(connected);
        				for (Atom connectedConnected : depthOne) {
        					if (connectedConnected.getElement().isS() && m.getBondBetween(connected, connectedConnected).getBondType() == Bond.BondType.DELOCALIZED && depthOne.size() == 3) {
        						writer.append("1");
        						direct = true;
        					}
        				}
        			}
        		}
        		if (!direct) {
        			writer.append("am");
        		}
        	} else {
        		// a C=O or C=S bond whose carbon is bound to an amide nitrogen is written as a double bond
        		boolean amideNeighbour = false;
        		// Only C–O and C–S pairs, in either order, are checked for a NAM neighbour on the
        		// carbon; example: a delocalized carbonyl C=O next to an NAM nitrogen is written
        		// as 2, and a delocalized C–N bond without NAM at either end is written as ar.
        		if ((b.getAtom1().isC() && b.getAtom2().isO()) || (b.getAtom1().isO() && b.getAtom2().isC()) || (b.getAtom1().isC() && b.getAtom2().isS()) || (b.getAtom1().isS() && b.getAtom2().isC())) {
        			Atom carbonAtom = b.getAtom1().isC() ? b.getAtom1() : b.getAtom2();
        			for (Atom connected : m.getNeighboursCached(carbonAtom)) {
        				if (triposAtomTypes.get(connected.getIndex()) == TriposAtomType.NAM) {
        					amideNeighbour = true;
        					break;
        				}
        			}
        		}
        		if (amideNeighbour) {
        			writer.append("2");
        		} else {
        			writer.append("ar");
        		}
        	}
        } else writer.append("un");
        writer.newLine();
    }

    /**
     * Bond numbers run from 1 across the molecule's bonds and then continue through the water
     * bonds, matching the bond count in the molecule section.
     */
    private void writeBondBlock(Molecule molecule) throws IOException {
        writer.append("@<TRIPOS>BOND");
        writer.newLine();
        int bondCount = 1;
        for (Bond bond : molecule.getBonds()) {
            writeBondEntry(molecule, bond, bondCount);
            bondCount++;
        }
        if (includeWaters) { //we have waters to include
            for (Molecule w : waters) {
                for (Bond b : w.getBonds()) {
                    writeBondEntry(molecule, b, bondCount);
                    bondCount++;
                }
            }
        }
    }

    /**
     * Columns: number, atom name with spaces removed, x, y, z, Tripos type, substructure id,
     * substructure name, partial charge.
     */
    private void writeAtomEntry(Molecule molecule, Atom atom, int atomIndex, int residueIndex, String residueName, String triposType) throws IOException {
        writer.append(TextUtils.padLeft(String.valueOf(atomIndex), 7));
        writer.append(" ");
        writer.append(TextUtils.padRight(atom.getAtomName().replace(" ", ""), 7));
        writer.append(" ");
        Vector3 pos = atom.getPosition();
        writer.append(TextUtils.padLeft(df.format(pos.getX()), 9));
        writer.append(" ");
        writer.append(TextUtils.padLeft(df.format(pos.getY()), 9));
        writer.append(" ");
        writer.append(TextUtils.padLeft(df.format(pos.getZ()), 9));
        writer.append(" ");
        writer.append(TextUtils.padRight(triposType, 9));
        writer.append(" ");
        writer.append(TextUtils.padLeft(String.valueOf(residueIndex), 6));
        writer.append(" ");
        writer.append(TextUtils.padRight(residueName, 10));
        writer.append(" ");
        writer.append(TextUtils.padLeft(df.format(atom.getPartialCharge()), 9));
        writer.newLine();
    }

    /**
     * Assigns Tripos types first, because both the atom lines here and the later bond lines read
     * triposAtomTypes.
     */
    private void writeAtomBlock(Molecule molecule) throws IOException {
        triposAtomTypes = TriposAtomType.assignTriposAtomTypes(molecule);
        int atomIndex = 1;

        writer.append("@<TRIPOS>ATOM");
        writer.newLine();
        // subStructureIndex is the next substructure id; subStructureAtomIndex is the Mol2 number
        // of the first atom of the residue about to be written.
        int subStructureIndex = 1;
        int subStructureAtomIndex = 1;
        if (molecule instanceof Protein) {
            for (Chain chain : ((Protein) molecule).getChains()) {
                String chainId = chain.getIdentifier();
                for (Residue residue : chain.getResidues()) {
                    // Example: an alanine with sequence identifier 12 becomes "ALA12"; the plain
                    // three-letter code is kept as the sub type.
                    String residueName = residue.getThreeLetterString().toUpperCase(Locale.ENGLISH) + residue.getSequenceIdentifier();
                    int interBonds = 2;
                    // Compared with equals, so a one-residue chain also gets 1.
                    if (residue.equals(chain.getResidues().get(0)) || residue.equals(chain.getResidues().get(chain.getResidues().size() - 1))) {
                        interBonds = 1;  //first and last residue in chain only has 1 neighbour
                    }
                    Substructure subStructure = new Substructure(residueName, subStructureAtomIndex, SubstructureType.RESIDUE, chainId, residue.getThreeLetterString().toUpperCase(Locale.ENGLISH), interBonds);
                    idToSubStructure.put(subStructureIndex, subStructure);
                    for (Atom atom : residue.getAtoms()) {
                        atomToMol2AtomIndex.put(atom, atomIndex);
                        writeAtomEntry(molecule, atom, atomIndex, subStructureIndex, residueName, triposAtomTypes.get(atom.getIndex()).toString());
                        atomIndex++;
                    }
                    // The next residue's root atom is the one after the last atom written.
                    // Example: if residue 1 has atoms 1–5, residue 2 starts at 6.
                    subStructureAtomIndex = atomIndex;
                    subStructureIndex++;
                }
            }
        } else if (molecule instanceof NucleicAcid) { //NB: treat Nucleic acids like proteins in mol2
            for (NucleicChain chain : ((NucleicAcid) molecule).getChains()) {
                String chainId = chain.getName();
                for (Nucleotide residue : chain.getResidues()) {
                    String residueName = residue.getSymbol().toUpperCase(Locale.ENGLISH);
                    int interBonds = 2;
                    if (residue.equals(chain.getResidues().get(0)) || residue.equals(chain.getResidues().get(chain.getResidues().size() - 1))) {
                        interBonds = 1;  //first and last residue in chain only has 1 neighbour
                    }
                    Substructure subStructure = new Substructure(residueName, subStructureAtomIndex, SubstructureType.RESIDUE, chainId, residueName, interBonds);
                    idToSubStructure.put(subStructureIndex, subStructure);
                    for (Atom atom : residue.getAtoms()) {
                        atomToMol2AtomIndex.put(atom, atomIndex);
                        writeAtomEntry(molecule, atom, atomIndex, subStructureIndex, residueName, triposAtomTypes.get(atom.getIndex()).toString());
                        atomIndex++;
                    }
                    subStructureAtomIndex = atomIndex;
                    subStructureIndex++;
                }
            }
        } else {
            // Any other molecule is one GROUP substructure with id 1 rooted at atom 1. Example:
            // "My Ligand Name" becomes "MyLigandNa".
            String substructureName = molecule.getName().replace(" ", "");
            if (substructureName.length() > 10) substructureName = substructureName.substring(0, 10);
            if (substructureName.isEmpty()) substructureName = "MOL"; //substructureName must be non-empty and not longer than 10 characters
            idToSubStructure.put(1, new Substructure(substructureName, atomIndex, SubstructureType.GROUP));
            for (Atom a : molecule.getAtoms()) {
                atomToMol2AtomIndex.put(a, atomIndex);
                writeAtomEntry(molecule, a, atomIndex, subStructureIndex, substructureName, triposAtomTypes.get(a.getIndex()).toString());
                atomIndex++;
            }
        }
        // Each water becomes its own "HOH" GROUP, with ids following the last id used above.
        if (includeWaters) {
            for (Molecule water : waters) {
                String name = "HOH";
                Substructure sub = new Substructure(name, atomIndex, SubstructureType.GROUP);
                idToSubStructure.put(subStructureIndex, sub);
                for (Atom a : water.getAtoms()) {
                    atomToMol2AtomIndex.put(a, atomIndex);
                    String elementString = "";
                    // Water types are fixed rather than assigned: oxygen O3, hydrogen H, any other
                    // element an empty type string.
                    if (a.isO()) elementString = TriposAtomType.O3.toString();
                    else if (a.isH()) elementString = TriposAtomType.H.toString();
                    writeAtomEntry(water, a, atomIndex, subStructureIndex, name, elementString);
                    atomIndex++;
                }
                subStructureIndex++;
            }
        }
    }

    /**
     * Clears the per-molecule maps first, so numbers and rows from the previous molecule never
     * leak into this one.
     */
    private void writeMoleculeBlock(Molecule molecule) throws IOException {
        atomToMol2AtomIndex.clear();
        idToSubStructure.clear();

        // One substructure per residue for proteins and nucleic acids, one for anything else, plus
        // one per water when waters are merged.
        int substructureCount = 0;
        writer.append("@<TRIPOS>MOLECULE");
        writer.newLine();
        writer.append(molecule.getName());
        writer.newLine();
        if (molecule instanceof Protein) {
            for (Chain chain : ((Protein) molecule).getChains()) {
                substructureCount += chain.getResidues().size();
            }
        } else if (molecule instanceof NucleicAcid) {
            for (NucleicChain chain : ((NucleicAcid) molecule).getChains()) {
                substructureCount += chain.getResidues().size();
            }
        } else {
            substructureCount = 1;
        }
        int atomCount = molecule.getAtoms().size();
        int bondCount = molecule.getBonds().size();
        if (includeWaters) {
            substructureCount += waters.size();
            for (Molecule w : waters) {
                atomCount += w.getAtoms().size();
                bondCount += w.getBonds().size();
            }
        }
        // Counts line: atoms, bonds, substructures, then zero features and zero sets.
        writer.append(atomCount + " " + bondCount + " " + substructureCount + " " + 0 + " " + 0);
        writer.newLine();
        String moleculeType = "SMALL";
        if (molecule instanceof Protein) {
            moleculeType = "PROTEIN";
        } else if (molecule instanceof NucleicAcid) {
            moleculeType = "NUCLEIC_ACID";
        }
        writer.append(moleculeType);
        writer.newLine();
        // Charge type USER_CHARGES matches the per-atom partial charges written in the atom
        // section; the two newlines that follow leave the status and comment lines empty.
        writer.append("USER_CHARGES");
        writer.newLine();
        writer.newLine();
        writer.newLine();
    }

    /**
     * One SUBSTRUCTURE row: rootAtomIndex is the Mol2 number of its first atom, and the
     * three-argument form leaves chainId and subType null and interBonds 0.
     */
    static class Substructure {

        String name;
        int rootAtomIndex;
        SubstructureType type;
        String chainId;
        String subType;
        int interBonds;

        Substructure(String name, int index, SubstructureType type) {
            this.name = name;
            this.rootAtomIndex = index;
            this.type = type;
        }

        Substructure(String name, int index, SubstructureType type, String chainId, String subType, int interBonds) {
            this.name = name;
            this.rootAtomIndex = index;
            this.type = type;
            this.chainId = chainId;
            this.subType = subType;
            this.interBonds = interBonds;
        }
    }
}
