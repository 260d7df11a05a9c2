package com.zalvevio.api.base.math.permutation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.data.util.GeneralPermutationValue;
import com.zalvevio.data.util.IdentityPermutationValue;
import com.zalvevio.data.util.InsertPermutationValue;
import com.zalvevio.data.util.RemovePermutationValue;
import com.zalvevio.data.util.ReversePermutationValue;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Permutation utility methods
 * 
 */
public final class PermutationTools {

    /** Encoded message texts */
    private static final String[] messages = decode(new int[] {17, 17, 56, 90, 56}, "", "", "", "", "");

    /**
     * Private constructor
     */
    private PermutationTools() {
    }

    /**
     * Decodes the encoded message texts by xor with the repeating key.
     *
     * @param key the key
     * @param encoded the encoded texts
     * @return the decoded texts
     */
    private static String[] decode(int[] key, String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int n=0;n<encoded.length;n++) {
            char[] cs = encoded[n].toCharArray();
            for (int i=0;i<cs.length;i++)
                cs[i] = (char) (cs[i] ^ key[i % key.length]);
            decoded[n] = new String(cs).intern();
        }
        return decoded;
    }

    ////// Factory methods //////


    /**
     * Random permutation
     * @param rand  random number generator
     * @param n     number of elements
     * @return      random permutation
     */
    public static Permutation getRandomPermutation(Random rand, int n) {
        int[] id = new int[n];
        for (int i=0;i<n;i++) id[i]=i;
        for (int i=n;i>0;--i) {
            int j = rand.nextInt(i);
            int tmp = id[j];
            id[j] = id[i-1];
            id[i-1] = tmp;
        }
        return new GeneralPermutation(id);
    }

    /**
     * Identity permutation
     * @param n number of elements
     * @return identity permutation as specified
     */
    public static Permutation getIdentityPermutation(int n) {
        return new IdentityPermutation(n);
    }

    /**
     * Reverse permutation
     * @param n number of elements
     * @return reverse permutation as specified
     */
    public static Permutation getReversePermutation(int n) {
        return new ReversePermutation(n);
    }

    /**
     * Returns an IdentityPermutation or a GeneralPermutation as
     * appropriate.
     *
     * @param newId the new id
     * @return Permutation object with the specified behavior
     */
    public static Permutation getRearrangement(int[] newId) {
        for (int i=0;i<newId.length;i++)
            if (newId[i]!=i)
                return new GeneralPermutation(newId);

        // Every value is mapped to itself, i.e. identical permutation
        return new IdentityPermutation(newId.length);
    }

    /**
     * Returns an IdentityPermutation or a GeneralPermutation as
     * appropriate.
     *
     * @param newId the new ids
     * @param oldLength the old length
     * @return Permutation object with the specified behavior
     */
    public static Permutation getPermutation(int[] newId, int oldLength) {
        boolean sameLength = newId.length==oldLength;

        if (!sameLength)
            return new GeneralPermutation(newId,oldLength);
        for (int i=0;i<newId.length;i++)
            if (newId[i]!=i)
                return new GeneralPermutation(newId,oldLength);

        // Every value is mapped to itself, i.e. identical permutation
        return new IdentityPermutation(oldLength);
    }

    /**
     * Return an InsertPermutation with the specified
     * parameters.
     *
     * @param insertPos              the insert pos
     * @param insertCount            the insert count
     * @return Permutation object with the specified behavior
     */
    public static Permutation getInsertPermutation(int insertPos, int insertCount) {
        return new InsertPermutation(insertPos, insertCount);
    }

    /**
     * Return an RemovePermutation with the specified
     * parameters.
     *
     * @param removePos              the remove pos
     * @param removeCount            the remove count
     * @return Permutation object with the specified behavior
     */
    public static Permutation getRemovePermutation(int removePos, int removeCount) {
        return new RemovePermutation(removePos, removeCount);
    }

    ////// Generating permutation from sorting //////


    /**
     * test whether the argument is sorted in ascending order
     * @param c   list of values
     * @param <T> type of values, e.g. Double, String, MyClass
     * @return     true if c is sorted, false otherwise
     */
    public static <T extends Comparable<? super T>> boolean isSorted(List<T> c) {
        if (c.isEmpty())
            return true;
        Iterator<T> it = c.iterator();
        T prev = it.next();
        while (it.hasNext()) {
            T curr = it.next();
            if (prev.compareTo(curr)>0)
                return false;
            prev = curr;
        }
        return true;
    }

    /**
     * test whether the argument is sorted in ascending order by a comparator
     * @param c   list of values
     * @param cp   comparator of values
     * @param <T> type of values, e.g. Double, String, MyClass
     * @return     true if c is sorted, false otherwise
     */
    public static <T> boolean isSorted(List<T> c, Comparator<? super T> cp) {
        if (c.isEmpty())
            return true;
        Iterator<T> it = c.iterator();
        T prev = it.next();
        while (it.hasNext()) {
            T curr = it.next();
            if (cp.compare(prev,curr) > 0)
                return false;
            prev = curr;
        }
        return true;
    }

    /**
     * Returns the permutation as specified
     *
     * @param c List of values, e.g. column of data, row header of row data, tab list
     * @param <T> type of values, e.g. Double, String, MyClass
     * @return   permutation where c-sorted===this.apply(c)==true, this[i] is the index of the i:th smallest element from c
     */
    public static <T extends Comparable<? super T>> Permutation getSortingPermutation(List<T> c) {

        // If c.isSorted(), then return identity permutation instead of sorting
        if (isSorted(c))
            return new IdentityPermutation(c.size());

        List<T> sorted = new ArrayList<T>(c);
        Collections.sort(sorted);
        return getPermutation(c,sorted);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(double[] a) {
        Double[] da = new Double[a.length];
        for (int i=0;i<a.length;i++)
            da[i] = new Double(a[i]);
        return getSortingPermutation(da);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(float[] a) {
        Float[] fa = new Float[a.length];
        for (int i=0;i<a.length;i++)
            fa[i] = new Float(a[i]);
        return getSortingPermutation(fa);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(long[] a) {
        Long[] la = new Long[a.length];
        for (int i=0;i<a.length;i++)
            la[i] = new Long(a[i]);
        return getSortingPermutation(la);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(int[] a) {
        Float[] fa = new Float[a.length];
        for (int i=0;i<a.length;i++)
            fa[i] = new Float(a[i]); // yes, int to float
        return getSortingPermutation(fa);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(char[] a) {
        Character[] ca = new Character[a.length];
        for (int i=0;i<a.length;i++)
            ca[i] = new Character(a[i]);
        return getSortingPermutation(ca);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(short[] a) {
        Short[] sa = new Short[a.length];
        for (int i=0;i<a.length;i++)
            sa[i] = new Short(a[i]);
        return getSortingPermutation(sa);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(byte[] a) {
        Byte[] ba = new Byte[a.length];
        for (int i=0;i<a.length;i++) {
            ba[i] = new Byte(a[i]);
        }
        return getSortingPermutation(ba);
    }

    /**
     * Returns the permutation as specified
     *
     * @param a Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static Permutation getSortingPermutation(boolean[] a) {
        Boolean[] ba = new Boolean[a.length];
        for (int i=0;i<a.length;i++)
            ba[i] = new Boolean(a[i]);
        return getSortingPermutation(ba);
    }

    /**
     * Returns the permutation as specified
     *
     * @param c   List of values, e.g. column of data, row header of row data, tab list
     * @param cmp Comparator of values, e.g. Double.cmp, String.caseInsensitiveComparator
     * @param <T> type of values, e.g. Double, String, MyClass
     * @return    permutation where c-cmp-sorted===this.apply(c)==true, this[i] is the index of the i:th smallest element from c
     */
    public static <T> Permutation getSortingPermutation(List<T> c, Comparator<? super T> cmp) {

        // If c.isSorted(), then return identity permutation instead of sorting
        if (isSorted(c,cmp))
            return new IdentityPermutation(c.size());

        List<T> sorted = new ArrayList<T>(c);
        Collections.sort(sorted,cmp);
        return getPermutation(c,sorted);
    }

    /**
     * Returns the comparator as specified
     *
     * @param oldList  the old list
     * @param p the rearrangement
     * @return Comparator object with the specified behavior
     */
    public static <T> Comparator<T> getComparator(List<T> oldList, Permutation p) {
        if (p.getOldLength() != oldList.size())
            throw new IllegalArgumentException(messages[0] + p.getOldLength() + messages[3] + oldList.size());
        boolean isRearrangement = p.isRearrangement();
        if (!isRearrangement)
            throw new IllegalArgumentException(messages[2] + p);

        // Store list elements' existing positions in map for quick retrieval in comparator
        Map<T, Integer> positionOf = oldList instanceof IoList ? new HashMap<T, Integer>() : new IdentityHashMap<T, Integer>();
        int n = oldList.size();
        for (int i = 0; i < n; i++) {
            T t = oldList.get(i);

            // Comparator can not be constructed if oldList contains duplicates
            if (positionOf.containsKey(t))
                throw new IllegalArgumentException(messages[1] + t);
            positionOf.put(t,i);
        }

        return new Comparator<T>() {
            public int compare(T o1, T o2) {
                int i1 = positionOf.get(o1);
                int i2 = positionOf.get(o2);
                int j1 = p.getNewId(i1);
                int j2 = p.getNewId(i2);
                return j1 - j2;
            }
        };
    }


    ////// Misc misc //////


    /**
     * Returns the permutation as specified
     *
     * @param c          List of old values before re-sorting, e.g. column of data, row header of row data, tab list
     * @param c_sorted   List of values after re-sorting, e.g. column of data, row header of row data, tab list
     * @param <T>        type of values, e.g. Double, String, MyClass
     * @return           permutation where c.apply(p)==c_sorted and c==c_sorted.apply(p.inv())
     */
    public static <T> Permutation getPermutation(List<T> c, List<T> c_sorted) {
        int[] d = new int[c.size()];
        Map<T,Integer> m;
        if (c instanceof IoList || c_sorted instanceof IoList)
            m = new HashMap<T,Integer>(d.length);
        else
            m = new IdentityHashMap<T,Integer>(d.length);
        int cnt=0;
        for (Iterator<T> it =c_sorted.iterator();cnt<d.length;) {
            T t = it.next();

            // Throw exception if this map will not be valid
            if (m.containsKey(t))
                throw new IllegalArgumentException(messages[4]+t);
            // We have not yet seen this element
            m.put(t,cnt++);
        }
        cnt=0;
        for (Iterator<T> it = c.iterator();cnt<d.length;)
            d[cnt++] = m.get(it.next());
        return new GeneralPermutation(d);
    }

    /**
     * Returns the permutation as specified.
     *
     * @param <T> the generic type
     * @param c Array containing the values to be compared
     * @return Permutation object with the specified behavior
     */
    public static <T extends Comparable<? super T>> Permutation getSortingPermutation(T[] c) {
        return getSortingPermutation(Arrays.asList(c));
    }

    /**
     * Get permutation given array and comparator.
     *
     * @param c an <code>Array</code>
     * @param cp a <code>Comparator</code>
     * @return a <code>Permutation</code>
     */
    public static <T> Permutation getSortingPermutation(T[] c,Comparator<? super T> cp) {
        return getSortingPermutation(Arrays.asList(c),cp);
    }

    /**
     * Returns the joint as specified.
     *
     * a1.apply(a2.apply(v)) == a3.apply(v)
     *
     * @param p1 Permutation to compose with permutation p2: p1.apply(p2.apply(v))
     * @param p2 Permutation to compose with permutation p1: p1.apply(p2.apply(v))
     * @return Permutation that is the composition of the specified
     *  permutations.
     */
    public static Permutation getJoint(Permutation p1, Permutation p2) {

        // Check special cases
        if (p1.isIdentity())
            return p2;
        // else
        if (p2.isIdentity())
            return p1;

        // Treatment if identity vector not found
        int n = p1.getOldLength();
        int[] id = new int[n];
        boolean isIdentity = p1.getOldLength()==p2.getNewLength();
        for (int i=0;i<id.length;i++) {
            int j = p1.getNewId(i);

            // A negative id occurs if element is removed
            if (j<0) {
                id[i] = -1;

                // Plus, set isIdentity to false
                isIdentity=false;
                continue;
            }
            // else

            // Else, do actual permutes
            id[i] = p2.getNewId(j);
            if (isIdentity && id[i]!=i)
                isIdentity=false;
        }

        if (isIdentity)
            return new IdentityPermutation(p2.getNewLength());
        // else
        return new GeneralPermutation(id,p2.getNewLength());
    }

    /**
     * Return a view onto a list with permuted indices.
     * list.get(i) == permutedList.get(p.getNewId(i))
     *
     * @param p Permutation to permute the list with
     * @param list List referenced to in this view
     * @param <T> Type of list content
     * @return a view onto a list with permuted indices
     */
    public static <T> List<T> getPermutedView(Permutation p, List<T> list) {
        return new PermutedList<T>(p,list);
    }

    /**
     * Returns the resolvables for the permutation value classes
     */
    public static Collection<Resolvable> getResolvables() {
        return CreateList.<Resolvable>with(new Resolvable() {
            public Class<?> getValueObjectClass() {
                return GeneralPermutationValue.class;
            }

            public Replaceable getReplaceable() {
                return new GeneralPermutation();
            }
        }).and(new Resolvable() {
            public Class<?> getValueObjectClass() {
                return IdentityPermutationValue.class;
            }

            public Replaceable getReplaceable() {
                return new IdentityPermutation();
            }
        }).and(new Resolvable() {
            public Class<?> getValueObjectClass() {
                return InsertPermutationValue.class;
            }

            public Replaceable getReplaceable() {
                return new InsertPermutation();
            }
        }).and(new Resolvable() {
            public Class<?> getValueObjectClass() {
                return RemovePermutationValue.class;
            }

            public Replaceable getReplaceable() {
                return new RemovePermutation();
            }
        }).and(new Resolvable() {
            public Class<?> getValueObjectClass() {
                return ReversePermutationValue.class;
            }

            public Replaceable getReplaceable() {
                return new ReversePermutation();
            }
        }).done();
    }

    /**
     * A permuted view onto a list
     *
     * @param <T> the generic type
     */
    private static final class PermutedList<T> extends AbstractList<T> {

        /** The p. */
        private final Permutation p, pInverse;
        
        /** The list. */
        private final List<T> list;

        /** Encoded message texts */
        private static final String[] messages = decode(new int[] {69, 67, 63, 127, 121}, "", "", "", "", "", "");

        /**
         * Instantiates a new permuted list.
         *
         * @param p the permutation
         * @param list a <code>list</code>
         */
        PermutedList(Permutation p, List<T> list) {
            if (p.getOldLength() != list.size())
                throw new IllegalArgumentException(messages[1] + p.getOldLength() + messages[2] + list.size());

            if (0 < p.getInsertCount())
                throw new IllegalArgumentException(messages[0]);

            this.p = p;
            pInverse = p.getInverse();
            this.list = list;
        }

        @Override
        public T get(int i) {
            checkIndex(i,list.size());
            return list.get(pInverse.getNewId(i));
        }

        @Override
        public int size() {
            return p.getNewLength();
        }

        /**
         * Check index.
         *
         * @param i the i
         * @param listLen the current length of the underlying list
         */
        private void checkIndex(int i, int listLen) {
            if (i < 0 || p.getNewLength() <= i)
                throw new IndexOutOfBoundsException(messages[5] + i + messages[3] + p.getNewLength() + "");
            if (listLen != p.getOldLength())
                throw new ConcurrentModificationException(messages[4]);
        }
    }
}
