/*
 * Builds a compact text fingerprint of a Project's contents for regression comparison: the project
 * name, a ';', then one token for each protein, nucleic acid, ligand, cofactor and pose in that
 * order, plus one combined water token. Each token holds counts of chains, residues, heavy atoms
 * and atoms. A second form drops the total atom count, so results can be compared regardless of
 * hydrogens. SignatureCreator gathers the per-molecule Signature values, and the two static
 * getters only format them.
 */
package com.zalvevio.api.structure.base.regressiontest;

import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.Protein;

import java.util.ArrayList;
import java.util.List;

public class ProjectSignatureTestUtil {

    private ProjectSignatureTestUtil() {
    }

    /**
     * Tokens are joined without separators after the 'name;' prefix, for example
     * '1abc.pdb;P(2,300,2400,4800)L(20,40)'.
     */
    private static String signaturesToString(Project p, List<Signature> signatures) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.getName());
        sb.append(";");
        for (Signature s : signatures) {
            sb.append(s.toString());
        }
        return sb.toString();
    }

    /**
     * Same layout using the hydrogen-free tokens, for example '1abc.pdb;P(2,300,2400)L(20)'.
     */
    private static String signaturesWithoutHydrogensToString(Project p, List<Signature> signatures) {
        StringBuilder sb = new StringBuilder();
        sb.append(p.getName());
        sb.append(";");
        for (Signature s : signatures) {
            sb.append(s.toStringWithoutHydrogens());
        }
        return sb.toString();
    }

    public static String getSignatures(Project project) {
        // createSignatures is private to the nested class but callable here, because Java lets an
        // enclosing class use a nested class's private members.
        List<Signature> signatures = new SignatureCreator().createSignatures(project);
        return signaturesToString(project, signatures);
    }

    /**
     * The counts are recomputed on every call rather than shared with getSignatures.
     */
    public static String getSignaturesWithoutHydrogens(Project project) {
        List<Signature> signatures = new SignatureCreator().createSignatures(project);
        return signaturesWithoutHydrogensToString(project, signatures);
    }

    /**
     * Value for one token; chains and residues stay 0 for ligands, cofactors, poses and water.
     */
    static class Signature {
        String category;
        int chains;
        int residues;
        int heavyAtoms;
        int atoms;

        Signature(){
        }

        Signature(String category, int chains, int residues, int heavyAtoms, int atoms) {
            this.category = category;
            this.chains = chains;
            this.residues = residues;
            this.heavyAtoms = heavyAtoms;
            this.atoms = atoms;
        }

        @Override
        public String toString() {
            // A chain count of 0 selects the short form with only the atom counts; a protein or
            // nucleic acid with zero chains would also print in the short form.
            if (chains != 0) {
                return String.format("%s(%s,%s,%s,%s)", category, chains, residues, heavyAtoms, atoms);
            } else {
                return String.format("%s(%s,%s)", category, heavyAtoms, atoms);
            }
        }

        /**
         * Leaves out atoms, the only count that includes hydrogens.
         */
        public String toStringWithoutHydrogens() {
            if (chains != 0) {
                return String.format("%s(%s,%s,%s)", category, chains, residues, heavyAtoms);
            } else {
                return String.format("%s(%s)", category, heavyAtoms);
            }
        }

        /**
         * Uses the same five fields as equals, so equal signatures get equal hash codes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + atoms;
            result = prime * result + ((category == null) ? 0 : category.hashCode());
            result = prime * result + chains;
            result = prime * result + heavyAtoms;
            result = prime * result + residues;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            Signature other = (Signature) obj;
            if (atoms != other.atoms) return false;
            if (category == null) {
                if (other.category != null) return false;
            } else if (!category.equals(other.category)) return false;
            if (chains != other.chains) return false;
            if (heavyAtoms != other.heavyAtoms) return false;
            if (residues != other.residues) return false;
            return true;
        }
    }

    public static class SignatureCreator {

        private List<Signature> createSignatures(Project project) {
            List<Signature> signatures = new ArrayList();
            for (Protein protein : project.getProteins()) {
                signatures.add(createSignature(protein));
            }
            for (NucleicAcid nucleicAcid : project.getNucleicAcids()) {
                signatures.add(createSignature(nucleicAcid));
            }
            for (Molecule ligand : project.getLigands()) {
                signatures.add(createSignature(ligand));
            }
            for (Molecule cofactor : project.getCofactors()) {
                signatures.add(createSignature(cofactor));
            }

            for (Molecule pose : project.getPoses()) {
                signatures.add(createSignature(pose));
            }

            // All water molecules are merged into a single W token, which is added only when they
            // have at least one heavy atom.
            int waterHeavyAtoms = 0;
            int waterAtoms = 0;
            for (Molecule waterMolecule : project.getWaterMolecules()) {
                waterHeavyAtoms += waterMolecule.getHeavyAtomsCount();
                waterAtoms += waterMolecule.getAtoms().size();
            }
            if (waterHeavyAtoms > 0) {
                signatures.add(new Signature("W", 0, 0, waterHeavyAtoms, waterAtoms));
            }

            return signatures;
        }

        /**
         * Chain and residue counts are set only for nucleic acids and proteins, with residues
         * summed over chains; for example, chains of 120 and 130 residues give residues = 250.
         */
        private Signature createSignature(Molecule molecule) {
            Signature signature = new Signature();
            signature.atoms = molecule.getAtoms().size();
            signature.heavyAtoms = molecule.getHeavyAtomsCount();
            // NucleicAcid is tested before Protein, and both before the category checks, so the
            // molecule's type takes precedence over its category.
            if (molecule instanceof NucleicAcid) {
                signature.category = "NA";
                NucleicAcid nucleicAcid = (NucleicAcid) molecule;
                signature.chains = nucleicAcid.getChainCount();
                int residueCount = 0;
                for (NucleicChain nucleicChain : nucleicAcid.getChains()) {
                    residueCount += nucleicChain.getNucleotides().size();
                }
                signature.residues = residueCount;
            } else if (molecule instanceof Protein) {
                signature.category = "P";
                Protein protein = (Protein) molecule;
                signature.chains = protein.getChainCount();
                int residueCount = 0;
                for (Chain chain : protein.getChains()) {
                    residueCount += chain.getResidues().size();
                }
                signature.residues = residueCount;
            } else if (molecule.getCategory() == Molecule.Category.COFACTOR) {
                signature.category = "C";
            } else if (molecule.getCategory() == Molecule.Category.LIGAND) {
                signature.category = "L";
             } else if (molecule.getCategory() == Molecule.Category.POSE) {
                // Poses share the 'P' code with proteins but, having no chain count, print in the
                // short form.
                signature.category = "P";
            } else {
                // With assertions disabled, the category stays null and String.format prints it as
                // 'null'.
                assert (false);
            }
            return signature;
        }
    }

}
