/*
 * Mutable holder for one audit record: a description, a date, a user name and a list of name/value
 * parameter pairs. The description and user name hold placeholder text until they are set.
 */
package com.zalvevio.api.base.util.audit;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AuditEntry {
  private String description = "<unknown description>"; //$NON-NLS-1$
  /**
   * Stays null until setDate is called.
   */
  private Date date;
  private String userName = "<unknown user>"; // Who //$NON-NLS-1$
  /**
   * Starts as the shared immutable empty list, which addParameter swaps out before the first add.
   */
  private List<Pair<String, String>> auditParameterList = Collections.emptyList();

  // @formatter:off
  public String getDescription() { return this.description; }
  public Date getDate() { return this.date; }
  public String getUserName() { return this.userName; }
  public List<Pair<String, String>> getParameterList() { return this.auditParameterList; }
  public void setDescription(final String description) { this.description = description; }
  public void setDate(final Date date) { this.date = date; }
  public void setUserName(final String userName) { this.userName = userName; }
  public void setParameterList(final List<Pair<String, String>> auditParameterList) { this.auditParameterList = auditParameterList; }
  // @formatter:on

  public void addParameter(final Pair<String, String> parameter) {
    // The test compares by equality, so any empty list passed to setParameterList is also
    // replaced, while a non-empty list is appended to directly and must support add.
    if (this.auditParameterList.equals(Collections.emptyList())) this.auditParameterList = new ArrayList<Pair<String, String>>();
    this.auditParameterList.add(parameter);
  }
}
