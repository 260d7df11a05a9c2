/*
 * Detects, for one chromosome, when the same read yields the same unaligned end more than once.
 * Results are keyed by their read's match-list index. The first result for a read is stored under
 * a new break-point index. Later results are compared by annotation and, on a match, linked to the
 * stored result through markAlreadyExtracted. The begin and end entry points differ only in the
 * annotation prefix.
 */
package com.zalvevio.genomics.base.algo.fusion.ue;

import com.zalvevio.api.base.util.CreateList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AlreadyExtractedHandlerForOneChr
{
	private static final String CUT_BEGIN = "CUT_BEGIN";
	private static final String CUT_END = "CUT_END";
	private final Map<Integer, ExtractUnalignedEndResult> alreadyExtractedMap = new HashMap<>();
	private final Map<Integer, List<ExtractedStatus>> matchListIndexToExtractedStatus = new HashMap<>();

	public void checkForAlreadyExtractedInBeginning(ExtractUnalignedEndResult extractUnalignedEndResult,
													boolean isFirstPass)
	{
		markExtractedOrRecordIfAlreadyDone(CUT_BEGIN, extractUnalignedEndResult, isFirstPass);
	}

	public void checkForAlreadyExtractedInEnd(ExtractUnalignedEndResult extractUnalignedEndResult, boolean isFirstPass)
	{
		markExtractedOrRecordIfAlreadyDone(CUT_END, extractUnalignedEndResult, isFirstPass);
	}

	private void markExtractedOrRecordIfAlreadyDone(String annotationPrefix,
													ExtractUnalignedEndResult extractUnalignedEndResult, boolean isFirstPass)
	{
		int matchListIndex = extractUnalignedEndResult.getMatchListIndex();
		UnalignedEndAsserts.assertOneBreakPointWhenOverlappingTranscripts();
		ExtractedStatus extractedStatus = new ExtractedStatus();
		// The precise annotation adds the base break point position and is compared on the first
		// pass. On other passes only the coarse prefix is compared, so any earlier cut on the same
		// side counts as a match.
		extractedStatus.annotationPrecise = annotationPrefix + "-" + extractUnalignedEndResult.getBaseBreakPointPosition();
		extractedStatus.annotationCoarse = annotationPrefix;
		boolean isNewRead;
		List<ExtractedStatus> foundAnnotations = matchListIndexToExtractedStatus.get(matchListIndex);
		isNewRead = (foundAnnotations == null);
		if (!isNewRead)
		{
			boolean isSeenBefore = false;
			int indexOfBreakPoint = -1;
			for (ExtractedStatus foundAnnotation : foundAnnotations)
			{
				boolean isSameAnnotation = isFirstPass ?
						extractedStatus.annotationPrecise.equals(foundAnnotation.annotationPrecise) :
						extractedStatus.annotationCoarse.equals(foundAnnotation.annotationCoarse);
				// Every annotation of a read carries the same break-point index, so taking it from
				// the last one visited still points at the read's first stored result.
				indexOfBreakPoint = foundAnnotation.indexOfBreakPoint;
				if (isSameAnnotation)
				{
					isSeenBefore = true;
					break;
				}
			}
			if (!isSeenBefore)
			{
				extractedStatus.indexOfBreakPoint = indexOfBreakPoint;
				foundAnnotations.add(extractedStatus);
			}
			else
			{
				// The lookup returns the read's first stored result, not necessarily the one whose
				// annotation matched.
				ExtractUnalignedEndResult existingResult = alreadyExtractedMap.get(indexOfBreakPoint);
				extractUnalignedEndResult.markAlreadyExtracted(existingResult);
			}
		}
		else
		{
			// New indices equal the current map size and entries are never removed, so they run 0,
			// 1, 2 and so on without gaps.
			int newIndex = alreadyExtractedMap.size();
			extractedStatus.indexOfBreakPoint = newIndex;
			matchListIndexToExtractedStatus.put(matchListIndex, CreateList.of(extractedStatus));
			alreadyExtractedMap.put(newIndex, extractUnalignedEndResult);
		}
	}

	private static class ExtractedStatus
	{
		String annotationPrecise;
		String annotationCoarse;
		int indexOfBreakPoint = -1;
	}
}
