package com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores;

import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataReaderTools;

public class TrimQualityTools {


    /**
     * Returns the [start, end) of the best interval, or (-1, -1) when no interval has a positive
     * sum, for example when every base's error probability is at or above cutoff. With isReverse
     * set, the interval is mirrored.
     */
    public static ClcPair trim(byte[] qualityScores, double cutoff, boolean isReverse) {
        // Finds the interval with the highest running sum of
        // xk = K - f(ak), with K = cutoff and f(ak) = error probability.
        // The running sum is reset to 0 whenever it becomes negative.

        // the best interval as we read along the array :
        int bs, be;
        bs = be = 0;
        // current temporaries
        int fe, fs;
        fe = fs = 0;
        // did not start new interval
        boolean fempty = false;
        int trimStart = -1,trimEnd = -1;
        // the running sum and the best sum found so far
        double f, b;
        f = b = 0;
        fempty = true;
        // iterate
        for(int i = 0;i<qualityScores.length;i++) {


            // A base adds to the sum only when its error probability is below cutoff.
            double xk1 = (cutoff-TraceDataReaderTools.toProbability(qualityScores[i]));
            f = f+xk1;
            fe = i;

            if(fempty)
                fs = i;
            fempty = false;
            if(f<0) {
                f = 0;
                fempty = true;
            }
            if(f>b) {
                b = f;
                bs = fs;
                be = fe;
            }


        }

        // Makes the end exclusive. For example, a best run over 3..7 gives (3,8), which mirrors to
        // (2,7) for length 10.
        be++;

        if(b>0) {
            if(isReverse) {
                int tmp = bs;
                int len = qualityScores.length;
                bs = len-be;
                be = len-tmp;
            }
            trimStart = bs;
            trimEnd = be;
        }

        return new ClcPair(trimStart, trimEnd);
    }

    public static ClcPair trim(byte[] qualityScores, boolean isReverse) {
        // The default cutoff is an error probability of 0.05.
        return trim(qualityScores, 0.05, isReverse);
    }

    public static ClcPair trim(byte[] qualityScores, int quality, boolean isReverse) {
        // The quality is converted to its error probability, which becomes the cutoff.
        return trim(qualityScores, TraceDataReaderTools.toProbability(quality), isReverse);
    }
}
