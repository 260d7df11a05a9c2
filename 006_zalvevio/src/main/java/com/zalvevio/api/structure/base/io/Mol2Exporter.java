/*
 * Writes a Project or MoleculeTable as Tripos MOL2 text: first a few comment lines, then for each
 * molecule a MOLECULE, ATOM, BOND and SUBSTRUCTURE record, with blank lines between molecules. The
 * atom block sets the 1-based atom serials, the Tripos atom types and the substructure entries,
 * and the bond and substructure blocks read these back from shared fields. So the four block
 * writers must run in that order, and the molecule block clears the per-molecule state first. For
 * a project, proteins, nucleic acids, ligands, poses and cofactors are written in turn, and water
 * molecules are added to each molecule written while the water flag is set. Progress goes to an
 * optional child activity once per molecule.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps per-export state in instance fields, so one instance should drive one export at a time.
 */
public class Mol2Exporter extends AbstractExporter {
    /**
     * Gives three decimals with a '.' separator whatever the default locale is, so 1.23456 prints
     * as "1.235" and -0.5 as "-0.500".
     */
    private final DecimalFormat df = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
    /**
     * Maps each atom of the molecule being written to its 1-based MOL2 serial. The atom block
     * fills it, the bond block reads it, and it is cleared at the start of every molecule.
     */
    private Map<Atom, Integer> atomToMol2AtomIndex = new HashMap<Atom, Integer>();
    /**
     * Stays null when no parent activity was given, and then progress reporting and cancellation
     * checks are skipped.
     */
    private Activity activity;
    private int progressCounter;
    private int totalMolecules;
    /**
     * Indexed by Atom.getIndex() and replaced for every molecule in writeAtomBlock, then also read
     * by writeBondEntry for that same molecule.
     */
    private List<TriposAtomType> triposAtomTypes;
    /**
     * Kind of a SUBSTRUCTURE row. Only RESIDUE rows carry the chain, sub-type and inter-bond
     * columns.
     */
    private enum SubstructureType {

        RESIDUE, GROUP;


        @Override
        public String toString() {
            // Returns the same text as the constant names, and no current constant reaches the "?"
            // fallback.
            if (this == RESIDUE)
                return "RESIDUE";
            else if (this == GROUP)
                return "GROUP";
            return "?";
        }
    }
    /**
     * Substructure rows for the current molecule, keyed by their 1-based id. Filled by the atom
     * block and cleared per molecule.
     */
    private Map<Integer, Substructure> idToSubStructure = new HashMap<Integer, Substructure>();
    /**
     * When true, the project's waters are appended to the atoms, bonds, counts and substructures
     * of the molecule being written.
     */
    private boolean includeWaters;
    private List<Molecule> waters;

    public Mol2Exporter(ExportTarget target) {
        super(target);
    }

    @Override
    protected void write() throws IOException {

        // The child activity takes the whole 1.0 share of the parent, and the counter is reset so
        // that each write() counts from zero.
        if (getActivity() != null) {
            activity = getActivity().getChildActivity(1.0);
            progressCounter = 0;
        }

        writeMolecules();


    }

    private void updateProgress() throws IOException {
        if (activity == null) return;

        progressCounter++;
        // The denominator is the total set before writing, so after the third of ten molecules
        // this reports 3 of 10.
        activity.setProgress(progressCounter, totalMolecules);
        try {
            // Turns a cancellation into an IOException, so callers of write() only have to handle
            // I/O failures to stop the export.
            activity.checkStop();
        } catch (InterruptedException e) {
            throw new IOException("User cancelled", e);
        }
    }

