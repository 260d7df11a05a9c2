package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

/**
 * Makes the wizard in which a bug report is written, in place of the default
 * {@link BugSubmitWizardModel}. Set with {@link BugSubmitter#setBugSubmitWizardFactory(BugSubmitWizardFactory)}.
 */
public interface BugSubmitWizardFactory {

    /**
     * @param manager the current workbench
     * @param helpPropertyId the help ID of the wizard, may be null
     * @param throwables the errors the report is about
     */
    BugSubmitWizardModel createBugSubmitWizard(WorkbenchManager manager, String helpPropertyId, List<? extends Throwable> throwables);
}
