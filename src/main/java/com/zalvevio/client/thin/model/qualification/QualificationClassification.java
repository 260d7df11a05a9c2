/*
 * Each level stores a fixed explanation string, set when the enum is created and read through the
 * getter. The text cannot change at runtime.
 */
package com.zalvevio.client.thin.model.qualification;

/**
 * How far a command qualified for execution; the levels are in ascending order, so a higher
 * ordinal means the command got further.
 */
public enum QualificationClassification {
    LEVEL_00_DISQUALIFIED("The command is disqualified."),
    LEVEL_01_QUALIFIES_MODEL("The command qualifies as to the data model only."),
    LEVEL_02_QUALIFIES_COMMANDS("The command qualifies as to the commands only."),
    LEVEL_03_QUALIFIES_PARAMETER_PRESENCE("The command qualifies as to the presence of its parameters only."),
    LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS("The command qualifies as to the completeness of its parameters only."),
    LEVEL_05_QUALIFIES_SOURCE_AND_DESTINATION("The command qualifies as to its source and destination only."),
    /**
     * Comparing levels by ordinal or compareTo depends on this declaration order, so a new level
     * must go in its ordered place, and each later ordinal moves up by one. For example, inserting
     * a level after LEVEL_02 makes LEVEL_03 ordinal 4.
     */
    LEVEL_06_QUALIFIES_EXECUTION("");

    private final String defaultNonExecutionQualificationExplanation;

    private QualificationClassification(String defaultNonExecutionQualificationExplanation) {
        this.defaultNonExecutionQualificationExplanation = defaultNonExecutionQualificationExplanation;
    }

    public String getDefaultNonExecutionQualificationExplanation() {
        return defaultNonExecutionQualificationExplanation;
    }
}