    private void writeMolecules() throws IOException {

        writeComments();

        if (target instanceof Project) {
            Project project = (Project)target;

            // The flag is set only when the project has waters. It is cleared after each protein
            // and each nucleic acid, so waters join only the first of these. If there are none,
            // the flag stays set through ligands, poses and cofactors, and the final loop also
            // writes each water as its own molecule.
            includeWaters = !project.getWaterMolecules().isEmpty();
            waters = project.getWaterMolecules();

            // Progress is measured against all project molecules, while the last loop runs only if
            // the flag is still set.
            totalMolecules = project.getMolecules().size();
            Iterator<? extends Molecule> it = project.getProteins().iterator();
            while (it.hasNext()) {
                Molecule m = it.next();
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                includeWaters = false;
                updateProgress();
            }

            it = project.getNucleicAcids().iterator();
            while (it.hasNext()) {
                Molecule m = it.next();
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                includeWaters = false;
                updateProgress();
            }

            it = project.getLigands().iterator();
            while (it.hasNext()) {
                Molecule m = it.next();
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }

            it = project.getPoses().iterator();
            while (it.hasNext()) {
                Molecule m = it.next();
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }

            it = project.getCofactors().iterator();
            while (it.hasNext()) {
                Molecule m = it.next();
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }

            if (includeWaters) {
                it = project.getWaterMolecules().iterator();
                while (it.hasNext()) {
                    Molecule m = it.next();
                    writeMolecule(m);
                    writer.newLine();
                    writer.newLine();
                    updateProgress();
                }
            }
        } else if (target instanceof MoleculeTable) {
            MoleculeTable table = (MoleculeTable)target;
            totalMolecules = table.getMoleculeCount();
            Iterator<Molecule> it = table.getMolecules().iterator();
            while (it.hasNext()) {
                Molecule m = it.next();
                writeMolecule(m);
                writer.newLine();
                writer.newLine();
                updateProgress();
            }
        }
    }

    private void writeComments() throws IOException {
        // MOL2 readers treat lines starting with '#' as comments. The time uses Date.toString in
        // the default time zone.
        writer.append("#\tMol2 created by: " + ProgramInfo.getProductName() + " " + ProgramInfo.getVersionString());
        writer.newLine();
        writer.append("#\tCreation time: " + Calendar.getInstance().getTime().toString());
        writer.newLine();
        writer.newLine();
    }

    private void writeMolecule(Molecule m) throws IOException {
        // The order matters: the molecule block resets the shared maps, the atom block fills them,
        // and the bond and substructure blocks read them.
        writeMoleculeBlock(m);
        writeAtomBlock(m);
        writeBondBlock(m);
        writeSubstructureBlock();
    }

    private void writeSubstructureBlock() throws IOException {
        writer.append("@<TRIPOS>SUBSTRUCTURE");
        writer.newLine();

        // HashMap iteration order is unspecified, so the ids are copied into a TreeSet and rows
        // come out in ascending order 1, 2, 3 and so on.
        SortedSet<Integer> keys = new TreeSet<Integer>(idToSubStructure.keySet());
        for (Integer id : keys) {
            Substructure s = idToSubStructure.get(id);
            // The columns are the id right-aligned to 7, the name left-aligned to 10, the serial
            // of the root atom, the type, and the fixed dictionary type 1.
            writer.append(TextUtils.padLeft(String.valueOf(id), 7));
            writer.append(" ");
            writer.append(TextUtils.padRight(String.valueOf(s.name), 10));
            writer.append(" ");
            writer.append(TextUtils.padLeft(String.valueOf(s.rootAtomIndex), 7));
            writer.append(" ");
            writer.append(TextUtils.padRight(String.valueOf(s.type), 7));
            writer.append(" 1");
            // Residue rows add chain, sub-type and inter-bond count. GROUP rows end after the
            // dictionary type, so their unset chain fields are never printed.
            if (s.type == SubstructureType.RESIDUE) {
                writer.append(" ");
                writer.append(TextUtils.padRight(String.valueOf(s.chainId), 4));
                writer.append(" ");
                writer.append(TextUtils.padRight(String.valueOf(s.subType), 4));
                writer.append(" ");
                writer.append(TextUtils.padRight(String.valueOf(s.interBonds), 3));
            }
            writer.newLine();
        }

    }

