package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastHspIF;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastHspValue;

import java.io.ObjectStreamException;

import org.slf4j.Logger;

/**
 * Holds data about a specific part of an Blast alignment.
 */
public class BlastHsp implements Replaceable, BlastHspIF {

	/**
	 * Numeric fields start at MAX_VALUE to mean "not set", and integrityOkay tests for exactly
	 * that value. gaps starts at 0 and is never reported as unset. density, the pattern bounds and
	 * the frames are not checked at all.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "BlastHsp");
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Alignment density. */
	protected int density = Integer.MAX_VALUE;

	/** Length of alignment. */
	protected int alignLen = Integer.MAX_VALUE;

	/** Number of HSP. */
	protected int num = Integer.MAX_VALUE;

	/** Bit score. */
	protected double bitScore = Double.MAX_VALUE;

	/** Alignment score. */
	protected double score = Double.MAX_VALUE;

	/** Expectation value. */
	protected double evalue = Double.MAX_VALUE;

	/** Edge of part of hit used in HSP. */
	protected int queryFrom = Integer.MAX_VALUE;

	/** Edge of part of hit used in HSP. */
	protected int queryTo = Integer.MAX_VALUE;

	/** Edge of part of alignment pattern. */
	protected int patternFrom = Integer.MAX_VALUE;

	/** Edge of part of alignment pattern. */
	protected int patternTo = Integer.MAX_VALUE;

	/** Edge of part of hit used in HSP. */
	protected int hitFrom = Integer.MAX_VALUE;

	/** Edge of part of hit used in HSP. */
	protected int hitTo = Integer.MAX_VALUE;

	/** Identities. */
	protected int identity = Integer.MAX_VALUE;

	/** Frame number of part of query used in HSP. */
	protected int queryFrame = Integer.MAX_VALUE;

	/** Frame number of part of hit used in HSP. */
	protected int hitFrame = Integer.MAX_VALUE;

	/** Number of positive residues in alignment. */
	protected int positive = Integer.MAX_VALUE;

	/** Number of gaps in alignment. */
	protected int gaps = 0;

	/** Alignment of query sequence. */
	protected String qseq = null;

	/** Alignment of hit sequence. */
	protected String hseq = null;

	/** Midline. */
	protected String midline = null;

	/**
	 * Returns align length.
	 * 
	 * @return align length 
	 */
	public int getAlignLen() {

		return alignLen;
	}

	/**
	 * Sets alignment length.
	 * 
	 * @param alignLen the align length for this BlastHsp
	 */
	public void setAlignLen(final int alignLen) {

		this.alignLen = alignLen;
	}

	/**
	 * Returns bit score.
	 * 
	 * @return bit score
	 */
	public double getBitScore() {

		return bitScore;
	}

	/**
	 * Sets bit score.
	 * 
	 * @param bitScore the bit score for this BlastHsp
	 */
	public void setBitScore(final double bitScore) {

		this.bitScore = bitScore;
	}

	/**
	 * Returns density.
	 * 
	 * @return density
	 */
	public int getDensity() {

		return density;
	}

	/**
	 * Sets density.
	 * 
	 * @param density the density for this BlastHsp
	 */
	public void setDensity(final int density) {

		this.density = density;
	}

	/**
	 * Returns evalue.
	 * 
	 * @return evalue
	 */
	@Override
	public double getEvalue() {

		return evalue;
	}

	/**
	 * Sets evalue.
	 * 
	 * @param evalue the evalue for this BlastHsp
	 */
	public void setEvalue(final double evalue) {

		this.evalue = evalue;
	}

	/**
	 * Returns gaps.
	 * 
	 * @return gaps
	 */
	@Override
	public int getGaps() {

		return gaps;
	}

	/**
	 * Sets gaps.
	 * 
	 * @param gaps the gaps for this BlastHsp
	 */
	public void setGaps(final int gaps) {

		this.gaps = gaps;
	}

