package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointAligner;
import com.zalvevio.api.base.algo.structuralvariation.breakpoint.BreakPointMapper;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * this is a helper class for linking signatures. we do this to try to determine
 * which signatures 'belong' together.
 * 
 */
public final class SignatureLinker {
	/**
	 * Dont construct
	 */
	private SignatureLinker() {
		// Prevent instantiation.
	}
	
	/**
	 * build a list of links, and check wholly linked signature sets
	 * 
	 * @param sigs signatures to be linked
	 */
	public static List<Set<SignatureLinkage>> link(SignatureList sigs, Activity activity)
			throws InterruptedException {
		// all types of linkages are handled in the same list
		List<SignatureLinkage> slList = CreateList.of();
		
		// Child progress weights 0.5, 0.3 and 0.2 add up to the whole activity.
		activity.setCurrentActivity("Cross map");
		// link the two breakpoints of signature 
		linkCrossMapBreakpoints(sigs, slList, activity.getChildActivity(0.5));

		// link close signatures that are not self mapped
		activity.setCurrentActivity("Close breakpoint map");
		linkCloseBreakPoints(sigs,slList,activity.getChildActivity(0.3));

		// sort the links
		activity.setCurrentActivity("sort");
		// Sorting by index1 fixes the key order of the LinkedHashMap in mergeLinkages, and the
		// forward collapse there depends on it.
		Collections.sort(slList);
		
		activity.setCurrentActivity("merge");
		return mergeLinkages(slList,activity.getChildActivity(0.2));
	}

	/**
	 * tries to find any signatures close to each other
	 * links the two signatures that lies close to each other
	 * @param sigs
	 * @param activity
	 */
	private static void linkCloseBreakPoints(
			SignatureList sigs, List<SignatureLinkage> slList, Activity activity) {
		// local list that buffer same candidate
		IntegerList sigBuffer = IntegerCollections.mutableListOf();
		
		SignatureUnalignedEnd prevUsa = null;
		// Counts every signature, unaligned or not, so buffered values stay valid indices for
		// sigs.get.
		int signatureIndex = 0; 
		for(Signature a : sigs){
			if(a instanceof SignatureUnalignedEnd){
				// just handle unaligned  sigs
				SignatureUnalignedEnd usa = (SignatureUnalignedEnd)a;
				
				// Runs are chained: each signature only has to intersect its predecessor, so a
				// run's first and last may not overlap. The input is ordered by region start.
				if(!close(prevUsa,usa)){
					validateCloseSignature(sigBuffer, sigs, slList);
					
					sigBuffer.clear();
				}
				sigBuffer.add(signatureIndex);
				prevUsa=usa;
			}
			signatureIndex++;
		}
		// Flushes the final run, which no later signature would end.
		validateCloseSignature(sigBuffer,sigs,slList);
	}
	
