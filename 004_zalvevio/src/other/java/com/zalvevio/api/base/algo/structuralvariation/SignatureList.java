/*
 * Holds a fixed list of structural-variant signatures sorted by region start, plus the finder
 * settings that produced them. A Builder collects signatures through consume, then finish flushes
 * its buffer, sorts the list with the given activity and wraps it together with the finder. After
 * that, get and iteration see the sorted order, and cleanup releases the stored list.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportBuilder;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.SignatureFinderSet;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Comparator;
import java.util.Iterator;

public class SignatureList implements Cleanupable, Iterable<Signature> {

	/**
	 * Kept in ascending region-start order, so the index passed to get refers to the sorted
	 * position, not the order signatures were consumed.
	 */
	private final IoList<Signature> list;

	private final SignatureFinderSet finder;

	@Override
	public String toString() {
		return "SignatureList [size()=" + size() + "]";
	}
	
	private SignatureList(IoList<Signature> list, SignatureFinderSet finder){
		this.list = list;
		this.finder = finder;
	}
	
	@Override
	public void cleanup() {
		list.cleanup();
	}

	public Signature get(int i) {
		return list.get(i);
	}

	@Override
	public Iterator<Signature> iterator() {
		return list.iterator();
	}
	
	public int size() {
		return list.size();
	}

	public static Builder createBuilder(SignatureFinderSet finder) {
		return new Builder(finder);
	}
	
	public static final class Builder implements Cleanupable {
		private IoListBuffer<Signature> buffer;

		private final SignatureFinderSet finder;

		/**
		 * Counts each consume call, so getConsumedCount still gives the total after finish.
		 */
		int count = 0;
		
		private Builder(SignatureFinderSet finder) {
			this.buffer = new IoListBuffer<Signature>(new DefaultIoList<Signature>());
			this.finder = finder;
		}

		public void consume(Signature signature) {
			buffer.add(signature);
			count++;
		}
		
		public SignatureList finish(Activity activity) throws InterruptedException {
			// Flushing pushes any buffered signatures into the list before it is sorted.
			IoList<Signature> list = buffer.flush().getList();
			list.sort(new Comparator<Signature>(){

				@Override
				public int compare(Signature s1, Signature s2) {
					return Region.ASCENDING_START_COMPARATOR.compare(s1.getRegion(), s2.getRegion());
				}
				
			}, activity);
			SignatureList result = new SignatureList(list, finder);
			// From here on, consume and finish must not be called, and the returned SignatureList
			// owns the list.
			buffer = null; // The builder cannot be used anymore
			return result;
		}

		@Override
		public void cleanup() {
			// Before finish this releases the buffered list; after finish the buffer is null, so
			// the list is left to SignatureList.cleanup.
			if(buffer != null) {
				buffer.getList().cleanup();
			}
		}

		public int getConsumedCount() {
			return count;
		}
	}

	/**
	 * Add the signature finding cutoff information to the structural var report
	 * 
	 * @param reportBuilder
	 */
	public void addCutoffToReport(StructuralVariantReportBuilder reportBuilder) {
		// The finder may be null, in which case no cutoff information is added.
		if(finder != null) {
			finder.addCutoffInformationToReport(reportBuilder);
		}
	}

}
