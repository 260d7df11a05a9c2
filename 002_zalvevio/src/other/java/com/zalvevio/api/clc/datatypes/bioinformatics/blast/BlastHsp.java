/*
 * Holds one aligned segment pair: scores, e-value, query, hit and pattern coordinates, frames,
 * match counts and the query, hit and midline strings. Numeric fields start at MAX_VALUE and
 * strings at null so that integrityOkay can tell which were never set. integrityOkay also rejects
 * zero hit coordinates and strings containing "<unknown>", logging the collected reasons and
 * keeping them for getReasonWhyIntegrityCheckFailed. Derived getters compute the hit length and
 * percentages from the counts and alignLen. writeReplace and restoreState copy the alignment
 * fields to and from a BlastHspValue.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastHspIF;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastHspValue;

import java.io.ObjectStreamException;

import org.slf4j.Logger;

public class BlastHsp implements Replaceable, BlastHspIF {
    /**
     * Logger used by integrityOkay to report a failed check.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "BlastHsp");
	private static final long serialVersionUID = 1L;
	
    protected int num;
    protected double bitScore;
    protected double score;
    protected double evalue;
    protected int queryFrom;
    protected int queryTo;
    protected int hitFrom;
    protected int hitTo;
    protected int patternFrom;
    protected int patternTo;
    protected int queryFrame;
    protected int hitFrame;
    protected int identity;
    protected int positive;
    protected int gaps;
    protected int alignLen;
    protected int density;
    protected String qseq;
    protected String hseq;
    protected String midline;
    
    /**
     * Reason text from the most recent failed integrityOkay call, with its trailing separator
     * removed; it starts empty and is written only when a check fails.
     */
    private String reasonIntegrityCheckFailed = "";

    public String getReasonWhyIntegrityCheckFailed() {
        return reasonIntegrityCheckFailed;
    }

    public int getAlignLen() {
        return alignLen;
    }

    public void setAlignLen(int alignLen) {
        this.alignLen = alignLen;
    }

    public double getBitScore() {
        return bitScore;
    }

    public void setBitScore(double bitScore) {
        this.bitScore = bitScore;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public double getEvalue() {
        return evalue;
    }

    public void setEvalue(double evalue) {
        this.evalue = evalue;
    }

    public int getGaps() {
        return gaps;
    }

    public void setGaps(int gaps) {
        this.gaps = gaps;
    }

    public int getHitFrame() {
        return hitFrame;
    }

    public void setHitFrame(int hitFrame) {
        this.hitFrame = hitFrame;
    }

    public int getHitFrom() {
        return hitFrom;
    }

    public void setHitFrom(int hitFrom) {
        this.hitFrom = hitFrom;
    }

    public int getHitTo() {
        return hitTo;
    }

    public void setHitTo(int hitTo) {
        this.hitTo = hitTo;
    }

    public int getHitLength() {
        // The absolute difference makes the length independent of direction: hitFrom 10 and hitTo
        // 3 give 8, the same as 3 to 10. If both are still at the MAX_VALUE marker, the result is
        // 1.
        return Math.abs(getHitTo() - getHitFrom()) + 1;
    }

    public String getHseq() {
        return hseq;
    }

    public void setHseq(String hseq) {
        this.hseq = hseq;
    }

    public int getIdentity() {
        return identity;
    }

    public double getIdentityPercent() {
        // Floating-point division: identity 45 over alignLen 50 gives 90.0. With alignLen 0 the
        // result is Infinity, or NaN if the count is also 0, rather than an exception; the two
        // methods below behave the same way.
        return 100.0 * identity / ((double) getAlignLen());
    }

    public double getPositivePercent() {
        return 100.0 * positive / ((double) getAlignLen());
    }

    public double getGapsPercent() {
        return 100.0 * gaps / ((double) getAlignLen());
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public String getMidline() {
        return midline;
    }

    public void setMidline(String midline) {
        this.midline = midline;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getPatternFrom() {
        return patternFrom;
    }

    public void setPatternFrom(int patternFrom) {
        this.patternFrom = patternFrom;
    }

    public int getPatternTo() {
        return patternTo;
    }

    public void setPatternTo(int patternTo) {
        this.patternTo = patternTo;
    }

    public int getPositive() {
        return positive;
    }

    public void setPositive(int positive) {
        this.positive = positive;
    }

    public String getQseq() {
        return qseq;
    }

    public void setQseq(String qseq) {
        this.qseq = qseq;
    }

    public int getQueryFrame() {
        return queryFrame;
    }

    public void setQueryFrame(int queryFrame) {
        this.queryFrame = queryFrame;
    }

    public int getQueryFrom() {
        return queryFrom;
    }

    public void setQueryFrom(int queryFrom) {
        this.queryFrom = queryFrom;
    }

    public int getQueryTo() {
        return queryTo;
    }

    public void setQueryTo(int queryTo) {
        this.queryTo = queryTo;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public BlastHsp() {
        super();
        // Double.MAX_VALUE marks the three scores as not yet set; integrityOkay tests for exactly
        // this value.
        score = evalue = bitScore = Double.MAX_VALUE;
        // Integer.MAX_VALUE is the not-set marker for each of these fields. integrityOkay checks
        // all of them except patternFrom, patternTo, queryFrame, hitFrame and density.
        num = queryFrom = queryTo = hitFrom = hitTo = patternFrom = patternTo = queryFrame = hitFrame = identity = positive = alignLen = density = Integer.MAX_VALUE;
        // gaps starts at 0 rather than at the marker, so it is never reported as unset.
        gaps = 0;
        // Null is the not-set marker for the three alignment strings.
        qseq = hseq = midline = null;
    }
    
    /**
     * Copies every alignment field, including the three strings, into a BlastHspValue;
     * reasonIntegrityCheckFailed is not part of it.
     */
    public Object writeReplace() throws ObjectStreamException {
    	BlastHspValue value = new BlastHspValue();
    	value.num = this.num;
    	value.bitScore = this.bitScore;
    	value.score = this.score;
    	value.evalue = this.evalue;
    	value.queryFrom = this.queryFrom;
    	value.queryTo = this.queryTo;
    	value.hitFrom = this.hitFrom;
    	value.hitTo = this.hitTo;
    	value.patternFrom = this.patternFrom;
    	value.patternTo = this.patternTo;
    	value.queryFrame = this.queryFrame;
    	value.hitFrame = this.hitFrame;
    	value.identity = this.identity;
    	value.positive = this.positive;
    	value.gaps = this.gaps;
    	value.alignLen = this.alignLen;
    	value.density = this.density;
    	value.qseq = this.qseq;
    	value.hseq = this.hseq;
    	value.midline = this.midline;
    	return value;
    }
    /**
     * Mirror of writeReplace. The cast means a value of any other type throws ClassCastException
     * before any field is changed.
     */
    public void restoreState(Object value) throws ObjectStreamException {
    	BlastHspValue state = (BlastHspValue) value;
    	this.num = state.num;
    	this.bitScore = state.bitScore;
    	this.score = state.score;
    	this.evalue = state.evalue;
    	this.queryFrom = state.queryFrom;
    	this.queryTo = state.queryTo;
    	this.hitFrom = state.hitFrom;
    	this.hitTo = state.hitTo;
    	this.patternFrom = state.patternFrom;
    	this.patternTo = state.patternTo;
    	this.queryFrame = state.queryFrame;
    	this.hitFrame = state.hitFrame;
    	this.identity = state.identity;
    	this.positive = state.positive;
    	this.gaps = state.gaps;
    	this.alignLen = state.alignLen;
    	this.density = state.density;
    	this.qseq = state.qseq;
    	this.hseq = state.hseq;
    	this.midline = state.midline;
    }
    
    /**
     * Collects every problem rather than stopping at the first. Each reason is appended with a
     * trailing ", " so that the final separator can be cut off at the end.
     */
    public boolean integrityOkay(boolean strict) {
        boolean res = true;
        String reason = "";
        if (num == Integer.MAX_VALUE) {
            res = false;
            reason += "num not set, ";
        }
        if (bitScore == Double.MAX_VALUE) {
            res = false;
            reason += "bitScore not set, ";
        }
        if (score == Double.MAX_VALUE) {
            res = false;
            reason += "score not set, ";
        }
        if (evalue == Double.MAX_VALUE) {
            res = false;
            reason += "evalue not set, ";
        }
        if (queryFrom == Integer.MAX_VALUE) {
            res = false;
            reason += "queryFrom not set, ";
        }
        if (queryTo == Integer.MAX_VALUE) {
            res = false;
            reason += "queryTo not set, ";
        }
        if (hitFrom == Integer.MAX_VALUE) {
            res = false;
            reason += "hitFrom not set, ";
        }
        if (hitTo == Integer.MAX_VALUE) {
            res = false;
            reason += "hitTo not set, ";
        }
        if (identity == Integer.MAX_VALUE) {
            res = false;
            reason += "identity not set, ";
        }
        if (positive == Integer.MAX_VALUE) {
            res = false;
            reason += "positive not set, ";
        }
        if (alignLen == Integer.MAX_VALUE) {
            res = false;
            reason += "alignLen not set, ";
        }
        if (qseq == null) {
            res = false;
            reason += "qseq null, ";
        }
        if (hseq == null) {
            res = false;
            reason += "hseq null, ";
        }
        if (midline == null) {
            res = false;
            reason += "midline null, ";
        }

        // Rejects both coordinates being 0 even though each was set; the non-short-circuit &
        // evaluates both sides but gives the same result as &&.
        if (hitFrom == 0 & hitTo == 0) {
            res = false;
            reason += "hitFrom and hitTo are 0, ";
        }

        // The literal "<unknown>" anywhere in a string fails the check; the null guard skips a
        // string already reported as null.
        if (qseq != null && qseq.indexOf("<unknown>") != -1) {
            res = false;
            reason += "qseq unknown, ";
        }
        if (hseq != null && hseq.indexOf("<unknown>") != -1) {
            res = false;
            reason += "hseq unknown, ";
        }
        if (midline != null && midline.indexOf("<unknown>") != -1) {
            res = false;
            reason += "midline unknown, ";
        }

        // Every failure appends at least one reason ending in ", ", so dropping the last two
        // characters is safe. For example, an unset num and a null qseq give "num not set, qseq
        // null".
        if (!res) {
            LOGGER.warn("WARNING: A Hsp XML element failed integrity check "
                    + "(reason(s): "
                    + reason.substring(0, reason.length() - 2)
                    + ")!");
            // Stores the same trimmed text that was logged.
            reasonIntegrityCheckFailed = reason.substring(0, reason.length() - 2);
        }
        return res;
    }
}
