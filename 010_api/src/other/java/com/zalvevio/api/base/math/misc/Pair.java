package com.zalvevio.api.base.math.misc;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.PairValue;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A generic class for pairs of objects.
 */
@SuppressWarnings("serial")
public final class Pair<L, R> implements Replaceable {

    /**
     * @return A new Pair with the given left and right elements.
     */
    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<L, R>(left, right);
    }

    /**
     * Make an iterator of Pair-instances from an iterator of left items and an iterator of right items. The remove-operation
     * is supported whenever remove is both supported on leftItems and rightItems.
     */
    public static <L, R> Iterator<Pair<L, R>> iteratorOfPairs(final Iterator<L> leftItems, final Iterator<R> rightItems) {
        return new Iterator<Pair<L, R>>() {
            @Override
            public boolean hasNext() {
                return leftItems.hasNext() && rightItems.hasNext();
            }

            @Override
            public Pair<L, R> next() {
                return Pair.of(leftItems.next(), rightItems.next());
            }

            @Override
            public void remove() {
                leftItems.remove();
                rightItems.remove();
            }
        };
    }

    public static <K, L, R> Map<K, L> createLeftMap(final Map<K, Pair<L, R>> mapToPairs) {
        return MappedCollections.createMap(mapToPairs.keySet(), new Mapper<K, L>() {
            @Override
            public L getMappingOf(K key) {
                return mapToPairs.get(key).left;
            }
        });
    }

    public static <K, L, R> Map<K, R> createRightMap(final Map<K, Pair<L, R>> mapToPairs) {
        return MappedCollections.createMap(mapToPairs.keySet(), new Mapper<K, R>() {
            @Override
            public R getMappingOf(K key) {
                return mapToPairs.get(key).right;
            }
        });
    }

    /**
     * MappedCollections.oneWayMappedCollection is used to make a Collection of lefts out of a collection of pairs.
     *
     * @return A Collection of the left elements of the pairs in pairCollection.
     */
    public static <L, R> Collection<L> getLeftCollection(final Collection<Pair<L, R>> pairCollection) {
        return MappedCollections.oneWayMappedCollection(pairCollection, new Mapper<Pair<L, R>, L>() {
            @Override
            public L getMappingOf(Pair<L, R> item) {
                return item.left;
            }
        });
    }

    /**
     * MappedCollections.oneWayMappedCollection is used to make a Collection of rights out of a collection of pairs.
     *
     * @return A Collection of the right elements of the pairs in pairCollection.
     */
    public static <L, R> Collection<R> getRightCollection(final Collection<Pair<L, R>> pairCollection) {
        return MappedCollections.oneWayMappedCollection(pairCollection, new Mapper<Pair<L, R>, R>() {
            @Override
            public R getMappingOf(Pair<L, R> item) {
                return item.right;
            }
        });
    }

    public static <L, R> List<L> getLeftList(final List<Pair<L, R>> pairList) {
        return MappedCollections.oneWayMappedList(pairList, new Mapper<Pair<L, R>, L>() {
            @Override
            public L getMappingOf(Pair<L, R> item) {
                return item.left;
            }
        });
    }

    public static <L, R> List<R> getRightList(final List<Pair<L, R>> pairList) {
        return MappedCollections.oneWayMappedList(pairList, new Mapper<Pair<L, R>, R>() {
            @Override
            public R getMappingOf(Pair<L, R> item) {
                return item.right;
            }
        });
    }

    public static <L, R> Pair<List<L>, List<R>> getPairOfLists(final List<Pair<L, R>> pairList) {
        return Pair.of(getLeftList(pairList), getRightList(pairList));
    }

    /**
     * @param <L> - the left element of the Pair must implement Comparable using the same L.
     * @return a Comparator on pairs of elements of the given type.
     */
    public static <L extends Comparable<? super L>, R> Comparator<Pair<L, R>> leftComparator() {
        return new Comparator<Pair<L, R>>() {
            @Override
            public int compare(Pair<L, R> o1, Pair<L, R> o2) {
                return o1.left.compareTo(o2.left);
            }
        };
    }

    /**
     * @param <R> - the right element of the Pair must implement Comparable using the same R.
     * @return a Comparator on pairs of elements of the given type.
     */
    public static <L, R extends Comparable<? super R>> Comparator<Pair<L, R>> rightComparator() {
        return new Comparator<Pair<L, R>>() {
            @Override
            public int compare(Pair<L, R> o1, Pair<L, R> o2) {
                return o1.right.compareTo(o2.right);
            }
        };
    }

    private L left;
    private R right;

    // Encoded string constants, decoded once at class load.
    private static final String[] STRINGS = {decode(""), decode("")};

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Simple constructor for pair of elements.
     */
    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public Pair() {
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }

    @Override
    public String toString() {
        return STRINGS[1] + left + STRINGS[0] + right;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Pair)) {
            return false;
        }

        @SuppressWarnings("rawtypes")
        final Pair p = (Pair) o;

        return
                (left == null ? p.left == null : left.equals(p.left)) &&
                        (right == null ? p.right == null : right.equals(p.right));
    }

    @Override
    public int hashCode() {
        int hash = 19;

        return 31 * (31 * hash + (left == null ? 0 : left.hashCode())) + (right == null ? 0 : right.hashCode());
    }

    // required by Replaceable.
    @Override
    public Object writeReplace() throws ObjectStreamException {
        final PairValue result = new PairValue();

        result.left = left;
        result.right = right;

        return result;
    }

    // required by Replaceable.
    @Override
    @SuppressWarnings("unchecked")
    public void restoreState(Object state) throws ObjectStreamException {
        final PairValue stateObject = (PairValue) state;

        left = (L) stateObject.left;
        right = (R) stateObject.right;
    }
}
