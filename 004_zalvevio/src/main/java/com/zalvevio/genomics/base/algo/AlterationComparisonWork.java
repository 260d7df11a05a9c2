/*
 * Checks, for one pair of variant tracklets, whether every sequence alteration found in the second
 * tracklet also occurs in the first. doWork gathers the distinct alterations of each tracklet into
 * hash sets and records whether the second set minus the first is empty. It splits its progress
 * between the two reads by variant count. flushResults must run after doWork. It only ever writes
 * false into the SingleBool passed in, so a flag that starts true stays true only if no work item
 * writing into it finds a missing alteration.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.misc.SingleBool;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.HashSet;
import java.util.Set;

class AlterationComparisonWork extends WorkItem {

	private VariantTracklet firstTracklet;
	private VariantTracklet secondTracklet;
	private Activity activity;

	// Results
	private boolean secondSubsetOfFirst;
	private SingleBool identicalFlag;

	AlterationComparisonWork(VariantTracklet firstTracklet, VariantTracklet secondTracklet,
			SingleBool identicalFlag, Activity activity) {

		this.secondSubsetOfFirst = true;
		this.firstTracklet = firstTracklet;
		this.secondTracklet = secondTracklet;
		this.identicalFlag = identicalFlag;
		this.activity = activity;
	}

	@Override
	protected void doWork() throws AlgoException, InterruptedException {
		// Child progress shares follow variant counts: 300 and 100 variants give the first read
		// 0.75 and the second 0.25 of this activity.
		double firstCount = this.firstTracklet.getVariantCount().intValue();
		double secondCount = this.secondTracklet.getVariantCount().intValue();
		double totalCount = firstCount + secondCount;

		Set<SequenceAlteration> firstAlterations = collectAlterations(
				firstTracklet, this.activity.getChildActivity(firstCount / totalCount) );

		Set<SequenceAlteration> alterations;
		alterations = collectAlterations(
				secondTracklet, this.activity.getChildActivity(secondCount / totalCount) );

		// Alterations of the second tracklet that the first one lacks
		alterations.removeAll(firstAlterations);

		// Sets drop duplicates, so only presence matters: a second set {A,B} against a first set
		// {A,B,C} leaves nothing and yields true.
		this.secondSubsetOfFirst = alterations.isEmpty();

		this.activity.setProgress(1);
	}


	@Override
	protected void flushResults() throws AlgoException, InterruptedException {
		if (! this.secondSubsetOfFirst) {
			this.identicalFlag.b = false;
		}
	}

	/**
	 * Get the distinct variant alterations in a tracklet
	 * @return a set of distinct alterations
	 */
	private static Set<SequenceAlteration> collectAlterations(VariantTracklet tracklet, Activity activity)
			throws InterruptedException {

		Set<SequenceAlteration> alterations = new HashSet<SequenceAlteration>();

		double total = tracklet.getVariantCount().intValue();
		if (total == 0) {
			activity.setProgress(1);
			return alterations;
		}

		int count = 0;
		double progress = 0;

		TrackCursor cursor = tracklet.getCursor();
		while ( cursor.hasNext() ) {
			Variant next = (Variant) cursor.next().get();
			alterations.add( next.getSequenceAlteration() );
			// Progress advances in steps of 10000 variants: with 25000 variants it reads 0.4, then
			// 0.8, and the final call sets it to 1.
			if (++count == 10000) {
				progress += (double) count / total;
				activity.setProgress(progress);
				activity.checkStop();
				count = 0;
			}
		}

		activity.setProgress(1);

		return alterations;
	}


}