    private void writeBondEntry(Molecule m, Bond b, int bondIndex) throws IOException {
            // Bond serials are 1-based and run on from the molecule's bonds into any appended
            // water bonds.
            writer.append(TextUtils.padLeft(String.valueOf(bondIndex), 7));
        writer.append(" ");

        // Endpoints are written only when both atoms received a serial in this molecule's atom
        // block.
        if (atomToMol2AtomIndex.containsKey(b.getAtom1()) && atomToMol2AtomIndex.containsKey(b.getAtom2())) {

            int bondFrom = atomToMol2AtomIndex.get(b.getAtom1());
            int bondTo = atomToMol2AtomIndex.get(b.getAtom2());

            writer.append(TextUtils.padLeft(String.valueOf(bondFrom), 4));
            writer.append(" ");
            writer.append(TextUtils.padLeft(String.valueOf(bondTo), 4));
            writer.append(" ");

            Bond.BondType bt = b.getBondType();
            // Single, double and triple bonds become 1, 2 and 3, aromatic becomes "ar", and any
            // type not handled here becomes "un".
            if (bt == Bond.BondType.SINGLE) {
                writer.append("1");
            } else if (bt == Bond.BondType.DOUBLE) {
                writer.append("2");
            } else if (bt == Bond.BondType.TRIPLE) {
                writer.append("3");
            } else if (bt == Bond.BondType.AROMATIC) {
                writer.append("ar");
            } else if (bt == Bond.BondType.DELOCALIZED) {
                // For a delocalized bond touching an NAM-typed atom, a carbon neighbour of that
                // atom is checked for a delocalized bond to sulfur while having exactly three
                // neighbours. That thioamide case writes "1", and every other case writes "am".
                if (triposAtomTypes.get(b.getAtom1().getIndex()) == TriposAtomType.NAM || triposAtomTypes.get(b.getAtom2().getIndex()) == TriposAtomType.NAM) {
                    // Amide or thioamide bond (if 1 bond not in a group of 3)
                    Atom amideAtom = triposAtomTypes.get(b.getAtom1().getIndex()) == TriposAtomType.NAM ? b.getAtom1() : b.getAtom2();
                    boolean foundThioamide = false;

                    List<Atom> neighbors = m.getNeighboursCached(amideAtom);
                    for (Atom a : neighbors) {
                        if (!foundThioamide && a.getElement().isC()) {
                            List<Atom> carbonNeighbours = m.getNeighboursCached(a);
                            for (Atom c : carbonNeighbours) {
                                if (c.getElement().isS() && m.getBondBetween(a, c).getBondType() == Bond.BondType.DELOCALIZED && carbonNeighbours.size() == 3) {
                                    writer.append("1");
                                    foundThioamide = true;
                                }
                            }
                        }
                    }
                    if (!foundThioamide) {
                        writer.append("am");
                    }
                } else {
                    // For a delocalized bond with no NAM atom, a C–O or C–S bond whose carbon is
                    // bonded to an NAM-typed atom writes "2", for example a carbonyl next to an
                    // amide nitrogen. Every other such bond writes "ar".
                    boolean foundAmideNitrogen = false;


                    if ((b.getAtom1().isC() && b.getAtom2().isO()) ||
                        (b.getAtom1().isO() && b.getAtom2().isC()) ||
                        (b.getAtom1().isC() && b.getAtom2().isS()) ||
                        (b.getAtom1().isS() && b.getAtom2().isC())) {

                        Atom carbon = b.getAtom1().isC() ? b.getAtom1() : b.getAtom2();

                        List<Atom> neighbors = m.getNeighboursCached(carbon);
                        for (Atom n : neighbors) {
                            if (triposAtomTypes.get(n.getIndex()) == TriposAtomType.NAM) {
                                foundAmideNitrogen = true;
                                break;
                            }
                        }
                    }
                    if (foundAmideNitrogen) {
                        writer.append("2");
                    } else {
                        writer.append("ar");
                    }
                }

            } else {
                writer.append("un"); // UNKNOWN
            }
            writer.newLine();
        }
    }

    private void writeBondBlock(Molecule m) throws IOException {

        writer.append("@<TRIPOS>BOND");
        writer.newLine();

        int bondIndex = 1;

        for (Bond b : m.getBonds()) {
            writeBondEntry(m, b, bondIndex);
            bondIndex++;
        }

        // Water bonds continue the numbering, so with 20 molecule bonds and two waters of 2 bonds
        // each the water bonds get serials 21 to 24.
        if (includeWaters) {
            for (Molecule w : waters) {
                for (Bond b : w.getBonds()) {
                    writeBondEntry(m, b, bondIndex);
                    bondIndex++;
                }
            }
        }

    }

