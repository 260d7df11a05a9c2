package com.zalvevio.client.thin.model.command.query;

public class CommandQuery implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object commandParameterType;
    private java.lang.Object commandReferenceType;
    private com.zalvevio.client.thin.model.qualification.QualificationClassification qualificationThresHold;
    private boolean includeCommandQueryResultDiscarded;
    private boolean includeCommandReferencesInResult;

    public CommandQuery() {
    }

    public java.lang.Object getCommandParameterType() {
        return commandParameterType;
    }

    public java.lang.Object getCommandReferenceType() {
        return commandReferenceType;
    }

    public com.zalvevio.client.thin.model.qualification.QualificationClassification getQualificationThresHold() {
        return qualificationThresHold;
    }

    public boolean isIncludeCommandQueryResultDiscarded() {
        return includeCommandQueryResultDiscarded;
    }

    public boolean isIncludeCommandReferencesInResult() {
        return includeCommandReferencesInResult;
    }
}
