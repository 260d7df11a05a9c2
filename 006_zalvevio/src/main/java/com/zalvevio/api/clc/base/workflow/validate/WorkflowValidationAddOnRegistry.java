/*
 * Process-wide static registry holding two sets of add-ons: whole-workflow validators and
 * connection validators. Registering and deregistering go by the add-ons' equals and hashCode, so
 * adding an equal add-on twice keeps one entry, and removing an absent one does nothing.
 */
package com.zalvevio.api.clc.base.workflow.validate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class WorkflowValidationAddOnRegistry {

    private static final Collection<WorkflowValidationAddOn> VALIDATION_ADD_ONS = new HashSet<>();
    private static final Collection<WorkflowConnectionValidationAddOn> CONNECTION_VALIDATION_ADD_ONS = new HashSet<>();

    public static void registerValidationAddOn(WorkflowValidationAddOn validationAddOn) {
        VALIDATION_ADD_ONS.add(validationAddOn);
    }

    public static void deregisterValidationAddOn(WorkflowValidationAddOn validationAddOn) {
        VALIDATION_ADD_ONS.remove(validationAddOn);
    }

    public static Collection<WorkflowValidationAddOn> getValidationAddOns() {
        // Returns a read-only view, not a copy: later registrations show up in it, and attempts to
        // modify it throw UnsupportedOperationException.
        return Collections.unmodifiableCollection(VALIDATION_ADD_ONS);
    }

    public static void registerConnectionValidationAddOn(WorkflowConnectionValidationAddOn connectionValidationAddOn) {
        CONNECTION_VALIDATION_ADD_ONS.add(connectionValidationAddOn);
    }

    public static void deregisterConnectionValidationAddOn(WorkflowConnectionValidationAddOn validationAddOn) {
        CONNECTION_VALIDATION_ADD_ONS.remove(validationAddOn);
    }

    public static Collection<WorkflowConnectionValidationAddOn> getConnectionValidationAddOns() {
        return Collections.unmodifiableCollection(CONNECTION_VALIDATION_ADD_ONS);
    }
}
