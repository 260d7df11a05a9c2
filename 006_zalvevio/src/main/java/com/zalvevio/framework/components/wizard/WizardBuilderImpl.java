/*
 * Builds a chain of wizard step models from last to first. nextStep is the head of the chain so
 * far, and each new step is made pointing at it. A step still being configured sits in
 * currentStepBuilder until finishCurrentStep makes it the new head. Every call that reads or
 * replaces the head finishes that step first, so a step builder returned here must be fully
 * configured before the next call on this builder. Joining steps read the first steps of several
 * builders and choose one when the wizard runs.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.gui.wizard.WizardBuilder;
import com.zalvevio.api.clc.gui.wizard.WizardContentsFactory;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardStepBuilder;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * WizardBuilder builds from last to first.  That is, we continuously prepend
 * new steps.
 */
final class WizardBuilderImpl implements WizardBuilder {
    private final AlgoParameters parameters;
    /**
     * Step returned to the caller and still being configured; null when none is pending.
     */
    private WizardStepBuilderImpl currentStepBuilder;
    private final Set<String> ignoredKeys;
    /**
     * Head of the chain built so far; it starts as the step given at construction, which ends up
     * last.
     */
    private ClcWizardStepModel nextStep;

    WizardBuilderImpl(AlgoParameters parameters,
                      ClcWizardStepModel nextStep,
                      String... ignoredKeys) {
        this.parameters = parameters;
        this.nextStep = nextStep;
        // The varargs are copied into an unmodifiable set, so duplicate keys collapse and later
        // writes to the caller's array have no effect.
        this.ignoredKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(ignoredKeys)));
    }


    private WizardBuilderImpl(AlgoParameters parameters, ClcWizardStepModel nextStep, Set<String> ignoredKeys) {
        this.parameters = parameters;
        this.nextStep = nextStep;
        this.ignoredKeys = ignoredKeys;
    }

    public AlgoParameters getParameters() {
        return parameters;
    }

    public Set<String> getIgnoredKeys() {
        return ignoredKeys;
    }

    @Override
    public ClcWizardStepModel getFirstStep() {
        finishCurrentStep();
        return nextStep;
    }

    @Override
    public WizardBuilder fork() {
        // The pending step is finished before forking, so both builders start from the same head.
        // Later prepends only reassign the nextStep of the builder they are called on.
        finishCurrentStep();
        return new WizardBuilderImpl(parameters, nextStep, ignoredKeys);
    }

    public void prependVirtualJoiningStep(final Mapper<ClcObject[], WizardBuilder> branchChooserStrategy, final WizardBuilder... branchesToJoin) {
        if(branchChooserStrategy==null) {
            throw new IllegalArgumentException("branch chooser strategy cannot be null");
        }

        for(WizardBuilder branch : branchesToJoin) {
            if(branch==this) {
                throw new IllegalArgumentException("Cannot join this builder with itself");
            }
        }


        // Keyed by the builder objects, so the chooser must return one of exactly these instances.
        // Calling getFirstStep on this builder also finishes its pending step.
        final Map<WizardBuilder, ClcWizardStepModel> firstSteps= new HashMap<WizardBuilder, ClcWizardStepModel>();
        firstSteps.put(this, getFirstStep());
        for(WizardBuilder branch : branchesToJoin) {
            firstSteps.put(branch, branch.getFirstStep());
        }

        // The head becomes a hidden branching step. Its successor is picked from the selected
        // objects each time next() is called, and an unknown choice throws AssertionError.
        nextStep = new AlgoWizardStepModel(parameters, null) {
            public boolean isBranchingStep() {
                return true;
            }

            @Override
            public ClcWizardStepModel next() {
                WizardBuilder chosenBranch = branchChooserStrategy.getMappingOf(getSelectedObjects());
                if(!firstSteps.containsKey(chosenBranch)) {
                    throw new AssertionError("Branch chooser strategy selected unknown next step");
                }
                return firstSteps.get(chosenBranch);
            }

            // Cleans up the first step of every joined chain, this builder's own included.
            protected void cleanupNext() {
                for (ClcWizardStepModel nextModel : firstSteps.values()) {
                    nextModel.cleanup();

                }
            }

            @Override
            public String getUniqueStepID() {
                return null;
            }

            public String getShortDescription() {
                return null;  // no short description for invisible step
            }
        };
    }

    @Override
    public WizardStepBuilder prependJoiningStep(String stepId, String description, Source<WizardBuilder> branchChooserStrategy, WizardBuilder... branchesToJoin) {
        if(branchChooserStrategy==null) {
            throw new IllegalArgumentException("branch chooser strategy cannot be null");
        }

        for(WizardBuilder branch : branchesToJoin) {
            if(branch==this) {
                throw new IllegalArgumentException("Cannot join this builder with itself");
            }
        }


        final Map<WizardBuilder, ClcWizardStepModel> firstSteps= new HashMap<WizardBuilder, ClcWizardStepModel>();
        firstSteps.put(this, getFirstStep());
        for(WizardBuilder branch : branchesToJoin) {
            firstSteps.put(branch, branch.getFirstStep());
        }

        // Unlike the virtual join, this leaves a visible pending step whose branch is taken from
        // the Source each time getNextStep runs.
        currentStepBuilder = new WizardStepBuilderImpl(parameters, ignoredKeys, new ClcWizardStepModel.NextStepProvider() {
            @Override
            public ClcWizardStepModel getNextStep() {
                WizardBuilder chosenBranch = branchChooserStrategy.get();
                if(!firstSteps.containsKey(chosenBranch)) {
                    throw new AssertionError("Branch chooser strategy selected unknown next step");
                }
                return firstSteps.get(chosenBranch);
            }
        }, stepId, description);
        return currentStepBuilder;
    }

    @Override
    public void prependPreBuiltStep(ClcWizardStepModel prebuiltStep) {
        // The pending step is finished and then replaced as head. prebuiltStep is not linked to
        // the old head here, so it keeps the successor it was built with.
        finishCurrentStep();
        this.nextStep = prebuiltStep;

    }

    @Override
    public WizardStepBuilder prependStep(String stepId,
                                         String description) {
        finishCurrentStep();
        currentStepBuilder = new WizardStepBuilderImpl(parameters, ignoredKeys, new ClcWizardStepModel.NextStepProvider() {
            // Captures the head at this moment, so steps prepended later do not change this step's
            // successor.
            private final ClcWizardStepModel next = nextStep;

            @Override
            public ClcWizardStepModel getNextStep() {
                return next;
            }
        }, stepId, description);
        return currentStepBuilder;
    }

    @Override
    public void prepend(WizardPrepender prepender, WizardContentsFactory wcf) {
        prepender.prepend(this, wcf);
    }

    /**
     * Makes the pending step the new head and clears it; a no-op when nothing is pending.
     */
    private void finishCurrentStep() {
        if(currentStepBuilder==null) {
            return;
        }
        nextStep = currentStepBuilder.finish();
        currentStepBuilder= null;
    }
}
