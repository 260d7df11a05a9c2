/*
 * Keeps a selection on one object as an ordered list of intervals plus an optional active position
 * that serves as a cursor. Each incoming region has its external intervals removed and is
 * simplified, and each resulting interval is passed through RegionTools.getBounded with 0 and
 * getLength(object) before it is stored. getRegion rebuilds a Region from the list and skips null
 * entries. The last list entry is the one that setLastInterval and moveLastInterval edit, so the
 * order of the list matters. Methods that change the intervals call fireSelectionChanged
 * afterwards, except makeLastInterval.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A basic implementation.
 *
 *
 */
public abstract class DefaultRegionSelection<C extends ClcObject> implements RegionSelection<C> {

    /**
     * The object whose getLength value bounds every stored interval and the active position.
     */
    private final C object;
    /**
     * May hold null entries, added by addRegion(null) or setLastInterval(null); the last entry is
     * the one read by getLastInterval and replaced by setLastInterval.
     */
    private final List<Interval> intervals;
    /**
     * May be null; when set, boundActivePosition caps its position at getLength(object).
     */
    private RenderPosition activePosition;

    protected DefaultRegionSelection(C object) {
        this.object = object;
        this.intervals = new ArrayList<Interval>();
    }

    /**
     * Read at each add, set and bound call, so the current length applies every time.
     */
    protected abstract int getLength(C c);

    /**
     * Replaces other's intervals and active position with this selection's and then fires on
     * other. Only the list is new; both selections hold the same Interval objects.
     */
    protected void copyTo(DefaultRegionSelection<C> other) {
        other.intervals.clear();
        other.intervals.addAll(this.intervals);
        other.activePosition = this.activePosition;
        other.fireSelectionChanged();
    }

    // implementation

    public boolean isEmpty() {
        Region region = getRegion();
        // Empty covers both a list with no non-null entries and a region of size zero.
        return region == null || region.getSize() == 0;
    }

    public void clear() {
        // Clearing an already empty list fires nothing and leaves the active position as it is.
        if (intervals.size() == 0) {
            return;
        }
        intervals.clear();
        // The cast picks the RenderPosition overload rather than the int one.
        setActivePosition((RenderPosition) null);
        fireSelectionChanged();
    }

    /**
     * Builds a new Region on each call; a list that is empty or holds only nulls, e.g. [null],
     * gives null.
     */
    public Region getRegion() {
        List<Interval> newRegions = new ArrayList<Interval>();
        Iterator<Interval> i = intervals.iterator();
        while (i.hasNext()) {
            Interval interval = i.next();
            if (interval != null) {
                newRegions.add(interval);
            }
        }
        if (newRegions.size() == 0) {
            return null;
        } else {
            return new Region(newRegions);
        }
    }

    /**
     * Appends to the current intervals instead of replacing them. A region that is null, or null
     * after external intervals are removed, appends one null entry, so a later setLastInterval
     * replaces that entry instead of another one.
     */
    public void addRegion(Region region) {
        region = RegionTools.getRegionWithoutExternalIntervals(region);
        if (region == null) {
            intervals.add(null);
        } else {
            Region simpleRegion = RegionTools.getSimplified(region);
            Iterator<Interval> i = simpleRegion.getIntervalIterator();
            while (i.hasNext()) {
                intervals.add(RegionTools.getBounded(i.next(), 0, getLength(object)));
            }
        }
        fireSelectionChanged();
    }

    public void setRegion(Region region) {
        region = RegionTools.getRegionWithoutExternalIntervals(region);
        // No event is fired when both the new region and the current list are empty.
        if (region == null && intervals.size() == 0) {
            return;
        }
        intervals.clear();
        if (region != null) {
            Region simpleRegion = RegionTools.getSimplified(region);
            Iterator<Interval> i = simpleRegion.getIntervalIterator();
            while (i.hasNext()) {
                intervals.add(RegionTools.getBounded(i.next(), 0, getLength(object)));
            }
        }
        fireSelectionChanged();
    }

