/*
 * Describes a report item type by an id, a name and an optional description, none of which change
 * once set. Identity rests on the id alone. equals accepts any SampleReportItemType with the same
 * id, and hashCode uses only the id. writeReplace and REPLACER carry all three fields through a
 * SampleReportTypeValue.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.samplereport.SampleReportTypeValue;

import java.io.ObjectStreamException;

final class SampleReportItemTypeImpl implements SampleReportItemType, Replaceable {

	private final String id;
	private final String name;
	private final String description;

	/**
	 * id and name must be non-null, while description may be null.
	 */
	SampleReportItemTypeImpl(String id, String name, String description) {
		Null.check(id);
		Null.check(name);
		this.id = id;
		this.name = name;
		this.description = description;
	}

	//-------------------------------------------------------------
	///// SampleReportItemType
	//-------------------------------------------------------------

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	//-------------------------------------------------------------
	///// Object implementation
	//-------------------------------------------------------------

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Any implementation of the interface with the same id counts as equal, so differing names
		// or descriptions are ignored.
		if (!(obj instanceof SampleReportItemType)) {
			return false;
		}
		SampleReportItemType other = (SampleReportItemType) obj;
		return getId().equals(other.getId());
	}

	@Override
	public int hashCode() {
		// Only the id feeds the hash, in step with equals: two types with id "x" but different
		// names land on the same hash.
		int result = 19;
		result = 31 * result + this.id.hashCode();
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SampleReportType[");
		sb.append(this.id);
		sb.append(", ");
		sb.append(this.name);
		sb.append(", ");
		// A null description is appended as the text "null".
		sb.append(this.description);
		sb.append("]");
		return sb.toString();
	}

	//-------------------------------------------------------------
	///// Replacement
	//-------------------------------------------------------------

	@Override
	public Object writeReplace() throws ObjectStreamException {
		SampleReportTypeValue value = new SampleReportTypeValue();
		value.id = this.id;
		value.name = this.name;
		value.description = this.description;
		return value;
	}

	@Override
	public void restoreState(Object data) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTypeValue>(SampleReportItemTypeImpl.class, SampleReportTypeValue.class) {

		@Override
		public Replaceable getReplacementFor(SampleReportTypeValue value) {
			// Reading goes back through the constructor, so a stored null id or name fails here.
			return new SampleReportItemTypeImpl(value.id, value.name, value.description);
		}

	};

}
