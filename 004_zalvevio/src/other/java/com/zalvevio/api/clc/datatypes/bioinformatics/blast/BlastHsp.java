package com.zalvevio.api.clc.datatypes.bioinformatics.blast;

import com.zalvevio.api.base.algorithm.blast.BlastHspIF;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.blast.BlastHspValue;

import java.io.ObjectStreamException;

import org.slf4j.Logger;

/**
 * Class modelling a BLAST High-scoring Segment Pair (HSP)
 */
public class BlastHsp implements Replaceable, BlastHspIF {

    /**
     * One HSP from a BLAST result. Most numeric fields start at MAX_VALUE, which integrityOkay
     * treats as "not set".
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "BlastHsp");
    
    private static final long serialVersionUID = 1L;

    /**
     * Empty until a failed integrityOkay call sets it. A later call that passes does not clear it.
     */
    private String reasonIntegrityCheckFailed = "";

    /**
     * MAX_VALUE marks a field as never set, so a real value equal to MAX_VALUE would also be
     * reported as not set.
     */
    protected int num = Integer.MAX_VALUE;
    protected double bitScore = Double.MAX_VALUE;
    protected double score = Double.MAX_VALUE;
    protected double evalue = Double.MAX_VALUE;
    protected int queryFrom = Integer.MAX_VALUE;
    protected int queryTo = Integer.MAX_VALUE;
    protected int hitFrom = Integer.MAX_VALUE;
    protected int hitTo = Integer.MAX_VALUE;
    /**
     * patternFrom, patternTo, queryFrame, hitFrame and density start at the same marker, but
     * integrityOkay does not check them.
     */
    protected int patternFrom = Integer.MAX_VALUE;
    protected int patternTo = Integer.MAX_VALUE;
    protected int queryFrame = Integer.MAX_VALUE;
    protected int hitFrame = Integer.MAX_VALUE;

    protected int identity = Integer.MAX_VALUE;
    protected int positive = Integer.MAX_VALUE;
    /**
     * gaps starts at 0 rather than the marker, so it is never reported as unset, and
     * getGapsPercent gives 0 if it is never assigned.
     */
    protected int gaps = 0;
    protected int alignLen = Integer.MAX_VALUE;
    protected int density = Integer.MAX_VALUE;

    protected String qseq = null;
    protected String hseq = null;
    protected String midline = null;


    // String hseq: can be an empty String ("") as long as it isn't <unknown>.

    /**
     * Getter for property alignLen.
     * @return Value of property alignLen.
     */
    public int getAlignLen() {
        return alignLen;
    }

    /**
     * Setter for property alignLen.
     * @param alignLen New value of property alignLen.
     */
    public void setAlignLen(int alignLen) {
        this.alignLen = alignLen;
    }

    /**
     * Getter for property bitScore.
     * @return Value of property bitScore.
     */
    public double getBitScore() {
        return bitScore;
    }

    /**
     * Setter for property bitScore.
     * @param bitScore New value of property bitScore.
     */
    public void setBitScore(double bitScore) {
        this.bitScore = bitScore;
    }

    /**
     * Getter for property density.
     * @return Value of property density.
     */
    public int getDensity() {
        return density;
    }

    /**
     * Setter for property density.
     * @param density New value of property density.
     */
    public void setDensity(int density) {
        this.density = density;
    }

    /**
     * Getter for property evalue.
     * @return Value of property evalue.
     */
    
    @Override
    public double getEvalue() {
        return evalue;
    }

    /**
     * Setter for property evalue.
     * @param evalue New value of property evalue.
     */
    public void setEvalue(double evalue) {
        this.evalue = evalue;
    }

    /**
     * Getter for property gaps.
     * @return Value of property gaps.
     */
    
    @Override
    public int getGaps() {
        return gaps;
    }
    
    /**
     * Setter for property gaps.
     * @param gaps New value of property gaps.
     */
    public void setGaps(int gaps) {
        this.gaps = gaps;
    }
    
    /**
     * Getter for property hitFrame.
     * @return Value of property hitFrame.
     */
    public int getHitFrame() {
        return hitFrame;
    }
    
    /**
     * Setter for property hitFrame.
     * @param hitFrame New value of property hitFrame.
     */
    public void setHitFrame(int hitFrame) {
        this.hitFrame = hitFrame;
    }
    
    /**
     * Getter for property hitFrom.
     * @return Value of property hitFrom.
     */
    
    @Override
    public int getHitFrom() {
        return hitFrom;
    }
    
    /**
     * Setter for property hitFrom.
     * @param hitFrom New value of property hitFrom.
     */
    public void setHitFrom(int hitFrom) {
        this.hitFrom = hitFrom;
    }
    
    /**
     * Getter for property hitTo.
     * @return Value of property hitTo.
     */
    public int getHitTo() {
        return hitTo;
    }
    
