/*
 * Splits the units of one clonotype being absorbed among several absorbing clonotypes, in
 * proportion to each absorbent's count. The absorbee's indices 0 to count-1 are shuffled with a
 * fixed seed, then handed out in consecutive slices through the AbsorbConsumer callback, so each
 * index goes to exactly one absorbent.
 */
package com.zalvevio.api.genomics.base.immune.merge;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.function.ToIntFunction;

import org.apache.commons.lang3.ArrayUtils;

public class AbsorbDistributor {
  
  public static <C> void distributeAbsorb(C absorbee,
                                          Collection<? extends C> absorbents,
                                          ToIntFunction<C> countFunction,
                                          AbsorbConsumer<C> absorbConsumer) {
    // Same-type form that uses one count function for both the absorbee and the absorbents.
    distributeAbsorb(absorbee, absorbents, countFunction, countFunction, absorbConsumer);
  }
  
  public static <S,T> void distributeAbsorb(S absorbee,
                                            Collection<? extends T> absorbents,
                                            ToIntFunction<S> absorbeeCountFunction,
                                            ToIntFunction<T> absorbentCountFunction,
                                            AbsorbConsumer<T> absorbConsumer) {
    
    // The absorbent collection is iterated twice, first for this total and again for the slices,
    // so both passes need the same order.
    int totalAbsorbentCount = 0;
    for (T absorbent : absorbents) {
      int count = absorbentCountFunction.applyAsInt(absorbent);
      totalAbsorbentCount += count;
    }
    
    int absorbeeCount = absorbeeCountFunction.applyAsInt(absorbee);
    // A negative count makes this array creation throw; a count of zero gives nothing to hand out,
    // so no slice is positive and the consumer is never called.
    int[] indices = new int[absorbeeCount];
    for (int i = 0; i < absorbeeCount; i++) {
      indices[i] = i;
    }
    // Seeded by the count so the same input always gives the same distribution
    ArrayUtils.shuffle(indices, new Random(absorbeeCount));
    
    // Each absorbent gets a share of the absorbee's indices proportional to its own count
    int distributedCount = 0;
    int cumAbsorbentCount = 0;
    for (T absorbent : absorbents) {
      int count = absorbentCountFunction.applyAsInt(absorbent);
      cumAbsorbentCount += count;
      
      // The slice end is the cumulative share of the absorbee count, so rounding never loses an
      // index. Example: absorbee count 10, absorbent counts 1, 2, 2 (total 5) give ends 2, 6, 10
      // and slices of 2, 4 and 4. The product is taken in long to avoid int overflow. With
      // absorbents present, a total of zero makes this division throw ArithmeticException.
      int toAdd = (int)((((long)cumAbsorbentCount*absorbeeCount)/totalAbsorbentCount)-distributedCount);
      // An absorbent whose share rounds down to nothing is skipped and gets no callback.
      if (toAdd > 0) {
        // Sorted so the consumer receives each slice in ascending order despite the shuffle.
        int[] indicesForAbsorbent = Arrays.copyOfRange(indices, distributedCount, distributedCount+toAdd);
        Arrays.sort(indicesForAbsorbent);
        absorbConsumer.consumeAbsorbee(absorbent, indicesForAbsorbent);
        distributedCount += toAdd;
      }
    }
  }
  
  /**
   * Receives one absorbent together with the sorted absorbee indices assigned to it.
   */
  public interface AbsorbConsumer<C> {
    void consumeAbsorbee(C absorbent, int[] absorbedIndices);
  }
}
