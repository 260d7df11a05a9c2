package com.zalvevio.api.clc.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Comparator used to sort a list of distinct lists (a list created on call of the distinct-method of java.util.stream tools)
 * according to a list or several lists with the intent that the input distinct list is found as a sublist in the list to be sorted.
 * 
 * This comparator accepts multiple lists. Two entries are ordered by their positions in every list that contains both of them; if all
 * these lists agree on the order, that order is used.
 * 
 * If a unique order cannot be logically deduced, the two entries will be sorted according to their type's comparator.
 */
public class SortDistinctComparator<T extends Comparable<T>> implements Comparator<T> {

    private final List<List<T>> lists;

    public SortDistinctComparator(List<List<T>> lists) {
        this.lists = lists;
    }

    public static <T extends Comparable<T>> List<T> distinctSorted(List<List<T>> lists) {
        return new SortDistinctComparator<T>(lists).distinctSorted();
    }
    
    /**
     * @return gives back a new list with the distinct filtered values sorted according to this comparator
     */
    public List<T> distinctSorted() {
        // Flattens all lists, keeps the first occurrence of each equal entry, then sorts with this
        // comparator.
        return lists.stream().flatMap(Collection::stream).distinct().sorted(this).collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("checkstyle:MagicNumber")
    public int compare(T o1, T o2) {
        Set<Integer> set = new HashSet<>();
        Integer first = null;
        Integer second = null;

        int listNum = 0;
        for ( List<T> list : lists ) {

            int i1 = list.indexOf(o1);
            int i2 = list.indexOf(o2);
            // Only lists holding both entries vote; each vote is -1, 0 or 1 from their positions
            // in that list.
            if ( i1 >= 0 && i2 >= 0 ) {
                set.add(Integer.compare(i1, i2));
            }
            if ( i1 >= 0 && first == null ) {
                first = listNum;
            }
            if ( i2 >= 0 && second == null ) {
                second = listNum;
            }
            listNum++;
        }

        // One distinct vote means every shared list agrees. No shared list, or votes that differ,
        // fall back to natural order; e.g. lists [a,b] and [b,a] vote {-1,1}, so compareTo
        // decides.
        if ( set.size() == 1 ) {
            return set.iterator().next();
        } else {
            return o1.compareTo(o2);
        }
    }

}
