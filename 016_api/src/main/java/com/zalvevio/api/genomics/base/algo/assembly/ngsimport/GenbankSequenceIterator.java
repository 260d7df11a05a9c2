/*
 * Parses an entire GenBank input eagerly in the constructor, collecting every sequence into a
 * list, then hands them out through that list's iterator. The reader is closed once parsing
 * finishes. IO, parse and interruption failures are all wrapped in SequenceParseException.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.base.io.ListSequenceConsumer;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.io.parser.GenbankReader;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.Iterator;

public final class GenbankSequenceIterator extends AbstractProgressMeasurable
		implements SequenceStreamIterator<BasicSequence> {

	private final Iterator<Sequence> iterator;

	public GenbankSequenceIterator(Reader reader) {
		this(FactoryManager.getInstance().getSequenceFactory(), reader);
	}

	public GenbankSequenceIterator(SequenceFactory factory, Reader reader) {
		try {
			ListSequenceConsumer consumer = new ListSequenceConsumer();
			// The whole stream is consumed before the constructor returns, so memory grows with
			// the number of records.
			GenbankReader.parse(new LineNumberReader(reader), consumer, null);
			reader.close();
			iterator = consumer.getList().iterator();
		} catch (IOException e) {
			throw new SequenceParseException(e);
		} catch (ParseException e) {
			throw new SequenceParseException(e);
		} catch (InterruptedException e) {
			throw new SequenceParseException(e);
		}
	}

	@Override
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	public BasicSequence next() {
		// Delegates to the list iterator, which throws NoSuchElementException once the list is
		// used up.
		return iterator.next();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		// Nothing to close
	}
}
