/*
 * Holds plain constraints and override constraints and merges them once, on first iteration. Each
 * override drops every earlier entry whose parameter keys it fully covers.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardConstraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stores WizardConstraints.  Constraints whose keys are all covered by an override are pruned.
 */
class WizardConstraintRegistry implements Iterable<WizardConstraint> {
    private final List<WizardConstraint> constraints;
    private final List<WizardConstraint> overrideConstraints;
    private List<WizardConstraint> prunedConstraints;

    WizardConstraintRegistry() {
        constraints = new ArrayList<WizardConstraint>();
        overrideConstraints = new ArrayList<WizardConstraint>();
    }

    void add(WizardConstraint constraint) {
        constraints.add(constraint);
    }

    void addOverride(WizardConstraint constraint) {
        overrideConstraints.add(constraint);
    }

    @Override
    public Iterator<WizardConstraint> iterator() {
        // The merged list is built on the first call and then cached, so constraints added after
        // that are not seen by later iterators.
        pruneConstraints();
        return prunedConstraints.iterator();
    }

    private void pruneConstraints() {
        if(prunedConstraints==null) {
            // Overrides are applied in order, and each one is appended after pruning. So a later
            // override can also remove an earlier override whose keys it covers. Example:
            // constraints with keys {a}, {a,b} and {c}, then an override on {a,b}, give [{c},
            // override]. A constraint with no keys is removed by any override.
            List<WizardConstraint> newList = new ArrayList<WizardConstraint>(constraints);
            for (WizardConstraint override : overrideConstraints) {
                Set<String> overrideKeys = override.getParameterKeys();

                Iterator<WizardConstraint> iterator = newList.iterator();
                while (iterator.hasNext()) {
                    WizardConstraint constraint = iterator.next();
                    Set<String> constraintKeys = constraint.getParameterKeys();
                    if (overrideKeys.containsAll(constraintKeys)) {
                        iterator.remove();
                    }
                }
                newList.add(override);

            }
            prunedConstraints = Collections.unmodifiableList(newList);
        }
    }

}
