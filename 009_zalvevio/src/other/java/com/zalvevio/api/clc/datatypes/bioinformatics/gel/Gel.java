/*
 * Holds a simulated gel: a list of lanes built from sequences, the lowest band position across
 * lanes, the minimum band length used for scaling, and the positions the user has marked. The
 * constructors find the shortest non-empty input length, then build either one GelLane per
 * sequence or one for the whole input, each scaled against that length; normalize and
 * calculateMinBandPosition later rescan the lanes. Marker changes and lane removals go through
 * inner undoable edits and fire change events. For serialization the state is copied into a
 * GelValue by writeReplace and read back from one by restoreState.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.gel;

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

/**
 * Gel. Contains a list of lanes with bands and the positions marked by the user.
 */
public class Gel extends AbstractClcObject implements Replaceable, Gelable {
    private static final long serialVersionUID = -1841546332958649697L;
    /** The lanes */
    private List<GelLane> lanes = new ArrayList<GelLane>();
    /** The position of the lowest band in any lane */
    private float minBandPosition = 1f;

    /** The length of the shortest input sequence */
    private int minBandLength = 0;
    /** Positions currently marked by the user */
    private List<Integer> userMarkers = new ArrayList<Integer>();

    public static int controlFlag;

    /**
     * Three entries: slot 0 separates the lane count from the lanes in toString, slot 1 is the
     * class key, and slot 2 is the message log10 prints for zero.
     */
    private static final String[] strings;

