package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * Holds one process-wide restrictor that is only active between startBlock and endBlock. Outside a
 * block it is the default restrictor and no listeners are kept.
 */
public class GlobalRestrictionManager {
	private static final Logger LOG = ClcLogger.Algo;

	private static final MultiSelectRestrictor NULL_MULTI_SELECT_RESTRICTOR = new DefaultMultiSelectRestrictor();
	private static MultiSelectRestrictor globalObjectRestrictor = NULL_MULTI_SELECT_RESTRICTOR;

	private static List<GlobalObjectRestrictionListener> listeners = new CopyOnWriteArrayList<GlobalObjectRestrictionListener>();

	private static boolean inBlock = false;

	/*
	 * There is no handling of multiple restriction blocks at the same time. Do
	 * not use startBlock if a restriction block is already active
	 */
	public static void startBlock() {
		// Blocks do not nest, so a second startBlock before endBlock throws.
		synchronized (GlobalRestrictionManager.class) {
			if (inBlock) {
				throw new IllegalStateException("Block already started");
			} else {
				inBlock = true;
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Object restriction block - begin");
		}
	}

	public static void restrictWith(MultiSelectRestrictor multiSelectRestrictor) {
		Iterable<GlobalObjectRestrictionListener> toNotify;
		synchronized (GlobalRestrictionManager.class) {
			if (!inBlock) {
				throw new IllegalStateException("No block started");
			}
			// Compared by identity, so setting the same instance again notifies nobody.
			if (!(multiSelectRestrictor == globalObjectRestrictor)) {
				globalObjectRestrictor = multiSelectRestrictor;
				toNotify = listeners;
			} else {
				toNotify = Collections.emptyList();
			}
		}
		// Listeners are called outside the lock. The copy-on-write list iterates over a snapshot,
		// so a concurrent endBlock does not disturb this loop.
		for (GlobalObjectRestrictionListener listener : toNotify) {
			listener.restrictionChanged(multiSelectRestrictor);
		}
	}

	public static void endBlock() {
		synchronized (GlobalRestrictionManager.class) {
			if (!inBlock) {
				throw new IllegalStateException("No block started");
			} else {
				inBlock = false;
				globalObjectRestrictor = NULL_MULTI_SELECT_RESTRICTOR;
				// Ending a block drops every listener, so they must register again in the next
				// block.
				listeners.clear();
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Object restriction block - end");
		}
	}

	/**
	 * For internal use in framework
	 * 
	 * @param globalObjectRestrictionListener
	 *            the listener to notify when requested object changes
	 */
	public static synchronized void notifyWhileActive(GlobalObjectRestrictionListener globalObjectRestrictionListener) {
		// Registrations made outside a block are ignored.
		if (inBlock) {
			listeners.add(globalObjectRestrictionListener);
		}
	}

	/**
	 * For internal use in framework
	 * 
	 * @return the current multiSelectRestrictor
	 */
	public static synchronized MultiSelectRestrictor getRestrictor() {
		return globalObjectRestrictor;
	}

	/**
	 * Greedy and in order. Each non-null object is kept only if the combined restrictor accepts it
	 * alongside those already kept, so input order decides which objects survive. Nulls are
	 * dropped.
	 */
	public static ClcObject[] filterSelection(ClcObject[] clcObjects, MultiSelectRestrictor restrictor) {
		MultiSelectRestrictor res;
		synchronized (GlobalRestrictionManager.class) {
			// fetch current restrictor from manager while locking down
			res = new AndAppendableMultiSelectRestrictor(restrictor, globalObjectRestrictor);
		}
		// go through all clcobjects in the clcObjects, add new objects
		// to currentlyAcceptableSelection if
		// currentAcceptableSelection are restrictor accept the newly added
		// selection
		List<ClcObject> currentlyAcceptableSelection = new ArrayList<ClcObject>();
		for (ClcObject currentClcObject : clcObjects) {
			if (currentClcObject != null) {
				// test the added object
				final ClcObject[] currentAcceptableSelectionAsArray = currentlyAcceptableSelection
						.toArray(new ClcObject[currentlyAcceptableSelection.size()]);
				if (res.canAddObject(currentAcceptableSelectionAsArray, currentClcObject)) {
					currentlyAcceptableSelection.add(currentClcObject);
				}
			}
		}
		return currentlyAcceptableSelection.toArray(new ClcObject[currentlyAcceptableSelection.size()]);
	}
}
