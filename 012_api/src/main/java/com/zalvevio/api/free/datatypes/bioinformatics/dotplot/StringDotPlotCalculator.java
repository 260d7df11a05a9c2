/*
 * Scores character pairs for a moving-average string dot plot by identity, and the constructor
 * passes every argument unchanged to the superclass.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

public final class StringDotPlotCalculator extends MovingAverageStringDotPlotCalculator
{
		
		public StringDotPlotCalculator(String horizontalString, String verticalString, int windowLength,
				String horizontalName, String verticalName)
		{
			super(horizontalString, verticalString, windowLength, horizontalName, verticalName);
		}


		public int getScore(char i, char j)
	    {
	        // The comparison is case-sensitive, so 'A' against 'a' scores 0.
	        if(i==j)
	            return 1;
	        else
	            return 0; 
	    }
	
}
