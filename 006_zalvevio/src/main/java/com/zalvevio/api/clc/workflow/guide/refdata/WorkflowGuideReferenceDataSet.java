/*
 * Names a reference data set together with an optional version, where a null version means the
 * newest one; newest and versioned are the only ways to build it.
 */
package com.zalvevio.api.clc.workflow.guide.refdata;

public class WorkflowGuideReferenceDataSet {

	private final String name;
	private final String version;

	private WorkflowGuideReferenceDataSet(String name, String version) {
		if (name == null)
			throw new IllegalArgumentException("The name of the reference data set cannot be null");
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Unlike toString, omits the suffix when unversioned: newest("genome") gives "genome" here but
	 * "genome (newest)" from toString.
	 */
	public String getFullName() {
		if(version != null) {
			return name + " (" + version + ")";
		} else {
			return name;
		}
	}

	@Override
	public String toString() {
		return name + " (" + (version == null ? "newest" : version) + ")";
	}

	public static WorkflowGuideReferenceDataSet versioned(String name, String version) {
		return new WorkflowGuideReferenceDataSet(name, version);
	}

	public static WorkflowGuideReferenceDataSet newest(String name) {
		return new WorkflowGuideReferenceDataSet(name, null);
	}

}
