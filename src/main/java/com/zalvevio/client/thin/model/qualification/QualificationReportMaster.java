package com.zalvevio.client.thin.model.qualification;

public class QualificationReportMaster extends com.zalvevio.client.thin.model.qualification.QualificationReport implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object childQualificationReports;
    private com.zalvevio.client.thin.model.qualification.QualificationClassification executionQualification;

    public QualificationReportMaster() {
    }

    public java.lang.Object getChildQualificationReports() {
        return childQualificationReports;
    }

    public void setExecutionQualification(com.zalvevio.client.thin.model.qualification.QualificationClassification arg0) {
        this.executionQualification = arg0;
    }
}
