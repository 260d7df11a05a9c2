package com.zalvevio.api.clc.datatypes.referencedata;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.Objects;

/**
 * One element of a version of an online reference data set: the reference data, in the version
 * given, that fills a role of the set. Read from the set's yaml description.
 */
@ClcObfuscationExclude
public class OnlineReferenceDataElement {

	/**
	 * Every field stays null until set, and equals and hashCode accept null fields.
	 */
	private String role;
	private String reference_id;
	private String version;

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getReference_id() {
		return reference_id;
	}

	public void setReference_id(String reference_id) {
		this.reference_id = reference_id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		return Objects.hash(role, reference_id, version);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OnlineReferenceDataElement other = (OnlineReferenceDataElement) obj;
		return Objects.equals(role, other.role) && Objects.equals(reference_id, other.reference_id)
				&& Objects.equals(version, other.version);
	}

	@Override
	public String toString() {
		return "OnlineReferenceDataElement [role=" + role + ", reference_id=" + reference_id + ", version=" + version + "]";
	}
}
