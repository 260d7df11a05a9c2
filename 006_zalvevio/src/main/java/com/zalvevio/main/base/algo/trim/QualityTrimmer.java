/*
 * Trims a sequence by quality: TrimQualityTools.trim gets the confidence values, the limit and the
 * reverse flag, and its pair narrows the full range. A sequence without quality scores yields
 * null.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.free.datatypes.ClcPair;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.TrimQualityTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

public class QualityTrimmer implements Trimmer
{
	private double limit = 0.05;

	public QualityTrimmer(double limit)
	{
		this.limit = limit;
	}

	public DoubleInt trim(Sequence seq)
	{
		QualityScores qs = TraceDataTools.getQualityScores(seq);

		if (qs == null)
		{
			return null;
		}

        int start  = 0;
        int end = seq.getLength();
        
        ClcPair p = TrimQualityTools.trim(qs.getConfidence(), limit, qs.isReverse());
        
        int s = p.firstInt;
        int e = p.secondInt;
        if (s > start) { start = s; }
        if (e != -1 && e < end) { end = e; }
        
        // Both values -1 means nothing is kept, giving (0, 0); a -1 end alone keeps the sequence
        // length.
        if (s==-1 && e==-1) return new DoubleInt(0,0);
        return new DoubleInt(start,end);
    }
}
