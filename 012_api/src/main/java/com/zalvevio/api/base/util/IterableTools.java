package com.zalvevio.api.base.util;

import com.zalvevio.api.base.math.misc.Predicate;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IterableTools
{
    /**
     * NB: Apparently Java will prioritize this method above the single-object varargs in calls with Object[] for user
     * friendliness.
     *
     * @param array  the array to use to create the iterator
     * @param extras extra items to add to the iterator
     * @return an object iterating over the elements of the array
     */
    @SuppressWarnings("varargs")
    @SafeVarargs
    public static <E> Iterable<E> asIterable(E[] array, E... extras)
    {
        return IterableTools.flatten(CreateList.of(Arrays.asList(array), Arrays.asList(extras)));
    }

    /**
     * Returns an iterable that iterates over all elements provided by the iterables of the given iterables.
     *
     * @param iterables to collect elements from.
     * @return chain of given iterables.
     */
    public static <E> Iterable<E> flatten(final Iterable<? extends Iterable<? extends E>> iterables)
    {
        return new Iterable<E>()
        {
            @Override
            public Iterator<E> iterator()
            {
                return Comprehension.flatten(iterables.iterator());
            }
        };
    }

    /**
     * Returns the first element from an iterable that is accepted by the filter. Returns null if there is none.
     *
     * @param iterable iterable over objects.
     * @param filter   determines acceptance of object
     * @return the first object that is accepted by the filter or null if there is none.
     */
    public static <E> E filter(Iterable<? extends E> iterable, Filter<E> filter)
    {
        for (E e : iterable)
        {
            if (filter.doesInclude(e))
            {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns an iterable that iterates over the elements of an iterable, having the mapper applied to them.
     * <p>
     * The iterable is read-only and hence does not allow for removal or reordering of the elements.
     *
     * @param source the source iterable to map
     * @param mapper the mapper describing the mapping
     * @return a read-only iterable over mapped objects
     */
    public static <S, T> Iterable<T> getMappedIterable(final Iterable<S> source, final Mapper<? super S, ? extends T> mapper)
    {
        return new Iterable<T>()
        {
            @Override
            public Iterator<T> iterator()
            {
                return IteratorTools.getMappedIterator(source.iterator(), mapper);
            }
        };
    }

    /**
     * Returns true if the iterator provides any elements that match the predicate. False otherwise.
     *
     * @param iterable  iterable to iterate over
     * @param predicate true if any item in iterable matches predicate
     */
    public static <E> boolean satisfyAny(Iterable<E> iterable, Predicate<? super E> predicate)
    {
        if (isEmpty(iterable)) // Early exit
        {
            return false;
        }

        for (E e : iterable)
        {
            if (predicate.isSatisfiedBy(e))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a count of the number of elements that satisfy a predicate
     *
     * @param iterable  iterable to iterate over
     * @param predicate count number of elements that match predicate
     */
    public static <E> int count(Iterable<E> iterable, Predicate<? super E> predicate)
    {
        int i = 0;

        for (E e : iterable)
        {
            if (predicate.isSatisfiedBy(e))
            {
                ++i;
            }
        }

        return i;
    }

    /**
     * Returns true if all the elements of the iterator match the predicate. False otherwise.
     *
     * @param iterable  iterable to iterate over
     * @param predicate predicate that every item in iterable must match
     */
    public static <E> boolean satisfyAll(Iterable<E> iterable, Predicate<? super E> predicate)
    {
        if (isEmpty(iterable)) // Early exit
        {
            return true;
        }

        for (E e : iterable)
        {
            if (!predicate.isSatisfiedBy(e))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a String representation of an iterable by concatenating the toString() results for all its objects. A
     * user defined separator string is inserted between all items.
     */
    public static <T> String toString(Iterable<? extends T> it, String separator)
    {
        return toString(it, separator, MapperTools.<T>toStringMapper());
    }

    /**
     * Returns a String representation of an iterable by concatenating the mapper results for all its objects. A user
     * defined separator string is inserted between all items.
     *
     * @param it        the iterable to join to one string
     * @param separator separator string
     * @param mapper    mapper to map items to string
     */
    public static <T> String toString(Iterable<? extends T> it, String separator, Mapper<T, ?> mapper)
    {
        StringBuilder builder = new StringBuilder();
        for (final T t : it)
        {
            if (builder.length() > 0)
            {
                builder.append(separator);
            }
            builder.append(mapper.getMappingOf(t));
        }
        return builder.toString();
    }

    /**
     * Returns the position of the given element in the iterable.
     */
    public static <T> int indexOf(Iterable<? extends T> iterable, T t)
    {
        return IteratorTools.indexOf(iterable.iterator(), t);
    }

    /**
     * USES AN ITERATOR TO FORM THE LIST (NOT NECESSARY TO COPY IF YOU JUST HAVE TO ITERATE OVER THE LIST ONCE)
     */
    public static <S, T> List<T> getMappedList(Iterable<S> iterable, Mapper<? super S, ? extends T> mapper)
    {
        return IteratorTools.getList(IteratorTools.getMappedIterator(iterable.iterator(), mapper));
    }

    public static <T> List<T> getFilteredList(Iterable<T> iterable, Filter<? super T> filter)
    {
        return IteratorTools.getList(IteratorTools.getFilteredIterator(iterable.iterator(), filter));
    }

    /**
     * @param iterable mapped values, null filtered values are not added
     */
    public static <S, T> List<T> getMappedAndNullFilteredList(Iterable<S> iterable, Mapper<? super S, ? extends T> mapper)
    {
        return IteratorTools.getList(getMappedAndNullFilteredIterable(iterable, mapper).iterator());
    }

    /**
     * @param iterable mapped values, null filtered values are not added
     */
    public static <S, T> Iterable<T> getMappedAndNullFilteredIterable(Iterable<S> iterable, Mapper<? super S, ? extends T> mapper)
    {
        return IteratorTools.foreach(IteratorTools.getMappedAndNullFilteredIterator(iterable.iterator(), mapper));
    }

    public static <T> boolean isEmpty(Iterable<T> iterable)
    {
        return iterable == null || !iterable.iterator().hasNext();
    }

    public static <E> Iterable<E> getSingletonIterable(final E element)
    {
        return new Iterable<E>()
        {
            @Override
            public Iterator<E> iterator()
            {
                return IteratorTools.getSingletonIterator(element);
            }
        };
    }
}
