/*
 * A QualificationReport that also holds child reports. A child can be any QualificationReport
 * subtype, including another master, so reports can nest to any depth. The child list starts
 * empty.
 */
package com.zalvevio.client.thin.model.qualification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QualificationReportMaster extends QualificationReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<QualificationReport> childQualificationReports = new ArrayList<>();

    public QualificationReportMaster() {
    }

    public List<QualificationReport> getChildQualificationReports() {
        return childQualificationReports;
    }

    public void setChildQualificationReports(List<QualificationReport> childQualificationReports) {
        this.childQualificationReports = childQualificationReports;
    }
}
