/*
 * Orders analyses by ascending getStart, either counting or skipping leading unaligned symbols, as
 * fixed when the comparator is built.
 */
package com.zalvevio.plugins.editors.graphics;

import java.util.Comparator;

final class MatchStartComparator implements Comparator<MatchRenderingAnalysis> {
   final boolean includeUnaligned;


   MatchStartComparator(boolean includeUnaligned) {

      this.includeUnaligned = includeUnaligned;
   }

   @Override
   public int compare(MatchRenderingAnalysis a, MatchRenderingAnalysis b) {
      return a.getStart(includeUnaligned) - b.getStart(includeUnaligned);
   }
}
