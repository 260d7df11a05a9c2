/*
 * Splits a transcript into a 5' flank, a codon-aligned coding region and a 3' flank, and joins
 * them back into one region. Every factory cleans regions with the simplify and prune helpers and
 * builds the CodingRegion. It then takes the transcript part before the coding start as utr5 and
 * the part after the coding end as utr3. Minus-strand regions are cut by mirroring them onto the
 * plus strand. The combined region is derived from the three parts, which alone decide equality.
 */
package com.zalvevio.api.base.bioinformatics.coding;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 *
 * Represents the structure of a transcript by its coding region and the segments not covered by that coding region.
 *
 *
 */
public final class CodingTranscriptRegion {
	private final Region utr5;
	private final CodingRegion codingRegion;
	private final Region utr3;
	private final Region region;


	/**
	 * The CDS serves as its own transcript, so only bases trimmed by codon alignment can end up in
	 * a flank.
	 */
	public static CodingTranscriptRegion valueOf(Region cds) {
		return valueOf(cds, cds);
	}

	public static CodingTranscriptRegion valueOf(Feature cds) {
		return valueOf(cds, cds);
	}

	public static CodingTranscriptRegion valueOf(Region cdsRegion, Region transcriptRegion) {
		// The CDS is cleaned here and again inside CodingRegion.valueOf, which also aligns it to
		// codons with an offset of 0.
		Region sanitizedCdsRegion = sanitizeRegion(cdsRegion);
		CodingRegion cr = CodingRegion.valueOf(sanitizedCdsRegion);
		return valueOf(cr, cdsRegion, transcriptRegion);
	}

	public static CodingTranscriptRegion valueOf(Feature cds, Feature transcript) {
		// Unlike the Region overload, the feature's codon_start or frame annotation sets the
		// reading-frame offset.
		CodingRegion cr = CodingRegion.valueOf(cds);
		Region cdsRegion = cds.getRegion();
		Region transcriptRegion = transcript.getRegion();
		return valueOf(cr, cdsRegion, transcriptRegion);
	}

	private static CodingTranscriptRegion valueOf(CodingRegion cr, Region cdsRegion, Region transcriptRegion) {
		Region sanitizedTranscriptRegion = sanitizeRegion(transcriptRegion);
		Region utr5;
		Region utr3;
		Region crRegion = cr.asRegion();
		// The flanks are cut from the transcript only when it contains the whole coding region.
		if (RegionTools.isSubRegionOf(crRegion, sanitizedTranscriptRegion)) {
			utr5 = getPrefix(crRegion, sanitizedTranscriptRegion);
			utr3 = getSuffix(crRegion, sanitizedTranscriptRegion);
		} else {
			// The coding region is outside (or partially outside) the specified transcript region,
			// so the CDS region is used in place of the transcript region.
			Region sanitizedCdsRegion = sanitizeRegion(cdsRegion);
			utr5 = getPrefix(crRegion, sanitizedCdsRegion);
			utr3 = getSuffix(crRegion, sanitizedCdsRegion);
		}
		return new CodingTranscriptRegion(utr5, cr, utr3);
	}

	private CodingTranscriptRegion(Region utr5, CodingRegion codingRegion, Region utr3) {
		this.utr5 = utr5;
		this.codingRegion = codingRegion;
		this.utr3 = utr3;
		// The strand comes from the first non-null of utr5, the coding region and utr3. If all
		// three are null, the strand is UNDEFINED and the combined region stays null.
		Region.Strand strand = getStrand(utr5, codingRegion.asRegion(), utr3);
		if (strand == Region.Strand.UNDEFINED)
			this.region = null;
		else {
			List<Interval> allIntervals = new ArrayList<>();
			// On the minus strand, utr3 lies at lower coordinates and is added first, so intervals
			// follow ascending coordinates on either strand.
			submitIntervals(allIntervals, strand==Region.Strand.MINUS ? utr3 : utr5);
			submitIntervals(allIntervals, codingRegion.asRegion());
			submitIntervals(allIntervals, strand==Region.Strand.MINUS ? utr5 : utr3);
			this.region = new Region(allIntervals);
		}
	}

	private static Region.Strand getStrand(Region ... regions) {
		for (Region region : regions) {
			if (region != null)
				return region.getStrand();
		}
		return Region.Strand.UNDEFINED;
	}

	private void submitIntervals(List<Interval> intervals, Region region) {
		if (region == null) return;
		for (Interval interval : region)
			intervals.add(interval);
	}

	public Region utr5() {
		return this.utr5;
	}

	public CodingRegion codingRegion() {
		return this.codingRegion;
	}

	public Region utr3() {
		return this.utr3;
	}

	public Region asRegion() {
		return this.region;
	}

