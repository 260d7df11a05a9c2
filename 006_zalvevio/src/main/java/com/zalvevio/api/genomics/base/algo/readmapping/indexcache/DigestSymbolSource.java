/*
 * Wraps a SymbolSource so that bulk reads through its symbol iterator also feed the bytes read
 * into a MessageDigest supplied by the caller, so sequence data is hashed while it is consumed.
 * Metadata getters delegate to the wrapped source. Only full-range bulk filling is supported;
 * positioning, single-byte reads and range or residue iterators throw
 * UnsupportedOperationException.
 */
package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.security.MessageDigest;

// A wrapper around a SymbolSource which updates a checksum while iterating.
// This is to avoid digesting the same symbol sources twice.
class DigestSymbolSource implements SymbolSource {

		private final SymbolSource symbolSource;
		/**
		 * Updated in place and never reset here, so its state keeps accumulating across fills and
		 * across any wrappers given the same digest.
		 */
		private final MessageDigest messageDigest;

		public DigestSymbolSource(SymbolSource symbolSource, MessageDigest messageDigest) {
			this.symbolSource = symbolSource;
			this.messageDigest = messageDigest;
		}

		@Override
		public String getName() {
			return symbolSource.getName();
		}

		@Override
		public int getLength() {
			return symbolSource.getLength();
		}

		@Override
		public boolean isLinear() {
			return symbolSource.isLinear();
		}

		@Override
		public Alphabet getAlphabet() {
			return symbolSource.getAlphabet();
		}

		@Override
		public BulkByteIterator getSymbolIterator() {
			return new BulkByteIterator() {


				// Created per call, so each call to getSymbolIterator reads the sequence again and
				// adds its bytes to the digest again.
				final BulkByteIterator symbolIterator = symbolSource.getSymbolIterator();

				@Override
				public void moveTo(int position) {
					// Refusing positioning and single-byte reads leaves fill as the only read
					// path, so every byte read passes through the digest.
					throw new UnsupportedOperationException();
				}

				@Override
				public int getPosition() {
					return symbolIterator.getPosition();
				}

				@Override
				public byte next() {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean hasNext() {
					return symbolIterator.hasNext();
				}

				@Override
				public int fill(byte[] buffer) {
					return fill(buffer, 0, buffer.length);
				}

				@Override
				public int fill(byte[] buffer, int offset, int count) {
					final int filled = symbolIterator.fill(buffer, offset, count);
					// Only the filled count is hashed: for a 1 MiB buffer with 300 symbols left,
					// just those 300 bytes at offset are added.
					messageDigest.update(buffer, offset, filled);
					return filled;
				}
			};
		}

		@Override
		public BulkByteIterator getSymbolIterator(int start, int end) {
			throw new UnsupportedOperationException();
		}

		@Override
		public BulkByteIterator getResidueIterator() {
			throw new UnsupportedOperationException();
		}

		@Override
		public BulkByteIterator getResidueIterator(int start, int end) {
			throw new UnsupportedOperationException();
		}
		public MessageDigest getMessageDigest() {
			return messageDigest;
		}
	}
