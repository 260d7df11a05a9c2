/*
 * Wraps one group name in an immutable object and serializes it as a ChainGroupValue that carries
 * only that name. On reading, REPLACER builds a new instance from the stored name through
 * createChainGroup instead of filling in an existing one.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.ChainGroupValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

public final class ChainGroup implements ProjectItemGroup, Replaceable {

	private final String groupName;
	
	/**
	 * Maps a ChainGroupValue back to a ChainGroup by passing its groupName to the factory, and
	 * reports value type version 0.
	 */
	public final static Replacer<?> REPLACER = new Replacer<ChainGroupValue>() {

		@Override public Class<ChainGroupValue> getValueClass() { return ChainGroupValue.class; }

		@Override public Class<? extends Replaceable> getReplaceableClass()
			{ return ChainGroup.class; }

		@Override public Replaceable getReplacementFor( ChainGroupValue v ) {
			return ChainGroup.createChainGroup(v.groupName);
		}

		@Override
		public int getTypeVersion() {
			return 0;
		}

	};

	private ChainGroup(String groupName) {
		this.groupName = groupName;
	}
	
	public static ChainGroup createChainGroup(String groupName) {
		return new ChainGroup(groupName);
	}

	/**
	 * @return name of the group to which this chain belongs or null
	 * if not a member of any group
	 */
	@Override
	public String getGroupName() {
		return groupName;
	}

	@Override
	public String toString() {
		return "ChainGroup [groupName=" + groupName + "]";
	}

	@Override
	public void restoreState( Object value ) throws ObjectStreamException {
		assert false;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		ChainGroupValue v = new ChainGroupValue();
		v.groupName = groupName;
		return v;
	} 

	
}
