/*
 * Presents a source iterable as an iterable of transformed items, with subclasses supplying
 * transform.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import java.util.Iterator;

import org.apache.commons.collections4.iterators.TransformIterator;

abstract class TransformingIterable<S,T> implements Iterable<T> {

  private final Iterable<? extends S> sourceIterable;

  public TransformingIterable(Iterable<? extends S> sourceIterable) {
    this.sourceIterable = sourceIterable;
  }

  protected abstract T transform(S item);

  @Override
  public Iterator<T> iterator() {
    final Iterator<? extends S> sourceIterator = sourceIterable.iterator();
    // Each call gets a fresh source iterator, and items are transformed one at a time as they are
    // read. The raw cast lets the wildcard iterator fit TransformIterator's type.
    return new TransformIterator<S, T>((Iterator) sourceIterator, x -> transform(x));
  }

}