    /**
     * Setter for property hitTo.
     * @param hitTo New value of property hitTo.
     */
    public void setHitTo(int hitTo) {
        this.hitTo = hitTo;
    }

    /** Length of the hit segment
     * @return abs(getHitTo() - getHitFrom()) + 1
     */
    public int getHitLength() {
	// Inclusive length in either direction. For example, hitFrom 100 and hitTo 1 give 100, and
	// from 1 to 100 also gives 100.
	return Math.abs(getHitTo() - getHitFrom()) +1;
    }

    /**
     * Getter for property hseq.
     * @return Value of property hseq.
     */
    
    @Override
    public String getHseq() {
        return hseq;
    }
    
    /**
     * Setter for property hseq.
     * @param hseq New value of property hseq.
     */
    public void setHseq(String hseq) {
        this.hseq = hseq;
    }

    /**
     * Getter for property identity.
     * @return Value of property identity.
     */
    public int getIdentity() {
        return identity;
    }

    @Override
    public double getIdentityPercent() {
	// 100.0 comes first, so the division is done in double and not in int. For example, identity
	// 45 over alignLen 50 gives 90.0. An alignLen of 0 gives Infinity or NaN, not an exception.
	return 100.0 * identity / getAlignLen();
    }

    /**
     * Same double arithmetic and zero-length behaviour as getIdentityPercent.
     */
    public double getPositivePercent() {
	return 100.0 * positive / getAlignLen();
    }

    /**
     * Same as getIdentityPercent. With gaps still at its default of 0, this returns 0.
     */
    public double getGapsPercent() {
	return 100.0 * gaps / getAlignLen();
    }

    /**
     * Setter for property identity.
     * @param identity New value of property identity.
     */
    public void setIdentity(int identity) {
        this.identity = identity;
    }
    
    /**
     * Getter for property midline.
     * @return Value of property midline.
     */
    public String getMidline() {
        return midline;
    }
    
    /**
     * Setter for property midline.
     * @param midline New value of property midline.
     */
    public void setMidline(String midline) {
        this.midline = midline;
    }
    
    /**
     * Getter for property num.
     * @return Value of property num.
     */
    public int getNum() {
        return num;
    }
    
    /**
     * Setter for property num.
     * @param num New value of property num.
     */
    public void setNum(int num) {
        this.num = num;
    }
    
    /**
     * Getter for property patternFrom.
     * @return Value of property patternFrom.
     */
    public int getPatternFrom() {
        return patternFrom;
    }
    
    /**
     * Setter for property patternFrom.
     * @param patternFrom New value of property patternFrom.
     */
    public void setPatternFrom(int patternFrom) {
        this.patternFrom = patternFrom;
    }
    
    /**
     * Getter for property patternTo.
     * @return Value of property patternTo.
     */
    public int getPatternTo() {
        return patternTo;
    }
    
    /**
     * Setter for property patternTo.
     * @param patternTo New value of property patternTo.
     */
    public void setPatternTo(int patternTo) {
        this.patternTo = patternTo;
    }
    
    /**
     * Getter for property positive.
     * @return Value of property positive.
     */
    public int getPositive() {
        return positive;
    }
    
    /**
     * Setter for property positive.
     * @param positive New value of property positive.
     */
    public void setPositive(int positive) {
        this.positive = positive;
    }
    
    /**
     * Getter for property qseq.
     * @return Value of property qseq.
     */
    
    @Override
    public String getQseq() {
        return qseq;
    }
    
    /**
     * Setter for property qseq.
     * @param qseq New value of property qseq.
     */
    public void setQseq(String qseq) {
        this.qseq = qseq;
    }
    
    /**
     * Getter for property queryFrame.
     * @return Value of property queryFrame.
     */
    public int getQueryFrame() {
        return queryFrame;
    }
    
    /**
     * Setter for property queryFrame.
     * @param queryFrame New value of property queryFrame.
     */
    public void setQueryFrame(int queryFrame) {
        this.queryFrame = queryFrame;
    }
    
    /**
     * Getter for property queryFrom.
     * @return Value of property queryFrom.
     */
    
    @Override
    public int getQueryFrom() {
        return queryFrom;
    }
    
    /**
     * Setter for property queryFrom.
     * @param queryFrom New value of property queryFrom.
     */
    public void setQueryFrom(int queryFrom) {
        this.queryFrom = queryFrom;
    }
    
    /**
     * Getter for property queryTo.
     * @return Value of property queryTo.
     */
    
    @Override
    public int getQueryTo() {
        return queryTo;
    }
    
    /**
     * Setter for property queryTo.
     * @param queryTo New value of property queryTo.
     */
    public void setQueryTo(int queryTo) {
        this.queryTo = queryTo;
    }
    
    /**
     * Getter for property score.
     * @return Value of property score.
     */
    public double getScore() {
        return score;
    }
    
