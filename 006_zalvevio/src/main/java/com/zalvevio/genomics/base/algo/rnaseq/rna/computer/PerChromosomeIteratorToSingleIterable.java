/*
 * Flattens one iterator per chromosome into a single iterable, passing each element to transform
 * together with the chromosome it came from. Each iterator() call walks the chromosomes again and
 * calls getForChromosome once for every chromosome it reaches. The inner iterator always looks one
 * element ahead, so hasNext only reads a flag.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class PerChromosomeIteratorToSingleIterable<S, T> implements Iterable<T> {
	private final Iterable<Chromosome> chromosomeIterable;

	public PerChromosomeIteratorToSingleIterable(Iterable<Chromosome> chromosomeIterable) {
		this.chromosomeIterable = chromosomeIterable;
	}

	protected abstract Iterator<? extends S> getForChromosome(Chromosome chromosome);

	protected abstract T transform(Chromosome chr, S source);

	@Override
	public Iterator<T> iterator() {
		return new PerChromosomeIteratorToSingleIterator();
	}

	private class PerChromosomeIteratorToSingleIterator implements Iterator<T> {
		private Iterator<Chromosome> chromosomes;
		private Chromosome currentChromosome;
		private Iterator<? extends S> iteratorForCurrentChromosome;
		private boolean atEnd;

		public PerChromosomeIteratorToSingleIterator() {
			this.chromosomes = chromosomeIterable.iterator();

			if (!chromosomes.hasNext()) atEnd = true;
			else {
				currentChromosome = chromosomes.next();
				iteratorForCurrentChromosome = getForChromosome(currentChromosome);

				peek();
			}
		}

		// Skips chromosomes without elements; marks the end when none are left
		private void peek() {
			while (!iteratorForCurrentChromosome.hasNext()) {
				if (!chromosomes.hasNext()) {
					atEnd = true;
					return;
				} else {
					currentChromosome = chromosomes.next();
					iteratorForCurrentChromosome = getForChromosome(currentChromosome);
				}
			}
		}

		@Override
		public boolean hasNext() {
			return !atEnd;
		}

		@Override
		public T next() {
			if (atEnd) throw new NoSuchElementException();

			// The chromosome is captured before peek because peek may move currentChromosome on to
			// the next non-empty chromosome. Example: A with two elements, B empty and C with one
			// element yields A, A, C; after A's second element, peek skips B and lands on C.
			Chromosome chr = currentChromosome;
			S source = iteratorForCurrentChromosome.next();

			peek();

			return transform(chr, source);
		}
	}
}