	@Override
	public String toString() {
		return "CodingTranscriptRegion["+utr5+", "+codingRegion+", "+utr3+"]";
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof CodingTranscriptRegion)) return false;
		CodingTranscriptRegion ctr = (CodingTranscriptRegion) obj;

		// The combined region is left out because it is derived from the three parts compared
		// here.
		return codingRegion.equals(ctr.codingRegion)
				&& Objects.equals(utr5, ctr.utr5)
				&& Objects.equals(utr3, ctr.utr3);
	}

	@Override
	public int hashCode() {
		int h = 19;
		h = 31*h + Objects.hashCode(utr5);
		h = 31*h + codingRegion.hashCode();
		h = 31*h + Objects.hashCode(utr3);
		return h;
	}

	private static Region getPrefix(Region shorter, Region longer) {
		// With no coding region, the whole longer region is returned, and getSuffix does the same,
		// so both flanks become the full region.
		if (shorter == null) return longer;
		// On the minus strand the 5' side lies at the higher plus-strand coordinates, so the
		// plus-strand suffix is taken and turned back to MINUS.
		if (longer.getStrand() == Region.Strand.MINUS) {
			Region plus =  getSuffix(shorter.getRegionOnStrand(Region.Strand.PLUS), longer.getRegionOnStrand(Region.Strand.PLUS));
			return plus == null ? null : plus.getRegionOnStrand(Region.Strand.MINUS);
		}
		Interval firstShorterInterval = shorter.getIntervalAt(0);
		final int shortStart = firstShorterInterval.getFirstPos().getMin();
		Interval firstLongerInterval = longer.getIntervalAt(0);
		final int longerStart = firstLongerInterval.getFirstPos().getMin();
		// Equal starts mean there is no prefix, which is reported as null rather than an empty
		// region.
		if (shortStart == longerStart) return null;

		List<Interval> intervals = new ArrayList<>();
		// For a longer region of [0,10],[20,40] and a short start of 25, [0,10] is kept whole and
		// [20,40] is cut to [20,25]. The loop then stops.
		for (Interval longerInterval : longer) {
			final int start = longerInterval.getFirstPos().getMin();
			final int end = longerInterval.getLastPos().getMax();
			if (end <= shortStart) {
				// The whole interval is before the start of the short region.
				// We keep this interval.
				intervals.add(longerInterval);
			} else {
				// The current interval covers the start of the short region.
				// We add the boundary truncated interval.
				if (shortStart > start)
					intervals.add(Interval.createSimple(start, shortStart, Region.Strand.PLUS));
				// Intervals past the short start are never reached, so the prefix holds no coding
				// bases.
				break;
			}
		}
		return intervals.isEmpty() ? null : new Region(intervals);
	}

	private static Region getSuffix(Region shorter, Region longer) {
		if (shorter == null) return longer;
		// Mirrors getPrefix's minus-strand handling: the 3' side lies at the lower plus-strand
		// coordinates, so the plus-strand prefix is taken.
		if (longer.getStrand() == Region.Strand.MINUS) {
			Region shorterPlus = shorter.getRegionOnStrand(Region.Strand.PLUS);
			Region shorterMinus = longer.getRegionOnStrand(Region.Strand.PLUS);
			Region plus =  getPrefix(shorterPlus, shorterMinus);
			return plus == null ? null : plus.getRegionOnStrand(Region.Strand.MINUS);
		}
		// Walks backwards from the last interval. For a longer region of [0,10],[20,40] and a
		// short end of 30, it yields [30,40].
		Interval lastShorterInterval = shorter.getIntervalAt(shorter.numIntervals()-1);
		final int shortEnd = lastShorterInterval.getLastPos().getMax();
		Interval lastLongerInterval = longer.getIntervalAt(longer.numIntervals()-1);
		final int longEnd = lastLongerInterval.getLastPos().getMax();
		if (shortEnd == longEnd) return null;

		List<Interval> intervals = new ArrayList<>();
		int i = longer.numIntervals()-1;
		while (0<=i) {
			Interval longerInterval = longer.getIntervalAt(i);
			final int start = longerInterval.getFirstPos().getMin();
			final int end = longerInterval.getLastPos().getMax();
			if (shortEnd <= start) {
				// The whole interval is after the end of the short region.
				// We keep this interval.
				intervals.add(longerInterval);
				--i;
			} else {
				// The current interval covers the end of the short region.
				// We add the boundary truncated interval.
				if (end > shortEnd)
					intervals.add(Interval.createSimple(shortEnd, end, Region.Strand.PLUS));
				break;
			}
		}
		if (intervals.isEmpty()) return null;
		// Intervals were collected from the end backwards, so they are reversed into ascending
		// order before the region is built.
		Collections.reverse(intervals);
		return new Region(intervals);

	}

	/**
	 * Applies the same cleanup as CodingRegion but without codon alignment, so the flank
	 * calculations see every transcript base.
	 */
	private static Region sanitizeRegion(Region r) {
		if (r == null) return null;
		Region.Strand strand = r.getStrand()==Region.Strand.MINUS ? Region.Strand.MINUS : Region.Strand.PLUS;
		return CodingRegion.pruneEmptyIntervals(CodingRegion.simplify(r, strand));
	}


}
