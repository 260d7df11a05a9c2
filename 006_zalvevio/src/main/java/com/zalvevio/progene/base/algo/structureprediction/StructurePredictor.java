package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.structure.base.datatypes.Chain;
import com.zalvevio.api.structure.base.datatypes.MoleculeAtom;
import com.zalvevio.api.structure.base.datatypes.Project;
import com.zalvevio.structure.base.rotamerlibrary.SideChainAdder;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for predicting the structure of a mutation in a protein.
 * <p>
 * The first step is to create a StructurePredictor object together with a Project with initial structure.
 * This must be a Project that contains a protein chain.
 * <p>
 * The next step is to call the StructurePredictor.addChainPrediction() method to add one or more data sets
 * that contain information about the mutation.
 * <p>
 * The next step is to call the StructurePredictor.modelStructure() to do the actual modeling of the mutation.
 * <p>
 * In summary:
 * <p>
 * <code>
 * StructurePredictor sp = new StructurePredictor(Project);<br>
 * sp.addChainPrediction("Variant", refSequence, chain, proteinChainChanges);<br>
 * sp.setInteractingAtoms(mols);
 * sp.modelStructure();
 * </code>
 * <p>
 * See also the StructurePredictorChain class for configuration options.
 */
public final class StructurePredictor {

    /**
     * The name of the reference model.
     */
    public static final String MODEL_NAME = "Reference";
    /**
     * The name of the variant.
     */
    public static final String VARIANT_NAME = "Variant";
    /**
     * The current project that we operate on.
     */
    private final Project initialProject;
    /**
     * List of current chain predictions.
     */
    private final List<StructurePredictorChain> spcList = new ArrayList<>();
    /**
     * Atoms gathered over all setInteractingAtoms calls; the list is never cleared.
     */
    private final List<MoleculeAtom> interactingMolecules = new ArrayList<>();

    /**
     * The constructor.
     *
     * @param initialProject The project that contains all source structure information.
     *                     This will be *modified* to fit the variant.
     */
    public StructurePredictor(Project initialProject) {
        this.initialProject = initialProject;
    }

    /**
     * Adds a chain and atom prediction to this object. Can be invoked multiple time to allow for modeling of multiple chains in a single project.
     *
     * @param queryName            The sequence name for the modelled variant.
     * @param referenceSequence    The sequence that the current prediction is based upon.
     * @param chain                The Chain that we match.
     * @param proteinChainChanges  Describes how to modify the query sequence to reach the reference.
     * @throws StructurePredictorException If the data sets did not match.
     */
    public void addChainPrediction(String queryName, String referenceSequence, Chain chain, ProteinChainChanges proteinChainChanges) throws StructurePredictorException {
        // If the StructurePredictorChain constructor throws, nothing is added.
        spcList.add(new StructurePredictorChain(initialProject, queryName, referenceSequence, chain, proteinChainChanges));
    }

    /**
     * Appends the new atoms, then gives the whole accumulated list to every chain predictor added
     * so far. Chains added later only get it on the next call, but modelStructure passes it to the
     * SideChainAdder either way.
     */
    public void setInteractingAtoms(List<MoleculeAtom> atomsToAvoid) {
        interactingMolecules.addAll(atomsToAvoid);
        for (StructurePredictorChain spc : spcList) {
            spc.setUpInteractingAtoms(interactingMolecules);
        }
    }

    /**
     * Models the predicted variants.
     * This must have been preceded by one or more addChainPrediction.
     * It is possible to add multiple models for multiple protein chains.
     *
     * @return Returns the modified initial project.
     * @throws StructurePredictorException If the modeling was not possible with the current position data.
     */
    public Project modelStructure() throws StructurePredictorException {
        // One SideChainAdder is shared by all chains, so mutateAll models them together. Every
        // chain must be set up before mutateAll and closed down after it.
        SideChainAdder sca = new SideChainAdder(true);
        for (StructurePredictorChain spc : spcList) {
            spc.setUpModeling(sca);
        }
        sca.setUpInteractingAtoms(interactingMolecules);
        sca.mutateAll();
        for (StructurePredictorChain spc : spcList) {
            spc.closeDownModeling();
        }
        // The same Project passed to the constructor, now modified in place.
        return initialProject;
    }

    /**
     * Returns the first predictor whose original chain equals the argument, or null.
     */
    public StructurePredictorChain getChainPredictor(Chain chain) {
        for (StructurePredictorChain spc : spcList) {
            if (spc.getOriginalChain().equals(chain)) {
                return spc;
            }
        }
        return null;
    }

    /**
     * Returns the internal list itself, so changes to it affect modelStructure.
     */
    public List<StructurePredictorChain> getChainPredictors() {
        return spcList;
    }
}
