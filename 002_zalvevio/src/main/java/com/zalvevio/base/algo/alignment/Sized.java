package com.zalvevio.base.algo.alignment;

/**
* Something that has a size.
* <p/>
* See {@link com.zalvevio.base.algo.alignment.ObjectArrayHolder} for an implementation.
*/
public interface Sized
{
/**
 * Number of items, indexed from 0 to size() - 1.
 */
int size();
}
