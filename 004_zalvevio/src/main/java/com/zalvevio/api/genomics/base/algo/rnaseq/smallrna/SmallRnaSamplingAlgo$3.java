/*
 * Exposes the regular sequences of all elements of input as one Iterable, in array order, by
 * flattening the per-element iterators that SmallRnaSamplingAlgo$3$1 produces. trimStats is shared
 * with those iterators and gets a start call for each element when its iterator is taken.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;

import java.util.Iterator;

 class SmallRnaSamplingAlgo$3 implements
                                     Iterable<BasicSequence> {
                                 final SmallRnaSamplingAlgo.TrimStats trimStats;
                                 final BasicSequenceAccessible[] input;
                                 final SmallRnaSamplingAlgo algo;

												SmallRnaSamplingAlgo$3(SmallRnaSamplingAlgo algo,
														BasicSequenceAccessible[] input,
														SmallRnaSamplingAlgo.TrimStats trimStats) {
                                            this.algo = algo;
                                            this.input = input;
                                            this.trimStats = trimStats;
                                        }

												@Override
												public Iterator<BasicSequence> iterator() {
													// Each call creates a new SmallRnaSamplingAlgo$3$1
													// that starts at the first element, so the Iterable
													// can be traversed again, with trimStats.start
													// repeated for every element on each pass.
													return Comprehension.flattenIteratorOfIterators(new SmallRnaSamplingAlgo$3$1(this));
												}
}
