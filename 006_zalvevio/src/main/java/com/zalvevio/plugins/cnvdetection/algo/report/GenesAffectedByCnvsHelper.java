/*
 * Keeps two running counts, genes hit by deletions and genes hit by amplifications, in atomic
 * integers so that several threads can increment them at once while readers see the current
 * totals.
 */
package com.zalvevio.plugins.cnvdetection.algo.report;

import java.util.concurrent.atomic.AtomicInteger;

public class GenesAffectedByCnvsHelper {
  
  /**
   * Both counters start at zero, and each add call raises its counter by exactly one.
   */
  private final AtomicInteger genesAffectedByDeletions = new AtomicInteger();
  private final AtomicInteger genesAffectedByAmplifications = new AtomicInteger();
  
  public void addGeneAffectedByDeletion() {
    genesAffectedByDeletions.incrementAndGet();
  }
  
  
  public void addGeneAffectedByAmplification() {
    genesAffectedByAmplifications.incrementAndGet();
  }
  
  public int genesAffectedByDeletions() {
    return genesAffectedByDeletions.get();
  }
  
  
  public int genesAffectedByAmplifications() {
    return genesAffectedByAmplifications.get();
  }
  
  
}
