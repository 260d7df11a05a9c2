/*
 * Exposes a list of primer tuples as a table of per-primer property columns, and serializes it
 * through a value object. The constructor and restoreState both set tuples and type and then call
 * init, which derives every column from the first tuple. Because the columns are rebuilt rather
 * than stored, writeReplace saves only the tuples and type, and restoreState must call init after
 * copying them back.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListLightValue;

import java.io.ObjectStreamException;
import java.util.List;

public class PrimerTupleListLight extends PrimerTupleList
{	
	private static final long serialVersionUID = 1636360850310301112L;
	
	public PrimerTupleListLight(){}
		
	/**
	 * tuples must hold at least one tuple, because init reads the first one to decide the column
	 * layout.
	 */
	public PrimerTupleListLight(List<PrimerTuple> tuples, String name, String type)
	{
		getObjectHolder().setName(name);
		this.tuples = tuples;
		this.type = type;

		init();
	}

	@Override
	protected void init()
	{
		// The layout comes only from the first tuple, so every later tuple is assumed to have at
		// least as many primers; on an empty list get(0) throws.
		firstTuple = tuples.get(0);
		numPairs = firstTuple.getNumPairs();
		tupleSize = firstTuple.getSize();

		for(int num = 0; num < firstTuple.getSize(); num++)
		{
			Primer primr = firstTuple.get(num);
			// The primer's name is appended to the column label only when numPairs is positive;
			// otherwise every primer position gets the same unsuffixed labels.
			String name = numPairs > 0 ? " " + primr.getName() : "";
			// num changes on each pass, so it is copied into a final local that the anonymous
			// getValue methods can capture.
			final int idx = num;

			// Each primer position adds eight columns, so a two-primer tuple adds sixteen, and
			// each getValue reads position idx from whatever tuple it is given.
			primerProperties.add(new PrimerProperty("Sequence"+name,num,"")
				{public Object getValue(PrimerTuple tuple){ return tuple.get(idx).getSeqString();}});

			primerProperties.add(new PrimerProperty("Melt. temp."+name,num,"Melting temperature of primer in \u00b0C")
				{public Object getValue(PrimerTuple tuple){ return tuple.get(idx).getMeltTemp();}});

			primerProperties.add(new PrimerProperty("Self annealing"+name,num,"Number of hydrogen bonds between two copies of the primer")
				{public Object getValue(PrimerTuple tuple){ return (double)tuple.get(idx).getSelfAnneal();}});

			primerProperties.add(new PrimerProperty("Self annealing alignment"+name,num,"Strongest alignment of two copies of this primer")
				{public Object getValue(PrimerTuple tuple){ return new HtmlString(tuple.get(idx).getSelfAnnealAlignment(), new String[]{"small", "pre"});}});

			primerProperties.add(new PrimerProperty("Self end-annealing"+name,num,"Maximal number of hydrogen bonds in consecutive terminal matches of two copies of this primer")
				{public Object getValue(PrimerTuple tuple){ return (double)tuple.get(idx).getSelfEndAnneal();}});

			primerProperties.add(new PrimerProperty("GC content"+name,num,"Fraction of G and C nucleotides in primer (in %)")
				{public Object getValue(PrimerTuple tuple){ return tuple.get(idx).getGcContent();}});

			primerProperties.add(new PrimerProperty("Secondary structure score"+name,num,"Score of the most stable DNA structure formed by this primer")
				{public Object getValue(PrimerTuple tuple){ return (double)tuple.get(idx).getSecondaryStructureScore();}});

			primerProperties.add(new PrimerProperty("Secondary structure"+name,num,"Most stable DNA structure formed by this primer")
				{public Object getValue(PrimerTuple tuple){ return tuple.get(idx).getSecondaryStructure();}});
		}
		// Taken after the loop so that it counts every entry in primerProperties.
		totalNumProperties = primerProperties.size();
	}	
	
	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		PrimerTupleListLightValue val = new PrimerTupleListLightValue();
		
		super.writeReplaceClcObject(val);
		
		val.tuples = tuples;
		val.type   = type;
		
		return val;
	}

	@Override
	public void restoreState(Object par) throws ObjectStreamException
	{
		PrimerTupleListLightValue val = (PrimerTupleListLightValue) par;
		
		super.restoreStateClcObject(val);
		
		tuples = val.tuples;
		type = val.type;
		
		init();	
	}
}
