/*
 * Stands as an empty dependent object that serializes as a fresh SymbolsBlockValue and restores
 * nothing, since it holds no state of its own.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.free.datatypes.DependentObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.symbol.SymbolsBlockValue;

import java.io.ObjectStreamException;

/**
 *This is an empty place holder object.
 */
public final class SymbolsBlock extends DependentObject implements Replaceable
{
	private static final long serialVersionUID = 1;
	public SymbolsBlock() {}
	public Object writeReplace() throws ObjectStreamException {return new SymbolsBlockValue();}
	public void restoreState(Object dto) {}//nothing to do here
}
