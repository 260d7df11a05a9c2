/*
 * Tallies, for each reference position in the current view, which residues or deletions the
 * aligned reads show there, split by read type. A run first reads the reference bases of the
 * window and seeds each covered position with its coverage, counted as reads matching the
 * reference. It then walks each sub-alignment's alterations and moves those reads to the altered
 * residue or to a deletion. Runs happen on one background thread, and a new request interrupts the
 * old one. The result array and its start offset are published together under the object lock that
 * lookups also take.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match.basecomposition;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Replacement;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Substitution;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.AbstractMatchTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.LocalAlignmentWrapper;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchLayouter;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class BaseCompositionCalculator {
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
			.namingPattern("match-track-editor-tooltip-calculator").build());

	private final MatchTrackSession session;
	/**
	 * Handle of the latest submitted task, kept so the next request can cancel it.
	 */
	private Future<?> future;

	/**
	 * Result of the last completed run: index i holds position offset + i, and is null where no
	 * read type had coverage.
	 */
	private BaseCompositionInfo[] baseMap;
	private int offset;

	public BaseCompositionCalculator(MatchTrackSession session) {
		this.session = session;
	}

	/**
	 * This can run directly or on the worker. When interrupted it returns early and leaves the
	 * previously published result in place, because publication happens only at the very end.
	 */
	public void calculateBaseInfo(final List<LocalAlignmentWrapper> data, final MatchLayouter matchLayouter,
			final boolean isPairsDisconnected) {
		final Integer circularChromosomeLength = session.getGlobalAlignment().isCircular() ? session.getLength()
				: null;

		final int refStart = matchLayouter.getViewStart();
		final int refEnd = matchLayouter.getViewEnd();

		final byte[] mainResidues = new byte[refEnd - refStart];
		final BaseCompositionInfo[] baseMap = new BaseCompositionInfo[mainResidues.length];
		final BulkByteIterator mainResidueIterator = session.getMainResidueIterator();
		mainResidueIterator.moveTo(refStart);
		mainResidueIterator.fill(mainResidues);

		for (final MatchColorModel.ReadTypeEnum readType : MatchColorModel.ReadTypeEnum.values()) {
			if (Thread.interrupted()) {
				return;
			}

			// Coverage is indexed like baseMap, as an offset from refStart. An entry is created at
			// the first read type with positive coverage, and the counts of later read types are
			// added to it.
			final int[] coverage = matchLayouter.getCoverage(readType);
			for (int i = 0; i < coverage.length; i++) {
				if (coverage[i] > 0) {
					if (baseMap[i] == null) {
						baseMap[i] = new BaseCompositionInfo(new BaseCompositionInfo.BaseInfo(mainResidues[i]));
					}

					baseMap[i].addMainResidue(readType, coverage[i]);
				}
			}
		}

		for (final LocalAlignmentWrapper localAlignmentWrapper : data) {
			if (Thread.interrupted()) {
				return;
			}

			for (final LocalAlignmentWrapper subWrapper : localAlignmentWrapper.getSubWrappers()) {
				final CompoundLocalAlignment alignment = subWrapper.getAlignment();
				final MatchColorModel.ReadTypeEnum readType = AbstractMatchTrackSessionRendererPresentationModel
						.getReadType(alignment);

				final Iterator<SequenceAlteration> alterationIterator = subWrapper.getAlterationIterator(
						mainResidueIterator, refStart, refEnd, circularChromosomeLength);
				while (alterationIterator.hasNext()) {
					final SequenceAlteration alteration = alterationIterator.next();

					int alterationStart = alteration.getStart();
					// On a circular chromosome, positions past the end wrap around; for example,
					// length 1000 and start 1005 give 5.
					if (session.getGlobalAlignment().isCircular() && alterationStart > session.getLength()) {
						alterationStart %= session.getLength();
					}

					// Clips alterations that begin before the window: with refStart 100, start 98
					// and five reference symbols, symbols 2 to 4 land on slots 0 to 2.
					int mainIdx = Math.max(alterationStart - refStart, 0);
					int alterationIdx = Math.max(refStart - alterationStart, 0);

					final byte[] alternativeSymbols = alteration.getAlternativeSymbols();

					// The loop also stops at the end of the window, so an alteration running past
					// refEnd is cut short.
					for (; alterationIdx < alteration.getReferenceSymbols().length && mainIdx < baseMap.length; alterationIdx++, mainIdx++) {
						if (alteration instanceof Substitution) {
							baseMap[mainIdx].addAlteration(alternativeSymbols[alterationIdx], readType);
						} else if (alteration instanceof Deletion) {
							baseMap[mainIdx].addDeletion(readType);
						} else if (alteration instanceof Replacement) {
							if (alterationIdx < alternativeSymbols.length) {
								baseMap[mainIdx].addAlteration(alternativeSymbols[alterationIdx], readType);
							} else {
								// reference base not covered by the replacement: decrement main bases count
								baseMap[mainIdx].addMainResidue(readType, -1);
							}
						}
					}
				}
			}
		}

		synchronized (this) {
			this.baseMap = baseMap;
			this.offset = refStart;
		}
	}

	/**
	 * Nothing happens without a layouter. The previous task is cancelled by interruption, which
	 * the calculation checks between read types and between wrappers.
	 */
	public void calculateBaseInfoInNewThread(List<LocalAlignmentWrapper> data,
			MatchLayouter matchLayouter, boolean isPairsDisconnected) {
		if (matchLayouter != null) {
			if (future != null) {
				future.cancel(true);
			}
			// Locking on the executor keeps submission and shutDown from interleaving, so nothing
			// is submitted to a stopped executor.
			synchronized(executor) {
				if (!executor.isShutdown()) {
					future = executor.submit(() -> calculateBaseInfo(data, matchLayouter, isPairsDisconnected));
				}
			}
		}
	}

	/**
	 * Returns null before any result exists, outside the window, or where nothing was covered;
	 * with offset 100 and 50 slots, 149 maps to slot 49 and 150 gives null.
	 */
	public synchronized BaseCompositionInfo getBaseComposition(int refPos) {
		if (baseMap == null) {
			return null;
		}
		if (refPos - offset < baseMap.length && refPos >= offset) {
			return baseMap[refPos - offset];
		} else {
			return null;
		}
	}
	
	public void shutDown() {
		synchronized (executor) {
			executor.shutdownNow();
		}
	}
}
