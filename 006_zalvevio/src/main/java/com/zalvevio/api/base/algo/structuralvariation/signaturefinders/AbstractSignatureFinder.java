/*
 * Accumulates one integer per position of a main sequence from added matches. Once a cutoff
 * calculator is set, it reports positions whose value lies below or above the cutoffs as
 * signatures. Values live in a plain int array for short sequences and in an IoArray session for
 * long ones, and every access branches on which one is non-null. Callers first feed matches
 * through addMatch, which counts them and delegates to addMatchInner. They then call setCutoff,
 * which moves the state to ESTIMATED or COULD_NOT_ESTIMATE, and only after that may
 * findAbberantRegions run. Subclasses supply the feature types and may rewrite or drop each
 * signature in postProcessing.
 */
package com.zalvevio.api.base.algo.structuralvariation.signaturefinders;

import com.zalvevio.api.base.algo.structuralvariation.SignatureList;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureRaw;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUtil;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;

/**
 * Abstract class of the signatureFinder
 *
 */
public abstract class AbstractSignatureFinder implements SignatureFinder {
    /**
     * ACCEPTING_READS ends when the frequency distribution is first built or when cutoffs are set;
     * the two estimate states are final, because setCutoff refuses to run a second time.
     */
    public enum State {
        ACCEPTING_READS,
        CANT_EXCEPT_READS_ANYMORE,
        ESTIMATED,
        COULD_NOT_ESTIMATE
    }

    /**
     * Sequences shorter than this use an in-memory int array; longer ones use IoArray storage.
     */
    private static final int MAX_ARRAY_SIZE = 10000;
    /**
     * Values below this are tallied in a plain array first and added to the distribution in bulk.
     */
    private static final int MAX_FD_BUFFER_SIZE = 1024;

    protected final int[] data;
    private final IoArray.Session.Int dataIo;
    /**
     * Running total of every value added through either addData overload; used by getAverage and
     * by the binomial calculator.
     */
    private long sum = 0;

    protected final int mainEnd;
    protected CutOffCalculator cutoffs;
    protected FrequencyDistribution fd;

    private int count=0;
    private int countUsed=0;
    protected State state = State.ACCEPTING_READS;

    AbstractSignatureFinder(int mainEnd) {
        this.mainEnd = mainEnd;
        // Both storages get mainEnd+1 slots, although addData only writes positions 0 to
        // mainEnd-1.
        if (mainEnd<MAX_ARRAY_SIZE) {
            data = new int[mainEnd+1];
            dataIo = null;
        } else {
            data = null;
            dataIo = IoArrayFactory.createIntArray(mainEnd+1).createSession();
        }
    }

    /**
     * Prefers the name of the higher-than-expected type, falls back to the lower one, and gives
     * "N/A" when neither is reported.
     */
    protected String getName() {
        if (higherThanExpected()!=null) {
            return higherThanExpected().getName();
        } else if (lowerThanExpected()!=null) {
            return lowerThanExpected().getName();
        }
        return "N/A";
    }

    @Override
    public long getSum() {
        return sum;
    }

    @Override
    public FrequencyDistribution getFrequencyDistribution() {
        // Built once and cached; a merging scan later replaces it with its own.
        if (fd!=null) {
            return fd;
        }
        // Building the distribution freezes intake, but only when the finder was still accepting
        // reads.
        if (state==State.ACCEPTING_READS) {
            state = State.CANT_EXCEPT_READS_ANYMORE;
        }
        fd = new FrequencyDistribution();
        if (data!=null) {
            // The array branch walks every slot, including index mainEnd.
            for (int i : data) {
                fd.add(i);
            }
        }
        else {
            // Small values are counted per value instead of added one by one; for example, ten
            // positions holding 3 become a single add(3, 10).
            int [] countBuffer = new int[MAX_FD_BUFFER_SIZE];
            for (int i=0;i<mainEnd;i++) {
                final int v = dataIo.get(i);
                if (v<MAX_FD_BUFFER_SIZE) {
                    countBuffer[v]++;
                }
                else {
                    fd.add(v);
                }
            }
            // Every bucket from 0 to 1023 is added, including buckets with a count of zero.
            for (int i=0;i<MAX_FD_BUFFER_SIZE;i++) {
                fd.add(i,countBuffer[i]);
            }
        }
        return fd;
    }

    @Override
    public double getAverage() {
        // Divides by the storage length, which is mainEnd+1; for example, a sum of 300 with
        // mainEnd 99 gives 3.0.
        int len = (data!=null) ? data.length : dataIo.length();
        return (len==0) ? Double.NaN : (double)sum/ (double) len;
    }

    @Override
    public void cleanup() {
        // Only IoArray storage needs releasing; the int array has nothing to clean up.
        if (dataIo!=null) {
            dataIo.getIoArray().cleanup();
        }
    }

    protected final void addData(int mainPos, int value) {
        // Positions outside 0 to mainEnd-1 are ignored and do not change sum.
        if (0<=mainPos && mainPos<mainEnd) {
            if (data!=null) {
                data[mainPos]+=value;
            }
            else {
                dataIo.add(mainPos, value);
            }
            sum+=value;
        }
    }

