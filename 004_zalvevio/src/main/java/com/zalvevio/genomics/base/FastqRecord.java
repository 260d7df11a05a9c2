/*
 * Holds one read's name, symbol bytes and optional quality bytes. Instances come only from the two
 * of factories, because the constructor is private.
 */
package com.zalvevio.genomics.base;

public final class FastqRecord {
    private final String name;
    private final byte[] symbols;
    private final byte[] quality;

    /**
     * Leaves quality null; the three-argument form supplies qualities.
     */
    public static FastqRecord of(String name, byte[] symbols) {
        return new FastqRecord(name, symbols, (byte[])null);
    }

    public static FastqRecord of(String name, byte[] symbols, byte[] quality) {
        return new FastqRecord(name, symbols, quality);
    }

    private FastqRecord(String name, byte[] symbols, byte[] quality) {
        this.name = name;
        this.symbols = symbols;
        this.quality = quality;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns a clone, so changing the result never reaches the stored array; the constructor
     * itself stores the arrays as given.
     */
    public byte[] getSymbols() {
        return (byte[]) this.symbols.clone();
    }

    public byte[] getQuality() {
        return (byte[])this.quality.clone();
    }

    public static enum Component {
        NAME,
        SYMBOLS,
        QUALITY;

        private Component() {
        }
    }
}
