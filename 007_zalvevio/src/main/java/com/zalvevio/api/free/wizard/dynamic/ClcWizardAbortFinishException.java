package com.zalvevio.api.free.wizard.dynamic;

/**
 * Thrown to abort the finish of the wizard.
 *
 */
public class ClcWizardAbortFinishException extends RuntimeException {

    /**
     * Unchecked; the dialog's finish action catches it and keeps the dialog open.
     */
    private static final long serialVersionUID = 1L;
}
