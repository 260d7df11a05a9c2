/*
 * Orders symbol-count entries from highest to lowest count by subtracting their values, so
 * getInsertionDescription lists the most frequent inserted sequences first.
 */
package com.zalvevio.plugins.editors.graphics;

import java.util.Comparator;
import java.util.Map;

class CountDescendingComparator implements Comparator<Map.Entry<BlockLayoutHelper.SymbolKey, Integer>>
{
   final BlockLayoutHelper helper;

   CountDescendingComparator(final BlockLayoutHelper blockLayoutHelper)
   {
      this.helper = blockLayoutHelper;
   }

   @Override
   public int compare(final java.util.Map.Entry<BlockLayoutHelper.SymbolKey, Integer> o1, final java.util.Map.Entry<BlockLayoutHelper.SymbolKey, Integer> o2)
   {
      return o2.getValue() - o1.getValue();
   }

}
