/*
 * Static factories that adapt constants, double arrays, IoArray sessions and IntSource objects to
 * the Source, DoubleSource and IntSource interfaces. Each factory returns an anonymous class that
 * captures its argument and forwards length, get and arrayCopy to it. The result therefore reads
 * the argument as it is at each call, not a snapshot.
 */
package com.zalvevio.api.base.util.sources;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.util.Arrays;

/**
 * Provides tools for simple operations with {@link Source}s.
 */
public final class SourceTools
{
    /**
     * Private, so the class is only used through its static methods.
     */
    private SourceTools()
    {

    }

    public static <T> Source<T> getConstantSource( final T t )
    {
        // get returns the same captured object on every call.
        return new Source<T>()
        {
            public T get()
            {
                return t;
            }
        };
    }

    public static DoubleSource getConstantDoubleSource( final double constant, final int length )
    {
        return new DoubleSource()
        {
            public int length()
            {
                return length;
            }

            // pos is ignored, and length is only reported, not checked, so any position yields the
            // constant.
            public double get( int pos )
            {
                return constant;
            }

            public void arrayCopy( int srcOffset, double[] dst, int dstOffset, int count )
            {
                // Fills count slots starting at dstOffset, and srcOffset plays no part since every
                // element is equal.
                Arrays.fill( dst, dstOffset, dstOffset + count, constant );
            }
        };
    }

    public static DoubleSource asDoubleSource( final double[] doubles )
    {
        // Holds the array reference, so later writes to doubles show through, and get or arrayCopy
        // outside its bounds throw as plain array access does.
        return new DoubleSource()
        {
            public int length()
            {
                return doubles.length;
            }

            public double get( int pos )
            {
                return doubles[pos];
            }

            public void arrayCopy( int srcOffset, double[] dst, int dstOffset, int count )
            {
                System.arraycopy( doubles, srcOffset, dst, dstOffset, count );
            }
        };
    }

    /**
     * Every call is delegated to the session.
     */
    public static DoubleSource asDoubleSource( final IoArray.Session.Double session )
    {
        return new DoubleSource()
        {
            public int length()
            {
                return session.length();
            }

            public double get( int pos )
            {
                return session.get( pos );
            }

            public void arrayCopy( int srcOffset, double[] dst, int dstOffset, int count )
            {
                session.arrayCopy( srcOffset, dst, dstOffset, count );
            }
        };
    }

    public static DoubleSource asDoubleSource( final IntSource is )
    {
        return new DoubleSource()
        {
            public int length()
            {
                return is.length();
            }

            public double get( int pos )
            {
                return is.get( pos );
            }

            public void arrayCopy( int srcOffset, double[] dst, int dstOffset, int count )
            {
                // Converts element by element, because System.arraycopy cannot copy an int[] into
                // a double[]. Each int converts to double exactly.
                for( int i = 0; i < count; i++ )
                    dst[dstOffset + i] = (double)is.get( srcOffset + i );
            }
        };
    }

    /**
     * Integer counterpart of the double session adapter, forwarding every call to the session.
     */
    public static IntSource asIntSource( final IoArray.Session.Int session )
    {
        return new IntSource()
        {
            public int length()
            {
                return session.length();
            }

            public int get( int pos )
            {
                return session.get( pos );
            }

            public void arrayCopy( int srcOffset, int[] dst, int dstOffset, int count )
            {
                session.arrayCopy( srcOffset, dst, dstOffset, count );
            }
        };
    }
}
