package com.zalvevio.client.thin.model.qualification;

public enum QualificationClassification {
    LEVEL_00_DISQUALIFIED, LEVEL_02_QUALIFIES_COMMANDS, LEVEL_03_QUALIFIES_PARAMETER_PRESENCE, LEVEL_04_QUALIFIES_PARAMETER_COMPLETENESS, LEVEL_06_QUALIFIES_EXECUTION, LEVEL_05_QUALIFIES_SOURCE_AND_DESTINATION, LEVEL_01_QUALIFIES_MODEL;

    private java.lang.String defaultNonExecutionQualificationExplanation;

    public java.lang.String getDefaultNonExecutionQualificationExplanation() {
        return defaultNonExecutionQualificationExplanation;
    }
}
