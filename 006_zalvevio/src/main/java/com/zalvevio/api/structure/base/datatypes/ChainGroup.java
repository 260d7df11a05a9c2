/*
 * Names a group of protein chains by a string and serializes it as a ChainGroupValue holding only
 * that name; the REPLACER rebuilds a fresh ChainGroup from such a value through createChainGroup,
 * because groupName is final and cannot be filled into an existing instance.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.ChainGroupValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

/**
 * Represents a set of chains belonging to the same protein
 */
public final class ChainGroup implements ProjectItemGroup, Replaceable {


	public static final Replacer<?> REPLACER =
			new Replacer<ChainGroupValue>()
			{

				@Override
				public Class<ChainGroupValue> getValueClass() {
					return ChainGroupValue.class;
				}

				@Override
				public Class<? extends Replaceable> getReplaceableClass() {

					return ChainGroup.class;
				}

				@Override
				public Replaceable getReplacementFor(ChainGroupValue v) {

					// A new instance is built for each value read, so two groups with the same
					// name are separate objects.
					return createChainGroup(v.groupName);
				}

				@Override
				public int getTypeVersion() {

					return 0;
				}
			};
	
		
	public static ChainGroup createChainGroup(final String groupName)
	{
		return new ChainGroup(groupName);
	}
	
	private final String groupName;

 	private ChainGroup(final String groupName)
	{
		this.groupName = groupName;
	}
	
	@Override
	public String getGroupName()
	{
		return groupName;
	}
	
	

	@Override
	public String toString() {

		return "ChainGroup [groupName=" + groupName + "]";
	}

	@Override
	public void restoreState(Object obj) throws ObjectStreamException {
		// groupName is final, so state cannot be restored into an existing object; restoring goes
		// through REPLACER instead.
		assert false;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ChainGroupValue v = new ChainGroupValue();
		v.groupName = groupName;
		return v;
	}
	
	

}
