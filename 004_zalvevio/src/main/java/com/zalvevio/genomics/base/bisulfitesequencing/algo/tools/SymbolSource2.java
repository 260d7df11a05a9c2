package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools;

/**
 * Positional access to symbols, as read by ContextPattern.matchesAt.
 */
public interface SymbolSource2
{
    /**
     * Return the symbol at the specified position. The base DNA alphabet is used.
     *
     * @param position position to query
     * @return symbol at the position
     */
    byte symbolAt(int position);
}
