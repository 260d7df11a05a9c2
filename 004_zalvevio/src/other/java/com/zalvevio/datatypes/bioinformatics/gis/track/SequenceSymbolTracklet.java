/*
 * Presents an entire referenced sequence as one symbol tracklet covering positions 0 to the
 * tracklet length. Its cursor yields a single item over that whole span. Track sessions are built
 * from the referenced sequence, but only after checking that the sequence length still equals the
 * tracklet length. Persistence goes through a value object: writeReplace fills one through the
 * abstract base, and RESOLVABLE supplies a blank instance whose restoreState reads that value
 * back.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceSymbolTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.Executor;

final class SequenceSymbolTracklet 
	extends AbstractClcObjectTracklet<SymbolSource> 
	implements SymbolTracklet, Replaceable
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getSizeDescription() 
	{
		return TrackletTools.getDefaultSizeDescription(this);
	}
	@Override
	public SymbolTrack getTrack() 
	{
		// The container object must be a SymbolTrack, or this cast throws ClassCastException.
		return (SymbolTrack)getContainerObject();
	}
	@Override
	public SymbolSource asSymbolSource() 
	{
		// The referenced object must be a Sequence for the cast to succeed, and the sequence
		// itself serves as the symbol source.
		return (Sequence)getReferencedObject();
	}
	@Override
	protected SequenceSymbolTracklet createObjectInner(Activity activity) throws InterruptedException
	{
		SequenceSymbolTracklet result = new SequenceSymbolTracklet();
		// All of this tracklet's state lives in the base class, so copyFields alone fills the new
		// instance.
		super.copyFields(result);
		return result;
	}
	public TrackSession<?> createTrackSession(Executor executor, Granularity granularity)
	{
		Sequence refObj = (Sequence)getReferencedObject();
		// If the sequence length no longer matches the stored length, for example 1000 stored
		// against 998 now, no session is built and lengthChanged is thrown; it must be unchecked,
		// since the method declares no throws.
		if(refObj.getLength() != getLength())
			throw wrapTrackException(TrackDataAccessException.lengthChanged(refObj));
		// Granularity ONE reads symbols directly from the sequence, and every other granularity
		// goes to SymbolTrackSession2.
		if(Granularity.ONE == granularity)
			return new SymbolSourceTrackSession(executor, refObj, this);
		return new SymbolTrackSession2(this, granularity, executor);
	}
	@Override
	public String getClassKey() 
	{
		return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceSymbolTrack";
	}
	/**
	 * Being private, it is reachable only from RESOLVABLE and createObjectInner.
	 */
	private SequenceSymbolTracklet()
	{
		super();
	}
	/**
	 * A deserialization hook that supplies a blank tracklet and names the value class that
	 * restoreState expects.
	 */
	static public final Resolvable RESOLVABLE = new Resolvable()
	{
		@Override
		public Replaceable getReplaceable() 
		{
			return new SequenceSymbolTracklet();
		}
		@Override
		public Class<?> getValueObjectClass() 
		{
			return SequenceSymbolTrackletValue.class;
		}
	};
	@Override
	public void restoreState(Object value) throws ObjectStreamException 
	{
		// The value must be a SequenceSymbolTrackletValue, and the base class restores all state
		// from it.
		super.restoreStateAbstractClcObjectTracklet((SequenceSymbolTrackletValue)value);
	}
	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		SequenceSymbolTrackletValue result = new SequenceSymbolTrackletValue();
		super.writeReplaceAbstractClcObjectTracklet(result);
		return result;
	}
	@Override
	public TrackCursor<SymbolSource> getCursor() 
	{
		// The single item spans 0 to getLength(), and get and getEnd are evaluated on each call
		// rather than captured once.
		return TrackCursorTools.singleton(new TrackItem<SymbolSource>()
		{
			@Override
			public SymbolSource get() 
			{
				return asSymbolSource();
			}
			@Override
			public int getStart() 
			{
				return 0;
			}
			@Override
			public int getEnd() 
			{
				return getLength();
			}
			@Override
			public Tracklet<SymbolSource> getTracklet() 
			{
				return SequenceSymbolTracklet.this;
			}
		});
	}
	/**
	 * Returns its argument unchanged, so the caller throws the original exception.
	 */
	private static TrackDataAccessException wrapTrackException(TrackDataAccessException e) 
	{
		return e;
	}


}