	/**
	 * Returns hit frame.
	 * 
	 * @return hit frame
	 */
	public int getHitFrame() {

		return hitFrame;
	}

	/**
	 * Sets hit frame.
	 * 
	 * @param hitFrame the hit frame for this BlastHsp
	 */
	public void setHitFrame(final int hitFrame) {

		this.hitFrame = hitFrame;
	}

	/**
	 * Returns hit from.
	 * 
	 * @return hit from
	 */
	@Override
	public int getHitFrom() {

		return hitFrom;
	}

	/**
	 * Sets hit from.
	 * 
	 * @param hitFrom the hit from for this BlastHsp
	 */
	public void setHitFrom(final int hitFrom) {

		this.hitFrom = hitFrom;
	}

	/**
	 * Returns hit to.
	 * 
	 * @return hit to
	 */
	public int getHitTo() {

		return hitTo;
	}

	/**
	 * Sets hit to.
	 * 
	 * @param hitTo the hit to for this BlastHsp
	 */
	public void setHitTo(final int hitTo) {

		this.hitTo = hitTo;
	}

	/**
	 * Returns hit length, that is, the length of the hit alignment. 
	 * 
	 * @return the hit length.
	 */
	public int getHitLength() {

		// The order of the ends does not matter and both ends are counted. From 10 to 1 and from 1
		// to 10 both give 10.
		return Math.abs(getHitTo() - getHitFrom()) + 1;
	}

	/**
	 * Returns hseq.
	 * 
	 * @return hseq
	 */
	@Override
	public String getHseq() {

		return hseq;
	}

	/**
	 * Sets hseq.
	 * 
	 * @param hseq the hseq for this BlastHsp
	 */
	public void setHseq(final String hseq) {

		this.hseq = hseq;
	}

	/**
	 * Returns identity.
	 * 
	 * @return identity
	 */
	public int getIdentity() {

		return identity;
	}

	/**
	 * Returns identity percent.
	 * 
	 * @return identity percent
	 */
	@Override
	public double getIdentityPercent() {

		// 100.0 makes the division floating point. For example, identity 45 over alignLen 50 gives
		// 90.0. An alignLen of 0 gives Infinity, or NaN when identity is also 0, and throws
		// nothing.
		return 100.0 * identity / getAlignLen();
	}

	/**
	 * Returns positive percent.
	 *
	 * @return positive percent
	 */
	public double getPositivePercent() {
		// Same scheme as the identity percent. For example, positive 48 over alignLen 50 gives
		// 96.0.
		return 100.0 * positive / getAlignLen();
	}

	/**
	 * Returns gaps percent.
	 * 
	 * @return gaps percent
	 */
	public double getGapsPercent() {

		// Same scheme again. For example, gaps 2 over alignLen 50 gives 4.0.
		return 100.0 * gaps / getAlignLen();
	}

	/**
	 * Sets identity.
	 * 
	 * @param identity the identity for this BlastHsp
	 */
	public void setIdentity(final int identity) {

		this.identity = identity;
	}

	/**
	 * Returns midline.
	 * 
	 * @return midline
	 */
	public String getMidline() {

		return midline;
	}

	/**
	 * Sets midline.
	 * 
	 * @param midline the midline for this BlastHsp
	 */
	public void setMidline(final String midline) {

		this.midline = midline;
	}

	/**
	 * Returns number of HSP.
	 * 
	 * @return number of HSP
	 */
	public int getNum() {

		return num;
	}

	/**
	 * Sets Number of HSP.
	 * 
	 * @param num the num for this BlastHsp
	 */
	public void setNum(final int num) {

		this.num = num;
	}

	/**
	 * Returns patternFrom.
	 * 
	 * @return patternFrom
	 */
	public int getPatternFrom() {

		return patternFrom;
	}