    /**
     * Setter for property score.
     * @param score New value of property score.
     */
    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {

        // Copies every data field. reasonIntegrityCheckFailed is not carried over, and
        // restoreState does not set it.
        BlastHspValue v = new BlastHspValue();

        v.num = num;
        v.bitScore = bitScore;
        v.score = score;
        v.evalue = evalue;
        v.queryFrom = queryFrom;
        v.queryTo = queryTo;
        v.hitFrom = hitFrom;
        v.hitTo = hitTo;
        v.patternFrom = patternFrom;
        v.patternTo = patternTo;
        v.queryFrame = queryFrame;
        v.hitFrame = hitFrame;
        v.identity = identity;
        v.positive = positive;
        v.gaps = gaps;
        v.alignLen = alignLen;
        v.density = density;
        v.qseq = qseq;
        v.hseq = hseq;
        v.midline = midline;


        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {

        // Throws ClassCastException if state is not a BlastHspValue.
        BlastHspValue v = (BlastHspValue) state;

        num  = v.num;
        bitScore  = v.bitScore;
        score  = v.score;
        evalue  = v.evalue;
        queryFrom  = v.queryFrom;
        queryTo  = v.queryTo;
        hitFrom  = v.hitFrom;
        hitTo  = v.hitTo;
        patternFrom  = v.patternFrom;
        patternTo  = v.patternTo;
        queryFrame  = v.queryFrame;
        hitFrame  = v.hitFrame;
        identity  = v.identity;
        positive  = v.positive;
        gaps  = v.gaps;
        alignLen  = v.alignLen;
        density  = v.density;
        qseq  = v.qseq;
        hseq  = v.hseq;
        midline  = v.midline;
    }

    /**
     * Runs every check and does not stop at the first failure, so all reasons are gathered. On
     * failure it logs a warning and records the reasons.
     */
    public boolean integrityOkay(boolean strict) {
        boolean ok = true;
        String reason = "";

        // Integer fields must have different value than MAX_VALUE
        if (num == Integer.MAX_VALUE) {
            reason += "num not set, "; ok = false;
        }

        // The double fields are compared exactly with the Double.MAX_VALUE marker; any other value
        // counts as set.
        if (bitScore == Double.MAX_VALUE) {
            reason += "bitScore not set, "; ok = false;
        }
        if (score == Double.MAX_VALUE) {
            reason += "score not set, "; ok = false;
        }
        if (evalue == Double.MAX_VALUE) {
            reason += "evalue not set, "; ok = false;
        }
        if (queryFrom == Integer.MAX_VALUE) {
            reason += "queryFrom not set, "; ok = false;
        }
        if (queryTo == Integer.MAX_VALUE) {
            reason += "queryTo not set, "; ok = false;
        }
        if (hitFrom == Integer.MAX_VALUE) {
            reason += "hitFrom not set, "; ok = false;
        }
        if (hitTo == Integer.MAX_VALUE) {
            reason += "hitTo not set, "; ok = false;
        }
        if (identity == Integer.MAX_VALUE) {
            reason += "identity not set, "; ok = false;
        }
        if (positive == Integer.MAX_VALUE) {
            reason += "positive not set, "; ok = false;
        }
        if (alignLen == Integer.MAX_VALUE) {
            reason += "alignLen not set, "; ok = false;
        }

        // String fields must be != null
        if (qseq == null) {
            reason += "qseq null, "; ok = false;
        }
        if (hseq == null) {
            reason += "hseq null, "; ok = false;
        }
        if (midline == null) {
            reason += "midline null, "; ok = false;
        }

        // hitFrom and hitTo can't both be 0
        if (hitFrom == 0 & hitTo == 0) {
            reason += "hitFrom and hitTo are 0, ";
            ok = false;
        }
        
        // A null value has already been reported above. This guard only keeps indexOf from being
        // called on null.
        if (qseq != null) {
            if (qseq.indexOf("<unknown>") != -1) {
                reason += "qseq unknown, ";
                ok = false;
            }
        }
        if (hseq != null) {
            if (hseq.indexOf("<unknown>") != -1) {
                reason += "hseq unknown, ";
                ok = false;
            }
        }
        if (midline != null) {
            if (midline.indexOf("<unknown>") != -1) {
                reason += "midline unknown, ";
                ok = false;
            }
        }

        // Every reason ends with ", ", and ok is false only after at least one reason has been
        // appended, so dropping the last two characters is always in range. For example, "num not
        // set, qseq null, " becomes "num not set, qseq null".
        if (!ok) {
            LOGGER.warn(
             "WARNING: A Hsp XML element failed integrity check (reason(s): " + reason.substring(0,reason.length()-2) + ")!");
            // Only assigned on failure, so the value left here reflects the most recent failed
            // check.
            reasonIntegrityCheckFailed = reason.substring(0,reason.length()-2);
        }

        return ok;
    }

    public String getReasonWhyIntegrityCheckFailed() {
        return reasonIntegrityCheckFailed;
    }

}