    private void writeAtomEntry(Molecule m, Atom a, int atomIndex, int substructureId, String substructureName, String triposAtomType) throws IOException {
        // Row layout: serial, atom name with spaces removed padded to 7, then x, y and z with
        // three decimals right-aligned to 9, then the type, substructure id, substructure name and
        // partial charge.
        writer.append(TextUtils.padLeft(String.valueOf(atomIndex), 7));
        writer.append(" ");
        writer.append(TextUtils.padRight(a.getAtomName().replace(" ", ""), 7));
        writer.append(" ");
        Vector3 position = a.getPosition();
        writer.append(TextUtils.padLeft(df.format(position.getX()), 9));
        writer.append(" ");
        writer.append(TextUtils.padLeft(df.format(position.getY()), 9));
        writer.append(" ");
        writer.append(TextUtils.padLeft(df.format(position.getZ()), 9));
        writer.append(" ");

        writer.append(TextUtils.padRight(triposAtomType, 9));

        writer.append(" ");

        writer.append(TextUtils.padLeft(String.valueOf(substructureId), 6));
        writer.append(" ");
        writer.append(TextUtils.padRight(substructureName, 10));
        writer.append(" ");
        writer.append(TextUtils.padLeft(df.format(a.getPartialCharge()), 9));
        writer.newLine();
    }

    private void writeAtomBlock(Molecule m) throws IOException {
        // Types are assigned for this molecule alone and looked up by Atom.getIndex().
        // writeBondEntry uses the same list afterwards.
        triposAtomTypes = TriposAtomType.assignTriposAtomTypes(m);

        writer.append("@<TRIPOS>ATOM");
        writer.newLine();

        // Both counters are 1-based and carry on across chains, residues and appended waters, so
        // serials stay unique within one molecule record.
        int substructureId = 1;
        int atomIndex = 1;

        if (m instanceof Protein) {
            Protein p = (Protein)m;
            for (Chain c : p.getChains()) {
                String chainId = c.getIdentifier();
                for (Residue r : c.getResidues()) {
                    // For a residue "Ala" with sequence identifier 42, the name is "ALA42", and
                    // the sub-type is just "ALA".
                    String substructureName = r.getThreeLetterString().toUpperCase(Locale.ENGLISH) + r.getSequenceIdentifier();
                    int interBonds = 2;
                    // The first and last residues of a chain get 1 inter-residue bond and the rest
                    // get 2. A chain of one residue also gets 1.
                    if (r.equals(c.getResidues().get(0)) || r.equals(c.getResidues().get(c.getResidues().size() - 1))) {
                        interBonds = 1;
                    }

                    // The root atom is the serial the residue's first atom is about to receive.
                    idToSubStructure.put(substructureId, new Substructure(substructureName, atomIndex, SubstructureType.RESIDUE, chainId, r.getThreeLetterString().toUpperCase(Locale.ENGLISH), interBonds));

                    for (Atom a : r.getAtoms()) {
                        // The serial is recorded before the row is written, so the bond block can
                        // resolve both ends of every bond within this molecule.
                        atomToMol2AtomIndex.put(a, atomIndex);
                        writeAtomEntry(m, a, atomIndex, substructureId, substructureName, triposAtomTypes.get(a.getIndex()).toString());
                        atomIndex++;
                    }
                    substructureId++;
                }
            }
        } else if (m instanceof NucleicAcid) {
            NucleicAcid na = (NucleicAcid)m;
            for (NucleicChain nc : na.getChains()) {
                String chainId = nc.getName();
                for (Nucleotide r : nc.getResidues()) {
                    // The upper-cased nucleotide symbol serves as both name and sub-type, with no
                    // sequence number appended.
                    String substructureName = r.getSymbol().toUpperCase(Locale.ENGLISH);
                    int interBonds = 2;
                    if (r.equals(nc.getResidues().get(0)) || r.equals(nc.getResidues().get(nc.getResidues().size() - 1))) {
                        interBonds = 1;
                    }
                    idToSubStructure.put(substructureId, new Substructure(substructureName, atomIndex, SubstructureType.RESIDUE, chainId, substructureName, interBonds));

                    for (Atom a : r.getAtoms()) {
                        atomToMol2AtomIndex.put(a, atomIndex);
                        writeAtomEntry(m, a, atomIndex, substructureId, substructureName, triposAtomTypes.get(a.getIndex()).toString());
                        atomIndex++;
                    }
                    substructureId++;
                }
            }
        } else {
            // "My Ligand Name" becomes "MyLigandName" and is then cut to "MyLigandNa". An empty
            // name becomes "MOL".
            String substructureName = m.getName().replace(" ", "");
            if (substructureName.length() > 10) substructureName = substructureName.substring(0, 10);
            if (substructureName.isEmpty()) substructureName = "MOL";
            // The fixed id 1 matches the starting value of substructureId, which the atom rows of
            // this branch use.
            idToSubStructure.put(1, new Substructure(substructureName, atomIndex, SubstructureType.GROUP));
            for (Atom a : m.getAtoms()) {
                atomToMol2AtomIndex.put(a, atomIndex);
                writeAtomEntry(m, a, atomIndex, substructureId, substructureName, triposAtomTypes.get(a.getIndex()).toString());
                atomIndex++;
            }
            // Waters that follow get their own substructure ids
            substructureId++;
        }

        // Each water becomes one GROUP substructure named "HOH", with ids continuing after those
        // of the molecule.
        if (includeWaters) {
            for (Molecule w : waters) {
                String substructureName = "HOH";
                idToSubStructure.put(substructureId, new Substructure(substructureName, atomIndex, SubstructureType.GROUP));

                for (Atom wa : w.getAtoms()) {
                    atomToMol2AtomIndex.put(wa, atomIndex);

                    // Water oxygens get the O3 type and hydrogens the H type. Any other element
                    // leaves the type column empty.
                    String triposType = "";
                    if (wa.isO()) {
                        triposType = TriposAtomType.O3.toString();
                    } else if (wa.isH()) {
                        triposType = TriposAtomType.H.toString();
                    }
                    writeAtomEntry(w, wa, atomIndex, substructureId, substructureName, triposType);
                    atomIndex++;
                }
                substructureId++;
            }
        }
    }

