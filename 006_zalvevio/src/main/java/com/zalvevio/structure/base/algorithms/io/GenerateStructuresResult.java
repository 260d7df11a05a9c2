/*
 * Holds the outcome of one GenerateStructuresTask. It carries the Project that received generated
 * molecules, a warning text (empty when no warning was taken) and the number of molecules skipped
 * because of issues.
 */
package com.zalvevio.structure.base.algorithms.io;

import com.zalvevio.api.structure.base.datatypes.Project;

public class GenerateStructuresResult {
    private final Project project;
    private final String warnings;
    private final int skippedMoleculesWithIssues;

    public GenerateStructuresResult(Project project, String warnings, int skippedMoleculesWithIssues) {
        this.project = project;
        this.warnings = warnings;
        this.skippedMoleculesWithIssues = skippedMoleculesWithIssues;
    }

    public Project getProject() {
        return project;
    }

    public String getWarnings() {
        return warnings;
    }

    public int getSkippedMoleculesWithIssuesCount() {
        return skippedMoleculesWithIssues;
    }

}
