package com.zalvevio.base.algo;

import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;

import java.util.List;

//--------------------------------------------------------------------------------------------
// A callback for skipped lines and detected ranges.
//--------------------------------------------------------------------------------------------

public interface LineCallback
//--------------------------------------------------------------------------------------------
{

	/**
	 * Called when a line is skipped
	 *
	 * @param entry an object describing the problem and the line
	 */
	void onSkippedLine(FormatReaderSkippedEntry entry);
	
	 /**
	   * Called when a range is detected
	   *
	   * @param name chromosome name
	   * @param scores position and value for range
	   * @param start start
	   * @param end   end
	   */
	  void handleRange(String name, List<ScoredPosition> scores, int start, int end) throws ChromosomeRangeViolationException;


	}
