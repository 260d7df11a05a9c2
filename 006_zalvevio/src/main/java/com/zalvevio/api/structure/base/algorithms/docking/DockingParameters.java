/*
 * Declares the settings for docking ligands against a Molecule Project that holds a Binding Site
 * Setup. The fields group them as binding site, simulation and output settings, and the seed keys
 * sit in the hidden group. The constructor picks a subset of keys for each DockingMode and stores
 * it in a KeyContainer. That subset alone drives resetting, key listing and history recording.
 * validateInner checks that the selected object is a Project with a Binding Site Setup and at
 * least one protein.
 */
package com.zalvevio.api.structure.base.algorithms.docking;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.LongKey;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.structure.base.datatypes.Project;

import java.util.Collection;
import java.util.Set;

public class DockingParameters extends AlgoParametersInterpreter {

    public static final String ID = "DockingParameters";
    private final KeyContainer keys;
    private final ParameterGroup topGroup = ParameterGroup.topLevel("DockingParameters", "Parameters");
    private final ParameterGroup moleculeProjectGroup = ParameterGroup.childOf(topGroup, "Binding site");
    private final ParameterGroup dockingSimulationGroup = ParameterGroup.childOf(topGroup, "Docking simulation settings");
    private final ParameterGroup outputGroup = ParameterGroup.childOf(topGroup, "Output settings");

    /**
     * Works together with useRandomSeed: both are in every mode's container, but
     * enrichHistoryEntry records them only when useRandomSeed is true.
     */
    public final LongKey randomSeed = Keys.newLongKey(this, "randomSeed")
            .withOptionKey("random-seed")
            .labelled("Seed used for random number generator")
            .describedAs("Seed used for random number generator")
            .defaultsTo(0l)
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    public final BooleanKey useRandomSeed = Keys.newBooleanKey(this, "useRandomSeed")
            .withOptionKey("use-random-seed")
            .labelled("Seed random number generator with seed from 'randomSeed' parameter")
            .describedAs("Seed random number generator with seed from 'randomSeed' parameter.")
            .defaultsTo(false)
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    public final IntegerKey runIterations = Keys.newIntegerKey(this, "runIterations")
            .withOptionKey("run-iterations")
            .labelled("Number of iterations for each docking run")
            .describedAs("Increasing the number will increase the chance of finding the best scoring binding mode, at the cost of increased computational time.")
            .inGroup(ParameterGroup.HIDDEN)
            .done();

    /**
     * Exactly one object may be chosen and the default is null, so a fresh instance fails
     * validation with a missing-parameter message until a project is selected.
     */
    public final ClcObjectKey moleculeProject = Keys.newClcObjectKey(this, "moleculeProject")
            .withOptionKey("molecule-project")
            .labelled("Molecule Project")
            .describedAs("Molecule Project containing the Binding Site Setup.")
            .allowedType(Project.class)
            .allowedTypesDescription("Molecule Project")
            .withMultiplicity(1, 1)
            .defaultsToNull()
            .inGroup(moleculeProjectGroup)
            .done();

    /**
     * Accepted range is 1 to 100000, default 100.
     */
    public final IntegerKey totalIterations = Keys.newIntegerKey(this, "totalIterations")
            .withOptionKey("total-iterations")
            .labelled("Number of iterations for each ligand")
            .describedAs("Increasing the number will increase the chance of finding the best scoring binding mode, at the cost of increased computational time.")
            .minMax(1, 100000)
            .defaultsTo(100)
            .inGroup(dockingSimulationGroup)
            .done();

    public final BooleanKey rigidDocking = Keys.newBooleanKey(this, "rigidDocking")
            .withOptionKey("rigid-docking")
            .labelled("Keep ligand conformation rigid during docking")
            .describedAs("Use this option if different conformations of the ligands have been pre-generated, and are included in the Molecule Table.")
            .defaultsTo(false)
            .inGroup(dockingSimulationGroup)
            .done();

    public final BooleanKey calculateRmsd = Keys.newBooleanKey(this, "calculateRmsd")
            .withOptionKey("calculate-rmsd")
            .labelled("Calculate RMSDs between input structure and results")
            .describedAs("Use this option to test if the binding mode of a co-crystallized ligand can be reproduced with low RMSD.")
            .defaultsTo(false)
            .inGroup(outputGroup)
            .done();

    public final BooleanKey includeMoleculeProject = Keys.newBooleanKey(this, "includeMoleculeProject")
            .withOptionKey("include-molecule-project")
            .labelled("Embed the Molecule Project in the Docking Results Table")
            .describedAs("Use this option to keep a copy of the Binding Site Setup together with the results.")
            .defaultsTo(false)
            .inGroup(outputGroup)
            .done();

