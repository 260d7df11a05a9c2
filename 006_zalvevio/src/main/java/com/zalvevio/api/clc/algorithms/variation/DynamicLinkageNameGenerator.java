package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The DynamicNameGenerator is used to keep track of variants, and assign them linkage group names incrementally
 * <p>
 * It ensures that no two variants share the same linkage group name unless they are some how already in a linkage
 * group.
 * <p>
 * The DynamicLinkageNameGenerator works under some assumptions: Variants on the same linkage group will overlap
 * Overlapping variants will be added in sequence Variants are added in non-decreasing positional order (per
 * chromosome)
 * <p>
 * When a chromosome has been processed it is important to reset the counters.
 * <p>
 * The object is not thread safe, use multiple objects for the work.
 * <p>
 */
public class DynamicLinkageNameGenerator {

	/** represent that no name is assigned to the linkage group **/
	public static final String UNDEFINED = "";

	/**
	 * Names are handed out as "1", "2", ..., so an assigned name never equals UNDEFINED.
	 */
	private Long dynamicLinkageNameSource = 1L;
	// It is assumed that adding happens in this order:
	// A1: 100-150
	// A2: 180-200
	// A3: 180-200
	// B1: 300-350
	// C1: 0-200
	// 3 variants on one haplotype, C1 has a deletion spanning 200 bp and A1-A3, B? is on the same haplotype but sufficiently far away
	// to not be on the same haplotype.
	private LinkedList<List<Pair<String, AtomicReference<String>>>> buffer = new LinkedList<List<Pair<String, AtomicReference<String>>>>();
	// keep track of the value of the last variant added
	private int currentPosition;

	public DynamicLinkageNameGenerator() {
		// The buffer starts with a single empty entry.
		resetForNewChromsome();
	}

	// number of most recent positions kept in the buffer
	final static int LINKAGE_GROUP_RESOLUTION_SIZE = 10;

	/**
	 * Get the atomic reference to the name of the linkage group in which this variant is present.
	 * <p>
	 * The AtomicReference always points to a String object.
	 * <ul>
	 * <li>If the variant has a linkage group and a name was previously assigned to it, the name(previous or new) will
	 * be returned.
	 * <li>If the variant has a linkage group and no name has been assigned. a name is given and it is returned.
	 * <li>If it is a variant alone or w. no linkage group name to the variant is returned.
	 * </ul>
	 * <p>
	 * If a linkage group name is not needed, but is provided by this method simply ignore the AtomicReference
	 * 
	 * @param variant the variant, added in non-decreasing positional order.
	 * @return the reference to the linkage group name, {@link #UNDEFINED} if none is assigned yet.
	 */
	public AtomicReference<String> getDynamicLinkageName(Variant variant) {
		String linkageGroupId = variant.getLinkageGroup().getId();

		AtomicReference<String> dynamicLinkageName = null;
		int variantPositionStart = variant.getSequenceAlteration().getStart();

		// Rejects the variant before any state changes.
		if (variantPositionStart < currentPosition) {
			throw new IllegalArgumentException("Additions can only be made in non-decreasing positional order");
		}
		// Moves to the position just before the variant, so that add() appends the variant's own
		// entry. Variants at the same position each get a separate entry.
		moveBufferToPosition(variantPositionStart - 1);

		// check if this variant has been seen before
		for (List<Pair<String, AtomicReference<String>>> listOfPairs : buffer) {
			// Null entries stand for skipped positions.
			if (listOfPairs == null) {
				continue;
			}
			for (Pair<String, AtomicReference<String>> pair : listOfPairs) {
				if (!linkageGroupId.equals(pair.left())) {
					continue;
				}
				// Identity check: a group counts as unnamed only while it still holds the
				// UNDEFINED constant itself.
				if (UNDEFINED == pair.right().get()) {
					// The reference is shared, so the earlier variant of this group receives the
					// name too.
					pair.right().set(dynamicLinkageNameSource.toString());
					dynamicLinkageNameSource = dynamicLinkageNameSource + 1;
				}
				dynamicLinkageName = pair.right();
				break;
			}
			if (dynamicLinkageName != null) {
				break;
			}
		}

		// The first member of a group stays UNDEFINED; a name is used up only when a second member
		// turns up inside the buffer window.
		if (dynamicLinkageName == null) {
			dynamicLinkageName = new AtomicReference<String>(UNDEFINED);
		}

		// Unnamed references are buffered as well, so later members can share them.
		add(variantPositionStart, Pair.of(linkageGroupId, dynamicLinkageName));

		return dynamicLinkageName;
	}

	/**
	 * We always assign a number to a LinkageGroup when it is encountered. Can potentially eat a lot of memory. Be sure
	 * to reset when a chromosome (or other large unit) boundary is crossed.
	 */
	public void resetForNewChromsome() {
		currentPosition = 0;
		buffer = new LinkedList<List<Pair<String, AtomicReference<String>>>>();
		this.addToBuffer(new ArrayList<Pair<String, AtomicReference<String>>>());
	}

	private void moveBufferToPosition(int newPosition) {
		// A gap of at least LINKAGE_GROUP_RESOLUTION_SIZE forgets every earlier group. Example:
		// currentPosition 100 with newPosition 110 clears the buffer, while newPosition 104 adds 4
		// null entries.
		if (newPosition - LINKAGE_GROUP_RESOLUTION_SIZE >= currentPosition) {
			buffer.clear();
		} else if (newPosition > currentPosition) {
			skipPositions(newPosition - currentPosition);
		}
		currentPosition = newPosition;
	}

	private void skipPositions(int count) {
		while (count > 0) {
			// Each skipped position takes one slot, so old positions fall out of the fixed-size
			// window.
			addToBuffer(null);
			count--;
		}
	}

	private void add(int position, Pair<String, AtomicReference<String>> dynamicName) {
		addToBuffer(new ArrayList<Pair<String, AtomicReference<String>>>());
		currentPosition = position;
		buffer.getLast().add(dynamicName);
	}

	private void addToBuffer(List<Pair<String, AtomicReference<String>>> newEntry) {
		buffer.add(newEntry);
		// crop if necessary
		while (buffer.size() > LINKAGE_GROUP_RESOLUTION_SIZE) {
			// Removes the oldest entry, from the head of the list.
			buffer.remove();
		}
	}
}
