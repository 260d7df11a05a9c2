/*
 * Collects structural variants into a disk-capable list and sorts them. Builder.consume appends
 * each variant to a buffer. finish flushes the buffer, sorts the list by ascending region start
 * and wraps it, after which the VariantList owns the list and its cleanup.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Comparator;
import java.util.Iterator;

public class VariantList implements Cleanupable,Iterable<StructuralVariant> {

	private final IoList<StructuralVariant> list;
	
	private VariantList(final IoList<StructuralVariant> list) {
		this.list = list;
	}
	
	@Override
	public void cleanup() {
		list.cleanup();
	}

	@Override
	public Iterator<StructuralVariant> iterator() {
		return list.iterator();
	}
	
	public int size() {
		return this.list.size();
	}	
	
	public static Builder createBuilder() {
		return new Builder();
	}
	
	public static final class Builder implements Cleanupable {
		
		/**
		 * Set to null by finish, so consume must not be called after finish, and the builder's
		 * cleanup then releases nothing.
		 */
		private  IoListBuffer<StructuralVariant> buffer = new IoListBuffer<StructuralVariant>(new DefaultIoList<StructuralVariant>());
		
		/**
		 * Counts consume calls, including duplicates, for getConsumedCount.
		 */
		int count = 0;
		
		private Builder() {}
		
		public void consume(StructuralVariant f) {
			buffer.add(f);
			count += 1;
		}
		
		/**
		 * Sorting takes the activity and may throw InterruptedException, in which case the buffer
		 * remains for cleanup.
		 */
		public VariantList finish(Activity activity) throws InterruptedException {
			final IoList<StructuralVariant> list = buffer.flush().getList();
			list.sort(new Comparator<StructuralVariant>() {
				@Override
				public int compare(StructuralVariant o1, StructuralVariant o2) {
					return Region.ASCENDING_START_COMPARATOR.compare(o1.getRegion(), o2.getRegion());
				}
			}, activity);
			final VariantList vl = new VariantList(list);
			this.buffer = null;
			return vl;
		}
		
		public void cleanup() {
			if(buffer != null) {
				buffer.getList().cleanup();
			}
		}
		
		public int getConsumedCount() {
			return count;
		}
	}

}
