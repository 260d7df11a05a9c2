/*
 * A chromosome tracklet backed by a referenced object that is read both as a SequenceCluster and
 * as a MatchList. The cluster's main sequence serves as the reference, and the match list supplies
 * the alignments. Cursors wrap each alignment as a track item with its main start and end, and
 * track sessions are unsupported. State is saved to and restored from
 * SequenceClusterMatchTrackletValue entirely through the AbstractClcObjectTracklet helpers, and
 * the private constructor is reached through RESOLVABLE or createObjectInner.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceClusterMatchTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

public class OldSequenceClusterMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable
{
	private static final long serialVersionUID = 1L;
	
    /**
     * Drops everything up to and including the first " sequence, ". For example, "1 sequence,
     * 2,000 reads" becomes "2,000 reads", while a description without that marker is returned
     * unchanged.
     */
    public String getSizeDescription()
    {
        String stdSizeDescription = asMatchList().getSizeDescription();
        // More compact. Assume always exactly one sequence.
        int nextIndex = stdSizeDescription.indexOf(" sequence, ");
        if (0 <= nextIndex)
            return stdSizeDescription.substring(nextIndex + " sequence, ".length());
        return stdSizeDescription;
    }

	public MatchTrack getTrack()
	{
		return (MatchTrack) getContainerObject();
	}
	
	public SymbolSource getReferenceSequence()
	{
		// The referenced object must be a SequenceCluster here and a MatchList in asMatchList; if
		// it is not both, one of the two casts fails.
		return ((SequenceCluster) getReferencedObject()).getMainSequence();
	}
	
	public MatchList asMatchList()
	{
		return (MatchList) getReferencedObject();
	}
	
	@Override
	protected OldSequenceClusterMatchTracklet createObjectInner(Activity activity) throws InterruptedException
	{
		final OldSequenceClusterMatchTracklet copy = new OldSequenceClusterMatchTracklet();
		// This class has no fields of its own, so copyFields alone fills the copy.
		super.copyFields(copy);
		return copy;
	}
	
	public TrackSession<?> createTrackSession(Executor requester, Granularity granularity)
	{
		// Track sessions are not supported, so this always throws.
		throw new UnsupportedOperationException();
	}
	
    public TrackCursor<ScatteredLocalAlignment> getCursor()
    {
        return new TrackCursor<ScatteredLocalAlignment>()
        {
            // The iterator is taken once, when the cursor is created, so a cursor walks the match
            // list a single time; close has nothing to release.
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
                // The alignment is captured in the item, and start and end are read from its main
                // positions on each call.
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
                        return OldSequenceClusterMatchTracklet.this;
                    }
                };
                return item;
            }
        };
    }
    
	@Override
	public String getClassKey()
	{
		return "com.zalvevio.datatypes.bioinformatics.gis.track.OldSequenceClusterMatchTracklet";
	}
	
    private OldSequenceClusterMatchTracklet()
	{
		super();
	}
	
	public static final Resolvable RESOLVABLE = new Resolvable()
	{
		public Replaceable getReplaceable()
		{
			return new OldSequenceClusterMatchTracklet();
		}
		public Class<?> getValueObjectClass()
		{
			return SequenceClusterMatchTrackletValue.class;
		}
	};
	
	public void restoreState(Object input) throws ObjectStreamException
	{
		final SequenceClusterMatchTrackletValue value = (SequenceClusterMatchTrackletValue) input;
		// Only the tracklet state kept by the parent is restored; the value type carries nothing
		// more that is read here.
		super.restoreStateAbstractClcObjectTracklet(value);
	}
	
	public Object writeReplace() throws ObjectStreamException
	{
		final SequenceClusterMatchTrackletValue result = new SequenceClusterMatchTrackletValue();
		// The mirror of restoreState: only the parent's tracklet fields are written into the new
		// value.
		super.writeReplaceAbstractClcObjectTracklet(result);
		return result;
	}
	
}
