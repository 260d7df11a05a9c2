/*
 * Hands out, in array order, the regular basic-sequence iterator of each element of owner.input.
 * It shares owner.input and owner.trimStats with the SmallRnaSamplingAlgo$3 that creates it, and
 * passes each element to trimStats.start just before returning that element's iterator; remove is
 * not supported.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;

import java.util.Iterator;
import java.util.NoSuchElementException;

 class SmallRnaSamplingAlgo$3$1 implements
                                     Iterator<Iterator<BasicSequence>> {
                                 /**
                                  * inputIndex is the next element to hand out; it starts at 0 and
                                  * reaches input.length when every element has been returned.
                                  */
                                 private int inputIndex;
                                 final SmallRnaSamplingAlgo$3 owner;

												SmallRnaSamplingAlgo$3$1(SmallRnaSamplingAlgo$3 owner) {
													this.owner = owner;
												}

												@Override
												public boolean hasNext() {
													try {
														return inputIndex < owner.input.length;
													} catch (NoSuchElementException ex) {
														throw wrapException(ex);
													}
												}

												@Override
												public Iterator<BasicSequence> next() {
													try {
														// Calling next past the last element throws
														// NoSuchElementException instead of reading beyond
														// the array.
														if (inputIndex == owner.input.length)
															throw new NoSuchElementException();
													} catch (NoSuchElementException ex) {
														throw wrapException(ex);
													}
													// start is called before the index advances, so
													// trimStats is told about the element whose
													// sequences the returned iterator yields.
													owner.trimStats.start(owner.input[inputIndex]);
													return owner.input[inputIndex++].getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.REGULAR);
												}

												@Override
												public void remove() {
													throw new UnsupportedOperationException();
												}

												private static NoSuchElementException wrapException(NoSuchElementException ex) {
													return ex;
												}
}
