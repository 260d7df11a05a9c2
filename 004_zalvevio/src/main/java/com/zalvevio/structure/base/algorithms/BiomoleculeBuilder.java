/*
 * Builds a new project from the copies that one biological-unit transformation makes of a source
 * project. build names the result first. copyProteins and copyNucleicAcids then copy each polymer
 * once per transformation matrix, keeping only the chains that carry this transformation, and
 * copyMolecules copies the waters, cofactors and ligands whose chain group belongs to such a
 * chain. Each copy has its atoms moved by the matrix and, when there are several matrices, gets a
 * numbered name suffix. All copies go into the one result field, which build then hands to
 * ImportPreparation; an interrupt replaces it with an empty project.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.datatypes.BiologicalUnitTransformation;
import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.ChainGroup;
import com.zalvevio.api.structure.base.datatypes.Ligand;
import com.zalvevio.api.structure.base.datatypes.Molecule;
import com.zalvevio.api.structure.base.datatypes.NucleicAcid;
import com.zalvevio.api.structure.base.datatypes.NucleicChain;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.datatypes.ProjectItemGroup;
import com.zalvevio.api.structure.base.datatypes.Protein;
import com.zalvevio.api.structure.base.io.ImportPreparation;
import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.utils.ProjectItemGroupUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BiomoleculeBuilder {
    /**
     * Same letter that renameCopy writes before a copy's index, although renameCopy uses its own
     * literal rather than this constant.
     */
    public static final String SUFFIX_PREFIX = "s";
    private Project source;
    /**
     * Created with the builder and filled in place by build. getResult therefore returns this
     * empty project even before build runs, and a second build call adds another set of copies to
     * the same lists.
     */
    private Project result = new Project();
    private final BiologicalUnitTransformation transformation;

    public BiomoleculeBuilder(Project source, BiologicalUnitTransformation transformation) {
        this.source = source;
        this.transformation = transformation;
    }

    public Project build() {
        return this.build(NullActivity.INSTANCE);
    }

    public Project build(Activity activity) {
        this.result.startNoUndoBlock();
        this.result.setDescription("Generated biomolecule from PDB remarks.");
        this.result.setName(String.format("Generated biomolecule %s", this.source.getName()));
        this.result.endNoUndoBlock();
        // Each copy step reads only the source project and appends to its own list in the result,
        // so none depends on another's output.
        this.copyProteins();
        this.copyNucleicAcids();
        this.copyMolecules();
        // Runs after all three copy steps, so the reset covers every copied item.
        this.result.resetVisualizationProjectItemIDs();
        ImportPreparation preparator = new ImportPreparation(this.result.getIssueList(), this.result);

        try {
            preparator.prepare(activity);
        } catch (InterruptedException e) {
            // When preparation is interrupted, a new Project() replaces the partly prepared
            // result; the name and description set above do not carry over to it.
            this.result = new Project();
        }

        return this.result;
    }

    /**
     * Copies each source protein once per transformation matrix. Each copy is built from the
     * protein plus the chains carrying this transformation, has its atoms moved by the matrix, is
     * renamed with the matrix index, and loses the transformation records on its chains before it
     * is added to the result. A copy is created and added for every matrix even when none of the
     * protein's chains carries the transformation.
     */
    private void copyProteins() {
        Iterator proteinIterator = this.source.getProteins().iterator();

        while(proteinIterator.hasNext()) {
            Protein protein = (Protein)proteinIterator.next();
            ArrayList<Chain> transformRelevantChains = new ArrayList();
            Iterator chainIterator = protein.getChains().iterator();

            while(chainIterator.hasNext()) {
                Chain chain = (Chain)chainIterator.next();
                // A chain is relevant when this exact transformation is among the
                // BiologicalUnitTransformation records attached to it; List.contains compares with
                // equals.
                if (this.getTransformations(chain).contains(this.transformation)) {
                    transformRelevantChains.add(chain);
                }
            }

            // The index follows the matrix position and starts at 1, so three matrices number
            // their copies 1, 2 and 3.
            int index = 1;

            for(Iterator matrixIterator = this.transformation.getMutableMatrixList().iterator(); matrixIterator.hasNext(); ++index) {
                MutableMatrix4 matrix = (MutableMatrix4)matrixIterator.next();
                Protein copy = new Protein(protein, transformRelevantChains);
                this.transformAtoms(matrix, copy);
                this.renameCopy(index, copy);
                Iterator copyChainIterator = copy.getChains().iterator();

                while(copyChainIterator.hasNext()) {
                    Chain chain = (Chain)copyChainIterator.next();
                    // Removes every BiologicalUnitTransformation record from the copied chains, so
                    // the chains in the result carry none.
                    Iterator groupIterator = this.getTransformations(chain).iterator();

                    while(groupIterator.hasNext()) {
                        ProjectItemGroup transformation = (ProjectItemGroup)groupIterator.next();
                        chain.removeProjectItemGroup(transformation);
                    }
                }

                this.result.getProteins().add(copy);
            }
        }

    }

    /**
     * Same steps as copyProteins, applied to nucleic acids and their NucleicChain chains.
     */
    private void copyNucleicAcids() {
        Iterator nucleicAcidIterator = this.source.getNucleicAcids().iterator();

        while(nucleicAcidIterator.hasNext()) {
            NucleicAcid nucleicAcid = (NucleicAcid)nucleicAcidIterator.next();
            ArrayList<NucleicChain> transformRelevantChains = new ArrayList();
            Iterator chainIterator = nucleicAcid.getChains().iterator();

            while(chainIterator.hasNext()) {
                NucleicChain chain = (NucleicChain)chainIterator.next();
                if (this.getTransformations(chain).contains(this.transformation)) {
                    transformRelevantChains.add(chain);
                }
            }

            int index = 1;

            for(Iterator matrixIterator = this.transformation.getMutableMatrixList().iterator(); matrixIterator.hasNext(); ++index) {
                MutableMatrix4 matrix = (MutableMatrix4)matrixIterator.next();
                NucleicAcid copy = new NucleicAcid(nucleicAcid, transformRelevantChains);
                this.transformAtoms(matrix, copy);
                this.renameCopy(index, copy);
                Iterator copyChainIterator = copy.getChains().iterator();

                while(copyChainIterator.hasNext()) {
                    NucleicChain chain = (NucleicChain)copyChainIterator.next();
                    Iterator groupIterator = this.getTransformations(chain).iterator();

                    while(groupIterator.hasNext()) {
                        ProjectItemGroup transformation = (ProjectItemGroup)groupIterator.next();
                        chain.removeProjectItemGroup(transformation);
                    }
                }

                this.result.getNucleicAcids().add(copy);
            }
        }

    }

    /**
     * Copies waters, cofactors and ligands in three passes that differ only in the source list,
     * the copy type and the category set. A molecule is copied only if its single chain group is
     * among those collected from transformation-relevant chains. A molecule with no chain group or
     * several gets null from getChainGroup, which the set never holds, so it is never copied. Each
     * qualifying molecule yields one copy per matrix.
     */
    private void copyMolecules() {
        Set<ChainGroup> transformRelevantChainGroups = this.collectChainGroups();
        Iterator moleculeIterator = this.source.getWaterMolecules().iterator();

        Molecule ligand;
        Iterator matrixIterator;
        int index;
        MutableMatrix4 matrix;
        Molecule copy;
        while(moleculeIterator.hasNext()) {
            ligand = (Molecule)moleculeIterator.next();
            if (transformRelevantChainGroups.contains(getChainGroup(ligand))) {
                index = 1;

                for(matrixIterator = this.transformation.getMutableMatrixList().iterator(); matrixIterator.hasNext(); ++index) {
                    matrix = (MutableMatrix4)matrixIterator.next();
                    copy = new Molecule(ligand);
                    this.transformAtoms(matrix, copy);
                    this.renameCopy(index, copy);
                    copy.setCategory(Molecule.Category.WATER);
                    this.result.getWaterMolecules().add(copy);
                }
            }
        }

        moleculeIterator = this.source.getCofactors().iterator();

        while(moleculeIterator.hasNext()) {
            ligand = (Molecule)moleculeIterator.next();
            if (transformRelevantChainGroups.contains(getChainGroup(ligand))) {
                index = 1;

                for(matrixIterator = this.transformation.getMutableMatrixList().iterator(); matrixIterator.hasNext(); ++index) {
                    matrix = (MutableMatrix4)matrixIterator.next();
                    copy = new Molecule(ligand);
                    this.transformAtoms(matrix, copy);
                    this.renameCopy(index, copy);
                    copy.setCategory(Molecule.Category.COFACTOR);
                    this.result.getCofactors().add(copy);
                }
            }
        }

        moleculeIterator = this.source.getLigands().iterator();

        while(moleculeIterator.hasNext()) {
            ligand = (Molecule)moleculeIterator.next();
            if (transformRelevantChainGroups.contains(getChainGroup(ligand))) {
                index = 1;

                for(matrixIterator = this.transformation.getMutableMatrixList().iterator(); matrixIterator.hasNext(); ++index) {
                    matrix = (MutableMatrix4)matrixIterator.next();
                    // Ligands are copied as Ligand, while waters and cofactors are copied as plain
                    // Molecule, although all three are read as Molecule.
                    Ligand ligandCopy = new Ligand(ligand);
                    this.transformAtoms(matrix, ligandCopy);
                    this.renameCopy(index, ligandCopy);
                    ligandCopy.setCategory(Molecule.Category.LIGAND);
                    this.result.getLigands().add(ligandCopy);
                }
            }
        }

    }

    // copies get a numbered suffix only when more than one transformation matrix is applied
    private void renameCopy(int index, Molecule molecule) {
        if (this.transformation.getMutableMatrixList().size() > 1) {
            // A copy named "Ligand" made from the second of three matrices becomes "Ligand s2".
            molecule.setName(molecule.getName() + " " + "s" + index, false);
        }

    }

    /**
     * Gathers the chain groups of the protein and nucleic chains that carry this transformation.
     * Chains without exactly one chain group are skipped, so null never enters the set.
     */
    private Set<ChainGroup> collectChainGroups() {
        Set<ChainGroup> result = new HashSet();
        Iterator proteinIterator = this.source.getProteins().iterator();

        Chain chain;
        while(proteinIterator.hasNext()) {
            Protein protein = (Protein)proteinIterator.next();
            Iterator chainIterator = protein.getChains().iterator();

            while(chainIterator.hasNext()) {
                chain = (Chain)chainIterator.next();
                if (getChainGroup(chain) != null && this.getTransformations(chain).contains(this.transformation)) {
                    result.add(getChainGroup(chain));
                }
            }
        }

        Iterator nucleicAcidIterator = this.source.getNucleicAcids().iterator();

        while(nucleicAcidIterator.hasNext()) {
            NucleicAcid nucleicAcid = (NucleicAcid)nucleicAcidIterator.next();
            Iterator nucleicChainIterator = nucleicAcid.getChains().iterator();

            while(nucleicChainIterator.hasNext()) {
                NucleicChain nucleicChain = (NucleicChain)nucleicChainIterator.next();
                if (getChainGroup(nucleicChain) != null && this.getTransformations(nucleicChain).contains(this.transformation)) {
                    result.add(getChainGroup(nucleicChain));
                }
            }
        }

        return result;
    }

    /**
     * Returns the item's chain group only when exactly one ChainGroup record is attached; zero or
     * several records give null.
     */
    private static ChainGroup getChainGroup(ProjectItem projectItem) {
        List chainGroups = ProjectItemGroupUtils.getAllRecords(projectItem, ChainGroup.class);
        return chainGroups.size() == 1 ? (ChainGroup)chainGroups.get(0) : null;
    }

    /**
     * Replaces each atom position with the matrix applied to it, changing the given molecule's
     * atoms in place.
     */
    private void transformAtoms(MutableMatrix4 matrix, Molecule molecule) {
        Iterator atomIterator = molecule.getAtoms().iterator();

        while(atomIterator.hasNext()) {
            Atom atom = (Atom)atomIterator.next();
            atom.setPosition(MutableMatrix4.multiply(matrix, atom.getPosition()));
        }

    }

    /**
     * Lists the BiologicalUnitTransformation records attached to the item. The copy steps test
     * this list for membership and remove its entries from copied chains.
     */
    private List<BiologicalUnitTransformation> getTransformations(ProjectItem projectItem) {
        return ProjectItemGroupUtils.getAllRecords(projectItem, BiologicalUnitTransformation.class);
    }

    public Project getResult() {
        return this.result;
    }
}
