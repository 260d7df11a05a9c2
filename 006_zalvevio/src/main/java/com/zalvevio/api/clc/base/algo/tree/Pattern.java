/*
 * Wraps a byte array of symbols, which is kept and returned as the same array, not a copy, and
 * compares two patterns position by position.
 */
package com.zalvevio.api.clc.base.algo.tree;

public class Pattern {

    private byte[] symbols;

    public Pattern(byte[] symbols){
        this.symbols = symbols;
    }

    public byte[] getSymbols(){
        return symbols;
    }

    /**
     * Loops only over this pattern's length, so p2 must be at least as long; any extra symbols in
     * p2 are ignored.
     */
    public boolean isEqual(Pattern p2){
        byte[] p2s = p2.getSymbols();
        for(int i = 0; i < symbols.length; ++i){
            if(p2s[i] != symbols[i]) return false;
        }
        return true;
    }
}
