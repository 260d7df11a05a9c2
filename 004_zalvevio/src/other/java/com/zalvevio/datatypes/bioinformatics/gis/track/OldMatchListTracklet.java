/*
 * A chromosome tracklet that wraps a referenced MatchList and shows its alignments as
 * ScatteredLocalAlignment track items. The reference sequence comes from a
 * ReferenceGetterStrategy, which is saved to and restored from MatchListTrackletValue along with
 * the fields that AbstractClcObjectTracklet handles. It supports cursors over the match list but
 * throws on track sessions. Instances come only from the private constructor, through RESOLVABLE
 * or createObjectInner.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ReferenceGetterStrategy;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.MatchListTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

class OldMatchListTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by restoreState and createObjectInner; getReferenceSequence and sameContentsAsInner
	 * read it.
	 */
	private ReferenceGetterStrategy referenceGetterStrategy;
	private IntStatsData coverageStatsData;
	
	public String getSizeDescription()
	{
		return asMatchList().getSizeDescription();
	}
	
    public MatchTrack getTrack()
    {
        return (MatchTrack) getContainerObject();
    }
    
	public MatchList asMatchList()
	{
		return (MatchList)getReferencedObject();
	}

	/**
	 * The reference must still match this tracklet's length. For example, a 1000-base reference on
	 * a tracklet of length 1200 throws IllegalStateException instead of being returned.
	 */
	public SymbolSource getReferenceSequence()
	{
		SymbolSource reference = referenceGetterStrategy.get();
		if(reference.getLength() != getLength())
			throw new IllegalStateException("Length changed on referred sequence");
		return reference;
	}

	/**
	 * Adds two checks to the parent comparison: the stats data, compared so that null equals null,
	 * and the getter strategy. The cast assumes the parent has already ruled out an object of
	 * another class.
	 */
	@Override
	protected boolean sameContentsAsInner(AbstractClcObject object)
	{
		if(!super.sameContentsAsInner(object))
			return false;
		OldMatchListTracklet other = (OldMatchListTracklet)object;
		if(!Null.equals(coverageStatsData, other.coverageStatsData))
			return false;
		if(!referenceGetterStrategy.equals(other.referenceGetterStrategy))
			return false;
		return true;
	}
	
	@Override
	protected OldMatchListTracklet createObjectInner(Activity activity) throws InterruptedException
	{
		OldMatchListTracklet copy = new OldMatchListTracklet();
		// The copy shares the strategy and stats objects with the original by reference; they are
		// not duplicated.
		copy.referenceGetterStrategy = referenceGetterStrategy;
		copy.coverageStatsData = coverageStatsData;
		super.copyFields(copy);
		return copy;
	}
	
	
    
	/**
	 * Track sessions are not supported, so this always throws.
	 */
	public TrackSession<?> createTrackSession(Executor requester, Granularity granularity)
	{
		throw new UnsupportedOperationException();
	}
	
    public TrackCursor<ScatteredLocalAlignment> getCursor()
    {
        return new TrackCursor<ScatteredLocalAlignment>()
        {
            // The match-list iterator is taken once, when the cursor is created. close has nothing
            // to release.
            final Iterator<ScatteredLocalAlignment> i = asMatchList().iterator();
            
            public void close()
            {
            }
            
            public boolean hasNext()
            {
                return i.hasNext();
            }
            
            public TrackItem<ScatteredLocalAlignment> next()
            {
                // Each alignment is wrapped lazily: start and end are read from its main positions
                // each time they are asked for.
                final ScatteredLocalAlignment sla = i.next();
                TrackItem<ScatteredLocalAlignment> item = new TrackItem<ScatteredLocalAlignment>()
                {
                    public ScatteredLocalAlignment get()
                    {
                        return sla;
                    }
                    
                    public int getStart()
                    {
                        return sla.getMainStartPosition();
                    }
                    
                    public int getEnd()
                    {
                        return sla.getMainEndPosition();
                    }
                    
                    public Tracklet<ScatteredLocalAlignment> getTracklet()
                    {
                        return OldMatchListTracklet.this;
                    }
                };
                return item;
            }
        };
    }
    
	public String getClassKey()
	{
		return "com.zalvevio.datatypes.bioinformatics.gis.track.MatchListTrack";
	}
	
    private OldMatchListTracklet()
	{
		super();
	}
	
	public static final Resolvable RESOLVABLE = new Resolvable()
	{
		public Replaceable getReplaceable()
		{
			return new OldMatchListTracklet();
		}
		
		public Class<?> getValueObjectClass()
		{
			return MatchListTrackletValue.class;
		}
	};
	
	public void restoreState(Object input) throws ObjectStreamException
	{
		final MatchListTrackletValue value = (MatchListTrackletValue) input;
		super.restoreStateAbstractClcObjectTracklet(value);
		// Parent state is restored first, then the strategy is cast from the value's field.
		referenceGetterStrategy = (ReferenceGetterStrategy) value.referenceGetterStrategy;
	}
	
	public Object writeReplace() throws ObjectStreamException
	{
		final MatchListTrackletValue result = new MatchListTrackletValue();
		super.writeReplaceAbstractClcObjectTracklet(result);
		// The parent fields are written first, then the strategy, mirroring the order in
		// restoreState.
		result.referenceGetterStrategy = referenceGetterStrategy;
		return result;
	}
}
