/*
 * Describes a sample report group as a map of string keys to values, plus the report item type it
 * applies to. The map can be passed in, or it can start empty and grow through addKeyValue, and
 * getGroupName joins its values for display. Serialization goes through GroupDefinitionValue and
 * REPLACER, and createObject copies the map so the new object does not share it.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Map;

public class GroupDefinitionImpl implements GroupDefinition, Replaceable {

	public GroupDefinitionImpl(SampleReportItemType reportType, Map<String, String> definition) {
		
		Null.check(definition);
		Null.check(reportType);
		this.reportType = reportType;
		// The given map is kept, not copied, so later changes made by the caller show here.
		this.definition = definition;
	}

	public GroupDefinitionImpl(SampleReportItemType reportType) {
		
		Null.check(reportType);
		this.reportType = reportType;
		this.definition = CreateMap.of();
	}
	
	public void addKeyValue(String key, String value) {
		Null.check(key);
		Null.check(value);
		// Putting a key that already exists replaces its value.
		definition.put(key, value);
	}
	
	@Override
	public Map<String, String> getDefinition() {
		// Returns the live map; writeReplace also hands this same map to the value.
		return definition;
	}

	private Map<String, String> definition;
	
	private SampleReportItemType reportType;

	public String getGroupName() {

		// Joins values with single spaces in the map's iteration order, so values x and y give "x
		// y". An empty map gives "", and an empty first value leaves no leading space.
		String result = "";
		for (String s : definition.values()) {

			if (result.isEmpty()) {
				result = s;
			}
			else {
				result += " " + s;
			}
		}
		return result;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {

		GroupDefinitionValue value = new GroupDefinitionValue();
		value.definition = definition;
		value.reportType = reportType;
		return value;
	}

	@Override
	public void restoreState(Object replacement) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	static final Replacer<?> REPLACER = new AbstractReplacer<GroupDefinitionValue>(GroupDefinitionImpl.class, GroupDefinitionValue.class) {

		@Override
		public Replaceable getReplacementFor(GroupDefinitionValue value) {
			
			return new GroupDefinitionImpl((SampleReportItemType)value.reportType, value.definition);
		}
	};
	
	/**
	 * True if this value represents the same as the specified
	 * {@code GroupDefinition}
	 */
	public final boolean sameContentAs(final GroupDefinition other)
	{
		if (other == this)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		// Requires the same runtime class, then equal maps and equal report types.
		if (getClass() != other.getClass())
		{
			return false;
		}

		if (!definition.equals(other.getDefinition()))
		{
			return false;
		}
		if (!reportType.equals(other.getReportItemType()))
		{
			return false;
		}
		return true;
	}

	@Override
	public GroupDefinition createObject() {
		
		Map<String, String> newDef = new HashMap<String, String>(definition);
		return new GroupDefinitionImpl(reportType, newDef); 
	}

	@Override
	public String toString() {
		return String.format("GroupDefinitionImpl [definition=%s]", definition);
	}

	@Override
	public SampleReportItemType getReportItemType() {
		return reportType;
	}
}
