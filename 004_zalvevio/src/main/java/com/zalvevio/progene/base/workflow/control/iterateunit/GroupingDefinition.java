/*
 * Immutable description of one group: the iterate control element, the channel index, the group
 * value, the auxiliary groupings and an optional predetermined unit. Instances come from the
 * Builder or from create. restrictToColumns and withPredefinedDefinition return modified copies
 * and leave the original unchanged. Equality and hashing cover only the element, the channel and
 * the group value's Equality key. The auxiliary groupings and the predetermined unit do not count,
 * so copies made by the two with-methods still equal their source.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;

import java.util.Collection;
import java.util.Objects;

/**
 * Equals and hash code use the equality of the group value
 * rather than the group value itself.
 *
 */
public class GroupingDefinition implements IterateUnitGroupingDefinition
{
	private final WorkflowElement element;
	private final int channelIndex;
	private final AbstractGroupValue groupValue;
	private final AuxiliaryGroupings auxiliaryGroupings;
	/**
	 * Null means the definition was not derived from a predetermined unit. hasPredefinedDefinition
	 * reports exactly this.
	 */
	private final PredeterminedIterateUnit predefinedDefinition;

	private GroupingDefinition( WorkflowElement element, int channelIndex, AbstractGroupValue groupValue, AuxiliaryGroupings auxiliaryGroupings, PredeterminedIterateUnit predefinedDefinition )
	{
		this.element = element;
		this.channelIndex = channelIndex;
		this.groupValue = groupValue;
		this.auxiliaryGroupings = auxiliaryGroupings;
		this.predefinedDefinition = predefinedDefinition;
	}

	@Override
	public WorkflowElement getIterateControlElement()
	{
		return element;
	}

	@Override
	public int getChannelIndex()
	{
		return channelIndex;
	}

	@Override
	public AbstractGroupValue getGroupValue()
	{
		return groupValue;
	}

	@Override
	public String getGroupName()
	{
		// The name is the group value's value string, not its column name. For a column group
		// "Sample" = "A", the name is "A".
		return groupValue.getValue();
	}

	@Override
	public AuxiliaryGroupings getAuxiliaryGroupings()
	{
		return auxiliaryGroupings;
	}

	public boolean hasPredefinedDefinition()
	{
		return predefinedDefinition != null;
	}

	public PredeterminedIterateUnit getPredefinedDefinition()
	{
		return predefinedDefinition;
	}

	/**
	 * Keeps only the auxiliary columns listed in columnNames and reuses every other field. If no
	 * column survives, the copy gets the shared empty groupings. Equality ignores auxiliary
	 * groupings, so the copy still equals this definition.
	 */
	public GroupingDefinition restrictToColumns( Collection<String> columnNames )
	{
		AuxiliaryGroupings buildPrivateAuxiliaryGroupings = GroupingUtils.filterGroupings( this.auxiliaryGroupings, columnNames );
		return new GroupingDefinition( element, channelIndex, groupValue, buildPrivateAuxiliaryGroupings, this.predefinedDefinition );
	}


	public GroupingDefinition withPredefinedDefinition( PredeterminedIterateUnit predefinedDefinition )
	{
		return new GroupingDefinition( element, channelIndex, groupValue, auxiliaryGroupings, predefinedDefinition );
	}

	@Override
	public int hashCode()
	{
		// Goes through getEquality because AbstractGroupValue.hashCode throws. This must use the
		// same three parts as equals, or equal definitions could land in different hash buckets.
		return Objects.hash( element, channelIndex, groupValue.getEquality() );
	}

	@Override
	public boolean equals( Object obj )
	{
		boolean result;

		if ( obj instanceof GroupingDefinition )
		{
			GroupingDefinition that = (GroupingDefinition) obj;
			// channelIndex is boxed here, which is equivalent to comparing with ==. The group
			// values match when their Equality keys match, so two distinct ColumnGroupValue
			// objects with the same value string are equal.
			result = Objects.equals( this.element, that.element )
					&& Objects.equals( this.channelIndex, that.channelIndex )
					&& Objects.equals( this.groupValue.getEquality(), that.groupValue.getEquality() )
					;
		}
		else
			result = false;

		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		// Uses the group value's own toString, which gives for example "A (Sample)".
		buffer.append( this.groupValue );
		if ( this.element != null )
			buffer.append( " by " + this.element.getName() );
		// Channel 0 is left out of the text. Other channels are shown 1-based, so index 2 prints "
		// at channel 3".
		if ( this.channelIndex != 0 )
			buffer.append( " at channel " ).append( this.channelIndex + 1 );
		return buffer.toString();
	}


	public static Builder builder( WorkflowElement distributeElement, int channelIndex )
	{
		return new Builder( distributeElement, channelIndex );
	}


	/**
	 * Collects the optional parts before building. Element and channel are fixed when the Builder
	 * is created, and each setter returns the Builder so calls can be chained.
	 */
	public static class Builder
	{
		private final WorkflowElement element;
		private final int channelIndex;
		private AbstractGroupValue groupValue = null;
		/**
		 * Defaults to the shared empty groupings, so a definition built without setting them never
		 * holds null.
		 */
		private AuxiliaryGroupings auxiliaryGroupings = EmptyAuxiliaryGroupings.EMPTY;
		private PredeterminedIterateUnit predefinedDefinition = null;

		public Builder( WorkflowElement element, int channelIndex )
		{
			this.element = element;
			this.channelIndex = channelIndex;
		}

		public Builder groupValue( AbstractGroupValue groupValue )
		{
			this.groupValue = groupValue;
			return this;
		}

		public Builder auxiliaryGroupings( AuxiliaryGroupings auxiliaryGroupings )
		{
			this.auxiliaryGroupings = auxiliaryGroupings;
			return this;
		}

		public Builder predefinedDefinition( PredeterminedIterateUnit predefinedDefinition )
		{
			this.predefinedDefinition = predefinedDefinition;
			return this;
		}

		public GroupingDefinition build()
		{
			// The group value is mandatory because getGroupName, hashCode and equals all
			// dereference it.
			if ( groupValue == null )
				throw new IllegalStateException( "No group value has been set" );

			return new GroupingDefinition( element, channelIndex, groupValue, auxiliaryGroupings, predefinedDefinition );
		}
	}


	/**
	 * Converts a predetermined definition to a grouping definition.
	 */
	public static GroupingDefinition create( WorkflowElement element, int channelIndex, PredeterminedIterateUnit predefinedDefinition )
	{
		// Takes the group value and auxiliary groupings from the predetermined unit and keeps the
		// unit itself, so hasPredefinedDefinition is then true. The argument must be non-null
		// because its getters are called.
		return builder( element, channelIndex )
				.groupValue( predefinedDefinition.getGroupValue() )
				.auxiliaryGroupings( predefinedDefinition.getAuxiliaryGroupings() )
				.predefinedDefinition( predefinedDefinition )
				.build();
	}
}
