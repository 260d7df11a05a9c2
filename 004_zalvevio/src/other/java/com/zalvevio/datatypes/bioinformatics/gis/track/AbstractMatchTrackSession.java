/*
 * Abstract base for match track sessions. It reads the scattered local alignments and the symbol
 * source once at construction and fetches the global alignment lazily on first use. getData queues
 * a task on the executor, and that task hands the handler a ResultPart. When getResult is called,
 * it locks the global alignment and asks the subclass's getMatchesInRange for an index interval.
 * For circular sequences near the origin it adds the wrapped matches and widens each interval to
 * whole blocks. The result is an unmodifiable view of the matching slices of the alignment list.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.JoinedCollections;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSymbolSourceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A track session that serves matches from an {@link AlignmentSource}.
 */
public abstract class AbstractMatchTrackSession extends AbstractTrackSession<List<ScatteredLocalAlignment>> implements MatchTrackSession {
	private final AlignmentSource alignmentSource;
	/**
	 * Index intervals from the global alignment are applied to this list with subList, so their
	 * bounds are taken as indices into it.
	 */
	private final List<ScatteredLocalAlignment> alignments; //result of alignmentSource.getScatteredAlignments()
	private final SymbolSource symbols;

	//global alignment fetched once from the alignment source
	private GlobalAlignment cachedAlignment = null;
	/**
	 * A separate flag, rather than a null check, marks the alignment as fetched, so a null from
	 * the source is also cached and not fetched again.
	 */
	private boolean alignmentLoaded = false;

	public AbstractMatchTrackSession(Tracklet<?> tracklet, AlignmentSource alignmentSource, Executor executor) {
		super((Tracklet) tracklet, Granularity.ONE, executor);
		this.alignmentSource = alignmentSource;
		alignments = alignmentSource.getScatteredAlignments();
		//wrap circular symbol sources, but keep linear ones as they are
		SymbolSource s = alignmentSource.getSymbolSource();
		// A circular source is wrapped in CircularSymbolSourceHelper; a null source is stored as
		// null.
		if (s!=null && !s.isLinear()) {
			symbols = new CircularSymbolSourceHelper(s);
		} else {
			symbols = s;
		}
	}
	
	@Override
	public void close() {
	}

	@Override
	protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<List<ScatteredLocalAlignment>> handler, Executor executor) {
		// Unlike the feature sessions, the hand-off runs on the executor, so the handler is called
		// on another thread and progress is not set here.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handler.handleResult(new ResultPart<List<ScatteredLocalAlignment>>() {
					@Override
					public boolean isComplete() {
						return true;
					}
					@Override
					public int getStart() {
						return start;
					}
					@Override
					public int getEnd() {
						return end;
					}
					@Override
					public List<ScatteredLocalAlignment> getResult() {
						//hold the alignment's lock while reading from it
						synchronized (getGlobalAlignment()) {
							// A stop request seen before any work begins yields an empty list
							// instead of a partial one.
							if (activity.shouldStop()) {
								return Collections.emptyList();
							}
							DoubleInt iv1 = getMatchesInRange(start, end, getGlobalAlignment());
							// An interval whose end is below its start means nothing matched and
							// is dropped.
							if (iv1.n2<iv1.n1) {
								iv1 = null;
							}
							clampToBlocks(iv1);
							DoubleInt iv2 = null;

							// Only circular sequences, and only starts before the wrap length,
							// also pull in the matches that wrap past the origin.
							if (!symbols.isLinear() && start < getGlobalAlignment().getWrapLength(true)) {
								iv2 = getGlobalAlignment().getWrappedMatches(true);
								clampToBlocks(iv2);
								// If the wrapped interval starts inside the primary one they are
								// joined into one. For example iv1 0 to 2000 and iv2 1000 to 3000
								// become iv1 0 to 3000, with iv2 dropped, so no alignment is
								// listed twice.
								if (iv1!=null && iv2!=null) {//merge overlapping intervals
									if (iv2.n2<iv2.n1) {
										iv2 = null;
									} else if (iv1.n1<=iv2.n1 && iv2.n1<=iv1.n2) {
										iv1 = new DoubleInt(iv1.n1, Math.max(iv1.n2, iv2.n2));
										iv2 = null;
									} else if (iv2.n1<=iv1.n1 && iv1.n1<=iv2.n2) {
										iv1 = new DoubleInt(iv2.n1, Math.max(iv1.n2, iv2.n2));
										iv2 = null;
									}
								}
							}
							// subList returns views of the shared alignment list, not copies.
							List<ScatteredLocalAlignment> list1 = (iv1!=null) ? alignments.subList(iv1.n1, iv1.n2) : null;
							List<ScatteredLocalAlignment> list2 = (iv2!=null) ? alignments.subList(iv2.n1, iv2.n2) : null;
							List<ScatteredLocalAlignment> result;
							if (list1!=null && list2!=null) {
								result = JoinedCollections.joinedList(list1, list2);
							} else if (list1!=null) {
								result = list1;
							} else if (list2!=null) {
								result = list2;
							} else {
								result = Collections.emptyList();
							}
							// The joined or single view is returned unmodifiable, so a handler
							// cannot change the session's alignment list through it.
							return CollectionTools.upcastUnmodifiableList(result);
						}
					}

					private void clampToBlocks(DoubleInt iv) {
						final int blockSize = 1000;
						//widen the interval to whole blocks, capped at the number of alignments
						if (iv==null) {
							return;
						}
						// With blocks of 1000, the interval 1234 to 2500 becomes 1000 to 3000, or
						// 1000 to the list size if that is smaller, such as 2800.
						iv.n1 = (iv.n1/blockSize)*blockSize;
						iv.n2 = Math.min(((iv.n2+1)/blockSize+1)*blockSize, alignments.size());
					}
				});
			}
		});

	}

	/**
	 * Returns a DoubleInt interval of matches for the range (start,end)
	 * @param start
	 * @param end
	 * @param globalAlignment
	 * @return The match interval.
	 */
	protected abstract DoubleInt getMatchesInRange(int start, int end, GlobalAlignment globalAlignment);

	@Override
	public BulkByteIterator getMainResidueIterator() {
		return symbols.getResidueIterator();
	}
	
	public GlobalAlignment getGlobalAlignment() {
		//fetched from the alignment source only once, then cached
		if (!alignmentLoaded) {
			cachedAlignment = alignmentSource.getGlobalAlignment();
			alignmentLoaded = true;
		}
		return cachedAlignment;
	}	
	
}
