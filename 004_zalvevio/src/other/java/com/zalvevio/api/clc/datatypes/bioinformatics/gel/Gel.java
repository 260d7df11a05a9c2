package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gel.GelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;

import org.slf4j.Logger;

/**
 * This is the Data Type implementation for the object
 * that contains data for one or more gel lanes.
 */
public class Gel extends AbstractClcObject implements Replaceable, Gelable 
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "Gel");
	
	private static final long serialVersionUID = -1841546332958649697L;
	
	/*--------------------------------------------------------------------------------------------
    FIELDS
	--------------------------------------------------------------------------------------------*/	
    private List<GelLane> lanes = new ArrayList<>();

    /**
     * This is 1.0 until calculateMinBandPosition runs. It is persisted as GelValue.maxBand.
     */
    private float minBandPosition = 1.0f; // max band
    private int minBandLength = 0;
    private List<Integer> userMarkers = new ArrayList<>();

	/*--------------------------------------------------------------------------------------------
    CONSTRUCTORS
	--------------------------------------------------------------------------------------------*/
    /**
     * Constructs an empty <code>Gel</code> object.
     */
    public Gel() 
    {
    }

    @Override
    public boolean setUserMarkers(List<Integer> userMarkers) 
    {
    	// The caller's list is sorted in place. Sorting before equals means a reordering of the
    	// same markers counts as no change, so no edit is posted and no event is fired. A null
    	// list throws.
    	Collections.sort(userMarkers);
    	if (this.userMarkers.equals(userMarkers)) 
    		return false;
    	// The old markers are copied before the field list is cleared and refilled. The undo edit
    	// needs its own copy.
    	ArrayList<Integer> original = new ArrayList<>(this.userMarkers);
    	this.userMarkers.clear();
    	this.userMarkers.addAll(userMarkers);
    	postEdit(new UserMarkerEdit(original));
    	fireEvent(new GelMarkersChangedEvent(this));
    	return true;
    }

    private class UserMarkerEdit extends ClcUndoableEdit 
    {
    	private static final long serialVersionUID = -1318177889949424668L;
        private List<Integer> oldMarkers;

        public UserMarkerEdit(List<Integer> oldMarkers) 
        {
        	super(Gel.this);
        	this.oldMarkers = oldMarkers;
        }

        @Override
        protected void performUndo() throws CannotRedoException 
        {
        	switchMarkers();
        }

        @Override
        protected void performRedo() throws CannotRedoException 
        {
        	switchMarkers();
        }

        /**
         * Undo and redo both swap the current markers with the stored ones, so each call flips
         * between the two states.
         */
        private void switchMarkers() 
        {
        	ArrayList<Integer> newOriginal = new ArrayList<>(userMarkers);
        	setUserMarkers(oldMarkers);
        	oldMarkers = newOriginal;
        }
    }

	@Override
	public List<Integer> getUserMarkers() 
	{
		// This is the live list. Changes made through it bypass undo and GelMarkersChangedEvent.
		return userMarkers;
	}

	@Override
	public String toString() 
	{
		StringBuffer buff = new StringBuffer("");
		buff.append(lanes.size() + " lanes\n");

		for (GelLane lane : lanes) 
			buff.append(lane);

		return buff.toString();
	}

	/**
	 * This constructor is used on simulation of an new gel on a sequence / set of sequences - depending on the current drawing mode.
	 * @param seqList
	 * @param singleStrand
	 */
	public Gel(SequenceList seqList, boolean singleStrand) 
	{
		// If every sequence is empty, min stays positive infinity and minBandLength becomes
		// Integer.MAX_VALUE.
		double min = this.minLength(seqList);
		// In single-strand mode the whole list becomes one lane. Otherwise each sequence gets its
		// own lane, including empty ones.
		if (singleStrand) 
			this.addLane(new GelLane(seqList, min));
		else
			for (MovableSequenceIterator it = seqList.getSequenceIterator(); it.hasNext();) 
			{
				Sequence seq = it.next();
				this.addLane(new GelLane(seq, min));
			}

		this.minBandLength = (int) min;
	}

	/**
	 * This constructor is used on simulation of an new gel on a sequence / set of sequences - depending on the current drawing mode.
	 * @param list
	 * @param singleStrand
	 */
	public Gel(List<Sequence> list, boolean singleStrand) 
	{
		double min = this.minLength(list);
		if (singleStrand) 
			this.addLane(new GelLane(list, min));
		else
			for (int i=0; i<list.size(); i++) 
			{
				Sequence seq = list.get(i);
				this.addLane(new GelLane(seq, min));
			}

		this.minBandLength = (int) min;
	}

	/**
	 * Zero-length sequences are skipped so they cannot pull the minimum down to 0. With no
	 * non-empty sequence, the result is positive infinity.
	 */
	private double minLength(SequenceList seqList) 
	{
		double min = Double.POSITIVE_INFINITY;
		for (MovableSequenceIterator it = seqList.getSequenceIterator(); it.hasNext();) 
		{
			Sequence seq = it.next();
			if (seq.getLength() == 0)
				continue;
			min = Math.min(min, seq.getLength());
		}

		return min;
	}

	private double minLength(List<Sequence> list) 
	{
		double min = Double.POSITIVE_INFINITY;
		for (int i=0; i<list.size(); i++) 
		{
			Sequence seq = list.get(i);
			if (seq.getLength() == 0)
				continue;
			min = Math.min(min, seq.getLength());
		}

		return min;
	}

	/**
	 * Sets the minimum band length and normalizes the bands of all lanes to it.
	 */
	@Override
	public void normalize(int minLength) 
	{
		// The stored length is updated first, and every lane is then normalized to the same value.
		this.minBandLength = minLength;
		for (GelLane lane : lanes) 
			lane.normalizeBands(minLength);
	}
	
	/**
	 * Returns the current minLength - or the minimum length in the gel.
	 */
	@Override
	public int getMinBandLength() { return minBandLength; }

	/** 
	 * Returns the minimum position of any band in the gel (after last normalization/calculation).
	 */
	@Override
	public float getMinBandPosition() { return minBandPosition; }

	@Override
	public float calculateMinBandPosition() 
	{
		// The reset to 1.0 caps the result, so lane values above 1 never raise it. With no lanes
		// the result is 1.0.
		this.minBandPosition = 1.0f;

		for (GelLane lane : lanes) 
			this.minBandPosition = Math.min(this.minBandPosition, lane.calculateMaxBand());
			
		return this.minBandPosition;
	}

    /**
     * Creates a gel with one lane for each non-empty sequence, and in single strand mode
     * an extra lane for the whole list.
     * @param seqList
     * @param cutterList
     * @param singleStrand
     * @throws PersistenceException
     */
    public Gel(SequenceList seqList, List<SequenceCutter> cutterList, boolean singleStrand) throws PersistenceException 
    {
		double min = this.minLength(seqList);
		// Empty sequences get no lane here. In single-strand mode one extra lane for the whole
		// list is added after the per-sequence lanes.
		if (singleStrand) 
		{
			for (MovableSequenceIterator it = seqList.getSequenceIterator(); it.hasNext();) 
			{
				Sequence seq = it.next();
				try 
				{
					if (seq.getLength() == 0)
						continue;
				} 
				catch (PersistenceException e) 
				{
					// The PersistenceException from getLength is rethrown unchanged.
					throw passThrough(e);
				}
				this.addLane(new GelLane(seq, min));
			}
			this.addLane(new GelLane(seqList, min));
		} 
		else 
		{
			for (MovableSequenceIterator it = seqList.getSequenceIterator(); it.hasNext();) 
			{
				Sequence seq = it.next();
				try 
				{
					if (seq.getLength() == 0)
						continue;
				} 
				catch (PersistenceException e) 
				{
					throw passThrough(e);
				}
				this.addLane(new GelLane(seq, min));
			}
		}
    }
    
    /**
     * Returns log 10 of base.
     */
    public static double log10(double base) 
    { 
    	// Zero is only logged. The result is then -Infinity, and negative input gives NaN.
    	// Example: log10(100) = 2.
    	if (base == 0)
    		LOGGER.error("ILLEGAL LOGARITHM");

    	return Math.log(base)/Math.log(10);
    }
	
	/**
	 * Returns the class key of this class.
	 */
	@Override
	public String getClassKey() 
	{
		// The key names the com.zalvevio.api.free package, not this class's package.
		return "com.zalvevio.api.free.datatypes.bioinformatics.gel.Gel";
	}
	
	/*--------------------------------------------------------------------------------------------
		LANE RELATED METHODS
	--------------------------------------------------------------------------------------------*/
	/**
	 * Returns the number of lanes in this gel.
	 */
	@Override
	public int nrOfLanes() 
	{
		return lanes.size();
	}
	
	/*--------------------------------------------------------------------------------------------
    Adds the specified lane to this gel.
	--------------------------------------------------------------------------------------------*/
	@Override
	public void addLane(GelLane lane) 
	{
		lanes.add(lane);
	}

	@Override
	public void removeLane(int i) 
	{
		// Unlike removeLane(GelLane), this posts no undo edit, fires no event and leaves the dirty
		// flag alone.
		lanes.remove(i);
	}
	
	@Override
	public void removeLane(GelLane lane) 
	{
		// The edit must be built before removal, because its constructor records the lane's index
		// via indexOf. After removal that index would be -1.
		postEdit(new RemoveLaneUndo(lane));
		lanes.remove(lane);
		setDirty(true);
		fireEvent(new GelLanesChangedEvent(this));
	}

	private class RemoveLaneUndo extends ClcUndoableEdit 
	{
		private static final long serialVersionUID = 6458062037551993715L;
		private final int oldPos;
		private final GelLane oldLane;
		
		public RemoveLaneUndo(GelLane lane) 
		{
			super(Gel.this);
			this.oldPos = Gel.this.getLanes().indexOf(lane);
			this.oldLane = lane;
		}
		
		@Override
		public String getUndoPresentationName() 
		{
			return "Undo remove gel lane";
		}
		
		@Override
		public String getRedoPresentationName() 
		{
			return "Redo remove gel lane";
		}
		
		@Override
		protected void performUndo() 
		{
			// The lane is reinserted at its recorded index, so the lane order is restored.
			Gel.this.getLanes().add(oldPos, oldLane);
			Gel.this.fireEvent(new GelLanesChangedEvent(Gel.this));
		}
		
		@Override
		protected void performRedo() 
		{
			Gel.this.removeLane(oldLane);
		}
	}
	
	/**
	 * Returns the lanes of this gel.
	 */
	@Override
	public List<GelLane> getLanes() { return this.lanes; }
	
	/**
	 * The given list is stored by reference, not copied.
	 */
	public void setLanes(List<GelLane> lanes) 
	{
		this.lanes=lanes;
	}
	
	@Override
	public String getTypeName() 
	{
		return "Gel";
	}
	
	/*--------------------------------------------------------------------------------------------
		OBJECT VALUE METHODS
	--------------------------------------------------------------------------------------------*/
	@Override
	public Object writeReplace() throws ObjectStreamException 
	{
		GelValue gel = new GelValue();
		super.writeReplaceClcObject(gel);
		// Lanes are copied into a new list, but userMarkers is handed over as the same list
		// object.
		gel.lanes = new ArrayList<>(this.lanes);
		gel.maxBand = this.minBandPosition;
		gel.minBandLength = this.minBandLength;
		gel.userMarkers = this.userMarkers;
		return gel;
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException 
	{
		GelValue gel = (GelValue)state;
		super.restoreStateClcObject(gel);
		// The value's lists are adopted directly rather than copied.
		this.lanes = gel.lanes;
		this.minBandPosition = gel.maxBand;
		this.minBandLength = gel.minBandLength;
		this.userMarkers = gel.userMarkers;
	}
	
	private static PersistenceException passThrough(PersistenceException ex) 
	{
		return ex;
	}
}
