/*
 * Holds the filter settings of a command query as a bean that both Java serialization and GWT RPC
 * can carry. Callers build it with the no-argument constructor, which the serializers also need,
 * and then fill it through setters. The getters hand back the stored values unchanged. Both flags
 * start false, so a fresh query asks for neither discarded entries nor command references in the
 * result.
 */
package com.zalvevio.client.thin.model.command.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.qualification.QualificationClassification;

import java.io.Serializable;

public class CommandQuery implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as Object, so the shown code puts no limit on the kind of value stored here; it
     * stays null until set.
     */
    private Object commandParameterType;
    private Object commandReferenceType;
    /**
     * Null until a caller sets it; nothing in this class supplies a default threshold.
     */
    private QualificationClassification qualificationThresHold;
    private boolean includeCommandQueryResultDiscarded;
    private boolean includeCommandReferencesInResult;

    public CommandQuery() {
    }

    public Object getCommandParameterType() {
        return commandParameterType;
    }

    public Object getCommandReferenceType() {
        return commandReferenceType;
    }

    public QualificationClassification getQualificationThresHold() {
        return qualificationThresHold;
    }

    public boolean isIncludeCommandQueryResultDiscarded() {
        return includeCommandQueryResultDiscarded;
    }

    public boolean isIncludeCommandReferencesInResult() {
        return includeCommandReferencesInResult;
    }

    public void setCommandParameterType(Object commandParameterType) {
        this.commandParameterType = commandParameterType;
    }

    public void setCommandReferenceType(Object commandReferenceType) {
        this.commandReferenceType = commandReferenceType;
    }

    public void setIncludeCommandQueryResultDiscarded(boolean includeCommandQueryResultDiscarded) {
        this.includeCommandQueryResultDiscarded = includeCommandQueryResultDiscarded;
    }

    public void setIncludeCommandReferencesInResult(boolean includeCommandReferencesInResult) {
        this.includeCommandReferencesInResult = includeCommandReferencesInResult;
    }

    public void setQualificationThresHold(QualificationClassification qualificationThresHold) {
        this.qualificationThresHold = qualificationThresHold;
    }
}
