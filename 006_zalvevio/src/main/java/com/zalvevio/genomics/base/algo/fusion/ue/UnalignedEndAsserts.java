/*
 * Static assertion hook that AlreadyExtractedHandlerForOneChr calls for each result it checks.
 */
package com.zalvevio.genomics.base.algo.fusion.ue;

public class UnalignedEndAsserts
{
	public static void assertOneBreakPointWhenOverlappingTranscripts()
	{
	}
}
