/*
 * Serves a track of symbol composition. The sequence is split into buckets of granularity.level
 * positions, and each bucket gets one count per alphabet symbol, ambiguous symbols included. Both
 * getData variants count through countResidues, reading from one residue iterator of the symbol
 * source. The asynchronous variant runs on the executor and hands the partly filled count array to
 * the handler after each bucket. It reports errors through the handler rather than throwing.
 * getItemDescription turns one bucket's counts into text.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractPositionalTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.DistributionCountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.text.NumberFormat;
import java.util.concurrent.Executor;

public class SymbolDistributionTrackSession extends AbstractPositionalTrackSession<int[][],int[]> implements DistributionCountTrackSession {


	private final NumberFormat countFormat = NumberFormat.getIntegerInstance();
	private final SymbolSource symbolSource;
	/**
	 * Width of each bucket's count array. Residue codes from the iterator are used as indexes into
	 * it, so they must lie below this size.
	 */
	private final int alphabetSize;

	public SymbolDistributionTrackSession(SymbolSource symbolSource, Tracklet<?> tracklet, Granularity granularity, Executor executor) {
		super(tracklet, granularity, executor);
		this.symbolSource = symbolSource;
		alphabetSize = symbolSource.getAlphabet().sizeWithAmbiguous();
	}

	@Override
	public int[] getItem(int[][] data, int start, int end) {
		return data[(end - start) / getGranularity().level];
	}

	@Override
	public String getItemDescription(int[] item, int index) {
        byte i=0;
        StringBuilder b = new StringBuilder();
        Alphabet a = symbolSource.getAlphabet();
        for (; i < item.length; i++) {
            if (0 < item[i]) {
                if (0 < b.length()) {
                    // Entries are joined with the separator in strings[1]; strings[0] is used
                    // instead when every count is zero.
                    b.append(strings[1]);
                }
                // The byte loop index doubles as the symbol code passed to the alphabet, so each
                // name matches the count at the same index.
                b.append(a.getSymbol(i).getCharName() + "" + countFormat.format(item[i]));
            }
        }
		if( b.length()==0 ){
            b.append(strings[0]);
        }
		b.append(getBucketLocationDescription(index));
		return b.toString();
	}

	@Override
	public void close() {

	}

	@Override
	public Integer getMaxCountSumIfKnown() {
		// countResidues reads at most level residues per bucket, so no bucket's counts can sum
		// above level.
		return getGranularity().level;
	}
	
	@Override
	public int getMaxCountSum(Activity activity) throws InterruptedException {
		return getGranularity().level;
	}
	
	@Override
	protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<int[][]> handler, Executor executor) {
		executor.execute(new Runnable() {
			public void run() {
				try {
					activity.checkStop();
					int chromosomeLength = getLength();
					final Granularity granularity = getGranularity();
					final int mainStart = granularity.floor(start);
					final int mainEnd = granularity.ceil(end);
					// Number of buckets between the rounded bounds. Example: mainStart 100,
					// mainEnd 500 and level 100 give 4 buckets.
					int nc = (mainEnd - mainStart) / granularity.level;
					int[][] countBuckets = new int[nc][alphabetSize];
					BulkByteIterator bi = symbolSource.getResidueIterator();
					for (int i = 0; i < nc; i++) {
						countResidues(bi, countBuckets[i], mainStart + i * granularity.level, granularity.level);
						// Each interim part wraps the same countBuckets array with isComplete
						// false, so buckets after i are still zero when the handler sees it. The
						// end is clipped to the chromosome length because the rounded end can pass
						// it.
						ResultPart<int[][]> data = new EagerResultPart<int[][]>(countBuckets, mainStart, Math.min(mainEnd, chromosomeLength), false);
						try {
							handler.handleResult(data);
							activity.checkStop();
							activity.setProgress((double)i / nc);
						} catch(TrackDataAccessException e) {
							throw e;
						}
					}
					// The final part reuses the filled array and is marked complete, ending the
					// sequence of results for this request.
					ResultPart<int[][]> data = new EagerResultPart<int[][]>(countBuckets, mainStart, Math.min(mainEnd, chromosomeLength), true);
					handler.handleResult(data);
					
				} catch(TrackDataAccessException tdae) {
					// This runs on the executor thread, so failures and interruption are passed to
					// the handler instead of propagating to the caller.
					handler.handleException(tdae);
				} catch (InterruptedException e) {
					handler.handleException(TrackDataAccessException.interrupted(e));
				}
			}
		});
	}

	@Override
	public final int[][] getData(int start, int end, Activity activity) throws InterruptedException {
		final Granularity granularity = getGranularity();
		final int mainStart = granularity.floor(start);
		final int mainEnd = granularity.ceil(end);
		final int nc = (mainEnd - mainStart) / granularity.level;
		int[][] countBuckets = new int[nc][alphabetSize];
		BulkByteIterator bi = symbolSource.getResidueIterator();
		for (int i = 0; i < nc; i++) {
			try {
				activity.checkStop();
				// Progress is set before counting, so it reads i/nc for the bucket about to start;
				// it reaches 1 only after the loop.
				activity.setProgress((double)i / nc);
				countResidues(bi, countBuckets[i], mainStart + i * granularity.level, granularity.level);
			} catch (InterruptedException e) {
				throw e;
			}
		}
		activity.setProgress(1);
		return countBuckets;
	}

    private void countResidues(BulkByteIterator iterator, int[] counts, int start, int length) {
        // Counting stops early when the sequence ends, so a bucket running past the last residue
        // sums to less than length and its other entries stay zero.
        iterator.moveTo(start);
        for(int i=0;i<length;i++){
            if( !iterator.hasNext()){
                break;
            }
            int res = iterator.next();
            counts[res]++;
        }
    }

	public Alphabet getAlphabet() {
		return symbolSource.getAlphabet();
	}

	private static final String[] strings;

	static {
		String[] result = new String[2];
		int index = 0;

		String tempString = "";
		int keyTemp = -1;
		decode:
		while(true){
			char[] text = tempString.toCharArray();
			int key;
			switch (keyTemp) {
				default:
					for (int i = 0, l = tempString.length(); i < l; i++) {
						switch (i % 5) {
							case 0:
								key = 0x77;
								break;
							case 1:
								key = 0x6E;
								break;
							case 2:
								key = 0x3D;
								break;
							case 3:
								key = 0x08;
								break;
							default:
								key = 0x47;
								break;
						}
						text[i]^=key;
					}
					break;
			}
			if( text.length <= tempString.length() ){
				String s = new String(text).intern();
				switch (keyTemp) {
					default:
						result[index] = s;
						index = 1;
						tempString = "";
						keyTemp = 0;
						continue;
					case 0:
						result[index] = s;
                        strings = result;
						break decode;
				}
			}else{
				keyTemp = 0;
			}
		}
	}
	
}
