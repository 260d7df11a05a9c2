/*
 * Holds one annotation hit: the read's sequence string, the score category, the mismatch
 * allowance, the alignment it came from and its arrival index. It can be stored by Java
 * serialization or by byte packing; pack and unpack must read and write the same fields in the
 * same order. The static comparators sort lists of hits by feature id, reference number, both, or
 * arrival index.
 */
package com.zalvevio.genomics.base.io.smallrna;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

public final class SmallRnaMatch implements Serializable, BytePackable,
		SizeEstimateable {

	private static final long serialVersionUID = -656152395754929997L;

	/**
	 * Fixed estimate: 32 bytes plus three references (matchInfo, score, featureId) and two ints
	 * (mismatch, index); the string and alignment sizes are added per instance.
	 */
	private static final int BASE_SIZE = 32 + SizeUnit.REFERENCES.toBytes(3)
			+ SizeUnit.INTS.toBytes(2);

	private CasBuilder.MatchInfo matchInfo;
	private SmallRnaMatchScorer.Score score;
	private int mismatch;
	// Read sequence string. Doesn't have to necessarily be unique
	private String featureId;
	private int index; // Order in which the match was added

	public SmallRnaMatch(String featureId, SmallRnaMatchScorer.Score score, int mismatch,
			CasBuilder.MatchInfo matchInfo, int index) {
		super();
		this.matchInfo = matchInfo;
		this.featureId = featureId;
		this.score = score;
		this.mismatch = mismatch;
		this.index = index;
	}

	/**
	 * Used when unpacking, which fills every field from the stream.
	 */
	private SmallRnaMatch() {
	}

	@Override
	public int getEstimatedSizeInBytes() {
		return BASE_SIZE
				+ SizeUnit.CHARS.toBytes(featureId.length())
				+ matchInfo
						.getEstimatedSizeInBytes();
	}

	public void pack(BytePackingOutputStream stream) throws IOException {
		// Order here is matchInfo, score, mismatch, featureId, index, mirrored by unpack; mismatch
		// and index are written as non-negative ints.
		stream.packObject(matchInfo, false);
		stream.packEnum(score);
		stream.packNonNegativeInt(mismatch);
		stream.packUnsharedString(featureId);
		stream.packNonNegativeInt(index);

	}

	public void unpack(BytePackingInputStream stream) throws IOException,
			ClassNotFoundException {

		matchInfo = (CasBuilder.MatchInfo) stream.unpackObject();
		// Enum is read by its class, so renaming or reordering Score constants can affect stored
		// data.
		score = (SmallRnaMatchScorer.Score) stream.unpackEnum(SmallRnaMatchScorer.Score.class);
		mismatch = stream.unpackNonNegativeInt();
		featureId = stream.unpackUnsharedString();
		index = stream.unpackNonNegativeInt();

	}

	public int getReferenceNr() {
		return matchInfo.getReferenceNumber();
	}

	public SmallRnaMatchScorer.Score getScore() {
		return score;
	}

	public int getIndex() {
		return index;
	}

	public String getFeatureId() {
		return featureId;
	}

	public int getMismatches() {
		return mismatch;
	}

	@Override
	public String toString() {
		return "SmallRnaFeatureMatch[" + index + ", " + featureId + ", "
				+ score + ", " + mismatch + ", [" + matchInfo.toString()
				+ "]}";
	}

	public CasBuilder.MatchInfo getMatchInfo() {
		return matchInfo;
	}

	public static final Comparator<SmallRnaMatch> FEATURE_ID_COMPARATOR = new Comparator<SmallRnaMatch>() {
		public int compare(SmallRnaMatch o1, SmallRnaMatch o2) {
			// Natural String order; equal feature ids compare as 0.
			return o1.featureId.compareTo(o2.featureId);
		}
	};

	public static final Comparator<SmallRnaMatch> FEATURE_ID_AND_REFERENCE_COMPARATOR = new Comparator<SmallRnaMatch>() {
		public int compare(SmallRnaMatch o1, SmallRnaMatch o2) {
			final int c = o1.featureId.compareTo(o2.featureId);
			if (c != 0)
				return c;
			// Within equal feature ids, orders by reference number ascending.
			return o1.getReferenceNr() - o2.getReferenceNr();
		}
	};

	public static final Comparator<SmallRnaMatch> REFERENCE_COMPARATOR = new Comparator<SmallRnaMatch>() {
		public int compare(SmallRnaMatch o1, SmallRnaMatch o2) {
			return o1.getReferenceNr() - o2.getReferenceNr();
		}
	};

	public static final Comparator<SmallRnaMatch> MATCH_INDEX_COMPARATOR = new Comparator<SmallRnaMatch>() {
		public int compare(SmallRnaMatch o1, SmallRnaMatch o2) {
			// Restores the order in which the consumer received the matches.
			return o1.index - o2.index;
		}
	};
}
