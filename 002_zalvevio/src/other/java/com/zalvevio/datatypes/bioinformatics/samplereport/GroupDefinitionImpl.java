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

/**
 * Describes a sample-report group as a report item type plus a map of key-value strings, from
 * which a display name is built. It serializes through GroupDefinitionValue via writeReplace,
 * REPLACER rebuilds a new instance from such a value, and restoreState throws.
 */
public class GroupDefinitionImpl implements GroupDefinition, Replaceable
{
	private Map<String, String> definition;
	private SampleReportItemType reportType;

	/**
	 * The given map is stored as is, so later changes to it by the caller show up in this
	 * definition.
	 */
	public GroupDefinitionImpl(final SampleReportItemType reportType, final Map<String, String> definition)
	{
		Null.check( definition );
		Null.check( reportType );
		this.reportType = reportType;
		this.definition = definition;
	}

	public GroupDefinitionImpl(final SampleReportItemType reportType)
	{
		Null.check( reportType );
		this.reportType = reportType;
		definition = CreateMap.of();
	}

	/**
	 * A repeated key replaces its earlier value.
	 */
	public void addKeyValue(final String key, final String value)
	{
		Null.check( key );
		Null.check( value );
		definition.put( key, value );
	}

	@Override
	public Map<String, String> getDefinition()
	{
		return definition;
	}

	/**
	 * Joins values with single spaces in map iteration order, e.g. "liver" and "day2" give "liver
	 * day2"; an empty map gives "", and a leading empty value leaves no stray space.
	 */
	public String getGroupName()
	{
		String groupName = "";
		for (final String value :definition.values()) {
			groupName = groupName.isEmpty() ? value : groupName + " " + value;
		}
		return groupName;
	}

	/**
	 * The value shares this object's map rather than a copy.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		final GroupDefinitionValue value = new GroupDefinitionValue();
		value.definition = definition;
		value.reportType = reportType;
		return value;
	}

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Requires the exact same runtime class, then equal maps and equal report types.
	 */
	public final boolean sameContentAs(final GroupDefinition other)
	{
		if( other == this )
			return true;
		if( other == null )
			return false;
		if( this.getClass() != other.getClass() )
			return false;

		if( !definition.equals( other.getDefinition() ) )
			return false;

		if( !reportType.equals( other.getReportItemType() ) )
			return false;

		return true;
	}

	/**
	 * The copy gets its own HashMap, so changing it leaves this definition alone; the report type
	 * is shared.
	 */
	@Override
	public GroupDefinition createObject()
	{
		final HashMap<String,String> definitionCopy = new HashMap<>( definition );
		return new GroupDefinitionImpl( reportType, definitionCopy );
	}

	@Override
	public String toString()
	{
		return String.format( "GroupDefinitionImpl [definition=%s]", definition );
	}

	@Override
	public SampleReportItemType getReportItemType()
	{
		return reportType;
	}

	/**
	 * Casts the stored report type back and reuses the stored map directly.
	 */
	static final Replacer<?> REPLACER = new AbstractReplacer<GroupDefinitionValue>( GroupDefinitionImpl.class, GroupDefinitionValue.class )
	{
			@Override
			public Replaceable getReplacementFor(final GroupDefinitionValue defintion)
			{
				return new GroupDefinitionImpl( (SampleReportItemType) defintion.reportType, defintion.definition );
			}
		};
}
