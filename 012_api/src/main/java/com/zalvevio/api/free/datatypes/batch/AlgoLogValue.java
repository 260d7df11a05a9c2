package com.zalvevio.api.free.datatypes.batch;

import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.Serializable;
import java.util.List;

/**
 * Saved state of an AlgoLog: entries and dates at matching indexes, filled with copies by
 * AlgoLog.writeReplace.
 */
public class AlgoLogValue extends CLCObjectImplValue implements Serializable {

	private static final long serialVersionUID = 44L;
	/**
	    * List of log entries.
	    * @serial
	    */
  public List<?> logEntries;
  /**
   * List of dates.
   * @serial
   */
  public List<?> dates;

}
