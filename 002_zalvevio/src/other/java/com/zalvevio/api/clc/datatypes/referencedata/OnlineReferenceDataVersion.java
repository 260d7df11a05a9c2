/*
 * Mutable bean for one published version of an online reference data entry, holding its version
 * string, its reference and group ids, and its list of OnlineReferenceDataFile entries, all null
 * until set.
 */
package com.zalvevio.api.clc.datatypes.referencedata;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.List;

@ClcObfuscationExclude
public class OnlineReferenceDataVersion {

	
	private String version;
	private List<OnlineReferenceDataFile> files;
	private String reference_id;
	private String group_id;
	
	public List<OnlineReferenceDataFile> getFiles() {
		return files;
	}
	public String getVersion() {
		return version;
	}
	public String getReference_id() {
		return reference_id;
	}
	
	public String getGroup_id() {
		return group_id;
	}
	public void setFiles(List<OnlineReferenceDataFile> files) {
		this.files = files;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setReference_id(String reference_id) {
		this.reference_id = reference_id;
	}
	
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	/**
	 * Prints version, files and reference_id; group_id is not included.
	 */
	@Override
	public String toString() {
		return "OnlineReferenceDataVersion [version=" + version + ", files=" + files + ", reference_id="
				+ reference_id + "]";
	}
	

}
