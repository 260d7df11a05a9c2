/*
 * Models a simulated gel as an ordered list of lanes plus a sorted list of user marker positions.
 * The list constructors put either the whole sequence list in one lane or one sequence in each
 * lane. Each passes the shortest non-empty sequence length to every lane, and normalize later
 * pushes a new minimum down to each lane. Marker changes and lane removal through the GelLane
 * overload post undoable edits and fire change events. writeReplace and restoreState move the
 * lanes, band position, minimum length and markers to and from a GelValue.
 */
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
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CannotRedoException;

import org.slf4j.Logger;

public class Gel extends AbstractClcObject implements Replaceable, Gelable {

    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "Gel");

    private static final long serialVersionUID = -1841546332958649697L;


    /** positions in the lanes are relative distances between 0 and 1 */
    private  List<GelLane> lanes = new ArrayList<>();

    /**
     * Cached result of calculateMinBandPosition; it starts at 1.0 and changes only when that
     * method runs or state is restored, so getMinBandPosition can be stale after lanes change.
     */
    private  float minBandPosition = 1.0f;
    /**
     * Shortest band length the lanes were scaled to, set by the list constructors and normalize;
     * the cutter constructor leaves it at 0.
     */
    private  int minBandLength = 0;

    /**
     * Kept sorted by setUserMarkers, which refills this same list instance rather than replacing
     * it, so a list returned by getUserMarkers sees later changes.
     */
    private  List<Integer> userMarkers = new ArrayList<>();

    public Gel() {

    }

    @Override
    public boolean setUserMarkers(final List<Integer> markers) {
        // Sorting happens in place on the caller's list before comparing, so a new [30, 10] equals
        // a stored [10, 30] and no edit is posted.
        Collections.sort(markers);
        if (userMarkers.equals(markers)) {
            return false;
        } else {
            // The old contents must be copied before the clear, since the edit holds them for
            // undo.
            final List<Integer> oldMarkers = new ArrayList<>(userMarkers);
            userMarkers.clear();
            userMarkers.addAll(markers);
            postEdit(new UserMarkerEdit(oldMarkers));
            fireEvent(new GelMarkersChangedEvent(this));
            return true;
        }
    }

    /**
     * Undo and redo both swap the stored list with the current markers, so one edit toggles
     * between the two states; each swap goes through setUserMarkers, which sorts and fires the
     * marker event.
     */
    private class UserMarkerEdit extends ClcUndoableEdit {
        private static final long serialVersionUID = -1318177889949424668L;

        private List<Integer> oldMarkers;

        public UserMarkerEdit(final List<Integer> oldMarkers) {
            super(Gel.this);
            this.oldMarkers = oldMarkers;
        }

        @Override
        protected void performUndo() throws CannotRedoException {
            switchMarkers();
        }

        @Override
        protected void performRedo() throws CannotRedoException {
            switchMarkers();
        }

        private void switchMarkers() {
            // Snapshot taken before setUserMarkers refills userMarkers; without it the next toggle
            // would hold the list just restored.
            final List<Integer> newMarkers = new ArrayList<>(userMarkers);
            Gel.this.setUserMarkers(oldMarkers);
            oldMarkers = newMarkers;
        }
    }

    @Override
    public List<Integer> getUserMarkers() {
        return userMarkers;
    }

    @Override
    public String toString() {
        final StringBuffer res = new StringBuffer("");
        res.append(lanes.size()+" lanes\n");
        final Iterator<GelLane> iter = lanes.iterator();
        while (iter.hasNext()) {
            final GelLane lane = iter.next();
            res.append(lane);
        }
        return res.toString();
    }

    public Gel(final SequenceList list, final boolean inOneLane) {
        // Shortest non-empty sequence length, shared by every lane as its scaling reference; for
        // example, lengths 0, 500 and 120 give 120.
        final double min = minLength(list);
        if (inOneLane) {
            addLane(new GelLane(list, min));
        } else {
            final MovableSequenceIterator it = list.getSequenceIterator();
            while (it.hasNext()) {
                final Sequence seq = it.next();
                addLane(new GelLane(seq, min));
            }
        }

        // If the list is empty or every sequence is empty, min stays positive infinity and the int
        // cast yields Integer.MAX_VALUE.
        minBandLength = (int) min;
    }

    public Gel(final List<Sequence> list, final boolean inOneLane) {
        final double min = minLength(list);
        if (inOneLane) {
            addLane(new GelLane(list, min));
        } else {
            for (int i = 0; i < list.size(); i++) {
                final Sequence seq = list.get(i);
                addLane(new GelLane(seq, min));
            }
        }
        minBandLength = (int) min;
    }

    /**
     * Zero-length sequences are skipped so they cannot make the minimum 0; the result is positive
     * infinity when none remain.
     */
    private double minLength(final SequenceList list) {
        double min = Double.POSITIVE_INFINITY;
        final MovableSequenceIterator it = list.getSequenceIterator();

        while (it.hasNext()) {
            final Sequence seq = it.next();
            if (seq.getLength() == 0) {
                continue;
            }
            min = Math.min(min, seq.getLength());
        }
        return min;
    }

    /**
     * Same rule as the SequenceList overload, read through index access.
     */
    private double minLength(final List<Sequence> list) {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < list.size(); i++) {
            final Sequence seq = list.get(i);
            if (seq.getLength() == 0) {
                continue;
            }
            min = Math.min(min, seq.getLength());
        }
        return min;
    }

    @Override
    public void normalize(final int min) {
        // Stores the new minimum and rescales each lane's bands against it.
        minBandLength = min;
        final Iterator<GelLane> iter = lanes.iterator();
        while (iter.hasNext()) {
            final GelLane lane = iter.next();
            lane.normalizeBands(min);
        }
    }

    @Override
    public int getMinBandLength() {
        return minBandLength;
    }

    @Override
    public float getMinBandPosition() {
        return minBandPosition;
    }

    @Override
    public float calculateMinBandPosition() {
        // Reset first so the value reflects only the current lanes; with no lanes it stays 1.0,
        // and each lane's calculateMaxBand result can only lower it.
        minBandPosition = 1.0f;
        final Iterator<GelLane> iter = lanes.iterator();
        while (iter.hasNext()) {
            final GelLane lane = iter.next();
            minBandPosition = Math.min(minBandPosition, lane.calculateMaxBand());
        }
        return minBandPosition;
    }

    public static double log10(final double x) {
        // Zero is only logged, not rejected: Math.log(0) is negative infinity, so the result is
        // negative infinity, and negative input gives NaN.
        if (x == 0) {
            LOGGER.error("ILLEGAL LOGARITHM");
        }
        return Math.log(x) / Math.log(10.0);
    }

    /**
     * Unlike the other constructors, this one skips empty sequences when making lanes and does not
     * set minBandLength. With oneLanePerCut, each non-empty sequence gets a lane and a final lane
     * holds the whole list; otherwise only the per-sequence lanes are added.
     */
    public Gel(final SequenceList list, final List<SequenceCutter> cutters, final boolean oneLanePerCut)
            throws PersistenceException {
        final double min = minLength(list);
        if (oneLanePerCut) {
            final MovableSequenceIterator it = list.getSequenceIterator();
            // lane per sequence
            while (it.hasNext()) {
                final Sequence seq = it.next();
                if (seq.getLength() == 0) {
                    continue;
                }
                addLane(new GelLane(seq, min));
            }
            // The whole list in one lane:
            addLane(new GelLane(list, min));
        } else {

            final MovableSequenceIterator it = list.getSequenceIterator();
            while (it.hasNext()) {
                final Sequence seq = it.next();
                if (seq.getLength() == 0) {
                    continue;
                }
                addLane(new GelLane(seq, min));
            }
        }
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.free.datatypes.bioinformatics.gel.Gel";
    }

    @Override
    public int nrOfLanes() {
        return lanes.size();
    }

    @Override
    public void addLane(final GelLane lane) {
        // Adds without an undo edit, dirty flag or event; removeLane(int) below behaves the same.
        lanes.add(lane);
    }

    @Override
    public void removeLane(final int nr) {
        lanes.remove(nr);
    }

    /**
     * Removes the given lane from the gel
     * @param lane
     */
    @Override
    public void removeLane(final GelLane lane) {
        // The edit is created before removal because its constructor records the lane's index with
        // indexOf, which would be -1 once the lane is gone.
        postEdit(new RemoveLaneUndo(lane));
        lanes.remove(lane);
        setDirty(true);
        fireEvent( new GelLanesChangedEvent(this) );
    }

    @Override
    public List<GelLane> getLanes() {
        // Returns the live list; RemoveLaneUndo inserts into it directly.
        return lanes;
    }

    public void setLanes(final List<GelLane> list) {
        lanes = list;
    }


    @Override
    public String getTypeName() {
        return "Gel";
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final GelValue rv = new GelValue();
        super.writeReplaceClcObject(rv);
        // Copies the list but not the lanes in it, while userMarkers is handed over as the same
        // instance.
        rv.lanes = new ArrayList<>(lanes); // one dimensional copying
        // The value object's maxBand field carries minBandPosition; restoreState reads it back
        // from there.
        rv.maxBand = minBandPosition;
        rv.minBandLength = minBandLength;
        rv.userMarkers = userMarkers;
        return rv;
    }

    @Override
    public void restoreState(final Object value) throws ObjectStreamException {
        final GelValue rv = (GelValue) value;
        super.restoreStateClcObject(rv);
        // Takes the value's lists directly, so the restored gel shares them with rv.
        lanes = rv.lanes;
        minBandPosition = rv.maxBand;
        minBandLength = rv.minBandLength;
        userMarkers = rv.userMarkers;
    }

    /**
     * Undo reinserts the lane at the index it had when removed; redo removes it again through
     * removeLane, which marks the gel dirty and fires the lane event.
     */
    private class RemoveLaneUndo extends ClcUndoableEdit {
        private static final long serialVersionUID = 6458062037551993715L;

        private final int oldPos;
        private final GelLane oldLane;

        public RemoveLaneUndo(final GelLane lane) {
            super(Gel.this);
            final List<GelLane> lanes = Gel.this.getLanes();
            // indexOf finds the first equal lane, so with duplicate lanes undo restores at that
            // first index.
            oldPos = lanes.indexOf(lane);
            oldLane = lane;
        }

        @Override
        public String getUndoPresentationName() {
            return "Undo remove gel lane";
        }

        @Override
        public String getRedoPresentationName() {
            return "Redo remove gel lane";
        }

        @Override
        protected void performUndo() {
            final List<GelLane> lanes = Gel.this.getLanes();
            lanes.add(oldPos, oldLane);
            Gel.this.fireEvent( new GelLanesChangedEvent(Gel.this) );
        }

        @Override
        protected void performRedo() {
            Gel.this.removeLane(oldLane);
        }
    }
}
