/*
 * Identifies a sample by report id and report name, plus a settable sample name, and optionally
 * holds the report itself. Its toString text doubles as a report table row identifier, and the
 * row-identifier constructor parses that same text back. An identifier can therefore round-trip
 * through a table row, losing only the report. Equality and hashing use id and name alone, so
 * copies made with another sample name still match as map keys.
 */
package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Use when the row-identifier has to link back to the original report and sample name
 * f.inst. in combine project samples tables into table of samples.
 */
public final class SampleIdentifier implements Serializable {

	private static final long serialVersionUID = -6370707059320047190L;
	public static final ReportTableColumnIdentifier SAMPLE = new ReportTableColumnIdentifier("qiagen.sample");
	/**
	 * Matches the toString layout; for example, 'id=7, name=Run, sampleName=S1' gives id 7, name
	 * Run and sampleName S1.
	 */
	private static final Pattern PATTERN = Pattern.compile("id=(.*), name=(.*), sampleName=(.*)");

    private final String id;
    private final String name; // not sampleName
    private String sampleName;
    /**
     * Transient, so a deserialized identifier has a null report.
     */
    private transient final Report report;  // not always available - or needed, so do not serialize

    private SampleIdentifier(String id, String name, Report report) {
    	this.id = id;
    	this.name = name;
    	// The sample name starts equal to the report name until setSampleName changes it.
    	this.sampleName = name;
    	this.report = report;
    }

    public SampleIdentifier(String id, String name) {
        this(id, name, null);
    }

    public SampleIdentifier(Report report) {
        this(report.getId(), report.getName(), report);
    }

    /** ctor for a row-identifier with deterministic pattern */
    public SampleIdentifier(ReportTableRowIdentifier rowIdentifier) {
        Matcher m = PATTERN.matcher(rowIdentifier.getAsString());
        if(m.matches()) {
        	// toString writes 'null' for a null id, so that text parses back to an all-null
        	// identifier, which isValidId rejects; a non-matching string ends the same way.
        	if(m.group(1).equals("null")) {
        		this.id = null;
        		this.name = null;
        		this.sampleName = null;
        	} else {
        		this.id = m.group(1);
        		this.name = m.group(2);
        		this.sampleName = m.group(3);
        	}
        } else {
        	this.id = null;
        	this.name = null;
        	this.sampleName = null;
        }
        this.report = null;
    }

    public ReportTableRowIdentifier toRowIdentifier() {
        return new ReportTableRowIdentifier(this.toString());
    }

    /**
     * @return the report, might be null if not constructed from a report
     */
    public Report getReport() {
        return report;
    }

    public String getSampleName() {
        return sampleName;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * set the most used {@code sampleName}.
     * @param aString the sample name
     */
    public void setSampleName(String aString) {
        this.sampleName = aString;
    }

    /**
     * @return a copy with the same id, name and report, and the given sample name
     */
    public SampleIdentifier withSampleName(String aSampleName) {
        // The private constructor resets sampleName to name, so the new sample name is set
        // afterwards; the copy still equals the original because equality ignores the sample name.
        SampleIdentifier copy = new SampleIdentifier(this.id, this.name, this.report);
        copy.setSampleName(aSampleName);
        return copy;
    }

    public static List<SampleIdentifier> withSampleName(List<? extends SampleIdentifier> identifiers, String aSampleName) {
        List<SampleIdentifier> result = new ArrayList<>(identifiers.size());
        for (SampleIdentifier identifier : identifiers) {
            result.add(identifier.withSampleName(aSampleName));
        }
        return result;
    }

    /**
     * All three parts must be set, so identifiers parsed from 'id=null' or from unmatched text
     * fail here.
     */
    public boolean isValidId() {
        return this.id != null && this.name != null && this.sampleName != null;
    }

    public String toString() {
    	return "id="+ this.getId() + ", name=" + this.getName() + ", sampleName=" + this.getSampleName();
    }

    /**
     * Uses only id and name, matching equals, so calling setSampleName never changes an
     * identifier's hash while it sits in a hash map.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SampleIdentifier other = (SampleIdentifier) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

}