    @Override
    public int getValue(int mainPos) {
        return (data!=null) ? data[mainPos] : dataIo.get(mainPos);
    }

    @Override
    public int getCountUsed() {
        return countUsed;
    }

    /**
     * Clamps the half-open range to 0 to mainEnd; for example, start -5, end 3 and value 1 add 1
     * to positions 0, 1 and 2, and 3 to sum.
     */
    protected final void addData(int start, int end, int value) {
        final int startPos = Math.max(start, 0);
        final int endPos = Math.min(end, mainEnd);
        if (data!=null) {
            for (int x=startPos;x<endPos;x++) {
                data[x]+=value;
            }
        }
        else {
            for (int x=startPos;x<endPos;x++) {
                dataIo.add(x, value);
            }
        }
        sum+=(endPos-startPos)*value;
    }

    /**
     * Adds 1 over each child alignment's main range, end exclusive, so the stored value becomes
     * per-position coverage by aligned blocks.
     */
    protected void addMatchData(ScatteredLocalAlignment match) {
        for (int i=0;i<match.getChildLocalAlignmentCount();i++) {
            BasicLocalAlignment bla = match.getChildLocalAlignment(i);
            int start = bla.getMainStartPosition();
            int end = bla.getMainEndPosition();
            addData(start, end, 1);
        }
    }

    @Override
    public void setCutoff(CutOffCalculator cutOffCalculator) {
        // Cutoffs can be set only once; a second call throws whichever estimate state was reached.
        if (state == State.ESTIMATED || state ==State.COULD_NOT_ESTIMATE) {
            throw new IllegalStateException("Parameters already estimated");
        }
        cutoffs = cutOffCalculator;
        // The calculator's success flag alone decides whether scanning is possible later.
        state = (cutoffs.isSucces()) ? State.ESTIMATED : State.COULD_NOT_ESTIMATE;
    }

    @Override
    public CutOffCalculator getCutOffCalculator() {
        return cutoffs;
    }

    @Override
    public void findAbberantRegions(Activity activity, MatchListSession matches, SignatureList.Builder buffer) throws InterruptedException {
        if (state == State.ACCEPTING_READS) {
            throw new IllegalStateException("calculate cutoffs first");
        }
        if (lowerThanExpected() == null && higherThanExpected() == null || state == State.COULD_NOT_ESTIMATE) {
            return;
        }
        // cleanup runs after the scan, releasing IoArray storage when it is in use.
        findAbberantRegionNoMerging(activity, matches, buffer);
        cleanup();
    }

    void findAbberantRegionNoMerging(Activity activity, MatchListSession matches, SignatureList.Builder buffer) throws InterruptedException {
        final boolean reportLower = lowerThanExpected() != null;
        final boolean reportHigher = higherThanExpected() != null;
        // Starts at position 1, so position 0 is never reported; each qualifying position becomes
        // its own one-position signature, with its raw value as the mean.
        for (int i=1;i<mainEnd;i++) {
            final int v = getValue(i);
            DoubleInt cutoff = cutoffs.getCutOff(i);
            // low coverage
            if (reportLower && v<cutoff.n1) {
                final double pValue = cutoffs.getPValue(v, i);
                SignatureRaw s = SignatureUtil.createRawSignature(i, i, pValue, v, lowerThanExpected());
                // A null from postProcessing drops that signature.
                Signature signature = postProcessing(s, matches);
                if (signature!=null) {
                    buffer.consume(signature);
                }
            }

            // high coverage
            if (reportHigher && v>cutoff.n2) {
                final double pValue = cutoffs.getPValue(v, i);
                SignatureRaw s = SignatureUtil.createRawSignature(i, i, pValue, v, higherThanExpected());
                Signature signature = postProcessing(s, matches);
                if (signature!=null) {
                    buffer.consume(signature);
                }
            }

            if ((i & 1023) ==0 ) {
                activity.checkStop();
                activity.setProgress((double)i/mainEnd);
            }
        }
    }

    /**
     * Default hook returns the raw signature unchanged; subclasses may return another signature or
     * null to discard it.
     */
    protected Signature postProcessing(SignatureRaw signature, MatchListSession matches) {
        return signature;
    }

    @Override
    public String toString() {
        return "SignatureFinder [state=" + state + ", mainEnd=" + mainEnd + ", cutoffs=" + cutoffs + ", fd=" + fd + ", name=" + getName() + ", count="
               + count + ", countUsed=" + countUsed +   "]";
    }

    @Override
    public void addMatch(ScatteredLocalAlignment match) {
        // count includes every offered match; countUsed only those accepted by addMatchInner, and
        // the binomial calculator fails when countUsed is zero.
        count++;
        if (addMatchInner(match)) {
            countUsed++;
        }
    }

    /**
     * Adds the data of the match; returns true if the match was used.
     */
    public abstract boolean addMatchInner(ScatteredLocalAlignment match);

}
