package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * Simple class that can generate dynamic association binding names.
 * The connections are made based on the linkage group id and position.
 * That is: For any two variants with the same position and same linkageGroup assigned by this class will be given the
 * same {@link AtomicReference}.
 *
 * <br/>
 *
 * Positions are allowed to increase between calls to {@link #getDynamicLinkageName},
 * but is is not allowed to change in the reverse direction.
 * Also, it is permissible to forget all linkage names by calling {@link #resetForNewChromsome}.
 *
 * <br/>
 *
 * Moreover, only note is kept around of recent positions (currently the last 10 positions)
 * and thus clients must take care to call getDynamicLinkageName in ascending order so that at any
 * time, older information can be forgotten.
 */
public class DynamicLinkageNameGenerator {

    /**
     * This is the initial value of every new reference. It is tested with ==, so it must be this
     * very constant and not merely an equal string.
     */
    public static final String UNDEFINED = "";
    /**
     * Next name to hand out. Names are the decimal numbers 1, 2, 3 and so on.
     */
    private Long dynamicLinkageNameSource = 1L;

    /**
     * Holds up to 10 slots, oldest first. Each slot holds the entries added in one call, or null
     * for a skipped position.
     */
    private LinkedList<List<Pair<String, AtomicReference<String>>>> buffer;
    private int currentPosition;


    public DynamicLinkageNameGenerator() {
        resetForNewChromsome();
    }


    /**
     * the basic function. Requires that positions be added in ascending order and that only past states (tracked by {@link #buffer})
     * be checked for.
     * @param v the variant to generate the name for.
     * @return an atomic string which will be updated when a connection is made to another variant. Note that the initial value
     *         will be @value UNDEFINED.
     */
    public AtomicReference<String> getDynamicLinkageName(Variant v) {
        String linkageGroupId = v.getLinkageGroup().getId();
        AtomicReference<String> result = null;
        int position =  v.getSequenceAlteration().getStart();
        if(position <currentPosition) {
            throw new IllegalArgumentException("Additions can only be made in non-decreasing positional order");
        }

        // Moving to position - 1 keeps the slots of earlier positions, and of the same position,
        // inside the search window.
        moveBufferToPosition(position - 1);
        search:
        for(List<Pair<String, AtomicReference<String>>> l : buffer) {
            if(l == null) {
                continue;
            }
            for(Pair<String, AtomicReference<String>> p : l) {
                if(linkageGroupId.equals(p.left())) {//check for equality of linkage group Id
                    // The first later variant that matches gives the earlier reference its name,
                    // so both holders see the same value.
                    if(p.right().get() == UNDEFINED) {     //no binding has been registered, so assign one:
                        p.right().set(dynamicLinkageNameSource.toString());
                        dynamicLinkageNameSource++;
                    }
                    result = p.right();
                    break search;
                }
            }
        }

        if(result == null) {
            result = new AtomicReference<String>(UNDEFINED);
        }
        // Every call appends a new slot, even when the position repeats.
        add(position, Pair.<String, AtomicReference<String>>of(linkageGroupId, result)); //update to keep track of this linkage group with the current reference
        return result;
    }

    /**
     * prepares the object to fix linkage groups without taking old linkage groups into consideration
     */
    public void resetForNewChromsome() {
        this.currentPosition = 0;
        buffer = new LinkedList<List<Pair<String,AtomicReference<String>>>>();
        addToBuffer(new ArrayList<Pair<String, AtomicReference<String>>>());

    }

    private void moveBufferToPosition(int position) {
        // A jump of 10 or more positions leaves nothing in range, so all history is dropped.
        if(position-10 >= currentPosition) {
            buffer.clear();
        } else if (position > currentPosition) {
            skipPositions(position-currentPosition);
        }
        this.currentPosition = position;
    }

    private void skipPositions(int distance) {
        for(; distance>0; distance--) {
            addToBuffer(null);
        }
    }

    private void add(int position, Pair<String, AtomicReference<String>> entry) {
        addToBuffer(new ArrayList<Pair<String, AtomicReference<String>>>());
        this.currentPosition = position;
        buffer.getLast().add(entry);
    }

    private void addToBuffer(List<Pair<String, AtomicReference<String>>> data) {
        buffer.add(data);
        // Only the last 10 slots are kept. Older positions can no longer be linked.
        while (buffer.size() > 10) {
            buffer.remove();
        }
    }
}
