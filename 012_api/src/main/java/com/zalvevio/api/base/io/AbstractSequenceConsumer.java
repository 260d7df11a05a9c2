/*
 * Turns a stream of sequence events into whole sequences that subclasses receive through the two
 * consumeInner hooks. A caller opens a sequence with startConsumingSequence and feeds it names,
 * symbols, features and other fields, all of which fill one shared SequenceBuilder. The builder is
 * passed on when the next sequence starts, when a ready BasicSequence arrives, or when finish
 * runs. Two flags drive the state: consumingSequence means a sequence is open in the builder, and
 * finished means no further input is accepted. count is the number of sequences handed to a hook.
 */
package com.zalvevio.api.base.io;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Keywords;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Reference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.gbannotation.Version;

import java.util.List;
import java.util.function.BiConsumer;

public abstract class AbstractSequenceConsumer implements SequenceConsumer {

	/**
	 * Created once per consumer and reused for every sequence it builds. finish sets it to null.
	 */
	private SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
	private Alphabet alphabet;
	private int count;
	private boolean consumingSequence = false;
	private boolean finished = false;

	protected abstract void consumeInner(BasicSequence sequence);

	protected abstract void consumeInner(SequenceBuilder sequenceBuilder);

	protected final Alphabet getAlphabet() {
		return alphabet;
	}

	/**
	 * Passes on any open sequence and closes the consumer, so later start, consume and field calls
	 * throw IllegalStateException. For example, start, consumeSymbols("ACGT"), consume(seq),
	 * finish() returns 2: the builder is passed on first when seq arrives, seq is the second, and
	 * finish finds nothing open.
	 */
	protected final int finish() {
		if (consumingSequence) {
			consumeInner(builder);
			++count;
		}

		// Set the state, to ensure that interleaving calls from subclasses are sound.
		builder = null;
		consumingSequence = false;
		finished = true;
		// A repeated finish call finds nothing open and returns the same count.
		return count;
	}

	@Override
	public int consumedSequenceCount() {
		return count;
	}

	@Override
	public final boolean isConsumingSequence() {
		return consumingSequence;
	}

	@Override
	public final void consume(BasicSequence s) {
		if (finished) {
			throw new IllegalStateException();
		}
		// An open builder is passed on before the ready sequence, so hooks receive sequences in
		// the order they arrived. The builder is then closed, so field calls throw until the next
		// start.
		if (consumingSequence) {
			consumeInner(builder);
			++count;
		}
		consumeInner(s);
		++count;
		consumingSequence = false;
	}

	@Override
	public final void setAlphabet(Alphabet alphabet) {
		// The alphabet can change only between sequences. It is kept for getAlphabet and also set
		// on the shared builder, which the next sequence starts from.
		if (finished || consumingSequence) {
			throw new IllegalStateException();
		}
		this.alphabet = alphabet;
		builder.setAlphabet(alphabet);
	}

	@Override
	public final void startConsumingSequence() {
		if (finished) {
			throw new IllegalStateException();
		}
		// Starting a new sequence while one is open passes the open one on, so a run of start
		// calls with no explicit end still delivers each sequence.
		if (consumingSequence) {
			consumeInner(builder);
			++count;
		}
		consumingSequence = true;
	}

	@Override
	public final void startConsumingSequence(Alphabet alphabet) {
		// This overload sets the alphabet after the start, so it works while a sequence is open.
		// The start call's finished check runs first, so a finished consumer throws before it
		// touches the builder, which is null after finish.
		startConsumingSequence();
		this.alphabet = alphabet;
		builder.setAlphabet(alphabet);
	}

	@Override
	public final void consumeName(String name) {
		consume(name, SequenceBuilder::setName);
	}

	@Override
	public final void consumeAccession(String accession) {
		consume(accession, SequenceBuilder::setAccession);
	}

	@Override
	public final void consumeDbSource(String dbSource) {
		consume(dbSource, SequenceBuilder::setDbSource);
	}

	@Override
	public final void consumeGbDivision(String gbDivision) {
		consume(gbDivision, SequenceBuilder::setGbDivision);
	}

	@Override
	public final void consumeSegment(String segment) {
		consume(segment, SequenceBuilder::setSegment);
	}

	@Override
	public final void consumeKeywords(Keywords keywords) {
		consume(keywords, SequenceBuilder::setKeywords);
	}

	@Override
	public final void consumeReferences(List<Reference> references) {
		consume(references, SequenceBuilder::setReferences);
	}

	@Override
	public final void consumeComments(String comments) {
		consume(comments, SequenceBuilder::setComments);
	}

	@Override
	public final void consumeVersion(Version version) {
		consume(version, SequenceBuilder::setVersion);
	}

	@Override
	public void consumeCommonName(String commonName) {
		consume(commonName, SequenceBuilder::setCommonName);
	}

	@Override
	public final void consumeLatinName(String latinName) {
		consume(latinName, SequenceBuilder::setLatinName);
	}

	@Override
	public final void consumeDescription(String description) {
		consume(description, SequenceBuilder::setDescription);
	}

	@Override
	public final void consumeSymbols(byte[] symbols, int offset, int count) {
		// Symbols and annotations skip the consume helper because they take several arguments or
		// return a value, but they follow the same rule: a sequence must be open.
		checkNotFinishedAndConsumingSequence();
		builder.addSequenceData(symbols, offset, count);
	}

	@Override
	public final int consumeSymbols(String symbols) {
		checkNotFinishedAndConsumingSequence();
		return builder.addSequenceData(symbols);
	}

	@Override
	public final void consumeFeature(Feature feature) {
		consume(feature, SequenceBuilder::addFeature);
	}

	@Override
	public final void consumeAnnotation(Object key, Object value) {
		checkNotFinishedAndConsumingSequence();
		builder.addAnnotation(key, value);
	}

	@Override
	public void consumeLinearity(boolean isLinear) {
		consume(isLinear, SequenceBuilder::setLinearity);
	}

	/**
	 * Convenience wrapping. Calls
	 * {@link #checkNotFinishedAndConsumingSequence() checkNotFinishedAndConsumingSequence()},
	 * and consumes an object using <code>consumer</code>.
	 *
	 * @param <T> The type to consume
	 * @param t the object to consume
	 * @param consumer the method to use on the builder when actually wrapping
	 */
	private <T> void consume(T t, BiConsumer<SequenceBuilder, T> consumer) {
		// Every single-value field setter passes through here, so none of them can reach the
		// builder before startConsumingSequence or after finish.
		checkNotFinishedAndConsumingSequence();
		consumer.accept(builder, t);
	}

	/**
	 * Check that this is not {@code finished} and is {@code consumingSequence}. Otherwise throw
	 * an {@code IllegalStateException}
	 *
	 * @throws IllegalStateException if {@code finished} or !{@code consumingSequence} is true.
	 */
	private void checkNotFinishedAndConsumingSequence() {
		if (finished || !consumingSequence) {
			throw new IllegalStateException();
		}
	}
}
