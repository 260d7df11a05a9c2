package com.zalvevio.baseimplementation;

import com.zalvevio.data.Replacer;
import com.zalvevio.data.persistence.Resolvable;

import java.util.Iterator;

/**
 * Source of a number of resolvables and replacers.
 */
public interface ResolvableSource {
  Iterator<Resolvable> getResolvables();

  Iterator<Replacer<?>> getReplacers();
}
