/*
 * Draws a fixed number of random, equal-length windows over a sequence of a given length and
 * returns them through an iterator. The static factories differ only in where the length comes
 * from (a match list's main sequence or a list's size) and in the seed. The unseeded ones use the
 * current time as the seed, so their windows change from run to run. The windows are generated and
 * sorted once, when the provider is built.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public abstract class WindowProvider {
    public abstract Iterator<DoubleInt> getWindows();
    public abstract int expectedNumberofWindows();
    public static WindowProvider createRandomWindowProvider(MatchList matchList, int windowsSize, int windows) {
        return createRandomWindowProvider(matchList.getMainSequenceLength(), windowsSize, windows, System.currentTimeMillis());
    }
    public static WindowProvider createRandomWindowProvider(List<?> list,int windowsSize, int windows) {
        return createRandomWindowProvider(list.size(), windowsSize, windows, System.currentTimeMillis());
    }
    public static WindowProvider createRandomWindowProvider(List<?> list,int windowsSize, int windows, long seed) {
        return createRandomWindowProvider(list.size(), windowsSize, windows, seed);
    }
    /**
     * Precondition: size must be greater than windowsSize, because Random.nextInt throws
     * IllegalArgumentException for a bound of zero or less. Starts fall in [0, size -
     * windowsSize), so with size 1000 and windowsSize 100 the starts are 0..899 and the ends are
     * 100..999. Windows are drawn independently, so they may repeat.
     */
    public static WindowProvider createRandomWindowProvider(int size,int windowsSize, int windows, long seed) {
        final List<DoubleInt> list = CreateList.of();
        int max = size - windowsSize;
        Random random = new Random(seed);
        for(int i = 0 ; i < windows ; i++) {
            int mainStart = random.nextInt(max);
            int mainEnd = mainStart + windowsSize;
            list.add(new DoubleInt(mainStart, mainEnd));
        }
        //Sort them in reversed matchPosition order.
        Collections.sort(list, new Comparator<DoubleInt>(){

            // Sorts descending by start, and by end for equal starts, giving an order such as
            // (500,600), (200,400), (200,300).
            @Override
            public int compare(DoubleInt o1, DoubleInt o2) {
                if(o1.n1 == o2.n1) {
                    return o2.n2 - o1.n2;
                }
                return o2.n1 - o1.n1;
            }});
        return new WindowProvider() {

            @Override
            public Iterator<DoubleInt> getWindows() {
                // Every call starts a new iterator over the same sorted list, so the windows can
                // be walked more than once.
                return list.iterator();
            }

            @Override
            public int expectedNumberofWindows() {
                return list.size();
            }
        };
    }
}
