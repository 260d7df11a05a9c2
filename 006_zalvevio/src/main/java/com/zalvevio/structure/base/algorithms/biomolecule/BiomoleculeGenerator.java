package com.zalvevio.structure.base.algorithms.biomolecule;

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
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.ProjectItemGroupUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates biomolecules from a biological unit transformation of a project,
 * using its rotation and translation matrices.
 */
public class BiomoleculeGenerator {
    private Project project;
    /**
     * The output project is created once per generator; generate adds to it, and getOutput returns
     * it.
     */
    private Project output = new Project();
    private final BiologicalUnitTransformation but;
        
    /**
     * Sets the project from which to generate the biomolecules.
     * @param oldProject Project to create the biomolecule from.
     * @param but BiologicalUnitTransformation to create the biomolecule from.
     */
    public BiomoleculeGenerator(Project oldProject, BiologicalUnitTransformation but) {
        this.project = oldProject;
        this.but = but;
    }
    
    /**
     * This method creates the biomolecules based on the biological unit transformation
     * which defines which chains to include and the rotations and translations
     * to apply to these chains.
     * @return The biomolecule generated in a new project.
     */
    public Project generate() {
        return generate(NullActivity.INSTANCE);
    }
    /**
     * Joined to the name with a space and a 1-based index. For example, "A" with 3 matrices gives
     * "A s1", "A s2" and "A s3".
     */
    public static final String BIOMOLECULE_SUFFIX = "s";
    /**
     * This method creates the biomolecules based on the biological unit transformation
     * which defines which chains to include and the rotations and translations
     * to apply to these chains.
     * @param cancellable this is for the biomolecule preparation to be cancelled
     * @return The biomolecule generated in a new project.
     */
    public Project generate(Activity cancellable) {
        // The name and description are set without undo steps being recorded.
        output.startNoUndoBlock();
        output.setDescription("Generated biomolecule from PDB remarks.");
        output.setName(String.format("Generated biomolecule %s", project.getName()));
        output.endNoUndoBlock();
        transformProteins();
        transformNucleicAcids();
        transformSmallMolecules();
        output.resetVisualizationProjectItemIDs();
            ImportPreparation ip = new ImportPreparation(output.getIssueList(), output);
            try {
                ip.prepare(cancellable);
            } catch (InterruptedException ex) {
                // If interrupted we will return an empty project
                output = new Project();
            }
        return output;
    }

    /**
     * This method creates one or more new proteins in the output project with the chains belonging to
     * the biological unit transformation. If several matrices and a number of chains are present, these
     * chains will be included in all new proteins that are created.
     */
    private void transformProteins() {
        for (Protein protein : project.getProteins()) {
            List<Chain> chainList = new ArrayList<>();
            for (Chain c : protein.getChains()) {
                if(getBiologicalUnitTransformations(c).contains(but)) {
                    chainList.add(c);
                }
            }

            int count = 1;
            for (MutableMatrix4 rotationAndTranslation : but.getMutableMatrixList()) {
                Protein m = new Protein(protein, chainList);
                applyTransformation(rotationAndTranslation, m);
                renameMolecule(count, m);
                // remove the biological unit transformations from the new chains
                for (Chain c : m.getChains()) {
                    List<BiologicalUnitTransformation> butList = getBiologicalUnitTransformations(c);
                    for (ProjectItemGroup pig : butList) {
                        c.removeProjectItemGroup(pig);
                    }
                }
                output.getProteins().add(m);
                count++;
            }
        }
    }
    
