/*
 * Gives matchers the main-sequence symbol at a position.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext;

public interface MainSymbolAccessible {
    byte getMainSymbol(int position);
}