    // decodes the string table
    static {
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        // Each pass writes one slot in order 0, 1, 2, XOR-ing every character with one of five
        // masks chosen by its position modulo 5, then interning the result.
        decode: while (true) {
            int currentState = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            int checkEnd;
            if (length <= 1) {
                checkEnd = 0;
            } else {
                checkEnd = 1;
            }
            while (true) {
                if (checkEnd == 0) {
                    char[] buffer = chars;
                    int charIndex = pos;
                    while (true) {
                        char c = buffer[charIndex];
                        int mask;
                        switch (pos % 5) {
                            case 0:
                                mask = 105;
                                break;
                            case 1:
                                mask = 124;
                                break;
                            case 2:
                                mask = 78;
                                break;
                            case 3:
                                mask = 121;
                                break;
                            default:
                                mask = 55;
                                break;
                        }
                        buffer[charIndex] = (char) (c ^ mask);
                        pos++;
                        if (end != 0) {
                            break;
                        }
                        buffer = chars;
                        charIndex = end;
                    }
                    checkEnd = 1;
                    continue;
                }
                if (end <= pos) {
                    String value = new String(chars).intern();
                    switch (currentState) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                checkEnd = 0;
            }
        }
        strings = table;
    }

    /**
     * Undo and redo are the same swap: the edit holds whichever marker list is not currently live
     * and exchanges it with the live one, so applying it twice returns to the start.
     */
    private class UserMarkerEdit extends ClcUndoableEdit {
	private static final long serialVersionUID = -1318177889949424668L;
	private List<Integer> oldMarkers;

	public UserMarkerEdit(List<Integer> oldMarkers) {
    	super(Gel.this);
	    this.oldMarkers = oldMarkers;
    }

    
    protected void performUndo() throws CannotRedoException {
	    switchMarkers();
    }


	protected void performRedo() throws CannotRedoException {
		switchMarkers();
    }
	
	private void switchMarkers() {
		// Copies first because setUserMarkers clears and refills the live list in place; without
		// the copy, oldMarkers would end up holding the new markers.
		List<Integer> tempMarkers = new ArrayList<Integer>(userMarkers);
		// Going through setUserMarkers sorts the list and fires GelMarkersChangedEvent, so
		// listeners see undo and redo like any other marker change.
		Gel.this.setUserMarkers(oldMarkers);		
		oldMarkers = tempMarkers;
    }

}

    /**
     * Sort and set the markers made by the user.
     * When they change, post an undo and fire an event.
     */
    public boolean setUserMarkers(List<Integer> markers) {
    	// Sorts the caller's own list in place before comparing, so [30, 10] becomes [10, 30]; if
    	// the current markers are already [10, 30], the method returns false with no edit and no
    	// event.
    	Collections.sort(markers);
    	if (!userMarkers.equals(markers)) {
    	    // Captures the old markers before clear(), because the edit needs them to swap back on
    	    // undo.
    	    List<Integer> oldMarkers = new ArrayList<Integer>(userMarkers);
    	    userMarkers.clear();
    	    userMarkers.addAll(markers);
    	    // An edit is posted only when the markers really change, so repeated identical calls
    	    // add nothing to the undo history.
    	    postEdit(new UserMarkerEdit(oldMarkers));
    	    fireEvent(new GelMarkersChangedEvent(this));
    	    return true;
    	}
    	return false;
    }


	/**
	 * Returns the live list; changes made through it skip sorting, undo and events.
	 */
	public List<Integer> getUserMarkers() {
	    return userMarkers;
    }
    
    public String toString() {
    	StringBuffer s = new StringBuffer("");
    	// Output is the lane count, then the strings[0] separator, then each lane's own text with
    	// nothing between lanes.
    	s.append(lanes.size() + strings[0]);
    	for (GelLane l : lanes)
    	    s.append(l);
    	return s.toString();
    }
    
    public Gel() {
    }

    /**
     * With cutAsOne a single lane covers the whole list; otherwise every sequence, empty ones
     * included, gets its own lane, all scaled against the shortest non-empty length.
     */
    public Gel(SequenceList input, boolean cutAsOne) {
	    double minLength = minLength(input);
    
	    if(cutAsOne) {
		    addLane(new GelLane(input, minLength));
	    } else {
		    MovableSequenceIterator it = input.getSequenceIterator();
		    while(it.hasNext()) {
			    Sequence seq = it.next();
			    addLane(new GelLane(seq, minLength));
		    }
	    }
	    // If every sequence is empty, minLength returns positive infinity and this cast yields
	    // Integer.MAX_VALUE.
	    minBandLength = (int)minLength;
    }

    /**
     * Create new gel from list of Sequence objects.
     */
    public Gel(List<Sequence> seqs, boolean cutAsOne) {
	    // Same rules as the SequenceList constructor: when not cut as one, empty sequences still
	    // get lanes.
	    double min = minLength(seqs);
	   
    	if(cutAsOne) 
    	    addLane(new GelLane(seqs, min));
    	else {
			for (int i = 0; i < seqs.size(); i++) {
				Sequence s = (Sequence)seqs.get(i);
			    addLane(new GelLane(s, min));
    		}
    	}
    	minBandLength = (int)min;
    }

    /**
     * Find the length of the shortest non-empty sequence.
     */
    private double minLength(SequenceList input) {
    	// Starts at infinity so the first non-empty length always replaces it; zero lengths are
    	// skipped, so lengths 0, 500 and 120 give 120.
    	double minLane = Double.POSITIVE_INFINITY; 
    	MovableSequenceIterator it = input.getSequenceIterator();
    	while(it.hasNext()) {
    	    Sequence seq = it.next();
    	    if (seq.getLength() != 0)
    	        minLane = Math.min(minLane, seq.getLength());
    	}
    	return minLane;
    } 

    /**
     * Find the length of the shortest non-empty sequence.
     */
    private double minLength(List<Sequence> seqs) {
    	// Same scan over a plain list; an empty list, or one with only empty sequences, returns
    	// positive infinity.
    	double minLane = Double.POSITIVE_INFINITY; 
    	for (int i = 0; i < seqs.size(); i++) {
    	    Sequence seq = seqs.get(i);
    	    if (!(seq.getLength() == 0))
    	        minLane = Math.min(minLane, seq.getLength());
    	}
    	return minLane;
    } 
    
    /**
     * Recalculate positions of all bands, with a new minimum band length
     * @param minimumBandLength
     */
    public void normalize(int minimumBandLength) {
	// Stores the new length and has every lane rescale its bands; minBandPosition is left as it
	// was, so call calculateMinBandPosition afterwards to refresh it.
	minBandLength = minimumBandLength;
	for (GelLane lane : lanes)
	    lane.normalizeBands(minimumBandLength);
    }
    
    /**
     * Get minimum band length.
     */
    public int getMinBandLength() {
	return minBandLength;
    }
    
    /* (non-Javadoc)
     * @see com.zalvevio.api.clc.datatypes.bioinformatics.gel.Gelable#getMinBandPosition()
     */
    public float getMinBandPosition() {
    	return minBandPosition;
    }

    /**
     * (Re)calculate minimum band position
     */
    @Override
    public float calculateMinBandPosition() {
	// Resets to 1 before the scan, so the result never exceeds 1: lanes reporting 0.4 and 0.7 give
	// 0.4, and with no lanes it stays 1.
	minBandPosition = 1f;
	for (GelLane lane : lanes) {
	    minBandPosition = Math.min(minBandPosition, lane.calculateMaxBand());	
	}
	return minBandPosition;
    }
    
    /**
     * Base-10 logarithm; prints a message when the value is zero.
     */
    public static double log10(double value) {
	// Math.log(0) is negative infinity, so a zero input still returns negative infinity after the
	// message; log10(100) gives 2.
	if (value == 0.0)
	    System.out.println(strings[2]);
	return Math.log(value) / Math.log(10);
    }

    /**
     * Constructor. Create one gelLane for each non-empty sequence.
     * @param input sequenceList to be cut
     * @param cutters list of sequenceCutters (not used)
     * @param cutAsOne true: also add one lane for the whole list
     * @throws PersistenceException
     */
    public Gel(SequenceList input, List<SequenceCutter> cutters, boolean cutAsOne) throws PersistenceException {
	    //Find smallest sequence 
    	double min = minLength(input);
        // Here cutAsOne adds the per-sequence lanes, skipping empty sequences, and then one extra
        // lane for the whole list, so n non-empty sequences give n + 1 lanes; this constructor
        // does not assign minBandLength, so it stays 0 until normalize sets it.
        if(cutAsOne) {
    	    MovableSequenceIterator it = input.getSequenceIterator();
    	    while(it.hasNext()) {
    		Sequence s = it.next();
    		if (s.getLength() != 0)
    		    addLane(new GelLane(s, min));
    	    }
    	    addLane(new GelLane(input, min));
        } else {
	    // One lane for each non-empty sequence
	    MovableSequenceIterator it = input.getSequenceIterator();
	    while(it.hasNext()) {
		Sequence seq = it.next();
		if (seq.getLength() != 0)
		    addLane(new GelLane(seq, min));
	    }
        }
    }

    public String getClassKey() {
        return strings[1];
    }

	public int nrOfLanes() {
		return lanes.size();
	}

	public void addLane(GelLane lane) {
	    lanes.add(lane);	    
    }

	/**
	 * Removes by index without posting an undo edit, marking the gel dirty or firing an event,
	 * unlike removeLane(GelLane).
	 */
	public void removeLane(int index) {
		lanes.remove(index);
    }

	public void removeLane(GelLane lane) {
		// The edit has to be created before the removal, because its constructor records the
		// lane's current index for undo.
		postEdit(new RemoveLaneUndo(lane));
		lanes.remove(lane);
		setDirty(true);
		fireEvent(new GelLanesChangedEvent(this));
    }

	/**
	 * Live list; changes made through it are not recorded for undo.
	 */
	public List<GelLane> getLanes() {
		return lanes;
    }

	/**
	 * Replaces the list reference as given; no event is fired and minBandPosition is not
	 * recomputed.
	 */
	public void setLanes(List<GelLane> lanes) {
		this.lanes = lanes;
    }
	
	/**
	 * Undo puts the lane back at its former index; redo removes it again through removeLane.
	 */
	private class RemoveLaneUndo extends ClcUndoableEdit {
		private static final long serialVersionUID = 6458062037551993715L;
		private GelLane oldLane;
		private int oldPos;

		/**
		 * Two entries, filled in order by the block below: slot 0 is the undo label and slot 1 the
		 * redo label.
		 */
		private static final String[] strings;

		// decodes the string table
		static {
			String[] table = new String[2];
			String[] target = table;
			int index = 0;
			String encoded = "";
			int state = -1;
			// Two passes: state -1 writes slot 0 and state 0 writes slot 1 and exits, with each
			// character XOR-ed by a mask chosen by its position modulo 5.
			decode: while (true) {
				int currentState = state;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				int end = length;
				int checkEnd;
				if (length <= 1) {
					checkEnd = 0;
				} else {
					checkEnd = 1;
				}
				while (true) {
					if (checkEnd == 0) {
						char[] buffer = chars;
						int charIndex = pos;
						while (true) {
							char c = buffer[charIndex];
							int mask;
							switch (pos % 5) {
								case 0:
									mask = 119;
									break;
								case 1:
									mask = 69;
									break;
								case 2:
									mask = 70;
									break;
								case 3:
									mask = 36;
									break;
								default:
									mask = 106;
									break;
							}
							buffer[charIndex] = (char) (c ^ mask);
							pos++;
							if (end != 0) {
								break;
							}
							buffer = chars;
							charIndex = end;
						}
						checkEnd = 1;
						continue;
					}
					if (end <= pos) {
						String value = new String(chars).intern();
						switch (currentState) {
							case 0:
								target[index] = value;
								break decode;
							default:
								target[index] = value;
								target = table;
								index = 1;
								encoded = "";
								state = 0;
								continue decode;
						}
					}
					checkEnd = 0;
				}
			}
			strings = table;
		}
	
		public RemoveLaneUndo(GelLane lane) {
			super(Gel.this);
			// Find position to insert when undoing
			oldPos = Gel.this.getLanes().indexOf(lane);
			oldLane = lane;
		}
	
		public String getUndoPresentationName() {
			return strings[0];
		}
	
		public String getRedoPresentationName() {
			return strings[1];
		}
	
		protected void performUndo() {
			// Inserting at the recorded index puts the lane back between the same neighbours it
			// had before removal.
			Gel.this.getLanes().add(oldPos, oldLane);
			Gel.this.fireEvent(new GelLanesChangedEvent(Gel.this));
		}
	
		protected void performRedo() {
			// Reuses removeLane, which works out the lane's index again, marks the gel dirty and
			// fires the lane event.
			Gel.this.removeLane(oldLane);
		}
	}

	/**
	 * Copies the lane list so later edits to this gel don't change the stored value, though the
	 * GelLane objects themselves are shared; minBandPosition is stored under maxBand, and user
	 * markers are not part of the stored value.
	 */
	public Object writeReplace() throws ObjectStreamException {
	    GelValue gv = new GelValue();
	    super.writeReplaceClcObject(gv);
	    gv.lanes = new ArrayList<GelLane>(lanes);
	    gv.maxBand = minBandPosition;
	    gv.minBandLength = minBandLength;
	    return gv;
    }

    /**
     * Reverse of writeReplace: takes the stored lane list itself rather than a copy, and reads
     * minBandPosition back from maxBand.
     */
    public void restoreState(Object representation) throws ObjectStreamException {
	    GelValue gv = (GelValue)representation;
	    super.restoreStateClcObject(gv);
	    lanes = gv.lanes;
	    minBandPosition = gv.maxBand;
	    minBandLength = gv.minBandLength;
    }
}
