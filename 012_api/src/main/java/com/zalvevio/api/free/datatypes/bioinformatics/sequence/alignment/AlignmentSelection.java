package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of what is selected in an alignment.
 * A number of methods in this class modifies the selection, by adding, removing or changing the selection in other ways.
 * Each of these methods
 * fires an {@link com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent}, when appropriate
 */
public final
class AlignmentSelection
{
    private Alignment alignment; // The alignment this is a selection in
    private boolean[] isSelected = null;
    private boolean[] lastIsSelected = null;
    /**
     * May contain null entries, which addRegion(null) adds as placeholders.
     */
    private List<Interval> intervals = null;
    
    private int activeSequence;
    
    private RenderPosition activePosition;
    
    /**
     * Constructs an empty selection.
     * 
     * @param alignment the alignment to create a selection in
     * 
     * @see Alignment#getSelection()
     */
    public
    AlignmentSelection(Alignment alignment)
    {
        this.alignment = alignment;
        isSelected = new boolean[alignment.getSequenceCount()];
        lastIsSelected = new boolean[alignment.getSequenceCount()];
        intervals = new ArrayList<Interval>();
        // Sequence -1 with a null position means no active position.
        setActivePosition(-1, null);
    }
    
    public
    boolean isEmpty()
    {
        // The region is shared by all selected sequences. So the selection is non-empty as soon as
        // one sequence is selected and the region has a positive size.
        for (int i = 0; i < alignment.getSequenceCount(); i++) {
            if (isSequenceSelected(i)) {
                final Region region = getRegion();
                if (region != null  &&  region.getSize() > 0) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Removes any active position, and resets or removes all selections.
     */
    public
    void clear()
    {
        Arrays.fill(lastIsSelected, false);
        Arrays.fill(isSelected, false);
        intervals.clear();
        setActivePosition(-1, null);
        fireSelectionChanged();
    }
    
    /**
     * Checks whether the sequence with the specified number is selected.
     * 
     * Notice that <CODE>isSequenceSelected</CODE> considers both the status before and the status set by the last command to change the selection.
     * The selection made by the last command alone is found by {@link #lastIsSequenceSelected}.
     * 
     * @param sequenceNumber the number of the sequence to check
     * @return <CODE>true</CODE> if the sequence is selected
     * 
     * @see #rearrangeSequences
     */
    public
    boolean isSequenceSelected(int sequenceNumber)
    {
        // Combines both layers, so a sequence picked only by the last command already counts as
        // selected.
        return isSelected[sequenceNumber] || lastIsSelected[sequenceNumber];
    }
    
    public
    boolean[] getSequenceSelectionStatus()
    {
        final boolean[] res = new boolean[isSelected.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = isSequenceSelected(i);
        }
        return res;
    }
    
    /**
     * Checks whether the last operation to the selection has selected the sequence with the specified number.
     * 
     * Any sequences selected returns <CODE>true</CODE>.
     * If you know that only one sequence is selected, consider using {@link #getActiveSequence}
     * 
     * @param sequenceNumber the sequence to check for
     * @return <CODE>true</CODE> if the last operation to the selection also went to that sequence
     */
    public
    boolean lastIsSequenceSelected(int sequenceNumber)
    {
        return lastIsSelected[sequenceNumber];
    }
    
    /**
     * Finds the current region.
     * The region is valid for all sequences when {@link #isSequenceSelected} returns <CODE>true</CODE>.
     * @return the region
     */
    public
    Region getRegion()
    {
        // Convert the intervals into a new region
        final List<Interval> newRegions = new ArrayList<Interval>();
        boolean undefineStrands = false;
        for (Interval interval : intervals) {
            // Null placeholders are skipped. A list holding only nulls gives a null region, not an
            // empty one.
            if (interval != null) {
                if (undefineStrands) {
                    newRegions.add(interval.getIntervalOnStrand(Region.STRAND_UNDEFINED));
                } else {
                    newRegions.add(interval);
                }
            }
        }
        if (newRegions.size() == 0) {
            return null;
        } else {
            return new Region(newRegions);
        }
    }
    
    /**
     * Changes whether a single sequence is selected, without changing the current region.
     * If the selection actually changes, a {@linkplain com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent selection changed event} is fired.
     * There are other methods with much more power for changing or updating the selection.
     * 
     * @param sequenceNumber the number of the sequence to change the selection status of
     * @param select <CODE>true</CODE> to select the sequence, and <CODE>false</CODE> for unselecting it
     * 
     * @see #isSequenceSelected
     */
    public
    void setSequenceSelected(int sequenceNumber, boolean select)
    {
        boolean fire = true;
        // The event fires only when the combined state changes. Both layers are set so that a
        // later merge in addRegion cannot bring back the old value.
        if (isSequenceSelected(sequenceNumber) == select) {
            fire = false;
        }
        isSelected[sequenceNumber] = select;
        lastIsSelected[sequenceNumber] = select;
        if (fire) {
            fireSelectionChanged();
        }
    }
    
    /**
     * Sets the current region.
     * The intervals in the specified region may be reordered, the overlaps may be reduced or a number of other normalizations may be made.
     * A {@linkplain com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.events.AlignmentSelectionChangedEvent selection changed event} is fired.
     * 
     * @param region the region to select, or <CODE>null</CODE> for none
     */
    public
    void setRegion(Region region)
    {
        // We set the intervals
        intervals.clear();
        if (region != null) {
            // We need to remove overlaps, that must now be considered as fixed
            Region simpleRegion = RegionTools.getSimplified(region);
            final Iterator<Interval> i = simpleRegion.getIntervalIterator();
            while (i.hasNext()) {
                // Each interval is clamped to [0, alignment length].
                intervals.add(RegionTools.getBounded(i.next(), 0, alignment.getLength()));
            }
        }
        fireSelectionChanged();
    }
    
    public
    void setSelectionAndActivePosition(boolean[] isSequenceSelected, Region region)
    {
        if (region != null) {
            for (int i = 0; i < isSequenceSelected.length; i++) {
                if (isSequenceSelected[i]) {
                    if (region.getStrand() == Region.STRAND_MINUS) {
                        // On the minus strand, the active position is the maximum of the last
                        // position and moves backward. Otherwise it is the minimum of the first
                        // position and moves forward. Only the first selected sequence becomes
                        // active.
                        setActivePosition(i, new RenderPosition(region.getLastPos().getMax(), RenderPosition.DIRECTION_BACKWARD));
                    } else {
                        setActivePosition(i, new RenderPosition(region.getFirstPos().getMin(), RenderPosition.DIRECTION_FORWARD));
                    }
                    break;
                }
            }
        }
        setSelection(isSequenceSelected, region);
    }
    
    public
    void setSelectionAndActivePosition(int sequenceNumber, Region region)
    {
        if (region != null) {
            if (region.getStrand() == Region.STRAND_MINUS) {
                setActivePosition(sequenceNumber, new RenderPosition(region.getLastPos().getMax(), RenderPosition.DIRECTION_BACKWARD));
            } else {
                setActivePosition(sequenceNumber, new RenderPosition(region.getFirstPos().getMin(), RenderPosition.DIRECTION_FORWARD));
            }
        }
        setSelection(sequenceNumber, region);
    }
    
    /**
     * Sets the selection and fires a selection changed event.
     * The <CODE>region</CODE> replaces all current intervals.
     * 
     * @param isSequenceSelected a <CODE>boolean</CODE> for each sequence in the alignment, stating whether it is selected
     * @param region the interval(s) (if any) to select
     */
    public
    void setSelection(boolean[] isSequenceSelected, Region region)
    {
        // The caller's array is stored as is, so later changes to it change this selection.
        isSelected = isSequenceSelected;
        intervals.clear();
        addRegion(region);
        // addRegion already fires for a non-null region, so an event is fired here only for null.
        // Either way exactly one event is fired.
        if (region == null) {
            fireSelectionChanged();
        }
    }
    
    public
    void setSelection(int sequenceNumber, Region region)
    {
        // Clearing both layers keeps sequences from the previous last command out of the new
        // selection.
        Arrays.fill(lastIsSelected, false);
        Arrays.fill(isSelected, false);
        isSelected[sequenceNumber] = true;
        // An even simpler setSelection in the case where only one sequence is selected
        intervals.clear();
        addRegion(region);
        if (region == null) {
            fireSelectionChanged();
        }
    }
    
    /**
     * Updates the last selection and fires a selection changed event if it changed.
     */
    public
    void setLastInterval(boolean[] isSequenceSelected, Interval interval)
    {
        boolean changed = !Arrays.equals(lastIsSelected, isSequenceSelected);
        // The caller's array is stored directly, as in setSelection.
        lastIsSelected = isSequenceSelected;
        // The non-short-circuit |= makes the interval update always run, even when the sequences
        // already changed.
        changed |= setLastIntervalSilent(interval);
        if (changed) {
            fireSelectionChanged();
        }
    }
    
    /**
     * Updates the last interval and fires a selection changed event if it changed.
     */
    public
    void setLastInterval(Interval interval)
    {
        boolean changed = setLastIntervalSilent(interval);
        if (changed) {
            fireSelectionChanged();
        }
    }
    
    private
    boolean setLastIntervalSilent(Interval interval)
    {
        Interval simpleInterval = RegionTools.getSimplified(interval);
        if (simpleInterval != null) {
            simpleInterval = RegionTools.getBounded(simpleInterval, 0, alignment.getLength());
        }
        // On an empty list the interval is appended and counted as a change, even when it is null.
        if (intervals.size() == 0) {
            intervals.add(simpleInterval);
            return true;
        } else {
            Interval previousLast = intervals.get(intervals.size() - 1);
            // A null-safe comparison: replacing null with null, or an interval with an equal one,
            // is not a change.
            if ((simpleInterval == null ? previousLast != null : !simpleInterval.equals(previousLast))) {
                intervals.set(intervals.size() - 1, simpleInterval);
                return true;
            } else {
                return false;
            }
        }
    }
    
    public
    void addRegion(Region region)
    {
        // Merge the last selected sequences into isSelected
        for (int i = 0; i < isSelected.length; i++) {
            // Commits the last command's sequences. lastIsSelected is kept, so isSequenceSelected
            // gives the same answers afterwards.
            isSelected[i] |= lastIsSelected[i];
        }
        
        if (region == null) {
            // The null placeholder gives setLastInterval a slot of its own to replace, so it does
            // not overwrite an earlier interval.
            intervals.add(null);
        } else {
            // We need to remove overlaps, that must now be considered as fixed
            Region simpleRegion = RegionTools.getSimplified(region);
            // We also should restrict the region to what is inside the alignment
            final Iterator<Interval> i = simpleRegion.getIntervalIterator();
            while (i.hasNext()) {
                intervals.add(RegionTools.getBounded(i.next(), 0, alignment.getLength()));
            }
        }
        
        if (region != null) {
            fireSelectionChanged();
        }
    }
    
    private
    void boundActivePosition()
    {
        if (activePosition==null) {
            return;
        }
        // Clamps the position to the alignment length. If the alignment has no sequences,
        // activeSequence becomes -1.
        if (activePosition.position > alignment.getLength()) {
            activePosition = new RenderPosition(alignment.getLength());
        }
        if (activeSequence >= alignment.getSequenceCount()) {
            activeSequence = alignment.getSequenceCount()-1;
        }
    }
    
    public
    void setActivePosition(final int sequence, final int position)
    {
        setActivePosition(sequence, new RenderPosition(position));
    }
    
    public
    void setActivePosition(final int sequence, final RenderPosition position)
    {
        activeSequence = sequence;
        activePosition = position;
        
        boundActivePosition();
    }
    
    /**
     * Returns the number of the active sequence.
     * If no active sequence is set, <CODE>-1</CODE> is returned.
     * 
     * @return the active sequence
     */
    public
    int getActiveSequence()
    {
        return activeSequence;
    }
    
    public
    RenderPosition getActivePosition()
    {
        return activePosition;
    }
    
    public
    void rearrangeSequences(Permutation permutation)
    {
        // Only the sequence layers are permuted. The intervals are alignment columns and stay
        // valid.
        isSelected       = permutation.getPermuted(isSelected);
        lastIsSelected   = permutation.getPermuted(lastIsSelected);
        if (activeSequence >= 0) {
            activeSequence = permutation.getNewId(activeSequence);
        }
    }
    
    public
    void fireSelectionChanged()
    {
        alignment.fireEvent(new AlignmentSelectionChangedEvent(alignment));
    }
    
    public
    void makeLastInterval(Interval interval)
    {
        // Move the interval to the end by removing it and appending it again
        int index = intervals.indexOf(interval);
        if (index < 0) {
            throw new IllegalArgumentException("Interval '" + interval + "' does not belong to selection " + this);
        }
        intervals.remove(index);
        intervals.add(interval);
    }
    
    public
    Interval getLastInterval()
    {
        if (intervals.size() == 0) {
            return null;
        } else {
            return intervals.get(intervals.size() - 1);
        }
    }
    
    @Override
    public
    String toString()
    {
        return "AlignmentSelection[" + intervals + ", " + Arrays.toString(isSelected) + "]";
    }
}
