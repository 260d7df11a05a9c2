package com.zalvevio.api.genomics.base.algo.variation;

/**
 * Constants used during the variation detection. All constants are compile-time constants, and having them all
 * together here means that they can be accessed in a structured manner, especially the symbols.
 *
 * <p>
 * A note on symbols use: Symbols such as {@link #SYMBOL_A} should be used when the value is semantically the value of
 * a specific base. If it has nothing directly to do with the base value, use e.g. {@link #MIN_SYMBOL} etc. instead.
 */
public class VariationConstants {


    /** Constant for symbol used for gaps. */
    public static final byte SYMBOL_GAP = -1;
    /** Constant for symbol used for base A. */
    public static final byte SYMBOL_A = 0;
    /** Constant for symbol used for base C. */
    public static final byte SYMBOL_C = 1;
    /** Constant for symbol used for base G. */
    public static final byte SYMBOL_G = 2;
    /** Constant for symbol used for base T. */
    public static final byte SYMBOL_T = 3;
    /** Constant for symbol used for ambiguous bases. */
    public static final byte SYMBOL_AMBIGUOUS = 4;

    /**
     * This value and the next lie below SYMBOL_GAP, outside MIN_SYMBOL to MAX_SYMBOL. They mark a
     * position to skip and one that was not observed, never a base.
     */
    public static final byte SYMBOL_IGNORE = -2;
    public static final byte SYMBOL_UNOBSERVED = -3;

    /**
     * XOR with 3 maps a real base to its complement: A (0) and T (3) swap, as do C (1) and G (2),
     * for example 1 ^ 3 = 2. Use it only on real symbols, since 4 ^ 3 = 7 is not a symbol.
     */
    public static final int SYMBOL_REVERSE_XOR = 3;

    /** The base value of the smallest symbol value in the symbol range, the gap. */
    public static final byte MIN_SYMBOL = SYMBOL_GAP;
    /** The base value of the smallest recognized symbol value that is not a gap. */
    public static final byte MIN_REAL_SYMBOL = SYMBOL_A;
    /** The base value of the largest recognized real base symbol value. */
    public static final byte MAX_REAL_SYMBOL = SYMBOL_T;
    /** The base value of the largest symbol value in the symbol range. */ 
    public static final byte MAX_SYMBOL = SYMBOL_AMBIGUOUS;
    /** The number of known real symbol values. */
    public static final int REAL_SYMBOL_COUNT = SYMBOL_T + 1;


    /** The default value used for untracked quality. */
    public static final int QUALITY_UNKNOWN = -1;
    /** The largest supported quality + 1 */
    public static final int QUALITY_MAX = 256;


    /** The default value used for untracked positions */
    public static final int POSITION_UNSET = -1;
}
