/*
 * Match consumer whose sub-containers are plain in-memory byte arrays, created empty or around the
 * given symbols.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

public class DefaultSymbolContainer extends AbstractMatchConsumer {

	@Override
	protected AbstractSubSymbolContainer createContainer() {
		return new ByteArraySymbolContainer();
	}

	@Override
	protected AbstractSubSymbolContainer createContainer(byte[] symbols) {
		return new ByteArraySymbolContainer(symbols);
	}

}