	/**
	 * Sets patternFrom.
	 * 
	 * @param patternFrom the pattern from position for this BlastHsp
	 */
	public void setPatternFrom(final int patternFrom) {

		this.patternFrom = patternFrom;
	}

	/**
	 * Returns patternTo.
	 * 
	 * @return patternTo
	 */
	public int getPatternTo() {

		return patternTo;
	}

	/**
	 * Sets patternTo.
	 * 
	 * @param patternTo the pattern To position for this BlastHsp
	 */
	public void setPatternTo(final int patternTo) {

		this.patternTo = patternTo;
	}

	/**
	 * Returns positive.
	 * 
	 * @return positive
	 */
	public int getPositive() {

		return positive;
	}

	/**
	 * Sets positive.
	 * 
	 * @param positive the positive number for this BlastHsp
	 */
	public void setPositive(final int positive) {

		this.positive = positive;
	}

	/**
	 * Returns qseq.
	 * 
	 * @return qseq
	 */
	@Override
	public String getQseq() {

		return qseq;
	}

	/**
	 * Sets qseq.
	 * 
	 * @param qseq the qseq for this BlastHsp
	 */
	public void setQseq(final String qseq) {

		this.qseq = qseq;
	}

	/**
	 * Returns query frame.
	 * 
	 * @return query frame
	 */
	public int getQueryFrame() {

		return queryFrame;
	}

	/**
	 * Sets query frame.
	 *
	 * @param queryFrame the query frame for this BlastHsp
	 */
	public void setQueryFrame(final int queryFrame) {

		this.queryFrame = queryFrame;
	}

	/**
	 * Returns query from.
	 * 
	 * @return query from
	 */
	@Override
	public int getQueryFrom() {

		return queryFrom;
	}

	/**
	 * Sets query from.
	 * 
	 * @param queryFrom the query From for this BlastHsp
	 */
	public void setQueryFrom(final int queryFrom) {

		this.queryFrom = queryFrom;
	}

	/**
	 * Returns query to.
	 * 
	 * @return query to
	 */
	@Override
	public int getQueryTo() {

		return queryTo;
	}

	/**
	 * Sets query to.
	 * 
	 * @param queryTo the queryTo for this BlastHsp
	 */
	public void setQueryTo(final int queryTo) {

		this.queryTo = queryTo;
	}

	/**
	 * Returns score.
	 * 
	 * @return score
	 */
	public double getScore() {

		return score;
	}

	/**
	 * Sets score.
	 * 
	 * @param score the score for this BlastHsp
	 */
	public void setScore(final double score) {

		this.score = score;
	}

