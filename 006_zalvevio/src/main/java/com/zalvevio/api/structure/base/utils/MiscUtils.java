package com.zalvevio.api.structure.base.utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

import javax.swing.JPopupMenu;
import javax.swing.Timer;

public final class MiscUtils {
    private MiscUtils() {
        // Instantiation fails when assertions are enabled.
        assert false;
    }

    /**
     * Show popup over a component
     *
     * @param pp        the popup
     * @param invoker   the invoking component
     */
    public static void showPopupMenuOver(JPopupMenu pp, Component invoker) {
        // pack sets the size that getHeight reads below.
        pp.pack();
        // Show at the invoker's origin first, then move it above the invoker
        pp.show(invoker, 0, 0);
        pp.show(invoker, 0, -pp.getHeight());
        // Repaint the popup once shortly after it is shown
        Timer t = new Timer(100, e -> pp.repaint());
        t.setRepeats(false);
        t.start();
    }


    /**
     * Join a list of objects with a given separator
     *
     * @param list      the objects
     * @param separator the separator
     * @return the String where each object is joined by separator
     */
    public static <T> String join(List<T> list, String separator) {
        // An empty list gives "". The separator depends on the text so far, so leading empty
        // strings get none: ["", "a"] with "," gives "a".
        StringBuilder sb = new StringBuilder();
        for (T t : list) {
            if (sb.length() != 0) {
                sb.append(separator);
            }
            sb.append(t.toString());
        }
        return sb.toString();
    }

    /**
     * Clamp values at min and max value.
     *
     * @param v         the value
     * @param from      minimum value
     * @param to        maximum value
     * @return v limited to the range from - to
     */
    public static double clamp(double v, double from, double to) {
        // If from > to, values below from return from and all others return to: clamp(5, 10, 0) is
        // 10. NaN passes through.
        if (v < from) {
            return from;
        }
        if (v > to) {
            return to;
        }
        return v;
    }

    /**
     * Return 0 for time < 0. The interval 0 - endFadeIn is a linear transition between 0 and 1,
     * 1 is returned between endFadeIn and beginFadeOut,
     * the interval beginFadeOut - endFadeOut is a linear transition between 1 and 0,
     * and 0 is returned from endFadeOut on.
     * @param time the time
     * @param endFadeIn the point of time where fade in ends
     * @param beginFadeOut the point of time where fade out begins
     * @param endFadeOut the point of time where fade out ends
     * @return either 0,1 or some fraction.
     */
    public static double fadeInOut(double time, double endFadeIn, double beginFadeOut, double endFadeOut) {
        // With endFadeIn 1, beginFadeOut 3, endFadeOut 4, time 3.5 gives 0.5. endFadeIn 0 skips
        // the fade-in without dividing by it.
        if (time < 0) {
            return 0;
        }
        if (time < endFadeIn) {
            return time / endFadeIn;
        }
        if (time < beginFadeOut) {
            return 1;
        }
        if (time < endFadeOut) {
            return 1 - (time - beginFadeOut) / (endFadeOut - beginFadeOut);
        }
        return 0;

    }

    /**
     * Clamp values at min and max value.
     *
     * @param v         the value
     * @param from      minimum value
     * @param to        maximum value
     * @return v limited to the range from - to
     */
    public static int clamp(int v, int from, int to) {
        if (v < from) {
            return from;
        }
        if (v > to) {
            return to;
        }
        return v;
    }

    public static double mix(double before, double after, double frac) {
        // frac is not clamped: mix(0, 10, 1.5) is 15.
        return before * (1.0 - frac) + after * frac;
    }

    /**
     * function is called once per element; the list is sorted ascending in place, must support
     * set, and keeps equal keys in their original order.
     */
    public static <T> void sortList(List<T> list, ToDoubleFunction<T> function) {
        // compute the sorting values by calling the function first
        List<SorterHelper<T>> sh = new ArrayList<>(list.size());
        for (T obj : list) {
            double depth = function.applyAsDouble(obj);
            sh.add(new SorterHelper<T>(obj, depth));
        }
        // now sort
        Collections.sort(sh);
        // and set the sorted objects back to the original list
        for (int i = 0; i < list.size(); i++) {
            list.set(i, sh.get(i).object);
        }
    }

    private static class SorterHelper<T> implements Comparable<SorterHelper<T>> {
        private T object;
        private double sortingValue;

        public SorterHelper(T obj, double val) {
            object = obj;
            sortingValue = val;
        }

        @Override
        public int compareTo(SorterHelper<T> other) {
            // NaN keys sort after all others.
            return Double.compare(sortingValue, other.sortingValue);
        }
    }

}
