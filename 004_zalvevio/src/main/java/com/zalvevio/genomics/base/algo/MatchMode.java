/*
 * Two match modes, each printing its display label through toString.
 */
package com.zalvevio.genomics.base.algo;

public enum MatchMode {

  ALL("Match all"),
  ANY("Match any");

  MatchMode(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

  private String label;
};
