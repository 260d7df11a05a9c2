/*
 * Declares a source of Resolvable objects and Replacer instances, each handed out as an Iterator.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Iterator;

public interface ResolverRegistrant  {
    public Iterator<Resolvable> getResolvables();
    public Iterator<Replacer<?>> getReplacers();
}