    /**
     * The active position is set before the region: on the minus strand it goes to the max of the
     * last position, pointing backward; otherwise to the min of the first position, pointing
     * forward. A null region keeps the old active position and clears the intervals through
     * setRegion.
     */
    public void setRegionAndActivePosition(Region region) {
        region = RegionTools.getRegionWithoutExternalIntervals(region);
        if (region != null) {
            if (region.getStrand() == Region.STRAND_MINUS) {
                setActivePosition(new RenderPosition(region.getLastPos().getMax(), RenderPosition.DIRECTION_BACKWARD));
            } else {
                setActivePosition(new RenderPosition(region.getFirstPos().getMin(), RenderPosition.DIRECTION_FORWARD));
            }
        }
        setRegion(region);
    }

    /**
     * Replaces the last entry, or adds one when the list is empty, and fires only when the stored
     * value actually changes.
     */
    public void setLastInterval(Interval interval) {
        if (interval instanceof ExternalInterval) {
            throw new IllegalArgumentException("Cannot use external interval as last interval");
        }
        Interval simpleInterval = RegionTools.getSimplified(interval);
        if (simpleInterval != null) {
            simpleInterval = RegionTools.getBounded(simpleInterval, 0, getLength(object));
        }
        if (intervals.size() == 0) {
            intervals.add(simpleInterval);
            fireSelectionChanged();
        } else {
            Interval prevLast = intervals.get(intervals.size() - 1);
            // True when exactly one of the two is null, or both are non-null and not equal.
            if (simpleInterval == null ? prevLast != null : !simpleInterval.equals(prevLast)) {
                intervals.set(intervals.size() - 1, simpleInterval);
                fireSelectionChanged();
            }
        }
    }

    /**
     * Finds the entry by equals and moves it to the end, so it becomes the one setLastInterval
     * edits; no event is fired.
     */
    public void makeLastInterval(Interval interval) {
        int index = intervals.indexOf(interval);
        if (index < 0) {
            throw new IllegalArgumentException("Interval '" + interval + "' does not belong to selection " + this);
        }

        intervals.remove(index);
        intervals.add(interval);
    }

    public Interval getLastInterval() {
        if (intervals.size() == 0) {
            return null;
        } else {
            return intervals.get(intervals.size() - 1);
        }
    }

    public void setActivePosition(int position) {
        setActivePosition(new RenderPosition(position));
    }

    public void setActivePosition(RenderPosition position) {
        activePosition = position;
        boundActivePosition();
    }

    public RenderPosition getActivePosition() {
        return activePosition;
    }

    public C getObject() {
        return object;
    }


    /**
     * Moves whichever end of the last interval the active position sits on. Example: interval
     * 10..20 with active 20 and amount 1 gives 10..21 and active 21. With active 10 and amount 15,
     * start becomes 25 and end stays 20, so the ends are swapped to 20..25. Nothing happens when
     * the active position is on neither end, or would move below 0 or past the length.
     */
    public void moveLastInterval(int amount) {
        Interval interval = getLastInterval();
        if (interval == null) {
            return;
        }
        if (getActivePosition() == null) {
            return;
        }
        int pos = (getActivePosition()).position;
        if (amount < 0 && pos == 0) {
            return;
        }
        if (amount > 0 && pos == getLength(object)) {
            return;
        }

        int start = interval.getFirstPos().getMin();
        int end = interval.getLastPos().getMax();
        boolean changed = false;

        if (start == pos) {
            start += amount;
            changed = true;
        } else if (end == pos) {
            end += amount;
            changed = true;
        }

        if (changed) {
            // The int overload stores no direction, so any earlier forward or backward direction
            // is lost here.
            setActivePosition(pos + amount);
            // The strand comes from the whole selection; getRegion is non-null here because the
            // last interval is non-null.
            Region.Strand strand = getRegion().getStrand();
            if (start > end) {
                setLastInterval(new SimpleInterval(end, start, strand));
            } else {
                setLastInterval(new SimpleInterval(start, end, strand));
            }
        }
    }

    /**
     * Only caps the position from above, so negative positions are kept; a capped position loses
     * its direction.
     */
    private void boundActivePosition() {
        int length = getLength(object);
        if (activePosition != null && activePosition.position > length) {
            activePosition = new RenderPosition(length);
        }
    }
}
