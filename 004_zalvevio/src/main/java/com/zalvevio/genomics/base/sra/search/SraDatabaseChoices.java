/*
 * Names the SRA database for searches and turns field/value pairs into a single query string.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.DatabaseChoice;

import java.util.List;

public final class SraDatabaseChoices {

  private SraDatabaseChoices() {
  }

  public static final DatabaseChoice sraDatabase = new DatabaseChoice("SRA", "sra");

  /**
   * Each pair is written as value[tag] followed by a space, so the result keeps a trailing space;
   * an empty list yields an empty string.
   */
  public static final String formatPairs(List<Pair<SearchField2, String>> ps) {
    StringBuilder sb = new StringBuilder();
    for (Pair<SearchField2, String> p : ps) {
      sb.append(p.right() + "[" + p.left().getTag() + "] ");
    }
    return sb.toString();
  }

}