    /**
     * Range 1 to 100, default 10; by its description, with the default a screen of 1000 ligands
     * keeps only the 100 top ranked in the results table. Only the screening mode puts this key in
     * its container.
     */
    public final IntegerKey keepPercentage = Keys.newIntegerKey(this, "keepPercentage")
            .withOptionKey("keep-percentage")
            .labelled("Percentage of top ranked docking results to keep")
            .describedAs("If less than 100, the lowest ranked ligands will be discarded from the Docking Results Table. This will reduce the size of the output significantly when doing large-scale virtual screenings.")
            .minMax(1, 100)
            .defaultsTo(10)
            .inGroup(outputGroup)
            .done();

    /**
     * Range 1 to 100, default 1, so by default one result is returned per ligand.
     */
    public final IntegerKey numberOfPosesReturned = Keys.newIntegerKey(this, "numberOfPosesReturned")
            .withOptionKey("number-poses-returned")
            .labelled("Number of docking results returned for each ligand")
            .describedAs("As binding mode scoring is not perfect, it can be relevant to inspect more than just the best scoring result.")
            .minMax(1, 100)
            .defaultsTo(1)
            .inGroup(outputGroup)
            .done();


    /**
     * The mode fixes which keys this instance exposes for its whole life. Any value other than
     * SCREENING or ADVANCED, including null, falls to the last branch, because the checks use ==.
     */
    public DockingParameters(AlgoParameters algoParameters, DockingAlgoFacade.DockingMode dockingMode) {
        super(algoParameters);
        if (dockingMode == DockingAlgoFacade.DockingMode.SCREENING) {
            // Screening includes keepPercentage and rigidDocking but leaves out calculateRmsd.
            this.keys = new KeyContainer(moleculeProject, totalIterations, rigidDocking, keepPercentage, numberOfPosesReturned, includeMoleculeProject, randomSeed, useRandomSeed);
        } else if (dockingMode == DockingAlgoFacade.DockingMode.ADVANCED) {
            // Advanced mode includes rigidDocking and calculateRmsd but leaves out keepPercentage.
            this.keys = new KeyContainer(moleculeProject, totalIterations, rigidDocking, numberOfPosesReturned, calculateRmsd, includeMoleculeProject, randomSeed, useRandomSeed);
        } else {
            // The remaining mode leaves out rigidDocking, keepPercentage and
            // numberOfPosesReturned, so those keys are neither reset nor listed nor recorded here.
            this.keys = new KeyContainer(moleculeProject, totalIterations, calculateRmsd, includeMoleculeProject, randomSeed, useRandomSeed);
        }
    }

    @Override
    public void setToDefault() {
        // Only the keys chosen for the current mode go back to their defaults; keys left out keep
        // whatever value they hold.
        this.keys.setToDefault();
    }


    public String getClassKey() {
        return ID;
    }

    public Set<String> getKeys() {
        // The returned names differ by mode; for example, keepPercentage appears only in screening
        // mode.
        return this.keys.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return this.keys.getKeys();
    }

    public void enrichHistoryEntry(HistoryEntry entry) {
        // Both seed keys are in every mode's container, so this check applies to all modes.
        if (this.useRandomSeed.get()) {
            this.keys.enrichHistoryEntry(entry);
        } else {
            // The seed keys are only recorded when a fixed seed is in use
            for (Key<?> k : this.keys.getKeys()) {
                // The names are matched case-insensitively against the names passed to the key
                // builders above, so renaming either seed key also requires changing this filter,
                // or the seed keys would be recorded again.
                if (!k.getKey().equalsIgnoreCase("randomSeed") && !k.getKey().equalsIgnoreCase("useRandomSeed")) {
                    // Each remaining key records itself, which gives the same result as the
                    // container call minus the two seed keys.
                    k.enrichHistoryEntry(entry);
                }
            }
        }
    }

    @Override
    public void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
        // An empty selection posts a missing parameter and skips the project checks, because there
        // is nothing to inspect.
        if (this.moleculeProject.getClcObjects(applicationContext).isEmpty()) {
            validatorHandler.postMissingParameter(this.moleculeProject);
        } else {
            // Only the first object is examined, which matches the one-to-one multiplicity of the
            // key.
            final ClcObject clcObject = this.moleculeProject.getClcObjects(applicationContext).get(0);
            // The pattern binds targetProject only when the object really is a Project; anything
            // else goes to the last branch.
            if (clcObject instanceof Project targetProject) {
                // This check and the protein check run independently, so a project lacking both a
                // Binding Site Setup and proteins gets two separate messages.
                if (!targetProject.hasBindingSiteSetup()) {
                    validatorHandler.postInvalidParameter("Molecule Project '" + targetProject.getName() + "' does not contain a Binding Site Setup (required for docking)", this.moleculeProject);
                }
                if (targetProject.getProteins().isEmpty()) {
                    validatorHandler.postInvalidParameter("Molecule Project '" + targetProject.getName() + "' does not contain any proteins (required for docking)", this.moleculeProject);
                }
            } else {
                // Reported against the same key, so the user sees the error next to the Molecule
                // Project setting.
                validatorHandler.postInvalidParameter("'" + clcObject.getName() + "' is not a valid Molecule Project", this.moleculeProject);
            }
        }
    }
}
