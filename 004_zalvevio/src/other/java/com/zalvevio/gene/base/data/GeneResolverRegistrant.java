/*
 * Registers the resolvables that PairedEndInfoTable.getResolvables supplies and no replacers,
 * handing both to the caller as iterators.
 */
package com.zalvevio.gene.base.data;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.pairedend.PairedEndInfoTable;
import com.zalvevio.baseimplementation.Registrant;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Iterator;

/** Registrant for the paired-end info table resolvables; registers no replacers. */
public final class GeneResolverRegistrant implements Registrant
      {
	
	public static final int UNOBFUSCATED = 0;
	
	
	/* (non-Javadoc)
	 * @see com.zalvevio.baseimplementation.Registrant#getResolvables()
	 */
	@Override
	public Iterator<Resolvable> getResolvables() 
	    {
	        // Each call asks PairedEndInfoTable for its collection again and returns a new
	        // iterator over it.
	        return PairedEndInfoTable.getResolvables().iterator();
    }

	/* (non-Javadoc)
	 * @see com.zalvevio.baseimplementation.Registrant#getReplacers()
	 */
	@Override
	public Iterator<Replacer<?>> getReplacers() 
	    {
	        // Typed explicitly as Replacer<?> so the empty iterator matches the declared return
	        // type.
	        return IteratorTools.<Replacer<?>>getEmptyIterator();
	    }

}