	/**
	 * Copies every field into the value object. A field added here must also be read back in
	 * restoreState, or it is lost on a round trip.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {

		BlastHspValue bhp = new BlastHspValue();

		bhp.num = num;
		bhp.bitScore = bitScore;
		bhp.score = score;
		bhp.evalue = evalue;
		bhp.queryFrom = queryFrom;
		bhp.queryTo = queryTo;
		bhp.hitFrom = hitFrom;
		bhp.hitTo = hitTo;
		bhp.patternFrom = patternFrom;
		bhp.patternTo = patternTo;
		bhp.queryFrame = queryFrame;
		bhp.hitFrame = hitFrame; 
		bhp.identity = identity;
		bhp.positive = positive;
		bhp.gaps = gaps;
		bhp.alignLen = alignLen;
		bhp.density = density;
		bhp.qseq = qseq;
		bhp.hseq = hseq;
		bhp.midline = midline;

		return bhp;
	}

	/**
	 * Mirrors writeReplace field for field, and the two must stay in step.
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException {

		BlastHspValue bhp = (BlastHspValue) value;

		num = bhp.num;
		bitScore = bhp.bitScore;
		score = bhp.score;
		evalue = bhp.evalue;
		queryFrom = bhp.queryFrom;
		queryTo = bhp.queryTo;
		hitFrom = bhp.hitFrom;
		hitTo = bhp.hitTo;
		patternFrom = bhp.patternFrom;
		patternTo = bhp.patternTo;
		queryFrame = bhp.queryFrame;
		hitFrame = bhp.hitFrame;
		identity = bhp.identity;
		positive = bhp.positive;
		gaps = bhp.gaps;
		alignLen = bhp.alignLen;
		density = bhp.density;
		qseq = bhp.qseq;
		hseq = bhp.hseq;
		midline = bhp.midline;
	}
	

	/**
	 * Each failed test appends its reason plus ", " and clears returnValue. The checks are all
	 * independent, so one call reports every problem, not just the first.
	 */
	public boolean integrityOkay(boolean isLocalBlast) {
		
		boolean returnValue = true;
		String value = "";
		if (num == Integer.MAX_VALUE) {
			value += "num not set, ";
			returnValue = false;
		}
		if (bitScore == Double.MAX_VALUE) {
			value += "bitScore not set, ";
			returnValue = false;
		}
		if (score == Double.MAX_VALUE) {
			value += "score not set, ";
			returnValue = false;
		}
		if (evalue == Double.MAX_VALUE) {
			value += "evalue not set, ";
			returnValue = false;
		}
		if (queryFrom == Integer.MAX_VALUE) {
			value += "queryFrom not set, ";
			returnValue = false;
		}
		if (queryTo == Integer.MAX_VALUE) {
			value += "queryTo not set, ";
			returnValue = false;
		}
		if (hitFrom == Integer.MAX_VALUE) {
			value += "hitFrom not set, ";
			returnValue = false;
		}
		if (hitTo == Integer.MAX_VALUE) {
			value += "hitTo not set, ";
			returnValue = false;
		}
		if (identity == Integer.MAX_VALUE) {
			value += "identity not set, ";
			returnValue = false;	
		}
		if (positive == Integer.MAX_VALUE) {
			value += "positive not set, ";
			returnValue = false;
		}
		if (alignLen == Integer.MAX_VALUE) {
			value += "alignLen not set, ";
			returnValue = false;
		}
		if (qseq == null) {
			value += "qseq null, ";
			returnValue = false;
		}
		if (hseq == null) {
			value += "hseq null, ";
			returnValue = false;
		}
		if (midline == null) {
			value += "midline null, ";
			returnValue = false;
		}
		// Only both ends being 0 counts as a failure; a single 0 end passes. The non-short-circuit
		// & gives the same result here because both sides are plain comparisons.
		boolean hitFromAndTo0 = hitFrom == 0 & hitTo == 0;
		if (hitFromAndTo0) {
			value += "hitFrom and hitTo are 0, ";
			returnValue = false;
		}
		// "<unknown>" anywhere in the string fails the check. Null strings were already reported
		// above and are skipped here.
		if (qseq != null && qseq.indexOf("<unknown>") != -1) {
			value += "qseq unknown, ";
			returnValue = false;
		}
		if (hseq != null && hseq.indexOf("<unknown>") != -1) {
			value += "hseq unknown, ";
			returnValue = false;
		}
		if (midline != null && midline.indexOf("<unknown>") != -1) {
			value += "midline unknown, ";
			returnValue = false;
		}
		// The substring drops the trailing ", " of the last reason. value is never empty here,
		// because every failure appends a reason.
		if (!returnValue) {
			LOGGER.warn(
					"WARNING: A Hsp XML element failed integrity check (reason(s): " +
					value.substring(0, value.length()-2) +
					")!");
			// The reason is stored only on failure. A later passing call leaves an earlier reason
			// in place.
			reasonIntegrityCheckFailed = value.substring(0, value.length()-2);
		}
		return returnValue;
	}
	
	/**
	 * Stays empty until integrityOkay fails at least once.
	 */
	private String reasonIntegrityCheckFailed = "";
	public String getReasonWhyIntegrityCheckFailed() {
		return reasonIntegrityCheckFailed;
	}
}