    private void writeMoleculeBlock(Molecule m) throws IOException {

        // Clears state left by the previous molecule, because this block runs first for each
        // molecule.
        atomToMol2AtomIndex.clear();
        idToSubStructure.clear();

        writer.append("@<TRIPOS>MOLECULE");
        writer.newLine();
        writer.append(m.getName());
        writer.newLine();
        // Get substructure count
        int numberOfSubstructures = 0;
        // Must match the entries the atom block creates: one per residue across all chains for
        // proteins and nucleic acids, and one otherwise.
        if (m instanceof Protein) {
            for (Chain c : ((Protein)m).getChains()) {
                numberOfSubstructures += c.getResidues().size();
            }
        } else if (m instanceof NucleicAcid) {
            for (NucleicChain c : ((NucleicAcid)m).getChains()) {
                numberOfSubstructures += c.getResidues().size();
            }
        } else {
            numberOfSubstructures = 1;
        }
        int atomsCount = m.getAtoms().size();
        int bondsCount = m.getBonds().size();

        // Waters are included in the totals so that the header agrees with the water rows appended
        // later.
        if (includeWaters) {
            numberOfSubstructures += waters.size();

            for (Molecule w : waters) {
                atomsCount += w.getAtoms().size();
                bondsCount += w.getBonds().size();
            }
        }

        // The MOL2 counts line gives atoms, bonds and substructures, followed by zero features and
        // zero sets.
        writer.append(atomsCount + " " + bondsCount + " " + numberOfSubstructures + " 0 0");
        writer.newLine();
        String moleculeType = "SMALL";
        if (m instanceof Protein) {
            moleculeType = "PROTEIN";
        } else if (m instanceof NucleicAcid) {
            moleculeType = "NUCLEIC_ACID";
        }
        writer.append(moleculeType);
        writer.newLine();
        // The charge type says the per-atom partial charges are written. The two empty lines leave
        // the optional status and comment fields blank.
        writer.append("USER_CHARGES");
        writer.newLine();
        writer.newLine();
        writer.newLine();

    }
    /**
     * One SUBSTRUCTURE row. The three-argument form, used for GROUP rows, leaves chainId and
     * subType null and interBonds at 0.
     */
    static class Substructure {
        String name;
        int rootAtomIndex;
        SubstructureType type;
        String chainId;
        String subType;
        int interBonds;
        Substructure(String name, int rootAtomIndex, SubstructureType type) {
            this.name = name;
            this.rootAtomIndex = rootAtomIndex;
            this.type = type;
        }
        Substructure(String name, int rootAtomIndex, SubstructureType type, String chainId, String subType, int interBonds) {
            this.name = name;
            this.rootAtomIndex = rootAtomIndex;
            this.type = type;
            this.chainId = chainId;
            this.subType = subType;
            this.interBonds = interBonds;
        }
    }



}
