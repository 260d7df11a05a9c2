/*
 * Collects wizard constraints in two lists. On the first iteration it merges them into one
 * read-only list, in which each override replaces the constraints it covers.
 */
package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.gui.wizard.WizardConstraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ConstraintList implements Iterable<WizardConstraint>{
    private final List<WizardConstraint> added = new ArrayList<WizardConstraint>();
    private final List<WizardConstraint> overrides = new ArrayList<WizardConstraint>();
    private List<WizardConstraint> resolved = null;
    
    void add(WizardConstraint c) {
        this.added.add(c);
    }
    
    void addOverride(WizardConstraint c) {
        this.overrides.add(c);
    }

    public Iterator<WizardConstraint> iterator() {
        resolve();
        return resolved.iterator();
    }
    
    private void resolve() {
        // Computed once and cached, so constraints added after the first iteration are not seen.
        if (resolved == null) {
            List<WizardConstraint> temp = new ArrayList<WizardConstraint>(added);
            for(WizardConstraint c : overrides) {
                Set<String> keys = c.getParameterKeys();
                Iterator<WizardConstraint> it = temp.iterator();
                while (it.hasNext()) {
                    WizardConstraint x = it.next();
                    // A constraint is dropped when all of its keys are among the override's keys,
                    // and one with no keys is dropped by any override. Example: added A{x},
                    // B{x,y}, C{z} with override O{x,y} resolves to [C, O].
                    if (keys.containsAll(x.getParameterKeys())) {
                        it.remove();
                    }
                }
                temp.add(c);
            }
            resolved = Collections.unmodifiableList(temp);
        }
    }

}