	/**
	 * tries to find signatures that break at the same position. this is likely an
	 * indicator that the signatures are stemming from the same event. based
	 * on alignment of signatures, rather then signature mapping.
	 * 
	 * @param sigs
	 * @param slList
	 * @param activity
	 */
	private static void linkCrossMapBreakpoints(
			SignatureList sigs,
			List<SignatureLinkage> slList, 
			Activity activity){
		// stores the temp possible dests, these will be matured into actual links when set
		List<SignatureLinkage> rawSigLinkList=CreateList.of();

		// buffer all unaligned signatures
		final IntegerList unalignedSignatures = IntegerCollections.mutableListOf();
		
		BreakPointMapper mapper=new BreakPointMapper();
		// index
		int signatureIndex = 0;
		
		// make all breakpoints ready for search
		for(Signature a : sigs){
			if(a instanceof SignatureUnalignedEnd){
				SignatureUnalignedEnd usa =(SignatureUnalignedEnd)a;
				// self mapped are not to be mapped
				if(!usa.isSelfMapped()){
					// Only breakpoints with more than 15 unaligned bases that the mapper accepts
					// take part. Their position in unalignedSignatures is the index the mapper
					// hands back.
					if(usa.getUnalignedLength()>15 && mapper.addBreakPoint(usa)){
						unalignedSignatures.add(signatureIndex);
					}
				}
			}
			signatureIndex++;
		}
		
		// for each signature look for matching breakpoints.
		for(int i=0;i<unalignedSignatures.size();i++){
			final int firstSigIndex=unalignedSignatures.get(i);
			final SignatureUnalignedEnd usa=(SignatureUnalignedEnd)sigs.get(firstSigIndex);
			int[] bestSignatures=mapper.getBestHits(usa);
			
			// map the breakpoint of us against the other signatures.
			BreakPointAligner bpa=new BreakPointAligner(
					usa.getUnaligned(), 0.7);
			
			// save all scores above zero, and clear after score increase.
			List<Pair<Integer,Boolean>> possibleLinks=CreateList.of();
			// MIN_VALUE ensures the first score always becomes the best.
			int bestScore=Integer.MIN_VALUE;
			
			for(int bi : bestSignatures){
				// convert to signature index and reverse boolean
				Pair<Integer, Boolean> pair = BreakPointMapper.convertIndex(bi);
				int secondSigIndex = unalignedSignatures.get((Integer)pair.left());
				// we cannot align against ourself
				SignatureUnalignedEnd usb=(SignatureUnalignedEnd)sigs.get(secondSigIndex);
				
				// are we looking at the same signature?
				if(usa.equals(usb)){
					continue;
				}
				
				if(usa.getLargerRegion().isIntersecting(usb.getLargerRegion())){
					// in the same region, these are already handled by gap based signatures
					continue;
				}

				// align BP of usb aginst usa.
				byte[] bpa_seq = usb.getMainSequence();
				
				if((Boolean)pair.right()){
					// top read is reversed, sequence must match this
					
					AlphabetTools.reverseComplement(
							bpa_seq, 
							AlphabetTools.getDnaAlphabet());
				}
				// get the score of usb as align against usa.
				int score=bpa.getScore(bpa_seq);
				
				// A higher score discards all earlier ties, so possibleLinks only holds hits tied
				// at the best positive score.
				if(score>bestScore){
					// bigger than anything seen.
					// clear any 2nd place or lower
					bestScore=score;
					possibleLinks.clear();
				}
				if(score==bestScore && score>0){
					// if equal and high.
					possibleLinks.add(
							Pair.of(secondSigIndex, 
									((Boolean)pair.right()))// has been inverted
							);
				}
			
			}
			// add the highest suggested relationship up against the signature.
			
			if(possibleLinks.size()>0){
				// we have a valid score.
				double score=bpa.convertScoreToFraction(bestScore);
				
				// Each hit starts with count 1. A pair survives below only if it is found at least
				// twice, for example once from each side with the same reversed flag.
				for(Pair<Integer,Boolean> link :possibleLinks){
					rawSigLinkList.add(
							SignatureLinkage.createCrossMapped(
							firstSigIndex, 
							link.left(),
							link.right(), score)
					);
				}
			}
		}
		
		// now sort so links between the same breakpoints are adjacent.
		Collections.sort(rawSigLinkList);
		
		// Adjacent entries with the same breakpoints are folded together. A run is kept only when
		// its merged count exceeds 1.
		SignatureLinkage sl = null;

		// merge adjacent links between the same breakpoints, keep only those seen more than once
		for(SignatureLinkage a : rawSigLinkList){
			if(sl==null){
				sl=a;
			} else if(sl.isLinkSameBreakpoints(a)){
				// compress and set a and b links
				sl=SignatureLinkage.createMergedSame(sl, a);
			} else {
				if(sl.getCount() > 1) {
					slList.add(sl);
				} 
				sl=a;
			}
		}
		if(sl!=null && sl.getCount()>1){
			slList.add(sl);
		}
	}
	
	/**
	 * turns a buffer of close signatures into close breakpoint or self mapped links
	 * @param sigBuffer
	 * @param sigs
	 * @param slList
	 */
	private static void validateCloseSignature(
			IntegerList sigBuffer, 
			SignatureList sigs,
			List<SignatureLinkage> slList){
		// we just got a buffer with same signatures pair
		if(sigBuffer.size()==0){
			// An empty buffer occurs when no unaligned signature was seen since the last flush.
			return;
		} else if(sigBuffer.size()==1){
			// just a single signature, nothing to do if this is not self mapped
			// add a self mapped link
			int index = sigBuffer.get(0);
			Signature sig = sigs.get(index);
			if(((SignatureUnalignedEnd)sig).isSelfMapped()){
				// this is self mapped
				slList.add(SignatureLinkage.createSelfMapped(index));
			}
			return;
		}
		
		List<SignatureUnalignedEnd> leftList=CreateList.of();
		List<SignatureUnalignedEnd> rigthList=CreateList.of();
		
		// distribute all signatures on left / right side depending on type.
		for(int i=0;i<sigBuffer.size();i++){
			Signature sig = sigs.get(sigBuffer.get(i));
			SignatureUnalignedEnd aSigBp = (SignatureUnalignedEnd)sig;
			if(aSigBp.isLeftBreakPoint()){
				leftList.add(aSigBp);
			}else{
				rigthList.add(aSigBp);
			}
		}
		// Without both a left and a right breakpoint no pair can be formed, so only self-mapped
		// members produce links.
		if(leftList.size()==0 || rigthList.size()==0){
			// not a link candidate.
			for(int i=0;i<sigBuffer.size();i++){
				Signature sig = sigs.get(sigBuffer.get(i));
				SignatureUnalignedEnd aSigBp = (SignatureUnalignedEnd)sig;
				if(aSigBp.isSelfMapped()){
					slList.add(SignatureLinkage.createSelfMapped(sigBuffer.get(i)));
				}
			}
		} else {
			// new candidate for close cutoff
			SignatureUnalignedEnd bpLeft = bestBreakpoint(leftList);
			// One close link is made per run, between the best left and the best right breakpoint.
			SignatureUnalignedEnd bpRight = bestBreakpoint(rigthList);
			int indexRight=-1;
			int indexLeft=-1;
			for(int i=0;i<sigBuffer.size();i++){
				Signature sig = sigs.get(sigBuffer.get(i));
				SignatureUnalignedEnd aSigBp = (SignatureUnalignedEnd)sig;
				if(aSigBp.equals(bpLeft)){
					indexLeft = sigBuffer.get(i);
				}
				if(aSigBp.equals(bpRight)){
					indexRight = sigBuffer.get(i);
				}
			}
			SignatureLinkage sl =
					SignatureLinkage.createCloseBreakPoint(indexLeft,indexRight);
			slList.add(sl);
		}
	}
	