    /**
     * This method creates one or more new nucleic acids in the output project with the chains belonging to
     * the biological unit transformation. If several matrices and a number of chains are present, these
     * chains will be included in all new nucleic acids that are created.
     */
    private void transformNucleicAcids() {
       for (NucleicAcid na : project.getNucleicAcids()) {
           List<NucleicChain> chainList = new ArrayList<>();
           for (NucleicChain nc : na.getChains()) {
               if(getBiologicalUnitTransformations(nc).contains(but)) {
                   chainList.add(nc);
               }
           }
          int count = 1;
          // Same per-matrix copying as for proteins: one nucleic acid per matrix for each input
          // nucleic acid, even when chainList is empty.
          for (MutableMatrix4 rotationAndTranslation : but.getMutableMatrixList()) {
              NucleicAcid m = new NucleicAcid(na, chainList);
              applyTransformation(rotationAndTranslation, m);
              renameMolecule(count, m);
                // remove the biological unit transformations from the new chains
                for (NucleicChain nc : m.getChains()) {
                    List<BiologicalUnitTransformation> butList = getBiologicalUnitTransformations(nc);
                    for (ProjectItemGroup pig : butList) {
                        nc.removeProjectItemGroup(pig);
                    }
                }
              output.getNucleicAcids().add(m);
              count++;
          }
       }
    }
    
/**
 * This method creates one or more new small molecules in the output project with 
 * the category set to ligand, cofactor, or water. 
 * A small molecule is included only if its chain group belongs to a chain that is
 * part of the biological unit transformation. Be aware that it is possible that the
 * biomolecule will not include hetero compounds in the output.
 */
    private void transformSmallMolecules() {
        // A small molecule is included only if its single chain group belongs to a chain tagged
        // with this transformation. Molecules with zero or several chain groups map to null, and
        // the set never holds null, so they are always left out.
        Set<ChainGroup> chainGroupList = getChainGroupsForBiologicalUnit();
        for (Molecule water : project.getWaterMolecules()) {
            if (chainGroupList.contains(getChainGroup(water))) {
                int count = 1;
                for (MutableMatrix4 rotationAndTranslation : but.getMutableMatrixList()) {
                    Molecule m = new Molecule(water);
                    applyTransformation(rotationAndTranslation, m);
                    renameMolecule(count, m);
                    // The category is set explicitly on each copy to match the list it is added
                    // to.
                    m.setCategory(Molecule.Category.WATER);
                    output.getWaterMolecules().add(m);
                    count++;
                }
            }
        }        
        for (Molecule cofactor : project.getCofactors()) {
            if (chainGroupList.contains(getChainGroup(cofactor))) {
                int count = 1;
                for (MutableMatrix4 rotationAndTranslation : but.getMutableMatrixList()) {
                    Molecule m = new Molecule(cofactor);
                    applyTransformation(rotationAndTranslation, m);
                    renameMolecule(count, m);
                    m.setCategory(Molecule.Category.COFACTOR);
                    output.getCofactors().add(m);
                    count++;
                }
            }
        }

        for (Molecule ligand : project.getLigands()) {
            if (chainGroupList.contains(getChainGroup(ligand))) {
                int count = 1;
                for (MutableMatrix4 rotationAndTranslation : but.getMutableMatrixList()) {
                    // Ligands are copied as Ligand, whereas waters and cofactors are copied as
                    // plain Molecule.
                    Ligand m = new Ligand(ligand);
                    applyTransformation(rotationAndTranslation, m);
                    renameMolecule(count, m);
                    m.setCategory(Molecule.Category.LIGAND);
                    output.getLigands().add(m);
                    count++;
                }
            }
        }        
    }

    /**
     * Appends " s1", " s2" etc. to the name if there is more than one transformation matrix.
     * @param count
     * @param m 
     */
    private void renameMolecule(int count, Molecule m) {
        // With a single matrix, names stay unchanged.
        if( but.getMutableMatrixList().size() > 1  ) {
            m.setName(m.getName() + " "+BIOMOLECULE_SUFFIX+count, false);
        }
    }

    /**
     * This method returns the chain group (hetero compound) of the proteins, nucleic acids in the project that are to 
     * be included in the biomolecule.
     * @return The set of chain groups to be included.
     */
    private Set<ChainGroup> getChainGroupsForBiologicalUnit() {
        Set<ChainGroup> chainGroupList = new HashSet<>();
        for (Protein protein : project.getProteins()) {
            for (Chain c : protein.getChains()) {
                // The null check keeps chains without exactly one chain group out of the set.
                if (getChainGroup(c)!=null && getBiologicalUnitTransformations(c).contains(but)) {
                        chainGroupList.add(getChainGroup(c));
                }
            }
        }
        for (NucleicAcid na : project.getNucleicAcids()) {
            for (NucleicChain nc : na.getChains()) {
                if (getChainGroup(nc) != null && getBiologicalUnitTransformations(nc).contains(but)) {
                    chainGroupList.add(getChainGroup(nc));
                }
            }
        }
        return chainGroupList;
    }

    /**
     * This method returns the ChainGroup of the given project item if it has exactly one.
     * @param pi PI to get chain group for.
     * @return The chain group for the pi or null.
     */
    private static ChainGroup getChainGroup(ProjectItem pi) {
        List<ChainGroup> chainGroupList = ProjectItemGroupUtils.getAllRecords(pi, ChainGroup.class);
        if (chainGroupList.size()==1) {
            return chainGroupList.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * This method calculates the new positions for the molecule based on the rotation
     * and translation entries.
     * @param rotationAndTranslation The MutableMatrix4 to use when performing the calculations.
     * @param m The molecule to modify.
     */
    private void applyTransformation(MutableMatrix4 rotationAndTranslation, Molecule m) {
        for (Atom a : m.getAtoms()) {
            // The 4x4 matrix applies rotation and translation together to each atom position of
            // the copy.
            Vector3 newPosition = MutableMatrix4.multiply(rotationAndTranslation, a.getPosition());
            a.setPosition(newPosition);
        }
    }
    
    /**
     * Returns the biological unit transformations of the project item.
     * @param pi
     * @return 
     */
    private List<BiologicalUnitTransformation> getBiologicalUnitTransformations(ProjectItem pi) {
        return ProjectItemGroupUtils.getAllRecords(pi, BiologicalUnitTransformation.class);
    }
    
    /**
     * This method returns the generated output.
     * @return the output
     */
    public Project getOutput() {
        return output;
    }
    
}
