/*
 * Picks one contiguous slice of the nucleotide sequences in the inputs and hands it on as a single
 * sequence list, so each of several split runs can work on its own share. The split index and
 * split count come from the parameters that getSplitParameterList builds, one set per split. The
 * inputs are walked twice, first to count sequences and then to copy the chosen slice, so the
 * provider must be able to give a fresh iterator each time. On the join side, the results are
 * merged through the "merge_clusters" command, which accepts assembly cluster sources.
 */
package com.zalvevio.api.base.algorithm.algodistribution.implementations;

import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.algodistribution.SplitJoinStrategy;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.SimpleSequencesSplitParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.SplitJoinParameters;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SimpleSequencesSplitStrategy implements SplitJoinStrategy {

	@Override
	public KnownEndIteratorProvider<? extends ClcObject> applyInputDistributionStrategy(KnownEndIteratorProvider<? extends ClcObject> uninputs, final AlgoParameters unuserParameters) 
	{
		
		// The total is needed before copying, because the slice bounds are fractions of the whole
		// count.
		final int totalSequenceCount = sequenceCounter(uninputs);
		final SimpleSequencesSplitParameters ssi = new SimpleSequencesSplitParameters(unuserParameters);
		// The list is built right away, so the returned provider only hands over a finished
		// object.
		final NucleotideSequenceList sl = createSequenceList(uninputs, ssi, totalSequenceCount);
		
		// The provider reports exactly one element, which matches the single list that the
		// iterator below yields.
		return new KnownEndIteratorProvider<NucleotideSequenceList>(1) {
			@Override
			protected Iterator<NucleotideSequenceList> getNewIterator() {
				return new Iterator<NucleotideSequenceList>() {

					private boolean finished = false;
					
					@Override
					public boolean hasNext() {
						return !finished;
					}

					@Override
					public NucleotideSequenceList next() {
						NucleotideSequenceList result = sl;
						// After the first call, hasNext reports false, so each fresh iterator
						// yields the list once.
						finished = true;
						return result;
					}

					@Override
					public void remove() {
					}
					
				};
			}
		};
		
	}


	@Override
	public SplitJoinParameters createNewDefaultParametersInterpreter() {
		SimpleSequencesSplitParameters ssi = new SimpleSequencesSplitParameters(new AlgoParameters());
		ssi.setToDefault();
		return ssi;
	}

	@Override
	public SplitJoinParameters createNewParameterInterpreter(AlgoParameters parameters) {
		return new SimpleSequencesSplitParameters(parameters);
	}

	@Override
	public List<AlgoParameters> getSplitParameterList(AlgoParameters params) {
		SimpleSequencesSplitParameters pi = new SimpleSequencesSplitParameters(params);
		// When splitting is off, the method returns null instead of an empty list.
		if (pi.doSplit()) {
			List<AlgoParameters> pp = new ArrayList<AlgoParameters>();
			int sc = pi.getSplitCount();
			for (int i=0; i < sc; i++) {
				// Each split gets its own default parameter set that carries the shared count and
				// its own index from 0 to sc-1.
				SimpleSequencesSplitParameters ssl = 
					new SimpleSequencesSplitParameters(new AlgoParameters());
				ssl.setToDefault();
				ssl.setSplitCount(sc);
				ssl.setSplitIndex(i);
				ssl.setDoSplit(true);
				pp.add(ssl.getAlgoParameters());
			}
			
			return pp;
		}
		return null;
	}
	
	

	/**
	 * Whole lists add their size, single sequences add one, and any other object adds nothing,
	 * which is the same rule the copying loop uses.
	 */
	private int sequenceCounter(KnownEndIteratorProvider<? extends ClcObject> ooo) {
		int result = 0;
		Iterator<? extends ClcObject> it = ooo.iterator();
		if (it != null) {
			while (it.hasNext()) {
				ClcObject o1 = it.next();
				if (o1 instanceof NucleotideSequenceList) {
					NucleotideSequenceList sl = (NucleotideSequenceList)o1;
					result += sl.size();
				}
				else if (o1 instanceof NucleotideSequence) {
					result ++;
				}
			}
			
			return result;
		}
		else {
			return 0;
		}
	}
	
	private NucleotideSequenceList createSequenceList(KnownEndIteratorProvider<? extends ClcObject> ooo, SimpleSequencesSplitParameters ssi, int seqCount) {
		int splitCount = ssi.getSplitCount();
		int index = ssi.getSplitIndex();
		int itemCounter = 0;
		int splitCounter = 0;
		int itemSplitCount;
		// each split takes the sequences from its own start up to the next split's start
		if (index+1 == splitCount)
			itemSplitCount = seqCount - (index *seqCount/splitCount);
		else	
			itemSplitCount = ((index + 1) * seqCount / splitCount) - (index * seqCount / splitCount);
		// Integer division sets the bounds. With 10 sequences and a count of 3, index 0 takes
		// items 0 to 2, index 1 takes items 3 to 5, and the last index takes the remaining 4
		// items, 6 to 9, so the slices never overlap and no item is left out.
		int itemSplitBoundradyStart = (index *seqCount/splitCount) ;
		
		// The builder gathers new copies of the sequences rather than the input objects
		// themselves.
		SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
			
		Iterator<? extends ClcObject> it = ooo.iterator();
		if (it != null) {
			while (it.hasNext()) 
			{
				ClcObject o1 = it.next();
				if (o1 instanceof NucleotideSequenceList) 
				{
					
					for (BasicSequence seq : ((NucleotideSequenceList)o1).asIoListofBasicSequences())
					{
					
						// itemCounter is a position across all inputs, counting list members and
						// single sequences alike, so a slice can span input boundaries.
						if (itemSplitBoundradyStart <= itemCounter && splitCounter < itemSplitCount)
						{
							slb.addSequence(FactoryManager.getInstance().getSequenceFactory().createSequence(seq));
							splitCounter++;
						}
						else if (splitCounter > itemSplitCount)
						{
							break;
						}
						itemCounter++;
					}
				}
				else if (o1 instanceof NucleotideSequence) 
				{

					
					if (itemSplitBoundradyStart <= itemCounter && splitCounter < itemSplitCount)
					{
						// A single sequence is copied as a basic sequence, while list members are
						// copied as full sequences.
						slb.addSequence(FactoryManager.getInstance().getSequenceFactory().createBasicSequence((BasicSequence)o1));
						splitCounter++;
					}
					else if (splitCounter > itemSplitCount)
					{
						break;
					}
					itemCounter++;
				}
			}
		}
			
		// The cast relies on the factory builder producing a nucleotide sequence list.
		return (NucleotideSequenceList)slb.finish();
	}

	@Override
	public String getJoinCommandID()
	{
		return "merge_clusters";
	}
	
	@Override
	public AlgoParameters getJoinParameters()
	{
		return new AlgoParameters();
	}
	
	@Override
	public List<Class<?>> getJoinTypes()
	{
		List<Class<?>> result = new ArrayList<Class<?>>();
		// Only assembly cluster sources are declared as join inputs.
		result.add(AssemblySequenceClusterSource.class);
		return result;
	}

}
