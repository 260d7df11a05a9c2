package com.zalvevio.api.clc.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.misc.IdGenerator;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.LinkageGroup;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.LinkageGroupImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * Implementation of LinkageGroup, which groups together other objects.
 * When several objects are in the same LinkageGroup, it means that they are linked together in some way.
 *
 */
public class LinkageGroupImpl implements com.zalvevio.api.free.datatypes.bioinformatics.variant.LinkageGroup, Replaceable {
	
	/**
	 * Create a LinkageGroup. Id is an IdGenerator created VMID + count.
	 */
	public static LinkageGroup create() {
		// The private constructor leaves id null, so the id is set here after construction.
		LinkageGroupImpl linkage = new LinkageGroupImpl();
		linkage.id = ID_GENERATOR.getNextId();
		return linkage;
	}
	
	/**
	 * Ids carry the prefix "V" plus the IdGenerator VMID.
	 */
	private final static IdGenerator ID_GENERATOR = new IdGenerator(20, "V" + IdGenerator.VMID);
	
	/**
	 * The id of the LinkageGroup.
	 */
	private String id;
	
	@Override
	public String getId() {
		return id.toString();
	}
	
	/**
	 * The copy has the same id, so it equals the original.
	 */
	public LinkageGroup createObject() {
		LinkageGroupImpl l = new LinkageGroupImpl();
		l.id = id;
		return l;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality and hash depend only on id. An instance from resolvable has a null id until
		// restoreState runs.
		if (!(o instanceof LinkageGroupImpl))
			return false;
		LinkageGroupImpl g = (LinkageGroupImpl) o;
		return id.equals(g.id);
	}
	
	@Override
	public int hashCode() {
		return 13 + id.hashCode();
	}
	
	private LinkageGroupImpl() {	
	}
	
	/**
	 * Only the id is serialized, through the value object.
	 */
	public Object writeReplace() throws ObjectStreamException {
		LinkageGroupImplValue replacement = new LinkageGroupImplValue();
		replacement.id = id;
		return replacement;
	}
	
	/**
	 * Restore unsaved information to bring back into working state after ValueObject save/restore.
	 */
	@Override
	public void restoreState(Object replacement) throws ObjectStreamException {
		id = ((LinkageGroupImplValue) replacement).id;
	}
	
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Class<?> getValueObjectClass() {
			return LinkageGroupImplValue.class;
		}
		@Override
		public Replaceable getReplaceable() {
			// Empty instance with a null id. restoreState fills it from the value object.
			return new LinkageGroupImpl();
		}
	};
	
	@Override
	public String toString() {
		return "LinkageGroup[id=" + id + "]";
	}
	
}
