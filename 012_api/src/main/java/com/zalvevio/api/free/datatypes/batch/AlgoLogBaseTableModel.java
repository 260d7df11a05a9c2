/*
 * Presents an AlgoLog as a three-column table showing each entry's date, the time elapsed since
 * the first entry and the entry text. Row count and cell values are read from the log on every
 * call, so the table follows entries that are added later. Elapsed time is the difference between
 * second-truncated timestamps, wrapped in DurationWrapper, which prints as hours:minutes:seconds
 * and orders rows by duration.
 */
package com.zalvevio.api.free.datatypes.batch;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class AlgoLogBaseTableModel implements ClcTableModel {

  private final AlgoLog tabular;
  private String[] columnNames = new String[] {"Time","Elapsed time","Description"};

  public AlgoLogBaseTableModel(AlgoLog log) {
    this.tabular = log;
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public String getColumnName(int columnIndex) {
    return columnNames[columnIndex];
  }

  @Override
  public String getHeaderText() {
    return "Tool log";
  }

  @Override
  public int getRowCount() {
    return tabular.size();
  }

  @Override
  public Object getValueAt(int row, int col) {
    // Column 1 measures from row 0 to this row: first entry at 10:00:00.900 and row at
    // 10:01:05.200 give 0:01:05. Any column outside 0..2 yields null.
    switch(col) {
      case 0: return tabular.getDate(row);
      case 1: return getElapsedTime(0, row);
      case 2:
        String entry = tabular.getLogEntry(row);
        // Only text beginning with "<html>" is wrapped in HtmlString; all other text is returned
        // as a plain String.
        if (entry.startsWith("<html>")) {
          return new HtmlString(entry);
        }
        return entry;
    }
    return null;
  }

  /**
   * end is clamped to the last row, while start is used as given; both must name existing rows, so
   * an empty log makes getDate throw.
   */
  private DurationWrapper getElapsedTime(int start, int end) {
      if (end >= getRowCount()) {
        end = getRowCount()-1;
      }
      Date startTime = tabular.getDate(start);
      Date endTime = tabular.getDate(end);
      Duration dur = getElapsedTime(startTime, endTime);
      return new DurationWrapper(dur);
  }

  /**
   * Calculates the elapsed time between two points in time.
   * Truncates to seconds so the output is easier to read.
   * @param startTime Start time
   * @param endTime End time
   * @return The duration between the 2 points in time
   */
  private Duration getElapsedTime(Date startTime, Date endTime) {
    // Each instant is truncated before subtracting, not the difference afterwards: 10:00:00.900 to
    // 10:00:01.100 gives 1 second rather than 0.
    Instant start = startTime.toInstant().truncatedTo(ChronoUnit.SECONDS);
    Instant end = endTime.toInstant().truncatedTo(ChronoUnit.SECONDS);
    // The result is negative when endTime is earlier than startTime.
    Duration dur = Duration.between(start, end);
    return dur;
  }

  /**
   * Wrapper around Duration calculations, Used to get a nice HH:MM:SS string
   */
  public static class DurationWrapper implements Serializable, Comparable<DurationWrapper> {
    private static final long serialVersionUID = 1;
    private final Duration duration;
    public DurationWrapper(Duration duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
       // toHours is a total, not a part, so hours are not capped at 24: 26 h 3 min 4 s prints as
       // "26:03:04".
       return String.format("%d:%02d:%02d", duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart());
    }

    @Override
    public boolean equals(Object obj) {
      // equals and hashCode both delegate to Duration, which keeps them consistent with compareTo.
      if(obj instanceof DurationWrapper) {
          return this.duration.equals(((DurationWrapper)obj).duration);
      }
      return false;
    }

    @Override
    public int compareTo(DurationWrapper o) {
       return this.duration.compareTo(o.duration);
    }

    @Override
    public int hashCode() {
        return duration.hashCode();
    }
  }
}