	/**
	 * this method finds the best breakpoint of a list
	 * @param list
	 * @return
	 */
	private static SignatureUnalignedEnd bestBreakpoint(
			List<SignatureUnalignedEnd> list) {
		// Sorts the caller's list in place: most reads first, then longest unaligned part. The
		// sort is stable, so full ties keep buffer order.
		if(list.size()==1){
			return list.get(0);
		}
		// sort
		Collections.sort(list, new Comparator<SignatureUnalignedEnd>() {
			@Override
			public int compare(SignatureUnalignedEnd a, SignatureUnalignedEnd b) {
				// sort on # reads to favor
				int c = b.getReads() - a.getReads();
				if(c==0){
					// if equal, we go with longest breakpoint
					c = b.getUnalignedLength()-a.getUnalignedLength();
				}	
				return c;
			}
		});
		// return top entry
		return list.get(0);
	}

	private static List<Set<SignatureLinkage>> mergeLinkages(
			List<SignatureLinkage> pSlList, Activity activity) throws InterruptedException{

		
		// index1, set(links)  
		HashMap<Integer,Set<SignatureLinkage>> r1Map=new LinkedHashMap<Integer,Set<SignatureLinkage>>();
		// Groups links by index1 and merges links between the same breakpoints within a group.
		for(SignatureLinkage sl:pSlList){
			Set<SignatureLinkage> aSlSet = r1Map.get(sl.getIndex1());
			if(aSlSet==null){
				aSlSet=CreateSet.of();
				aSlSet.add(sl);
				r1Map.put(sl.getIndex1(), aSlSet);
			}else{
				// find a linkage between the same breakpoints as sl.
				SignatureLinkage rnd=null;
				for(Iterator<SignatureLinkage> iterator = aSlSet.iterator();
				    (rnd==null && iterator.hasNext());){
					SignatureLinkage slInnerLoop = iterator.next();
					
					if(slInnerLoop.isLinkSameBreakpoints(sl)){
						iterator.remove();
						rnd=SignatureLinkage.createMergedSame(slInnerLoop,sl);
					}
				}
				if(rnd!=null){
					aSlSet.add(rnd);
				}else{
					aSlSet.add(sl);
				}
			}
		}
		
		// 40 percent is spent in first link process
		double progress=0.4;
		activity.checkStop();
		activity.setProgress(progress);
		
		// A group moves into the group keyed by a higher index2. Keys are visited in ascending
		// order, so A→B→C chains collapse into C. Each qualifying link copies the whole set, so a
		// set can land in several groups.
		for(Iterator<Integer> iterator = r1Map.keySet().iterator(); iterator.hasNext();){
			final Integer sourceIndex = iterator.next();
			boolean removeMe=false;
			final Set<SignatureLinkage> sourceSet = r1Map.get(sourceIndex);
			for(SignatureLinkage subSl : sourceSet){
				// The index2 > key check keeps self-mapped links, whose indices are equal, from
				// moving their own group.
				if(subSl.getIndex2()>sourceIndex.intValue()
				   && r1Map.containsKey(subSl.getIndex2())){
					// move the links into the set of the linked signature
					final Set<SignatureLinkage> destSet = r1Map.get(subSl.getIndex2());
					destSet.addAll(r1Map.get(sourceIndex));
					removeMe=true;
				}
			}
			if(removeMe){
				iterator.remove();
			}
		}

		activity.checkStop();
		progress=1.0;
		activity.setProgress(progress);
		return new ArrayList<Set<SignatureLinkage>>(r1Map.values());
	}

	/**
	 * two signatures are close if their larger regions intersect; a missing previous signature counts as close
	 * @param a
	 * @param b
	 * @return
	 */
	private static boolean close(SignatureUnalignedEnd a, SignatureUnalignedEnd b){
		
		// A null predecessor counts as close, so the first signature never flushes an empty
		// buffer.
		if(a==null){
			return true;
		}
		return a.getLargerRegion().isIntersecting(b.getLargerRegion());
	}

	
}
